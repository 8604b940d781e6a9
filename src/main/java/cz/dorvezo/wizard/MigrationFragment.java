/*
 * A wizard step that moves recordings from the previously configured storage folder to the path
 * the storage manager now reports. View creation reads both paths and ends the step at once when
 * they match. Otherwise agreeing while the manager reports a pending migration opens a dialog
 * instead of advancing. Picking the old folder stores the new path and runs the migration with a
 * progress bar, while discarding only stores the new path; each route ends the step through the
 * listener.
 */
package cz.dorvezo.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.filestorage.MigrationAwareFileStorageManager;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.media.SAFContracts;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.wizard.fragment.WizardFragment;

import java.util.List;

/**
 * Fragment for migrating recordings to the new storage location.
 */
public class MigrationFragment extends WizardFragment {

    private ActivityResultLauncher<String> mDirectoryPicker;

    private String mNewLocation;

    private String mLegacyLocation;

    private ViewGroup mMigrationProgressLayout;
    private ProgressBar mMigrationProgress;

    /**
     * Set once the view exists, so shouldBeShown keeps returning true after the pending-migration
     * check stops reporting work.
     */
    private boolean mIsShown = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.wizard_migration_fragment, container, false);

        mLegacyLocation = Instance.preferences.recordingStorage.get();
        mNewLocation = MigrationAwareFileStorageManager.getInstance().getExpandableRecordingPath(true);
        // When the paths match the listener is told the step is finished, but view setup still
        // continues below, so a valid root view is returned either way.
        if (mLegacyLocation.equals(mNewLocation)) {
            // Location did not change. Skip this fragment
            if (getListener() != null) {
                getListener().onFragmentFlowFinished(this);
            }
        }
        mMigrationProgressLayout = root.findViewById(cz.dorvezo.gui.softphone.R.id.migration_progress_layout);
        mMigrationProgress = root.findViewById(cz.dorvezo.gui.softphone.R.id.migration_progress_bar);
        mIsShown = true;

        // Registered during view creation, so the launcher already exists when the dialog's select
        // button calls launch.
        mDirectoryPicker = registerForActivityResult(new SAFContracts.GetDocumentTree(),
                this::onDirectorySelected);

        return root;
    }

    /**
     * Afterwards the preference holds mNewLocation, while the mLegacyLocation field keeps the old
     * path.
     */
    private void resetLegacyLocation() {
        Instance.preferences.recordingStorage.reset();
        // Also replace the preference so the new path is remembered
        Instance.preferences.recordingStorage.set(mNewLocation);
    }

    private void submitRecordingsMigration(List<DocumentFile> sourceFiles) {
        mMigrationProgressLayout.setVisibility(View.VISIBLE);
        MigrationAwareFileStorageManager.getInstance().migrateExternalRecordings(sourceFiles,
                new MigrationAwareFileStorageManager.MigrationListener(this) {
                    @Override
                    public void onProgress(int percent) {
                        mMigrationProgress.setProgress(percent);
                    }

                    @Override
                    public void onComplete(boolean success) {
                        // On failure only a toast is shown and the step stays open. The preference
                        // was already switched to the new path before the migration began.
                        if (success) {
                            getListener().onFragmentFlowFinished(MigrationFragment.this);
                        } else {
                            ToastUtil.longToast(cz.dorvezo.gui.softphone.R.string.wizard_migration_description_error);
                        }

                        mMigrationProgressLayout.setVisibility(View.GONE);
                    }
                });
    }

    private void showMigrationDialog() {
        if (mLegacyLocation.equals(mNewLocation)) {
            return; // Already migrated
        }

        final var dialog = new AlertDialog.Builder(requireContext())
                .setTitle(null)
                .setMessage(AndroidUtil.getResources().getString(R.string.wizard_migration_request))
                .setNeutralButton(AndroidUtil.getResources().getString(android.R.string.cancel),
                        (d, which) -> d.dismiss())
                .setPositiveButton(AndroidUtil.getResources().getString(R.string.wizard_migration_select_source_folder),
                        (d, which) -> mDirectoryPicker.launch(mLegacyLocation))
                .setNegativeButton(AndroidUtil.getResources().getString(R.string.discard), (d, which) -> {
                    // Simply reset legacy location and skip migration
                    resetLegacyLocation();
                    getListener().onFragmentFlowFinished(this);
                })
                .create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    private void onDirectorySelected(List<DocumentFile> sourceFiles) {
        // An empty selection leaves the preference and the views untouched, so the user can open
        // the dialog again and retry.
        if (sourceFiles.isEmpty()) {
            return;
        }

        // Set legacy location to the new one
        resetLegacyLocation();

        submitRecordingsMigration(sourceFiles);
    }

    @Override
    public String getHiveID() {
        return "migration";
    }

    @Override
    public boolean shouldBeShown() {
        // For example, with no pending migration the step is still shown once its view has been
        // created.
        return MigrationAwareFileStorageManager.getInstance().checkUserPendingMigration()
                || mIsShown;
    }

    @Override
    public boolean onAgree() {
        if (MigrationAwareFileStorageManager.getInstance().checkUserPendingMigration()) {
            showMigrationDialog();
            // Returning false holds the wizard on this step while the dialog decides. Returning
            // true lets it advance when nothing is pending.
            return false;
        }
        return true;
    }
}
