/*
 * Binds the activity_q_r layout, whose FrameLayout root holds an ImageView, a CameraX PreviewView
 * and the app's CameraControlView, to typed fields. bind uses the root itself as display and finds
 * the other three views by ID, throwing a NullPointerException with the resource name of the first
 * one missing.
 */
package jp.selvonex.ybc_app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.selvonex.ybc_app.R;
import jp.selvonex.ybc_app.ui.main.CameraControlView;

/**
 * A view binding class for the layout file R.layout.activity_q_r.
 */
public final class ActivityQRBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Same object as rootView: bind casts the root instead of looking up a child.
   */
  @NonNull
  public final FrameLayout display;

  @NonNull
  public final ImageView image;

  @NonNull
  public final PreviewView textureView;

  @NonNull
  public final CameraControlView wrapperView;

  private ActivityQRBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout display,
      @NonNull ImageView image, @NonNull PreviewView textureView,
      @NonNull CameraControlView wrapperView) {
    this.rootView = rootView;
    this.display = display;
    this.image = image;
    this.textureView = textureView;
    this.wrapperView = wrapperView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityQRBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQRBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the returned view is the layout root; the addView below
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_q_r, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQRBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be reported by name.
    int id;
    missingId: {
      // This cast comes before any lookup, so a root that is not a FrameLayout throws
      // ClassCastException before any ID is checked.
      FrameLayout display = (FrameLayout) rootView;

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.texture_view;
      PreviewView textureView = ViewBindings.findChildViewById(rootView, id);
      if (textureView == null) {
        break missingId;
      }

      id = R.id.wrapper_view;
      // The generic lookup casts to CameraControlView, so the view with this ID must be that class
      // or a subclass of it.
      CameraControlView wrapperView = ViewBindings.findChildViewById(rootView, id);
      if (wrapperView == null) {
        break missingId;
      }

      return new ActivityQRBinding((FrameLayout) rootView, display, image, textureView,
          wrapperView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
