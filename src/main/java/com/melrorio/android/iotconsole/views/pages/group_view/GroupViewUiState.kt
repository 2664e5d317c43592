/*
 * Holds the group view's display fields, all nullable, with the loaded group defaulting to null.
 */
package com.melrorio.android.iotconsole.views.pages.group_view

import com.melrorio.android.iotconsole.entities.group.UbiGroup

data class GroupViewUiState(
    val expectGroupId: String?,
    val groupName: String?,
    val totalChannels: Int?,
    val sharedAccessMark: Boolean?,
    val group: UbiGroup? = null
) {}
