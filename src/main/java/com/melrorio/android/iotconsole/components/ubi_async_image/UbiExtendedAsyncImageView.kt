/*
 * Loads an image by URL and shows it in Compose as a bitmap, a spinner, or a question-mark icon.
 * The composable gets a state flow for the URL from UbiImageLoader and collects it as Compose
 * state. It then starts the load on the IO dispatcher, and each new result recomposes the view
 * into the matching branch.
 */
package com.melrorio.android.iotconsole.components.ubi_async_image

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The modifier is used by whichever branch is shown; contentScale and colorFilter only affect the
 * bitmap branch.
 */
@Composable
fun UbiExtendedAsyncImageView(
    modifier : Modifier = Modifier,
    url: String?,
    contentScale: ContentScale = ContentScale.FillBounds,
    colorFilter: ColorFilter? = null
) {

    // Loads run in this scope, which is tied to the composition, so a change of url does not
    // cancel an earlier load. Loads are cancelled only when the view leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Keyed on url, so the flow is looked up again only when url changes; a null url is passed on
    // as an empty string.
    val imageLoadingResultStateFlow = remember(url) {
        UbiImageLoader.getImageStateFlow(url ?: "")
    }
    // Each value the flow emits recomposes the view with the latest result.
    val imageLoadingResult = imageLoadingResultStateFlow.collectAsState()

    // Runs after composition and again on each url change, so the flow's current value is drawn
    // before the load starts.
    LaunchedEffect(url) {
        coroutineScope.launch(Dispatchers.IO) {
            UbiImageLoader.loadByUrl(url ?: "")
        }
    }

    // Any result other than RasterImage or Pending falls to the question-mark icon.
    when (val result = imageLoadingResult.value) {
        is ImageResult.RasterImage -> {
            Image(
                modifier = modifier.fillMaxSize(),
                bitmap = result.bitmap.asImageBitmap(),
                contentDescription = null,
                contentScale = contentScale,
                colorFilter = colorFilter
            )
        }
        is ImageResult.Pending -> {
            // 如果图像还在加载中，则显示一个圆环进度条
            CircularProgressIndicator(
                modifier = modifier
                    .fillMaxSize()
                    .padding(8.dp)
            )
        }
        else -> {
            // 如果图片加载失败，则显示一个问号图像
            Column(
                modifier = modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 显示一个问号图像
                androidx.compose.material.Icon(
                    modifier = Modifier.size(25.dp),
                    painter = painterResource(id = R.drawable.questionmark),
                    contentDescription = null,
                    tint = colorResource(id = R.color.melroRioBlueColor)
                )
            }
        }
    }
}
