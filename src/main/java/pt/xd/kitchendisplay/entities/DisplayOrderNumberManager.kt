package pt.xd.kitchendisplay.entities

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Gestor Singleton para números de ordem de exibição em sequência crescente.
 * Separado do orderId interno para mostrar números simples em sequência.
 * Mantém mapeamento consistente entre GUIDs de conteúdos e números de exibição.
 */
object DisplayOrderNumberManager {
    /**
     * One counter serves both maps, so GUID-based and fallback numbers never repeat. The first
     * number is 1.
     */
    private val counter = AtomicInteger(0)
    // Mapeia GUID de conteúdo -> número de exibição (chave principal)
    private val guidToDisplayNumber = ConcurrentHashMap<String, Int>()
    // Mapeia chave fallback baseada em orderId/tableNumber -> número de exibição (para pedidos sem GUIDs de conteúdo)
    private val fallbackKeyToDisplayNumber = ConcurrentHashMap<String, Int>()
    
    /**
     * Atribui displayOrderNumber a um pedido.
     * Usa GUIDs de conteúdos como base para identificação estável.
     * Se o pedido já tem um número atribuído (baseado em algum GUID), retorna esse mesmo número.
     * Para pedidos sem GUIDs de conteúdo, usa chave baseada em orderId/tableNumber.
     * 
     * @param order O pedido ao qual atribuir o número
     * @return O displayOrderNumber atribuído
     */
    fun assignNumber(order: MobileKitchenOrder): Int {
        // Recolher todos os GUIDs não vazios dos conteúdos
        val contentGuids = order.content?.mapNotNull { it.guid?.takeIf { guid -> guid.isNotEmpty() } } ?: emptyList()
        
        if (contentGuids.isNotEmpty()) synchronized(this) {
            // Verificar se algum GUID já tem número atribuído
            for (guid in contentGuids) {
                val existing = guidToDisplayNumber[guid]
                if (existing != null) {
                    // Já tem número atribuído baseado em GUID - reutilizar
                    return existing
                }
            }

            // Número novo - atribuir baseado em GUIDs dos conteúdos
            val newNumber = counter.incrementAndGet()
            // Every GUID gets the number, so a later order sharing any one content GUID, such as
            // after a transfer, shows the same number.
            contentGuids.forEach { guid ->
                guidToDisplayNumber[guid] = newNumber
            }
            return newNumber
        }

        // Fallback para pedidos sem GUIDs de conteúdo
        val fallbackKey = "${order.orderId}_${order.tableNumber}"

        return fallbackKeyToDisplayNumber.getOrPut(fallbackKey) {
            counter.incrementAndGet()
        }
    }
    
    /**
     * Obtém o displayOrderNumber de um pedido sem o atribuir se não existir.
     * Usa a mesma lógica de GUIDs do assignNumber.
     * 
     * @param order O pedido do qual obter o número
     * @return O displayOrderNumber ou null se ainda não foi atribuído
     */
    fun getNumber(order: MobileKitchenOrder): Int? {
        // Recolher todos os GUIDs não vazios e verificar
        val contentGuids = order.content?.mapNotNull { it.guid?.takeIf { guid -> guid.isNotEmpty() } } ?: emptyList()
        // Unlike assignNumber, this still checks the fallback key when the order has GUIDs that
        // are not mapped.
        for (guid in contentGuids) {
            val existing = guidToDisplayNumber[guid]
            if (existing != null) return existing
        }
        
        // Fallback para pedidos sem GUIDs de conteúdo
        val fallbackKey = "${order.orderId}_${order.tableNumber}"
        return fallbackKeyToDisplayNumber[fallbackKey]
    }
    
    /**
     * Reseta o contador e limpa todos os mapeamentos.
     */
    fun reset() {
        // After a reset, the next assigned number is 1 again.
        counter.set(0)
        guidToDisplayNumber.clear()
        fallbackKeyToDisplayNumber.clear()
    }
}
