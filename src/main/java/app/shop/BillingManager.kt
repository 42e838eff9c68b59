package app.shop

import android.content.ComponentName
import android.content.Intent
import android.text.TextUtils
import com.android.billingclient.api.SkuDetails
import com.google.android.gms.internal.play_billing.zzb
import de.zallarex.document.qrcode.scanner.R
import de.zallarex.document.qrcode.scanner.ShopActivity
import s1.a0_2
import s1.c0_2
import s1.e_2
import s1.g0_2
import s1.g_2
import s1.h0_2
import s1.w
import s1.x_2
import s1.z_2
import analytics.event.u

class BillingManager(var activity: ShopActivity) {
    lateinit var billingClient: u
    lateinit var skuDetailsList: List<SkuDetails>
    var connected = false
    var errorMessage = ""

    /**
     * If the outer check fails, only errorMessage changes and no callback runs.
     */
    fun querySkuDetails() {
        if (billingClient.w()) {
            // A copy, so the shared companion list is never passed along.
            val skus = ArrayList(upgradeSkus)
            val callbacks = BillingCallbacks(this)
            val client = billingClient as s1.d
            // Failures are reported to the callbacks without a list
            if (!client.w()) {
                val result = z_2.l
                (client.g as a0_2).a(x_2.b(2, 8, result))
                callbacks.onQueryResult(result, null)
            } else if (TextUtils.isEmpty("inapp")) {
                zzb.zzk("BillingClient", "Please fix the input params. SKU type can't be empty.")
                val result = z_2.f
                (client.g as a0_2).a(x_2.b(49, 8, result))
                callbacks.onQueryResult(result, null)
            } else if (client.I(h0_2(client, "inapp", skus, callbacks), 30000L, g0_2(client, callbacks, 2), client.E()) == null) {
                val result = client.G()
                (client.g as a0_2).a(x_2.b(25, 8, result))
                callbacks.onQueryResult(result, null)
            }
        } else {
            errorMessage = "Load - Not Ready"
        }
    }

    companion object {
        /**
         * Read once, on first companion access, so ShopActivity.appContext must be set before
         * then.
         */
        private val upgradeSkus = mutableListOf(ShopActivity.appContext.getString(R.string.upgrade_sku))
    }

    fun hasSkuDetails(): Boolean {
        // isInitialized guards the lateinit list, which is assigned only after a successful query.
        return this::skuDetailsList.isInitialized && skuDetailsList.isNotEmpty()
    }

    /**
     * connected is never set back to false in this class; later failures only fill errorMessage.
     */
    fun isReadyWithoutError(): Boolean {
        return connected && errorMessage.isEmpty()
    }

    fun startConnection() {
        val context: ShopActivity? = activity
        val pendingPurchases = c0_2(0)
        val listener: ShopActivity? = activity
        if (context == null) {
            throw IllegalArgumentException("Please provide a valid Context.")
        }
        if (listener == null) {
            throw IllegalArgumentException("Please provide a valid listener for purchases updates.")
        }
        val client = if (listener != null) s1.d(pendingPurchases, context, listener, null) else s1.d(null, pendingPurchases, context)
        billingClient = client
        val stateListener = object : e_2 {
            override fun a(billingResult: g_2) {
                val responseCode = billingResult.a
                // Success clears any earlier error and queries SKUs straight away.
                if (responseCode == 0) {
                    connected = true
                    errorMessage = ""
                    querySkuDetails()
                } else {
                    errorMessage = "Setup - Connection Error: $responseCode"
                }
            }

            override fun b() {}
        }
        if (client.w()) {
            zzb.zzj("BillingClient", "Service connection is valid. No need to re-initialize.")
            (client.g as a0_2).b(x_2.c(6))
            // The listener runs synchronously here, so querySkuDetails can finish before
            // startConnection returns.
            stateListener.a(z_2.k)
        } else {
            // Reason code reported when the billing service can't be bound
            var reason = 1
            if (client.b == 1) {
                zzb.zzk("BillingClient", "Client is already in the process of connecting to billing service.")
                val result = z_2.d
                (client.g as a0_2).a(x_2.b(37, 6, result))
                stateListener.a(result)
            } else if (client.b == 3) {
                zzb.zzk("BillingClient",
                        "Client was already closed and can't be reused. Please create another instance.")
                val result = z_2.l
                (client.g as a0_2).a(x_2.b(38, 6, result))
                stateListener.a(result)
            } else {
                // State 1 blocks a second attempt, 3 a closed client; failure below restores 0 so
                // setup can be retried.
                client.b = 1
                zzb.zzj("BillingClient", "Starting in-app billing setup.")
                client.i = w(client, stateListener)
                val intent = Intent("com.android.vending.billing.InAppBillingService.BIND")
                intent.setPackage("com.android.vending")
                val services = client.f.packageManager.queryIntentServices(intent, 0)
                // Only the first resolved service is considered.
                if (services != null && !services.isEmpty()) {
                    val serviceInfo = services[0].serviceInfo
                    if (serviceInfo != null) {
                        val packageName = serviceInfo.packageName
                        val name = serviceInfo.name
                        // The service must belong to com.android.vending and have a class name.
                        if ("com.android.vending" == packageName && name != null) {
                            val componentName = ComponentName(packageName, name)
                            val bindIntent = Intent(intent)
                            bindIntent.component = componentName
                            bindIntent.putExtra("playBillingLibraryVersion", client.c)
                            // Flag 1 is Context.BIND_AUTO_CREATE; after a successful bind the
                            // listener is reached later through client.i, not here.
                            if (client.f.bindService(bindIntent, client.i, 1)) {
                                zzb.zzj("BillingClient", "Service was bonded successfully.")
                                return
                            }
                            zzb.zzk("BillingClient", "Connection to Billing service is blocked.")
                            // Reason stays 1 if the first service has no serviceInfo; 39 means
                            // bind refused, 40 wrong package, 41 nothing resolved.
                            reason = 39
                        } else {
                            zzb.zzk("BillingClient", "The device doesn't have valid Play Store.")
                            reason = 40
                        }
                    }
                } else {
                    reason = 41
                }
                client.b = 0
                zzb.zzj("BillingClient", "Billing service unavailable on device.")
                val result = z_2.c
                (client.g as a0_2).a(x_2.b(reason, 6, result))
                stateListener.a(result)
            }
        }
    }
}
