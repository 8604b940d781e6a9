/*
 * Base activity that wraps each content view in a ContentContainer and applies the current Theme
 * to it. It sets the status bar colour and icon contrast from the theme's status_bar colour,
 * localizes the base context, serves resources through ResourcesProvider, and installs a themed
 * AppCompatDelegate. applyTheme runs after each setContentView and when the options panel menu is
 * created. It posts the real work to AndroidUtil.handler, and mApplyingTheme drops repeated
 * requests until the posted task has run.
 */
package cz.dorvezo.theme;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.lifecycle.ResetService;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.theme.res.ResourcesProvider;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.widget.ContentContainer;

public abstract class ThemedActivity extends AppCompatActivity
{
    /**
     * A luminance at or above this counts as light, so the status bar icons turn dark.
     */
    protected static final double LIGHT_STATUS_BAR_LUMINANCE_THRESHOLD = 0.5;

    /**
     * Holds ContentContainer that wraps the view passed to setContentView.
     * It gets applied Theme.
     */
    private ContentContainer mContentContainer;

    /**
     * Saved view passed to setContentView
     */
    private View mContentView;

    /**
     * Chosen when the field is initialized, which happens during construction and so before
     * attachBaseContext uses it.
     */
    private final Api24 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Api26()
            : new Api24();

    private AppCompatDelegate mDelegate;
    private Resources mResources;
    /**
     * True from posting a theming task until that task runs.
     */
    private boolean mApplyingTheme;

    public class Api24
    {
        public Context applyLocale(Context context)
        {
            Context localizedContext = LocaleUtil.apply(context);

            // Apply the new configuration to this Activity as well.
            ThemedActivity.this.applyOverrideConfiguration(localizedContext.getResources().getConfiguration());
            return localizedContext;
        }
    }

    public class Api26 extends Api24
    {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.O)
        public Context applyLocale(Context context)
        {
            return LocaleUtil.apply(context);
        }
    }

    @Override
    public boolean onCreatePanelMenu(final int featureId, @NonNull final Menu menu)
    {
        // Only the options panel triggers theming; other panel types pass straight through.
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            applyTheme();
        }
        return super.onCreatePanelMenu(featureId, menu);
    }

    /**
     * @return container that got applied theme.
     */
    public ContentContainer getContentContainer()
    {
        return mContentContainer;
    }

    private ContentContainer setContentViewInContainer(View view)
    {
        mContentView = view;
        // Lets code holding the view find its activity through the R.id.activity tag.
        view.setTag(R.id.activity, this);
        // Each call replaces the container, so theming always targets the latest content view.
        mContentContainer = new ContentContainer(this, view);
        applyTheme();
        return mContentContainer;
    }

    public void applyTheme()
    {
        // A task is already queued, and it will theme the current container when it runs.
        if (mApplyingTheme) {
            return;
        }

        if (mContentContainer == null) {
            return;
        }

        // Skip theming while the Reset Service is in the middle of a reset.
        if (Embryo.getStartupHandler().getApplicationServices().isServiceReady(ResetService.class)) {
            final ResetService resetService = Embryo.getService(ResetService.class);
            if (resetService.isResetting() && resetService.isRunning()) {
                return;
            }
        }

        // The flag is set right after posting, so calls that arrive before the task runs return
        // early at the top.
        AndroidUtil.handler.post(() -> {
            setDefaultSystemBarColors();

            Theme.instance().apply(mContentContainer);

            // Cleared before onThemed so that a subclass calling applyTheme from onThemed gets a
            // new pass.
            mApplyingTheme = false;
            onThemed();
        });

        mApplyingTheme = true;
    }

    public void onThemed() {

    }

    public void setDefaultSystemBarColors() {
        int statusBar = Theme.getColorInt("@status_bar");
        int alpha = Color.alpha(statusBar);
        // Any non-zero alpha is forced to fully opaque, for example 0x80FF0000 becomes 0xFFFF0000;
        // zero alpha instead gives a transparent bar whose icon contrast still comes from the
        // colour's RGB.
        if (alpha != 0) {
            setStatusBarColor(Color.argb(255, Color.red(statusBar), Color.green(statusBar), Color.blue(statusBar)));
        } else {
            setStatusBarTranslucent(getWindow(), statusBar);
        }

    }

    public void setStatusBarTranslucent(Window window, int theme) {
        Window targetWindow = getWindow();
        View targetView = this.getContentView();
        WindowCompat.getInsetsController(targetWindow, targetView).setAppearanceLightStatusBars(isLight(theme));
        // The colour goes to the window passed in, while icon contrast is always set on this
        // activity's own window.
        window.setStatusBarColor(this.getColor(android.R.color.transparent));
    }

    public final void setStatusBarColor(int statusBar) {
        Window targetWindow = getWindow();
        View targetView = this.getContentView();
        WindowCompat.getInsetsController(targetWindow, targetView).setAppearanceLightStatusBars(isLight(statusBar));
        getWindow().setStatusBarColor(statusBar);
    }

    private boolean isLight(int statusBar) {
        final double statusBarLuminance = ColorUtils.calculateLuminance(statusBar);
        // The same as luminance >= 0.5: white (1.0) is light and gets dark icons, black (0.0) is
        // not.
        return !(statusBarLuminance < LIGHT_STATUS_BAR_LUMINANCE_THRESHOLD);
    }

    // AppCompatActivity
    @Override
    public void setContentView(int id)
    {
        // Inflated without a parent, so the layout_ attributes on the root are not turned into
        // layout params.
        final View view = getLayoutInflater().inflate(id, null);
        setContentView(view);
    }

    // AppCompatActivity
    @Override
    public void setContentView(@NonNull final View view)
    {
        super.setContentView(setContentViewInContainer(view));
    }

    // AppCompatActivity
    @Override
    public void setContentView(@NonNull final View view, @Nullable final ViewGroup.LayoutParams params)
    {
        super.setContentView(setContentViewInContainer(view), params);
    }

    /**
     * @return view that was passed to {@link #setContentView}.
     */
    public View getContentView()
    {
        return mContentView;
    }

    @Override
    public Resources getResources()
    {
        if (mResources == null) {
            // Built once, on first use, from the base context's resources together with the app
            // strings loader; getAssets shares it.
            mResources = ResourcesProvider.create(getBaseContext().getResources(), AndroidUtil.stringsLoader);
        }

        return mResources;
    }

    @Override
    public AssetManager getAssets()
    {
        return getResources().getAssets();
    }

    @Override
    protected void attachBaseContext(Context context)
    {
        // Localizes the context before the activity attaches to it; before O this also overrides
        // the activity's configuration.
        super.attachBaseContext(API.applyLocale(context));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Apply the themed font to the context menu items.
        ViewUtil.API.applyFontToMenu(menu, true);
    }

    @Override
    @NonNull
    public AppCompatDelegate getDelegate() {
        if(mDelegate == null) {
            // Created once and wraps the delegate that AppCompat would otherwise use.
            mDelegate = new ThemedAppCompatDelegate(this, super.getDelegate());
        }
        return mDelegate;
    }
}
