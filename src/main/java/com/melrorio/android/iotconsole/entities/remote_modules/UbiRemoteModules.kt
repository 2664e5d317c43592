/*
 * Fetches a remote modules config, parses its three URL lists into a UbiRemoteModules value, and
 * uses them to load a product table, extended modules and extended products. The companion's
 * loadAll calls get, which asks the remote service for the config and parses it with fromRaw; the
 * instance loadAll then starts three loaders concurrently. Each loader tries the configured URLs
 * and then a no-argument fallback call. Only a missing product table makes the whole load fail,
 * while the other two loaders fall back to empty results.
 */
package com.melrorio.android.iotconsole.entities.remote_modules

import android.content.Context

import com.melrorio.android.iotconsole.entities.account.isDeveloper
import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModule
import com.melrorio.android.iotconsole.entities.extended_module.defaultModules
import com.melrorio.android.iotconsole.entities.product.ExtendedProduct
import com.melrorio.android.iotconsole.entities.product_table.UbiProductTable
import com.melrorio.android.iotconsole.entities.product_table.get
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.utils.getAppModulesConfig

import java.net.URI

import org.json.JSONObject

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

data class UbiRemoteModules(private val productProfiles: List<String>,
                            private val extendedModules: List<String>,
                            private val extendedProducts: List<String>) {

    companion object {
        val empty: UbiRemoteModules get() = UbiRemoteModules(emptyList(), emptyList(), emptyList())

        fun fromRaw(raw: JSONObject, useAlphaChannel: Boolean): UbiRemoteModules {
            // A missing key gives an empty list, and entries equal to the empty string are
            // filtered out; the same parsing is repeated for the other two keys.
            val productProfiles = raw.optJSONArray("product-profiles")?.let{ arr ->
                List(arr.length()) { i ->
                    arr.optString(i)
                }.filter {
                    it.isNotEmpty()
                }
            } ?: emptyList()
            var extendedModules = raw.optJSONArray("extended-modules")?.let{ arr ->
                List(arr.length()) { i ->
                    arr.optString(i)
                }.filter {
                    it.isNotEmpty()
                }
            } ?: emptyList()
            var extendedProducts = raw.optJSONArray("extended-products")?.let{ arr ->
                List(arr.length()) { i ->
                    arr.optString(i)
                }.filter {
                    it.isNotEmpty()
                }
            } ?: emptyList()
            // Only module and product URLs are rewritten on the alpha channel; product profiles
            // keep their original hosts.
            if (useAlphaChannel) {
                extendedModules = replaceHost(extendedModules)
                extendedProducts = replaceHost(extendedProducts)
            }
            return UbiRemoteModules(productProfiles, extendedModules, extendedProducts)
        }

        private fun replaceHost(urls: List<String>): List<String> {
            return urls.map { url ->
                try {
                    val uri = URI(url)
                    // 构建新的URI，只修改host
                    URI(uri.scheme, uri.userInfo, "app-h5.example", uri.port, uri.path, uri.query, uri.fragment).toString()
                } catch (e: Exception) {
                    url
                }
            }
        }

        suspend fun loadAll(context: Context, useAlphaChannel: Boolean): Triple<UbiProductTable, Map<String, List<UbiExtendedModule>>, List<ExtendedProduct>> {
            // If get throws, an empty config is used, so every loader goes straight to its
            // no-argument fallback.
            val modules = try {
                get(context, useAlphaChannel)
            } catch (e: Exception) {
                empty
            }
            return modules.loadAll(context)
        }

        fun get(context: Context, useAlphaChannel: Boolean): UbiRemoteModules {
            val resp = try {
                UbiRemoteService.singleton.getAppModulesConfig(context)
            } catch (_: Exception) {
                null
            }

            // A failed request or a missing parsed body gives an empty JSON object, which fromRaw
            // turns into three empty lists.
            val raw = resp?.parsedResp ?: JSONObject()
            return UbiRemoteModules.fromRaw(raw, useAlphaChannel)
        }
    }

    suspend fun loadAll(context: Context): Triple<UbiProductTable, Map<String, List<UbiExtendedModule>>, List<ExtendedProduct>> {
        // All three async blocks start before any await. The loaders are plain blocking functions,
        // so whether they overlap depends on the caller's dispatcher.
        return coroutineScope {
            val productTableDeferred = async { loadProductTable(context) }
            val extendedModulesDeferred = async { loadExtendedModules(context) }
            val extendedProductsDeferred = async { loadExtendedProducts(context) }

            val productTable = try {
                productTableDeferred.await()
            } catch (_: Exception) {
                null
            }
            val extendedModules = extendedModulesDeferred.await()
            val extendedProducts = extendedProductsDeferred.await()

            // A null product table is raised as an error here, so a returned triple always carries
            // a table.
            Triple(productTable ?: throw UbiError.UnexpectedWithMessage("productTable is loaded but null"), extendedModules, extendedProducts)
        }
    }

    private fun loadProductTable(context: Context): UbiProductTable {
        // Profiles are tried in order, and the first one that loads wins; a profile that throws
        // counts as absent.
        for (productProfile in productProfiles) {
            val productTable = try {
                UbiProductTable.get(context, productProfile)
            } catch (_: Exception) {
                null
            }
            if (productTable != null) {
                return productTable
            }
        }

        // When no profile loads, the no-argument table is tried, and if it also fails the error is
        // InvalidProductProfile.
        return try {
            UbiProductTable.get(context)
        } catch (_: Exception) {
            null
        } ?: throw UbiError.InvalidProductProfile("No product profiles available.")
    }

    private fun loadExtendedModules(context: Context): Map<String, List<UbiExtendedModule>> {
        var ret: MutableMap<String, List<UbiExtendedModule>> = mutableMapOf();

        // Each non-empty result replaces ret entirely, so with URLs A and B both loading, B's map
        // is kept. A non-empty result from the no-argument call below then replaces that as well.
        for (extendedModule in extendedModules) {
            val m = try {
                UbiExtendedModule.get(context, extendedModule)
            } catch (_: Exception) {
                null
            }
            if (!m.isNullOrEmpty()) {
                ret = m.toMutableMap()
            }
        }
        val m = try {
            UbiExtendedModule.get(context)
        } catch (_: Exception) {
            null
        }
        if (!m.isNullOrEmpty()) {
            ret = m.toMutableMap()
        }

        // Developer accounts also get the built-in default modules appended
        val account = UbiAuthService.shared().currentAccount.value
        // Default modules are merged per key: ret["x"]=[m1] plus defaults["x"]=[d1] gives [m1,
        // d1], and keys found only in the defaults are added as they are.
        if (account?.isDeveloper == true) {
            val defaultModules = UbiExtendedModule.defaultModules(context)
            for (pair in defaultModules) {
                var arr = ret[pair.key]
                if (arr != null) {
                    // The += builds a new list because arr is a read-only List, so the result has
                    // to be stored back into the map.
                    arr += pair.value
                    ret[pair.key] = arr
                } else {
                    ret[pair.key] = pair.value
                }
            }
        }

        return ret
    }

    private fun loadExtendedProducts(context: Context): List<ExtendedProduct> {
        // Unlike the module loader, the first non-empty product list returned from the configured
        // URLs is used.
        for (extendedProduct in extendedProducts) {
            val arr = try {
                ExtendedProduct.get(context, extendedProduct)
            } catch (_: Exception) {
                null
            }
            if (!arr.isNullOrEmpty()) {
                return arr
            }
        }

        val arr = try {
            ExtendedProduct.get(context)
        } catch (_: Exception) {
            null
        }
        if (!arr.isNullOrEmpty()) {
            return arr
        }

        // When every source fails or comes back empty, an empty list is returned instead of an
        // error.
        return mutableListOf()
    }
}
