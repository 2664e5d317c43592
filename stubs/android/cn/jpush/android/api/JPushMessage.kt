// Stand-in for the JPush SDK (cn.jpush.android), which is not served on Maven Central.
// Only what the app uses (it logs the message); no network.
package cn.jpush.android.api

class JPushMessage(
    @JvmField var errorCode: Int = 0,
) {
    override fun toString(): String = "JPushMessage{errorCode=$errorCode}"
}
