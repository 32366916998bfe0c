package dk.garlarex.mobilbillet.remote;

import dk.garlarex.mobilbillet.model.enums.PaymentType;

import java.io.Serializable;
import java.util.Date;

/**
 * Request body for creating a customer; the registration steps fill it in turn. Serializable, so
 * that the registration keeps it across a recreation.
 */
public class CreateCustomerRequest implements Serializable {

    public String name;
    public Date birthday;
    public String phoneNumber;
    public String email;
    public String password;
    public String countryCode;
    /**
     * Every field type must stay Serializable, or keeping the request across a recreation fails.
     */
    public PaymentType paymentProvider;
    public String paymentToken;

}
