/*
 * Shows a WeChat binding QR code in a dialog anchored to the bottom of the screen. On first
 * composition it loads the current account's binding payload and lifetime off the main thread into
 * the shared qrDataState. A once-a-second loop switches a Valid state to Expired when its expiry
 * passes. The QR bitmap is drawn only while the state is Valid, and a long press passes that
 * bitmap to onSubmit. The title bar, back press or an outside tap (when allowed) all end in
 * onClickDismiss.
 */
package com.melrorio.android.iotconsole.components.ubi_wechat_binding_provider

import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.SecureFlagPolicy
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.entities.account.getWechatBindingQRData
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.LocalDateTime
import android.content.Context

@Composable
fun UbiWechatBindingProviderPanel(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    onSubmit: (Bitmap) -> Unit
) {
    val context = LocalContext.current
    // Starts false and is set true only inside the effect, after the first composition. That gives
    // AnimatedVisibility a false-to-true change, so the content slides in instead of appearing
    // already visible.
    val animateTrigger = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        launch {
            animateTrigger.value = true
        }
    }
    val coroutineScope = rememberCoroutineScope()
    // Runs onClickDismiss in a coroutine on the composition's scope, and nothing awaits the
    // returned Deferred. animateTrigger is not touched here.
    fun onClickDismissWithAnim() {
        coroutineScope.async {
            onClickDismiss()
        }
    }
    val animateInDuration = 300
    val animateOutDuration = 300
    val animateTypeInOrOut = FastOutLinearInEasing
    val enterAnimationSpec = tween<IntOffset>(
        durationMillis = animateInDuration,
        easing = animateTypeInOrOut
    )
    val exitAnimationSpec = tween<IntOffset>(
        durationMillis = animateOutDuration,
        easing = animateTypeInOrOut
    )

    // Shared by three parts: reloadQrData writes it, the expiry loop below reads and rewrites it,
    // and the image block renders from it. It starts as Pending, so nothing is drawn until a load
    // succeeds.
    val qrDataState = remember { mutableStateOf<QRDataState>(QRDataState.Pending) }
    LaunchedEffect(Unit) {
        launch {
            reloadQrData(qrDataState, context)
        }
    }
    // Marks a valid QR code as expired once its expiry time has passed
    LaunchedEffect(qrDataState.value) {
        // Because the effect is keyed on qrDataState.value, any state change cancels this loop and
        // restarts it with the new value. In states other than Valid it only sleeps. For example,
        // a 120-second lifetime sets dataExpire to now plus 120 seconds, and the first tick after
        // that writes Expired, which hides the image.
        while (true) {
            when (val currentState = qrDataState.value) {
                is QRDataState.Valid -> {
                    val now = LocalDateTime.now()
                    // The comparison uses LocalDateTime.compareTo and is strict, so the code stays
                    // valid up to and including the exact expiry instant.
                    if (now > currentState.dataExpire) {
                        qrDataState.value = QRDataState.Expired
                    }
                }
                else -> {}
            }
            delay(1000)
        }
    }
    Dialog(
        onDismissRequest = { onClickDismissWithAnim() },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false
        ),
    ) {
        (LocalView.current.parent as DialogWindowProvider).window.setGravity(Gravity.BOTTOM)
        val configuration = LocalConfiguration.current
        // Takes 80% of the screen height in dp and truncates it to an Int, so an 850dp screen
        // gives 680dp.
        val screenHeight = configuration.screenHeightDp.times(0.8).toInt().dp

        // With Bottom arrangement the animated content sits at the bottom of this fixed-height
        // sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth(1f)
                .background(
                    MaterialTheme.colors.background,
                    RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                )
                .height(screenHeight)
                ,
            verticalArrangement = Arrangement.Bottom
        ) {
            // Both the slide in and the slide out use the content's full height as the offset, so
            // it moves from and to just below the sheet. The fade-in lasts 800ms against a 300ms
            // slide, so the content keeps fading in after it has stopped moving.
            AnimatedVisibility(
                visible = animateTrigger.value,
                enter = slideInVertically(
                    animationSpec = enterAnimationSpec,
                    initialOffsetY = { fullHeight -> fullHeight }
                ) + fadeIn(
                    tween(
                        durationMillis = animateInDuration + 500
                    )
                ),
                exit = slideOutVertically(
                    animationSpec = exitAnimationSpec,
                    targetOffsetY = { fullHeight -> fullHeight }
                ) + fadeOut(
                    tween(
                        durationMillis = animateOutDuration
                    )
                ),
            ) {
                Column {
                    TitleBar(onClickDismiss = { onClickDismissWithAnim() })
                    val state = qrDataState.value
                    if (state is QRDataState.Valid) {
                        // The bitmap is rebuilt every time this block recomposes while the state
                        // is Valid. It is not remembered.
                        val qrImage = buildQRCodeImage(state.dataString)
                        Image(
                            bitmap = qrImage.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .pointerInput(qrImage) {
                                    // Keying pointerInput on qrImage restarts the gesture detector
                                    // for each new bitmap, so a long press always submits the
                                    // bitmap currently shown.
                                    detectTapGestures(onLongPress = { onClickSave(onSubmit, qrImage) })
                                }
                        )
                    }
                }
            }
        }
    }
}

/**
 * ZXing encodes the text into a 512x512 BitMatrix. Each set module becomes a black pixel and each
 * unset one a white pixel. RGB_565 has no alpha channel, which suits a two-colour image. Encoding
 * exceptions are not caught here.
 */
private fun generateQRCode(text: String): Bitmap {
    val width = 512
    val height = 512
    val multiFormatWriter = MultiFormatWriter()
    val bitMatrix = multiFormatWriter.encode(text, BarcodeFormat.QR_CODE, width, height)
    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
    // Writes pixel by pixel, which is 512 × 512 = 262,144 setPixel calls per QR image.
    for (x in 0 until width) {
        for (y in 0 until height) {
            bmp.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE)
        }
    }
    return bmp
}

/**
 * Only delegates, so the rest of the module builds images through this internal entry point
 * instead of the private encoder.
 */
internal fun buildQRCodeImage(text: String): Bitmap {
    return generateQRCode(text)
}

/**
 * A missing account becomes an Error state through the catch. A missing payload or expiry leaves
 * the state unchanged, so the panel stays Pending. The request blocks, so it runs off the main
 * thread.
 */
internal suspend fun reloadQrData(qrDataState: MutableState<QRDataState>, context: Context) = withContext(Dispatchers.IO) {
    try {
        // Running the body inside run lets return@run stop early without leaving the try, so a
        // missing payload skips the write instead of raising an error.
        kotlin.run {
            val authInfo = UbiAuthService.shared().currentAccount.value

            if (authInfo == null) {
                throw UbiError.AuthInfoEmpty
            }
            val (data, expire) = authInfo.getWechatBindingQRData(context)
            if (data == null || expire == null) {
                return@run
            }
            // expire is treated as a number of seconds from now, so 300 sets dataExpire five
            // minutes ahead of the moment of loading.
            val dataExpire = LocalDateTime.now().plusSeconds(expire)
            qrDataState.value = QRDataState.Valid(data, dataExpire)
        }
    } catch (e: Exception) {
        // localizedMessage can be null, and orEmpty turns that into an empty message instead of
        // failing.
        qrDataState.value = QRDataState.Error(e.localizedMessage.orEmpty())
    }
}

/**
 * Forwards the rendered bitmap unchanged, so onSubmit receives the same object the panel displays.
 */
internal fun onClickSave(onSubmit: (Bitmap) -> Unit, img: Bitmap) {
    onSubmit(img)
}

@Composable
fun TitleBar(onClickDismiss: () -> Unit) {
    // A tap anywhere on the coloured title row calls onClickDismiss, and so does the divider's own
    // onClickDismiss callback. In the panel both lead to the same dismiss path.
    UbiRoundDivider(
        mode = UbiRoundDividerMode.WithTitle,
        title = {
            Row (
                modifier = Modifier
                    .fillMaxWidth(1f)
                    .background(colorResource(id = R.color.melroRioPrimaryColor))
                    .padding(8.dp)
                    .pointerInput(Unit) {
                        detectTapGestures {
                            onClickDismiss()
                        }
                    },
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = stringResource(R.string.WechatBindingProvider_Title),
                    color = MaterialTheme.colors.primaryVariant,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        },
        onClickDismiss = {
            onClickDismiss()
        }
    )
    // Leaves an 8dp gap between the title bar and the QR image below it.
    Spacer(modifier = Modifier.height(8.dp))
}
