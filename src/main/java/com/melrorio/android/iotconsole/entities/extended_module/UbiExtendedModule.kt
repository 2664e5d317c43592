/*
 * Models one extended module parsed from a remote modules JSON, and decides whether it applies to
 * the current platform, server region and scanned product. The companion's get fetches the modules
 * file and then a localized label file beside it, and passes both to fromModulesDict.
 * fromModulesDict walks each UbiExtendedModulePathKey group and builds its modules through
 * fromRaw. The specifiedUrl becomes every module's base, which also anchors remote icon paths in
 * icon_2. Empty supportedFamilies or supportedProductIds lists mean no constraint, and the
 * getAsJSONObject extension turns a grouped map back into JSON.
 */
package com.melrorio.android.iotconsole.entities.extended_module

import android.content.Context
import android.net.Uri
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.product.UbiFamily
import com.melrorio.android.iotconsole.entities.product.UbiProductId
import com.melrorio.android.iotconsole.entities.product.UbiQRCode
import com.melrorio.android.iotconsole.extensions.getUbiLangCode
import com.melrorio.android.iotconsole.extensions.string.asLocalizedString
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.utils.getExtendedModules
import com.melrorio.android.iotconsole.services.remote.utils.getExtendedProductsLocalizedFile
import com.melrorio.android.iotconsole.services.utils.ULog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * When built by fromRaw, label holds the raw label with dots turned into underscores and stays
 * private, while localizedLabel carries the display text. base is the modules URL, and it is empty
 * when none was given, which turns off remote icon resolution.
 */
data class UbiExtendedModule (
    val id: String,
    val index: Double = DEFAULT_EXTENDED_MODULE_INDEX,
    private val label: String,
    val icon: String = "",
    val entry: String,
    val sharedAccess: Boolean = false,
    val fastAccess: Boolean = false,
    val customRegionAccess: Boolean = true,
    val relatedContentKeys: List<RelatedContentKey> = listOf(),

    val platforms: List<String> = listOf(),  // ["ios", "android"]
    val supportedFamilies: List<String> = listOf(),
    val supportedProductIds: List<String> = listOf(),

    val base: String = "",
    val localizedLabel: String,
){
    /**
     * The prefix chooses the variant: "remote:" with a non-empty base gives Remote, and "system:"
     * gives System with dots replaced by underscores. Anything else, including "remote:" when base
     * is empty, gives BuiltIn with the full unchanged string.
     */
    val icon_2: Icon
        get() {
            return if(icon.startsWith("remote:") && base.isNotEmpty()) {
                // Resolve the icon file next to the modules file referenced by base
                val path = icon.replace("remote:", "")
                val uri = Uri.parse(base)
                val segments = uri.pathSegments.toMutableList()
                if (segments.isNotEmpty()) {
                    segments.removeAt(segments.lastIndex)
                }
                // Only the path is cleared and rebuilt, so the query and fragment of base carry
                // over into the icon URL. appendPath encodes each piece it appends.
                val builder = uri.buildUpon().path("")
                segments.forEach { segment -> builder.appendPath(segment) }
                builder.appendPath(path)
                Icon.Remote(builder.build().toString())
            } else if (icon.startsWith("system:")) {
                Icon.System(icon.removePrefix("system:").replace(".", "_"))
            } else Icon.BuiltIn(icon)
        }

    /**
     * Only id, label, entry, the two access flags and the three lists are written. Index, icon,
     * customRegionAccess, relatedContentKeys, base and localizedLabel are left out, so reading
     * this output back with fromRaw yields their fallbacks, for example customRegionAccess false.
     */
    val asJSONObject: JSONObject get() {
        val obj = JSONObject()
        obj.put("id", this.id)
        obj.put("label", this.label)
        obj.put("entry", this.entry)
        obj.put("sharedAccess", this.sharedAccess)
        obj.put("fastAccess", this.fastAccess)
        obj.put("platforms", JSONArray(this.platforms))
        obj.put("supportedFamilies", JSONArray(this.supportedFamilies))
        obj.put("supportedProductIds", JSONArray(this.supportedProductIds))
        return obj
    }

    /**
     * containsAll is true for an empty keys list.
     */
    fun hasContentKeys(keys: List<RelatedContentKey>) = relatedContentKeys.containsAll(keys)
    fun hasContentKey(key: RelatedContentKey) = relatedContentKeys.contains(key)

    sealed class Icon {
        data class BuiltIn(val name: String) : Icon()
        data class System(val name: String) : Icon()
        data class Remote(val url: String) : Icon()
    }


    /**
     * The checks run in order: a module without Android support gives false. When
     * supportFastAccess is requested, the fastAccess flag must be set. After that, a custom-region
     * server requires customRegionAccess, and any other server passes.
     */
    fun isSupportByCurrentScene(context: Context, supportFastAccess: Boolean = false): Boolean {
        if (!isSupportAndroid()) return false
        if (supportFastAccess && !isSupportFastAccess()) return false
        if (UbiServer.current(context).isRegionCustom())
            return isSupportCustomRegion()
        return true
    }

    fun isSupportFastAccess(): Boolean = fastAccess

    fun isSupportCustomRegion(): Boolean = customRegionAccess

    val isMapTrackModule: Boolean
        get() = id == "Channel.MapTrack"

    /**
     * An empty platforms list counts as every platform. The match is case-sensitive, so "Android"
     * does not match.
     */
    fun isSupportAndroid(): Boolean {
        if (platforms.isEmpty()) return true
        return "android" in platforms
    }

    // family
    private fun isSupportFamily(targetFamily: UbiFamily): Boolean {
        if(isFamiliesNoContraints()) return true
        // Family names are compared with the family's rawValue, ignoring case.
        return supportedFamilies.any { it.equals(targetFamily.rawValue, ignoreCase = true) }
    }

    private fun isSupportFamilies(targetFamilies: List<UbiFamily>): Boolean {
        if(isFamiliesNoContraints()) return true
        // One matching family is enough. An empty targetFamilies list gives false when families
        // are constrained.
        return targetFamilies.any { isSupportFamily(it) }
    }

    private fun isFamiliesNoContraints(): Boolean = supportedFamilies.isEmpty()

    // productIds
    private fun isSupportProductId(productId: UbiProductId): Boolean {
        if (isProductIdsNoContraints()) return true
        // Only the scanned id is lowercased before an exact comparison, so a configured id matches
        // only when it is written in lowercase.
        return supportedProductIds.any { it == productId.raw.lowercase() }
    }

    private fun isProductIdsNoContraints(): Boolean = supportedProductIds.isEmpty()

    // qrcode
    fun isSupportQRCode(context: Context, qrcode: UbiQRCode): Boolean {
        // When productId.product is null, families is empty and only the product id list can
        // match.
        val productId = qrcode.productId(context)
        val families = productId.product?.families?: listOf()
        return when {
            // Both lists empty gives true. With only one list set, only that list is checked. With
            // both set, a match on either is enough: supportedFamilies [X] with
            // supportedProductIds [p1] accepts p1 even outside family X.
            isFamiliesNoContraints() && isProductIdsNoContraints() -> {
                true
            }

            isFamiliesNoContraints() -> {
                isSupportProductId(productId)
            }

            isProductIdsNoContraints() -> {
                isSupportFamilies(families)
            }

            else -> {
                isSupportFamilies(families) || isSupportProductId(productId)
            }
        }
    }

    companion object {
        /**
         * Returns the modules grouped by path key. specifiedUrl is passed on to
         * getExtendedModules, and when it is null, base is empty, which disables both the
         * localized file and remote icons.
         */
        fun get(context: Context, specifiedUrl: String? = null): Map<String, List<UbiExtendedModule>> {
            val modulesFile = UbiRemoteService.singleton.getExtendedModules(
                context = context,
                urlStr = specifiedUrl
            )
            var localizedResource: Map<String, String> = mapOf()
            // Any failure while loading the localized labels is swallowed and leaves the empty
            // map, so fromRaw falls back to string resources.
            try {
                localizedResource = getLocalizedResource(context, specifiedUrl, modulesFile.localizedFile)
            } catch (_: Exception) {}
            return fromModulesDict(context, modulesFile.modules, specifiedUrl ?: "", localizedResource)
        }

        private fun getLocalizedResource(context: Context, base: String?, path: String): Map<String, String> {
            if (base.isNullOrEmpty()) return mapOf()
            if (path.isEmpty()) return mapOf()
            var dirURL: String
            try {
                dirURL = base.substringBeforeLast('/') + "/"
            } catch (e: Exception) {
                return mapOf()
            }
            try {
                val url = "$dirURL$path"
                val resp = UbiRemoteService.singleton.getExtendedProductsLocalizedFile(url)
                val dict = resp.parsedResp
                // Uses the first configured locale. A missing language object falls back to "en",
                // and then to an empty map.
                val locale = context.resources.configuration.locales[0]
                val langCode = locale.getUbiLangCode()

                val lang = dict.optJSONObject(langCode) ?: dict.optJSONObject("en") ?: JSONObject()
                // Every key of the chosen language object becomes an entry, and optString turns
                // non-string values into strings.
                return lang.keys().asSequence().associateWith { lang.optString(it) }
            } catch (e: Exception) {
                return mapOf()
            }
        }

        /**
         * Returns null when id, label or entry is missing or empty, and that module is then
         * skipped by fromModulesDict.
         */
        fun fromRaw(context: Context, raw: JSONObject, base: String, localizedResource: Map<String, String>): UbiExtendedModule? {
            val id = raw.optString("id")
            if (id.isEmpty()) return null
            val label = raw.optString("label")
            if (label.isEmpty()) return null
            val entry = raw.optString("entry")
            if (entry.isEmpty()) return null
            // A missing or non-numeric index gives 1000.0.
            val index = raw.optDouble("index", DEFAULT_EXTENDED_MODULE_INDEX)
            val icon = raw.optString("icon") ?: ""
            // A missing platforms key defaults to ios and android. An empty array yields an empty
            // list, which isSupportAndroid treats as unrestricted, so both cases allow Android.
            val platforms: List<String> = raw.optJSONArray("platforms")?.let {
                val items: MutableList<String> = mutableListOf()
                for (i in 0..it.length() - 1) {
                    items.add(it.optString(i))
                }
                items
            } ?: listOf("ios", "android")
            var supportedFamilies: MutableList<String> = mutableListOf()
            raw.optJSONArray("supportedFamilies")?.let {
                for (i in 0..it.length() - 1) {
                    supportedFamilies.add(it.optString(i))
                }
            }
            var supportedProductIds: MutableList<String> = mutableListOf()
            raw.optJSONArray("supportedProductIds")?.let {
                for (i in 0..it.length() - 1) {
                    supportedProductIds.add(it.optString(i))
                }
            }
            val sharedAccess = raw.optBoolean("sharedAccess")
            val fastAccess = raw.optBoolean("fastAccess")
            // Missing flags read as false, so customRegionAccess is false here even though the
            // constructor default is true.
            val customRegionAccess = raw.optBoolean("customRegionAccess")
            ULog("AccountPackage1:relatedContentKeys1:" + raw.optJSONArray("relatedContentKeys"))

            // Unknown keys are skipped
            val relatedContentKeys: MutableList<RelatedContentKey> = mutableListOf()
            raw.optJSONArray("relatedContentKeys")?.let { array ->
                for (i in 0..array.length() - 1) {
                    val item = array.optString(i)
                    item?.let {
                        RelatedContentKey.fromRaw(it)?.let {
                            relatedContentKeys.add(it)
                        }
                    }
                }
            }
            ULog("AccountPackage1:relatedContentKeys2:" + relatedContentKeys)

            // The lookup uses the raw label with its dots, for example "a.b". If it is absent,
            // "a_b" is passed to asLocalizedString instead.
            val localizedLabel = localizedResource[label] ?: label.replace(".", "_").asLocalizedString(context)
            return UbiExtendedModule(
                id = id,
                index = index,
                label = label.replace(".", "_"),
                icon = icon,
                entry = entry,
                sharedAccess = sharedAccess,
                fastAccess = fastAccess,
                customRegionAccess = customRegionAccess,
                relatedContentKeys = relatedContentKeys,
                platforms = platforms,
                supportedFamilies = supportedFamilies,
                supportedProductIds = supportedProductIds,
                base = base,
                localizedLabel= localizedLabel,
            )
        }

        /**
         * Only keys named by UbiExtendedModulePathKey are read, and a value that is not a
         * JSONArray is ignored. A null dict gives an empty map.
         */
        fun fromModulesDict(context: Context, dict: JSONObject?, base: String, localizedResource: Map<String, String>): Map<String, List<UbiExtendedModule>> {
            val modulesDict: MutableMap<String, MutableList<UbiExtendedModule>> = mutableMapOf()
            dict?.let {
                for (classifyKey in UbiExtendedModulePathKey.entries) {
                    if (it.has(classifyKey.rawValue)) {
                        (it.get(classifyKey.rawValue) as? JSONArray)?.let { array ->
                            var modules: MutableList<UbiExtendedModule> = mutableListOf()
                            for (i in 0..array.length() - 1) {
                                // An element that is not an object makes getJSONObject throw, and
                                // the catch skips only that element. Elements that fromRaw rejects
                                // are skipped as well.
                                try{
                                    array.getJSONObject(i)?.let { raw ->
                                        fromRaw(context, raw, base, localizedResource)?.let { module ->
                                            modules.add(module)
                                        }
                                    }
                                } catch (_: Exception) {}
                            }
                            // Modules whose id occurs more than once are dropped
                            val modulesMap = modules.groupBy { it.id}
                            // Deduplication works per group: ids [a, b, a] leave only [b], while
                            // the same id in two different groups stays in both.
                            modules = modules.filter { modulesMap[it.id]?.count() == 1 } as MutableList<UbiExtendedModule>
                            modulesDict[classifyKey.rawValue] = modules
                        }
                    }
                }
            }

            return modulesDict
        }
    }
}

/**
 * The sort index given to modules that specify none, used both as the constructor default and in
 * fromRaw.
 */
private const val DEFAULT_EXTENDED_MODULE_INDEX:Double = 1000.0

/**
 * Each group becomes an array of asJSONObject results under the same key. Null values are skipped,
 * and empty lists give empty arrays.
 */
@Throws(JSONException::class)
fun Map<String, List<UbiExtendedModule>>.getAsJSONObject():JSONObject{
    val json = JSONObject()
    for(key in keys){
        val modules = this[key]
        if (modules != null) {
            val array = JSONArray()
            modules.map { it.asJSONObject }.forEach {
                array.put(it)
            }

            json.put(key, array)
        }
    }
    return json
}
