/*
 * Click handler that starts the purchase flow for the chosen product, using the manager's billing
 * client and activity.
 */
package app.shop

import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.SkuDetails

internal class ConsumeSkuAction(private val manager: BillingManager) : (SkuDetails) -> Unit {
    override fun invoke(skuDetails: SkuDetails) {
        val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        manager.billingClient.launchBillingFlow(manager.activity, flowParams)
    }

}
