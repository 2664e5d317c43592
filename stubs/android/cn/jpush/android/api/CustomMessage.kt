// Stand-in for the JPush SDK (cn.jpush.android), which is not served on Maven Central.
// Only what the app uses (it logs the message); no network.
package cn.jpush.android.api

class CustomMessage(
    @JvmField var title: String? = null,
    @JvmField var message: String? = null,
) {
    override fun toString(): String = "CustomMessage{title='$title', message='$message'}"
}
