package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.gui.softphone.databinding.CallScreenBinding;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.call.dialog.CallDialogManager;
import cz.dorvezo.softphone.call.fragment.BaseCallFragment;
import cz.dorvezo.softphone.call.fragment.CallFragment;
import cz.dorvezo.softphone.call.fragment.VideoCallFragment;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.overlay.InCallOverlayService;

/**
 * The call screen: it hosts the screen of the controlled call in its {@code call_fragment}, the
 * audio call screen or the full screen video. It shows over the lock screen, answers the call it
 * is opened to answer (action {@link #ACTION_ANSWER_CALL}, extras {@code eventId} and
 * {@code video}) and closes when no call is left to control.
 */
public class CallActivity extends Activity implements CallFragment.CallActionListener,
        VideoCallFragment.CallActionListener, GuiCallHandler.Listener {
    private static final Log LOG = new Log(CallActivity.class);

    public static final String ACTION_ANSWER_CALL = "cz.dorvezo.softphone.ANSWER_CALL";
    public static final String EXTRA_EVENT_ID = "eventId";
    public static final String EXTRA_VIDEO = "video";
    /** the home screen, by the alias the app knows it under */
    private static final String HOME_ALIAS = "cz.dorvezo.HomeAlias";

    private CallDialogManager mDialogManager;
    private GuiCallHandler mGuiCallHandler;

    public static Intent getCallActivityIntent(Context context) {
        return new Intent(context, CallActivity.class).setAction(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static Intent getIntentForAnswerCall(Context context, long eventId, boolean video) {
        return new Intent(context, CallActivity.class)
                .setAction(ACTION_ANSWER_CALL)
                .putExtra(EXTRA_EVENT_ID, eventId)
                .putExtra(EXTRA_VIDEO, video)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static void startCallActivity(Context context) {
        context.startActivity(getCallActivityIntent(context));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // before the fragments restored in super.onCreate attach
        getSupportFragmentManager().addFragmentOnAttachListener((fragmentManager, fragment) -> {
            if (fragment instanceof CallFragment)
                ((CallFragment) fragment).setCallActionListener(this);
            else if (fragment instanceof VideoCallFragment)
                ((VideoCallFragment) fragment).setCallActionListener(this);
        });
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        setContentView(CallScreenBinding.inflate(getLayoutInflater()).getRoot());
        mDialogManager = new CallDialogManager(this, getSupportFragmentManager());
        mGuiCallHandler = getService(GuiCallHandler.class);
        if (savedInstanceState == null)
            handleIntent(getIntent());
        if (mGuiCallHandler.getControlledCall() == null) {
            LOG.info("No call to show");
            finish();
            return;
        }
        mGuiCallHandler.registerListener(this);
        if (savedInstanceState == null)
            showFragment(new CallFragment());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Answers the call of the intent's {@code eventId} when it is opened to answer it.
     */
    private void handleIntent(Intent intent) {
        if (!ACTION_ANSWER_CALL.equals(intent.getAction()))
            return;
        final long eventId = intent.getLongExtra(EXTRA_EVENT_ID, -1);
        final CallEvent call = CallUtil.getNonTerminalCalls().filter(c -> c.getEventId() == eventId).findFirst().orElse(null);
        if (call == null) {
            LOG.warning("No call %d to answer", eventId);
            return;
        }
        if (intent.getBooleanExtra(EXTRA_VIDEO, false))
            mGuiCallHandler.answerCallFromGui(call, Call.AnswerIntent.VideoBothWays);
        else
            mGuiCallHandler.answerCallFromGui(call, Call.DesiredMedia.voiceOnly());
    }

    @Override
    protected void onDestroy() {
        if (mGuiCallHandler != null)
            mGuiCallHandler.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public void onControlledCallChanged(@Nullable CallEvent controlledCall, boolean presentConference) {
        if (controlledCall == null && !isFinishing())
            finish();
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.call_fragment, fragment).commitNow();
    }

    @Nullable
    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.call_fragment);
    }

    @Override
    public void onBackPressed() {
        final Fragment fragment = getCurrentFragment();
        if (fragment instanceof CallFragment && ((CallFragment) fragment).onBackClicked())
            return;
        if (fragment instanceof VideoCallFragment && ((VideoCallFragment) fragment).onBackPressed())
            return;
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final Fragment fragment = getCurrentFragment();
        if (fragment instanceof BaseCallFragment)
            ((BaseCallFragment) fragment).onPermissionRequestResult(requestCode, permissions, grantResults);
    }

    /**
     * Leaves the call screen for the tab of the home screen (to dial a transfer target or another
     * call); the in-call overlay leads back.
     */
    @Override
    public void onHomeClicked(Tab preferredTab) {
        getService(InCallOverlayService.class).postShowOverlayMessage();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("app://" + preferredTab.tag)).setClassName(this, HOME_ALIAS));
    }

    public void setConferenceStatusBarColor() {
        setStatusBarColor(AndroidUtil.getColor(R.color.call_screen_bg));
    }

    @Override
    public void onFullScreenClicked() {
        showFragment(new VideoCallFragment());
    }

    /**
     * Back from the full screen video to the call screen.
     */
    @Override
    public void onBackClicked() {
        showFragment(new CallFragment());
    }

    @Override
    public CallDialogManager getDialogManager() {
        return mDialogManager;
    }

    /**
     * @return whether the in-call overlay shows although this screen is resumed: it is then only a
     * small picture-in-picture window
     */
    public boolean shouldShowOverlay() {
        return isInPictureInPictureMode();
    }
}
