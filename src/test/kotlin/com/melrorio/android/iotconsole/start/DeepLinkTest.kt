/*
 * Starts MainActivity with a channel link and checks that the linked channel's page opens after
 * sign-in.
 */
package com.melrorio.android.iotconsole.start

import androidx.compose.ui.test.hasTestTag
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.composeRuleOpening
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute
import com.melrorio.android.iotconsole.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 8: the launch intent's link (a widget's channel link) opens its screen after sign-in. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    /**
     * The activity is launched with the viewChannel route's uri for channel 2004, with null as the
     * second argument.
     */
    private val compose = composeRuleOpening(UbiNavRoute.viewChannel.uri("2004", null))

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    @Test
    fun aChannelLinkOpensTheChannelAfterSignIn() {
        compose.signIn()
        // The AuthedUi tag disappearing shows that another screen has replaced the shell. Cold
        // room is then expected on it.
        compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("AuthedUi")).fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Cold room")
    }
}
