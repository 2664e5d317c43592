/*
 * Shows the image at a URL by getting a per-URL StateFlow of ImageResult from UbiImageLoader,
 * starting a load on the IO dispatcher, and drawing whatever result the flow currently holds. A
 * raster bitmap is drawn clipped to a circle, an animated file goes to UbiAnimatedImage, a vector
 * result shows an error panel, an error shows the logo above its message, and a pending state
 * shows a spinner. The view only reads the flow, so a result appears only when the loader
 * publishes it into that same flow.
 */
package com.melrorio.android.iotconsole.components.ubi_async_image

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.MessageType
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.components.ubi_animated_image.Resource
import com.melrorio.android.iotconsole.components.ubi_animated_image.UbiAnimatedImage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@Composable
fun UbiAsyncImageView(
    modifier: Modifier = Modifier,
    url: String?,
    contentScale: ContentScale = ContentScale.FillBounds,
    colorFilter: ColorFilter? = null,
) {

    val coroutineScope = rememberCoroutineScope()

    // Keyed on url, so a new flow is fetched only when url changes. A null url becomes the empty
    // string here and on the load below, so both calls use the same key.
    val stateFlow: StateFlow<ImageResult> = remember(url) {
        UbiImageLoader.getImageStateFlow(url ?: "")
    }

    // A state that no branch below matches falls to the else branch and draws nothing.
    val state: ImageResult? =stateFlow.collectAsState().value

    // Reruns only when url changes. The load runs in the composition's scope, not the effect's, so
    // changing url does not cancel an earlier load.
    LaunchedEffect(url) {
        coroutineScope.launch(Dispatchers.IO) {
            UbiImageLoader.loadByUrl(url?: "")
        }
    }

    when (state) {
        is ImageResult.RasterImage -> {
            // Only this branch clips the caller's modifier to a circle.
            Image(
                bitmap = state.bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = modifier.clip(CircleShape),
                contentScale = contentScale,
                colorFilter = colorFilter
            )
        }
        is ImageResult.AnimatedImage -> {
            UbiAnimatedImage(Resource.Data(modifier, state.file))
        }
        is ImageResult.VectorImage -> {
            UbiMessagePanel(
                message = "Vector graphics not supported.",
                type = MessageType.Error,
            )
        }
        is ImageResult.Error -> {
            // The caller's modifier sizes the whole column, and each child fills its width.
            Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Image(
                    painter = painterResource(R.drawable.logo_no_bg),
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = contentScale,
                    colorFilter = colorFilter
                )
                Text(
                    text = state.message,
                    modifier = Modifier.fillMaxWidth(),
                    style = TextStyle(fontSize = 16.sp),
                    textAlign = TextAlign.Center
                )
            }
        }
        ImageResult.Pending -> {
            // The spinner fills the given bounds, inset by 8dp.
            CircularProgressIndicator(modifier = modifier
                .fillMaxSize()
                .padding(8.dp))
        }
        else -> {}
    }
}
