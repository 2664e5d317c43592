/*
 * Wraps each raw HTTP response body from the remote service in a small per-endpoint class that
 * parses it as a JSON object and exposes the fields a caller needs. Parsing happens eagerly when a
 * wrapper is constructed. A body that does not parse, or whose top level is not an object, fails
 * right there, in most classes as a RuntimeException carrying the cause and in a few as
 * UbiError.InvalidHttpResponse. Properties declared with get() read the parsed object again on
 * every access, while initialized properties are read once at construction. Missing fields mostly
 * fall back to empty arrays, empty objects, empty strings, zero, false or null rather than
 * throwing.
 */
package com.melrorio.android.iotconsole.services.remote

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.feeds.FromJSONObject
import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeeds
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCardProfile
import com.melrorio.android.iotconsole.services.error.UbiError
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own and only groups the wrappers. Each nested data class derives equals
 * and hashCode from its primary constructor only, so two wrappers built from the same raw text
 * compare equal, plus the extra constructor values where a class has them.
 */
class UbiRemoteServiceResponse {

    /**
     * A login needs a further step exactly when "required_next_step" is a JSON object. account and
     * nextStep are getters that read the parsed object again on each call.
     */
    data class Login(val raw: String) {
        /**
         * Runs during construction, so a bad body such as "OK" or a top-level array like "[]"
         * makes the constructor itself throw, with the original parse exception kept as the cause.
         */
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        /**
         * Built only through fromJSONObject from the "required_next_step" object. The three
         * primary strings are never null and are empty when their keys are absent.
         */
        data class NextStep(
            val type: NextStepType,
            val primary: String,
            val primaryInfo: String,
            val primaryTempToken: String,
            val secondary: NextStepMethod?
        ) {

            /**
             * Either the one recognised step type or Unknown, which carries the raw text so an
             * unrecognised value is not lost.
             */
            sealed class NextStepType {
                data object Use_2FA : NextStepType()
                data class Unknown(val raw: String) : NextStepType()

                /**
                 * Gives a short label, for example Unknown("sms") yields "Unknown(sms)" and
                 * Use_2FA yields "2FA".
                 */
                val description: String
                get() = when (this) {
                    is Use_2FA -> "2FA"
                    is Unknown -> "Unknown($raw)"
                }

                companion object {
                    /**
                     * Matches case-insensitively, so "TWO_FACTOR_AUTH" and "two_factor_auth" both
                     * give Use_2FA. A null input stays null after ?.lowercase() and falls to the
                     * else branch.
                     */
                    fun fromRaw(raw: String?) = when (raw?.lowercase()) {
                        "two_factor_auth" -> Use_2FA
                        else -> {
                            // Calling toString() on a null String? gives the text "null", so a
                            // missing type becomes Unknown("null"). Unknown keeps the original
                            // casing rather than the lowercased form.
                            Unknown(raw.toString())
                        }
                    }
                }
            }

            /**
             * Unlike NextStepType, an unrecognised or empty method maps to null instead of an
             * Unknown case, which is why secondary is nullable.
             */
            sealed class NextStepMethod {
                data object AuthAPP : NextStepMethod()
                data object RecoveryCode : NextStepMethod()

                companion object {
                    fun fromRaw(raw: String?) = when (raw?.lowercase()) {
                        "auth_app" -> AuthAPP
                        "recovery_code" -> RecoveryCode
                        else -> null
                    }
                }
            }

            companion object {
                /**
                 * optString returns "" for an absent key, so a missing "secondary" reaches
                 * NextStepMethod.fromRaw as "". That matches no case, and secondary ends up null.
                 */
                fun fromJSONObject(jsonObj: JSONObject): NextStep {
                    return NextStep(
                        type = jsonObj.optString("type", "").let {
                            // Both an absent "type" and an explicit empty string pass null, so
                            // both produce Unknown("null").
                            if (it.isEmpty()) NextStepType.fromRaw(null) else NextStepType.fromRaw(it)
                        },
                        primary = jsonObj.optString("primary") ?: "",
                        primaryInfo = jsonObj.optString("primary_info") ?: "",
                        primaryTempToken = jsonObj.optString("primary_temp_token") ?: "",
                        secondary = NextStepMethod.fromRaw(jsonObj.optString("secondary")  ?: "")
                    )
                }
            }
        }

        /**
         * Null when "account" is absent or is not a JSON object.
         */
        val account: JSONObject?
        get() = parsedResp.optJSONObject("account")

        val nextStep: NextStep?
        get() {
            // Returns null when "required_next_step" is missing or not an object. Otherwise every
            // call builds a new NextStep from it.
            val nextStepObj = parsedResp.optJSONObject("required_next_step") ?: return null

            return NextStep.fromJSONObject(nextStepObj)
        }

        val isRequiredNextStep: Boolean
        get() {
            // Builds a full NextStep only to test it against null, so it agrees with nextStep by
            // construction.
            return nextStep != null
        }
    }

    /**
     * Reads "users" once at construction. A missing or non-array value gives an empty array.
     */
    data class SearchAccount(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        val users = parsedResp.optJSONArray("users") ?: JSONArray()
    }

    /**
     * Reads "channel_groups", while the two sharing variants below read "groups".
     */
    data class ListGroups(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        val groups: JSONArray = parsedResp.optJSONArray("channel_groups") ?: JSONArray()
    }

    data class ListGroupsSharingToOthers(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        val groups: JSONArray = parsedResp.optJSONArray("groups") ?: JSONArray()
    }

    data class ListGroupsSharedToMe(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        val groups: JSONArray = parsedResp.optJSONArray("groups") ?: JSONArray()
    }

    data class ListChannels(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        /**
         * Each array falls back to empty on its own, so a body with channels but no
         * "virtual_fields" still constructs.
         */
        val channels: JSONArray = parsedResp.optJSONArray("channels") ?: JSONArray()
        val virtualFields: JSONArray = parsedResp.optJSONArray("virtual_fields") ?: JSONArray()
    }

    data class ListGroupChannels(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        /**
         * Unlike the other list wrappers, the !! makes construction throw NullPointerException
         * when "channels" is missing or not an array, so this response must carry that key.
         */
        val channels: JSONArray = parsedResp.optJSONArray("channels")!!
        /**
         * Null when the key is absent. Also null when the key is present but holds JSON null or a
         * non-array, because optJSONArray returns null then. A null here therefore does not tell
         * those cases apart.
         */
        val virtualFields: JSONArray? = if (parsedResp.has("virtual_fields")) parsedResp.optJSONArray("virtual_fields") else null
    }

    data class ListChannelsSharedToMe(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        val channels: JSONArray = parsedResp.optJSONArray("channels") ?: JSONArray()
        val virtualFields: JSONArray = parsedResp.optJSONArray("virtual_fields") ?: JSONArray()
    }

    data class GetChannel(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        /**
         * channel defaults to an empty object. The two access flags read false when missing. Being
         * var outside the constructor, they can be reassigned by callers and do not take part in
         * equals.
         */
        val channel: JSONObject = parsedResp.optJSONObject("channel") ?: JSONObject()
        val virtualFields: JSONArray = parsedResp.optJSONArray("virtual_fields") ?: JSONArray()
        var sharedAccess: Boolean = parsedResp.optBoolean("shared_access")
        var publicAccess: Boolean = parsedResp.optBoolean("public_access")
    }


    /**
     * Collects the "name" of each element of "functions" in array order. A missing or non-array
     * "functions" gives an empty list.
     */
    data class GetVirtualFieldSourceFunctionList(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        var functions: List<String> = parsedResp.optJSONArray("functions")?.let { jsonKeys ->
            val keys = mutableListOf<String>()
            for (i in 0 until jsonKeys.length()) {
                // The catch also skips elements that are not JSON objects, because getJSONObject
                // throws for them. For example [{"name":"avg"}, 5, {}] yields ["avg"].
                try {
                    val jsonObject = jsonKeys.getJSONObject(i)
                    val key = jsonObject.getString("name")
                    keys.add(key)
                } catch (ignored: Exception) {
                    // entries without a name are skipped
                }
            }
            keys
        } ?: emptyList()
    }

    data class GetChannelForwarder(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        /**
         * Read once at construction. Null when "channel_forwarder" is absent or not an object.
         */
        val channelForwarder = parsedResp.optJSONObject("channel_forwarder")
    }

    data class GetAccount(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        /**
         * Returns an empty object rather than null when "account" is missing, unlike
         * Login.account.
         */
        val account: JSONObject
            get() = parsedResp.optJSONObject("account") ?: JSONObject()
    }

    data class GetAccountPreferences(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        /**
         * "settings" is taken as a string holding JSON and parsed again on every access. A missing
         * key gives "" from optString, JSONObject("") throws, and the getter returns an empty
         * object. Text that is not a JSON object ends the same way.
         */
        val settings: JSONObject
            get() {
                return try {
                    JSONObject(parsedResp.optString("settings"))
                } catch (e: Exception) {
                    JSONObject()
                }
            }
    }

    data class GetAccountPlan(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        val userPlan: JSONObject?
            get() = parsedResp.optJSONObject("user_plan")
    }

    data class GetProductTable(val raw: String) {
        /**
         * parsedResp is public here, so callers can read fields beyond account.
         */
        val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        val account: JSONObject
            get() = parsedResp.optJSONObject("account") ?: JSONObject()
    }
    data class GetChannelPlans(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        val plans: JSONArray = parsedResp.optJSONArray("plans") ?: JSONArray()
    }

    data class ListAccountMessages(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        val messages: JSONArray
            get() {
                val obj = parsedResp.optJSONArray("messages")
                return obj ?: JSONArray()
            }

        /**
         * Reads the camelCase key "totalUnread", and yields 0 when it is absent.
         */
        val totalUnread: Int
            get() {
                return parsedResp.optInt("totalUnread", 0)
            }
    }

    data class ReadAccountMessage(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        /**
         * Null when "message" is absent or not an object.
         */
        val message: JSONObject? = parsedResp.optJSONObject("message")
    }

    data class MarkAllAccountMessagesAsRead(val raw: String) {
        /**
         * Exposes no fields. Constructing it only checks that the body parses as a JSON object.
         * The other wrappers with no properties below behave the same way.
         */
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }
    }

    data class GetSMSPriceOfChina(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        /**
         * A missing or non-numeric sms value reads as null.
         */
        val sms: Double?
            get() = parsedResp.optDouble("sms").takeIf { !it.isNaN() }
    }

    data class GetSMSPriceOfInternational(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        /**
         * Null when "sms_pricing" is absent or not an object.
         */
        val smsPricing: JSONObject?
            get() = parsedResp.optJSONObject("sms_pricing")
    }

    data class GetVoiceCallPriceOfInternational(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        /**
         * Like sms and voice, NaN is mapped to null here. A missing or non-numeric price
         * therefore reads as null.
         */
        val price: Double?
            get() = if (parsedResp.optDouble("price").isNaN()) {
                null
            } else {
                parsedResp.optDouble("price")
            }

        /**
         * Empty string when "country" is absent.
         */
        val country: String
            get() {
                return parsedResp.optString("country")
            }
    }

    data class GetVoiceCallPriceOfChina(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        /**
         * Like sms, a missing or non-numeric voice value reads as null.
         */
        val voice: Double?
            get() = parsedResp.optDouble("voice").takeIf { !it.isNaN() }
    }

    data class GetWhatsAppPrice(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        /**
         * Read once at construction. Null when "whatsapp_pricing" is absent or not an object.
         */
        val whatsAppPricing: JSONObject? = parsedResp.optJSONObject("whatsapp_pricing")
    }

    data class GetSIMCardProfile(val raw: String) {
        val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        /**
         * Passes the whole top-level object, not a nested key, to UbiSIMCardProfile.fromJSONObject
         * at construction. Anything that call throws surfaces from this constructor.
         */
        val profile: UbiSIMCardProfile = UbiSIMCardProfile.fromJSONObject(parsedResp)
    }

    data class ListAllSIMCards(val raw: String) {
        /**
         * Offers only the public parsed object, so callers read the SIM card fields from
         * parsedResp themselves.
         */
        val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }
    }

    data class ListAllSIMCardRenewals(val raw: String) {
        val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }
    }

    data class GetTimezones(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            // Unlike most wrappers, a parse failure throws UbiError.InvalidHttpResponse, and the
            // underlying exception is not attached.
            throw UbiError.InvalidHttpResponse
        }

        val timezones: JSONObject
            get() = parsedResp.optJSONObject("timezones") ?: JSONObject()
    }

    /**
     * fromUrl plays no part in parsing. It is kept alongside the response and counts in equals and
     * hashCode.
     */
    data class GetExtendedProducts(val raw: String, val fromUrl: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        val products = parsedResp.optJSONArray("products") ?: JSONArray()
    }

    data class GetExtendedModules(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        /**
         * Null when "modules" is absent or not an object.
         */
        val modules: JSONObject?
        get() = parsedResp.optJSONObject("modules")

        val localizedFile: String
        get() = if (parsedResp.has("localized-file") && !parsedResp.isNull("localized-file")) {
            parsedResp.getString("localized-file")
        } else {
            ""
        }
    }

    data class GetRuleOfChannel(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        /**
         * Returns an empty object when "rule" is missing.
         */
        val rule: JSONObject
            get() = parsedResp.optJSONObject("rule") ?: JSONObject()
    }

    data class ListRulesOfChannel(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        val rules: JSONArray
            get() = parsedResp.optJSONArray("rules") ?: JSONArray()
    }

    /**
     * Reads the same "rules" key as ListRulesOfChannel, with the same empty-array fallback.
     */
    data class ToggleRuleStatusOfChannel(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        val rules: JSONArray
            get() = parsedResp.optJSONArray("rules") ?: JSONArray()
    }

    data class UpdateChannel(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }
    }

    data class DeleteChannel(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }
    }

    /**
     * Construction only checks the body. Each getter then looks up "device" with getJSONObject,
     * which throws JSONException when "device" is missing or not an object. Inner fields that are
     * absent read as "".
     */
    data class AttachDeviceByPidAndSerial(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw UbiError.InvalidHttpResponse
        }

        val channelId: String
            get() = parsedResp.getJSONObject("device").optString("channel_id")

        val productId: String
            get() = parsedResp.getJSONObject("device").optString("product_id")

        val serialNumber: String
            get() = parsedResp.getJSONObject("device").optString("serial")
    }

    data class DeleteRuleOfChannel(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }
    }

    /**
     * from and to are mutable. When passed as null, init fills them, so after construction neither
     * is null.
     */
    data class FetchFeeds constructor(val raw: String, val channel: UbiChannel, var from: Date?, var to: Date?) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        /**
         * Every access builds a new UbiChannelFeeds from the parsed object and stamps it with the
         * current from and to. A read during init therefore sees whatever bounds have been filled
         * so far.
         */
        val feeds: UbiChannelFeeds
            get() {
                return UbiChannelFeeds.FromJSONObject(parsedResp, channel).apply {
                    requestBegin = from
                    requestEnd = to
                }
            }

        /**
         * Must stay below parsedResp, because Kotlin runs initializers in textual order and feeds
         * reads parsedResp. Each bound prefers the caller's date, then the feed's own date, then
         * the current time. For example, with from null and to given, from becomes
         * feeds.firstFeedDate, or now if that is null, and to is untouched. feeds is built once
         * per null bound.
         */
        init {
            from = from ?: feeds.firstFeedDate ?: Date()
            to = to ?: feeds.lastFeedDate ?: Date()
        }
    }

    data class RemoveChannelShares(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }
    }

    data class UpdateChannelVPref(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }
    }

    data class CreateVirtualField(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }
    }

    data class UpdateVirtualField(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }
    }

    data class DeleteVirtualField(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }
    }

    data class DeleteGroup(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }
    }

    data class ShareGroups(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }
    }

    data class SaveGroup(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }
    }

    data class ClearChannelData(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }
    }

    data class GetWechatBindingQRData(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        /**
         * A missing "wechat_ticket" gives an empty object, so expireSeconds reads 0 and url reads
         * "".
         */
        private val wechatTicket: JSONObject
            get() {
                val obj = parsedResp.optJSONObject("wechat_ticket")
                return obj ?: JSONObject()
            }

        val expireSeconds: Long
            get() {
                return wechatTicket.optLong("expire_seconds")
            }

        val url: String
            get() {
                return wechatTicket.optString("url")
            }
    }

    data class GetAPNList(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw UbiError.InvalidHttpResponse
        }

        /**
         * One access-point entry. The three params strings are "" when their keys are absent.
         */
        data class APN(
            val label:String,
            val apnKey: String,
            val user:String,
            val pwd:String
        )
        /**
         * Rebuilds the list from the parsed object on every access. A missing "apn_list" gives an
         * empty list.
         */
        val apnList: List<APN>
        get() {
            val just = parsedResp.optJSONArray("apn_list") ?: return emptyList()

            val apnList = mutableListOf<APN>()
            for (i in 0 until just.length()) {
                // An element that is not a JSON object yields null here, so the let is skipped and
                // nothing is added.
                val apnObj = just.optJSONObject(i)
                val apn:APN? = apnObj?.let { apn ->
                    val label = apn.optString("label", "<No APN Label>")
                    // An entry without a "params" object returns null from the let, and the also
                    // step adds only non-null results. For example
                    // [{"label":"a","params":{"apn":"x"}}, {"label":"b"}] gives one
                    // APN("a","x","","").
                    val params = apn.optJSONObject("params") ?: return@let null
                    val apnKey = params.optString("apn", "")
                    val user = params.optString("user", "")
                    val pwd = params.optString("pwd", "")
                    APN(label, apnKey, user, pwd)
                }
                ?.also {
                    apnList.add(it)
                }

            }
            return apnList
        }
    }

    data class SaveRuleOfChannel(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }
    }
    
    data class GenericResponse(val raw: String) {
        /**
         * Exposes the parsed object directly. Like GetTimezones, a parse failure throws
         * UbiError.InvalidHttpResponse.
         */
        val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw UbiError.InvalidHttpResponse
        }
    }

    data class AlipayTopUp(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        /**
         * Empty string when "alipay_order_str" is absent.
         */
        val alipayOrderStr: String
            get() = parsedResp.optString("alipay_order_str")
    }

    data class WechatPayTopUp(val raw: String) {
             private val parsedResp = try {
                    JSONObject(raw)
                } catch (e: Exception) {
                    throw RuntimeException("Invalid HTTP Response", e)
                }

        /**
         * Each payment field reads "" when absent, and takeIf turns that, or an explicit empty
         * value, into null.
         */
        val prepay_id: String?
            get() {
                return parsedResp.optString("prepay_id", "").takeIf { it.isNotEmpty() }
            }
        val mchid: String?
            get() {
                return parsedResp.optString("mchid", "").takeIf { it.isNotEmpty() }
            }
        val app_id: String?
            get() {
                return parsedResp.optString("app_id", "").takeIf { it.isNotEmpty() }
            }
        val timestamp: String?
            get() {
                return parsedResp.optString("timestamp", "").takeIf { it.isNotEmpty() }
            }
        /**
         * Unlike the neighbouring fields, a missing "noncestr" returns "" rather than null.
         */
        val noncestr: String
            get() {
                return parsedResp.optString("noncestr")
            }
        val sign: String?
            get() {
                return parsedResp.optString("sign", "").takeIf { it.isNotEmpty() }
            }
    }

    data class ListTopUpTransactions(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        /**
         * Null when "transactions" is absent, unlike most list wrappers here, which fall back to
         * an empty array.
         */
        val transactions: JSONArray?
            get() = parsedResp.optJSONArray("transactions")
    }

    data class ListChannelSharingsToOthers(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        /**
         * Read once at construction. An empty array when "channels" is missing.
         */
        val channels = parsedResp.optJSONArray("channels") ?: JSONArray()
    }
    
    data class ListChannelAccessLogs(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        val accessLogs = parsedResp.optJSONArray("access_logs") ?: JSONArray()
    }

    data class ListChannelSchedulers(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        val schedulers = parsedResp.optJSONArray("schedulers") ?: JSONArray()
    }

    data class ListChannelTriggerLogs(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        val triggers = parsedResp.optJSONArray("triggers") ?: JSONArray()
    }

    data class RequestEmailCode(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }
    }

    data class CheckOAuthWechat(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        /**
         * False when "exist_oauth" is absent. The Alexa and Line checks below read the same key
         * the same way.
         */
        val isAuthed: Boolean
            get() = parsedResp.optBoolean("exist_oauth")
    }

    data class CheckOAuthAlexa(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        val isAuthed: Boolean
            get() = parsedResp.optBoolean("exist_oauth")
    }

    data class CheckOAuthLine(val raw: String) {
        private val parsedResp = try {
            JSONObject(raw)
        } catch (e: Exception) {
            throw RuntimeException("Invalid HTTP Response", e)
        }

        val isAuthed: Boolean
            get() = parsedResp.optBoolean("exist_oauth")
    }

}
