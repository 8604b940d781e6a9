/*
 * Gives access to the application's manifest meta-data and to each activity's meta-data, keyed by
 * ComponentName. Activity owners come from a LazyMap whose factory creates a
 * ResolvingActivityMetaDataOwner for a name, and every owner loads its Bundle only on first read.
 */
package cz.dorvezo.startup.meta

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import cz.dorvezo.commons.collections.LazyMap

class MetaDataHolder(context: Context) {
	private val applicationMetaDataOwner: MetaDataOwner = MetaDataOwner.ApplicationMetaDataOwner(context)
	private val activityMetaDataOwner: Map<ComponentName, MetaDataOwner> = LazyMap.empty<ComponentName, MetaDataOwner> { MetaDataOwner.ResolvingActivityMetaDataOwner(context, it) }
	val applicationMetaData: Bundle get() = applicationMetaDataOwner.metaData

	fun getActivityMetaData(componentName: ComponentName): Bundle {
		// The !! throws if the map yields no owner, and a PackageManager.NameNotFoundException
		// from loading surfaces here on first read.
		return activityMetaDataOwner[componentName]!!.metaData
	}

	fun getActivityMetaData(activity: Activity): Bundle {
		return getActivityMetaData(activity.componentName)
	}
}
