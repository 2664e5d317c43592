/*
 * Shows a bottom-anchored dialog that renders either a remote page or an inline HTML snippet in a
 * WebView, and slides its content up from below once it is first composed. UbiWebView picks the
 * path with isValidURL. A URL goes to an Accompanist WebView, whose view client hides navigation
 * elements with injected CSS and whose chrome client drives the shared isLoading flag behind a
 * LoadingDialog. Any other string is wrapped in themed HTML and loaded into a plain WebView that
 * hands every link to an external app. TitleBar sits above both paths and calls onClickDismiss
 * directly, while a back press or outside tap goes through onClickDismissWithAnim.
 */
package com.melrorio.android.iotconsole.components.ubi_web_view

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.Gravity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.google.accompanist.web.AccompanistWebChromeClient
import com.google.accompanist.web.AccompanistWebViewClient
import com.google.accompanist.web.WebView
import com.google.accompanist.web.rememberWebViewState
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.components.ubi_map_picker_provider.LoadingDialog
import com.melrorio.android.iotconsole.extensions.string.isValidURL
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * The caller owns visibility: this composable never removes itself and only reports dismissal
 * through onClickDismiss. Style Large gives a taller sheet, and any other style gives the short
 * one.
 */
@Composable
fun UbiWebView(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    title: String?,
    initString: String,
    style: UbiWebViewState.Style
) {
    // This starts false so AnimatedVisibility is first composed hidden; flipping it to true
    // afterwards is what makes the enter transition play instead of the content just appearing.
    val animateTrigger = remember {
        mutableStateOf(false)
    }

    // This starts true so LoadingDialog is visible before the chrome client reports any progress.
    // Only the URL path reads or writes it.
    val isLoading = remember {
        mutableStateOf(true)
    }

    // A Unit key means this runs once each time UbiWebView enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        launch {
            animateTrigger.value = true
        }
    }

    // The scope is tied to this composition and is handed to onClickDismissWithAnim for
    // dialog-level dismissals.
    val animateScope = rememberCoroutineScope()

    // The slide spec for entry; the fade uses its own tween that is built from enterAnimDuration.
    val enterAnimationSpec: TweenSpec<IntOffset> = tween(
        durationMillis = 300,
        easing = FastOutLinearInEasing
    )
    // The fade-in is given enterAnimDuration + 500, so 300 + 500 = 800 ms against a 300 ms slide,
    // and the content keeps fading in after it has stopped moving.
    val enterAnimDuration = 300L

    val exitAnimationSpec: TweenSpec<IntOffset> = tween(
        durationMillis = 300,
        easing = FastOutLinearInEasing
    )
    // The fade-out uses this same 300 ms, so the slide and the fade end together.
    val exitAnimDuration: Long = 300

    // Back press always requests dismissal, but an outside tap does so only when
    // dismissOnClickOutside is true. usePlatformDefaultWidth = false lets the sheet span the full
    // width once the dialog window is pinned to the bottom.
    Dialog(
        onDismissRequest = { onClickDismissWithAnim(animateScope, onClickDismiss) },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false
        )
    ) {
        (LocalView.current.parent as DialogWindowProvider).window.setGravity(
            Gravity.BOTTOM
        )

        // The height is a fraction of the screen height in dp, truncated by toInt. For example,
        // with screenHeightDp = 800, Large gives 640 dp and any other style gives 320 dp.
        val height = if (style == UbiWebViewState.Style.Large) (LocalConfiguration.current.screenHeightDp * 0.8).toInt() else (LocalConfiguration.current.screenHeightDp * 0.4).toInt()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colors.background,
                    shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                ).height(height.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start
        ) {
            // slideInVertically { it } starts the content offset by its own full height, so it
            // rises from the bottom edge; the slide-out sends it back the same way.
            AnimatedVisibility(
                visible = animateTrigger.value,
                enter = slideInVertically(animationSpec = enterAnimationSpec) { it } + fadeIn(
                    animationSpec = tween(
                        durationMillis = enterAnimDuration.toInt() + 500
                    )
                ),
                exit = slideOutVertically(animationSpec = exitAnimationSpec) { it } + fadeOut(
                    animationSpec = tween(
                        durationMillis = exitAnimDuration.toInt()
                    )
                )
            ){
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Title container with divider.
                    TitleBar(title, onClickDismiss)

                    // A valid URL is loaded as a page; anything else is treated as HTML or text to
                    // be shown inline.
                    if (initString.isValidURL()) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The state carries the URL that the Accompanist WebView loads.
                            val state = rememberWebViewState(url = initString)


                            // This is remembered so one client instance survives recomposition. On
                            // each page commit it appends a style element that hides .topnav,
                            // .navbar, .footed and #launcher with !important, which overrides the
                            // page's own rules.
                            val webViewCLient = remember {
                                object : AccompanistWebViewClient() {
                                    override fun onPageCommitVisible(
                                        view: android.webkit.WebView?,
                                        url: String?
                                    ) {
                                        super.onPageCommitVisible(view, url)
                                        val function = "var style = document.createElement('style'); style.innerHTML = '.topnav, .navbar, .footed, #launcher { display: none !important; }'; document.head.appendChild(style);"
                                        view?.evaluateJavascript( function, null
                                        )
                                    }
                                }
                            }

                            // This is rebuilt on every recomposition. isLoading stays true below
                            // 100, so progress 70 keeps the LoadingDialog up and progress 100
                            // clears it.
                            val webChromeClient = object : AccompanistWebChromeClient(){
                                override fun onProgressChanged(
                                    view: android.webkit.WebView,
                                    newProgress: Int
                                ) {
                                    isLoading.value = newProgress < 100
                                }
                            }

                            // onCreated shows a base64-encoded placeholder page and turns on
                            // JavaScript, which the CSS injection relies on, along with DOM
                            // storage. Wide viewport plus overview mode fit the page to the width.
                            // captureBackPresses = false lets back press reach the dialog instead
                            // of web history.
                            WebView(state = state, modifier = Modifier.fillMaxSize(), captureBackPresses = false, client = webViewCLient, chromeClient = webChromeClient, onCreated = {
                                val html = "<html><body>Loading...</body></html>"
                                val encodedHtml = Base64.encodeToString(html.toByteArray(), Base64.NO_PADDING)

                                it.loadData(encodedHtml, "text/html", "base64")
                                it.settings.javaScriptEnabled = true
                                it.settings.domStorageEnabled = true
                                it.settings.loadWithOverviewMode = true
                                it.settings.useWideViewPort = true

                            }, factory = { context ->
                                android.webkit.WebView(context)
                            })

                            // This shows while isLoading is true and is driven only by the chrome
                            // client's progress.
                            LoadingDialog(isDisplayed = isLoading.value)
                        }
                    } else {
                        // The text is dark only when the theme text color is exactly 0xFF444444;
                        // any other theme color gives white text.
                        val primaryColor =
                            if (UbiAppStyle.styleSheet.melroRioTextColor == Color(0xFF444444)) "#444444" else "#FFFFFF"
                        // initString is placed inside the paragraph unchanged, so any markup in it
                        // is rendered as HTML. The transparent body lets the Box background show
                        // through.
                        val safeInitString = """
                            <html>
                            <head>
                                <style type="text/css">
                                    body {
                                        color: $primaryColor; 
                                        background-color: transparent; 
                                    }
                                </style>
                            </head>
                            <body>
                                <p>$initString</p>
                            </body>
                            </html>
                        """.trimIndent()

                        // This flips to true on the first onPageFinished and stays true, hiding
                        // the spinner below for the rest of this composition.
                        val webViewLoaded = remember {
                            mutableStateOf(false)
                        }

                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor)
                                .padding(5.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            AndroidView(
                                factory = { context ->
                                    android.webkit.WebView(context).apply {
                                        // A color of 0 makes the view transparent, so the
                                        // transparent body and the Box's themed background are
                                        // what the user sees.
                                        setBackgroundColor(0)
                                        webViewClient = object : android.webkit.WebViewClient() {
                                            // Every navigation is taken out of the WebView and
                                            // sent to whatever app handles ACTION_VIEW for that
                                            // URL.
                                            override fun shouldOverrideUrlLoading(
                                                view: android.webkit.WebView,
                                                request: android.webkit.WebResourceRequest
                                            ): Boolean {
                                                val url = request.url.toString()
                                                // Links open outside the app.
                                                try {
                                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                                } catch (e: ActivityNotFoundException) {
                                                    // No installed app handles this link; stay on the inline content.
                                                }
                                                // Returning true stops the WebView from loading the
                                                // URL itself, even when no app could open it.
                                                return true
                                            }

                                            override fun onPageFinished(
                                                view: android.webkit.WebView?,
                                                url: String?
                                            ) {
                                                super.onPageFinished(view, url)
                                                // This is set before the script runs, so the spinner
                                                // goes away whether or not the script succeeds.
                                                webViewLoaded.value = true
                                                // The script only rewrites a viewport meta tag that
                                                // already exists. safeInitString adds none, so it
                                                // acts only when initString carries such a tag.
                                                val script = """
                                                    (function() {
                                                        var metaTag = document.querySelector('meta[name="viewport"]');
                                                        if (metaTag) {
                                                            metaTag.setAttribute('content', 'width=device-width, initial-scale=1');
                                                        }
                                                    })();
                                                """.trimIndent()

                                                view?.evaluateJavascript(script, null)
                                            }
                                        }
                                        // With a null base URL and UTF-8 encoding, the wrapped
                                        // HTML is loaded directly and non-ASCII text renders
                                        // correctly.
                                        loadDataWithBaseURL(
                                            null,
                                            safeInitString,
                                            "text/html",
                                            "UTF-8",
                                            null
                                        )
                                    }
                                },

                                modifier = Modifier.fillMaxSize()
                            )

                            // This spinner is centered over the WebView until the inline page
                            // finishes loading.
                            if (!webViewLoaded.value) {
                                CircularProgressIndicator(
                                    modifier = Modifier.align(Alignment.Center)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * This launches onClickDismiss in a coroutine on the given scope and discards the Deferred. The
 * callback runs as soon as the coroutine is dispatched, with no delay added.
 */
private fun onClickDismissWithAnim(
    scope: CoroutineScope,
    onClickDismiss: () -> Unit
) {
    scope.async {
        onClickDismiss()
    }
}

/**
 * Builds the header row inside UbiRoundDivider. There are three routes to onClickDismiss: a
 * downward drag on the row, a tap on the close icon, and the divider's own dismiss callback.
 */
@Composable
private fun TitleBar(
    title: String?,
    onClickDismiss: () -> Unit
) {
    UbiRoundDivider(
        mode = UbiRoundDividerMode.WithTitle,
        title = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(id = R.color.melroRioPrimaryColor))
                    .padding(8.dp)
                    .pointerInput(Unit) {
                        // The first drag event with a positive delta, meaning downward, dismisses.
                        // With a threshold of 0 any downward movement dismisses, once per gesture.
                        var dismissed = false
                        // onDragStart clears the flag, so each new gesture can dismiss once.
                        // dragAmount is the per-event vertical delta in pixels and is positive
                        // when moving down.
                        detectVerticalDragGestures(onDragStart = { dismissed = false }) { _, dragAmount ->
                            val dragAmountThreshold = 0f
                            if (dragAmount > dragAmountThreshold && !dismissed) {
                                dismissed = true
                                onClickDismiss()
                            }
                        }
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null title shows as an empty string. weight(1f) pushes the icon to the end,
                // and long titles are cut to one line with an ellipsis.
                Text(
                    text = title ?: "",
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 8.dp),
                    color = MaterialTheme.colors.primaryVariant,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                // The 14 dp close icon calls onClickDismiss directly rather than through
                // onClickDismissWithAnim.
                Icon(
                    painter = painterResource(id = R.drawable.multiply),
                    contentDescription = null,
                    modifier = Modifier
                        .size(14.dp)
                        .clickable {
                            onClickDismiss()
                        },
                    tint = MaterialTheme.colors.primaryVariant
                )
            }
        },
        onClickDismiss = { onClickDismiss() }
    )
}
