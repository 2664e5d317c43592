package com.melrorio.android.iotconsole.entities.product

/**
 * Each entry carries a lowercase key, and no two keys are equal, so a key names one entry. The
 * constant name can't be derived from the key: SP1_4G has "melrorio-sp1-4g" but WS1P4G has
 * "melrorio-ws1p4g".
 */
enum class AppBuiltInProduct(val key: String) {
    WS1("melrorio-ws1"),
    WS1_CN("melrorio-ws1-cn"),
    WS1A("melrorio-ws1a"),
    WS1A_CN("melrorio-ws1a-cn"),

    WS1P("melrorio-ws1p"),
    WS1PC("melrorio-ws1pc"),

    WS1PB("melrorio-ws1pb"),
    WS1PB4G("melrorio-ws1pb4g"),

    WS1PC1("melrorio-ws1pc1"),
    WS1PA("melrorio-ws1pa"),
    WS1P2G("melrorio-ws1p2g"),
    WS1P4G("melrorio-ws1p4g"),

    WS1PL("melrorio-ws1pl"),

    GS1_A("melrorio-gs1-a"),

    GS1_AETH1RS("melrorio-gs1-aeth1rs"),
    GS1_AL2G1RS("melrorio-gs1-al2g1rs"),
    GS1_AL4G1RS("melrorio-gs1-al4g1rs"),
    GS1_PL4G1RS("melrorio-gs1-pl4g1rs"),
    /**
     * "-1ds" keys are whole keys in their own right, so matching the base key "melrorio-gs1-aeth1rs"
     * won't find this entry.
     */
    GS1_AETH1RS_1DS("melrorio-gs1-aeth1rs-1ds"),
    GS1_AL2G1RS_1DS("melrorio-gs1-al2g1rs-1ds"),
    GS1_AL4G1RS_1DS("melrorio-gs1-al4g1rs-1ds"),
    GS1_PL4G1RS_1DS("melrorio-gs1-pl4g1rs-1ds"),

    GS1A_A("melrorio-gs1a-a"),

    GS1A_A4G("melrorio-gs1a-a4g"),
    GS1A_A1RS("melrorio-gs1a-a1rs"),
    GS1A_AETH1RS("melrorio-gs1a-aeth1rs"),
    GS1A_AL4G1RS("melrorio-gs1a-al4g1rs"),
    GS1A_PL4G1RS("melrorio-gs1a-pl4g1rs"),

    GS1A_A1RS_V2("melrorio-gs1a-a1rs-v2"),
    GS1A_AETH1RS_V2("melrorio-gs1a-aeth1rs-v2"),
    GS1A_AL4G1RS_V2("melrorio-gs1a-al4g1rs-v2"),
    GS1A_PL4G1RS_V2("melrorio-gs1a-pl4g1rs-v2"),

    GS1A_P4G("melrorio-gs1a-p4g"),
    GS1A_AETH1RS_1DS("melrorio-gs1a-aeth1rs-1ds"),
    GS1A_AL4G1RS_1DS("melrorio-gs1a-al4g1rs-1ds"),
    GS1A_PL4G1RS_1DS("melrorio-gs1a-pl4g1rs-1ds"),
    GS1A_A1RS_1DS("melrorio-gs1a-a1rs-1ds"),

    GS1L("melrorio-gs1l"),

    GS2_EL("melrorio-gs2-el"),
    GS2_EL2G("melrorio-gs2-el2g"),
    GS2_EL4G("melrorio-gs2-el4g"),

    GS2A_EL("melrorio-gs2a-el"),
    GS2A_EL4G("melrorio-gs2a-el4g"),

    SP1("melrorio-sp1"),
    SP1_4G("melrorio-sp1-4g"),
    SP1A("melrorio-sp1a"),
    SP1A_4G("melrorio-sp1a-4g"),
    SP1A_FLU("melrorio-sp1a-flu"),

    MS1("melrorio-ms1"),

    MS1P("melrorio-ms1p"),

    MS1A("melrorio-ms1a"),
    MS1PA("melrorio-ms1pa"),

    CB1("melrorio-cb1"),

    AQS1("melrorio-aqs1"),
    AQS1A("melrorio-aqs1a"),
    AQS1_4G("melrorio-aqs1-4g"),
    AQS1A_4G("melrorio-aqs1a-4g"),

    LD1_A2L("melrorio-ld1-a2l"),
    LD1_AL4G2L("melrorio-ld1-al4g2l"),
    LD1_AETH2L("melrorio-ld1-aeth2l"),

    NR1("melrorio-nr1"),
    NR1_4G("melrorio-nr1-4g"),
    NR1_ETH("melrorio-nr1-eth"),

    NR2_C("melrorio-nr2-c"),
    NR2_C4G("melrorio-nr2-c4g"),
    NR2_CETH("melrorio-nr2-ceth"),
    NR2_C5G("melrorio-nr2-c5g"),

    GW1_24F("melrorio-gw1-24f"),
    GW1_24F4G("melrorio-gw1-24f4g"),
    GW1_24FETH("melrorio-gw1-24feth"),
    GW1_S("melrorio-gw1-s"),

    DC1_L("melrorio-dc1-l"),
    DC1_DM("melrorio-dc1-dm"),
    DC1_LD("melrorio-dc1-ld"),
    DC1_TH("melrorio-dc1-th"),

    THS_NEX("melrorio-ths-nex"),
    THS_NEX_4G("melrorio-ths-nex-4g"),
    THS_NEX_5G("melrorio-ths-nex-5g"),

    /**
     * These keys start with "intlite-" rather than "melrorio-", so a check for the "melrorio-" prefix
     * won't match them.
     */
    URBAN_IT1("intlite-light1"),
    URBAN_IS1("intlite-shade1"),
    URBAN_MS1("intlite-ms1"),
}
