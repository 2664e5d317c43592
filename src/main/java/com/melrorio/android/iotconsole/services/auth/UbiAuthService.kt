/*
 * Keeps the signed-in account's state as observable flows, caches catalogs loaded for the session,
 * and registers the device for push notifications. Each reactive value is an underscored
 * MutableStateFlow that holders write to, paired with a read-only view from asStateFlow that
 * observers collect. The reload methods read stored data and publish it, and bindDevicePushKey
 * depends on that: it reads currentAccount, so the account must be loaded first. Push binding
 * picks JPush or Firebase from the stored server setting, registers the key with UbiPushService,
 * then binds it to the account. The module lookups scan the Portal entry of extendedModules, and
 * one shared instance is reached through shared().
 */
package com.melrorio.android.iotconsole.services.auth

import android.content.Context
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.UbiLanguage
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.UbiTimezone
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.UbiAccountPlan
import com.melrorio.android.iotconsole.entities.account.UbiAccountPreferences
import com.melrorio.android.iotconsole.entities.account.bindDevicePushKey
import com.melrorio.android.iotconsole.entities.account.get
import com.melrorio.android.iotconsole.entities.account.token
import com.melrorio.android.iotconsole.entities.account.unbindDevicePushKey
import com.melrorio.android.iotconsole.entities.channel.UbiChannelPlanMeta
import com.melrorio.android.iotconsole.entities.extended_module.RelatedContentKey
import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModule
import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModulePathKey
import com.melrorio.android.iotconsole.entities.product.ExtendedProduct
import com.melrorio.android.iotconsole.entities.product_table.UbiProductTable
import com.melrorio.android.iotconsole.property_wrapper.UbiEventFlow
import com.melrorio.android.iotconsole.services.UbiLocalStorageService
import com.melrorio.android.iotconsole.services.apns.UbiPushService
import com.melrorio.android.iotconsole.services.app_version.UbiAppVersionService
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class UbiAuthService {

    val accountLoadingPhase = UbiEventFlow<AccountLoadingPhase>()

    /**
     * Starts as Pending. hasAuthed() is true only once this holds an Authed value, and nothing in
     * this class assigns it.
     */
    val _authState = MutableStateFlow<AuthState>(AuthState.Pending)
    val authState = _authState.asStateFlow()

    val _currentAccount = MutableStateFlow<UbiAccount?>(null)
    val currentAccount = _currentAccount.asStateFlow()

    /**
     * Starts from UbiAccountPlan.empty rather than null, so collectors always receive a plan
     * object.
     */
    val _accountPlan = MutableStateFlow(UbiAccountPlan.empty)
    val accountPlan = _accountPlan.asStateFlow()

    val _accountPreferences = MutableStateFlow<UbiAccountPreferences?>(null)
    val accountPreferences = _accountPreferences.asStateFlow()

    val _accountMessagesUnread = MutableStateFlow(0)
    val accountMessagesUnread = _accountMessagesUnread.asStateFlow()

    val _channelPlanMetas = MutableStateFlow(listOf<UbiChannelPlanMeta>())
    val channelPlanMetas = _channelPlanMetas.asStateFlow()

    var timezones: List<UbiTimezone>? = null

    var productTable: UbiProductTable? = null

    var extendedProducts: List<ExtendedProduct> = listOf()

    /**
     * Declared as a read-only Map although built with mutableMapOf. The module lookups below read
     * only the list under the Portal rawValue key.
     */
    var extendedModules: Map<String, List<UbiExtendedModule>> = mutableMapOf()

    var checkVersionResult = UbiAppVersionService.CheckVersionResult.noNewer

    /**
     * Fourteen entries in all. Only the two Chinese entries pass a non-null fourth argument ("HK"
     * and "CN"), which tells them apart because both pass "zh" as the third.
     */
    var languages = listOf(

        UbiLanguage(
            "en",
            "English",
            "en",
            null
        ),

        UbiLanguage(
            "zh-HK",
            "繁體中文",
            "zh",
            "HK"
        ),

        UbiLanguage(
            "de",
            "Deutsch",
            "de",
            null
        ),

        UbiLanguage(
            "es",
            "Español",
            "es",
            null
        ),

        UbiLanguage(
            "fr",
            "Français",
            "fr",
            null
        ),

        UbiLanguage(
            "it",
            "Italiano",
            "it",
            null
        ),

        UbiLanguage(
            "ja",
            "日本語",
            "ja",
            null
        ),

        UbiLanguage(
            "kr",
            "한국어",
            "kr",
            null
        ),

        UbiLanguage(
            "nl",
            "Nederlands",
            "nl",
            null
        ),

        UbiLanguage(
            "pl",
            "Polski",
            "pl",
            null
        ),

        UbiLanguage(
            "pt",
            "Português",
            "pt",
            null
        ),

        UbiLanguage(
            "ru",
            "Русский",
            "ru",
            null
        ),

        UbiLanguage(
            "vi",
            "Tiếng Việt",
            "vi",
            null
        ),

        UbiLanguage(
            "zh-CN",
            "简体中文",
            "zh",
            "CN"
        )

    )

    /**
     * Starts Unbound, and nothing in this class moves it to Bound.
     */
    val pushKeyBindingState = MutableStateFlow<PushKeyBindingState>(PushKeyBindingState.Unbound)

    /**
     * Reads the stored account with UbiAccount.get and publishes it to currentAccount before
     * returning it. A null result clears the current account, so token falls back to local
     * storage.
     */
    fun reloadAccountInfo(context: Context): UbiAccount? {
        val account = UbiAccount.get(context)
        _currentAccount.value = account
        return account
    }

    /**
     * Works the same way for preferences: whatever get returns, null included, replaces the
     * published value.
     */
    fun reloadAccountPreferences(context: Context): UbiAccountPreferences? {
        val accountPreferences = UbiAccountPreferences.get(context)
        _accountPreferences.value = accountPreferences
        return accountPreferences
    }

    /**
     * Returns the bound push key, or null when the server region is custom, Google Play Services
     * is missing, no Firebase token arrives, or any step throws. Failures are never passed to the
     * caller except coroutine cancellation.
     */
    suspend fun bindDevicePushKey(context: Context): String? {
        try {

            if (UbiServer.current(context).isRegionCustom()) {
                return null
            }

            // Throws when no account has been published yet; the catch below turns that into a
            // null result.
            val account = currentAccount.value ?: throw UbiError.UnexpectedWithMessage(
                "bindDevicePushKey: Current account available."
            )

            // The permission request comes before either provider branch, so it runs even when
            // binding later fails.
            UbiPushService.singleton.requestPermission()

            val server = UbiLocalStorageService.singleton.get(
                UbiLocalStorageService.LocalStorageKey.SERVER
            )

            // The "cn" server pushes through JPush instead of Firebase
            if (server == "cn") {

                // In this branch debug mode and collection consent are set before init, and the
                // registration ID is read right after it.
                JPushInterface.setDebugMode(false)

                JCollectionAuth.setAuth(context, true)

                JPushInterface.init(context)

                // A null registration ID makes the !! below throw, which the catch-all turns into
                // null.
                val pushKey = JPushInterface.getRegistrationID(context)

                UbiPushService.singleton.registerDeviceTokenAsPushKey(
                    pushKey!!
                )

                // The third argument names the provider: "jpush" here and "android" in the
                // Firebase branch.
                account.bindDevicePushKey(context, pushKey, "jpush")

                return pushKey

            } else {

                val apiAvailability = GoogleApiAvailability.getInstance()

                val resultCode = apiAvailability.isGooglePlayServicesAvailable(context);

                // Any result other than SUCCESS shows a snack message and returns null, and
                // nothing is registered or bound.
                if (resultCode != ConnectionResult.SUCCESS) {
                    UbiApp.singleton.dialogEventDispatcher.showSnack(
                        context.getString(
                            R.string.Require_Google_Play_Services
                        )
                    );
                    return null;
                }


                FirebaseApp.initializeApp(context)

                FirebaseMessaging.getInstance().isAutoInitEnabled = true;


                // The token fetch is wrapped in a 5000 ms timeout. A null from withTimeoutOrNull
                // skips the let block and reaches the final return null.
                val pushKey = withTimeoutOrNull(5000) {
                    fetchFirebaseToken()
                }

                pushKey?.let {

                    UbiPushService.singleton.registerDeviceTokenAsPushKey(
                        pushKey
                    )

                    account.bindDevicePushKey(context, pushKey, "android")

                    return pushKey

                }


                return null

            }

        } catch (e: CancellationException) {
            // Rethrown so that the Exception handler below does not swallow coroutine
            // cancellation.
            throw e
        } catch (e: Exception) {
            return null
        }

    }

    /**
     * Adapts the Task callback of FirebaseMessaging into a suspend call. Success resumes with the
     * token, and failure resumes with the task's exception, or a generic one when that is null.
     */
    private suspend fun fetchFirebaseToken(): String {
        return suspendCoroutine<String> { continuation ->
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    continuation.resume(task.result)
                } else {
                    continuation.resumeWithException(
                        task.exception
                            ?: Exception("Unknown error fetching FCM token")
                    )
                }
            }
        }
    }

    /**
     * Unbinds the push key held in UbiPushService.pushKey from the current account. A missing
     * account or key, or any exception, is silently swallowed, so callers get no signal of
     * failure.
     */
    fun unbindDevicePushKey(context: Context) {
        try {
            val account = currentAccount.value ?: throw UbiError.UnexpectedWithMessage(
                "unbindDevicePushKey: Current account available."
            )
            val pushKey = UbiPushService.singleton.pushKey.value ?: throw UbiError.UnexpectedWithMessage(
                "unbindDevicePushKey: Push key not available."
            )

            account.unbindDevicePushKey(context, pushKey)

        } catch (e: Exception) {
        }
    }

    /**
     * Checks only the state's type; the token inside Authed is not inspected.
     */
    fun hasAuthed(): Boolean {
        return authState.value is AuthState.Authed
    }

    /**
     * Prefers the loaded account's token. It reads the stored TOKEN value when there is no account
     * or the account's token is null.
     */
    val token: String?
        get() = currentAccount.value?.token ?: getTokenFromLocal()

    private fun getTokenFromLocal(): String? {
        return UbiLocalStorageService.singleton.get(
            UbiLocalStorageService.LocalStorageKey.TOKEN
        )
    }

    /**
     * Returns the first Portal module that is supported in the current scene and carries the
     * AccountPackage content key. List order decides ties. The result is null when no Portal entry
     * exists or no candidate matches.
     */
    fun accountPackageModule(context: Context): UbiExtendedModule? {

        val candidates = extendedModules[UbiExtendedModulePathKey.Portal.rawValue] ?: return null

        candidates.forEach { candidate ->
            if (candidate.isSupportByCurrentScene(context)) {
                if (candidate.hasContentKey(
                        RelatedContentKey.AccountPackage
                    )
                ) {
                    return candidate
                }
            }
        }

        return null
    }

    /**
     * Same scan as accountPackageModule, matching the Documents content key instead.
     */
    fun documentsModule(context: Context): UbiExtendedModule? {

        val candidates = extendedModules[UbiExtendedModulePathKey.Portal.rawValue] ?: return null

        candidates.forEach { candidate ->
            if (candidate.isSupportByCurrentScene(context)) {
                if (candidate.hasContentKey(
                        RelatedContentKey.Documents
                    )
                ) {
                    return candidate
                }
            }
        }

        return null
    }

    /**
     * Same scan again, matching the HelpCenter content key.
     */
    fun helpCenterModule(context: Context): UbiExtendedModule? {

        val candidates = extendedModules[UbiExtendedModulePathKey.Portal.rawValue] ?: return null

        candidates.forEach { candidate ->
            if (candidate.isSupportByCurrentScene(context)) {
                if (candidate.hasContentKey(
                        RelatedContentKey.HelpCenter
                    )
                ) {
                    return candidate
                }
            }
        }

        return null
    }

    /**
     * Authed carries the token it was created with; description gives the plain state name.
     */
    sealed class AuthState {
        data object Pending : AuthState()
        data class Authed(val token: String) : AuthState()
        data object UnAuthed : AuthState()

        val description: String
            get() = when (this) {
                is Pending -> "Pending"
                is Authed -> "Authed"
                is UnAuthed -> "UnAuthed"
            }
    }

    /**
     * A load is reported as Loading with a Stage for each step, then Finished.
     */
    sealed class AccountLoadingPhase {
        data class Loading(val stage: Stage) : AccountLoadingPhase()
        data object Finished : AccountLoadingPhase()

        sealed class Stage {
            data object AccountInfo : Stage()
            data object AccountMessages : Stage()
            data object AccountPreferences : Stage()
            data object Timezones : Stage()
            data object ProductProfile : Stage()
            data object BindingPushKey : Stage()
            data object BindingPushKeyFailed : Stage()
            data object AppState : Stage()
            data object Ready : Stage()

            /**
             * Alias that returns the same resource id as label.
             */
            val description: Int
                get() = label

            // String resource id shown for this stage
            val label: Int
                get() = when (this) {
                    AccountInfo -> R.string.AccountLoadingPhase_AccountInfo
                    AccountMessages -> R.string.AccountLoadingPhase_AccountMessages
                    AccountPreferences -> R.string.AccountLoadingPhase_AccountPreferences
                    Timezones -> R.string.AccountLoadingPhase_Timezones
                    ProductProfile -> R.string.AccountLoadingPhase_ProductProfile
                    BindingPushKey -> R.string.AccountLoadingPhase_BindingPushKey
                    // The failed binding stage has its own string rather than reusing the
                    // BindingPushKey one.
                    BindingPushKeyFailed -> R.string.AccountLoadingPhase_BindingPushKey_Failed
                    AppState -> R.string.AccountLoadingPhase_AppState
                    Ready -> R.string.AccountLoadingPhase_Ready
                }
        }
    }

    /**
     * Bound carries the key string.
     */
    sealed class PushKeyBindingState {
        data object Unbound : PushKeyBindingState()
        data class Bound(val pushKey: String) : PushKeyBindingState()
    }

    companion object {

        /**
         * Created eagerly with the companion object, and shared() always returns this same
         * instance.
         */
        private val singleton = UbiAuthService()

        fun shared(): UbiAuthService {
            return singleton
        }

    }

}
