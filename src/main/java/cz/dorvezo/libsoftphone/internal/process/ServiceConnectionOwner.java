/*
 * Owns the Android service bindings: bind starts and binds a service for a Contract, unbind stops
 * it, and each component keeps one ServiceConnection in mConnectionMap in between. A service
 * counts as connected only once its connection callback has put it in the foreground; the
 * connected set is then published through a LiveData. Failed binds, unbinds, successful binds and
 * restart broadcasts go to registered ServiceListeners. The notification owner supplies the
 * foreground notification, and a changed notification is re-posted while any service is connected.
 */
package cz.dorvezo.libsoftphone.internal.process;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.libsoftphone.internal.process.ServiceBundle.ServiceBase;
import cz.dorvezo.libsoftphone.internal.process.ServiceBundle.ServiceBinder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class ServiceConnectionOwner {

    /**
     * Starts as a separate empty set; after the first dispatch it holds mConnectedBindings itself,
     * so later changes to that set show through getValue.
     */
    private final MutableLiveData<Set<ComponentName>> mLiveBindings = new MutableLiveData<>(new HashSet<>());
    /**
     * Components whose service reached the foreground; drives anyBound and the notification
     * re-post.
     */
    private final Set<ComponentName> mConnectedBindings = new HashSet<>();
    /**
     * One connection per component from bind until unbind or failure; unbindService must receive
     * the same object bindService got.
     */
    private final Map<ComponentName, BaseServiceConnection> mConnectionMap = new HashMap<>();
    private final Context mContext;
    private final NotificationOwner mNotificationOwner;
    private final Set<ServiceListener> mServiceListeners = new LinkedHashSet<>();

    public ServiceConnectionOwner(@NonNull Context context,
                                  @NonNull NotificationOwner notificationOwner) {
        mContext = context;
        mNotificationOwner = notificationOwner;
        mNotificationOwner.getNotification()
                .observeForever(info -> {
                    // Re-posts only while a foreground service exists; otherwise the new
                    // notification is read at the next connection.
                    if (!mConnectedBindings.isEmpty()) {
                        mNotificationOwner.notify(info.getNotification());
                    }
                });

        // Forwards each restarted component to onRestarted of every listener.
        new ServiceRestartReceiver(name -> dispatchListeners(l -> l.onRestarted(name)))
                .register(context);
    }

    @MainThread
    @NonNull
    public LiveData<Set<ComponentName>> getConnectedBindings() {
        return mLiveBindings;
    }

    /**
     * Returns true if Android accepted the binding; the connection arrives later in
     * onServiceConnected. On refusal or exception the map entry is dropped and onFailedBind is
     * dispatched synchronously before the exception is rethrown or false returned.
     */
    @MainThread
    public boolean bind(@NonNull ServiceBase.Contract contract) throws Throwable {
        Throwable exception = null;
        var current = mNotificationOwner.getNotification().getValue();
        // A notification must exist before a service enters the foreground; setNotification(null)
        // is the same fallback getValidNotificationInfo uses.
        if (current == null) {
            PrivilegedManager.LOG.warning("Attempted to start service without a valid notification, fixing...");
            mNotificationOwner.setNotification(null);
        }

        var auxComponent = new ComponentName(mContext, contract.getService());

        // A component bound again reuses its existing connection.
        var connection = mConnectionMap.get(auxComponent);
        if (connection == null) {
            connection = new BaseServiceConnection();
            mConnectionMap.put(auxComponent, connection);
        }

        boolean bound = false;
        try {
            bound = bindService(contract, connection);
        } catch (final Throwable raised) {
            exception = raised;
        }

        if (!bound) {
            PrivilegedManager.LOG.debug("Failed to bind service " + contract.getService().getSimpleName());
            mConnectionMap.remove(auxComponent);
            final var auxError = exception;
            dispatchListeners(l -> l.onFailedBind(auxComponent, auxError));
        } else {
            PrivilegedManager.LOG.debug("Bound service " + contract.getService().getSimpleName());
        }

        if (exception != null) {
            throw exception;
        }

        return bound;
    }

    public void unbind(@NonNull ComponentName component) {
        var connection = mConnectionMap.get(component);
        if (connection == null) {
            return;
        }
        mConnectedBindings.remove(component);
        mConnectionMap.remove(component);
        unbindComponent(component, connection);
        PrivilegedManager.LOG.debug("Unbound service " + ComponentNameUtil.getSimpleName(component));
        dispatchListeners(l -> l.onUnbind(component));
    }

    public boolean anyBound() {
        return !mConnectedBindings.isEmpty();
    }

    /**
     * @return true if bound
     */
    @MainThread
    private boolean bindService(@NonNull ServiceBase.Contract contract,
                                @NonNull ServiceConnection connection) {
        var serviceIntent = contract.getIntent(mContext);
        try {
            // Starting before binding keeps the service running apart from the binding and applies
            // its start mode; null means no such service was found.
            if (mContext.startService(serviceIntent) == null) {
                return false;
            }

            // On refusal the started service is stopped again so nothing is left running.
            if (!mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
                unbindService(contract, connection);
                return false;
            }

            return true;
        } catch (final Throwable exception) {
            // Cleans up the same way, then lets the caller see the exception.
            unbindService(contract, connection);
            throw exception;
        }
    }

    @MainThread
    private void unbindService(@NonNull ServiceBase.Contract contract,
                               @NonNull ServiceConnection connection) {
        // Each step swallows its own exception so stopService still runs when unbinding fails, for
        // example for a connection never registered.
        try {
            mContext.unbindService(connection);
        } catch (final Exception e) {
        }

        try {
            mContext.stopService(contract.getIntent(mContext));
        } catch (final Exception e) {
        }
    }

    private void unbindComponent(@NonNull ComponentName component, @NonNull ServiceConnection connection) {
        try {
            // Rebuilds a contract only to get an intent for stopService; the restart flag does not
            // affect stopping. A class that cannot be loaded or is not a ServiceBase skips cleanup
            // silently.
            var klass = Class.forName(component.getClassName()).asSubclass(ServiceBase.class);
            unbindService(ServiceBase.Contract.create(klass), connection);
        } catch (final Exception e) {
        }
    }

    public void registerListener(@NonNull ServiceListener listener) {
        mServiceListeners.add(listener);
    }

    public void unregisterListener(ServiceListener listener) {
        mServiceListeners.remove(listener);
    }

    /**
     * Each listener is isolated: its exception is logged and the next listener still runs.
     */
    private void dispatchListeners(Consumer<ServiceListener> consumer) {
        for (var listener : mServiceListeners) {
            try {
                consumer.accept(listener);
            } catch (final Throwable exception) {
                var listenerDebugInfo = listener.toString();
                PrivilegedManager.LOG.debug("Listener " + listenerDebugInfo + " failed for onFailedBind " + exception);
            }
        }
    }

    private static class ServiceRestartReceiver extends BroadcastReceiver {
        private final Consumer<ComponentName> mOnRestart;

        public ServiceRestartReceiver(@NonNull Consumer<ComponentName> callback) {
            super();
            mOnRestart = callback;
        }

        public void register(@NonNull Context context) {
            // From Android 13 a runtime receiver must declare its export mode; not exported limits
            // it to broadcasts from this app or the system.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, new IntentFilter(ServiceBase.ACTION_RESTARTED), Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, new IntentFilter(ServiceBase.ACTION_RESTARTED));
            }
        }

        public void unregister(Context context) {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra is ignored.
            ComponentName name = intent.getParcelableExtra(ServiceBase.RESTARTED_SERVICE_EXTRA);
            if (name != null) {
                mOnRestart.accept(name);
            }
        }
    }

    private class BaseServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(@NonNull ComponentName name, @NonNull IBinder service) {
            var notificationInfo = getValidNotificationInfo();
            ServiceBase instance = ((ServiceBinder) service).getInstance();
            try {
                // startForeground can throw on newer Android versions, for example when the app is
                // in the background; the binding is then dropped and reported as a failed bind,
                // which makes PrivilegedContextHolder abandon the affected contexts.
                instance.startForeground(notificationInfo.getId(), notificationInfo.getNotification());
            } catch (final Throwable exception) {
                PrivilegedManager.LOG.warning("Failed to start foreground service for %s, reason: %s", ComponentNameUtil.getSimpleName(name), exception);
                var connection = mConnectionMap.get(name);
                if (connection != null) {
                    mConnectionMap.remove(name);
                    unbindComponent(name, connection);
                }
                dispatchListeners(l -> l.onFailedBind(name, exception));
                return;
            }

            // Recording and publishing come before onSuccessfulBind, so lifecycles are already
            // updated when listeners hear of the bind.
            mConnectedBindings.add(name);
            dispatch();
            dispatchListeners(l -> l.onSuccessfulBind(name));
        }

        @Override
        public void onServiceDisconnected(@NonNull ComponentName name) {
            // Publishing the smaller set drops contexts needing this service to CREATED; the
            // connection stays in mConnectionMap, so a reconnection runs onServiceConnected again.
            mConnectedBindings.remove(name);
            dispatch();
        }

        @Override
        public void onBindingDied(@NonNull ComponentName name) {
            PrivilegedManager.LOG.error("Binding died for " + ComponentNameUtil.getSimpleName(name));
        }

        @Override
        public void onNullBinding(@NonNull ComponentName name) {
            PrivilegedManager.LOG.bug("Null binding for " + ComponentNameUtil.getSimpleName(name));
        }

        @MainThread
        private void dispatch() {
            // Publishes the same mutable set each time; LiveData still notifies observers on every
            // setValue.
            mLiveBindings.setValue(mConnectedBindings);
        }

        @NonNull
        private NotificationOwner.NotificationInfo getValidNotificationInfo() {
            var value = mNotificationOwner.getNotification().getValue();
            if (value == null) {
                value = mNotificationOwner.setNotification(null);
            }
            return value;
        }
    }
}
