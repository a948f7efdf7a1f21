/*
 * Applies SyncMessage payloads to the offline store and keeps the in-memory ItemAvailabilityState
 * in line with it. processMessage picks a branch from the payload's class name and decodes the
 * JSON with Gson. For Create or Update only, it either upserts a kitchen item and recomputes its
 * availability, or inserts an item family. loadItemAvailabilityFromDatabase rebuilds that state
 * from stored unavailable items using the same index calculation. Failures are logged and turned
 * into a false return or no change, never rethrown.
 */
package pt.xd.kitchendisplay.sync

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.kitchendisplay.presentation.ui.components.ItemAvailabilityData
import pt.xd.kitchendisplay.presentation.ui.components.ItemAvailabilityState
import pt.xd.kitchendisplay.utils.ItemAvailabilityUtils
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.R
import pt.xd.xdmapi.entities.MobileItemFamily
import pt.xd.xdmapi.entities.MobileKitchenItem
import pt.xd.xdmapi.networkmessages.INetworkMessage
import pt.xd.xdmapi.networkmessages.SyncMessage

class DataSynchronizer(private val context: Context) {

    // Processes incoming sync messages
    private val dataProvider = OfflineDataProvider(context)
    private val gson = Gson()

    /**
     * Returns true only when the message was applied; non-sync messages, a missing object or type,
     * unknown types, other operations, store failures and exceptions all yield false.
     */
    fun processMessage(message: INetworkMessage): Boolean {
        if (message !is SyncMessage) {
            return false
        }

        try {
            // Extract object JSON string
            val objectJson = message.`object` ?: return false
            // objectType must equal the fully qualified class name, for example
            // pt.xd.xdmapi.entities.MobileKitchenItem, since it is compared with
            // ::class.java.name.
            val objectType = message.objectType ?: return false
            val operation = message.operation

            Log.d(TAG, "Processing sync message: type=$objectType, operation=$operation")

            when (objectType) {
                MobileKitchenItem::class.java.name -> {
                    val kitchenItem = gson.fromJson(objectJson, MobileKitchenItem::class.java)
                    Log.d(TAG, "Received MobileKitchenItem sync: id=${kitchenItem.id}, unavailableUntil=${kitchenItem.unavailableUntil}, restrictedAvailability=${kitchenItem.restrictedAvailability}")
                    when (operation) {
                        SyncMessage.OperationType.Create,
                        SyncMessage.OperationType.Update -> {
                            val result = dataProvider.upsertMobileKitchenItem(kitchenItem)
                            // A negative result means the store write failed; returning here keeps
                            // the availability state from reflecting an item that was not saved.
                            if (result < 0) {
                                AppLogger.logError(R.string.unexpected_error_processing_send_data_message)
                                return false
                            }
                            // Always sync item availability state to ItemAvailabilityState
                            syncItemAvailabilityState(kitchenItem)
                            Log.d(TAG, "Successfully synced item availability for: ${kitchenItem.id}")
                        }
                        else -> {
                            // Other operations are not handled for MobileKitchenItem
                            return false
                        }
                    }
                }
                MobileItemFamily::class.java.name -> {
                    val itemFamily = gson.fromJson(objectJson, MobileItemFamily::class.java)
                    when (operation) {
                        SyncMessage.OperationType.Create,
                        SyncMessage.OperationType.Update -> {
                            val result = dataProvider.insertItemFamily(itemFamily)
                            // Families return directly with the store result and skip the
                            // availability step, so the final true is reached only by kitchen
                            // items.
                            return result >= 0
                        }
                        else -> {
                            // Other operations are not handled for MobileItemFamily
                            return false
                        }
                    }
                }
                else -> return false
            }

            return true
        } catch (e: Exception) {
            AppLogger.logError(R.string.unexpected_error_processing_send_data_message, throwable = e)
            return false
        }
    }

    /**
     * Sync item availability state when a MobileKitchenItem is received via sync.
     * Calculates the availability index and updates ItemAvailabilityState.
     */
    private fun syncItemAvailabilityState(kitchenItem: MobileKitchenItem) {
        // Items without an id are skipped without logging.
        val itemId = kitchenItem.id ?: return
        val index = ItemAvailabilityUtils.calculateAvailabilityIndex(
            kitchenItem.unavailableUntil,
            kitchenItem.restrictedAvailability
        )
        // Unlike the database load, this sets the state even when the index is 0, so the latest
        // sync always replaces the item's entry.
        ItemAvailabilityState.set(
            itemKeyId = itemId,
            index = index,
            unavailableUntil = kitchenItem.unavailableUntil,
            displayName = kitchenItem.name
        )
    }

    /**
     * Load item availability states of unavailable items from the database.
     */
    fun loadItemAvailabilityFromDatabase() {
        try {
            Log.d(TAG, "Loading item availability from database...")
            // Only items the provider reports as unavailable are read; the index is then
            // recalculated per item, and any whose stored values now give index 0 are left out.
            val allItems = dataProvider.getUnavailableItems()

            // Filter to only items that should be displayed as marked out.
            val itemsToRefresh = allItems.mapNotNull { kitchenItem ->
                val itemId = kitchenItem.id ?: return@mapNotNull null
                val index = ItemAvailabilityUtils.calculateAvailabilityIndex(
                    kitchenItem.unavailableUntil,
                    kitchenItem.restrictedAvailability
                )
                if (index == 0) return@mapNotNull null
                itemId to ItemAvailabilityData(
                    index = index,
                    unavailableUntil = kitchenItem.unavailableUntil,
                    displayName = kitchenItem.name
                )
            }

            // Apply to state.
            ItemAvailabilityState.refreshFromItems(itemsToRefresh)
            Log.d(TAG, "Loaded ${itemsToRefresh.size} unavailable items from database. Total in state: ${ItemAvailabilityState.getUnavailableItemCount()}")
        } catch (e: Exception) {
            // An exception thrown before refreshFromItems leaves ItemAvailabilityState as it was;
            // the error is only logged.
            AppLogger.logError(R.string.unexpected_error_processing_send_data_message, throwable = e)
        }
    }

    companion object {
        private const val TAG = "DataSynchronizer"
    }
}
