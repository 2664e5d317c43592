/*
 * Shows a circular status badge for one channel. Each new channel passed in is pushed into a
 * shared flow that holds one value. A second effect debounces that flow by 300 ms and reloads the
 * channel by its id on the IO dispatcher, then stores the result in local state. Until the first
 * load completes a spinner is drawn. After that, two concentric circles tinted with the computed
 * state's prominent colour frame the product icon and the state label.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedState
import com.melrorio.android.iotconsole.entities.channel.v2.get
import com.melrorio.android.iotconsole.entities.channel.v2.qrcode
import com.melrorio.android.iotconsole.entities.product.productIcon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.withContext

@Composable
fun GlanceView_ChannelStatusView(channel: UbiChannel) {
    val context = LocalContext.current

    // Holds the reloaded channel, not the parameter. Null means no load has finished yet, which
    // selects the spinner branch.
    val cChannel = remember { mutableStateOf<UbiChannel?>(null) }
    // A replay of 1 keeps the latest channel, so a value emitted before the collector subscribes
    // is still delivered to it.
    val flow = remember {
        MutableSharedFlow<UbiChannel>(1)
    }

    // Runs again whenever the channel argument differs from the previous key, feeding the
    // debounced loader.
    LaunchedEffect(key1 = channel) {
        flow.emit(channel)
    }

    // Keyed on the remembered flow, whose instance never changes, so the collector starts once and
    // runs while this composable stays in composition.
    LaunchedEffect(key1 = flow) {
        withContext(Dispatchers.IO) {
            // Debounce drops any value followed by another within 300 ms. For example, channels
            // arriving at 0 ms and 200 ms cause a single load, for the second, at about 500 ms.
            // Only channelId is used, so the badge shows what UbiChannel.get returns rather than
            // the passed object's fields.
            flow.debounce(300L).collect {
                cChannel.value = UbiChannel.get(context, it.channelId)
            }
        }
    }

    // The outer circle fills this 200 dp box at 10% alpha. The inner one is padded 20 dp, giving a
    // 160 dp circle at 60% alpha in the same colour.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier.size(200.dp)
    ) {
        // Read once into a local so the null check smart-casts it for the whole else branch.
        val vChannel = cChannel.value

        if (vChannel == null) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center)
            )
        } else {
            // Outer background
            Box(
                modifier = Modifier
                    .size(200.dp)
                    .background(
                        color = colorResource(vChannel.computedState.prominentColor)
                            .copy(alpha = 0.1f),
                        shape = CircleShape,
                    )
            )

            // Inner background
            Box(
                modifier = Modifier
                    .size(200.dp)
                    .padding(20.dp)
                    .background(
                        color = colorResource(vChannel.computedState.prominentColor)
                            .copy(alpha = 0.6f),
                        shape = CircleShape,
                    )
            )
            // Content
            Column(
                modifier = Modifier.padding(32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Adds 28 dp each side around the 80 dp icon, inside the column's 32 dp inset.
                Box(
                    modifier = Modifier.padding(horizontal = 28.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Product Icon
                    Icon(
                        painter = painterResource(id = vChannel.qrcode.productId(context).productIcon),
                        contentDescription = null,
                        modifier = Modifier.size(80.dp),
                        tint = Color.White,
                    )
                }
                // The label is capped at two centred lines and cut with an ellipsis when longer.
                Text(
                    text = stringResource(vChannel.computedState.label),
                    style = TextStyle(
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                    modifier = Modifier.padding(top = 5.dp),
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}
