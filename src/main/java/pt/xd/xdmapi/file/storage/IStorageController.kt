/*
 * Contract to save, load and delete one stored value.
 */
package pt.xd.xdmapi.file.storage

interface IStorageController<T> {
    fun save(value: T): Boolean
    fun load(): T?
    fun delete(): Boolean
}
