/*
 * Converts a SIM card status string into one of seven fixed states, or into an Unknown that keeps
 * the text. Each state maps back to a key and to a string resource or localized label. For every
 * state, the key inAppKey emits is one that fromRaw accepts, so the round trip returns the same
 * state.
 */
package com.melrorio.android.iotconsole.entities.sim_card

import android.content.Context

import com.melrorio.android.iotconsole.R

sealed class UbiSIMCardStatus {

    object Activated : UbiSIMCardStatus()

    object Deactivated : UbiSIMCardStatus()

    object Retired : UbiSIMCardStatus()

    object PendingActivation : UbiSIMCardStatus()

    object Inventory : UbiSIMCardStatus()

    object Testing : UbiSIMCardStatus()

    object New : UbiSIMCardStatus()

    /**
     * Holds the unmatched text exactly as received, case included, for inAppKey and the label.
     */
    data class Unknown(val raw: String) : UbiSIMCardStatus()

    // Raw data
    companion object {

        /**
         * Matching ignores case, so "ACTIVE" gives Activated, but " active" with a space matches
         * nothing and becomes Unknown.
         */
        fun fromRaw(raw: String): UbiSIMCardStatus = when {
            // Both this line and the next accept two spellings, but inAppKey writes back only the
            // second one, so "activation" is read as Activated and written as "active".
            raw.equals("activation", true) || raw.equals("active", true) -> Activated
            raw.equals("deactivation", true) || raw.equals("inactive", true) -> Deactivated
            raw.equals("retired", true) -> Retired
            raw.equals("pending-activation", true) -> PendingActivation
            raw.equals("inventory", true) -> Inventory
            raw.equals("testing", true) -> Testing
            raw.equals("new", true) -> New
            else -> Unknown(raw)
        }

        /**
         * The seven fixed states in declaration order, without Unknown, built as a new list on
         * each read.
         */
        val allStatuses: List<UbiSIMCardStatus>
            get() = listOf(
                Activated,
                Deactivated,
                Retired,
                PendingActivation,
                Inventory,
                Testing,
                New,
            )

    }

    /**
     * The sealed class makes this when exhaustive, but nothing checks fromRaw or allStatuses, so a
     * new state must be added there by hand.
     */
    val inAppKey
        get() = when (this) {
            Activated -> "active"
            Deactivated -> "inactive"
            Retired -> "retired"
            PendingActivation -> "pending-activation"
            Inventory -> "inventory"
            Testing -> "testing"
            New -> "new"
            is Unknown -> raw
        }

    // UI
    fun labelInt() = when (this) {
        is Activated -> R.string.UbiSIMCard_Status_Activated
        is Deactivated -> R.string.UbiSIMCard_Status_Deactivated
        is Retired -> R.string.UbiSIMCard_Status_Retired
        is PendingActivation -> R.string.UbiSIMCard_Status_PendingActivation
        is Inventory -> R.string.UbiSIMCard_Status_Inventory
        is Testing -> R.string.UbiSIMCard_Status_Testing
        is New -> R.string.UbiSIMCard_Status_New
        is Unknown -> R.string.UbiSIMCard_Status_Unknown
    }

    /**
     * Uses the same resources as labelInt, except that Unknown passes its raw text as a format
     * argument.
     */
    fun label(context: Context): String = when (this) {
        is Activated -> context.getString(R.string.UbiSIMCard_Status_Activated)
        is Deactivated -> context.getString(R.string.UbiSIMCard_Status_Deactivated)
        is Retired -> context.getString(R.string.UbiSIMCard_Status_Retired)
        is PendingActivation -> context.getString(R.string.UbiSIMCard_Status_PendingActivation)
        is Inventory -> context.getString(R.string.UbiSIMCard_Status_Inventory)
        is Testing -> context.getString(R.string.UbiSIMCard_Status_Testing)
        is New -> context.getString(R.string.UbiSIMCard_Status_New)
        is Unknown -> context.getString(R.string.UbiSIMCard_Status_Unknown, raw)
    }

}
