/*
 * Checks that, for a product the app does not list and a SIM card whose status is new, choosing
 * SIMCard_Auto leads to an activation prompt and then to a web view loading that card's activation
 * page. Before sign-in, the test adds a product profile and a SIM row to the shared store. The
 * setup code it types names the serial, the product and the ICCID. The web view shadows record
 * each registration, and the test reads the URL last loaded by the last one.
 */
package com.melrorio.android.iotconsole.setup

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.MainThreadEffects
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.account.ShadowWebViewCompat
import com.melrorio.android.iotconsole.account.ShadowWebViewFeature
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import com.melrorio.android.iotconsole.push.RegionOnStandIn
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.obj

/** Job 3, SIM auto: choosing it checks the device's SIM card and offers to activate a new one. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp", shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class], instrumentedPackages = ["androidx.webkit"])
@OptIn(ExperimentalTestApi::class)
class SetupSimAutoTest {
    private val effects = MainThreadEffects()
    /**
     * Composition effects run on effects.dispatcher. The effects rule wraps the compose rule in
     * the chain below, so it is set up before the activity starts.
     */
    private val compose = createAndroidComposeRule(MainActivity::class.java, effectContext = effects.dispatcher)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(RegionOnStandIn("uk", "api-cdn.iot-global.example")).around(effects).around(compose)

    /** The card of the code (sim/iccid/view) is new: confirming opens its H5 activation page. */
    @Test
    fun simAutoOffersActivationForANewCard() {
        val store = TestStandIns.standIns.store
        // The store is changed while holding its monitor, so code synchronized on it sees either
        // both additions or neither.
        synchronized(store) {
            // A product this app doesn't list yet (every network mode offered), which the cloud knows.
            store.config.getAsJsonObject("product_table").getAsJsonObject("product-profiles")
                .add("melrorio-nr9-4g", obj("slots-available" to listOf("field1"), "slots-alterable" to listOf<String>(), "features" to listOf<String>(),
                    "power-constants" to obj(), "constraints" to listOf<String>()))
            // The card has status new and an empty channel_id, which is the case in which the flow
            // asks to activate it.
            store.table("sims").add(obj("ICCID" to "8944000000000000994", "channel_id" to "", "name" to "", "note" to "", "carrier" to "global",
                "rate_plan_id" to 1, "rate_plan_name" to "1 GB / year", "status" to "new", "shared" to false))
        }
        compose.signIn()
        // The code holds the serial, the product and the ICCID, separated by spaces. The product
        // is the one added above.
        compose.openSetupByTypedCode("SIMAUTO01 melrorio-nr9-4g 8944000000000000994")
        compose.waitForText("SIMCard_Auto")
        compose.tap("SIMCard_Auto")
        compose.waitForText("The SIM card is not activated yet. Activate it now?", 20_000)
        // OK is found by its test tag and pressed through its semantics action rather than a
        // touch.
        compose.onNode(hasTestTag("Ok")).performSemanticsAction(SemanticsActions.OnClick)
        // This waits until any registered web view has loaded a URL, and only then reads the last
        // registration.
        compose.waitUntil(30_000) { ShadowWebViewCompat.registrations.any { shadowOf(it.webView).lastLoadedUrl != null } }
        val url = shadowOf(ShadowWebViewCompat.registrations.last().webView).lastLoadedUrl
        // The URL doubles as the failure message, and the route must end with the ICCID that was
        // typed.
        assertTrue(url, url.endsWith("#/simcard-activate/8944000000000000994"))
    }
}
