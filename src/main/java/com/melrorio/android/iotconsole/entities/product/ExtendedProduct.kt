/*
 * Turns a remote JSON product catalog into per-product capability records and later loads each
 * product's images and translated messages. `get` fetches the catalog, `fromProductsArray` walks
 * its entries, and `fromRaw` expands one entry into one product per string id, parsing setup
 * methods, network modes, features, image URLs and message keys from that entry. Every product
 * starts with `asyncResource` set to Pending, and `prepareAsyncResource` must be called afterwards
 * to preload images and translate messages, which turns it into Ready. Parsing is lenient: missing
 * or mistyped fields become false, empty or skipped, and failed remote calls give an empty list or
 * leave the resource Pending.
 */
package com.melrorio.android.iotconsole.entities.product

import android.content.Context
import android.net.Uri
import com.melrorio.android.iotconsole.components.ubi_async_image.UbiImageLoader
import com.melrorio.android.iotconsole.extensions.getUbiLangCode
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.utils.getExtendedProducts
import com.melrorio.android.iotconsole.services.remote.utils.getExtendedProductsLocalizedFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

data class ExtendedProduct(
    var fromUrl: String,
    var productId: String,
    var families: List<UbiFamily>,
    private var setupMethods: SetupMethods,
    private var deviceNetwork: DeviceNetwork,
    private var deviceFeatures: DeviceFeatures,
    private var images: ProductImages,
    private var localizedFile: String,
    private var localizedMessages: ProductMessages,
    var asyncResource: AsyncResource,
) {
    val id: String get() = productId
    val isSupportAPSetup: Boolean get() = setupMethods.ap
    val isSupportBluetoothSetup: Boolean get() = setupMethods.bluetooth

    val isSupportDeviceNetworkModeWiFi: Boolean get() = deviceNetwork.wifi
    val isSupportDeviceNetworkModeEthernet: Boolean get() = deviceNetwork.ethernet
    val isSupportDeviceNetworkModeSIMCard: Boolean get() = deviceNetwork.simCard
    val isSupportDeviceNetworkModeSIMCardAutoConfig: Boolean get() = deviceNetwork.simCardAutoConfig

    val isBuiltInSIMCard: Boolean get() = deviceFeatures.builtInSIMCard

    /**
     * Compares against the families parsed from this product's catalog entry; an entry without a
     * families array belongs to no family.
     */
    fun isBelongsTo(family: UbiFamily): Boolean {
        return families.contains(family)
    }

    /**
     * There is no failure state: a failed load leaves Pending in place, so a later call to
     * prepareAsyncResource tries again.
     */
    sealed class AsyncResource {
        data object Pending : AsyncResource()
        data class Ready(
            val productImages: ProductImages,
            val productMessages: ProductMessages,
        ) : AsyncResource()

        val description: String get() = when (this) {
            is Pending -> "AsyncResource not loaded."
            is Ready -> "Ready"
        }
    }

    /**
     * When built by fromRaw from a non-null object, the map holds an entry for every MessageKey,
     * so keys lists them all even if the JSON lacked some; the translation loop in
     * prepareAsyncResource relies on that.
     */
    data class ProductMessages(private val dict: Map<MessageKey, String>) {
        val keys: List<MessageKey> get() = dict.keys.toList()
        val values: List<String> get() = dict.values.toList()

        fun get(key: MessageKey): String {
            // A missing key yields an empty string rather than null.
            return dict[key].orEmpty()
        }

        companion object {
            fun fromRaw(raw: JSONObject?): ProductMessages {
                // With no localized-messages object the map is empty, so prepareAsyncResource
                // translates nothing and every message reads as empty.
                if (raw == null) return ProductMessages(mapOf())
                val localizedMessages = mutableMapOf<MessageKey, String>()

                for (key in MessageKey.allValues()) {
                    val localizedString = raw.optString(key.rawValue, "")
                    localizedMessages[key] = localizedString
                }

                return ProductMessages(localizedMessages)
            }
        }

        enum class MessageKey(val rawValue: String) {
            GuideEnableBLEMode("guide-enable-ble-mode"),
            GuideEnableBLEModeEthernet("guide-enable-ble-mode-ethernet"),
            GuideEnableBLEModeSIMCardCustom("guide-enable-ble-mode-simcard-custom"),

            GuideEnableAPMode("guide-enable-ap-mode"),
            GuideEnableAPModeEthernet("guide-enable-ap-mode-ethernet"),
            GuideEnableAPModeSIMCardCustom("guide-enable-ap-mode-simcard-custom"),

            GuideEnableSIMCardAutoConfigMode("guide-enable-simcard-auto-config-mode"),
            ;

            companion object {
                fun allValues(): List<MessageKey> {
                    return values().toList()
                }
            }
        }
    }

    /**
     * Values are absolute image URLs built by fromRaw, and they are what prepareAsyncResource
     * preloads.
     */
    data class ProductImages(private val dict: Map<ImageKey, String>) {
        val keys: List<ImageKey> get() = dict.map { it.key }
        val values: List<String> get() = dict.map { it.value }

        operator fun get(key: ImageKey): String {
            return dict[key].orEmpty()
        }

        companion object {
            fun fromRaw(raw: JSONObject?, fromUrl: String): ProductImages {
                if (raw == null) return ProductImages(mutableMapOf())
                val images = mutableMapOf<ImageKey, String>()

                for (key in ImageKey.values()) {
                    val imagePath = raw.optString(key.rawValue)
                    // Keys with no path are left out of the map, so get returns an empty string
                    // for them.
                    if (imagePath.isEmpty()) continue

                    // Resolve the image path against the directory of fromUrl, keeping its query.
                    val uri = Uri.parse(fromUrl)
                    val directoryPath = uri.pathSegments.subList(0, uri.pathSegments.size - 1).joinToString("/")
                    val directoryUri = uri.buildUpon().path(directoryPath).clearQuery()
                    val imageRemoteUrl = directoryUri.build().toString() + "/" + imagePath + (uri.query?.let { "?$it" } ?: "")
                    images[key] = imageRemoteUrl
                }

                return ProductImages(images)
            }
        }

        enum class ImageKey(val rawValue: String) {
            Product("product"),

            GuideEnableBLEMode("guide-enable-ble-mode"),
            GuideEnableBLEModeEthernet("guide-enable-ble-mode-ethernet"),
            GuideEnableBLEModeSIMCardCustom("guide-enable-ble-mode-simcard-custom"),

            GuideEnableAPMode("guide-enable-ap-mode"),
            GuideEnableAPModeEthernet("guide-enable-ap-mode-ethernet"),
            GuideEnableAPModeSIMCardCustom("guide-enable-ap-mode-simcard-custom"),

            GuideEnableSIMCardAutoConfigMode("guide-enable-simcard-auto-config-mode"),

            InsertSIMCard("insert-simcard"),
            InsertEthernet("insert-ethernet");

            companion object
        }
    }

    data class SetupMethods(var bluetooth: Boolean, var ap: Boolean) {
        companion object {
            fun fromRaw(raw: JSONObject?): SetupMethods {
                if (raw == null) return SetupMethods(false, false)
                // optBoolean gives false when the key is absent, so an unlisted setup method
                // counts as unsupported.
                val bluetooth = raw.optBoolean("bluetooth")
                val ap = raw.optBoolean("ap")
                return SetupMethods(bluetooth, ap)
            }
        }
    }

    data class DeviceNetwork(
        var wifi: Boolean,
        var ethernet: Boolean,
        var simCard: Boolean,
        var simCardAutoConfig: Boolean,
    ) {
        companion object {
            fun fromRaw(raw: JSONObject?): DeviceNetwork {
                if (raw == null) return DeviceNetwork(false, false, false, false)
                val wifi = raw.optBoolean("wifi")
                val ethernet = raw.optBoolean("ethernet")
                // The JSON keys are lowercase and hyphenated, not the property names.
                val simCard = raw.optBoolean("simcard")
                val simCardAutoConfig = raw.optBoolean("simcard-auto-config")

                return DeviceNetwork(wifi, ethernet, simCard, simCardAutoConfig)
            }
        }
    }

    data class DeviceFeatures(var builtInSIMCard: Boolean) {
        companion object {
            fun fromRaw(raw: JSONObject?): DeviceFeatures {
                if (raw == null) return DeviceFeatures(false)
                val builtInSIMCard = raw.optBoolean("built-in-simcard")

                return DeviceFeatures(builtInSIMCard)
            }
        }
    }

    /**
     * Runs on the IO dispatcher. Only a Pending resource is loaded, so calls after a successful
     * load return at once.
     */
    suspend fun prepareAsyncResource(context: Context) = withContext(Dispatchers.IO) {
        if (asyncResource !is AsyncResource.Pending) {
            return@withContext
        }

        try {
            coroutineScope {
                // Preload errors are swallowed so that image problems never block message loading;
                // the image map still goes into Ready either way.
                val imagesPrepareTask = async {
                    try {
                        UbiImageLoader.preload(urlStrings = images.values)
                    } catch (_: Exception) {
                    }
                }

                val messagePrepareTask = async {
                    val localizedFilePath =
                        Uri.parse(fromUrl).toString().substringBeforeLast("/") + "/" + localizedFile
                    val extendedProductsLocalizedFile =
                        UbiRemoteService.singleton.getExtendedProductsLocalizedFile(localizedFilePath)

                    val localizedFileDict = extendedProductsLocalizedFile.parsedResp
                    // Only the first configured locale is consulted.
                    val currentLanguage = context.resources.configuration.locales[0].getUbiLangCode()
                    // Falls back from the current language to en and then to an empty object; with
                    // the empty object every message keeps its source text.
                    val messageDict = localizedFileDict.optJSONObject(currentLanguage) ?: localizedFileDict.optJSONObject("en") ?: JSONObject()

                    val selfKeys = localizedMessages.keys
                    val localizedMessagesDict = JSONObject()
                    for (key in selfKeys) {
                        try {
                            val sourceText = localizedMessages.get(key)
                            // The catalog's message values act as lookup keys into the language
                            // object. Example: GuideEnableAPMode = hold-button with messageDict
                            // {hold-button: Hold the button} gives Hold the button, while a
                            // missing entry keeps hold-button.
                            val translatedText = messageDict.optString(sourceText, sourceText)
                            localizedMessagesDict.put(key.rawValue, translatedText)
                        } catch (_: Exception) {
                        }
                    }
                    // fromRaw fills every MessageKey again, so any key without an entry here
                    // becomes an empty string.
                    return@async ProductMessages.fromRaw(localizedMessagesDict)
                }
                // Both tasks finish before the state changes. If the message task throws (for
                // example on a network error), coroutineScope cancels the other task, the outer
                // catch absorbs the error and the resource stays Pending.
                imagesPrepareTask.await()
                val ubiProductMessages = messagePrepareTask.await()
                // Uses the image map computed at parse time; preloading does not change it.
                asyncResource = AsyncResource.Ready(images, ubiProductMessages)
            }
        } catch (_: Exception) {
        }
    }

    companion object {
        /**
         * One catalog entry may list several product ids and yields one product per string id;
         * non-string ids are skipped, and an entry without product-ids yields nothing.
         */
        private fun fromRaw(raw: JSONObject, fromUrl: String): List<ExtendedProduct> {
            val productIds = raw.optJSONArray("product-ids") ?: return emptyList()
            val familiesRaw = raw.optJSONArray("families")
            val families: List<UbiFamily> = if (familiesRaw != null) {
                val familiesRawList = mutableListOf<UbiFamily>()
                familiesRaw.let {
                    for (i in 0 until it.length()) {
                        val valueRaw = it.get(i)
                        if (valueRaw is String) {
                            // Family strings for which fromRawValue returns null are dropped, as
                            // are non-string values.
                            val family = UbiFamily.fromRawValue(valueRaw)
                            if (family != null) {
                                familiesRawList.add(family)
                            }
                        }
                    }
                }
                familiesRawList.toList()
            } else {
                emptyList()
            }
            val localizedFile = raw.optString("localized-file") ?: ""
            val setupMethodsRaw = raw.optJSONObject("setup-methods")
            val deviceNetworkRaw = raw.optJSONObject("device-network")
            val deviceFeaturesRaw = raw.optJSONObject("device-features")
            val productImagesRaw = raw.optJSONObject("images")
            val localizedMessagesRaw = raw.optJSONObject("localized-messages")

            val extendedProducts = mutableListOf<ExtendedProduct>()

            // The sub-objects are parsed again for each id, so products from the same entry do not
            // share mutable SetupMethods, DeviceNetwork or DeviceFeatures instances; the immutable
            // families list is shared.
            for (i in 0 until productIds.length()) {
                val productIdRaw = productIds.get(i)
                if (productIdRaw is String) {
                    val product = ExtendedProduct(
                        fromUrl = fromUrl,
                        productId = productIdRaw,
                        families = families,
                        setupMethods = SetupMethods.fromRaw(setupMethodsRaw),
                        deviceNetwork = DeviceNetwork.fromRaw(deviceNetworkRaw),
                        deviceFeatures = DeviceFeatures.fromRaw(deviceFeaturesRaw),
                        images = ProductImages.fromRaw(productImagesRaw, fromUrl),
                        localizedFile = localizedFile,
                        localizedMessages = ProductMessages.fromRaw(localizedMessagesRaw),
                        asyncResource = AsyncResource.Pending
                    )
                    extendedProducts.add(product)
                }
            }

            return extendedProducts.toList()
        }

        private fun fromProductsArray(array: JSONArray?, fromUrl: String): List<ExtendedProduct> {
            val products = mutableListOf<ExtendedProduct>()

            array?.let {
                for (i in 0 until it.length()) {
                    val productRaw = it.get(i)
                    // Entries that are not JSON objects are skipped; a null array gives an empty
                    // list.
                    if (productRaw is JSONObject) {
                        val productInstances = fromRaw(productRaw, fromUrl)
                        products.addAll(productInstances)
                    }
                }
            }

            return products
        }

        /**
         * Any exception from the remote call, or a null result, gives an empty list. The
         * response's fromUrl becomes the base for image and localized-file URLs, and every
         * returned product is still Pending.
         */
        fun get(context: Context, specifiedUrl: String? = null): List<ExtendedProduct> {
            val extendedProducts = try {
                UbiRemoteService.singleton.getExtendedProducts(context, specifiedUrl)
            } catch (_: Exception) {
                null
            }
            return if (extendedProducts != null) {
                fromProductsArray(extendedProducts.products, extendedProducts.fromUrl)
            } else {
                emptyList()
            }
        }
    }
}
