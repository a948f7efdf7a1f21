/*
 * Narrows the storage contract to String content and exposes the backing File it reads and writes.
 */
package pt.xd.xdmapi.file.storage.text

import java.io.File

import pt.xd.xdmapi.file.storage.IStorageController

interface ITextFileController: IStorageController<String> {
    override fun delete(): Boolean
    override fun load(): String?
    override fun save(value: String): Boolean
    val file: File
}
