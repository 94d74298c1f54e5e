/*
 * Binds the views of the activity_main layout, whose root is a DrawerLayout, to typed final fields
 * so callers avoid repeated ID lookups. The inflate overloads inflate the layout and hand the
 * result to bind. bind can also be used alone on an existing root: it looks up twenty views in a
 * fixed order and only then calls the private constructor. Because construction happens only after
 * every lookup succeeds, each public field is non-null for the life of the binding. A layout
 * missing any required ID fails with a NullPointerException naming that ID.
 */
package jp.selvonex.ybc_app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import jp.selvonex.ybc_app.R;

/**
 * A view binding class for the layout file R.layout.activity_main.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the inflated layout, exposed through getRoot; bind stores the same object in
   * drawerLayout as well.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final LinearLayout adDrawerLayout;

  @NonNull
  public final LinearLayout adLayout;

  @NonNull
  public final AppBarLayout appBar;

  /**
   * Not found by ID: bind casts the root view itself to DrawerLayout, so this field and rootView
   * hold one object.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final FrameLayout easyModeFragment;

  @NonNull
  public final LinearLayout easyModeOffLayout;

  @NonNull
  public final FrameLayout easyModeOnLayout;

  @NonNull
  public final ConstraintLayout footerLayout;

  @NonNull
  public final FrameLayout fullscreen;

  @NonNull
  public final ImageButton imageButton;

  @NonNull
  public final ImageButton imageButton2;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final CoordinatorLayout mainContent;

  @NonNull
  public final NavigationView navView;

  @NonNull
  public final ImageButton qrBtn;

  @NonNull
  public final ImageButton radioProgram;

  @NonNull
  public final ImageView tabLeft;

  @NonNull
  public final ImageView tabRight;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final ImageButton tvProgram;

  @NonNull
  public final ViewPager viewPager;

  /**
   * Private so that instances come only from bind, after all twenty lookups have returned non-null
   * views; the constructor only stores its arguments and does no checks of its own.
   */
  private ActivityMainBinding(@NonNull DrawerLayout rootView,
      @NonNull LinearLayout adDrawerLayout, @NonNull LinearLayout adLayout,
      @NonNull AppBarLayout appBar, @NonNull DrawerLayout drawerLayout,
      @NonNull FrameLayout easyModeFragment, @NonNull LinearLayout easyModeOffLayout,
      @NonNull FrameLayout easyModeOnLayout, @NonNull ConstraintLayout footerLayout,
      @NonNull FrameLayout fullscreen, @NonNull ImageButton imageButton,
      @NonNull ImageButton imageButton2, @NonNull ImageView imageView,
      @NonNull CoordinatorLayout mainContent, @NonNull NavigationView navView,
      @NonNull ImageButton qrBtn, @NonNull ImageButton radioProgram, @NonNull ImageView tabLeft,
      @NonNull ImageView tabRight, @NonNull TabLayout tabs, @NonNull ImageButton tvProgram,
      @NonNull ViewPager viewPager) {
    this.rootView = rootView;
    this.adDrawerLayout = adDrawerLayout;
    this.adLayout = adLayout;
    this.appBar = appBar;
    this.drawerLayout = drawerLayout;
    this.easyModeFragment = easyModeFragment;
    this.easyModeOffLayout = easyModeOffLayout;
    this.easyModeOnLayout = easyModeOnLayout;
    this.footerLayout = footerLayout;
    this.fullscreen = fullscreen;
    this.imageButton = imageButton;
    this.imageButton2 = imageButton2;
    this.imageView = imageView;
    this.mainContent = mainContent;
    this.navView = navView;
    this.qrBtn = qrBtn;
    this.radioProgram = radioProgram;
    this.tabLeft = tabLeft;
    this.tabRight = tabRight;
    this.tabs = tabs;
    this.tvProgram = tvProgram;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    // Returns the DrawerLayout root, a narrower type than the View that ViewBinding declares, so
    // callers can use drawer methods without a cast.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing no parent and false: the root is not attached anywhere and gets no layout
    // params derived from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here because LayoutInflater returns the parent, not the
    // inflated view, when it attaches; the parent is still passed so the root's layout params are
    // built for that parent type.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Attaching is done by hand so root stays the inflated view; parent must be non-null
      // whenever attachToParent is true.
      parent.addView(root);
    }
    // Binding right after inflation means a layout that lacks a required ID fails here, after any
    // attach above has already happened.
    return bind(root);
  }

  /**
   * Requires rootView to be a DrawerLayout that contains a view of the expected type for each of
   * the twenty IDs looked up below; returns a new binding on each call.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be reported by name.
    int id;
    // Labeled block: every break skips the return below and lands on the error path, so the block
    // ends normally only through that return.
    missingId: {
      id = R.id.ad_drawer_layout;
      // findChildViewById returns null when no view has this ID; its generic result is cast to the
      // variable's type, so a view with the right ID but another class throws ClassCastException
      // rather than taking the null path.
      LinearLayout adDrawerLayout = ViewBindings.findChildViewById(rootView, id);
      if (adDrawerLayout == null) {
        break missingId;
      }

      id = R.id.ad_layout;
      LinearLayout adLayout = ViewBindings.findChildViewById(rootView, id);
      if (adLayout == null) {
        break missingId;
      }

      id = R.id.appBar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      // The drawer is the root itself, so it is cast instead of looked up; a root of another type
      // throws ClassCastException here, after the first three lookups have already passed.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.easy_mode_fragment;
      FrameLayout easyModeFragment = ViewBindings.findChildViewById(rootView, id);
      if (easyModeFragment == null) {
        break missingId;
      }

      id = R.id.easy_mode_off_layout;
      LinearLayout easyModeOffLayout = ViewBindings.findChildViewById(rootView, id);
      if (easyModeOffLayout == null) {
        break missingId;
      }

      id = R.id.easy_mode_on_layout;
      FrameLayout easyModeOnLayout = ViewBindings.findChildViewById(rootView, id);
      if (easyModeOnLayout == null) {
        break missingId;
      }

      id = R.id.footer_layout;
      ConstraintLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
      if (footerLayout == null) {
        break missingId;
      }

      id = R.id.fullscreen;
      FrameLayout fullscreen = ViewBindings.findChildViewById(rootView, id);
      if (fullscreen == null) {
        break missingId;
      }

      id = R.id.imageButton;
      ImageButton imageButton = ViewBindings.findChildViewById(rootView, id);
      if (imageButton == null) {
        break missingId;
      }

      id = R.id.imageButton2;
      ImageButton imageButton2 = ViewBindings.findChildViewById(rootView, id);
      if (imageButton2 == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.main_content;
      CoordinatorLayout mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.nav_view;
      NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.qrBtn;
      ImageButton qrBtn = ViewBindings.findChildViewById(rootView, id);
      if (qrBtn == null) {
        break missingId;
      }

      id = R.id.radioProgram;
      ImageButton radioProgram = ViewBindings.findChildViewById(rootView, id);
      if (radioProgram == null) {
        break missingId;
      }

      id = R.id.tabLeft;
      ImageView tabLeft = ViewBindings.findChildViewById(rootView, id);
      if (tabLeft == null) {
        break missingId;
      }

      id = R.id.tabRight;
      ImageView tabRight = ViewBindings.findChildViewById(rootView, id);
      if (tabRight == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.tvProgram;
      ImageButton tvProgram = ViewBindings.findChildViewById(rootView, id);
      if (tvProgram == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // Reached only when all twenty lookups succeeded; the root is cast again for the
      // constructor's first argument, matching drawerLayout.
      return new ActivityMainBinding((DrawerLayout) rootView, adDrawerLayout, adLayout, appBar,
          drawerLayout, easyModeFragment, easyModeOffLayout, easyModeOnLayout, footerLayout,
          fullscreen, imageButton, imageButton2, imageView, mainContent, navView, qrBtn,
          radioProgram, tabLeft, tabRight, tabs, tvProgram, viewPager);
    }
    // id still holds the ID of the first lookup that failed. Example: if ad_layout is absent, id
    // is set to R.id.ad_layout, its lookup returns null, the break jumps here and getResourceName
    // turns that ID into a package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
