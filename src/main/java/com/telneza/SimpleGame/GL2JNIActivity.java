/*
 * Extends the base game activity so that Android input and lifecycle events reach native code
 * through GL2JNILib. Most events are queued with queueGLViewEvent. The exception is hiding the
 * game, which pauses native code directly. Audio follows the lifecycle through AudioAgent and text
 * fields through TextEditAgent. A static vibrator and a static audio-focus flag serve the static
 * helpers. It also offers static helpers that build a MAC string from the first non-loopback IPv4
 * interface and ellipsize text to a width.
 */
package com.telneza.SimpleGame;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Objects;

public class GL2JNIActivity extends com.telneza.SampleApp.GL2JNIActivity {

    static final String TAG = "kickoff";
    /**
     * Static so that startVibrate works without an instance. It is set in onCreate, so
     * startVibrate and onStop depend on onCreate having run.
     */
    private static Vibrator vibrator;

    /**
     * Ellipsis text shared by every ellipsize call. It is set to a single dot on first use.
     */
    private static String sEllipsis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "TimeTracker: onCreate");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33, back gestures go through the dispatcher. The callback is kept in a
            // field so that onDestroy can unregister the same instance.
            mOnBackInvokedCallback = this::dispatchBackToGame;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, mOnBackInvokedCallback);
        }
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        AudioAgent.initialize();
    }

    private void dispatchBackToGame()
    {
        // The activity does not handle back itself. It queues the native onBackPressed, and the
        // game decides what back does.
        queueGLViewEvent(GL2JNILib::onBackPressed);
    }

    @Override
    public void onBackPressed()
    {
        // Older API levels reach the same native handler through this override.
        dispatchBackToGame();
    }

    private OnBackInvokedCallback mOnBackInvokedCallback;

    @Override
    protected void onPause() {
        // Audio is paused before the base class pauses.
        AudioAgent.pause();
        Log.d(TAG, "android2 onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While resumed, the hardware volume keys control the music stream. onStop restores the
        // default.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AudioAgent.resume();
        Log.d(TAG, "android2 onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    protected void onStop() {
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        // Stops any pattern started by startVibrate once the activity stops.
        vibrator.cancel();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            if (mOnBackInvokedCallback != null)
            {
                getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(mOnBackInvokedCallback);
                mOnBackInvokedCallback = null;
            }
        }
        // On a configuration change the activity is recreated, so the player is kept for the new
        // instance. It is released only on a real finish.
        if (!isChangingConfigurations())
            AudioAgent.destroy();
        TextEditAgent.destroy();
        super.onDestroy();
    }

    /**
     * Walks every interface and its addresses and returns the first address that is not loopback
     * and has no colon in its text, which skips IPv6. Returns null if no address qualifies or if
     * enumeration fails.
     */
    private static InetAddress  getLocalInetAddress()
    {
        InetAddress ip = null;
        try
        {
            //列举
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements())//是否还有元素
            {
                NetworkInterface ni = interfaces.nextElement();//得到下一个元素
                Enumeration<InetAddress> addresses = ni.getInetAddresses();//得到一个ip地址的列举
                while (addresses.hasMoreElements())
                {
                    ip = addresses.nextElement();
                    // A rejected address resets ip to null, so the outer null check means this
                    // interface had no match.
                    if (!ip.isLoopbackAddress() && !(Objects.requireNonNull(ip.getHostAddress()).contains(":")))
                        break;
                    else
                        ip = null;
                }
                if (ip != null)
                    break;
            }
        } catch (SocketException e)
        {
            Log.e(TAG,"getLocalInetAddress: " , e);
        }
        return ip;
    }

    //获取本地Mac地址
    public static String getLocalMac() throws SocketException, UnknownHostException
    {
        String mac = null;
        try
        {
            // Any exception in this block, including one caused by a null address or a missing
            // hardware address, is caught below and yields null.
            InetAddress ip = getLocalInetAddress();
            byte[] macAddress = NetworkInterface.getByInetAddress(ip).getHardwareAddress();//mac是byte类型的数组
            StringBuffer stringBuffer = new StringBuffer();//可变字符串用于处理
            for (int i = 0; i < macAddress.length; i++)
            {
                if (i != 0)
                    stringBuffer.append(':');
                // Masking with 0xFF maps the signed byte to 0..255. A single hex digit gets a
                // leading zero, so the byte 0x0A becomes 0a here and 0A after toUpperCase.
                String s = Integer.toHexString(macAddress[i] & 0xFF);
                stringBuffer.append(s.length() == 1 ? 0 + s : s);
            }
            mac = stringBuffer.toString().toUpperCase();//大写
        } catch (Exception e)
        {
            return null;
        }

        return mac;
    }


    //获取本地Mac地址
    public static String getDeviceMac()
    {
        // This lookup is only logged. getLocalMac does its own lookup to produce the result.
        InetAddress ip = getLocalInetAddress();

        Log.i(TAG, "ip hot address: " + ip);
        if (ip != null)
            ip.getHostAddress();

        try
        {
            return getLocalMac();//调用Mac地址方法
        } catch (SocketException e)
        {
            e.printStackTrace();
        } catch (UnknownHostException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public static void startVibrate(){
        // Waits 50 ms, then vibrates for 50 ms, and plays once because the repeat index is -1.
        long [] pattern = {50, 50};
        vibrator.vibrate(pattern, -1);
    }

    /**
     * Shortens text to fit avail pixels under paint by removing the range [start, remove) and
     * putting sEllipsis in its place at the start, middle or end. Newlines become spaces first,
     * and text that already fits is returned with only that change. With preserveLength the length
     * is kept: the first removed character becomes a horizontal ellipsis and the rest become
     * zero-width no-break spaces.
     */
    public static String ellipsize(
            String text, TextPaint paint, float avail, TextUtils.TruncateAt where,
            boolean preserveLength)
    {
        String ellipsisString;
        if (sEllipsis == null)
        {
            sEllipsis = ".";
        }
        ellipsisString = sEllipsis;
        String oneLine = text.replace('\n', ' ');

        final int len = oneLine.length();
        if (paint.measureText(oneLine) <= avail) {
            return oneLine;
        }

        float ellipsisWidth = paint.measureText(ellipsisString);
        // The ellipsis width is reserved first. If the ellipsis alone does not fit, the whole text
        // is removed.
        avail -= ellipsisWidth;

        int remove;
        int start;
        if (avail < 0) {
            remove = len;
            start = 0;
        } else {
            // START keeps the longest suffix that fits, measured backwards from the end, and
            // removes everything before it.
            if (where == TextUtils.TruncateAt.START) {
                remove = len - paint.breakText(oneLine, 0, len, false, avail, null);
                start = 0;
            }
            else if (where != TextUtils.TruncateAt.END) {
                // Middle (any mode other than START and END): half the width goes to the kept
                // suffix, and whatever width the suffix leaves goes to the kept prefix. For
                // example, with avail 100 and a suffix measuring 48, the prefix may use 52.
                int right = paint.breakText(oneLine, 0, len, false, avail / 2, null);
                remove = len - right;
                avail -= paint.measureText(oneLine, remove, len);
                start = paint.breakText(oneLine, 0, remove, true, avail, null);
            } else {
                // END keeps the longest prefix that fits and removes everything from there to the
                // end.
                start = paint.breakText(oneLine, 0, len, true, avail, null);
                remove = len;
            }
        }

        char[] buf = oneLine.toCharArray();
        // Counts the characters outside the removed range. For example, len 20, start 8 and remove
        // 14 keep 14.
        final int remainingLen = len - (remove - start);
        if (preserveLength) {
            // When nothing remains, no ellipsis is placed and every character is blanked.
            if (remainingLen > 0) {
                buf[start] = '\u2026';
                start++;
            }
            for (int i = start; i < remove; i++) {
                buf[i] = '\uFEFF';
            }
            return new String(buf, 0, len);
        }

        // Without preserveLength, fully removed text gives an empty string rather than a bare
        // ellipsis.
        if (remainingLen == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(ellipsisString.length() + remainingLen);
        sb.append(buf, 0, start);  // before start
        sb.append(ellipsisString);
        sb.append(buf, remove, len - remove); // after remove
        return sb.toString();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Acts only on finger up. A tap outside every edit field removes the focused field and
        // closes the keyboard. A tap on a different edit field only ends input for the focused one
        // and hides it. The event always goes on to the base class.
        if (ev.getAction() == MotionEvent.ACTION_UP) {

            View v = getCurrentFocus();
            if (v instanceof EditText)
            {
                final EditText editText = (EditText) v;
                // The handle is captured as a plain int, so the queued lambdas still have it after
                // removeEdit.
                final int iHandle = TextEditAgent.getHandleByEdit(editText);
                if (!TextEditAgent.isTouchingAnyEditText(ev)) {
                    //touch anywhere then close keyboard
                    TextEditAgent.removeEdit(iHandle);

                    queueGLViewEvent(() -> {
                        GL2JNILib.onInputFinished(iHandle);
                        GL2JNILib.onKeyboardClose(iHandle);
                    });
                } else if (!TextEditAgent.isTouchingEditText(editText, ev)) {
                    //touch editable text other then close current keyboard
                    editText.clearFocus();
                    editText.setVisibility(View.INVISIBLE);
                    queueGLViewEvent(() -> GL2JNILib.onInputFinished(iHandle));
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Same teardown as the tap-outside path: remove the field, then tell native code that input
     * finished and then that the keyboard closed.
     */
    private void finishTextEditing(int iHandle)
    {
        TextEditAgent.removeEdit(iHandle);

        queueGLViewEvent(() -> {
            GL2JNILib.onInputFinished(iHandle);
            GL2JNILib.onKeyboardClose(iHandle);
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            int keyCode = event.getKeyCode();
            View currentFocus = getCurrentFocus();

            if (currentFocus instanceof EditText)
            {
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    EditText editText = (EditText) currentFocus;
                    // Enter ends editing only in single-line fields. In multi-line fields it falls
                    // through to the base dispatch.
                    if ((editText.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0)
                    {
                        finishTextEditing(TextEditAgent.getHandleByEdit(editText));
                        return true;
                    }
                }
                else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
                {
                    // Back or Escape in a field ends editing. Returning true consumes the key.
                    finishTextEditing(TextEditAgent.getHandleByEdit((EditText) currentFocus));
                    return true;
                }
            }
            else if (keyCode == KeyEvent.KEYCODE_ESCAPE)
            {
                // Escape with no field focused acts as back, as from a hardware keyboard.
                dispatchBackToGame();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        // Pointer wheel scrolls are forwarded with both axes and the pointer position. An event
        // with no scroll on either axis falls through to the base handler.
        if (event.getActionMasked() == MotionEvent.ACTION_SCROLL
            && event.isFromSource(InputDevice.SOURCE_CLASS_POINTER))
        {
            float hScroll = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
            float vScroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            if (hScroll != 0 || vScroll != 0)
            {
                // The lambda captures plain values read now, not the event itself.
                int x = (int) event.getX();
                int y = (int) event.getY();
                queueGLViewEvent(() -> GL2JNILib.onScrollEvent(hScroll, vScroll, x, y));
                return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Volatile so that a read through isGameAudioFocused from any thread sees the latest write.
     */
    private static volatile boolean gameAudioFocused = false;

    @Override
    protected void onGameVisibilityChanged(boolean visible)
    {
        // Showing queues a resume with lostFocus false. Hiding clears audio focus and pauses
        // native code at once, without queuing.
        if (visible)
        {
            queueGLViewEvent(new Runnable()
            {
                @Override
                public void run()
                {
                    GL2JNILib.onActivityResume(false);
                }
            });
        }
        else
        {
            gameAudioFocused = false;
            GL2JNILib.onActivityPause();
        }
    }

    @Override
    protected void onGameFocusResumed()
    {
        // When focus returns, audio focus is set and the native resume is queued with true.
        gameAudioFocused = true;
        queueGLViewEvent(new Runnable()
        {
            @Override
            public void run()
            {
                GL2JNILib.onActivityResume(true);
            }
        });
    }

    @Override
    protected void onGameWindowInsetsChanged(int left, int top, int right, int bottom)
    {
        // Forwards the four inset values to native code through the queue.
        queueGLViewEvent(new Runnable()
        {
            @Override
            public void run()
            {
                GL2JNILib.setWindowInsets(left, top, right, bottom);
            }
        });
    }

    @Override
    protected void onGameFocusLost()
    {
        gameAudioFocused = false;
    }

    /**
     * True only between onGameFocusResumed and the next focus loss or hide.
     */
    public static boolean isGameAudioFocused()
    {
        return gameAudioFocused;
    }
}
