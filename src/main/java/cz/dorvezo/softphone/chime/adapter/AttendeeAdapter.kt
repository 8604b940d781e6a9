/*
 * Shows meeting attendees as tiles in a RecyclerView, either as a two-column gallery grid or as a
 * horizontal speaker strip, and binds each attendee's active video through MeetingViewBinder. The
 * roster comes in through refreshData, which sorts attendees with active video first and records
 * the self attendee; updateItem, updateVideos, switchViewType and showOnlyActiveSpeaker then
 * change that same list or mode and refresh the tiles under a shared reorder transition. Gallery
 * tile sizes, span sizes and item offsets all depend on isFullWidthItem, so the grid lookup, the
 * decoration and onBindViewHolder always agree on which tiles span the full width. Touching a tile
 * shows its signal indicator for a short time through DisplayHandler. A long press opens a
 * moderator context menu whose choices go to the ContextMenuListener, keyed by the attendee id
 * recorded when the menu was built.
 */
package cz.dorvezo.softphone.chime.adapter

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.ChangeTransform
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import androidx.viewbinding.ViewBinding
import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalStrength
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeAttendeeTileItemBinding
import cz.dorvezo.gui.softphone.databinding.ChimeGalleryTileItemBinding
import cz.dorvezo.softphone.chime.controller.MeetingViewBinder
import cz.dorvezo.softphone.chime.controller.MeetingViewBinder.VideoPriority
import cz.dorvezo.softphone.chime.data.RosterAttendee
import cz.dorvezo.softphone.chime.interfaces.ContextMenuListener
import cz.dorvezo.softphone.chime.role.UserRole
import cz.dorvezo.softphone.chime.utils.ViewType
import cz.dorvezo.softphone.chime.utils.showLargeViewAtPosition

/**
 * The list needs refreshData with a roster that includes a self attendee before a context menu
 * opens, because onCreateContextMenu reads selfAttendee, which is set only there.
 */
class AttendeeAdapter(
    private val viewBinder: MeetingViewBinder,
    private val context: Context?,
    private val listener: ContextMenuListener,
    private val personalMeeting: Boolean
) : RecyclerView.Adapter<AttendeeAdapter.AttendeeHolder>() {

    companion object {
        /**
         * Grid columns used by the gallery layout manager, the span lookup and the tile width
         * maths.
         */
        private const val SPAN_COUNT = 2
        /**
         * Adapter view type codes returned by getItemViewType, one for each ViewType.
         */
        private const val GALLERY_VIEW = 0
        private const val SPEAKER_VIEW = 1
        /**
         * Menu item ids passed to ContextMenu.add and matched again in the holder's click
         * listener.
         */
        private const val MUTE_MIC = 0
        private const val DISABLE_CAMERA = 1
        private const val ASSIGN_MODERATOR_ACCESS = 2
        private const val UN_ASSIGN_MODERATOR_ACCESS = 3
        private const val KICK_USER = 4
        private const val PIN_ATTENDEE = 5
        private const val UNPIN_ATTENDEE = 6
    }

    /**
     * Set only in onAttachedToRecyclerView; switchViewType and getItemVisibility need the adapter
     * to be attached first.
     */
    private lateinit var parentView: RecyclerView
    private lateinit var selfAttendee: RosterAttendee
    private var showOnlyActiveSpeaker = false
    private var currentViewType = ViewType.GALLERY_VIEW
    private val galleryItemDecoration = GalleryItemDecoration()
    private val items = mutableListOf<RosterAttendee>()
    private val reorderAnimation = getReorderAnimation()
    /**
     * Id of the attendee whose context menu was built last; an empty string means no menu is
     * pending.
     */
    private var attendeeIdCreatedContextMenu = ""
    /**
     * Runs on the main looper, so its delayed hide and the notify calls it makes happen on the UI
     * thread.
     */
    private val signalStrengthDisplay = DisplayHandler(Looper.getMainLooper())

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        parentView = recyclerView
        // With the item animator cleared, tile changes are animated only by the reorder transition
        // started before each notify call.
        recyclerView.itemAnimator = null
        parentView.layoutManager = getLayoutManager(currentViewType)
        if (currentViewType == ViewType.GALLERY_VIEW) {
            // The decoration is added only in gallery mode; switchViewType adds or removes it when
            // the mode changes later.
            parentView.addItemDecoration(galleryItemDecoration)
        }
    }

    /**
     * Every position shares one view type, so a mode switch followed by notifyDataSetChanged
     * rebuilds all holders with the other layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when (currentViewType) {
            ViewType.GALLERY_VIEW -> GALLERY_VIEW
            ViewType.SPEAKER_VIEW -> SPEAKER_VIEW
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttendeeHolder {
        // A gallery holder wraps ChimeGalleryTileItemBinding and a speaker holder wraps
        // ChimeAttendeeTileItemBinding; onBindViewHolder tells them apart by binding type.
        return if (viewType == GALLERY_VIEW) {
            val tileBinding =
                ChimeGalleryTileItemBinding.inflate(LayoutInflater.from(context), parent, false)
            AttendeeHolder(tileBinding)
        } else {
            val tileItemBinding =
                ChimeAttendeeTileItemBinding.inflate(LayoutInflater.from(context), parent, false)
            AttendeeHolder(tileItemBinding)
        }
    }

    fun switchViewType(viewType: ViewType) {
        if (currentViewType == viewType) {
            return
        }
        currentViewType = viewType
        // A fresh layout manager is built for each switch: a grid with a span lookup for gallery
        // mode, or a horizontal linear one for speaker mode.
        parentView.layoutManager = getLayoutManager(viewType)

        when (viewType) {
            ViewType.GALLERY_VIEW -> {
                // The count check keeps the single gallery decoration from being added twice or
                // removed when it is absent.
                if (parentView.itemDecorationCount == 0) {
                    parentView.addItemDecoration(galleryItemDecoration)
                }
            }
            ViewType.SPEAKER_VIEW -> {
                if (parentView.itemDecorationCount > 0) {
                    parentView.removeItemDecoration(galleryItemDecoration)
                }
            }
        }

        // Any exception from starting the transition is swallowed, so the refresh below still
        // runs.
        try {
            TransitionManager.beginDelayedTransition(
                parentView.rootView as ViewGroup,
                reorderAnimation
            )
        } catch (e: Exception) {
        }
        notifyDataSetChanged()
    }

    fun showOnlyActiveSpeaker(show: Boolean) {
        if (showOnlyActiveSpeaker == show) {
            return
        }
        showOnlyActiveSpeaker = show
        try {
            TransitionManager.beginDelayedTransition(
                parentView.rootView as ViewGroup,
                reorderAnimation
            )
        } catch (e: Exception) {
        }
        notifyDataSetChanged()
    }

    /**
     * The same priority must be used by sorting, binding and paused-video checks, so that they all
     * find the same tile for an attendee.
     */
    private fun getVideoPriority(): VideoPriority {
        return when (currentViewType) {
            ViewType.GALLERY_VIEW -> VideoPriority.DEFAULT
            ViewType.SPEAKER_VIEW -> VideoPriority.ATTENDEE
        }
    }

    override fun getItemCount(): Int {
        // In active-speaker mode the list shows at most one tile, and none when no attendee is
        // speaking; attendeeAt depends on this count.
        return if (showOnlyActiveSpeaker) {
            if (hasActiveSpeakerItem()) 1 else 0
        } else {
            items.size
        }
    }

    fun refreshData(attendees: Collection<RosterAttendee>) {
        items.clear()
        // Attendees with active video are moved to the front before any tile binds, so gallery
        // positions and full-width decisions use the sorted order.
        items.addAll(sortByVideoActive(attendees))

        // An empty roster keeps the previous self attendee; a non-empty one must contain an
        // attendee with isSelf, or the non-null assertion in updateSelfAttendee throws.
        if (items.size > 0) {
            updateSelfAttendee()
        }

        try {
            TransitionManager.beginDelayedTransition(
                parentView.rootView as ViewGroup,
                reorderAnimation
            )
        } catch (e: Exception) {
        }
        notifyDataSetChanged()
    }

    fun shouldHideContextMenu(): Boolean {
        // True once the attendee whose menu is open is no longer in the roster, for example after
        // leaving; also true when no menu is pending, since no id is empty.
        return !items.any { it.attendeeId == attendeeIdCreatedContextMenu }
    }

    private fun updateSelfAttendee() {
        selfAttendee = items.firstOrNull { it.isSelf }!!
    }


    /**
     * Re-sorts the current items after video tiles start or stop and refreshes them in place
     * without replacing the roster.
     */
    fun updateVideos() {
        val sortedItems = sortByVideoActive(items)
        items.clear()
        items.addAll(sortedItems)

        try {
            TransitionManager.beginDelayedTransition(
                parentView.rootView as ViewGroup,
                reorderAnimation
            )
        } catch (e: Exception) {
        }

        notifyItemRangeChanged(0, itemCount)
    }

    /**
     * Unknown attendees are ignored. In active-speaker mode the one visible tile is not tied to
     * the list position, so the whole range is refreshed.
     */
    fun updateItem(attendee: RosterAttendee) {
        val position = replaceItem(attendee)
        if (position >= 0) {
            if (showOnlyActiveSpeaker) {
                notifyItemRangeChanged(0, itemCount)
            } else {
                notifyItemChanged(position)
            }
        }
    }

    private fun replaceItem(attendee: RosterAttendee): Int {
        val position = items.indexOfFirst { it.attendeeId == attendee.attendeeId }
        return if (position < 0 || position >= items.size) {
            -1
        } else {
            items[position] = attendee
            position
        }
    }

    /**
     * The comparator only pulls attendees with active video ahead of those without. Example: a1
     * has video and a2 has none gives -1, the reverse gives 1, and equal states give 0, so the
     * stable sortedWith keeps the existing order inside each group.
     */
    private fun sortByVideoActive(items: Collection<RosterAttendee>): Collection<RosterAttendee> {
        return items.sortedWith { a1, a2 ->
            val a1Active = viewBinder.findActiveVideo(a1.attendeeId, getVideoPriority())
            val a1HasActive = a1Active != null
            val a2Active = viewBinder.findActiveVideo(a2.attendeeId, getVideoPriority())
            val a2HasActive = a2Active != null

            if (a1HasActive || !a2HasActive) {
                if ((a1HasActive && a2HasActive) || !a1HasActive) {
                    0
                } else {
                    -1
                }
            } else {
                1
            }
        }
    }

    override fun onBindViewHolder(holder: AttendeeHolder, position: Int) {
        val attendee = attendeeAt(position)

        val activeVideoTile = viewBinder.findActiveVideo(attendee.attendeeId, getVideoPriority())
        val isTileActive = activeVideoTile != null
        // The name is hidden only on the local video tile; tiles without video, and remote video
        // tiles, show it.
        val showAttendeeNameInVideoTile = activeVideoTile == null || !activeVideoTile.videoTileState.isLocalTile

        val muteIcon = if (attendee.isMuted) {
            R.drawable.ic_mic_muted_chime
        } else {
            R.drawable.ic_mic_unmute_chime
        }

        // Low-video-signal styling applies when the attendee has no active tile but has a paused
        // one.
        val showLowVideoSignal =
            !isTileActive && viewBinder.findPausedVideo(attendee.attendeeId, getVideoPriority()) != null

        // The indicator appears for any signal other than High, for a paused video, or for the
        // tile the user touched last while its display time runs.
        val showSignalStrength =
            attendee.signalStrength != SignalStrength.High || showLowVideoSignal || signalStrengthDisplay.displayPosition == position

        val videoTileView = when (val tileViewBinding = holder.itemBinding) {
            is ChimeAttendeeTileItemBinding -> {
                with(tileViewBinding) {
                    attendeeNameView.text = attendee.attendeeName
                    signalIndicatorView.setLowVideoSignal(showLowVideoSignal)
                    signalIndicatorView.setSignalStrength(attendee.signalStrength)
                    signalIndicatorView.isVisible = showSignalStrength
                    micView.setImageResource(muteIcon)
                    activeStateHighlight.isVisible = attendee.isActiveSpeaker
                    this.videoTileView.isVisible = isTileActive
                    attendeeNameView.isVisible = showAttendeeNameInVideoTile
                    micView.visibility = if (attendee.isMuted) View.VISIBLE else View.INVISIBLE
                    attendeeTileBottomShadow.isVisible = showAttendeeNameInVideoTile && isTileActive
                    // The top shadow sits behind the signal indicator or mute icon on a video
                    // tile, so it is shown only when one of them is visible over video.
                    attendeeTileTopShadow.isVisible = isTileActive && (showSignalStrength || attendee.isMuted)
                    this.videoTileView
                }
            }
            is ChimeGalleryTileItemBinding -> {
                // Width and height are set on every bind because a recycled holder may have been
                // sized for a different position or video state.
                val tileSize = getGalleryViewSize(position, isVideoActive = isTileActive)
                tileViewBinding.galleryTileContainerView.layoutParams.width = tileSize.width
                tileViewBinding.galleryTileContainerView.layoutParams.height = tileSize.height
                with(tileViewBinding) {
                    galleryAttendeeNameView.text = attendee.attendeeName
                    gallerySignalIndicatorView.setLowVideoSignal(showLowVideoSignal)
                    gallerySignalIndicatorView.setSignalStrength(attendee.signalStrength)
                    gallerySignalIndicatorView.isVisible = showSignalStrength
                    galleryMicViewVideo.setImageResource(muteIcon)
                    galleryMicViewAudio.setImageResource(muteIcon)
                    galleryActiveStateHighlight.isVisible = attendee.isActiveSpeaker
                    galleryVideoTileView.isVisible = isTileActive
                    galleryAttendeeNameView.isVisible = showAttendeeNameInVideoTile
                    // A gallery tile has two mic views: one drawn over video, shown only when
                    // muted, and one for the audio-only tile, which is always visible there.
                    if (isTileActive) {
                        galleryMicViewVideo.visibility =
                            if (attendee.isMuted) View.VISIBLE else View.INVISIBLE
                        galleryMicViewAudio.visibility = View.INVISIBLE
                    } else {
                        galleryMicViewVideo.visibility = View.INVISIBLE
                        galleryMicViewAudio.visibility = View.VISIBLE
                    }
                    galleryTileBottomShadow.isVisible = showAttendeeNameInVideoTile && isTileActive
                    galleryTileTopShadow.isVisible = isTileActive && (showSignalStrength || attendee.isMuted)
                    galleryVideoTileView
                }
            }
            else -> null
        }

        // Both non-null assertions hold here only because isTileActive means a tile was found and
        // the binding is one of the two known types.
        if (isTileActive) {
            viewBinder.bindView(videoTileView!!, activeVideoTile!!)
            if (activeVideoTile.isContent) {
                videoTileView.contentDescription = AndroidUtil.getResources().getString(R.string.chime_screen_share_cd)
            } else if (! activeVideoTile.isContent) {
                videoTileView.contentDescription = AndroidUtil.getResources().getString(R.string.chime_video_view_cd)
            }
        }
    }

    private fun hasActiveSpeakerItem() = items.any { it.isActiveSpeaker }

    /** The attendee a tile at [position] shows: the active speaker alone, or the one at that place. */
    private fun attendeeAt(position: Int) = if (showOnlyActiveSpeaker) {
        items.firstOrNull { it.isActiveSpeaker }!!
    } else {
        items[position]
    }

    /**
     * Returns 1 when the attendee's tile is completely visible, 0 when it is not or the id is
     * unknown, and -1 when no item is completely visible at all.
     */
    fun getItemVisibility(attendeeId: String): Int {
        val position = items.indexOfFirst { it.attendeeId == attendeeId }
        return if (position < 0 || position >= items.size) {
            0
        } else {
            val layoutManager = when (currentViewType) {
                // GridLayoutManager extends LinearLayoutManager, so both branches give the same
                // visible-position methods.
                ViewType.GALLERY_VIEW -> parentView.layoutManager as GridLayoutManager
                ViewType.SPEAKER_VIEW -> parentView.layoutManager as LinearLayoutManager
            }

            val firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition()
            val lastVisible = layoutManager.findLastCompletelyVisibleItemPosition()

            if (firstVisible == -1 && lastVisible == -1) {
                -1
            } else if (position in firstVisible..lastVisible) {
                1
            } else {
                0
            }
        }
    }

    /**
     * Uses findActiveVideo without a priority, unlike the binding code, and leaves the final
     * decision to showLargeViewAtPosition with the active video count.
     */
    private fun isFullWidthItem(position: Int): Boolean {
        val attendee = items[position]
        val attendeeHasVideo = viewBinder.findActiveVideo(attendee.attendeeId) != null
        return attendeeHasVideo && showLargeViewAtPosition(viewBinder.getActiveVideoCount(), position)
    }

    /**
     * Example with a 1080 px screen and a 24 px margin: a half-width tile uses 36 px side margins,
     * width (1080 - 72) / 2 = 504, height 504 * 0.85 = 428; a full-width tile gives width 1032 and
     * height 722. Without video the height is WRAP_CONTENT.
     */
    private fun getGalleryViewSize(position: Int, isVideoActive: Boolean): Size {
        val fullWidthItem = isFullWidthItem(position)
        val spanCount = if (fullWidthItem) {
            1
        } else {
            SPAN_COUNT
        }
        val margin = if (fullWidthItem) galleryItemDecoration.margin else galleryItemDecoration.margin + galleryItemDecoration.margin / 2
        val ratio = if (fullWidthItem) 0.7f else 0.85f

        val screenWidth = AndroidUtil.getScreenWidth()
        val width = (screenWidth - margin * 2) / spanCount

        val height = if (isVideoActive) {
            (width * ratio).toInt()
        } else {
            ViewGroup.LayoutParams.WRAP_CONTENT
        }

        return Size(width, height)
    }

    /**
     * Gives the size of a half-width gallery tile with active video, the same numbers
     * getGalleryViewSize returns for a non-full-width video tile.
     */
    fun getGallerySpeakerViewSize(): Size {
        val margin = galleryItemDecoration.margin + galleryItemDecoration.margin / 2
        val width = (AndroidUtil.getScreenWidth() - margin * 2) / 2
        val height = (width * 0.85f).toInt()

        return Size(width, height)
    }

    private fun getLayoutManager(type: ViewType) =
        when (type) {
            ViewType.GALLERY_VIEW -> {
                GridLayoutManager(context, SPAN_COUNT, GridLayoutManager.VERTICAL, false).apply {
                    spanSizeLookup = getGalleryLookUp()
                }
            }
            ViewType.SPEAKER_VIEW -> LinearLayoutManager(
                context,
                LinearLayoutManager.HORIZONTAL,
                false
            )
        }

    /**
     * A full-width item takes both grid columns, matching the width getGalleryViewSize gives it.
     */
    private fun getGalleryLookUp() = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            return if (isFullWidthItem(position)) SPAN_COUNT else 1
        }
    }

    /**
     * Changes in position and transform run together for 250 ms at a linear rate whenever the list
     * reorders.
     */
    private fun getReorderAnimation(): TransitionSet {
        val reorderAnimation = TransitionSet()
        val changeTransform = ChangeTransform()
        val changeBounds = ChangeBounds()

        changeTransform.setDuration(250)
        changeBounds.setDuration(250)

        reorderAnimation.ordering = TransitionSet.ORDERING_TOGETHER
        reorderAnimation.addTransition(changeTransform)
        reorderAnimation.addTransition(changeBounds)
        reorderAnimation.interpolator = LinearInterpolator()

        return reorderAnimation
    }

    inner class AttendeeHolder(tileItemBinding: ViewBinding) :
        RecyclerView.ViewHolder(tileItemBinding.root), View.OnCreateContextMenuListener {

        private var onMenuItemClickListener: MenuItem.OnMenuItemClickListener? = null
        val itemBinding = tileItemBinding

        init {
            // On touch-down the signal indicator is shown on this tile for three seconds unless it
            // is already showing there; returning view.onTouchEvent keeps normal click and
            // long-press handling, which the context menu needs.
            tileItemBinding.root.setOnTouchListener { view, event ->
                when(event?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        val displayingPosition = adapterPosition
                        val signalDisplayPosition = signalStrengthDisplay.displayPosition
                        if (signalDisplayPosition == null || displayingPosition != signalDisplayPosition) {
                            signalStrengthDisplay.displayAtPosition(
                                adapterPosition,
                                displayTime = 3000L
                            )
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        // performClick is called on release so click handling and accessibility
                        // still see a click from this custom touch listener.
                        view.performClick()
                    }
                }

                view.onTouchEvent(event)
            }

            tileItemBinding.root.setOnCreateContextMenuListener(this)

            // The shared listener sends only the attendee recorded when the menu was built; if
            // that attendee has left the roster nothing is sent. The pending id is cleared after
            // every click.
            onMenuItemClickListener = MenuItem.OnMenuItemClickListener { item ->
                if (item != null) {
                    (items.firstOrNull { it.attendeeId == attendeeIdCreatedContextMenu }?.attendeeId)?.let {
                        when (item.itemId) {
                            MUTE_MIC -> listener.onMuteMicClicked(it)
                            DISABLE_CAMERA -> listener.onDisableCameraClicked(it)
                            ASSIGN_MODERATOR_ACCESS -> listener.onAssignModeratorClicked(it)
                            UN_ASSIGN_MODERATOR_ACCESS -> listener.onUnAssignModeratorClicked(it)
                            KICK_USER -> listener.onKickUserClicked(it)
                            PIN_ATTENDEE -> listener.onPinAttendeeClicked(it, true)
                            UNPIN_ATTENDEE -> listener.onPinAttendeeClicked(it)
                        }
                    }
                }

                attendeeIdCreatedContextMenu = ""
                true
            }
        }

        override fun onCreateContextMenu(
            menu: ContextMenu?,
            v: View?,
            menuInfo: ContextMenu.ContextMenuInfo?
        ) {
            // The menu opens only for moderators and owners on tiles other than their own, but the
            // target id is recorded before those checks.
            val attendee = attendeeAt(adapterPosition)
            val pinnedAttendee = items.firstOrNull { it.attendeeId == attendee.attendeeId && it.isPinned }

            attendeeIdCreatedContextMenu = attendee.attendeeId

            val isModerator = selfAttendee.role == UserRole.MODERATOR || selfAttendee.role == UserRole.OWNER
            val activeTile = viewBinder.findActiveVideo(attendee.attendeeId)
            val hasVideo = activeTile != null
            val contentTile = activeTile?.isContent ?: false
            val someoneIsScreenSharing = viewBinder.getActiveVideoCount(VideoPriority.CONTENT) > 0
            var menuIndex = 0

            if (!isModerator || attendee.isSelf || menu == null) {
                return
            }

            // Pin and unpin are offered only while no one shares content.
            if (!someoneIsScreenSharing) {
                if (pinnedAttendee != null) {
                    createMenu(menu, UNPIN_ATTENDEE, R.string.chime_meeting_unpin_attendee, adapterPosition, menuIndex++)
                } else {
                    createMenu(menu, PIN_ATTENDEE, R.string.chime_meeting_pin_attendee, adapterPosition, menuIndex++)
                }
            }

            if (!attendee.isMuted) {
                createMenu(menu, MUTE_MIC, R.string.lbl_mute, adapterPosition, menuIndex++)
            }

            if (hasVideo && !contentTile) {
                createMenu(menu, DISABLE_CAMERA, R.string.chime_meeting_switch_off_camera, adapterPosition, menuIndex++)
            }

            // Only an owner can remove moderator rights, and moderator changes are not offered in
            // personal meetings.
            if (!personalMeeting && selfAttendee.role == UserRole.OWNER && attendee.role == UserRole.MODERATOR) {
                createMenu(menu, UN_ASSIGN_MODERATOR_ACCESS, R.string.chime_meeting_un_assign_moderator, adapterPosition, menuIndex++)
            }

            if (!personalMeeting && attendee.role != UserRole.MODERATOR) {
                createMenu(menu, ASSIGN_MODERATOR_ACCESS, R.string.chime_meeting_assign_moderator, adapterPosition, menuIndex++)
            }

            // Kick is always the last entry, so its index is not advanced.
            createMenu(menu, KICK_USER, R.string.chime_meeting_kick_user, adapterPosition, menuIndex)
        }

        /**
         * The list position is used as the menu group id, and index must match the order of the
         * add calls, because getItem(index) is how the click listener reaches the new item.
         */
        private fun createMenu(menu: ContextMenu, id: Int, title: Int, adapterPosition: Int, index: Int) {
            menu.add(adapterPosition, id, 0, title)
            menu.getItem(index).setOnMenuItemClickListener(onMenuItemClickListener)
        }
    }

    private inner class DisplayHandler(looper: Looper) : Handler(looper) {
        var displayPosition: Int? = null
            private set
        private val displayRunnable = Runnable { cancelDisplay() }

        /**
         * The old timer is dropped and the old tile redrawn before the new position is set, so
         * only one tile shows a touch-triggered indicator at a time.
         */
        fun displayAtPosition(position: Int, displayTime: Long) {
            removeCallbacks(displayRunnable)
            cancelDisplay()
            displayPosition = position
            postDelayed(displayRunnable, displayTime)
            notifyItemChanged(position)
        }

        /**
         * Clears the position before notifying, so the rebind of the old tile no longer counts it
         * as displayed.
         */
        fun cancelDisplay() {
            val displaying = displayPosition
            displayPosition = null
            displaying?.let { notifyItemChanged(it) }
        }
    }

    private inner class GalleryItemDecoration : RecyclerView.ItemDecoration() {
        /**
         * Recorded when item 0 is offset and then used for later items, so the grid's column
         * pattern can follow a leading full-width tile.
         */
        var hasFullWidthItem = false
        val margin = AndroidUtil.getDimension(R.dimen.chime_meeting_gallery_tile_margin)

        override fun getItemOffsets(
            rect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val itemPosition = parent.getChildAdapterPosition(view)
            val isFullWidthItem = this@AttendeeAdapter.isFullWidthItem(itemPosition)

            if (itemPosition == 0) {
                hasFullWidthItem = isFullWidthItem
            }

            if (isFullWidthItem) {
                rect.top = margin
                rect.bottom = margin
                rect.right = margin
                rect.left = margin
            } else {
                // After a full-width first tile, rows start at odd positions. Example: items 1 and
                // 2 get left margin and margin / 2, then margin / 2 and margin, so the outer edges
                // get a full margin and the inner edges half each.
                if (hasFullWidthItem) {
                    rect.top = 0
                    rect.bottom = margin
                    rect.left = if (itemPosition % 2 == 0) margin / 2 else margin
                    rect.right = if (itemPosition % 2 == 0) margin else margin / 2
                } else {
                    // Without a full-width tile, rows start at even positions, and only items 0
                    // and 1 get a top margin because they form the first row.
                    rect.top = if (itemPosition == 0 || itemPosition == 1) margin else 0
                    rect.bottom = margin
                    rect.left = if (itemPosition % 2 == 0) margin else margin / 2
                    rect.right = if (itemPosition % 2 == 0) margin / 2 else margin
                }
            }
        }
    }
}
