package com.melrorio.android.iotconsole.entities.finance

import com.melrorio.android.iotconsole.extensions.getStartDayOfMonth
import java.util.Date

// convert the array into array of grouped map

fun List<UbiTopUpTransaction>.getGroupByMonth(): Map<Date, List<UbiTopUpTransaction>> {
    val groupedTransactionsByMonth = mutableMapOf<Date, MutableList<UbiTopUpTransaction>>()

    forEach { transaction ->
        val keyDate = getStartDayOfMonth(transaction.createdAt ?: return@forEach)
        groupedTransactionsByMonth
            .getOrPut(keyDate) {
                mutableListOf()
            }
            .add(transaction)
    }

    return groupedTransactionsByMonth
}
