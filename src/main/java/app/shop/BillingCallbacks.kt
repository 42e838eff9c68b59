/*
 * Handles billing-library results for a manager. A successful product query fills the activity's
 * product list and stores the details, a failed one records an error message, and a consumption
 * shows a toast.
 */
package app.shop

import android.widget.Toast
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails

class BillingCallbacks(private val manager: BillingManager) {
    fun onQueryResult(billingResult: BillingResult, skuDetailsList: List<SkuDetails?>?) {
        val activity = manager.activity
        val responseCode = billingResult.responseCode
        // 0 is the billing library's OK code, and any other code leaves the list and stored
        // details unchanged.
        if (responseCode == 0) {
            activity.productList.adapter = SkuAdapter(skuDetailsList as List<SkuDetails>, ConsumeSkuAction(manager))
            manager.skuDetailsList = skuDetailsList
        } else {
            manager.errorMessage = "Load - Query error: $responseCode"
        }
    }

    fun onConsumed(billingResult: BillingResult, purchaseToken: String) {
        Toast.makeText(manager.activity, "IAP consumed", Toast.LENGTH_SHORT).show()
    }

}
