/*
 * Holds a search panel's state: a text pattern plus optional filter options. remakeSearch rebuilds
 * the filter option lists from the current channels or SIM cards. An option whose value already
 * exists is reused with its checked flag, and new ones start unchecked. isAppliedFilter and
 * isEmpty report whether anything narrows the search, and reseted unchecks every option.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.search_provider

import android.content.Context
import com.melrorio.android.iotconsole.entities.channel.enum_.ComputedState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCard
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCardStatus

data class UbiSearchProviderPanelDataSheet(
    val pattern: String,
    val filterType: FilterType?,
) {
    // Search providing data type.
    sealed class DataSheetType {
        data class Channels(
            val channels: List<com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel>
        ) : DataSheetType()

        data class SIMCards(
            val simCards: List<UbiSIMCard>
        ) : DataSheetType()
    }

    /**
     * labelInt holds the string resource used for label when there is one, and is null for product
     * options. value is the key used to match options when lists are rebuilt.
     */
    data class LabelValueOption(
        val label: String,
        val labelInt: Int?,
        val value: String,
        val checked: Boolean,
    )

    sealed class FilterType {
        data class Channels(
            val states: List<LabelValueOption>,
            val productIds: List<LabelValueOption>,
        ) : FilterType()

        data class SIMCards(
            val states: List<LabelValueOption>,
        ) : FilterType()

        /**
         * Keeps every option list and its order, only setting each checked flag to false.
         */
        val reseted: FilterType
            get() {
                return when (this) {
                    is Channels ->
                        Channels(
                            states = states.map { it.copy(checked = false) },
                            productIds = productIds.map { it.copy(checked = false) },
                        )

                    is SIMCards ->
                        SIMCards(
                            states = states.map { it.copy(checked = false) }
                        )
                }
            }
    }

    companion object {
        /**
         * A getter, so each access builds a new instance with a blank pattern and no filter, for
         * which isEmpty is true.
         */
        val empty
            get() = UbiSearchProviderPanelDataSheet(
                pattern = "",
                filterType = null,
            )
    }

    /**
     * True only when at least one option is checked. A null filterType gives false.
     */
    val isAppliedFilter: Boolean
        get() {
            return when (val tmp = filterType) {
                is FilterType.Channels -> {
                    tmp.states.any { it.checked }
                        || tmp.productIds.any { it.checked }
                }

                is FilterType.SIMCards -> {
                    tmp.states.any { it.checked }
                }

                else -> false
            }
        }

    /**
     * Compares with "" exactly, so a pattern of spaces counts as non-empty.
     */
    val isEmpty: Boolean
        get() = pattern == "" && !isAppliedFilter

    fun remakeSearch(
        context: Context,
        dataSheetType: DataSheetType?,
    ): UbiSearchProviderPanelDataSheet {
        // A null dataSheetType returns empty, dropping the current pattern and filter.
        return dataSheetType?.let {
            when (it) {
                is DataSheetType.Channels -> {
                    computeSearchForChannels(
                        context = context,
                        channels = it.channels,
                    )
                }

                is DataSheetType.SIMCards -> {
                    // SIM card options come from the fixed status list, so the card list itself is
                    // not needed.
                    computeSearchForSIMCards(
                        context = context,
                    )
                }
            }
        } ?: empty
    }

    private fun computeSearchForChannels(
        context: Context,
        channels: List<UbiChannel>,
    ): UbiSearchProviderPanelDataSheet {
        // If the filter is null or of the SIM card kind, both lists are empty, so every rebuilt
        // option starts unchecked.
        val states = (filterType as? FilterType.Channels)?.states ?: emptyList()
        val productIDs = (filterType as? FilterType.Channels)?.productIds ?: emptyList()

        return this.copy(
            filterType = FilterType.Channels(
                states = ComputedState.entries.map { state ->
                    states.find { it.value == state.key } ?: LabelValueOption(
                        label = context.getString(state.label),
                        labelInt = state.label,
                        value = state.key,
                        checked = false,
                    )
                },
                productIds = channels.mapNotNull { ch ->
                    ch.productId?.let { pId ->
                        productIDs.find { it.value == pId } ?: LabelValueOption(
                            label = "^melrorio-".toRegex().replaceFirst(pId, "").uppercase(),
                            labelInt = null,
                            value = pId,
                            checked = false,
                        )
                    }
                }.distinctBy { it.label }.sortedBy { it.label }
            )
        )
    }

    private fun computeSearchForSIMCards(
        context: Context,
    ): UbiSearchProviderPanelDataSheet {
        val states = (filterType as? FilterType.SIMCards)?.states ?: emptyList()

        return copy(
            filterType = FilterType.SIMCards(
                states = UbiSIMCardStatus.allStatuses.map { status ->
                    states.find { it.value == status.inAppKey } ?: LabelValueOption(
                        label = status.label(context),
                        labelInt = status.labelInt(),
                        value = status.inAppKey,
                        checked = false,
                    )
                }
            )
        )
    }
}
