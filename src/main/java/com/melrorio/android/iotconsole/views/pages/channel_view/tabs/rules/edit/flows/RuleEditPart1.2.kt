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
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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

/**
 * Two equal-width toggle buttons for a boolean field. Which one shows as checked comes only from
 * the two flags passed in, not from the form, so the caller must recompute them after a click.
 */
@Composable
private fun BooleanFieldCriteria(
    ruleDataForm: MutableState<UbiRuleDataForm>,
    reloadCounter: MutableState<Int>,
    context: Context,
    channel: UbiChannel,
    isCriteriaWithConditionMeansFalse: Boolean,
    isCriteriaWithConditionMeansTrue: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(0.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 30.dp),
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = remember(ruleDataForm, reloadCounter) { {
                    // Criteria and condition are both taken from the same preset so the pair stays
                    // consistent; setting only one would leave a mismatched rule.
                    ruleDataForm.value.criteria.value = UbiChannelRuleCriteria.Preset.Boolean_False.criteria
                    ruleDataForm.value.ruleCondition.value = UbiChannelRuleCriteria.Preset.Boolean_False.condition
                    // Bumping the counter makes every composable that reads reloadCounter
                    // recompose, even when the preset chosen equals the current one.
                    reloadCounter.value += 1
                }},
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = UbiAppStyle.styleSheet.melroRioRopeColor,
                    contentColor = colorResource(R.color.melroRioBlueColor)
                )
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon is decorative, hence a null contentDescription; the label text that
                    // follows carries the meaning.
                    if(isCriteriaWithConditionMeansFalse) {
                        Icon(painter = painterResource(id = R.drawable.check), contentDescription = null, modifier = Modifier.size(15.dp))
                    } else {
                        Icon(painter = painterResource(id = R.drawable.square), contentDescription = null, modifier = Modifier.size(15.dp))
                    }
                    // The label is recomputed on each recomposition from the current
                    // fieldForNumeric, so it follows field changes.
                    Text(text = UbiChannelRuleCriteria.Preset.Boolean_False.computeLabel(context, channel, ruleDataForm.value.fieldForNumeric.value))
                }
            }
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = remember(ruleDataForm, reloadCounter) { {
                    // Mirrors the false button with the Boolean_True preset.
                    ruleDataForm.value.criteria.value = UbiChannelRuleCriteria.Preset.Boolean_True.criteria
                    ruleDataForm.value.ruleCondition.value = UbiChannelRuleCriteria.Preset.Boolean_True.condition
                    reloadCounter.value += 1
                }},
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = UbiAppStyle.styleSheet.melroRioRopeColor,
                    contentColor = colorResource(R.color.melroRioBlueColor)
                )
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if(isCriteriaWithConditionMeansTrue) {
                        Icon(painter = painterResource(id = R.drawable.check), contentDescription = null, modifier = Modifier.size(15.dp))
                    } else {
                        Icon(painter = painterResource(id = R.drawable.square), contentDescription = null, modifier = Modifier.size(15.dp))
                    }
                    Text(text = UbiChannelRuleCriteria.Preset.Boolean_True.computeLabel(context, channel, ruleDataForm.value.fieldForNumeric.value))
                }
            }
        }
        Divider(modifier = Modifier.padding(horizontal = 12.dp))
    }
}
