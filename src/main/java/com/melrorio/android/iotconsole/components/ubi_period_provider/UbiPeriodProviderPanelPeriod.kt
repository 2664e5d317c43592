/*
 * Holds a submitted period as begin and end dates, either of which may be null.
 */
package com.melrorio.android.iotconsole.components.ubi_period_provider

import java.util.Date

data class UbiPeriodProviderPanelPeriod(val begin: Date?, val end: Date?)
