/*
 * Maps a raw string to one of four prompt input kinds, falling back to Text when the string is
 * null or unrecognized.
 */
package com.melrorio.android.iotconsole.components.ubi_prompt_provider

/**
 * 提供对弹出输入款的类型描述
 */
enum class PromptType {
    Text,
    Password,
    Number,
    DecimalNumber;
    companion object {
        /**
         * 从字符串创建 type
         */
        fun fromString(raw: String?): PromptType {
            // Lowercasing makes matching case-insensitive, so "DecimalNumber" gives DecimalNumber.
            val rawValue = raw?.lowercase() ?: "text"
            return when (rawValue) {
                "password" -> PromptType.Password
                "number" -> PromptType.Number
                "decimalnumber" -> PromptType.DecimalNumber
                else -> PromptType.Text
            }
        }
    }
}
