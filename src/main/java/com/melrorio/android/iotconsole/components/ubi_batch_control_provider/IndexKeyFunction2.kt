/*
 * Identity function on Int, held in a nullable but non-null value.
 */
package com.melrorio.android.iotconsole.components.ubi_batch_control_provider

val IndexKeyFunction2: ((Int) -> Int)? = { it }
