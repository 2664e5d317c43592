/*
 * Shows a bottom-sheet dialog for one line of text. It contains a title bar, an optional message,
 * a UbiTextField with an envelope prefix and a Submit button. The text is hoisted: the sheet shows
 * the text parameter and reports edits through onTextChange, so the caller must store each edit
 * and pass it back, or both the field and the submitted value stay unchanged. Back press, an
 * outside tap and the close icon dismiss through a local helper that runs onClickDismiss in a
 * coroutine. A downward drag on the title bar calls onClickDismiss directly, and the caller must
 * stop composing the sheet to close it.
 */
package com.melrorio.android.iotconsole.components.ubi_input

import android.view.Gravity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Prefix slot: a 25 dp envelope drawable with the default icon tint.
 */
internal val textInputSheetLambda1: @Composable () -> Unit = {
    val modifier = Modifier.size(25.dp)
    Icon(
        painter = painterResource(R.drawable.envelope),
        contentDescription = null,
        modifier = modifier
    )
}

/**
 * Content of the Submit button: the localized Submit string.
 */
internal val textInputSheetLambda2: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.Submit))
}

@Composable
fun UbiTextInputEmailSheet(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
    title: String,
    message: String,
    text: String,
    onTextChange: (String) -> Unit = {},
) {
    // Launches onClickDismiss in a new coroutine, so it runs after the current event handler
    // returns. The Deferred is dropped.
    fun onClickDismissWithAnim(scope: CoroutineScope, onClickDismiss: () -> Unit) {
        scope.async {
            onClickDismiss()
        }
    }

    val coroutineScope = rememberCoroutineScope()
    var isVisible = remember {
        mutableStateOf(false)
    }

    // Keyed on Unit, this effect runs once when the sheet enters composition and sets isVisible to
    // true.
    LaunchedEffect(key1 = Unit) {
        launch { isVisible.value = true }
    }

    // One lambda is shared by the dialog's dismissal and the close icon, so both take the same
    // coroutine path.
    val onClickDismissWithAnimMethod: () -> Unit = {
        onClickDismissWithAnim(coroutineScope, onClickDismiss)
    }

    // With usePlatformDefaultWidth off, the sheet spans the full screen width.
    Dialog(
        onDismissRequest = onClickDismissWithAnimMethod,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false
        )
    ) {
        // Inside Dialog content, the parent of LocalView is the dialog's layout, which implements
        // DialogWindowProvider. The gravity is set again on every recomposition of this content.
        val view = LocalView.current
        // Anchor the dialog window to the bottom of the screen like a sheet
        val dialogWindowProvider = view.parent as DialogWindowProvider
        dialogWindowProvider.window.setGravity(Gravity.BOTTOM)
        val screenHeight = LocalConfiguration.current.screenHeightDp
        // The sheet is 80 percent of the screen height, truncated to whole dp. For example, 640 dp
        // gives 512 dp.
        val contentHeight = (screenHeight * 0.8).toInt()
        Column(
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colors.background,
                    shape = RoundedCornerShape(
                        topStart = 16.dp, topEnd = 16.dp,
                        bottomEnd = 0.dp, bottomStart = 0.dp
                    )
                )
                .height(contentHeight.dp)
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .fillMaxSize()
            ) {
                // The close icon takes the coroutine path through onClickDismissWithAnimMethod,
                // while the drag gesture and UbiRoundDivider get onClickDismiss itself.
                TitleBar(
                    title = title, onClickDismiss = onClickDismiss,
                    onDismissRequest = onClickDismissWithAnimMethod
                )
                Spacer(modifier = Modifier.height(8.dp))
                if (message.isNotEmpty()) {
                    Text(
                        text = message,
                        modifier = Modifier
                            .padding(12.dp)
                    )
                }
                // The field uses the default Text keyboard with no length limit, so every edit is
                // forwarded to onTextChange unchanged.
                UbiTextField(
                    text = text,
                    prefixIcon = textInputSheetLambda1,
                    onValueChange = { onTextChange(it) }
                )
                val buttonShape: Shape = RoundedCornerShape(8.dp)
                val buttonColor = ButtonDefaults.buttonColors(
                    backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                    contentColor = Color.White
                )
                // The click lambda captures text from the composition that built it, which is the
                // last value the caller passed in. Submitting does not close the sheet.
                Button(
                    shape = buttonShape,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp)
                        .height(48.dp),
                    colors = buttonColor,
                    onClick = {
                        coroutineScope.launch {
                            onSubmit(text)
                        }
                    },
                    content = textInputSheetLambda2
                )
            }
        }
    }
}

/**
 * The same title row as the slider sheet's, plus a drag gesture. Tapping the icon calls
 * onDismissRequest, a downward drag calls onClickDismiss, and the trailing lambda passes
 * onClickDismiss to UbiRoundDivider.
 */
@Composable
private fun TitleBar(
    title: String,
    onClickDismiss: () -> Unit,
    onDismissRequest: () -> Unit
) {
    UbiRoundDivider(mode = UbiRoundDividerMode.WithTitle,
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(color = colorResource(id = R.color.melroRioPrimaryColor))
                    .padding(8.dp)
                    .pointerInput(Unit) {
                        // A downward drag on the title bar dismisses the sheet
                        var dismissed = false
                        // onDragStart re-arms the flag for each new gesture. A positive dragAmount
                        // means downward movement, so upward drags never dismiss.
                        detectVerticalDragGestures(onDragStart = { dismissed = false }) { _, dragAmount ->
                            if (dragAmount > 0 && !dismissed) {
                                // The drag callback fires for every downward movement delta, so
                                // only the first one in a gesture calls onClickDismiss.
                                dismissed = true
                                onClickDismiss()
                            }
                        }
                    }
            ) {
                Text(
                    text = title,
                    color = MaterialTheme.colors.primaryVariant,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(modifier = Modifier.weight(1f))
                // The 14 dp icon has its 5 dp end padding inside the size, so both the glyph and
                // its tap area are 9 dp wide.
                val closeImg = painterResource(id = R.drawable.multiply)
                Icon(
                    painter = closeImg, contentDescription = null,
                    modifier = Modifier
                        .size(14.dp)
                        .padding(end = 5.dp)
                        .clickable(onClick = onDismissRequest),
                    tint = MaterialTheme.colors.primaryVariant
                )
            }
        }) { onClickDismiss() }
}
