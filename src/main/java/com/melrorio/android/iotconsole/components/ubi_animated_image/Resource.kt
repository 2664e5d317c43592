package com.melrorio.android.iotconsole.components.ubi_animated_image

import androidx.compose.ui.Modifier
import java.io.File

/**
 * What UbiAnimatedImage draws: a drawable resource id, or a downloaded image file shown with the
 * given modifier.
 */
sealed class Resource {
    data class Local(val name: Int) : Resource()
    data class Data(val modifier: Modifier, val data: File) : Resource()
}
