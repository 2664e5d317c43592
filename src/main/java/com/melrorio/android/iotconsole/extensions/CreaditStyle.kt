package com.melrorio.android.iotconsole.extensions

/**
 * How credits are written: Dynamic keeps every significant fraction digit, Fixed_RoundDown always
 * shows two fraction digits, truncated (used for balances).
 */
enum class CreaditStyle {
    Dynamic,
    Fixed_RoundDown
}
