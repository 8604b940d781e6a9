/*
 * Wizard step that asks for the location permission. It is offered only when LocationPolicy says
 * location is required and the inherited permission check agrees; the description text also comes
 * from LocationPolicy. A second static helper checks the raw policy string instead.
 */
package cz.dorvezo.wizard.fragment;

import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.wizard.LocationPolicy;

public class LocationPermissionFragment extends PermissionFragment {

    public LocationPermissionFragment() {
        super(Permissions.LOCATION, AndroidUtil.getResources().getString(R.string.form_permissions_location));
        Bundle args = new Bundle();
        args.putInt("title", R.string.location_permission);
        args.putString("text", LocationPolicy.getLocationPermissionDescription());
        args.putInt("image", R.drawable.form_permissions_location);
        setArguments(args);
    }

    @Override
    public boolean shouldBeShown() {
        return shouldAskForLocationPermission() && super.shouldBeShown();
    }

    public static boolean shouldAskForLocationPermission() {
        return LocationPolicy.requiredLocation();
    }

    public static boolean checkIfLocationPolicyRequired() {
        String locationPolicy = LocationPolicy.getLocationPolicy();
        // Only the exact, case-sensitive string "required" gives true; any other policy value
        // gives false.
        return locationPolicy.equals("required");
    }

    @Override
    public String getHiveID() {
        return "location_permission";
    }
}
