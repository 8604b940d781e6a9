/*
 * Offers a dialog for choosing the meeting host region from a list in an asset file. Construction
 * reads the regions array from the JSON asset, turns each dictionary entry into a name and value
 * item and remembers the index of the entry whose value equals the given region. The dialog opens
 * with that item preselected and reports the picked item's name and value to the callback.
 */
package cz.dorvezo.softphone.chime.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import cz.dorvezo.ali.Json
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.support.service.AssetService
import cz.dorvezo.startup.Embryo
import cz.dorvezo.widget.MappingSelectDialog
import cz.dorvezo.widget.StringMappingItem

/**
 * With every parameter defaulted, Kotlin also generates a no-argument constructor; that path
 * leaves callback null.
 */
class RegionPickerFragment(mediaRegion: String = "", private val callback: ((String, String) -> Unit)? = null) : DialogFragment() {

    companion object {
        const val TAG = "RegionPickerFragment"
    }

    /**
     * Stays 0 when no value matches, as with the empty default region.
     */
    private val activePosition: Int
    private val dataList: MutableList<StringMappingItem<String>> = mutableListOf()

    init {
        var currentPos = 0
        val data = Embryo.getService(AssetService::class.java).open("chime_regions.json").bufferedReader().use { it.readText() }
        val regionsJson = Json.Dict.parse(data)?.get("regions")
        // Entries that are not dictionaries are skipped.
        regionsJson?.asArray()?.forEachIndexed { index, item ->
            item.asDict()?.let {
                val value = it["value"]?.asString()!!
                val name = it["name"]?.asString()!!
                dataList.add(StringMappingItem(name, value))
                // If several entries share the value, the last one wins.
                if (value == mediaRegion) {
                    currentPos = index
                }
            }
        }
        this.activePosition = currentPos
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // recreated by the system, it has no setup to hand the region to
        if (callback == null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return MappingSelectDialog<String>(
            requireContext(),
            dataList,
            dataList[activePosition],
            R.string.chime_meeting_host_regions
        ) {
            // Name first, then value.
            callback?.invoke(it.getName(), it.getValue())
        }.dialog
    }

    /**
     * Both getters return the region matched at construction, not the one later picked in the
     * dialog.
     */
    fun getRegionName() = dataList[activePosition].name

    fun getRegionValue() = dataList[activePosition].value
}
