// Stand-in for the JPush SDK (cn.jpush.android), which is not served on Maven Central.
// Only the members the app reads; no network.
package cn.jpush.android.api

class NotificationMessage(
    @JvmField var notificationId: Int = 0,
    @JvmField var notificationTitle: String? = null,
    @JvmField var notificationContent: String? = null,
) {
    override fun toString(): String =
        "NotificationMessage{notificationId=$notificationId, notificationTitle='$notificationTitle', notificationContent='$notificationContent'}"
}
