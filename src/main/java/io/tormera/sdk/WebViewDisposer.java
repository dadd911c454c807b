/*
 * Disposal hook for a Compose DisposableEffect. When the effect ends, it marks the holder's state,
 * stops playback in the held WebView and pauses that view.
 */
package io.tormera.sdk;

import android.webkit.WebView;

import androidx.compose.runtime.DisposableEffectResult;

public final class WebViewDisposer implements DisposableEffectResult {
    public final WebViewHolder holder;

    public WebViewDisposer(WebViewHolder holder) {
        this.holder = holder;
    }

    @Override // androidx.compose.runtime.DisposableEffectResult
    public void dispose() {
        WebViewHolder current = this.holder;
        WebView webView = current.webView;
        // A holder with no WebView has nothing to stop, so disposal returns at once and leaves the
        // state unchanged.
        if (webView == null) {
            return;
        }
        // The state is set before the script is loaded, so it changes on every disposal that has a
        // WebView.
        current.state = PurchaseInfo.LOADED;
        // Stops every video on the page before the WebView is paused.
        webView.loadUrl(WebViewHolder.wrapScript(current, "var videos = document.getElementsByTagName(\"video\");for (var i = 0; i < videos.length; i++) {   videos[i].loop = false; videos[i].pause();}"));
        // Clearing the touch listener keeps touches on the paused view from reaching the old
        // handler.
        webView.setOnTouchListener(null);
        webView.onPause();
    }
}
