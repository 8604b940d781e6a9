/*
 * Downloads and parses an XML document from a stored URL string. downloadXml converts the string
 * with getProviderUrl, fetches it through open with its own redirect loop, and passes the body
 * stream to Xml.parse. Every failure along that path is logged and returns null instead of
 * throwing.
 */
package cz.dorvezo.providers;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ProviderContentDownloader
{
	private static final Log LOG = new Log(ProviderContentDownloader.class);

	private final String mUserAgent;
	private String mUrl;

	public ProviderContentDownloader(String url, String userAgent)
	{
		mUrl = url;
		mUserAgent = userAgent;
	}

	/**
	 * Returns the body stream for a 200 response and null otherwise; 301, 302 and 303 are followed
	 * by reconnecting to the Location header, which also covers redirects HttpURLConnection will
	 * not follow itself, such as a change of protocol.
	 */
	private InputStream open(URL url)
	{
		if (url == null) {
			return null;
		}
		try {
			while (true) {
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setInstanceFollowRedirects(true);
				connection.setRequestProperty("User-Agent", mUserAgent);
				connection.setReadTimeout(10 * 1000);
				connection.setConnectTimeout(15 * 1000);
				connection.connect();

				int responseCode = connection.getResponseCode();
				switch (responseCode) {
					case HttpURLConnection.HTTP_MOVED_PERM:
					case HttpURLConnection.HTTP_MOVED_TEMP:
					case HttpURLConnection.HTTP_SEE_OTHER:
						// A missing Location header makes new URL throw, which the catch turns
						// into null.
						url = new URL(connection.getHeaderField("Location"));
						continue;
					case HttpURLConnection.HTTP_OK:
						return connection.getInputStream();
					default:
						// Any other status, including other 2xx codes, gives null.
						LOG.warning("HTTP %d while downloading URL <%s>", responseCode, url);
						return null;
				}
			}
		} catch (Exception e) {
			LOG.warning("Failed to download URL <%s>: %s", url, e);
			return null;
		}
	}

	/**
	 * Returns null for a malformed string, which open treats as no stream.
	 */
	public URL getProviderUrl() {
		try {
			return new URL(mUrl);
		} catch (MalformedURLException e) {
			LOG.warning("Malformed URL: %s", mUrl);
			return null;
		}
	}

	public Xml downloadXml() {
		// try-with-resources closes the stream after parsing and skips the close when open
		// returned null.
		try (InputStream in = open(getProviderUrl())) {
			if (in == null) {
				return null;
			}

			return Xml.parse(in);
		} catch (Exception e) {
			LOG.warning("Failed to download XML <%s>: %s", mUrl, e);
			return null;
		}
	}
    public String getUrl() {
	    return mUrl;
    }
}
