/*
 * Checks that the device's JPush registration id is added to the signed-in account's push_keys
 * record in the server store. It checks the id is added again after the record loses it and a new
 * token arrives, and that it is removed after sign-out. ChinaRegionOnStandIn sits between
 * AppSetupRule and the Compose rule, so the region is set before the activity launches.
 */
package com.melrorio.android.iotconsole.push

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import cn.jpush.android.api.JPushInterface
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.account.TestAccount
import com.melrorio.android.iotconsole.account.openMeTab
import com.melrorio.android.iotconsole.services.UbiFirebaseMessagingService
import com.melrorio.android.iotconsole.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.server.str

/** Issue 15 job 5: the push key is bound to the account on sign-in (and on a new token) and unbound on sign-out. */
@RunWith(RobolectricTestRunner::class)
class PushKeyBindingTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(ChinaRegionOnStandIn()).around(compose)

    /**
     * Reads under the store's lock so it does not interleave with writes made under that same
     * lock. Each entry becomes "platform:push_key", e.g. "jpush:abc", and a missing array gives an
     * empty list.
     */
    private fun boundKeys(account: TestAccount) = synchronized(TestStandIns.standIns.store) {
        account.record.getAsJsonArray("push_keys")?.map { it.asJsonObject.str("platform") + ":" + it.asJsonObject.str("push_key") } ?: emptyList()
    }

    @Test
    fun thePushKeyIsBoundOnSignInAndUnboundOnSignOut() {
        val account = TestAccount.create()
        compose.openMeTab(account)
        val key = JPushInterface.getRegistrationID(ApplicationProvider.getApplicationContext())
        // Binding completes asynchronously after sign-in, so this polls for up to 10 s before the
        // exact list is asserted; a one-element list also shows the key was not added twice.
        compose.waitUntil(10_000) { boundKeys(account).isNotEmpty() }
        assertEquals(listOf("jpush:$key"), boundKeys(account))

        // The server lost the key; a new token (the push service's onNewToken) binds the device's key again.
        synchronized(TestStandIns.standIns.store) { account.record.remove("push_keys") }
        // The Firebase service's onNewToken triggers the rebind even on the China region, and the
        // expected key is still the JPush id read above.
        Robolectric.setupService(UbiFirebaseMessagingService::class.java).onNewToken("new-token")
        compose.waitUntil(10_000) { boundKeys(account).isNotEmpty() }
        assertEquals(listOf("jpush:$key"), boundKeys(account))

        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        compose.waitFor(hasTestTag("LoginUi_username"))
        // Unbinding may finish after the login screen appears, so it is polled separately.
        compose.waitUntil(10_000) { boundKeys(account).isEmpty() }
    }
}
