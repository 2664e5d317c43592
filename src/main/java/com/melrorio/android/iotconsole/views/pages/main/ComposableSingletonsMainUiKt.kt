/*
 * Keeps the two composable lambdas the main page uses: one shows snackbars for a given host state
 * through the app-wide snack modifier. The other pads the body by the supplied paddings and then
 * stacks several things in one Box: the navigation graph, the auth and push monitors, and the
 * global prompt, confirm, alert and loading overlays.
 */
package com.melrorio.android.iotconsole.views.pages.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.services.apns.UbiPushModifier
import com.melrorio.android.iotconsole.services.auth.UbiAuthModifier

internal object ComposableSingletonsMainUiKt {
  val lambda1: @Composable (SnackbarHostState) -> Unit =
    { state: SnackbarHostState -> UbiApp.singleton.snackModifier.Compose(state) }

  val lambda2: @Composable (PaddingValues) -> Unit = { innerPaddings: PaddingValues ->

    Box(modifier = Modifier
      .padding(
        paddingValues = innerPaddings
      )
    ) {

      // A Box draws later children above earlier ones, so the modal overlays called after the nav
      // graph appear on top of the current page.
      UbiNavGraph()

      /* 注册认证控制器 */
      UbiAuthModifier.RegisterUbiAuthMonitor()

      /* 注册推送控制器 */
      UbiPushModifier.RegisterUbiPushMonitor()

      /* 注册全局模态输入框控制器modal */
      UbiApp.singleton.promptModifier.Compose()

      /* 注册全局模态确认框控制器控制器modal */
      UbiApp.singleton.confirmModifier.Compose()

      /* 注册全局模态提示框控制器modal */
      UbiApp.singleton.alertModifier.Compose()

      /* 注册全局模态加载框控制器modal */
      UbiApp.singleton.loadingModifier.Compose()

    }


  }
}
