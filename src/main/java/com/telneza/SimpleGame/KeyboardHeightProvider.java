/*
 * Measures the soft keyboard with a zero-width, full-height, transparent popup whose window
 * resizes when the keyboard shows. On each layout pass the popup's visible frame is compared with
 * the display height, and the difference is reported to the listener. Gaps under 100 pixels count
 * as no keyboard. The popup is shown through a post on the parent view, not inside the
 * constructor.
 */
package com.telneza.SimpleGame;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class KeyboardHeightProvider extends PopupWindow {

    public interface KeyboardHeightListener {
        void onKeyboardHeightChanged(int height, boolean isOpen, boolean landscape);
    }

    private KeyboardHeightListener listener;
    private Context context;
    private View parentView;
    private LinearLayout popupView;
    private WindowManager windowManager;
    /**
     * Grows in steps of 50 while the keyboard is open and taller than this value. It is reset to 0
     * when the keyboard closes.
     */
    private int keyH = 0;
    public KeyboardHeightProvider(Context context, WindowManager windowManager, View parentView, KeyboardHeightListener listener)
    {
        super(context);
        this.context = context;

        this.windowManager = windowManager;
        this.parentView = parentView;
        this.listener = listener;

        this.popupView = new LinearLayout(this.context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        popupView.setLayoutParams(params);

        popupView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener());

        setContentView(this.popupView);

        // Resize mode with INPUT_METHOD_NEEDED makes the popup's window shrink for the keyboard,
        // which is what the listener measures. Zero width and a transparent background keep the
        // popup from covering anything.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setWidth(0);
        setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Posted so that showAtLocation runs only once the parent view can process its message
        // queue, after the constructor returns.
        parentView.post(new ShowLocation());
    }


    class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            Rect r = new Rect();
            popupView.getWindowVisibleDisplayFrame(r);

            //计算出可见屏幕的高度
            int displayHeight = r.bottom - r.top;
            //获得屏幕整体的高度
            int            height        = dm.heightPixels;
            // For example, a screen height of 2400 minus a visible frame of 1500 gives 900.
            // Anything under 100 pixels is treated as closed.
            int            hiddenHeight  = height - displayHeight;
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            int            statusBarHeight = 0;
            if (resourceId > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }
            int realHeight = (hiddenHeight < 100 ? 0 : hiddenHeight);

            // Orientation comes from the display metrics, not from the popup.
            boolean isLandscape = dm.widthPixels > dm.heightPixels;

            boolean isKbOpen = realHeight > 0;
            if(listener != null)
                listener.onKeyboardHeightChanged(realHeight, isKbOpen, isLandscape);

            // While the keyboard is open and taller than keyH, another layout is requested and
            // keyH grows by 50. A steady height of 900 therefore gives 18 such passes, ending with
            // keyH at 900.
            if(isKbOpen && keyH < realHeight) {
                popupView.requestLayout();
                Log.i(TextEditAgent.TAG, String.format("current keyh is %d, real height is %d", keyH, realHeight));
                keyH += 50;
            }else if(!isKbOpen){
                keyH = 0;
            }
        }
    }

    class ShowLocation implements Runnable {
        @Override
        public void run() {
            showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }
}
