/*
 * Renders an app widget's error state with Glance: a full-size clickable column holding a fixed 48
 * dp top strip and a padded body panel that shows the error text. Tapping anywhere in the column
 * runs OnClickWidgetOpenAppAction with no parameters. When the exception is a UbiError, its
 * message is resolved through the widget's Context.
 */
package com.melrorio.android.iotconsole.widgets.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.Text
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppWidgetStyle

@Composable
fun UbiAppWidgetUiError(error: Exception, modifier: GlanceModifier = GlanceModifier) {
    val context = LocalContext.current
    Box(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = modifier
                .fillMaxSize()
                .clickable(
                    actionRunCallback<OnClickWidgetOpenAppAction>(
                        parameters = actionParametersOf()
                    )
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Empty box used only to draw the top background image, stretched to fill its 48 dp
            // height.
            Box(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(
                        imageProvider = ImageProvider(R.drawable.melrorio_widget_background_top),
                        contentScale = ContentScale.FillBounds
                    )
            ){}
            // defaultWeight lets this panel take the height the top strip leaves, so the bottom
            // image fills the rest of the widget inside 32 dp of padding.
            Column(
                modifier = GlanceModifier
                    .padding(32.dp)
                    .fillMaxWidth()
                    .defaultWeight()
                    .background(
                        imageProvider = ImageProvider(R.drawable.melrorio_widget_background_bottom),
                        contentScale = ContentScale.FillBounds
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The elvis operator belongs to the else branch: a UbiError always supplies its
                // own Context-resolved text, while any other exception with a null message shows
                // "Error_1001".
                Text(
                    text = if (error is UbiError) error.message(context) else error.message
                        ?: "Error_1001",
                    style = UbiAppWidgetStyle.body1,
                )
            }
        }
    }
}
