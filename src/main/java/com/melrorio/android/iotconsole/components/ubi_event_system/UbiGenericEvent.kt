/*
 * Closed set of dataless singleton notifications for sendGeneric; collectors can match them
 * exhaustively with when, and data object gives each a readable toString.
 */
package com.melrorio.android.iotconsole.components.ubi_event_system

sealed class UbiGenericEvent: UbiEventable {
    data object SchedulerChanged : UbiGenericEvent()
    data object RulesChanged : UbiGenericEvent()
    data object GroupsChanged: UbiGenericEvent()
    data object ChannelsChanged: UbiGenericEvent()
    data object TimezoneChanged: UbiGenericEvent()
    data object RegisterAPN: UbiGenericEvent()
    data object SIMCardsChanged: UbiGenericEvent()

    data object ForcedSignOut: UbiGenericEvent()
}
