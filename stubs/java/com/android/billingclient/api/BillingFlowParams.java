// Stand-in for the Play Billing Library's BillingFlowParams: the product and offer a billing flow is for, made by its builders.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {

    public static final class ProductDetailsParams {

        ProductDetails productDetails;
        String offerToken;

        public static Builder a() {
            return new Builder();
        }

        public static final class Builder {

            private final ProductDetailsParams params = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails productDetails) {
                params.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                params.offerToken = offerToken;
                return this;
            }

            public ProductDetailsParams a() {
                return params;
            }
        }
    }

    List<ProductDetailsParams> productDetailsParamsList;

    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {

        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            params.productDetailsParamsList = productDetailsParamsList;
            return this;
        }

        public BillingFlowParams a() {
            return params;
        }
    }
}
