// Stand-in for com.lorenzofelletti.permissions (not served on Maven Central): the setup DSL that
// MainActivity imports, filling the stand-in RequestResultsDispatcher.
package com.lorenzofelletti.permissions.dispatcher.dsl

import com.lorenzofelletti.permissions.dispatcher.DispatcherEntry
import com.lorenzofelletti.permissions.dispatcher.RequestResultsDispatcher

class PermissionDispatcherDslContainer {
    companion object {
        fun RequestResultsDispatcher.withRequestCode(requestCode: Int, init: DispatcherEntry.() -> Unit) {
            entries[requestCode] = DispatcherEntry().apply(init)
        }

        fun DispatcherEntry.checkPermissions(permissions: Array<out String>) {
            this.permissions = permissions
        }

        fun DispatcherEntry.showRationaleDialog(message: String) {
            rationale = message
        }

        fun DispatcherEntry.doOnGranted(action: () -> Unit) {
            onGranted = action
        }

        fun DispatcherEntry.doOnDenied(action: () -> Unit) {
            onDenied = action
        }
    }
}
