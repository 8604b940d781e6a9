/*
 * Defines the services privileged contexts keep bound, their shared base, the binder that hands
 * same-process clients the service instance, and the Contract describing how to start one. A
 * Contract's intent carries the wanted start mode, which onStartCommand reads back. A null intent,
 * which Android passes when recreating a sticky service after its process was killed, triggers an
 * ACTION_RESTARTED broadcast naming the service.
 */
package cz.dorvezo.libsoftphone.internal.process;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;

/**
 * Group of supported services
 */
public final class ServiceBundle {

    /**
     * Base service handing its own instance to bound clients
     */
    public static abstract class ServiceBase extends Service {

        /**
         * Action and extra carrying the restarted service's ComponentName to
         * ServiceConnectionOwner's receiver.
         */
        public static final String ACTION_RESTARTED = "cz.dorvezo.libsoftphone.actions.SERVICE_RESTARTED";
        public static final String RESTARTED_SERVICE_EXTRA = "restarted_service_extra";
        /**
         * Holds START_STICKY or START_NOT_STICKY, written by Contract.getIntent and read by
         * resolveStartResult.
         */
        private static final String START_RESULT_EXTRA = "start_result_extra";

        @Nullable
        @Override
        public final IBinder onBind(Intent intent) {
            // Returns the instance itself; the client casts the binder to ServiceBinder, which
            // works only when client and service share a process.
            return new ServiceBinder(this);
        }

        @Override
        public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
            // A null intent marks a restart by the system, so clients are told before the start
            // mode is chosen.
            if (intent == null) {
                reportRestarted();
            }
            return resolveStartResult(intent);
        }

        /**
         * A null intent keeps the service sticky; an intent without the extra falls back to
         * START_NOT_STICKY; only an explicit START_STICKY value yields sticky.
         */
        private int resolveStartResult(@Nullable Intent intent) {
            if (intent == null) {
                return START_STICKY;
            }

            if (intent.getIntExtra(START_RESULT_EXTRA, START_NOT_STICKY) == START_STICKY) {
                return START_STICKY;
            }

            return START_NOT_STICKY;
        }

        private void reportRestarted() {
            var broadcastIntent = new Intent(ACTION_RESTARTED);
            // Names the concrete subclass, so the receiver can map it back to its privilege.
            var registeredComponent = new ComponentName(this, getClass());
            sendBroadcast(broadcastIntent.putExtra(RESTARTED_SERVICE_EXTRA, registeredComponent));
        }

        /**
         * Contains a connection contract between service and its client
         *
         * @see PrivilegedContextHolder
         */
        @AutoValue
        public static abstract class Contract {

            /**
             * restartEnabled true makes getIntent request START_STICKY.
             */
            public static Contract create(@NonNull Class<? extends ServiceBase> service,
                                          boolean restartEnabled) {
                return new AutoValue_ServiceBundle_ServiceBase_Contract(service, restartEnabled);
            }

            /**
             * Contract without restart, used where only the component matters, such as stopping a
             * service.
             */
            public static Contract create(@NonNull Class<? extends ServiceBase> service) {
                return create(service, false);
            }

            /**
             * Service to be bound
             */
            @NonNull
            public abstract Class<? extends ServiceBase> getService();

            /**
             * true if service can be restarted after the app process was killed,
             * false if the service should not be started again when the app process is killed
             */
            public abstract boolean getRestartEnabled();

            @NonNull
            public Intent getIntent(@NonNull Context context) {
                return new Intent(context, getService())
                        .putExtra(START_RESULT_EXTRA, getRestartEnabled() ? START_STICKY : START_NOT_STICKY);
            }
        }
    }

    public static final class ServiceBinder extends Binder {
        private final ServiceBase mInstance;

        public ServiceBinder(@NonNull ServiceBase instance) {
            mInstance = instance;
        }

        public ServiceBase getInstance() {
            return mInstance;
        }
    }

    /**
     * Empty subclasses exist as distinct components; PrivilegedContextHolder maps each to one
     * privilege.
     */
    public static final class MicrophoneService extends ServiceBase {
    }

    public static final class PhoneCallService extends ServiceBase {
    }

    public static final class LocationService extends ServiceBase {
    }
}
