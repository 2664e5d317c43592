/*
 * Base class for the domain services, giving them a status check that also handles a forced
 * sign-out sent by the server.
 */
package com.melrorio.android.iotconsole.services.domain.base

import android.content.Context

import com.melrorio.android.iotconsole.extensions.tryGet
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.auth.signout
import com.melrorio.android.iotconsole.services.remote.UbiRemoteResponse

open class UbiDomainServiceBase {

    internal suspend fun checkResponse2XX(context: Context, resp: UbiRemoteResponse): Boolean {
        // If reading the status code throws, the response counts as not 2XX.
        val result = try {
            resp.code in 200..299
        } catch (e: java.lang.Exception) {
            false
        }


        // A non-2XX response may ask the app to sign the user out
        if (!result) try {
            // A missing or non-string errorCode becomes null, so no sign-out happens.
            val errorCode = resp.body?.tryGet("errorCode") as? String

            if (errorCode == "permission_denied_force_log_off") {
                UbiAuthService.shared().signout(context, false)
            }

        } catch (e: java.lang.Exception) {
        }



        return result
    }
}
