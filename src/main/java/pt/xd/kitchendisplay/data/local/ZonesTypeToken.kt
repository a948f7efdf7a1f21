package pt.xd.kitchendisplay.data.local

import com.google.gson.reflect.TypeToken

import kotlin.Pair

/**
 * Type token pentru Gson fromJson.
 */
internal class ZonesTypeToken : TypeToken<ArrayList<Pair<Int, Boolean>>>()
