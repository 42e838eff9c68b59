package app.shop

import com.android.billingclient.api.SkuDetails

/**
 * Wraps only the clicked SkuDetails into the parameters handed to the client.
 */
internal class ConsumeSkuAction(private val manager: BillingManager) : (SkuDetails) -> Unit {
    override fun invoke(skuDetails: SkuDetails) {
        val flowParams = s1.f_2.a_2().apply { a = arrayListOf(skuDetails) }.a()
        manager.billingClient.x(manager.activity, flowParams)
    }

}
