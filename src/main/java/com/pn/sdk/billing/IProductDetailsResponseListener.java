/*
 * Delivers queried products as the SDK's own ProductDetails list.
 */
package com.pn.sdk.billing;

import java.util.List;

public interface IProductDetailsResponseListener {
    void onPnProductDetailsResponse(List<ProductDetails> list);
}
