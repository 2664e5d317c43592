/*
 * Memberless marker type for values passed to send; UbiGenericEvent implements it.
 */
package com.melrorio.android.iotconsole.components.ubi_event_system

interface UbiEventable
