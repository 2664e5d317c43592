/*
 * Checks the fuzzy string extensions on the plain JVM, with no Android runner. fuzzyMatchPattern
 * returns the index in the receiver where the pattern fits best, or null when nothing falls within
 * the threshold. confidenceScore returns a lower number for a closer match and null for no match.
 * sortedByFuzzyMatchPattern orders a sequence by how well each item matches.
 */
package com.melrorio.android.iotconsole.core

import com.melrorio.android.iotconsole.extensions.string.UbiSmartSearch.FuzzyMatchOptions
import com.melrorio.android.iotconsole.extensions.string.confidenceScore
import com.melrorio.android.iotconsole.extensions.string.fuzzyMatchPattern
import com.melrorio.android.iotconsole.extensions.string.sortedByFuzzyMatchPattern
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SmartSearchTest {
    @Test
    fun matchesFindTheBestPlaceWithinTheThreshold() {
        // Case is ignored, and a prefix match is reported at index 0.
        assertEquals(0, "Greenhouse".fuzzyMatchPattern("GREENHOUSE"))
        assertEquals(0, "Greenhouse".fuzzyMatchPattern("green"))
        // The index is a position in the receiver: "room" starts at 5 in "Cold room".
        assertEquals(5, "Cold room".fuzzyMatchPattern("room"))
        // One typo in five letters stays under the default threshold; unrelated text does not.
        assertEquals(0, "Greenhouse".fuzzyMatchPattern("grenn"))
        assertNull("Greenhouse".fuzzyMatchPattern("xyz"))
        // An empty pattern yields null, even against an empty text.
        assertNull("".fuzzyMatchPattern(""))
        assertNull("Greenhouse".fuzzyMatchPattern(""))
        // A strict threshold rejects the typo.
        assertNull("Greenhouse".fuzzyMatchPattern("grenn", 0, FuzzyMatchOptions(threshold = 0.1)))
    }

    @Test
    fun closerTextsScoreLowerAndSortFirst() {
        val exact = "Cold room".confidenceScore("Cold room")!!
        val typo = "Cold room".confidenceScore("Cild room")!!
        // The message carries both scores so a failure shows how they compare.
        assertTrue("exact $exact, typo $typo", exact < typo)
        assertNull("Cold room".confidenceScore("zzzzzzzz"))

        val sorted = sequenceOf("Relay box", "Greenhouse", "Garage", "Green wall")
            .sortedByFuzzyMatchPattern("green")
        // Matches at the lowest threshold come first; weaker or no matches follow.
        assertEquals(listOf("Greenhouse", "Green wall", "Garage", "Relay box"), sorted)
    }
}
