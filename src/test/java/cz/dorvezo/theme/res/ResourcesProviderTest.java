package cz.dorvezo.theme.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.res.Resources;

import cz.dorvezo.commons.Disposable;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.translations.StringsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesProviderTest {
    private final Resources mBase = RuntimeEnvironment.getApplication().getResources();
    private final List<String> mAsked = new ArrayList<>();

    /** translations that have every app string but "cancel" */
    private final StringsLoader mTranslations = new StringsLoader() {
        @Override
        public Set<Locale> getSupportedLocales() {
            return Collections.singleton(Locale.getDefault());
        }

        @Override
        public void reset() {
        }

        @Override
        public String getText(List<Locale> searchedLocales, String name) {
            mAsked.add(name);
            return "cancel".equals(name) ? null : "translated " + name;
        }

        @Override
        public String getQuantityText(List<Locale> searchedLocales, String name, int quantity) {
            return quantity == 1 ? "%1$d translated hour" : "%1$d translated hours";
        }

        @Override
        public Disposable addOnResetListener(StringsLoaderResetListener listener) {
            return Disposable.disposed();
        }
    };

    private final ResourcesProvider mResources = ResourcesProvider.create(mBase, mTranslations);

    @Test
    public void appStringsComeFromTheTranslations() {
        assertEquals("translated ok", mResources.getString(R.string.ok));
        assertEquals("translated ok", mResources.getText(R.string.ok).toString());
        assertEquals("3 translated hours", mResources.getQuantityString(R.plurals.hours, 3, 3));
        // a string the translations lack
        assertEquals(mBase.getString(R.string.cancel), mResources.getString(R.string.cancel));
    }

    @Test
    public void systemStringsComeFromTheBaseResources() {
        // a whitelabel resource, a library's and a service key
        assertEquals(mBase.getString(R.string.app_name), mResources.getString(R.string.app_name));
        assertEquals(mBase.getString(androidx.appcompat.R.string.abc_action_bar_home_description),
                mResources.getString(androidx.appcompat.R.string.abc_action_bar_home_description));
        assertEquals(mBase.getString(R.string.google_app_id), mResources.getString(R.string.google_app_id));
        assertFalse(mAsked.contains("app_name") || mAsked.contains("google_app_id"));
    }
}
