/*
 * Renders a search bar that sums up the current search state and is one tap target. The text
 * button fills the row, and its content shows the search pattern (or only a magnifier icon)
 * followed by a filter icon. Both icons take their tint from the data sheet. A tap runs the
 * caller's onClick inside a coroutine from this composable's own scope.
 */
package com.melrorio.android.iotconsole.components.ubi_search_bar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet
import kotlinx.coroutines.launch

/**
 * Holds no search state itself: it reads search.pattern and search.isAppliedFilter on every
 * recomposition, so the caller must pass a new or observable sheet for changes to show.
 */
@Composable
fun UbiSearchBar_V3(modifier: Modifier = Modifier,search:UbiSearchProviderPanelDataSheet,onClick:()->Unit){
    // The scope is bound to this composable's place in the composition, so a launched onClick
    // coroutine is cancelled once the bar leaves it.
    val coroutineScope = rememberCoroutineScope()
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) stretches the button across the row's free width, making the whole bar
        // clickable.
        TextButton(onClick ={ coroutineScope.launch { onClick() } },modifier = Modifier.weight(1f) ) {
            // Search pattern (or plain magnifier icon when empty), highlighted when a pattern is set
            Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                // For example, pattern "" shows only the text-coloured icon, while "lamp" shows
                // "lamp" in blue, right-aligned, then a blue icon.
                if(search.pattern.isEmpty()){
                    Icon(painter = painterResource(R.drawable.magnifyingglass), contentDescription = null, modifier = Modifier.size(20.dp), tint = UbiAppStyle.styleSheet.melroRioTextColor)
                }else{
                    // weight(1f) with one line and ellipsis truncates a long pattern, so it cannot
                    // push the magnifier icon out of the row.
                    Text(text = search.pattern, modifier = Modifier.padding(end = 10.dp).weight(1f), color = colorResource(R.color.melroRioBlueColor),textAlign = TextAlign.End, overflow =TextOverflow.Ellipsis, maxLines = 1 )
                    Icon(painter = painterResource(R.drawable.magnifyingglass), contentDescription = null, modifier = Modifier.size(20.dp), tint = colorResource(R.color.melroRioBlueColor))
                }
            }
            // Filter icon, highlighted when a filter is applied
            Row(modifier = Modifier.padding(start = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
               // Both branches draw the same filter drawable and differ only in tint.
               if(search.isAppliedFilter){
                   Icon(painter = painterResource(R.drawable.filter), contentDescription = null, modifier = Modifier.size(20.dp), tint = colorResource(R.color.melroRioBlueColor))
               }else{
                   Icon(painter = painterResource(R.drawable.filter), contentDescription = null, modifier = Modifier.size(20.dp), tint = UbiAppStyle.styleSheet.melroRioTextColor)
               }
            }

        }
    }
}
