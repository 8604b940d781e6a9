package cz.dorvezo.forms.widget;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.commons.util.CollectionUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.ViewUtil;

import java.io.File;

public class FilePickerWidget extends Widget {
    private static final Log LOG = Widget.createLog(FilePickerWidget.class);

    public static class Attributes extends Widget.Attributes {
        public static final String TYPE = "type";
    }

    private TextView mFilename;
    private ActivityResultLauncher<String> mFilePickerLauncher;
    private final String mType;

    public FilePickerWidget(Json.Dict attributes) {
        super(attributes);

        final String typeFilter = attributes == null ? null : Types.getString(attributes.get(Attributes.TYPE));

        mType = CollectionUtil.coalesce(typeFilter, "*/*");

        // Every value change, including one from the picker, refreshes the shown name; values are
        // expected to be Uri instances.
        bindListener(new OnValueChangedListener() {
            @Override
            public void onValueChanged(Object newValue) {
                showFileName((Uri) newValue);
            }
        });
    }

    @Override
    protected View createView(cz.dorvezo.app.Activity activity) {
        // Without a title no view is built and no picker launcher is registered.
        if (mTitle == null) {
            return null;
        }

        LinearLayout mainLayout = new LinearLayout(activity);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        TextView titleLabel = (TextView) createTitleView(activity);
        titleLabel.setText(mTitle);
        // Bottom padding is cleared so the title sits close to the file name line below it.
        titleLabel.setPadding(titleLabel.getPaddingLeft(), titleLabel.getPaddingTop(), titleLabel.getPaddingRight(), 0);
        mainLayout.addView(titleLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mFilename = ViewUtil.API.createTextView(activity, R.attr.settingsSelectStyle);
        // Shows the current value at creation, or the "no file" text when it is null.
        showFileName((Uri) getValue());
        mainLayout.addView(mFilename);

        if (mDescription != null) {
            TextView descriptionView = (TextView) createDescriptionView(activity);
            descriptionView.setText(mDescription);
            mainLayout.addView(descriptionView);
            // The description is drawn in its disabled style.
            descriptionView.setEnabled(false);
        }

        // The lambda reads the launcher field on click, so assigning it on the next line is enough
        // because no click can happen before this method returns.
        mainLayout.setOnClickListener(l -> mFilePickerLauncher.launch(mType));
        mFilePickerLauncher = activity.registerForActivityResult(new ActivityResultContracts.GetContent(), this::onFileSelected);
        return mainLayout;
    }

    public void showFileName(File file) {
        mFilename.setText(file != null ? file.getName() : AndroidUtil.getResources().getString(R.string.no_file));
    }

    /**
     * The display name is resolved from the content Uri by FileUtil; a null Uri shows the "no
     * file" string.
     */
    public void showFileName(Uri fileUri) {
        mFilename.setText(fileUri != null ? FileUtil.getFileNameFromUri(AndroidUtil.getContext(), fileUri) :
                AndroidUtil.getResources().getString(R.string.no_file));
    }

    private void onFileSelected(Uri uri) {
        // The picker delivers null when the user cancels, and the current value is then left
        // unchanged.
        if (uri == null)
            return;

        valueChanged(uri);
    }
}
