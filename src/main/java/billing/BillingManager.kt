/*
 * Connects to the Play Billing client, queries existing subscription and in-app purchases once
 * setup succeeds, and reports purchased products as Permission values through a
 * PermissionsCallback. All state lives in the companion object, which is also its own purchases
 * and connection listener. initialize must run first so the callback is set before any path
 * reports to it. The callback gets false with an empty set when there is no context or setup
 * fails, and true with the granted set after the purchase query.
 */
package billing

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams.Product
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryPurchasesAsync
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import og.Logger

class BillingManager {
    /**
     * Acting as both listeners lets the client be built with BillingManager itself, so every
     * callback lands on this shared singleton state.
     */
    companion object : PurchasesUpdatedListener, BillingClientStateListener {
        /**
         * Null until startBillingServiceConnection gets a context; each use goes through a safe
         * call, so those calls do nothing before then.
         */
        private var billingClient: BillingClient? = null

        /**
         * Set by initialize; reaching onResult before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var permissionsCallback: PermissionsCallback

        private val donateProducts = listOf(
            // Donate
            Product.newBuilder().setProductId("donate_small").setProductType(BillingClient.ProductType.INAPP)
                .build(),
            Product.newBuilder().setProductId("donate_medium").setProductType(BillingClient.ProductType.INAPP)
                .build(),
            Product.newBuilder().setProductId("donate_large").setProductType(BillingClient.ProductType.INAPP)
                .build(),
            Product.newBuilder().setProductId("donate_xl").setProductType(BillingClient.ProductType.INAPP)
                .build(),
            Product.newBuilder().setProductId("donate_xxl").setProductType(BillingClient.ProductType.INAPP)
                .build(),

            // Unlocks
            Product.newBuilder().setProductId("remove_ads").setProductType(BillingClient.ProductType.INAPP)
                .build()
        )

        private val subscriptionProducts = listOf(
            // Subs
            Product.newBuilder().setProductId("test_sub").setProductType(BillingClient.ProductType.SUBS)
                .build(),
            Product.newBuilder().setProductId("sub_standard").setProductType(BillingClient.ProductType.SUBS)
                .build(),
            Product.newBuilder().setProductId("sub_pro").setProductType(BillingClient.ProductType.SUBS)
                .build()
        )

        private var grantedPermissions: Set<Permission> = mutableSetOf()

        fun initialize(
            context: Context?,
            permissionsCallback: PermissionsCallback
        ) {
            this.permissionsCallback = permissionsCallback
            startBillingServiceConnection(context)
        }

        fun endConnection() {
            billingClient?.run {
                if (isReady) {
                    // Inside run the receiver is the client, so this calls
                    // BillingClient.endConnection, not this companion method.
                    endConnection()
                }
            }
        }

        /**
         * Also used by onBillingServiceDisconnected to reconnect; startConnection exceptions go to
         * Crashlytics instead of propagating, and the callback is not told.
         */
        private fun connectToBillingService() {
            Logger.log("connectToBillingService: isReady:${billingClient?.isReady}")
            try {
                billingClient?.startConnection(BillingManager)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        private fun startBillingServiceConnection(
            context: Context?,
        ) {
            // No client can be built without a context, so billing is reported unavailable at
            // once.
            if (context == null) {
                permissionsCallback.onResult(false, setOf())
                return
            }

            Logger.log("startBillingServiceConnection")

            billingClient = BillingClient.newBuilder(context)
                .setListener(BillingManager)
                .enablePendingPurchases()
                .build()

            connectToBillingService()
        }

        /**
         * Runs the SUBS query and then the INAPP query in sequence, suspending on each, and merges
         * both lists into one set so equal purchases count once.
         */
        private suspend fun queryPurchases() {
            val purchaseSet = HashSet<Purchase>()
            val subscriptionResult = billingClient?.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS)
                    .build()
            )
            val inAppResult = billingClient?.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
            // A null result means there is no client, so that query adds nothing.
            subscriptionResult?.let { purchaseSet.addAll(it.purchasesList) }
            inAppResult?.let { purchaseSet.addAll(it.purchasesList) }

            Logger.log("queryPurchases: ${purchaseSet.size}")

            val set = mutableSetOf<Permission>().apply {
                purchaseSet.forEach {
                    // Purchases in any other state grant nothing.
                    if (it.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        // Only the first product id is mapped: a sub_pro purchase yields SubPro,
                        // while remove_ads yields Permission.Product("remove_ads").
                        when (it.products[0]) {
                            "sub_standard" -> add(Permission.SubStandard)
                            "sub_pro" -> add(Permission.SubPro)
                            else -> add(Permission.Product(it.products[0]))
                        }
                    }
                }
            }


            // Reports connected even when both queries found nothing, with an empty set.
            permissionsCallback.onResult(true, set)
        }

        override fun onBillingServiceDisconnected() {
            connectToBillingService()
        }

        override fun onBillingSetupFinished(billingResult: BillingResult) {
            val responseCode = billingResult.responseCode
            val debugMessage = billingResult.debugMessage
            // A non-OK code returns before the log line, so failed setups are reported but not
            // logged.
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                permissionsCallback.onResult(false, setOf())
                return
            }

            Logger.log("onBillingSetupFinished: $responseCode - $debugMessage")

            // queryPurchases suspends and needs a coroutine; GlobalScope ties it to no lifecycle,
            // and onResult then runs on that coroutine's thread.
            GlobalScope.launch {
                queryPurchases()
            }
        }

        override fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?) {

        }
    }

    /**
     * Receives one result per missing-context start, failed setup or finished purchase query.
     */
    interface PermissionsCallback {
        fun onResult(billingConnected: Boolean, grantedPermissions: Set<Permission>);
    }
}
