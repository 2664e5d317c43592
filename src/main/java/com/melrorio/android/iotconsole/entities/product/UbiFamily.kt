/*
 * Looks up a UbiFamily constant from its raw family string, ignoring case, and returns null when
 * nothing matches.
 */
package com.melrorio.android.iotconsole.entities.product

enum class UbiFamily(val rawValue: String) {
    WS1("ws1"),
    WS1A("ws1a"),
    GS1A("gs1a"),
    GS2A("gs2a"),
    WS1ProB("ws1pb"),
    WS1P("ws1p"),
    WS1PL("ws1pl"),
    DC1("dc1"),
    DC1_L("dc1_l"),
    GS1("gs1"),
    GS2("gs2"),
    GS1L("gs1l"),
    LD1("ld1"),
    NR1("nr1"),
    NR2("nr2"),
    NR2_4G("nr2_4g"),
    NR2_5G("nr2_5g"),
    GW1("gw1"),
    GW1_S("gw1_s"),
    CB1("cb1"),
    SP1("sp1"),
    MS1("ms1"),
    HW1("hw1"),
    WS3("ws3"),
    MS1P("ms1p"),
    AQS1("aqs1"),
    THS_NEX("ths_nex");

    companion object {
        fun fromRawValue(rawValue: String?): UbiFamily? {
            // Raw values are all distinct, so at most one entry matches. A null or unknown input
            // gives null, and "WS1PB" finds WS1ProB.
            return entries.firstOrNull { it.rawValue.equals(rawValue, true) }
        }
    }
}
