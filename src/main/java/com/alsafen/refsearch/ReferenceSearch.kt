package com.alsafen.refsearch

import java.util.Locale

/**
 * Reference-catalog search: case-, surrounding-whitespace- and ё-insensitive matching of
 * query words against the word starts of a name.
 */
object ReferenceSearch {

    /**
     * Trim, lowercase, fold ё→е.
     */
    fun normalize(text: String): String {
        // Lowercasing first turns "Ё" into "ё", so the fold also covers it.
        return text.trim().lowercase(Locale.ROOT).replace('ё', 'е')
    }

    // Split into words: a maximal run of letters or a maximal run of digits, so a lone
    // query "1" can match ", 1" / "ул. 1".
    private val wordPattern = Regex("[\\p{L}]+|[\\p{N}]+")

    private fun words(text: String): List<String> = wordPattern.findAll(normalize(text)).map { it.value }.toList()

    /**
     * Word-boundary match: each normalized query WORD must equal-or-prefix a name WORD.
     * So "молочка" hits "Молочка" but NOT "Молочная"; "рыжий кот" matches "Рыжий кот"
     * (any word order). A blank query matches everything; a null or blank name matches nothing.
     */
    fun matches(text: String?, query: String): Boolean {
        val q = normalize(query)
        if (q.isEmpty()) return true
        val n = text ?: return false
        if (n.isBlank()) return false
        val queryWords = words(query)
        val nameWords = words(n)
        // A query of only punctuation, such as "-", is not blank but has no words, so it matches
        // nothing.
        return queryWords.isNotEmpty() && queryWords.all { qw -> nameWords.any { nw -> nw.startsWith(qw) } }
    }

    /**
     * Relevance rank (lower = better) used to ORDER [filter] results:
     *   0 — the normalized name starts with the normalized query;
     *   1 — every other word-boundary match;
     *   2 — non-matches (hidden by [matches] anyway).
     */
    fun rank(text: String?, query: String): Int = when {
        !matches(text, query) -> 2
        // Prefix of the whole normalized string, punctuation included: "рыжий к" ranks 0 for
        // "Рыжий кот".
        normalize(text.orEmpty()).startsWith(normalize(query)) -> 0
        else -> 1
    }

    /** True when query is blank or any candidate word-contains it — for joined breadcrumbs. */
    fun matchesAny(texts: Iterable<String>, query: String): Boolean {
        if (normalize(query).isEmpty()) return true
        return texts.any { matches(it, query) }
    }

    /**
     * Filter [items] by [query] against the text returned by [nameOf], ordered by [rank].
     * Blank query returns the list unchanged.
     */
    fun <T> filter(items: List<T>, query: String, nameOf: (T) -> String): List<T> =
        if (normalize(query).isEmpty()) items
        else items.filter { matches(nameOf(it), query) }
            .sortedBy { rank(nameOf(it), query) } // stable: input order kept inside each tier

    /**
     * Drill-down-safe [filter]: keep each item that matches and all of its ancestors, so
     * the filtered result always forms a complete parent chain. Walking up stops when the
     * parent is missing or null, at an id that is already kept, or after 64 steps (guards
     * against parent loops). [idOf]/[parentOf] extract the row id and its parent's id;
     * [nameOf] is searched. Blank query returns the list unchanged.
     */
    fun <T> filterWithAncestors(
        items: List<T>,
        query: String,
        idOf: (T) -> Long,
        parentOf: (T) -> Long?,
        nameOf: (T) -> String,
    ): List<T> {
        if (normalize(query).isEmpty()) return items
        // With duplicate ids, the last item wins as the parent source.
        val byId = items.associateBy(idOf)
        val keep = HashSet<Long>()
        for (item in items) {
            if (!matches(nameOf(item), query)) continue
            var cur: Long? = idOf(item)
            var guard = 0
            // keep.add is false for an id already kept, so a walk stops at an ancestor another
            // match already added. The id is added before the guard check, so one walk keeps at
            // most 65 ids.
            while (cur != null && keep.add(cur) && guard++ < 64) cur = byId[cur]?.let(parentOf)
        }
        // Result keeps input order; it is not sorted by rank.
        return items.filter { idOf(it) in keep }
    }
}
