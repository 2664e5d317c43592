/*
 * Receives JPush callbacks and logs each one through ULog. Two callbacks do more. Opening a
 * notification brings MainActivity forward. A notification that arrives with content is packed
 * into one delimited string and broadcast inside this app from an IO coroutine. The tag, alias,
 * mobile-number and settings-check callbacks run the base implementation first, then log.
 */
package com.melrorio.android.iotconsole.services

import android.content.Context
import android.content.Intent

import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.services.utils.ULog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UbiJPushReceiverService : JPushMessageReceiver() {

	companion object {
		const val TAG = "JPushMessageReceiver"
	}

	override fun onMessage(context: Context, customMessage: CustomMessage) {
		try {
			ULog("JPushMessageReceiver [onMessage] $customMessage")
		} catch (e: Exception) {
			ULog("JPushMessageReceiver onMessage e:$e ")
		}
	}

	override fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {
		try {
			ULog("JPushMessageReceiver [onNotifyMessageOpened]")
			val rootIntent = Intent(context, MainActivity::class.java)
			// A receiver's context is not an activity, so NEW_TASK is required to start one;
			// CLEAR_TOP reuses a running MainActivity and closes anything above it.
			rootIntent.flags =
				Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
			// If the start throws, the catch below only logs it.
			context.startActivity(rootIntent)
		} catch (e: Exception) {
			ULog("JPushMessageReceiver [onNotifyMessageOpened]e:$e")
		}
	}

	override fun onMultiActionClicked(context: Context?, intent: Intent) {
		ULog("JPushMessageReceiver [onMultiActionClicked]")
	}

	override fun onNotifyMessageArrived(context: Context?, message: NotificationMessage) {
		// The scope has no parent, so this callback returns at once and nothing waits for or
		// cancels the broadcast.
		CoroutineScope(Dispatchers.IO).launch {
			val msg = message.notificationContent
			var title = message.notificationTitle
			// A null title becomes empty, so the text never contains the word null in its place.
			if (title == null) {
				title = ""
			}
			val id = message.notificationId
			// Notifications without content are not forwarded.
			if (msg != null) {
				try {
					// Fields are joined by "|&|" in the order title, content, id: title "Alarm",
					// content "Door open" and id 7 give "Alarm|&|Door open|&|7".
					val finalMessage = "$title|&|$msg|&|$id"
					ULog("JPushMessageReceiver [onNotifyMessageArrived] $finalMessage")
						val intent = Intent("com.melroRio.android.iotConsole.NEW_MESSAGE")
						// setPackage limits delivery to this app's receivers; with a null context,
						// nothing is sent.
						intent.setPackage(context?.packageName)
						intent.putExtra("message", finalMessage)
						context?.sendBroadcast(intent)
				} catch (e: Exception) {
					ULog("JPushMessageReceiver [onNotifyMessageArrived]:e $e")
				}
			}
		}
	}

	override fun onNotifyMessageDismiss(context: Context?, message: NotificationMessage) {
		ULog("JPushMessageReceiver [onNotifyMessageDismiss] $message")
	}

	override fun onRegister(context: Context, registrationId: String) {
		ULog("JPushMessageReceiver [onRegister] $registrationId")
	}

	override fun onConnected(context: Context?, isConnected: Boolean) {
		ULog("JPushMessageReceiver [onConnected] $isConnected")
	}

	override fun onCommandResult(context: Context?, cmdMessage: CmdMessage) {
		ULog("JPushMessageReceiver [onCommandResult] $cmdMessage")
	}

	override fun onTagOperatorResult(context: Context?, jPushMessage: JPushMessage?) {
		// Each of these operation-result callbacks calls the base class before it logs.
		super.onTagOperatorResult(context, jPushMessage)
		ULog("JPushMessageReceiver [onTagOperatorResult] jPushMessage:$jPushMessage")
	}

	override fun onCheckTagOperatorResult(context: Context?, jPushMessage: JPushMessage?) {
		super.onCheckTagOperatorResult(context, jPushMessage)
		ULog("JPushMessageReceiver [onCheckTagOperatorResult] jPushMessage:$jPushMessage")
	}

	override fun onAliasOperatorResult(context: Context?, jPushMessage: JPushMessage?) {
		super.onAliasOperatorResult(context, jPushMessage)
		ULog("JPushMessageReceiver [onAliasOperatorResult] jPushMessage:$jPushMessage")
	}

	override fun onMobileNumberOperatorResult(context: Context?, jPushMessage: JPushMessage?) {
		super.onMobileNumberOperatorResult(context, jPushMessage)
		ULog("JPushMessageReceiver [onMobileNumberOperatorResult] jPushMessage:$jPushMessage")
	}

	override fun onNotificationSettingsCheck(context: Context?, isOn: Boolean, source: Int) {
		super.onNotificationSettingsCheck(context, isOn, source)
		ULog("JPushMessageReceiver [onNotificationSettingsCheck] isOn:$isOn,source:$source")
	}
}
