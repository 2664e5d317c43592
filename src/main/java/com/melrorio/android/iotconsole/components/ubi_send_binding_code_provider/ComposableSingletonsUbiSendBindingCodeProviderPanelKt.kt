/*
 * Keeps two fixed composable lambdas as single shared instances: an edit icon and a submit label
 * taken from string resources.
 */
package com.melrorio.android.iotconsole.components.ubi_send_binding_code_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R

/** Shared composable lambdas used by the binding code provider panel. */
internal object ComposableSingletonsUbiSendBindingCodeProviderPanelKt {
  /** Edit icon. */
  internal val `lambda-1`: @Composable () -> Unit =
    @Composable {
        // The content description is a fixed literal, not a string resource, so it is not
        // translated.
        Icon(imageVector = Icons.Filled.Edit, contentDescription = "Edit Icon")
    }

  /** Submit button label. */
  internal val `lambda-2`: @Composable RowScope.() -> Unit =
    @Composable {
        // Its RowScope receiver lets it fill a Material Button content slot.
        androidx.compose.material.Text(text = stringResource(id = R.string.Submit))
    }
}
