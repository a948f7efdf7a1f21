/*
 * Stores text in one file, fileName under parentFile, whose File object is built on first use and
 * then reused. Every operation catches exceptions, prints them and reports failure through its
 * return value instead of throwing.
 */
package pt.xd.xdmapi.file.storage.text

import java.io.File

class TextFileController(private val parentFile: File, private val fileName: String) : ITextFileController {

    private val textFile by lazy { File(parentFile, fileName) }

    override val file: File
        get() = textFile

    override fun save(value: String): Boolean {
        return try {
            if (!textFile.exists()) {
                textFile.createNewFile()
            }

            // Appends rather than replaces, so saving "a" and then "b" leaves "ab" in the file.
            textFile.appendText(value)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    override fun delete(): Boolean {
        if (!textFile.exists()) {
            return false
        }

        return try {
            textFile.delete()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    override fun load(): String? {
        if (!textFile.exists()) {
            // A missing file reads as empty text; null is returned only when reading throws.
            return ""
        }

        return try {
            textFile.readText()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

}
