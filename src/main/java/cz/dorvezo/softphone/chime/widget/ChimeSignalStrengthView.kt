/*
 * Inflates a bar indicator and a paused-video sign into itself; setSignalStrength picks how many
 * bars show, and setLowVideoSignal swaps the whole bar group for the sign.
 */
package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalStrength
import cz.dorvezo.gui.softphone.databinding.ChimeSignalStrengthViewLayoutBinding

/** An attendee's signal as bars, or the paused-video sign when their video stalls for a weak signal. */
class ChimeSignalStrengthView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {
    private val binding = ChimeSignalStrengthViewLayoutBinding.inflate(LayoutInflater.from(context), this)

    /**
     * Bars light cumulatively: the first from Low up, the second and third only from High, so Low
     * shows one bar, High shows all three, and anything below Low shows none.
     */
    fun setSignalStrength(signalStrength: SignalStrength) {
        binding.strengthBar1.visibility = visibleIf(signalStrength.value >= SignalStrength.Low.value)
        binding.strengthBar2.visibility = visibleIf(signalStrength.value >= SignalStrength.High.value)
        binding.strengthBar3.visibility = visibleIf(signalStrength.value >= SignalStrength.High.value)
    }

    fun setLowVideoSignal(lowVideoSignal: Boolean) {
        binding.pausedVideoLayout.visibility = visibleIf(lowVideoSignal)
        binding.signalBarsLayout.visibility = visibleIf(!lowVideoSignal)
    }

    /**
     * INVISIBLE rather than GONE keeps each hidden bar's space, so the indicator does not shift as
     * bars come and go.
     */
    private fun visibleIf(visible: Boolean) = if (visible) View.VISIBLE else View.INVISIBLE
}
