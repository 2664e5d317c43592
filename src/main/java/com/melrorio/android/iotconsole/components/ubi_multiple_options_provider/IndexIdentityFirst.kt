/*
 * Identity index mapping: every index comes back unchanged, so 3 stays 3.
 */
package com.melrorio.android.iotconsole.components.ubi_multiple_options_provider

private val IndexIdentityFirst: (Int) -> Int = { it }
