/*
 * Manages a local SQLite database through a helper whose single open handle sits in the companion
 * object, so every instance and subclass shares it. Callers read instance to open the handle
 * lazily, or to reopen it once after reOpen is set. The transaction methods then act on that same
 * handle. onConfigure moves a version number kept in the default preferences into the database
 * before the helper checks versions. The companion's backup and eraseDatabase close the shared
 * handle first, then move or delete the file.
 */
package pt.xd.xdmapi

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import androidx.preference.PreferenceManager

import java.io.File
import java.text.SimpleDateFormat

import pt.xd.xdmapi.utils.Application
import pt.xd.xdmapi.utils.Device

open class OfflineDataProvider(protected var context: Context, databaseName: String, databaseVersion: Int)
    : SQLiteOpenHelper(context, databaseName, null, databaseVersion) {

    protected var prefs: SharedPreferences
    protected var application: Application
    protected var applicationId: Int
    protected var reOpen = false

    /**
     * Opens the writable database on first read. When reOpen is true, it clears the flag, closes
     * the shared handle and opens a new one, so the next read reuses that handle.
     */
    val instance: SQLiteDatabase
        get() {
            if (dbInstance == null) {
                dbInstance = writableDatabase
            }
            if (reOpen) {
                reOpen = false
                closeInstance()
                dbInstance = writableDatabase
            }
            return dbInstance!!
        }

    override fun onConfigure(dbInstance: SQLiteDatabase) {
        super.onConfigure(dbInstance)
        // A version kept in the preferences is moved into the database itself
        val version = prefs.getInt("version", 0)
        // A stored 5 with a database reporting 0 sets the database to 5 and drops the preference.
        // Because the helper reads the version after onConfigure, onCreate is then skipped and
        // onUpgrade runs only if the constructor's version differs from 5.
        if (dbInstance.version == 0 && version != 0) {
            prefs.edit().remove("version").apply()
            dbInstance.version = version
        }
    }

    /**
     * All three transaction methods need instance to have been read first, or the null handle
     * throws here. Call them as begin, successful, end, as with any SQLiteDatabase transaction.
     */
    fun beginTransaction() {
        dbInstance!!.beginTransactionNonExclusive()
    }

    fun successfulTransaction() {
        dbInstance!!.setTransactionSuccessful()
    }

    fun endTransaction() {
        dbInstance!!.endTransaction()
    }

    override fun onCreate(instance: SQLiteDatabase) {
        AppLogger.logInfo(R.string.creating_internal_database, application.databaseName)
    }

    override fun onUpgrade(instance: SQLiteDatabase, previousVersion: Int, actualVersion: Int) {
        AppLogger.logInfo(R.string.updating_database_structure, application.databaseName, previousVersion, actualVersion)
    }

    object Value {
        const val FALSE = "0"
        const val TRUE = "1"
    }

    companion object {
        /**
         * Shared by every OfflineDataProvider, so closing it from one place invalidates it for
         * all.
         */
        protected var dbInstance: SQLiteDatabase? = null
        fun closeInstance() {
            if (dbInstance != null) {
                dbInstance!!.close()
                dbInstance = null
            }
        }

        @Throws(Exception::class)
        fun backup(cxt: Context) {
            val application = Application[cxt]
            // The handle is closed before the file is moved, and the next read of instance opens a
            // new database.
            closeInstance()
            Device.moveFile(Application[cxt].databasePath, application.backupFolder!!.absolutePath, 1)
            val oldFile = File(application.backupFolder, application.databaseName)
            // The backup gets a name built from hour and minute followed by day-month-year, so two
            // backups within the same minute get the same name.
            val dateFormat = SimpleDateFormat("HH:mm dd-MM-yyyy")
            val currentDate = dateFormat.format(System.currentTimeMillis())
            val newFile = File(application.backupFolder, "$currentDate.db")
            Device.renameFile(oldFile, newFile)
        }

        fun eraseDatabase(cxt: Context) {
            closeInstance()
            val application = Application[cxt]
            application.databaseFile.delete()
            // Clears the stored version along with the file.
            application.clearVersion()
        }
    }

    init {
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        application = Application[context]
        applicationId = application.id
    }
}
