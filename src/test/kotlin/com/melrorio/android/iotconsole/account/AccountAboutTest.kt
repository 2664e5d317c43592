package com.melrorio.android.iotconsole.account

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.screenText
import com.melrorio.android.iotconsole.services.UbiAppInfoService
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Me tab -> About (authed/about): the version, the server and the MQTT status rows. */
@RunWith(RobolectricTestRunner::class)
class AccountAboutTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    @Test
    fun aboutShowsTheVersionTheServerAndTheMqttStatus() {
        compose.signIn()
        compose.onNodeWithTag("UbiNavTabs_Me").performClick()
        compose.waitForText("About")
        compose.onNodeWithText("About").performScrollTo().performClick()
        compose.waitForText("App version")
        compose.waitForText(UbiAppInfoService.displayVersion(compose.activity).trim())
        // The account's MQTT connection to the stand-in broker shows as connected (a tick).
        compose.waitForText("\u2713", 60_000)
        val screen = compose.screenText()
        assertTrue(screen, screen.contains("MQTT status"))

        // The region row names the custom server; tapping it shows the server's address.
        compose.onNodeWithText("Custom server").performScrollTo().performClick()
        compose.waitForText(TestStandIns.standIns.baseUrl)
    }
}
