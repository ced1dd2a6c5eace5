package app.materialdialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Partial dismisser for Dialog.
 * Listen touch events outside of the insets to a View. It will be
 * dismissed if actionUp event occurs outside the inset area.
 *
 * <p>To enable tap dismiss for any {@link Dialog} object:
 *
 *   <code>
 *       Dialog dialog;
 *       // ...
 *       Window window = dialog.getWindow();
 *       // ...
 *       Rect rect = ...;
 *       View view = window.getDecorView();
 *       view.setOnTouchListener(new OutsideTouchDismisser(dialog, rect));
 *   </code>
 */
public class OutsideTouchDismisser implements View.OnTouchListener {
    private final Dialog dialog;
    private final int insetLeft, insetTop;
    private final int touchSlop;

    /**
     * Create a handler to dismiss a dialog for outside tap
     * @param dialog the dialog to be dismissed
     * @param insets padding insets, see {@link DialogInsets} */
    public OutsideTouchDismisser(Dialog dialog, Rect insets) {
        this.dialog = dialog;
        this.insetLeft = insets.left;
        this.insetTop = insets.top;
        ViewConfiguration config = ViewConfiguration.get(dialog.getContext());
        this.touchSlop = config.getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The tested area is the content view's box moved by the left and top insets; right and
        // bottom insets are not read. With content left 0, insetLeft 16 and width 300, x from 16
        // to 316 counts as inside.
        View dialogContent = view.findViewById(android.R.id.content);
        int dialogLeft = dialogContent.getLeft() + insetLeft;
        int dialogRight = dialogLeft + dialogContent.getWidth();
        int dialogTop = dialogContent.getTop() + insetTop;
        int dialogBottom = dialogTop + dialogContent.getHeight();
        RectF dialogRect = new RectF(
                dialogLeft, dialogTop, dialogRight, dialogBottom);
        // Touches inside return false so the content still receives them.
        if (dialogRect.contains(event.getX(), event.getY())) {
            return false;
        }

        MotionEvent newEvent = MotionEvent.obtain(event);
        if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
            newEvent.setAction(android.view.MotionEvent.ACTION_OUTSIDE);
        }
        // Below P every outside event, not only the lift, becomes a down placed past the window
        // slop, so the dialog closes on the first outside touch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            newEvent.setAction(android.view.MotionEvent.ACTION_DOWN);
            newEvent.setLocation(-touchSlop - 1, -touchSlop - 1);
        }
        view.performClick();
        return dialog.onTouchEvent(newEvent);
    }
}
