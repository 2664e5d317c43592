package com.melrorio.android.iotconsole.push

import com.melrorio.android.iotconsole.TestStandIns
import com.melrorio.android.iotconsole.services.UbiLocalStorageService
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * The China region, on the stand-in (place it after AppSetupRule). A custom server (AppSetupRule's) skips what
 * only a built-in region does: binding the push key (China: its JPush registration id) and the top-up panel.
 * This JVM's https requests to the China region's API host go to the stand-in
 * server instead (as a hosts entry would); every other https request keeps the JVM's own handler.
 */
class ChinaRegionOnStandIn : TestRule {
    companion object {
        private const val CHINA_API_HOST = "api-cdn.iot-cn.example"
        private val installed by lazy {
            val https = URL("https://localhost/")
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection =
                        if (u.host == CHINA_API_HOST) URL(TestStandIns.standIns.baseUrl + u.file).openConnection()
                        else URL(https, u.toString()).openConnection()
                }
            }
        }
    }

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            installed
            UbiLocalStorageService.singleton.set("cn", UbiLocalStorageService.LocalStorageKey.SERVER)
            base.evaluate()
        }
    }
}
