package pt.xd.kitchendisplay.presentation.ui.main

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.domain.order.OrderPrinterFilter
import pt.xd.kitchendisplay.domain.utils.CompletedOrderReopenGuard
import pt.xd.kitchendisplay.domain.utils.OrderReactivationSync
import pt.xd.kitchendisplay.domain.utils.RemoteOrderReopenApplier
import pt.xd.kitchendisplay.entities.buildUniqueKey
import pt.xd.kitchendisplay.presentation.keyboard.KeyboardActivityCallbacks
import pt.xd.kitchendisplay.presentation.ui.orders.ViewFragment
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.SendDataFromAsyncTaskToActivity
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.network.OnServiceMessageReceivedListener

@AndroidEntryPoint
class StartActivity : AppCompatActivity(), OnServiceMessageReceivedListener,
  SendDataFromAsyncTaskToActivity, KeyboardActivityCallbacks {

  @Inject
  lateinit var ioDispatcher: CoroutineDispatcher

  var viewFragment: ViewFragment? = null

  private fun archiveDeletedOrderAsCompletedSnapshot(
    kitchenOrder: MobileKitchenOrder,
    deletedContentGuids: Set<String>
  ) {
    val fragment = viewFragment ?: return
    val content = kitchenOrder.content ?: return
    if (content.isEmpty()) return

    // Only orders with at least one non-negative line are archived
    if (content.none { it.quantity >= 0 }) return
    // An empty deletedContentGuids set matches any local order with the same id and table.
    // Otherwise a local line guid must be in the set, and blank guids are ignored.
    val visibleOnDashboard = fragment.receivedOrders?.any { local ->
      local.orderId == kitchenOrder.orderId &&
          local.tableNumber == kitchenOrder.tableNumber &&
          (
            deletedContentGuids.isEmpty() ||
                local.content?.mapNotNull { c -> c.guid?.takeIf { it.isNotEmpty() } }?.toSet()
                  ?.any { it in deletedContentGuids } == true
            )
    } == true
    val inArchivedBag = ordersRepository.archivedOrders.value.any { archivedOrder ->
      archivedOrder.orderId == kitchenOrder.orderId &&
          archivedOrder.tableNumber == kitchenOrder.tableNumber
    }
    val timeFinishedPresent = kitchenOrder.timeFinished > 0L
    // Archive only if the order is still shown, was archived before, or already carries a finish
    // time. Otherwise a deletion for an order this screen never tracked would create an entry.
    if (!visibleOnDashboard && !inArchivedBag && !timeFinishedPresent) {
      return
    }

    fragment.mergeRemoteCompletedSnapshotIfAbsent(kitchenOrder)
  }

  private fun reapplyPrinterFilterToReceivedOrders() {
    lifecycleScope.launch {
      val app = Application.get(this@StartActivity)
      // The cache is invalidated first so getUniqueReceivedOrders applies the current printer
      // filter.
      app.invalidateReceivedOrdersCache()
      withContext(Dispatchers.Main) {
        val fragment = viewFragment ?: return@withContext
        val filtered = app.getUniqueReceivedOrders()
        // Reconciliation runs in its own scope with no parent job, so it is not cancelled with the
        // activity. The fragment is updated without waiting for it.
        kotlinx.coroutines.CoroutineScope(Dispatchers.IO).launch {
          ordersRepository.reconcileReceivedOrders(filtered)
        }
        fragment.onDataReceived(filtered)
        updateViews()
      }
    }
  }

  private fun validateOrder(kitchenOrder: MobileKitchenOrder): Boolean {
    // Status 1 skips the zone and printer checks entirely.
    if (kitchenOrder.status == 1) return true
    val app = Application.get(this)
    val allowedZones = app.allowedZones
    if (kitchenOrder.content == null || !kitchenOrder.respectsZones(allowedZones)) return false
    // An order already known by its unique key is accepted even when none of its lines match the
    // allowed printers, so updates to it are not filtered out.
    if (ordersRepository.containsOrderKey(kitchenOrder.buildUniqueKey())) return true
    return OrderPrinterFilter.hasVisibleLines(kitchenOrder, app.allowedPrinters)
  }

  private fun refreshFragmentUI(fragment: ViewFragment) {
    fragment.updateVisibleOrders()
    Application.get(this).updateStorage()
    updateViews()
  }

  /**
   * Returns true when the message was consumed as a reopen. A whole-order reopen of own archived
   * fragments is tried before the per-guid match.
   */
  private fun tryHandleReopenFromAnotherKds(kitchenOrder: MobileKitchenOrder): Boolean {
    val wholeOrderReopen = OrderReactivationSync.isWholeOrderReopen(kitchenOrder)
    val incomingContent = extractReopenableContent(kitchenOrder) ?: return false
    val incomingGuids = incomingContent.mapNotNull { it.guid?.takeIf { g -> g.isNotEmpty() } }.toSet()
    if (incomingGuids.isEmpty() && !wholeOrderReopen) return false

    val archivedSnapshot = archivedOrdersSnapshotForRemoteReopen()
    if (archivedSnapshot.isEmpty()) return false

    // An active local copy sharing a guid means this is not a reopen.
    if (incomingGuids.isNotEmpty() && alreadyHasOrderActive(kitchenOrder, incomingGuids)) {
      return false
    }
    if (incomingGuids.isEmpty() && wholeOrderReopen && alreadyHasWholeOrderActiveAtTable(kitchenOrder)) {
      return false
    }

    if (wholeOrderReopen && tryReopenOwnArchivedFragments(kitchenOrder, archivedSnapshot)) {
      return true
    }

    if (incomingGuids.isEmpty()) {
      return false
    }

    val matches =
      collectArchivedReopenMatches(
        archivedOrders = archivedSnapshot,
        kitchenOrder = kitchenOrder,
        incomingGuids = incomingGuids
      )
    if (matches.isEmpty()) return false
    // Matches that fail the freshness check are ignored, so an outdated reopen cannot revive a
    // completed order.
    if (!CompletedOrderReopenGuard.isFreshRemoteReopen(kitchenOrder, matches)) {
      return false
    }

    val identifiersToClear =
      RemoteOrderReopenApplier.identifiersToClear(
        kitchenOrder = kitchenOrder,
        incomingGuids = incomingGuids,
        archivedMatches = matches
      )
    val ownedGuids = RemoteOrderReopenApplier.ownedGuidsFromMatches(matches, incomingGuids)
    applyReopenLocalState(kitchenOrder, incomingGuids, identifiersToClear, ownedGuids)
    return true
  }

  private fun alreadyHasWholeOrderActiveAtTable(kitchenOrder: MobileKitchenOrder): Boolean {
    // Both the fragment's list and the repository are checked, because either may hold the order.
    // Orders with status 1 or 2 do not count as active.
    val inState =
      viewFragment?.receivedOrders?.any { local ->
        local.orderId == kitchenOrder.orderId &&
          local.tableNumber == kitchenOrder.tableNumber &&
          local.status != 2 &&
          local.status != 1
      } == true
    if (inState) return true
    return ordersRepository.receivedOrders.value.any { local ->
      local.orderId == kitchenOrder.orderId &&
        local.tableNumber == kitchenOrder.tableNumber &&
        local.status != 2 &&
        local.status != 1
    }
  }

  private fun tryReopenOwnArchivedFragments(
    kitchenOrder: MobileKitchenOrder,
    archivedOrders: List<MobileKitchenOrder>
  ): Boolean {
    val fragments =
      OrderReactivationSync.archivedFragmentsForOrder(
        archivedOrders = archivedOrders,
        orderId = kitchenOrder.orderId,
        tableNumber = kitchenOrder.tableNumber
      )
    if (fragments.isEmpty()) return false
    if (!CompletedOrderReopenGuard.isFreshRemoteReopen(kitchenOrder, fragments)) {
      return false
    }
    // A failed claim still returns true, so the caller treats the message as handled and does not
    // go on to the per-guid reopen.
    if (!ordersRepository.tryClaimWholeOrderReopen(kitchenOrder.eventGroupId)) {
      return true
    }
    val archivedGuids = archivedGuidsOf(fragments)
    Application.get(this).processedEventGroupIds.remove(kitchenOrder.eventGroupId)
    lifecycleScope.launch {
      val app = Application.get(this@StartActivity)
      val generation = app.currentSyncGeneration()
      if (app.currentSyncGeneration() != generation) return@launch
      val restored =
        withContext(ioDispatcher) {
          restoreOwnArchivedFragments(fragments, kitchenOrder)
        }
      // A resync started meanwhile; drop this result
      if (app.currentSyncGeneration() != generation) return@launch
      // If nothing was restored, the sequence is rejected instead of advancing the resync cursor.
      if (restored.isEmpty()) {
        app.rejectResyncCursorSequence(kitchenOrder.eventSequenceId)
        return@launch
      }
      mirrorStruckRestoreFromRepository(kitchenOrder.orderId, kitchenOrder.tableNumber)
      updateArchivedSnapshotsForReopen(kitchenOrder, archivedGuids)
      app.updateStorage()
      // The cursor moves only after storage is updated, so a restore that was never persisted
      // never advances it.
      app.advanceResyncCursor(kitchenOrder.eventSequenceId)
      viewFragment?.updateVisibleOrders()
      updateViews()
      AppLogger.logInfo(
        R.string.log_order_reopened_from_other_kds,
        kitchenOrder.orderId,
        kitchenOrder.tableNumber,
        restored.size
      )
    }
    return true
  }

  private fun archivedOrdersSnapshotForRemoteReopen(): List<MobileKitchenOrder> =
    ordersRepository.archivedOrders.value

  /**
   * Returns null for status 1 or 2, a non-zero sourceTable, null or empty content, or content
   * whose quantities are all negative.
   */
  private fun extractReopenableContent(
    kitchenOrder: MobileKitchenOrder
  ): List<pt.xd.xdmapi.entities.MobileKitchenOrderContent>? {
    if (kitchenOrder.status == 1) return null
    if (kitchenOrder.status == 2) return null
    if (kitchenOrder.sourceTable != 0) return null
    val content = kitchenOrder.content ?: return null
    if (content.isEmpty()) return null
    if (content.none { it.quantity >= 0 }) return null
    return content
  }

  private fun alreadyHasOrderActive(
    kitchenOrder: MobileKitchenOrder,
    incomingGuids: Set<String>
  ): Boolean {
    val inState =
      viewFragment?.receivedOrders?.any {
        matchesByIdAndGuidOverlap(it, kitchenOrder, incomingGuids)
      } == true
    if (inState) return true
    return ordersRepository.receivedOrders.value.any {
      matchesByIdAndGuidOverlap(it, kitchenOrder, incomingGuids)
    }
  }

  private fun matchesByIdAndGuidOverlap(
    existing: MobileKitchenOrder,
    kitchenOrder: MobileKitchenOrder,
    incomingGuids: Set<String>
  ): Boolean {
    if (existing.orderId != kitchenOrder.orderId) return false
    if (existing.tableNumber != kitchenOrder.tableNumber) return false
    val existingGuids = existing.content
      ?.mapNotNull { it.guid?.takeIf { g -> g.isNotEmpty() } }
      ?.toSet()
      ?: emptySet()
    // Local orders without guids never match, so they cannot block a reopen.
    if (existingGuids.isEmpty()) return false
    return existingGuids.any { it in incomingGuids }
  }

}
