/*
 * Draws a full-screen scanning screen in three layers: the current scan view fills the box, a
 * round white back button sits in the top-left corner, and a centered row of three control buttons
 * sits along the bottom. The class keeps no state of its own. It reads the torch flag and the scan
 * view from MutableStates the caller owns. Its callbacks and coroutine scope are handed on to
 * click handlers, and the scan view's string result is forwarded to onClose.
 */
package com.melrorio.android.iotconsole.components.ubi_scan

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_scan.impl.UbiScanView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UbiScanCodeViewVisibleContent(
    private val isTorchOff: MutableState<Boolean>,
    private val onClose: (String?) -> Unit,
    private val ubiScanViewState: MutableState<UbiScanView>,
    private val animateScope: CoroutineScope,
    private val onClickAlbum: () -> Unit,
    private val onClickInputManually: () -> Unit,
) {
    /**
     * Reading ubiScanViewState.value and isTorchOff.value here subscribes this composable to both
     * states, so setting either one recomposes the scan view with the new instance or flag.
     */
    @Composable
    operator fun invoke(visibleScope: AnimatedVisibilityScope) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // Later Box children draw over earlier ones, so this first child is the bottom
                // layer. The forwarding lambda is remembered with onClose as its key, so it stays
                // the same across recompositions and is rebuilt only when onClose changes.
                ubiScanViewState.value.Compose(
                    modifier = Modifier.fillMaxSize(),
                    isTorchOff.value,
                    1500L,
                    // Scan results are handed back through onClose
                    remember<suspend (String) -> Unit>(onClose) { { result -> onClose(result) } }
                )
                // Modifier order matters here: padding before size offsets the 40dp circle 10dp
                // from the top and start. Clip before background makes the white fill round, and
                // clickable after clip keeps the touch area inside the circle.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 10.dp)
                        .padding(top = 10.dp)
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Color.White)
                        .clickable(onClick = remember(onClose) { CloseWithoutResult(onClose) }),
                    contentAlignment = Alignment.TopStart
                ) {
                    // With size(25.dp) applied before the 12dp paddings, the painter gets a 13dp
                    // square inside the 25dp box.
                    Icon(
                        painter = painterResource(id = R.drawable.chevron_left),
                        contentDescription = null,
                        modifier = Modifier
                            .size(25.dp)
                            .padding(start = 12.dp)
                            .padding(top = 12.dp),
                        tint = Color.Black
                    )
                }
                // No spacing is given, so the buttons sit side by side, centered, in the order
                // they are called.
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 40.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // Unlike the back button's remembered handler, these handler objects are
                    // created anew on every recomposition.
                    BuildControlButton(
                        icon = ComposableSingletonsUbiScanCodeViewKt.`lambda-1`,
                        label = ComposableSingletonsUbiScanCodeViewKt.`lambda-2`,
                        onClick = TorchToggle(animateScope, isTorchOff)
                    )
                    BuildControlButton(
                        icon = ComposableSingletonsUbiScanCodeViewKt.`lambda-3`,
                        label = ComposableSingletonsUbiScanCodeViewKt.`lambda-4`,
                        onClick = AlbumAction(animateScope, onClickAlbum)
                    )
                    BuildControlButton(
                        icon = ComposableSingletonsUbiScanCodeViewKt.`lambda-5`,
                        label = ComposableSingletonsUbiScanCodeViewKt.`lambda-6`,
                        onClick = ManualInputAction(animateScope, onClickInputManually)
                    )
                }
            }
        }
    }
}
