// Stand-in for the Play Billing Library's acknowledge-purchase params (obfuscated name kept): the purchase token, set by b() on its builder.
package J;

public final class a_2 {

    public String purchaseToken;

    public static Builder b() {
        return new Builder();
    }

    public static final class Builder {

        private final a_2 params = new a_2();

        public Builder b(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public a_2 a() {
            return params;
        }
    }
}
