package com.telneza.SampleApp;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.ArrayMap;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/*
 * Wrapped file operator.
*/
public class ResourceAgent {
    private static final String TAG = ResourceAgent.class.getSimpleName();
    private InputStream is;
    private int id;
    private int offset;
    private int length;
    private String name;

    /**
     * Open agents by id. Only agents with a non-zero id and a stream are stored, so calls with any
     * other id take their early-return paths.
     */
    private static final Map<Integer, ResourceAgent> caches = new ArrayMap<Integer, ResourceAgent>();

    public static void init(Context context) {
        AssetManager assetManager = context.getAssets();
        Log.i(TAG, "AssetManager was init " + assetManager.toString());
        setAssetManager(assetManager);
    }

    public static int open(String assetName)
    {
        ResourceAgent ra = new ResourceAgent();
        int id = ra.doOpen(assetName);
        if (id != 0 && ra.is != null)
            caches.put(id, ra);
        // A name that can't be opened returns 0, like a failed fopen.
        return ra.is != null ? id : 0;
    }

    public static int close(int id)
    {
        ResourceAgent ra = ResourceAgent.getInstance(id);
        if (ra != null)
        {
            ra.close();
            caches.remove(id);
        }
        return 0;
    }

    public static int read(byte[] buffer, int esize, int count, int id)
    {
        ResourceAgent ra = ResourceAgent.getInstance(id);
        if (ra == null)
            return 0;
        // Bytes requested are count * esize. For example, 4 elements of 8 bytes ask for 32 bytes.
        return ra.read(buffer, count * esize);
    }

    public static void seek(int id, int offset, int origin)
    {
        ResourceAgent ra = ResourceAgent.getInstance(id);
        if (ra == null)
            return;
        ra.seek(offset, origin);
    }

    public static int tell(int id)
    {
        ResourceAgent ra = ResourceAgent.getInstance(id);
        if (ra == null)
            return 0;
        return ra.offset;
    }
    
    private static ResourceAgent getInstance(int id)
    {
        return caches.get(id);
    }

    private int doOpen(String assetName)
    {
        id = 1;
        name = assetName;
        try
        {
            // The new id is one more than the largest cached id: cached ids 1 and 3 give 4. With
            // nothing cached it is 1.
            for (ResourceAgent agent : caches.values())
            {
                int checkId = agent.id;
                if (checkId >= id)
                {
                    id = checkId + 1;
                }
            }
            is = ResourceAgent.class.getResourceAsStream(assetName);
            // Length is whatever available() reports at open time, not re-read later.
            length = is.available();
            
            Log.i(TAG, assetName + " id " + id + " length " + length);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "doOpen: ", ex);
        }
        return id;
    }

    private void close()
    {
        try {
            if (is != null)
                is.close();
            is = null;
        } catch (IOException e) {
            Log.e(TAG, "close: ", e);
        }
    }

    private int read(byte[] buffer, int size)
    {
        try
        {
            // The buffer is filled from its start, and the position advances by what was read.
            int read = is.read(buffer, 0, size);
            if (read > 0)
                offset += read;
            return read;
        }
        catch (IOException ex)
        {
            Log.e(TAG, "read: ", ex);
            return 0;
        }
    }
    
    /**
     * Moves the position that the next read starts from. Origin 0 or any unknown value sets it
     * directly. For SEEK_END, length 100 and offset 10 give 90.
     */
    private void seek(int offset, int origin)
    {
        switch (origin)
        {
            case 1: // SEEK_CUR
                offset += this.offset;
                break;

            case 2: // SEEK_END
                offset = this.length - offset;
                break;

            default:
                break;
        }

        this.offset = offset;
        // The stream is opened again and skipped forward to the new position.
        close();
        try
        {
            is = ResourceAgent.class.getResourceAsStream(name);
            is.skip(offset);
        }
        catch (IOException ex)
        {
            Log.e(TAG, "seek: ", ex);
        }
    }

    private static native void setAssetManager(AssetManager assetManager);
}
