/*
 * Loads manifest meta-data Bundles through PackageManager, either for the whole application or for
 * one activity, and caches the result per instance on first access. Subclasses only supply
 * loadMetaData; a manifest with no meta-data gives an empty Bundle rather than null. For an
 * activity alias, the target activity's entries are merged into the alias's own.
 */
package cz.dorvezo.startup.meta

import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle

abstract class MetaDataOwner(protected val context: Context) {
	protected val packageManager : PackageManager = context.packageManager
	/**
	 * A lazy that throws caches nothing, so a failed load is retried on the next read.
	 */
	val metaData : Bundle by lazy { loadMetaData() }

	@Throws(PackageManager.NameNotFoundException::class)
	protected abstract fun loadMetaData() : Bundle

	class ApplicationMetaDataOwner(context: Context) : MetaDataOwner(context) {
		@Throws(PackageManager.NameNotFoundException::class)
		override fun loadMetaData(): Bundle {
			return packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData ?: Bundle()
		}
	}

	class ResolvingActivityMetaDataOwner(context: Context, private val componentName: ComponentName) : MetaDataOwner(context) {
		@Throws(PackageManager.NameNotFoundException::class)
		override fun loadMetaData(): Bundle {
			return loadActivityMetaData(componentName)
		}

		@Throws(PackageManager.NameNotFoundException::class)
		private fun loadActivityMetaData(componentName: ComponentName): Bundle {
			val activityInfo: ActivityInfo = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA)
			val metaData = activityInfo.metaData ?: Bundle()
			// An activity alias also carries the meta-data of the activity it targets
			if (activityInfo.targetActivity != null) {
				// putAll runs after the alias's own entries are read, so on a duplicate key the
				// target's value wins; ComponentName(context, …) resolves the target class within
				// this context's package.
				metaData.putAll(loadActivityMetaData(ComponentName(context, activityInfo.targetActivity)))
			}
			return metaData
		}

	}
}
