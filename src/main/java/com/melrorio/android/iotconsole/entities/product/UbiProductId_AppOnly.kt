/*
 * Maps a product ID to an app drawable for its icon by testing family membership in a fixed order
 * and returning the first match. hasProductIcon reports whether any family matched, and
 * productIcon uses a generic drawable when none did. Within a series, the broad family is checked
 * first, and a narrower variant then chooses between two icons.
 */
package com.melrorio.android.iotconsole.entities.product

import com.melrorio.android.iotconsole.R

// App icon resource
val UbiProductId.hasProductIcon: Boolean
    get() = productIconResOrNull() != null

val UbiProductId.productIcon: Int
    get() = productIconResOrNull() ?: R.drawable.tv

// Private get product icon
private fun UbiProductId.productIconResOrNull(): Int? {
    // WS1-Series
    if (this.isBelongsTo(listOf<UbiFamily>(UbiFamily.WS1)))
        return R.drawable.producticon_ws1
    // WS1PL is tested only inside the WS1P branch, so an ID in WS1PL but not in WS1P reaches none
    // of the later checks that could match it.
    if (this.isBelongsTo(listOf<UbiFamily>(UbiFamily.WS1P)))
        return if (this.isBelongsTo(listOf<UbiFamily>(UbiFamily.WS1PL))) R.drawable.producticon_ws1pl else R.drawable.producticon_ws1p

    // GS1-Series
    if (this.isBelongsTo(listOf<UbiFamily>(UbiFamily.GS1)))
        return if (this.isBelongsTo(listOf<UbiFamily>(UbiFamily.GS1L))) R.drawable.producticon_gs1_l else R.drawable.producticon_gs1
    if (this.isBelongsTo(listOf<UbiFamily>(UbiFamily.GS2)))
        return R.drawable.producticon_gs2

    // LD1
    if (this.isBelongsTo(listOf<UbiFamily>(UbiFamily.LD1)))
        return R.drawable.producticon_ld1

    // MS1
    if (this.isBelongsTo(listOf<UbiFamily>(UbiFamily.MS1)))
        return R.drawable.producticon_ms1

    // AQS1
    if (this.isBelongsTo(listOf<UbiFamily>(UbiFamily.AQS1)))
        return R.drawable.producticon_aqs1

    // SP1
    if (this.isBelongsTo(listOf<UbiFamily>(UbiFamily.SP1)))
        return R.drawable.producticon_sp1

    // GW1-Series
    if (this.isBelongsTo(listOf<UbiFamily>(UbiFamily.GW1))) {
        return if (this.isBelongsTo(listOf<UbiFamily>(UbiFamily.GW1_S))) R.drawable.producticon_gw1_s
            else R.drawable.producticon_gw1
    }

    // NR-Series
    if (this.isBelongsTo(listOf<UbiFamily>(UbiFamily.NR1)))
        return R.drawable.producticon_nr1
    if (this.isBelongsTo(listOf<UbiFamily>(UbiFamily.NR2)))
        return R.drawable.producticon_nr2

    // HW1
    if (this.isBelongsTo(listOf<UbiFamily>(UbiFamily.HW1)))
        return R.drawable.producticon_hw1

    // WS3
    if (this.isBelongsTo(listOf<UbiFamily>(UbiFamily.WS3)))
        return R.drawable.producticon_ws3

    // THS NeX
    if (this.isBelongsTo(listOf<UbiFamily>(UbiFamily.THS_NEX)))
        return R.drawable.producticon_ths_nex

    // DC1-Series
    if (this.isBelongsTo(listOf<UbiFamily>(UbiFamily.DC1))) {
        // A DC1 ID that is not DC1_L returns null here and skips the remaining checks. It
        // therefore has no icon, and productIcon shows the fallback.
        return if (this.isBelongsTo(listOf<UbiFamily>(UbiFamily.DC1_L))) {
            R.drawable.producticon_dc1_l
        } else {
            null
        }
    }

    // Unregistered IDs also end here, because every isBelongsTo check is false for them.
    return null
}
