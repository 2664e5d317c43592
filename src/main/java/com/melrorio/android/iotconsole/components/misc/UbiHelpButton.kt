/*
 * Shows a tappable help icon that opens a bottom-anchored dialog holding either plain text or
 * caller-supplied composable content. UbiHelpButton keeps one remembered flag, isPresentedSheet.
 * The icon's click toggles it. Back press, an outside tap and the RoundDivider callback all set it
 * false. While the flag is true, the dialog is sized to 40% of the screen height and stacks a
 * handle row, an optional title and a lazy list. That list has a single item, which dispatches on
 * the HelpButtonContent variant to BuildTextView or BuildCustomView.
 */
package com.melrorio.android.iotconsole.components.misc

import android.view.Gravity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.launch

/**
 * Draws a size-by-size icon box with 5dp start padding. When isDisabled is true, clickable is
 * omitted, so the sheet cannot be opened from this icon.
 */
@Composable
fun UbiHelpButton(
    modifier: Modifier = Modifier,
    icon: Painter = painterResource(id = R.drawable.questionmark_circle),
    iconColor: Color = colorResource(id = R.color.melroRioBlueColor),
    title: String = "",
    titleColor: Color = UbiAppStyle.styleSheet.melroRioTextColor,
    content: HelpButtonContent,
    size: Dp = 25.dp,
    isDisabled: Boolean = false
) {
    // Held with remember, so it survives recomposition but is reset whenever this call leaves the
    // composition. It is the single source of truth that the icon, onDismissRequest and the
    // divider callback all write to.
    val isPresentedSheet = remember { mutableStateOf(false) }

    // The button only reacts to clicks while isDisabled is false
    val modifierAll = if (!isDisabled) {
        modifier
            .padding(start = 5.dp)
            .size(size)
            .clickable {
                isPresentedSheet.value = !isPresentedSheet.value
            }
    } else {
        modifier
            .padding(start = 5.dp)
            .size(size)
    }


    // For example, Text content with hideIfNoText = true and text "" gives false, so neither the
    // icon nor the dialog is composed, even if isPresentedSheet is already true. View content
    // always shows.
    val shouldShow = when (content) {
        is HelpButtonContent.Text -> !(content.hideIfNoText && content.text.isEmpty())
        is HelpButtonContent.View -> true
    }

    if (shouldShow) {

        Box(modifier = modifierAll, contentAlignment = Alignment.Center) {
            Icon(
                painter = icon,
                contentDescription = null,
                tint = iconColor
            )

        }

        // The Dialog is only in the composition while the flag is true, so clearing the flag
        // removes the window.
        if (isPresentedSheet.value) {

            val animateTrigger = remember { mutableStateOf(false) }

            LaunchedEffect(Unit) {
                launch {
                    animateTrigger.value = true
                }
            }

            Dialog(
                onDismissRequest = {
                    isPresentedSheet.value = false
                },
                properties = DialogProperties(
                    dismissOnBackPress = true,
                    dismissOnClickOutside = true,
                    securePolicy = SecureFlagPolicy.Inherit,
                    usePlatformDefaultWidth = false
                )


            ) {

                // Anchor the dialog window to the bottom of the screen
                val view = LocalView.current
                // Relies on the dialog content's root view having a DialogWindowProvider parent;
                // if the cast fails it throws ClassCastException. Together with
                // usePlatformDefaultWidth = false, bottom gravity lets the sheet span the full
                // width at the screen's bottom edge.
                val window = (view.parent as DialogWindowProvider).window
                window.setGravity(Gravity.BOTTOM)

                // Truncates toward zero. For example, screenHeightDp 800 gives 320, and 731 gives
                // 292.4, which becomes 292 dp of fixed sheet height.
                val height = (LocalConfiguration.current.screenHeightDp * 0.4).toInt()

                // Only the top corners are rounded, since the sheet sits flush against the bottom
                // edge. The fixed height caps how tall the sheet can grow.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                            RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                        )
                        .height(height.dp),
                    verticalArrangement = Arrangement.Bottom
                ) {

                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 16.dp)
                            .padding(bottom = 16.dp), verticalArrangement = Arrangement.Top
                    ) {

                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 2.dp)
                        ) {

                            // The trailing lambda clears the flag, so the sheet closes whenever
                            // RoundDivider invokes it.
                            RoundDivider(
                                color = colorResource(
                                    id = R.color.melroRioBorderColor
                                )
                            ) {
                                isPresentedSheet.value = false
                            }

                        }

                        // A title of exactly "" is replaced by an 8dp spacer, so the body still
                        // keeps a gap below the handle row.
                        if (title != "") {
                            Text(
                                text = title,
                                modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
                                style = TextStyle(
                                    color = titleColor,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            )

                        } else {

                            Spacer(modifier = Modifier.height(8.dp))
                        }


                        // fillMaxHeight takes whatever is left of the fixed sheet height, so
                        // longer content scrolls inside this list instead of enlarging the sheet.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight(),
                            horizontalAlignment = Alignment.Start,
                            verticalArrangement = Arrangement.Top,
                            state = rememberLazyListState()
                        ) {
                            item {
                                // content is a parameter, so the smart casts in each branch hold.
                                // The when has no else branch and covers only the Text and View
                                // variants.
                                when (content) {
                                    is HelpButtonContent.Text -> {
                                        BuildTextView(
                                            text = content.text,
                                            textColor = content.textColor
                                        )

                                    }
                                    is HelpButtonContent.View -> {
                                        BuildCustomView(viewBuilder = content.viewBuilder)
                                    }
                                }
                            }


                        }

                    }
                }

            }
        }
    }
}


/**
 * Invokes the caller's composable lambda once, in place, inside the lazy item.
 */
@Composable
internal fun BuildCustomView(viewBuilder: @Composable () -> Unit) {
    viewBuilder()
}

/**
 * Renders the help text at 16sp in the color carried by the Text content, with no other styling.
 */
@Composable
private fun BuildTextView(text: String, textColor: Color) {
    Text(
        text = text, style = TextStyle(
            color = textColor,
            fontSize = 16.sp
        )
    )
}
