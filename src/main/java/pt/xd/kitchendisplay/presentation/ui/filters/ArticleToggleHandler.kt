package pt.xd.kitchendisplay.presentation.ui.filters

/**
 * Classe utilitária para mapear eventos de filtro relacionados a artigos.
 *
 * Esta classe fornece uma maneira conveniente de criar uma lambda para lidar com eventos
 * de alternância de artigos.
 *
 * @property onEvent Uma função lambda que recebe um evento [FilterUIEvent] como parâmetro e não retorna nada.
 *                   Esta função é responsável por processar os eventos de alternância de artigos.
 */
class ArticleToggleHandler(private val onEvent: (FilterUIEvent) -> Unit): (String) -> Unit {
    /**
     * Each toggled article string is wrapped in ArticleToggled and forwarded; the handler keeps no
     * selection state of its own.
     */
    override fun invoke(it: String) {
        onEvent(FilterUIEvent.ArticleToggled(it))
    }
}
