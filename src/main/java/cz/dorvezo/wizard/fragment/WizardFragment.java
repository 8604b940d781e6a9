package cz.dorvezo.wizard.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.gui.R;

/**
 * A page of the welcome wizard. Unless the page makes its own view, it shows the title (a string
 * resource), text and image (a drawable resource) of its arguments "title", "text" and "image".
 */
public abstract class WizardFragment extends Fragment {

    /**
     * The wizard that shows the page.
     */
    public interface Listener {
        /**
         * Explains why the page needs what the user refused ({@code text} names it); when it is
         * {@code prohibited}, only the app's settings can grant it now.
         */
        void showClarificationDialog(WizardFragment sender, String text, boolean prohibited);

        /**
         * @return whether the button was enabled
         */
        boolean setNextButtonEnabled(boolean enabled);

        /**
         * The page is done: the wizard moves on.
         */
        void onFragmentFlowFinished(WizardFragment sender);

        /**
         * @return whether permissions are asked through the SDK rather than by the page
         */
        boolean shouldAskPermissionFromSdk();
    }

    /**
     * The wizard sets the listener, and it is null until then. PermissionFragment drops grant
     * results while it is null.
     */
    private Listener mListener;
    private boolean mSelected;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here because the fragment manager adds it itself.
        final View view = inflater.inflate(R.layout.wizard_fragment, container, false);
        final Bundle args = getArguments();
        if (args != null) {
            final TextView title = view.findViewById(R.id.wizard_title);
            final ImageView image = view.findViewById(R.id.wizard_image);
            // A value of 0 means the argument is missing (getInt's default), and the layout's own
            // title or image stays. The text is always set, so a missing "text" leaves it empty.
            if (args.getInt("title") != 0) {
                title.setText(args.getInt("title"));
            }
            ((TextView) view.findViewById(R.id.wizard_text)).setText(args.getString("text"));
            if (args.getInt("image") != 0) {
                image.setImageResource(args.getInt("image"));
            }
        }
        return view;
    }

    /**
     * @return whether the page has anything to ask; a page that hasn't is skipped
     */
    public boolean shouldBeShown() {
        // By default every page is shown.
        return true;
    }

    /**
     * The user pressed Next.
     *
     * @return whether the wizard moves on now
     */
    public boolean onAgree() {
        // By default the wizard moves on at once. A page that must wait returns false and later
        // calls onFragmentFlowFinished.
        return true;
    }

    public String getNextButtonText() {
        return AndroidUtil.getResources().getString(R.string.next);
    }

    /**
     * @return the page's id, kept across the wizard's recreation
     */
    public abstract String getHiveID();

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public Listener getListener() {
        return mListener;
    }

    public void onSelected() {
        // Only the wizard's calls to onSelected and onDeselected change whether this page is the
        // current one.
        mSelected = true;
    }

    public void onDeselected() {
        mSelected = false;
    }

    public boolean isSelected() {
        return mSelected;
    }
}
