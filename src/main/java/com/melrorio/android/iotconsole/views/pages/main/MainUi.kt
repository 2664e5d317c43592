/*
 * Builds the root screen: the app theme wraps a full-size Surface painted with the theme
 * background, holding a Scaffold whose snackbar host and content are prebuilt composable lambdas
 * from ComposableSingletonsMainUiKt.
 */
package com.melrorio.android.iotconsole.views.pages.main

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Surface
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.melrorio.android.iotconsole.ui.theme.MelroRioConnectTheme

@Composable
fun MainUi(modifier: Modifier = Modifier) {
    // The scaffold state is remembered across recompositions, so snackbars shown through it keep
    // reaching the same host.
    val scaffoldState = rememberScaffoldState(snackbarHostState = SnackbarHostState())
    MelroRioConnectTheme {
        Surface(modifier.fillMaxSize(), color = MaterialTheme.colors.background) {
            Scaffold(modifier = modifier.fillMaxSize(),
                scaffoldState = scaffoldState,
                snackbarHost = ComposableSingletonsMainUiKt.lambda1,
                content = ComposableSingletonsMainUiKt.lambda2
            )
        }
    }
}
