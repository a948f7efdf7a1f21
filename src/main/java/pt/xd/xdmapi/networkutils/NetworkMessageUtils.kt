package pt.xd.xdmapi.networkutils

object NetworkMessageUtils {
    /**
     * Returns String array with message parameters
     *
     * @param message full message with parameters
     * @return string array with parameters separated without separators
     */
    fun getMessageParameters(message: String): Array<String> {
        // The brackets are escaped so "[NP]" matches literally instead of as a character class.
        // Trailing empty pieces are dropped. For "OP[NP]A[EQ]1[NP]B[EQ]2" this gives ["OP",
        // "A[EQ]1", "B[EQ]2"].
        val values = message.split("[NP]".replace("[", "\\[").replace("]", "\\]").toRegex())
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()
        // The first piece is the text before the first separator (the operation) and is discarded.
        return if (values.isEmpty()) emptyArray<String>() else values.copyOfRange(1, values.size)
    }

    /**
     * Returns String array with message parameters together with the message operation
     *
     * @param message full message with parameters
     * @return pair of the parameters separated without separators and the text before the first separator
     */
    fun getMessageParametersWithOperation(message: String): Pair<Array<String>, String> {
        val values = message.split("[NP]".replace("[", "\\[").replace("]", "\\]").toRegex())
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()
        // The operation is values[0], which is "OP" in the example above.
        val operation = if (values.isEmpty()) "" else values[0]
        return Pair(if (values.isEmpty()) emptyArray<String>() else values.copyOfRange(1, values.size), operation)
    }

    /**
     * Return key value pair from a message with one pair.
     *
     * @param messageLine NOT NULL message with one pair
     * @return key value pair, never null
     * @throws IllegalArgumentException if the line has no key and value
     */
    fun getMessageKeyValue(messageLine: String): Pair<String, String> {
        // Only the first two pieces are used, so "K[EQ]V[EQ]X" yields (K, V). "K[EQ]" loses its
        // empty trailing piece, leaves a single piece and throws.
        val values = messageLine.split("[EQ]".replace("[", "\\[").replace("]", "\\]").toRegex())
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()
        if (values.size < 2) {
            throw IllegalArgumentException()
        }
        return Pair(values[0], values[1])
    }

    fun identifyMessage(identifier: String): String {
        return identifier
    }
    /**
     * Add parameter to network message. Parameter and value shoud not have [EQ] substring. Parameter shold not have [NP] substring.
     * @param parameter AbstractNetworkMessage paremeter to be added
     * @param value AbstractNetworkMessage parameter value to be added
     * @return parameter and value with [EQ] separator
     * @example [NP]LANGUAGE[EQ]1
     */
    fun addMessageParameter(parameter: String, value: String?) = String.format("[NP]%s[EQ]%s", parameter, value ?: "")

    /**
     * Add integer parameter to network message.
     * @param parameter AbstractNetworkMessage paremeter to be added
     * @param value Integer parameter value
     * @return parameter and value with [EQ] separator
     * @see addMessageParameter
     */
    fun addMessageParameter(parameter: String, value: Int) = addMessageParameter(parameter, value.toString())

    /**
     * Add boolean parameter to network message.
     * @param parameter AbstractNetworkMessage paremeter to be added
     * @param value Boolean parameter value
     * @return parameter and value with [EQ] separator
     * @see addMessageParameter
     */
    fun addMessageParameter(parameter: String, value: Boolean) =
        if (value) addMessageParameter( parameter, "1" ) else addMessageParameter( parameter, "0" )

    /**
     * This produces the same form as addMessageParameter, so version 3 gives
     * "[NP]PROTOCOLVERSION[EQ]3".
     */
    fun addProtocolVersion(version: Int) = "[NP]PROTOCOLVERSION[EQ]$version"

    fun decompressGZIP(compressed : ByteArray?) : String {
        // Null input yields "". Otherwise the whole gzip stream is decoded as UTF-8 text.
        if (compressed == null) return ""
        return java.util.zip.GZIPInputStream(compressed.inputStream())
            .bufferedReader()
            .use { it.readText() }
    }
}
