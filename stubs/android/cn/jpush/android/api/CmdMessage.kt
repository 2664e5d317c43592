// Stand-in for the JPush SDK (cn.jpush.android), which is not served on Maven Central.
// Only what the app uses (it logs the message); no network.
package cn.jpush.android.api

class CmdMessage(
    @JvmField var cmd: Int = 0,
    @JvmField var errorCode: Int = 0,
    @JvmField var msg: String? = null,
) {
    override fun toString(): String = "CmdMessage{cmd=$cmd, errorCode=$errorCode, msg='$msg'}"
}
