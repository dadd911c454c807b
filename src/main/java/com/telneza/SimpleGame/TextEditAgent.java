/*
 * Manages native Android EditText boxes on behalf of native game code, which addresses each box by
 * an integer handle. The static methods keep a handle-to-agent map and reuse idle agents before
 * creating new ones. Each agent owns one EditText; every change to the view is posted to the UI
 * thread, while typed text and keyboard events go back to native code on the GL thread. Keyboard
 * height comes from a KeyboardHeightProvider callback and is combined with the visible frame
 * height to tell native code how much screen space is left.
 */
package com.telneza.SimpleGame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telneza.Kickoff.ContextManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.telneza.Kickoff.ContextManager.getActivity;
import static com.telneza.Kickoff.ContextManager.getActivityNonNull;
import static com.telneza.Kickoff.ContextManager.getApplication;
import static com.telneza.Kickoff.ContextManager.isActivityValid;
import static com.telneza.Kickoff.ContextManager.runOnGLThreadWithActivity;

public class TextEditAgent {
    static final String TAG = "TextEditAgent";
    /**
     * Maps handle to agent. Insertion order is kept, so getFreeHandle returns the earliest-added
     * idle agent. Entries stay here after removeEdit or setEditIdle and are only dropped by
     * clearEditTextContainer.
     */
    private static final Map<Integer, TextEditAgent> containers = new LinkedHashMap<>();
    /**
     * visibleHeight starts at 1080 until updateVisibleHeight measures the real visible frame;
     * keyboardHeight is written by the keyboard callbacks.
     */
    private static int keyboardHeight, visibleHeight = 1080;
    private static boolean addListener = false;
    /**
     * Holds whether the keyboard was open at the previous provider callback, so the close handling
     * runs only on an open-to-closed transition.
     */
    private static boolean isKeyUp = false;
    private static ViewTreeObserver.OnGlobalLayoutListener listener = null;
    private final AtomicBoolean created = new AtomicBoolean();
    private final AtomicBoolean retrieved = new AtomicBoolean();
    /**
     * Lifecycle: IDLE agents may be handed out again by createText, ACTIVE ones are allocated but
     * hidden, and IN_USE ones are shown with the keyboard.
     */
    private Status m_status = Status.ACTIVE;
    /**
     * Written on the UI thread by getText and read by the calling thread after waitForReady.
     */
    private String m_inputText;
    private EditText m_txtCtl;
    /**
     * The focus request that the last show posted, so a later show can remove it.
     */
    private Runnable m_showKbRunnable;

    /**
     * The EditText is built in a posted UI task, so m_txtCtl stays null until that task runs.
     * Later calls on this agent post their own UI tasks after it, so on the UI thread they find
     * the view already set.
     */
    private TextEditAgent(int handle) {
        Activity activity = getActivity();
        if (!isActivityValid(activity))
            return;
        activity.runOnUiThread(() -> {
            EditText editText = new EditText(activity);
            editText.setVisibility(View.INVISIBLE);
            editText.setCursorVisible(true);
            editText.setBackgroundColor(Color.TRANSPARENT);
            editText.setTextColor(Color.WHITE);
            editText.setGravity(Gravity.CENTER_VERTICAL);
            // Each finished edit sends the whole current text, not a delta, to native code with
            // this agent's handle, and that call runs on the GL thread.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    editText.requestLayout();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String text = s.toString();
                    runOnGLThreadWithActivity(() -> GL2JNILib.onTextInput(handle, text));
                }
            });
            // On gaining focus the view lays itself out again after 200 ms, once the keyboard has
            // had time to appear.
            editText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus)
                    editText.postDelayed(editText::requestLayout, 200);
            });
            // The EditText sits in its own RelativeLayout added over the content, sized from the
            // window's layout attributes; margins set in moveEditText then place it inside that
            // layout.
            WindowManager.LayoutParams baseLayoutParams = activity.getWindow().getAttributes();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(baseLayoutParams.width, baseLayoutParams.height);
            RelativeLayout layout = new RelativeLayout(activity);
            layout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            layout.addView(editText);
            activity.addContentView(layout, layoutParams);
            Log.i(TAG, "TextCreator initialize layout w " + baseLayoutParams.width + " h " + baseLayoutParams.height);

            m_txtCtl = editText;
            m_txtCtl.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
            created.set(true);
        });
    }

    public static void addKeyBoardListener() {
        if (addListener) {
            listener = createKeyBoardListener();
            getActivityNonNull().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }
    }

    public static void removeKeyBoardListener() {
        if (addListener) {
            getActivityNonNull().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    @SuppressLint("InternalInsetResource")
    private static ViewTreeObserver.OnGlobalLayoutListener createKeyBoardListener() {
        Activity activity = getActivity();
        if (!isActivityValid(activity))
            return null;
        View decorView = activity.getWindow().getDecorView();
        return () -> {
            Log.i(TAG, "onGloablLayout");
            Rect displayRect = new Rect();
            decorView.getWindowVisibleDisplayFrame(displayRect);
            int displayHeight = displayRect.bottom - displayRect.top;
            Log.i(TAG, "onGloablLayout get displayHeight " + displayHeight);
            int screenHeight = decorView.getHeight();
            Log.i(TAG, "onGloablLayout get screenHeight " + screenHeight);
            int statusHeight = 0;
            // The status bar height is read through reflection on the platform's internal dimen
            // resource; if any step throws, statusHeight stays 0 and the keyboard height includes
            // the status bar.
            try {
                Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
                Object dimen = dimenClass.newInstance();
                int resourceId = Integer.parseInt(Objects.requireNonNull(dimenClass.getField("status_bar_height").get(dimen)).toString());
                statusHeight = activity.getResources().getDimensionPixelSize(resourceId);
                Log.i(TAG, "onGloablLayout get statusHeight " + statusHeight);
            } catch (Exception e) {
                Log.i(TAG, "get status bar height " + e.toString());
            }
            keyboardHeight = screenHeight - displayHeight - statusHeight;
        };
    }

    /**
     * Call once while an activity is valid: getActivityNonNull is used here. It sets the window
     * not to resize for the keyboard, measures the visible height on the UI thread, and starts the
     * keyboard height provider.
     */
    public static void initialize() {
        Activity activity = getActivityNonNull();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        activity.runOnUiThread(TextEditAgent::updateVisibleHeight);
        View decorView = activity.getWindow().getDecorView();
        // The provider reports keyboard length and open state; the length replaces keyboardHeight
        // on every callback, whether the keyboard is open or closed.
        new KeyboardHeightProvider(activity, activity.getWindowManager(), decorView, (keyboardLength, isKeyboardOpened, landscape) -> {
            keyboardHeight = keyboardLength;
            // Only on an open-to-closed transition: if the focused view is an EditText, its handle
            // is looked up (0 if none of the agents owns it), focus is cleared, native code gets
            // input finished, the box is hidden, and then native code gets keyboard close. The two
            // native calls are posted in that order.
            if (!isKeyboardOpened && isKeyUp) {
                Log.d(TAG, "applicationTFM on keyboard close");
                View focusEdit = activity.getCurrentFocus();
                if (focusEdit instanceof EditText) {
                    int handle = getHandleByEdit((EditText) focusEdit);
                    focusEdit.clearFocus();
                    runOnGLThreadWithActivity(() -> GL2JNILib.onInputFinished(handle));
                    removeEdit(handle);
                    runOnGLThreadWithActivity(() -> GL2JNILib.onKeyboardClose(handle));
                }
            }
            // Updated after the check above so the next callback compares against this one.
            isKeyUp = isKeyboardOpened;
            decorView.requestLayout();
        });
        addKeyBoardListener();
    }

    public static void destroy() {
        removeKeyBoardListener();
        clearEditTextContainer();
    }

    /**
     * Must run on the UI thread, where initialize posts it; it only logs and stores when the
     * measured height differs.
     */
    public static void updateVisibleHeight() {
        Activity activity = getActivity();
        if (!isActivityValid(activity))
            return;
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int height = rect.height();
        if (height != visibleHeight) {
            Log.i(TAG, "visible height change from " + visibleHeight + " to " + height);
            visibleHeight = height;
        }
    }

    /**
     * Space left above the keyboard, for example 2340 - 900 = 1440 pixels; with the keyboard
     * closed it is the full visible height once keyboardHeight is 0.
     */
    public static int getVisibleHeight() {
        return visibleHeight - keyboardHeight;
    }

    /**
     * Returns the handle of the box it set up, or 0 when the activity is not valid. multiLine
     * selects the input type, while isMultiline selects the soft input mode. isPassword wins over
     * keyboardType, and bPadBottom is applied as bottom padding.
     */
    public static int createText(int x, int y, int w, int h, int bPadBottom, boolean isPassword, String content, boolean multiLine, int keyboardType,
                                 boolean bMultiLineTypePlaceHolder, int bPadRight, boolean isMultiline) {
        Activity activity = ContextManager.getActivity();
        if (!isActivityValid(activity))
            return 0;
        activity.runOnUiThread(() -> {
            // Multi-line boxes pan the window so the caret stays visible; single-line boxes let
            // the window resize.
            if (isMultiline) {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            } else {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });
        // An idle agent is reused first; only when none exists is a new one created under the
        // lowest unused handle.
        int freeHandle = getFreeHandle();
        if (freeHandle == 0) {
            freeHandle = getNextAgentHandle();
            addAgent(freeHandle, new TextEditAgent(freeHandle));
        }

        // The agent is marked ACTIVE rather than IN_USE; it stays hidden until showEdit makes it
        // visible.
        TextEditAgent textEditAgent = fetchAgent(freeHandle);
        if (textEditAgent != null) {
            textEditAgent.setStatus(Status.ACTIVE);
            textEditAgent.moveEditText(x, y, w, h, bPadBottom, bPadRight);
            textEditAgent.setTypePlaceholder(isPassword, multiLine, keyboardType, content);
        } else
            freeHandle = 0;
        Log.i(TAG, "create textEdit and instance count " + containers.size());
        return freeHandle;
    }

    /**
     * Hides the box and marks it ACTIVE but keeps it in the map. An agent that is already IDLE is
     * left untouched, so it remains reusable.
     */
    public static void removeEdit(int handle) {
        if (containers.containsKey(handle)) {
            TextEditAgent textEditAgent = containers.get(handle);
            if (textEditAgent != null) {
                if (textEditAgent.m_status != Status.IDLE) {
                    textEditAgent.setStatus(Status.ACTIVE);
                    textEditAgent.setVisible(false);
                }
            }
        }
        Log.i(TAG, String.format("remove textEdit %d and current instance count %d", handle, containers.size()));
    }

    /**
     * Marks the agent IDLE so the next createText can hand out this handle again; the view itself
     * is not hidden here.
     */
    public static void setEditIdle(int handle) {
        if (containers.containsKey(handle)) {
            TextEditAgent textEditAgent = containers.get(handle);
            if (textEditAgent != null)
                textEditAgent.setStatus(Status.IDLE);
        }
        Log.i(TAG, String.format("set textEdit %d inactive and current instance count %d", handle, containers.size()));
    }

    /**
     * Blocks the calling thread for up to about 49 ms while the UI thread reads the text; unknown
     * handles give an empty string.
     */
    public static String getTextFromHandle(int handle) {
        TextEditAgent textEditAgent = fetchAgent(handle);
        String input = textEditAgent != null ? textEditAgent.getText() : "";
        Log.i(TAG, "get textEdit " + handle);
        return input;
    }

    public static void setEditText(int handle, String text) {
        Log.i(TAG, "setEditText " + handle);
        TextEditAgent textEditAgent = fetchAgent(handle);
        if (textEditAgent != null)
            textEditAgent.setText(text);
    }

    public static void showEdit(int handle, boolean visible) {
        Log.i(TAG, "show textEdit " + handle + " visible " + visible);
        TextEditAgent textEditAgent = fetchAgent(handle);
        if (textEditAgent != null) {
            textEditAgent.setVisible(visible);
            textEditAgent.setStatus(visible ? Status.IN_USE : Status.ACTIVE);
        }
    }

    public static void moveEdit(int handle, int x, int y, int w, int h, int rpad) {
        Log.i(TAG, "move textEdit " + handle + " x " + x + " y " + y + " w " + w + " h " + h);
        TextEditAgent textEditAgent = fetchAgent(handle);
        if (textEditAgent != null)
            textEditAgent.moveEditText(x, y, w, h, Integer.MIN_VALUE, rpad);
    }

    /**
     * The color is 0xRRGGBB, and fontSize is applied in pixels, not scaled units.
     */
    public static void setTextColorAndSize(int handle, int rgbColor/*0xRRGGBB*/, float fontSize) {
        Log.i(TAG, "setTextColorAndSize " + handle + " color " + rgbColor + " font " + fontSize);
        TextEditAgent textEditAgent = fetchAgent(handle);
        if (textEditAgent != null) {
            textEditAgent.setColorAndSize(rgbColor, fontSize);
        }
    }

    public static void setTextColor(int handle, int rgbColor /*0xRRGGBB*/) {
        Log.i(TAG, "setTextColor " + handle + " color " + rgbColor);
        TextEditAgent textEditAgent = fetchAgent(handle);
        if (textEditAgent != null) {
            textEditAgent.setColor(rgbColor);
        }
    }

    /**
     * The content is URL-decoded as UTF-8 before it is copied, so "a%20b" and "a+b" both become "a
     * b". If decoding throws, the clipboard is left as it was, but the toast is still shown.
     */
    public static void copyTextContent(String content, String toast) {
        Activity activity = getActivity();
        if (!isActivityValid(activity))
            return;
        activity.runOnUiThread(() -> {
            @SuppressLint("ServiceCast") ClipboardManager clipboard = (ClipboardManager) getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            try {
                clipboard.setPrimaryClip(ClipData.newPlainText("topFM", URLDecoder.decode(content, "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "copyTextContent: ", e);
            }
            Toast.makeText(ContextManager.getApplication(), toast, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * When called from a UI task, as setTypePlaceholder does, runOnUiThread runs the body at once.
     * The caret is placed after the last character.
     */
    private void setText(String text) {
        Activity activity = getActivity();
        if (!isActivityValid(activity))
            return;
        activity.runOnUiThread(() -> {
            if (null != m_txtCtl) {
                m_txtCtl.setText(text);
                m_txtCtl.setSelection(text.length());
                Log.i(TAG, "TextSetter run");
            }
        });
    }

    /**
     * The order of the checks gives the input mode: password first, then type 0 as plain text
     * (multi-line adds the flag and top gravity), type 1 as whole numbers, and any other type as
     * decimal numbers. The initial text is set after the type.
     */
    private void setTypePlaceholder(boolean bPasswordInput, boolean bMultiLineInput, int type, String text) {
        Activity activity = getActivity();
        if (!isActivityValid(activity))
            return;
        activity.runOnUiThread(() -> {
            if (null != m_txtCtl) {
                if (bPasswordInput) {
                    m_txtCtl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else if (type == 0) {
                    m_txtCtl.setInputType(InputType.TYPE_CLASS_TEXT);
                    m_txtCtl.setGravity(Gravity.CENTER_VERTICAL);
                    if (bMultiLineInput) {
                        m_txtCtl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        m_txtCtl.setGravity(Gravity.TOP);
                    }
                } else if (type == 1) {
                    m_txtCtl.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else {
                    m_txtCtl.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
                setText(text);
                Log.i(TAG, "TextTypeSetter run");
            }
        });
    }

    /**
     * All focus and keyboard work runs on the UI thread through a new VisibleSetter.
     */
    private void setVisible(boolean visible) {
        Activity activity = getActivity();
        if (!isActivityValid(activity))
            return;
        activity.runOnUiThread(new VisibleSetter(visible));
    }

    private void setStatus(Status status) {
        m_status = status;
    }

    /**
     * The display metrics are filled but the size is set straight from fontSize in pixels.
     */
    private void setColorAndSize(int rgbColor, float fontSize) {
        Activity activity = getActivity();
        if (!isActivityValid(activity))
            return;
        activity.runOnUiThread(() -> {
            if (null != m_txtCtl) {
                // ORing in 0xFF000000 forces full opacity, so 0x00FF00 becomes 0xFF00FF00.
                m_txtCtl.setTextColor(rgbColor | 0xFF000000);
                // 0xFFFFFF has zero alpha, so the background stays fully transparent, as the
                // constructor set it.
                m_txtCtl.setBackgroundColor(0xFFFFFF);
                DisplayMetrics dm = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                m_txtCtl.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                Log.i(TAG, "ColorSizeSetter run");
            }
        });
    }

    private void setColor(int rgbColor) {
        Activity activity = getActivity();
        if (!isActivityValid(activity))
            return;
        activity.runOnUiThread(() -> {
            if (null != m_txtCtl) {
                m_txtCtl.setTextColor(rgbColor | 0xFF000000);
                m_txtCtl.setBackgroundColor(0xFFFFFF);
                Log.i(TAG, "ColorSetter run");
            }
        });
    }

    /**
     * Places the box with left and top margins inside its overlay layout. The first call creates
     * layout params if the view has none.
     */
    private void moveEditText(int x, int y, int w, int h, int bPaddingBottom, int bPaddingRight) {
        Activity activity = getActivity();
        if (!isActivityValid(activity))
            return;
        activity.runOnUiThread(() -> {
            if (null != m_txtCtl) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) m_txtCtl.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new RelativeLayout.LayoutParams(w, h);
                    m_txtCtl.setLayoutParams(layoutParams);
                    Log.i(TAG, "EditMover initialize layout");
                }
                layoutParams.leftMargin = x;
                layoutParams.topMargin = y;
                layoutParams.rightMargin = bPaddingRight;
                layoutParams.width = w;
                layoutParams.height = h;
                m_txtCtl.setLayoutParams(layoutParams);
                // Integer.MIN_VALUE means the bottom padding is kept; moveEdit passes it for that
                // reason. Otherwise the padding is replaced, and left, top and right padding
                // become 0.
                if (bPaddingBottom != Integer.MIN_VALUE) {
                    m_txtCtl.setPadding(0, 0, 0, bPaddingBottom);
                }
            }
        });
    }

    /**
     * The retrieved flag and the text are reset before posting, so a read that has not finished
     * when the wait ends returns the empty string. On the UI thread the read runs at once and no
     * wait is needed.
     */
    private String getText() {
        retrieved.set(false);
        m_inputText = "";
        Activity activity = getActivity();
        if (!isActivityValid(activity))
            return "";
        activity.runOnUiThread(() -> {
            m_inputText = m_txtCtl.getText().toString();
            retrieved.set(true);
            Log.i(TAG, "TextRetriever run");
        });
        // 50 gives at most 49 sleeps of 1 ms, since the counter is decremented before each check.
        waitForReady(50);
        return m_inputText;
    }

    /**
     * Hiding uses the decor view's window token, so the keyboard closes whichever view holds
     * focus.
     */
    private void showKeyBoard(boolean show) {
        InputMethodManager imm = (InputMethodManager) m_txtCtl.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (show) {
                imm.showSoftInput(m_txtCtl, 0);
            } else {
                Activity activity = getActivity();
                if (!isActivityValid(activity))
                    return;
                imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
            }
        }
    }

    /**
     * Polls the retrieved flag once per millisecond and gives up when the count runs out; it never
     * throws or reports a timeout.
     */
    private void waitForReady(int iWait/*in ms*/) {
        while (!retrieved.get() && --iWait > 0) {
            SystemClock.sleep(1);
        }
    }

    /**
     * Returns the first IDLE handle in insertion order, or 0 when there is none. Handles start at
     * 1, so 0 never names an agent.
     */
    private static int getFreeHandle() {
        synchronized (TextEditAgent.class) {
            for (Integer key : containers.keySet()) {
                TextEditAgent textEditAgent = containers.get(key);
                if (null != textEditAgent && textEditAgent.m_status == Status.IDLE) {
                    return key;
                }
            }
            return 0;
        }
    }

    /**
     * Compares by reference; returns 0 for an EditText not owned by any agent.
     */
    public static synchronized int getHandleByEdit(EditText edit) {
        for (Integer key : containers.keySet()) {
            TextEditAgent textEditAgent = containers.get(key);
            if (null != textEditAgent && textEditAgent.m_txtCtl == edit) {
                return key;
            }
        }
        return 0;
    }

    /**
     * Bounds are exclusive, so a touch exactly on an edge counts as outside.
     */
    public static synchronized boolean isTouchingEditText(EditText edit, MotionEvent ev) {
        int[] leftTop = {0, 0};
        edit.getLocationInWindow(leftTop);
        int left = leftTop[0], top = leftTop[1];
        int bottom = top + edit.getHeight();
        int right = left + edit.getWidth();
        return ev.getRawX() > left && ev.getRawX() < right
                && ev.getRawY() > top && ev.getRawY() < bottom;
    }

    /**
     * IDLE agents are skipped even when they are touched, so only allocated or shown boxes claim
     * the touch.
     */
    public static synchronized boolean isTouchingAnyEditText(MotionEvent ev) {
        for (Integer key : containers.keySet()) {
            TextEditAgent textEditAgent = containers.get(key);
            // An agent whose EditText is not built yet has no view to touch.
            if (null != textEditAgent && null != textEditAgent.m_txtCtl) {
                if (isTouchingEditText(textEditAgent.m_txtCtl, ev) && textEditAgent.m_status != Status.IDLE)
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns null for unknown handles, and every public per-handle method checks for that.
     */
    private static synchronized TextEditAgent fetchAgent(int handle) {
        return containers.containsKey(handle) ? containers.get(handle) : null;
    }

    /**
     * Gives the lowest positive handle not in use; with handles {1, 2, 4} in the map it returns 3.
     */
    private static synchronized int getNextAgentHandle() {
        int handle = 1;
        while (containers.containsKey(handle))
            handle++;
        return handle;
    }

    private static synchronized void addAgent(int handle, TextEditAgent textEdit) {
        containers.put(handle, textEdit);
    }

    /**
     * Drops every agent without touching their views; handles given out before are unknown
     * afterwards.
     */
    public static void clearEditTextContainer() {
        containers.clear();
    }

    protected enum Status {
        IN_USE,
        ACTIVE,
        IDLE,
    }

    /**
     * Inner class, so each instance works on the enclosing agent's m_txtCtl and m_showKbRunnable.
     */
    class VisibleSetter implements Runnable {
        private final int MAX_RETRY_COUNT = 3;
        private final int DELAY_MILLIS = 50;
        private final int RETRY_DELAY_MILLIS = 100;
        private boolean visible;
        private int requestRetryCount = 0;
        /**
         * Focus is first cleared and then requested again, so the focus listener fires even when
         * the view already had focus. A failed request is tried again up to three more times, 100
         * ms apart, and the keyboard is shown only after focus succeeds.
         */
        public Runnable showKbRunnable=new Runnable() {
            @Override
            public void run() {
                if(null != m_txtCtl) {
                    if(m_txtCtl.isFocused()) {
                        m_txtCtl.clearFocus();
                    }
                    if (m_txtCtl.requestFocus()) {
                        Log.i(TAG, "setText request focus");
                        showKeyBoard(true);
                        requestRetryCount = 0;
                    } else {
                        if (requestRetryCount < MAX_RETRY_COUNT) {
                            requestRetryCount++;
                            Log.w(TAG, "requestFocus failed, retrying " + requestRetryCount);
                            m_txtCtl.postDelayed(this, RETRY_DELAY_MILLIS);  // 100ms后重试
                        } else {
                            Log.e(TAG, "requestFocus failed after " + MAX_RETRY_COUNT + " attempts");
                        }
                    }
                }
            }
        };


        public VisibleSetter(boolean visible) {
            this.visible = visible;
        }

        @Override
        public void run() {
            Log.i(TAG, "setText visibility " + visible);
            if (null != m_txtCtl) {
                if (visible) {
                    // Any focus request still pending from an earlier show is removed first, so
                    // only the latest show's request runs, 50 ms later.
                    m_txtCtl.removeCallbacks(m_showKbRunnable);
                    m_showKbRunnable = showKbRunnable;
                    m_txtCtl.postDelayed(showKbRunnable,DELAY_MILLIS);
                } else {
                    if (m_txtCtl.isFocused()) {
                        m_txtCtl.clearFocus();
                        Log.i(TAG, "setText clear focus");
                    }
                    showKeyBoard(false);
                }

                // Visibility is set right away, before the delayed focus request runs; the parent
                // is then laid out again to pick up the change.
                m_txtCtl.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                m_txtCtl.getParent().requestLayout();
                Log.i(TAG, "VisibleSetter run " + visible);
            }

        }
    }
}
