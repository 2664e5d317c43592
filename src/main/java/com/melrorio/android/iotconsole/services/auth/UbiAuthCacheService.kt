/*
 * Keeps the saved login accounts and their tokens as one JSON document in shared preferences under
 * the login accounts cache key. Each method reads and parses the whole list with Gson, and a
 * missing or unparseable value counts as an empty list. Adding or removing rewrites the whole
 * list, and failures while writing are swallowed. Reading sorts the accounts by account label,
 * then by server label resolved through a Context.
 */
package com.melrorio.android.iotconsole.services.auth

import android.content.Context
import com.google.gson.Gson
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.computedLabel
import com.melrorio.android.iotconsole.entities.account.isEmailAvailable
import com.melrorio.android.iotconsole.entities.account.isMobileAvailable
import com.melrorio.android.iotconsole.services.UbiLocalStorageService
import com.melrorio.android.iotconsole.services.error.UbiError
import java.util.Date

class UbiAuthCacheService {

    fun removeFromCache(server: UbiServer, userId: String) {
        val oldCache = UbiLocalStorageService.singleton.sharedPreferences.getString(UbiLocalStorageService.LocalStorageKey.LOGIN_ACCOUNTS_CACHE.string, null)
        val cachedAccounts = oldCache?.let {
            try {
                Gson().fromJson(it, SerializableRoot::class.java)
            } catch (_: Exception) {
                null
            }
        }?.accounts ?: listOf()

        // Drops only entries that match both the user id and the server, with the server compared
        // by ==, whereas addToCache matches on server.key.
        val newCache = SerializableRoot(cachedAccounts.filterNot { it.userId == userId && it.server == server }.toMutableList())
        try {
            // If the write throws, the caller is not told and the old stored value may remain.
            UbiLocalStorageService.singleton.set(Gson().toJson(newCache), UbiLocalStorageService.LocalStorageKey.LOGIN_ACCOUNTS_CACHE)
        } catch (_: Exception) {
            // Do nothing.
        }
    }

    fun addToCache(server: UbiServer, account: UbiAccount, token: String) {
        val oldCache = UbiLocalStorageService.singleton.sharedPreferences.getString(UbiLocalStorageService.LocalStorageKey.LOGIN_ACCOUNTS_CACHE.string, null)
        val cachedAccounts = oldCache?.let {
            try {
                Gson().fromJson(it, SerializableRoot::class.java)
            } catch (_: Exception) {
                null
            }
        }?.accounts?.toMutableList() ?: mutableListOf()


        // A missing user id throws before anything is written, so the stored cache stays
        // unchanged; mobile and email become empty strings when the account does not offer them.
        val cachedAccount = CachedAccount(
            server = server,
            userId = account.userId ?: throw UbiError.UnexpectedWithMessage("addToCache: No user id."),
            label = account.computedLabel,
            username = account.username ?: "",
            mobile = if (account.isMobileAvailable) account.mobile ?: "" else "",
            email = if (account.isEmailAvailable) account.email ?: "" else "",
            token = token,
            lastCachedAt = Date()
        )

        // Removing before adding keeps at most one entry per user id and server key and moves the
        // refreshed entry to the end: re-adding A on s1 to [A@s1, B@s1] gives [B@s1, A@s1].
        cachedAccounts.removeAll { it.userId == cachedAccount.userId && it.server.key == server.key }
        cachedAccounts.add(cachedAccount)

        val newCache = SerializableRoot(cachedAccounts.toList())
        try {
            UbiLocalStorageService.singleton.set(Gson().toJson(newCache), UbiLocalStorageService.LocalStorageKey.LOGIN_ACCOUNTS_CACHE)
        } catch (_: Exception) {
            // Do nothing.
        }
    }

    /**
     * An Int is treated as a string resource id and resolved via the context, and any other
     * non-String value falls back to toString.
     */
    private fun getStringForLabel(context: Context, label: Any): String {
        return when (label) {
            is Int -> context.getString(label)
            is String -> label
            else -> label.toString()
        }
    }

    fun cachedAccounts(context: Context): List<CachedAccount> {
        val oldCache = UbiLocalStorageService.singleton.sharedPreferences.getString(UbiLocalStorageService.LocalStorageKey.LOGIN_ACCOUNTS_CACHE.string, null)
        val cachedAccounts = oldCache?.let {
            try {
                Gson().fromJson(it, SerializableRoot::class.java)
            } catch (_: Exception) {
                null
            }
        }?.accounts ?: listOf()

        // Two accounts both labeled "Home" on servers labeled "EU" and "US" come out with EU
        // first.
        val sorted = cachedAccounts.sortedWith(compareBy({ it.label }, { getStringForLabel(context, it.server.label) }))
        return sorted
    }

    data class CachedAccount(val server: UbiServer, val userId: String, val label: String, val username: String, val mobile: String, val email: String, val token: String, val lastCachedAt: Date) {
        val description get() = "Cached Account: $label / $server"

        /**
         * A null account never matches, because null never equals the non-null stored userId.
         */
        fun isEqualsTo(server: UbiServer, account: UbiAccount?): Boolean {
            if (server != this.server) return false
            if (account?.userId != this.userId) return false
            return true
        }
    }

    /**
     * Wraps the list so the stored JSON is an object with an accounts field.
     */
    data class SerializableRoot(val accounts: List<CachedAccount>)
}
