package pt.xd.kitchendisplay.presentation.viewmodel

/**
 * Estado da UI para a tela de configuração do tempo de atualização
 * Implementa o padrão MVI (Model-View-Intent)
 */
data class RefreshTimeConfigState(
    val refreshTimeSeconds: Int = 1,
    val isSaving: Boolean = false,
    val saveSuccess: Boolean? = null,
    val errorMessage: String? = null
)
