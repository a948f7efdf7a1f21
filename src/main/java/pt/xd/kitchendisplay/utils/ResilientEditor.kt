/*
 * Buffers edits and writes them to an encrypted preferences store when one is present, otherwise
 * or on failure to a fallback store, reporting failed writes through a callback. Each put, remove
 * and clear only records an operation. Commit and apply replay the whole list, first onto the
 * encrypted editor, then onto the fallback editor if that did not return true. After a successful
 * encrypted write, it can also remove the touched keys from the fallback store so no stale copy
 * remains there. The list is cleared at the end of each commit or apply, so the instance can take
 * a new batch.
 */
package pt.xd.kitchendisplay.utils

import android.content.SharedPreferences

/**
 * The callback receives a stage label ("write" or "fallback write"), the first key touched by the
 * batch (which may be null) and the error. A null encryptedPrefs sends every batch straight to the
 * fallback store.
 */
internal class ResilientEditor(
    private val encryptedPrefs: SharedPreferences?,
    private val fallbackPrefs: SharedPreferences,
    private val onSecureStorageError: (String, String?, Throwable) -> Unit,
    private val cleanupFallbackOnEncryptedWrite: Boolean,
) : SharedPreferences.Editor {
    /**
     * Holds pending operations in call order; nothing reaches either store until commit or apply.
     */
    private val operations = mutableListOf<EditorOperation>()

    override fun putString(key: String, value: String?): SharedPreferences.Editor {
        operations += EditorOperation.PutString(key, value)
        return this
    }

    override fun putStringSet(key: String, values: MutableSet<String>?): SharedPreferences.Editor {
        operations += EditorOperation.PutStringSet(key, values)
        return this
    }

    override fun putInt(key: String, value: Int): SharedPreferences.Editor {
        operations += EditorOperation.PutInt(key, value)
        return this
    }

    override fun putLong(key: String, value: Long): SharedPreferences.Editor {
        operations += EditorOperation.PutLong(key, value)
        return this
    }

    override fun putFloat(key: String, value: Float): SharedPreferences.Editor {
        operations += EditorOperation.PutFloat(key, value)
        return this
    }

    override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor {
        operations += EditorOperation.PutBoolean(key, value)
        return this
    }

    override fun remove(key: String): SharedPreferences.Editor {
        operations += EditorOperation.Remove(key)
        return this
    }

    override fun clear(): SharedPreferences.Editor {
        operations += EditorOperation.Clear
        return this
    }

    override fun commit(): Boolean {
        val encryptedCommitted = commitEncrypted()
        // Returns true when the encrypted commit succeeded; otherwise the result is the fallback
        // commit's. Example: if the encrypted commit returns false, the callback fires with
        // "write", the batch is written to the fallback store, and that result is returned.
        val fallbackCommitted = if (encryptedCommitted == true) {
            removeFallbackValuesForCommittedOperationsIfNeeded()
            true
        } else {
            commitFallback()
        }
        operations.clear()
        return fallbackCommitted
    }

    override fun apply() {
        // Unlike the platform's apply, this runs both commits synchronously on the calling thread
        // and discards the result. Only the fallback cleanup is handed to the asynchronous apply.
        val encryptedCommitted = commitEncrypted()
        if (encryptedCommitted == true) {
            removeFallbackValuesForCommittedOperationsIfNeeded()
        } else {
            commitFallback()
        }
        operations.clear()
    }

    private fun commitEncrypted(): Boolean? {
        // Null means "not attempted or threw", and false means the store refused the commit.
        // Either makes the caller fall back.
        val prefs = encryptedPrefs ?: return null
        return try {
            val editor = prefs.edit()
            applyOperations(editor)
            val committed = editor.commit()
            if (!committed) {
                onSecureStorageError(
                    "write",
                    firstAffectedKey(),
                    IllegalStateException("Encrypted preferences commit returned false"),
                )
            }
            committed
        } catch (error: RuntimeException) {
            // Only RuntimeException is caught. The error is reported and null is returned, so the
            // batch still goes to the fallback store.
            onSecureStorageError("write", firstAffectedKey(), error)
            null
        }
    }

    private fun commitFallback(): Boolean {
        return try {
            val editor = fallbackPrefs.edit()
            applyOperations(editor)
            val committed = editor.commit()
            if (!committed) {
                onSecureStorageError(
                    "fallback write",
                    firstAffectedKey(),
                    IllegalStateException("Fallback preferences commit returned false"),
                )
            }
            committed
        } catch (error: RuntimeException) {
            onSecureStorageError("fallback write", firstAffectedKey(), error)
            false
        }
    }

    private fun removeFallbackValuesForCommittedOperationsIfNeeded() {
        // Example with the flag on: a batch of putString("a") and remove("b") makes the fallback
        // store remove "a" and "b". A Clear in the batch clears the whole fallback store.
        if (!cleanupFallbackOnEncryptedWrite) return
        val editor = fallbackPrefs.edit()
        var hasFallbackCleanup = false
        operations.forEach { operation ->
            when (operation) {
                EditorOperation.Clear -> {
                    editor.clear()
                    hasFallbackCleanup = true
                }
                else -> {
                    // Operations with no affected key are skipped.
                    val key = operation.affectedKey ?: return@forEach
                    editor.remove(key)
                    hasFallbackCleanup = true
                }
            }
        }
        // Nothing is written when the batch produced no cleanup step.
        if (hasFallbackCleanup) {
            editor.apply()
        }
    }

    private fun applyOperations(editor: SharedPreferences.Editor) {
        // Operations are replayed onto the given editor in the order they were recorded. The same
        // list feeds both stores, so both receive identical edits.
        operations.forEach { operation ->
            when (operation) {
                EditorOperation.Clear -> editor.clear()
                is EditorOperation.Remove -> editor.remove(operation.key)
                is EditorOperation.PutBoolean -> editor.putBoolean(operation.key, operation.value)
                is EditorOperation.PutFloat -> editor.putFloat(operation.key, operation.value)
                is EditorOperation.PutInt -> editor.putInt(operation.key, operation.value)
                is EditorOperation.PutLong -> editor.putLong(operation.key, operation.value)
                is EditorOperation.PutString -> editor.putString(operation.key, operation.value)
                is EditorOperation.PutStringSet -> editor.putStringSet(operation.key, operation.value)
            }
        }
    }

    /**
     * Used only to label error reports. For putString("x") followed by remove("y") it yields "x",
     * and it yields null when no operation has a key.
     */
    private fun firstAffectedKey(): String? =
        operations.firstNotNullOfOrNull { it.affectedKey }
}
