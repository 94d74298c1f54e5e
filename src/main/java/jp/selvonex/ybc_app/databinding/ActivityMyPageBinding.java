/*
 * Binds the activity_my_page layout, a ConstraintLayout root holding a FrameLayout, an
 * ImageButton, a LinearLayout and a WebView, to typed fields. inflate hands the inflated root to
 * bind, which finds the four views in order and builds the binding only when all exist; otherwise
 * it throws a NullPointerException naming the first absent ID.
 */
package jp.selvonex.ybc_app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jp.selvonex.ybc_app.R;

/**
 * A view binding class for the layout file R.layout.activity_my_page.
 */
public final class ActivityMyPageBinding implements ViewBinding {
  /**
   * Root returned by getRoot; unlike the other fields it is not looked up but cast from the view
   * given to bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout fullscreen;

  @NonNull
  public final ImageButton imageButton3;

  @NonNull
  public final LinearLayout view;

  @NonNull
  public final WebView webView;

  private ActivityMyPageBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout fullscreen, @NonNull ImageButton imageButton3,
      @NonNull LinearLayout view, @NonNull WebView webView) {
    this.rootView = rootView;
    this.fullscreen = fullscreen;
    this.imageButton3 = imageButton3;
    this.view = view;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMyPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMyPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the call returns the layout root itself; parent, if given, only
    // shapes its layout params until the optional addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_my_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMyPageBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be reported by name.
    int id;
    // A break from this block means a lookup returned null; id then holds that lookup's ID, since
    // each assignment comes right before its lookup.
    missingId: {
      id = R.id.fullscreen;
      FrameLayout fullscreen = ViewBindings.findChildViewById(rootView, id);
      if (fullscreen == null) {
        break missingId;
      }

      id = R.id.imageButton3;
      ImageButton imageButton3 = ViewBindings.findChildViewById(rootView, id);
      if (imageButton3 == null) {
        break missingId;
      }

      id = R.id.view;
      LinearLayout view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The root cast to ConstraintLayout is done only here, so a root of another type passes all
      // lookups and then throws ClassCastException.
      return new ActivityMyPageBinding((ConstraintLayout) rootView, fullscreen, imageButton3, view,
          webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
