/*
 * Shows a bottom-sheet dialog where the user sorts a channel's switch-like fields into numbered
 * interlock groups, then submits them as one encoded string. The assignments live in one
 * MutableState map from field to group number. FieldRow reads this map for its badges,
 * onChangeGroup replaces it on each tap, and submit turns it into the output string. A launched
 * effect fills the map when the panel enters composition and also receives the flag that drives
 * the sheet's slide-in. The sheet closes through the dialog's own dismiss request, the close icon,
 * or a long press on the title bar.
 */
package com.melrorio.android.iotconsole.components.ubi_safety_inter_lock_sheet_provider

import android.content.Context
import android.view.Gravity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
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
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataKey
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataValue
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.computedIndex
import com.melrorio.android.iotconsole.entities.channel.field.isSwitchStateLike
import com.melrorio.android.iotconsole.entities.channel.field.label
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedFields
import com.melrorio.android.iotconsole.entities.product_table.UbiProductProfile
import com.melrorio.android.iotconsole.extensions.sampleColors
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * The feature supplies the metadata key and title. The channel supplies the fields and their
 * stored metadata. When either is null, the sheet has no title, no key or no rows.
 */
@Composable
fun UbiSafetyInterlockSheetProviderPanel(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    channel: UbiChannel?,
    feature: UbiProductProfile.Feature?,
    onSubmit: (String) -> Unit,
) {
    val context = LocalContext.current
    // Passed to the submit item, while dismissal uses the separate animateScope below.
    val coroutineScope = rememberCoroutineScope()
    val lazyListState = rememberLazyListState()
    // Starts false, so the animated content stays hidden until the value is set true. The only
    // code here that receives this flag is the launched effect.
    val animateTrigger = remember { mutableStateOf(false) }
    // Holds null or no entry for unset fields. It stays empty until the launched effect fills it,
    // so every row shows Unset at first.
    val groupsDict = remember { mutableStateOf<Map<UbiChannelField, Int?>>(mutableMapOf()) }

    // first() throws on an empty key list, and the catch turns that into a null key, as it also
    // does for a null feature.
    val metadataKey = try { feature?.metadataKeys?.first() } catch (_: Exception) { null }
    // With a null channel the list is empty, so the sheet shows only the spacers and the submit
    // item.
    val fieldsLockable = channel?.computedFields?.filter { it.isSwitchStateLike } ?: listOf()

    // The Unit key runs this block once while the panel stays in composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        launch {
            // Groups are prefilled from the stored value; fields in no stored group show as unset.
            updateSafetyInterlockGroups(animateTrigger, metadataKey, channel, fieldsLockable, groupsDict)
        }
    }

    val animateScope = rememberCoroutineScope()
    val enterAnimDuration = 300L
    val exitAnimDuration = 300L
    val enterAnimationSpec = tween<IntOffset>(
        durationMillis = enterAnimDuration.toInt(),
        easing = FastOutLinearInEasing
    )
    val exitAnimationSpec = tween<IntOffset>(
        durationMillis = exitAnimDuration.toInt(),
        easing = FastOutLinearInEasing
    )
    // submit drops any group with fewer than two fields, so at most size/2 groups can survive. For
    // example, 5 lockable fields give 2 and 1 field gives 0. The let leaves the value unchanged,
    // since integer division is never negative.
    val maxGroupCount = (fieldsLockable.size / 2).let { if (it >= 1) it else 0 }

    Dialog(
        onDismissRequest = SafetyInterlockDismissAction(animateScope, onClickDismiss),
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false
        ),
    ) {

        // Anchor the dialog window to the bottom of the screen
        (LocalView.current.parent as DialogWindowProvider).window.setGravity(Gravity.BOTTOM)

        val screenHeightDp = LocalConfiguration.current.screenHeightDp
        // Takes 80% of the screen height, truncated to whole dp. For example, 731 dp gives 584 dp.
        val dialogHeight = (screenHeightDp * 0.8).toInt()

        // Bottom arrangement keeps the animated content pinned to the lower edge of the
        // fixed-height sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colors.background,
                    shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                )
                .height(dialogHeight.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start
        ) {
            // The slide offsets are 500 pixels below the final position, and each slide lasts 300
            // ms. The enter fade runs 800 ms, so the content is still fading in after the slide
            // has finished.
            AnimatedVisibility(
                   visible = animateTrigger.value,
                   enter = slideInVertically(animationSpec = enterAnimationSpec) { 500 } +  fadeIn(animationSpec = tween(enterAnimDuration.toInt() + 500)),
                   exit = slideOutVertically(animationSpec = exitAnimationSpec) { 500 } +  fadeOut(animationSpec = tween(exitAnimDuration.toInt()))
                ) {

                Column {
                    // title bar
                    TitleBar(feature?.label(context) ?: "", onClickDismiss, SafetyInterlockDismissAction(animateScope, onClickDismiss))

                    // content
                    LazyColumn(modifier = Modifier.fillMaxSize(), state = lazyListState) {

                        items(fieldsLockable) {
                            // Each row reads its group from the state map during composition, so a
                            // tap that replaces the map recomposes the affected rows.
                            FieldRow(maxGroupCount, groupsDict, context, groupForField(groupsDict, it), metadataKey, it, channel)
                        }

                        item {
                            Spacer(modifier = Modifier.height(20.dp))
                        }

                        item {
                            // The helper returns a function that is applied to this item's scope
                            // to emit the submit UI.
                            SafetyInterlockSubmitItem(coroutineScope, onSubmit, groupsDict)(this)
                        }
                        item {
                            Spacer(modifier = Modifier.height(24.dp))
                        }
                    }
                }

            }

        }

    }

}

/**
 * Starts onClickDismiss in animateScope and returns without waiting for it. The Deferred result is
 * not kept.
 */
internal fun onClickDismissWithAnim(animateScope: CoroutineScope, onClickDismiss: () -> Unit) {
    animateScope.async { onClickDismiss() }
}

/**
 * Returns null both for a field with no entry and for one explicitly set to unset.
 */
internal fun groupForField(groupsDict: MutableState<Map<UbiChannelField, Int?>>, field: UbiChannelField) = groupsDict.value[field]

// Joins the indices of each group with "," and the groups with "|"; groups with a single field are dropped
internal fun submit(onSubmit: (String) -> Unit, groupsDict: MutableState<Map<UbiChannelField, Int?>>) {
    // Group numbers are deduplicated in the order they first appear among the map's values. Each
    // group becomes the sorted computedIndex values of its fields, and fields without an index are
    // skipped. For example, indices 3 and 1 in group 0 and index 5 alone in group 1 give "1,3". An
    // empty map submits "".
    val convertedMetadataValue = groupsDict.value.values.filterNotNull().toSet().map { localGroupValue ->
        groupsDict.value.keys.mapNotNull { key ->
            key.computedIndex?.takeIf { groupsDict.value[key] == localGroupValue }
        }.sorted()
    }.mapNotNull {
        // The size is counted after null indices are dropped, so a group of two fields where one
        // has no index is discarded.
        if (it.size > 1) {
            it.joinToString(",", transform = { idx -> idx.toString() })
        } else {
            null
        }
    }
    onSubmit(convertedMetadataValue.joinToString("|"))
}

// Cycles the field through the groups, then back to unset
internal fun onChangeGroup(maxGroupCount: Int, groupsDict: MutableState<Map<UbiChannelField, Int?>>, field: UbiChannelField) {
    // Each step copies the map instead of mutating it. The state then receives a new, unequal
    // value and recomposes the rows. The cycle is unset to 0, then up by one until maxGroupCount,
    // then back to unset. With 3 groups this is null, 0, 1, 2, null.
    groupsDict.value = groupsDict.value[field]?.let {
        val newIndex = it + 1
        if (newIndex >= maxGroupCount) {
            groupsDict.value.toMutableMap().also {
                it.put(field, null)
            }
        } else {
            groupsDict.value.toMutableMap().also {
                it.put(field, newIndex)
            }
        }
    } ?: run {
        groupsDict.value.toMutableMap().also {
            it.put(field, 0)
        }
    }
}

@Composable
internal fun TitleBar(title: String, onClickDismiss: () -> Unit, dismissAction: () -> Unit) {
    UbiRoundDivider(
        UbiRoundDividerMode.WithTitle,
        {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(id = R.color.melroRioPrimaryColor))
                    .padding(8.dp)
                    .pointerInput(Unit) {
                        // A plain tap does nothing. A long press calls onClickDismiss directly,
                        // not the dismissAction used by the close icon.
                        detectTapGestures(onLongPress = {
                            onClickDismiss()
                        }, onTap = {
                        })
                    },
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
                // The weighted spacer pushes the close icon to the right end and lets the title
                // ellipsize first.
                Spacer(Modifier.weight(1f))
                Icon(
                    painter = painterResource(id = R.drawable.multiply),
                    contentDescription = null,
                    modifier = Modifier
                        .size(14.dp)
                        .padding(end = 5.dp)
                        .clickable {
                            dismissAction()
                        },
                    tint = MaterialTheme.colors.primaryVariant,
                )
            }
        },
        { onClickDismiss() }
    )
}

@Composable
internal fun FieldRow(
    maxGroupCount: Int,
    groupsDict: MutableState<Map<UbiChannelField, Int?>>,
    context: Context,
    groupIndex: Int?,
    metadataKey: UbiChannelMetadataKey?,
    field: UbiChannelField,
    channel: UbiChannel?
) {

    val interactionSource = remember { MutableInteractionSource() }

    // This is null only when there is no key. A key missing from the channel's metadata falls back
    // to an empty value for that key, so a label can still be asked for.
    val value = metadataKey?.let {
        channel?.metadata?.dict?.get(it) ?: UbiChannelMetadataValue.empty(it)
    }

    val title =
        value?.groupLabelForSafetyInterlock(
            context,
            groupIndex
        )
    // Group colours repeat once the group number reaches the palette size. For example, with 7
    // sample colours, group 8 uses colour 1. Unset fields use the theme's primary colour.
    val color = groupIndex?.let { sampleColors[it % sampleColors.size] } ?: MaterialTheme.colors.primary

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = field.label,
            color = UbiAppStyle.styleSheet.melroRioTextColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        Spacer(Modifier.weight(1f))
        Text(
            text = groupIndex?.let { title ?: context.getString(R.string.Unset) } ?: context.getString(R.string.Unset),
            modifier = Modifier
                .background(color = color, shape = RoundedCornerShape(4.dp))
                .padding(12.dp)
                .clickable(
                    indication = null,
                    interactionSource = interactionSource
                ) {
                    onChangeGroup(maxGroupCount, groupsDict, field)
                },
            color = Color.White
        )

    }
}
