/*
 * Content-based equality and hashing for UbiChannelRule, written as extension functions over the
 * same set of properties so that rules which compare equal also hash alike.
 */
package com.melrorio.android.iotconsole.entities.rule

import java.util.Objects

// Compares rules by content; the frequency is compared by its value
fun UbiChannelRule.equals(other: Any?): Boolean {
    // The identity check skips the walk over every property when both references point to the same
    // rule.
    if (this === other) return true
    if (other !is UbiChannelRule) return false

    // Any property listed here must also appear in hashCode; otherwise two equal rules could hash
    // differently.
    return actionFrequency == other.actionFrequency &&
        actionSlots == other.actionSlots &&
        batchId == other.batchId &&
        createdAt == other.createdAt &&
        criteria == other.criteria &&
        field == other.field &&
        fieldName == other.fieldName &&
        frequency.value == other.frequency.value &&
        frequencyValue == other.frequencyValue &&
        lastResult == other.lastResult &&
        lastResultTime == other.lastResultTime &&
        latitude == other.latitude &&
        longitude == other.longitude &&
        rEnd == other.rEnd &&
        rStart == other.rStart &&
        recoverAction == other.recoverAction &&
        ruleCondition == other.ruleCondition &&
        ruleName == other.ruleName &&
        ruleStatus == other.ruleStatus &&
        ruleType == other.ruleType &&
        updatedAt == other.updatedAt &&
        userId == other.userId
}

/**
 * Hashes frequency.value rather than frequency, matching equals. Objects.hash accepts null
 * elements, so absent properties hash without throwing.
 */
fun UbiChannelRule.hashCode(): Int = Objects.hash(
    actionFrequency,
    actionSlots,
    batchId,
    createdAt,
    criteria,
    field,
    fieldName,
    frequency.value,
    frequencyValue,
    lastResult,
    lastResultTime,
    latitude,
    longitude,
    rEnd,
    rStart,
    recoverAction,
    ruleCondition,
    ruleName,
    ruleStatus,
    ruleType,
    updatedAt,
    userId
)
