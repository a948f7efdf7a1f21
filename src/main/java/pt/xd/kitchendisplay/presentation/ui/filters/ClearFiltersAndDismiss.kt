package pt.xd.kitchendisplay.presentation.ui.filters

/**
 * Classe utilizada para limpar os filtros e dispensar a interface do usuário associada.
 *
 * @property onClearFilters Função a ser chamada para limpar os filtros.
 * @property onDismiss Função a ser chamada para dispensar a interface do usuário.
 */
internal class ClearFiltersAndDismiss(private val onClearFilters: () -> Unit, private val onDismiss: () -> Unit) : () -> Unit {
    /**
     * Invoca a função para limpar os filtros e, em seguida, dispensa a interface do usuário associada.
     */
    override fun invoke() {
        // Clearing runs first; an exception from onClearFilters skips onDismiss and leaves the UI
        // open.
        onClearFilters()
        onDismiss()
    }
}
