/*
 * Reports a Google Play purchase to the backend and turns the JSON reply into a
 * PurchaseRegistrationResult. The config value payment.fcmsApiVersion picks the protocol in three
 * places: the URL from buildPaymentWsUrl, the request sent by the background task, and how the
 * reply is read. From version 2 on, the purchase fields go as one JSON-encoded parameter to a
 * verify endpoint. Below 2 they travel in the query string, and the reply also carries a callback
 * URL.
 */
package de.pelsavia.framework.module.billing;

import android.os.AsyncTask;

import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.Json;
import de.pelsavia.framework.utility.UtilsMap;
import de.pelsavia.framework.utility.web.FcmsUri;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PaymentWebservice extends BasicClass {
	/**
	 * The result starts as failed and success is only set from a non-null reply, so any exception
	 * or missing reply yields isSuccess() false; justConfirm only changes version 1 URLs.
	 */
	public PurchaseRegistrationResult registerPurchase(final Purchase purchase, final Boolean justConfirm) {
		final PurchaseRegistrationResult result = new PurchaseRegistrationResult();
		result.setSuccess(false);
		JSONObject json = null;

		try {
			final AsyncTask<String, Void, JSONObject> task = new AsyncTask<String, Void, JSONObject>() {
				@Override
				protected JSONObject doInBackground(final String... urls) {
					HttpRequest request = new HttpRequest();
					String url = urls[0];
					JSONObject jsonResult;

					if (FcmsProperties.getInstance().getInt("payment.fcmsApiVersion") >= 2) {
						final Map<String, Object> params = new HashMap<>();
						final Map<String, String> fswinParams = new HashMap<>();

						try {
							// orderId is left out when the developer payload is null or empty; the
							// other three fields are always put.
							if (purchase.getDeveloperPayload() != null && !purchase.getDeveloperPayload().isEmpty()) {
								params.put("orderId", purchase.getDeveloperPayload());
							}
							params.put("packageName", purchase.getPackageName());
							params.put("purchaseToken", purchase.getToken());
							params.put("purchaseData", purchase.getData());
							// All purchase fields are sent as a single parameter named fWSin whose
							// value is the JSON text of params.
							fswinParams.put("fWSin", new Json().encode(params).toString());
						} catch (final Exception e) {
							getLogger().panic(e);
						}

						jsonResult = request.getJson(url, fswinParams);
					} else{
						// Below version 2 everything the server needs is already encoded in the
						// URL.
						jsonResult = request.getJson(urls[0]);
					}

					if (jsonResult == null) {
						getLogger().panic("Fehler beim Registrieren eines Kaufs:");
						getLogger().panic("Aufrufurl: " + urls[0]);
					}

					return jsonResult;
				}
			};

			final String url = buildPaymentWsUrl(purchase, justConfirm);
			// get() makes the calling thread wait for the background request, so registerPurchase
			// returns its result synchronously.
			json = task.execute(url).get();
		}
		catch (final Exception e) {
			getLogger().error(e);
		}

		if (json != null) {
			if (FcmsProperties.getInstance().getInt("payment.fcmsApiVersion") >= 2) {
				final Json jsonParser = new Json();
				final Map<String, Object> responseData = jsonParser.decode(json.toString());

				// Success depends only on the paymentStatus value under data, compared ignoring
				// case: "SUCCESS" and "success" both count.
				result.setSuccess("success".equalsIgnoreCase(UtilsMap.getString("data", "paymentStatus", responseData)));
			} else {
				// optBoolean and optString give false and "" for missing keys, so a reply without
				// them reads as a failure with an empty callback URL.
				result.setSuccess(json.optBoolean("success"));
				result.setCallbackUrl(json.optString("url")); // only by API version 1
			}
		}

		return result;
	}

	private String buildPaymentWsUrl(final Purchase purchase, boolean justConfirm) {
		final String resultUrl;

		if (FcmsProperties.getInstance().getInt("payment.fcmsApiVersion") >= 2) {
			resultUrl = BaseClass.getInstance().buildBaseUrl("/_fWS/json/EPay_App/0/verify/");
		}
		else {
			// The SKU, the raw purchase JSON and the signature are each URL-encoded into the query
			// string before the base URL is prefixed.
			String url = "/_/payment.php?provider=googleplaywebview&productId=" + FcmsUri.urlEncode(purchase.getSku()) + "&response=" + FcmsUri.urlEncode(purchase.getData()) + "&signature=" + FcmsUri.urlEncode(purchase.getSignature()) + "&_FRAME=64";

			if (justConfirm){
				url += "&justConfirm=true";
			}

			resultUrl = BaseClass.getInstance().buildBaseUrl(url);
		}
		return resultUrl;
	}
}
