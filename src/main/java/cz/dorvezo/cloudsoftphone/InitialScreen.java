package cz.dorvezo.cloudsoftphone;

import java.util.Collections;

import cz.dorvezo.util.TroubleshootingSetting;

/**
 * What the first screen of an unprovisioned app offers: web registration (when it has an address)
 * instead of the login form, the links under the form and how failed logins are reported.
 * {@link cz.dorvezo.cloudsoftphone.provisioning.InitialScreenServiceNative} fills it in.
 */
public class InitialScreen {
    /**
     * Empty means none; an empty webRegistrationUrl sends the user to the login form.
     */
    public String webRegistrationUrl = "";
    public String link1Title = "";
    public String link1Url = "";
    public String link2Title = "";
    public String link2Url = "";
    public Troubleshooting troubleshooting = new Troubleshooting();

    public static class Troubleshooting {
        /** a {@link TroubleshootingSetting.ActionMode} name */
        public String mode = TroubleshootingSetting.ActionMode.Off.name();
        /** the e-mail address or the HTTP path the logs go to */
        public String target = "";

        /**
         * valueOf throws IllegalArgumentException when mode is not exactly an ActionMode name; no
         * further settings are given.
         */
        public TroubleshootingSetting toTroubleshootingSetting() {
            return new TroubleshootingSetting(
                    new TroubleshootingSetting.Action(TroubleshootingSetting.ActionMode.valueOf(mode), target),
                    Collections.emptyList());
        }
    }
}
