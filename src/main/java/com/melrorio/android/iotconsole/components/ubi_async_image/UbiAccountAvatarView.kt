/*
 * Draws an account's avatar as a circular image: it builds the avatar URL from the account and
 * hands it to UbiAsyncImageView inside a round, bordered box that fills its parent.
 */
package com.melrorio.android.iotconsole.components.ubi_async_image

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.getAvatarURLString
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

@Composable
fun UbiAccountAvatarView(size: Int = 72, account: UbiAccount) {
    val context = LocalContext.current

    // The size parameter only sets the requested image size, doubled here, so the default 72 asks
    // for 144; the view's own size comes from its parent.
    val imageURL = account.getAvatarURLString(context, size * 2)

    val borderColor = UbiAppStyle.styleSheet.accountAvatarBorderColor

    Column {
        // The border comes before the clip, so the 1 dp ring follows the circle and the image
        // inside is cut to it.
        Box(
            modifier = Modifier
                .border(BorderStroke(1.dp, borderColor), shape = CircleShape)
                .clip(CircleShape).fillMaxSize() // clip to the circle shape
        ) {
            UbiAsyncImageView(
                modifier = Modifier.fillMaxSize(), url = imageURL
            )
        }
    }
}
