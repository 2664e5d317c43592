/*
 * Shows a bottom-anchored dialog that asks the user for a single value. It has an optional title
 * bar, an optional message, a text field and a submit button. The sheet starts hidden, and a
 * one-time LaunchedEffect flips animateTrigger so that AnimatedVisibility slides and fades it in
 * from below. Typed text lives in local state seeded from initValue and reaches the caller only
 * through onSubmit when the button is pressed. Dismissal is routed to onClickDismiss from back
 * press, an outside tap (when allowed), the divider's callback or a downward drag on the title
 * bar, and getKeyboardType picks the field's keyboard from the prompt type.
 */
package com.melrorio.android.iotconsole.components.ubi_prompt_provider

import android.view.Gravity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextField
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

@Composable
fun UbiPromptProviderPanel(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    type: PromptType,
    title : String?,
    message: String,
    initValue: String,
    placeholder: String,
    submitButtonLabel: String,
    onSubmit: (String) -> Unit
) {

    // The state is remembered without a key, so edits survive recomposition, but a new initValue
    // passed while the panel stays composed does not reset the field.
    var text by remember { mutableStateOf(initValue) }


    // It starts false so the first frame composes the sheet as invisible. Flipping it to true
    // afterwards is what makes AnimatedVisibility play the enter transition instead of showing the
    // content at once.
    val animateTrigger = remember { mutableStateOf(false)    }
    val coroutineScope = rememberCoroutineScope()

    // With Unit as its key, this effect runs once when the panel enters composition and not again
    // on recomposition.
    LaunchedEffect(key1 = Unit ) {
        launch {
            animateTrigger.value = true
        }
    }

    // Launches onClickDismiss as a coroutine in the composition's scope instead of calling it
    // synchronously inside the dialog's dismiss request. The returned Deferred is discarded.
    val onClickDismissWithAnim: () -> Unit = {
        coroutineScope.async {
            onClickDismiss()
        }
    }

    val enterAnimDuration = 300L
    val exitAnimDuration = 300L

    // The slide transitions animate pixel offsets, so their specs are typed IntOffset. The fades
    // below build their own float tweens.
    val enterAnimationSpec = tween<IntOffset>(
        durationMillis = enterAnimDuration.toInt(),
        easing = FastOutLinearInEasing
    )

    val exitAnimationSpec = tween<IntOffset>(
        durationMillis = exitAnimDuration.toInt(),
        easing = FastOutLinearInEasing
    )


    // usePlatformDefaultWidth = false lets the content span the full screen width rather than the
    // platform dialog width. Inherit takes the secure flag from the parent window.
    val dialogProperties = DialogProperties(
        dismissOnBackPress = true,
        dismissOnClickOutside = dismissOnClickOutside,
        securePolicy = SecureFlagPolicy.Inherit,
        usePlatformDefaultWidth = false
    )


    Dialog(
        onDismissRequest = onClickDismissWithAnim,
        properties = dialogProperties
    ) {

        // The content view's parent is cast to DialogWindowProvider to reach the dialog Window;
        // the cast throws if the parent is of another type. BOTTOM gravity pins the window to the
        // screen's lower edge.
        val dialogWindow = (LocalView.current.parent as DialogWindowProvider).window
        dialogWindow.setGravity(Gravity.BOTTOM)

        val configuration = LocalConfiguration.current


        // The column's height is 80% of the screen height; for example, screenHeightDp 800 gives
        // 640.dp. Bottom arrangement keeps the sheet against the lower edge of that area.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height((configuration.screenHeightDp * 0.8).toInt().dp),
            verticalArrangement = Arrangement.Bottom ,
            horizontalAlignment = Alignment.Start
        )  {

            // Both slides use the full content height as their offset, so the sheet enters from
            // just below its own bounds and leaves the same way. The fade-in lasts 300 + 500 = 800
            // ms against a 300 ms slide, so the sheet keeps fading in after it has stopped moving.
            AnimatedVisibility(
                visible = animateTrigger.value,
                enter =  slideInVertically (
                    initialOffsetY = { it },
                    animationSpec = enterAnimationSpec
                ) + fadeIn(
                    animationSpec = tween(enterAnimDuration.toInt() + 500)
                ),
                exit = slideOutVertically(
                    targetOffsetY = { it },
                    animationSpec = exitAnimationSpec
                ) + fadeOut(
                    animationSpec = tween(exitAnimDuration.toInt())
                )
            ) {

                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colors.background, shape= RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                    , //  Rounded corners at top
                    verticalArrangement = Arrangement.Top ,
                    horizontalAlignment = Alignment.CenterHorizontally
                )  {

                   // With a title, the divider gets WithTitle mode and a row holding the text.
                   // Without one, it gets WithoutTitle and null content. Both branches pass a
                   // lambda that calls onClickDismiss directly, not through the coroutine wrapper.
                   if(title != null ){
                        UbiRoundDivider(UbiRoundDividerMode.WithTitle, { Row(
                                        Modifier.fillMaxWidth()
                                            .background(colorResource(id = R.color.melroRioPrimaryColor))
                                            .padding(8.dp)
                                            .pointerInput(Unit) {
                                                // The first downward movement of a drag calls
                                                // onClickDismiss, once per drag. Upward drags are
                                                // ignored.
                                                var dismissed = false
                                                detectVerticalDragGestures(onDragStart = { dismissed = false }) { _, dragAmount ->
                                                    if (dragAmount > 0f && !dismissed) {
                                                        dismissed = true
                                                        onClickDismiss()
                                                    }
                                                }
                                            }
                                        ,
                                        verticalAlignment =  Alignment.Top ,) {
                                        // The title is kept to one unwrapped line and ellipsized
                                        // when it is wider than the row.
                                        Text(
                                            text =title ,
                                            color = MaterialTheme.colors.primaryVariant,
                                            fontSize = 16.sp,
                                            overflow = TextOverflow.Ellipsis,
                                            softWrap = false,
                                            maxLines = 1)
                                    }},{
                            onClickDismiss()
                        })

                    }else{
                        UbiRoundDivider(UbiRoundDividerMode.WithoutTitle, null,  {
                            onClickDismiss()
                        })
                    }

                    Spacer(Modifier.height(8.dp))

                    // An empty message adds nothing to the layout, including its 16 dp padding.
                    if(message.isNotEmpty()){
                        Text(modifier = Modifier.padding(16.dp),text = message)
                    }

                    val keyboardType = getKeyboardType(type)

                    // The field is controlled by the text state: each change writes that state,
                    // and recomposition feeds the new value back in.
                    UbiTextField(
                         type = keyboardType,
                        onValueChange = { text = it },
                        placeholder = placeholder,
                        text = text,
                        suffixIcon = {}
                    )


                    // The button passes the current text and does nothing else, so closing the
                    // panel after a submit is left to the caller.
                    Button(

                        onClick = {

                            onSubmit(text)

                        },
                        modifier = Modifier.fillMaxWidth().padding(16.dp).height(48.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(backgroundColor = colorResource(id = R.color.melroRioBlueColor), contentColor = Color.White)
                    ) {
                        Text(submitButtonLabel)
                    }

                }

            }
        }


    }

}


/**
 * The when is an expression, so it must cover every PromptType case. Number maps to NumberPassword
 * rather than KeyboardType.Number.
 */
fun getKeyboardType(type: PromptType):  KeyboardType = when (type) {
    PromptType.Text -> KeyboardType.Text
    PromptType.Password -> KeyboardType.Password
    PromptType.Number -> KeyboardType.NumberPassword
    PromptType.DecimalNumber -> KeyboardType.Decimal
}
