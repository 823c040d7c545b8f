/*
 * Holds typed references into the user_dialog layout under a ScrollView root: the cancel, dismiss
 * and third image buttons, an icon, a text view and the dialog LinearLayout. inflate builds the
 * tree from the layout and passes it to bind. bind looks up every child and throws if one is
 * missing; otherwise it returns a binding whose fields never change.
 */
package org.ralverex.sportygo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.ralverex.sportygo.R;

public final class UserDialogBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageButton cancel;

  @NonNull
  public final LinearLayout dialog;

  @NonNull
  public final ImageButton dismiss;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView text;

  @NonNull
  public final ImageButton third;

  @NonNull
  public final ScrollView view;

  private UserDialogBinding(@NonNull ScrollView rootView, @NonNull ImageButton cancel,
      @NonNull LinearLayout dialog, @NonNull ImageButton dismiss, @NonNull ImageView icon,
      @NonNull TextView text, @NonNull ImageButton third, @NonNull ScrollView view) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.dialog = dialog;
    this.dismiss = dismiss;
    this.icon = icon;
    this.text = text;
    this.third = third;
    this.view = view;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static UserDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UserDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is passed as false here and done by hand afterward, so calling with attachToParent
    // true and a null parent fails at addView.
    View root = inflater.inflate(R.layout.user_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UserDialogBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by its ID.
    int id;
    missingId: {
      // Checks run in this fixed order and stop at the first gap, so if both icon and third were
      // absent, only icon would be named in the error.
      id = R.id.cancel;
      ImageButton cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.dialog;
      LinearLayout dialog = ViewBindings.findChildViewById(rootView, id);
      if (dialog == null) {
        break missingId;
      }

      id = R.id.dismiss;
      ImageButton dismiss = ViewBindings.findChildViewById(rootView, id);
      if (dismiss == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.third;
      ImageButton third = ViewBindings.findChildViewById(rootView, id);
      if (third == null) {
        break missingId;
      }

      // rootView must itself be a ScrollView. The cast is reached only after all six children are
      // found, and the same object fills both rootView and view.
      ScrollView view = (ScrollView) rootView;

      return new UserDialogBinding((ScrollView) rootView, cancel, dialog, dismiss, icon, text,
          third, view);
    }
    // id here is the last ID assigned before the break, which is the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
