/* Stand-in for the Facebook gaming video uploader: not the vendor's code. uploadToMediaLibrary
 * reads the whole Uri through the content resolver (FileNotFoundException, thrown at once, when it
 * cannot be opened) and answers later on the main thread: progress in 64 KiB steps up to the length,
 * then completion with {"success": true, "video_id": <id made from the content>}, or an error (and no
 * progress) without a current access token, without an active network or when reading fails. Logs
 * each call under tag "Facebook". */
package com.facebook.gamingservices;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.io.FileNotFoundException;

public class GamingVideoUploader {
    private static final long CHUNK = 64 * 1024;

    private final Context context;

    public GamingVideoUploader(Context context) {
        this.context = context;
    }

    public void uploadToMediaLibrary(String caption, Uri videoUri, GraphRequest.OnProgressCallback callback)
            throws FileNotFoundException {
        Log.i(GamingImageUploader.TAG, "GamingVideoUploader.uploadToMediaLibrary caption=" + caption + " uri=" + videoUri);
        GamingImageUploader.Media media = GamingImageUploader.Media.open(context, videoUri);
        GamingImageUploader.post(() -> {
            GraphResponse response = media.answer(context, "video_id");
            Log.i(GamingImageUploader.TAG, "video upload " + videoUri + " (" + media.length + " bytes) -> " + response);
            if (callback == null)
                return;
            if (response.getError() == null && media.length > 0) {
                for (long sent = Math.min(CHUNK, media.length); ; sent = Math.min(sent + CHUNK, media.length)) {
                    callback.onProgress(sent, media.length);
                    if (sent == media.length)
                        break;
                }
            }
            callback.onCompleted(response);
        });
    }
}
