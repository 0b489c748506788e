/*
 * Runs the plugin once from start to finish under Robolectric. It fills the store's catalogue with
 * one in-app product and one subscription, then calls each plugin job and prints the JSON it
 * returns. It also prints the signals recorded on the Godot object and the URI of the Intent that
 * deepLinkToSubscriptions started. Nothing is asserted: the output is only printed.
 */
import android.app.Activity
import dev.hyo.godotiap.GodotIap
import dev.hyo.openiap.Product
import dev.hyo.openiap.ProductOrSubscription.ProductItem
import dev.hyo.openiap.ProductOrSubscription.ProductSubscriptionItem
import dev.hyo.openiap.ProductSubscription
import org.godotengine.godot.Godot
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Does Godot's part: loads GodotIap with an Activity and calls each job once, as a game script would. */
@RunWith(RobolectricTestRunner::class)
class GodotIapExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val godot = Godot(activity)
        val iap = GodotIap(godot)
        // The catalogue must be filled before fetchProducts, because the store answers product
        // queries only from it. No purchase is ever added here, so the subscription queries report
        // none.
        iap.store.catalogue += ProductItem(Product("coins_100", "100 Coins", "$0.99"))
        iap.store.catalogue += ProductSubscriptionItem(ProductSubscription("premium", "Premium", "$4.99"))
        println("fetchProducts: " + iap.fetchProducts("""{"skus":["coins_100","premium"],"type":"all"}"""))
        println("signals: ${godot.signals}")
        println("hasActiveSubscriptions: " + iap.hasActiveSubscriptions(null))
        println("getActiveSubscriptions: " + iap.getActiveSubscriptions(null))
        // No purchase exists for coins_100, so this prints a failure reply; the tests expect the
        // error "Purchase not found" for this case.
        println("finishTransaction: " + iap.finishTransaction("""{"productId":"coins_100"}""", true))
        println("deepLinkToSubscriptions: " +
            iap.deepLinkToSubscriptions("""{"packageNameAndroid":"com.example.game","skuAndroid":"premium"}"""))
        // nextStartedActivity returns the Intent that the deep link started. Its data is the
        // subscriptions URI, carrying package and sku query parameters.
        println("started: ${shadowOf(activity).nextStartedActivity.data}")
    }
}
