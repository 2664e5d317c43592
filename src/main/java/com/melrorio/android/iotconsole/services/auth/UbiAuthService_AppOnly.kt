/*
 * Extension functions on UbiAuthService that sign in, sign out, switch accounts and reload account
 * data. checkAuthState reads the stored token and server and drives _authState, and signin,
 * signout and switchAccount each change stored credentials before calling it. reloadAccount
 * reports progress on accountLoadingPhase, fetches the account, loads related data concurrently
 * through reloadAccountBackgroundTasks and then binds the push key. addCachedAccount logs in
 * against a given server and returns the server and account without writing the token itself. In
 * signin and addCachedAccount a server error with code "permission_denied" becomes
 * UbiError.InvalidAuthentication.
 */
package com.melrorio.android.iotconsole.services.auth

import android.content.Context

import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.UbiTimezone
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.UbiAccountPlan
import com.melrorio.android.iotconsole.entities.account.UbiAccountPreferences
import com.melrorio.android.iotconsole.entities.account.get
import com.melrorio.android.iotconsole.entities.account.login
import com.melrorio.android.iotconsole.entities.account.token
import com.melrorio.android.iotconsole.entities.account_message.UbiAccountMessage
import com.melrorio.android.iotconsole.entities.channel.List
import com.melrorio.android.iotconsole.entities.channel.UbiChannelPlanMeta
import com.melrorio.android.iotconsole.entities.remote_modules.UbiRemoteModules
import com.melrorio.android.iotconsole.services.UbiLocalStorageService
import com.melrorio.android.iotconsole.services.UbiWidgetService
import com.melrorio.android.iotconsole.services.app_version.UbiAppVersionService
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.utils.ULog
import com.melrorio.android.iotconsole.views.pages.main.UbiMQTTClientObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * This file is only used in the app project.
 */

suspend fun UbiAuthService.reloadAccount(context: Context, reset: Boolean = false, useAlphaChannel: Boolean) {
    withContext(Dispatchers.IO) {

        // A reset clears the account and returns before any loading phase is sent, so
        // accountLoadingPhase gets no Finished for a reset.
        if (reset) {
            _currentAccount.value = null
            return@withContext
        }


        accountLoadingPhase.send(UbiAuthService.AccountLoadingPhase.Loading(UbiAuthService.AccountLoadingPhase.Stage.AccountInfo))
        //reloading all sensitive things regarding the account
        _currentAccount.value = UbiAccount.get(context)
        // Runs after the account is fetched; if it throws, push binding and the Ready and Finished
        // phases never happen.
        reloadAccountBackgroundTasks(context, useAlphaChannel)
        accountLoadingPhase.send(UbiAuthService.AccountLoadingPhase.Loading(UbiAuthService.AccountLoadingPhase.Stage.BindingPushKey))
        // A null result means binding failed.
        val pushKey = bindDevicePushKey(context)
        if (pushKey != null) {
            pushKeyBindingState.value = UbiAuthService.PushKeyBindingState.Bound(pushKey)
        } else {//binding failed
            accountLoadingPhase.send(UbiAuthService.AccountLoadingPhase.Loading(UbiAuthService.AccountLoadingPhase.Stage.BindingPushKeyFailed))
            // Keeps the BindingPushKeyFailed stage in place for 1500 ms before Unbound is set and
            // Ready is sent.
            delay(1500)
            pushKeyBindingState.value = UbiAuthService.PushKeyBindingState.Unbound
        }

        accountLoadingPhase.send(UbiAuthService.AccountLoadingPhase.Loading(UbiAuthService.AccountLoadingPhase.Stage.Ready))
        // Ready is followed by Finished 100 ms later.
        delay(100)
        accountLoadingPhase.send(UbiAuthService.AccountLoadingPhase.Finished)
    }
}

suspend fun UbiAuthService.checkAuthState(context: Context, useAlphaChannel: Boolean)  {
    try {
        val token = UbiLocalStorageService.singleton.get(UbiLocalStorageService.LocalStorageKey.TOKEN)
        val serverEndPoint = UbiLocalStorageService.singleton.get(UbiLocalStorageService.LocalStorageKey.SERVER)
        // A missing token or a missing server both count as signed out; a reset reload clears the
        // current account.
        if (token == null || serverEndPoint == null) {
            reloadAccount(context, true, useAlphaChannel)
            _authState.value = UbiAuthService.AuthState.UnAuthed
        } else {
            // Pending is set before the reload and Authed only after it returns, so Authed means
            // reloadAccount finished without throwing.
            _authState.value = UbiAuthService.AuthState.Pending
            reloadAccount(context, useAlphaChannel = useAlphaChannel)
            _authState.value = UbiAuthService.AuthState.Authed(token)
        }
    } catch (e: java.lang.Exception) {
        // Any failure, including one from reloadAccount, leaves the state UnAuthed before the
        // exception is rethrown.
        _authState.value = UbiAuthService.AuthState.UnAuthed
        throw e
    }
}

suspend fun UbiAuthService.signin(context: Context, type: SignInType, useAlphaChannel: Boolean) {
    try {
        val loginRes = when (type) {
            is SignInType.UsernamePassword -> {
                UbiAccount.login(context, type.username, type.password)
            }
            is SignInType.PrimaryTempTokenCode -> {
                UbiAccount.login(context, type.username, type.primaryTempToken, type.code)
            }
            is SignInType.RecoveryCode -> {
                // The recovery code path passes the extra "secondary" argument to login.
                UbiAccount.login(context, type.username, type.primaryTempToken, type.recoveryCode, "secondary")
            }
        }
        val token = loginRes.token
        UbiLocalStorageService.singleton.set(token, UbiLocalStorageService.LocalStorageKey.TOKEN)
    } catch (error: java.lang.Exception) {//invalid account
        // Only a ServerError with code "permission_denied" is mapped; every other exception is
        // rethrown unchanged, and in each failure case no token is stored.
        if (error !is UbiError.ServerError) throw error
        if (error.errorCode != "permission_denied") throw error
        throw UbiError.InvalidAuthentication(error.desp)
    }

    // The token is already stored, so reload errors are swallowed, and checkAuthState has then
    // already set UnAuthed.
    try {
        checkAuthState(context, useAlphaChannel)
    } catch (_: java.lang.Exception) {
        //exceptions from reloading the account are ignored here
    }
}

suspend fun UbiAuthService.signout(context: Context, useAlphaChannel: Boolean) {
    withContext(Dispatchers.IO) {
        // Unbinding runs first; if it throws, sign-out stops before account storage is reset.
        unbindDevicePushKey(context)
    }
    UbiLocalStorageService.singleton.resetAccountRelated()
    // Re-reads storage after the reset and sets _authState to match.
    this.checkAuthState(context, useAlphaChannel)
}

suspend fun UbiAuthService.switchAccount(context: Context, server: UbiServer, token: String, useAlphaChannel: Boolean) {

    //unbind current push key
    try {
        // Unlike signout, an unbind failure here is ignored so the switch continues.
        unbindDevicePushKey(context)
    } catch (_: java.lang.Exception) { }

    UbiLocalStorageService.singleton.resetAccountRelated()

    // A preset region must equal an entry of UbiServer.allServers, otherwise this throws after the
    // storage reset but before the new token is written; a custom region is rebuilt from its
    // endpoint.
    val saveServer = if (!server.isRegionCustom()) {
        UbiServer.allServers.firstOrNull { it == server } ?: throw UbiError.UnexpectedWithMessage("Server for target account is unavailable.")
    } else {
        UbiServer.custom(context, server.endPoint)
    }
    saveServer.save()

    // Pending is set before the new token is written and stays until checkAuthState replaces it.
    _authState.value = UbiAuthService.AuthState.Pending
    UbiLocalStorageService.singleton.clear(UbiLocalStorageService.LocalStorageKey.LAST_SIGN_IN_USERNAME)
    UbiLocalStorageService.singleton.clear(UbiLocalStorageService.LocalStorageKey.LAST_SIGN_IN_PASSWORD)
    UbiLocalStorageService.singleton.set(token, UbiLocalStorageService.LocalStorageKey.TOKEN)

    try {
        // Shuts down the account MQTT client only if it is connected, and ignores errors from it.
        UbiMQTTClientObject.mqttClientAccount.let { if (it.isConnected) it.shutdown() }
    } catch (_: java.lang.Exception) { }

    try {
        // Reload errors are swallowed, so widgets are notified in every case that reaches this
        // point.
        this.checkAuthState(context, useAlphaChannel)
    } catch (_: java.lang.Exception) { }

    UbiWidgetService.singleton.notifyAllWidgetsUpdate(context)
}

private suspend fun UbiAuthService.reloadAccountBackgroundTasks(context: Context, useAlphaChannel: Boolean) {
    withContext(Dispatchers.IO) {
        ULog("UbiAuthService:reloadAccountBackgroundTasks:useAlphaChannel:$useAlphaChannel")
        // 使用 async 并发执行各个加载任务
        val accountPlanDef = async { UbiAccountPlan.get(context) }
        // Each async starts at once, so these seven loads run concurrently on the IO dispatcher
        // before any result is awaited.
        val messagesUnreadDef = async { reloadAccountMessagesUnread(context) }
        val preferencesDef = async { UbiAccountPreferences.get(context) }
        val timezonesDef = async { UbiTimezone.all(context).toMutableList() }
        val channelPlanMetasDef = async { UbiChannelPlanMeta.List(context) }
        val remoteModulesDef = async {
            UbiRemoteModules.loadAll(context, useAlphaChannel)
        }
        val checkVersionResultDef = async { UbiAppVersionService.singleton.checkVersion(context) }
        // 等待所有异步任务完成并将结果赋值给相应的状态变量
        _accountPlan.value = accountPlanDef.await()
        // Results are assigned in a fixed order. If a task throws, withContext cancels the other
        // tasks and rethrows, and only the fields assigned before that await keep new values.
        _accountMessagesUnread.value = messagesUnreadDef.await()
        _accountPreferences.value = preferencesDef.await()
        timezones = timezonesDef.await()
        _channelPlanMetas.value = channelPlanMetasDef.await()

        // Unpack the product table, extended modules and extended products loaded by the remote modules
        val (table, modules, products) = remoteModulesDef.await()
        // The remote modules result is destructured into three parts.
        productTable = table
        extendedModules = modules
        extendedProducts = products

        checkVersionResult = checkVersionResultDef.await()
    }
}

fun UbiAuthService.reloadAccountMessagesUnread(context: Context): Int {
    val unread = UbiAccountMessage.countUnread(context, UbiAccountMessage.MessageType.All)
    _accountMessagesUnread.value = unread
    return unread
}

fun UbiAuthService.addCachedAccount(context: Context, type: SignInType, server: UbiServer): Pair<UbiServer, UbiAccount> {
    return try {
        when (type) {
            is SignInType.UsernamePassword -> {
                Pair(server, UbiAccount.login(context, type.username, type.password, server))
            }
            is SignInType.PrimaryTempTokenCode -> {
                Pair(server, UbiAccount.login(context, type.username, type.primaryTempToken, type.code, server))
            }
            is SignInType.RecoveryCode -> {
                // This is not a ServerError, so the catch below rethrows it unchanged.
                throw UbiError.UnexpectedWithMessage("Recovery Code not supported here.")
            }
        }
    } catch (error: java.lang.Exception) {
        if (error !is UbiError.ServerError) throw error
        if (error.errorCode != "permission_denied") throw error
        throw UbiError.InvalidAuthentication(error.desp)
    }
}
