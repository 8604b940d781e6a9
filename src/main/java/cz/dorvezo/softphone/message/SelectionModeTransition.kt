/*
 * Animates only the horizontal edges of views that move or resize between two layouts of a root
 * view. runTransition starts a 250 ms delayed transition, and captureValues records each view's
 * bounds before and after the change. createAnimator drives a 0 to 1 animator whose updates place
 * left and right between the captured bounds. A shared listener also watches layout passes while
 * running, so a relayout to the final bounds does not snap the view there early.
 */
package cz.dorvezo.softphone.message

import android.animation.Animator
import android.animation.RectEvaluator
import android.animation.ValueAnimator
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.annotation.VisibleForTesting
import androidx.transition.Transition
import androidx.transition.TransitionManager
import androidx.transition.TransitionValues
import cz.dorvezo.ali.AndroidUtil

class SelectionModeTransition : Transition() {

    companion object {
        fun runTransition(rootView: ViewGroup) {
            try {
                TransitionManager.beginDelayedTransition(
                        rootView,
                        SelectionModeTransition().setDuration(250L),
                )
            } catch (exception: Exception) {
                // If the transition cannot start, a plain relayout still applies the new layout,
                // just without animation.
                rootView.requestLayout()
            }
        }

        /**
         * Prefixing the key with the application id keeps it apart from other keys stored in the
         * same values map.
         */
        private val VIEW_BOUNDS = "${AndroidUtil.getApplicationId()}:SelectionModeTransition:view_bounds"
    }

    override fun captureStartValues(transitionValues: TransitionValues) {
        captureValues(transitionValues)
    }

    override fun captureEndValues(transitionValues: TransitionValues) {
        captureValues(transitionValues)
    }

    override fun createAnimator(
            sceneRoot: ViewGroup,
            startValues: TransitionValues?,
            endValues: TransitionValues?,
    ): Animator? {
        // A null start or end means the view appears or disappears, so it gets no animator;
        // checkboxes also jump straight to their new place.
        if (startValues == null || endValues == null || endValues.view is CheckBox) {
            return null
        }
        val view = endValues.view
        // Both casts rely on captureValues having stored bounds for the start and end states.
        val startBounds = startValues.values[VIEW_BOUNDS] as Rect
        val endBounds = endValues.values[VIEW_BOUNDS] as Rect
        val animator = ValueAnimator.ofFloat(0f, 1f)
        val listener = object : ValueAnimator.AnimatorUpdateListener,
                Animator.AnimatorListener,
                View.OnLayoutChangeListener {
            // The layout listener is attached only for the animation's lifetime and removed on end
            // or cancel.
            override fun onAnimationStart(animation: Animator, isReverse: Boolean) {
                view.addOnLayoutChangeListener(this)
            }

            override fun onAnimationEnd(animation: Animator) {
                view.removeOnLayoutChangeListener(this)
                // Removing all listeners detaches this object from the animator, so it does not
                // react to a later run.
                animation.removeAllListeners()
            }

            override fun onAnimationCancel(animation: Animator) {
                view.removeOnLayoutChangeListener(this)
                animation.removeAllListeners()
                // After a cancel the view may be left at an interpolated frame, so a relayout
                // restores its real bounds.
                view.requestLayout()
            }

            override fun onAnimationUpdate(animation: ValueAnimator) {
                onAnimatorUpdate(animation, view, startBounds, endBounds)
            }

            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}

            // A layout pass to the expected end bounds keeps the animated frame; any other layout cancels the animation.
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int,
            ) {
                val actualViewBounds = Rect(left, top, right, bottom)
                if (endBounds == actualViewBounds) {
                    onAnimatorUpdate(animator, v, startBounds, endBounds)
                } else {
                    // Cancelling runs onAnimationCancel, which removes the listeners and requests
                    // a fresh layout.
                    animator.cancel()
                }
            }
        }
        animator.addUpdateListener(listener)
        animator.addListener(listener)
        return animator
    }

    /**
     * Bounds are in the parent's coordinates, as layout sets them.
     */
    private fun captureValues(transitionValues: TransitionValues) {
        val view = transitionValues.view
        transitionValues.values[VIEW_BOUNDS] = Rect(
                view.left,
                view.top,
                view.right,
                view.bottom,
        )
    }

    @VisibleForTesting
    internal fun onAnimatorUpdate(animation: ValueAnimator, view: View, startBounds: Rect, endBounds: Rect) {
        // Each edge moves linearly by the fraction: start left 0, right 100 and end left 48, right
        // 148 at fraction 0.5 give left 24, right 124. Only left and right are applied, so top and
        // bottom keep their layout values.
        val rect: Rect = RectEvaluator().evaluate(animation.animatedFraction, startBounds, endBounds)
        view.left = rect.left
        view.right = rect.right
    }
}
