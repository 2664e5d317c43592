package com.melrorio.android.iotconsole.group

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.unit.dp
import com.google.gson.JsonArray
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.waitFor
import stubs.server.obj
import stubs.server.str

internal val store get() = TestStandIns.standIns.store

/** Adds a group of [uid] named [name] holding [channels] to the stand-in; returns its id. */
internal fun addGroup(name: String, channels: List<String>, uid: String = "1001"): String = synchronized(store) {
    store.newId().also { id ->
        store.table("groups").add(obj("group_id" to id, "user_id" to uid, "group_name" to name,
            "channels" to JsonArray().apply { channels.forEach { add(it) } }))
    }
}

/** Shares group [groupId] from [from] to [to] on the stand-in; returns the share id. */
internal fun addGroupShare(groupId: String, from: String = "1001", to: String = "1003"): String = synchronized(store) {
    store.newId().also { id ->
        store.table("group_shares").add(obj("share_id" to id, "group_id" to groupId, "share_from" to from, "share_to" to to, "created_at" to store.now()))
    }
}

internal fun removeGroup(id: String) = synchronized(store) {
    store.table("groups").removeIf { it.str("group_id") == id }
    store.table("group_shares").removeIf { it.str("group_id") == id }
}

internal fun groupChannels(id: String): List<String> = synchronized(store) {
    store.find("groups", "group_id", id)!!.getAsJsonArray("channels").map { it.asString }
}

internal fun groupShares(id: String): List<String> = synchronized(store) {
    store.table("group_shares").filter { it.str("group_id") == id }.map { it.str("share_to")!! }
}

internal fun ComposeTestRule.clickNode(node: SemanticsNode) =
    onAllNodes(SemanticsMatcher("id ${node.id}") { it.id == node.id }).onFirst().performClick()

/** Home's item grid: tap the current item's label, then [label] in the grid. */
internal fun ComposeTestRule.openHomeItem(label: String) {
    clickNode(onAllNodes(hasClickAction() and hasAnyAncestor(hasTestTag("UbiHomeUi"))).fetchSemanticsNodes()
        .minBy { it.boundsInRoot.top * 10_000 + it.boundsInRoot.left })
    waitFor(hasText(label) and hasAnyAncestor(isDialog()))
    onNode(hasText(label) and hasAnyAncestor(isDialog())).performClick()
    waitUntil(10_000) { onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
}

/** Taps the group page's top bar action (the icon right of the title), once the page has put it there. */
internal fun ComposeTestRule.clickGroupPageAction() {
    val barBottom = with(density) { 56.dp.toPx() }
    fun actions() = onAllNodes(hasClickAction(), useUnmergedTree = true).fetchSemanticsNodes()
        .filter { it.boundsInRoot.top < barBottom && it.boundsInRoot.left > with(density) { 100.dp.toPx() } }
    waitUntil(10_000) { actions().isNotEmpty() }
    clickNode(actions().maxBy { it.boundsInRoot.right })
}

/** Taps OK in the app's confirm dialog. */
internal fun ComposeTestRule.confirm() {
    waitFor(hasTestTag("Ok"))
    onNode(hasTestTag("Ok")).performSemanticsAction(SemanticsActions.OnClick)
}

internal fun ComposeTestRule.shown(text: String) =
    onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
