/*
 * Lets the Android account framework create a local account for the app without credentials.
 * addAccount registers the account directly and reports it as added. Credential confirmation and
 * updates always report success, while token and label requests return null. Feature queries
 * always answer false, and property editing throws.
 */
package cz.dorvezo.softphone.contact;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import cz.dorvezo.util.ApplicationUtil;

public class Authenticator extends AbstractAccountAuthenticator {

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    /**
     * Adds the account directly through AccountManager under the application's name, with no
     * password and no user data. Putting the account type and name in the result bundle tells the
     * framework the account now exists, so no login screen is shown.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {
        Bundle result = new Bundle();
        AccountManager accountManager = AccountManager.get(mContext);

        Account account = new Account(ApplicationUtil.getApplicationName(), accountType);
        // NOTE: the name should be unique enough to not get matched with
        // existing accounts of this type otherwise account replacement
        // dialog will pop up instead.
        accountManager.addAccountExplicitly(account, null, null);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);

        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        return result;
    }

    /**
     * Always reports success without checking anything, because the account never stores a
     * password to check against.
     */
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                     Bundle options) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }

    /**
     * Returns null for every token type, so this account issues no auth tokens.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }

    /**
     * Answers false for any feature list, including an empty one.
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                              String[] features) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    /**
     * Set once in the constructor; addAccount uses it to reach AccountManager.
     */
    private final Context mContext;
}
