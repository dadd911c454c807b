/*
 * File storage contract. downloadFile and writeStreamToFile suspend until a File is produced from
 * a URL or from an InputStream. getFilePath and getFile look up a stored file by name, and
 * getFileSize takes a path instead. All three lookups declare FileNotFoundException.
 */
package io.tormera.sdk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import kotlin.coroutines.Continuation;

public interface FileStorage {
    public abstract Object downloadFile(String url, Continuation<? super File> continuation);

    public abstract Object writeStreamToFile(InputStream stream, String fileName,
            Continuation<? super File> continuation) throws IOException;

    public abstract String getFilePath(String fileName) throws FileNotFoundException;

    public abstract int getFileSize(String filePath) throws FileNotFoundException;

    public abstract File getFile(String fileName) throws FileNotFoundException;
}
