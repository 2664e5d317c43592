/*
 * Chooses the artwork and instruction text that walk a user through setting up one device model.
 * The steps covered are enabling BLE setup mode, enabling AP mode, SIM auto-configuration,
 * inserting a SIM card and plugging in an Ethernet cable. Each resolver tests productId against a
 * fixed sequence of UbiFamily values and returns a bundled drawable or string for the first family
 * that matches. When none matches, it falls back to productId.product. An UbiProduct.Extended
 * whose asyncResource is Ready supplies an image URL or a message by key; any other asyncResource
 * state shows its description, and a null or non-Extended product gets a logo, a placeholder image
 * or a placeholder string. prepare is the only member that asks the product to load that
 * asynchronous data, and productId is the only state the class holds.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows.shared

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.MessageType
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.components.ubi_animated_image.Resource
import com.melrorio.android.iotconsole.components.ubi_animated_image.UbiAnimatedImage
import com.melrorio.android.iotconsole.components.ubi_async_image.UbiAsyncImageView
import com.melrorio.android.iotconsole.entities.product.ExtendedProduct
import com.melrorio.android.iotconsole.entities.product.ProductPreviewImage
import com.melrorio.android.iotconsole.entities.product.UbiFamily
import com.melrorio.android.iotconsole.entities.product.UbiProduct
import com.melrorio.android.iotconsole.entities.product.UbiProductId
import com.melrorio.android.iotconsole.views.pages.setup_device.form.enums.SetupDeviceDeviceNetworkMode

/**
 * 提供了根據不同裝置的型號顯示不同安裝引導與說明文字訊息，以及圖片的一些方法
 */
class UbiSetupDeviceResourceManager(
    private val productId: UbiProductId
)
{
    /**
     * instance(productId) only forwards to the constructor, so two calls give two separate
     * managers. Nothing is cached or shared between them, and each manager's answers depend solely
     * on the productId it was built with.
     */
    companion object
    {
        /**
         * 實體化本類別
         *
         * @param productId 裝置型號
         * @return UbiSetupDeviceResourceManager Instance
         */
        fun instance(productId: UbiProductId): UbiSetupDeviceResourceManager = UbiSetupDeviceResourceManager(productId)
    }

    /**
     * 根據產品型號的 [UbiProductId] 產生出對應不同序列的 [UbiProduct] 實體
     *
     * @return [UbiProduct]
     */
    val product: UbiProduct?
        get() = productId.product

    /**
     * Suspends until the product's prepareAsyncResource returns, so it has to be called from a
     * coroutine. The Extended fallbacks in every resolver below read the asyncResource of the same
     * product, and they show its description instead of guide content while it is anything other
     * than Ready. Because of the ?. operator, an id that maps to no product loads nothing and the
     * method returns at once.
     */
    suspend fun prepare(context: Context)
    {
        // product is a computed getter that re-reads productId.product on every access. This call
        // and each later resolver call therefore fetch it anew; the class keeps no reference of
        // its own to the product it prepared.
        product?.prepareAsyncResource(context)
    }


    /**
     * Delegates to the product's ProductPreviewImage composable, imported from the product
     * entities package. When productId maps to no product, nothing is emitted at all, so the
     * caller's layout gets an empty slot rather than the logo or placeholder the other resolvers
     * fall back to.
     */
    @Composable
    fun ResolveProductPreviewImage()
    {
        product?.let {
            it.ProductPreviewImage()
        }
    }


    /**
     * 顯示開啟藍牙設定模式的展示動畫圖或者圖都沒有的文字訊息
     *
     * @param modifier Compose modifier
     * @param deviceNetworkMode 網路設定方式, 有 Default, Ethernet(乙太網路), SIMCard_Normal(SIM卡標準預設), SIMCard_Custom(SIM卡自訂)
     */
    @Composable
    fun ResolveGIFGuideEnableBLEMode(
        modifier: Modifier = Modifier,
        deviceNetworkMode: SetupDeviceDeviceNetworkMode?
    )
    {
        // Families are tested in a fixed order and the first true isBelongsTo wins; if a product
        // ever belonged to two families, the earlier test here would decide its artwork. Every
        // family branch hands a bundled drawable to UbiAnimatedImage without passing modifier.
        // Only the async image and the logo fallback further down apply modifier. Example: a GS1
        // product fails the WS1 and WS1P tests, passes the GS1 test, and shows guide_power_on_gs1
        // whatever deviceNetworkMode is.
        if (productId.isBelongsTo(UbiFamily.WS1))
        {
            // WS1 的開啟藍牙設定圖
            UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_ws1))
        }
        else
        {
            // WS1P is reached only after the WS1 test fails. Moving these tests around changes the
            // result only for a product that passes more than one of them.
            if (productId.isBelongsTo(UbiFamily.WS1P))
            {
                // WS1P 的開啟藍牙設定圖
                UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_ws1p))
            }
            else
            {
                if (productId.isBelongsTo(UbiFamily.GS1))
                {
                    // GS1 的開啟藍牙設定圖
                    UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_gs1))
                }
                else
                {
                    // GS2 is the only family in this method whose bundled animation depends on
                    // deviceNetworkMode. Every other family ignores the parameter and always shows
                    // a single drawable.
                    if (productId.isBelongsTo(UbiFamily.GS2))
                    {
                        // GS2 的開啟藍牙設定圖
                        UbiAnimatedImage(Resource.Local(
                            run {
                                // The when sits inside run only so that it can produce the
                                // drawable id inline as the Resource.Local argument.
                                // SIMCard_Custom selects guide_power_on_gs2_sim_adv, while every
                                // other mode and a null deviceNetworkMode reach else. Example: a
                                // GS2 product in Ethernet mode shows guide_power_on_gs2, the same
                                // animation as with no mode at all.
                                when (deviceNetworkMode)
                                {
                                    SetupDeviceDeviceNetworkMode.SIMCard_Custom -> R.drawable.guide_power_on_gs2_sim_adv
                                    else -> R.drawable.guide_power_on_gs2
                                }
                            }
                        ))
                    }
                    else
                    {
                        if (productId.isBelongsTo(UbiFamily.LD1))
                        {
                            // LD1 的開啟藍牙設定圖
                            UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_ld1))
                        }
                        else
                        {
                            if (productId.isBelongsTo(UbiFamily.AQS1))
                            {
                                // AQS1 的開啟藍牙設定圖
                                UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_aqs1))
                            }
                            else
                            {
                                if (productId.isBelongsTo(UbiFamily.GW1))
                                {
                                    // GW1 的開啟藍牙設定圖
                                    UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_gw1))
                                }
                                else
                                {
                                    // GW1_S has a test of its own that comes after the GW1 test. A
                                    // product for which both tests were true would therefore get
                                    // the GW1 animation.
                                    if (productId.isBelongsTo(UbiFamily.GW1_S))
                                    {
                                        // GW1(S) 的開啟藍牙設定圖
                                        UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_gw1_s))
                                    }
                                    else
                                    {
                                        if (productId.isBelongsTo(UbiFamily.SP1))
                                        {
                                            // SP1 的開啟藍牙設定圖
                                            UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_sp1))
                                        }
                                        else
                                        {
                                            if (productId.isBelongsTo(UbiFamily.MS1))
                                            {
                                                // MS1 的開啟藍牙設定圖
                                                UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_ms1))
                                            }
                                            else
                                            {
                                                if (productId.isBelongsTo(UbiFamily.NR1))
                                                {
                                                    // NR1 的開啟藍牙設定圖
                                                    UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_nr1))
                                                }
                                                else
                                                {
                                                    // NR2_4G and NR2_5G are tested as separate families
                                                    // here, each with its own drawable.
                                                    // ResolveImgInsertEth further down tests a single
                                                    // NR2 family instead.
                                                    if (productId.isBelongsTo(UbiFamily.NR2_4G))
                                                    {
                                                        // NR2_4G 的開啟藍牙設定圖
                                                        UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_nr2_4g))
                                                    }
                                                    else
                                                    {
                                                        if (productId.isBelongsTo(UbiFamily.NR2_5G))
                                                        {
                                                            // NR2_5G 的開啟藍牙設定圖
                                                            UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_nr2_5g))
                                                        }
                                                        else
                                                        {
                                                            // THS_NEX is the last explicit family in this chain.
                                                            // Its drawable is named guide_power_on_ths, without
                                                            // the NEX part, which is the name to look for when
                                                            // replacing the asset.
                                                            if (productId.isBelongsTo(UbiFamily.THS_NEX))
                                                            {
                                                                // THS Nex 的開啟藍牙設定圖
                                                                UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_ths))
                                                            }
                                                            else
                                                            {
                                                                // Reached only when productId matches none of the
                                                                // fourteen families tested above. A null product,
                                                                // caught by the elvis run block, and a product that
                                                                // is not UbiProduct.Extended both show the logo
                                                                // drawable with modifier and ContentScale.Fit. The
                                                                // two fallback blocks are identical, so editing one
                                                                // without the other would make null and non-Extended
                                                                // products look different.
                                                                product?.let { prod ->
                                                                    when (prod)
                                                                    {
                                                                        is UbiProduct.Extended ->
                                                                        {
                                                                            // asyncResource is captured once in a local so the
                                                                            // Ready branch can smart-cast it and reach
                                                                            // productImages. Any state other than Ready shows an
                                                                            // error-styled UbiMessagePanel with that state's
                                                                            // description. A product whose data has not arrived
                                                                            // yet therefore looks like one whose load failed,
                                                                            // unless the two descriptions differ.
                                                                            when (val asyncResource = prod.product.asyncResource)
                                                                            {
                                                                                // 已完成抓取擴充產品後的處理
                                                                                is ExtendedProduct.AsyncResource.Ready ->
                                                                                {
                                                                                    // 展示如何開啟藍牙設定模式引導圖
                                                                                    when (deviceNetworkMode)
                                                                                    {
                                                                                        // deviceNetworkMode picks which of three image keys
                                                                                        // is looked up in productImages, and the result of
                                                                                        // get is passed to UbiAsyncImageView as url
                                                                                        // unchanged. Example: an Extended product in Ready
                                                                                        // state with Ethernet mode loads the image stored
                                                                                        // under GuideEnableBLEModeEthernet.
                                                                                        SetupDeviceDeviceNetworkMode.Ethernet ->
                                                                                        {
                                                                                            UbiAsyncImageView(
                                                                                                modifier = modifier,
                                                                                                url = asyncResource.productImages.get(
                                                                                                    ExtendedProduct.ProductImages.ImageKey.GuideEnableBLEModeEthernet
                                                                                                ),
                                                                                                contentScale = ContentScale.Fit,
                                                                                            )
                                                                                        }

                                                                                        // SIMCard_Custom is the only SIM mode with a key of
                                                                                        // its own. Any other SIM mode shares the generic key
                                                                                        // used by the else branch below.
                                                                                        SetupDeviceDeviceNetworkMode.SIMCard_Custom ->
                                                                                        {
                                                                                            UbiAsyncImageView(
                                                                                                modifier = modifier,
                                                                                                url = asyncResource.productImages.get(
                                                                                                    ExtendedProduct.ProductImages.ImageKey.GuideEnableBLEModeSIMCardCustom
                                                                                                ),
                                                                                                contentScale = ContentScale.Fit,
                                                                                            )
                                                                                        }

                                                                                        else ->
                                                                                        {
                                                                                            // Every remaining mode, and a null deviceNetworkMode
                                                                                            // (a null subject matches neither constant), uses
                                                                                            // the GuideEnableBLEMode key. Example: a Ready
                                                                                            // product with a null mode loads the URL stored
                                                                                            // under GuideEnableBLEMode.
                                                                                            UbiAsyncImageView(
                                                                                                modifier = modifier,
                                                                                                url = asyncResource.productImages.get(
                                                                                                    ExtendedProduct.ProductImages.ImageKey.GuideEnableBLEMode
                                                                                                ),
                                                                                                contentScale = ContentScale.Fit,
                                                                                            )
                                                                                        }
                                                                                    }
                                                                                }

                                                                                // 未完成抓取擴充產品後的處理
                                                                                else ->
                                                                                {
                                                                                    // 展示錯誤訊息
                                                                                    UbiMessagePanel(
                                                                                        message = prod.product.asyncResource.description,
                                                                                        type = MessageType.Error
                                                                                    )
                                                                                }
                                                                            }
                                                                        }

                                                                        else ->
                                                                        {
                                                                            // default error image
                                                                            Image(
                                                                                modifier = modifier,
                                                                                painter = painterResource(R.drawable.melrorio_logo),
                                                                                contentScale = ContentScale.Fit,
                                                                                contentDescription = null
                                                                            )
                                                                        }
                                                                    }
                                                                } ?: run {
                                                                    // default error image
                                                                    Image(
                                                                        modifier = modifier,
                                                                        painter = painterResource(R.drawable.melrorio_logo),
                                                                        contentScale = ContentScale.Fit,
                                                                        contentDescription = null
                                                                    )
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * 顯示開啟藍牙設定模式說明文字訊息 (依照不同網路設定方式顯示各自的說明)
     * 有 Default, Ethernet(乙太網路), SIMCard_Normal(SIM卡標準預設), SIMCard_Custom(SIM卡自訂)
     */
    fun resolveInfoGuideEnableBLEMode(deviceNetworkMode: SetupDeviceDeviceNetworkMode?): Any = when {
        // Returns Any because the branches yield different types. Family branches give R.string
        // Int ids, while the extended fallback gives whatever productMessages.get or
        // asyncResource.description returns, so a caller must check which kind it received before
        // turning it into text. Conditions run top to bottom and the first true one wins. This
        // order differs from the image resolver's, with the NR families before SP1 and MS1, which
        // only matters for a product in more than one family.
        productId.isBelongsTo(UbiFamily.WS1) -> R.string.GuideEnableBLEMode_Info_WS1

        productId.isBelongsTo(UbiFamily.WS1P) -> R.string.GuideEnableBLEMode_Info_WS1P

        productId.isBelongsTo(UbiFamily.GS1) -> R.string.GuideEnableBLEMode_Info_GS1

        // Unlike the image resolver, this returns one string for GS2 whatever deviceNetworkMode
        // is. The mode is consulted only in the extended-product fallback below.
        productId.isBelongsTo(UbiFamily.GS2) -> R.string.GuideEnableBLEMode_Info_GS2

        productId.isBelongsTo(UbiFamily.LD1) -> R.string.GuideEnableBLEMode_Info_LD1

        productId.isBelongsTo(UbiFamily.AQS1) -> R.string.GuideEnableBLEMode_Info_AQS1

        productId.isBelongsTo(UbiFamily.GW1) -> R.string.GuideEnableBLEMode_Info_GW1

        productId.isBelongsTo(UbiFamily.GW1_S) -> R.string.GuideEnableBLEMode_Info_GW1_S

        productId.isBelongsTo(UbiFamily.NR1) -> R.string.GuideEnableBLEMode_Info_NR1

        productId.isBelongsTo(UbiFamily.NR2_4G) -> R.string.GuideEnableBLEMode_Info_NR2_4G

        productId.isBelongsTo(UbiFamily.NR2_5G) -> R.string.GuideEnableBLEMode_Info_NR2_5G

        productId.isBelongsTo(UbiFamily.SP1) -> R.string.GuideEnableBLEMode_Info_SP1

        productId.isBelongsTo(UbiFamily.MS1) -> R.string.GuideEnableBLEMode_Info_MS1

        // THS_NEX is the last explicit family and maps to the GuideEnableBLEMode_Info_THS id.
        // Products outside all listed families fall through to the product-based else branch.
        productId.isBelongsTo(UbiFamily.THS_NEX) -> R.string.GuideEnableBLEMode_Info_THS

        else -> {
            // Reached only when no family test above matched. A null product and a non-Extended
            // product both return GuideEnableBLEMode_Info_Placeholder, the text counterpart of the
            // logo that ResolveGIFGuideEnableBLEMode shows in the same cases.
            product?.let { prod ->
                when (prod)
                {
                    is UbiProduct.Extended ->
                    {
                        // As in the image resolver, only the Ready state exposes productMessages.
                        // Any other state returns its description, so the caller receives status
                        // text in the slot meant for the guide text.
                        when (val asyncResource = prod.product.asyncResource)
                        {
                            // 已完成抓取擴充產品後的處理
                            is ExtendedProduct.AsyncResource.Ready ->
                            {
                                // 展示如何開啟藍牙設定模式引導說明訊息
                                when (deviceNetworkMode)
                                {
                                    // The mode-to-key mapping matches the one in
                                    // ResolveGIFGuideEnableBLEMode, so the picture and the message
                                    // shown for a mode come from matching keys. Example: Ethernet
                                    // mode looks up GuideEnableBLEModeEthernet in both
                                    // productImages and productMessages.
                                    SetupDeviceDeviceNetworkMode.Ethernet ->
                                    {
                                        asyncResource.productMessages.get(ExtendedProduct.ProductMessages.MessageKey.GuideEnableBLEModeEthernet)
                                    }

                                    // SIMCard_Custom reads its own message key, just as the image
                                    // resolver reads its own image key for this mode.
                                    SetupDeviceDeviceNetworkMode.SIMCard_Custom ->
                                    {
                                        asyncResource.productMessages.get(ExtendedProduct.ProductMessages.MessageKey.GuideEnableBLEModeSIMCardCustom)
                                    }

                                    else ->
                                    {
                                        // Any other mode, including null, reads the generic
                                        // GuideEnableBLEMode message key, which keeps this text in
                                        // step with the generic image.
                                        asyncResource.productMessages.get(ExtendedProduct.ProductMessages.MessageKey.GuideEnableBLEMode)
                                    }
                                }
                            }

                            // 未完成抓取擴充產品後的處理
                            else ->
                            {
                                // 有可能抓取資料還沒回來或者是錯誤訊息 (抓取資料失敗) 字串資源
                                prod.product.asyncResource.description
                            }
                        }
                    }

                    else ->
                    {
                        // placeholder text
                        R.string.GuideEnableBLEMode_Info_Placeholder
                    }
                }
            } ?: run {
                // placeholder text
                R.string.GuideEnableBLEMode_Info_Placeholder
            }
        }
    }

    /**
     * 顯示開啟 AP 模式的展示動畫圖
     *
     * @param modifier Compose modifier
     * @param deviceNetworkMode 網路設定方式, 有 Default, Ethernet(乙太網路), SIMCard_Normal(SIM卡標準預設), SIMCard_Custom(SIM卡自訂)
     */
    @Composable
    fun ResolveGIFGuideEnableAPMode(
        modifier: Modifier = Modifier,
        deviceNetworkMode: SetupDeviceDeviceNetworkMode?
    )
    {
        // Uses the same family order and the same guide_power_on drawables as
        // ResolveGIFGuideEnableBLEMode, including the GS2 SIM-custom switch. For every listed
        // family, the AP-mode animation is therefore the one shown for BLE mode; only the
        // extended-product fallback looks up separate AP image keys. As there, modifier is applied
        // only to the async image and logo branches.
        if (productId.isBelongsTo(UbiFamily.WS1))
        {
            // WS1 的開啟 AP 模式圖
            UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_ws1))
        }
        else
        {
            if (productId.isBelongsTo(UbiFamily.WS1P))
            {
                // WS1P 的開啟 AP 模式圖
                UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_ws1p))
            }
            else
            {
                if (productId.isBelongsTo(UbiFamily.GS1))
                {
                    // GS1 的開啟 AP 模式圖
                    UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_gs1))
                }
                else
                {
                    // Makes the same choice as the BLE resolver, written as if/else instead of
                    // when. Only SIMCard_Custom picks the _sim_adv animation, and a null mode
                    // compares unequal and takes the else branch.
                    if (productId.isBelongsTo(UbiFamily.GS2))
                    {
                        // GS2 的開啟 AP 模式圖
                        if (deviceNetworkMode == SetupDeviceDeviceNetworkMode.SIMCard_Custom)
                        {
                            // 自訂 SIM 卡
                            UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_gs2_sim_adv))
                        }
                        else
                        {
                            // 採用標準預設的 SIM 卡
                            UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_gs2))
                        }
                    }
                    else
                    {
                        if (productId.isBelongsTo(UbiFamily.LD1))
                        {
                            // LD1 的開啟 AP 模式圖
                            UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_ld1))
                        }
                        else
                        {
                            if (productId.isBelongsTo(UbiFamily.AQS1))
                            {
                                // AQS1 的開啟 AP 模式圖
                                UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_aqs1))
                            }
                            else
                            {
                                if (productId.isBelongsTo(UbiFamily.GW1))
                                {
                                    // GW1 的開啟 AP 模式圖
                                    UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_gw1))
                                }
                                else
                                {
                                    if (productId.isBelongsTo(UbiFamily.GW1_S))
                                    {
                                        // GW1(S) 的開啟 AP 模式圖
                                        UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_gw1_s))
                                    }
                                    else
                                    {
                                        if (productId.isBelongsTo(UbiFamily.SP1))
                                        {
                                            // SP1 的開啟 AP 模式圖
                                            UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_sp1))
                                        }
                                        else
                                        {
                                            if (productId.isBelongsTo(UbiFamily.MS1))
                                            {
                                                // MS1 的開啟 AP 模式圖
                                                UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_ms1))
                                            }
                                            else
                                            {
                                                if (productId.isBelongsTo(UbiFamily.NR1))
                                                {
                                                    // NR1 的開啟 AP 模式圖
                                                    UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_nr1))
                                                }
                                                else
                                                {
                                                    if (productId.isBelongsTo(UbiFamily.NR2_4G))
                                                    {
                                                        // NR2_4G 的開啟 AP 模式圖
                                                        UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_nr2_4g))
                                                    }
                                                    else
                                                    {
                                                        if (productId.isBelongsTo(UbiFamily.NR2_5G))
                                                        {
                                                            // NR2_5G 的開啟 AP 模式圖
                                                            UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_nr2_5g))
                                                        }
                                                        else
                                                        {
                                                            // THS_NEX again uses guide_power_on_ths, the same
                                                            // animation as in the BLE resolver.
                                                            if (productId.isBelongsTo(UbiFamily.THS_NEX))
                                                            {
                                                                // THS Nex 的開啟 AP 模式圖
                                                                UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_ths))
                                                            }
                                                            else
                                                            {
                                                                // Reached only when none of the fourteen families
                                                                // matched. Null and non-Extended products both show
                                                                // the logo with modifier, exactly as in the BLE
                                                                // resolver; keep the two fallback blocks identical.
                                                                product?.let { prod ->
                                                                    when (prod)
                                                                    {
                                                                        is UbiProduct.Extended ->
                                                                        {
                                                                            // Any state other than Ready renders its description
                                                                            // in an error panel. Ready unlocks productImages for
                                                                            // the AP-specific keys below.
                                                                            when (val asyncResource = prod.product.asyncResource)
                                                                            {
                                                                                // 已完成抓取擴充產品後的處理
                                                                                is ExtendedProduct.AsyncResource.Ready ->
                                                                                {
                                                                                    // 展示如何開啟 AP 模式引導圖
                                                                                    when (deviceNetworkMode)
                                                                                    {
                                                                                        // Example: a Ready product in Ethernet mode loads
                                                                                        // the URL stored under GuideEnableAPModeEthernet,
                                                                                        // the AP counterpart of the BLE Ethernet key.
                                                                                        SetupDeviceDeviceNetworkMode.Ethernet ->
                                                                                        {
                                                                                            UbiAsyncImageView(
                                                                                                modifier = modifier,
                                                                                                url = asyncResource.productImages.get(
                                                                                                    ExtendedProduct.ProductImages.ImageKey.GuideEnableAPModeEthernet
                                                                                                ),
                                                                                                contentScale = ContentScale.Fit,
                                                                                            )
                                                                                        }

                                                                                        // SIMCard_Custom reads
                                                                                        // GuideEnableAPModeSIMCardCustom; no other SIM mode
                                                                                        // has an AP key of its own.
                                                                                        SetupDeviceDeviceNetworkMode.SIMCard_Custom ->
                                                                                        {
                                                                                            UbiAsyncImageView(
                                                                                                modifier = modifier,
                                                                                                url = asyncResource.productImages.get(
                                                                                                    ExtendedProduct.ProductImages.ImageKey.GuideEnableAPModeSIMCardCustom
                                                                                                ),
                                                                                                contentScale = ContentScale.Fit,
                                                                                            )
                                                                                        }

                                                                                        else ->
                                                                                        {
                                                                                            // All remaining modes, and a null deviceNetworkMode,
                                                                                            // read the generic GuideEnableAPMode image key.
                                                                                            UbiAsyncImageView(
                                                                                                modifier = modifier,
                                                                                                url = asyncResource.productImages.get(
                                                                                                    ExtendedProduct.ProductImages.ImageKey.GuideEnableAPMode
                                                                                                ),
                                                                                                contentScale = ContentScale.Fit,
                                                                                            )
                                                                                        }
                                                                                    }
                                                                                }

                                                                                // 未完成抓取擴充產品後的處理
                                                                                else ->
                                                                                {
                                                                                    // 展示錯誤訊息
                                                                                    UbiMessagePanel(
                                                                                        message = prod.product.asyncResource.description,
                                                                                        type = MessageType.Error
                                                                                    )
                                                                                }
                                                                            }
                                                                        }

                                                                        else ->
                                                                        {
                                                                            // default error image
                                                                            Image(
                                                                                modifier = modifier,
                                                                                painter = painterResource(R.drawable.melrorio_logo),
                                                                                contentScale = ContentScale.Fit,
                                                                                contentDescription = null
                                                                            )
                                                                        }
                                                                    }
                                                                } ?: run {
                                                                    // default error image
                                                                    Image(
                                                                        modifier = modifier,
                                                                        painter = painterResource(R.drawable.melrorio_logo),
                                                                        contentScale = ContentScale.Fit,
                                                                        contentDescription = null
                                                                    )
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 顯示開啟 AP 模式說明文字訊息 (依照不同網路設定方式顯示各自的說明)
     * 有 Default, Ethernet(乙太網路), SIMCard_Normal(SIM卡標準預設), SIMCard_Custom(SIM卡自訂)
     */
    fun resolveInfoGuideEnableAPMode(deviceNetworkMode: SetupDeviceDeviceNetworkMode?): Any = when {
        // Has the same shape and the same return-type mix as resolveInfoGuideEnableBLEMode, with
        // GuideEnableAPMode string ids per family and the same NR-before-SP1 ordering. Callers
        // again receive either an Int resource id or the value from productMessages or
        // description, and must handle both.
        productId.isBelongsTo(UbiFamily.WS1) -> R.string.GuideEnableAPMode_Info_WS1

        productId.isBelongsTo(UbiFamily.WS1P) -> R.string.GuideEnableAPMode_Info_WS1P

        productId.isBelongsTo(UbiFamily.GS1) -> R.string.GuideEnableAPMode_Info_GS1

        // The GS2 text here ignores deviceNetworkMode, even though the GS2 AP animation changes
        // for SIMCard_Custom.
        productId.isBelongsTo(UbiFamily.GS2) -> R.string.GuideEnableAPMode_Info_GS2

        productId.isBelongsTo(UbiFamily.LD1) -> R.string.GuideEnableAPMode_Info_LD1

        productId.isBelongsTo(UbiFamily.AQS1) -> R.string.GuideEnableAPMode_Info_AQS1

        productId.isBelongsTo(UbiFamily.GW1) -> R.string.GuideEnableAPMode_Info_GW1

        productId.isBelongsTo(UbiFamily.GW1_S) -> R.string.GuideEnableAPMode_Info_GW1_S

        productId.isBelongsTo(UbiFamily.NR1) -> R.string.GuideEnableAPMode_Info_NR1

        productId.isBelongsTo(UbiFamily.NR2_4G) -> R.string.GuideEnableAPMode_Info_NR2_4G

        productId.isBelongsTo(UbiFamily.NR2_5G) -> R.string.GuideEnableAPMode_Info_NR2_5G

        productId.isBelongsTo(UbiFamily.SP1) -> R.string.GuideEnableAPMode_Info_SP1

        productId.isBelongsTo(UbiFamily.MS1) -> R.string.GuideEnableAPMode_Info_MS1

        productId.isBelongsTo(UbiFamily.THS_NEX) -> R.string.GuideEnableAPMode_Info_THS

        else -> {
            // Reached only when no family matched. Null and non-Extended products yield
            // GuideEnableAPMode_Info_Placeholder.
            product?.let { prod ->
                when (prod)
                {
                    is UbiProduct.Extended ->
                    {
                        // Only Ready exposes productMessages. Any other state returns its
                        // description in place of the guide text.
                        when (val asyncResource = prod.product.asyncResource)
                        {
                            is ExtendedProduct.AsyncResource.Ready ->
                            {
                                // 展示如何開啟 AP 模式引導說明文字訊息
                                when (deviceNetworkMode)
                                {
                                    // Example: a Ready product in Ethernet mode returns the
                                    // message stored under GuideEnableAPModeEthernet, matching the
                                    // image key used for that mode.
                                    SetupDeviceDeviceNetworkMode.Ethernet ->
                                    {
                                        asyncResource.productMessages.get(ExtendedProduct.ProductMessages.MessageKey.GuideEnableAPModeEthernet)
                                    }

                                    // SIMCard_Custom returns the message under
                                    // GuideEnableAPModeSIMCardCustom.
                                    SetupDeviceDeviceNetworkMode.SIMCard_Custom ->
                                    {
                                        asyncResource.productMessages.get(ExtendedProduct.ProductMessages.MessageKey.GuideEnableAPModeSIMCardCustom)
                                    }

                                    else ->
                                    {
                                        // Every other mode and null return the generic
                                        // GuideEnableAPMode message.
                                        asyncResource.productMessages.get(ExtendedProduct.ProductMessages.MessageKey.GuideEnableAPMode)
                                    }
                                }
                            }

                            else ->
                            {
                                // 有可能抓取資料還沒回來或者是錯誤訊息 (抓取資料失敗) 字串資源
                                prod.product.asyncResource.description
                            }
                        }
                    }

                    else ->
                    {
                        // placeholder text
                        R.string.GuideEnableAPMode_Info_Placeholder
                    }
                }
            } ?: run {
                // placeholder text
                R.string.GuideEnableAPMode_Info_Placeholder
            }
        }
    }


    /**
     * 顯示插入 SIM 卡選擇標準預設模式的展示動畫圖
     *
     * @param modifier Compose modifier
     */
    @Composable
    fun ResolveGIFGuideEnableSIMAutoMode(
        modifier: Modifier = Modifier
    )
    {
        // Takes no deviceNetworkMode, so each family maps to one animation and the extended
        // fallback uses the single GuideEnableSIMCardAutoConfigMode key. Most families have a
        // dedicated _sim_auto drawable, but WS1, SP1 and MS1 reuse their power-on animations. This
        // chain has no GW1_S test, so such a product takes whichever earlier test it passes, or
        // else the product fallback. modifier again reaches only the async image and logo
        // branches.
        if (productId.isBelongsTo(UbiFamily.WS1))
        {
            // WS1 的 SIM 卡自動設定模式圖
            UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_ws1))
        }
        else
        {
            // Example: a WS1P product fails the WS1 test and shows guide_power_on_ws1p_sim_auto,
            // not the guide_power_on_ws1p used by the BLE and AP resolvers.
            if (productId.isBelongsTo(UbiFamily.WS1P))
            {
                // WS1P 的 SIM 卡自動設定模式圖
                UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_ws1p_sim_auto))
            }
            else
            {
                if (productId.isBelongsTo(UbiFamily.GS1))
                {
                    // GS1 的 SIM 卡自動設定模式圖
                    UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_gs1_sim_auto))
                }
                else
                {
                    if (productId.isBelongsTo(UbiFamily.GS2))
                    {
                        // GS2 的 SIM 卡自動設定模式圖
                        UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_gs2_sim_auto))
                    }
                    else
                    {
                        if (productId.isBelongsTo(UbiFamily.LD1))
                        {
                            // LD1 的 SIM 卡自動設定模式圖
                            UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_ld1_sim_auto))
                        }
                        else
                        {
                            if (productId.isBelongsTo(UbiFamily.AQS1))
                            {
                                // AQS1 的 SIM 卡自動設定模式圖
                                UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_aqs1_sim_auto))
                            }
                            else
                            {
                                if (productId.isBelongsTo(UbiFamily.GW1))
                                {
                                    // GW1 的 SIM 卡自動設定模式圖
                                    UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_gw1_sim_auto))
                                }
                                else
                                {
                                    // SP1 shows guide_power_on_sp1 here, the same drawable the BLE
                                    // and AP resolvers use for SP1.
                                    if (productId.isBelongsTo(UbiFamily.SP1))
                                    {
                                        // SP1 的 SIM 卡自動設定模式圖
                                        UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_sp1))
                                    }
                                    else
                                    {
                                        if (productId.isBelongsTo(UbiFamily.MS1))
                                        {
                                            // MS1 的 SIM 卡自動設定模式圖
                                            UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_ms1))
                                        }
                                        else
                                        {
                                            if (productId.isBelongsTo(UbiFamily.NR1))
                                            {
                                                // NR1 的 SIM 卡自動設定模式圖
                                                UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_nr1_sim_auto))
                                            }
                                            else
                                            {
                                                if (productId.isBelongsTo(UbiFamily.NR2_4G))
                                                {
                                                    // NR2_4G 的 SIM 卡自動設定模式圖
                                                    UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_nr2_4g_sim_auto))
                                                }
                                                else
                                                {
                                                    if (productId.isBelongsTo(UbiFamily.NR2_5G))
                                                    {
                                                        // NR2_5G 的 SIM 卡自動設定模式圖
                                                        UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_nr2_5g_sim_auto))
                                                    }
                                                    else
                                                    {
                                                        if (productId.isBelongsTo(UbiFamily.THS_NEX))
                                                        {
                                                            // THS 的 SIM 卡自動設定模式圖
                                                            UbiAnimatedImage(Resource.Local(R.drawable.guide_power_on_ths_sim_auto))
                                                        }
                                                        else
                                                        {
                                                            // Uses the same fallback chain as the other guide
                                                            // animations: a null or non-Extended product shows
                                                            // the logo with modifier.
                                                            product?.let { prod ->
                                                                when (prod)
                                                                {
                                                                    is UbiProduct.Extended ->
                                                                    {
                                                                        // The local capture lets Ready smart-cast to reach
                                                                        // productImages. Any other state shows its
                                                                        // description in an error panel.
                                                                        when (val asyncResource = prod.product.asyncResource)
                                                                        {
                                                                            is ExtendedProduct.AsyncResource.Ready ->
                                                                            {
                                                                                // Example: a Ready product loads the URL stored
                                                                                // under GuideEnableSIMCardAutoConfigMode, the same
                                                                                // key the text resolver below uses for its message.
                                                                                UbiAsyncImageView(
                                                                                    modifier = modifier,
                                                                                    url = asyncResource.productImages.get(
                                                                                        ExtendedProduct.ProductImages.ImageKey.GuideEnableSIMCardAutoConfigMode
                                                                                    ),
                                                                                    contentScale = ContentScale.Fit,
                                                                                )
                                                                            }

                                                                            else ->
                                                                            {
                                                                                // 展示錯誤訊息
                                                                                UbiMessagePanel(
                                                                                    message = prod.product.asyncResource.description,
                                                                                    type = MessageType.Error
                                                                                )
                                                                            }
                                                                        }
                                                                    }

                                                                    else ->
                                                                    {
                                                                        // default error image
                                                                        Image(
                                                                            modifier = modifier,
                                                                            painter = painterResource(R.drawable.melrorio_logo),
                                                                            contentScale = ContentScale.Fit,
                                                                            contentDescription = null
                                                                        )
                                                                    }
                                                                }
                                                            } ?: run {
                                                                // default error image
                                                                Image(
                                                                    modifier = modifier,
                                                                    painter = painterResource(R.drawable.melrorio_logo),
                                                                    contentScale = ContentScale.Fit,
                                                                    contentDescription = null
                                                                )
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 顯示插入 SIM 卡選擇標準預設模式說明文字訊息
     */
    fun resolveInfoGuideEnableSIMAutoMode(): Any = when {
        // Takes no parameter and returns Any like the other resolveInfo methods: an Int string id
        // for a listed family, or the productMessages or description value for an extended
        // product. As in the animation resolver, there is no GW1_S test here, and the first
        // matching condition wins.
        productId.isBelongsTo(UbiFamily.WS1) -> R.string.GuideEnableBLEMode_Info_WS1

        productId.isBelongsTo(UbiFamily.WS1P) -> R.string.GuideEnableSIMAutoMode_Info_WS1P

        productId.isBelongsTo(UbiFamily.GS1) -> R.string.GuideEnableSIMAutoMode_Info_GS1

        productId.isBelongsTo(UbiFamily.GS2) -> R.string.GuideEnableSIMAutoMode_Info_GS2

        productId.isBelongsTo(UbiFamily.LD1) -> R.string.GuideEnableSIMAutoMode_Info_LD1

        productId.isBelongsTo(UbiFamily.AQS1) -> R.string.GuideEnableSIMAutoMode_Info_AQS1

        productId.isBelongsTo(UbiFamily.GW1) -> R.string.GuideEnableSIMAutoMode_Info_GW1

        productId.isBelongsTo(UbiFamily.NR1) -> R.string.GuideEnableSIMAutoMode_Info_NR1

        productId.isBelongsTo(UbiFamily.NR2_4G) -> R.string.GuideEnableSIMAutoMode_Info_NR2_4G

        productId.isBelongsTo(UbiFamily.NR2_5G) -> R.string.GuideEnableSIMAutoMode_Info_NR2_5G

        productId.isBelongsTo(UbiFamily.SP1) -> R.string.GuideEnableSIMAutoMode_Info_SP1

        productId.isBelongsTo(UbiFamily.MS1) -> R.string.GuideEnableSIMAutoMode_Info_MS1

        productId.isBelongsTo(UbiFamily.THS_NEX) -> R.string.GuideEnableSIMAutoMode_Info_THS

        else ->
        {
            // Reached only when no family matched. Null and non-Extended products yield
            // GuideEnableSIMAutoMode_Info_Placeholder.
            product?.let { prod ->
                when (prod)
                {
                    is UbiProduct.Extended ->
                    {
                        // Only Ready exposes productMessages. Any other state returns its
                        // description, as the other resolveInfo methods do.
                        when (val asyncResource = prod.product.asyncResource)
                        {
                            is ExtendedProduct.AsyncResource.Ready ->
                            {
                                // Reads one key whatever the network mode:
                                // GuideEnableSIMCardAutoConfigMode, the same key used for the
                                // image.
                                asyncResource.productMessages.get(ExtendedProduct.ProductMessages.MessageKey.GuideEnableSIMCardAutoConfigMode)
                            }

                            else ->
                            {
                                // 有可能抓取資料還沒回來或者是錯誤訊息 (抓取資料失敗) 字串資源
                                prod.product.asyncResource.description
                            }
                        }
                    }

                    else ->
                    {
                        // placeholder text
                        R.string.GuideEnableSIMAutoMode_Info_Placeholder
                    }
                }
            } ?: run {
                // placeholder text
                R.string.GuideEnableSIMAutoMode_Info_Placeholder
            }
        }
    }


    /**
     * 產品是否需要安裝 SIM 卡的說明圖
     */
    @Suppress("SpellCheckingInspection")
    @Composable
    fun ResolveImgInsertSIMCard(modifier: Modifier = Modifier)
    {
        // Shows a static picture, not an animation: each listed family gets a bundled drawable
        // through painterResource with modifier and ContentScale.Fit. The families are tested in
        // this order: AQS1, GS1, GS2, GW1, LD1, NR1, NR2_4G, NR2_5G, SP1, WS1P, THS_NEX. WS1,
        // GW1_S and MS1 have no test here and go to the product fallback. Example: an NR2_5G
        // product fails the first seven tests and shows insert_simcard_nr2_5g.
        if (productId.isBelongsTo(UbiFamily.AQS1))
        {
            Image(
                modifier = modifier,
                painter = painterResource(R.drawable.insert_simcard_aqs1),
                contentDescription = null,
                contentScale = ContentScale.Fit,
            )
        }
        else
        {
            if (productId.isBelongsTo(UbiFamily.GS1))
            {
                Image(
                    modifier = modifier,
                    painter = painterResource(R.drawable.insert_simcard_gs1),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                )
            }
            else
            {
                if (productId.isBelongsTo(UbiFamily.GS2))
                {
                    Image(
                        modifier = modifier,
                        painter = painterResource(R.drawable.insert_simcard_gs2),
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                    )
                }
                else
                {
                    if (productId.isBelongsTo(UbiFamily.GW1))
                    {
                        Image(
                            modifier = modifier,
                            painter = painterResource(R.drawable.insert_simcard_gw1),
                            contentDescription = null,
                            contentScale = ContentScale.Fit,
                        )
                    }
                    else
                    {
                        if (productId.isBelongsTo(UbiFamily.LD1))
                        {
                            Image(
                                modifier = modifier,
                                painter = painterResource(R.drawable.insert_simcard_ld1),
                                contentDescription = null,
                                contentScale = ContentScale.Fit,
                            )
                        }
                        else
                        {
                            if (productId.isBelongsTo(UbiFamily.NR1))
                            {
                                Image(
                                    modifier = modifier,
                                    painter = painterResource(R.drawable.insert_simcard_nr1),
                                    contentDescription = null,
                                    contentScale = ContentScale.Fit,
                                )
                            }
                            else
                            {
                                if (productId.isBelongsTo(UbiFamily.NR2_4G))
                                {
                                    Image(
                                        modifier = modifier,
                                        painter = painterResource(R.drawable.insert_simcard_nr2_4g),
                                        contentDescription = null,
                                        contentScale = ContentScale.Fit,
                                    )
                                }
                                else
                                {
                                    if (productId.isBelongsTo(UbiFamily.NR2_5G))
                                    {
                                        Image(
                                            modifier = modifier,
                                            painter = painterResource(R.drawable.insert_simcard_nr2_5g),
                                            contentDescription = null,
                                            contentScale = ContentScale.Fit,
                                        )
                                    }
                                    else
                                    {
                                        if (productId.isBelongsTo(UbiFamily.SP1))
                                        {
                                            Image(
                                                modifier = modifier,
                                                painter = painterResource(R.drawable.insert_simcard_sp1),
                                                contentDescription = null,
                                                contentScale = ContentScale.Fit,
                                            )
                                        }
                                        else
                                        {
                                            if (productId.isBelongsTo(UbiFamily.WS1P))
                                            {
                                                Image(
                                                    modifier = modifier,
                                                    painter = painterResource(R.drawable.insert_simcard_ws1p),
                                                    contentDescription = null,
                                                    contentScale = ContentScale.Fit,
                                                )
                                            }
                                            else
                                            {
                                                if (productId.isBelongsTo(UbiFamily.THS_NEX))
                                                {
                                                    Image(
                                                        modifier = modifier,
                                                        painter = painterResource(R.drawable.insert_simcard_ths),
                                                        contentDescription = null,
                                                        contentScale = ContentScale.Fit,
                                                    )
                                                }
                                                else
                                                {
                                                    // This fallback differs from the guide animations:
                                                    // null and non-Extended products show
                                                    // R.drawable.placeholder rather than the logo.
                                                    product?.let { prod ->
                                                        when (prod)
                                                        {
                                                            is UbiProduct.Extended ->
                                                            {
                                                                // asynchronous
                                                                when (val pde = prod.product.asyncResource)
                                                                {
                                                                    // ready
                                                                    is ExtendedProduct.AsyncResource.Ready ->
                                                                    {
                                                                        // A Ready product shows the URL stored under the
                                                                        // InsertSIMCard image key.
                                                                        UbiAsyncImageView(
                                                                            url = pde.productImages.get(
                                                                                ExtendedProduct.ProductImages.ImageKey.InsertSIMCard
                                                                            ),
                                                                            contentScale = ContentScale.Fit,
                                                                        )
                                                                    }

                                                                    // others
                                                                    else ->
                                                                    {
                                                                        // Any state other than Ready shows its description
                                                                        // in an error-styled panel, the same as in the other
                                                                        // resolvers.
                                                                        UbiMessagePanel(
                                                                            message = prod.product.asyncResource.description,
                                                                            type = MessageType.Error
                                                                        )
                                                                    }
                                                                }
                                                            }

                                                            else ->
                                                            {
                                                                // A non-Extended product shows the placeholder. This
                                                                // block is identical to the elvis branch for a null
                                                                // product below, so keep the two in step.
                                                                Image(
                                                                    modifier = modifier,
                                                                    painter = painterResource(R.drawable.placeholder),
                                                                    contentDescription = null,
                                                                    contentScale = ContentScale.Fit,
                                                                )
                                                            }
                                                        }
                                                    } ?: run {
                                                        Image(
                                                            modifier = modifier,
                                                            painter = painterResource(R.drawable.placeholder),
                                                            contentDescription = null,
                                                            contentScale = ContentScale.Fit,
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 產品是否需要安裝 SIM 卡的說明文字訊息
     */
    fun resolveInfoInsertSIMCard(context: Context) = when {
        // Unlike the other resolveInfo methods, this resolves the text itself through
        // context.getString and returns a String rather than a resource id. Only THS_NEX has text.
        // Every other product, including extended ones, gets an empty string, and no product data
        // or asyncResource is consulted.
        productId.isBelongsTo(UbiFamily.THS_NEX) -> context.getString(R.string.GuideInsertSIMCard_Info_THS)
        else -> ""
    }



    /**
     * 產品是否需要插入網路線的說明圖
     */
    @Suppress("SpellCheckingInspection")
    @Composable
    fun ResolveImgInsertEth(modifier: Modifier = Modifier)
    {
        // Shows a static picture per family for the Ethernet step. The families are tested in this
        // order: GS1, GS2, GW1, LD1, MS1, NR1, NR2. WS1, WS1P, AQS1, GW1_S, SP1 and THS_NEX have
        // no test here and go to the product fallback. Example: an LD1 product fails the first
        // four tests and shows insert_eth_ld1.
        if (productId.isBelongsTo(UbiFamily.GS1))
        {
            Image(
                modifier = modifier,
                painter = painterResource(R.drawable.insert_eth_gs1),
                contentDescription = null,
                contentScale = ContentScale.Fit
            )
        }
        else
        {
            if (productId.isBelongsTo(UbiFamily.GS2))
            {
                Image(
                    modifier = modifier,
                    painter = painterResource(R.drawable.insert_eth_gs2),
                    contentDescription = null,
                    contentScale = ContentScale.Fit
                )
            }
            else
            {
                if (productId.isBelongsTo(UbiFamily.GW1))
                {
                    Image(
                        modifier = modifier,
                        painter = painterResource(R.drawable.insert_eth_gw1),
                        contentDescription = null,
                        contentScale = ContentScale.Fit
                    )
                }
                else
                {
                    if (productId.isBelongsTo(UbiFamily.LD1))
                    {
                        Image(
                            modifier = modifier,
                            painter = painterResource(R.drawable.insert_eth_ld1),
                            contentDescription = null,
                            contentScale = ContentScale.Fit
                        )
                    }
                    else
                    {
                        if (productId.isBelongsTo(UbiFamily.MS1))
                        {
                            Image(
                                modifier = modifier,
                                painter = painterResource(R.drawable.insert_eth_ms1),
                                contentDescription = null,
                                contentScale = ContentScale.Fit
                            )
                        }
                        else
                        {
                            if (productId.isBelongsTo(UbiFamily.NR1))
                            {
                                Image(
                                    modifier = modifier,
                                    painter = painterResource(R.drawable.insert_eth_nr1),
                                    contentDescription = null,
                                    contentScale = ContentScale.Fit
                                )
                            }
                            else
                            {
                                // NR2 is tested here as one family, while every other resolver in
                                // this class tests NR2_4G and NR2_5G separately.
                                if (productId.isBelongsTo(UbiFamily.NR2))
                                {
                                    Image(
                                        modifier = modifier,
                                        painter = painterResource(R.drawable.insert_eth_nr2),
                                        contentDescription = null,
                                        contentScale = ContentScale.Fit
                                    )
                                }
                                else
                                {
                                    // Reached only when none of the seven families matched. Null
                                    // and non-Extended products show R.drawable.placeholder with
                                    // modifier.
                                    product?.let { prod ->
                                        when (prod)
                                        {
                                            is UbiProduct.Extended ->
                                            {
                                                // asynchronous
                                                when (val pde = prod.product.asyncResource)
                                                {
                                                    // ready
                                                    is ExtendedProduct.AsyncResource.Ready ->
                                                    {
                                                        // A Ready product shows the URL stored under the
                                                        // InsertEthernet image key.
                                                        UbiAsyncImageView(
                                                            url = pde.productImages.get(
                                                                ExtendedProduct.ProductImages.ImageKey.InsertEthernet
                                                            ),
                                                            contentScale = ContentScale.Fit,
                                                        )
                                                    }

                                                    // others
                                                    else ->
                                                    {
                                                        // Any state other than Ready shows its description
                                                        // in an error panel.
                                                        UbiMessagePanel(
                                                            message = prod.product.asyncResource.description,
                                                            type = MessageType.Error
                                                        )
                                                    }
                                                }
                                            }

                                            else ->
                                            {
                                                // A non-Extended product shows the placeholder,
                                                // identical to the elvis branch below.
                                                Image(
                                                    modifier = modifier,
                                                    painter = painterResource(R.drawable.placeholder),
                                                    contentDescription = null,
                                                    contentScale = ContentScale.Fit,
                                                )
                                            }
                                        }
                                    } ?: run {
                                        Image(
                                            modifier = modifier,
                                            painter = painterResource(R.drawable.placeholder),
                                            contentDescription = null,
                                            contentScale = ContentScale.Fit,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 產品是否需要插入網路線的說明文字訊息
     */
    fun resolveInfoInsertEth() = ""
}
