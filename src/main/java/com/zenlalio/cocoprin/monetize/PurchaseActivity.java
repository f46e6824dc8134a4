/*
 * Runs an in-app purchase as a chain of callbacks: startPurchase opens the Play flow, a successful
 * purchase is consumed, and only after the consume succeeds is the purchase posted to the server,
 * whose numeric reply goes to onCoinChargeEnd. setupPurchase must be called first, as it creates
 * the helper that the later steps use. A failure at any step is only logged.
 */
package com.zenlalio.cocoprin.monetize;

import android.util.Log;

import com.android.vending.util.IabHelper;
import com.android.vending.util.IabResult;
import com.android.vending.util.Purchase;
import com.zenlalio.cocoprin.MyActivityAbstract;
import com.zenlalio.cocoprin.function.account.HttpPostTask;
import com.zenlalio.cocoprin.function.account.UserInfo;
import com.zenlalio.cocoprin.function.web.CoCoprinURL;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Coin shop base: buys a product through Google Play, consumes it, has the server credit the
 * coins (chargeUrl) and tells the subclass how many came in.
 */
public abstract class PurchaseActivity extends MyActivityAbstract
	implements IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener {
	private static final String TAG = PurchaseActivity.class.getSimpleName();
	private static final int REQUEST_PURCHASE = 10001;

	IabHelper iabHelper;

	protected void setupPurchase(int bgmResId) {
		playBgm(bgmResId);
		iabHelper = new IabHelper(this);
	}

	protected void startPurchase(String productId) {
		iabHelper.launchPurchaseFlow(this, productId, REQUEST_PURCHASE, this);
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		if (result.isSuccess()) {
			// Consuming lets the same product be bought again; crediting waits for the consume's
			// result.
			iabHelper.consumeAsync(purchase, this);
		} else {
			Log.i(TAG, "No purchase: " + result.getMessage());
		}
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		if (!result.isSuccess()) {
			Log.w(TAG, "Consume failed: " + result.getMessage());
			return;
		}
		// The stored account is posted together with the purchase's sku and token.
		UserInfo info = UserInfo.loadUserInfo(this);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", info.uid));
		params.add(new BasicNameValuePair("pw", info.pw));
		params.add(new BasicNameValuePair("lang", info.lang));
		params.add(new BasicNameValuePair("sku", purchase.getSku()));
		params.add(new BasicNameValuePair("token", purchase.getToken()));
		// The server answers the number of coins it credited.
		HttpPostTask.create(CoCoprinURL.chargeUrl()).setParams(params)
			.setOnPostExecuteListener(new HttpPostTask.OnPostExecuteListener() {
				@Override
				public void onPostExecute(String reply) {
					// Only a reply of digits after trimming counts: " 25\n" credits 25, while
					// "-5", "" or an error text is only logged.
					if (reply != null && reply.trim().matches("\\d+")) {
						onCoinChargeEnd(Integer.parseInt(reply.trim()));
					} else {
						Log.e(TAG, "Charge failed: " + reply);
					}
				}
			}).execute();
	}

	protected abstract void onCoinChargeEnd(int quantity);
}
