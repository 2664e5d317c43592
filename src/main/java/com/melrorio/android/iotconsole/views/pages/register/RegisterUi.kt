/*
 * Draws the register page as a text label and one button that asks the caller to navigate back to
 * the login route.
 */
package com.melrorio.android.iotconsole.views.pages.register

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

@Composable
fun RegisterUi(onNavigate: (String) -> Unit) {
    // The column takes the whole screen and stacks its children from the top start corner.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = "Register page")
        // The click only passes the login route string to onNavigate, so the caller decides how
        // navigation happens and this composable needs no NavController.
        Button(onClick = { onNavigate(UbiNavRoute.login.route) }) {
            Text(text = "Back to login")
        }
    }
}
