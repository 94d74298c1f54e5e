/*
 * Binds the activity_read_qr layout, a FrameLayout root holding a LinearLayout, a CameraX
 * PreviewView and the app's CameraControlView, to typed fields. bind finds those three children by
 * ID, uses the root itself as display, and builds the binding only when every lookup returns a
 * view; otherwise it throws a NullPointerException naming the missing ID.
 */
package jp.selvonex.ybc_app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.selvonex.ybc_app.R;
import jp.selvonex.ybc_app.ui.main.CameraControlView;

/**
 * A view binding class for the layout file R.layout.activity_read_qr.
 */
public final class ActivityReadQrBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout buttonList;

  /**
   * Points to the root view, the same object getRoot returns.
   */
  @NonNull
  public final FrameLayout display;

  @NonNull
  public final PreviewView textureView;

  @NonNull
  public final CameraControlView wrapperView;

  private ActivityReadQrBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout buttonList, @NonNull FrameLayout display,
      @NonNull PreviewView textureView, @NonNull CameraControlView wrapperView) {
    this.rootView = rootView;
    this.buttonList = buttonList;
    this.display = display;
    this.textureView = textureView;
    this.wrapperView = wrapperView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReadQrBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReadQrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflated root as the return value for bind; addView attaches it
    // afterwards only when asked, and then parent must be non-null.
    View root = inflater.inflate(R.layout.activity_read_qr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReadQrBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.buttonList;
      LinearLayout buttonList = ViewBindings.findChildViewById(rootView, id);
      if (buttonList == null) {
        break missingId;
      }

      // Cast after the buttonList lookup, so a missing buttonList is reported before a wrong root
      // type raises ClassCastException.
      FrameLayout display = (FrameLayout) rootView;

      id = R.id.texture_view;
      PreviewView textureView = ViewBindings.findChildViewById(rootView, id);
      if (textureView == null) {
        break missingId;
      }

      id = R.id.wrapper_view;
      CameraControlView wrapperView = ViewBindings.findChildViewById(rootView, id);
      if (wrapperView == null) {
        break missingId;
      }

      return new ActivityReadQrBinding((FrameLayout) rootView, buttonList, display, textureView,
          wrapperView);
    }
    // id names the lookup that failed; for example a layout without wrapper_view reaches here with
    // id set to R.id.wrapper_view after the other two lookups passed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
