/*
 * Gives Gson the full ArrayList<Boolean> type for parsing saved printer flags.
 */
package pt.xd.kitchendisplay.domain.order

import com.google.gson.reflect.TypeToken

internal class SavedPrinterListType : TypeToken<ArrayList<Boolean>>()
