package dk.danskebank.mobilepay.sdk;

/**
 * Stand-in for the MobilePay SDK's Country: which country's MobilePay app payments go through.
 */
public enum Country {
    DENMARK("dk.danskebank.mobilepay");

    final String appPackage;

    Country(String appPackage) {
        this.appPackage = appPackage;
    }
}
