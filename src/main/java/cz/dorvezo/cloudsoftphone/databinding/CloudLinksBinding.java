/*
 * View binding for the cloud_links layout. inflate builds the view tree without attaching it, adds
 * it to the parent if asked, and then hands the root to bind. bind looks up every required child
 * by id and fails with a NullPointerException naming the first id it could not find. The root must
 * be a LinearLayout, and it is exposed both through getRoot and as links.
 */
package cz.dorvezo.cloudsoftphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.cloudsoftphone.R;

public final class CloudLinksBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView link1;

  @NonNull
  public final TextView link2;

  @NonNull
  public final TextView linkPrivacyPolicy;

  @NonNull
  public final LinearLayout links;

  private CloudLinksBinding(@NonNull LinearLayout rootView, @NonNull TextView link1,
      @NonNull TextView link2, @NonNull TextView linkPrivacyPolicy,
      @NonNull LinearLayout links) {
    this.rootView = rootView;
    this.link1 = link1;
    this.link2 = link2;
    this.linkPrivacyPolicy = linkPrivacyPolicy;
    this.links = links;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CloudLinksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CloudLinksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params for it, but attaching is left
    // to the step below. When attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.cloud_links, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CloudLinksBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup first stores its id in id, so breaking out of this block leaves id naming the
    // missing view for the exception below.
    missingId: {
      id = R.id.link1;
      TextView link1 = ViewBindings.findChildViewById(rootView, id);
      if (link1 == null) {
        break missingId;
      }

      id = R.id.link2;
      TextView link2 = ViewBindings.findChildViewById(rootView, id);
      if (link2 == null) {
        break missingId;
      }

      id = R.id.link_privacy_policy;
      TextView linkPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (linkPrivacyPolicy == null) {
        break missingId;
      }

      // The root itself serves as links, and the cast throws ClassCastException if the layout root
      // is not a LinearLayout.
      LinearLayout links = (LinearLayout) rootView;

      return new CloudLinksBinding((LinearLayout) rootView, link1, link2, linkPrivacyPolicy,
          links);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
