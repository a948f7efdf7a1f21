/*
 * Gson TypeToken for a MutableList of Application.BlockedSequence, keeping the element type.
 */
package pt.xd.kitchendisplay.utils

import com.google.gson.reflect.TypeToken

private class BlockedSequenceListType : TypeToken<MutableList<Application.BlockedSequence>>()
