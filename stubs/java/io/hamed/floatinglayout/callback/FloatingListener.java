// Stand-in for the io.hamed.floatinglayout library's FloatingListener, not the library: what
// FloatingLayout tells of its overlay window.
package io.hamed.floatinglayout.callback;

import android.view.View;

public interface FloatingListener {
    /** The overlay's inflated view, just added to the window manager. */
    void onCreateListener(View view);

    /** The overlay was removed. */
    void onCloseListener();
}
