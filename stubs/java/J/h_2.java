// Stand-in for the Play Billing Library's query-purchases params (obfuscated name kept): the product type, set by b() on its builder.
package J;

public final class h_2 {

    public String productType;

    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {

        private final h_2 params = new h_2();

        public Builder b(String productType) {
            params.productType = productType;
            return this;
        }

        public h_2 a() {
            return params;
        }
    }
}
