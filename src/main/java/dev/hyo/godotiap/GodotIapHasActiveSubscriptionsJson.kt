package dev.hyo.godotiap

import org.json.JSONArray
import org.json.JSONObject

/**
 * Check if there are any active subscriptions.
 *
 * @param subscriptionIdsJson JSON array of subscription IDs to check (null for all)
 * @return JSON result string
 */
suspend fun GodotIap.hasActiveSubscriptionsJson(subscriptionIdsJson: String?): String {
    return try {
        // A null argument and an empty array both become null, which checks all subscriptions.
        val subscriptionIds = subscriptionIdsJson?.let { json ->
            val jsonArray = JSONArray(json)
            (0 until jsonArray.length()).map { jsonArray.getString(it) }.takeIf { it.isNotEmpty() }
        }

        val hasActive = store.hasActiveSubscriptions(subscriptionIds)

        GodotIapLog.result("hasActiveSubscriptions", hasActive)
        JSONObject().apply {
            put("success", true)
            put("hasActive", hasActive)
        }.toString()
    } catch (error: Exception) {
        GodotIapLog.failure("hasActiveSubscriptions", error)
        // Failure also reports hasActive false, so callers should check success before trusting
        // hasActive.
        JSONObject().apply {
            put("success", false)
            put("hasActive", false)
            put("error", error.message)
        }.toString()
    }
}
