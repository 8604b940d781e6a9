package cz.dorvezo.softphone.app;

import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import cz.dorvezo.app.Fragment;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.startup.Embryo;

import java.util.Optional;

/**
 * A tab of the home screen: told when it is selected and deselected, and asked first about the
 * back key.
 */
public abstract class HomeFragment extends Fragment {

	/**
	 * This is set after creation, and again for restored fragments by
	 * HomeActivity.takeRestoredTabs. It is null until then.
	 */
	private String mFragmentTag;

	/**
	 * @return the tag of the tab this fragment shows
	 */
	public String getFragmentTag() {
		return mFragmentTag;
	}

	public void setFragmentTag(String fragmentTag) {
		mFragmentTag = fragmentTag;
	}

	/**
	 * The tab is now shown: the window takes its soft input mode.
	 */
	public void onSelected() {
		// With no activity (not attached), the window's mode is left as it is.
		final FragmentActivity activity = getActivity();
		if (activity != null)
			activity.getWindow().setSoftInputMode(getSoftInputMode());
	}

	/**
	 * Another tab is now shown.
	 */
	public void onDeselected() {
	}

	/**
	 * @return whether the tab handled the back key
	 */
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * By default the window resizes for the keyboard. A tab overrides this for another mode.
	 */
	public int getSoftInputMode() {
		return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
	}

	/**
	 * A URL command for this tab came while the tab is shown.
	 */
	public void onUrlCommand(UrlCommandService.URLCommand command) {
	}

	/**
	 * @return the URL command that the home screen was opened with (its intent's data), if any
	 */
	public Optional<UrlCommandService.URLCommand> getUrlCommand() {
		final FragmentActivity activity = getActivity();
		// The result is empty when detached, when there is no intent or data, or when the service
		// parses no command from the data.
		if (activity == null || activity.getIntent() == null || activity.getIntent().getData() == null)
			return Optional.empty();
		return Optional.ofNullable(Embryo.getService(UrlCommandService.class).parseURLCommand(activity.getIntent().getData()));
	}
}
