/*
 * Carries the outcome of an operation: Success has no error list and does not ask to show errors,
 * while Error holds messages plus a flag that callers may change later.
 */
package pt.xd.xdmapi.function_response

open class FunctionResponse protected constructor(
    val errorList: List<String>?,
    var mustShowError: Boolean
) {
    /**
     * With one error it returns that text alone; with errors a and b it returns "1. a", a blank
     * line, then "2. b"; a null or empty list gives an empty string.
     */
    val indexedErrorMessages: String
        get() {
            errorList?.let {
                if (it.isEmpty()) {
                    return ""
                } else if (it.size == 1) {
                    return it.first()
                } else {
                    // prefix each error with its 1-based position in the list
                    return it.mapIndexed { index, error -> "${index + 1}. $error" }.joinToString(separator = "\n\n")
                }
            }

            return ""
        }

    class Error(errorList: List<String>, mustShowError: Boolean = true) :
        FunctionResponse(errorList, mustShowError) {

        constructor(error: String, mustShowError: Boolean = true) : this(
            mutableListOf(error), mustShowError
        )

        /**
         * Its list holds one empty message, so indexedErrorMessages yields an empty string while
         * mustShowError still follows the argument.
         */
        constructor(mustShowError: Boolean) : this(
            mutableListOf(""), mustShowError
        )
    }

    class Success() : FunctionResponse(null, false)
}
