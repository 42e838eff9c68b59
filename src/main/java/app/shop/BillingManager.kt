/*
 * Connects to the Play billing service and loads details for the upgrade product named in string
 * resources. startConnection must run first, because it creates the client that querySkuDetails
 * and ConsumeSkuAction use. A successful setup marks the manager connected, clears the error and
 * queries at once. Results go to BillingCallbacks, which store the details list. Failures only set
 * errorMessage, which isReadyWithoutError reads.
 */
package app.shop

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import de.zallarex.document.qrcode.scanner.R
import de.zallarex.document.qrcode.scanner.ShopActivity

class BillingManager(@JvmField var activity: ShopActivity) {
    lateinit var billingClient: BillingClient
    lateinit var skuDetailsList: List<SkuDetails>
    var connected = false
    var errorMessage = ""

    fun querySkuDetails() {
        // Without a ready client no query is sent, and only the error is recorded.
        if (billingClient.isReady) {
            val skus = ArrayList(upgradeSkus)
            val callbacks = BillingCallbacks(this)
            // Failures are reported to the callbacks without a list
            billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus).setType("inapp").build(),
                    callbacks::onQueryResult)
        } else {
            errorMessage = "Load - Not Ready"
        }
    }

    companion object {
        /**
         * This is built once, when the class is first used, so ShopActivity.appContext must
         * already be set by then.
         */
        private val upgradeSkus = mutableListOf(ShopActivity.appContext.getString(R.string.upgrade_sku))
    }

    fun hasSkuDetails(): Boolean {
        // The isInitialized check avoids an exception when no successful query has stored a list
        // yet.
        return this::skuDetailsList.isInitialized && skuDetailsList.isNotEmpty()
    }

    fun isReadyWithoutError(): Boolean {
        return connected && errorMessage.isEmpty()
    }

    fun startConnection() {
        val client = BillingClient.newBuilder(activity).setListener(activity).enablePendingPurchases().build()
        billingClient = client
        val stateListener = object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                if (responseCode == 0) {
                    connected = true
                    errorMessage = ""
                    querySkuDetails()
                } else {
                    errorMessage = "Setup - Connection Error: $responseCode"
                }
            }

            override fun onBillingServiceDisconnected() {}
        }
        client.startConnection(stateListener)
    }
}
