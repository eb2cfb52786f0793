// Stand-in for the consent SDK's request parameters: whether the user is under the age of consent, made by its Builder.
package consent;

public final class ConsentParams {

    final boolean underAgeOfConsent;

    private ConsentParams(boolean underAgeOfConsent) {
        this.underAgeOfConsent = underAgeOfConsent;
    }

    public static final class Builder {

        private boolean underAgeOfConsent;

        public Builder setUnderAgeOfConsent(boolean underAgeOfConsent) {
            this.underAgeOfConsent = underAgeOfConsent;
            return this;
        }

        public ConsentParams build() {
            return new ConsentParams(underAgeOfConsent);
        }
    }
}
