/*
 * Builds one SIM card entry in a list as a vertical stack of a top row, a two-column grid of
 * label/value cells and a bottom row. The grid cells come from one shared cell composable. A cell
 * with an action runs it through a button; a cell without one shows its description in a snack
 * when tapped. Renew, reactivate and change-plan taps launch coroutines from the composition scope
 * and pass the card, the onNavigate callback and the matching SIMRequestModule to
 * handleSIMRequest.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards.components

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCard
import com.melrorio.android.iotconsole.extensions.string.asLocalizedString
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.SIMRequestModule
import com.melrorio.android.iotconsole.views.handleSIMRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Clips the whole item to 8dp rounded corners after the padding is applied, so the corners fall
 * inside the 16dp side gaps and 6dp vertical gaps between items; onLongPress is passed only to
 * TopRow.
 */
@Composable
fun UbiSIMCardsListItemView(context: Context, simCard: UbiSIMCard, onNavigate:(route: String) -> Unit, onLongPress: () -> Unit) {
    Column(modifier =  Modifier
        .defaultMinSize(minHeight = 120.dp)
        .padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 6.dp)
        .fillMaxWidth()
        .clip(RoundedCornerShape(8.dp))
    ) {
        TopRow(simCard, onNavigate, onLongPress)

        FieldsView(context, simCard, onNavigate)

        BottomRow(simCard)
    }
}

/**
 * Reactivation wins when a card could be both reactivated and renewed. Any card that cannot be
 * reactivated goes to Renew, even when canRenew is false, so callers must check eligibility first,
 * as FieldsView does.
 */
suspend fun onClickSIMRenewOrReactivate(context: Context, simCard: UbiSIMCard, onNavigate:(route: String) -> Unit) {
    if (simCard.canReactivate(context)) {
        handleSIMRequest(context, simCard, onNavigate, SIMRequestModule.Reactivate)
    } else {
        handleSIMRequest(context, simCard, onNavigate, SIMRequestModule.Renew)
    }
}

/**
 * Does no eligibility check; FieldsView only adds this action when canChangeSIMCardPlan is true.
 */
suspend fun onClickSIMChangePlan(context: Context, simCard: UbiSIMCard, onNavigate:(route: String) -> Unit) {
    handleSIMRequest(context, simCard, onNavigate, SIMRequestModule.ChangePlan)
}


/**
 * Cells fill the fixed two-column grid in insertion order: status and data usage form the first
 * row, and renew/reactivate plus the optional change plan form the second. The border flags follow
 * that placement, so right-column cells drop their trailing divider and second-row cells drop
 * their bottom divider.
 */
@Composable
private fun FieldsView(context: Context, simCard: UbiSIMCard, onNavigate:(route: String) -> Unit) {
    // Click handlers run outside composition, so the suspend request functions are launched in
    // this scope, which is cancelled when the view leaves composition.
    val coroutineScope: CoroutineScope = rememberCoroutineScope()
    val borderColor = colorResource(id = R.color.melroRioBorderColor)

    val fieldItems: ArrayList<@Composable () -> Unit> = arrayListOf()
    // Status has no click action, so tapping it shows its description, which is the localized
    // Status title followed by the status label.
    fieldItems.add {
        BuildLabelValueCell(
            icon = { IconActivated() },
            value = simCard.computedStatus.label(context),
            description = "${context.getString(R.string.UbiSIMCard_Status)}:${simCard.computedStatus.label(context)}"
        )
    }
    fieldItems.add {
        BuildLabelValueCell(
            icon = { IconDataUsage(simCard) },
            value = simCard.formattedDataUsage(context),
            description = "${context.getString(R.string.UbiSIMCard_DataUsage)}:${simCard.formattedDataUsage(context)}",
            contentModifierPaddingStart = 15.dp,
            trailingBorderVisible = false
        )
    }
    // When neither renew nor reactivate is allowed, the cell gets no callback and is drawn gray,
    // and its description is a string key that describeLabel resolves for the snack. Otherwise the
    // description is empty, so only the button path is active.
    fieldItems.add {
        BuildLabelValueCell(
            icon = { IconRenew() },
            value = labelForRenewOrActivate(context, simCard),
            description = if (!simCard.canRenew(context) && !simCard.canReactivate(context)) "UbiSIMCard.NoOperations" else "",
            onClickCallback = if (!simCard.canRenew(context) && !simCard.canReactivate(context)) null else { {
                coroutineScope.launch {
                    onClickSIMRenewOrReactivate(context, simCard, onNavigate)
                }
            }},
            bottomBorderVisible = false
        )
    }


    // Added last, so it takes the second column of the second row; when it is absent that slot
    // stays empty.
    if (simCard.canChangeSIMCardPlan(context)) {
        fieldItems.add {
            BuildLabelValueCell(
                icon = { IconChangePlan() },
                value = context.getString(R.string.UbiSIMCard_ChangePlan),
                contentModifierPaddingStart = 15.dp,
                trailingBorderVisible = false,
                bottomBorderVisible = false,
                onClickCallback = {
                    coroutineScope.launch {
                        onClickSIMChangePlan(context, simCard, onNavigate)
                    }
                }
            )
        }
    }

    // A height of 144dp equals two 72dp cell rows, so all four possible cells fit, and user
    // scrolling is disabled.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier
            .fillMaxWidth()
            .height(144.dp)
            .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
            .drawBehind {
                // Draws the separator under the card's fields along the grid's bottom edge, after
                // the background and behind the cells.
                val strokeWidth = 1.dp.toPx()
                val y = size.height
                drawLine(
                    color = borderColor,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = strokeWidth
                )
            },
        userScrollEnabled = false
    ) {
        items(fieldItems.size) { index ->
            fieldItems[index]()
        }
    }
}


/**
 * A description given as a string key ("UbiSIMCard.NoOperations") reads the string of that key
 * (UbiSIMCard_NoOperations); any other description is shown as it is.
 */
private fun describeLabel(context: Context, description: String): String {
    // Other text goes through the same replacement, for example "1.5 GB" becomes "1_5 GB". When
    // the lookup returns that key unchanged, the untouched description is returned instead.
    val key = description.replace(".", "_")
    return key.asLocalizedString(context).takeIf { it != key } ?: description
}

/**
 * Uses the same precedence as onClickSIMRenewOrReactivate, so the label names the module that a
 * click on this cell will open.
 */
fun labelForRenewOrActivate(context: Context, simCard: UbiSIMCard): String {
    return if (simCard.canReactivate(context)) {
        context.getString(R.string.UbiSIMCard_Reactivate)
    } else {
        context.getString(R.string.UbiSIMCard_Renew)
    }
}

/**
 * Renders one 72dp cell. A non-null onClickCallback alone makes the cell actionable, and it also
 * switches the text color from gray to blue.
 */
@Composable
fun BuildLabelValueCell(
    icon: @Composable () -> Unit,
    value: String,
    description: String = "",
    contentModifierPaddingStart: Dp = 20.dp,
    bottomBorderVisible: Boolean = true,
    trailingBorderVisible: Boolean = true,
    onClickCallback: (() -> Unit)? = null
) {
    val coroutineScope: CoroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    // Both divider brushes fade to transparent at their ends. The horizontal one repeats its 12%
    // alpha stop so that the middle span stays at full strength.
    val verticalGradient = Brush.verticalGradient(
        colors = listOf(
            Color.Transparent,
            MaterialTheme.colors.onSurface.copy(alpha = 0.12f),
            Color.Transparent
        )
    )
    val horizontalGradient = Brush.horizontalGradient(
        colors = listOf(
            Color.Transparent,
            MaterialTheme.colors.onSurface.copy(alpha = 0.12f),
            MaterialTheme.colors.onSurface.copy(alpha = 0.12f),
            Color.Transparent
        )
    )



    // Shared by both branches below, so actionable and inert cells lay out the same way.
    val contentView: @Composable () -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = contentModifierPaddingStart, end = 8.dp)
                .height(72.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            icon()
            Text(
                text = value,
                modifier = Modifier.weight(1f),
                color = if (onClickCallback != null) colorResource(R.color.melroRioBlueColor) else Color.Gray,
                fontSize = 16.sp,
                fontFamily = FontFamily.Default,
            )
        }
    }
    Box(modifier = Modifier
        .fillMaxWidth()
        .height(72.dp),
        contentAlignment = Alignment.Center) {

        // A TextButton with zero padding and a rectangle shape fills the whole cell, so the entire
        // cell area is the touch target.
        if (onClickCallback != null) {
            TextButton(
                onClick = onClickCallback,
                shape = RectangleShape,
                contentPadding = PaddingValues(0.dp),
                modifier = Modifier.fillMaxSize()

            ) {
                contentView()
            }
        } else {
            // Tapping is enabled only when a description exists. The text goes through
            // describeLabel, and ShowDescriptionSnack is then run in this cell's own coroutine
            // scope.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        enabled = description.isNotEmpty(),
                        onClick = {
                            coroutineScope.launch {
                                ShowDescriptionSnack(describeLabel(context, description)).run()
                            }
                        }),
                contentAlignment = Alignment.TopStart
            ) {
                contentView()
            }
        }

        // Dividers are drawn after the content inside the Box, so they sit on top of it, aligned
        // to the right and bottom edges.
        if (trailingBorderVisible) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(verticalGradient)
            )
        }
        if (bottomBorderVisible) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(horizontalGradient)
            )
        }

    }

}

@Composable
fun IconActivated(){
    Icon(painter = painterResource(R.drawable.simcard), contentDescription = null, modifier = Modifier.size(28.dp), tint = colorResource(R.color.melroRioMutedColor))
}

@Composable
fun IconRenew(){
    Icon(painter = painterResource(R.drawable.sim_renew), contentDescription = null, modifier = Modifier.size(28.dp), tint = colorResource(R.color.melroRioMutedColor))
}

@Composable
fun IconChangePlan(){
    Icon(painter = painterResource(R.drawable.sim_change_plan), contentDescription = null, modifier = Modifier.size(28.dp), tint = colorResource(R.color.melroRioMutedColor))
}

/**
 * Missing usage or volume counts as 0.0. The pie fills clockwise from the top (-90°) in proportion
 * to the used share.
 */
@Composable
fun IconDataUsage(simCard: UbiSIMCard) {
    val dataUsage = simCard.data.dataUsage ?: 0.0
    val totalDataVolume = simCard.data.totalDataVolume ?: 0.0

    // Pie color by used share: up to 50%, up to 90%, above
    val progressBackgroundColor = if (totalDataVolume <= 0.0) {Color.Transparent
    } else if (dataUsage <= totalDataVolume * 0.5) {
        colorResource(R.color.melroRioBlueColor)
    } else if (dataUsage > totalDataVolume * 0.5 && dataUsage <= totalDataVolume * 0.9) {
        // Middle band, for example 3 of 4 used: 3 is above 2 (50%) and at most 3.6 (90%). At 4 of
        // 4 the usage passes 3.6 and the accent color applies. A volume of 0 makes the arc
        // transparent.
        Color(0xFFFFA500)
    } else {
        colorResource(R.color.melroRioAccentColor)
    }

    Box(
        modifier = Modifier
            .size(28.dp),
        contentAlignment = Alignment.Center
    ) {
        // Sweep example: 3 of 4 used gives 0.75 × 360 = 270°. The filled arc is 22dp, inside the
        // 28dp box holding the pie image.
        Canvas(
            modifier = Modifier.size(22.dp),
            onDraw = {
                val dimenMinSize = size.minDimension
                val sweepAngleDegree = (dataUsage.toFloat() / totalDataVolume.toFloat() * 360)
                drawArc(
                    color = progressBackgroundColor,
                    startAngle = -90f,
                    useCenter = true,
                    sweepAngle = sweepAngleDegree,
                    topLeft = Offset(x = 0f, y = 0f),
                    size = Size(width = dimenMinSize, height = dimenMinSize)
                )
            }
        )
        // Drawn after the Canvas at 20% alpha, so the faint pie outline lies over the filled arc.
        Image(painter = painterResource(R.drawable.chart_pie), contentDescription = null, modifier = Modifier
            .size(28.dp)
            .alpha(0.2f), colorFilter = ColorFilter.tint(colorResource(R.color.melroRioMutedColor)))
    }
}
