/*
 * Checks how TextEditAgent manages the game's text fields: handle numbering and reuse, layout,
 * input type and the window's soft-input mode, showing, hiding and focus, text and colour changes,
 * and when the engine hears that input finished or the keyboard closed. The engine creates fields
 * by handle, possibly from another thread, and their EditTexts are built later on the UI thread.
 * Engine callbacks come back through the GL view's queue, so tests idle the main looper before
 * inspecting views and use waitFor before reading engine calls. Helpers find fields in the view
 * tree and send keys and taps as a device would.
 */
package com.telneza.SimpleGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.telneza.GameTestBase;
import com.telneza.Kickoff.googlestart;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class TextEditAgentTest extends GameTestBase {
    @Before
    public void view() {
        // Handles of earlier tests' activities stay in the static map; the game's own reset drops them.
        TextEditAgent.clearEditTextContainer();
        // Engine callbacks go through the GL view's queue, which drops events while there is no view.
        com.telneza.SampleApp.GL2JNILib.createView();
    }

    /** A 300x50 text field at (10, y), as the engine creates it. */
    private static int field(int y, String text, boolean multiLine) {
        // Argument 5 becomes the bottom padding and argument 11 the right margin, as the first
        // test reads them back; the field is neither a password field nor given keyboard type 1 or
        // 2.
        return TextEditAgent.createText(10, y, 300, 50, 5, false, text, multiLine, 0, false, 7, multiLine);
    }

    /** Shows the field; focus is requested 50 ms later. */
    private static void show(int handle) {
        TextEditAgent.showEdit(handle, true);
        // 100 ms covers the 50 ms focus delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The game's EditTexts, in the order they were created. */
    private List<EditText> edits() {
        // Idling first lets fields still waiting on the UI thread be built, so they appear in the
        // tree.
        idle();
        List<EditText> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<EditText> out) {
        // Depth-first walk; an EditText is taken as found and its children are not searched.
        if (v instanceof EditText) out.add((EditText) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The input-finished and keyboard-close calls that reached the engine. */
    private static List<String> finishes() {
        return engine().stream().filter(m -> m.startsWith("onInputFinished") || m.startsWith("onKeyboardClose"))
                .collect(Collectors.toList());
    }

    /** Robolectric's Activity.getCurrentFocus() answers only what a test sets: the focused view, as on a device. */
    private void focus() {
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
    }

    private void key(int code) {
        // Set before dispatch, so the activity's key handling sees the field that really has
        // focus.
        focus();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private void tap(int x, int y) {
        long t = SystemClock.uptimeMillis();
        focus();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Focus is refreshed before the up event because handling the down can move it, as a tap
        // on another field does.
        focus();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // Lets any work posted by the tap run before the test checks the result.
        idle();
    }

    @Test
    public void textFieldIsCreatedShownEditedAndReportsTyping() throws Exception {
        int h = field(20, "abc", false);
        // The first handle after clearEditTextContainer is 1.
        assertEquals(1, h);
        EditText e = edits().get(0);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) e.getLayoutParams();
        // Left and top margins are x and y, width and height are as given, and the right margin 7
        // and bottom padding 5 come from the other arguments.
        assertEquals("10 20 300 50 7 5", lp.leftMargin + " " + lp.topMargin + " " + lp.width + " " + lp.height
                + " " + lp.rightMargin + " " + e.getPaddingBottom());
        assertEquals("abc", e.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT, e.getInputType());
        // A single-line field leaves the window on ADJUST_RESIZE.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        // Fields are created hidden; showEdit makes them visible.
        assertEquals(View.INVISIBLE, e.getVisibility());

        show(h);
        assertEquals(View.VISIBLE, e.getVisibility());
        assertTrue(e.isFocused());
        e.append("d");
        // Typing reaches the engine asynchronously through the GL queue, so the test waits for the
        // onTextInput call carrying the whole new text.
        assertTrue(waitFor("engine", "onTextInput(1, abcd)"));
        assertEquals("abcd", TextEditAgent.getTextFromHandle(h));

        TextEditAgent.setEditText(h, "xy");
        TextEditAgent.moveEdit(h, 30, 40, 100, 60, 9);
        TextEditAgent.setTextColor(h, 0x336699);
        idle();
        assertEquals("xy", e.getText().toString());
        // setEditText puts the cursor after the new text, at 2.
        assertEquals(2, e.getSelectionStart());
        // moveEdit's last argument replaces the right margin with 9; the bottom padding stays 5.
        assertEquals("30 40 100 60 9 5", lp.leftMargin + " " + lp.topMargin + " " + lp.width + " " + lp.height
                + " " + lp.rightMargin + " " + e.getPaddingBottom());
        // The alpha byte is set to FF, so 0x336699 becomes the opaque 0xFF336699.
        assertEquals(0xFF336699, e.getCurrentTextColor());
        TextEditAgent.setTextColorAndSize(h, 0x112233, 24f);
        idle();
        assertEquals(0xFF112233, e.getCurrentTextColor());
        assertEquals(24f, e.getTextSize(), 0f);

        TextEditAgent.showEdit(h, false);
        idle();
        assertEquals(View.INVISIBLE, e.getVisibility());
        // Hiding also drops focus.
        assertFalse(e.isFocused());
    }

    @Test
    public void inputTypeFollowsPasswordKeyboardTypeAndMultiLine() {
        // Argument 6 makes a password field, and there the password flag wins over keyboard type
        // 1. Without it, argument 9 as 1 gives a number keyboard and 2 a decimal one.
        TextEditAgent.createText(0, 0, 10, 10, 0, true, "", false, 1, false, 0, false);
        TextEditAgent.createText(0, 0, 10, 10, 0, false, "", false, 1, false, 0, false);
        TextEditAgent.createText(0, 0, 10, 10, 0, false, "", false, 2, false, 0, false);
        field(0, "", true);
        List<EditText> e = edits();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, e.get(0).getInputType());
        assertEquals(InputType.TYPE_CLASS_NUMBER, e.get(1).getInputType());
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, e.get(2).getInputType());
        // A multi-line field gets the multi-line flag and top gravity, and it switches the window
        // to ADJUST_PAN.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, e.get(3).getInputType());
        assertEquals(Gravity.TOP, e.get(3).getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
    }

    @Test
    public void passwordTextNeverReachesTheLog() {
        int h = TextEditAgent.createText(0, 0, 10, 10, 0, true, "pw-one", false, 0, false, 0, false);
        TextEditAgent.setEditText(h, "pw-two");
        idle();
        assertEquals("pw-two", TextEditAgent.getTextFromHandle(h));
        // The whole log under TextEditAgent.TAG is searched for the prefix both passwords share.
        assertFalse(log(TextEditAgent.TAG).toString().contains("pw-"));
    }

    @Test
    public void handlesAreReusedWhenIdleAndRestartAfterClear() {
        // Handles run 1, 2, 3 in order of creation.
        assertEquals(1, field(0, "a", false));
        assertEquals(2, field(60, "b", false));
        show(2);
        // removeEdit only hides the view, and the handle stays taken.
        TextEditAgent.removeEdit(2);
        assertEquals(View.INVISIBLE, edits().get(1).getVisibility());
        assertEquals(3, field(120, "c", false));   // a removed field keeps its handle
        // Marking field 1 idle frees its handle, so the next field takes 1 and its text "d"
        // replaces "a".
        TextEditAgent.setEditIdle(1);
        assertEquals(1, field(0, "d", false));
        assertEquals("d", TextEditAgent.getTextFromHandle(1));
        TextEditAgent.clearEditTextContainer();
        // After clearing, numbering restarts at 1.
        assertEquals(1, field(0, "e", false));

        // A handle that names no field is ignored.
        TextEditAgent.setEditText(9, "x");
        TextEditAgent.showEdit(9, true);
        TextEditAgent.moveEdit(9, 0, 0, 1, 1, 0);
        TextEditAgent.setTextColorAndSize(9, 0, 1f);
        TextEditAgent.removeEdit(9);
        TextEditAgent.setEditIdle(9);
        // An unknown handle reads as empty text.
        assertEquals("", TextEditAgent.getTextFromHandle(9));
        // Handle 1 is held by field "e", so the next free one is 2.
        assertEquals(2, field(60, "f", false));

        activity.finish();
        // Once the activity is finishing, createText returns 0, a number no field is ever given.
        assertEquals(0, field(0, "g", false));
    }

    @Test
    public void enterFinishesOnlySingleLineFieldsBackAndEscFinishAny() throws Exception {
        // Handles 1, 2 and 3 in creation order.
        int single = field(20, "a", false), multi = field(100, "b", true), other = field(180, "c", false);
        List<EditText> e = edits();
        show(multi);
        // Enter in the multi-line field finishes nothing, since the first finish recorded is for
        // handle 1.
        key(KeyEvent.KEYCODE_ENTER);
        show(single);
        // Enter in the single-line field finishes it and hides it.
        key(KeyEvent.KEYCODE_ENTER);
        idle();
        assertEquals(View.INVISIBLE, e.get(0).getVisibility());
        show(multi);
        // Back finishes the multi-line field and Escape the last one, each followed by
        // onKeyboardClose.
        key(KeyEvent.KEYCODE_BACK);
        show(other);
        key(KeyEvent.KEYCODE_ESCAPE);
        assertTrue(waitFor("engine", "onKeyboardClose(3)"));
        assertEquals("[onInputFinished(1), onKeyboardClose(1), onInputFinished(2), onKeyboardClose(2), "
                + "onInputFinished(3), onKeyboardClose(3)]", finishes().toString());
    }

    @Test
    public void tapOnAnotherFieldOnlyFinishesTapOutsideAlsoClosesKeyboard() throws Exception {
        // The fields span y 20 to 70 and 100 to 150, both from x 10 to 310.
        int first = field(20, "a", false), second = field(100, "b", false);
        List<EditText> e = edits();
        show(first);
        tap(50, 40);    // on the focused field itself: nothing
        assertTrue(e.get(0).isFocused());
        // A tap on the second field finishes and hides the first, but sends no onKeyboardClose.
        tap(50, 120);   // on the second field
        assertEquals(View.INVISIBLE, e.get(0).getVisibility());
        assertFalse(e.get(0).isFocused());
        show(second);
        // A tap outside every field finishes the focused one and also closes the keyboard.
        tap(50, 300);   // outside every field
        assertTrue(waitFor("engine", "onKeyboardClose(2)"));
        assertEquals("[onInputFinished(1), onInputFinished(2), onKeyboardClose(2)]", finishes().toString());
        assertEquals(View.INVISIBLE, e.get(1).getVisibility());
    }

    @Test
    public void tapWhileAnotherFieldIsStillBeingBuiltFinishesTheFocusedOne() throws Exception {
        show(field(20, "a", false));
        // The engine creates a second field from its own thread; its EditText is built later on the UI thread.
        Thread gl = new Thread(() -> field(100, "b", false));
        gl.start();
        // join ensures createText has returned before the tap.
        gl.join();
        tap(50, 300);
        assertTrue(waitFor("engine", "onKeyboardClose(1)"));
        // The half-built field does not stop the outside tap from finishing field 1 and closing
        // the keyboard.
        assertEquals("[onInputFinished(1), onKeyboardClose(1)]", finishes().toString());
    }

    /** Robolectric reports the whole display as a window's visible frame; this stands for a keyboard over its bottom. */
    @Implements(Display.class)
    public static class ImeShadow extends ShadowDisplay {
        /**
         * The pixels the fake keyboard covers; the field is static because Robolectric builds the
         * shadow, and the test that sets it resets it to 0.
         */
        static int height;
        @RealObject Display display;

        @Implementation
        protected void getRectSize(Rect r) {
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            // Reports the whole display minus the covered height at the bottom.
            r.set(0, 0, dm.widthPixels, dm.heightPixels - height);
        }
    }

    @Test
    @Config(shadows = ImeShadow.class)
    public void initStepStartsKeyboardHeightProviderThatReportsHeightAndClose() throws Exception {
        // Init step 6 creates and shows the KeyboardHeightProvider popup.
        googlestart.initSDK(6);
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof KeyboardHeightProvider && popup.isShowing());
        // While the provider runs, the window's soft-input mode is ADJUST_NOTHING, so the window
        // itself neither resizes nor pans.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        TextEditAgent.updateVisibleHeight();
        // With no keyboard, the visible height is the full visible frame.
        assertEquals(frame.height(), TextEditAgent.getVisibleHeight());

        int h = field(20, "a", false);
        show(h);
        // The keyboard opens over the bottom 300 px, then closes.
        View popupView = popup.getContentView();
        ImeShadow.height = 300;
        // A new layout of the popup's content is what makes the provider measure again in this
        // test; the idle runs that layout.
        popupView.requestLayout();
        idle();
        // A 300 px keyboard takes 300 off the visible height.
        assertEquals(frame.height() - 300, TextEditAgent.getVisibleHeight());
        ImeShadow.height = 0;
        // The field must be seen as focused for the close to finish it.
        focus();
        popupView.requestLayout();
        assertTrue(waitFor("engine", "onKeyboardClose(1)"));
        assertEquals("[onInputFinished(1), onKeyboardClose(1)]", finishes().toString());
        assertEquals(View.INVISIBLE, edits().get(0).getVisibility());
        // With the keyboard gone, the visible height returns to the full frame.
        assertEquals(frame.height(), TextEditAgent.getVisibleHeight());
    }

    @Test
    public void copyTextContentPutsDecodedTextOnClipboardAndShowsToast() {
        // The text arrives URL-encoded, so %20 decodes to a space and %26 to &, giving "a b&c";
        // the second argument is the toast text.
        TextEditAgent.copyTextContent("a%20b%26c", "Copied");
        idle();
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("a b&c", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }
}
