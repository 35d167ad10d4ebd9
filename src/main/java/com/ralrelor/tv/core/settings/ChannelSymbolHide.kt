package com.ralrelor.tv.core.settings

/**
 * Symbol-based hiding rule: a channel qualifies when its name contains at
 * least [MIN_REPEAT] occurrences of any single symbol (anything that is not a
 * letter, digit or whitespace).
 */
object ChannelSymbolHide {
    /** A symbol must appear at least this many times in the name to qualify. */
    private const val MIN_REPEAT: Int = 3

    /** "Symbol" = a char that is neither a letter/digit nor whitespace. */
    private fun isSymbol(c: Char): Boolean = !c.isLetterOrDigit() && !c.isWhitespace()

    /** Symbols that repeat at least [MIN_REPEAT] times in [name]. */
    fun qualifyingSymbols(name: String): Set<Char> {
        if (name.isEmpty()) return emptySet()
        val counts = HashMap<Char, Int>()
        for (ch in name) {
            // For example, "**News**" gives '*' a count of 4, which qualifies.
            if (isSymbol(ch)) counts[ch] = (counts[ch] ?: 0) + 1
        }
        if (counts.isEmpty()) return emptySet()
        // Iteration follows the HashMap's order, not the order of first appearance in the name.
        val out = LinkedHashSet<Char>()
        for ((ch, n) in counts) if (n >= MIN_REPEAT) out.add(ch)
        return out
    }

    /** True when [name] trips the symbol rule. */
    fun qualifies(name: String): Boolean = qualifyingSymbols(name).isNotEmpty()

    /**
     * True when [name] contains any of the supplied [symbols] at least
     * [MIN_REPEAT] times.
     */
    fun matches(name: String, symbols: Set<Char>): Boolean {
        // An empty symbol set never matches.
        if (symbols.isEmpty() || name.isEmpty()) return false
        for (symbol in symbols) {
            var n = 0
            // Counts the raw character, so a supplied char that isSymbol would reject still
            // matches.
            for (ch in name) if (ch == symbol) n++
            if (n >= MIN_REPEAT) return true
        }
        return false
    }
}
