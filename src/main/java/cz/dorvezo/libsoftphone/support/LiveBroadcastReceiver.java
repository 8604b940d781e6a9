/*
 * Exposes broadcasts that match a filter as LiveData of Intent. The receiver is registered only
 * while the LiveData has active observers, and each received intent is posted as the new value.
 * withLoader maps every intent through a loader and seeds the stream with the loader's result for
 * a null intent, so observers get a value before any broadcast arrives.
 */
package cz.dorvezo.libsoftphone.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import cz.dorvezo.commons.livedata.FluentLiveData;

import java.util.Objects;
import java.util.function.Function;

public class LiveBroadcastReceiver extends LiveData<Intent> {
    private final Context mContext;
    private final IntentFilter mIntentFilter;
    private final BroadcastReceiver mReceiver;

    public static <T> LiveData<T> withLoader(
            @NonNull Context context,
            @NonNull IntentFilter intentFilter,
            @NonNull Function<Intent, T> loader) {
        Objects.requireNonNull(context, "context is null");
        Objects.requireNonNull(intentFilter, "intentFilter is null");
        Objects.requireNonNull(loader, "loader is null");
        // The loader must accept null, since it is called once up front without an intent.
        return FluentLiveData.of(new LiveBroadcastReceiver(context, intentFilter))
                .map(loader::apply)
                .startWith(loader.apply(null))
                .get();
    }

    public LiveBroadcastReceiver(Context context, IntentFilter intentFilter) {
        // Registering and unregistering both use the application context, so the receiver never
        // holds on to a shorter-lived context.
        mContext = context.getApplicationContext();
        mIntentFilter = intentFilter;

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // postValue can be called from any thread; LiveData hands the value over to the
                // main thread.
                postValue(intent);
            }
        };
    }

    @Override
    protected void onActive() {
        // onReceive runs on the looper of the thread that activates this LiveData.
        Handler handler = new Handler(Looper.myLooper());
        // From Android 13 an exported flag can be passed; RECEIVER_EXPORTED lets broadcasts from
        // other apps reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            mContext.registerReceiver(mReceiver, mIntentFilter, null, handler, Context.RECEIVER_EXPORTED);
        else
            mContext.registerReceiver(mReceiver, mIntentFilter, null, handler);
    }

    @Override
    protected void onInactive() {
        // Pairs with the registration in onActive, so the receiver is registered only while
        // observers are active.
        mContext.unregisterReceiver(mReceiver);
    }

}
