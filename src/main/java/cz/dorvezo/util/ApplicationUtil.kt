/*
 * Reads facts about the running app through its Context and PackageManager: its display label, its
 * declared services and its version name. Two functions default to Embryo.applicationCtx, and
 * @JvmOverloads gives Java callers a form without the context argument.
 */
package cz.dorvezo.util

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import cz.dorvezo.startup.Embryo

object ApplicationUtil {

    @JvmStatic
    @JvmOverloads
    fun getApplicationName(context: Context = Embryo.applicationCtx): String {
        val applicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        // labelRes 0 means the label has no string resource, so the label text stored in
        // ApplicationInfo is used instead.
        val stringValue = if (stringId == 0) {
            applicationInfo.nonLocalizedLabel.toString()
        } else
            context.getString(stringId)
        return stringValue
    }

    @JvmStatic
    @JvmOverloads
    @Throws(PackageManager.NameNotFoundException::class)
    fun getRegisteredServices(context: Context = Embryo.applicationCtx): List<ServiceInfo> {
        // GET_SERVICES is needed for PackageInfo.services to be filled in.
        return context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SERVICES)
            .services.toList()
    }

    @JvmStatic
    fun getVersionName(context: Context): String? {
        try {
            return context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // impossible to happen
        }
        // Reached only when the package lookup throws NameNotFoundException.
        return null
    }
}
