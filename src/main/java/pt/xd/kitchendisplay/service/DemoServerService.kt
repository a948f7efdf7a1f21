/*
 * Runs a demo-mode Android service that fills the orders repository with random kitchen orders, so
 * the app can work without a real server. The companion's start swaps in a loopback device
 * configuration, resets the id counters and starts the service. onCreate then seeds sample data,
 * builds a per-index item property table from the demo_food_items array, adds one order, and
 * schedules a new order every 15 seconds. Every order goes through generateRandomOrder and
 * ordersRepository().addOrder. stopSuspend undoes the demo data, clears the demo flag and
 * configuration, and then stops the service; onDestroy cancels the timer and coroutine scope.
 */
package pt.xd.kitchendisplay.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.annotation.VisibleForTesting
import dagger.hilt.android.EntryPointAccessors
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.di.DemoTeardownEntryPoint
import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.DemoModeManager
import pt.xd.kitchendisplay.utils.DemoSampleData
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.entities.MobileItem
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.entities.myxd.DeviceConfiguration

class DemoServerService : Service() {

    /**
     * Set to false in onDestroy. The init sequence and the timer task check it so that no further
     * orders are added after shutdown starts.
     */
    @Volatile private var keepRunning: Boolean = true

    private var sendOrdersTimerTask: TimerTask? = null
    private var sendOrdersTimer: Timer? = null

    /**
     * Fields are var so attachDemoComplementIndices can update entries in place after the base map
     * is built.
     */
    data class DemoItemProperties(
        val itemKeyId: String,
        var preparationTime: Double,
        var itemType: Int,
        var complementItemIndex: Int
    )

    private lateinit var serviceScope: CoroutineScope

    companion object {
        /**
         * Process-wide guard so that only one instance runs; it is cleared in onDestroy or when
         * initialization fails.
         */
        @Volatile
        private var isRunning: Boolean = false
        /**
         * Orders get sequential ids from here. start resets it to 2000, so the first demo order is
         * 2000 and the next is 2001.
         */
        @Volatile
        private var nextOrderId: Int = 1000
        @Volatile
        private var nextItemUniqueId: Int = 1

        /**
         * Keyed by position in R.array.demo_food_items. It lives in the companion and is filled
         * only while empty, so a restarted service reuses the table already built.
         */
        private var itemPropertiesMap: Map<Int, DemoItemProperties> = mutableMapOf()

        /**
         * Positions in the demo_food_items string array; each must match that resource's ordering
         * for the names and roles to line up.
         */
        private const val INDEX_MENU = 0
        private const val INDEX_WELL_DONE = 1
        private const val INDEX_HAMBURGER = 3
        private const val INDEX_STEAK = 7
        private const val INDEX_VEGETABLE_SOUP = 8
        private const val INDEX_GRILLED_SALMON = 9
        private const val INDEX_SOUP = 13
        private const val INDEX_COCA_COLA = 12
        private const val INDEX_SPRITE = 14
        private const val INDEX_PEPSI = 15
        private const val INDEX_NO_SALT = 17
        private const val INDEX_WITH_ICE = 18
        private const val NO_COMPLEMENT = -1
        /**
         * Item key ids are this base plus the array index; for example, index 3 gets key "104".
         */
        private const val BASE_ITEM_KEY_ID = 101

        private const val DEMO_ORDER_INTERVAL_MS = 15_000L

        /**
         * Does nothing if an instance is already running or demo mode is off. The saved device
         * configuration is replaced before the service starts, so the app talks to the demo
         * loopback endpoint.
         */
        fun start(context: Context) {
            AppLogger.logDebug("Starting DemoServerService from companion object.")

            if (isRunning) return
            if (!DemoModeManager.isDemoMode(context)) return

            val myXDDataWrapper = Application.get(context)
            myXDDataWrapper.clearDeviceConfiguration()

            val demoSmartConnect = createDemoSmartConnectConfiguration()
            myXDDataWrapper.saveDeviceConfiguration(demoSmartConnect)

            nextOrderId = 2000
            nextItemUniqueId = 1

            context.startService(Intent(context, DemoServerService::class.java))
        }

        /**
         * The order matters here. Persisted demo data is deleted on the IO dispatcher first, then
         * completion keys for demo order ids (2000 and up) are removed, then orders are reloaded
         * and the memory cache is invalidated. Only after that are the demo flag and device
         * configuration cleared. The service is stopped even when demo mode is already off.
         */
        suspend fun stopSuspend(context: Context) {
            AppLogger.logDebug("Stopping DemoServerService from companion object.")

            val applicationContext = context.applicationContext
            if (DemoModeManager.isDemoMode(applicationContext)) {
                val teardown = EntryPointAccessors.fromApplication(
                    applicationContext,
                    DemoTeardownEntryPoint::class.java
                )
                withContext(teardown.ioDispatcher()) {
                    DemoSampleData.removeDemoPersistedData(applicationContext)
                }
                teardown.completedOrderRepository().removeCompletionKeysForOrdersWithIdAtLeast(2000)
                teardown.ordersRepository().loadOrders()
                Application.get(applicationContext).invalidateOrdersMemoryCache()
                DemoModeManager.setDemoMode(applicationContext, false)
                Application.get(applicationContext).clearDeviceConfiguration()
            }
            context.stopService(Intent(context, DemoServerService::class.java))
        }

        private fun createDemoSmartConnectConfiguration(): DeviceConfiguration {
            return DeviceConfiguration("127.0.0.1", 8990, "TOKENDEMO", 1, "DEMO", "DEMO")
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A second creation while isRunning is set stops itself at once. Otherwise, work runs on a
     * SupervisorJob scope, so one failed child coroutine does not cancel the others.
     */
    override fun onCreate() {
        super.onCreate()

        if (isRunning) {
            stopSelf()
            return
        }

        isRunning = true
        keepRunning = true

        val teardown = EntryPointAccessors.fromApplication(
            applicationContext,
            DemoTeardownEntryPoint::class.java
        )
        serviceScope = CoroutineScope(SupervisorJob() + teardown.ioDispatcher())

        serviceScope.launch {
            runDemoInitializationSequence()
        }
    }

    /**
     * keepRunning is checked between steps, so a destroy during seeding prevents the first order
     * and the timer. Any exception clears isRunning and stops the service.
     */
    private suspend fun runDemoInitializationSequence() {
        try {
            DemoSampleData.ensureSeeded(applicationContext)
            (applicationContext as? Application)?.notifyOfflineDataConfigurationChanged()
            initializeItemProperties()
            if (!keepRunning) return
            addDemoOrder()
            if (!keepRunning) return
            schedulePeriodicDemoOrders()
        } catch (e: Exception) {
            AppLogger.logError(pt.xd.xdmapi.R.string.error, throwable = e)
            isRunning = false
            stopSelf()
        }
    }

    /**
     * The timer thread can't call the suspending addDemoOrder directly, so each tick launches it
     * in serviceScope. The daemon timer waits one full interval before its first tick.
     */
    private fun schedulePeriodicDemoOrders() {
        val task = object : TimerTask() {
            override fun run() {
                if (!keepRunning) return
                serviceScope.launch {
                    addDemoOrder()
                }
            }
        }
        sendOrdersTimerTask = task
        val timer = Timer(true)
        sendOrdersTimer = timer
        timer.schedule(task, DEMO_ORDER_INTERVAL_MS, DEMO_ORDER_INTERVAL_MS)
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed, which runs onCreate
     * and the init sequence again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }

    /**
     * The timer is cancelled before the scope so that no new launches are attempted on a cancelled
     * scope.
     */
    override fun onDestroy() {
        super.onDestroy()
        isRunning = false
        keepRunning = false
        sendOrdersTimerTask?.cancel()
        sendOrdersTimer?.cancel()
        sendOrdersTimerTask = null
        sendOrdersTimer = null
        serviceScope.cancel()
    }

    @VisibleForTesting
    internal suspend fun addDemoOrder() {
        try {
            val order = generateRandomOrder()

            val teardown = EntryPointAccessors.fromApplication(
                applicationContext,
                DemoTeardownEntryPoint::class.java
            )
            teardown.ordersRepository().addOrder(order)
        } catch (e: Exception) {
            AppLogger.logError(pt.xd.xdmapi.R.string.error, throwable = e)

        }
    }

    /**
     * Complement links are attached after the base map is built, because
     * attachDemoComplementIndices relies on the entries already existing.
     */
    private fun initializeItemProperties() {
        if (itemPropertiesMap.isNotEmpty()) return
        val withComplements = attachDemoComplementIndices(buildBaseDemoItemPropertiesMap())
        itemPropertiesMap = withComplements
    }

    /**
     * Indices missing from explicitItemTypes get type 0. Items that MobileItem treats as menus or
     * complements get a preparation time of 0. Every other item gets a random whole number from 5
     * to 29, which stays fixed for the life of the table.
     */
    private fun buildBaseDemoItemPropertiesMap(): Map<Int, DemoItemProperties> {
        val explicitItemTypes = mapOf(
            INDEX_MENU to 4,
            INDEX_WELL_DONE to 3,
            INDEX_NO_SALT to 3,
            INDEX_WITH_ICE to 3
        )

        val itemNames = resources.getStringArray(R.array.demo_food_items)

        return itemNames.indices.associate { menuItemIndex ->
            val itemKeyId = BASE_ITEM_KEY_ID + menuItemIndex
            val itemType = explicitItemTypes[menuItemIndex] ?: 0

            menuItemIndex.let { it ->
                it to DemoItemProperties(
                    itemKeyId = itemKeyId.toString(),
                    preparationTime = if (MobileItem.isMenu(itemType) || MobileItem.isComplement(itemType)) {
                        0.0
                    } else {
                        Random.nextInt(5, 30).toDouble()
                    },
                    itemType = itemType,
                    complementItemIndex = NO_COMPLEMENT
                )
            }
        }
    }

    /**
     * The map's values are mutated in place and the same map is returned. A lookup that finds no
     * entry, such as when the array is shorter, is skipped through the safe call.
     */
    private fun attachDemoComplementIndices(
        itemPropertiesMap: Map<Int, DemoItemProperties>
    ): Map<Int, DemoItemProperties> {
        itemPropertiesMap[INDEX_HAMBURGER]?.complementItemIndex = INDEX_WELL_DONE
        itemPropertiesMap[INDEX_STEAK]?.complementItemIndex = INDEX_WELL_DONE
        itemPropertiesMap[INDEX_SOUP]?.complementItemIndex = INDEX_NO_SALT
        itemPropertiesMap[INDEX_COCA_COLA]?.complementItemIndex = INDEX_WITH_ICE
        itemPropertiesMap[INDEX_SPRITE]?.complementItemIndex = INDEX_WITH_ICE
        itemPropertiesMap[INDEX_PEPSI]?.complementItemIndex = INDEX_WITH_ICE
        return itemPropertiesMap
    }

    /**
     * The table number is 1 to 49, and the description joins the demo_table string and that number
     * with a space. The order and each item get an all-true printers array of size 20.
     */
    private fun generateRandomOrder(): MobileKitchenOrder {
        val orderId = nextOrderId++
        val tableId = Random.nextInt(1, 50)
        val tableStr = getString(R.string.demo_table)
        val userNames = resources.getStringArray(R.array.demo_user_names)
        val itemNames = resources.getStringArray(R.array.demo_food_items)
        val userName = userNames.random()

        val kitchenOrderItems = arrayListOf<MobileKitchenOrderContent>()
        createRandomKitchenOrderItems(itemNames, orderId, kitchenOrderItems)


        val fullTableDescription = "$tableStr $tableId"
        val customerName = getString(R.string.demo_customer_name)
        val courseDisplaysAux = BooleanArray(20) { true }

        return MobileKitchenOrder().apply {
            this.orderId = orderId
            tableNumber = tableId
            setTableDescription(fullTableDescription)
            this.userName = userName
            this.customerName = customerName
            content = kitchenOrderItems
            printers = courseDisplaysAux
            timeReceived = System.currentTimeMillis()
        }
    }

    /**
     * Between 1 and 9 draws are made. Draws that land on a complement or a missing index add
     * nothing, so an order can end up with fewer top-level items than numItems, or with none at
     * all.
     */
    private fun createRandomKitchenOrderItems(
        itemNames: Array<out String>,
        orderId: Int,
        kitchenOrderItems: ArrayList<MobileKitchenOrderContent>
    ) {
        val numItems = Random.nextInt(1, 10)
        for (i in 1..numItems) {
            val mainOrderItem = createMainOrderItem(
                itemNames, orderId, kitchenOrderItems, parentId = 0
            )

            if (mainOrderItem != null && MobileItem.isMenu(mainOrderItem.itemType)) {
                createMenuSubItems(itemNames, orderId, kitchenOrderItems, mainOrderItem)
            }
        }
    }

    /**
     * A menu gets three fixed children: vegetable soup, grilled salmon and Pepsi. Each is parented
     * to the menu item and passed the menu's quantity, so a menu with quantity 3 gives children
     * with quantity 3.
     */
    private fun createMenuSubItems(
        itemNames: Array<out String>,
        orderId: Int,
        kitchenOrderItems: ArrayList<MobileKitchenOrderContent>,
        menuMainItemContent: MobileKitchenOrderContent
    ) {
        // These non-null assertions rely on initializeItemProperties having built entries at these
        // indices.
        val soupItemProperties = itemPropertiesMap[INDEX_VEGETABLE_SOUP]!!

        createMainOrderItem(
            orderId, soupItemProperties, itemNames, INDEX_VEGETABLE_SOUP,
            menuMainItemContent.id, menuMainItemContent.quantity, kitchenOrderItems
        )

        val fishItemProperties = itemPropertiesMap[INDEX_GRILLED_SALMON]!!

        createMainOrderItem(
            orderId, fishItemProperties, itemNames, INDEX_GRILLED_SALMON,
            menuMainItemContent.id, menuMainItemContent.quantity, kitchenOrderItems
        )

        val pepsiItemProperties = itemPropertiesMap[INDEX_PEPSI]!!

        createMainOrderItem(
            orderId, pepsiItemProperties, itemNames, INDEX_PEPSI,
            menuMainItemContent.id, menuMainItemContent.quantity, kitchenOrderItems
        )
    }

    /**
     * The item is picked uniformly from all array indices. Complements are rejected with null, so
     * they only appear attached to a parent item.
     */
    private fun createMainOrderItem(
        itemNames: Array<out String>,
        orderId: Int,
        kitchenOrderItems: ArrayList<MobileKitchenOrderContent>,
        parentId: Int
    ): MobileKitchenOrderContent? {
        val randomItemIndex = Random.nextInt(itemNames.size)

        val itemProps = itemPropertiesMap[randomItemIndex]

        if (itemProps == null || MobileItem.isComplement(itemProps.itemType)) return null

        val orderItem: MobileKitchenOrderContent? = createMainOrderItem(
            orderId, itemProps, itemNames, randomItemIndex, parentId, 0.0, kitchenOrderItems
        )
        return orderItem
    }

    /**
     * The main item is appended first. If it has a complement link, a coin flip decides whether to
     * append the complement, parented to the main item's id. Null is returned when the linked
     * complement entry can't be found, even though the main item was already added.
     */
    private fun createMainOrderItem(
        orderId: Int,
        itemProps: DemoItemProperties,
        itemNames: Array<out String>,
        randomItemIndex: Int,
        parentId: Int,
        quantityParam: Double = 0.0,
        kitchenOrderItems: ArrayList<MobileKitchenOrderContent>
    ): MobileKitchenOrderContent? {
        val mainOrderItem = createMobileKitchenOrderContent(
            orderId = orderId,
            itemProps = itemProps,
            itemDescription = itemNames[randomItemIndex],
            parentId = parentId,
            quantityParam = quantityParam
        )

        kitchenOrderItems.add(mainOrderItem)

        if (itemProps.complementItemIndex != NO_COMPLEMENT) {
            if (Random.nextBoolean()) {
                val complementProperties = itemPropertiesMap[itemProps.complementItemIndex] ?: return null
                kitchenOrderItems.add(
                    createMobileKitchenOrderContent(
                        orderId = orderId,
                        itemProps = complementProperties,
                        itemDescription = itemNames[itemProps.complementItemIndex],
                        parentId = mainOrderItem.id
                    )
                )
            }
        }
        return mainOrderItem
    }


    /**
     * A quantityParam of zero or less is replaced by a random 1 to 4. Complement items always get
     * quantity 1. Each call takes the next value of nextItemUniqueId and a fresh random GUID.
     */
    private fun createMobileKitchenOrderContent(
        orderId: Int,
        itemProps: DemoItemProperties,
        itemDescription: String,
        parentId: Int = 0,
        quantityParam: Double = 0.0
    ): MobileKitchenOrderContent {
        val quantity = if (quantityParam <= 0) Random.nextInt(1, 5).toDouble() else quantityParam

        val isComplement = MobileItem.isComplement(itemProps.itemType)

        val finalQuantity = if (isComplement) 1.0 else quantity

        val uniqueId = nextItemUniqueId++
        return MobileKitchenOrderContent(
            id = uniqueId,
            parentId = parentId,
            parentOrder = orderId,
            itemKeyId = itemProps.itemKeyId,
            itemType = itemProps.itemType,
            itemDescription = itemDescription,
            itemShortName = null,
            quantity = finalQuantity,
            preparationTime = itemProps.preparationTime,
            printers = BooleanArray(20) { true },
            guid = UUID.randomUUID().toString()
        )
    }
}
