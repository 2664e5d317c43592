// Stand-in for the vendor's cloud server, used by the tests and the start command: the in-memory
// store, seeded from seed.json, and its bookkeeping (channels, feeds, commands, rules, shares...).
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.sqrt

/** An error answered as HTTP [status] with {errorCode, desp}. */
class ApiError(val status: Int, val code: String, val desp: String, val extra: JsonObject? = null) : Exception("$code: $desp")

fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull.INSTANCE
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject().also { o -> value.forEach { (k, v) -> if (v != null) o.add(k.toString(), json(v)) } }
    is Iterable<*> -> JsonArray().also { a -> value.forEach { a.add(json(it)) } }
    else -> JsonPrimitive(value.toString())
}

/** A JSON object of the given pairs; null values are left out. */
fun obj(vararg kv: Pair<String, Any?>): JsonObject = json(mapOf(*kv)) as JsonObject

fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
fun JsonObject.num(key: String): Double? = get(key)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()
fun JsonObject.copy(): JsonObject = deepCopy()

fun iso(ms: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(ms)

/** Epoch seconds or milliseconds, ISO-8601, or "yyyy-MM-dd HH:mm:ss" in [tz]. */
fun parseTime(text: String?, tz: TimeZone): Long? {
    val s = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    s.toLongOrNull()?.let { return if (it < 100_000_000_000L) it * 1000 else it }
    for (p in listOf("yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")) {
        try { return SimpleDateFormat(p, Locale.US).apply { timeZone = tz; isLenient = false }.parse(s)!!.time } catch (_: Exception) {}
    }
    return null
}

const val HOUR = 3_600_000L
const val DAY = 24 * HOUR

/** Channel keys the app reads as JSON text; the store keeps them as objects. */
private val NESTED = listOf("status", "metadata", "metadata_d", "sensors", "sensors_mapping", "hub_entries", "vconfig", "vpref")
/** Keys that stay inside the store. */
private val PRIVATE = setOf("password", "two_factor_code", "recovery_codes", "settings", "user_plan", "oauth", "push_keys", "public_access")

class Store(seed: JsonObject, val clock: () -> Long = System::currentTimeMillis) {
    /** Every array of the seed is a table of records; every other entry is configuration. */
    val tables = mutableMapOf<String, MutableList<JsonObject>>()
    val config = JsonObject()
    /** token_id -> user_id */
    val tokens = mutableMapOf<String, String>()
    /** 2FA temporary token -> user_id */
    val tempTokens = mutableMapOf<String, String>()
    /** "<purpose>:<user_id>" -> code sent by e-mail or SMS, with the address and the time it was sent */
    val codes = mutableMapOf<String, Triple<String, String, Long>>()
    /** Uploaded images by path (uploads/...) */
    val uploads = mutableMapOf<String, ByteArray>()
    /** Called after a channel's stored state changes, with the new feed row if there is one. */
    var onChannelChanged: (channelId: String, feed: JsonObject?) -> Unit = { _, _ -> }
    private var lastId = 100_000L

    init {
        val now = clock()
        for ((name, value) in seed.entrySet()) {
            if (value.isJsonArray) tables[name] = value.asJsonArray.map { it.asJsonObject.copy() }.toMutableList()
            else config.add(name, value.deepCopy())
        }
        // Seed feeds give their age in seconds ("ago") so that they stay recent.
        for (f in table("feeds")) {
            val t = f.num("ago")?.let { now - (it * 1000).toLong() } ?: parseTime(f.str("created_at"), TimeZone.getTimeZone("UTC")) ?: now
            f.remove("ago"); f.remove("created_at"); f.addProperty("t", t)
        }
    }

    fun table(name: String): MutableList<JsonObject> = tables.getOrPut(name) { mutableListOf() }
    fun newId(): String = (++lastId).toString()
    fun now(): String = iso(clock())
    fun find(table: String, key: String, id: String?): JsonObject? = table(table).firstOrNull { it.str(key) == id }

    // region accounts

    fun account(uid: String?): JsonObject? = find("accounts", "user_id", uid)

    fun accountByName(name: String): JsonObject? =
        table("accounts").firstOrNull { it.str("username").equals(name, true) || it.str("email").equals(name, true) }

    fun userOf(token: String?): String? = token?.let { tokens[it] }

    fun signIn(uid: String): String {
        val token = "tk-" + UUID.randomUUID().toString().replace("-", "")
        tokens[token] = uid
        account(uid)!!.addProperty("last_login_time", now())
        return token
    }

    /** The account as the app reads it: public keys plus counts computed from the store. */
    fun accountJson(uid: String, token: String? = null): JsonObject {
        val a = account(uid)!!.copy()
        PRIVATE.forEach { a.remove(it) }
        val own = table("channels").filter { it.str("user_id") == uid }
        a.addProperty("num_channels", own.size)
        a.addProperty("num_devices", own.count { !it.str("serial").isNullOrEmpty() })
        a.addProperty("num_shared_to_me", table("channel_shares").count { it.str("share_to") == uid })
        a.addProperty("num_shared_to_others", table("channel_shares").count { it.str("share_from") == uid })
        if (token != null) { a.addProperty("token_id", token); a.add("current_token", obj("token_id" to token)) }
        return a
    }

    /** What other users may see of an account. */
    fun publicAccount(uid: String?): JsonObject {
        val a = account(uid) ?: return JsonObject()
        return obj("user_id" to a.str("user_id"), "username" to a.str("username"), "email" to a.str("email"), "avatar_base" to a.str("avatar_base"))
    }

    // endregion

    // region channels

    fun channel(cid: String?): JsonObject? = find("channels", "channel_id", cid)

    fun isOwner(uid: String, cid: String) = channel(cid)?.str("user_id") == uid

    /** Owner, or the channel (or a group holding it) is shared to the user. */
    fun canRead(uid: String, cid: String): Boolean = isOwner(uid, cid) ||
        table("channel_shares").any { it.str("channel_id") == cid && it.str("share_to") == uid } ||
        table("group_shares").any { s -> s.str("share_to") == uid && find("groups", "group_id", s.str("group_id"))?.get("channels")?.asJsonArray?.any { it.asString == cid } == true }

    /** Users who see the channel: its owner and those it is shared to. */
    fun readers(cid: String): List<String> = table("accounts").mapNotNull { it.str("user_id") }.filter { canRead(it, cid) }

    fun channelFor(uid: String, cid: String, write: Boolean = false): JsonObject {
        val c = channel(cid) ?: throw ApiError(404, "invalid_channel_id", "Channel $cid not found")
        if (!(if (write) isOwner(uid, cid) else canRead(uid, cid))) throw ApiError(403, "permission_denied", "No access to channel $cid")
        return c
    }

    /** The channel as the app reads it: nested values as JSON text, last values from the feeds. */
    fun channelJson(cid: String): JsonObject {
        val c = channel(cid)!!.copy()
        c.remove("user_id"); c.remove("public_access")
        for (k in NESTED) c.get(k)?.takeIf { it.isJsonObject || it.isJsonArray }?.let { c.addProperty(k, it.toString()) }
        val last = JsonObject()
        var lastAt = 0L
        for (row in feeds(cid)) {
            val t = row.get("t").asLong
            valuesOf(row).forEach { (k, v) -> last.add(k, obj("value" to v, "created_at" to iso(t))) }
            lastAt = maxOf(lastAt, t)
        }
        c.addProperty("last_values", last.toString())
        if (lastAt > 0) c.addProperty("last_entry_date", iso(lastAt))
        return c
    }

    fun virtualFields(cids: Collection<String>): JsonArray = json(table("virtual_fields").filter { it.str("channel_id") in cids }) as JsonArray

    fun deleteChannel(cid: String) {
        table("channels").removeIf { it.str("channel_id") == cid }
        for (t in listOf("feeds", "rules", "schedulers", "virtual_fields", "channel_shares", "commands", "triggers", "access_logs"))
            table(t).removeIf { it.str("channel_id") == cid }
        for (g in table("groups")) g.get("channels")?.asJsonArray?.removeAll { it.asString == cid }
        for (hub in table("channels")) hub.getAsJsonObject("hub_entries")?.let { entries ->
            entries.entrySet().filter { (it.value as? JsonObject)?.str("channel_id") == cid }.forEach { entries.remove(it.key) }
        }
    }

    // endregion

    // region feeds

    fun feeds(cid: String): List<JsonObject> = table("feeds").filter { it.str("channel_id") == cid }.sortedBy { it.get("t").asLong }

    /** A feed row's field values, with the channel's virtual fields computed from them. */
    fun valuesOf(row: JsonObject): Map<String, Double> {
        val values = linkedMapOf<String, Double>()
        row.entrySet().filter { it.key.matches(Regex("field\\d+")) }.forEach { (k, v) -> v.asString.toDoubleOrNull()?.let { values[k] = it } }
        for (vf in table("virtual_fields").filter { it.str("channel_id") == row.str("channel_id") }) {
            val m = Regex("([A-Za-z0-9_]+)\\s*\\(([^)]*)\\)").find(vf.str("source_function") ?: "") ?: continue
            val args = m.groupValues[2].split(",").map { values[it.trim()] ?: Double.NaN }
            if (args.isEmpty() || args.any { it.isNaN() }) continue
            val v = when (m.groupValues[1].removePrefix("func_cal_")) {
                "sum" -> args.sum(); "avg" -> args.average(); "max" -> args.max(); "min" -> args.min()
                "diff" -> args.drop(1).fold(args[0]) { a, b -> a - b }; "mul" -> args.fold(1.0) { a, b -> a * b }
                else -> continue
            }
            vf.str("field_name")?.let { values[it] = v }
        }
        return values
    }

    fun feedJson(row: JsonObject): JsonObject {
        val t = row.get("t").asLong
        return json(mapOf("created_at" to iso(t), "created_at_long" to t) + valuesOf(row)) as JsonObject
    }

    /** GET feeds / summary: rows of the channel within [start, end] in the request's timezone. */
    fun feedsAnswer(cid: String, q: (String) -> String?, summary: Boolean): JsonObject {
        val tzKey = q("timezone")?.takeIf { it.isNotEmpty() && it != "null" } ?: "UTC"
        val tz = TimeZone.getTimeZone(tzKey)
        val end = parseTime(q("end"), tz) ?: clock()
        val start = parseTime(q("start"), tz) ?: if (summary) end - DAY else Long.MIN_VALUE
        val limit = q("results")?.toIntOrNull()?.coerceIn(1, 10000) ?: 8000
        val rows = feeds(cid).filter { it.get("t").asLong in start..end }
        val all = if (!summary) rows.map { feedJson(it) } else {
            val bucket = if (end - start <= 2 * DAY) HOUR else DAY
            rows.groupBy { r -> val t = r.get("t").asLong; val off = tz.getOffset(t); (t + off) / bucket * bucket - off }
                .map { (t0, group) ->
                    val o = obj("created_at" to iso(t0), "created_at_long" to t0)
                    group.flatMap { valuesOf(it).entries }.groupBy({ it.key }, { it.value }).forEach { (k, vs) ->
                        val avg = vs.average()
                        o.add(k, obj("avg" to avg, "count" to vs.size, "max" to vs.max(), "min" to vs.min(),
                            "sd" to sqrt(vs.sumOf { (it - avg) * (it - avg) } / vs.size), "sum" to vs.sum()))
                    }
                    o
                }
        }
        val out = all.takeLast(limit)
        val first = if (start == Long.MIN_VALUE) rows.firstOrNull()?.get("t")?.asLong ?: end else start
        return obj("start" to iso(first), "end" to iso(end), "timezone" to tzKey, "is_truncated" to (out.size < all.size),
            "num_records" to rows.size, "results" to out.size, "feeds" to out)
    }

    /** A new feed from the device: stored, logged, checked against the rules, published. */
    fun addFeed(cid: String, values: Map<String, Number>, at: Long = clock()): JsonObject {
        val c = channel(cid) ?: throw ApiError(404, "invalid_channel_id", "Channel $cid not found")
        val row = obj("channel_id" to cid, "t" to at)
        values.forEach { (k, v) -> row.addProperty(k, v) }
        table("feeds").add(row)
        c.addProperty("updated_at", iso(at))
        log(cid, "in", "feeds", row.toString().length)
        evaluateRules(cid, row)
        onChannelChanged(cid, row)
        return row
    }

    fun clearFeeds(cid: String, start: Long?, end: Long?) {
        table("feeds").removeIf { it.str("channel_id") == cid && it.get("t").asLong in (start ?: Long.MIN_VALUE)..(end ?: Long.MAX_VALUE) }
        onChannelChanged(cid, null)
    }

    private fun log(cid: String, type: String, subType: String, size: Int) {
        table("access_logs").add(obj("access_id" to newId(), "access_type" to type, "channel_id" to cid, "size" to size,
            "sub_type" to subType, "created_at" to now()))
    }

    // endregion

    // region commands

    /**
     * A command to the device. The stand-in device carries it out at once: each port it switches
     * ("portN" with set_state) sets fieldN, which is stored as a new feed.
     */
    fun sendCommand(uid: String, cid: String, text: String): JsonObject {
        channelFor(uid, cid)
        val parsed = try { JsonParser.parseString(text).asJsonObject } catch (_: Exception) { null }
        val items = parsed?.getAsJsonArray("control_list")?.map { it.asJsonObject }?.takeIf { it.isNotEmpty() } ?: listOfNotNull(parsed)
        val states = items.mapNotNull { i ->
            val port = i.str("s_port")?.removePrefix("port")?.toIntOrNull()
            val state = i.num("set_state")?.toInt()
            if (port != null && state != null) "field$port" to state else null
        }.toMap()
        val at = clock()
        val cmd = obj("command_id" to newId(), "command_string" to text, "position" to table("commands").count { it.str("channel_id") == cid },
            "channel_id" to cid, "created_at" to iso(at), "executed_at" to iso(at), "expired_at" to iso(at + DAY), "mqtt" to "sent",
            "mqtt_ct" to iso(at), "source_id" to uid)
        table("commands").add(cmd)
        log(cid, "out", "command", text.length)
        if (states.isNotEmpty()) addFeed(cid, states, at) else onChannelChanged(cid, null)
        return cmd
    }

    /** Commands of the last [recentMinutes], newest first. */
    fun recentCommands(cid: String, recentMinutes: Int?, limit: Int?): List<JsonObject> {
        val since = recentMinutes?.let { clock() - it * 60_000L } ?: Long.MIN_VALUE
        return table("commands").filter { it.str("channel_id") == cid && parseTime(it.str("created_at"), TimeZone.getTimeZone("UTC"))!! >= since }
            .reversed().take(limit ?: Int.MAX_VALUE)
    }

    // endregion

    // region rules

    private fun evaluateRules(cid: String, row: JsonObject) {
        val values = valuesOf(row)
        for (r in table("rules").filter { it.str("channel_id") == cid && it.str("rule_status") == "enabled" && it.str("rule_type") == "numeric" }) {
            val v = values[r.str("field")] ?: continue
            val limit = r.str("rule_condition")?.toDoubleOrNull() ?: continue
            val hit = when (r.str("criteria")) {
                ">" -> v > limit; ">=" -> v >= limit; "<" -> v < limit; "<=" -> v <= limit; "==" -> v == limit; "!=" -> v != limit
                else -> false
            }
            r.addProperty("last_result", if (hit) "triggered" else "normal")
            r.addProperty("last_result_time", now())
            if (hit) table("triggers").add(obj("trigger_id" to newId(), "rule_id" to r.str("rule_id"), "rule_name" to r.str("rule_name"),
                "rule_type" to r.str("rule_type"), "channel_id" to cid, "user_id" to r.str("user_id"), "created_at" to now(),
                "finished_at" to now(), "log" to "${r.str("field")} = $v ${r.str("criteria")} $limit", "status" to "success",
                "value" to v.toString(), "trigger_field" to r.str("field"), "trigger_type" to "numeric",
                "action_frequency" to r.str("action_frequency"), "t_action_frequency" to r.str("action_frequency"),
                "t_rule_name" to r.str("rule_name"), "t_rule_type" to r.str("rule_type")))
        }
    }

    // endregion

    /** A code "sent" by e-mail or SMS; asking again within a minute is refused. */
    fun sendCode(purpose: String, uid: String, address: String): String {
        val key = "$purpose:$uid"
        codes[key]?.let { if (clock() - it.third < 60_000) throw ApiError(429, "request_too_fast", "429 Too Many Requests") }
        val code = (100000 + (Math.random() * 900000).toInt()).toString()
        codes[key] = Triple(code, address, clock())
        return code
    }

    /** Checks and uses up a code; answers the address it was sent to. */
    fun useCode(purpose: String, uid: String, code: String?): String {
        val sent = codes["$purpose:$uid"]
        if (sent == null || code.isNullOrEmpty() || sent.first != code) throw ApiError(403, "permission_denied", "Invalid verification code")
        codes.remove("$purpose:$uid")
        return sent.second
    }
}
