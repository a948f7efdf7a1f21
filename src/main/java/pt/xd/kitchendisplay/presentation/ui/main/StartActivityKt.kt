/*
 * Provides file-private helpers that read typed Serializable and Parcelable extras from an Intent
 * through IntentCompat, next to a wait constant given in milliseconds.
 */
@file:JvmName("StartActivityKt")

package pt.xd.kitchendisplay.presentation.ui.main

import android.content.Intent
import android.os.Parcelable
import androidx.core.content.IntentCompat
import java.io.Serializable

/**
 * 12000 ms is 12 seconds.
 */
private const val SMART_CONNECT_RESPONSE_WAIT_MS = 12000L

/** Reads a serializable extra through [IntentCompat]. */
private inline fun <reified T : Serializable> Intent.serializableExtra(key: String): T? =
    IntentCompat.getSerializableExtra(this, key, T::class.java)

/** Reads a parcelable extra through [IntentCompat]. */
private inline fun <reified T : Parcelable> Intent.parcelableExtra(key: String): T? =
    IntentCompat.getParcelableExtra(this, key, T::class.java)
