/*
 * Hosts the welcome wizard, an ordered list of WizardFragment steps supplied by
 * WizardFragmentService. One step at a time is shown in a container, with a shared Next button
 * below it. Navigation skips every step whose shouldBeShown is false. Moving past the last step
 * writes a version tag file and opens the home alias. On launch, the wizard is bypassed entirely
 * when that tag matches and none of the checked permissions is missing. The current step is
 * whichever fragment carries FRAGMENT_TAG_CURRENT in the fragment manager, and its hive ID is
 * saved so recreation resumes at the same step. Steps report back through WizardFragment.Listener,
 * and the clarification dialog reports back through ClarificationDialog.Listener.
 */
package cz.dorvezo.wizard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.wizard.fragment.WizardFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WelcomeWizardActivity extends Activity implements ClarificationDialog.Listener, WizardFragment.Listener {

    /**
     * isWizardDone accepts a tag file whose text starts with this value, so changing it makes
     * previously written tag files stop matching and the wizard runs again.
     */
    public static final String WIZARD_DONE_VERSION = "20220411";

    private static final Log LOG = new Log(WelcomeWizardActivity.class);

    /**
     * getCurrentFragment finds the displayed step by this tag, and every move replaces the
     * fragment under it.
     */
    private static final String FRAGMENT_TAG_CURRENT = "current_ww_fragment";
    private static final String FRAGMENT_TAG_CLARIFICATION_DIALOG = "clarification";

    private static final String STATE_FRAGMENT_ID = "fragment_id";

    private static final String WIZARD_DONE_FILE_NAME = "welcome_wizard_done";

    /**
     * Built once in onCreate. List indices drive both forward and back navigation.
     */
    private ArrayList<WizardFragment> mFragments = new ArrayList<>();

    private Button mButtonNext;

    private WizardFragmentService mFragmentFactory;

    private FrameLayout mFragmentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a valid done tag and no needed permission missing, the activity leaves before any
        // layout is inflated.
        if (isWizardDone(this) && !checkPermissions()) {
            finishWizard();
            return;
        }

        setContentView(R.layout.wizard_activity);

        mFragmentFactory = getService(WizardFragmentService.class);

        mFragmentContainer = findViewById(R.id.fragment_container);
        mButtonNext = findViewById(R.id.next);

        mButtonNext.setOnClickListener(v -> this.onNextPressed());
        initFragments();

        if (mFragments.isEmpty()) {
            // Posted to the handler so that finishing happens after onCreate has returned.
            AndroidUtil.handler.post(this::finishWizard);
        } else {
            // After recreation the step is found again by its saved hive ID. A missing or unknown
            // ID yields -1, so the wizard starts from index 0.
            final int savedIndex = savedInstanceState != null
                    ? getFragmentIndexForId(savedInstanceState.getString(
                    STATE_FRAGMENT_ID, null))
                    : -1;

            int startingIndex = savedIndex == -1 ? 0 : savedIndex;
            // The first step appears without animation. navigateNext still skips forward past
            // hidden steps.
            navigateNext(startingIndex, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // Step visibility is re-checked on every resume, so a step that is no longer needed can be
        // skipped while the activity is in front.
        refreshFragmentsList();
        if (mFragments.isEmpty()) {
            finishWizard();
        }
    }

    public boolean isFinishPending() {
        return mFragments.isEmpty();
    }

    private void initFragments() {
        mFragments.clear();
        mFragments.addAll(mFragmentFactory.buildFragmentCollection());
    }

    /**
     * After resumeFragments() it's possible that visibility of some fragments has changed. Here we
     * look for any such case and if a fragment stopped being needed, we smoothly skip that screen
     * if possible.
     */
    private void refreshFragmentsList() {

        int currentIndex = getCurrentFragmentIndex();
        boolean needToSkip = false;
        // Only the entry at currentIndex can set the flag. For example, with currentIndex 2 and
        // step 2 now hidden, needToSkip becomes true; hidden steps at other positions are left for
        // navigation to skip.
        for (int i = mFragments.size() - 1; i >= 0; --i) {
            if (!mFragments.get(i).shouldBeShown() && currentIndex == i) {
                needToSkip = true;
                break;
            }
        }

        if (needToSkip) {
            // A clarification dialog belongs to the step being left, so it is closed before moving
            // on.
            ClarificationDialog dialog = getClarificationDialog();
            if (dialog != null) {
                dialog.dismiss();
            }

            next();
        }
    }

    private void finishWizard() {
        // The tag is written before home opens, so the next launch of this activity can bypass the
        // wizard.
        createWizardDoneTag();

        Intent i = new Intent();
        // Opens the alias component by class name inside this package. CLEAR_TOP closes any
        // activities above an already running instance of it.
        i.setClassName(getPackageName(), "cz.dorvezo.HomeAlias");
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
        finish();
    }

    private int getCurrentFragmentIndex() {
        final WizardFragment currentFragment = getCurrentFragment();
        for (int i = 0; i < mFragments.size(); i++) {
            // Compares by identity. The result is -1 when no fragment carries the tag yet, and
            // next() then starts from index 0.
            if (mFragments.get(i) == currentFragment)
                return i;
        }
        return -1;
    }

    private int getFragmentIndexForId(@Nullable String id) {
        for (int i = 0; i < mFragments.size(); i++) {
            // A null id never matches, so it yields -1.
            if (mFragments.get(i).getHiveID().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private WizardFragment getCurrentFragment() {
        return (WizardFragment) getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_CURRENT);
    }

    /**
     * Runs after the transaction commits: the shown step gets onSelected, and any other step still
     * marked selected gets onDeselected.
     */
    private void onFragmentTransactionFinished() {
        final WizardFragment f = getCurrentFragment();
        for (WizardFragment fragment : mFragments) {
            if (fragment == f) {
                fragment.onSelected();
            } else if (fragment.isSelected()) {
                fragment.onDeselected();
            }
        }
    }

    @Override
    public void onBackPressed() {
        int prevPosition = getCurrentFragmentIndex();
        // Back at the first step does nothing, and super is never called, so the back key cannot
        // close the wizard.
        if (prevPosition > 0) {
            navigateBack(prevPosition - 1);
        }
    }

    private void navigateNext(int startingPosition, boolean animate) {
        // Recursion tries successive indices until a step accepts. Example: with 4 steps, starting
        // at 2, if steps 2 and 3 are hidden the call reaches index 4 and finishes the wizard.
        if (startingPosition >= mFragments.size()) {
            finishWizard();
        } else if (!moveToPosition(startingPosition, animate)) {
            navigateNext(startingPosition + 1, animate);
        }
    }

    private void navigateBack(int startingPosition) {
        // The search stops at index 0. If no earlier step is shown, the current step stays in
        // place.
        if (!moveToPosition(startingPosition, true) && startingPosition > 0) {
            navigateBack(startingPosition - 1);
        }
    }

    public boolean moveToPosition(int position, boolean animate) {
        final WizardFragment newFragment = mFragments.get(position);

        // A hidden step is rejected before the button or the fragments change, which lets callers
        // try the neighbouring index.
        if (!newFragment.shouldBeShown()) {
            return false;
        }

        final String nextButtonText = mFragments.get(position).getNextButtonText();
        mButtonNext.setText(nextButtonText);
        mButtonNext.setContentDescription(nextButtonText);

        newFragment.setListener(this);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate) {
            // Evaluated before the replace, while the old step is still current. A current index
            // of -1 counts as forward.
            final boolean forward = position > getCurrentFragmentIndex();
            final int enter;
            final int exit;
            // In left-to-right layouts, forward uses the right-to-left slide and backward uses the
            // left-to-right slide; right-to-left layouts swap the two.
            if (ViewUtil.API.isRtl(mFragmentContainer) && forward || !ViewUtil.API.isRtl(mFragmentContainer) && !forward) {
                enter = R.anim.enter_left_to_right;
                exit = R.anim.exit_left_to_right;
            } else {
                enter = R.anim.enter_right_to_left;
                exit = R.anim.exit_right_to_left;
            }
            transaction.setCustomAnimations(enter, exit);
        }
        transaction.replace(R.id.fragment_container, newFragment, FRAGMENT_TAG_CURRENT);
        // Steps are kept off the back stack because back navigation is handled by onBackPressed.
        transaction.disallowAddToBackStack();
        transaction.runOnCommit(this::onFragmentTransactionFinished);
        transaction.commit();
        return true;
    }

    private void onNextPressed() {
        final WizardFragment currentFragment = getCurrentFragment();

        // A step that returns false from onAgree keeps the user where they are. It can advance
        // later through onFragmentFlowFinished.
        if (currentFragment != null && currentFragment.onAgree()) {
            next();
        }
    }

    private void next() {
        // Next is re-enabled on every move, because a step may have disabled it through
        // setNextButtonEnabled.
        setNextButtonEnabled(true);
        navigateNext(getCurrentFragmentIndex() + 1, true);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        WizardFragment fragment = getCurrentFragment();
        if (fragment != null) {
            outState.putString(STATE_FRAGMENT_ID, fragment.getHiveID());
        }
    }

    @Override
    public void showClarificationDialog(WizardFragment sender, String text,
                                        boolean retryAllowed) {
        // Requests from steps that are not displayed are dropped.
        if (sender != getCurrentFragment()) {
            LOG.warning("Won't show clarification dialog for unselected fragment!");
            return;
        }

        ClarificationDialog.newInstance(retryAllowed, text, this)
                .show(getSupportFragmentManager(), FRAGMENT_TAG_CLARIFICATION_DIALOG);
    }

    @Override
    public boolean setNextButtonEnabled(boolean enabled) {
        // The previous state is returned so the caller can restore it later.
        final boolean wasEnabled = mButtonNext.isEnabled();
        mButtonNext.setEnabled(enabled);
        mButtonNext.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                enabled ? R.color.menu_background_color : R.color.menu_background_color_disabled,
                null));
        return wasEnabled;
    }

    @Override
    public void onClarificationRetry() {
        // Do nothing
    }

    @Override
    public void onClarificationContinue() {
        // Continue advances like Next, but without asking the step's onAgree.
        next();
    }

    @Override
    public void onClarificationSettings() {
        Util.showAppSettings();
    }

    public ClarificationDialog getClarificationDialog() {
        return (ClarificationDialog) getSupportFragmentManager().findFragmentByTag(
                FRAGMENT_TAG_CLARIFICATION_DIALOG);
    }

    // For now these permissions are enough to test for full granted state
    public boolean checkPermissions() {
        // Returns true when at least one permission is missing. Microphone and phone permissions
        // are always checked, and contacts only when the address book is enabled. A permission is
        // counted only if the manifest declares it and it is not granted.
        List<String> permissionList = Permission.getManifestPermissions();
        List<String> validPermissions = new ArrayList<>();
        validPermissions.addAll(Arrays.asList(Permissions.MICROPHONE.getPermissionStrings()));
        validPermissions.addAll(Arrays.asList(Permissions.PHONE.getPermissionStrings()));
        if (ContactFilterHelper.isAddressBookEnabled()) {
            validPermissions.addAll(Arrays.asList(Permissions.CONTACT.getPermissionStrings()));
        }
        for (String permission : validPermissions) {
            if (permissionList.contains(permission) &&
                    ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public static File getWizardDoneFile(Context context) {
        // The file lives in the app-private "data" directory returned by getDir, which creates
        // that directory if it is missing.
        return new File(context.getDir("data", Context.MODE_PRIVATE), WIZARD_DONE_FILE_NAME);
    }

    public void createWizardDoneTag() {

        final File newFile = getWizardDoneFile(this);
        try {
            // If the file already exists this returns false, and the result is ignored. The writer
            // below then truncates the file and rewrites it.
            newFile.createNewFile();
        } catch (IOException e) {
            LOG.warning("Failed to create wizard done tag file: %s", e);
            return;
        }

        // PrintWriter records write errors internally instead of throwing, so only a failure to
        // open the file is logged here.
        try (PrintWriter writer = new PrintWriter(newFile)) {
            writer.write(WIZARD_DONE_VERSION);
        } catch (FileNotFoundException ignored) {
            LOG.warning("Wizard done tag file not found!");
        }
    }

    public static boolean isWizardDone(Context context) {
        final File file = getWizardDoneFile(context);
        if (!file.exists())
            return false;
        final String fileText = FileUtil.readFile(file);
        // An empty or unreadable file counts as not done. Any text after the version prefix is
        // allowed.
        return !TextUtils.isEmpty(fileText) && fileText.startsWith(WIZARD_DONE_VERSION);
    }

    @Override
    public void onFragmentFlowFinished(WizardFragment sender) {
        // Currently we assume that once a fragment finishes, we should go to next one.
        if (sender == getCurrentFragment()) {
            next();
        }
    }

    @Override
    public boolean shouldAskPermissionFromSdk() {
        return false;
    }
}
