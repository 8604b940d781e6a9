/*
 * Binds the chime_recording_item layout: three text views, two image views, a download text view
 * and a material LinearProgressIndicator, all under a LinearLayout root. inflate creates the tree
 * and delegates to bind, which checks the seven ids one after another. It either returns an object
 * holding every view or throws, naming the first one that is absent. Every public field is final
 * and non-null once construction succeeds, so callers can use them without checks.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import cz.dorvezo.gui.softphone.R;

public final class ChimeRecordingItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mainTextView;

  @NonNull
  public final TextView secondaryTextView;

  @NonNull
  public final TextView expiryDateView;

  @NonNull
  public final ImageView playRecordingView;

  @NonNull
  public final ImageView downloadRecordingView;

  @NonNull
  public final TextView downloadView;

  @NonNull
  public final LinearProgressIndicator downloadProgress;

  private ChimeRecordingItemBinding(@NonNull LinearLayout rootView, @NonNull TextView mainTextView, @NonNull TextView secondaryTextView, @NonNull TextView expiryDateView, @NonNull ImageView playRecordingView, @NonNull ImageView downloadRecordingView, @NonNull TextView downloadView, @NonNull LinearProgressIndicator downloadProgress) {
    this.rootView = rootView;
    this.mainTextView = mainTextView;
    this.secondaryTextView = secondaryTextView;
    this.expiryDateView = expiryDateView;
    this.playRecordingView = playRecordingView;
    this.downloadRecordingView = downloadRecordingView;
    this.downloadView = downloadView;
    this.downloadProgress = downloadProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChimeRecordingItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater builds no layout params for the root, so its layout attributes
    // have no effect until the caller adds it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChimeRecordingItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.chime_recording_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChimeRecordingItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in the order listed and the first miss ends the search, so later views are
      // never looked up and only one id is reported even if several are absent.
      id = R.id.main_text_view;
      TextView mainTextView = ViewBindings.findChildViewById(rootView, id);
      if (mainTextView == null) {
        break missingId;
      }

      id = R.id.secondary_text_view;
      TextView secondaryTextView = ViewBindings.findChildViewById(rootView, id);
      if (secondaryTextView == null) {
        break missingId;
      }

      id = R.id.expiry_date_view;
      TextView expiryDateView = ViewBindings.findChildViewById(rootView, id);
      if (expiryDateView == null) {
        break missingId;
      }

      id = R.id.play_recording_view;
      ImageView playRecordingView = ViewBindings.findChildViewById(rootView, id);
      if (playRecordingView == null) {
        break missingId;
      }

      id = R.id.download_recording_view;
      ImageView downloadRecordingView = ViewBindings.findChildViewById(rootView, id);
      if (downloadRecordingView == null) {
        break missingId;
      }

      id = R.id.download_view;
      TextView downloadView = ViewBindings.findChildViewById(rootView, id);
      if (downloadView == null) {
        break missingId;
      }

      id = R.id.download_progress;
      // The generic lookup takes its target type from the variable, so a view with this id but a
      // different class fails here with ClassCastException, not with the missing-id error.
      LinearProgressIndicator downloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgress == null) {
        break missingId;
      }

      // Reached only when all seven lookups returned views; the root is cast last, so a wrong root
      // type shows up as ClassCastException only after every child was found.
      return new ChimeRecordingItemBinding((LinearLayout) rootView, mainTextView, secondaryTextView, expiryDateView, playRecordingView, downloadRecordingView, downloadView, downloadProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
