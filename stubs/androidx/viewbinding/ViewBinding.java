// Stand-in for androidx.databinding:viewbinding (ViewBinding), which no registry serves: called members only.
package androidx.viewbinding;

import android.view.View;
import androidx.annotation.NonNull;

/** Stand-in for androidx.databinding:viewbinding, which the registry does not serve. */
public interface ViewBinding {
    @NonNull
    View getRoot();
}
