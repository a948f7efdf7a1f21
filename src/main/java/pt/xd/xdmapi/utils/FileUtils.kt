/*
 * Small file helpers that map a file's extension to an Enumerator.MimeType through Android's
 * MimeTypeMap and strip the extension from a name.
 */
package pt.xd.xdmapi.utils

import android.webkit.MimeTypeMap
import java.io.File

class FileUtils {

    companion object {

        fun getMimeType(file: File): Enumerator.MimeType {
            return Enumerator.MimeType.fromTypeValue(MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: return Enumerator.MimeType.DEFAULT)
        }

        fun getFileNameWithoutExtension(file: File) : String {
            // A name with no dot is returned whole, and "a.tar.gz" gives "a.tar".
            return file.name.substringBeforeLast('.')
        }
    }

}
