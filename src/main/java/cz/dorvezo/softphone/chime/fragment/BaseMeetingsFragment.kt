/*
 * Serves as the base for paged meeting lists. The view reports join clicks and requests for more
 * pages through its listener, and join clicks are passed to the parent MeetingActionInterface.
 * Subclasses fetch pages in loadNextPage and push results back through onRefreshed. The view field
 * is lateinit, so setBaseView must run before onRefreshed or handleFailure are called.
 */
package cz.dorvezo.softphone.chime.fragment

import android.view.WindowManager
import androidx.annotation.StringRes
import cz.dorvezo.softphone.app.HomeFragment
import cz.dorvezo.softphone.chime.interfaces.MeetingActionInterface
import cz.dorvezo.softphone.chime.mvxview.BaseMeetingsFragmentViewMvx
import cz.dorvezo.util.ToastUtil
import cz.dorvezo.util.WithParentInterfaceMixin
import kotlin.reflect.KClass

abstract class BaseMeetingsFragment<T>(override val parentType:
                                       KClass<MeetingActionInterface> = MeetingActionInterface::class) :
  HomeFragment(), BaseMeetingsFragmentViewMvx.Listener, WithParentInterfaceMixin<MeetingActionInterface> {

  private lateinit var baseMeetingsFragmentViewMvx: BaseMeetingsFragmentViewMvx<T>

  override fun onJoinMeetingClicked(meetingId: Long) {
    // If no parent interface is attached, the click is dropped.
    parentInterface?.onJoinMeeting(meetingId)
  }

  override fun onLoadNextPage() {
    loadNextPage()
  }

  protected fun onRefreshed(items: Collection<T>, nextPageAvailable: Boolean) {
    baseMeetingsFragmentViewMvx.onRefreshed(items, nextPageAvailable)
  }

  fun setBaseView(baseViewMvx: BaseMeetingsFragmentViewMvx<T>) {
    this.baseMeetingsFragmentViewMvx = baseViewMvx
  }

  /**
   * The keyboard overlays the list instead of resizing it.
   */
  override fun getSoftInputMode(): Int {
    return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
  }

  protected abstract fun loadNextPage()

  @get:StringRes
  protected abstract val errorRes: Int

  protected abstract val items: List<T>


  /**
   * Redraws the items already held with no next page, which stops paging, then shows the given
   * message or falls back to the subclass's errorRes when the message is empty.
   */
  protected fun handleFailure(error: String) {
    onRefreshed(items,false)
    if (error.isNotEmpty()) {
      ToastUtil.longToast(error)
    } else {
      ToastUtil.longToast(errorRes)
    }
  }
}
