/*
 * Binds the workout_selection layout: a ScrollView root holding thirteen image buttons, from
 * buttonAlpineSki to buttonWalking including buttonUnknown, plus a dialog LinearLayout and a text
 * view. inflate creates the view tree from the layout and then calls bind. bind can also be used
 * directly on a tree already inflated from the same layout. bind resolves every child in a fixed
 * order, and the resulting object exposes those views only through final fields, with getRoot and
 * view both giving the root.
 */
package org.ralverex.sportygo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.ralverex.sportygo.R;

public final class WorkoutSelectionBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageButton buttonAlpineSki;

  @NonNull
  public final ImageButton buttonCycling;

  @NonNull
  public final ImageButton buttonHiking;

  @NonNull
  public final ImageButton buttonIndoor;

  @NonNull
  public final ImageButton buttonNordicSki;

  @NonNull
  public final ImageButton buttonRowing;

  @NonNull
  public final ImageButton buttonRunning;

  @NonNull
  public final ImageButton buttonSnowboard;

  @NonNull
  public final ImageButton buttonSpinbike;

  @NonNull
  public final ImageButton buttonSwimming;

  @NonNull
  public final ImageButton buttonTreadmill;

  @NonNull
  public final ImageButton buttonUnknown;

  @NonNull
  public final ImageButton buttonWalking;

  @NonNull
  public final LinearLayout dialog;

  @NonNull
  public final TextView text;

  @NonNull
  public final ScrollView view;

  /**
   * The constructor is private, so instances come only from bind, which passes it only after every
   * lookup has returned a non-null view.
   */
  private WorkoutSelectionBinding(@NonNull ScrollView rootView,
      @NonNull ImageButton buttonAlpineSki, @NonNull ImageButton buttonCycling,
      @NonNull ImageButton buttonHiking, @NonNull ImageButton buttonIndoor,
      @NonNull ImageButton buttonNordicSki, @NonNull ImageButton buttonRowing,
      @NonNull ImageButton buttonRunning, @NonNull ImageButton buttonSnowboard,
      @NonNull ImageButton buttonSpinbike, @NonNull ImageButton buttonSwimming,
      @NonNull ImageButton buttonTreadmill, @NonNull ImageButton buttonUnknown,
      @NonNull ImageButton buttonWalking, @NonNull LinearLayout dialog, @NonNull TextView text,
      @NonNull ScrollView view) {
    this.rootView = rootView;
    this.buttonAlpineSki = buttonAlpineSki;
    this.buttonCycling = buttonCycling;
    this.buttonHiking = buttonHiking;
    this.buttonIndoor = buttonIndoor;
    this.buttonNordicSki = buttonNordicSki;
    this.buttonRowing = buttonRowing;
    this.buttonRunning = buttonRunning;
    this.buttonSnowboard = buttonSnowboard;
    this.buttonSpinbike = buttonSpinbike;
    this.buttonSwimming = buttonSwimming;
    this.buttonTreadmill = buttonTreadmill;
    this.buttonUnknown = buttonUnknown;
    this.buttonWalking = buttonWalking;
    this.dialog = dialog;
    this.text = text;
    this.view = view;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static WorkoutSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and attachToParent false; to show the view, the caller must
    // add getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WorkoutSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false, leaving the attach step to the explicit addView below.
    // When parent is given, the inflater uses it to create layout parameters for the root. A true
    // flag with a null parent throws at addView.
    View root = inflater.inflate(R.layout.workout_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WorkoutSelectionBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its ID.
    int id;
    missingId: {
      // The buttons are looked up in alphabetical order of their ID names, then dialog and text.
      // Because the block exits at the first null, a layout lacking both button_rowing and text
      // reports only button_rowing.
      id = R.id.button_alpine_ski;
      ImageButton buttonAlpineSki = ViewBindings.findChildViewById(rootView, id);
      if (buttonAlpineSki == null) {
        break missingId;
      }

      id = R.id.button_cycling;
      ImageButton buttonCycling = ViewBindings.findChildViewById(rootView, id);
      if (buttonCycling == null) {
        break missingId;
      }

      id = R.id.button_hiking;
      ImageButton buttonHiking = ViewBindings.findChildViewById(rootView, id);
      if (buttonHiking == null) {
        break missingId;
      }

      id = R.id.button_indoor;
      ImageButton buttonIndoor = ViewBindings.findChildViewById(rootView, id);
      if (buttonIndoor == null) {
        break missingId;
      }

      id = R.id.button_nordic_ski;
      ImageButton buttonNordicSki = ViewBindings.findChildViewById(rootView, id);
      if (buttonNordicSki == null) {
        break missingId;
      }

      id = R.id.button_rowing;
      ImageButton buttonRowing = ViewBindings.findChildViewById(rootView, id);
      if (buttonRowing == null) {
        break missingId;
      }

      id = R.id.button_running;
      ImageButton buttonRunning = ViewBindings.findChildViewById(rootView, id);
      if (buttonRunning == null) {
        break missingId;
      }

      id = R.id.button_snowboard;
      ImageButton buttonSnowboard = ViewBindings.findChildViewById(rootView, id);
      if (buttonSnowboard == null) {
        break missingId;
      }

      id = R.id.button_spinbike;
      ImageButton buttonSpinbike = ViewBindings.findChildViewById(rootView, id);
      if (buttonSpinbike == null) {
        break missingId;
      }

      id = R.id.button_swimming;
      ImageButton buttonSwimming = ViewBindings.findChildViewById(rootView, id);
      if (buttonSwimming == null) {
        break missingId;
      }

      id = R.id.button_treadmill;
      ImageButton buttonTreadmill = ViewBindings.findChildViewById(rootView, id);
      if (buttonTreadmill == null) {
        break missingId;
      }

      id = R.id.button_unknown;
      ImageButton buttonUnknown = ViewBindings.findChildViewById(rootView, id);
      if (buttonUnknown == null) {
        break missingId;
      }

      id = R.id.button_walking;
      ImageButton buttonWalking = ViewBindings.findChildViewById(rootView, id);
      if (buttonWalking == null) {
        break missingId;
      }

      id = R.id.dialog;
      LinearLayout dialog = ViewBindings.findChildViewById(rootView, id);
      if (dialog == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // The cast happens after all fifteen lookups, so a root of another type passes the ID checks
      // and then fails with ClassCastException.
      ScrollView view = (ScrollView) rootView;

      // Passing the cast root twice makes rootView and view the same ScrollView object.
      return new WorkoutSelectionBinding((ScrollView) rootView, buttonAlpineSki, buttonCycling,
          buttonHiking, buttonIndoor, buttonNordicSki, buttonRowing, buttonRunning, buttonSnowboard,
          buttonSpinbike, buttonSwimming, buttonTreadmill, buttonUnknown, buttonWalking, dialog,
          text, view);
    }
    // Reached only via break missingId, when id holds the failing lookup's ID. getResourceName
    // expands that ID into a full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException carrying that name. A layout edit that
    // drops or renames any of these IDs therefore fails here when bind runs.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
