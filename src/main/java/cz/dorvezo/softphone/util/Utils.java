package cz.dorvezo.softphone.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.Util;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Small helpers of the softphone's screens.
 */
public final class Utils {

	private static final Log LOG = new Log(Utils.class);

	private Utils() {
	}

	/**
	 * Hides the activity's task from the recent apps, or shows it there again.
	 */
	public static void setExcludeFromRecents(Activity activity, boolean exclude) {
		final ActivityManager activityManager = activity.getSystemService(ActivityManager.class);
		// getSystemService may return null; the call then does nothing.
		if (activityManager == null)
			return;
		// getAppTasks lists only this app's tasks; the activity's task is matched by its id.
		for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
			if (task.getTaskInfo().taskId == activity.getTaskId())
				task.setExcludeFromRecents(exclude);
		}
	}

	/**
	 * @return how many pixels {@code text} takes in {@code paint} at {@code textSize}
	 */
	public static int getTextWidth(Paint paint, String text, float textSize) {
		// The copy keeps the caller's paint at its own text size.
		final Paint measure = new Paint(paint);
		measure.setTextSize(textSize);
		// Rounding up means the width is never too short, e.g. 10.2 px becomes 11.
		return (int) Math.ceil(measure.measureText(text));
	}

	/**
	 * @return what the registration state of the account is called; a disabled account says so
	 */
	public static String getRegistrationStateLabel(AccountXml account, RegistrationState state) {
		// Only the value "1" marks an account as disabled; any other value shows the state's own
		// label.
		if ("1".equals(account.getString("disabled")))
			return AndroidUtil.getResources().getString(R.string.account_disabled);
		return state.getLabel();
	}

	/**
	 * @return the status bar icon of the registration state
	 */
	public static int getRegistrationStateIcon(RegistrationState state) {
		switch (state) {
			case Registered:
				return R.drawable.account_status_registered;
			case Registering:
				return R.drawable.account_status_registering;
			case NotRegistered:
				return R.drawable.account_status_not_registered;
			default:
				return R.drawable.account_status_none;
		}
	}

	/**
	 * @return the URL with the default account's settings put in its parameters
	 * (see {@link SoftphoneGuiContext#replaceUrlParameters})
	 */
	public static String replaceUrlParameters(String url) {
		final AccountXml account = Instance.Registration.getDefaultAccount();
		// Without a default account, null is passed in place of its XML.
		return SoftphoneGuiContext.instance().replaceUrlParameters(url, account == null ? null : account.getXml());
	}

	/**
	 * @return the text, or its first {@code head} and last {@code tail} characters around an ellipsis when it is longer
	 */
	public static String ellipsize(String text, int head, int tail) {
		// For example, "abcdefghij" with head 3 and tail 2 gives "abc…ij". head and tail must not
		// be negative.
		if (text.length() <= head + tail)
			return text;
		return text.substring(0, head) + "\u2026" + text.substring(text.length() - tail);
	}

	/**
	 * Places a call to the number with the dial actions: the engine calls through {@code accountId},
	 * else through the default account.
	 *
	 * @param origin the screen the call comes from, for the log
	 * @return whether the call is under way
	 */
	public static boolean performCallAction(String uri, DialActionSet dialActions, String origin, @Nullable String accountId) {
		// A null or empty uri never reaches the engine.
		if (TextUtils.isEmpty(uri)) {
			LOG.warning("Nothing to call from %s", origin);
			return false;
		}
		final CallEvent call = new CallEvent();
		call.addRemoteUser(new RemoteUser(uri));
		// With no account set, the engine uses the default account.
		if (accountId != null)
			call.setAccount(accountId);
		call.transients.put("dialAction", dialActions.asJson());
		// 0 means the engine took the call; any other value is logged as a failure code.
		final int result = Instance.Events.post(call);
		LOG.info("Call from %s: %s", origin, result == 0 ? "placed" : "failed (" + result + ")");
		return result == 0;
	}

	/**
	 * @return whether none of the app's screens is started (the user sees another app)
	 */
	public static boolean isAppInBackground() {
		// ProcessLifecycleOwner reports on all the app's activities together, not on any one of
		// them.
		return !ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
	}

	/**
	 * @return the height of the status bar, in pixels; 0 when the system has none
	 */
	public static int getStatusBarHeight(Resources resources) {
		// The system dimension is looked up by name; 0 means it does not exist.
		final int id = resources.getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? resources.getDimensionPixelSize(id) : 0;
	}

	/**
	 * @return whether a screen reader (explore by touch) is on
	 */
	public static boolean isTalkBackEnabled() {
		return Util.isTalkBackEnabled();
	}

	/**
	 * Shows the toolbar's navigation (close) button's description as its tooltip.
	 */
	public static void setupTooltipForCloseIcon(Toolbar toolbar) {
		final CharSequence description = toolbar.getNavigationContentDescription();
		// The navigation button is found among the toolbar's children by its description. When the
		// toolbar has no description, nothing is set.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			final View child = toolbar.getChildAt(i);
			if (description != null && TextUtils.equals(description, child.getContentDescription()))
				TooltipCompat.setTooltipText(child, description);
		}
	}

	/**
	 * @return the colour of the registration state; two colours to alternate between while it changes
	 */
	public static List<Integer> getRegistrationStateColorArray(RegistrationState state) {
		// Only Registering gives two colours; every other state gives a list of one.
		switch (state) {
			case Registered:
				return Collections.singletonList(Theme.getColorInt("@status_registered"));
			case Registering:
				return Arrays.asList(Theme.getColorInt("@status_not_registered"), Theme.getColorInt("@status_registered"));
			case NotRegistered:
				return Collections.singletonList(Theme.getColorInt("@status_not_registered"));
			default:
				return Collections.singletonList(Theme.getColorInt("@status_none"));
		}
	}

	/**
	 * @return the dial actions the setting lists, by their ids separated by commas
	 */
	public static ArrayList<DialAction> loadDialActions(Preferences.Key<String> setting) {
		final ArrayList<DialAction> actions = new ArrayList<>();
		// Blank entries are skipped and ids are trimmed, e.g. "video, ,gsm" gives two actions. An
		// empty setting gives an empty list.
		for (String id : setting.get().split(","))
			if (!id.trim().isEmpty())
				actions.add(new DialAction(id.trim()));
		return actions;
	}

	/**
	 * Shows a button for each dial action in {@code actionsView} (of the layout {@code actionLayout},
	 * an ImageView, in the colour), each calling {@code number} with its action.
	 */
	public static void addActionViews(LinearLayout actionsView, String number, boolean isSmart, List<DialAction> actions,
			LayoutInflater inflater, int actionLayout, int color, String origin) {
		// Old buttons are removed first so repeated calls don't stack them. The row is hidden when
		// there are no actions.
		actionsView.removeAllViews();
		actionsView.setVisibility(actions.isEmpty() ? View.GONE : View.VISIBLE);
		for (DialAction action : actions) {
			// attachToRoot is false because addView below adds the view. The layout's root must be
			// an ImageView, or the cast throws.
			final ImageView view = (ImageView) inflater.inflate(actionLayout, actionsView, false);
			final Drawable icon = getDialActionDrawable(action);
			if (icon != null) {
				DrawableUtil.setDrawableColor(icon, color);
				view.setImageDrawable(icon);
			}
			// The action id serves as the button's description for screen readers.
			view.setContentDescription(action.id);
			// A null account means each button calls through the default account.
			view.setOnClickListener(v -> performCallAction(number, DialActionSet.dialActionSetForDialAction(action), origin, null));
			actionsView.addView(view);
		}
	}

	private static Drawable getDialActionDrawable(DialAction action) {
		if (DialAction.VIDEO_CALL.equals(action))
			return AndroidUtil.getDrawable(R.drawable.ic_dial_action_video);
		if (DialAction.GSM_CALL.equals(action))
			return AndroidUtil.getDrawable(R.drawable.ic_dial_action_gsm);
		// Any other action gets the plain call icon.
		return AndroidUtil.getDrawable(R.drawable.ic_call_black_24dp);
	}

	/**
	 * @return the flag of the country of the code (the theme's "flag_" picture of it), or null when
	 * the theme has none
	 */
	@Nullable
	public static Drawable getSmartContactDrawable(String countryCode) {
		// For example, "CZ" looks up "@flag_cz".
		return countryCode == null ? null : Theme.getDrawable("@flag_" + countryCode.toLowerCase(Locale.ROOT));
	}

	/**
	 * @return the stream of the events with the party: its own stream, else the call history stream
	 * that holds its calls
	 */
	public static EventStream getEventStream(StreamParty party) {
		for (EventStream stream : Instance.Events.fetch(new StreamQuery()).streams) {
			// Only a stream with exactly one party can match, compared by its current transport
			// uri.
			if (stream.getStreamPartyCount() == 1 && stream.getStreamParty(0).getCurrentTransportUri() != null
					&& stream.getStreamParty(0).getCurrentTransportUri().equals(party.getCurrentTransportUri()))
				return stream;
		}
		// With no matching stream, the call history stream is returned.
		return EventStream.load(StreamQuery.legacyCallHistoryStreamKey());
	}

	/**
	 * @return the text in upper case (of the default locale)
	 */
	public static String toUpperCase(String text) {
		return text.toUpperCase(Locale.getDefault());
	}

	/**
	 * @return the text with the occurrences of the searched string (any case) in bold
	 */
	public static CharSequence highlightSearchString(String search, String text) {
		final android.text.SpannableString highlighted = new android.text.SpannableString(text);
		final String lowerText = text.toLowerCase(Locale.getDefault());
		final String lowerSearch = search.toLowerCase(Locale.getDefault());
		// Each search starts after the previous match, so matches never overlap, e.g. "aa" in
		// "aaaa" is bolded twice. An empty search bolds nothing.
		for (int start = lowerText.indexOf(lowerSearch); start >= 0 && !lowerSearch.isEmpty(); start = lowerText.indexOf(lowerSearch, start + lowerSearch.length()))
			highlighted.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), start, start + lowerSearch.length(),
					android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return highlighted;
	}

	/**
	 * Fills {@code streams} with the streams of the keys, then with the stream of each number (made when there is
	 * none), the numbers matched with the contacts of the account.
	 */
	public static void setupEventStreams(List<EventStream> streams, @Nullable List<String> numbers, @Nullable List<String> streamKeys, String accountId) {
		// Streams of the keys come before those of the numbers. A key that loads no stream is
		// skipped.
		if (streamKeys != null)
			for (String key : streamKeys) {
				final EventStream stream = EventStream.load(key);
				if (stream != null)
					streams.add(stream);
			}
		if (numbers != null)
			for (String number : numbers)
				streams.add(Instance.Events.getStream(new StreamParty[]{new StreamParty(number).match(accountId)}));
	}

    /**
     * @return the web tab that shows the tab's page (its address set by the provisioning)
     */
    public static cz.dorvezo.softphone.app.HomeFragment createBrowserFragment(cz.dorvezo.softphone.app.Tab tab) {
        final cz.dorvezo.softphone.browser.data.WebTabUseCase useCase;
        // A tab with no use case of its own shows the general browser.
        switch (tab) {
            case QUICK_DIAL: useCase = cz.dorvezo.softphone.browser.data.WebTabUseCase.QuickDial; break;
            case HISTORY: useCase = cz.dorvezo.softphone.browser.data.WebTabUseCase.History; break;
            case CONTACTS: useCase = cz.dorvezo.softphone.browser.data.WebTabUseCase.Contacts; break;
            case LINKUP_MESSAGING: useCase = cz.dorvezo.softphone.browser.data.WebTabUseCase.LinkupMessaging; break;
            case CONFERENCING: useCase = cz.dorvezo.softphone.browser.data.WebTabUseCase.TogetherConference; break;
            default: useCase = cz.dorvezo.softphone.browser.data.WebTabUseCase.Browser;
        }
        return cz.dorvezo.softphone.browser.WebTabFragment.create(useCase);
    }
}
