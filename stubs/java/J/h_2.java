// Stand-in for the Play Billing Library's query-purchases params (obfuscated name kept): made by its builder; the stand-in keeps nothing of the product type.
package J;

public final class h_2 {

    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {

        private final h_2 params = new h_2();

        public Builder b(String productType) {
            return this;
        }

        public h_2 a() {
            return params;
        }
    }
}
