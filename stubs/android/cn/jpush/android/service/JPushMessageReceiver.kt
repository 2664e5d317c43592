// Stand-in for the JPush SDK (cn.jpush.android), which is not served on Maven Central.
// Only the callbacks the app overrides; no network. A broadcast sent to the receiver with one of
// the actions below (extras as named) is handed to the matching callback, as the SDK does when a
// push arrives, is opened or is dismissed.
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage

abstract class JPushMessageReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED"
        const val ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED"
        const val ACTION_NOTIFICATION_DISMISSED = "cn.jpush.android.intent.NOTIFICATION_DISMISSED"
        const val ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED"
        const val ACTION_REGISTRATION = "cn.jpush.android.intent.REGISTRATION"
        const val EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID"
        const val EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE"
        const val EXTRA_ALERT = "cn.jpush.android.ALERT"
        const val EXTRA_TITLE = "cn.jpush.android.TITLE"
        const val EXTRA_MESSAGE = "cn.jpush.android.MESSAGE"
        const val EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val notification = NotificationMessage(
            intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0),
            intent.getStringExtra(EXTRA_NOTIFICATION_TITLE),
            intent.getStringExtra(EXTRA_ALERT)
        )
        when (intent.action) {
            ACTION_NOTIFICATION_RECEIVED -> onNotifyMessageArrived(context, notification)
            ACTION_NOTIFICATION_OPENED -> onNotifyMessageOpened(context, notification)
            ACTION_NOTIFICATION_DISMISSED -> onNotifyMessageDismiss(context, notification)
            ACTION_MESSAGE_RECEIVED -> onMessage(
                context,
                CustomMessage(intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_MESSAGE))
            )
            ACTION_REGISTRATION -> onRegister(context, intent.getStringExtra(EXTRA_REGISTRATION_ID) ?: "")
        }
    }

    open fun onMessage(context: Context, customMessage: CustomMessage) {}

    open fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {}

    open fun onMultiActionClicked(context: Context?, intent: Intent) {}

    open fun onNotifyMessageArrived(context: Context?, message: NotificationMessage) {}

    open fun onNotifyMessageDismiss(context: Context?, message: NotificationMessage) {}

    open fun onRegister(context: Context, registrationId: String) {}

    open fun onConnected(context: Context?, isConnected: Boolean) {}

    open fun onCommandResult(context: Context?, cmdMessage: CmdMessage) {}

    open fun onTagOperatorResult(context: Context?, jPushMessage: JPushMessage?) {}

    open fun onCheckTagOperatorResult(context: Context?, jPushMessage: JPushMessage?) {}

    open fun onAliasOperatorResult(context: Context?, jPushMessage: JPushMessage?) {}

    open fun onMobileNumberOperatorResult(context: Context?, jPushMessage: JPushMessage?) {}

    open fun onNotificationSettingsCheck(context: Context?, isOn: Boolean, source: Int) {}
}
