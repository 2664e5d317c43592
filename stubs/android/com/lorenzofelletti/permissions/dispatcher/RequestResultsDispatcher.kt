// Stand-in for com.lorenzofelletti.permissions (not served on Maven Central): the request-code table
// that PermissionManager dispatches on, with only what MainActivity's setup fills in.
package com.lorenzofelletti.permissions.dispatcher

class RequestResultsDispatcher {
    internal val entries: MutableMap<Int, DispatcherEntry> = mutableMapOf()
}

class DispatcherEntry {
    internal var permissions: Array<out String> = emptyArray()
    internal var rationale: String? = null
    internal var onGranted: () -> Unit = {}
    internal var onDenied: () -> Unit = {}
}
