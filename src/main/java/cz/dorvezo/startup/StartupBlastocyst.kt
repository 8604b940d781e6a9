/*
 * Serves as the base for startup handlers: it wraps a Context, reads application meta-data, and
 * reflectively creates the ComponentFactory named there, which subclasses use to build their
 * lifecycle and service registries. Property initializers run in declaration order, so
 * metaDataHolder exists before the factory is loaded.
 */
package cz.dorvezo.startup

import android.content.Context
import android.content.ContextWrapper

import cz.dorvezo.ali.Log
import cz.dorvezo.startup.meta.MetaDataHolder

abstract class StartupBlastocyst @Throws(StartupException::class) protected constructor(
    context: Context,
) : ContextWrapper(context), StartupHandler {

    @Throws(StartupException::class)
    abstract fun onEmbryoInitialized()

    final override val metaDataHolder = MetaDataHolder(context)

    protected val componentFactory = loadComponentFactory().also(::logComponentFactory)

    /**
     * Any failure is rethrown as one StartupException, whether it is a missing meta-data entry, a
     * class that is not a ComponentFactory, or a class without a public no-argument constructor.
     */
    private fun loadComponentFactory(): ComponentFactory = runCatching {
        val componentFactoryClass = metaDataHolder.applicationMetaData.getString("cz.dorvezo.component_factory")
            ?: throw StartupException("Meta-Data \"cz.dorvezo.component_factory\" not found in AndroidManifest.xml")

        classLoader.loadClass(componentFactoryClass)
            .asSubclass(ComponentFactory::class.java)
            .getConstructor()
            .newInstance()
    }.getOrElse {
        throw StartupException("Failed to load component factory", it)
    }

    private fun logComponentFactory(componentFactory: ComponentFactory) {
        LOG.info("Using component factory " + componentFactory.javaClass.simpleName)
    }

    internal companion object {

        const val COMPONENT_FACTORY_META_DATA = "cz.dorvezo.component_factory"

        private val LOG: Log = Embryo.createLog(StartupBlastocyst::class.java)
    }
}
