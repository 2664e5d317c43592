/*
 * Wraps either one of the app's built-in enum products or an extended product from the shared auth
 * service, and answers setup and network capability questions for it. Companion `get` turns a
 * product id into a wrapper, trying the built-in enum first and the extended list second. Built-in
 * answers come from hard-coded constant checks in this class. Extended answers are delegated to
 * the wrapped product's own properties. Family membership is recursive: some parent families
 * include their child families, so the capability checks and `families` can match a product
 * through a parent family.
 */
package com.melrorio.android.iotconsole.entities.product

import android.content.Context

import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.services.auth.UbiAuthService

/**
 * Sealed with exactly two cases. Every `when (this)` below is exhaustive without an `else`, so
 * adding a third case makes each property fail to compile until it handles the new case.
 */
sealed class UbiProduct {
    data class BuiltIn(val product: AppBuiltInProduct) : UbiProduct()
    data class Extended(val product: ExtendedProduct) : UbiProduct()

    companion object {
        /**
         * Called as `UbiProduct["key"]`. Built-in keys are checked first, so if an extended
         * product reuses a built-in key, the built-in wrapper is returned. Returns null when
         * neither source matches.
         */
        operator fun get(productId: String): UbiProduct? {
            val builtInProduct = AppBuiltInProduct.entries.firstOrNull {
                it.key == productId
            }
            if (builtInProduct != null) {
                return BuiltIn(builtInProduct)
            }
            // The extended list is read from the shared auth service on every lookup, so the same
            // id can resolve to null before that list is filled and to a wrapper afterwards.
            val extendedProduct =
                UbiAuthService.shared().extendedProducts.firstOrNull { it.productId == productId }
            if (extendedProduct != null) {
                return Extended(extendedProduct)
            }
            return null
        }
    }

    val isExtended: Boolean
        get() {
            return this is Extended
        }

    /**
     * No built-in product reports a built-in SIM card; only extended products can.
     */
    val isBuiltInSIMCard: Boolean
        get() {
            return when (this) {
                is BuiltIn -> false
                is Extended -> this.product.isBuiltInSIMCard
            }
        }

    /**
     * Whitelist of built-in constants. Any constant not listed, including ones added to the enum
     * later, falls to the `else` branch and reports no SIM network mode.
     */
    val isSupportDeviceNetworkModeSIMCard: Boolean
        get() {
            return when (this) {
                is BuiltIn -> when (this.product) {
                    AppBuiltInProduct.WS1P -> true
                    AppBuiltInProduct.WS1P2G -> true
                    AppBuiltInProduct.WS1P4G -> true
                    AppBuiltInProduct.WS1PB4G -> true
                    AppBuiltInProduct.GS1_AL2G1RS -> true
                    AppBuiltInProduct.GS1_AL4G1RS -> true
                    AppBuiltInProduct.GS1_PL4G1RS -> true
                    AppBuiltInProduct.GS1_AL2G1RS_1DS -> true
                    AppBuiltInProduct.GS1_AL4G1RS_1DS -> true
                    AppBuiltInProduct.GS1_PL4G1RS_1DS -> true
                    AppBuiltInProduct.GS1A_A4G -> true
                    AppBuiltInProduct.GS1A_P4G -> true
                    AppBuiltInProduct.GS1A_AL4G1RS -> true
                    AppBuiltInProduct.GS1A_PL4G1RS -> true
                    AppBuiltInProduct.GS1A_AL4G1RS_1DS -> true
                    AppBuiltInProduct.GS1A_PL4G1RS_1DS -> true
                    AppBuiltInProduct.GS1A_AL4G1RS_V2 -> true
                    AppBuiltInProduct.GS1A_PL4G1RS_V2 -> true
                    AppBuiltInProduct.GS2_EL2G -> true
                    AppBuiltInProduct.GS2_EL4G -> true
                    AppBuiltInProduct.GS2A_EL4G -> true
                    AppBuiltInProduct.SP1_4G -> true
                    AppBuiltInProduct.SP1A_4G -> true
                    AppBuiltInProduct.AQS1_4G -> true
                    AppBuiltInProduct.AQS1A_4G -> true
                    AppBuiltInProduct.LD1_AL4G2L -> true
                    AppBuiltInProduct.NR1_4G -> true
                    AppBuiltInProduct.NR2_C4G -> true
                    AppBuiltInProduct.NR2_C5G -> true
                    AppBuiltInProduct.THS_NEX_4G -> true
                    AppBuiltInProduct.THS_NEX_5G -> true
                    AppBuiltInProduct.GW1_24F4G -> true
                    else -> false
                }

                is Extended -> this.product.isSupportDeviceNetworkModeSIMCard
            }
        }

    /**
     * For built-ins, all four conditions must hold. The product must not be SP1_4G or SP1A_4G, the
     * current server must be in the China region, and the product must support SIM mode. For
     * example, WS1P4G on a China server gives true, while SP1_4G gives false despite being on the
     * SIM whitelist. The enum comparisons come first, so those two products return before
     * `UbiServer.current` is called. Extended products ignore the context.
     */
    fun isSupportDeviceNetworkModeSIMCardAutoConfig(context: Context): Boolean {
        return when (this) {
            is BuiltIn -> this.product != AppBuiltInProduct.SP1_4G
                    && this.product != AppBuiltInProduct.SP1A_4G
                    && UbiServer.current(context).isRegionChina()
                    && this.isSupportDeviceNetworkModeSIMCard

            is Extended -> this.product.isSupportDeviceNetworkModeSIMCardAutoConfig
        }
    }

    /**
     * Every built-in product supports AP setup.
     */
    val isSupportAPSetup: Boolean
        get() {
            return when (this) {
                is BuiltIn -> true
                is Extended -> this.product.isSupportAPSetup
            }
        }

    /**
     * WS1PC1 is matched on its own because its family, WS1P, is not in the list. WS1 itself is not
     * listed, but its child WS1A is. So WS1A gives true through the WS1A family, while WS1 and
     * WS1_CN give false.
     */
    val isSupportBluetoothSetup: Boolean
        get() {
            return when (this) {
                is BuiltIn -> this.product == AppBuiltInProduct.WS1PC1 || isBelongsTo(
                    mutableListOf(
                        UbiFamily.WS1A,
                        UbiFamily.WS1ProB,
                        UbiFamily.SP1,
                        UbiFamily.MS1,
                        UbiFamily.MS1P,
                        UbiFamily.AQS1,
                        UbiFamily.GS1A,
                        UbiFamily.GS2A,
                        UbiFamily.LD1,
                        UbiFamily.NR1,
                        UbiFamily.NR2,
                        UbiFamily.GW1,
                        UbiFamily.THS_NEX,
                    )
                )

                is Extended -> this.product.isSupportBluetoothSetup
            }
        }

    /**
     * GW1_24F4G appears both here and on the SIM whitelist, so it reports both Ethernet and SIM
     * network modes.
     */
    val isSupportDeviceNetworkModeEthernet: Boolean
        get() {
            return when (this) {
                is BuiltIn ->  {
                    this.product == AppBuiltInProduct.GS1_AETH1RS ||
                            this.product == AppBuiltInProduct.GS1_AETH1RS_1DS ||
                            this.product == AppBuiltInProduct.GS1A_AETH1RS ||
                            this.product == AppBuiltInProduct.GS1A_AETH1RS_V2 ||
                            this.product == AppBuiltInProduct.GS1A_AETH1RS_1DS ||
                            this.product == AppBuiltInProduct.LD1_AETH2L ||
                            this.product == AppBuiltInProduct.NR1_ETH ||
                            this.product == AppBuiltInProduct.NR2_CETH ||
                            this.product == AppBuiltInProduct.GW1_24FETH ||
                            this.product == AppBuiltInProduct.GW1_24F4G ||
                            this.product == AppBuiltInProduct.MS1P ||
                            this.product == AppBuiltInProduct.MS1PA
                }

                is Extended -> this.product.isSupportDeviceNetworkModeEthernet
            }
        }

    /**
     * Extended products never report legacy-only BLE. For built-ins, only the four constants
     * listed here do.
     */
    val isBLELegacyModeOnly: Boolean
        get() {
            return when (this) {
                is BuiltIn -> this.product == AppBuiltInProduct.SP1 ||
                        this.product == AppBuiltInProduct.SP1_4G ||
                        this.product == AppBuiltInProduct.MS1 ||
                        this.product == AppBuiltInProduct.MS1P

                is Extended -> false
            }
        }

    /**
     * Every built-in except the two THS_NEX cellular variants supports Wi-Fi network mode. The
     * plain THS_NEX constant still gives true.
     */
    val isSupportDeviceNetworkModeWiFi: Boolean
        get() {
            return when (this) {
                is BuiltIn -> this.product != AppBuiltInProduct.THS_NEX_4G && this.product != AppBuiltInProduct.THS_NEX_5G
                is Extended -> this.product.isSupportDeviceNetworkModeWiFi
            }
        }

    /**
     * Built-ins return null rather than `this`. Extended products suspend until the product's own
     * preparation finishes, then return a new `Extended` that wraps the same product instance.
     * Because it is a data class, the returned value compares equal to the receiver.
     */
    suspend fun prepareAsyncResource(context: Context): UbiProduct? {
        return when (this) {
            is BuiltIn -> null
            is Extended -> {
                this.product.prepareAsyncResource(context)
                Extended(this.product)
            }
        }
    }

    /**
     * True when the product matches at least one family, using the single-family check below. An
     * empty list gives false.
     */
    fun isBelongsTo(families: List<UbiFamily>): Boolean {
        return families.any { this.isBelongsTo(it) }
    }

    /**
     * Tests every `UbiFamily` constant in declaration order and builds a new list on each access.
     * A product can appear under several families because parents include their children. For
     * example, GS1A_A4G yields both GS1 and GS1A.
     */
    val families: MutableList<UbiFamily>
        get() {
            return UbiFamily.entries.filter { this.isBelongsTo(it) }.toMutableList()
        }

    /**
     * The built-in branch is an exhaustive `when` over `UbiFamily` with no `else`, so a new family
     * constant needs its own branch. Parent families call back into this method for their
     * children. The recursion ends because no child family refers back to a parent. HW1 and WS3
     * never match a built-in product. Extended products answer through the wrapped product.
     */
    fun isBelongsTo(family: UbiFamily): Boolean {
        return when (this) {
            is BuiltIn -> when (family) {
                // WS1 includes the WS1A family, so WS1A and WS1A_CN belong to both WS1 and WS1A.
                UbiFamily.WS1 -> this.product == AppBuiltInProduct.WS1 ||
                        this.product == AppBuiltInProduct.WS1_CN ||
                        this.isBelongsTo(family = UbiFamily.WS1A)
                UbiFamily.WS1A -> this.product == AppBuiltInProduct.WS1A ||
                        this.product == AppBuiltInProduct.WS1A_CN
                // WS1P also covers the WS1PL and WS1ProB families. For example, WS1PB4G belongs to
                // WS1P and WS1ProB.
                UbiFamily.WS1P -> this.product == AppBuiltInProduct.WS1P ||
                        this.product == AppBuiltInProduct.WS1PA ||
                        this.product == AppBuiltInProduct.WS1P2G ||
                        this.product == AppBuiltInProduct.WS1P4G ||
                        this.product == AppBuiltInProduct.WS1PC ||
                        this.product == AppBuiltInProduct.WS1PC1 ||
                        this.isBelongsTo(family = UbiFamily.WS1PL) ||
                        this.isBelongsTo(family = UbiFamily.WS1ProB)
                UbiFamily.WS1ProB -> this.product == AppBuiltInProduct.WS1PB ||
                        this.product == AppBuiltInProduct.WS1PB4G
                UbiFamily.WS1PL -> this.product == AppBuiltInProduct.WS1PL
                UbiFamily.HW1 -> false
                // GS1 also covers GS1A and GS1L. Every GS1A product therefore also belongs to GS1.
                UbiFamily.GS1 -> this.product == AppBuiltInProduct.GS1_A ||
                        this.product == AppBuiltInProduct.GS1_AETH1RS ||
                        this.product == AppBuiltInProduct.GS1_AL2G1RS ||
                        this.product == AppBuiltInProduct.GS1_AL4G1RS ||
                        this.product == AppBuiltInProduct.GS1_PL4G1RS ||
                        this.product == AppBuiltInProduct.GS1_AETH1RS_1DS ||
                        this.product == AppBuiltInProduct.GS1_AL2G1RS_1DS ||
                        this.product == AppBuiltInProduct.GS1_AL4G1RS_1DS ||
                        this.product == AppBuiltInProduct.GS1_PL4G1RS_1DS ||
                        this.isBelongsTo(family = UbiFamily.GS1A) ||
                        this.isBelongsTo(family = UbiFamily.GS1L)
                UbiFamily.GS1A -> this.product == AppBuiltInProduct.GS1A_A ||
                        this.product == AppBuiltInProduct.GS1A_A4G ||
                        this.product == AppBuiltInProduct.GS1A_A1RS ||
                        this.product == AppBuiltInProduct.GS1A_AETH1RS ||
                        this.product == AppBuiltInProduct.GS1A_AL4G1RS ||
                        this.product == AppBuiltInProduct.GS1A_PL4G1RS ||
                        this.product == AppBuiltInProduct.GS1A_A1RS_V2 ||
                        this.product == AppBuiltInProduct.GS1A_AETH1RS_V2 ||
                        this.product == AppBuiltInProduct.GS1A_AL4G1RS_V2 ||
                        this.product == AppBuiltInProduct.GS1A_PL4G1RS_V2 ||
                        this.product == AppBuiltInProduct.GS1A_P4G ||
                        this.product == AppBuiltInProduct.GS1A_AETH1RS_1DS ||
                        this.product == AppBuiltInProduct.GS1A_AL4G1RS_1DS ||
                        this.product == AppBuiltInProduct.GS1A_PL4G1RS_1DS ||
                        this.product == AppBuiltInProduct.GS1A_A1RS_1DS
                UbiFamily.GS1L -> this.product == AppBuiltInProduct.GS1L
                // GS2 includes the GS2A family, so GS2A_EL4G matches both GS2 and GS2A.
                UbiFamily.GS2 -> this.product == AppBuiltInProduct.GS2_EL ||
                        this.product == AppBuiltInProduct.GS2_EL2G ||
                        this.product == AppBuiltInProduct.GS2_EL4G ||
                        this.isBelongsTo(family = UbiFamily.GS2A)
                UbiFamily.GS2A -> this.product == AppBuiltInProduct.GS2A_EL ||
                        this.product == AppBuiltInProduct.GS2A_EL4G
                UbiFamily.LD1 -> this.product == AppBuiltInProduct.LD1_A2L ||
                        this.product == AppBuiltInProduct.LD1_AETH2L ||
                        this.product == AppBuiltInProduct.LD1_AL4G2L
                UbiFamily.NR1 -> this.product == AppBuiltInProduct.NR1 ||
                        this.product == AppBuiltInProduct.NR1_ETH ||
                        this.product == AppBuiltInProduct.NR1_4G
                // NR2 has no constants of its own. It matches only through the 4G and 5G
                // subfamilies, using the list overload. For example, NR2_C5G belongs to NR2 and
                // NR2_5G.
                UbiFamily.NR2 -> this.isBelongsTo(families = listOf(UbiFamily.NR2_4G, UbiFamily.NR2_5G))
                UbiFamily.NR2_4G -> this.product == AppBuiltInProduct.NR2_C ||
                        this.product == AppBuiltInProduct.NR2_CETH ||
                        this.product == AppBuiltInProduct.NR2_C4G
                UbiFamily.NR2_5G -> this.product == AppBuiltInProduct.NR2_C5G
                // GW1 includes the GW1_S family along with its three direct constants.
                UbiFamily.GW1 -> this.product == AppBuiltInProduct.GW1_24F ||
                        this.product == AppBuiltInProduct.GW1_24F4G ||
                        this.product == AppBuiltInProduct.GW1_24FETH ||
                        this.isBelongsTo(family = UbiFamily.GW1_S)
                UbiFamily.GW1_S -> this.product == AppBuiltInProduct.GW1_S
                UbiFamily.WS3 -> false
                UbiFamily.CB1 -> this.product == AppBuiltInProduct.CB1
                UbiFamily.SP1 -> this.product == AppBuiltInProduct.SP1 ||
                        this.product == AppBuiltInProduct.SP1_4G ||
                        this.product == AppBuiltInProduct.SP1A ||
                        this.product == AppBuiltInProduct.SP1A_4G ||
                        this.product == AppBuiltInProduct.SP1A_FLU
                // MS1 includes MS1P, so MS1PA belongs to both MS1 and MS1P.
                UbiFamily.MS1 -> this.product == AppBuiltInProduct.MS1 ||
                        this.product == AppBuiltInProduct.MS1A ||
                        this.isBelongsTo(family = UbiFamily.MS1P)
                UbiFamily.MS1P -> this.product == AppBuiltInProduct.MS1P ||
                        this.product == AppBuiltInProduct.MS1PA
                UbiFamily.AQS1 -> this.product == AppBuiltInProduct.AQS1 ||
                        this.product == AppBuiltInProduct.AQS1_4G ||
                        this.product == AppBuiltInProduct.AQS1A ||
                        this.product == AppBuiltInProduct.AQS1A_4G
                // DC1 includes the DC1_L family along with its three direct constants.
                UbiFamily.DC1 -> this.isBelongsTo(family = UbiFamily.DC1_L) ||
                        this.product == AppBuiltInProduct.DC1_DM ||
                        this.product == AppBuiltInProduct.DC1_LD ||
                        this.product == AppBuiltInProduct.DC1_TH
                UbiFamily.DC1_L -> this.product == AppBuiltInProduct.DC1_L
                UbiFamily.THS_NEX -> this.product == AppBuiltInProduct.THS_NEX ||
                        this.product == AppBuiltInProduct.THS_NEX_4G ||
                        this.product == AppBuiltInProduct.THS_NEX_5G
            }
            is Extended -> this.product.isBelongsTo(family)
        }
    }
}
