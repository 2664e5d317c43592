// Stand-in for the JPush SDK (cn.jpush.android), which is not served on Maven Central.
// The SDK's long-lived service; here it does nothing and binds to nothing. No network.
package cn.jpush.android.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class JCommonService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
