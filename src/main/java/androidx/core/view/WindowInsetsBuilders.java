/*
 * Creates a platform WindowInsets.Builder seeded with the values of given insets.
 */
package androidx.core.view;

import android.view.WindowInsets;

public final class WindowInsetsBuilders {
    
    public static WindowInsets.Builder newWindowInsetsBuilder(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }
}
