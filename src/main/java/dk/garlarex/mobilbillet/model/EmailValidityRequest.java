/*
 * Wraps one mail address as the body of an email validity check.
 */
package dk.garlarex.mobilbillet.model;

@SuppressWarnings("UnusedDeclaration")
public class EmailValidityRequest {

    private String mailAddress;

    public EmailValidityRequest(String mailAddress) {
        this.mailAddress = mailAddress;
    }
}
