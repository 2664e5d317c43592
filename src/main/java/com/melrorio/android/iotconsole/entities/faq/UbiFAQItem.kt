/*
 * Turns a server's FAQ response into titled link items. fromResp walks the "list" array and passes
 * each object entry to fromRaw, which builds an item only when both "title" and "url" can be read.
 * Malformed pieces are skipped instead of thrown, so the result is a list, possibly empty. The
 * empty placeholder is recognised through isEmpty by its blank title.
 */
package com.melrorio.android.iotconsole.entities.faq

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

data class UbiFAQItem(
    val id: UUID = UUID.randomUUID(),
    val title: String,
    val urlString: String
) {
    val computedLabel: String
        get() = title
    val isEmpty: Boolean
        get() = this.title.isEmpty()
    companion object {
        val empty: UbiFAQItem
            get() = UbiFAQItem(id = UUID.randomUUID(), title = "", urlString = "")

        fun fromRaw(raw: JSONObject): UbiFAQItem? {
            val title = try {
                raw.getString("title")
            } catch (e: Exception) {
                null
            }
            val urlString = try {
                raw.getString("url")
            } catch (e: Exception) {
                null
            }
            // If getString throws for a missing key, that field is null here and the whole entry
            // is dropped.
            return if (title != null && urlString != null) {
                UbiFAQItem(
                    title = title,
                    urlString = urlString
                )
            } else {
                null
            }
        }

        fun fromResp(resp: JSONObject): List<UbiFAQItem> {
            val rawList = try {
                resp.getJSONArray("list")
            } catch (e: Exception) {
                JSONArray()
            }
            val items = mutableListOf<UbiFAQItem>()
            for (i in 0 until rawList.length()) {
                // A non-object entry is skipped, so later entries are still read.
                val r = try {
                    rawList.getJSONObject(i)
                } catch (e: Exception) {
                    null
                }
                if (r != null) {
                    UbiFAQItem.fromRaw(r)?.let {
                        items.add(it)
                    }
                }
            }
            return items.toList()
        }
    }

}
