/*
 * Wraps an inflated permission form whose root is a ScrollView and exposes fifteen of its child
 * views as typed final fields: twelve PermissionView rows and three LinearLayout groups. Callers
 * get an instance from inflate, which builds the layout and passes the root to bind, or they call
 * bind directly on a root that is already inflated. bind looks up each child by id in a fixed
 * order and stops at the first one it cannot find, throwing with that id's resource name. A
 * binding object therefore exists only when every field is non-null.
 */
package cz.dorvezo.gui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.forms.widget.PermissionView;
import cz.dorvezo.gui.R;

public final class FormPermissionBinding implements ViewBinding {
  /**
   * Root of the inflated hierarchy, reachable from outside only through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final PermissionView alarm;

  @NonNull
  public final PermissionView batteryOptimization;

  @NonNull
  public final PermissionView bluetooth;

  @NonNull
  public final PermissionView camera;

  @NonNull
  public final PermissionView contacts;

  @NonNull
  public final PermissionView dnd;

  @NonNull
  public final PermissionView location;

  @NonNull
  public final PermissionView microphone;

  @NonNull
  public final PermissionView notification;

  /**
   * optionalGroup, recommendedGroup and requiredGroup are LinearLayout containers, and bind
   * requires each of them to be present just as it requires the permission rows.
   */
  @NonNull
  public final LinearLayout optionalGroup;

  @NonNull
  public final PermissionView phone;

  @NonNull
  public final LinearLayout recommendedGroup;

  @NonNull
  public final LinearLayout requiredGroup;

  @NonNull
  public final PermissionView storage;

  @NonNull
  public final PermissionView xiaomiAutostart;

  /**
   * Private so that instances come only from bind, after every view has been found.
   */
  private FormPermissionBinding(@NonNull ScrollView rootView, @NonNull PermissionView alarm,
      @NonNull PermissionView batteryOptimization, @NonNull PermissionView bluetooth,
      @NonNull PermissionView camera, @NonNull PermissionView contacts,
      @NonNull PermissionView dnd, @NonNull PermissionView location,
      @NonNull PermissionView microphone, @NonNull PermissionView notification,
      @NonNull LinearLayout optionalGroup, @NonNull PermissionView phone,
      @NonNull LinearLayout recommendedGroup, @NonNull LinearLayout requiredGroup,
      @NonNull PermissionView storage, @NonNull PermissionView xiaomiAutostart) {
    this.rootView = rootView;
    this.alarm = alarm;
    this.batteryOptimization = batteryOptimization;
    this.bluetooth = bluetooth;
    this.camera = camera;
    this.contacts = contacts;
    this.dnd = dnd;
    this.location = location;
    this.microphone = microphone;
    this.notification = notification;
    this.optionalGroup = optionalGroup;
    this.phone = phone;
    this.recommendedGroup = recommendedGroup;
    this.requiredGroup = requiredGroup;
    this.storage = storage;
    this.xiaomiAutostart = xiaomiAutostart;
  }

  /**
   * Returns the view that was passed to bind, typed as ScrollView so callers need no cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root gets no layout parameters from a container and is attached
   * nowhere; the caller must add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static FormPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FormPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false still lets parent supply layout parameters, and it makes
    // the inflater return the layout root rather than parent, which bind needs to find the child
    // ids.
    View root = inflater.inflate(R.layout.form_permission, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FormPermissionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id before the search, so breaking out of this labeled block leaves id
    // holding the first id not found; when several views are absent, only the earliest in this
    // order is reported.
    missingId: {
      id = R.id.alarm;
      PermissionView alarm = ViewBindings.findChildViewById(rootView, id);
      if (alarm == null) {
        break missingId;
      }

      id = R.id.battery_optimization;
      PermissionView batteryOptimization = ViewBindings.findChildViewById(rootView, id);
      if (batteryOptimization == null) {
        break missingId;
      }

      id = R.id.bluetooth;
      PermissionView bluetooth = ViewBindings.findChildViewById(rootView, id);
      if (bluetooth == null) {
        break missingId;
      }

      id = R.id.camera;
      PermissionView camera = ViewBindings.findChildViewById(rootView, id);
      if (camera == null) {
        break missingId;
      }

      id = R.id.contacts;
      PermissionView contacts = ViewBindings.findChildViewById(rootView, id);
      if (contacts == null) {
        break missingId;
      }

      id = R.id.dnd;
      PermissionView dnd = ViewBindings.findChildViewById(rootView, id);
      if (dnd == null) {
        break missingId;
      }

      id = R.id.location;
      PermissionView location = ViewBindings.findChildViewById(rootView, id);
      if (location == null) {
        break missingId;
      }

      id = R.id.microphone;
      PermissionView microphone = ViewBindings.findChildViewById(rootView, id);
      if (microphone == null) {
        break missingId;
      }

      id = R.id.notification;
      PermissionView notification = ViewBindings.findChildViewById(rootView, id);
      if (notification == null) {
        break missingId;
      }

      id = R.id.optional_group;
      LinearLayout optionalGroup = ViewBindings.findChildViewById(rootView, id);
      if (optionalGroup == null) {
        break missingId;
      }

      id = R.id.phone;
      PermissionView phone = ViewBindings.findChildViewById(rootView, id);
      if (phone == null) {
        break missingId;
      }

      id = R.id.recommended_group;
      LinearLayout recommendedGroup = ViewBindings.findChildViewById(rootView, id);
      if (recommendedGroup == null) {
        break missingId;
      }

      id = R.id.required_group;
      LinearLayout requiredGroup = ViewBindings.findChildViewById(rootView, id);
      if (requiredGroup == null) {
        break missingId;
      }

      id = R.id.storage;
      PermissionView storage = ViewBindings.findChildViewById(rootView, id);
      if (storage == null) {
        break missingId;
      }

      id = R.id.xiaomi_autostart;
      PermissionView xiaomiAutostart = ViewBindings.findChildViewById(rootView, id);
      if (xiaomiAutostart == null) {
        break missingId;
      }

      // Reached only after all fifteen lookups succeed; the cast throws ClassCastException if the
      // root is not a ScrollView.
      return new FormPermissionBinding((ScrollView) rootView, alarm, batteryOptimization, bluetooth,
          camera, contacts, dnd, location, microphone, notification, optionalGroup, phone,
          recommendedGroup, requiredGroup, storage, xiaomiAutostart);
    }
    // Turns the integer id into its resource name so the exception message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
