package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.flows

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleCriteria
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form.UbiRuleDataForm

// Rope-of-LD1 criteria section: two preset buttons (normal / leak), each with a
// check or square icon and a label, followed by a divider.
@Composable
private fun RopeOfLD1Criteria(
    ruleDataForm: MutableState<UbiRuleDataForm>,
    reloadCounter: MutableState<Int>,
    context: Context,
    channel: UbiChannel,
    isCriteriaWithConditionMeansFalse: Boolean,
    isCriteriaWithConditionMeansTrue: Boolean
) {
    /// rope of melrorio ld1
    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // Both buttons use weight 1f, so they split the width left after the 8dp spacer and the
        // 30dp side padding equally.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 30.dp),
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Criteria and condition are written together from the same preset so they always form
            // a matching pair. The reload counter is bumped only after both, so anything keyed on
            // it sees the finished pair, never one field updated alone.
            Button(
                onClick = {
                    ruleDataForm.value.criteria.value = UbiChannelRuleCriteria.Preset.RopeOfLD1_Normal.criteria
                    ruleDataForm.value.ruleCondition.value = UbiChannelRuleCriteria.Preset.RopeOfLD1_Normal.condition
                    reloadCounter.value = reloadCounter.value + 1
                },
                modifier = Modifier
                    .weight(1f),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = UbiAppStyle.styleSheet.melroRioRopeColor,
                    contentColor = colorResource(R.color.melroRioBlueColor)
                ),
                shape = RoundedCornerShape(8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The Normal button's check follows the "means false" flag, not "means true".
                    // Both flags come from the caller and are not checked against each other here,
                    // so both buttons, one or none may show a check.
                    if (isCriteriaWithConditionMeansFalse) {
                        Icon(
                            painter = painterResource(id = R.drawable.check),
                            contentDescription = null,
                            modifier = Modifier.size(15.dp)
                        )
                    } else {
                        Icon(
                            painter = painterResource(id = R.drawable.square),
                            contentDescription = null,
                            modifier = Modifier.size(15.dp)
                        )
                    }
                    // The label is rebuilt on each recomposition from the form's current numeric
                    // field, so changing that field relabels both buttons.
                    Text(
                        text = UbiChannelRuleCriteria.Preset.RopeOfLD1_Normal.computeLabel(
                            context,
                            channel,
                            ruleDataForm.value.fieldForNumeric.value
                        )
                    )
                }
            }
            Spacer(modifier = Modifier.width(8.dp))
            // This mirrors the Normal button with the Leak preset. Any change to one button's
            // onClick or styling should be made to both.
            Button(
                onClick = {
                    ruleDataForm.value.criteria.value = UbiChannelRuleCriteria.Preset.RopeOfLD1_Leak.criteria
                    ruleDataForm.value.ruleCondition.value = UbiChannelRuleCriteria.Preset.RopeOfLD1_Leak.condition
                    reloadCounter.value = reloadCounter.value + 1
                },
                modifier = Modifier
                    .weight(1f),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = UbiAppStyle.styleSheet.melroRioRopeColor,
                    contentColor = colorResource(R.color.melroRioBlueColor)
                ),
                shape = RoundedCornerShape(8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The Leak button's check follows the "means true" flag.
                    if (isCriteriaWithConditionMeansTrue) {
                        Icon(
                            painter = painterResource(id = R.drawable.check),
                            contentDescription = null,
                            modifier = Modifier.size(15.dp)
                        )
                    } else {
                        Icon(
                            painter = painterResource(id = R.drawable.square),
                            contentDescription = null,
                            modifier = Modifier.size(15.dp)
                        )
                    }
                    Text(
                        text = UbiChannelRuleCriteria.Preset.RopeOfLD1_Leak.computeLabel(
                            context,
                            channel,
                            ruleDataForm.value.fieldForNumeric.value
                        )
                    )
                }
            }
        }
        // The divider's 12dp inset is narrower than the row's 30dp, so it extends past the buttons
        // on both sides.
        Divider(modifier = Modifier.padding(horizontal = 12.dp))
    }
}
