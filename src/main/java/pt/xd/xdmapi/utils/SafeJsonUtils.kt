/*
 * Wraps Gson so conversion exceptions are caught and logged through AppLogger with the target
 * type's simple name. Blank or failing input then gives an empty list, null or an empty string
 * instead of an exception.
 */
package pt.xd.xdmapi.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R

object SafeJsonUtils {

    /**
     * Reified T lets the TypeToken carry the real element type, so Gson builds T objects and not
     * generic maps.
     */
    inline fun <reified T>fromJsonToArray(json: String?): ArrayList<T>{
        if(json.isNullOrBlank()) return arrayListOf()
        return try{
            val itm = object: TypeToken<ArrayList<T>>(){}.type
            // Gson returns null for input such as "null", which becomes an empty list here.
            Gson().fromJson(json, itm) ?: arrayListOf()
        }catch (ex: Exception){
            AppLogger.logError(R.string.unexpected_error_converting_json_to_arraylist, *arrayOf(T::class.java.simpleName), throwable = ex)
            arrayListOf()
        }
    }

    inline fun <reified T>fromJson(json: String?): T? {
        if(json.isNullOrBlank()) return null
        return try{
            val itm = object: TypeToken<T>(){}.type
            return Gson().fromJson(json, itm)
        }catch (ex: Exception){
            AppLogger.logError(R.string.unexpected_error_converting_json_to_object, *arrayOf(T::class.java.simpleName), throwable = ex)
            null
        }
    }

    /**
     * A null input returns "", the same as a failed serialization, so callers cannot tell the two
     * apart.
     */
    fun <T>toJson(jsonElement: T?): String{
        return jsonElement?.let{
            try{
                Gson().toJson(it)
            }catch (ex: Exception){
                AppLogger.logError(R.string.unexpected_error_converting_object_to_json, *arrayOf(it!!::class.java.simpleName), throwable = ex)
                ""
            }
        } ?: ""
    }

}
