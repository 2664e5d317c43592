package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.extensions.getHour
import com.melrorio.android.iotconsole.extensions.getMinute
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import java.util.Calendar

@Composable
fun UbiChannelRulePageView(
    channelId: String,
    ruleId: String,
    onNavigate: (notification: UbiChannelPageNotification) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {

    // Start and end time of a rule, each editable through a time picker dialog.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun UbiDatePicker(showTimePickerBegin: MutableState<Boolean>, showTimePickerEnd: MutableState<Boolean>) {
        // The dialogs are declared inside this Row but open in their own window, so they take no
        // space from the two halves below.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (showTimePickerBegin.value) {
                // Created inside the if, so this state leaves composition when the dialog closes.
                // Each opening starts again from rStart, and picks discarded by Cancel or dismiss
                // do not carry over.
                val timePickerState = rememberTimePickerState(
                    initialHour = ruleDataForm.rStart.value.getHour(),
                    initialMinute = ruleDataForm.rStart.value.getMinute(),
                    is24Hour = true,
                )
                // The date-picker dialog serves only as a container with OK and Cancel buttons.
                // Its content is a column, which is why the TimePicker can use
                // align(CenterHorizontally).
                DatePickerDialog(
                    onDismissRequest = {
                        showTimePickerBegin.value = false
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            ruleDataForm.rStart.value = Calendar.getInstance().apply {
                                // Seeding the Calendar with the current rStart keeps its date,
                                // seconds and milliseconds, so only hour and minute change.
                                // Starting from Calendar.getInstance() alone would swap in today's
                                // date and the current seconds.
                                time = ruleDataForm.rStart.value
                                set(Calendar.HOUR_OF_DAY, timePickerState.hour)
                                set(Calendar.MINUTE, timePickerState.minute)
                            }.time
                            showTimePickerBegin.value = false
                        }) {
                            Text("OK")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = {
                            showTimePickerBegin.value = false
                        }) {
                            Text("Cancel")
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = DatePickerDefaults.colors(
                        containerColor = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                    )
                ) {
                    TimePicker(
                        state = timePickerState,
                        modifier = Modifier
                            .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
                            .padding(16.dp)
                            .wrapContentSize()
                            .align(Alignment.CenterHorizontally)
                    )
                }
            }
            if (showTimePickerEnd.value) {
                // Separate state from the start picker, so editing one time never seeds the other
                // dialog.
                val timePickerStateEnd = rememberTimePickerState(
                    initialHour = ruleDataForm.rEnd.value.getHour(),
                    initialMinute = ruleDataForm.rEnd.value.getMinute(),
                    is24Hour = true,
                )
                DatePickerDialog(
                    onDismissRequest = {
                        showTimePickerEnd.value = false
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            ruleDataForm.rEnd.value = Calendar.getInstance().apply {
                                time = ruleDataForm.rEnd.value
                                set(Calendar.HOUR_OF_DAY, timePickerStateEnd.hour)
                                set(Calendar.MINUTE, timePickerStateEnd.minute)
                            }.time
                            showTimePickerEnd.value = false
                        }) {
                            Text("OK")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = {
                            showTimePickerEnd.value = false
                        }) {
                            Text("Cancel")
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = DatePickerDefaults.colors(
                        containerColor = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                    )
                ) {
                    TimePicker(
                        state = timePickerStateEnd,
                        modifier = Modifier
                            .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
                            .padding(16.dp)
                            .wrapContentSize()
                            .align(Alignment.CenterHorizontally)
                    )
                }
            }

            // Both halves use weight(1f), so each gets half the width. The 2.dp end padding here
            // and the 2.dp start padding on the other half leave a 4.dp gap between them.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {

                Text(
                    text = stringResource(id = ruleDataForm.rStart.label)
                )
                // Takes up the leftover space in this half, pushing the time chip to its right
                // edge.
                Spacer(modifier = Modifier.weight(1f))

                // Zero-padding gives a fixed HH:mm form, for example hour 7 and minute 5 show as
                // "07:05".
                Text(
                    text = "${
                        "${ruleDataForm.rStart.value.getHour()}".padStart(2, '0')
                    }:${
                        ruleDataForm.rStart.value.getMinute()
                            .toString().padStart(2, '0')
                    }",
                    modifier = Modifier
                        .background(
                            UbiAppStyle.styleSheet.melroRioRopeColor, RoundedCornerShape(8.dp)
                        )
                        .padding(5.dp)
                        .clickable {
                            // Only a tap on the chip opens the dialog. OK, Cancel and outside
                            // dismiss each clear the flag again.
                            showTimePickerBegin.value = true
                        }
                )

            }
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {

                Text(
                    text = stringResource(id = ruleDataForm.rEnd.label)
                )

                Spacer(modifier = Modifier.weight(1f))

                // Same HH:mm form as the start chip, for example 23 and 0 show as "23:00".
                Text(
                    text = "${
                        "${ruleDataForm.rEnd.value.getHour()}".padStart(2, '0')
                    }:${
                        ruleDataForm.rEnd.value.getMinute().toString().padStart(2, '0')
                    }", modifier = Modifier
                        .background(UbiAppStyle.styleSheet.melroRioRopeColor, RoundedCornerShape(8.dp))
                        .padding(5.dp)
                        .clickable {
                            showTimePickerEnd.value = true
                        }
                )
            }

        }
    }
}
