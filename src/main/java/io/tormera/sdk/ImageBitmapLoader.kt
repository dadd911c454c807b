/*
 * Caches downloaded images as files and decodes them into Compose bitmaps. A URL becomes a file
 * name by turning each slash into an underscore. saveStream writes the stream under that name and
 * decodes the written file. loadBitmap decodes a file that is already stored, and removeFile
 * deletes it. A file that cannot be decoded surfaces as an IOException.
 */
package io.tormera.sdk

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

class ImageBitmapLoader(
    val fileSystem: FileStorage,
    val logger: Logger
) : Initializer {

    override fun loadBitmap(url: String): ImageBitmap {
        val key = toFileName(url)
        return decodeBitmap(fileSystem.getFilePath(key))
    }

    fun decodeBitmap(filePath: String): ImageBitmap {
        return try {
            val bitmap = BitmapFactory.decodeFile(filePath)
            if (bitmap != null) {
                bitmap.asImageBitmap()
            } else {
                throw IOException("File cant be decoded")
            }
        } catch (error: IllegalStateException) {
            throw IOException("File cant be decoded")
        }
    }

    /**
     * Example: "img/a.png" becomes "img_a.png", so two URLs that differ only by a slash versus an
     * underscore map to the same file.
     */
    fun toFileName(url: String): String = url.replace("/", "_")

    override suspend fun saveStream(
        inputStream: InputStream,
        url: String
    ): ImageBitmap {
        val name = toFileName(url)
        val file = fileSystem.writeStreamToFile(inputStream, name)
        val filePath = file.absolutePath
        return decodeBitmap(filePath)
    }

    override suspend fun removeFile(url: String) {
        try {
            val name = toFileName(url)
            fileSystem.getFile(name).delete()
        } catch (e: FileNotFoundException) {
            // a missing file is ignored
        }
    }
}
