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
 * A built-in [region] on the stand-in (place it after AppSetupRule). A custom server (AppSetupRule's) skips what
 * only a built-in region does, e.g. binding the push key (China: its JPush registration id) and the top-up panel.
 * This JVM's https requests to the region's [apiHost] go to the stand-in server instead (as a hosts entry
 * would); every other https request keeps the JVM's own handler.
 */
open class RegionOnStandIn(private val region: String, private val apiHost: String) : TestRule {
    companion object {
        private var routedHost: String? = null
        private val installed by lazy {
            val https = URL("https://localhost/")
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection =
                        if (u.host == routedHost) URL(TestStandIns.standIns.baseUrl + u.file).openConnection()
                        else URL(https, u.toString()).openConnection()
                }
            }
        }
    }

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            installed
            routedHost = apiHost
            UbiLocalStorageService.singleton.set(region, UbiLocalStorageService.LocalStorageKey.SERVER)
            base.evaluate()
        }
    }
}

/** The China region on the stand-in. */
class ChinaRegionOnStandIn : RegionOnStandIn("cn", "api-cdn.iot-cn.example")
