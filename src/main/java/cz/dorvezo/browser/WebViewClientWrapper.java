package cz.dorvezo.browser;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A {@link WebViewClient} that is also a JavaScript interface of the page (exposed under
 * {@link #getInterfaceName()}) and hands every client callback on to its parent client, so that
 * several of them can be chained in front of the client the app sets.
 */
public abstract class WebViewClientWrapper extends WebViewClient
{
	/**
	 * This starts as a plain WebViewClient, so every callback has a target with the platform's
	 * default behaviour until a parent is set.
	 */
	private WebViewClient mParentClient = new WebViewClient();

	public abstract String getInterfaceName();

	/**
	 * Chaining means passing the next client here; every callback of this wrapper goes to the
	 * client set last.
	 */
	public void replaceParentClient(WebViewClient parentClient)
	{
		mParentClient = parentClient;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
	{
		// The parent's answer is returned unchanged, so the parent decides whether the view loads
		// the URL.
		return mParentClient.shouldOverrideUrlLoading(view, request);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		mParentClient.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		mParentClient.onPageFinished(view, url);
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
	{
		mParentClient.onReceivedError(view, request, error);
	}

	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
	{
		mParentClient.onReceivedHttpError(view, request, errorResponse);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
		// This wrapper neither proceeds nor cancels; the parent must. The default WebViewClient
		// cancels the load.
		mParentClient.onReceivedSslError(view, handler, error);
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
	{
		mParentClient.doUpdateVisitedHistory(view, url, isReload);
	}
}
