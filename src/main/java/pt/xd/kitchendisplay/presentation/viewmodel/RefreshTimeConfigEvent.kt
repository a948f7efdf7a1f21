package pt.xd.kitchendisplay.presentation.viewmodel

/**
 * Eventos de UI (User Intentions) para a tela de configuração do tempo de atualização
 */
sealed class RefreshTimeConfigEvent {
    
    /**
     * Evento para atualizar o tempo de atualização
     */
    data class UpdateRefreshTime(val seconds: Int) : RefreshTimeConfigEvent()
    
    /**
     * Evento para atualizar via slider (valores contínuos)
     */
    data class UpdateFromSlider(val value: Float) : RefreshTimeConfigEvent()
    
    /**
     * Evento para salvar a configuração
     */
    object Save : RefreshTimeConfigEvent()
    
    /**
     * Evento para resetar para o valor padrão
     */
    object Reset : RefreshTimeConfigEvent()
    
    /**
     * Evento para limpar mensagens de erro
     */
    object ClearError : RefreshTimeConfigEvent()
}
