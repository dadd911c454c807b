/*
 * Static bridge between Java and the native game library. It declares the native entry points,
 * creates the resource, files and cache directories, and hands their paths to native code. It
 * copies each asset listed in a bundled copylist.txt into the resource directory on a background
 * HandlerThread, skipping files whose MD5 already matches. It then notifies native code on the GL
 * thread. It also resolves and caches the resource path, creates the GL view for the registered
 * activity, stores view settings, forwards touches and reads classpath resources into byte arrays.
 */
package com.telneza.SampleApp;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.telneza.Kickoff.ContextManager;
import com.telneza.Kickoff.TASDK;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

/**
 * Wrapper for native library
 */
public class GL2JNILib {
    static String TAG = "GL2JNILib";
    /**
     * mkdirs creates any missing parents; an existing directory is fine, and failures are only
     * logged, never thrown.
     */
    private static void ensurePathExists(String path){
        try{
            File f = new File(path);
            f.mkdirs();
        } catch (Exception e){
            Log.e(TAG, "ensurePathExists: ", e );
        }
    }

    public static void setupPaths(){
        Log.d("TFM", "TimeTrack: setup paths");
        // Resolved first because the default resource path needs a registered activity. Native
        // code receives three absolute paths: resource, files dir and cache dir.
        String resourcePath = getResourcePath();
        Context ctx = ContextManager.getApplication();
        String filesPath = ctx.getFilesDir().getAbsolutePath();
        String tempPath = ctx.getCacheDir().getAbsolutePath();
        ensurePathExists(resourcePath);
        ensurePathExists(filesPath);
        ensurePathExists(tempPath);
        // The other_res subdirectory is created under the resource path before native code sees
        // it.
        ensurePathExists(resourcePath + "/other_res");

        setPaths(resourcePath,
                filesPath,
                tempPath);
    }
    public static native void setPaths(String resourcePath, String filePath, String tempPath);
    public static native void releaseGLThread();

    public static void copyResourceFiles(){
        // Each call makes a new HandlerThread. The caller is not on it, so run posts the task, and
        // the finally block quits the thread once the task ends.
        ResourceExecutor executor = new ResourceExecutor("CopyResource");
        executor.run(() -> {
            try{
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                String resourcePath = getResourcePath();
                // A null list skips copying, but the success callback below still runs.
                String[] copyList = getCopyFileList();
                if (copyList != null) {
                    for (String assetPath : copyList) {
                        // Each file handles its own errors, so one bad asset does not stop the
                        // rest or the success callback.
                        copyFileFromResource(resourcePath, assetPath);
                    }
                }
                Log.d("TFM", "TimeTrack: copy files end");
                TASDK.trackStartStep("copy_files");
                // The native success callback is run on the GL thread through ContextManager.
                ContextManager.runOnGLThreadWithActivity(GL2JNILib::onCopyResourceSuccess);
            }finally {
                executor.shutdown();
            }
            return null;
        });
    }

    /**
     * Wraps one HandlerThread with a Handler on its looper. run calls the task directly when
     * already on that thread and posts it otherwise; task exceptions are only logged.
     */
    private static final class ResourceExecutor {
        private final HandlerThread thread;
        private final Handler handler;
        ResourceExecutor(String tag) {
            thread = new HandlerThread(tag);
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        public void run(Callable<Void> task) {
            if (Looper.myLooper() == thread.getLooper()) {
                try {
                    task.call();
                } catch (Exception e) {
                    Log.e(TAG, "resource copy thread task failed " + e);
                }
            } else {
                handler.post(() -> {
                    try {
                        task.call();
                    } catch (Exception e) {
                        Log.e(TAG, "resource copy task failed " + e);
                    }
                });
            }
        }
        public void shutdown() {
            // quitSafely lets messages already due finish before the looper stops.
            thread.quitSafely();
        }
    }

    /**
     * 计算输入流的 MD5，读完后关闭流。
     */
    private static String md5OfStream(InputStream in) throws IOException {
        // Every failure, including an unavailable algorithm, surfaces as an IOException.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            DigestInputStream dis = new DigestInputStream(in, md);
            // 读入以计算 digest
            byte[] buf = new byte[8192];
            // Each read feeds the bytes into md through DigestInputStream, so the loop body is
            // empty.
            while (dis.read(buf) != -1) { /* do nothing, just drive digest */ }
            dis.close();
            byte[] dig = md.digest();
            // 转 hex
            BigInteger bi = new BigInteger(1, dig);
            // %032x left-pads with zeros, so a digest that starts with a zero byte still yields 32
            // hex digits.
            return String.format("%032x", bi);
        } catch (Exception e) {
            throw new IOException("MD5 digest init failed", e);
        }
    }

    /**
     * 计算文件的 MD5，内部打开文件流。
     */
    private static String md5OfFile(File f) throws IOException {
        // The stream is closed again here even if md5OfStream already closed it; closing twice
        // does nothing.
        InputStream in = new FileInputStream(f);
        try {
            return md5OfStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * Copies an asset into the resource directory unless the existing file has the same MD5.
     * The destination name drops a trailing ".mp3" from the asset name.
     */
    private static void copyFileFromResource(String resourcePath, String assetPath) {
        // Example: the line " sfx/a.mp3 " is trimmed to "sfx/a.mp3", read from assets under that
        // name and written to resourcePath/sfx/a. A blank or "\r"-only line trims to empty and
        // returns.
        assetPath = assetPath.trim();
        String outPath = assetPath;
        if (assetPath.endsWith(".mp3")) {
            outPath = assetPath.substring(0, assetPath.length() - 4);
        }
        if (assetPath.isEmpty()) return;

        AssetManager assetManager = ContextManager.getApplication().getAssets();
        final int BUFFER_SIZE = 64 * 1024;
        InputStream is = null;
        FileOutputStream fos = null;
        File tmp = null;
        FileInputStream tin = null;
        FileOutputStream tout = null;

        try {
            // final destination file
            File outFile = new File(resourcePath, outPath);

            // ----- 计算已有文件 MD5（若存在） -----
            String existingMd5 = null;
            // A file that cannot be hashed counts as different, so it is overwritten.
            if (outFile.exists()) {
                try {
                    existingMd5 = md5OfFile(outFile);
                } catch (IOException e) {
                    // 无法读取已有文件，当作不存在处理（继续覆盖）
                    Log.w(TAG, "failed to compute existing file md5 " + outFile.getAbsolutePath(), e);
                    existingMd5 = null;
                }
            }

            // open asset
            is = assetManager.open(assetPath, AssetManager.ACCESS_STREAMING);
            // ensure parent dir exists
            File parent = outFile.getParentFile();
            // Nested asset paths need their subdirectories created under the resource path.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            // create temp file
            String prefix = new File(outPath).getName();
            String suffix = ".tmp";
            // File.createTempFile rejects prefixes shorter than three characters. Example: the
            // name "ab" becomes "tmp", giving a file like tmp123.tmp.
            if (prefix.length() < 3) prefix = "tmp";
            // The temp file sits in the destination directory, so renameTo stays on one volume.
            tmp = File.createTempFile(prefix, suffix, parent);

            // stream asset -> temp and compute MD5 while writing
            byte[] buffer = new byte[BUFFER_SIZE];
            fos = new FileOutputStream(tmp);
            BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE);
            // The asset's MD5 is computed during the single streaming pass, so the asset is read
            // only once.
            MessageDigest assetMd = MessageDigest.getInstance("MD5");
            int read;
            while ((read = is.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
                // update digest for exactly bytes read
                assetMd.update(buffer, 0, read);
            }
            // ensure written to disk
            bos.flush();
            // sync forces the temp file's bytes to storage before it replaces the destination.
            fos.getFD().sync();
            bos.close();
            is.close();

            // finalize asset md5
            byte[] assetDigest = assetMd.digest();
            BigInteger bi = new BigInteger(1, assetDigest);
            String assetMd5 = String.format("%032x", bi);

            // ----- md5 对比：不同才写（注意先判 null） -----
            if (existingMd5 != null && existingMd5.equals(assetMd5)) {
                // 已存在且内容一致：跳过覆盖
                // 删除临时文件
                tmp.delete();
                Log.i(TAG, "skip copy (md5 match) " + outPath);
                return;
            }

            // ----- 尝试替换目标文件（原子优先） -----
            // 删除旧文件（若存在），然后尝试 rename（同卷则原子）
            if (outFile.exists()) {
                if (!outFile.delete()) {
                    // 删除失败（少见），继续尝试 rename，但 rename 可能失败
                    Log.w(TAG, "Failed to delete existing outFile: " + outFile.getAbsolutePath());
                }
            }
            // If the rename fails, the temp file is streamed into the destination instead.
            boolean renamed = tmp.renameTo(outFile);
            if (!renamed) {
                // rename 失败，回退到流拷贝
                tin = new FileInputStream(tmp);
                // FileOutputStream truncates the destination, so the copy fully replaces any
                // remaining old content.
                tout = new FileOutputStream(outFile);
                BufferedOutputStream bout = new BufferedOutputStream(tout, BUFFER_SIZE);
                int tr;
                while ((tr = tin.read(buffer)) != -1) {
                    bout.write(buffer, 0, tr);
                }
                bout.flush();
                tout.getFD().sync();
                bout.close();
                tin.close();
                // temp can be removed after stream copy
                tmp.delete();
            }
            Log.i(TAG, "copied " + outPath);

        } catch (IOException e) {
            Log.e("tag", "Failed to copy asset file: " + assetPath, e);
            if (is != null) try { is.close(); } catch (IOException e1) { Log.e(TAG, "copyFileFromResource: ", e1); }
            if (fos != null) try { fos.close(); } catch (IOException e1) { Log.e(TAG, "copyFileFromResource: ", e1); }
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error in copyFileFromResource: " + assetPath, e);
        } finally {
            // close streams
            if (is != null) try { is.close(); } catch (Exception ignored) {}
            // Every stream is closed again on every path. A second close is harmless.
            if (fos != null) try { fos.close(); } catch (Exception ignored) {}
            if (tin != null) try { tin.close(); } catch (Exception ignored) {}
            if (tout != null) try { tout.close(); } catch (Exception ignored) {}
            // A temp file left by a failed copy is removed; after a rename or copy it is gone already.
            if (tmp != null) tmp.delete();
        }
    }


    private static String[] getCopyFileList() {
        // The list is read from the classpath resource "/assets/copylist.txt" with one asset path
        // per line; a missing resource gives null.
        byte[] bytes = getResource("/assets/copylist.txt");
        if(bytes == null){
            Log.e(TAG, "failed to open copylist");
            return null;
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        // Splitting on "\n" leaves "\r" at the end of CRLF lines, which copyFileFromResource
        // removes with trim.
        return text.split("\n");
    }

    /**
     * Stays null until setResourcePath runs or the first getResourcePath fills in the default.
     */
    static String s_resourcePath;
    public static void setResourcePath(String resourcePath){
        s_resourcePath = resourcePath;
    }
    public static String getResourcePath(){
        // The default is computed once and cached: files dir + "/telneza/" + the activity's local
        // class name. Call setResourcePath first to override it. The default needs a registered
        // activity.
        if(s_resourcePath == null){
            s_resourcePath = ContextManager.getApplication().getFilesDir().getAbsolutePath();
            s_resourcePath += ("/telneza/" + ContextManager.getActivityNonNull().getLocalClassName());
        }
        Log.i(TAG, "resourcePath: " + s_resourcePath);
        return s_resourcePath;
    }

    //region view
    public static void createView(){
        // The registered activity must be a GL2JNIActivity. The view gets the retained context
        // from the previous instance, which is null on a first launch, and setContentView stores
        // it and installs the inset listener.
        GL2JNIActivity activity = (GL2JNIActivity) ContextManager.getActivityNonNull();
        activity.setContentView(new GL2JNIView(activity.getApplication(), false, activity.getRetainedGameContext()));
    }

    /**
     * Defaults are 16-bit pixel, 16-bit depth and zero for the rest; setViewSettings replaces all
     * five at once.
     */
    public static int mPixelSize = 16;
    public static int mDepthSize = 16;
    public static int mStencilSize;
    public static int mCSAA;
    public static int mDepthNonLinear;
    public static void setViewSettings(int pixelSize, int depthSize, int stencilSize, int CSAA, int depthNonLinear){
        mPixelSize = pixelSize;
        mDepthSize = depthSize;
        mStencilSize = stencilSize;
        mCSAA = CSAA;
        mDepthNonLinear = depthNonLinear;
    }
    //endregion

    public static native int getNumExtraContext();
    public static native void setNumExtraContext(int exContext);

    //region nat

    public static native void init();
    public static native void initGL();
    public static native void initJNI();
    public static native void destroy();
    public static native void resize(int width, int height);
    public static native void step();
    public static native void setRendererType(int type);
    public static native int getDriverType();
    public static boolean setCurrentContext(int index){
        // Needs a registered GL2JNIActivity whose view has already been set through
        // setContentView.
        GL2JNIView view = ((GL2JNIActivity)ContextManager.getActivityNonNull()).getGL2JNIView();
        return view.setCurrentContext(index);
    }
    public static native void orientationChanged(int degree);
    public static native void onCopyResourceSuccess();
    //endregion


    //region touch
    public static void onTouchEvent(int action, int x, int y, int index) {
        // Forwards to the same-named class in com.telneza.SimpleGame, which takes (id, x, y, action).
        com.telneza.SimpleGame.GL2JNILib.onTouchEvent(index, x, y, action);
    }

    public static native void touchEvent(int action, int x, int y, int index);
    public static native void stateChanged(boolean state);
    public static native void accelerometerEvent(float x, float y, float z);
    public static void enableAccelerometer(boolean state, float sensitivity){

    }
    //endregion

    public static native void getViewSettings();

    public static byte[] getResource(String resource) {
        InputStream in = null;
        try {
            // A leading "." is dropped, so "./x" becomes the absolute name "/x"; names without a
            // leading "/" resolve against this class's package.
            if(resource.startsWith("."))
            {
                resource = resource.substring(1);
            }
            in = GL2JNILib.class.getResourceAsStream(resource);
            if(in == null){
                Log.e(TAG, "FAILED to open file " + resource);
                return null;
            }
            // The whole resource is read in 8 KB chunks into memory; a failed read returns null.
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] b = new byte[1024 * 8];
            int size;
            while ((size = in.read(b)) != -1) {
                out.write(b, 0, size);
            }

            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            if (in != null) try { in.close(); } catch (IOException ignored) {}
        }
        return null;
    }
}
