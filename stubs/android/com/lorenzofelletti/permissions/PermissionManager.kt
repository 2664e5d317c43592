// Stand-in for the runtime-permission helper com.lorenzofelletti.permissions (not served on Maven
// Central): only the members MainActivity uses. Checks hand on to ContextCompat.checkSelfPermission,
// requests to ActivityCompat.requestPermissions; the activity forwards onRequestPermissionsResult to
// dispatchOnRequestPermissionsResult.
package com.lorenzofelletti.permissions

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.lorenzofelletti.permissions.dispatcher.RequestResultsDispatcher

class PermissionManager(private val activity: Activity) {
    private var dispatcher = RequestResultsDispatcher()

    fun buildRequestResultsDispatcher(init: RequestResultsDispatcher.() -> Unit) {
        dispatcher = RequestResultsDispatcher().apply(init)
    }

    /**
     * Runs the granted action when every permission of [requestCode] is already held; otherwise
     * requests the missing ones (after the rationale dialog, when one is set and the system asks
     * for it). The result comes back through [dispatchOnRequestPermissionsResult].
     */
    fun checkRequestAndDispatch(requestCode: Int) {
        val entry = dispatcher.entries[requestCode] ?: return
        val missing = entry.permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            entry.onGranted()
            return
        }
        val request = { ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode) }
        val rationale = entry.rationale
        if (rationale != null && missing.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) {
            AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok) { _, _ -> request() }
                .show()
        } else {
            request()
        }
    }

    fun dispatchOnRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        val entry = dispatcher.entries[requestCode] ?: return
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            entry.onGranted()
        } else {
            entry.onDenied()
        }
    }
}
