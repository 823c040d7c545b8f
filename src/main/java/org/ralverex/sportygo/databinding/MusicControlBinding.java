/*
 * Binds the music_control layout to typed view references. inflate builds the view tree from the
 * layout and passes it to bind, which finds the five image buttons, the dialog LinearLayout and
 * the text view under the root. bind stores them, with the root, in final fields. A caller that
 * already inflated the same layout can call bind directly. The object keeps no other state, and
 * getRoot returns the same ScrollView that the view field holds.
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

public final class MusicControlBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageButton buttonPause;

  @NonNull
  public final ImageButton buttonResume;

  @NonNull
  public final ImageButton buttonUnknown;

  @NonNull
  public final ImageButton buttonVolumeDown;

  @NonNull
  public final ImageButton buttonVolumeUp;

  @NonNull
  public final LinearLayout dialog;

  @NonNull
  public final TextView text;

  @NonNull
  public final ScrollView view;

  private MusicControlBinding(@NonNull ScrollView rootView, @NonNull ImageButton buttonPause,
      @NonNull ImageButton buttonResume, @NonNull ImageButton buttonUnknown,
      @NonNull ImageButton buttonVolumeDown, @NonNull ImageButton buttonVolumeUp,
      @NonNull LinearLayout dialog, @NonNull TextView text, @NonNull ScrollView view) {
    this.rootView = rootView;
    this.buttonPause = buttonPause;
    this.buttonResume = buttonResume;
    this.buttonUnknown = buttonUnknown;
    this.buttonVolumeDown = buttonVolumeDown;
    this.buttonVolumeUp = buttonVolumeUp;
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
  public static MusicControlBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, so the root gets no layout parameters from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MusicControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so parent only supplies layout parameters for the
    // root. Attaching is done by hand below, so attachToParent may be true only when parent is
    // non-null.
    View root = inflater.inflate(R.layout.music_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MusicControlBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.button_pause;
      ImageButton buttonPause = ViewBindings.findChildViewById(rootView, id);
      if (buttonPause == null) {
        break missingId;
      }

      id = R.id.button_resume;
      ImageButton buttonResume = ViewBindings.findChildViewById(rootView, id);
      if (buttonResume == null) {
        break missingId;
      }

      id = R.id.button_unknown;
      ImageButton buttonUnknown = ViewBindings.findChildViewById(rootView, id);
      if (buttonUnknown == null) {
        break missingId;
      }

      id = R.id.button_volume_down;
      ImageButton buttonVolumeDown = ViewBindings.findChildViewById(rootView, id);
      if (buttonVolumeDown == null) {
        break missingId;
      }

      id = R.id.button_volume_up;
      ImageButton buttonVolumeUp = ViewBindings.findChildViewById(rootView, id);
      if (buttonVolumeUp == null) {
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

      // The cast comes only after every child check passes. A root that is not a ScrollView
      // therefore fails with ClassCastException rather than the missing-ID message. view and
      // rootView end up as the same object.
      ScrollView view = (ScrollView) rootView;

      return new MusicControlBinding((ScrollView) rootView, buttonPause, buttonResume, buttonUnknown,
          buttonVolumeDown, buttonVolumeUp, dialog, text, view);
    }
    // Reached only by a break, so id still holds the ID that was just tried. getResourceName turns
    // it into its full name; if the text lookup failed, for example, the name ends in id/text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
