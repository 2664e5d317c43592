/*
 * Feeds a Firebase notification message straight into the app's messaging service while signed in.
 * It then checks three effects in order: a system notification carrying the body is posted, an
 * in-app dialog shows the body and an Open button, and tapping Open removes the notification.
 * Notifications are read through Robolectric's shadow of NotificationManager.
 */
package com.melrorio.android.iotconsole.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.services.UbiFirebaseMessagingService
import com.melrorio.android.iotconsole.signIn
import com.melrorio.android.iotconsole.waitFor
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 15 job 5: a push message delivered to the Firebase service, while signed in. */
@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    /**
     * A getter, so each read queries the current notification list instead of keeping a snapshot.
     */
    private val notifications get() =
        shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java))

    @Test
    fun aPushMessageBecomesANotificationAndAnInAppDialog() {
        compose.signIn()
        // A notification message as Firebase hands it to the service.
        val message = RemoteMessage(Bundle().apply {
            // The gcm.n.* keys are where RemoteMessage reads the notification's title and body
            // from; gcm.n.e marks the message as carrying a notification.
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Cold room")
            putString("gcm.n.body", "Temperature above 8")
        })
        Robolectric.setupService(UbiFirebaseMessagingService::class.java).onMessageReceived(message)

        // single() fails on zero or on more than one posted notification, so the service must post
        // exactly one.
        val posted = notifications.allNotifications.single()
        assertEquals("Temperature above 8", posted.extras.getString(Notification.EXTRA_TEXT))
        // The broadcast reaches the app, which asks whether to open the message.
        compose.waitFor(hasText("Open"))
        compose.waitForText("Temperature above 8")
        // The click is sent through the node's semantics action rather than as a touch gesture.
        compose.onNodeWithText("Open").performSemanticsAction(SemanticsActions.OnClick)
        // Opening it in the app clears its notification.
        compose.waitUntil(10_000) { notifications.allNotifications.isEmpty() }
    }
}
