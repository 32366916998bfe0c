/*
 * A phone number with its country code, both set through the constructor.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class SendTemporaryPasswordModel {

    public String phoneNumber;

    public String countryCode;

    public SendTemporaryPasswordModel(String phoneNumber, String countryCode) {
        this.phoneNumber = phoneNumber;
        this.countryCode = countryCode;
    }

}
