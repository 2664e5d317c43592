// Stand-in for the JPush SDK (its JCore part, cn.jiguang), which is not served on Maven Central.
// Only the member the app calls: it records whether the user allowed data collection. No network.
package cn.jiguang.api.utils

import android.content.Context

object JCollectionAuth {
    private var auth: Boolean = false

    @JvmStatic
    fun setAuth(context: Context, auth: Boolean) {
        this.auth = auth
    }
}
