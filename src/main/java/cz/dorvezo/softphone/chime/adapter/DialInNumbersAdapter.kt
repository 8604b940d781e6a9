/*
 * Lists dial-in phone numbers with their descriptions. When typeInfo is set, every row hides its
 * description and restyles the number text; because the flag is fixed for the adapter's lifetime,
 * recycled rows never need the default look restored.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.DialInNumberItemBinding
import cz.dorvezo.softphone.chime.data.ChimePstnPhoneNumberInfo

class DialInNumbersAdapter(private val context: Context, private val typeInfo : Boolean = false) :
    BaseModeratorAdapter<ChimePstnPhoneNumberInfo>() {

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseModeratorViewHolder {
        val viewBinding = DialInNumberItemBinding.inflate(LayoutInflater.from(context), parent, false)
        return BaseModeratorViewHolder(viewBinding)
    }

    override fun bindItemViewHolder(holder: BaseModeratorViewHolder, position: Int) {
        val dialInNumber = items[position]
        val binding = holder.viewBinding as DialInNumberItemBinding
        if (typeInfo){
            binding.descriptionView.visibility = View.GONE
            binding.numberView.setTextAppearance(R.style.ChimeMeetingInfoItemTextStyle)
        }
        // The description text is still assigned even when typeInfo has hidden it.
        binding.apply {
            numberView.text = dialInNumber.phoneNumber
            descriptionView.text = dialInNumber.description
        }
    }
}
