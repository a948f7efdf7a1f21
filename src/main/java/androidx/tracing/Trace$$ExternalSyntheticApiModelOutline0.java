/*
 * Static wrappers that forward one call each to a platform or Material view object passed in as
 * the first argument, returning that object's value or applying a setter to it. The class keeps no
 * fields, so its calls share no state and can come in any order.
 */
package androidx.tracing;

import android.content.res.loader.ResourcesLoader;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.graphics.drawable.Drawable;
import android.view.ViewStructure;
import android.view.WindowInsets;
import android.view.autofill.AutofillId;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.navigation.NavigationBarItemView;
import com.google.android.material.search.SearchBar;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.textfield.TextInputLayout;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static ResourcesLoader m() {
        // Each call builds a new loader with no resource providers added yet.
        return new ResourcesLoader();
    }

    public static WindowInsets m(BaseTransientBottomBar.SnackbarBaseLayout snackbarBaseLayout) {
        // The insets come from the layout's attached window, so the result can be null while the
        // layout is detached.
        return snackbarBaseLayout.getRootWindowInsets();
    }

    public static AutofillId m(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    public static void m_2() {
    }

    public static Drawable m(AppBarLayout appBarLayout) {
        return appBarLayout.getForeground();
    }

    public static void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        // This assigns the field directly, so only later decodes that reuse this same options
        // object see the color space.
        options.inPreferredColorSpace = colorSpace;
    }

    public static void m(AppBarLayout appBarLayout, boolean z) {
        appBarLayout.setKeyboardNavigationCluster(z);
    }

    public static void m(BottomAppBar bottomAppBar, int i) {
        // The color is an ARGB int; the companion method below sets the spot shadow color.
        bottomAppBar.setOutlineAmbientShadowColor(i);
    }

    public static void m(NavigationBarItemView navigationBarItemView, boolean z) {
        navigationBarItemView.setDefaultFocusHighlightEnabled(z);
    }

    public static void m(SearchBar searchBar, float f, float f2, float f3, float f4) {
        // The four offsets go, in order, to the left, top, right and bottom edges of the
        // handwriting bounds.
        searchBar.setHandwritingBoundsOffsets(f, f2, f3, f4);
    }

    public static void m(SearchBar searchBar, Runnable runnable) {
        searchBar.setHandwritingDelegatorCallback(runnable);
    }

    public static void m(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        // The flags int goes through unchanged; the same-named method below forwards the same
        // arguments to the virtual-structure variant.
        textInputLayout.onProvideAutofillStructure(viewStructure, i);
    }

    public static void m$1(BottomAppBar bottomAppBar, int i) {
        bottomAppBar.setOutlineSpotShadowColor(i);
    }

    public static void m$1(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, i);
    }
}
