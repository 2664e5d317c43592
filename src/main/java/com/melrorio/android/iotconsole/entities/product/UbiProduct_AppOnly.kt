/*
 * Shows a product's preview image inside a box of bounded height. Extended products load a remote
 * image once their async resource is ready; otherwise an error panel shows that resource's
 * description. Every other product is mapped by family to a bundled drawable through
 * getProductPreviewImage, with a generic default drawable when no family matches.
 */
package com.melrorio.android.iotconsole.entities.product

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.MessageType
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.components.ubi_async_image.UbiAsyncImageView

@Composable
fun UbiProduct.ProductPreviewImage() {
    // Every branch fills this box, so the image stays between 150 and 220dp tall and is inset 80dp
    // on both sides.
    val modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 150.dp, max = 220.dp)
        .padding(horizontal = 80.dp)
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // The receiver is bound to a local so the branches below can smart-cast it.
        when (val product = this@ProductPreviewImage) {
            is UbiProduct.Extended -> {
                // Only the Ready state carries image URLs; any other state shows its description
                // as an error message in place of an image.
                when (val resource = product.product.asyncResource) {
                    is ExtendedProduct.AsyncResource.Ready -> Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        // The URL is looked up in the ready resource's image map under the Product
                        // key and centred in the full box.
                        UbiAsyncImageView(
                            url = resource.productImages[ExtendedProduct.ProductImages.ImageKey.Product],
                            contentScale = ContentScale.Fit
                        )
                    }

                    else -> {
                        UbiMessagePanel(message = resource.description, type = MessageType.Error)
                    }
                }
            }

            else -> {
                // A null here means no family below matched the product.
                val resId = getProductPreviewImage(product)
                if (resId != null) {
                    val painter = painterResource(resId)
                    Image(
                        painter = painter,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                }
                else {
                    // 如果该产品没有定义预览图片，则使用通用空图片
                    val painter = painterResource(R.drawable.img_product_default)
                    Image(
                        painter = painter,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }
    }
}

/**
 * Families are tested top to bottom and the first match wins, so a product in several listed
 * families gets the image of the earliest one.
 */
private fun getProductPreviewImage(product: UbiProduct): Int? = when {
    product.isBelongsTo(listOf(UbiFamily.WS1)) -> R.drawable.img_product_ws1
    product.isBelongsTo(listOf(UbiFamily.WS1P)) -> R.drawable.img_product_ws1p
    // GS1L is only told apart inside the GS1 branch: a GS1 product that also belongs to GS1L gets
    // the L image, and any other GS1 product gets the base image.
    product.isBelongsTo(listOf(UbiFamily.GS1)) -> {
        when {
            product.isBelongsTo(listOf(UbiFamily.GS1L)) -> R.drawable.img_product_gs1_l
            else -> R.drawable.img_product_gs1
        }
    }
    product.isBelongsTo(listOf(UbiFamily.GS2)) -> R.drawable.img_product_gs2
    product.isBelongsTo(listOf(UbiFamily.LD1)) -> R.drawable.img_product_ld1
    product.isBelongsTo(listOf(UbiFamily.MS1)) -> R.drawable.img_product_ms1
    product.isBelongsTo(listOf(UbiFamily.AQS1)) -> R.drawable.img_product_aqs1
    product.isBelongsTo(listOf(UbiFamily.SP1)) -> R.drawable.img_product_sp1
    product.isBelongsTo(listOf(UbiFamily.GW1)) -> R.drawable.img_product_gw1
    product.isBelongsTo(listOf(UbiFamily.GW1_S)) -> R.drawable.img_product_gw1_s
    product.isBelongsTo(listOf(UbiFamily.NR1)) -> R.drawable.img_product_nr1
    product.isBelongsTo(listOf(UbiFamily.NR2_4G)) -> R.drawable.img_product_nr2_4g
    product.isBelongsTo(listOf(UbiFamily.NR2_5G)) -> R.drawable.img_product_nr2_5g
    product.isBelongsTo(listOf(UbiFamily.THS_NEX)) -> R.drawable.img_product_ths
    else -> null
}
