/*
 * Declares a Persistent-level application service that registers for push, exposes a PushHandler
 * and handles received Firebase messages.
 */
package cz.dorvezo.push;

import com.google.firebase.messaging.RemoteMessage;

import cz.dorvezo.startup.ApplicationServices;
import cz.dorvezo.startup.ServiceRuntimeLevel;

@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Persistent)
public interface PushService extends ApplicationServices.Service
{
    void register();

    PushHandler getPushHandler();

    void handlePush(RemoteMessage message);
}
