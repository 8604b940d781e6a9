/*
 * Runs an OAuth sign-in for one contact source inside an embedded web view. onCreate reads the
 * start URL from the intent, takes the redirect URI from its redirect_uri parameter, wipes cookies
 * and web storage, and installs a client that watches each navigation; subclasses then call
 * showConfirmationDialog, which loads the URL directly or after the user confirms. When a
 * navigation uses the redirect URI's scheme, the activity hands the code to the subclass or logs
 * the source out, then finishes. mAuthorized records success, and onStop uses it to log out an
 * unauthorized source when the screen truly closes.
 */
package cz.dorvezo.softphone.contact.auth;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.app.Activity;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.contacts.LoginState;
import cz.dorvezo.libsoftphone.internal.ContactsUtil;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.widget.DorvezoWebView;

public abstract class SourceAuthActivity extends Activity
{
    /**
     * Intent extra holding the full authorization URL. It must carry a non-empty redirect_uri
     * query parameter, or the screen shows an error and closes.
     */
    public static final String EXTRA_URL_TO_LOAD = "extra_url_to_load";
    /**
     * Intent extra for the confirmation dialog. When absent it defaults to true, so the dialog is
     * shown.
     */
    public static final String EXTRA_SHOW_ALERT = "extra_show_alert";

    private DorvezoWebView mWebView;
    private ProgressBar mProgressBar;

    /**
     * Set only when a redirect carried a non-empty code and never reset, so once true the logout
     * on exit is skipped.
     */
    private boolean mAuthorized;
    private String mUrlToLoad;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        mUrlToLoad = getIntent().getStringExtra( EXTRA_URL_TO_LOAD );
        // A missing or empty URL ends here, before the layout is inflated, so the web view and
        // progress bar stay null.
        if( TextUtils.isEmpty( mUrlToLoad ) )
        {
            showErrorAndFinish();
            return;
        }

        setContentView( R.layout.activity_auth );

        setSupportActionBar( (Toolbar) findViewById( R.id.toolbar ) );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        mProgressBar = findViewById( R.id.progress_bar );
        mWebView = findViewById( R.id.web_view_auth );
        mWebView.getSettings().setDisplayZoomControls( false );

        // A null or empty agent leaves the web view's default user agent in place.
        String userAgent = getUserAgent();
        if( !TextUtils.isEmpty( userAgent ) )
            mWebView.getSettings().setUserAgentString( userAgent );

        SourceAuthParser parser = OAuthSourceAuthParser.parse( mUrlToLoad );
        if( !parser.hasRedirectUri() )
        {
            showErrorAndFinish();
            return;
        }

        Uri redirectUrl = parser.getRedirectUri();

        // clear all stored sessions! Otherwise you will be logged as you were previously
        clearData();

        mWebView.setWebViewClient( new WebViewClient()
        {
            @Override
            public void onPageStarted( WebView view, String url, Bitmap favicon )
            {
                super.onPageStarted( view, url, favicon );
                displayProgressbar();
            }

            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String authUrl )
            {

                SourceAuthParser parser = OAuthSourceAuthParser.parse( authUrl );
                if( redirectUrl.getScheme().equalsIgnoreCase( parser.getUri().getScheme() ) )
                {
                    // Wipes the session again so that a later sign-in starts fresh.
                    clearData();
                    // A redirect without a non-empty code, for example after the user denies
                    // access, logs the source out instead of storing anything.
                    if( parser.hasAuthorizationCode() )
                    {
                        mAuthorized = true;
                        setAuthorizationCode( parser.getAuthorizationCode() );
                    }
                    else
                        ContactsUtil.logOut( getContactSource() );

                    finish();
                    return true;
                }

                // Any other URL gets the default client behaviour, so the ordinary pages of the
                // sign-in flow load in the web view.
                return super.shouldOverrideUrlLoading( view, authUrl );
            }

            @Override
            public void onPageFinished( WebView view, String url )
            {
                super.onPageFinished( view, url );
                hideProgressbar();
            }

        } );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        if( item.getItemId() == android.R.id.home )
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected( item );
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Only runs when the activity is really going away, not when a configuration change such
        // as rotation recreates it.
        if( isFinishing() && !isChangingConfigurations() )
            signOutIfNotAuthorized();
    }

    /**
     * Logs the contact source out when the screen closes without a code, but only if the source is
     * configured and not already LoggedOut. Office365AuthActivity overrides it and calls this
     * version first.
     */
    @SuppressWarnings( "WeakerAccess" )
    protected void signOutIfNotAuthorized()
    {
        if( !isAuthorized() )
        {
            ContactSource contactSource = getContactSource();
            if( ContactsUtil.isContactSourceConfigured( contactSource ) )
            {
                LoginState loginState = ContactsUtil.getLoginState( contactSource );
                if( loginState != LoginState.LoggedOut )
                    ContactsUtil.logOut( contactSource );
            }
        }
    }

    protected void showErrorAndFinish()
    {
        Toast.makeText( this, getErrorMessage(), Toast.LENGTH_SHORT ).show();
        finish();
    }

    @StringRes
    protected abstract int getErrorMessage();

    protected void showConfirmationDialog( @StringRes int message )
    {
        // The default of true means the dialog appears unless the caller explicitly passes false.
        if( getIntent().getBooleanExtra( EXTRA_SHOW_ALERT, true) )
        {
            AlertDialog dialog = new AlertDialog.Builder( this )
                    .setTitle( R.string.confirmation )
                    .setMessage( message )
                    .setPositiveButton( R.string.continue_lbl, ( dialogInterface, which ) ->
                    {
                        continueAuth();
                        dialogInterface.dismiss();
                    } )
                    .setNegativeButton( android.R.string.cancel, ( dialogInterface, which ) ->
                    {
                        cancelAuth();
                        dialogInterface.dismiss();
                        finish();
                    } ).create();

            ViewUtil.setDialogShowListener( dialog );
            // Cancelling with back or an outside touch also runs cancelAuth, but unlike the Cancel
            // button it does not finish the activity.
            dialog.setOnCancelListener( ( dialogInterface ) -> cancelAuth() );
            dialog.show();
        }
        else
        {
            continueAuth();
        }

    }

    protected abstract void cancelAuth();

    /**
     * Needs the web view that onCreate sets up, so it only works after onCreate completed without
     * an error.
     */
    protected void continueAuth()
    {
        mWebView.loadUrl(getUrlToLoad());
    }

    private void clearData()
    {
        // Web storage is deleted inside the cookie-removal callback, so both deletions are
        // asynchronous and may finish after this method returns.
        CookieManager.getInstance().removeAllCookies( value ->
                WebStorage.getInstance().deleteAllData()
        );
    }

    @SuppressWarnings( "WeakerAccess" )
    protected abstract ContactSource getContactSource();

    protected abstract void setAuthorizationCode( String authorizationCode );

    private String getUrlToLoad()
    {
        return mUrlToLoad;
    }

    protected boolean isAuthorized()
    {
        return mAuthorized;
    }

    protected String getUserAgent()
    {
        return GuiContext.instance().webUserAgent.get();
    }

    protected void displayProgressbar()
    {
        // The progress bar is null when onCreate stopped on an error before inflating the layout.
        if( mProgressBar == null )
            return;

        mProgressBar.setIndeterminate( true );
        mProgressBar.setVisibility( View.VISIBLE );
    }

    protected void hideProgressbar()
    {
        if( mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE )
            mProgressBar.setVisibility( View.INVISIBLE );
    }

}
