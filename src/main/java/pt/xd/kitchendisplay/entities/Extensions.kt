/*
 * Works over kitchen orders and their content lines in several ways. It detects cancellation
 * orders, where every line has a negative quantity, and copies production area and stage onto them
 * from a matching active order at the same table. It builds string keys for cards, badges and
 * transfers, compares content lists by identifier sets, and merges duplicate top-level lines. All
 * identifier matching ignores null and empty strings. Badge, transfer and confirmation keys share
 * the shape of numbers joined by "_" plus sorted GUID fragments. That shared shape lets
 * isRelatedToDirectModeBadgeKey and directModeItemKeysFor recognise keys made by
 * buildDirectModeBadgeKey. groupSimilar changes the list and its first-occurrence items in place,
 * while the deepCopy functions build fresh objects.
 */
package pt.xd.kitchendisplay.entities

import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Null or empty content is not a cancellation, and one positive line is enough to make it false.
 * For example, lines of -1 and +2 return false here but true from hasCancellationContent.
 */
fun MobileKitchenOrder.isCancellationOrder(): Boolean {
    val items = content.orEmpty()
    return items.isNotEmpty() && items.all { it.quantity < 0.0 }
}

/**
 * True quando o pedido inclui conteúdo anulado (quantidade negativa).
 */
fun MobileKitchenOrder.hasCancellationContent(): Boolean {
    val items = content.orEmpty()
    return items.any { it.quantity < 0.0 }
}

/**
 * Pools every non-empty identifier of the positive lines into one set, whichever field holds it. A
 * negative line's linkedToGuid can therefore match a physical line's guid.
 */
private fun List<MobileKitchenOrderContent>.positiveLineStageAlignKeys(): Set<String> {
    val out = mutableSetOf<String>()
    for (c in filter { it.quantity > 0.0 }) {
        c.guid.orEmpty().takeIf { it.isNotEmpty() }?.let { out.add(it) }
        c.linkedToGuid.orEmpty().takeIf { it.isNotEmpty() }?.let { out.add(it) }
        c.trackingId.orEmpty().takeIf { it.isNotEmpty() }?.let { out.add(it) }
        c.itemKeyId.orEmpty().takeIf { it.isNotEmpty() }?.let { out.add(it) }
    }
    return out
}

/**
 * Returns kdProductionStageId when it is non-zero, otherwise productionStep, which may itself be
 * 0.
 */
private fun MobileKitchenOrder.effectiveKdProductionStageId(): Int =
    if (kdProductionStageId != 0) kdProductionStageId
    else productionStep.takeIf { it != 0 } ?: 0

/**
 * Todas as linhas de anulação partilham GUIDs / identificadores (guid, linkedToGuid,
 * trackingId, itemKey) com alguma posição positiva de [physical].
 */
private fun MobileKitchenOrder.cancellationAlignsWithPhysical(physical: MobileKitchenOrder): Boolean {
    // Null content on either side means the two orders do not align.
    val anuls = content ?: return false
    val phys = physical.content ?: return false
    val anulGuids = anuls.extractGuids()
    val physGuids = phys.extractGuids()
    // First test compares guids of all lines regardless of sign. Every cancellation guid must
    // appear among the physical guids, and both sets must be non-empty.
    if (anulGuids.isNotEmpty() && physGuids.isNotEmpty() && anulGuids.all { it in physGuids }) {
        return true
    }
    // Fallback test: each negative line must share at least one of its four identifiers with some
    // positive physical line. For example, a negative line with linkedToGuid "A" matches a
    // physical positive line whose trackingId is "A".
    val physIdents = phys.positiveLineStageAlignKeys()
    if (physIdents.isEmpty()) return false
    val negativeLines = anuls.filter { it.quantity < 0.0 }
    if (negativeLines.isEmpty()) return false
    return negativeLines.all { line ->
        listOfNotNull(
            line.guid.orEmpty().takeIf { it.isNotEmpty() },
            line.linkedToGuid.orEmpty().takeIf { it.isNotEmpty() },
            line.trackingId.orEmpty().takeIf { it.isNotEmpty() },
            line.itemKeyId.orEmpty().takeIf { it.isNotEmpty() }
        ).any { it in physIdents }
    }
}

/**
 * A anulação resolve-se em [physical] quando cada linha anulada aponta, pelo seu
 * [MobileKitchenOrderContent.linkedToGuid] ou guid, para um GUID de uma linha positiva
 * do lote físico.
 */
private fun MobileKitchenOrder.cancellationResolvesByGuidIn(physical: MobileKitchenOrder): Boolean {
    // Narrower than cancellationAlignsWithPhysical. Only the guid of positive physical lines
    // counts, and only linkedToGuid or guid of the negative lines is tried.
    val physicalActiveGuids = physical.content.orEmpty()
        .filter { it.quantity > 0.0 }
        .mapNotNull { it.guid?.takeIf(String::isNotEmpty) }
        .toSet()
    if (physicalActiveGuids.isEmpty()) return false
    val anuls = content.orEmpty().filter { it.quantity < 0.0 }
    if (anuls.isEmpty()) return false
    // A single negative line that points at none of these guids makes the whole check fail.
    return anuls.all { line ->
        listOfNotNull(
            line.linkedToGuid?.takeIf(String::isNotEmpty),
            line.guid?.takeIf(String::isNotEmpty)
        ).any { it in physicalActiveGuids }
    }
}

/**
 * Alinha [kdProductionAreaId]/[kdProductionStageId] da anulação com o lote físico activo da mesma mesa
 * (não concluído, não transferido, não anulação) cujo conteúdo encaixa na anulação.
 */
fun MobileKitchenOrder.alignCancellationStageFromMatchingActiveOrder(
    receivedOrders: List<MobileKitchenOrder>?
) {
    // Acts only on pure cancellation orders that have no stage yet, so a stage that is already set
    // is never replaced.
    if (!isCancellationOrder() || kdProductionStageId != 0) return
    // Candidate donors sit at the same table, have a status other than 1 or 2, and are not
    // cancellations themselves.
    val pool = receivedOrders.orEmpty().filter { rec ->
        rec.tableNumber == tableNumber &&
            rec.status != 2 &&
            rec.status != 1 &&
            !rec.isCancellationOrder()
    }
    // Donor search runs from strictest to loosest. First comes GUID resolution against any
    // candidate, then broad alignment limited to the same orderId, then broad alignment against
    // any candidate. Within each step the first candidate in list order wins. If none matches, the
    // order stays unchanged.
    val donor = pool.firstOrNull { cand -> cancellationResolvesByGuidIn(cand) }
        ?: pool.firstOrNull { cand ->
            cand.orderId == orderId && cancellationAlignsWithPhysical(cand)
        }
        ?: pool.firstOrNull { cand -> cancellationAlignsWithPhysical(cand) }
        ?: return
    // A donor whose stage and step are both 0 yields stage 0, and adoptProductionStageFrom then
    // changes nothing.
    val stage = donor.effectiveKdProductionStageId()
    adoptProductionStageFrom(donor, stage)
}

/**
 * Copies only when the receiver has no stage and stageId is non-zero. productionStep takes the
 * donor's non-zero step, otherwise stageId. For example, a donor with stage 2 and step 0 gives the
 * receiver stage 2 and step 2.
 */
fun MobileKitchenOrder.adoptProductionStageFrom(
    donor: MobileKitchenOrder,
    stageId: Int = donor.kdProductionStageId
) {
    if (kdProductionStageId != 0 || stageId == 0) return
    kdProductionStageId = stageId
    kdProductionAreaId = donor.kdProductionAreaId
    productionStep = donor.productionStep.takeIf { it != 0 } ?: stageId
}

/**
 * These three extractors each return the distinct non-empty values of one field. A null list gives
 * an empty set.
 */
fun List<MobileKitchenOrderContent>?.extractGuids(): Set<String> = this.orEmpty()
    .mapNotNull { it.guid?.takeIf(String::isNotEmpty) }
    .toSet()

fun List<MobileKitchenOrderContent>?.extractTrackingIds(): Set<String> = this.orEmpty()
    .mapNotNull { it.trackingId?.takeIf(String::isNotEmpty) }
    .toSet()

fun List<MobileKitchenOrderContent>?.extractLinkedToGuids(): Set<String> = this.orEmpty()
    .mapNotNull { it.linkedToGuid?.takeIf(String::isNotEmpty) }
    .toSet()

/** Todos os identificadores não vazios (guid, trackingId, linkedToGuid) do conteúdo. */
fun List<MobileKitchenOrderContent>?.extractAllMatchingIdentifiers(): Set<String> {
    // Unlike positiveLineStageAlignKeys, this ignores quantity sign and itemKeyId.
    val out = mutableSetOf<String>()
    this.orEmpty().forEach { line ->
        line.guid?.takeIf(String::isNotEmpty)?.let { out.add(it) }
        line.trackingId?.takeIf(String::isNotEmpty)?.let { out.add(it) }
        line.linkedToGuid?.takeIf(String::isNotEmpty)?.let { out.add(it) }
    }
    return out
}

/**
 * Picks the first non-empty of itemKeyId, guid and trimmed description, and falls back to "id_"
 * plus the line id.
 */
fun MobileKitchenOrderContent.mergeKey(): String = itemKeyId?.takeIf(String::isNotEmpty)
    ?: guid?.takeIf(String::isNotEmpty)
    ?: itemDescription.orEmpty().trim()
        .ifEmpty { "id_$id" }

fun resolveDirectModeTransferSourceTable(
    order: MobileKitchenOrder,
    transferSourceTablesByKey: Map<String, String>
): Int? {
    // A positive sourceTable on the order wins. Otherwise the stored map is read under the badge
    // key first, then under the plain orderId_tableNumber key.
    if (order.sourceTable > 0) return order.sourceTable
    val badgeKey = order.buildDirectModeBadgeKey()
    val baseKey = "${order.orderId}_${order.tableNumber}"
    return parseStoredTransferSourceTable(transferSourceTablesByKey[badgeKey])
        ?: parseStoredTransferSourceTable(transferSourceTablesByKey[baseKey])
}

/** Lê o número da mesa guardado; aceita o número puro ou o primeiro grupo de dígitos do texto. */
fun parseStoredTransferSourceTable(stored: String?): Int? {
    if (stored.isNullOrBlank()) return null
    // "12" gives 12, and "T05" gives 5 through the first digit run. A digit run too large for Int
    // gives null.
    return stored.toIntOrNull() ?: Regex("\\d+").find(stored)?.value?.toIntOrNull()
}

/**
 * Priority runs guid, linkedToGuid, trackingId. An item key or description is suffixed with
 * parentId and parentOrder, as in "K1:<parentId>:<parentOrder>", so the same product under
 * different parents gets different keys.
 */
fun MobileKitchenOrderContent.directModeAnulationItemKey(): String = guid.orEmpty()
    .takeIf(String::isNotEmpty)
    ?: linkedToGuid.orEmpty().takeIf(String::isNotEmpty)
    ?: trackingId.orEmpty().takeIf(String::isNotEmpty)
    ?: itemKeyId
        ?.takeIf(String::isNotEmpty)
        ?.let { "$it:$parentId:$parentOrder" }
    ?: itemDescription?.trim()?.takeIf(String::isNotEmpty)
        ?.let { "$it:$parentId:$parentOrder" }
    ?: "id_$id"

/**
 * Sums quantities per itemKeyId over top-level lines only (parentId 0), skipping lines with no
 * item key. Negative lines subtract, so K1 at 2.0 and -1.0 gives K1 at 1.0.
 */
fun List<MobileKitchenOrderContent>?.extractItemKeyQuantities(): Map<String, Double> =
    this.orEmpty()
        .filter { !it.itemKeyId.isNullOrEmpty() && it.parentId == 0 }
        .groupBy { it.itemKeyId!! }
        .mapValues { (_, contents) -> contents.sumOf { it.quantity } }

/**
 * Two empty sets count as the same; exactly one empty set does not.
 */
fun List<MobileKitchenOrderContent>?.hasSameGuids(targetGuids: Set<String>): Boolean {
    val sourceGuids = extractGuids()
    if (sourceGuids.isEmpty() && targetGuids.isEmpty()) return true
    if (sourceGuids.isEmpty() || targetGuids.isEmpty()) return false
    return sourceGuids == targetGuids
}

/**
 * Null and empty are treated alike. The four strategies are tried in turn, and the first success
 * counts as a match.
 */
fun List<MobileKitchenOrderContent>?.hasSameItemsAs(other: List<MobileKitchenOrderContent>?): Boolean {
    if (this.isNullOrEmpty() && other.isNullOrEmpty()) return true
    if (this.isNullOrEmpty() || other.isNullOrEmpty()) return false

    return matchByGuids(this, other) ||
        matchByLinkedGuids(this, other) ||
        matchByTrackingIds(this, other) ||
        matchByItemQuantities(this, other)
}

/**
 * Matches when the guid sets are equal. It also matches when every target linkedToGuid is a source
 * guid, or every source linkedToGuid is a target guid, for example cancellation lines linked to
 * the other order's lines.
 */
private fun matchByGuids(source: List<MobileKitchenOrderContent>?, target: List<MobileKitchenOrderContent>?): Boolean {
    val sourceGuids = source.extractGuids()
    val targetGuids = target.extractGuids()

    if (sourceGuids.isNotEmpty() && targetGuids.isNotEmpty() && sourceGuids == targetGuids) return true

    val targetLinkedToGuids = target.extractLinkedToGuids()
    val sourceLinkedToGuids = source.extractLinkedToGuids()

    if (sourceGuids.isNotEmpty() && targetLinkedToGuids.isNotEmpty() &&
        targetLinkedToGuids.intersect(sourceGuids).size == targetLinkedToGuids.size
    ) {
        return true
    }

    return targetGuids.isNotEmpty() && sourceLinkedToGuids.isNotEmpty() &&
        sourceLinkedToGuids.intersect(targetGuids).size == sourceLinkedToGuids.size
}

private fun matchByLinkedGuids(source: List<MobileKitchenOrderContent>?, target: List<MobileKitchenOrderContent>?): Boolean {
    val sourceLinkedToGuids = source.extractLinkedToGuids()
    val targetLinkedToGuids = target.extractLinkedToGuids()
    return sourceLinkedToGuids.isNotEmpty() && targetLinkedToGuids.isNotEmpty() &&
        sourceLinkedToGuids == targetLinkedToGuids
}

/**
 * Needs non-empty, exactly equal trackingId sets, so a partial overlap does not match.
 */
private fun matchByTrackingIds(source: List<MobileKitchenOrderContent>?, target: List<MobileKitchenOrderContent>?): Boolean {
    val sourceTrackingIds = source.extractTrackingIds()
    val targetTrackingIds = target.extractTrackingIds()
    return sourceTrackingIds.isNotEmpty() && targetTrackingIds.isNotEmpty() &&
        sourceTrackingIds == targetTrackingIds
}

/**
 * Map equality compares Double sums exactly, so every item key must have the same total on both
 * sides.
 */
private fun matchByItemQuantities(source: List<MobileKitchenOrderContent>?, target: List<MobileKitchenOrderContent>?): Boolean {
    val sourceQuantities = source.extractItemKeyQuantities()
    val targetQuantities = target.extractItemKeyQuantities()
    return sourceQuantities.isNotEmpty() && targetQuantities.isNotEmpty() &&
        sourceQuantities == targetQuantities
}

/**
 * Um [MobileKitchenOrder] é uma transferência quando traz a mesa de origem
 * (`sourceTable != 0`) ou está marcado com `status == 2` (transferido).
 */
fun MobileKitchenOrder.isTransfer(): Boolean = sourceTable != 0 || status == 2

/**
 * Regra de cartão "concluído": `status == 0` nunca conta como concluído; `status == 1` conta sempre;
 * caso contrário decide `kdProductionStageId` / `productionStep` igual a 3.
 */
fun MobileKitchenOrder.isShownAsCompleted(): Boolean {
    if (status == 0) return false
    if (status == 1) return true
    return kdProductionStageId == 3 || productionStep == 3
}

/** Assinatura leve para dedupe: estado, estágio, nº de linhas, primeiro/último GUID e quantidade total. */
fun MobileKitchenOrder.dedupSignature(): String {
    val lines = content.orEmpty()
    val count = lines.size
    val firstGuid = lines.firstOrNull()?.guid.orEmpty()
    val lastGuid = lines.lastOrNull()?.guid.orEmpty()
    val totalQty = lines.sumOf { c -> c.quantity }
    return "${status}|${kdProductionStageId}|${count}|${firstGuid}|${lastGuid}|${totalQty}"
}

val MobileKitchenOrder.displayOrderNumber: Int
    get() = orderId

/** Chave estável do pedido — **sem o código do estágio**. */
fun MobileKitchenOrder.buildUniqueKey(): String {
    // Transfers add sourceTable to the base. Full GUIDs are sorted so line order does not change
    // the key; orderId 5, table 3 and guids {b, a} give "5_3_a_b".
    val baseKey = if (isTransfer()) {
        "${orderId}_${tableNumber}_${sourceTable}"
    } else {
        "${orderId}_${tableNumber}"
    }
    val guids = content.extractGuids()
    return if (guids.isNotEmpty()) {
        baseKey + "_" + guids.sorted().joinToString("_")
    } else {
        baseKey
    }
}

/**
 * Chave do **cartão** no KDS: a chave única acrescida da área e do estágio de produção,
 * para que o mesmo `orderId` + mesa em dois estágios dê cartões distintos. Transferências usam a chave única.
 */
fun MobileKitchenOrder.buildStageAwareKey(): String {
    // Non-transfers get area and stage appended, for example "5_3_a_b@1:2". Transfers keep the
    // plain unique key.
    return if (isTransfer()) {
        buildUniqueKey()
    } else {
        "${buildUniqueKey()}@$kdProductionAreaId:$kdProductionStageId"
    }
}

/** Chave pedido+mesa, com os primeiros 8 caracteres de cada GUID do conteúdo quando existem. */
fun MobileKitchenOrder.buildDirectModeBadgeKey(): String = buildDirectModeBadgeKey(orderId, tableNumber, content)

/**
 * A chave pode ser só `${orderId}_${tableNumber}` ou levar sufixo com fragmentos de GUID;
 * neste caso todos os fragmentos têm de pertencer ao conteúdo do pedido.
 */
fun MobileKitchenOrder.isRelatedToDirectModeBadgeKey(key: String): Boolean {
    val base = "${orderId}_${tableNumber}"
    // An exact match with the bare base or the order's own full badge key is accepted at once.
    if (key == base || key == buildDirectModeBadgeKey()) return true
    if (!key.startsWith("${base}_")) return false
    // Each suffix token must equal the first 8 characters of some content guid. A key carrying
    // only some of the order's fragments still relates.
    val tokens = key.removePrefix("${base}_").split("_").filter { it.isNotEmpty() }
    if (tokens.isEmpty()) return false
    val existingFrags = content.extractGuids().map { it.take(8) }.toHashSet()
    return tokens.all { it in existingFrags }
}

fun MobileKitchenOrder.directModeItemKeysFor(itemKeysByCardKey: Map<String, Set<String>>): Set<String> {
    // Scans every card key on each call and unions the item-key sets of all related ones.
    val relatedKeys = itemKeysByCardKey.keys.filter { isRelatedToDirectModeBadgeKey(it) }
    if (relatedKeys.isEmpty()) return emptySet()
    return buildSet {
        relatedKeys.forEach { key ->
            addAll(itemKeysByCardKey[key].orEmpty())
        }
    }
}

fun buildDirectModeBadgeKey(
    orderId: Int,
    tableNumber: Int,
    content: List<MobileKitchenOrderContent>?
): String {
    val base = "${orderId}_${tableNumber}"
    val guids = content.extractGuids()
    return if (guids.isNotEmpty()) {
        // GUIDs are sorted in full before being cut to 8 characters, so order comes from the whole
        // GUID.
        base + "_" + guids.sorted().joinToString("_") { it.take(8) }
    } else {
        base
    }
}

fun MobileKitchenOrder.buildTransferKey(): String {
    // sourceTable is always included, even when it is 0.
    val base = "${orderId}_${tableNumber}_${sourceTable}"
    val guids = content.extractGuids()
    return if (guids.isNotEmpty()) {
        base + "_" + guids.sorted().joinToString("_") { it.take(8) }
    } else {
        base
    }
}

fun buildTransferConfirmationKey(
    orderId: Int,
    sourceTable: Int,
    destTable: Int,
    contentGuids: Set<String>? = null
): String {
    // Null or empty contentGuids leave only the orderId, source table and destination table.
    val base = "${orderId}_${sourceTable}_${destTable}"
    return if (!contentGuids.isNullOrEmpty()) {
        base + "_" + contentGuids.sorted().joinToString("_") { it.take(8) }
    } else {
        base
    }
}

/**
 * Merges similar items in a MobileKitchenOrderContent list.
 * Agrupa itens de topo com o mesmo itemKeyId e a mesma estrutura de combinação
 * (filhos a qualquer profundidade) numa única linha com a soma das quantidades.
 * Linhas filhas mantêm-se tal como estão.
 */
fun ArrayList<MobileKitchenOrderContent>.groupSimilar() {
    // Output keeps first-occurrence order. Child lines stay where they were, and each merged group
    // is represented by its first line, changed in place by mergeOrders. processedIndices is
    // shared with findMergeableOrders so that lines already absorbed are skipped later.
    val itemGroups = ArrayList<MobileKitchenOrderContent>()
    val processedIndices = mutableSetOf<Int>()

    forEachIndexed { index, currentOrder ->
        if (index !in processedIndices) {
            processedIndices.add(index)

            // Child lines are never merged and are copied through as they are.
            if (currentOrder.isChildOrder()) {
                itemGroups.add(currentOrder)
            } else {
                val mergeableOrders = findMergeableOrders(index, currentOrder, processedIndices)

                val mergedOrder = currentOrder.mergeOrders(mergeableOrders)
                itemGroups.add(mergedOrder)
            }
        }
    }

    clear()
    addAll(itemGroups)
}

private fun MobileKitchenOrderContent.isChildOrder(): Boolean = parentId != 0

/**
 * Looks only at later indices. It marks each match as processed during the filter, so a line joins
 * at most one group.
 */
private fun ArrayList<MobileKitchenOrderContent>.findMergeableOrders(
    startIndex: Int,
    currentOrder: MobileKitchenOrderContent,
    processed: MutableSet<Int>
): List<MobileKitchenOrderContent> {
    // Ignora itens já processados e marca como processados os que forem fundidos
    return filterIndexed { index, candidate ->
        index > startIndex &&
            index !in processed &&
            currentOrder.canBeMergedWith(candidate, this).also { canMerge ->
                if (canMerge) processed.add(index)
            }
    }
}

private fun MobileKitchenOrderContent.canBeMergedWith(
    other: MobileKitchenOrderContent,
    allContent: List<MobileKitchenOrderContent>
): Boolean {
    // A child line can never be absorbed into a top-level line.
    if (other.isChildOrder()) return false

    // A null itemKeyId never merges, and a line never merges with one of the same id. Two "K1"
    // lines with children {"K2:1.0"} and {"K3:1.0"} stay apart because their signatures differ.
    val hasSameKey = itemKeyId != null && other.itemKeyId != null && itemKeyId == other.itemKeyId
    val isDifferentOrder = id != other.id
    return hasSameKey && isDifferentOrder &&
        compositionSignature(allContent) == other.compositionSignature(allContent)
}

/**
 * Assinatura recursiva da combinação: um caminho "chave:quantidade[/chave:quantidade...]"
 * por cada descendente, ordenados.
 */
fun MobileKitchenOrderContent.compositionSignature(allContent: List<MobileKitchenOrderContent>): List<String> {
    // Finds children by parentId across the whole list and recurses with a growing path. Parent 10
    // with child 11 ("K2", 1.0), which has child 12 ("K3", 2.0), yields "K2:1.0" and
    // "K2:1.0/K3:2.0".
    fun collect(parentId: Int, pathPrefix: String): List<String> {
        return allContent.asSequence()
            .filter { it.parentId == parentId }
            .flatMap { child ->
                val stableId = child.itemKeyId?.takeIf(String::isNotEmpty)
                    ?: child.itemDescription?.trim()?.takeIf(String::isNotEmpty)
                    ?: "id_${child.id}"
                val path = "$pathPrefix$stableId:${child.quantity}"
                sequenceOf(path) +
                    collect(child.id, "$path/")
            }
            .toList()
    }
    // Sorting makes the signature independent of where the children sit in the list.
    return collect(id, "").sorted()
}

private fun MobileKitchenOrderContent.mergeOrders(
    ordersToMerge: List<MobileKitchenOrderContent>
): MobileKitchenOrderContent {
    // With nothing to merge, the receiver is returned untouched.
    if (ordersToMerge.isEmpty()) return this

    var totalQuantity = quantity
    var mergedGuid = guid?.takeIf(String::isNotEmpty)

    ordersToMerge.forEach { order ->
        totalQuantity += order.quantity
        // GUIDs are joined with ";", so two merged lines give "g1;g2". Missing GUIDs are skipped.
        order.guid?.takeIf(String::isNotEmpty)?.let { g ->
            mergedGuid = mergedGuid?.let { "$it;$g" } ?: g
        }
    }

    // Mutates the receiver itself, so the first line in the source list carries the summed
    // quantity afterwards.
    quantity = totalQuantity
    // When no line had a non-empty guid, the original value, null or empty, is kept.
    guid = mergedGuid ?: guid
    return this
}

/**
 * Builds a new list holding a deepCopy of each element in the same order.
 */
fun ArrayList<MobileKitchenOrderContent>.deepCopyContent(): ArrayList<MobileKitchenOrderContent> {
    return ArrayList(map { it.deepCopy() })
}

fun ArrayList<MobileKitchenOrderContent>.deepCopyContentAsPending(): ArrayList<MobileKitchenOrderContent> {
    return ArrayList(map { it.deepCopyAsPending() })
}

/**
 * Starts from the no-arg constructor and sets only the fields below; any other field keeps its
 * constructor default. printers goes through clone(), while every other field is assigned
 * directly.
 */
fun MobileKitchenOrderContent.deepCopy(): MobileKitchenOrderContent {
    return MobileKitchenOrderContent().also { copy ->
        copy.id = id
        copy.itemKeyId = itemKeyId
        copy.quantity = quantity
        copy.parentId = parentId
        copy.parentOrder = parentOrder
        copy.guid = guid
        copy.itemType = itemType
        copy.itemShortName = itemShortName
        copy.itemDescription = itemDescription
        copy.preparationTime = preparationTime
        copy.printers = printers?.clone()
        copy.trackingId = trackingId
        copy.linkedToGuid = linkedToGuid
        copy.status = status
        copy.timeFinished = timeFinished
        copy.eventId = eventId
        copy.responsibleCookId = responsibleCookId
        copy.responsibleCookName = responsibleCookName
    }
}

/** Cópia profunda com o status reposto a 0 (pendente). */
fun MobileKitchenOrderContent.deepCopyAsPending(): MobileKitchenOrderContent =
    deepCopy().also { it.status = 0 }
