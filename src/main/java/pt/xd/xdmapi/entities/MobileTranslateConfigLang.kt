/*
 * Holds one translation configuration: an original phrase, up to two alternative phrases, and a
 * flag that marks each alternative as required. The full constructor fills every field. The
 * two-flag constructor sets only the flags.
 */
package pt.xd.xdmapi.entities

import android.content.Context
import pt.xd.xdmapi.R

class MobileTranslateConfigLang {

    /**
     * lateinit, and only the first constructor assigns it. Reading it on an object built with the
     * two-flag constructor throws UninitializedPropertyAccessException.
     */
    lateinit var originalPhrase: String
    var firstPhrase: String = ""
    var secondPhase: String = ""
    var isFirstPhraseRequired: Boolean = false
    var isSecondPhraseRequired: Boolean = false

    constructor(
        cxt: Context,
        originalPhrase: String,
        firstPhrase: String,
        secondPhase: String,
        firstPhraseRequired: Boolean,
        secondPhraseRequired: Boolean
    ) {
        var originalPhraseTxt = originalPhrase
        // An empty original phrase is replaced by the R.string.table resource string.
        if (originalPhraseTxt.isEmpty()) {
            originalPhraseTxt = cxt.getString(R.string.table)
        }
        this.originalPhrase = originalPhraseTxt
        this.firstPhrase = firstPhrase
        this.secondPhase = secondPhase
        this.isFirstPhraseRequired = firstPhraseRequired
        this.isSecondPhraseRequired = secondPhraseRequired
    }

    constructor(
        firstPhraseRequired: Boolean,
        secondPhraseRequired: Boolean
    ) {
        this.isFirstPhraseRequired = firstPhraseRequired
        this.isSecondPhraseRequired = secondPhraseRequired
    }
}
