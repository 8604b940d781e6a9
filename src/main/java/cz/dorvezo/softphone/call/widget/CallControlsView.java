/*
 * A ViewPager that shows in-call controls on swipeable pages: the grid of call buttons, then
 * volume boost sliders with jitter and packet loss readouts, then a grid of stored action buttons
 * when more than one is stored. The constructor inflates the layouts, finds the buttons, binds
 * both sliders to the GuiContext boost settings and hands the page list to WorkspaceAdapter.
 * setCallControlListener must be called before clicks do anything, because it attaches the shared
 * click handler. updateControls then takes a CallFunctions snapshot, shows or hides each button
 * and collapses any container left with no visible buttons. Button clicks go through
 * findParentButton to the matching CallControlListener callback.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cz.dorvezo.actionbutton.Action;
import cz.dorvezo.actionbutton.ActionButtonStorage;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.call.CallFunctions;
import cz.dorvezo.softphone.call.adapter.InCallDtmfGridAdapter;
import cz.dorvezo.softphone.call.util.ActionButtonStyler;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.widget.BaseSlider;
import cz.dorvezo.widget.ContinuousSlider;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * This class is responsible for displaying the grid with all call control functions (like hold, transfer, keypad, etc).
 */
public class CallControlsView extends ViewPager {

    /**
     * Page indices follow the order views are added to viewList in the constructor;
     * DTMF_COMMANDS_PAGE exists only when more than one action button is stored.
     */
    public static final int CALL_CONTROLS_PAGE = 0;
    public static final int VOLUME_CONTROLS_PAGE = 1;
    public static final int DTMF_COMMANDS_PAGE = 2;

    /**
     * Owns the page list built in the constructor; its order fixes which index each page gets.
     */
    private final WorkspaceAdapter mAdapter;

    private final ViewGroup mCallControlLayout;
    private final ViewGroup mVolumeControlLayout;
    private final TextView mJitterView;
    private final TextView mPacketLossView;

    private final CallControlButton mKeypadButton;
    private final CallControlButton mHoldButton;
    private final CallControlButton mRecordButton;
    private final CallControlButton mTransferButton;
    private final CallControlButton mJoinButton;
    private final CallControlButton mAddCallButton;
    private final CallControlButton mSplitButton;
    private final CallControlButton mAttTransferButton;
    private final CallControlButton mDtmfCommandsButton;
    private final CallControlButton mAddCallButtonMultiCall;
    private final CallControlButton mCrmInfoButton;

    /**
     * Color passed to the record button's background animation in startRecordButtonAnimation.
     */
    private final int mRecordButtonColor;
    /**
     * Read once at construction and never refreshed: zero hides the commands button, one styles
     * that button with the single stored action, and two or more add a third page instead.
     */
    private final int mCommandsCount;

    /**
     * Stays null until setCallControlListener runs, and updateKeypadButton reuses it, so the
     * keypad gets a null listener if controls are updated before registration.
     */
    private OnClickListener mButtonClickListener;

    private CallControlListener mCallControlListener;

    public CallControlsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflated without a parent because WorkspaceAdapter.instantiateItem attaches each page to
        // the pager later.
        mCallControlLayout = (ViewGroup) inflater.inflate(R.layout.call_control_functions, null);
        mVolumeControlLayout = (ViewGroup) inflater.inflate(R.layout.volume_booster, null);

        mJitterView = mVolumeControlLayout.findViewById(R.id.jitter);
        mPacketLossView = mVolumeControlLayout.findViewById(R.id.packet_loss);

        mKeypadButton = mCallControlLayout.findViewById(R.id.keypad_btn);

        mHoldButton = mCallControlLayout.findViewById(R.id.hold_btn);

        mRecordButton = mCallControlLayout.findViewById(R.id.recording_btn);

        mTransferButton = mCallControlLayout.findViewById(R.id.transfer_btn);

        mJoinButton = mCallControlLayout.findViewById(R.id.join_btn);

        mAddCallButton = mCallControlLayout.findViewById(R.id.add_call_btn);

        mSplitButton = mCallControlLayout.findViewById(R.id.split_btn);

        mAttTransferButton = mCallControlLayout.findViewById(R.id.att_transfer_btn);

        mDtmfCommandsButton = mCallControlLayout.findViewById(R.id.dtmf_commands_btn);

        mAddCallButtonMultiCall = mCallControlLayout.findViewById(R.id.add_call_btn_multi_call);
        mCrmInfoButton = mCallControlLayout.findViewById(R.id.crm_info_btn);

        mRecordButtonColor = AndroidUtil.getColor(R.color.record_color);

        DrawableUtil.setButtonAlpha(mJoinButton, 153);
        // Run during construction so both sliders start at the currently stored boost values.
        setUpSeekBars();

        ArrayList<View> viewList = new ArrayList<>();
        viewList.add(mCallControlLayout);
        viewList.add(mVolumeControlLayout);

        final ActionButtonStorage actionButtonStorage = SoftphoneGuiContext.instance().getActionButtonStorage();

        mCommandsCount = actionButtonStorage.getItemCount();

        if (mCommandsCount > 0) {
            final ImageLoader imageLoader = ImageLoader.create(context);
            // With exactly one action the commands button itself takes that action's look, and no
            // grid page is added.
            if (mCommandsCount == 1) {
                new ActionButtonStyler(imageLoader).apply(mDtmfCommandsButton, actionButtonStorage.getItem(0));
            } else {
                final InCallDtmfView dtmfView = (InCallDtmfView) inflater.inflate(R.layout.in_call_dtmf, null);
                // The lambda reads mCallControlListener when an action is tapped, so a listener
                // must be registered before the DTMF page is used; nothing here checks it for
                // null.
                dtmfView.setAdapter(new InCallDtmfGridAdapter(inflater, imageLoader, action -> {
                    mCallControlListener.onActionClicked(action);
                }));
                viewList.add(dtmfView);
            }
        }

        // viewList holds two or three pages at this point, matching the page constants above.
        mAdapter = new WorkspaceAdapter(viewList);

        setAdapter(mAdapter);

    }

    /**
     * Stores the listener and then attaches one shared click handler to all eleven buttons, so
     * call this before relying on any button click.
     */
    public void setCallControlListener(CallControlListener callControlListener) {
        mCallControlListener = callControlListener;
        registerButtonListeners();
    }

    private void registerButtonListeners() {
        // A new method reference is created on each registration and shared by every button, so
        // updateKeypadButton later reattaches the same object.
        mButtonClickListener = this::onButtonClick;
        mKeypadButton.setOnClickListener(mButtonClickListener);
        mHoldButton.setOnClickListener(mButtonClickListener);
        mRecordButton.setOnClickListener(mButtonClickListener);
        mTransferButton.setOnClickListener(mButtonClickListener);
        mAttTransferButton.setOnClickListener(mButtonClickListener);
        mJoinButton.setOnClickListener(mButtonClickListener);
        mAddCallButton.setOnClickListener(mButtonClickListener);
        mSplitButton.setOnClickListener(mButtonClickListener);
        mDtmfCommandsButton.setOnClickListener(mButtonClickListener);
        mAddCallButtonMultiCall.setOnClickListener(mButtonClickListener);
        mCrmInfoButton.setOnClickListener(mButtonClickListener);
    }

    /**
     * Looks up which button was hit and forwards to the matching callback; clicks are dropped if
     * no listener is set or no enclosing CallControlButton is found.
     */
    private void onButtonClick(View view) {

        if (mCallControlListener == null)
            return;

        final CallControlButton button = findParentButton(view);
        if (button == null)
            return;

        if (button == mKeypadButton) {
            clearKeypadButtonAccessibilityFocus();
            mCallControlListener.onKeypadButtonClicked();
        } else if (button == mHoldButton) {
            mCallControlListener.onHoldClicked();
        } else if (button == mRecordButton) {
            mCallControlListener.onRecordClicked();
        } else if (button == mTransferButton) {
            mCallControlListener.onTransferClicked();
        } else if (button == mAttTransferButton) {
            mCallControlListener.onAttTransferClicked();
        } else if (button == mJoinButton) {
            mCallControlListener.onJoinClicked();
        } else if (button == mAddCallButton) {
            mCallControlListener.onAddCallClicked();
        } else if (button == mSplitButton) {
            mCallControlListener.onSplitClicked();
        } else if (button == mDtmfCommandsButton) {
            mCallControlListener.onCommandsButtonClicked();
        } else if (button == mAddCallButtonMultiCall) {
            mCallControlListener.onAddCallClicked();
        } else if (button == mCrmInfoButton) {
            mCallControlListener.onCrmInfoClicked();
        }
    }

    /**
     * The search begins at the clicked view's parent, not the view itself, so the click must come
     * from a view nested inside a CallControlButton; the nearest such ancestor wins.
     */
    private CallControlButton findParentButton(View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof CallControlButton)
                return (CallControlButton) parent;
            parent = parent.getParent();
        }
        return null;
    }

    public void setUpSeekBars() {
        final ContinuousSlider inputSeekBar = (ContinuousSlider) mVolumeControlLayout.findViewById(R.id.input_boost_seek_bar);
        final ContinuousSlider outputSeekBar = (ContinuousSlider) mVolumeControlLayout.findViewById(R.id.output_boost_seek_bar);

        // Slider positions 0..15 are the boost value shifted up by 7
        if (inputSeekBar != null) {
            inputSeekBar.setMax(15.0f);
            inputSeekBar.setProgress(GuiContext.instance().volumeBoostMicrophone.get() + 7);

            // The listener is attached after setProgress, so setting the initial position does not
            // write the value back.
            inputSeekBar.setOnProgressChangeListener(new BaseSlider.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(BaseSlider slider, float progress, boolean fromUser) {
                    // Runs for user and programmatic changes alike. Position 10 stores 3, position
                    // 0 stores -7, and a fractional 9.6 truncates to 9 and stores 2.
                    GuiContext.instance().volumeBoostMicrophone.set((int) progress - 7);
                }

                @Override
                public void onStartTracking(BaseSlider slider) {

                }

                @Override
                public void onStopTracking(BaseSlider slider) {

                }
            });
        }

        // Same 0..15 mapping as the microphone slider, but bound to the playback boost setting.
        if (outputSeekBar != null) {
            outputSeekBar.setMax(15.0f);
            outputSeekBar.setProgress(GuiContext.instance().volumeBoostPlayback.get() + 7);

            outputSeekBar.setOnProgressChangeListener(new BaseSlider.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(BaseSlider slider, float progress, boolean fromUser) {
                    GuiContext.instance().volumeBoostPlayback.set((int) progress - 7);
                }

                @Override
                public void onStartTracking(BaseSlider slider) {

                }

                @Override
                public void onStopTracking(BaseSlider slider) {

                }
            });
        }
    }

    /**
     * A null snapshot leaves every control as it was. Otherwise visibility is set button by
     * button, and container visibility is recalculated at the end.
     */
    public void updateControls(CallFunctions callFunctions) {
        if (callFunctions == null)
            return;

        // The hold button shows its pressed color exactly when the keypad state is DISABLED, and
        // its normal color for ENABLED or GONE.
        changeHoldState(callFunctions.keypad == CallFunctions.ControlState.DISABLED);

        // CONFERENCE shows split and add, JOIN shows join and the multi-call add, ADD shows only
        // add, and any other mode hides all four.
        switch (callFunctions.conferenceMode) {
            case CONFERENCE:
                mSplitButton.setVisibility(View.VISIBLE);
                mJoinButton.setVisibility(View.GONE);
                mAddCallButton.setVisibility(View.VISIBLE);
                mAddCallButtonMultiCall.setVisibility(View.GONE);
                break;

            case JOIN:
                mSplitButton.setVisibility(View.GONE);
                mJoinButton.setVisibility(View.VISIBLE);
                mAddCallButton.setVisibility(View.GONE);
                mAddCallButtonMultiCall.setVisibility(View.VISIBLE);
                break;

            case ADD:
                mSplitButton.setVisibility(View.GONE);
                mJoinButton.setVisibility(View.GONE);
                mAddCallButton.setVisibility(View.VISIBLE);
                mAddCallButtonMultiCall.setVisibility(View.GONE);
                break;

            default:
                mSplitButton.setVisibility(View.GONE);
                mJoinButton.setVisibility(View.GONE);
                mAddCallButton.setVisibility(View.GONE);
                mAddCallButtonMultiCall.setVisibility(View.GONE);
                break;
        }

        updateKeypadButton(callFunctions.keypad);
        mHoldButton.setVisibility(callFunctions.hold ? View.VISIBLE : View.GONE);
        mRecordButton.setVisibility(callFunctions.record ? View.VISIBLE : View.GONE);
        mTransferButton.setVisibility(callFunctions.transfer ? View.VISIBLE : View.GONE);
        mAttTransferButton.setVisibility(callFunctions.attTransfer ? View.VISIBLE : View.GONE);
        // Visibility depends on the stored action count, not on the snapshot, so any count above
        // zero shows this button on every update.
        mDtmfCommandsButton.setVisibility(mCommandsCount > 0 ? View.VISIBLE : View.GONE);
        mCrmInfoButton.setVisibility(callFunctions.crm ? View.VISIBLE : View.GONE);

        // Must come last because it reads the button visibilities set above.
        updateControlContainersVisibility();
    }

    /**
     * Each of the three containers is shown only if at least one of its direct CallControlButton
     * children is VISIBLE, otherwise it is GONE. Buttons nested deeper are not counted.
     */
    private void updateControlContainersVisibility() {
        Stream.of(
                        (ViewGroup) mCallControlLayout.findViewById(R.id.basicControlsContainer),
                        (ViewGroup) mCallControlLayout.findViewById(R.id.fullControlsContainer),
                        (ViewGroup) mCallControlLayout.findViewById(R.id.auxControlsContainer)
                )
                .forEach(container -> {
                    final boolean hasVisibleChildren = getControlButtons(container).stream().anyMatch(childButton -> childButton.getVisibility() == View.VISIBLE);
                    final int visibility = hasVisibleChildren ? View.VISIBLE : View.GONE;
                    container.setVisibility(visibility);
                });
    }

    /**
     * Collects only the direct children that are CallControlButton instances and skips every other
     * child view.
     */
    private List<CallControlButton> getControlButtons(ViewGroup container) {
        return IntStream.range(0, container.getChildCount())
                .mapToObj(container::getChildAt)
                .filter(CallControlButton.class::isInstance)
                .map(CallControlButton.class::cast)
                .collect(Collectors.toList());
    }

    public void updateStats(Call.Statistics statistics) {
        // The raw jitter is divided by 1000 and truncated. For example 45600 becomes 45, while 800
        // becomes 0 and falls through to the not-available label.
        final int i = (int) (statistics.meteredNetworkJitter / 1000d);
        final String valueLabel;
        // Only values from 1 to 999 after division are shown as numbers; zero, negatives and
        // anything of 1000 or more show the not-available label.
        if (i > 0 && i < 1000)
            valueLabel = AndroidUtil.getResources().getString(R.string.lbl_jitter_value, i);
        else
            valueLabel = AndroidUtil.getResources().getString(R.string.lbl_na);

        mJitterView.setText(AndroidUtil.getResources().getString(R.string.lbl_jitter_template, AndroidUtil.getResources().getString(R.string.jitter),
                valueLabel)
        );

        // Packet loss is passed to the template as-is, with no range check like the jitter value
        // has.
        mPacketLossView.setText(AndroidUtil.getResources().getString(R.string.lbl_packet_loss_template,
                AndroidUtil.getResources().getString(R.string.lbl_packet_loss),
                statistics.jitterBufferPacketLossPercentage)
        );
    }

    /**
     * Only the hold button background changes here; its visibility is set separately in
     * updateControls.
     */
    public void changeHoldState(boolean isHolding) {
        int buttonColor = isHolding ? mHoldButton.getPressedColor() : mHoldButton.getColor();
        mHoldButton.setButtonBackground(buttonColor);
    }

    /**
     * GONE hides the keypad button. DISABLED keeps it visible at half alpha with no click
     * listener. ENABLED shows it fully opaque with the shared listener.
     */
    private void updateKeypadButton(CallFunctions.ControlState keypadVisible) {
        boolean enabled = keypadVisible == CallFunctions.ControlState.ENABLED;

        mKeypadButton.setVisibility(keypadVisible == CallFunctions.ControlState.GONE ? View.GONE : View.VISIBLE);
        mKeypadButton.setAlpha(enabled ? 1.0f : 0.5f);
        mKeypadButton.setOnClickListener(enabled ? mButtonClickListener : null);
    }

    /* Clears the accessibility focus from the keypad button when TalkBack is enabled. */
    private void clearKeypadButtonAccessibilityFocus() {
        // The focus is cleared only while TalkBack is on; otherwise this method does nothing.
        if (Util.isTalkBackEnabled()) {
            mKeypadButton.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
        }
    }

    /**
     * Stops the background animation that startRecordButtonAnimation began on the record button.
     */
    public void stopRecordButtonAnimation() {
        mRecordButton.stopBackgroundAnimation();
    }

    /**
     * Animates the record button background using the record color resolved in the constructor.
     */
    public void startRecordButtonAnimation() {
        mRecordButton.playBackgroundAnimation(mRecordButtonColor);
    }

    /**
     * Pages are prebuilt views that the adapter never creates or destroys. Each view is its own
     * key object, and isViewFromObject compares by identity.
     */
    public static final class WorkspaceAdapter extends PagerAdapter {

        private final ArrayList<View> mViews;

        public WorkspaceAdapter(ArrayList<View> views) {
            mViews = views;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = mViews.get(position);
            // Each page is forced VISIBLE whenever it is attached, whatever visibility it had
            // before.
            view.setVisibility(View.VISIBLE);
            // A view can have only one parent, so destroyItem must remove a page before the pager
            // can attach it again.
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Returns the adapter's own list instance, so changes made through it change the pages the
         * adapter reports.
         */
        public ArrayList<View> getViews() {
            return mViews;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * One callback per button. onActionClicked comes from the action grid page, while the commands
     * button calls onCommandsButtonClicked even when it is styled with a single action.
     */
    public interface CallControlListener {
        void onKeypadButtonClicked();

        void onHoldClicked();

        void onRecordClicked();

        void onTransferClicked();

        void onAttTransferClicked();

        void onJoinClicked();

        void onAddCallClicked();

        void onSplitClicked();

        void onCommandsButtonClicked();

        void onActionClicked(Action action);

        void onCrmInfoClicked();
    }
}
