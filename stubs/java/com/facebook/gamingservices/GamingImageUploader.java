/* Stand-in for the Facebook gaming image uploader: not the vendor's code. uploadToMediaLibrary
 * reads the whole Uri through the content resolver (FileNotFoundException, thrown at once, when it
 * cannot be opened) and answers the callback later on the main thread: an error without a current
 * access token, without an active network or when reading fails; else {"id": <media id made from the
 * content>}. Logs each call under tag "Facebook". */
package com.facebook.gamingservices;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONException;
import org.json.JSONObject;

import standin.Network;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GamingImageUploader {
    static final String TAG = "Facebook";

    private final Context context;

    public GamingImageUploader(Context context) {
        this.context = context;
    }

    public void uploadToMediaLibrary(String caption, Uri imageUri, boolean shouldLaunchMediaDialog,
                                     GraphRequest.Callback callback) throws FileNotFoundException {
        Log.i(TAG, "GamingImageUploader.uploadToMediaLibrary caption=" + caption + " uri=" + imageUri
                + " shareToGameRoom=" + shouldLaunchMediaDialog);
        Media media = Media.open(context, imageUri);
        post(() -> {
            GraphResponse response = media.answer(context, "id");
            Log.i(TAG, "image upload " + imageUri + " -> " + response);
            if (callback != null)
                callback.onCompleted(response);
        });
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** What was read from a media Uri: its length and a content digest, or the read error. */
    static final class Media {
        final long length;
        final byte[] digest;
        final IOException readError;

        private Media(long length, byte[] digest, IOException readError) {
            this.length = length;
            this.digest = digest;
            this.readError = readError;
        }

        /** Reads the whole Uri; throws FileNotFoundException when the resolver cannot open it. */
        static Media open(Context context, Uri uri) throws FileNotFoundException {
            if (uri == null)
                throw new FileNotFoundException("No media Uri");
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null)
                throw new FileNotFoundException("Cannot open " + uri);
            try (InputStream stream = in) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[8192];
                long length = 0;
                int n;
                while ((n = stream.read(buffer)) != -1) {
                    md.update(buffer, 0, n);
                    length += n;
                }
                return new Media(length, md.digest(), null);
            } catch (IOException e) {
                return new Media(0, null, e);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The server's answer: an error, or a JSON object with the media id under idKey. */
        GraphResponse answer(Context context, String idKey) {
            if (readError != null)
                return error("IOException", "Reading the media failed: " + readError.getMessage());
            if (AccessToken.getCurrentAccessToken() == null)
                return error("OAuthException", "An active access token is needed to upload media");
            if (!Network.isConnected(context))
                return error("NetworkError", "No active network connection");
            long n = 0;
            for (int i = 0; i < 8; i++)
                n = (n << 8) | (digest[i] & 0xff);
            String mediaId = String.valueOf(100000000000000L + Math.floorMod(n, 900000000000000L));
            try {
                JSONObject json = new JSONObject();
                json.put(idKey, mediaId);
                if (!"id".equals(idKey))
                    json.put("success", true);
                return new GraphResponse(json, null);
            } catch (JSONException e) {
                return error("JSONException", e.getMessage());
            }
        }

        private static GraphResponse error(String type, String message) {
            return new GraphResponse(null, new FacebookRequestError(-1, type, message));
        }
    }
}
