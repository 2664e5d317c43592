/*
 * Builds the setup page where the user picks or types the APN settings for a SIM-based device and
 * then moves the setup flow on. The main composable keeps the page state in remembered
 * MutableState holders: the option list, the selected option, the key, username and password, and
 * the confirmation tick. It passes these holders down to the child composables, which read and
 * write them directly. Choosing a picker entry copies that option's values into the three text
 * states. Pressing the button runs goAhead, which stores the values in the shared setup form,
 * checks them, and either advances the view model or shows an error dialog.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.components.ubi_input.UbiCheckbox
import com.melrorio.android.iotconsole.components.ubi_input.UbiCheckboxStyle
import com.melrorio.android.iotconsole.components.ubi_input.UbiPicker
import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerOption
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextField
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.ui.ubiAddDeviceTitle
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.setup_device.UbiSetupDeviceViewModel
import com.melrorio.android.iotconsole.views.pages.setup_device.flows.shared.UbiAnimatedFillInfoHolder
import com.melrorio.android.iotconsole.views.pages.setup_device.flows.shared.UbiGuideInsertSIMCard
import kotlinx.coroutines.launch

/**
 * Has no instance state; all behaviour sits in the companion object, so callers use the class only
 * as a namespace.
 */
class UbiSetupDeviceFlowFillAPNInfo {

    /**
     * A picker entry that also carries the credentials to apply when it is chosen, so choosing an
     * entry fills in everything at once.
     */
    data class APNTypeOption(
        override val key: String,
        override val label: Any,
        override val icon: Int,
        val username: String,
        val password: String,

        ) : UbiPickerOption {
        companion object {
            /**
             * Sentinel for "enter values by hand". Its empty key, username and password mean that
             * choosing it clears all three fields. Being a data class, any option with identical
             * field values compares equal to it.
             */
            val Custom: APNTypeOption = APNTypeOption(
                key = "",
                label = R.string.FillAPNInfo_APN_Type_Custom,
                icon = 0,
                username = "",
                password = "",
            )
        }
    }

    companion object {

        /**
         * Page entry point. While the option list is empty it shows only a loading placeholder,
         * and it renders the form once the list has entries. If the list never gets entries, the
         * placeholder stays on screen.
         */
        @Composable
        fun UbiSetupDeviceFlow_FillAPNInfo(innerPaddings: PaddingValues) {
            // -------- local variable.

            // --------------------- Context
            val context = LocalContext.current
            // --------------------- local state
            // 讀取 apn option list
            val options = remember {
                // Starts empty, and that empty state is what keeps the loading placeholder up
                // until the list is filled.
                mutableStateOf(listOf<APNTypeOption>())
            }
            // 當前嘅 apn key / username / apn password、apn type、使用者有冇同意下一頁
            val apnKey = remember { mutableStateOf("") }
            val apnUsername = remember { mutableStateOf("") }
            val apnPassword = remember { mutableStateOf("") }
            // Starts on Custom, so on first display the manual text fields are visible and all
            // three values are empty strings.
            val apnType = remember { mutableStateOf(APNTypeOption.Custom) }
            val wifiUserConfirm = remember { mutableStateOf(false) }

            // -------- event handler
            // 開始時候，開始讀取 options
            LaunchedEffect(Unit) {
                // The Unit key runs this once each time the page enters composition, not on every
                // recomposition. loadApnList receives the state holder itself, so it can replace
                // the list.
                loadApnList(options, context)
            }

            // 離開時候復位使用者意向
            // Clears the confirmation so a return to this page needs a fresh tick.
            DisposableEffect(Unit, effect = WifiUserConfirmEffect(wifiUserConfirm))

            // -------- UI
            Column(
                modifier = Modifier
                    .padding(innerPaddings)
                    .padding(horizontal = 12.dp)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Switching from the placeholder to the form depends only on this emptiness check.
                // Nothing here tracks loading failures separately.
                if(options.value.isNotEmpty()) {
                    // 頂頭資訊
                    TopInfo()


                    // 動畫
                    CenterImage()

                    // APN Option
                    Box(
                        contentAlignment = Alignment.TopStart
                    ) {
                        // 再檢查多次
                        if(options.value.isNotEmpty()) {
                            // onClick casts to APNTypeOption. Every entry in options must
                            // be that type, or the cast throws.
                            UbiPicker(
                                selection = apnType.value,
                                options = options.value,
                                prefixIcon = ComposableSingletonsUbiSetupDeviceFlowFillAPNInfo.lambda_5,
                                onClick = {
                                    val option = it as APNTypeOption
                                    apnType.value = option
                                    updateByAPNOption(
                                        apnKey,
                                        apnUsername,
                                        apnPassword,
                                        option
                                    )
                                },
                            )
                        }
                    }


                    // 如果係客製化嘅 apn 配置，可以讓佢自定義 APN key
                    // 仲有 username 同 password
                    UbiAPNTypeOptionCustom(
                        apnKey = apnKey,
                        apnUsername = apnUsername,
                        apnPassword = apnPassword,
                        apnType = apnType,
                    )

                    // 放好SIM Card 提示
                    UbiGuideInsertSIMCard(modifier = Modifier.padding(top=10.dp))

                    // input check box and button
                    UbiCheckboxAndButtonColumn(
                        wifiUserConfirm = wifiUserConfirm,
                        context = context,
                        apnType = apnType,
                        apnKey = apnKey,
                        apnUsername = apnUsername,
                        apnPassword = apnPassword,
                    )
                }
                else {
                    // Also shown permanently if the loaded list comes back empty.
                    UbiLoadingPlaceHolderView()
                }
            }
        }

        /**
         * Validates and submits the current inputs. The values are written into the shared form
         * before validation, so even rejected input stays stored there. Example: a 100-character
         * username is saved, then rejected by the length check because 100 >= 100. A 99-character
         * username would pass.
         */
        internal suspend fun goAhead(
            context: Context,
            apnType: MutableState<APNTypeOption>,
            apnKey: MutableState<String>,
            apnUsername: MutableState<String>,
            apnPassword: MutableState<String>
        ) {
            // A single catch covers both the validation error thrown below and any exception
            // raised by nextState. Either one ends up in the same error dialog.
            try {
                // 暫存
                val formData = UbiSetupDeviceViewModel.currentFlowDataForm
                // Stores only the option key. Because Custom's key is empty, a hand-entered
                // configuration is saved with an empty apnType.
                formData.apnType = apnType.value.key
                formData.apnKey = apnKey.value
                formData.apnUsername = apnUsername.value
                formData.apnPassword = apnPassword.value
                // Assigns the form back after editing, so the stored form holds these values
                // whether the getter returned a shared object or a fresh one.
                UbiSetupDeviceViewModel.currentFlowDataForm = formData



                // APN key 唔能夠為空，username 同 password 要少過 100 個字
                if (apnKey.value.isEmpty() ||
                    apnUsername.value.length >= 100 ||
                    apnPassword.value.length >= 100
                ) {
                    // Thrown only to reach the catch below, which shows it to the user. nextState
                    // is never called in this branch.
                    throw UbiError.InvalidAPNParams
                } else {
                    // next state
                    UbiSetupDeviceViewModel.nextState(context)
                }
            } catch (e: Exception) {
                // The error is shown through the app-wide dialog dispatcher using the page's
                // context. The user stays on this page and can edit and retry.
                UbiApp.singleton.dialogEventDispatcher.showError(context, e)
            }
        }

        /**
         * Overwrites all three text states with the chosen option's values, discarding anything
         * the user typed before. Example: typing a custom key, switching to a preset, and then
         * back to Custom leaves all three fields empty.
         */
        internal fun updateByAPNOption(
            apnKey: MutableState<String>,
            apnUsername: MutableState<String>,
            apnPassword: MutableState<String>,
            option: APNTypeOption
        ) {
            apnKey.value = option.key
            apnUsername.value = option.username
            apnPassword.value = option.password
        }

        @Composable
        private fun UbiAPNTypeOptionCustom(
            apnKey: MutableState<String>,
            apnUsername: MutableState<String>,
            apnPassword: MutableState<String>,
            apnType: MutableState<APNTypeOption>,
        ) {
            // Uses data-class equality against Custom. The fields are hidden for presets, but the
            // states still hold the preset values, and goAhead submits those values.
            if (apnType.value == APNTypeOption.Custom) {
                // Each field writes straight into its shared state, so goAhead later reads exactly
                // what is on screen.
                UbiTextField(
                    text = apnKey.value,
                    prefixIcon = ComposableSingletonsUbiSetupDeviceFlowFillAPNInfo.lambda_1,
                    onValueChange = { apnKey.value = it },
                )

                UbiTextField(
                    text = apnUsername.value,
                    prefixIcon = ComposableSingletonsUbiSetupDeviceFlowFillAPNInfo.lambda_2,
                    onValueChange = { apnUsername.value = it },
                )

                UbiTextField(
                    text = apnPassword.value,
                    prefixIcon = ComposableSingletonsUbiSetupDeviceFlowFillAPNInfo.lambda_3,
                    onValueChange = { apnPassword.value = it },
                )
            }
        }

        /**
         * Static header with the title, an info line and a help button that shows a text
         * explanation. The 20dp spacers separate the header from the animation below it.
         */
        @Composable
        private fun TopInfo() {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(20.dp))

                Text(
                    text = stringResource(R.string.FillAPNInfo_Title),
                    style = TextStyle.ubiAddDeviceTitle,
                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                )

                Spacer(modifier = Modifier.height(20.dp))

                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.FillAPNInfo_Info),
                        color = UbiAppStyle.styleSheet.melroRioTextColor,
                        fontSize = 16.sp
                    )

                    // The help text is resolved here, at composition, and handed to the button as
                    // plain text content.
                    UbiHelpButton(
                        content = HelpButtonContent.Text(stringResource(id = R.string.FillAPNInfo_Info_Description)),
                    )

                }

                Spacer(modifier = Modifier.height(20.dp))
            }
        }

        /**
         * Left-aligned row holding the shared animated illustration for fill-in pages.
         */
        @Composable
        private fun CenterImage() {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                UbiAnimatedFillInfoHolder()
            }
        }


        /**
         * Confirmation checkbox plus the submit button. The button is enabled only while the box
         * is ticked, so goAhead cannot run without the user's confirmation.
         */
        @Composable
        private fun UbiCheckboxAndButton(
            wifiUserConfirm: MutableState<Boolean>,
            context: Context,
            apnType: MutableState<APNTypeOption>,
            apnKey: MutableState<String>,
            apnUsername: MutableState<String>,
            apnPassword: MutableState<String>
        ) {
            // The scope is tied to this composable, so a submit still in progress is cancelled if
            // the composable leaves composition.
            val coroutineScope = rememberCoroutineScope()
            // check box for user to agree to continue
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {

                // Writes the tick straight into the shared state. That same state controls the
                // button's enabled flag and is reset by the page's dispose effect.
                UbiCheckbox(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 20.dp),
                    checked = wifiUserConfirm.value,
                    label = stringResource(id = R.string.FillAPNInfo_Confirm),
                    style = UbiCheckboxStyle.Circle,
                    foregroundColor = colorResource(id = R.color.melroRioBlueColor),
                    onCheckedChange = {
                        wifiUserConfirm.value = it
                    }
                )

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // goAhead is a suspend function, so the click launches it in the remembered
                    // scope instead of calling it directly on the click callback.
                    Button(
                        onClick = {
                            coroutineScope.launch {
                                goAhead(
                                    context = context,
                                    apnType = apnType,
                                    apnKey = apnKey,
                                    apnUsername = apnUsername,
                                    apnPassword = apnPassword,
                                )
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp)
                            .height(48.dp),
                        enabled = wifiUserConfirm.value,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                            contentColor = Color.White
                        ),
                        content = ComposableSingletonsUbiSetupDeviceFlowFillAPNInfo.lambda_4
                    )
                }
            }
        }

        /**
         * Only wraps the checkbox-and-button block in a top-aligned, start-aligned column. It
         * passes every state holder through unchanged.
         */
        @Composable
        private fun UbiCheckboxAndButtonColumn(
            wifiUserConfirm: MutableState<Boolean>,
            context: Context,
            apnType: MutableState<APNTypeOption>,
            apnKey: MutableState<String>,
            apnUsername: MutableState<String>,
            apnPassword: MutableState<String>
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // Passes the arguments by position, so their order must match
                // UbiCheckboxAndButton's parameter list.
                UbiCheckboxAndButton(
                    wifiUserConfirm, context,
                    apnType, apnKey, apnUsername, apnPassword,
                )
            }
        }
    }
}
