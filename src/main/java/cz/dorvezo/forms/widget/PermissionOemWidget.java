/*
 * Shows a settings row with a "grant" button for one or more permissions named by the "permission"
 * attribute, given as a string or an array. The row hides itself once checkPermission reports the
 * permissions granted, unless "showIfGranted" is true. A click requests the permissions or opens a
 * screen to manage them; for the vendor overlay permission on devices with that vendor's modified
 * platform, both paths open the vendor's own permission editor, and otherwise the runtime request
 * or the app details settings page is used. After any external screen is launched, a one-shot
 * lifecycle callback re-checks state shortly after the next activity resume, via valueChanged.
 */
package cz.dorvezo.forms.widget;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.internal.OEMUtil;
import cz.dorvezo.libsoftphone.permission.AggregatePermissionResult;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.util.ApplicationUtil;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class PermissionOemWidget extends ButtonWidget {
    private static final Log LOG = Widget.createLog(PermissionOemWidget.class);
    /**
     * Permission key that selects the vendor overlay path in checkPermission, requestPermission
     * and showManagePermissionScreen.
     */
    public static final String XIAOMI_PERMISSION_DRAW_OVER_OTHER_APPS = "permission.draw_overlay_xiaomi";

    public static class Attributes extends KeyedWidget.Attributes {
        public static final String PERMISSION = "permission";
        /**
         * When true the row stays visible even after the permissions are granted.
         */
        public static final String SHOW_IF_GRANTED = "showIfGranted";

    }

    /**
     * Permission names in attribute order; when empty, createView builds no view.
     */
    private final List<String> mPermissions = new ArrayList<>();
    private Button mButton;
    private boolean mShowIfGranted;

    public PermissionOemWidget(Json.Dict attributes) {
        super(attributes);
        if (attributes != null && attributes.containsKey(Attributes.PERMISSION)) {
            Json permissionJson = attributes.get(Attributes.PERMISSION);
            // A string adds one permission, an array adds each element, and any other JSON type is
            // reported through LOG.fail and adds nothing.
            if (permissionJson.isString()) {
                mPermissions.add(Types.getString(attributes.get(Attributes.PERMISSION)));
            } else if (permissionJson.isArray()) {
                final List<String> permissions = new ArrayList<>();
                //noinspection ConstantConditions
                for (Json permission : permissionJson.asArray()) {
                    permissions.add(Types.getString(permission));
                }
                mPermissions.addAll(permissions);
            } else {
                LOG.fail("Unsupported permission json %s", permissionJson);
            }
        }
        // True only when the attribute exists and reads as true; a missing attribute, false, or
        // null attributes all give false.
        mShowIfGranted = attributes == null || !attributes.containsKey(Attributes.SHOW_IF_GRANTED) ||
                !Types.getBool(attributes.get(Attributes.SHOW_IF_GRANTED)) ? false : true;
    }

    @Override
    protected View createView(cz.dorvezo.app.Activity activity) {
        if (mPermissions.isEmpty()) {
            LOG.error("No permission provided");
            return null;
        }
        // Wrapper whose visibility hooks re-apply the button text each time the row or its window
        // becomes visible.
        FrameLayout layout = new FrameLayout(activity);

        LinearLayout parentLayout = createParentLayout(activity);
        // When already granted and not meant to show, the hidden parent layout is returned
        // directly, without the wrapper, button, title or description.
        if (checkPermission() && !mShowIfGranted) {
            parentLayout.setVisibility(View.GONE);
            return parentLayout;
        }

        parentLayout.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout buttonRelativeLayout = new RelativeLayout(activity);
        int verticalPadding = AndroidUtil.getDimension(R.dimen.parent_layout_top_padding);
        buttonRelativeLayout.setPadding(0, verticalPadding, 0, verticalPadding);
        buttonRelativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        mButton = ViewUtil.API.createButton(activity, R.attr.settingsPermissionButtonStyle);
        mButton.setId(R.id.permission_widget_button);
        mButton.setText(AndroidUtil.getResources().getString(R.string.grant));
        // The button is tagged with this widget so it can be mapped back to it.
        mButton.setTag(this);
        mButton.setElevation(AndroidUtil.getDimension(R.dimen.permission_button_elevation));
        mButton.setOnClickListener(v -> onButtonClick());
        // Must follow the button's creation, since setupButton does nothing while mButton is null.
        setupButton();

        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        buttonRelativeLayout.addView(mButton, buttonLayoutParams);

        View titleView = createTitleView(activity);
        if (titleView != null) {
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            titleParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            titleParams.addRule(RelativeLayout.ALIGN_BASELINE);
            // The title stays left of the button so a long title does not run under it.
            titleParams.addRule(RelativeLayout.LEFT_OF, mButton.getId());
            buttonRelativeLayout.addView(titleView, titleParams);
        }

        parentLayout.addView(buttonRelativeLayout);

        View descriptionView = createDescriptionView(activity);
        if (descriptionView != null) {
            RelativeLayout.LayoutParams descriptionParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            descriptionParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            if (titleView != null) {
                descriptionParams.addRule(RelativeLayout.BELOW, titleView.getId());
            }
            parentLayout.addView(descriptionView, descriptionParams);
        }

        layout.addView(parentLayout);

        return layout;
    }

    @Override
    protected void valueChanged(Object newValue) {
        super.valueChanged(newValue);
        // The button is refreshed first, then visibility is re-evaluated against the current grant
        // state.
        setupButton();
        if (checkPermission() && !mShowIfGranted) {
            showView(false);
        } else if (viewCreated()) {
            // Show the view again in case it was hidden before
            getView(null).setVisibility(View.VISIBLE);
        }
    }

    private void setupButton() {
        if (!mPermissions.isEmpty() && mButton != null) {
            mButton.setText(R.string.grant);
        }
    }

    // If the permissions aren't allowed yet we ask for them, otherwise we show the system
    // screen where they can be managed
    private void onButtonClick() {
        if (checkPermission()) {
            showManagePermissionScreen();
        } else {
            requestPermission();
        }
    }

    private void showManagePermissionScreen() {
        if (mPermissions.isEmpty()) {
            return;
        }
        Intent intent = null;
        // Vendor path: opens the vendor's permission editor for this package by explicit
        // component; in every other case, or if building that intent fails, the app's details page
        // in system settings is opened.
        if (mPermissions.contains(XIAOMI_PERMISSION_DRAW_OVER_OTHER_APPS) && checkOEMMod("xiaomi")) {
            try {
                intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                intent.putExtra("extra_pkgname", AndroidUtil.getApplication().getPackageName());
            } catch (Exception ignored) {
            }
        }
        if (intent == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", AndroidUtil.getContext().getPackageName(), null);
            intent.setData(uri);
        }
        // Launched without a toast prompt.
        launchActivityIntent(intent, null);
    }

    private void requestPermission() {
        if (mPermissions.isEmpty()) {
            return;
        }
        if (mPermissions.contains(XIAOMI_PERMISSION_DRAW_OVER_OTHER_APPS) && checkOEMMod("xiaomi")) {
            Intent intent;
            try {
                intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                intent.putExtra("extra_pkgname", AndroidUtil.getApplication().getPackageName());
            } catch (Exception ignored) {
                // Falls back to the app details settings page when building the vendor intent
                // fails.
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", AndroidUtil.getContext().getPackageName(), null);
                intent.setData(uri);
            }
            launchActivityIntent(intent, null);
        } else {
            // All listed permissions are requested at once; only a full grant sets the value to
            // true, so a partial grant or a denial leaves the value unchanged.
            final Permission permission = Permission.fromStrings(mPermissions);
            permission.request((AggregatePermissionResult result) -> {
                if (result.allGranted()) {
                    valueChanged(true);
                }
            });
        }
    }

    private void launchPermissionRequest(Intent intent, int resPrompt) {
        String appName = ApplicationUtil.getApplicationName();
        // The prompt string resource receives the application name as its format argument.
        String prompt = AndroidUtil.getResources().getString(resPrompt, appName);
        launchActivityIntent(intent, prompt);
    }

    private void launchActivityIntent(Intent intent, String launchPrompt) {
        cz.dorvezo.app.Activity currentActivity = cz.dorvezo.app.Activity.getLast();
        // Nothing is launched, and no callback is registered, unless the most recent activity
        // exists and is resumed.
        if (currentActivity != null && currentActivity.isActivityResumed()) {
            // Registered before the launch so the resume that follows the return from the external
            // screen is caught.
            registerAppLifecycleCallback();
            currentActivity.startActivity(intent);
            if (launchPrompt != null) {
                ToastUtil.longToast(launchPrompt);
            }
        }
    }

    private boolean checkPermission() {
        if (mPermissions.isEmpty()) {
            return true;
        }

        if (mPermissions.contains(XIAOMI_PERMISSION_DRAW_OVER_OTHER_APPS) && checkOEMMod("xiaomi")) {
            return Settings.canDrawOverlays(AndroidUtil.getApplicationContext());
        }

        return true;
    }

    private boolean checkOEMMod(String oemName) {
        // Both OEM checks must pass for the vendor path to be used.
        return OEMUtil.hasPlatformModOEM(oemName) && OEMUtil.isDeviceWithModifications();
    }

    private final Application.ActivityLifecycleCallbacks mLifecycleCallback = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // After 500 ms valueChanged runs with a fresh object, so the button and visibility are
            // re-evaluated once the user is back; unregistering right away makes the callback fire
            // for one resume only.
            AndroidUtil.handler.postDelayed(() -> valueChanged(new Object()), 500L);
            Embryo.getApplicationCtx().unregisterActivityLifecycleCallbacks(this);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    private void registerAppLifecycleCallback() {
        Application application = Embryo.getApplicationCtx();
        application.registerActivityLifecycleCallbacks(mLifecycleCallback);
    }

    @Override
    public void refreshWidget() {
        // Unlike valueChanged this only hides the row when granted and never shows it again.
        setupButton();
        if (checkPermission() && !mShowIfGranted) {
            showView(false);
        }
    }

    /**
     * Inner class, so it reaches this widget's setupButton and keeps the button text current
     * whenever it becomes visible.
     */
    class FrameLayout extends android.widget.FrameLayout {

        public FrameLayout(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            if (visibility == VISIBLE) {
                setupButton();
            }
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            if (visibility == VISIBLE) {
                setupButton();
            }
        }
    }
}
