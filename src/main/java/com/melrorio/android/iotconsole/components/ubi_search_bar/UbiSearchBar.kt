/*
 * Draws a single-line search field inside a rounded, bordered row, between a magnifying-glass icon
 * and a clear icon. The caller fully controls the text. The field shows searchText and reports
 * each edit through onSearchTextChanged. The clear icon reports an empty string through the same
 * callback. The placeholder may be a string resource id or a plain string.
 */
package com.melrorio.android.iotconsole.components.ubi_search_bar

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

@Composable
fun UbiSearchBar(searchText: String, placeholder:Any = R.string.Search, onSearchTextChanged: (String) -> Unit) {
    // The background and all indicator lines are transparent, so the row's border is the field's
    // only outline.
    val textFieldColors = TextFieldDefaults.textFieldColors(
        textColor = UbiAppStyle.styleSheet.melroRioTextColor,
        backgroundColor = Color.Transparent,
        cursorColor = colorResource(R.color.melroRioBlueColor),
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        disabledIndicatorColor = Color.Transparent
    )
    // Padding is applied before the border, so the 0.6 dp outline, at half the border colour's
    // alpha, sits 8 dp inside each side of the full width.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .border(BorderStroke(0.6.dp, colorResource(R.color.melroRioBorderColor).copy(alpha = 0.5f)), RoundedCornerShape(8.dp))
        , horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // A null contentDescription marks this icon as decorative for accessibility services.
        androidx.compose.material.Icon(
            painter = painterResource(R.drawable.magnifyingglass),
            contentDescription = null,
            modifier = Modifier.padding(start = 12.dp),
            tint = colorResource(R.color.melroRioMutedColor)
        )
        // weight(1f) gives the field all of the row's width that the two icons leave.
        TextField(
            searchText,
            onSearchTextChanged,
            modifier = Modifier.weight(1f),
            placeholder = {
                Text(
                    text =  if (placeholder is Int) {
                        // An Int is read as a string resource id, as with the default
                        // R.string.Search.
                        stringResource(id = placeholder)
                    } else {
                        // Any non-Int value is cast to String, so a placeholder must be an Int or
                        // a String.
                        placeholder as String
                    }
                )
            },
            singleLine = true,
            colors = textFieldColors
        )
        androidx.compose.material.Icon(
            painter = painterResource(R.drawable.delete_left),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 12.dp)
                .clickable {
                    // The field empties only once the caller passes the new empty searchText back
                    // into this composable.
                    onSearchTextChanged("")
                },
            tint = UbiAppStyle.styleSheet.melroRioTextColor
        )
    }
}
