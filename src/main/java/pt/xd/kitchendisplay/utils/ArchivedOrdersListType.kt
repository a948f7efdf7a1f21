/*
 * Gson TypeToken capturing ArrayList<MobileKitchenOrder> so lists deserialize with their element
 * type.
 */
package pt.xd.kitchendisplay.utils

import com.google.gson.reflect.TypeToken

import pt.xd.xdmapi.entities.MobileKitchenOrder

private class ArchivedOrdersListType : TypeToken<ArrayList<MobileKitchenOrder>>()
