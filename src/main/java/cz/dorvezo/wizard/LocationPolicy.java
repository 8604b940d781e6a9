/*
 * Works out the effective location policy from the general and registration policy settings in
 * GuiContext, and picks the text that explains why location permission is requested.
 * getLocationPolicy merges the two settings by checking REQUIRED, then OPTIONAL, then
 * OPTIONAL_WITH_WAIT, so whichever setting names the earlier constant wins.
 * getLocationPermissionDescription tries custom text first, then the registration policy, then the
 * general policy, then the rewriter flag, then a default string. requiredLocation combines the
 * merged policy with the same rewriter flag.
 */
package cz.dorvezo.wizard;

import android.text.TextUtils;

import androidx.annotation.StringDef;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface LocationPolicy {
    /**
     * SOURCE retention means the annotation only lets lint check that annotated strings are one of
     * the four constants; nothing is enforced at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({REQUIRED, OPTIONAL, OPTIONAL_WITH_WAIT, NONE})
    @interface Policy {
    }

    String REQUIRED = "required";
    String OPTIONAL = "optional";
    String OPTIONAL_WITH_WAIT = "optionalWithWait";
    String NONE = "none";

    static @Policy String getLocationPolicy() {
        @Policy String locationPolicy = GuiContext.instance().locationPolicy.get();
        @Policy String regLocationPolicy = GuiContext.instance().regLocationPolicy.get();
        // Example: locationPolicy "optional" and regLocationPolicy "required" give REQUIRED,
        // because REQUIRED is tested first.
        if (REQUIRED.equals(locationPolicy) || REQUIRED.equals(regLocationPolicy)) {
            return REQUIRED;
        }
        if (OPTIONAL.equals(locationPolicy) || OPTIONAL.equals(regLocationPolicy)) {
            return OPTIONAL;
        }
        if (OPTIONAL_WITH_WAIT.equals(locationPolicy) || OPTIONAL_WITH_WAIT.equals(regLocationPolicy)) {
            return OPTIONAL_WITH_WAIT;
        }
        // Any value outside the four constants on both sides also ends here.
        return NONE;
    }

    static String getLocationPermissionDescription() {

        // A non-empty custom text overrides every policy-derived message.
        if (!TextUtils.isEmpty(GuiContext.instance().locationPermissionText.get())) {
            return GuiContext.instance().locationPermissionText.get();
        }

        @Policy String regLocationPolicy = GuiContext.instance().regLocationPolicy.get();

        // If regLocationPolicy is not set don't use it
        if (!regLocationPolicy.equals(LocationPolicy.NONE)) {
            // The registration policy is consulted before the general one. A value matching no
            // case falls out of the switch into the next stage.
            switch (regLocationPolicy) {
                case LocationPolicy.OPTIONAL:
                case LocationPolicy.OPTIONAL_WITH_WAIT:
                    return AndroidUtil.getResources().getString(R.string.grant_location_permission_reg_policy_optional);
                case LocationPolicy.REQUIRED:
                    return AndroidUtil.getResources().getString(R.string.grant_location_permission_reg_policy_required);
            }
        }

        @Policy String locationPolicy = GuiContext.instance().locationPolicy.get();

        // If locationPolicy is not set don't use it
        if (!locationPolicy.equals(LocationPolicy.NONE)) {
            switch (locationPolicy) {
                case LocationPolicy.OPTIONAL:
                case LocationPolicy.OPTIONAL_WITH_WAIT:
                    return AndroidUtil.getResources().getString(R.string.grant_location_permission_policy_optional);
                case LocationPolicy.REQUIRED:
                    return AndroidUtil.getResources().getString(R.string.grant_location_permission_policy_required);
            }
        }

        // Reached only when neither policy produced a message.
        if (GuiContext.instance().rewriterRequiresLocation()) {
            return AndroidUtil.getResources().getString(R.string.grant_location_permission_rewriter_requires);
        }

        return AndroidUtil.getResources().getString(R.string.grant_location_permission_default_text);
    }

    static boolean requiredLocation() {
        // True when the merged policy is anything but NONE, or when the rewriter needs location
        // even though both policies are NONE.
        return !getLocationPolicy().equals(LocationPolicy.NONE) || GuiContext.instance().rewriterRequiresLocation();
    }

}
