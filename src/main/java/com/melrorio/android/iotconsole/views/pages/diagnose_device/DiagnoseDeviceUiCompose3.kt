/*
 * Renders the body of the diagnose page as one vertically scrolling column inside the padding
 * given by its caller. The class carries shared state and collaborators. Its invoke composes, from
 * top to bottom: the warning and description texts, the PID and SN block, the method and command
 * inputs, a send-or-cancel button, and the response and console fields bound to resultData and
 * logData. currentTask decides which button appears. The scan-code, prompt and photo picker
 * providers are composed last, each from the current value of its State.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_photo_picker.UbiPhotoPickerModifier
import com.melrorio.android.iotconsole.components.ubi_photo_picker.UbiPhotoPickerState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProvider
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_scan.UbiScanCodeProviderModifier
import com.melrorio.android.iotconsole.components.ubi_scan.UbiScanCodeProviderState
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Values captured by the page content of the diagnose screen.
internal class DiagnoseDeviceUiCompose3(
    val textFieldColors: TextFieldColors,
    val ui: DiagnoseDeviceUi,
    val textModifier: Modifier,
    val textFieldModifier: Modifier,
    val scope: CoroutineScope,
    val requestMultiplePermissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    val context: Context,
    val diagnoseDeviceUiViewModel: DiagnoseDeviceUiViewModel,
    val scanCodeProviderState: State<UbiScanCodeProviderState>,
    val promptProviderState: State<UbiPromptProviderState>,
    val photoPickerState: State<UbiPhotoPickerState>,
    val currentTask: MutableState<Job?>,
    val resultData: State<String>,
    val logData: State<String>
)

/**
 * Because the State values are read during composition, a change to any of them recomposes this
 * body.
 */
@Composable
internal operator fun DiagnoseDeviceUiCompose3.invoke(innerPaddings: PaddingValues) {

    /**
     * Read once and shared by every plain message text; the warning text overrides it with red.
     */
    val uiTextColor = UbiAppStyle.styleSheet.melroRioTextColor

    /**
     * Padding comes first so the filled, scrollable area sits inside the insets. verticalScroll
     * lets the long form exceed the screen height. rememberScrollState keeps the offset across
     * recompositions.
     */
    Column(
        modifier = Modifier
            .padding(innerPaddings)
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {


        Text(
            modifier = Modifier
                .padding(start = 20.dp, top = 10.dp),
            text = stringResource(R.string.Diagnose_Message_Warning),
            color = Color.Red,
            fontSize = 14.sp,
        )

        Text(
            modifier = Modifier
                .padding(start = 20.dp, end = 20.dp, bottom = 15.dp),
            text = stringResource(R.string.Diagnose_Message),
            color = uiTextColor,
            fontSize = 14.sp,
        )


        Divider(
            modifier = Modifier
                .padding(horizontal = 12.dp)
        )






        // Receives the same launcher, context, view model and provider states that the scan-code
        // click uses, so a scan started from this block shares them with the providers at the end
        // of the column.
        composeUBiPIDAndSN(
            ui,
            scope,
            requestMultiplePermissionsLauncher,
            context,
            diagnoseDeviceUiViewModel,
            scanCodeProviderState, promptProviderState, photoPickerState, textFieldColors
        )


        ui.UbiMethod()

        Text(
            modifier = textModifier,
            text = stringResource(R.string.Diagnose_Message_Command_Description),
            color = uiTextColor,
            fontSize = 14.sp,
        )



        ui.UbiCMD(textFieldColors = textFieldColors)




        // currentTask.value is read here, so this branch is chosen again whenever the field
        // switches between null and a Job.
        if (currentTask.value != null) {

            // While a Job is present, the button stops the command; it sets a red background with
            // white content explicitly.
            ui.UbiButton(
                modifier = Modifier
                    .padding(start = 10.dp, end = 10.dp)
                    .fillMaxHeight(),
                onClick = DiagnoseDeviceUiStopCommand(scope, diagnoseDeviceUiViewModel),
                colors = ButtonDefaults.buttonColors(backgroundColor = Color.Red, contentColor = Color.White),
                text = stringResource(R.string.Cancel),
                textColor = Color.White,
                enabled = true
            )

        } else {

            // With no current task, the button sends a command; unlike the stop handler, this one
            // also receives the context. No colors are passed here.
            ui.UbiButton(
                modifier = Modifier
                    .padding(start = 10.dp, end = 10.dp)
                    .fillMaxHeight(),
                onClick = DiagnoseDeviceUiSendCommand(scope, diagnoseDeviceUiViewModel, context),
                text = stringResource(R.string.Diagnose_Message_Send),
                textColor = Color.White,
                enabled = true
            )

        }






        Text(
            modifier = textModifier,
            text = stringResource(R.string.Diagnose_Message_Response),
            color = uiTextColor,
            fontSize = 14.sp,
        )

        // onValueChange discards input. Although readOnly is false, the field always shows
        // resultData's value, and typed text does not persist.
        TextField(
            value = resultData.value,
            onValueChange = { },
            modifier = textFieldModifier,
            readOnly = false,
            placeholder = {
                Text(text = "", color = Color.Gray)
            },
            colors = textFieldColors
        )





        Text(
            modifier = textModifier,
            text = stringResource(R.string.Diagnose_Message_Console),
            color = uiTextColor,
            fontSize = 14.sp,
        )


        // The console field follows the same pattern: it mirrors logData, and edits are ignored.
        TextField(
            value = logData.value,
            onValueChange = { },
            modifier = textFieldModifier,
            readOnly = false,
            placeholder = {
                Text(text = "", color = Color.Gray)
            },
            colors = textFieldColors
        )




        // The three providers sit inside the column after the fields. Each is given its State's
        // current value, so replacing that value recomposes the provider.
        UbiScanCodeProviderModifier(scanCodeProviderState.value)

        UbiPromptProvider(promptProviderState.value)

        UbiPhotoPickerModifier(photoPickerState.value)





    }


}
