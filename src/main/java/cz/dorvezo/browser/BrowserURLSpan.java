/*
 * A URLSpan that opens its link in BrowserActivity when tapped, passing along the button text and
 * the optional PendingIntent. The factory method of rejects a null URL or null text before
 * creating the span. The span is Parcelable: writeToParcel appends the text and the PendingIntent
 * after the superclass data. The Parcel constructor reads them back in the same order.
 */
package cz.dorvezo.browser;

import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.util.Util;

import java.util.Objects;

public class BrowserURLSpan extends URLSpan implements Parcelable
{
	private final String mActionText;
	private final PendingIntent mActionIntent;

	protected BrowserURLSpan(String url, String actionText, PendingIntent actionIntent)
	{
		super(url);
		mActionText = actionText;
		mActionIntent = actionIntent;
	}

	protected BrowserURLSpan(Parcel in)
	{
		// The reads must follow the same order as writeToParcel: superclass data, then the text,
		// then the PendingIntent, which may be null.
		super(in);
		mActionText = in.readString();
		mActionIntent = PendingIntent.readPendingIntentOrNullFromParcel(in);
	}

	public static final Creator<BrowserURLSpan> CREATOR = new Creator<BrowserURLSpan>()
	{
		@Override
		public BrowserURLSpan createFromParcel(Parcel in)
		{
			return new BrowserURLSpan(in);
		}

		@Override
		public BrowserURLSpan[] newArray(int size)
		{
			return new BrowserURLSpan[size];
		}
	};

	/**
	 * @param url         The url to be opened.
	 * @param actionText  The text that will be shown as a button under the url.
	 * @param actionIntent An optional PendingIntent that will be sent after the action is clicked.
	 * @return BrowserURLSpan instance.
	 */
	public static BrowserURLSpan of(
			@NonNull String url,
			@NonNull String actionText,
			@Nullable PendingIntent actionIntent
	)
	{
		// The protected constructors do not check for null, so this factory is where the non-null
		// rule is enforced.
		Objects.requireNonNull(url, "url is null");
		Objects.requireNonNull(actionText, "actionText is null");

		return new BrowserURLSpan(url, actionText, actionIntent);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(@NonNull Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(mActionText);
		PendingIntent.writePendingIntentOrNullToParcel(mActionIntent, dest);
	}

	@Override
	public void onClick(@NonNull View widget)
	{
		// BrowserActivity.getIntent rejects a null URI or null text with NullPointerException.
		Uri uri = Uri.parse(getURL());
		Context context = widget.getContext();

		context.startActivity(BrowserActivity.getIntent(context, uri, mActionText, mActionIntent));
	}
}
