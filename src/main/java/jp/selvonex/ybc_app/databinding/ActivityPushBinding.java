/*
 * Binds the activity_push layout, whose ConstraintLayout root holds an ImageButton, a FrameLayout,
 * a platform Switch and a LinearLayout, to typed fields. bind looks the four views up in order; a
 * missing one makes it throw a NullPointerException with that ID's resource name, so a returned
 * binding never has a null field.
 */
package jp.selvonex.ybc_app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.selvonex.ybc_app.R;

/**
 * A view binding class for the layout file R.layout.activity_push.
 */
public final class ActivityPushBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton imageButton3;

  /**
   * Declared as a FrameLayout; bind casts whatever view carries this ID to that type.
   */
  @NonNull
  public final FrameLayout swipeRefreshLayout;

  @NonNull
  public final Switch switchButton;

  @NonNull
  public final LinearLayout view;

  private ActivityPushBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton imageButton3, @NonNull FrameLayout swipeRefreshLayout,
      @NonNull Switch switchButton, @NonNull LinearLayout view) {
    this.rootView = rootView;
    this.imageButton3 = imageButton3;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.switchButton = switchButton;
    this.view = view;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPushBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPushBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument stays false so the inflated root, not the parent, comes back for bind;
    // attaching happens by hand below and requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_push, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPushBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be reported by name.
    int id;
    missingId: {
      // Lookups run in a fixed order, so when several IDs are absent the error names the first
      // one, imageButton3.
      id = R.id.imageButton3;
      ImageButton imageButton3 = ViewBindings.findChildViewById(rootView, id);
      if (imageButton3 == null) {
        break missingId;
      }

      id = R.id.swipeRefreshLayout;
      FrameLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.switchButton;
      Switch switchButton = ViewBindings.findChildViewById(rootView, id);
      if (switchButton == null) {
        break missingId;
      }

      id = R.id.view;
      LinearLayout view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only after every lookup succeeds.
      return new ActivityPushBinding((ConstraintLayout) rootView, imageButton3, swipeRefreshLayout,
          switchButton, view);
    }
    // The labeled break lands here with id still set to the ID whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
