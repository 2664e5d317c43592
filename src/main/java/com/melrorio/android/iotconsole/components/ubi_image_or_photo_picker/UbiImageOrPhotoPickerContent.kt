/*
 * Renders the picker's options as a full-screen column of three centered text rows (library,
 * camera and cancel), separated by dividers. Each row's click handler comes from a factory call
 * that receives only what that row needs. The library row gets the general result and permission
 * launchers, the camera row gets the camera pair, and cancel gets the scope and providerState. As
 * an extension on AnimatedVisibilityScope, it can only be called from inside AnimatedVisibility
 * content.
 */
package com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import kotlinx.coroutines.CoroutineScope

// Body of the picker's AnimatedVisibility: library, camera and cancel options.
@Composable
internal fun AnimatedVisibilityScope.UbiImageOrPhotoPickerContent(
    scope: CoroutineScope,
    context: Context,
    activityResultLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    requestPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    takePictureFromCameraLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    requestCameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    providerState: UbiImageOrPhotoPickerState
) {

    Column(modifier = Modifier.fillMaxSize()) {
        // PickImageLauncher runs during composition, not on tap, so the lambda it returns is
        // rebuilt on every recomposition and used as onClick. Because padding comes before
        // clickable, the 16dp vertical bands lie outside the tap area.
        Row(
            modifier = Modifier
                .padding(vertical = 16.dp)
                .fillMaxWidth()
                .clickable(
                    onClick = PickImageLauncher(
                        scope,
                        context,
                        activityResultLauncher,
                        requestPermissionLauncher
                    )
                ),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = stringResource(id = R.string.Image_FromLibrary),
                color = colorResource(id = R.color.melroRioPrimaryColor),
            )
        }
        Divider()
        // This row uses the same layout as the library row; only its handler differs, built from
        // the camera result launcher and the camera permission launcher.
        Row(
            modifier = Modifier
                .padding(vertical = 16.dp)
                .fillMaxWidth()
                .clickable(
                    onClick = TakePictureLauncher(
                        scope,
                        context,
                        takePictureFromCameraLauncher,
                        requestCameraPermissionLauncher
                    )
                ),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = stringResource(id = R.string.Image_FromCamera),
                color = colorResource(id = R.color.melroRioPrimaryColor),
            )
        }
        Divider()
        // Cancel uses no launcher; its handler is the only place this composable passes
        // providerState on.
        Row(
            modifier = Modifier
                .padding(vertical = 16.dp)
                .fillMaxWidth()
                .clickable(
                    onClick = EmitCancelLauncher(scope, providerState)
                ),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // All three labels come from string resources and share the same primary color
            // resource.
            Text(
                text = stringResource(id = R.string.Cancel),
                color = colorResource(id = R.color.melroRioPrimaryColor),
            )
        }
    }
}
