// Stand-in for the io.hamed.floatinglayout library, not the library: create() inflates the layout and
// adds it as a wrap-content overlay window (TYPE_APPLICATION_OVERLAY, which needs the
// SYSTEM_ALERT_WINDOW permission) through WindowManager.addView, then calls onCreateListener(view);
// destroy() removes it and calls onCloseListener(), and does nothing when nothing is shown.
// The window cannot be dragged.
package io.hamed.floatinglayout;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import io.hamed.floatinglayout.callback.FloatingListener;

public class FloatingLayout {
    private final Context context;
    private final int layoutRes;
    private final WindowManager windowManager;
    private FloatingListener floatingListener;
    private View view;

    public FloatingLayout(Context context, int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setFloatingListener(FloatingListener floatingListener) {
        this.floatingListener = floatingListener;
    }

    @SuppressWarnings("deprecation")
    public void create() {
        view = LayoutInflater.from(context).inflate(layoutRes, null);
        int type = Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        windowManager.addView(view, new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT));
        if (floatingListener != null) floatingListener.onCreateListener(view);
    }

    public void destroy() {
        if (view == null) return;
        windowManager.removeView(view);
        view = null;
        if (floatingListener != null) floatingListener.onCloseListener();
    }
}
