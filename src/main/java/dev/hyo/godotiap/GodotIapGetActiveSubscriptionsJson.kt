/*
 * Fetches active subscriptions, optionally filtered by an ID list given as a JSON array. Each
 * result is converted and sanitized, then returned as a JSON array string.
 */
package dev.hyo.godotiap

import org.json.JSONArray
import org.json.JSONObject

/**
 * Get active subscriptions.
 *
 * @param subscriptionIdsJson JSON array of subscription IDs to check (null for all)
 * @return JSON array of active subscriptions
 */
suspend fun GodotIap.getActiveSubscriptionsJson(subscriptionIdsJson: String?): String {
    return try {
        // Both a null argument and "[]" become null IDs, so an empty array asks for all
        // subscriptions.
        val subscriptionIds = subscriptionIdsJson?.let { json ->
            val jsonArray = JSONArray(json)
            (0 until jsonArray.length()).map { jsonArray.getString(it) }.takeIf { it.isNotEmpty() }
        }

        val subscriptions = store.getActiveSubscriptions(subscriptionIds)

        val resultArray = JSONArray()
        subscriptions.forEach { subscription ->
            val subscriptionJson = subscription.toJson()
            // Each subscription map is sanitized before being wrapped in a JSONObject.
            val sanitized = GodotIapHelper.sanitizeDictionary(subscriptionJson)
            resultArray.put(JSONObject(sanitized))
        }

        GodotIapLog.result("getActiveSubscriptions", "count=${resultArray.length()}")
        resultArray.toString()
    } catch (error: Exception) {
        GodotIapLog.failure("getActiveSubscriptions", error)
        // A failure returns "[]", which callers cannot tell apart from having no active
        // subscriptions.
        JSONArray().toString()
    }
}
