/*
 * Binds the signal-strength indicator layout, which is inflated straight into a caller-supplied
 * parent rather than into a detached root. The parent then acts as the binding's root, and bind
 * searches it for thirteen views: the indicator and paused-video containers, the icons, five Space
 * views and three strength bars. A missing view produces an exception naming the first id not
 * found. Because the parent is the root, getRoot returns the caller's own ViewGroup, not a new
 * view.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

public final class ChimeSignalStrengthViewLayoutBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final FrameLayout indicatorsLayout;

  @NonNull
  public final ImageView noVideoIconView;

  @NonNull
  public final ConstraintLayout pausedVideoLayout;

  @NonNull
  public final ConstraintLayout signalBarsLayout;

  @NonNull
  public final ImageView signalIconView;

  @NonNull
  public final Space space0;

  @NonNull
  public final Space space1;

  @NonNull
  public final Space space2;

  @NonNull
  public final Space space3;

  @NonNull
  public final Space space4;

  @NonNull
  public final ImageView strengthBar1;

  @NonNull
  public final ImageView strengthBar2;

  @NonNull
  public final ImageView strengthBar3;

  /**
   * Only bind calls this, after every lookup succeeded, so none of the thirteen public fields is
   * ever null.
   */
  private ChimeSignalStrengthViewLayoutBinding(@NonNull View rootView,
      @NonNull FrameLayout indicatorsLayout, @NonNull ImageView noVideoIconView,
      @NonNull ConstraintLayout pausedVideoLayout, @NonNull ConstraintLayout signalBarsLayout,
      @NonNull ImageView signalIconView, @NonNull Space space0, @NonNull Space space1,
      @NonNull Space space2, @NonNull Space space3, @NonNull Space space4,
      @NonNull ImageView strengthBar1, @NonNull ImageView strengthBar2,
      @NonNull ImageView strengthBar3) {
    this.rootView = rootView;
    this.indicatorsLayout = indicatorsLayout;
    this.noVideoIconView = noVideoIconView;
    this.pausedVideoLayout = pausedVideoLayout;
    this.signalBarsLayout = signalBarsLayout;
    this.signalIconView = signalIconView;
    this.space0 = space0;
    this.space1 = space1;
    this.space2 = space2;
    this.space3 = space3;
    this.space4 = space4;
    this.strengthBar1 = strengthBar1;
    this.strengthBar2 = strengthBar2;
    this.strengthBar3 = strengthBar3;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * There is no variant without a parent, since the layout's content must be inserted into an
   * existing ViewGroup.
   */
  @NonNull
  public static ChimeSignalStrengthViewLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The @NonNull annotation is not checked at runtime, so this explicit test makes a null parent
    // fail at once with the name "parent" instead of failing later inside inflation.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated content to parent because parent is non-null,
    // so nothing needs adding afterwards.
    inflater.inflate(R.layout.chime_signal_strength_view_layout, parent);
    // Binding the parent means the id lookups search the parent, so any other views the parent
    // already holds are searched too.
    return bind(parent);
  }

  @NonNull
  public static ChimeSignalStrengthViewLayoutBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block, leaving its id for the error message.
    int id;
    // Thirteen lookups run in this order; for example, if indicators_layout through space2 exist
    // but space3 is missing, the block exits with id set to R.id.space3 and space4 and the bars
    // are never searched.
    missingId: {
      id = R.id.indicators_layout;
      FrameLayout indicatorsLayout = ViewBindings.findChildViewById(rootView, id);
      if (indicatorsLayout == null) {
        break missingId;
      }

      id = R.id.no_video_icon_view;
      ImageView noVideoIconView = ViewBindings.findChildViewById(rootView, id);
      if (noVideoIconView == null) {
        break missingId;
      }

      id = R.id.paused_video_layout;
      ConstraintLayout pausedVideoLayout = ViewBindings.findChildViewById(rootView, id);
      if (pausedVideoLayout == null) {
        break missingId;
      }

      id = R.id.signal_bars_layout;
      ConstraintLayout signalBarsLayout = ViewBindings.findChildViewById(rootView, id);
      if (signalBarsLayout == null) {
        break missingId;
      }

      id = R.id.signal_icon_view;
      ImageView signalIconView = ViewBindings.findChildViewById(rootView, id);
      if (signalIconView == null) {
        break missingId;
      }

      id = R.id.space0;
      Space space0 = ViewBindings.findChildViewById(rootView, id);
      if (space0 == null) {
        break missingId;
      }

      id = R.id.space1;
      Space space1 = ViewBindings.findChildViewById(rootView, id);
      if (space1 == null) {
        break missingId;
      }

      id = R.id.space2;
      Space space2 = ViewBindings.findChildViewById(rootView, id);
      if (space2 == null) {
        break missingId;
      }

      id = R.id.space3;
      Space space3 = ViewBindings.findChildViewById(rootView, id);
      if (space3 == null) {
        break missingId;
      }

      id = R.id.space4;
      Space space4 = ViewBindings.findChildViewById(rootView, id);
      if (space4 == null) {
        break missingId;
      }

      id = R.id.strength_bar_1;
      ImageView strengthBar1 = ViewBindings.findChildViewById(rootView, id);
      if (strengthBar1 == null) {
        break missingId;
      }

      id = R.id.strength_bar_2;
      ImageView strengthBar2 = ViewBindings.findChildViewById(rootView, id);
      if (strengthBar2 == null) {
        break missingId;
      }

      id = R.id.strength_bar_3;
      ImageView strengthBar3 = ViewBindings.findChildViewById(rootView, id);
      if (strengthBar3 == null) {
        break missingId;
      }

      // rootView is passed without a cast, which keeps this working for whatever ViewGroup the
      // caller inflated into.
      return new ChimeSignalStrengthViewLayoutBinding(rootView, indicatorsLayout, noVideoIconView,
          pausedVideoLayout, signalBarsLayout, signalIconView, space0, space1, space2, space3,
          space4, strengthBar1, strengthBar2, strengthBar3);
    }
    // The message carries the full resource name, such as one ending in "id/space3" for the case
    // above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
