/*
 * Tests each plugin job under Robolectric against a store holding one in-app product, coins, and
 * one subscription, premium. The helper pay puts purchases straight into the store's list. Replies
 * are compared as exact JSON strings, so key order and formatting are part of what is checked.
 * JUnit builds a new instance for each test method, so every test starts with a fresh Activity,
 * Godot, plugin and empty purchase list.
 */
package dev.hyo.godotiap

import android.app.Activity
import dev.hyo.openiap.Product
import dev.hyo.openiap.ProductOrSubscription.ProductItem
import dev.hyo.openiap.ProductOrSubscription.ProductSubscriptionItem
import dev.hyo.openiap.ProductSubscription
import dev.hyo.openiap.Purchase
import org.godotengine.godot.Godot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GodotIapTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val godot = Godot(activity)
    private val iap = GodotIap(godot).apply {
        store.catalogue += ProductItem(Product("coins", "Coins", "$1"))
        store.catalogue += ProductSubscriptionItem(ProductSubscription("premium", "Premium", "$5"))
    }
    /**
     * This is the opening of every failure reply. The tests check only startsWith, so the error
     * text itself may change.
     */
    private val failed = """{"success":false,"error":"""

    private fun fetch(type: String) = iap.fetchProducts("""{"skus":["coins","premium"],"type":"$type"}""")
    /**
     * A regex collects each "id" value from the fetch reply, in order. For type all the expected
     * order is therefore catalogue order: coins, then premium.
     */
    private fun ids(type: String) = Regex("\"id\":\"(\\w+)").findAll(fetch(type)).map { it.groupValues[1] }.toList()
    /**
     * purchases is internal, so only code in this module, such as this test, can add to it
     * directly.
     */
    private fun pay(id: String) = iap.store.purchases.add(Purchase(id, "t"))
    /**
     * Robolectric's nextStartedActivity removes the Intent it returns, so each call sees the next
     * started activity. This returns the query string of that Intent's URI.
     */
    private fun started() = shadowOf(activity).nextStartedActivity.data!!.query

    @Test
    fun fetchProducts() {
        // A request that is not JSON still gets a reply, carrying an error and an empty products
        // array, rather than an exception.
        assertTrue(iap.fetchProducts("x").matches(Regex("""\{"error":".+","products":\[]}""")))
        val all = fetch("all")
        // The list holds exactly one entry, which shows that the failed call above emitted no
        // signal.
        assertEquals(listOf("products_fetched" to listOf(all)), godot.signals)
        assertEquals(listOf("coins", "premium"), ids("all"))
        // inapp and subs narrow the same two skus down to one kind each.
        assertEquals(listOf("coins"), ids("inapp"))
        assertEquals(listOf("premium"), ids("subs"))
    }

    @Test
    fun finishTransaction() {
        val coins = """{"productId":"coins"}"""
        assertEquals("""{"success":false,"error":"Purchase not found"}""", iap.finishTransaction(coins, true))
        pay("coins")
        assertEquals("""{"success":true}""", iap.finishTransaction(coins, true))
        // A consumable finish removes the purchase, so nothing is left available.
        assertEquals(listOf<Purchase>(), iap.store.getAvailablePurchases(null))
        // A purchase JSON without productId gives a failure reply rather than an exception.
        assertTrue(iap.finishTransaction("{}", true).startsWith(failed))
    }

    @Test
    fun getActiveSubscriptions() {
        pay("premium")
        // Only purchases of subscription products matching the requested ids are listed. The
        // expected JSON has no expirationDate key, whose value here is null.
        assertEquals("""[{"productId":"premium","purchaseToken":"t"}]""", iap.getActiveSubscriptions("""["premium"]"""))
        assertEquals("[]", iap.getActiveSubscriptions("""["other"]"""))
        assertEquals("[]", iap.getActiveSubscriptions("x"))
    }

    @Test
    fun hasActiveSubscriptions() {
        // With null ids, any subscription counts; none has been bought yet, so hasActive is false.
        assertEquals("""{"success":true,"hasActive":false}""", iap.hasActiveSubscriptions(null))
        pay("premium")
        // An empty id array is expected to act as no filter, so premium still counts as active.
        assertEquals("""{"success":true,"hasActive":true}""", iap.hasActiveSubscriptions("[]"))
    }

    @Test
    fun deepLinkToSubscriptions() {
        assertEquals("""{"success":true}""", iap.deepLinkToSubscriptions("""{"packageNameAndroid":"a.b","skuAndroid":"s"}"""))
        assertEquals("package=a.b&sku=s", started())
        // Empty options are accepted. The package falls back to the app's own package name, and no
        // sku parameter is added.
        assertEquals("""{"success":true}""", iap.deepLinkToSubscriptions(""))
        assertEquals("package=${activity.packageName}", started())
        // Options that are not JSON give a failure reply.
        assertTrue(iap.deepLinkToSubscriptions("x").startsWith(failed))
    }
}
