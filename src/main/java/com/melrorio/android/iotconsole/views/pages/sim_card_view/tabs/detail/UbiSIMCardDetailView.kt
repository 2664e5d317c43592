/*
 * Renders a SIM card's detail tab as a scrolling list of label and value rows.
 * UbiSIMCardDetailView shows a loading placeholder until a profile exists, then passes each field
 * to BuildRow111 inside PageHelper.BuildInfoListSection. BuildRow111 lays out a label, an optional
 * help button, a right-aligned single-line value, optional copy and chevron controls, and an
 * optional divider below.
 */
package com.melrorio.android.iotconsole.views.pages.sim_card_view.tabs.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.components.ubi_copy_button.UbiCopyButton
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCardProfile
import com.melrorio.android.iotconsole.extensions.formattedYYYYMMDDHHmmss
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.PageHelper

/**
 * Emits the Row and the Divider as two sibling nodes, so the caller's container decides how they
 * stack.
 */
@Composable
internal fun BuildRow111(
    label: String,
    labelColor: Color = Color.Unspecified,
    value: String?,
    valueColor: Color = UbiAppStyle.styleSheet.melroRioTextColor,
    description: String = "",
    bottomBorderVisible: Boolean = true,
    allowedCopy: Boolean = false,
    actionEnabled: Boolean = true,
    action: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                enabled = actionEnabled
            ) {
                // With the default actionEnabled = true, the row stays clickable even when action
                // is null. The null-safe call turns such taps into no-ops.
                if (actionEnabled) {
                    action?.invoke()
                }
            }
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,

        verticalAlignment = Alignment.CenterVertically
    ) {

        Text(text = label, color = labelColor)

        // The default empty description hides the help button. Any non-empty text adds it, titled
        // with the same label.
        if (description != "") {
            UbiHelpButton(
                title = label,
                content = HelpButtonContent.Text(description)
            )
        }

        Spacer(Modifier.padding(end = 5.dp))

        // weight(1f) gives the value box all the width left after the label and the trailing
        // controls. A long value is then cut off with an ellipsis on one line instead of pushing
        // the copy button or chevron off the row.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null value shows the literal "N/A". For example, a profile whose sim has no
                // ratePlanName gets "N/A" in that row.
                Text(
                    text = value ?: "N/A",
                    color = valueColor,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }

        Box(
            modifier = Modifier,
            contentAlignment = Alignment.TopStart
        ) {
            if (allowedCopy) {
                // The copy button receives the same possibly-null value that was passed in, not
                // the "N/A" text that is displayed.
                UbiCopyButton(value)
            }

            // The chevron appears only when an action exists and is enabled. Rows in this file
            // pass no action, so none of them show it.
            if (action != null && actionEnabled) {
                Icon(
                    painter = painterResource(id = R.drawable.chevron_forward),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = MaterialTheme.colors.contentColorFor(MaterialTheme.colors.background)
                )
            }
        }

    }

    // The divider is inset by 12dp on each side to line up with the row's own padding.
    if (bottomBorderVisible) {
        Divider(
            modifier = Modifier.padding(horizontal = 12.dp)
        )
    }
}

/**
 * The Detail tab: the card's profile as read from sim/iccid/view. The placeholder shows until the
 * profile is loaded.
 */
@Composable
fun UbiSIMCardDetailView(iccid: String?, profile: UbiSIMCardProfile?) {
    val context = LocalContext.current
    // Nothing is drawn from iccid until the profile arrives. A known ICCID is hidden behind the
    // placeholder too.
    if (profile == null) {
        UbiLoadingPlaceHolderView()
        return
    }
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        PageHelper.BuildInfoListSection {
            // ICCID is the only copyable row, and it takes its value from the parameter rather
            // than from the profile.
            BuildRow111(label = stringResource(R.string.UbiSIMCard_ICCID), value = iccid, allowedCopy = true)
            BuildRow111(label = stringResource(R.string.UbiSIMCard_Carrier), value = profile.data?.carrier?.label(context))
            BuildRow111(label = stringResource(R.string.UbiSIMCard_Status), value = profile.computedStatus.label(context))
            BuildRow111(label = stringResource(R.string.UbiSIMCard_DataUsage), value = profile.formattedDataUsage)
            BuildRow111(label = stringResource(R.string.UbiSIMCard_ExpiresAt), value = profile.formattedExpired(context))
            BuildRow111(label = stringResource(R.string.UbiSIMCard_RatePlanName), value = profile.sim?.ratePlanName)
            // If sim or updatedAt is null, the safe-call chain yields null and the row shows
            // "N/A".
            BuildRow111(label = stringResource(R.string.UbiSIMCard_UpdatedAt), value = profile.sim?.updatedAt?.formattedYYYYMMDDHHmmss)
            // The last row turns off its divider so the section does not end with a trailing line.
            BuildRow111(label = stringResource(R.string.UbiSIMCard_Remark), value = profile.sim?.note, bottomBorderVisible = false)
        }
    }
}
