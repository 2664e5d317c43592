/*
 * Renders a binding panel in Compose: a title bar, a guide text, then content chosen by the
 * current QR data state. A Pending state shows only a placeholder text. A Valid state draws its
 * data string as a QR image with a description and a confirm button that passes the bitmap to
 * onSubmit. Any other state shows a retry button that sets the state to Pending and reloads it in
 * animateScope. Reading qrDataState during composition means each write to it recomposes the
 * panel.
 */
package com.melrorio.android.iotconsole.components.ubi_wechat_binding_provider

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the callbacks and the shared state that the panel reads and writes; the caller owns
 * qrDataState and animateScope, and this class only changes the state from the retry button.
 */
internal class UbiWechatBindingProviderPanelContent3(
    private val onClickDismiss: () -> Unit,
    private val context: Context,
    private val qrDataState: MutableState<QRDataState>,
    private val onSubmit: (Bitmap) -> Unit,
    private val animateScope: CoroutineScope,
) {
    /**
     * The operator modifier lets an instance be called like a function with an
     * AnimatedVisibilityScope, for example as instance(scope).
     */
    @Composable
    operator fun invoke(it: AnimatedVisibilityScope) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // The dismiss callback goes straight to the title bar; this class does not call it
            // itself.
            TitleBar(onClickDismiss)

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(stringResource(R.string.WechatBindingProvider_Guide))
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Reading the value once into a local lets the Valid branch smart-cast and use
            // dataString.
            when (val state = qrDataState.value) {
                is QRDataState.Pending -> {
                    Text("Pending")
                }

                is QRDataState.Valid -> {
                    // This runs on every composition of this branch, because no remember wraps it.
                    val qrBitmap = buildQRCodeImage(state.dataString)
                    val bitmap = qrBitmap?.asImageBitmap()
                    // If either bitmap is null, the Valid branch draws nothing at all: no image,
                    // no description and no confirm button.
                    if (qrBitmap != null && bitmap != null) {
                        Image(
                            bitmap = bitmap,
                            contentDescription = null,
                            modifier = Modifier.fillMaxWidth()
                        )
                        Text(
                            text = state.description(context), modifier = Modifier
                                .padding(start = 16.dp, end = 16.dp)
                        )
                        // The confirm button hands the Android Bitmap to onSubmit, not the
                        // ImageBitmap wrapper that is drawn.
                        Button(
                            onClick = { onSubmit(qrBitmap) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp)
                                .height(48.dp),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                                contentColor = Color.White)
                        ) {
                            Text(text =  stringResource(R.string.Affirm))
                        }
                    }
                }

                else -> {
                    // This branch covers every state that is neither Pending nor Valid. The click
                    // launches in animateScope, so the reset and the reload run outside
                    // composition.
                    Button(
                        onClick = {
                            animateScope.launch {
                                // Writing Pending first makes the next composition replace this
                                // button with the Pending text while the reload runs.
                                qrDataState.value = QRDataState.Pending
                                // A missing payload leaves the state at Pending, so the panel keeps
                                // showing only the Pending text and no button until the state is
                                // changed from elsewhere.
                                reloadQrData(qrDataState, context)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp)
                            .height(48.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                            contentColor = Color.White)
                    ) {
                        Text(text = stringResource(R.string.Affirm))
                    }
                    // This reads qrDataState.value again rather than the local state, but both
                    // give the same value within one composition.
                    Text(
                        text = qrDataState.value.description(context), modifier = Modifier
                            .padding(start = 16.dp, end = 16.dp)
                    )
                }
            }
        }
    }
}
