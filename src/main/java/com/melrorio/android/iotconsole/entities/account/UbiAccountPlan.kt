/*
 * Holds an account's plan limits, billing and plan periods, and any scheduled plan change, built
 * from a JSON object. fromJSONObject reads every key separately and catches any failure for that
 * key, so one bad value nulls only its own field. Plan code strings go through PlanCode.fromRaw. A
 * null object yields the all-null empty plan with both codes Empty. PlanCode gives each plan a
 * display label and a lowercase key.
 */
package com.melrorio.android.iotconsole.entities.account

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.services.utils.UbiParseDate
import java.util.Date
import org.json.JSONObject

/**
 * Account plan data class.
 */
data class UbiAccountPlan(
    var allow_api_commands          :Int?,
    var allow_api_feeds             :Int?,
    var allow_channel_fields        :Int?,
    var allow_report_channels       :Int?,

    var allow_report_date_range     :String?,
    var allow_report_interval       :String?,
    var allow_report_templates      :Int?,
    var allow_report_type           :String?,
    var allow_sub_users             :Int?,
    var allow_virtual_sensors       :Int?,

    var bill_end                    :Date?,
    var bill_start                  :Date?,

    var cycle                       :Int?,

    var plan_code                   :PlanCode,
    var plan_end                    :Date?,
    var plan_start                  :Date?,

    var price                       :Double?,
    var report_templates_used       :Int?,
    var reset_counter               :Int?,

    var scheduled_plan_code         :PlanCode,
    var scheduled_plan_end          :Date?,
    var scheduled_plan_start        :Date?,

    var scheduled_reports_limit     :Int?,
    var scheduled_reports_sent      :Int?,
    var user_id                     :String?,
){

    /**
     * Delegates to plan_code only, so the scheduled plan's label must be read through
     * scheduled_plan_code.label. The type is Any because the value is either an Int string
     * resource id or a String, and callers must check which before displaying it.
     */
    val label :Any
        get() = plan_code.label

    /**
     * Closed set of plan codes: five named plans as singletons, Empty for an absent value, and
     * Unknown, which keeps unrecognised text instead of discarding it.
     */
    sealed class PlanCode {
        data object Empty       :PlanCode()
        data object Free        :PlanCode()
        data object Bronze      :PlanCode()
        data object Silver      :PlanCode()
        data object Gold        :PlanCode()
        data object Platinum    :PlanCode()

        /**
         * Plan code that matches none of the known plans.
         *
         * @param raw Raw plan code string as received.
         */
        data class  Unknown(val raw:String?)    :PlanCode()

        /**
         * Named plans resolve to string resource ids, while Empty and Unknown resolve to plain
         * text; Unknown("enterprise") gives "enterprise". fromRaw never builds Unknown(null), so
         * the "Unknown(N/A)" fallback applies only to an Unknown constructed directly with null.
         */
        val label :Any
            get() = when (this) {
                is Free     -> R.string.AccountPlan_PlanCode_Free
                is Bronze   -> R.string.AccountPlan_PlanCode_Bronze
                is Silver   -> R.string.AccountPlan_PlanCode_Silver
                is Gold     -> R.string.AccountPlan_PlanCode_Gold
                is Platinum -> R.string.AccountPlan_PlanCode_Platinum
                is Empty    -> "N/A"
                is Unknown  -> raw ?: "Unknown(N/A)"
            }

        /**
         * For named plans the key is exactly the string fromRaw accepts, so fromRaw(Gold.key)
         * returns Gold, and Unknown("x") also round-trips. Empty does not, because its key "N/A"
         * comes back from fromRaw as Unknown("N/A").
         */
        val key :String
            get() = when (this) {
                is Free     -> "free"
                is Bronze   -> "bronze"
                is Silver   -> "silver"
                is Gold     -> "gold"
                is Platinum -> "platinum"
                is Empty    -> "N/A"
                is Unknown  -> raw ?: "unknown(N/A)"
            }

        companion object {
            // null or "null" maps to Empty; unrecognised values are kept as Unknown.
            fun fromRaw(raw: String?): PlanCode = when (raw) {
                // Matching is exact and case-sensitive, so "Gold" or " gold" becomes Unknown
                // rather than Gold.
                null        -> Empty
                "null"      -> Empty
                "free"      -> Free
                "bronze"    -> Bronze
                "silver"    -> Silver
                "gold"      -> Gold
                "platinum"  -> Platinum
                else        -> Unknown(raw)
            }
        }
    }

    companion object {

        /**
         * No exception escapes the field reads, because each read has its own try. For example,
         * {"plan_code":"gold","price":"abc"} yields plan_code Gold, price null and every other
         * field null, and the call still returns normally.
         */
        fun fromJSONObject(objectPlan: JSONObject?): UbiAccountPlan {

            if (objectPlan == null) {
                // Returns a new all-null plan instead of throwing, so callers whose plan object is
                // optional still get a usable value.
                return empty
            } else {

                // Each field falls back to null when it is missing or has an unexpected type.

                val allowApiCommands    :Int?       = try { objectPlan.getInt("allow_api_commands")     } catch (error: Exception) { null }
                val allowApiFeeds       :Int?       = try { objectPlan.getInt("allow_api_feeds")        } catch (error: Exception) { null }
                val allowChannelFields  :Int?       = try { objectPlan.getInt("allow_channel_fields")   } catch (error: Exception) { null }
                val allowReportChannels :Int?       = try { objectPlan.getInt("allow_report_channels")  } catch (error: Exception) { null }

                // The report date range, interval and type are kept as the raw strings received;
                // nothing here checks or parses their contents.
                val allowReportDateRange    :String?    = try { objectPlan.getString("allow_report_date_range") } catch (error: Exception) { null }
                val allowReportInterval     :String?    = try { objectPlan.getString("allow_report_interval")   } catch (error: Exception) { null }
                val allowReportTemplates    :Int?       = try { objectPlan.getInt("allow_report_templates")     } catch (error: Exception) { null }
                val allowReportType         :String?    = try { objectPlan.getString("allow_report_type")       } catch (error: Exception) { null }
                val allowSubUsers           :Int?       = try { objectPlan.getInt("allow_sub_users")            } catch (error: Exception) { null }
                val allowVirtualSensors     :Int?       = try { objectPlan.getInt("allow_virtual_sensors")      } catch (error: Exception) { null }

                // A missing key or any exception thrown while reading or parsing leaves the date
                // null, so a malformed date cannot be told apart from an absent one. The same
                // holds for every date field below.
                val billStart           :Date? = try {
                    UbiParseDate(objectPlan.getString("bill_start"))
                } catch (error: Exception) { null }
                val billEnd         :Date?  = try {
                    UbiParseDate(objectPlan.getString("bill_end"))
                } catch (error: Exception) { null }

                val cycle               :Int?       = try { objectPlan.getInt("cycle") } catch (error: Exception) { null }

                // The try wraps only the read, so a missing plan_code passes null to fromRaw and
                // becomes Empty. Contrast scheduled_plan_code below, which uses optString and so
                // never passes null.
                val planCode            :PlanCode   = PlanCode.fromRaw(try {
                    objectPlan.getString("plan_code")
                } catch (error: Exception) { null })
                val planStart           :Date?  = try {
                    UbiParseDate(objectPlan.getString("plan_start"))
                } catch (error: Exception) {
                    null
                }
                val planEnd             :Date? = try {
                    UbiParseDate(objectPlan.getString("plan_end"))
                } catch (error: Exception) {
                    null
                }

                // A missing or unreadable price becomes null, not 0.0, so callers must keep "no
                // price" distinct from a zero-priced plan.
                val price                       :Double?        = try { objectPlan.getDouble("price")   } catch (error: Exception) { null }
                val reportTemplatesUsed         :Int?           = try { objectPlan.getInt("report_templates_used")  } catch (error: Exception) { null }
                // Counters are stored as read, without range checks; a negative or inconsistent
                // value passes through unchanged.
                val resetCounter                :Int?           = try { objectPlan.getInt("reset_counter")          } catch (error: Exception) { null }

                // optString yields an empty string when the key is missing, which maps to Unknown("").
                val scheduledPlanCode :PlanCode = PlanCode.fromRaw(objectPlan.optString("scheduled_plan_code"))
                val scheduledPlanStart          :Date?  = try { 
                    UbiParseDate(objectPlan.getString("scheduled_plan_start"))
                } catch (error: Exception) { null }
                val scheduledPlanEnd             :Date? = try {
                    UbiParseDate(objectPlan.getString("scheduled_plan_end"))
                } catch (error: Exception) { null }

                // The limit and sent count are independent reads, and nothing here checks that
                // sent stays at or below the limit.
                val scheduledReportsLimit       :Int?           = try { objectPlan.getInt("scheduled_reports_limit")    } catch (error: Exception) { null }
                val scheduledReportsSent        :Int?           = try { objectPlan.getInt("scheduled_reports_sent")     } catch (error: Exception) { null }
                val userId                      :String?        = try { objectPlan.getString("user_id")                 } catch (error: Exception) { null }

                // Named arguments tie each local to its field, so the order here does not have to
                // follow the constructor's declaration order.
                return UbiAccountPlan(
                    user_id                     = userId,
                    plan_code                   = planCode,
                    allow_channel_fields        = allowChannelFields,
                    allow_api_feeds             = allowApiFeeds,
                    price                       = price,
                    bill_start                  = billStart,
                    bill_end                    = billEnd,
                    plan_start                  = planStart,
                    plan_end                    = planEnd,
                    scheduled_plan_code         = scheduledPlanCode,
                    scheduled_plan_start        = scheduledPlanStart,
                    scheduled_plan_end          = scheduledPlanEnd,
                    allow_api_commands          = allowApiCommands,
                    allow_report_channels       = allowReportChannels,
                    allow_report_date_range     = allowReportDateRange,
                    allow_report_interval       = allowReportInterval,
                    allow_report_type           = allowReportType,
                    allow_report_templates      = allowReportTemplates,
                    allow_sub_users             = allowSubUsers,
                    report_templates_used       = reportTemplatesUsed,
                    cycle                       = cycle,
                    reset_counter               = resetCounter,
                    scheduled_reports_limit     = scheduledReportsLimit,
                    scheduled_reports_sent      = scheduledReportsSent,
                    allow_virtual_sensors       = allowVirtualSensors,
                )
            }
        }
        
        /**
         * This is a getter, not a stored value, so every access builds a new instance. Because all
         * fields are var, changing one copy cannot alter the plan another caller received.
         * Data-class equality still makes any two of them equal.
         */
        val empty: UbiAccountPlan
            get() {

                // Both plan codes are Empty rather than Unknown, so label and key each yield "N/A"
                // for an empty plan.
                return UbiAccountPlan(
                    user_id                     = null,
                    plan_code                   = PlanCode.Empty,
                    allow_channel_fields        = null,
                    allow_api_feeds             = null,
                    price                       = null,
                    bill_start                  = null,
                    bill_end                    = null,
                    plan_start                  = null,
                    plan_end                    = null,
                    scheduled_plan_code         = PlanCode.Empty,
                    scheduled_plan_start        = null,
                    scheduled_plan_end          = null,
                    allow_api_commands          = null,
                    allow_report_channels       = null,
                    allow_report_date_range     = null,
                    allow_report_interval       = null,
                    allow_report_type           = null,
                    allow_report_templates      = null,
                    allow_sub_users             = null,
                    report_templates_used       = null,
                    cycle                       = null,
                    reset_counter               = null,
                    scheduled_reports_limit     = null,
                    scheduled_reports_sent      = null,
                    allow_virtual_sensors       = null,
                )
            }
    }
}
