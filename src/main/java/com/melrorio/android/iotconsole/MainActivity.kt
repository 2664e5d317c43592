/*
 * Shows the app's Compose content only after a stored terms agreement has been found. Before
 * creation, attachBaseContext applies the stored locale and a fixed font scale to the context that
 * the rest of the activity reads resources from. On each resume, a lifecycle observer checks the
 * agreement flag. Without it, the terms activity is launched and a loading screen is shown; with
 * it, permissions are requested, a notification channel is registered and MainUi is composed. Back
 * presses, whether they arrive through the API 33 callback or through onBackPressed, reach
 * onBackAction, which exits the process when two presses fall within two seconds.
 */
package com.melrorio.android.iotconsole

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.WindowInsetsController
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.lorenzofelletti.permissions.PermissionManager
import com.lorenzofelletti.permissions.dispatcher.dsl.PermissionDispatcherDslContainer.Companion.checkPermissions
import com.lorenzofelletti.permissions.dispatcher.dsl.PermissionDispatcherDslContainer.Companion.doOnDenied
import com.lorenzofelletti.permissions.dispatcher.dsl.PermissionDispatcherDslContainer.Companion.doOnGranted
import com.lorenzofelletti.permissions.dispatcher.dsl.PermissionDispatcherDslContainer.Companion.showRationaleDialog
import com.lorenzofelletti.permissions.dispatcher.dsl.PermissionDispatcherDslContainer.Companion.withRequestCode
import com.melrorio.android.iotconsole.services.LocalActivityService
import com.melrorio.android.iotconsole.services.UbiLocalStorageService
import com.melrorio.android.iotconsole.services.color_scheme.ColorScheme
import com.melrorio.android.iotconsole.ui.theme.MelroRioConnectTheme
import com.melrorio.android.iotconsole.views.pages.main.MainUi
import java.util.Locale
import kotlin.system.exitProcess
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Assigned only inside the LaunchedEffect that runs once the main UI is shown, so it stays
     * uninitialized until the terms are agreed.
     */
    lateinit var permissionManager: PermissionManager
    /**
     * Time in milliseconds of the last counted back press; 0 means none yet, so the first press is
     * always outside the interval.
     */
    private var backPressedTime: Long = 0L
    /**
     * Double-press window in milliseconds. For example, a first press at 10000 gives 10000 - 0,
     * which is not under 2000, so the snack shows; a second press at 11500 gives 1500, which is
     * under 2000, so the process exits.
     */
    private val backPressedInterval: Long = 2000

    /**
     * Links the dispatcher built in setContent, the later checkRequestAndDispatch call and the
     * routing in onRequestPermissionsResult; all three must use this same value.
     */
    val blePermissionRequestCode = 1
    /**
     * Chosen once, when the activity object is constructed, from the running SDK level: 13
     * permissions on API 33 and up, 10 on 31 and 32, and 8 below that, where the legacy BLUETOOTH
     * permission takes the place of scan, connect and advertise.
     */
    val blePermissions = if(android.os.Build.VERSION.SDK_INT >= 33) {
        arrayOf(
            android.Manifest.permission.POST_NOTIFICATIONS,
            android.Manifest.permission.NEARBY_WIFI_DEVICES,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.BLUETOOTH_ADMIN,
            android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_CONNECT,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.READ_MEDIA_IMAGES,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.BLUETOOTH_ADVERTISE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    } else if (android.os.Build.VERSION.SDK_INT >= 31) {
        arrayOf(
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.BLUETOOTH_ADMIN,
            android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_CONNECT,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.BLUETOOTH_ADVERTISE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    } else {
        arrayOf(
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.BLUETOOTH,
            android.Manifest.permission.BLUETOOTH_ADMIN,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    /**
     * Runs before onCreate, so every resource the activity resolves comes from the context built
     * here. The copied configuration pins fontScale to 1.0, so the system font size setting does
     * not scale text. When a language is stored, that locale replaces the device one; when nothing
     * is stored, the device locale stays.
     */
    override fun attachBaseContext(newBase: Context?) {

        var currentLanguageTag = getStoredLanguage()
        var currentConfiguration = newBase?.resources?.configuration
        var configuration = Configuration(currentConfiguration)
        configuration.fontScale = 1.0f
        if (currentLanguageTag != null) {
            configuration.setLocale(currentLanguageTag)
        }

        super.attachBaseContext(newBase?.createConfigurationContext(configuration))
    }


    /**
     * Builds the locale from two stored strings: language "pt" with country "BR" gives
     * Locale("pt", "BR"), language alone gives Locale("pt"), and no language gives null even when
     * a country is stored. Because this runs from attachBaseContext, any exception from the
     * storage singleton at that early point becomes null, and the device locale is kept.
     */
    private fun getStoredLanguage(): Locale? {
        return try {
            var language = UbiLocalStorageService.singleton.getString(UbiLocalStorageService.LocalStorageKey.LANGUAGE)
            var languageCountry = UbiLocalStorageService.singleton.getString(UbiLocalStorageService.LocalStorageKey.LANGUAGE_COUNTRY)
            if (language != null) {
                if (languageCountry != null) {
                    Locale(language, languageCountry)
                } else {
                    Locale(language)
                }
            } else {
                null
            }
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * Set on every composition from LocalContext and read by onBackAction for the exit prompt, so
     * it must be assigned before a back press reaches that method.
     */
    private lateinit var lateInitContext : android.content.Context
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            val context = LocalContext.current
            lateInitContext = context
            val coroutineScope = rememberCoroutineScope()

            // Each reported scheme sets the matching status bar color. For Dark, the mask clears
            // APPEARANCE_LIGHT_STATUS_BARS so the icons turn light; otherwise the same bit is set
            // so they turn dark. Any exception from these window calls is swallowed, and the bar
            // keeps its previous look.
            MelroRioConnectTheme(onColorChange = { colorScheme ->
                try {
                    if (colorScheme == ColorScheme.Dark) {
                        this.window.statusBarColor = ContextCompat.getColor(this, R.color.melroRioStatusBarColorDark)
                        (window?.insetsController)?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
                    } else {
                        this.window.statusBarColor = ContextCompat.getColor(this, R.color.melroRioStatusBarColor)
                        (window?.insetsController)?.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
                    }
                } catch (ex: Exception) {
                    //ignore
                }
            }){
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colors.background
                ) {
                    CompositionLocalProvider(LocalActivityService provides this) {
                        // Starts false, so the loading screen shows until the first ON_RESUME
                        // decides; remember keeps the value across recompositions.
                        var showMainUi = remember { mutableStateOf(false) }
                        var lifeCycle = LocalLifecycleOwner.current
                        // Keyed on the lifecycle owner, so the observer is removed and re-added if
                        // the owner changes. A newly added observer is brought up to the current
                        // state, so if the activity is already resumed the check runs at once.
                        DisposableEffect(lifeCycle) {
                            var observer = LifecycleEventObserver { _, event ->
                                if (event == Lifecycle.Event.ON_RESUME) {
                                    // Checked on every resume, not just once: after the terms
                                    // activity closes and this one resumes, the flag is read
                                    // again, and only the exact string "yes" shows the main UI.
                                    if (UbiLocalStorageService.singleton.getString(UbiLocalStorageService.LocalStorageKey.AGREED_TERMS) != "yes") {
                                        // applicationContext is not an activity context, so
                                        // starting an activity from it requires
                                        // FLAG_ACTIVITY_NEW_TASK.
                                        applicationContext.startActivity(Intent(applicationContext, TermsActivity::class.java).apply {
                                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                        })
                                        coroutineScope.launch {
                                            showMainUi.value = false
                                        }
                                    } else {
                                        coroutineScope.launch {
                                            showMainUi.value = true
                                        }
                                    }
                                }
                            }
                            lifeCycle.lifecycle.addObserver(observer)

                            onDispose {
                                lifeCycle.lifecycle.removeObserver(observer)
                            }
                        }

                        // Entering this branch composes the permission effect, the channel
                        // registration and MainUi. Leaving it disposes them, and entering it again
                        // runs the effect anew.
                        if (showMainUi.value) {

                            //初始化权限
                            LaunchedEffect(Unit) {
                            // Keyed on Unit, so this runs once per entry into the branch. It
                            // builds the dispatcher for the request code with the rationale text,
                            // then asks for the permissions in blePermissions.
                            permissionManager = PermissionManager(this@MainActivity)
                            permissionManager.buildRequestResultsDispatcher {
                                withRequestCode(blePermissionRequestCode) {
                                    checkPermissions(blePermissions)
                                    showRationaleDialog(context.getString(R.string.NSBluetoothAlwaysUsageDescription))
                                    doOnGranted {
                                    }
                                    doOnDenied {
                                    }
                                }
                            }

                            permissionManager.checkRequestAndDispatch(blePermissionRequestCode)
                            }

                            // Runs on every recomposition of this branch; registering an id that
                            // already exists does not create a second channel.
                            val notificationChannel =
                                NotificationChannel("MelroRioChannel", "MelroRio", NotificationManager.IMPORTANCE_DEFAULT)
                            val notificationManager: NotificationManager =
                                getSystemService<NotificationManager>(NotificationManager::class.java)!!
                            notificationManager.createNotificationChannel(notificationChannel)


                            MainUi()
                        }else{
                            // Loading screen: a background image stretched over the whole screen,
                            // with the logo at 120 dp wide above the localized Loading text, all
                            // centered.
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(MaterialTheme.colors.background),
                                contentAlignment = Alignment.Center
                            ) {
                                Image(painter = androidx.compose.ui.res.painterResource(id = R.drawable.login_background_portrait),
                                    contentDescription = null,
                                    contentScale = ContentScale.FillBounds,
                                    modifier = Modifier.fillMaxSize())
                                Column(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ){
                                    Box(contentAlignment = Alignment.TopStart) {
                                        Image(painter = androidx.compose.ui.res.painterResource(id = R.drawable.logo_portrait),
                                            contentDescription = null,
                                            contentScale = ContentScale.Fit,
                                            modifier = Modifier.width(120.dp))
                                    }
                                    Text(text = androidx.compose.ui.res.stringResource(id = R.string.Loading), fontSize = 16.sp)
                                }
                            }
                        }


                    }
                }
            }
        }

        // On API 33 and up, when the manifest enables OnBackInvokedCallback, back goes through this
        // callback instead of onBackPressed. It schedules the double-press check and then lets
        // default back handling run.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                1000
            ) {
                // lifecycleScope dispatches on Main.immediate, and onBackAction never suspends, so
                // it finishes before the next line starts default back handling; on a quick second
                // press, exitProcess ends the process first.
                lifecycleScope.launch {
                    onBackAction()
                }
                onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    /**
     * Hands the system's answer to the permission dispatcher built in setContent, which runs the
     * request code's granted or denied action.
     */
    @Deprecated("Deprecated in ComponentActivity")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results that arrive before the manager exists go only to the base class.
        if (::permissionManager.isInitialized) {
            permissionManager.dispatchOnRequestPermissionsResult(requestCode, grantResults)
        }
    }

    @Deprecated("Called below API 33, and on 33 and up when the callback above is not enabled for the app")
    override fun onBackPressed() {
        // A press reaches either this method or the callback above, never both (the dispatcher's
        // fallback calls the base class), so it is counted once.
        lifecycleScope.launch {
            onBackAction()
        }
        super.onBackPressed()
    }

    /**
     * Suspend only by its signature, since the body has no suspension points. Inside the interval
     * the whole process ends with status 0, not just this activity; outside it, the localized
     * prompt is passed to UbiApp's dialog dispatcher.
     */
    suspend fun onBackAction(){
        val t = System.currentTimeMillis()
        if (t - backPressedTime < backPressedInterval) {
            exitProcess(0);
        }else{
            UbiApp.singleton.dialogEventDispatcher.showSnack(lateInitContext.getString(R.string.Press_again_to_exit))
        }
        // Reached only on the snack path, because exitProcess does not return; each press outside
        // the window restarts the timing from this moment.
        backPressedTime = t
    }

    companion object {

    }
}
