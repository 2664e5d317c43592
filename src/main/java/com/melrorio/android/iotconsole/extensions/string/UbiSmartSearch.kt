package com.melrorio.android.iotconsole.extensions.string

import com.melrorio.android.iotconsole.extensions.string.UbiSmartSearch.FuzzyMatchOptions
import com.melrorio.android.iotconsole.extensions.string.UbiSmartSearch.FuzzyMatchingOptionsDefaultValues

object UbiSmartSearch {
    data class FuzzyMatchOptions(
        var threshold: Double = FuzzyMatchingOptionsDefaultValues.Threshold.value,
        var distance: Double = FuzzyMatchingOptionsDefaultValues.Distance.value
    )

    /**
     * Supplies the FuzzyMatchOptions defaults whenever threshold or distance is omitted.
     */
    enum class FuzzyMatchingOptionsDefaultValues(val value: Double) {
        Threshold(0.5),
        Distance(1000.0)
    }
}



/**
 * Items are grouped by the lowest threshold, from 0.1 to 0.9, at which they match, and keep
 * sequence order inside each group. Items that never match follow in their original order. The
 * sequence is iterated ten times, so it must be re-iterable.
 */
fun Sequence<String>.sortedByFuzzyMatchPattern(
    pattern: String,
    loc: Int? = 0,
    distance: Double? = FuzzyMatchingOptionsDefaultValues.Distance.value
): List<String> {
    val visited: MutableList<Int> = ArrayList()
    val results = ArrayList<String>()

    // Part 1 - do a fuzzy match on a range of thresholds
    for (thres in 1 until 10) {
        val threshold = thres.toDouble() / 10
        val options = FuzzyMatchOptions(threshold = threshold, distance = distance?: FuzzyMatchingOptionsDefaultValues.Distance.value)
        this.forEachIndexed { i, item ->
            if (!visited.contains(i)) {
                val match = item.fuzzyMatchPattern(pattern, loc, options)
                if (match != null) {
                    results.add(item)
                    visited.add(i)
                }
            }
        }
    }

    // Part 2 - add all the remaining "array" items in the order they arrive
    this.forEachIndexed { index, item ->
        if (!visited.contains(index)) {
            results.add(item)
        }
    }

    return results
}


// Returns a confidence score between 0 and 1 of how close the text is to the pattern.
fun String.confidenceScore(
    pattern: String,
    loc: Int? = 0,
    distance: Double? = FuzzyMatchingOptionsDefaultValues.Distance.value): Double? {

    // Returns the smallest threshold, in steps of 0.001, that yields a match, or null if none
    // below 1.0 does.
    for (t in 1 until 1000) {
        val threshold = t.toDouble() / 1000
        val options = FuzzyMatchOptions(threshold = threshold, distance = distance?: FuzzyMatchingOptionsDefaultValues.Distance.value)
        val match = fuzzyMatchPattern(pattern, loc, options)
        if (match != null) {
            return threshold
        }
    }

    return null
}


fun String.fuzzyMatchPattern(pattern: String, loc: Int? = 0, options: FuzzyMatchOptions? = null): Int? {
    // An empty text never matches, even against an empty pattern.
    if (this.isEmpty()) {
        return null
    }

    val matchOptions = options ?: FuzzyMatchOptions()

    // Set starting location at beginning.
    // The approximate location.
    val startLoc = loc?.coerceIn(0, this.length)?: 0

    // Set starting threshold.
    // At what point does the match algorithm give up. A threshold of '0.0' requires a perfect match
    // (of both letters and location), a threshold of '1.0' would match anything.
    val threshold = matchOptions.threshold

    // Set starting distance.
    // Determines how close the match must be to the fuzzy location (specified above).
    // An exact location match is a distance of '0', a distance of '1000' and a threshold of '0.8' would match
    // a character that is within 800 characters of 'loc' (either side).
    val distance = matchOptions.distance

    // Is there a exact match? (speedup)
    if (this.equals(pattern, ignoreCase = true)) {
        // Case-insensitive equality returns 0 whatever loc was given.
        return 0
    }

    // return null if pattern is empty.
    if (pattern.isEmpty()) {
        return null
    }

    // Compare the pattern with the text up to the start location plus the pattern length.
    val prefix = this.substring(0, Math.min(pattern.length + startLoc, this.length))
    if (pattern.equals(prefix, ignoreCase = true)) {
        return startLoc
    }

    // Bitap gets the caller's loc, not the clamped startLoc, and a null loc returns null here.
    return loc?.let { this.matchBitapOfText(pattern, it, threshold, distance) }
}


fun String.matchBitapOfText(
    pattern: String,
    loc: Int,
    threshold: Double,
    distance: Double
): Int? {

    // Patterns wider than the Int bitmask cannot be encoded, so they match only as a whole.
    if (pattern.length > Int.SIZE_BITS) {
        return this.indexOf(pattern, ignoreCase = true).takeIf { it >= 0 }
    }

    // Initialise the alphabet.
    val patternAlphabet = this.matchAlphabet(pattern)

    // Perform a "speed up" by searching for a very small substring near the expected match location.
    this.speedUpBySearchingForSubstring(pattern, loc, threshold, distance)

    // Highest score beyond which we give up.
    var scoreThreshold = threshold

    // Computing size of Arrays based on pattern.length and text.length
    var maximumIteration = pattern.length + this.length
    val arraySize = pattern.length + this.length + 2
    val rd = IntArray(arraySize)
    var lastRd = IntArray(pattern.length + this.length + 2)
    var finalBestLoc = Int.MAX_VALUE

    for (d in 0 until pattern.length) {
        // Scan for the best match.
        // Run a binary search to determine how far from 'loc' we can stray at this error level.
        var start = 0
        var end = maximumIteration
        var finish = maximumIteration

        // Binary search for the largest offset from loc whose score at d errors stays within
        // scoreThreshold; it stops when start meets finish.
        while (start < finish) {
            if (bitapScoreForErrorCount(d, loc + finish, loc, pattern, distance) <= scoreThreshold) {
                start = finish
            } else {
                end = finish
            }

            finish = start + (end - start) / 2
        }

        // Use the result from this iteration as the maximum for the next.
        maximumIteration = finish

        // Lower bound of the scan: 1 + (loc - finish) when loc exceeds finish, else 1; e.g. loc
        // 10, finish 4 gives 7.
        var matchedLoc = maxOfConstAndDiff(1, loc, finish)

        // Upper bound of the scan at this error level
        val upArraySize = Math.min(loc + finish, this.length) + pattern.length
        rd[upArraySize + 1] = (1 shl d) - 1

        var j = upArraySize
        while (j >= matchedLoc) {
            val charMatch = this.getOrNull(j - 1)?.toString()?: ""

            rd[j] = (rd[j + 1] shl 1 or 1) and patternAlphabet.getOrDefault(charMatch, 0)
            if (d > 0) {
                // With d errors allowed, a match may also come from the previous error level by
                // an insertion, deletion or substitution.
                rd[j] = rd[j] or (((lastRd[j + 1] or lastRd[j]) shl 1) or 1) or lastRd[j + 1]
            }

            // The top pattern bit set means the whole pattern has matched with at most d errors,
            // ending at text index j - 1.
            if (rd[j] and (1 shl (pattern.length - 1)) != 0) {
                val finalScore = bitapScoreForErrorCount(d, j - 1, loc, pattern, distance)
                // This match will almost certainly be better than any existing match.
                // But check anyway.
                if (finalScore <= scoreThreshold) {
                    // Indeed it is
                    scoreThreshold = finalScore
                    finalBestLoc = j - 1

                    // Already passed `loc`, downhill from here on in.
                    if (finalBestLoc <= loc) {
                        // This leaves only the scan at this error level; the outer loop still runs
                        // its end-of-level checks.
                        break
                    }

                    // When passing loc, do not let the search scope go beyond loc where the search started.
                    matchedLoc = maxOfConstAndDiff(1, loc * 2, finalBestLoc)
                }
            }
            j--
        }

        // No hope for a (better) match at greater error levels
        if (bitapScoreForErrorCount(d + 1, loc, loc, pattern, distance) > scoreThreshold) {
            break
        }

        lastRd = rd.copyOf(arraySize)
    }

    return if (finalBestLoc != Int.MAX_VALUE) finalBestLoc else null
}


// Initialise the alphabet for the Bitap algorithm.
// @param pattern The text to encode.
// @return Hash of character locations.
fun String.matchAlphabet(pattern: String): Map<String, Int> {
    val map = mutableMapOf<String, Int>()

    // Appending values to the hash map based on the pattern length
    for (element in pattern) {
        map[element.toString()] = 0
    }

    for (i in pattern.indices) {
        // Bit (length - 1 - i) marks position i; for "abca", a maps to 0b1001, b to 0b0100 and c
        // to 0b0010. Keys are case-sensitive single-character strings.
        map[pattern[i].toString()] = (map[pattern[i].toString()] ?: 0) or (1 shl pattern.length - i - 1)
    }

    return map
}


// Compute and return the score for a match with e errors and x location.
// @param e Number of errors in match.
// @param x Location of match.
// @return Overall score for match (0.0 = good, 1.0 = bad).
fun String.bitapScoreForErrorCount(
    e: Int,
    x: Int,
    loc: Int,
    pattern: String,
    distance: Double
): Double {
    val accuracy = e.toDouble() / pattern.length
    val proximity = Math.abs(loc - x)

    // With zero distance, any match away from loc gets the worst score, 1.0.
    if (distance == 0.0) {
        // Dodge divide by zero error.
        return if (proximity != 0) 1.0 else accuracy
    }

    // For example, 1 error in a 4-character pattern, 5 characters from loc, with distance 1000
    // gives 0.25 + 0.005 = 0.255.
    return accuracy + proximity / distance
}


fun String.speedUpBySearchingForSubstring(
    pattern: String,
    loc: Int,
    threshold: Double,
    distance: Double
): Pair<Int, Double> {
    // No speed-up is performed; always reports no match
    return Int.MAX_VALUE to threshold
}


fun String.generateOptions(options: FuzzyMatchOptions?) =
    options?: FuzzyMatchOptions()


fun String.maxOfConstAndDiff(a: Int, b: Int, c: Int): Int {
    return if ((b > c)) {
        a + (b - c)
    } else a
}
