package com.melrorio.android.iotconsole.services

import android.content.Context
import com.melrorio.android.iotconsole.services.utils.AppEnvironment
import com.melrorio.android.iotconsole.services.utils.env

object UbiAppInfoService {
    // Internal dev builds come up with "Dev"
    //: Version name output in app UI
    fun displayVersion(context: Context): String {
        val kVersionName = "4.3.1"
        val kVersionCode =  809
        val devAdd = if (env(context) == AppEnvironment.Development) "Dev" else ""
        // Development gives "4.3.1 (809) Dev"; other environments keep a trailing space: "4.3.1
        // (809) ".
        return "$kVersionName ($kVersionCode) $devAdd"
    }
}
