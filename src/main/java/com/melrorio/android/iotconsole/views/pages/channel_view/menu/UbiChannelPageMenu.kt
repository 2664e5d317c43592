/*
 * Draws the top app bar of a channel page and picks one of three layouts from the size of
 * menuItems. With exactly one item, that item becomes a single action button through
 * BuildMenuItem. With more than one, a bullet icon toggles a dropdown that lists every item. With
 * none, an empty 32dp box takes the action slot. The title, the navigation icon (a tinted logo
 * when onNavigateBack is null, otherwise a back arrow) and the 1dp bottom border are built the
 * same way in each branch. Tapping an item launches buildMenuItemAction in a coroutine tied to the
 * composition.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.menu

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.launch

/**
 * ubiHelpButton and imagePainterSize are only passed on in the single-item layout. The dropdown
 * ignores them and always draws its own icons at 24dp, and the empty layout ignores them too.
 */
@Composable
fun UbiChannelPageMenu(
    modifier: Modifier = Modifier,
    title: String = "",
    menuItems: List<UbiChannelPageMenuItem>,
    onNavigateBack: (()->Unit)? = null,
    imagePainterSize: Dp = 14.dp,
    ubiHelpButton: (@Composable () -> Unit)? = null
) {
    // This scope is used only by the dropdown rows. BuildMenuItem remembers its own scope, so the
    // two kinds of action coroutines are cancelled separately.
    val coroutineScope = rememberCoroutineScope()
    // The colours are read here because MaterialTheme.colors can only be read from composable
    // code, and the drawBehind lambdas below run in a non-composable DrawScope. The border is
    // onSurface at 12% alpha.
    val borderColor = MaterialTheme.colors.onSurface.copy(alpha = 0.12f)
    val backgroundColor = MaterialTheme.colors.background

    // The layout is chosen by count: a list of one item uses this branch, a list of three uses the
    // dropdown, and an empty list uses the last branch. Each branch repeats the title, the border
    // and the navigation code, so a change to one must be copied to the other two.
    if (menuItems.size == 1){
        // menuItems[0] is the only valid index here, because this branch runs only when the size
        // is exactly 1.
        TopAppBar(
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the title fill whatever width the row leaves over and
                    // centres the text in it. A long title is cut to one line with an ellipsis
                    // instead of pushing the actions aside.
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f),
                        color = UbiAppStyle.styleSheet.melroRioTextColor,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            },
            modifier = modifier.drawBehind {
                // The line runs the full width at y = size.height, the bottom edge of the bar.
                // 1.dp is converted with the draw scope's density, so it stays one dp thick on any
                // screen.
                drawLine(
                    color = borderColor,
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = 1.dp.toPx()
                )
            },
            navigationIcon = {
                if (onNavigateBack == null) {
                    // With no back callback, the 36dp box shows the app logo, tinted to the text
                    // colour so it follows the theme.
                    Box(
                        modifier = Modifier
                            .size(36.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {

                        Image(
                            painter = painterResource(id = R.drawable.logo_no_bg),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize(),
                            contentScale = ContentScale.Fit,
                            colorFilter = ColorFilter.tint(UbiAppStyle.styleSheet.melroRioTextColor)
                        )
                    }
                } else {
                    // onNavigateBack is a read-only parameter, so the null check above smart-casts
                    // it to a non-null click handler.
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            painter = painterResource(id = R.drawable.arrow_left),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = UbiAppStyle.styleSheet.melroRioTextColor
                        )
                    }
                }
            },
            actions = {
                BuildMenuItem(
                    item = menuItems[0],
                    ubiHelpButton = ubiHelpButton,
                    imagePainterSize = imagePainterSize
                )
            },
            backgroundColor = backgroundColor
        )
    } else if (menuItems.size > 1) {
        // The state is remembered inside this branch only. If menuItems shrinks to one or none,
        // the state leaves composition, and it starts closed again the next time this branch is
        // entered.
        var isAdditionalMenuExpanded by remember { mutableStateOf(false) }
        TopAppBar(
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This title is laid out exactly like the single-item title above.
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f),
                        color = UbiAppStyle.styleSheet.melroRioTextColor,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            },
            modifier = modifier.drawBehind {
                drawLine(
                    color = borderColor,
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = 1.dp.toPx()
                )
            },
            navigationIcon = {
                if (onNavigateBack == null) {
                    Box(
                        modifier = Modifier
                            .size(36.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {

                        Image(
                            painter = painterResource(id = R.drawable.logo_no_bg),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize(),
                            contentScale = ContentScale.Fit,
                            colorFilter = ColorFilter.tint(UbiAppStyle.styleSheet.melroRioTextColor)
                        )
                    }
                } else {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            painter = painterResource(id = R.drawable.arrow_left),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = UbiAppStyle.styleSheet.melroRioTextColor
                        )
                    }
                }
            },
            actions = {
                Row(
                    modifier = Modifier
                        .width(40.dp)
                        .fillMaxHeight()
                        .padding(4.dp)
                        .clickable { isAdditionalMenuExpanded = !isAdditionalMenuExpanded },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The 40dp row around this icon is the tap target. Each tap flips
                    // isAdditionalMenuExpanded, so a second tap on the icon closes the menu.
                    Icon(
                        painter = painterResource(id = R.drawable.list_bullet),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = UbiAppStyle.styleSheet.melroRioTextColor
                    )
                    // The menu sits inside the Row, so it opens anchored to the bullet icon.
                    // onDismissRequest closes it when the user taps outside or presses back.
                    DropdownMenu(
                        expanded = isAdditionalMenuExpanded,
                        onDismissRequest = { isAdditionalMenuExpanded = false },
                        modifier = Modifier
                            .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
                            .fillMaxWidth(0.7f)
                    ) {
                        // Items appear in list order, each in its own 75dp-tall box, and a
                        // duplicated item is listed twice.
                        menuItems.forEach { menuItem: UbiChannelPageMenuItem ->
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(75.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // The dropdown closes only after the item's action
                                            // returns, so it stays open while a slow handler runs.
                                            // The scope comes from rememberCoroutineScope, so the
                                            // handler is cancelled if this bar leaves composition.
                                            coroutineScope.launch {
                                                buildMenuItemAction(menuItem)
                                                // This reset runs only after buildMenuItemAction
                                                // returns normally. If the action throws or the
                                                // coroutine is cancelled, it is skipped.
                                                isAdditionalMenuExpanded = false
                                            }
                                        },
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // An icon id of 0 means the item has no image. The row then
                                    // starts with the spacer, so its label sits further left than
                                    // the labels of items that have icons.
                                    menuItem.icon.takeIf { it != 0 }?.let {
                                        // In a dark theme the image is tinted to the text colour.
                                        // In a light theme it keeps its own colours, and alpha
                                        // .75f dims it in both cases.
                                        Image(
                                            painter = painterResource(id = it),
                                            contentDescription = null,
                                            modifier = Modifier.size(24.dp),
                                            alpha = .75f,
                                            contentScale = ContentScale.Fit,
                                            colorFilter = if (!MaterialTheme.colors.isLight)
                                                ColorFilter.tint(
                                                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                                                ) else null
                                        )
                                    }
                                    // This 15dp gap between icon and label is drawn whether or not
                                    // an icon was shown.
                                    Spacer(modifier = Modifier.size(15.dp))
                                    // label is a string resource id, resolved in the current
                                    // locale each time the menu composes.
                                    Text(
                                        text = stringResource(menuItem.label),
                                        fontSize = 14.sp,
                                        textAlign = TextAlign.Center,
                                        color = UbiAppStyle.styleSheet.melroRioTextColor
                                    )
                                }
                            }
                        }
                    }
                }
            },
            backgroundColor = backgroundColor
        )
    } else {
        // The layout for an empty list has no action and no dropdown state.
        TopAppBar(
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Same title layout as the other two branches.
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f),
                        color = UbiAppStyle.styleSheet.melroRioTextColor,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            },
            modifier = modifier.drawBehind {
                drawLine(
                    color = borderColor,
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = 1.dp.toPx()
                )
            },
            navigationIcon = {
                if (onNavigateBack == null) {
                    // Same logo-or-back-arrow choice as the other branches.
                    Box(
                        modifier = Modifier
                            .size(36.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {

                        Image(
                            painter = painterResource(id = R.drawable.logo_no_bg),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize(),
                            contentScale = ContentScale.Fit,
                            colorFilter = ColorFilter.tint(UbiAppStyle.styleSheet.melroRioTextColor)
                        )
                    }
                } else {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            painter = painterResource(id = R.drawable.arrow_left),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = UbiAppStyle.styleSheet.melroRioTextColor
                        )
                    }
                }
            },
            actions = {
                Box(modifier = Modifier.size(32.dp))
            },
            backgroundColor = backgroundColor
        )
    }
}

/**
 * Draws one menu item as a 48dp-wide tappable row that fills the bar's height. A tap runs
 * buildMenuItemAction for the item, and the row shows either the item's icon or the help button.
 * It is only called from the single-item layout of UbiChannelPageMenu.
 */
@Composable
private fun BuildMenuItem(
    item: UbiChannelPageMenuItem,
    ubiHelpButton: (@Composable () -> Unit)? = null,
    imagePainterSize: Dp = 14.dp,
) {
    // Each tap launches a new coroutine without waiting for the previous one, so rapid taps can
    // start overlapping action calls. The scope is cancelled when this item leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()
    // The 4dp padding is applied before clickable, so the tap area is the row inside the padding
    // and not the full 48dp.
    Row(
        modifier = Modifier
            .width(48.dp)
            .fillMaxHeight()
            .padding(4.dp)
            .clickable {
                // The launch returns at once, so the click handler never blocks the UI thread
                // while the action runs.
                coroutineScope.launch {
                    buildMenuItemAction(item)
                }
            },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An icon of 0 draws nothing, but the 48dp row stays clickable. When a help button is
        // supplied, it replaces the icon, but only if the icon is non-zero. Tapping still runs the
        // item's action for the whole row.
        if (item.icon != 0 && ubiHelpButton == null) {
            // The icon is drawn at imagePainterSize (14dp unless the caller passes another size)
            // and tinted to the text colour.
            Icon(
                painter = painterResource(id = item.icon),
                contentDescription = null,
                modifier = Modifier.size(imagePainterSize),
                tint = UbiAppStyle.styleSheet.melroRioTextColor
            )
        } else if (item.icon != 0 && ubiHelpButton != null) {
            // The help button is composed in the icon's place, inside the row's clickable area.
            ubiHelpButton()
        }
    }
}
