package pt.xd.kitchendisplay

import android.content.Context
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import pt.xd.kitchendisplay.data.OfflineDataProvider
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.ProgressDialogAsyncTask
import pt.xd.xdmapi.entities.MobileBoardZone
import pt.xd.xdmapi.entities.MobileException
import pt.xd.xdmapi.entities.MobileItemFamily
import pt.xd.xdmapi.entities.MobileKitchenItem
import pt.xd.xdmapi.entities.MobileServerSettings
import pt.xd.xdmapi.entities.MobileUser
import pt.xd.xdmapi.entities.ProductionArea
import pt.xd.xdmapi.entities.ProductionPrinter
import pt.xd.xdmapi.entities.ProductionStage
import pt.xd.xdmapi.networkmessages.GetDataListMessage
import pt.xd.xdmapi.networkmessages.PostDataListMessage
import pt.xd.xdmapi.networkmessages.SyncVars
import pt.xd.xdmapi.networkutils.PostDataListMessageStreamParser
import pt.xd.xdmapi.networkutils.TCPClient
import pt.xd.xdmapi.socket_tasks.SocketXDConnectionsAsyncTask
import pt.xd.xdmapi.utils.Device
import pt.xd.xdmapi.utils.MobileConstants

/**
 * Async task that requests entity lists from the server over TCP and stores them
 * in the local offline database.
 *
 * Key responsibilities:
 * - Send the request to the server and handle its response
 * - Parse incoming entity lists (which may be compressed Base64+GZIP)
 * - Store received entities through the OfflineDataProvider
 * - Update the shared SyncVars state and notify when all runs are done
 */
class GetLocalDataAsyncTask : SocketXDConnectionsAsyncTask {
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * Each task builds its own OfflineDataProvider from its context.
     */
    private var dataProvider: OfflineDataProvider

    /**
     * Constructor without progress dialog.
     */
    constructor(context: Context) : super(context, false) {
        dataProvider = OfflineDataProvider(context)
    }

    /**
     * Constructor that reports progress to the given dialog task.
     */
    constructor(context: Context, dialogTask: ProgressDialogAsyncTask) : super(context, true, dialogTask) {
        dataProvider = OfflineDataProvider(context)
    }

    /**
     * Invoked once, by whichever task's completion brings SyncVars.countRuns to
     * SyncVars.neededRuns.
     */
    var onAllEntitiesLoaded: (() -> Unit)? = null

    /**
     * Part of the list being stored: only part 0 clears the table, later parts add to it.
     */
    private var receivedPart = 0

    /**
     * Parse incoming entity data from the server.
     * 
     * Entity data comes in two formats:
     * - Uncompressed: Plain JSON string
     * - Compressed: Base64-encoded GZIP JSON
     * 
     * The method parses the entities and inserts them within a database transaction.
     * Progress messages update the UI during insert operations.
     * 
     * @return true if entities were successfully parsed and stored
     * @throws Exception rethrown after setting the error on parse or database write failures
     */
    override fun handlePostDataList(message: PostDataListMessage): Boolean {
        // The sender puts a fully qualified class name here; each branch compares it with the Java
        // class name of one entity type.
        val token = message.objectType
        receivedPart = message.part

        try {
            val db = dataProvider.writableDatabase
            // Parsing, the table reset and every insert share this one transaction. If anything
            // throws before the commit, the reset is rolled back too, so the table keeps its
            // earlier rows.
            db.beginTransaction() // Wrap all inserts in single transaction
            try {
                when (token) {
                    MobileBoardZone::class.java.name -> {
                        // The payload must be a top-level JSON array, or this throws and the
                        // transaction rolls back.
                        val inserts = PostDataListMessageStreamParser.parse<MobileBoardZone>(message)

                        // Generic notification message
                        val entityNotificationName = context.getString(R.string.entity_board_zones)
                        // Reset runs only after the whole array has parsed, so a malformed payload
                        // never clears the board zones table.
                        processList(inserts, {dataProvider.resetBoardsZones()}, {boardFamily ->  dataProvider.insertBoardZone(boardFamily)}, entityNotificationName)

                    }
                    MobileUser::class.java.name -> {
                        val inserts = PostDataListMessageStreamParser.parse<MobileUser>(message)

                        // Generic notification message
                        val entityNotificationName = context.getString(R.string.entity_users)
                        processList(inserts, {dataProvider.resetUsers()}, {user ->  dataProvider.insertUser(user)}, entityNotificationName)

                    }
                    MobileServerSettings::class.java.name -> {
                        val inserts = PostDataListMessageStreamParser.parse<MobileServerSettings>(message)

                        // Generic notification message
                        val entityNotificationName = context.getString(R.string.entity_server_settings)
                        processList(inserts, {dataProvider.resetServerSettings()}, {serverSettings ->  dataProvider.insertServerSettings(serverSettings)}, entityNotificationName)

                    }
                    ProductionArea::class.java.name -> {
                        val inserts = PostDataListMessageStreamParser.parse<ProductionArea>(message)

                        // Generic notification message
                        val entityNotificationName = context.getString(R.string.entity_production_areas)
                        processList(inserts, {dataProvider.resetProductionArea()}, {productionArea ->  dataProvider.insertProductionAreaFullObject(productionArea)}, entityNotificationName)

                    }
                    ProductionStage::class.java.name -> {
                        val inserts = PostDataListMessageStreamParser.parse<ProductionStage>(message)

                        // Generic notification message
                        val entityNotificationName = context.getString(R.string.entity_production_stages)
                        processList(inserts, {dataProvider.resetProductionStages()}, {productionStage ->  dataProvider.insertProductionStage(productionStage)}, entityNotificationName)

                    }
                    ProductionPrinter::class.java.name -> {
                        val inserts = PostDataListMessageStreamParser.parse<ProductionPrinter>(message)

                        // Generic notification message
                        val entityNotificationName = context.getString(R.string.printers)
                        processList(inserts, {dataProvider.resetProductionPrinters()}, {productionPrinter ->  dataProvider.insertProductionPrinter(productionPrinter)}, entityNotificationName)

                    }
                    MobileKitchenItem::class.java.name -> {
                        val inserts = PostDataListMessageStreamParser.parse<MobileKitchenItem>(message)

                        // Generic notification message
                        val entityNotificationName = context.getString(R.string.entity_items)
                        processList(inserts, {dataProvider.resetItems()}, {item ->  dataProvider.insertMobileKitchenItemFullObject(item)}, entityNotificationName)

                    }
                    MobileItemFamily::class.java.name -> {
                        val inserts = PostDataListMessageStreamParser.parse<MobileItemFamily>(message)

                        // Generic notification message
                        val entityNotificationName = context.getString(R.string.entity_item_families)
                        processList(inserts, {dataProvider.resetItemFamilies()}, {itemFamily ->  dataProvider.insertItemFamily(itemFamily)}, entityNotificationName)
                    }
                }
                // Also reached when the object type matches no branch. An empty transaction is
                // then committed and the method returns true.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            return true
        } catch (e : Exception) {
            // The error is set before rethrowing so it is still recorded if a caller swallows the
            // exception.
            error = MobileException(999, null, "")
            AppLogger.logError(pt.xd.xdmapi.R.string.unexpected_error_processing_terminal_info, token, throwable = e)
            throw e
        } finally{
            // This is the private progress helper, not the database transaction. It runs on
            // success and on failure, so the last progress line is always moved into the dialog
            // log.
            endTransaction()
        }

    }

    /**
     * Helper function to process a list of entities by resetting the table and inserting all items.
     * 
     * This is called for each part of each entity type during sync (items, families, users, etc.)
     * The pattern is: reset on the first part, then insert new data from server.
     * 
     * @param items List of entities received from server
     * @param resetAction Function to clear the table before import
     * @param insertAction Function to insert a single entity
     * @param entityName Human-readable name for progress messages
     */
    private fun <T> processList(
        items: List<T>,
        resetAction: () -> Unit,
        insertAction: (T) -> Unit,
        entityName: String
    ) {
        // The table is cleared before the first part only, so an empty first part leaves it empty
        // once the transaction commits, and the later parts of a long list add to it.
        if (receivedPart == 0) resetAction()
        // The list is this task's answer: onPostExecute hands it to toActivity.transferList.
        serverAnswer = items
        // Progress starts at 0 and rises by one per insert. With 3 items the counter shows 0, 1,
        // 2, then 3 of 3.
        dialogTask?.temporaryMessage = "${context.getString(pt.xd.xdmapi.R.string.loaded)} 0 ${context.getString(pt.xd.xdmapi.R.string.of)} ${items.size} $entityName..."
        var count = 0
        for (item in items) {
            count++
            insertAction(item)
            dialogTask?.temporaryMessage = "${context.getString(pt.xd.xdmapi.R.string.loaded)} $count ${context.getString(pt.xd.xdmapi.R.string.of)} ${items.size} $entityName..."
        }
    }

    private fun endTransaction() {
        // Only a non-empty pending line is logged. Clearing it stops the next call from logging
        // the same line twice.
        if (dialogTask != null && dialogTask!!.temporaryMessage.isNotEmpty()) {
            dialogTask!!.addMessage("<font>" + dialogTask!!.temporaryMessage + "</font>")
            dialogTask!!.temporaryMessage = ""
        }
    }

    override fun handleResponse(data: StringBuilder, tcpClient: TCPClient): Boolean {
        // First, delegates to base class for common messages...
        if (super.handleResponse(data, tcpClient)) return true
        // Init response
        val message = data.toString()
        val messageIdentifier = MobileConstants.getMessageIdentifier(message)
        // Identifier 8 is parsed as a GetDataListMessage failure and keeps the server's error id
        // and text. Any other unhandled message gets code 1001.
        if (messageIdentifier == 8) {
            val failure = GetDataListMessage.Failure.parse(message)
            error = MobileException(failure.errorId, failure.errorDescription, null)
        } else {
            error = MobileException(1001)
        }
        // Always true, so every received message counts as handled.
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: String): Int {

        // A state of 0 from the base class means nothing is sent and no shared state is touched.
        val state = super.doInBackground(*params)
        if (state == 0) {
            return 0
        }

        // Each run opens its own client, with this task as the receiver of messages.
        val tcpClient = TCPClient(this)
        @Suppress("DEPRECATION")
        val returnMessage = tcpClient.sendMessage(params[0], responseTimeout / 2, responseTimeout)

        // Send results 1 and 2 become errors 500 and 905 and are also copied to the shared
        // SyncVars state.
        if (returnMessage == 1) {
            error = MobileException(500)
            SyncVars.error = error
        }
        else if (returnMessage == 2) {
            error = MobileException(905)
            SyncVars.error = error
        }
        // SyncVars.error is shared by every run. An error with code 600 from any run is never
        // overwritten. Otherwise this run's error replaces it, unless this run has no error.
        if (SyncVars.error != null) {
            if (SyncVars.error!!.code != 600 && error != null) { // An earlier error with code 600 is kept
                SyncVars.error = error
            }
        } else {
            SyncVars.error = error
        }
        return returnMessage
    }

    override fun messageReceived(receivedString : StringBuilder, tcpClient: TCPClient) {

        try {
            if (dialogTask != null) {
                // The parsing notice replaces any pending progress line until processing writes a
                // new one.
                dialogTask!!.temporaryMessage = context.getString(pt.xd.xdmapi.R.string.parsingdata)
            }
            // Exceptions from response handling never leave this method. They are logged, and this
            // run's error becomes code 1000.
            handleResponse(receivedString, tcpClient)
        } catch (exc: Exception) {
            error = MobileException(1000,null,"")
            AppLogger.logError(pt.xd.xdmapi.R.string.unexpected_error_reading_update_response, throwable = exc)
        }
    }

    /**
     * Each finishing task increments the shared run count. Only the task that makes it equal
     * neededRuns reports completion; with 8 needed runs, that is the eighth task to finish.
     */
    @Deprecated("Deprecated in Java")
    override fun onPostExecute(state: Int?) {
        // Update run count
        SyncVars.countRuns++

        if (SyncVars.countRuns == SyncVars.neededRuns) {
            // TODO: Change message to something more specific
            if (SyncVars.error == null && dialogTask != null)  {
                // The success message depends on the shared error, not this run's, so one failed
                // run stops it for the whole batch.
                dialogTask!!.addMessage(context.getString(pt.xd.xdmapi.R.string.synced))
                Device.dismissNotification(context, -1)
            }
            // TODO: Add event to call this through an interface call (so that I can have many listeners...),in the same was as the 'toActivity'
            if (onAllEntitiesLoaded != null)
                // Runs on the completing task whether or not any run failed.
                onAllEntitiesLoaded!!.invoke()
            }

        if (toActivity != null) {
            // With no answer and an error, the error is sent. With an answer, only a list is sent.
            // With neither, a generic 1000 error is sent.
            if (serverAnswer == null && error != null) {
                toActivity!!.transferException(error!!)
            } else if (serverAnswer != null) {
                // The exact class is compared, so an answer that is a subclass of ArrayList or
                // another type is not passed on.
                if (serverAnswer!!.javaClass == ArrayList::class.java)
                    toActivity!!.transferList(serverAnswer as java.util.ArrayList<Any>)
            } else {
                toActivity!!.transferException(MobileException(1000))
            }
        }

        // Any error in this run, even one kept out of SyncVars by the 600 rule, asks the shared
        // sync state to abort.
        if (error != null) {
            // Abort...
            SyncVars.shouldAbort()
        }

        super.onPostExecute(state)
    }

}
