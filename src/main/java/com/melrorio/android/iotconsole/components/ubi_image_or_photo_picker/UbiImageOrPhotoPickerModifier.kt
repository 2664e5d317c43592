/*
 * Shows a bottom-anchored picker dialog while the provider state's isPresented flow is true, and
 * wires four activity-result launchers that are handed to UbiImageOrPhotoPickerContent. Two
 * permission launchers come first: a grant starts either the gallery launcher or the camera
 * launcher, and a denial emits the matching permission error. Gallery and camera results are
 * passed to handlePickerResult and handleTakePictureResult inside coroutines from one remembered
 * scope. Dismissing by back press or outside tap plays the exit animation, then emits Cancel into
 * providerState.result.
 */
package com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker

import android.content.Intent
import android.provider.MediaStore
import android.view.Gravity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun UbiImageOrPhotoPickerModifier(
    providerState: UbiImageOrPhotoPickerState,
) {

    // The initial value is false, so nothing is composed until the flow actually reports true.
    val isPresented = providerState.isPresented.collectAsState(initial = false).value

    if (isPresented) {


        // This starts as false so AnimatedVisibility first composes hidden, and the flip in the
        // LaunchedEffect below produces the enter animation. Because it is remembered inside the
        // isPresented branch, each new presentation recreates it as false and replays the
        // animation.
        val animateTriggerState = remember {
            mutableStateOf(
                value = false
            )
        }


        // Keyed on Unit, this runs once each time the branch enters composition.
        LaunchedEffect(key1 = Unit, block = {
            launch {
                // 触发弹窗的进入动画
                animateTriggerState.value = true
            }
        })


        val scope = rememberCoroutineScope()

        /** 进入动画时长 **/
        val enterAnimDuration = 100L

        /** 离开动画时长 **/
        val exitAnimDuration = 100L


        // The type is IntOffset because these specs drive the slide transitions. The fade
        // transitions build their own tweens.
        val enterAnimSpec = tween<IntOffset>(
            durationMillis = enterAnimDuration.toInt(),
            easing = FastOutLinearInEasing
        )

        val exitAnimSpec = tween<IntOffset>(
            durationMillis = exitAnimDuration.toInt(),
            easing = FastOutLinearInEasing
        )

        val context = LocalContext.current


        // The gallery result is processed in a coroutine from the composition's scope rather than
        // directly in the callback.
        val selectImageLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.StartActivityForResult(),
            onResult = { activityResult: ActivityResult ->

                scope.launch {
                    handlePickerResult(
                        result = activityResult,
                        providerState = providerState,
                        context = context
                    )
                }
            }
        )


        // On a grant this opens the gallery through selectImageLauncher. On a denial it only emits
        // the media-permission error and launches nothing.
        val readMediaPermissionsLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
            onResult = { isPermissionGranted ->

                if (isPermissionGranted) {
                    // The picker is launched on the main thread, as every activity-result launcher is.
                    scope.launch {
                        launchPickImage(
                            selectImageLauncher,
                        )
                    }
                } else {
                    scope.launch {
                        emitMediaPermissionError(
                            providerState = providerState
                        )
                    }
                }


            }
        )


        // This receives the camera app's result, which the camera-permission launcher below
        // starts.
        val captureImage = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.StartActivityForResult(),
            onResult = { activityResult: ActivityResult ->

                /** 点击拍照调用系统相机后结果 **/
                scope.launch {
                    handleTakePictureResult(
                        result = activityResult,
                        providerState = providerState
                    )
                }

            }
        )


        val cameraPermissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
            onResult = { isPermissionAllow: Boolean ->

                if (isPermissionAllow) {

                    // No EXTRA_OUTPUT is attached, so whatever the camera app returns arrives in
                    // the ActivityResult given to handleTakePictureResult.
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                    captureImage.launch(intent)

                } else {

                    scope.launch {
                        emitCameraPermissionError(providerState = providerState)
                    }

                }

            }
        )


        /**
         * 关闭弹窗的动画方法
         */
        suspend fun animCloseDialog() {
            // Setting this to false starts the exit transition. The delay equals exitAnimDuration
            // (100 ms), which matches both the slide-out and fade-out tweens, so the content is
            // gone before the caller continues.
            animateTriggerState.value = false
            delay(
                timeMillis = exitAnimDuration  // 等待与动画相同的时间
            )
        }


        /**
         * 先执行关闭动画，再发出取消结果
         */
        fun onClickDismissWithAnim() {
            // Dismissal always animates first and emits Cancel afterwards, roughly 100 ms after
            // the back press or outside tap. The returned Deferred is not kept.
            scope.async {

                animCloseDialog()

                // 发出取消操作事件，表示用户取消了图片选择
                providerState.result.emit(
                    UbiImageOrPhotoPickerState.Result.Cancel
                )
            }
        }


        // usePlatformDefaultWidth is false so the Column can span the full screen width. Back
        // press and outside tap both route to the animated dismiss.
        Dialog(
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true,
                usePlatformDefaultWidth = false,
                securePolicy = SecureFlagPolicy.Inherit
            ), onDismissRequest = ::onClickDismissWithAnim
        ) {

            // Inside Compose Dialog content, the view's parent is the dialog layout, which
            // implements DialogWindowProvider. This cast is how the dialog's window is reached to
            // anchor it to the screen bottom.
            val dialogWindowsProvider: DialogWindowProvider =
                LocalView.current.parent as DialogWindowProvider


            dialogWindowsProvider.window.setGravity(Gravity.BOTTOM)


            // The rounded background sits outside AnimatedVisibility, so the fixed 168 dp sheet is
            // drawn at once while the inner content slides. Only the top corners are rounded.
            Column(modifier = Modifier // inner content
                .fillMaxWidth()
                .background(
                    color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor, shape = RoundedCornerShape(
                        topStart = 16.dp, topEnd = 16.dp
                    )
                )
                .height(168.dp), verticalArrangement = Arrangement.Bottom, horizontalAlignment = Alignment.Start) {

                // On enter, the content slides up from one full height below over 100 ms, while
                // the fade-in runs 100 + 500 = 600 ms and keeps going after the slide ends. On
                // exit, slide and fade both take 100 ms.
                AnimatedVisibility(
                    visible = animateTriggerState.value, enter = slideInVertically(
                        initialOffsetY = { fullHeight -> fullHeight }, animationSpec = enterAnimSpec
                    ) + fadeIn(
                        animationSpec = tween(
                            durationMillis = enterAnimDuration.toInt() + 500
                        )
                    ), exit = slideOutVertically(
                        targetOffsetY = { fullHeight -> fullHeight }, animationSpec = exitAnimSpec
                    ) + fadeOut(
                        animationSpec = tween(
                            durationMillis = exitAnimDuration.toInt()
                        )
                    )
                ) {

                    /** 图片或图库选择器的主内容 **/
                    UbiImageOrPhotoPickerContent(
                        scope = scope,
                        context = context,
                        activityResultLauncher = selectImageLauncher,
                        requestPermissionLauncher = readMediaPermissionsLauncher,
                        requestCameraPermissionLauncher = cameraPermissionLauncher,
                        takePictureFromCameraLauncher = captureImage,
                        providerState = providerState
                    )

                }


            }
        }
    }
}
