/*
 * Tracks the locale list in effect and pushes it to native translations. System locales come from
 * broadcast-backed LiveData that is reloaded on each locale-change broadcast. An app-chosen list
 * set through appLocaleChanged takes precedence, and the system list fills in while that value is
 * null. The service observes the combined LiveData itself and forwards each non-null list to
 * NativeTranslations.
 */
package cz.dorvezo.libsoftphone.support.service;

import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import cz.dorvezo.ali.sm.ServiceImpl;
import cz.dorvezo.ali.sm.ServiceResolver;
import cz.dorvezo.commons.livedata.FluentLiveData;
import cz.dorvezo.libsoftphone.compat.ResourcesCompat;
import cz.dorvezo.libsoftphone.support.LiveBroadcastReceiver;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.libsoftphone.translations.NativeTranslations;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class LocaleServiceImpl extends ServiceImpl<SDKServices.Service> implements LocaleService, Observer<List<Locale>> {
    private LiveData<List<Locale>> mSystemLocale;
    private LiveData<List<Locale>> mCurrentLocale;
    private final MutableLiveData<List<Locale>> mAppLocale = new MutableLiveData<>();

    @Override
    public void acquireDependencies(ServiceResolver<SDKServices.Service> registry) {
        // The service is passed as the Context. The loader ignores its intent, so the initial call
        // with null still yields the current system locales.
        mSystemLocale = LiveBroadcastReceiver.withLoader(this,
                new IntentFilter(Intent.ACTION_LOCALE_CHANGED),
                intent -> ResourcesCompat.getInstance().getCurrentLocales(getResources()));
        mCurrentLocale = FluentLiveData.of(mAppLocale)
                .fill(mSystemLocale, Objects::isNull)
                .get();
        // The service is both lifecycle owner and observer, so updates are delivered only while
        // its lifecycle is active.
        mCurrentLocale.observe(this, this);
    }

    @Override
    public void onChanged(List<Locale> locales) {
        if (locales == null) {
            return;
        }
        NativeTranslations.localesChanged(locales);
    }

    @Override
    public LiveData<List<Locale>> getCurrentLocales() {
        return mCurrentLocale;
    }

    @Override
    public void appLocaleChanged(List<Locale> locales) {
        // setValue must run on the main thread. Passing null falls back to the system locales.
        mAppLocale.setValue(locales);
    }
}
