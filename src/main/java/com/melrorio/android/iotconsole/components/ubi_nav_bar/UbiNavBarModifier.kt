/*
 * Three composable top bars share one layout: a centred title with an optional subtitle, a
 * back-button slot, a close-button slot, and a thin divider along the bottom edge. The variants
 * differ in which callbacks are required, how empty slots are filled, and which Material app bar
 * hosts them. Parameters flow straight into the app bar's slot lambdas, and taps call the caller's
 * callbacks. In V3 and UbiNavigationBar the close callback is a suspend function, launched in a
 * scope remembered for that composition.
 */
package com.melrorio.android.iotconsole.components.ubi_nav_bar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Alignment.Companion.CenterVertically
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.launch

/**
 * Requires both onNavigateBack and closeButtonCallback, so it always shows a back control and a
 * close button. A non-null backButtonCallback replaces the default arrow with a custom drawable,
 * and onNavigateBack is then never called from this bar.
 */
@Composable
fun UbiNavigationBarV2(
    modifier: Modifier = Modifier,
    title: String = "",
    subtitle: String? = null,
    toolbar: (@Composable () -> Unit)? = null,
    onNavigateBack: () -> Unit,
    backButtonCallback: (() -> Unit)? = null,
    backButtonIcon: Int = R.drawable.arrow_uturn_backward_circle,
    backButtonIconSize: Dp = 14.dp,
    closeButtonCallback: () -> Unit,
    closeButtonIcon: Int = R.drawable.dot_circle,
    closeButtonIconSize: Dp = 14.dp
) {

    // Read during composition because MaterialTheme.colors is a composable read, while the
    // drawBehind lambda runs in a DrawScope where that read is not allowed. The captured value is
    // used when drawing.
    val lineColor = MaterialTheme.colors.onSurface.copy(alpha = 0.12f)

    TopAppBar(
        title = {
            Row (modifier = Modifier.fillMaxWidth(), verticalAlignment = CenterVertically) {
                // weight(1f) makes the column take whatever width the title row has left, which
                // gives the inner text weights a bounded width to fill.
                Column(modifier = Modifier.weight(1f)) {
                    Row (verticalAlignment = CenterVertically) {
                        // Filling the full row width lets TextAlign.Center centre the text across
                        // the bar. With softWrap off, maxLines 1 and Ellipsis, a title wider than
                        // the bar ends in "…" rather than wrapping to a second line.
                        Text(title, color = UbiAppStyle.styleSheet.melroRioTextColor, fontSize = 18.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f, true), softWrap = false, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                    // With a null subtitle the second row is skipped and only the title renders.
                    // Inside apply, this@apply is the non-null subtitle string.
                    subtitle?.apply {
                        Row(verticalAlignment = CenterVertically, ){
                            Text(this@apply, color = UbiAppStyle.styleSheet.melroRioTextColor, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f, true), softWrap = false, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        }
                    }
                }
            }
        },
        navigationIcon = {
            Row {
                // The default arrow is used only when no custom back callback is supplied.
                if (backButtonCallback == null) {
                    IconButton(onClick = { onNavigateBack() }) {
                        Row {
                            // Shifts the arrow 5dp to the right inside the button's touch area.
                            Spacer(modifier = Modifier.width(5.dp))
                            Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "BackButton")
                        }
                    }
                } else {
                    // Only backButtonCallback runs here; onNavigateBack is ignored in this branch.
                    IconButton(onClick = { backButtonCallback() }) {
                        Icon(
                            painter = painterResource(id = backButtonIcon),
                            contentDescription = null,
                            modifier = Modifier.size(backButtonIconSize),
                            tint = UbiAppStyle.styleSheet.melroRioTextColor
                        )
                    }
                }
            }
        },
        actions = {
            toolbar?.invoke()
            IconButton(onClick = { closeButtonCallback() }) {
                // A null contentDescription marks the icon as decorative, so screen readers get no
                // label for the close button.
                Icon(
                    painter = painterResource(id = closeButtonIcon),
                    contentDescription = null,
                    modifier = Modifier.size(closeButtonIconSize),
                    tint = UbiAppStyle.styleSheet.melroRioTextColor
                )
            }
        },
        modifier = modifier
            .drawBehind {
                // Draws from (0, height) to (width, height), a horizontal rule on the bar's bottom
                // edge. The 1dp stroke becomes density-scaled pixels, for example 3px at density
                // 3.0.
                drawLine(
                    color = lineColor,
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = 1.dp.toPx()
                )
            },
        backgroundColor = MaterialTheme.colors.background
    )

}

/**
 * Every callback is optional here. The bar fills empty slots with fixed-size placeholders, wraps
 * toolbar content in a padded row, and can show ubiHelpButton in the close slot.
 */
@Composable
fun UbiNavigationBarV3(
    modifier: Modifier = Modifier,
    title: String = "",
    subtitle: String? = null,
    toolbar: (@Composable () -> Unit)? = null,
    onNavigateBack: (() -> Unit)? = null,
    backButtonCallback: (() -> Unit)? = null,
    backButtonIcon: Int = R.drawable.arrow_uturn_backward_circle,
    backButtonIconSize: Dp = 14.dp,
    closeButtonCallback: (suspend () -> Unit)? = null,
    closeButtonIcon: Int = R.drawable.dot_circle,
    closeButtonIconSize: Dp = 14.dp,
    ubiHelpButton: (@Composable () -> Unit)? = null
) {

    // The scope is tied to this composition, so a close callback launched from it is cancelled
    // when the bar leaves the composition.
    val scope = rememberCoroutineScope()
    val lineColor = MaterialTheme.colors.onSurface.copy(alpha = 0.12f)

    TopAppBar(
        title = {
            Row (modifier = Modifier.fillMaxWidth(), verticalAlignment = CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Row (verticalAlignment = CenterVertically) {
                        Text(title, color = UbiAppStyle.styleSheet.melroRioTextColor, fontSize = 18.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f, true), softWrap = false, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                    subtitle?.apply {
                        Row(verticalAlignment = CenterVertically, ){
                            Text(this@apply, color = UbiAppStyle.styleSheet.melroRioTextColor, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f, true), softWrap = false, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        }
                    }
                }
            }
        },
        navigationIcon = {
            if (backButtonCallback == null) {
                // When neither back callback is given, a 30dp empty box holds the navigation slot,
                // so the title keeps a start offset instead of sitting flush at the edge.
                if (onNavigateBack == null) {
                    Box(Modifier.size(30.dp), contentAlignment = Alignment.TopStart) {}
                } else {
                    IconButton(onClick = { onNavigateBack() }) {
                        Icon(
                            imageVector = Icons.Filled.ArrowBack,
                            contentDescription = "BackButton"
                        )
                    }
                }
            } else {
                IconButton(onClick = { backButtonCallback() }) {
                    Icon(
                        painter = painterResource(id = backButtonIcon),
                        contentDescription = null,
                        modifier = Modifier.size(backButtonIconSize),
                        tint = UbiAppStyle.styleSheet.melroRioTextColor
                    )
                }
            }
        },
        actions = {
            if (toolbar != null) {
                // The toolbar content is centred vertically in a full-height row with 4dp padding.
                Row(modifier = Modifier
                    .fillMaxHeight().padding(4.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = CenterVertically
                ) {
                    toolbar()
                }
            }
            if (closeButtonCallback == null) {
                // A 48dp spacer is added only when there is neither a toolbar nor a close
                // callback. When a toolbar is present, it occupies the actions area by itself.
                if (toolbar == null) {
                    Spacer(modifier = Modifier.size(48.dp))
                }
            } else {
                // A clickable Row is used because the callback is a suspend function, which must
                // run inside a coroutine. Each tap launches a new coroutine, so rapid taps can run
                // the callback more than once at the same time.
                Row(modifier = Modifier.width(48.dp).fillMaxHeight().padding(4.dp).clickable {
                    scope.launch {
                        closeButtonCallback()
                    }
                },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = CenterVertically) {
                    // Content is chosen in three cases. A non-zero icon with no help button shows
                    // the icon. A non-zero icon with a help button shows the help content instead.
                    // A zero icon shows the multiply drawable, even when ubiHelpButton is set.
                    if (closeButtonIcon != 0 && ubiHelpButton == null) {
                        Icon(
                            painter = painterResource(id = closeButtonIcon),
                            contentDescription = null,
                            modifier = Modifier.size(closeButtonIconSize),
                            tint = UbiAppStyle.styleSheet.melroRioTextColor
                        )
                    } else if (closeButtonIcon != 0 && ubiHelpButton != null) {
                        // The help content sits inside the clickable row, so taps it does not
                        // consume itself still launch closeButtonCallback.
                        ubiHelpButton()
                    } else {
                        Icon(
                            painter = painterResource(id = R.drawable.multiply),
                            contentDescription = null,
                            modifier = Modifier.size(closeButtonIconSize),
                            tint = UbiAppStyle.styleSheet.melroRioTextColor
                        )
                    }
                }
            }
        },
        modifier = modifier.drawBehind {
            // Same bottom divider as V2: a 1dp line at y = height across the full width.
            drawLine(
                color = lineColor,
                start = Offset(0f, size.height),
                end = Offset(size.width, size.height),
                strokeWidth = 1.dp.toPx()
            )
        },
        backgroundColor = MaterialTheme.colors.background
    )
}

/**
 * This variant hosts the same slots in the Material 3 CenterAlignedTopAppBar, which needs the
 * experimental opt-in. It still takes its colours from the Material 2 MaterialTheme, and it has no
 * toolbar parameter.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UbiNavigationBar(
    modifier: Modifier = Modifier,
    title: String = "",
    subtitle: String? = null,
    onNavigateBack: (() -> Unit)? = null,
    backButtonCallback: (() -> Unit)? = null,
    backButtonIcon: Int? = null,
    backButtonIconSize: Dp = 14.dp,
    closeButtonCallback: (suspend () -> Unit)? = null,
    closeButtonIcon: Int = R.drawable.dot_circle,
    closeButtonIconSize: Dp = 14.dp,
    ubiHelpButton: (@Composable () -> Unit)? = null
) {
    // Close callbacks are launched from this scope and are cancelled with the composition.
    val scope = rememberCoroutineScope()
    val lineColor = MaterialTheme.colors.onSurface.copy(alpha = 0.12f)

    CenterAlignedTopAppBar(
        title = {
            Row (modifier = Modifier.fillMaxWidth(), verticalAlignment = CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Row (verticalAlignment = CenterVertically) {
                        Text(title, color = UbiAppStyle.styleSheet.melroRioTextColor, fontSize = 18.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f, true), softWrap = false, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                    subtitle?.apply {
                        Row(verticalAlignment = CenterVertically, ){
                            Text(this@apply, color = UbiAppStyle.styleSheet.melroRioTextColor, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f, true), softWrap = false, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        }
                    }
                }
            }
        },
        navigationIcon = {
            if (backButtonCallback == null) {
                // If both back callbacks are null, the navigation slot stays empty, with no
                // placeholder as in V3. A tap calls onNavigateBack directly as the button's
                // onClick.
                onNavigateBack?.let { safeOnNavigateBack ->
                    IconButton(onClick = safeOnNavigateBack) {
                        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "BackButton")
                    }
                }
            } else {
                IconButton(onClick = {
                    backButtonCallback()
                }) {
                    // A null backButtonIcon falls back to the arrow_uturn_backward_circle
                    // drawable, so a custom callback can be passed without an icon.
                    Icon(painter = painterResource(id = backButtonIcon ?: R.drawable.arrow_uturn_backward_circle), contentDescription = null, modifier = Modifier.size(backButtonIconSize), tint = UbiAppStyle.styleSheet.melroRioTextColor)
                }
            }
        },
        actions = {
            if (closeButtonCallback == null) {
                // Without a close callback, a 48dp spacer keeps the actions area at a fixed width.
                Spacer(modifier = Modifier.size(48.dp))
            } else {
                Row(modifier = Modifier.width(48.dp).fillMaxHeight().padding(4.dp).clickable {
                    scope.launch {
                        closeButtonCallback()
                    }
                },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = CenterVertically) {
                    // Same three-way choice as V3. A zero closeButtonIcon selects the multiply
                    // drawable whether or not ubiHelpButton is given.
                    if (closeButtonIcon != 0 && ubiHelpButton == null) {
                        Icon(painter = painterResource(id = closeButtonIcon), contentDescription = null, modifier = Modifier.size(closeButtonIconSize), tint = UbiAppStyle.styleSheet.melroRioTextColor)
                    } else if (closeButtonIcon != 0 && ubiHelpButton != null) {
                        ubiHelpButton()
                    } else {
                        Icon(painter = painterResource(id = R.drawable.multiply), contentDescription = null, modifier = Modifier.size(closeButtonIconSize), tint = UbiAppStyle.styleSheet.melroRioTextColor)
                    }
                }
            }
        },
        modifier = modifier.drawBehind {
            // Divider along the bottom edge, coloured with the onSurface value captured during
            // composition.
            drawLine(
                color = lineColor,
                start = Offset(0f, size.height),
                end = Offset(size.width, size.height),
                strokeWidth = 1.dp.toPx()
            )
        },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = MaterialTheme.colors.background
        )
    )
}
