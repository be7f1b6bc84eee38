/*
 * Ranks items against a query with a BM25 score over stop-word-filtered tokens, then picks one
 * drawer's memories and turns by mixing the newest with the best-ranked and cutting them to a
 * shared character budget.
 */
package it.zentenix.core

object Retrieval {
    private val stop = setOf(
        "il", "lo", "la", "i", "gli", "le", "un", "una", "di", "a", "da", "in", "con", "su", "per",
        "e", "che", "mi", "si", "del", "della", "come", "the", "is", "and"
    )

    fun tokens(text: String): List<String> =
        normalized(text).split(' ').filter { it.length > 1 && it !in stop }

    fun <T> rank(query: String, items: List<T>, document: (T) -> String): List<T> {
        if (items.isEmpty()) return emptyList()
        val docs = items.map { tokens(document(it)) }
        val avg = docs.map { it.size }.average().coerceAtLeast(1.0)
        // Query terms are deduplicated, so a word repeated in the query counts only once.
        val terms = tokens(query).distinct()
        val counts = terms.associateWith { term -> docs.count { it.contains(term) } }
        // BM25 score of item i (k1 = 1.2, b = 0.75)
        fun score(i: Int): Double {
            var total = 0.0
            terms.forEach { term ->
                val tf = docs[i].count { it == term }.toDouble()
                val df = counts.getValue(term)
                // Example: 10 items, term in 2 gives ln(1 + 8.5 / 2.5) = ln(4.4) ≈ 1.48; the added
                // 1 keeps idf positive.
                val idf = kotlin.math.ln(1.0 + (items.size - df + 0.5) / (df + 0.5))
                // 2.2 is k1 + 1, so term frequency saturates and longer-than-average documents are
                // damped.
                total += idf * tf * 2.2 / (((1.0 - 0.75) + 0.75 * docs[i].size / avg) * 1.2 + tf)
            }
            return total
        }
        return items.indices.sortedByDescending { score(it) }.map { items[it] }
    }

    fun select(
        query: String,
        drawerId: String,
        memories: List<Memory>,
        turns: List<Turn>,
        budget: Int = 22_000
    ): ContextSelection {
        val ownMemories = memories.filter { it.drawerId == drawerId }.sortedByDescending { it.createdAt }
        val ownTurns = turns.filter { it.drawerId == drawerId }.sortedByDescending { it.createdAt }
        // distinctBy keeps the first copy, so the newest six keep their place ahead of ranked
        // ones.
        val pickedMemories = (ownMemories.take(6) + rank(query, ownMemories) { it.text }.take(18)).distinctBy { it.id }
        val pickedTurns = (ownTurns.take(4) + rank(query, ownTurns) { it.user + " " + it.answer }.take(5)).distinctBy { it.id }
        // Character budget shared by facts first, then history
        var remaining = budget
        // Remaining never rises, so once an item overflows, every later item is dropped too:
        // budget 100 with lengths 60, 50, 10 keeps only the first.
        val facts = pickedMemories.filter { remaining -= it.text.length; remaining >= 0 }
        val history = pickedTurns.filter {
            remaining -= it.user.length + it.answer.length
            remaining >= 0
        }.sortedBy { it.createdAt }
        return ContextSelection(facts, history)
    }
}
