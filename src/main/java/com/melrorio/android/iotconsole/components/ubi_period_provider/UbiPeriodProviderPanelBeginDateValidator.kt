/*
 * Returns a predicate that accepts values within the inclusive start-to-end range.
 */
package com.melrorio.android.iotconsole.components.ubi_period_provider

fun beginDateValidator(dateValidatorStart: Long, dateValidatorEnd: Long): (Long) -> Boolean = { it: Long ->
    it in dateValidatorStart..dateValidatorEnd
}
