package com.melrorio.android.iotconsole.components.ubi_period_provider

import java.util.Date

/**
 * The dates a picker may select, from start to end.
 */
data class UbiPeriodProviderPanelDateRange(val start: Date, val end: Date)
