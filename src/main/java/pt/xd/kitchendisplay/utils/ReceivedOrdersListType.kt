/*
 * Gson TypeToken capturing ArrayList<MobileKitchenOrder> for deserializing received orders.
 */
package pt.xd.kitchendisplay.utils

import com.google.gson.reflect.TypeToken

import pt.xd.xdmapi.entities.MobileKitchenOrder

private class ReceivedOrdersListType : TypeToken<ArrayList<MobileKitchenOrder>>()
