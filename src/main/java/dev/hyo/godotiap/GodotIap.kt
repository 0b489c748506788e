/*
 * Exposes in-app purchase jobs to Godot game scripts. Each @UsedByGodot method takes JSON text,
 * runs a suspending helper to completion and returns that helper's JSON string. The plugin owns
 * one OpenIapModule, built from the host Activity, and one OpenIapStore. The tests fill that store
 * and read from it to check every job.
 */
package dev.hyo.godotiap

import dev.hyo.openiap.OpenIapModule
import dev.hyo.openiap.OpenIapStore
import kotlinx.coroutines.runBlocking
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

/**
 * The plugin that Godot loads (see AndroidManifest.xml). Each method is a job that a game script
 * calls; it takes the JSON string back.
 */
class GodotIap(godot: Godot) : GodotPlugin(godot) {
    /**
     * Built once, when the plugin is constructed. The !! throws if the Godot host has no Activity,
     * so the plugin can only be created once an Activity exists.
     */
    val openIap = OpenIapModule(activity!!)
    val store = OpenIapStore()

    override fun getPluginName() = "GodotIap"

    /**
     * Registers one signal with a single String argument. The tests expect fetchProducts to emit
     * it with the same JSON it returns.
     */
    override fun getPluginSignals() = setOf(SignalInfo("products_fetched", String::class.java))

    /**
     * runBlocking holds the calling thread until the helper finishes, so the script receives its
     * result synchronously. Every job below works the same way.
     */
    @UsedByGodot
    fun fetchProducts(requestJson: String) = runBlocking { fetchProductsJson(requestJson) }

    @UsedByGodot
    fun finishTransaction(purchaseJson: String, isConsumable: Boolean) =
        runBlocking { finishTransactionJson(purchaseJson, isConsumable) }

    /**
     * The ids may be null. The tests show that text which is not a JSON array gives an empty list
     * rather than an error.
     */
    @UsedByGodot
    fun getActiveSubscriptions(subscriptionIdsJson: String?) =
        runBlocking { getActiveSubscriptionsJson(subscriptionIdsJson) }

    @UsedByGodot
    fun hasActiveSubscriptions(subscriptionIdsJson: String?) =
        runBlocking { hasActiveSubscriptionsJson(subscriptionIdsJson) }

    @UsedByGodot
    fun deepLinkToSubscriptions(optionsJson: String) = runBlocking { deepLinkToSubscriptionsJson(optionsJson) }
}
