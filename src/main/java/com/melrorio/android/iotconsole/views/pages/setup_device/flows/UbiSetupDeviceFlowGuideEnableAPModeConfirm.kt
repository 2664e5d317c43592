/*
 * Renders the setup step that asks the user to confirm the device's access-point mode, and checks
 * whether the phone is joined to the device's network. The entry composable loads the expected
 * device SSID and the phone's current SSID from UbiSetupDeviceViewModel into remembered states. It
 * passes those states to UbiCheckSSID, which warns on a mismatch and offers a refresh link, and to
 * UbiGoAhead. Both share the userConfirm flag: the checkbox sets it, and each Go Ahead button is
 * enabled only while it is true. Pressing a button calls goAhead, which shows a loading dialog,
 * advances the view model with nextState and reports any exception through the app's dialog
 * dispatcher.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_input.UbiCheckbox
import com.melrorio.android.iotconsole.components.ubi_input.UbiCheckboxStyle
import com.melrorio.android.iotconsole.services.ui.ubiAddDeviceTitle
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.setup_device.UbiSetupDeviceViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; its companion object only groups the screen's composables and the
 * suspend helpers they launch.
 */
class UbiSetupDeviceFlowGuideEnableAPModeConfirm {
    companion object {
        /**
         * Entry point of the step, with innerPaddings applied to the outer column. The three
         * states are created and owned here, so the child composables read and write the same
         * instances.
         */
        @Composable
        fun UbiSetupDeviceFlow_GuideEnableAPModeConfirm(innerPaddings: PaddingValues) {
            val context = LocalContext.current
            val ssid = remember { mutableStateOf("") }
            val currentNetworkSSID = remember { mutableStateOf("") }
            val userConfirm = remember { mutableStateOf(false) }
            // Keyed on Unit, the effect runs once each time the screen enters composition: it
            // copies the expected SSID, reads the phone's current SSID and unticks the
            // confirmation. Until it runs both SSIDs are empty, so they compare equal and the
            // mismatch warning stays hidden.
            LaunchedEffect(Unit) {
                ssid.value = UbiSetupDeviceViewModel.expectedDeviceSSID
                currentNetworkSSID.value = UbiSetupDeviceViewModel.readNetworkSSID(context)
                userConfirm.value = false
            }
            // Clears the same three states when the screen leaves composition, mirroring the reset
            // done on entry.
            DisposableEffect(Unit) {
                onDispose {
                    ssid.value = ""
                    currentNetworkSSID.value = ""
                    userConfirm.value = false
                }
            }

            Column(
                modifier = Modifier
                    .padding(innerPaddings)
                    .padding(horizontal = 12.dp)
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(modifier = Modifier.height(20.dp))
                    Text(
                        text = stringResource(id = R.string.GuideEnableAPMode_Confirm_Title),
                        color = UbiAppStyle.styleSheet.melroRioTextColor,
                        style = TextStyle.ubiAddDeviceTitle
                    )
                    Spacer(modifier = Modifier.height(20.dp))

                    // The message resource carries a literal %1$s marker and is split on it
                    // instead of being formatted, so the SSID can get its own colour. For "Look
                    // for %1$s in the list", the parts are ["Look for ", " in the list"] and the
                    // SSID is drawn blue between them. The resource needs exactly one marker,
                    // since both parts are indexed.
                    val sMessages = stringResource(id = R.string.GuideEnableAPMode_Confirm_Message).split("%1\$s")
                    val strMessage = buildAnnotatedString {
                        append(sMessages[0])
                        withStyle(style = SpanStyle(color = colorResource(id = R.color.melroRioBlueColor))) {
                            append(ssid.value)
                        }
                        append(sMessages[1])
                    }
                    Text(
                        modifier = Modifier.padding(horizontal = 12.dp),
                        text = strMessage,
                        color = UbiAppStyle.styleSheet.melroRioTextColor,
                        fontSize = 16.sp,
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                }

                Image(
                    painter = painterResource(id = R.drawable.img_switch_ap),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 110.dp),
                    contentScale = ContentScale.Fit
                )
                UbiCheckSSID(ssid, currentNetworkSSID, context, userConfirm)
                UbiGoAhead(userConfirm, context)
            }
        }

        /**
         * Shows the mismatch warning when the phone's SSID differs from the expected one, then the
         * first Go Ahead button and the confirmation checkbox. Its coroutine scope is tied to this
         * composable, so a refresh or goAhead launched here is cancelled if it leaves composition.
         */
        @Composable
        private fun UbiCheckSSID(ssid: MutableState<String>, currentNetworkSSID: MutableState<String>, context: Context, userConfirm: MutableState<Boolean>) {
            val coroutineScope = rememberCoroutineScope()
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Compared as plain strings, so any difference in case or spacing counts as a
                // mismatch.
                if (ssid.value != currentNetworkSSID.value) {
                    Row (
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ){
                        Icon(
                            painter = painterResource(id = R.drawable.exclamationmark_circle),
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = colorResource(id = R.color.melroRioMutedColor)
                        )
                        // The tip is split on %1$s like the message above; its second part holds
                        // the remaining text, which may contain one [bracketed] link label. For
                        // "You are on %1$s. Tap [Refresh] to check again", sMessages[1] is ". Tap
                        // [Refresh] to check again", list becomes [". Tap ", " to check again"]
                        // and item's group 1 is "Refresh".
                        val sMessages = stringResource(id = R.string.GuideEnableAPMode_Confirm_SSID_Unmatched_Tips).split("%1\$s")
                        val list = extractOutsideBrackets(sMessages[1])
                        val item = Regex("\\[([^]]+)]").find(sMessages[1])
                        val strMessage  = buildAnnotatedString {
                            withStyle(style = SpanStyle(color = UbiAppStyle.styleSheet.melroRioTextColor),) {
                                append(sMessages[0])
                            }
                            withStyle(style = SpanStyle(color = colorResource(id = R.color.melroRioBlueColor)),) {
                                append(currentNetworkSSID.value)
                            }
                            withStyle(style = SpanStyle(color = UbiAppStyle.styleSheet.melroRioTextColor)) {
                                append(list[0])
                            }
                            // The bracketed part of the tip is the clickable "Refresh" link
                            item?.groups?.get(1)?.value?.let { pushStringAnnotation("Refresh", "Refresh") }
                            withStyle(style = SpanStyle(color = colorResource(id = R.color.melroRioBlueColor),)) {
                                // With no bracketed segment nothing is appended here, and list
                                // holds the whole remainder in list[0].
                                append(item?.groups?.get(1)?.value.orEmpty())
                            }
                            if (list.size > 1) {
                                withStyle(style = SpanStyle(color = UbiAppStyle.styleSheet.melroRioTextColor)) {
                                    append(list[1])
                                }
                            }
                            // The pop runs under the same condition as the push, so they stay
                            // paired. Because it comes after list[1], the trailing text also lies
                            // inside the tagged range.
                            if (item?.groups?.get(1)?.value != null) {
                                pop()
                            }
                        }
                        // onClick receives the character offset of the tap; only offsets inside
                        // the Refresh annotation start a reload of the current SSID, and other
                        // taps do nothing.
                        ClickableText(
                            text = strMessage,
                            modifier = Modifier.padding(start = 8.dp),
                            onClick = {
                                strMessage.getStringAnnotations("Refresh", it, it)
                                    .firstOrNull()
                                    ?.let {
                                        coroutineScope.launch {
                                            reloadCurrentNetworkSSID(context, currentNetworkSSID)
                                        }
                                    }
                            }
                        )
                    }
                }
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Like the final button, this one is enabled only while the checkbox below is
                    // ticked.
                    Button(
                        onClick = { coroutineScope.launch {
                            goAhead(context)
                        }},
                        modifier = Modifier.padding(12.dp),
                        enabled = userConfirm.value,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(backgroundColor = colorResource(id = R.color.melroRioBlueColor), contentColor = Color.White)
                    ) {
                        CommonPrimaryStyle2 {
                            Text(text = "Go Ahead")
                        }
                    }

                    // Ticking writes userConfirm, which both Go Ahead buttons read for their
                    // enabled flag, so a tick here also enables the button in UbiGoAhead.
                    UbiCheckbox(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 20.dp),
                        checked = userConfirm.value,
                        label = stringResource(id = R.string.GuideEnableAPMode_Confirm_Confirm),
                        style = UbiCheckboxStyle.Circle,
                        foregroundColor = colorResource(id = R.color.melroRioBlueColor),
                        onCheckedChange = {
                            userConfirm.value = it
                        })
                }
            }
        }

        // Splits the text into the parts before and after the first [bracketed] segment
        private fun extractOutsideBrackets(text: String): List<String> {
            // The lazy (.*?) stops at the first '[' and the class [^\]]* stops at the first ']',
            // so the text is cut around the first bracketed segment. For "a [b] c [d]" the result
            // is ["a ", " c [d]"]. Text with an embedded line break does not match, since '.'
            // excludes newlines, and comes back whole.
            val regex = "^(.*?)\\[[^\\]]*](.*)\$".toRegex()
            val matchResult = regex.find(text)
            return if (matchResult != null) {
                val (before, after) = matchResult.destructured
                listOf(before, after)
            } else {
                // No bracketed segment gives a one-element list, which is why the caller checks
                // list.size before reading list[1].
                listOf(text)
            }
        }

        /**
         * Draws the full-width, 48dp-high Go Ahead button at the bottom of the step. It runs the
         * same goAhead as the button in UbiCheckSSID under the same enabled rule.
         */
        @Composable
        private fun UbiGoAhead(userConfirm: MutableState<Boolean>, context: Context) {
            val coroutineScope = rememberCoroutineScope()
            Row (
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Button(
                    onClick = { coroutineScope.launch {
                        goAhead(context)
                    }},
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp)
                        .height(48.dp),
                    enabled = userConfirm.value,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(backgroundColor = colorResource(id = R.color.melroRioBlueColor), contentColor = Color.White)
                ) {
                    CommonPrimaryStyle2 {
                        Text(text = "Go Ahead")
                    }
                }
            }
        }

        /**
         * Keeps the loading dialog up for at least the one-second delay, then asks the view model
         * to move to the next setup state. Loading is hidden on both paths; if delay or nextState
         * throws, the exception goes to showError after the dialog is dismissed.
         */
        internal suspend fun goAhead(context: Context) {
            try {
                UbiApp.singleton.dialogEventDispatcher.showLoading()
                delay(1000)
                UbiSetupDeviceViewModel.nextState(context)
                UbiApp.singleton.dialogEventDispatcher.hideLoading()
            } catch (e: Exception) {
                UbiApp.singleton.dialogEventDispatcher.hideLoading()
                UbiApp.singleton.dialogEventDispatcher.showError(context, e)
            }
        }
        /**
         * Re-reads the phone's SSID after a half-second delay while loading is shown. Writing the
         * state recomposes UbiCheckSSID, so the warning disappears once the new SSID equals the
         * expected one. On an exception the old value is kept and an error is shown.
         */
        internal suspend fun reloadCurrentNetworkSSID(context: Context, currentNetworkSSID: MutableState<String>) {
            try {
                UbiApp.singleton.dialogEventDispatcher.showLoading()
                delay(500)
                currentNetworkSSID.value = UbiSetupDeviceViewModel.readNetworkSSID(context)
                UbiApp.singleton.dialogEventDispatcher.hideLoading()
            } catch (e: Exception) {
                UbiApp.singleton.dialogEventDispatcher.hideLoading()
                UbiApp.singleton.dialogEventDispatcher.showError(context, e)
            }
        }
    }
}

/**
 * Label style of the primary buttons of the setup steps: white 16sp text.
 */
@Composable
private fun CommonPrimaryStyle2(content: @Composable () -> Unit) {
    // Every Text inside content inherits this style unless it sets its own colour or size.
    ProvideTextStyle(TextStyle(color = Color.White, fontSize = 16.sp), content)
}
