/*
 * Holds one account's profile, login token, counters and balance as a mutable data class. Only id
 * gets a random UUID by default and balance defaults to 0.0, so every other field must be passed,
 * even if it is null. Equality and hashing are written by hand over the same eighteen fields,
 * which keeps the two consistent.
 */
package com.melrorio.android.iotconsole.entities.account

import java.util.Objects
import java.util.UUID

import org.json.JSONObject

/**
 * Every property is a var, and each one except id feeds hashCode. Changing a field while the
 * account sits in a HashSet or is a HashMap key leaves it filed under its old hash.
 */
data class UbiAccount(
    var id: UUID = UUID.randomUUID(),
    var tokenId: String?,
    var currentToken: JSONObject?,
    var username: String?,
    var userId: String?,
    var avatarBase: String?,
    var mobile: String?,
    var mobileStatus: String?,
    var email: String?,
    var emailStatus: String?,
    var numChannels: Int?,
    var numDevices: Int?,
    var numSharedToMe: Int?,
    var numSharedToOthers: Int?,
    var timezone: String?,
    var lastLoginTime: String?,
    var backupIp: String?,
    var balance: Double = 0.0,
    var openidWechat: String?
)
{
    // 比较与哈希时不包含 id
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UbiAccount) return false
        // currentToken is compared with JSONObject's equals, which org.json does not override. Two
        // tokens match only when they are the same instance, not when their content is the same.
        return tokenId == other.tokenId &&
                currentToken == other.currentToken &&
                username == other.username &&
                userId == other.userId &&
                avatarBase == other.avatarBase &&
                mobile == other.mobile &&
                mobileStatus == other.mobileStatus &&
                email == other.email &&
                emailStatus == other.emailStatus &&
                timezone == other.timezone &&
                lastLoginTime == other.lastLoginTime &&
                numChannels == other.numChannels &&
                numDevices == other.numDevices &&
                numSharedToMe == other.numSharedToMe &&
                numSharedToOthers == other.numSharedToOthers &&
                backupIp == other.backupIp &&
                balance == other.balance &&
                openidWechat == other.openidWechat
    }

    /**
     * A null field adds 0 to the hash.
     */
    override fun hashCode(): Int =
        Objects.hash(
            tokenId,
            currentToken,
            username,
            userId,
            avatarBase,
            mobile,
            mobileStatus,
            email,
            emailStatus,
            timezone,
            lastLoginTime,
            numChannels,
            numDevices,
            numSharedToMe,
            numSharedToOthers,
            backupIp,
            balance,
            openidWechat
        )

    companion object
}
