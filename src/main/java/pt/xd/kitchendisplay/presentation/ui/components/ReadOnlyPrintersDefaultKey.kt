package pt.xd.kitchendisplay.presentation.ui.components

// Fallback content type for lazy items: every item gets null.
class ReadOnlyPrintersDefaultKey : (PrinterInfo) -> Nothing? {
    /**
     * The printer is ignored, so every row shares one reuse pool.
     */
    public override operator fun invoke(printer: PrinterInfo): Nothing? {
        return null
    }
}
