/*
 * Gson TypeToken for a String-to-String map, keeping both type arguments.
 */
package pt.xd.kitchendisplay.utils

import com.google.gson.reflect.TypeToken

private class StageBackupCacheType : TypeToken<Map<String, String>>()
