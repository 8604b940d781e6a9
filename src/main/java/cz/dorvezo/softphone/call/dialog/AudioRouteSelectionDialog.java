/*
 * Builds the route list from the engine each time the adapter is requested. The array is kept so a
 * clicked position maps back to its route, and the current hardware route is marked active. Names
 * and icons come from two parallel switches that fold both Bluetooth routes together and give
 * every other route the receiver look. Picking a route sets it on the engine and closes the
 * dialog.
 */
package cz.dorvezo.softphone.call.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.View;
import android.widget.AdapterView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.softphone.call.adapter.CallActionItemAdapter;
import cz.dorvezo.theme.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user pick where the call's audio goes, among the routes available now.
 */
public class AudioRouteSelectionDialog extends CallActionDialogFragment {
    /**
     * Filled in getAdapter and indexed by the click position in onItemClick. This means getAdapter
     * must have run with the same array the list shows.
     */
    private AudioRoute[] mRoutes;

    @Override
    protected CallActionItemAdapter getAdapter() {
        mRoutes = Instance.Audio.getAvailableCallAudioRoutes();
        final List<SpannableString> names = new ArrayList<>();
        for (AudioRoute route : mRoutes)
            names.add(new SpannableString(getString(nameOf(route))));
        // indexOf gives -1 when the current route is not among the available ones. For example,
        // routes {Speaker, Headset} with a current route of Receiver give -1, which matches no
        // row.
        final int active = Arrays.asList(mRoutes).indexOf(Instance.Audio.getCurrentHardwareAudioRoute());
        return new RouteAdapter(requireContext(), names, active, mRoutes);
    }

    private static int nameOf(AudioRoute route) {
        switch (route) {
            case Speaker:
                return R.string.audio_route_speaker;
            case Headset:
                return R.string.audio_route_headset;
            case BluetoothSCO:
            case BluetoothA2DP:
                return R.string.audio_route_bluetooth;
            // Every route not named above gets the receiver label.
            default:
                return R.string.audio_route_receiver;
        }
    }

    @Override
    protected int getViewBgColor() {
        return AndroidUtil.getColor(R.color.call_screen_bg);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Instance.Audio.setCallAudioRoute(mRoutes[position]);
        dismiss();
    }

    private static class RouteAdapter extends CallActionItemAdapter {
        /**
         * The same array as the dialog's, so positions line up with the names list built in the
         * same order.
         */
        private final AudioRoute[] mRoutes;

        RouteAdapter(Context context, List<SpannableString> names, int active, AudioRoute[] routes) {
            super(context, names, active);
            mRoutes = routes;
        }

        @Override
        protected Drawable getItemDrawable(int position) {
            switch (mRoutes[position]) {
                case Speaker:
                    return Theme.getDrawable("@ic_volume_up_24dp");
                case Headset:
                    return Theme.getDrawable("@ic_route_headset");
                case BluetoothSCO:
                case BluetoothA2DP:
                    return Theme.getDrawable("@ic_route_bluetooth");
                default:
                    return Theme.getDrawable("@ic_route_receiver");
            }
        }
    }
}
