package com.telneza.SimpleGame;

import static android.text.TextUtils.TruncateAt.END;
import static android.text.TextUtils.TruncateAt.MIDDLE;
import static android.text.TextUtils.TruncateAt.START;
import static org.junit.Assert.assertEquals;

import android.text.TextPaint;

import com.telneza.GameTestBase;

import org.junit.Test;

/** ellipsize(text, paint, avail, where, preserveLength); the ellipsis is ".". */
public class EllipsizeTest extends GameTestBase {
    private static final String TEXT = "abcdefghij\nklmnop";
    private static final String GAP = "\u2026" + "\uFEFF".repeat(8);

    /**
     * A fixed-width font: every character one unit wide. (The shadow paint measures so, but
     * its breakText ignores the width, so that is given here the same way.)
     */
    private final TextPaint paint = new TextPaint() {
        @Override
        public int breakText(CharSequence text, int start, int end, boolean measureForwards,
                float maxWidth, float[] measuredWidth) {
            return Math.min(end - start, (int) maxWidth);
        }
    };

    @Test
    public void textThatFitsComesBackWithNewlinesAsSpaces() {
        assertEquals("abcdefghij klmnop", GL2JNIActivity.ellipsize(TEXT, paint, 17, END, false));
    }

    @Test
    public void longTextIsCutAtStartMiddleOrEnd() {
        // 9 units: the ellipsis and 8 characters.
        assertEquals(".j klmnop", GL2JNIActivity.ellipsize(TEXT, paint, 9, START, false));
        assertEquals("abcd.mnop", GL2JNIActivity.ellipsize(TEXT, paint, 9, MIDDLE, false));
        assertEquals("abcdefgh.", GL2JNIActivity.ellipsize(TEXT, paint, 9, END, false));

        assertEquals(GAP + "j klmnop", GL2JNIActivity.ellipsize(TEXT, paint, 9, START, true));
        assertEquals("abcd" + GAP + "mnop", GL2JNIActivity.ellipsize(TEXT, paint, 9, MIDDLE, true));
        assertEquals("abcdefgh" + GAP, GL2JNIActivity.ellipsize(TEXT, paint, 9, END, true));
    }

    @Test
    public void nothingKeptGivesAnEmptyString() {
        // Narrower than the ellipsis itself.
        assertEquals("", GL2JNIActivity.ellipsize(TEXT, paint, 0.5f, END, false));
        assertEquals("\uFEFF".repeat(17), GL2JNIActivity.ellipsize(TEXT, paint, 0.5f, END, true));
    }
}
