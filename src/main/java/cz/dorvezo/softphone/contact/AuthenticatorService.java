package cz.dorvezo.softphone.contact;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system's account manager the {@link Authenticator} of the app's contacts account.
 */
public class AuthenticatorService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Made once per service instance; every bind gets the same binder.
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
