/*
 * Specifies search by example: queries are trimmed, case-folded with Ё as Е and split into tokens
 * that must each start some word of the name; results are ranked in tiers, and the ancestor filter
 * keeps each match's parent chain.
 */
package com.alsafen.refsearch

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ReferenceSearchTest {
    private data class Row(val id: Long, val parent: Long?, val name: String)

    private fun drill(rows: List<Row>, query: String) =
        ReferenceSearch.filterWithAncestors(rows, query, { it.id }, { it.parent }, { it.name }).map { it.id }

    @Test
    fun filterKeepsMatchesRankedWithInputOrderInsideTier() {
        val names = listOf("Сыр молочный", "Молочная", "Молоко", "Кефир", "Молочка")
        // Tier 0 names start with "мол" and keep input order; "Сыр молочный" only has a later word
        // starting so, landing last in tier 1.
        assertEquals(listOf("Молочная", "Молоко", "Молочка", "Сыр молочный"), ReferenceSearch.filter(names, "  МОЛ ") { it })
    }

    @Test
    fun wordStartMatching() {
        assertTrue(ReferenceSearch.matches("Молочка", "молочка"))
        assertFalse(ReferenceSearch.matches("Молочная", "молочка"))
        // Token order is free, and punctuation such as the dot in "ул." splits words.
        assertTrue(ReferenceSearch.matches("Рыжий кот", "кот ры"))
        assertTrue(ReferenceSearch.matches("ул. 1", "1"))
        assertTrue(ReferenceSearch.matches("Ёлка", "  ЕЛК "))
    }

    @Test
    fun rankTiers() {
        assertEquals(0, ReferenceSearch.rank("Рыжий кот", "рыжий к"))
        assertEquals(1, ReferenceSearch.rank("Рыжий кот", "кот"))
        assertEquals(2, ReferenceSearch.rank("Рыжий кот", "пёс"))
    }

    @Test
    fun blankPunctuationAndMissingNames() {
        val names = listOf("b", "a")
        // A blank query returns the very same list, not a copy.
        assertSame(names, ReferenceSearch.filter(names, "  ") { it })
        // A query of punctuation alone matches nothing, not even "-" itself.
        assertEquals(emptyList<String>(), ReferenceSearch.filter(listOf("a-b", "-"), "-") { it })
        assertFalse(ReferenceSearch.matches(null, "a"))
        assertFalse(ReferenceSearch.matches("  ", "a"))
    }

    @Test
    fun filterWithAncestorsKeepsParentChainsInInputOrder() {
        val rows = listOf(
            Row(3, 2, "Молоко"), Row(1, null, "Продукты"), Row(2, 1, "Молочное"),
            Row(4, 1, "Хлеб"), Row(5, 99, "Молоко козье"),
        )
        // Matches are 3 and 5; 3 pulls in 2 and 1, 4 is dropped, the missing parent 99 is ignored,
        // and output follows input order.
        assertEquals(listOf(3L, 1L, 2L, 5L), drill(rows, "молоко"))
    }

    @Test
    fun filterWithAncestorsEndsOnParentLoop() {
        val rows = listOf(Row(1, 2, "a"), Row(2, 1, "b"))
        assertEquals(listOf(1L, 2L), drill(rows, "a"))
        // The walk from 69 stops after 64 steps; the walk from 30 stops at its own id, already kept.
        val chain = (0L until 70L).map { Row(it, if (it == 0L) null else it - 1, if (it == 30L || it == 69L) "leaf" else "node") }
        // From 69 the 64 steps reach id 5, so ids 4 to 0 are left out; the reversed input makes
        // the list descend.
        assertEquals((69L downTo 5L).toList(), drill(chain.reversed(), "leaf"))
    }

    @Test
    fun matchesAnyBreadcrumbs() {
        assertTrue(ReferenceSearch.matchesAny(listOf("Продукты", "Молочка"), "молочка"))
        assertFalse(ReferenceSearch.matchesAny(listOf("Продукты"), "молочка"))
        assertTrue(ReferenceSearch.matchesAny(emptyList(), " "))
    }
}
