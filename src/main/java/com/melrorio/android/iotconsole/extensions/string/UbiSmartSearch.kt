package com.melrorio.android.iotconsole.extensions.string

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
