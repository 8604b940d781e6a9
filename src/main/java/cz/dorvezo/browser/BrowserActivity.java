/*
 * Shows a web page with one action button below it and a progress bar that is visible while a page
 * loads. Callers build the launching Intent with the static getIntent, which stores the URI as a
 * string, the button text and an optional PendingIntent as extras. onCreate reads those extras
 * back through the private getters and wires a BrowserClient to the progress bar. Tapping the
 * button sends the PendingIntent when one is present and then closes the activity.
 */
package cz.dorvezo.browser;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.R;
import cz.dorvezo.widget.DorvezoWebView;

import java.util.Objects;

/**
 * This activity is used to open web pages with an action button.
 */
public class BrowserActivity extends Activity
{
	private static final String INTENT_EXTRA_URI = "intent_extra_uri";
	private static final String INTENT_EXTRA_ACTION_TEXT = "intent_extra_action_test";
	private static final String INTENT_EXTRA_ACTION_INTENT = "intent_extra_action_intent";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Uri uri = getUriFromIntent(intent);
		String actionText = getActionTextFromIntent(intent);
		PendingIntent actionIntent = getActionIntentFromIntent(intent);

		// Without a URI or with null or empty button text, the activity closes before inflating
		// its layout, so an Intent built without the required extras shows nothing.
		if (uri == null || TextUtils.isEmpty(actionText))
		{
			finish();
			return;
		}

		setContentView(R.layout.browser_activity_layout);
		DorvezoWebView webView = findViewById(R.id.web_view);
		Button action = findViewById(R.id.web_view_action);
		ProgressBar progressBar = findViewById(R.id.web_view_progress_bar);
		BrowserClient webClient = buildBrowserClient(progressBar);

		webView.setWebViewClient(webClient);
		action.setText(actionText);
		action.setOnClickListener(v -> {
			// The finish in the finally block closes the activity even when no PendingIntent was
			// given or when sending it throws CanceledException, which is swallowed.
			try
			{
				if (actionIntent != null)
				{
					actionIntent.send();
				}
			}
			catch (PendingIntent.CanceledException ignored)
			{
			}
			finally
			{
				finish();
			}
		});

		webView.loadUrl(uri.toString());
	}

	private BrowserClient buildBrowserClient(ProgressBar progressBar)
	{
		BrowserClient webClient = new BrowserClient(this);

		webClient.setOnPageChangeListener(new BrowserClient.OnPageChangeListener()
		{
			@Override
			public void onPageStarted()
			{
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished()
			{
				progressBar.setVisibility(View.GONE);
			}
		});

		return webClient;
	}

	@Nullable
	private Uri getUriFromIntent(@NonNull Intent intent)
	{
		String uri = intent.getStringExtra(INTENT_EXTRA_URI);

		// A missing or empty extra becomes null, which makes onCreate finish at once.
		return TextUtils.isEmpty(uri) ? null : Uri.parse(uri);
	}

	@Nullable
	private String getActionTextFromIntent(@NonNull Intent intent)
	{
		return intent.getStringExtra(INTENT_EXTRA_ACTION_TEXT);
	}

	@Nullable
	private PendingIntent getActionIntentFromIntent(@NonNull Intent intent)
	{
		return intent.getParcelableExtra(INTENT_EXTRA_ACTION_INTENT);
	}

	public static Intent getIntent(
			@NonNull Context context,
			@NonNull Uri uri,
			@NonNull String actionText,
			@Nullable PendingIntent actionIntent)
	{
		// These checks enforce the @NonNull contract at run time. actionIntent may be null; it is
		// stored as a null extra, and the button then only closes the activity.
		Objects.requireNonNull(uri, "uri is null");
		Objects.requireNonNull(actionText, "actionText is null");

		return new Intent(context, BrowserActivity.class)
				.putExtra(INTENT_EXTRA_URI, uri.toString())
				.putExtra(INTENT_EXTRA_ACTION_TEXT, actionText)
				.putExtra(INTENT_EXTRA_ACTION_INTENT, actionIntent);
	}
}
