package com.billing.util;

import android.content.Intent;
import android.os.Bundle;

import com.norberex.dlttr.AppActivity;
import com.norberex.dlttr.billing.BillingManager;
import com.norberex.dlttr.billing.InApps;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;

/**
 * Base of the screens that sell the PRO in-app through BillingManager's checkout. Only
 * mIsPremium and BillingManager's pro state are set here, never the SettingsManager state.
 */
public abstract class BillingActivity extends AppActivity {

	/** True while the inventory, a purchase or a restore is waiting for its answer. */
	protected boolean mInProgress;
	protected boolean mIsPremium;

	private ActivityCheckout mCheckout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCheckout = BillingManager.INSTANCE.getActivityCheckout(this);
		mCheckout.start();
		mCheckout.createPurchaseFlow(new RequestListener<Purchase>() {
			@Override
			public void onSuccess(Purchase purchase) {
				mIsPremium = true;
				BillingManager.INSTANCE.setProState(true);
				mInProgress = false;
				updateUi();
			}

			@Override
			public void onError(int response, Exception e) {
				mInProgress = false;
				updateOnActivityResult();
			}
		});
		mInProgress = true;
		mCheckout.loadInventory().whenLoaded(new Inventory.Listener() {
			@Override
			public void onLoaded(Inventory.Products products) {
				mInProgress = false;
				Inventory.Product product = products.get(ProductTypes.IN_APP);
				if (!product.supported) {
					disableInApp();
					return;
				}
				mIsPremium = product.isPurchased(InApps.PRO_ACCOUNT.getId());
				for (Sku sku : product.getSkus()) {
					if (sku.id.equals(InApps.PRO_ACCOUNT.getId())) {
						updateUiWithPrice(sku.price);
					}
				}
				updateUi();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mCheckout.onActivityResult(requestCode, resultCode, data);
		updateOnActivityResult();
	}

	@Override
	public void onDestroy() {
		mCheckout.destroyPurchaseFlow();
		mCheckout.stop();
		super.onDestroy();
	}

	/** Called when the premium state may have changed. */
	public void updateUi() {
	}

	/** Called when the in-app product is not supported. */
	public void disableInApp() {
	}

	/** Called with the PRO price once the inventory has it. */
	public void updateUiWithPrice(String price) {
	}

	/** Called after an activity result and after a failed purchase. */
	public void updateOnActivityResult() {
	}

	/** Called when restorePurchase has its answer, with mIsPremium set. */
	public void restoreComplite() {
	}

	protected void buyPremium() {
		mInProgress = true;
		mCheckout.whenReady(new Checkout.ListenerAdapter() {
			@Override
			public void onReady(BillingRequests requests) {
				requests.purchase(ProductTypes.IN_APP, InApps.PRO_ACCOUNT.getId(), null,
						mCheckout.getPurchaseFlow());
			}
		});
	}

	protected void restorePurchase() {
		mInProgress = true;
		mCheckout.loadInventory().whenLoaded(new Inventory.Listener() {
			@Override
			public void onLoaded(Inventory.Products products) {
				mInProgress = false;
				mIsPremium = products.get(ProductTypes.IN_APP).isPurchased(InApps.PRO_ACCOUNT.getId());
				restoreComplite();
			}
		});
	}
}
