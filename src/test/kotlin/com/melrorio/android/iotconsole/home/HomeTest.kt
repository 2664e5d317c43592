/*
 * Drives the Home tab of MainActivity through Compose semantics after sign-in, reading and seeding
 * the in-memory store held by TestStandIns.standIns. A few helpers turn screen geometry into
 * actions. buttonsInRowOf finds clickable nodes level with an anchor node, homeLabel picks the
 * top-left clickable node of the Home UI, and search and the filter steps open the widest button
 * of that row. Tests change the store under synchronized(store), then wait on screen text or store
 * state, since the app updates asynchronously. The @Before hook resets a Home search value kept at
 * file level, because it outlives a single test and would otherwise narrow the next test's list.
 */
package com.melrorio.android.iotconsole.home

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.account.webViews
import com.melrorio.android.iotconsole.group.openHomeItem
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.components.ubi_async_image.ImageResult
import com.melrorio.android.iotconsole.components.ubi_async_image.UbiImageLoader
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.fromJSONObject
import com.melrorio.android.iotconsole.entities.channel.v2.getIconUrl
import com.melrorio.android.iotconsole.screenText
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitFor
import com.melrorio.android.iotconsole.waitForText
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.obj
import stubs.server.str

/** The Home tab (issue 7): each job from MainActivity after sign-in, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class HomeTest {
    /**
     * Wrapped by AppSetupRule in the chain below, so app setup happens before the activity
     * launches.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    /**
     * Getters rather than stored values, so each use reads TestStandIns' current object instead of
     * one captured when the test class was built.
     */
    private val standIns get() = TestStandIns.standIns
    private val store get() = standIns.store

    /** The Home search lives at file level in the app (it outlives a test): start each test with none. */
    @Before
    fun clearHomeSearch() {
        // Reads the static field named search on the class AuthedUiKt by reflection; get(null) is
        // used because no instance is involved. The value is cast to a MutableState and set to the
        // empty data sheet.
        @Suppress("UNCHECKED_CAST")
        val field = Class.forName("com.melrorio.android.iotconsole.views.pages.authed.AuthedUiKt").getDeclaredField("search")
        // getDeclaredField also returns non-public fields, and reading one of those throws unless
        // it is made accessible first.
        field.isAccessible = true
        (field.get(null) as MutableState<UbiSearchProviderPanelDataSheet>).value = UbiSearchProviderPanelDataSheet.empty
    }

    /**
     * Adds one channel row under the store lock, with fixed defaults and serial built from the id;
     * for example, id "2901" gives serial "SN2901". Pairs in extra are spread after the fixed
     * ones.
     */
    private fun addChannel(id: String, uid: String, name: String, product: String = "melrorio-ws1", extra: Map<String, Any?> = emptyMap()) =
        synchronized(store) {
            store.table("channels").add(obj("channel_id" to id, "user_id" to uid, "name" to name, "product_id" to product,
                "serial" to "SN$id", "full_serial" to "SN$id", "timezone" to "UTC", "net" to "1", "activated_at" to store.now(),
                "created_at" to store.now(), "field1" to "Temperature", "field2" to "Humidity", *extra.toList().toTypedArray()))
        }

    /** Clickable nodes level with [node] (same row on screen), left to right. */
    private fun buttonsInRowOf(node: SemanticsNode, within: SemanticsMatcher? = null): List<SemanticsNode> {
        // The anchor's vertical centre; a node counts as in the row when its top is at or above it
        // and its bottom is at or below it. For example, with centre 100, a button spanning
        // 80..120 is kept and one spanning 130..170 is not.
        val y = node.boundsInRoot.center.y
        // Passing within, for example isDialog(), limits the search to that subtree, so controls
        // behind a dialog at the same height are ignored.
        val m = if (within == null) hasClickAction() else hasClickAction() and hasAnyAncestor(within)
        // fetchSemanticsNodes takes a snapshot; the result can go stale after a recomposition,
        // which is why callers fetch again before each click.
        return compose.onAllNodes(m).fetchSemanticsNodes()
            .filter { it.boundsInRoot.top <= y && it.boundsInRoot.bottom >= y && it.id != node.id }
            .sortedBy { it.boundsInRoot.left }
    }

    /**
     * A fetched SemanticsNode cannot be clicked directly, so it is found again by its semantics id
     * and clicked through a node interaction.
     */
    private fun clickNode(node: SemanticsNode) =
        compose.onAllNodes(SemanticsMatcher("id ${node.id}") { it.id == node.id }).onFirst().performClick()

    /**
     * Sorts by top, then by left: the key top*10000+left makes any higher node win as long as left
     * stays under 10000 px. For example, top 50 / left 300 gives 500300 and beats top 51 / left 0,
     * which gives 510000. minBy throws if UbiHomeUi has no clickable node.
     */
    private fun homeLabel() = compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasTestTag("UbiHomeUi"))).fetchSemanticsNodes()
        .minBy { it.boundsInRoot.top * 10_000 + it.boundsInRoot.left }

    /** The top bar's search bar: the widest button of the row. */
    private fun search(text: String, barRowOf: () -> SemanticsNode = ::homeLabel) {
        // maxBy throws if nothing else is clickable in the anchor's row; callers pass a different
        // anchor (the SIM page title) where the bar sits on another row.
        clickNode(buttonsInRowOf(barRowOf()).maxBy { it.boundsInRoot.width })
        // The field appears only once the search dialog is composed; waitForIdle lets it settle
        // before clearing, so the clearance is not lost.
        compose.waitFor(hasSetTextAction() and hasAnyAncestor(isDialog()))
        compose.waitForIdle()
        val field = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        // Clearing first keeps an earlier query from being joined to the new one; with empty text
        // the field is left cleared, which resets the search.
        field.performTextClearance()
        if (text.isNotEmpty()) field.performTextInput(text)
        // Waits until the screen text holds the typed value in brackets, for example "[green]", or
        // "[]" after a clear, so Search is pressed with the final text.
        compose.waitUntil(10_000) { compose.screenText().contains("[$text]") }
        // Through the click action: a touch can reach a window that is going away.
        compose.onNode(hasText("Search") and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        // Every dialog must be gone before the caller checks the list; otherwise the check could
        // read text from inside the dialog.
        compose.waitUntil(30_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Waits for the node tagged "Ok", then clicks it, so the click does not run before the
     * confirmation dialog exists.
     */
    private fun confirm() {
        compose.waitFor(hasTestTag("Ok"))
        compose.onNode(hasTestTag("Ok")).performClick()
    }

    /**
     * Substring match on the unmerged tree, so text inside a merged card still counts; for
     * example, shown("Pump relay") is also true for "Pump relay 2".
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Fails the test with a timeout if the text is still shown after 30 s.
     */
    private fun waitGone(text: String) = compose.waitUntil(30_000) { !shown(text) }

    /** What the WebViews on screen loaded. */
    private fun loadedPages() = webViews(compose.activity.window.decorView).mapNotNull { shadowOf(it).lastLoadedUrl }

    /**
     * Returns the block's value and rethrows the original throwable after printing it and the
     * screen; if reading the screen fails too, that error's text is printed instead of hiding the
     * first failure.
     */
    private fun <T> screenOnFailure(block: () -> T): T =
        try { block() } catch (e: Throwable) { e.printStackTrace(); println("SCREEN:\n" + runCatching { compose.screenText() }.getOrElse { "$it" }); throw e }

    // Job 1
    @Test
    fun myChannelsListRefreshLiveUpdateAndOpen() = screenOnFailure {
        compose.signIn()
        compose.waitForText("Greenhouse")
        compose.waitForText("Cold room")
        // My channels holds only the signed-in account's own non-gateway channels, so both probes
        // must be absent.
        assertFalse("gateways are not in My channels", shown("Barn gateway"))
        assertFalse("others' channels are not in My channels", shown("Friend's meter"))
        // The rows' icons are the channels' images on the server.
        val icon = UbiChannel.fromJSONObject(JSONObject(synchronized(store) { store.channelJson("2001") }.toString())).getIconUrl(compose.activity)!!
        // The row's icon counts as loaded once the image loader's state for that URL becomes a
        // raster image.
        compose.waitUntil(10_000) { UbiImageLoader.getImageStateFlow(icon).value is ImageResult.RasterImage }
        assertFalse(shown("HTTP error or empty data"))

        // A channel added on the server shows after pull to refresh.
        addChannel("2901", "1001", "Refresh probe")
        // Drags 1200 px down from the row's centre over 500 ms, long enough to trigger the list's
        // pull-to-refresh.
        compose.onNodeWithText("Cold room").performTouchInput { swipeDown(startY = centerY, endY = centerY + 1200f, durationMillis = 500) }
        compose.waitForText("Refresh probe")

        // A reading published on MQTT shows in the list.
        standIns.addFeed("2004", mapOf("field1" to 6.5))
        // The feed for channel 2004 carries field1 = 6.5, so "6.5" on screen shows the live update
        // reached the row.
        compose.waitForText("6.5")

        compose.onNodeWithText("Greenhouse").performClick()
        // Opening a channel replaces the whole AuthedUi tree; waiting for its tag to vanish shows
        // the navigation happened before the new page is checked.
        compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("AuthedUi")).fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Glance")
    }

    // Job 2
    @Test
    fun sortIsAppliedAndRemembered() = screenOnFailure {
        compose.signIn()
        compose.waitForText("Pump relay")
        // Gives each name's position in the screen text, so a list already in name order yields
        // ascending positions. For example, [40, 120, 300, 410] equals its sorted form, while
        // [120, 40, …] does not; a missing name gives -1.
        fun byName() = compose.screenText().let { s -> listOf("Cold room", "Greenhouse", "New sensor", "Pump relay").map { s.indexOf(it) } }
        compose.onNode(hasContentDescription("Sort")).performClick()
        compose.waitForText("By channel name")
        compose.onNodeWithText("By channel name").performClick()
        // Waits for the order to be applied to the list instead of checking right after the click.
        compose.waitUntil(10_000) { byName().let { it == it.sorted() } }

        // Leaving My channels and coming back reads the saved order.
        compose.openHomeItem("My gateways")
        compose.waitForText("Barn gateway")
        compose.openHomeItem("My channels")
        compose.waitForText("Pump relay")
        // Lets the list finish composing before byName reads it; a list only half drawn could give
        // a wrong order.
        compose.waitForIdle()
        assertEquals(byName().sorted(), byName())
        compose.onNode(hasContentDescription("Sort")).performClick()
        // The check mark shows the saved choice is also reflected in the menu.
        compose.waitForText("By channel name ✓")
        // Picks By status again so the saved order does not carry into other tests; the wait below
        // only checks that the menu closed.
        compose.onNodeWithText("By status").performClick()
        compose.waitUntil(10_000) { !shown("By status") }
    }

    // Job 2: the search and filter rules.
    @Test
    fun searchAndFilterNarrowMyChannels() = screenOnFailure {
        compose.signIn()
        compose.waitForText("Pump relay")
        // Each search waits on both a match and a non-match, so a list that has not been filtered
        // yet cannot pass the check.
        search("green")
        compose.waitUntil(10_000) { shown("Greenhouse") && !shown("Pump relay") }
        search("NR1A")                               // serial
        compose.waitUntil(10_000) { shown("Pump relay") && !shown("Greenhouse") }
        search("200")                                // ids match only exactly: nothing -> empty state
        compose.waitForText("No data")
        search("2004")
        compose.waitUntil(10_000) { shown("Cold room") && !shown("Pump relay") }
        // An empty search clears the text filter before the panel's own filters are tried.
        search("")

        // Product filter, then state filter (the panel's filters apply with no text).
        compose.waitForText("Greenhouse")
        // The same widest button opens the panel with its product choices.
        clickNode(buttonsInRowOf(homeLabel()).maxBy { it.boundsInRoot.width })
        compose.waitFor(hasText("NR1") and hasAnyAncestor(isDialog()))
        compose.onNode(hasText("NR1") and hasAnyAncestor(isDialog())).performClick()
        compose.onNode(hasText("Apply Filters") and hasAnyAncestor(isDialog())).performClick()
        // Only the NR1 product's channel may remain.
        compose.waitUntil(10_000) { shown("Pump relay") && !shown("Greenhouse") && !shown("Cold room") }
        // The second pass clicks NR1 again and adds Offline; the wait expects New sensor and not
        // Pump relay.
        clickNode(buttonsInRowOf(homeLabel()).maxBy { it.boundsInRoot.width })
        compose.waitFor(hasText("NR1") and hasAnyAncestor(isDialog()))
        compose.onNode(hasText("NR1") and hasAnyAncestor(isDialog())).performClick()
        compose.onNode(hasText("Offline") and hasAnyAncestor(isDialog())).performClick()
        compose.onNode(hasText("Apply Filters") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(10_000) { shown("New sensor") && !shown("Pump relay") }
    }

    // Job 3
    @Test
    fun channelViewOptionsAreSaved() = screenOnFailure {
        // A fresh channel owned by account 1001 gives the options dialog a row with no saved
        // preferences yet.
        addChannel("2921", "1001", "Options probe")
        compose.signIn()
        compose.waitForText("Options probe")
        compose.onNodeWithText("Options probe").performTouchInput { longClick() }
        compose.waitFor(hasAnyAncestor(isPopup()) and hasClickAction())
        compose.onAllNodes(hasAnyAncestor(isPopup()) and hasClickAction()).onLast().performClick()    // gear
        compose.waitFor(hasText("Choose which fields to show and their order."))
        // The visibility of a field cycles default -> visible -> hidden.
        repeat(2) {
            // The row is fetched again on each pass, because the first click recomposes the dialog
            // and makes the earlier snapshot stale.
            val row = compose.onAllNodes(hasText("Temperature") and hasAnyAncestor(isDialog()), useUnmergedTree = true).fetchSemanticsNodes().first()
            // The first clickable node in the Temperature row is the visibility control; two
            // clicks from default end on hidden.
            clickNode(buttonsInRowOf(row, isDialog()).first())
            compose.waitForIdle()
        }
        val title = compose.onAllNodes(hasText("Options probe") and hasAnyAncestor(isDialog()), useUnmergedTree = true).fetchSemanticsNodes().first()
        // The title row's rightmost button submits the options.
        clickNode(buttonsInRowOf(title, isDialog()).last())                                           // submit
        // Waits until the saved preferences reach the store before reading them.
        compose.waitUntil(15_000) { synchronized(store) { store.channel("2921")?.get("vpref") != null } }
        val fields = synchronized(store) { store.channel("2921")!!.getAsJsonObject("vpref").getAsJsonArray("fields") }
        // addChannel maps field1 to Temperature, so this is the field toggled above; first throws
        // if the saved list lacks it.
        val field1 = fields.map { it.asJsonObject }.first { it.str("key") == "field1" }
        // The saved visibility is the string "false", which matches the hidden state reached after
        // two clicks.
        assertEquals("false", field1.str("visible"))
    }

    // Job 4
    @Test
    fun gatewaysAndWhatIsSharedWithMe() = screenOnFailure {
        compose.signIn()
        compose.waitForText("Greenhouse")
        compose.openHomeItem("My gateways")
        // Each switch waits for the new list's item and for the previous list's item to be gone,
        // so a list still showing old rows cannot pass.
        compose.waitUntil(30_000) { shown("Barn gateway") && !shown("Greenhouse") }
        compose.openHomeItem("Shared channels")
        compose.waitUntil(30_000) { shown("Friend's meter") && !shown("Barn gateway") }
        compose.openHomeItem("Shared groups")
        // The signed-in account has nothing shared with it, so the empty-state text is expected.
        compose.waitForText("No data")   // nothing shared to demo
    }

    // Job 5
    @Test
    fun myGroupsCreateAndDelete() = screenOnFailure {
        // A rerun starts without the group a failed run created.
        synchronized(store) { store.table("groups").removeAll { it.str("group_name") == "Group probe" } }
        compose.signIn()
        compose.waitForText("Greenhouse")
        compose.openHomeItem("My groups")
        compose.waitForText("Farm")
        fun createPrompt() {
            // The rightmost button in the top row opens the overflow menu.
            clickNode(buttonsInRowOf(homeLabel()).last())               // overflow menu
            compose.waitForText("New group")
            compose.onNodeWithText("New group").performClick()
            compose.waitFor(hasSetTextAction() and hasAnyAncestor(isDialog()))
        }
        // An empty name is refused: nothing is created.
        val before = synchronized(store) { store.table("groups").size }
        createPrompt()
        compose.onNode(hasText("Submit") and hasClickAction()).performClick()
        // Lets any create request the empty submit might start finish before the count is
        // compared.
        compose.waitForIdle()
        assertEquals(before, synchronized(store) { store.table("groups").size })

        createPrompt()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Group probe")
        compose.onNode(hasText("Submit") and hasClickAction()).performClick()
        compose.waitForText("Group probe")
        // The new row must carry the name and owner 1001, not only appear on screen.
        assertTrue(synchronized(store) { store.table("groups").any { it.str("group_name") == "Group probe" && it.str("user_id") == "1001" } })

        // Renaming is GroupRenameTest's.
        compose.onNodeWithText("Group probe").performTouchInput { longClick() }
        compose.waitFor(hasAnyAncestor(isPopup()) and hasClickAction())
        // Keeps only rows shorter than 60 dp in pixels (for example, 157.5 px at density 2.625),
        // which drops the taller card drawn in the popup; sorting by top puts the trash row last.
        val popup = compose.onAllNodes(hasAnyAncestor(isPopup()) and hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.height < 60 * compose.density.density }.sortedBy { it.boundsInRoot.top }
        clickNode(popup.last())                                            // trash
        confirm()
        waitGone("Group probe")
        // Checks the store as well, so a row that is only hidden on screen does not pass.
        assertFalse(synchronized(store) { store.table("groups").any { it.str("group_name") == "Group probe" } })
    }

    // Job 6
    @Test
    fun simCardsSearchFilterDeleteAndRenew() = screenOnFailure {
        // A rerun finds the card a failed run added.
        synchronized(store) {
            // Adds the inactive probe card for account 1001 only when its ICCID is missing, so a
            // rerun does not add it twice.
            if (store.table("sims").none { it.str("ICCID") == "8944000000000000991" }) store.table("sims").add(obj("ICCID" to "8944000000000000991", "user_id" to "1001", "channel_id" to "", "name" to "Probe SIM", "note" to "",
                "carrier" to "global", "dataUsage" to 0, "expire_date" to "2099-01-01T00:00:00Z", "rate_plan_id" to 1, "rate_plan_name" to "1 GB / year",
                "status" to "inactive", "totalDataVolume" to 1024, "shared" to false, "updated_at" to store.now()))
        }
        compose.signIn()
        compose.waitForText("Greenhouse")
        compose.openHomeItem("My SIM cards")
        compose.waitForText("Relay SIM")
        compose.waitForText("Probe SIM")

        // Search by text, then the state filter.
        val simTitle = { compose.onAllNodes(hasText("My SIM cards"), useUnmergedTree = true).fetchSemanticsNodes().first() }
        // The SIM page's bar is on the row of its title, so the title, not homeLabel, is the
        // anchor.
        search("Spare", simTitle)
        compose.waitUntil(10_000) { shown("Spare SIM") && !shown("Relay SIM") && !shown("Probe SIM") }
        search("", simTitle)
        compose.waitForText("Relay SIM")
        // Picks the Active state; the wait expects Relay SIM and not Spare SIM.
        clickNode(buttonsInRowOf(simTitle()).maxBy { it.boundsInRoot.width })
        compose.waitFor(hasText("Active") and hasAnyAncestor(isDialog()))
        compose.onNode(hasText("Active") and hasAnyAncestor(isDialog())).performClick()
        compose.onNode(hasText("Apply Filters") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(10_000) { shown("Relay SIM") && !shown("Spare SIM") }
        // Clicks Active again; Probe SIM is inactive, so its return shows the state filter no
        // longer hides it.
        clickNode(buttonsInRowOf(simTitle()).maxBy { it.boundsInRoot.width })
        compose.waitFor(hasText("Active") and hasAnyAncestor(isDialog()))
        compose.onNode(hasText("Active") and hasAnyAncestor(isDialog())).performClick()
        compose.onNode(hasText("Apply Filters") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText("Probe SIM")

        // The owner deletes a card after confirm.
        compose.onNodeWithText("Probe SIM").performTouchInput { longClick() }
        compose.waitFor(hasAnyAncestor(isPopup()) and hasClickAction())
        // On a card the account owns, the topmost short row of the popup is the delete action.
        compose.onAllNodes(hasAnyAncestor(isPopup()) and hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.height < 60 * compose.density.density }.minBy { it.boundsInRoot.top }.let(::clickNode)
        confirm()
        // Waits for the store row to go before the screen check, so both the server side and the
        // list are covered.
        compose.waitUntil(15_000) { synchronized(store) { store.table("sims").none { it.str("ICCID") == "8944000000000000991" } } }
        waitGone("Probe SIM")

        // A tap on a card opens the card's H5 page; back returns to the list.
        compose.onNodeWithText("Relay SIM").performClick()
        // lastLoadedUrl from each WebView's shadow shows which page the card tap opened.
        compose.waitUntil(30_000) { loadedPages().any { it.endsWith("#/simcard-view/8944000000000000021") } }
        // Sends back through the activity's dispatcher, which should return to the list.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Relay SIM")

        // Renew opens the SIM module's renew page for the card.
        compose.onNode(hasText("Renew") and hasClickAction()).performClick()
        // Renew is expected to load the same card's renew route in a WebView.
        compose.waitUntil(30_000) { loadedPages().any { it.endsWith("#/simcard-renew/8944000000000000021") } }
    }

    // Job 6: a tap on a row opens the card it shows now.
    @Test
    fun simCardRowOpensTheCardItShowsAfterSearch() = screenOnFailure {
        compose.signIn()
        compose.waitForText("Greenhouse")
        compose.openHomeItem("My SIM cards")
        compose.waitForText("Relay SIM")
        // An upward swipe on the first row, then a search puts Spare SIM in that row.
        compose.onNodeWithText("Relay SIM").performTouchInput { swipeUp() }
        // The upward swipe first moves the list; the search then puts a different card in that
        // row.
        search("Spare") { compose.onAllNodes(hasText("My SIM cards"), useUnmergedTree = true).fetchSemanticsNodes().first() }
        compose.waitUntil(10_000) { shown("Spare SIM") && !shown("Relay SIM") }
        compose.onNodeWithText("Spare SIM").performClick()
        compose.waitUntil(30_000) { loadedPages().isNotEmpty() }
        // Every page loaded must be Spare SIM's view, so opening the card that row showed before
        // fails the check; the message lists the URLs.
        assertTrue(loadedPages().toString(), loadedPages().all { it.endsWith("#/simcard-view/8944000000000000038") })
    }

    // Job 7
    @Test
    fun topBarOverflowMenu() = screenOnFailure {
        compose.signIn()
        compose.waitForText("Greenhouse")
        // The rightmost button of the top row opens the overflow menu.
        clickNode(buttonsInRowOf(homeLabel()).last())
        compose.waitForText("Set up device network")
        assertTrue(shown("Set up device") && shown("Diagnose device"))
        // The ordinary account must not see the developer items.
        assertFalse("developer items only for a developer account", shown("H5 Back Button Test"))
        compose.onNodeWithText("Diagnose device").performClick()
        // The page title comes from the app's string resource, so the check follows its localized
        // text.
        compose.waitForText(compose.activity.getString(R.string.Diagnose_Device_Page))
    }

    // Job 7: the developer-only items show for a developer account, and open their H5 page.
    @Test
    fun developerMenuItemsForADeveloperAccount() = screenOnFailure {
        synchronized(store) {
            // Copies account 1003's record as a new account with its own id and credentials, once
            // only; the ?. skips the plan update when the copy has no user_plan.
            if (store.accountByName("sampleuser") == null) store.table("accounts").add(store.account("1003")!!.deepCopy().apply {
                addProperty("user_id", "1904"); addProperty("username", "sampleuser"); addProperty("password", "sample1234")
                addProperty("email", "sampleuser@example.com")
                getAsJsonObject("user_plan")?.addProperty("user_id", "1904")
            })
        }
        // Signs in with the copied account's credentials.
        compose.signIn("sampleuser", "sample1234")
        compose.waitForText("My channels")
        clickNode(buttonsInRowOf(homeLabel()).last())
        compose.waitForText("H5 Back Button Test")
        // All the developer entries must show together, not only the first one.
        assertTrue(shown("H5 Test - Bridge") && shown("melrorio-h5-account-package") && shown("Local Bridge"))
        compose.onNodeWithText("H5 Back Button Test").performClick()
        // The WebView must have loaded the menu item's page URL exactly.
        compose.waitUntil(30_000) { "http://app-h5.vendor.example/vanilla-test/h5-back-test.html" in loadedPages() }
    }
}
