// Stand-in for the vendor's cloud server, used by the tests and the start command: the HTTP
// routes (JDK HttpServer) answering the app's calls from the store, in the shapes the app reads.
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** One request: query and body fields (JSON or form), and the signed-in user once checked. */
class Req(val method: String, val path: String, val query: Map<String, String>, val body: ByteArray, val contentType: String) {
    val text by lazy { String(body, Charsets.UTF_8) }
    val json: JsonObject? by lazy { text.trim().takeIf { it.startsWith("{") }?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() } }
    private val form by lazy { if (json != null || contentType.startsWith("multipart")) emptyMap() else parseQuery(text) }
    lateinit var uid: String
    val token get() = p("token_id")

    /** A field from the query, else the JSON body, else the form body. */
    fun p(key: String): String? = query[key] ?: json?.get(key)?.let { if (it.isJsonPrimitive) it.asString else if (it.isJsonNull) null else it.toString() } ?: form[key]
    fun need(key: String): String = p(key)?.takeIf { it.isNotEmpty() } ?: throw ApiError(400, "invalid_params", "Missing $key")
    /** A list field of the JSON body; the app writes numeric ids unquoted. */
    fun list(key: String): List<String> = json?.get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: emptyList()
    fun int(key: String, default: Int) = p(key)?.toIntOrNull() ?: default

    /** The first file of a multipart body. */
    fun file(): ByteArray {
        val raw = String(body, Charsets.ISO_8859_1)
        val start = raw.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: throw ApiError(400, "invalid_params", "No file")
        val end = raw.indexOf("\r\n--" + contentType.substringAfter("boundary=", "").trim('"'), start).takeIf { it >= 0 } ?: body.size
        return body.copyOfRange(start + 4, end)
    }
}

fun parseQuery(text: String?): Map<String, String> = (text ?: "").split("&").filter { it.isNotEmpty() }.associate {
    val k = it.substringBefore("="); val v = it.substringAfter("=", "")
    // The app sends some values without URL-encoding; those are taken as they are.
    k to (runCatching { URLDecoder.decode(v, "UTF-8") }.getOrNull() ?: v)
}

private class Route(val method: String, val pattern: Regex, val auth: Boolean, val handle: Req.(List<String>) -> Any?)

class HttpRoutes(private val store: Store, host: String = "127.0.0.1", port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(host, port), 0)
    val baseUrl = "http://$host:${server.address.port}"
    private val routes = mutableListOf<Route>()

    init {
        account(); channels(); rulesAndTasks(); groupsAndShares(); products(); utilities(); finance()
        server.createContext("/") { ex -> synchronized(store) { serve(ex) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun on(method: String, template: String, auth: Boolean = true, handle: Req.(List<String>) -> Any?) {
        routes += Route(method, Regex(template.replace(Regex("\\{\\w+}"), "([^/]+)")), auth, handle)
    }

    private fun serve(ex: HttpExchange) {
        var status = 200
        val out: Any = try {
            val req = Req(ex.requestMethod, ex.requestURI.rawPath.trim('/'), parseQuery(ex.requestURI.rawQuery),
                ex.requestBody.readBytes(), ex.requestHeaders.getFirst("Content-Type") ?: "")
            val route = routes.firstOrNull { it.method == req.method && it.pattern.matches(req.path) }
                ?: throw ApiError(404, "not_found", "No route ${req.method} ${req.path}")
            if (route.auth) req.uid = store.userOf(req.token) ?: throw ApiError(401, "permission_denied_force_log_off", "Token expired or invalid")
            route.handle(req, route.pattern.matchEntire(req.path)!!.groupValues.drop(1)) ?: throw ApiError(404, "not_found", "Nothing at ${req.path}")
        } catch (e: ApiError) {
            status = e.status; obj("errorCode" to e.code, "desp" to e.desp).also { o -> e.extra?.entrySet()?.forEach { o.add(it.key, it.value) } }
        } catch (e: Exception) {
            status = 500; obj("errorCode" to "internal_error", "desp" to e.toString())
        }
        val bytes = if (out is ByteArray) out else out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", if (out is ByteArray) "image/jpeg" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        ex.responseBody.use { it.write(bytes) }
    }

    private fun ok() = JsonObject()

    private fun channelsAnswer(cids: List<String>) =
        obj("channels" to cids.map { store.channelJson(it) }, "virtual_fields" to store.virtualFields(cids))

    private fun page(items: List<JsonObject>, r: Req) = items.drop(r.int("pageNumber", 0) * r.int("itemsPerPage", 50)).take(r.int("itemsPerPage", 50))

    private fun upload(kind: String, id: String, bytes: ByteArray): String {
        val path = "uploads/$kind/$id-${store.newId()}.jpg"
        store.uploads[path] = bytes
        return path
    }

    // region account

    private fun account() {
        on("POST", "accounts/login", auth = false) {
            val a = store.accountByName(need("username"))
            if (a == null || a.str("password") != p("password")) throw ApiError(403, "permission_denied", "Wrong username or password")
            val uid = a.str("user_id")!!
            if (a.str("two_factor_code").isNullOrEmpty()) obj("account" to store.accountJson(uid, store.signIn(uid)))
            else {
                val temp = UUID.randomUUID().toString()
                store.tempTokens[temp] = uid
                obj("required_next_step" to obj("type" to "two_factor_auth", "primary" to "auth_app", "primary_info" to "",
                    "primary_temp_token" to temp, "secondary" to if (a.has("recovery_codes")) "recovery_code" else null))
            }
        }
        on("POST", "accounts/login/next_step", auth = false) {
            val uid = store.tempTokens[p("primary_temp_token")]
            val a = store.account(uid)?.takeIf { it.str("username").equals(p("username"), true) || it.str("email").equals(p("username"), true) }
                ?: throw ApiError(403, "permission_denied", "Sign-in step expired")
            val code = need("code")
            if (p("auth_type") == "secondary") {
                val codes = a.getAsJsonArray("recovery_codes") ?: JsonArray()
                if (!codes.remove(json(code))) throw ApiError(403, "permission_denied", "Invalid recovery code")
            } else if (a.str("two_factor_code") != code) throw ApiError(403, "permission_denied", "Invalid 2FA code")
            store.tempTokens.remove(p("primary_temp_token"))
            obj("account" to store.accountJson(uid!!, store.signIn(uid)))
        }
        on("GET", "accounts/view") { obj("account" to store.accountJson(uid, token)) }
        on("GET", "accounts/user_plan") { obj("user_plan" to store.account(uid)!!.get("user_plan")) }
        on("GET", "accounts/settings") { obj("settings" to (store.account(uid)!!.get("settings") ?: JsonObject()).toString()) }
        on("POST", "accounts/settings/update") {
            val settings = JsonParser.parseString(need("settings")).asJsonObject
            store.account(uid)!!.add("settings", settings); ok()
        }
        on("POST", "accounts/bind_push_key") {
            val keys = store.account(uid)!!.getAsJsonArray("push_keys") ?: JsonArray().also { store.account(uid)!!.add("push_keys", it) }
            val key = need("push_key")
            keys.removeAll { it.asJsonObject.str("push_key") == key }
            keys.add(obj("push_key" to key, "platform" to p("platform"))); ok()
        }
        on("POST", "accounts/unbind_push_key") {
            val key = need("push_key")
            store.account(uid)!!.getAsJsonArray("push_keys")?.removeAll { it.asJsonObject.str("push_key") == key }; ok()
        }
        on("POST", "accounts/upload_avatar") {
            val url = upload("avatar", uid, file())
            store.account(uid)!!.addProperty("avatar_base", url); obj("avatar_base" to url)
        }
        on("POST", "accounts/update_timezone") {
            val a = store.account(uid)!!
            if (a.str("password") != p("password")) throw ApiError(403, "wrong_password", "Wrong password")
            val tz = need("timezone")
            if (!(store.config.getAsJsonObject("timezones")?.has(tz) ?: false)) throw ApiError(400, "invalid_params", "Unknown timezone $tz")
            a.addProperty("timezone", tz); ok()
        }
        on("GET", "accounts/oauth/(alexa|wechat|line)") { (service) ->
            obj("exist_oauth" to (store.account(uid)!!.getAsJsonObject("oauth")?.get(service)?.asBoolean ?: false))
        }
        on("GET", "accounts/oauth/wechat/qrcode") {
            obj("wechat_ticket" to obj("expire_seconds" to 600, "url" to "$baseUrl/wechat/bind?user_id=$uid&ticket=${store.newId()}"))
        }
        on("GET", "accounts/messages/list") {
            val mine = store.table("messages").filter { it.str("user_id") == uid }
            val type = p("type")?.takeIf { it != "all" && it.isNotEmpty() }
            obj("messages" to mine.filter { type == null || it.str("type") == type }.sortedByDescending { it.str("created_at") },
                "totalUnread" to mine.count { it.str("status") == "unread" })
        }
        on("POST", "accounts/messages/read") {
            val m = store.table("messages").firstOrNull { it.str("user_id") == uid && it.str("message_id") == p("message_id") }
                ?: throw ApiError(404, "not_found", "No such message")
            m.addProperty("status", "read"); obj("message" to m)
        }
        on("POST", "accounts/messages/read_all") {
            store.table("messages").filter { it.str("user_id") == uid }.forEach { it.addProperty("status", "read") }; ok()
        }
        on("GET", "accounts/search") {
            val pattern = need("username")
            obj("users" to store.table("accounts").filter { it.str("user_id") != uid &&
                (it.str("username")?.contains(pattern, true) == true || it.str("email").equals(pattern, true)) }
                .map { store.publicAccount(it.str("user_id")) })
        }
        on("POST", "identify/action/email") {
            store.sendCode("clear", uid, store.account(uid)!!.str("email") ?: ""); ok()
        }
        on("POST", "accounts/verify/add_email_send_verify") {
            val email = need("email")
            if (store.table("accounts").any { it.str("email").equals(email, true) && it.str("user_id") != uid })
                throw ApiError(409, "email_address_exist", "E-mail address already in use")
            store.sendCode("email", uid, email); ok()
        }
        on("POST", "accounts/verify/email_verify") {
            val email = store.useCode("email", uid, p("email_code"))
            if (!email.equals(p("email"), true)) throw ApiError(403, "permission_denied", "Code was sent to another address")
            store.account(uid)!!.apply { addProperty("email", email); addProperty("email_status", "live") }; ok()
        }
        on("POST", "accounts/bind_mobile_step1") { store.sendCode("mobile", uid, need("mobile")); ok() }
        on("POST", "accounts/bind_mobile_step2") {
            val mobile = store.useCode("mobile", uid, p("sms_code"))
            if (mobile != p("mobile")) throw ApiError(403, "permission_denied", "Code was sent to another number")
            store.account(uid)!!.apply { addProperty("mobile", mobile); addProperty("mobile_status", "live") }; ok()
        }
    }

    // endregion

    // region channels

    /** The check the app's channel deletion sends: HMAC-SHA256 keyed with the token over "channelId:password", in hex. */
    fun channelSignature(password: String, cid: String, token: String): String =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(token.toByteArray(), "HmacSHA256")) }
            .doFinal("$cid:$password".toByteArray()).joinToString("") { "%02x".format(it) }

    private fun channels() {
        on("GET", "channels") {
            channelsAnswer(store.table("channels").filter { it.str("user_id") == uid }.map { it.str("channel_id")!! })
        }
        on("GET", "channels/{cid}") { (cid) ->
            val c = store.channelFor(uid, cid)
            obj("channel" to store.channelJson(cid), "virtual_fields" to store.virtualFields(listOf(cid)),
                "shared_access" to !store.isOwner(uid, cid), "public_access" to (c.get("public_access")?.asBoolean ?: false))
        }
        on("GET", "channels/{cid}/device_status") { (cid) ->
            val c = store.channelFor(uid, cid)
            obj("device" to obj("channel_id" to cid, "serial" to c.str("serial"), "activated_status" to if (c.str("activated_at").isNullOrEmpty()) "0" else "1"))
        }
        on("PUT", "channels/{cid}") { (cid) ->
            val c = store.channelFor(uid, cid, write = true)
            val keys = setOf("name", "timezone", "metadata", "latitude", "longitude", "sensors_mapping", "vconfig")
            for ((k, v) in query + (json?.entrySet()?.associate { it.key to (if (it.value.isJsonPrimitive) it.value.asString else it.value.toString()) } ?: emptyMap())) {
                if (k !in keys && !k.matches(Regex("field\\d+"))) continue
                val nested = if (k in setOf("metadata", "sensors_mapping", "vconfig")) runCatching { JsonParser.parseString(v) }.getOrNull()?.takeIf { it.isJsonObject } else null
                when {
                    nested != null -> c.add(k, nested)
                    k == "latitude" || k == "longitude" -> c.addProperty(k, v.toDoubleOrNull() ?: throw ApiError(400, "invalid_params", "Bad $k"))
                    else -> c.addProperty(k, v)
                }
            }
            c.addProperty("updated_at", store.now())
            store.onChannelChanged(cid, null)
            obj("channel" to store.channelJson(cid))
        }
        on("POST", "channels/{cid}/prefs/update") { (cid) ->
            val c = store.channelFor(uid, cid, write = true)
            c.add("vpref", runCatching { JsonParser.parseString(need("vpref")) }.getOrNull()?.takeIf { it.isJsonObject } ?: json(need("vpref"))); ok()
        }
        on("POST", "channel_virtual_fields/create") {
            val cid = need("channel_id")
            store.channelFor(uid, cid, write = true)
            val mine = store.table("virtual_fields").filter { it.str("channel_id") == cid }
            val max = store.account(uid)!!.getAsJsonObject("user_plan")?.num("allow_virtual_sensors")?.toInt() ?: 5
            if (mine.size >= max) throw ApiError(403, "max_virtual_fields_per_channel_reached", "At most $max virtual fields per channel")
            val n = (1..max).first { i -> mine.none { it.str("field_name") == "vfield$i" } }
            val vf = obj("channel_id" to cid, "virtual_id" to store.newId(), "field_name" to "vfield$n", "field_label" to p("field_label"),
                "field_unit" to p("field_unit"), "source_function" to need("source_function"), "field_status" to "enabled")
            store.table("virtual_fields").add(vf); obj("virtual_field" to vf)
        }
        on("POST", "channel_virtual_fields/update") {
            val vf = virtualField(need("virtual_id"))
            listOf("field_label", "field_unit", "source_function").forEach { k -> p(k)?.let { vf.addProperty(k, it) } }
            obj("virtual_field" to vf)
        }
        on("POST", "channel_virtual_fields/delete") { store.table("virtual_fields").remove(virtualField(need("virtual_id"))); ok() }
        on("GET", "triggers") {
            val cid = need("channel_id"); store.channelFor(uid, cid)
            obj("triggers" to page(store.table("triggers").filter { it.str("channel_id") == cid }.reversed(), this))
        }
        on("GET", "channels/{cid}/access_logs") { (cid) ->
            store.channelFor(uid, cid)
            // Every log carries a voltage (empty when the access had none): the app reads the key on each row.
            obj("access_logs" to page(store.table("access_logs").filter { it.str("channel_id") == cid && (p("access_type") == null || it.str("access_type") == p("access_type")) }.reversed(), this)
                .map { row -> row.deepCopy().also { if (!it.has("voltage")) it.addProperty("voltage", "") } })
        }
        on("POST", "channels/{cid}/upload_icon") { (cid) ->
            val c = store.channelFor(uid, cid, write = true)
            val url = upload("channel_icon", cid, file())
            c.addProperty("c_icon_base", url); obj("c_icon_base" to url)
        }
        on("DELETE", "channels/{cid}/device") { (cid) -> checkPassword(cid); store.deleteChannel(cid); ok() }
        on("DELETE", "channels/{cid}/feeds") { (cid) ->
            checkPassword(cid); store.clearFeeds(cid, null, null); ok()
        }
        on("DELETE", "channels/{cid}/feeds/clear") { (cid) ->
            store.channelFor(uid, cid, write = true)
            store.useCode("clear", uid, p("email_code"))
            store.clearFeeds(cid, p("start")?.toLongOrNull()?.times(1000), p("end")?.toLongOrNull()?.times(1000)); ok()
        }
        on("POST", "channels/{cid}/commands") { (cid) ->
            // The body is the form field command_string, form-encoded (URL-decoded by the form parser).
            val command = need("command_string")
            obj("command" to store.sendCommand(uid, cid, command))
        }
        on("GET", "channels/{cid}/(feeds|summary)") { (cid, kind) ->
            store.channelFor(uid, cid)
            store.feedsAnswer(cid, { p(it) }, kind == "summary")
        }
        on("GET", "channels/{cid}/recent_commands") { (cid) ->
            store.channelFor(uid, cid)
            obj("commands" to store.recentCommands(cid, p("recent")?.toIntOrNull(), p("limit")?.toIntOrNull()))
        }
        on("GET", "channels/forward/{cid}/view") { (cid) ->
            store.channelFor(uid, cid)
            obj("channel_forwarder" to store.find("forwarders", "channel_id", cid))
        }
    }

    /** Owner's action confirmed by the password signature in hash_password. */
    private fun Req.checkPassword(cid: String) {
        store.channelFor(uid, cid, write = true)
        val password = store.account(uid)!!.str("password") ?: ""
        if (p("hash_password") != channelSignature(password, cid, token ?: "")) throw ApiError(403, "wrong_password", "Wrong password")
    }

    private fun Req.virtualField(id: String): JsonObject {
        val vf = store.find("virtual_fields", "virtual_id", id) ?: throw ApiError(404, "not_found", "No virtual field $id")
        store.channelFor(uid, vf.str("channel_id")!!, write = true)
        return vf
    }

    // endregion

    // region rules and schedulers

    private fun Req.fields(into: JsonObject, skip: Set<String>) {
        json?.entrySet()?.filter { it.key !in skip }?.forEach { into.add(it.key, it.value) }
    }

    /** A rule is written with its numeric condition as "condition" and read back as "rule_condition". */
    private fun Req.ruleFields(into: JsonObject) {
        fields(into, setOf("rule_id", "channel_id", "user_id"))
        into.remove("condition")?.let { into.add("rule_condition", it) }
    }

    /** A countdown is sent as minutes from now; the app reads its action_1_at back as the epoch second it runs at. */
    private fun Req.countdownDeadline(s: JsonObject) {
        if (s.str("s_type") == "count_down" && json?.has("action_1_at") == true)
            s.addProperty("action_1_at", store.clock() / 1000 + ((s.num("action_1_at") ?: 0.0) * 60).toLong())
    }

    private fun rulesAndTasks() {
        fun rule(cid: String, rid: String) = store.table("rules").firstOrNull { it.str("channel_id") == cid && it.str("rule_id") == rid }
            ?: throw ApiError(404, "not_found", "No rule $rid")
        fun scheduler(cid: String, sid: String) = store.table("schedulers").firstOrNull { it.str("channel_id") == cid && it.str("s_id") == sid }
            ?: throw ApiError(404, "not_found", "No scheduler $sid")
        fun rulesOf(cid: String) = store.table("rules").filter { it.str("channel_id") == cid }

        on("GET", "channels/{cid}/rules") { (cid) -> store.channelFor(uid, cid); obj("rules" to rulesOf(cid)) }
        on("GET", "channels/{cid}/rules/{rid}") { (cid, rid) -> store.channelFor(uid, cid); obj("rule" to rule(cid, rid)) }
        on("PUT", "channels/{cid}/rules/{rid}/rule_status") { (cid, rid) ->
            store.channelFor(uid, cid, write = true)
            val status = need("rule_status").takeIf { it == "enabled" || it == "disabled" } ?: throw ApiError(400, "invalid_params", "Bad rule_status")
            rule(cid, rid).addProperty("rule_status", status); obj("rules" to rulesOf(cid))
        }
        on("DELETE", "channels/{cid}/rules/{rid}") { (cid, rid) ->
            store.channelFor(uid, cid, write = true); store.table("rules").remove(rule(cid, rid)); ok()
        }
        on("POST", "channels/{cid}/rules") { (cid) ->
            store.channelFor(uid, cid, write = true)
            val r = obj("rule_id" to store.newId(), "channel_id" to cid, "user_id" to uid, "rule_status" to "enabled", "created_at" to store.now())
            ruleFields(r); need("rule_type")
            store.table("rules").add(r); obj("rule" to r)
        }
        on("PUT", "channels/{cid}/rules/{rid}") { (cid, rid) ->
            store.channelFor(uid, cid, write = true)
            val r = rule(cid, rid); ruleFields(r); r.addProperty("updated_at", store.now()); obj("rule" to r)
        }
        on("GET", "channels/{cid}/schedulers") { (cid) ->
            store.channelFor(uid, cid); obj("schedulers" to store.table("schedulers").filter { it.str("channel_id") == cid })
        }
        on("PUT", "channels/{cid}/schedulers/{sid}/scheduler_status") { (cid, sid) ->
            store.channelFor(uid, cid, write = true)
            val status = need("s_status").takeIf { it in setOf("enabled", "disabled", "finished") } ?: throw ApiError(400, "invalid_params", "Bad s_status")
            val s = scheduler(cid, sid); s.addProperty("s_status", status); obj("scheduler" to s)
        }
        on("POST", "channels/{cid}/schedulers") { (cid) ->
            store.channelFor(uid, cid, write = true); need("s_type")
            val s = obj("s_id" to store.newId(), "channel_id" to cid, "user_id" to uid, "s_status" to "enabled", "created_at" to store.now())
            fields(s, setOf("s_id", "channel_id", "user_id")); countdownDeadline(s); store.table("schedulers").add(s); obj("scheduler" to s)
        }
        on("PUT", "channels/{cid}/schedulers/{sid}") { (cid, sid) ->
            store.channelFor(uid, cid, write = true)
            val s = scheduler(cid, sid); fields(s, setOf("s_id", "channel_id", "user_id")); countdownDeadline(s); s.addProperty("updated_at", store.now()); obj("scheduler" to s)
        }
        on("DELETE", "channels/{cid}/schedulers/{sid}") { (cid, sid) ->
            store.channelFor(uid, cid, write = true); store.table("schedulers").remove(scheduler(cid, sid)); ok()
        }
    }

    // endregion

    // region groups and sharing

    private fun groupsAndShares() {
        fun Req.group(id: String?, own: Boolean = true) = store.find("groups", "group_id", id)
            ?.takeIf { g -> g.str("user_id") == uid || (!own && store.table("group_shares").any { it.str("group_id") == id && it.str("share_to") == uid }) }
            ?: throw ApiError(404, "not_found", "No group $id")
        fun groupJson(g: JsonObject) = obj("group_id" to g.str("group_id"), "group_name" to g.str("group_name"), "channels" to g.get("channels"))
        fun Req.shareTo(): String {
            val to = need("share_to")
            val a = store.account(to) ?: store.accountByName(to) ?: throw ApiError(404, "not_found", "No user $to")
            return a.str("user_id")!!.takeIf { it != uid } ?: throw ApiError(400, "invalid_params", "Cannot share to yourself")
        }

        on("GET", "groups/channels/list_groups") { obj("channel_groups" to store.table("groups").filter { it.str("user_id") == uid }.map { groupJson(it) }) }
        on("POST", "groups/channels/create_group") {
            val g = obj("group_id" to store.newId(), "user_id" to uid, "group_name" to need("group_name"), "channels" to JsonArray())
            store.table("groups").add(g); obj("group" to groupJson(g))
        }
        on("POST", "groups/channels/update_group") { group(need("group_id")).addProperty("group_name", need("group_name")); ok() }
        on("POST", "groups/channels/delete_group") {
            val g = group(need("group_id"))
            store.table("groups").remove(g); store.table("group_shares").removeIf { it.str("group_id") == g.str("group_id") }; ok()
        }
        on("GET", "groups/channels/list_channels") {
            channelsAnswer(group(need("group_id"), own = false).getAsJsonArray("channels").map { it.asString }.filter { store.channel(it) != null })
        }
        on("POST", "groups/channels/add_channels") {
            val members = group(need("group_id")).getAsJsonArray("channels")
            for (cid in list("channels")) { store.channelFor(uid, cid); if (members.none { it.asString == cid }) members.add(cid) }; ok()
        }
        on("POST", "groups/channels/remove_channels") {
            val ids = list("channels").toSet()
            group(need("group_id")).getAsJsonArray("channels").removeAll { it.asString in ids }; ok()
        }
        on("GET", "share/groups/to-me") {
            obj("groups" to store.table("group_shares").filter { it.str("share_to") == uid }.mapNotNull { s ->
                store.find("groups", "group_id", s.str("group_id"))?.let { merge(groupJson(it), s, store.publicAccount(s.str("share_from"))) }
            })
        }
        on("GET", "share/groups/to-others") {
            obj("groups" to store.table("group_shares").filter { it.str("share_from") == uid }.mapNotNull { s ->
                store.find("groups", "group_id", s.str("group_id"))?.let { merge(groupJson(it), s, store.publicAccount(s.str("share_to"))) }
            })
        }
        on("POST", "share/groups") {
            val to = shareTo()
            for (gid in list("groups")) {
                group(gid)
                if (store.table("group_shares").none { it.str("group_id") == gid && it.str("share_to") == to })
                    store.table("group_shares").add(obj("share_id" to store.newId(), "group_id" to gid, "share_from" to uid, "share_to" to to, "created_at" to store.now()))
            }; ok()
        }
        on("POST", "share/groups/delete") {
            val ids = list("shared_ids").toSet()
            store.table("group_shares").removeIf { it.str("share_id") in ids && (it.str("share_from") == uid || it.str("share_to") == uid) }; ok()
        }
        on("GET", "share/channels/to-others") {
            val cid = p("channel_id")?.takeIf { it.isNotEmpty() && it != "null" }
            obj("channels" to store.table("channel_shares").filter { it.str("share_from") == uid && (cid == null || it.str("channel_id") == cid) }
                .map { s -> merge(store.channelJson(s.str("channel_id")!!), s, store.publicAccount(s.str("share_to"))) })
        }
        on("GET", "share/channels/to-me") {
            val shares = store.table("channel_shares").filter { it.str("share_to") == uid }
            obj("channels" to shares.map { s -> merge(store.channelJson(s.str("channel_id")!!), s, store.publicAccount(s.str("share_from"))) },
                "virtual_fields" to store.virtualFields(shares.map { it.str("channel_id")!! }))
        }
        on("POST", "share/channels") {
            val to = shareTo()
            for (cid in list("channels")) {
                store.channelFor(uid, cid, write = true)
                if (store.table("channel_shares").none { it.str("channel_id") == cid && it.str("share_to") == to })
                    store.table("channel_shares").add(obj("share_id" to store.newId(), "channel_id" to cid, "share_from" to uid, "share_to" to to, "created_at" to store.now()))
            }; ok()
        }
        on("POST", "share/channels/delete") {
            val ids = list("shared_ids").toSet()
            store.table("channel_shares").removeIf { it.str("share_id") in ids && (it.str("share_from") == uid || it.str("share_to") == uid) }; ok()
        }
    }

    /** A record merged with a share and the other party's account (the share's keys win). */
    private fun merge(record: JsonObject, share: JsonObject, account: JsonObject): JsonObject =
        record.copy().also { r -> (account.entrySet() + share.entrySet()).forEach { r.add(it.key, it.value) } }

    // endregion

    // region products, hubs, SIM cards

    private fun products() {
        on("POST", "products/{pid}/devices/{serial}/attach") { (pid, serial) ->
            val existing = store.table("channels").firstOrNull { it.str("serial") == serial }
            if (existing != null && existing.str("user_id") != uid)
                throw ApiError(409, "device_attached_by_other_user", "Device attached by another user", obj("owner" to store.publicAccount(existing.str("user_id"))))
            val c = existing ?: newChannel(pid, serial, null)
            obj("device" to obj("channel_id" to c.str("channel_id"), "product_id" to pid, "serial" to serial))
        }
        on("POST", "hub_entries/(add|remove)") { (action) ->
            val hubId = need("hub_channel_id")
            val hub = store.channelFor(uid, hubId, write = true)
            val entries = hub.getAsJsonObject("hub_entries") ?: JsonObject().also { hub.add("hub_entries", it) }
            val ok = JsonArray(); val failed = JsonArray()
            for (e in json?.getAsJsonArray("hub_entries")?.map { it.asJsonObject } ?: emptyList()) {
                val serial = e.str("serial") ?: continue
                val pid = e.str("product_id") ?: continue
                val result = obj("serial" to serial, "product_id" to pid)
                if (action == "remove") { entries.remove(serial); ok.add(result); continue }
                val other = store.table("channels").firstOrNull { it.str("serial") == serial && it.str("user_id") != uid }
                val error = when {
                    other != null -> "invalid_activation_code"
                    store.config.getAsJsonObject("product_table")?.getAsJsonObject("product-profiles")?.has(pid) != true -> "unsupported_product_action"
                    else -> null
                }
                if (error != null) { result.addProperty("error", error); failed.add(result); continue }
                val c = e.str("channel_id")?.takeIf { it.isNotEmpty() }?.let { store.channelFor(uid, it, write = true) }
                    ?: store.table("channels").firstOrNull { it.str("serial") == serial } ?: newChannel(pid, serial, e.str("channel_name"))
                entries.add(serial, obj("serial" to serial, "product_id" to pid, "channel_id" to c.str("channel_id"), "channel_name" to c.str("name")))
                ok.add(result)
            }
            store.onChannelChanged(hubId, null)
            obj("successful_entries" to ok, "unsuccessful_entries" to failed)
        }
        // The account's cards: those it owns and those it follows (a card's "followers" are user ids).
        on("GET", "sim/iccid/list") { obj("iccid_list" to store.table("sims").filter { it.str("user_id") == uid || it.followedBy(uid) }.map { simJson(it) }) }
        on("GET", "sim/iccid/view") {
            val s = sim(need("ICCID"))
            val profile = s.getAsJsonObject("profile") ?: JsonObject()
            // "sim" is the card as the list gives it (the view reads rate_plan_id as text) with the service block;
            // "data" is the carrier platform's block over the card.
            val card = simJson(s).also { c -> c.str("rate_plan_id")?.let { c.addProperty("rate_plan_id", it) } }
            obj("ICCID" to s.str("ICCID"), "sim" to merge(card, profile.getAsJsonObject("data") ?: JsonObject(), JsonObject()),
                "data" to merge(simJson(s), profile.getAsJsonObject("sim") ?: JsonObject(), JsonObject()), "usage_records" to simUsage(s))
        }
        on("POST", "sim_actions/unfollow") {
            list("ICCID_list").forEach { iccid -> sim(iccid).getAsJsonArray("followers")?.removeAll { it.asString == uid } }; ok()
        }
        on("POST", "sim_actions/delete") { store.table("sims").remove(sim(need("ICCID"))); ok() }
        on("GET", "renewals/sim/list") {
            obj("auto_renew_items" to store.table("sim_renewals").filter { it.str("user_id") == uid }.map { r ->
                obj("item" to (store.find("sims", "ICCID", r.str("ICCID"))?.let { simJson(it) } ?: obj("ICCID" to r.str("ICCID"))), "renewal" to r)
            })
        }
    }

    private fun Req.newChannel(pid: String, serial: String, name: String?): JsonObject {
        val profile = store.config.getAsJsonObject("product_table")?.getAsJsonObject("product-profiles")?.getAsJsonObject(pid)
            ?: throw ApiError(400, "unsupported_product_action", "Unknown product $pid")
        val c = obj("channel_id" to store.newId(), "user_id" to uid, "name" to (name ?: serial), "product_id" to pid, "serial" to serial,
            "full_serial" to serial, "c_icon_base" to "uploads/channel_icon/placeholder.png", "created_at" to store.now(), "attached_at" to store.now(), "net" to "0")
        profile.getAsJsonArray("slots-available")?.forEach { c.addProperty(it.asString, it.asString.replace("field", "Field ")) }
        store.table("channels").add(c)
        return c
    }

    private fun Req.sim(iccid: String) = store.table("sims").firstOrNull { it.str("ICCID") == iccid && (it.str("user_id") == uid || it.followedBy(uid) || it.get("user_id")?.isJsonNull != false) }
        ?: throw ApiError(404, "not_found", "No SIM card $iccid")

    private fun JsonObject.followedBy(uid: String?) = getAsJsonArray("followers")?.any { it.asString == uid } == true

    private fun simJson(s: JsonObject) = s.copy().also { it.remove("profile"); it.remove("followers") }

    /**
     * This month's traffic of the card's channel, one record a day in the account's timezone, from the
     * channel's access logs: what the device sent ("in") is upload, what it was sent ("out") download (bytes).
     */
    private fun Req.simUsage(s: JsonObject): JsonArray {
        val tz = TimeZone.getTimeZone(store.account(uid)?.str("timezone") ?: "UTC")
        val day = Calendar.getInstance(tz)
        fun startOfDay(t: Long) = day.apply { timeInMillis = t; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        val monthStart = day.apply { timeInMillis = startOfDay(store.clock()); set(Calendar.DAY_OF_MONTH, 1) }.timeInMillis
        val days = sortedMapOf<Long, LongArray>()
        val cid = s.str("channel_id")?.takeIf { it.isNotEmpty() }
        for (log in store.table("access_logs").filter { cid != null && it.str("channel_id") == cid }) {
            val t = parseTime(log.str("created_at"), tz)?.takeIf { it >= monthStart } ?: continue
            days.getOrPut(startOfDay(t)) { LongArray(2) }[if (log.str("access_type") == "out") 0 else 1] += log.num("size")?.toLong() ?: 0
        }
        return JsonArray().also { a ->
            days.forEach { (d, bytes) ->
                a.add(obj("start_time" to iso(d), "end_time" to iso(d + 86_399_000), "dataDownload" to bytes[0], "dataUpload" to bytes[1], "dataTotal" to bytes[0] + bytes[1]))
            }
        }
    }

    // endregion

    // region configuration and utilities

    private fun utilities() {
        val config = store.config
        on("OPTIONS", "ping", auth = false) { ok() }
        on("GET", "utilities/ip-info", auth = false) { obj("country" to config.str("country")) }
        on("GET", "configs/modules-app-extra", auth = false) {
            obj("product-profiles" to listOf("$baseUrl/configs/product-profiles/all"),
                "extended-modules" to listOf("$baseUrl/configs/extended-modules/modules.json"),
                "extended-products" to listOf("$baseUrl/configs/extended-products/all.json"))
        }
        on("GET", "configs/product-profiles/all", auth = false) { config.getAsJsonObject("product_table") }
        // Without a file the call answers the modules the app labels from its own resources (the seed holds none);
        // the app lets a non-empty answer replace the modules of the files above.
        on("GET", "configs/extended-modules", auth = false) { file("configs/extended-modules") }
        on("GET", "configs/(extended-modules|extended-products)/([\\w.-]+\\.json)", auth = false) { (dir, name) -> file("configs/$dir/$name") }
        on("GET", "melrorio-apps/latest-stable", auth = false) { config.getAsJsonObject("app_versions") }
        on("GET", "constants/timezones", auth = false) { obj("timezones" to config.get("timezones")) }
        on("GET", "get_mobile_apn_list") { obj("apn_list" to store.table("apn_list")) }
        on("GET", "channel_virtual_fields/public_functions/list") { obj("functions" to store.table("virtual_field_functions")) }
        on("GET", "plan/list", auth = false) { obj("plans" to store.table("plans")) }
        on("GET", "mqtt-user-feeds/subcribe-ping") { obj("user_id" to uid, "topic" to "/user/$uid/channel_feeds/#") }
        on("GET", "images/resize", auth = false) { store.uploads[need("url").removePrefix("$baseUrl/").trim('/')] ?: throw ApiError(404, "not_found", "No image") }
        on("GET", "uploads/{kind}/{name}", auth = false) { (kind, name) -> store.uploads["uploads/$kind/$name"] ?: throw ApiError(404, "not_found", "No image") }
    }

    private fun file(path: String): JsonElement =
        store.config.getAsJsonObject("files")?.get(path) ?: throw ApiError(404, "not_found", "No file $path")

    // endregion

    // region finance

    private fun finance() {
        fun pricing() = store.config.getAsJsonObject("pricing") ?: JsonObject()
        on("GET", "finance/topup_records") {
            obj("transactions" to store.table("transactions").filter { it.str("user_id") == uid }.sortedByDescending { it.str("created_at") }.take(int("itemsPerPage", 50)))
        }
        on("POST", "finance/topup") {
            val amount = need("amount").toDoubleOrNull()?.takeIf { it > 0 } ?: throw ApiError(400, "invalid_params", "Bad amount")
            val bank = need("bank_id")
            if (p("user_id") != null && p("user_id") != uid) throw ApiError(403, "permission_denied", "Top-up for another user")
            // The payment is never completed here: the invoice stays pending (unpaid).
            val t = obj("invoice_id" to store.newId(), "amount" to "%.2f".format(java.util.Locale.US, amount), "invoice_status" to "pending", "bank_id" to bank, "trade_id" to "",
                "trade_token" to "", "user_id" to uid, "user_type" to "user", "description" to "Top-up", "created_at" to store.now())
            store.table("transactions").add(t)
            val invoice = t.str("invoice_id")!!
            // Both answers only look like payment orders. Alipay's app SDK expects an order string
            // that the merchant signs with its key, including app_id, biz_content and sign, and
            // WeChat Pay's app SDK expects a prepay_id issued by WeChat's order API plus a sign
            // made with the merchant's key. Here the Alipay string is an unsigned query of
            // invoice, amount and user, prepay_id is built from the invoice id, and sign is an
            // unkeyed SHA-256 of invoice, timestamp and nonce.
            when (bank) {
                "alipay-app" -> obj("invoice_id" to invoice, "alipay_order_str" to "invoice_id=$invoice&amount=$amount&user_id=$uid")
                "wechat-app" -> {
                    val payment = store.config.getAsJsonObject("payment") ?: JsonObject()
                    val ts = (store.clock() / 1000).toString(); val nonce = UUID.randomUUID().toString().replace("-", "")
                    val sign = MessageDigest.getInstance("SHA-256").digest("$invoice$ts$nonce".toByteArray()).joinToString("") { "%02x".format(it) }
                    obj("invoice_id" to invoice, "prepay_id" to "wx$invoice", "mchid" to payment.str("wechat_mchid"), "app_id" to payment.str("wechat_app_id"),
                        "timestamp" to ts, "noncestr" to nonce, "sign" to sign)
                }
                else -> throw ApiError(400, "invalid_params", "Unknown bank_id $bank")
            }
        }
        on("GET", "finance/china_sms_voice_pricing") { obj("sms" to pricing().get("china_sms"), "voice" to pricing().get("china_voice")) }
        on("GET", "finance/sms_pricing") { obj("sms_pricing" to pricing().get("sms")) }
        on("GET", "finance/international_whatsapp_pricing") { obj("whatsapp_pricing" to pricing().get("whatsapp")) }
        on("GET", "finance/international_voice_pricing") {
            val number = need("number").trim().removePrefix("+").removePrefix("00")
            val voice = pricing().getAsJsonObject("voice") ?: JsonObject()
            val match = voice.entrySet().filter { number.startsWith(it.key) }.maxByOrNull { it.key.length }
                ?: throw ApiError(400, "invalid_params", "No price for $number")
            obj("price" to match.value.asJsonArray[1], "country" to match.value.asJsonArray[0])
        }
    }

    // endregion
}
