/*
 * Renders the device-deployment progress screen and runs the deployment sequence behind it.
 * UbiSetupDeviceFlow_Deploying launches start once each time it enters composition. start resets
 * the shared status, moves a screen-local phase from Pending to AppToDevice to ServerToDevice
 * while calling the deploying functions, and then hands control to the view model's nextState,
 * passing the exception when one occurs. The message and status rows read Compose states held in
 * the companion object, so every use of this screen shares them and they recompose whenever those
 * states change. The phase drives the center image, and a header timer counts elapsed time on its
 * own.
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
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_shapes.UbiShapeDeploying
import com.melrorio.android.iotconsole.services.device_protocol.UbiDeviceRequest
import com.melrorio.android.iotconsole.services.ui.ubiAddDeviceTitle
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.setup_device.UbiSetupDeviceViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

//====================================================================================================
/**
 * # 수행절차
 * 1. 전역 변수 설정
 * 2. UbiSetupDeviceFlowDeploying : 메인 화면
 * 3. DisposableEffect : 종료 시 상태 초기화
 * 4. start : 메인 함수
 * - 1-1) 앱 -> 디바이스
 * - 1-2) 디바이스 초기설정
 * - 2) 서버 -> 디바이스
 */
class UbiSetupDeviceFlowDeploying {

    // 국면 정의
    enum class GlobalPhase {
        /**
         * Initial value. start sets it first, the DisposableEffect returns to it when the screen
         * leaves composition, and while it holds CenterImage passes false for both flags.
         */
        Pending,            // 대기
        /**
         * Holds while the request is built, while the device is set up, and through the 3-second
         * wait that follows.
         */
        AppToDevice,        // 앱 -> 디바이스
        /**
         * Set for the server status check and kept until nextState is called or the screen is
         * disposed.
         */
        ServerToDevice,     // 서버 -> 디바이스
    }
    // 단계 정의
    enum class PhaseState {
        /**
         * Shown as a muted ellipsis icon. start resets the connect and request states to this
         * value.
         */
        Pending,            // 대기
        /**
         * Shown as a green checkmark icon in the connect and request rows.
         */
        Success,            // 성공
        /**
         * Shown as an accent-colored warning triangle icon in the connect and request rows.
         */
        Failure,            // 실패
    }

    /**
     * Holds the screen's shared states as companion fields, so they outlive any single composition
     * and keep their last values between visits until start resets them. procedureMessage holds
     * either a string resource id (Int) or literal text (String); a value of any other type
     * renders nothing.
     */
    companion object {
        // 텍스트 표시
        var procedureMessage = mutableStateOf<Any>("") // Int(StringId) / String 

        // 단계 상태 정의
        var phaseConnect = mutableStateOf(PhaseState.Pending)
        /**
         * Read only by UbiRequestStateRow. start sets it to Pending, and nothing else in this file
         * changes it.
         */
        var phaseRequest = mutableStateOf(PhaseState.Pending)
        /**
         * start resets it to Pending, but no composable in this file reads it. UbiFinishStateRow
         * picks its icon from procedureMessage instead.
         */
        var phaseFinish = mutableStateOf(PhaseState.Pending)

        //===========================================================================
        // 2. UbiSetupDeviceFlowDeploying : 메인 화면
        @Composable
        fun UbiSetupDeviceFlow_Deploying(innerPaddings: PaddingValues)
        {
            val context = LocalContext.current
            // The scope is tied to this composable's place in composition, so the start coroutine
            // launched in it is cancelled when the screen leaves composition.
            val coroutineScope = rememberCoroutineScope()

            // 상태 변수
            val phase = remember { mutableStateOf(GlobalPhase.Pending) }

            // 1. 시작
            LaunchedEffect(Unit) {
                // The effect is keyed on Unit, so it runs once per entry into composition and a
                // recomposition does not restart the deployment.
                coroutineScope.launch {
                    start(context, phase)
                }
            }

            // 2. 종료
            DisposableEffect(Unit) {
                onDispose {
                    // Resets only the local phase on leaving. The companion states keep their
                    // values until the next start.
                    phase.value = GlobalPhase.Pending
                }
            }

            // The scaffold's inner padding is applied before the 12 dp side margin.
            val modifier = Modifier
                .padding(innerPaddings)
                .padding(horizontal = 12.dp)
                .fillMaxSize()

            Column (
                modifier = modifier
                , verticalArrangement = Arrangement.Top
                , horizontalAlignment = Alignment.CenterHorizontally )
            {
                TopInfo()
                // Passes the MutableState itself, so CenterImage reads phase.value and recomposes
                // on each phase change.
                CenterImage(phase)

                // The message and the three rows stack in this order below the image, and each
                // reads its companion state directly.
                UbiProcedureMessage()
                UbiConnectStateRow()
                UbiRequestStateRow()
                UbiFinishStateRow()
            }
        }

        //===========================================================================
        // 4. 메인 함수
        internal suspend fun start(context: Context, phase: MutableState<GlobalPhase>)
        {
            // Clears every shared state first, because the companion values persist from a
            // previous run. Without this step the rows would briefly show the last run's success
            // or failure icons.
            phaseConnect.value = PhaseState.Pending
            phaseRequest.value = PhaseState.Pending
            phaseFinish.value = PhaseState.Pending
            procedureMessage.value = ""
            phase.value = GlobalPhase.Pending
            try
            {
                // 1-1) 앱 -> 디바이스
                run AppToDevice@ {
                    // Set before brewRequest, so the center image switches as soon as this step
                    // begins.
                    phase.value = GlobalPhase.AppToDevice

                    // 1-1-1) 요청기능 생성
                    val request : UbiDeviceRequest? = UbiSetupDeviceFlowDeployingFunctions.brewRequest()
                    // A null request skips setup, but the flow still waits 3 seconds and goes on
                    // to the server check. Failing to build a request does not by itself stop the
                    // sequence.
                    if(request != null) {
                        // 1-2) 디바이스 초기설정
                        UbiSetupDeviceFlowDeployingFunctions.setup(context, request)
                    }
                    // 3초 대기
                    delay(3000)
                }

                // Runs only after the app-to-device block finishes. An exception thrown there
                // skips this block and goes straight to the catch.
                run ServerToDevice@ {
                    // Set before the status check, so the image reflects the server step while the
                    // check runs.
                    phase.value = GlobalPhase.ServerToDevice

                    // 2) 서버에서 디바이스 상태 확인
                    UbiSetupDeviceFlowDeployingFunctions.checkDeviceStatus(context)

                    // 다음 화면으로 전환
                    UbiSetupDeviceViewModel.nextState(context)
                }
            }
            catch (e: Exception) {
                // On the JVM, coroutine cancellation throws this same class. So when disposal
                // cancels the scope, the flow ends without calling nextState. Every other
                // exception is passed to nextState together with the error.
                if(e !is CancellationException) {
                    // 다음 화면으로 전환
                    UbiSetupDeviceViewModel.nextState(context, e)
                }
            }
        }

        @Composable
        private fun UbiProcedureMessage() {
            val modifier = Modifier.padding(horizontal = 12.dp)

            Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
                // An Int must be a valid string resource id, because it is passed straight to
                // stringResource.
                if(procedureMessage.value is Int) {
                    Text(
                        text = stringResource(id = procedureMessage.value as Int)
                        , color = UbiAppStyle.styleSheet.melroRioTextColor
                        , textAlign = TextAlign.Center
                        , style = TextStyle(fontSize = 16.sp)
                    )
                }
                else if(procedureMessage.value is String) {
                    // A String is shown as it is, including the empty string that start sets,
                    // which renders an empty Text.
                    Text(
                        text = procedureMessage.value.toString()
                        , color = UbiAppStyle.styleSheet.melroRioTextColor
                        , textAlign = TextAlign.Center
                        , style = TextStyle(fontSize = 16.sp)
                    )
                }
            }
        }

        @Composable
        private fun UbiConnectStateRow() {
            val modifier = Modifier.padding(horizontal = 60.dp)

            // The weighted Spacer takes the space left after the label and pushes the status icon
            // to the end of the row, inside the 60 dp side padding.
            Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.DeviceDeploy_Connect)
                    , color = UbiAppStyle.styleSheet.melroRioTextColor
                    , style = TextStyle(fontSize = 16.sp)
                )
                Spacer(Modifier.weight(1f))

                // Each state maps to a fixed drawable and color at 16 dp. The when covers all
                // three values, so a new PhaseState value must be handled here and in
                // UbiRequestStateRow.
                when(phaseConnect.value) {
                    PhaseState.Pending -> {
                        val painter = painterResource(R.drawable.ellipsis)
                        val tint = colorResource(R.color.melroRioMutedColor)
                        Icon(
                            painter = painter
                            , contentDescription = null
                            , modifier = Modifier.size(16.dp)
                            , tint = tint)
                    }
                    PhaseState.Success -> {
                        val painter = painterResource(R.drawable.checkmark_circle_fill)
                        val tint = colorResource(R.color.melroRioGreenColor)
                        Icon(
                            painter = painter
                            , contentDescription = null
                            , modifier = Modifier.size(16.dp)
                            , tint = tint)
                    }
                    PhaseState.Failure -> {
                        val painter = painterResource(R.drawable.exclamationmark_triangle_fill)
                        val tint = colorResource(R.color.melroRioAccentColor)
                        Icon(
                            painter = painter
                            , contentDescription = null
                            , modifier = Modifier.size(16.dp)
                            , tint = tint)
                    }
                }
            }
        }

        @Composable
        private fun UbiRequestStateRow() {
            val modifier = Modifier.padding(horizontal = 60.dp)

            Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.DeviceDeploy_SendCommand)
                    , color = UbiAppStyle.styleSheet.melroRioTextColor
                    , style = TextStyle(fontSize = 16.sp)
                )
                Spacer(Modifier.weight(1f))

                // Same icon mapping as the connect row, driven by phaseRequest.
                when(phaseRequest.value) {
                    PhaseState.Pending -> {
                        val painter = painterResource(R.drawable.ellipsis)
                        val tint = colorResource(R.color.melroRioMutedColor)
                        Icon(
                            painter = painter
                            , contentDescription = null
                            , modifier = Modifier.size(16.dp)
                            , tint = tint)
                    }
                    PhaseState.Success -> {
                        val painter = painterResource(R.drawable.checkmark_circle_fill)
                        val tint = colorResource(R.color.melroRioGreenColor)
                        Icon(
                            painter = painter
                            , contentDescription = null
                            , modifier = Modifier.size(16.dp)
                            , tint = tint)
                    }
                    PhaseState.Failure -> {
                        val painter = painterResource(R.drawable.exclamationmark_triangle_fill)
                        val tint = colorResource(R.color.melroRioAccentColor)
                        Icon(
                            painter = painter
                            , contentDescription = null
                            , modifier = Modifier.size(16.dp)
                            , tint = tint)
                    }
                }
            }
        }

        @Composable
        private fun UbiFinishStateRow() {
            val modifier = Modifier.padding(horizontal = 60.dp)

            Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.DeviceDeploy_Deploy)
                    , color = UbiAppStyle.styleSheet.melroRioTextColor
                    , style = TextStyle(fontSize = 16.sp)
                )
                Spacer(Modifier.weight(1f))

                // Compares against the empty string, so an Int resource id also counts as
                // non-empty. After start clears the message no icon shows, and once any message is
                // set the muted ellipsis appears. This row never shows a success or failure icon.
                if(procedureMessage.value != "") {
                    val painter = painterResource(R.drawable.ellipsis)
                    val tint = colorResource(R.color.melroRioMutedColor)
                    Icon(
                        painter = painter
                        , contentDescription = null
                        , modifier = Modifier.size(16.dp)
                        , tint = tint
                    )
                }
            }
        }

        @Composable
        private fun UbiTimerText() {
            // Remembered per composition, so the count restarts at 0:00 each time the header
            // enters composition.
            val minutes = remember { mutableStateOf(0) }
            val seconds = remember { mutableStateOf(0) }

            // 1초마다 증가
            LaunchedEffect(Unit) {
                // The first tick comes after one second, so 0:00 stays on screen for a full
                // second.
                delay(1000)
                // Loops while either part is below its cap, so counting stops at 99:59. For
                // example, from 98:59 the next tick gives 99:00, and counting continues until
                // seconds reach 59 with minutes at 99.
                while (minutes.value < 99 || seconds.value < 59) {
                    // Each tick adds one second. At 60 seconds it wraps to 0 and carries one
                    // minute, so 2:59 becomes 3:00.
                    seconds.value++
                    if (seconds.value >= 60)
                    {
                        seconds.value = 0
                        minutes.value++
                    }
                    delay(1000)
                }
            }

            // 자리수 맞춤
            val timer = String.format("%d:%02d", minutes.value, seconds.value)
            // Minutes are unpadded and seconds always take two digits, so 3 minutes 7 seconds
            // displays as [3:07].
            val display = "[$timer]"

            // 표시
            Text(
                text = display
                , color = UbiAppStyle.styleSheet.melroRioTextColor
                , fontSize = 16.sp
                , style = TextStyle(fontWeight = FontWeight.Bold)
            )
        }

        @Composable
        private fun TopInfo() {
            val modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)

            Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(20.dp))

                Text(
                    text = stringResource(R.string.DeviceDeploy_Title)
                    , color = UbiAppStyle.styleSheet.melroRioTextColor
                    , style = TextStyle.ubiAddDeviceTitle
                )

                // The timer sits under the title and keeps ticking independently of the deployment
                // phases.
                UbiTimerText()
                Spacer(Modifier.height(20.dp))
            }
        }

        @Composable
        private fun CenterImage(phase: MutableState<GlobalPhase>) {
            val modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)

            Row(modifier = modifier, verticalAlignment = Alignment.Top) {
                // The fixed 240 dp height keeps the message and rows below at the same position
                // whatever the shape draws.
                Box(modifier = Modifier
                        .fillMaxWidth()
                        .height(240.dp)
                    , contentAlignment = Alignment.Center
                ) {
                    // 그룹 : AppToDevice, ServerToDevice
                    Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically)
                    {
                        // Each flag is true only for its matching phase, so at most one is true at
                        // a time. During Pending both are false.
                        UbiShapeDeploying(phase.value == GlobalPhase.AppToDevice, phase.value == GlobalPhase.ServerToDevice)
                    }
                }
            }

        }

    }


}
