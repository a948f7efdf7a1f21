package pt.xd.kitchendisplay.presentation.ui.components

/**
 * Configuração de transferência para uma coluna do kanban.
 *
 * @property confirmedKeys Conjunto de chaves confirmadas no destino.
 * @property onConfirmClick Callback chamado quando o operador confirma.
 * @property directAnulationBadgeKeys Chaves de cards no destino com anulação.
 * @property directTransferBadgeKeys Chaves de cards no destino transferidos.
 * @property directAnulatedItemKeys Por chave de card: IDs de itens anulados.
 * @property directTransferredItemKeys Por chave de card: IDs de itens transferidos.
 */
data class ColumnTransferConfig(
    val confirmedKeys: Set<String> = emptySet(),
    val onConfirmClick: ((Int, Int, Int, List<String>) -> Unit)? = null,
    val directAnulationBadgeKeys: Set<String> = emptySet(),
    val directTransferBadgeKeys: Set<String> = emptySet(),
    val directAnulatedItemKeys: Map<String, Set<String>> = emptyMap(),
    val directTransferredItemKeys: Map<String, Set<String>> = emptyMap()
)
