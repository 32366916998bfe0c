package dk.garlarex.mobilbillet.remote;

import dk.garlarex.mobilbillet.model.enums.PaymentType;

import java.util.Date;

/**
 * Request body for creating a customer; the registration steps fill it in turn.
 */
public class CreateCustomerRequest {

    public String name;
    public Date birthday;
    public String phoneNumber;
    public String email;
    public String password;
    public String countryCode;
    public PaymentType paymentProvider;
    public String paymentToken;

}
