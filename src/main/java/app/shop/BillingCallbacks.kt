package app.shop

import android.widget.Toast
import com.android.billingclient.api.SkuDetails
import s1.g_2

class BillingCallbacks(private val manager: BillingManager) {
    fun onQueryResult(billingResult: g_2, skuDetailsList: List<SkuDetails?>?) {
        val activity = manager.activity
        val responseCode = billingResult.a
        if (responseCode == 0) {
            // Code 0 is the only success path; the list must then be non-null and contain no null
            // entries.
            activity.productList.adapter = SkuAdapter(skuDetailsList as List<SkuDetails>, ConsumeSkuAction(manager))
            manager.skuDetailsList = skuDetailsList
        } else {
            // Failure leaves skuDetailsList untouched.
            manager.errorMessage = "Load - Query error: $responseCode"
        }
    }

    fun onConsumed(billingResult: g_2, purchaseToken: String) {
        Toast.makeText(manager.activity, "IAP consumed", Toast.LENGTH_SHORT).show()
    }

}
