/*
 * Maps each Tab value to the fragment that fills that tab: some fragments are constructed
 * directly, while history and conferencing come from helpers and the web tabs from WebTabFragment
 * with a matching use case.
 */
package cz.dorvezo.softphone.app;

import cz.dorvezo.softphone.browser.WebTabFragment;
import cz.dorvezo.softphone.browser.data.WebTabUseCase;
import cz.dorvezo.softphone.browser.jitsi.ConferencingUtil;
import cz.dorvezo.softphone.contact.ContactsFragment;
import cz.dorvezo.softphone.history.HistoryUtil;
import cz.dorvezo.softphone.keypad.KeypadFragment;
import cz.dorvezo.softphone.message.MessagesFragment;
import cz.dorvezo.softphone.quickdial.QuickDialFragment;

public class TabFragmentFactory {

    /**
     * Directly constructed fragments are new on every call.
     */
    public HomeFragment getTabFragment(Tab tab) {
        switch (tab) {
            case QUICK_DIAL:
                {
                    return new QuickDialFragment();
                }
            case HISTORY:
                {
                    return HistoryUtil.getHistoryFragment();
                }
            case CONTACTS:
                {
                    return new ContactsFragment();
                }
            case MESSAGES:
                {
                    return new MessagesFragment();
                }
            case CONFERENCING:
                {
                    return ConferencingUtil.getFragment();
                }
            case LINKUP_MESSAGING:
                {
                    return WebTabFragment.create(WebTabUseCase.LinkupMessaging);
                }
            case BROWSER:
                {
                    return WebTabFragment.create(WebTabUseCase.Browser);
                }
            // Any tab not listed above, keypad included, gets a new KeypadFragment.
            default:
                return new KeypadFragment();
        }
    }
}
