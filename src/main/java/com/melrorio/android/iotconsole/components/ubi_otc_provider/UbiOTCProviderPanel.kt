/*
 * Shows a dialog anchored to the bottom of the screen that collects a one-time code, lets the user
 * ask for an emailed code and submits the typed text. The composable keeps remembered state for
 * the typed text, the resend countdown in seconds and an error message. A coroutine started on
 * entering composition lowers the countdown once a second, and the send-code button stays disabled
 * while the countdown is above zero. onClickSendCode works on the same countdown and error states,
 * and goAhead passes the text on to onSubmit.
 */
package com.melrorio.android.iotconsole.components.ubi_otc_provider

import android.content.Context
import android.view.Gravity
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.MessageType
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextField
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.utils.requestEmailCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * onClickDismiss is reached from three places: the dialog's dismiss request, a tap on the title
 * row and the divider's second callback. title and message each hide their own element when empty.
 */
@Composable
fun UbiOTCProviderPanel(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
    title: String,
    message: String,
    placeholder: String,
) {
    val localContext = LocalContext.current

    val initializing = remember {
        mutableStateOf(false)
    }

    // Holds the typed code; remember keeps it across recompositions, but it resets once the panel
    // leaves composition.
    val value = remember {
        mutableStateOf("")
    }

    // Seconds left before another code may be requested; zero or less enables the send-code
    // button.
    val remainingTime = remember {
        mutableStateOf(0)
    }

    // An empty string means no error panel is drawn.
    val errorMessage = remember {
        mutableStateOf("")
    }

    LaunchedEffect(Unit) {
        launch {
            initializing.value = true
        }
    }

    // Keyed on Unit, so the loop starts once per entry into composition and is not restarted on
    // recomposition.
    DisposableEffect(Unit) {
        // Counts the resend cooldown down once per second.
        val timeCounterTask = CoroutineScope(Dispatchers.Main).launch {
            while (true) {
                // One tick per second. For example, a value of 60 reaches 0 after about 60 ticks,
                // which re-enables the send button.
                delay(1000)
                // The loop never ends by itself, so this guard keeps the countdown from going
                // below zero.
                if (remainingTime.value > 0) {
                    remainingTime.value -= 1
                }
            }
        }

        onDispose {
            // Cancelling here stops the endless loop once the panel leaves composition, and the
            // reset clears any cooldown still pending.
            timeCounterTask.cancel()
            remainingTime.value = 0
        }
    }

    val coroutineScope = rememberCoroutineScope()

    // Runs onClickDismiss in a coroutine of the composable's own scope, which is cancelled if the
    // composable leaves composition. The returned Deferred is discarded.
    fun onClickDismissWithAnim() {
        coroutineScope.async {
            onClickDismiss()
        }
    }

    @Composable
    fun TitleBar() {
        UbiRoundDivider(
            UbiRoundDividerMode.WithTitle,
            {
                val modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(id = R.color.melroRioPrimaryColor))
                    .padding(8.dp)
                    .pointerInput(Unit) {
                        // A tap anywhere on the title row calls onClickDismiss directly, not
                        // through onClickDismissWithAnim.
                        detectTapGestures(onTap = { onClickDismiss() })
                    }
                Row(
                    modifier = modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = title,
                        color = MaterialTheme.colors.primaryVariant,
                        fontSize = 16.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            },
            {
                onClickDismiss()
            }
        )
    }

    // A back press always dismisses, while an outside tap dismisses only when
    // dismissOnClickOutside is true. Turning off the platform default width lets fillMaxWidth span
    // the whole screen.
    Dialog(
        onDismissRequest = {
            onClickDismissWithAnim()
        },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false
        )
    ) {
        val view = LocalView.current
        // Inside Dialog content the view's parent provides the dialog window. Bottom gravity pins
        // the panel to the lower edge, and this runs again on each recomposition of the content.
        val window = (view.parent as DialogWindowProvider).window
        window.setGravity(Gravity.BOTTOM)

        val configuration = LocalConfiguration.current
        // For example, a 800 dp screen gives 640.0, which toInt turns into 640.dp. Any fraction is
        // truncated.
        val defaultHeight = configuration.screenHeightDp * 0.80

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colors.background,
                    shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                )
                .height(defaultHeight.toInt().dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Without a title there is no title row, so tapping the header cannot dismiss the
                // panel.
                if (title.isNotEmpty()) {
                    TitleBar()
                }

                Spacer(modifier = Modifier.height(8.dp))

                if (message.isNotEmpty()) {
                    Text(
                        text = message,
                        modifier = Modifier
                            .padding(horizontal = 16.dp, vertical = 0.dp),
                    )
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 0.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // weight(1f) gives the text field whatever width is left after the send button
                    // is measured.
                    Row(
                        modifier = Modifier
                            .weight(1f),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        UbiTextField(
                            text = value.value,
                            placeholder = placeholder,
                            onValueChange = {
                                value.value = it
                            }
                        )
                    }
                    // The click handler receives the same countdown and error states used here.
                    // enabled reads remainingTime, so every tick recomposes the button, and it
                    // stays disabled until the count reaches 0.
                    Button(
                        onClick = SendCodeClickImpl(coroutineScope, localContext, remainingTime, errorMessage),
                        modifier = Modifier
                            .padding(5.dp)
                            .height(48.dp),
                        enabled = remainingTime.value <= 0,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                            contentColor = Color.White
                        )
                    ) {
                        // The label is built from the same remainingTime state that the countdown
                        // lowers.
                        with(SendCodeButtonLabelImpl(remainingTime)) { invoke() }
                    }
                }

                // Placed between the code row and the submit button, and shown only while
                // errorMessage is non-empty.
                if (errorMessage.value.isNotEmpty()) {
                    UbiMessagePanel(
                        message = errorMessage.value,
                        type = MessageType.Error
                    )
                }
                // Submits through goAhead, so an empty field does nothing when pressed.
                Button(
                    onClick = {
                        goAhead(value, onSubmit)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 16.dp)
                        .height(48.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                        contentColor = Color.White
                    )
                ) {
                    ComposableSingletons.UbiOTCProviderPanel.lambda2(this)
                }
            }
        }
    }
}

/**
 * The countdown is set to 60 before the request, so it runs and blocks resending even when the
 * request throws.
 */
internal fun onClickSendCode(remainingTime: MutableState<Int>, errorMessage: MutableState<String>, localContext: Context) {
    try {
        remainingTime.value = 60
        UbiRemoteService.singleton.requestEmailCode(localContext)
        // Reached only when requestEmailCode returns without throwing, which clears any earlier
        // error.
        errorMessage.value = ""
    } catch (exception: Exception) {
        // UbiError builds its own message from the context. Other exceptions use
        // message.toString(), which gives the text "null" when the message is null.
        errorMessage.value = if (exception is UbiError) {
            exception.message(localContext)
        } else {
            exception.message.toString()
        }
    }
}

/**
 * isNotEmpty checks length only, so whitespace such as " " is still submitted, while "" is
 * silently ignored.
 */
internal fun goAhead(value: MutableState<String>, onSubmit: (String) -> Unit) {
    if (value.value.isNotEmpty()) {
        onSubmit(value.value)
    }
}
