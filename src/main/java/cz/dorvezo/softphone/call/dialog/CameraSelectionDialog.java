/*
 * Offers the device's front and rear cameras, in that order, followed by an entry that stops the
 * video. init must run before the view is built, because getAdapter reads the positions that init
 * fills. Labels and icons are chosen per position, and a click reports the chosen position to the
 * listener and closes the dialog.
 */
package cz.dorvezo.softphone.call.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.View;
import android.widget.AdapterView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.CameraInfo;
import cz.dorvezo.softphone.call.adapter.CallActionItemAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lets the user pick the camera the call sends video from, or stop the video.
 */
public class CameraSelectionDialog extends CallActionDialogFragment {
    private final List<CameraInfo.Position> mPositions = new ArrayList<>();
    private CallDialogManager.CameraDialogListener mListener;

    /**
     * @param positions the cameras the device has
     */
    public void init(Set<CameraInfo.Position> positions, CallDialogManager.CameraDialogListener listener) {
        // Cleared first so that calling init again does not pile up entries.
        mPositions.clear();
        // Walking a fixed array gives the order front then back, whatever order the set iterates
        // in. Any other position in the set is left out.
        for (CameraInfo.Position position : new CameraInfo.Position[]{CameraInfo.Position.Front, CameraInfo.Position.Back})
            if (positions.contains(position))
                mPositions.add(position);
        // Unknown is appended last and stands for the stop-video entry. For example, positions
        // {Back} give [Back, Unknown].
        mPositions.add(CameraInfo.Position.Unknown);
        mListener = listener;
    }

    @Override
    protected CallActionItemAdapter getAdapter() {
        final List<SpannableString> names = new ArrayList<>();
        for (CameraInfo.Position position : mPositions)
            names.add(new SpannableString(getString(position == CameraInfo.Position.Front ? R.string.front_camera
                    : position == CameraInfo.Position.Back ? R.string.rear_camera : R.string.stop_video)));
        return new CameraAdapter(requireContext(), names, mPositions);
    }

    @Override
    protected int getViewBgColor() {
        return AndroidUtil.getColor(R.color.call_screen_bg);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no listener set, a click only closes the dialog.
        if (mListener != null)
            mListener.onCameraSwitchClicked(mPositions.get(position));
        dismiss();
    }

    private static class CameraAdapter extends CallActionItemAdapter {
        private final List<CameraInfo.Position> mPositions;

        CameraAdapter(Context context, List<SpannableString> names, List<CameraInfo.Position> positions) {
            // -1 is passed as the active index, which matches no row, so no camera is marked.
            super(context, names, -1);
            mPositions = positions;
        }

        @Override
        protected Drawable getItemDrawable(int position) {
            // Shares the dialog's list, so positions match the order of the names.
            switch (mPositions.get(position)) {
                case Front:
                    return AndroidUtil.getDrawable(R.drawable.ic_camera_front_24dp);
                case Back:
                    return AndroidUtil.getDrawable(R.drawable.ic_camera_rear_24dp);
                default:
                    return AndroidUtil.getDrawable(R.drawable.ic_videocam_off_24dp);
            }
        }
    }
}
