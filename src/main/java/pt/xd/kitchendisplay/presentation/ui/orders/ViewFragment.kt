package pt.xd.kitchendisplay.presentation.ui.orders

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import pt.xd.kitchendisplay.data.local.PreferencesDataSource
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository
import pt.xd.kitchendisplay.domain.utils.PendingStageWrites
import pt.xd.kitchendisplay.entities.extractGuids
import pt.xd.kitchendisplay.presentation.ui.filters.KdsFilterCriteria
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity
import pt.xd.kitchendisplay.presentation.utils.OrderSortHelper
import pt.xd.kitchendisplay.presentation.utils.TransferConfirmationEntryPoint
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

open class ViewFragment : Fragment() {

    // region Campos partilhados

    var receivedOrders: ArrayList<MobileKitchenOrder>? = null

    var archivedOrders: ArrayList<MobileKitchenOrder>? = null

    protected var recyclerView: RecyclerView? = null
    protected var adapter: RecyclerView.Adapter<*>? = null
    protected var adapter2: RecyclerView.Adapter<*>? = null
    protected lateinit var application: Application
    protected lateinit var prefs: SharedPreferences

    /**
     * Maps orderId to its last adapter position.
     */
    protected val lastKnownOrderPositions: MutableMap<Int, Int> = mutableMapOf()

    var numberOfColumns = 0
        protected set

    /** Critérios de filtro dos pedidos na UI. */
    var currentFilterCriteria: KdsFilterCriteria? = null

    // endregion

    protected open val forceOrderByTime: Boolean
        get() = prefs.getBoolean("pref_key_forceorderbytime", true)

    protected open val voidPriority: Boolean
        get() = prefs.getBoolean("pref_key_voidpriority", false)

    /**
     * Orders by delivery time when delivery time is shown and ordering by it is enabled.
     */
    protected open val orderByDeliveryTime: Boolean
        get() = prefs.getBoolean("pref_key_showdeliverytime", true) &&
                prefs.getBoolean("pref_key_orderbydeliverytime", false)

    protected open val orderSortAscending: Boolean
        get() = prefs.getBoolean("pref_key_order_sort_ascending", true)

    protected fun getOrderSortTime(order: MobileKitchenOrder): Long =
        OrderSortHelper.getOrderSortTime(order, orderByDeliveryTime)

    protected fun orderTimeComparator(): Comparator<MobileKitchenOrder> =
        if(voidPriority)
            OrderSortHelper.comparatorWithVoidPriority(orderByDeliveryTime, orderSortAscending)
        else
            OrderSortHelper.comparator(orderByDeliveryTime, orderSortAscending)

    protected fun completedOrderComparator(): Comparator<MobileKitchenOrder> =
        OrderSortHelper.completedComparator()

    private var batchMessagesToServer = false
    /** Fila de mensagens agrupadas, uma por orderId. */
    private val batchMessagesQueue = mutableMapOf<Int, MobileKitchenOrder>()
    private val completionFlowMutex = Mutex()
    private val pendingStageWrites = PendingStageWrites()

    /**
     * Guarda a última posição conhecida do pedido com [orderId].
     */
    protected fun rememberOrderPosition(orderId: Int, position: Int) {
        lastKnownOrderPositions[orderId] = position
    }

    /** Obtém e remove a última posição conhecida para o pedido com [orderId]. */
    protected fun consumeOrderPosition(orderId: Int): Int? =
        lastKnownOrderPositions.remove(orderId)

    open fun isShowingSomething(): Boolean = receivedOrders?.isNotEmpty() == true

    private lateinit var act: StartActivity

    /**
     * requireContext throws if first accessed while detached; later accesses reuse the lazy value.
     */
    protected val transferConfirmationRepository: TransferConfirmationRepository by lazy {
        EntryPointAccessors.fromApplication(
            requireContext().applicationContext,
            TransferConfirmationEntryPoint::class.java
        ).transferConfirmationRepository()
    }

    protected val preferencesDataSource: PreferencesDataSource by lazy {
        EntryPointAccessors.fromApplication(
            requireContext().applicationContext,
            TransferConfirmationEntryPoint::class.java
        ).preferencesDataSource()
    }

    /**
     * SharedPreferences holds its listeners weakly, so the listener is kept in a field; only the
     * sort-direction key re-sorts the received list in place.
     */
    private val orderSortPreferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "pref_key_order_sort_ascending") {
                receivedOrders?.sortWith(orderTimeComparator())
                updateVisibleOrders()
            }
        }

    private val defaultStringMap by lazy { mutableMapOf<String, String>() }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to any host other than StartActivity throws ClassCastException here.
        act = context as StartActivity
        application = Application.get(act)
        prefs = PreferenceManager.getDefaultSharedPreferences(act)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        archivedOrders = application.archivedOrders
        receivedOrders = application.receivedOrders
        sortReceivedOrdersById()
        act.updateViews()

        // Returning null means this base fragment has no view of its own.
        return null
    }

    override fun onResume() {
        super.onResume()
        prefs.registerOnSharedPreferenceChangeListener(orderSortPreferenceListener)
    }

    override fun onPause() {
        // The listener is active only between onResume and onPause, so a sort change made while
        // paused is not applied by this listener.
        prefs.unregisterOnSharedPreferenceChangeListener(orderSortPreferenceListener)
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the adapter stops the RecyclerView holding it after the view is gone.
        recyclerView?.adapter = null
    }

    protected fun ensureArchivedOrdersInitialized() {
        if (archivedOrders == null) {
            archivedOrders = ArrayList()
        }
    }

    /* Finds the received order matching [order]; falls back to a unique match by order id and table. */
    protected fun resolveOriginalOrderForCompletion(order: MobileKitchenOrder): MobileKitchenOrder? {
        // An order with null content searches with an empty guid set.
        val guids = order.content?.extractGuids() ?: emptySet()
        // The fallback applies only when exactly one received order shares the id and table; none
        // or several gives null.
        return findOriginalOrderInReceived(order.orderId, order.tableNumber, guids)
            ?: receivedOrders
                ?.filter { it.orderId == order.orderId && it.tableNumber == order.tableNumber }
                ?.singleOrNull()
    }

    /* Set printer configuration based on preferences. */
    protected fun setPrintingConfiguration(order: MobileKitchenOrder) {
        order.setPrintingConfig(
            if (prefs.getBoolean("pref_key_printItemsOnOneTicket", false))
                MobileKitchenOrder.MobileKitchenPrintingConfiguration.AllProductsInOneSlip.value
            else
                MobileKitchenOrder.MobileKitchenPrintingConfiguration.Individual.value
        )
    }

    /* Refresh all received orders and persist. */
    open fun reset() {
        val size = receivedOrders?.size ?: 0
        // An empty list skips the adapter notification but still persists and refreshes.
        if (size > 0)
            adapter?.notifyItemRangeChanged(0,size)
        application.updateStorage()
        act.updateViews()
    }

    /* Remove a single order AND archive its content. */
    open fun remove(position: Int) {
        val order = receivedOrders!![position]
        // The position is recorded before removal so it can be read back later through
        // consumeOrderPosition.
        lastKnownOrderPositions[order.orderId] = position

        // Every content line is archived before the order leaves the list, and the adapter is told
        // only after the list has changed.
        for (content in order.content!!) {
            archive(order, content!!)
        }
        receivedOrders!!.removeAt(position)
        adapter!!.notifyItemRemoved(position)

        application.updateStorage()
        act.updateViews()
    }

    /* Base implementation only persists and refreshes the UI. */
    open fun remove(parentId: Int, childGuid: String, quantity: Double = 0.0, fromServer: Boolean = false) {
        application.updateStorage()
        act.updateViews()
    }

    protected fun removeContentByGuidFromReceivedOrders(
        parentId: Int,
        childGuid: String,
        quantity: Double,
        fromServer: Boolean,
        onAfterChange: () -> Unit,
    ): Boolean {
        val idx = getPosition(parentId, childGuid)
        // When no order matches, this returns false without calling onAfterChange.
        if (idx == -1) return false
        val order = receivedOrders?.getOrNull(idx) ?: return false
        setPrintingConfiguration(order)
        val contents = order.content ?: return false
        // Walking backwards keeps unvisited indices stable if removeAt runs, and the break means
        // only the highest-indexed line with this guid is touched.
        for (i in contents.indices.reversed()) {
            val content = contents[i]
            if (content.guid == childGuid) {
                // From the server, archive only when the whole remaining quantity is removed.
                val quantityMatchesRemoval = content.quantity <= quantity
                // Local removals always archive the line; a server removal archives only when it
                // covers the whole remaining quantity, so removing 1 of 3 archives nothing and
                // leaves 2.
                if (!fromServer || quantityMatchesRemoval) {
                    archive(order, content, fromServer)
                }
                when (content.quantity) {
                    // Double quantities are compared exactly here; an exact match drops the line,
                    // otherwise the removed amount is subtracted, e.g. 3.0 minus 1.0 leaves 2.0,
                    // and the line is dropped only once it reaches zero or below.
                    quantity -> contents.removeAt(i)
                    else -> {
                        content.setQuantity(content.quantity - quantity)
                        if (content.quantity <= 0) contents.removeAt(i)
                    }
                }
                break
            }
        }
        // An order whose last content line was removed leaves the received list entirely.
        if (order.content.isNullOrEmpty()) receivedOrders?.remove(order)
        onAfterChange()
        return true
    }

    protected fun persistAndRefreshUi(onRefresh: () -> Unit) {
        // The caller's refresh runs first, so storage and views reflect its changes.
        onRefresh()
        application.updateStorage()
        act.updateViews()
    }

    /* Writes the stage snapshots of [orders] to the repository on the IO dispatcher. */
    protected fun persistStageUpdatesToRepository(vararg orders: MobileKitchenOrder) {
        val startActivity = (activity as? StartActivity)
        // This returns quietly when the fragment is detached, the host is not StartActivity, or
        // there are no snapshots.
        val repository = startActivity?.ordersRepository ?: return
        val snapshots = stageUpdateSnapshots(*orders)
        if (snapshots.isEmpty()) return
        // The write runs in lifecycleScope, so it is cancelled if the fragment's lifecycle is
        // destroyed first.
        lifecycleScope.launch(act.ioDispatcher) {
            repository.persistStageUpdates(snapshots)
        }
    }

}
