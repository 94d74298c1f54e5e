// Stand-in for AndroidX view binding's ViewBinding (not served here): the binding classes in
// databinding/ implement it.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}
