/*
 * A Compose gate that asks for a set of runtime permissions once and renders the caller's content
 * only after every one is granted. Until then, or if any is refused, an empty full-screen column
 * is shown instead. The permission state triggers recomposition, so the content appears as soon as
 * the grants arrive.
 */
package com.melrorio.android.iotconsole.services.utils

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState

public object UbiPermission {
    @OptIn(ExperimentalPermissionsApi::class)
    @Composable
    public fun ComposePermissions(permissions: List<String>, content: @Composable () -> Unit) {
        val permissionState = rememberMultiplePermissionsState(permissions = permissions)

        // Keyed on Unit, so the request is launched once on first composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            permissionState.launchMultiplePermissionRequest()
        }

        if (permissionState.allPermissionsGranted) {
            content()
        } else {
            Column(modifier = Modifier.fillMaxSize()) {
                Text(text = "")
            }
        }
    }
}
