/*
 * Describes one group-page menu entry: a key, integer label and icon values, an icon size and a
 * suspend action. Each instance draws a random UUID when it is built. Because of that, two items
 * made from identical arguments never compare equal, and copy() also yields an item with a fresh
 * id.
 */
package com.melrorio.android.iotconsole.views.pages.group_view.menu

import androidx.compose.ui.unit.Dp
import java.util.UUID

public data class UbiGroupPageMenuItem(
    public val key: String,
    public val label: Int,
    public val icon: Int,
    public val iconSize: Dp,
    public val action: suspend () -> Unit
) {
    /**
     * This is declared in the body rather than the constructor, so copy() does not carry it over.
     */
    public val id: UUID = UUID.randomUUID()

    // Equality and hashing use the generated id instead of the action.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as UbiGroupPageMenuItem
        if (id != other.id) return false
        if (key != other.key) return false
        if (label != other.label) return false
        if (icon != other.icon) return false
        if (iconSize != other.iconSize) return false
        return true
    }

    override fun hashCode(): Int {
        // This mixes in the same five fields that equals compares, so items that are equal always
        // hash alike.
        var result = id.hashCode()
        result = 31 * result + key.hashCode()
        result = 31 * result + label.hashCode()
        result = 31 * result + icon.hashCode()
        result = 31 * result + iconSize.hashCode()
        return result
    }
}
