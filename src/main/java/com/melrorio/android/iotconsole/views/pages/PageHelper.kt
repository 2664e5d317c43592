/*
 * Compose building blocks for info-list pages: a pull-to-refresh wrapper that runs a suspend
 * callback and drives its indicator, plus sections, rows, spacers and dividers that are meant to
 * be nested inside it. A section draws an optional caption above a rounded, clipped container, and
 * rows go inside that container. The two row overloads share one layout, label at the start and
 * value pushed to the end, and become tappable with a trailing chevron only when onNavigate is
 * given. The only state is a remembered refreshing flag and per-row interaction sources.
 */
package com.melrorio.android.iotconsole.views.pages

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.contentColorFor
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Stateless holder, so every builder can be called as PageHelper.BuildX from any composable.
 */
object PageHelper {

    /**
     * Draws content with the refresh indicator above it; onRefresh receives the composition's
     * Context and starts only after delay milliseconds, 500 by default.
     */
    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    fun BuildPullRefreshBox(
        modifier: Modifier = Modifier,
        delay: Long = 500,
        onRefresh: suspend (context: Context) -> Unit,
        content: @Composable () -> Unit,
    ) {
        // Scope tied to this composition, so refresh coroutines are cancelled when the box leaves
        // the screen.
        val coroutineScope = rememberCoroutineScope()
        val context = LocalContext.current
        // Remembered so the flag survives recomposition; both the pull state and the indicator
        // read it.
        var refreshing by remember { mutableStateOf(false) }

        val pullRefreshState = rememberPullRefreshState(
            refreshing,
            onRefresh = {
                coroutineScope.launch(Dispatchers.IO) {
                    // Flag writes go to Main while the wait and the callback run on IO; this
                    // launch is not awaited, so it runs alongside the delay below.
                    coroutineScope.launch(Dispatchers.Main) {
                        refreshing = true
                    }
                    // Keeps the spinner up for at least the delay, e.g. 500 ms, even if onRefresh
                    // returns at once.
                    delay(delay)
                    onRefresh(context)
                    coroutineScope.launch(Dispatchers.Main) {
                        // Reached only after onRefresh has returned, which hides the indicator.
                        refreshing = false
                    }
                }

            }
        )
        // The pullRefresh modifier routes drag gestures from the content into pullRefreshState.
        Box(modifier.pullRefresh(pullRefreshState)) {
            content()
            // Declared after content so it is drawn on top; scale = false keeps it at full size
            // while pulling.
            PullRefreshIndicator(
                refreshing,
                pullRefreshState,
                Modifier.align(Alignment.TopCenter),
                backgroundColor = MaterialTheme.colors.secondary,
                contentColor = Color.White,
                scale = false
            )
        }
    }

    /**
     * Caption sits outside the rounded container, so it stays on the page background.
     */
    @Composable
    fun BuildInfoListSection(
        modifier: Modifier = Modifier,
        caption: String? = null, content: @Composable () -> Unit
    ) {
        val roundShape = RoundedCornerShape(8.dp)
        Column(modifier.fillMaxWidth()) {
            // Section Header
            when {
                // Only a null caption skips the header; an empty string still adds the padded row.
                caption != null -> Row(
                    Modifier
                        .padding(vertical = 4.dp)
                        .fillMaxWidth()
                ) {
                    // Colour is the content colour for the background at half alpha, giving a
                    // muted header.
                    Text(
                        text = caption,
                        style = TextStyle(
                            color = MaterialTheme.colors.contentColorFor(MaterialTheme.colors.background).copy(alpha = .5f),
                            fontSize = 16.sp
                        )
                    )
                }
            }
            // Content in Container
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(
                        color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                        shape = roundShape
                    )
                    .clip(roundShape)
                    .padding(0.dp)
            ) {
                // Children are clipped to the 8 dp corners, so row backgrounds cannot spill past
                // the rounded edge.
                content()
            }
        }
    }

    /**
     * Text-value row; value defaults to an empty string, and an icon resource can be shown before
     * the value.
     */
    @Composable
    fun BuildInfoListRow(
        label: String,
        value: String? = "",
        @DrawableRes icon: Int? = null,
        labelStyle: TextStyle = TextStyle(
            fontSize = 14.sp
        ),
        valueStyle: TextStyle = TextStyle(
            fontSize = 14.sp
        ),
        onNavigate: (() -> Unit)? = null
    ) {
        // Remembered per row; with indication = null, taps give no ripple.
        val interactionSource = remember { MutableInteractionSource() }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = onNavigate != null
                ) {
                    // The clickable is disabled when onNavigate is null, so this runs only for
                    // navigable rows.
                    onNavigate?.invoke()
                }
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                color = MaterialTheme.colors.secondary,
                fontSize = 16.sp,
                style = labelStyle
            )
            // Weight 1 takes all remaining width, pushing icon, value and chevron to the end.
            Spacer(Modifier.weight(1f))
            // Icon is forced into a 20 dp box; FillBounds stretches it to that size.
            if (icon != null) {
                Box(
                    Modifier.size(20.dp)
                ) {
                    Image(
                        painter = painterResource(id = icon),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth(),  // Fill the width of the Box
                        contentScale = ContentScale.FillBounds  // Scale the image to fill the Box, distorting as necessary
                    )
                }
            }

            // An explicit null shows "-", while the default empty string shows nothing.
            Text(
                text = value ?: "-",
                fontSize = 16.sp,
                style = valueStyle,
            )
            // The chevron marks rows that react to taps, matching the enabled flag above.
            if (onNavigate != null) {
                Icon(
                    painter = painterResource(id = R.drawable.chevron_forward),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = MaterialTheme.colors.secondary
                )
            }
        }
    }

    /**
     * Overload for a composable value such as a switch or badge; it has no icon or valueStyle
     * parameters.
     */
    @Composable
    fun BuildInfoListRow(
        label: String,
        value: @Composable () -> Unit,
        labelStyle: TextStyle = TextStyle(
            fontSize = 14.sp
        ),
        onNavigate: (() -> Unit)? = null
    ) {
        val interactionSource = remember { MutableInteractionSource() }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = onNavigate != null
                ) {
                    onNavigate?.invoke()
                }
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                color = MaterialTheme.colors.secondary,
                fontSize = 16.sp,
                style = labelStyle
            )
            Spacer(Modifier.weight(1f))
            // The slot is placed after the spacer, so it ends up right-aligned like the text
            // value.
            value()
            if (onNavigate != null) {
                Icon(
                    painter = painterResource(id = R.drawable.chevron_forward),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = MaterialTheme.colors.secondary
                )
            }
        }
    }

    @Composable
    fun BuildInfoListSpacer() {
        // Square 32 dp spacer; inside a Column it acts as a 32 dp vertical gap between sections.
        Spacer(Modifier.size(32.dp))
    }

    @Composable
    fun BuildInfoListDivider() {
        // Inset 12 dp on each side to line up with the row padding.
        Divider(
            Modifier.padding(horizontal = 12.dp)
        )
    }
}
