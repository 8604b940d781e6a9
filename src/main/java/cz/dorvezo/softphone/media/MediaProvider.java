package cz.dorvezo.softphone.media;

import androidx.fragment.app.FragmentActivity;

/**
 * A fragment that provides media to its activity, a {@link MediaProviderInterface}.
 */
public interface MediaProvider {
    /**
     * Its signature matches Fragment.getActivity, so a fragment implementing this interface needs
     * no code of its own for it.
     */
    FragmentActivity getActivity();

    /**
     * The cast fails with a ClassCastException when the activity does not implement
     * MediaProviderInterface, and yields null while no activity is attached.
     */
    default MediaProviderInterface getInterface() {
        return (MediaProviderInterface) getActivity();
    }
}
