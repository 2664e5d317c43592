/*
 * Checks that the parsers turn raw JSON answers into a channel, its feeds, rules and an account
 * with preferences. Each test builds org.json objects from literal text, calls the companion
 * parser and compares the results field by field. The text plants edge cases: nested objects sent
 * as JSON strings, nulls, missing keys, keys outside the field<N> pattern, values that are not
 * numbers and array entries that are not objects. The channel text is shared, and the feeds test
 * parses it first because feeds are read against the channel's fields.
 */
package com.melrorio.android.iotconsole.core

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.UbiAccountPreferences
import com.melrorio.android.iotconsole.entities.account.fromJSONObject
import com.melrorio.android.iotconsole.entities.account.fromJsonObject
import com.melrorio.android.iotconsole.entities.account.token
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.fromJSONObject
import com.melrorio.android.iotconsole.entities.feeds.FromJSONObject
import com.melrorio.android.iotconsole.entities.feeds.UbiChannelFeeds
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionFrequency
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionType
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleCriteria
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleFrequncy
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleStatus
import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleType
import com.melrorio.android.iotconsole.entities.rule.fromJSONArray
import com.melrorio.android.iotconsole.entities.rule.fromJSONObject
import com.melrorio.android.iotconsole.services.error.UbiError
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnswerParsingTest {
    /**
     * The application context feeds the preference parser and the region-based defaults in the
     * last test.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()

    // A channel as the channels answer gives it: nested objects arrive as JSON text.
    private val channelJSON = JSONObject(
        """
        {"channel_id": "2001", "name": "Greenhouse", "serial": "WS1A000001", "product_id": "melrorio-ws1",
         "net": "1", "firmware": null, "timezone": "Europe/London", "allow_channel_fields": 8,
         "latitude": 51.5, "longitude": null,
         "plan_code": "basic", "plan_start": "2024-03-01T00:00:00Z", "plan_end": null,
         "field1": "Temperature", "field2": "Humidity", "field10": "Pressure", "field3": null, "fieldx": "Other",
         "status": "{\"ICCID\": \"8944\", \"ssid\": \"FarmWiFi\", \"usb\": \"1\"}",
         "vconfig": "{\"field1\": {\"u\": \"1\", \"h\": \"0\"}, \"field2\": {\"u\": \"3\"}}",
         "last_values": "{\"field1\": {\"value\": \"21.5\", \"created_at\": \"2024-03-10T12:00:00Z\"}, \"field2\": {\"value\": 61}, \"field9\": \"bad\"}"}
        """
    )

    /**
     * ISO text becomes epoch milliseconds, so it can be compared with Date.time.
     */
    private fun time(iso: String) = Instant.parse(iso).toEpochMilli()

    @Test
    fun channelAnswerBecomesTheChannelWithItsFields() {
        val channel = UbiChannel.fromJSONObject(channelJSON)

        assertEquals("2001", channel.channelId)
        assertEquals("Greenhouse", channel.name)
        // A net value of "1" reads as online.
        assertTrue(channel.isOnline)
        assertNull(channel.firmware)
        assertEquals("Europe/London", channel.timezone)
        assertEquals(51.5, channel.latitude!!, 1e-9)
        assertNull(channel.longitude)
        assertEquals("basic", channel.plan.planCode)
        assertEquals(time("2024-03-01T00:00:00Z"), channel.plan.planStart!!.time)
        assertNull(channel.plan.planEnd)
        assertEquals("8944", channel.status?.iccid)
        assertEquals("FarmWiFi", channel.status?.ssid)
        // The usb value "1", given as text inside status, reads as true.
        assertEquals(true, channel.status?.usb)

        // field<N> keys in number order; field3 has no label, unit or value and is left out.
        assertEquals(listOf("field1", "field2", "field3", "field10"), channel.deviceFieldKeys)
        // Numeric order puts field10 after field3, unlike text order, where "field10" comes before
        // "field2". fieldx is in neither list.
        assertEquals(listOf("field1", "field2", "field10"), channel.deviceFields.map { it.key })
        val temperature = channel.deviceFields[0]
        assertEquals("Temperature", temperature.name)
        assertEquals("1", temperature.vconfig?.u)
        // The string "21.5" and the number 61 both become doubles. field10 has no last_values
        // entry, so its last value is null.
        assertEquals(21.5, temperature.lastValue!!.value!!, 1e-9)
        assertEquals(time("2024-03-10T12:00:00Z"), temperature.lastValue!!.createdAt!!.time)
        assertEquals(61.0, channel.deviceFields[1].lastValue!!.value!!, 1e-9)
        assertNull(channel.deviceFields[2].lastValue)

        // The copy goes through toString, so the shared channelJSON keeps its text id. A numeric
        // channel_id makes the parse throw MalformedJSONData.
        val withoutId = JSONObject(channelJSON.toString()).put("channel_id", 2001)
        assertTrue(runCatching { UbiChannel.fromJSONObject(withoutId) }.exceptionOrNull() is UbiError.MalformedJSONData)
    }

    @Test
    fun feedsAnswerFillsEachFieldWithItsValuesAndSummaries() {
        val channel = UbiChannel.fromJSONObject(channelJSON)
        // Row one has plain numbers, row two an epoch time in created_at_long and a summary
        // object, and row three a non-numeric field1.
        val answer = JSONObject(
            """
            {"start": "2024-03-10T00:00:00Z", "timezone": "Europe/London", "is_truncated": true, "num_records": 3,
             "feeds": [
               {"created_at": "2024-03-10T12:00:00Z", "field1": 17.5, "field2": 61},
               {"created_at_long": ${time("2024-03-10T13:00:00Z")}, "field1": {"avg": 18.0, "count": 4, "max": 19, "min": 17, "sd": 0.5, "sum": 72}},
               {"created_at": "2024-03-10T14:00:00Z", "field1": "n/a", "field2": 62}
             ]}
            """
        )

        // Parsing against the channel gives every device field of the channel an entry, even one
        // with no rows.
        val feeds = UbiChannelFeeds.FromJSONObject(answer, channel)

        assertEquals(time("2024-03-10T00:00:00Z"), feeds.start!!.time)
        // The answer has no "end" key, so end is null.
        assertNull(feeds.end)
        assertEquals("Europe/London", feeds.timezone)
        assertEquals(true, feeds.is_truncated)
        assertEquals(3, feeds.num_records)

        val field1 = feeds.data["field1"]!!.fieldFeeds
        // The "n/a" value is skipped. The summary row contributes its avg, 18.0, as its value.
        assertEquals(listOf(17.5, 18.0), field1.map { it.value })
        assertEquals(time("2024-03-10T13:00:00Z"), field1[1].createdAt.time)
        assertEquals(19.0, field1[1].maxOrValue, 1e-9)
        // maxOrValue and minOrValue take the summary's max 19 and min 17.
        assertEquals(17.0, field1[1].minOrValue, 1e-9)
        assertEquals(listOf(61.0, 62.0), feeds.data["field2"]!!.fieldFeeds.map { it.value })
        assertTrue(feeds.data["field10"]!!.fieldFeeds.isEmpty())
        // The first and last feed times span all three rows, including the row whose field1 was
        // skipped.
        assertEquals(time("2024-03-10T12:00:00Z"), feeds.firstFeedDate!!.time)
        assertEquals(time("2024-03-10T14:00:00Z"), feeds.lastFeedDate!!.time)
    }

    @Test
    fun ruleAnswerKeepsItsActionSlotsConditionAndRange() {
        // Actions fill slots 1 and 3, and slot 2 is empty.
        val rawRule = JSONObject(
            """
            {"rule_id": "4001", "channel_id": "2001", "user_id": "1001", "rule_name": "Too hot", "rule_type": "numeric",
             "rule_status": "disabled", "field": "field1", "field_name": "Temperature", "criteria": ">=",
             "rule_condition": "30", "frequency": "600", "action_frequency": "change_only",
             "action_type": "email", "action_value": "demo@example.com",
             "action_type3": "sms", "action_value3": "+447700900021", "action_sub_value3": "hot",
             "r_start": 5, "r_end": 30, "created_at": "2024-03-05T10:00:00Z"}
            """
        )

        val rule = UbiChannelRule.fromJSONObject(rawRule)

        assertEquals("4001", rule.ruleId)
        assertEquals("2001", rule.channelId)
        assertEquals("Too hot", rule.ruleName)
        assertEquals(UbiChannelRuleType.NUMERIC, rule.ruleType)
        assertEquals(UbiChannelRuleStatus.DISABELD, rule.ruleStatus)
        assertEquals(UbiChannelRuleCriteria.GE, rule.criteria)
        assertEquals("30", rule.ruleCondition)
        assertEquals("field1", rule.field)
        // The frequency text "600" becomes Seconds(600).
        assertEquals(UbiChannelRuleFrequncy.Seconds(600), rule.frequency)
        assertEquals(UbiChannelRuleActionFrequency.CHANGE_ONLY, rule.actionFrequency)
        assertEquals(5, rule.rStart)
        assertEquals(30, rule.rEnd)
        assertEquals(time("2024-03-05T10:00:00Z"), rule.createdAt!!.time)
        // The two filled slots become consecutive entries, with no gap for the empty slot 2.
        assertEquals(listOf(UbiChannelRuleActionType.Email, UbiChannelRuleActionType.SMS), rule.actionSlots.map { it.actionType })
        assertEquals(listOf("demo@example.com", "+447700900021"), rule.actionSlots.map { it.actionValue.raw })
        assertEquals("hot", rule.actionSlots[1].actionSubValue.raw)

        // The string "junk" is skipped and the order of the two objects is kept.
        val rules = UbiChannelRule.fromJSONArray(JSONArray().put(rawRule).put("junk").put(JSONObject(rawRule.toString()).put("rule_id", "4002")))
        assertEquals(listOf("4001", "4002"), rules.map { it.ruleId })
    }

    @Test
    fun accountAnswerGivesTokenCountsAndPreferences() {
        // The answer carries both current_token.token_id and a top-level token_id.
        val account = UbiAccount.fromJSONObject(
            JSONObject(
                """
                {"current_token": {"token_id": "tok-current"}, "token_id": "tok-old", "user_id": "1001", "username": "demo",
                 "email": "demo@example.com", "email_status": "live", "num_channels": 5, "num_shared_to_me": 1, "balance": 12.5}
                """
            )
        )
        assertEquals("tok-current", account.token)
        assertEquals("1001", account.userId)
        assertEquals("demo", account.username)
        assertEquals(5, account.numChannels)
        assertEquals(1, account.numSharedToMe)
        // num_devices is absent and reads as 0.
        assertEquals(0, account.numDevices)
        assertEquals(12.5, account.balance, 1e-9)
        assertEquals("tok-old", UbiAccount.fromJSONObject(JSONObject("{\"token_id\": \"tok-old\"}")).token)

        val preferences = UbiAccountPreferences.fromJsonObject(
            context,
            JSONObject("{\"v\": 2, \"datetime_format\": \"dd/MM/yyyy HH:mm:ss\", \"temp_scale\": \"fahrenheit\", \"length_unit\": \"foot\"}")
        )
        assertEquals(2, preferences.version)
        // The pattern "dd/MM/yyyy HH:mm:ss" maps to Style_3.
        assertEquals(UbiAccountPreferences.DatetimeFormat.Style_3, preferences.datetimeFormat)
        assertEquals(UbiAccountPreferences.TempScale.Fahrenheit, preferences.tempScale)
        assertEquals(UbiAccountPreferences.LengthUnit.Foot, preferences.lengthUnit)

        // With no "v" and an unknown temp_scale, the version is -1. The scale and unit fall back
        // to the context's region defaults, and raw is still kept.
        val unknown = UbiAccountPreferences.fromJsonObject(context, JSONObject("{\"temp_scale\": \"kelvin\"}"))
        assertEquals(-1, unknown.version)
        assertEquals(UbiAccountPreferences.TempScale.byRegion(context), unknown.tempScale)
        assertEquals(UbiAccountPreferences.LengthUnit.byRegion(context), unknown.lengthUnit)
        assertFalse(unknown.raw == null)
    }
}
