package com.melrorio.android.iotconsole.components.ubi_channel_fields_provider

import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import java.util.UUID

data class FieldRow(var field : UbiChannelField) {
    /**
     * Outside the constructor: equals ignores it, and copy() draws a new UUID.
     */
    val id: UUID = UUID.randomUUID() // Unique and stable ID for each row
}
