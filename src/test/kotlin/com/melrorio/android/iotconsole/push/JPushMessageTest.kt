/*
 * Signs in, then calls the JPush receiver service's notify callback directly with a built
 * notification message. It then waits for the app's in-app dialog to show that message's content
 * and an Open button. AppSetupRule wraps the Compose rule, so its setup runs before the activity
 * starts.
 */
package com.melrorio.android.iotconsole.push

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import cn.jpush.android.api.NotificationMessage
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.services.UbiJPushReceiverService
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitFor
import com.melrorio.android.iotconsole.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 15 job 5, China server: a notification JPush has posted reaches the app as the same in-app dialog. */
@RunWith(RobolectricTestRunner::class)
class JPushMessageTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    @Test
    fun aJPushNotificationShowsTheInAppDialog() {
        compose.signIn()
        // The receiver is built by hand and called directly, so only its handling of the message
        // is exercised; the id and title are not checked below.
        UbiJPushReceiverService().onNotifyMessageArrived(
            ApplicationProvider.getApplicationContext<Context>(),
            NotificationMessage(notificationId = 7, notificationTitle = "Pump relay", notificationContent = "Port 2 switched off")
        )
        compose.waitForText("Port 2 switched off")
        compose.waitFor(hasText("Open"))
    }
}
