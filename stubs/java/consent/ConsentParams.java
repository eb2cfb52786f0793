// Stand-in for the consent SDK's request parameters, made by its Builder; the stand-in needs nothing of them.
package consent;

public final class ConsentParams {

    public static final class Builder {

        public Builder setUnderAgeOfConsent(boolean underAgeOfConsent) {
            return this;
        }

        public ConsentParams build() {
            return new ConsentParams();
        }
    }
}
