/*
 * Hosts the call-integration preferences form and intercepts changes to its integration-mode
 * option. On creation it builds a presenter, registers the calling account, finds the option
 * widget in the form tree and registers a launcher for the wizard activity. The value listener is
 * bound last, because it needs that launcher. When the user picks a value for which the presenter
 * requires the wizard, the change is discarded and the wizard runs instead. The wizard's result
 * then decides whether the option is saved as "managed" or falls back to "bestEffort".
 */
package cz.dorvezo.forms.activity;

import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.presenter.CallIntegrationPresenter;
import cz.dorvezo.forms.widget.KeyedWidget;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.forms.widget.WidgetList;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;

import java.util.List;

public class CallIntegrationActivity extends PreferencesActivity {

	private final static Log LOG = new Log(CallIntegrationActivity.class);

	protected CallIntegrationPresenter mCallIntegrationPresenter;

	protected KeyedWidget mCallIntegrationOptionsWidget;

	private ActivityResultLauncher<Void> mWizardLauncher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCallIntegrationPresenter = new CallIntegrationPresenter(this);
		mCallIntegrationPresenter.registerCallingAccount();
		mCallIntegrationOptionsWidget = findCallIntegrationOptionsWidget(mForm.getChildren());
		// Registered in onCreate because AndroidX requires result launchers to be registered
		// before the activity is started; it must also exist before bindListener, whose listener
		// launches it.
		mWizardLauncher = registerForActivityResult(
				new CallIntegrationWizardActivity.Contract(), this::onWizardResult);

		bindListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshWidgets(mForm.getChildren());
	}

	@Nullable
	private KeyedWidget findCallIntegrationOptionsWidget(List<Widget> widgets) {
		final String keyName = getKeyName();
		KeyedWidget found;
		for (Widget w : widgets) {
			if (w instanceof WidgetList) {
				found = findCallIntegrationOptionsWidget(((WidgetList) w).getChildren());
				if (found != null) {
					return found;
				}
			} else if (w instanceof KeyedWidget) {
				final KeyedWidget checker = (KeyedWidget) w;
				Object key = checker.getKey();
				if ((key instanceof String) && keyName.equals(key)) {
					return checker;
				}
			}
		}

		LOG.error("No widget for Call Integration PrefKey found.");
		return null;
	}

	private String getKeyName() {
		return ((Preferences) Instance.preferences).callIntegrationMode.name;
	}

	/**
	 * A wizard success counts only if the presenter also reports its requirements as satisfied.
	 * Otherwise a null or "managed" value is downgraded to "bestEffort" and any other value is
	 * left untouched. Each new value is posted and then saved to storage.
	 */
	private void onWizardResult(boolean isSuccess) {
		if (mCallIntegrationOptionsWidget == null) return;

		if (isSuccess && mCallIntegrationPresenter.areRequirementsSatisfied()) {
			mCallIntegrationOptionsWidget.postValue("managed");
			mCallIntegrationOptionsWidget.save(getStorage());
		} else {
			final Object currentSavedValue = mCallIntegrationOptionsWidget.getValue();
			if (currentSavedValue == null || "managed".equals(currentSavedValue)) {
				mCallIntegrationOptionsWidget.postValue("bestEffort");
				mCallIntegrationOptionsWidget.save(getStorage());
			}
		}
	}

	private void bindListener() {
		if (mCallIntegrationOptionsWidget == null) return;

		mCallIntegrationOptionsWidget
				.bindListener(new Widget.OnValueChangedListener() {
					@Override
					public boolean onBeforeValueChanged(Object oldValue, Object newValue) {
						if (!(newValue instanceof String)) {
							return true; // propagate change
						}

						// Returning false drops the user's choice. The option's value changes only
						// later, through onWizardResult. Values that are not Strings pass through
						// without this check.
						if (mCallIntegrationPresenter.shouldShowWizard((String) newValue)) {
							mWizardLauncher.launch(null);

							return false; // discard change
						}

						return true;
					}
				});
	}
}
