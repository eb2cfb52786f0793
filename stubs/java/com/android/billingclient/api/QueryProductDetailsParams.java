// Stand-in for the Play Billing Library's QueryProductDetailsParams: the products to look up, made by its builders.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {

    public static final class Product {

        String productId;

        public static Builder a() {
            return new Builder();
        }

        public static final class Builder {

            private final Product product = new Product();

            public Builder b(String productId) {
                product.productId = productId;
                return this;
            }

            /**
             * Ignores the product type, and a() checks nothing, where the real builder requires
             * both a product id and a type.
             */
            public Builder c(String productType) {
                return this;
            }

            public Product a() {
                return product;
            }
        }
    }

    List<Product> productList;

    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {

        private final QueryProductDetailsParams params = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> productList) {
            params.productList = productList;
            return this;
        }

        public QueryProductDetailsParams a() {
            return params;
        }
    }
}
