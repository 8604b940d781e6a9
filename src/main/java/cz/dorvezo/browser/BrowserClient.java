/*
 * Extends WebViewClient to route links, report page progress and replace failed page loads with a
 * local error page. Links that UrlCommandService parses and handles stay in the app, and links
 * with schemes other than http and https go to Util.openUrl. Main-frame errors load a local HTML
 * file as base64 data, and mIsPageLoadedSuccessfully carries that failure into the next
 * onPageFinished, which clears the history. An optional OnPageChangeListener and SSLErrorHandler
 * let the owner react before the default behaviour applies. While sIsBrowserVisible is set, a
 * progress dialog is shown. Cookies are flushed after every finished page.
 */
package cz.dorvezo.browser;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Util;

import java.io.File;
import java.util.Objects;

public class BrowserClient extends WebViewClient
{
	private static final Log LOG = WebViewLogProvider.createLog(BrowserClient.class);

	/**
	 * Static, so it is shared by every client; it is read here only in onPageStarted to decide
	 * whether a loading dialog may be shown.
	 */
	public static boolean sIsBrowserVisible;
	/**
	 * onPageFinished treats any URL containing this prefix as the error page that loadErrorPage
	 * loads as text/html data.
	 */
	public static final String ERROR_PAGE_STARTS_WITH = "data:text/html;";
	public static final String LOCAL_ERROR_FILENAME = "browser_tab_web_error";
	public static final File PATH_ERROR_LOCAL = new File("html");
	public static final String[] ERROR_LOCAL_FORMATS = {"htm", "html"};
	public static final String URL_ERROR_LOCAL_SSL = "file:///android_asset/defaults/sslErrorPage.html";
	/**
	 * The placeholder in the local error HTML that is replaced with the themed error message.
	 */
	public static final String ERROR_CUSTOM_MESSAGE = "%@";


	private ProgressDialog mLoading;
	/**
	 * Starts false, so the history is also cleared after the very first page finishes.
	 */
	private boolean mIsPageLoadedSuccessfully;
	private Handler mErrorDelay;
	private final Context mContext;
	private final UrlCommandService mUrlCommandService = Embryo.getService(UrlCommandService.class);

	private SSLErrorHandler mSslErrorHandler;

	private OnPageChangeListener mOnPageChangeListener;

	public BrowserClient(Context context)
	{
		Objects.requireNonNull(context, "context must not be null");

		mContext = context;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
	{
		Uri url = request.getUrl();
		UrlCommandService.URLCommand command = mUrlCommandService.parseURLCommand(url);
		// A command that is parsed but not handled falls through to the scheme check below.
		if (command != null && mUrlCommandService.tryHandleCommand(mContext, command))
			return true;

		String scheme = url.getScheme();
		// A null scheme also fails both equality checks, so such URLs go to Util.openUrl as well.
		if (!"http".equals(scheme) && !"https".equals(scheme))
		{
			Util.openUrl(mContext, url);
			return true;
		}

		return super.shouldOverrideUrlLoading(view, request);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
		// If no handler is set or it returns false, the default WebViewClient handling applies.
		if (mSslErrorHandler == null || !mSslErrorHandler.onSslErrorReceived(handler, error))
		{
			super.onReceivedSslError(view, handler, error);
		}
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
	{
		super.onReceivedError(view, request, error);
		CharSequence errorDescription = error.getDescription();
		String errorMessage = errorDescription != null ? errorDescription.toString() : null;
		// Errors in subresources are only logged. A main-frame error with an empty description
		// always shows the error page; any other main-frame error shows it unless
		// shouldIgnorePageError accepts it.
		if (request.isForMainFrame() && (TextUtils.isEmpty(errorMessage) || !shouldIgnorePageError(view, errorMessage)))
		{
			loadErrorPage(view);
		}
		else
		{
			LOG.warning("Ignoring error \"%s\" while loading %s", errorMessage, request.getUrl());
		}
	}

	private boolean shouldIgnorePageError(WebView view, String errorDescription)
	{

		if (TextUtils.isEmpty(errorDescription))
			return false;

		// Only a cache miss under the LOAD_DEFAULT cache mode is ignored; any other description,
		// or a null view, returns false.
		return errorDescription.equals("net::ERR_CACHE_MISS")
				&& view != null
				&& view.getSettings().getCacheMode() == WebSettings.LOAD_DEFAULT;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		if (mOnPageChangeListener != null)
			mOnPageChangeListener.onPageStarted();

		// The null check keeps a second dialog from opening when onPageStarted fires again before
		// the page finishes.
		if (mLoading == null && sIsBrowserVisible)
		{
			mLoading = ProgressDialog.show(
					mContext, null, Util.getFontSpannableString(mContext.getString(R.string.loading)), true, true);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		// After a page failed to load, clear the history so the back button cannot return to it.
		if (!mIsPageLoadedSuccessfully)
		{
			view.clearHistory();
		}
		// This is assigned after the history check, so the check above sees the state of the
		// previous load.
		mIsPageLoadedSuccessfully = !url.contains(ERROR_PAGE_STARTS_WITH);

		if (mOnPageChangeListener != null)
			mOnPageChangeListener.onPageFinished();

		try
		{
			// Dismissal is wrapped in try because the dialog's window may no longer be valid; a
			// failure is only logged.
			if (mLoading != null && mLoading.isShowing())
			{
				mLoading.dismiss();
				mLoading = null;
			}
		}
		catch (Exception e)
		{
			LOG.error("Error while dismissing loading dialog: " + e.getMessage());
		}

		CookieManager.getInstance().flush();
	}

	private void loadErrorPage(WebView view)
	{
		// Stops the failing load before the error HTML replaces it.
		view.stopLoading();

		// If no local error file is found, the Optional is empty and nothing is loaded, but the
		// flag and the toast below still apply.
		BrowserUtil.getLocalHTML(PATH_ERROR_LOCAL, LOCAL_ERROR_FILENAME, ERROR_LOCAL_FORMATS)
				.map(html -> BrowserUtil.replaceCustomErrorMessageInHTML(
						html,
						ERROR_CUSTOM_MESSAGE,
						() -> Theme.getString("@login_registration_error_message")))
				.ifPresent(html -> view.loadData(
						Base64.encodeToString(html.getBytes(), Base64.NO_PADDING),
						"text/html",
						"base64"));

		mIsPageLoadedSuccessfully = false;
		Toast.makeText(mContext, mContext.getString(R.string.error_loading_page), Toast.LENGTH_SHORT).show();
	}

	public void setSslErrorHandler(SSLErrorHandler sslErrorHandler)
	{
		mSslErrorHandler = sslErrorHandler;
	}

	public void setOnPageChangeListener(OnPageChangeListener pageChangeListener)
	{
		mOnPageChangeListener = pageChangeListener;
	}

	public interface SSLErrorHandler
	{
		boolean onSslErrorReceived(SslErrorHandler handler, SslError error);
	}

	public interface OnPageChangeListener
	{
		void onPageStarted();

		void onPageFinished();
	}
}
