package pt.xd.kitchendisplay.presentation.ui.filters

/**
 * Classe que combina a aplicação de filtros com a dispensa de uma interface.
 * Esta classe é utilizada para encapsular a lógica de aplicar filtros e, em seguida, dispensar a interface do usuário associada a essa ação.
 *
 * @param onApplyFilters Uma função que o chamador fornece para definir o comportamento de aplicação de filtros.
 * @param onDismiss Uma função que o chamador fornece para definir o comportamento de dispensa da interface do usuário.
 */
internal class ApplyFiltersAndDismiss(
    private val onApplyFilters: (KdsFilterCriteria) -> Unit,
    private val onDismiss: () -> Unit
) : (KdsFilterCriteria) -> Unit {

    /**
     * Função de invocação que aplica os filtros e dispensa a interface do usuário.
     * Chama a função [onApplyFilters] com os critérios de filtro fornecidos e depois chama a função [onDismiss].
     * @param criteria Os critérios de filtro a serem aplicados.
     */
    override operator fun invoke(criteria: KdsFilterCriteria) {
        // Filters are applied before dismissal, so the caller receives the criteria while the UI
        // is still shown; if onApplyFilters throws, onDismiss is never reached.
        onApplyFilters(criteria)
        onDismiss()
    }
}
