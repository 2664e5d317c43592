/*
 * Draws an image for a Resource. A Local entry with a nonzero id loads through Coil at its
 * original size, using an ImageDecoder-based decoder so animated files can play, and fills the
 * width. A zero id shows the placeholder drawable instead. A Data entry loads through
 * SubcomposeAsyncImage with a GIF decoder, fitted inside the caller's modifier. Any other Resource
 * kind draws nothing.
 */
package com.melrorio.android.iotconsole.components.ubi_animated_image

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import coil.ImageLoader
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import coil.compose.rememberAsyncImagePainter
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.request.ImageRequest
import coil.size.Size
import com.melrorio.android.iotconsole.R

@Composable
fun UbiAnimatedImage(resource: Resource) {

    val context = LocalContext.current

    when (resource) {
        is Resource.Local -> {
            val resId = resource.name
            // A zero id counts as no image, so Coil is never asked to load it and the placeholder
            // appears.
            if (resId != 0) {
                val imageLoader =
                    ImageLoader.Builder(context)
                        .components {
                            // This is the only decoder added to the loader, so decoding on the
                            // Local path goes through the platform ImageDecoder.
                            add(ImageDecoderDecoder.Factory())
                        }
                        .build()
                Image(
                    painter =
                        rememberAsyncImagePainter(
                            ImageRequest.Builder(context)
                                .data(resId)
                                .size(Size.ORIGINAL) // Set the target size to load the image at.
                                .build(),
                            imageLoader = imageLoader
                        ),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                )
            } else {
                Image(
                    painter = painterResource(id = R.drawable.placeholder),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                )
            }
        }

        is Resource.Data -> {
            // Sizing here comes from the caller's modifier, not from fillMaxWidth as on the Local
            // path.
            SubcomposeAsyncImage(
                model = ImageRequest.Builder(context)
                    .data(resource.data)
                    .decoderFactory(GifDecoder.Factory())
                    .build(),
                contentDescription = null,
                modifier = resource.modifier,
                contentScale = ContentScale.Fit
            ) {
                // Every loader state uses this one content slot, because no separate loading or
                // error content is given.
                SubcomposeAsyncImageContent()
            }
        }

        else -> {
            // do nothing
        }
    }
}
