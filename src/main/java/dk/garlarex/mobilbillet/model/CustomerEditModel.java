/*
 * Carries the customer fields a user can edit (name, birthday, email, payment provider and token)
 * through plain getters and setters. Its equals overload checks it against a CustomerModel on
 * name, birthday, email and provider, and leaves the payment token out.
 */
package dk.garlarex.mobilbillet.model;

import dk.garlarex.mobilbillet.model.enums.PaymentType;

public class CustomerEditModel {

    /**
     * The name of the customer
     */
    private String name;

    /**
     * The birthday of the customer
     */
    private String birthday;

    /**
     * The email of the customer
     */
    private String email;

    /**
     * The payment provider to be used for payments.
     */
    private PaymentType paymentProvider;

    /**
     * The payment token to be used for payments.
     */
    private String paymentToken;

    public String getName () {
        return name;
    }

    public void setName (String name) {
        this.name = name;
    }

    public String getBirthday () {
        return birthday;
    }

    public void setBirthday (String birthday) {
        this.birthday = birthday;
    }

    public String getEmail () {
        return email;
    }

    public void setEmail (String email) {
        this.email = email;
    }

    public PaymentType getPaymentProvider () {
        return paymentProvider;
    }

    public void setPaymentProvider (PaymentType paymentProvider) {
        this.paymentProvider = paymentProvider;
    }

    public String getPaymentToken() {
        return paymentToken;
    }

    public void setPaymentToken(String paymentToken) {
        this.paymentToken = paymentToken;
    }

    /**
     * This takes a CustomerModel, so it overloads Object.equals rather than overriding it, and
     * collections and Objects.equals never call it. Every check runs, and any mismatch clears the
     * flag.
     */
    public boolean equals(CustomerModel customerModel) {
        boolean isItTheSame = true;

        // A null on either side counts as a mismatch, so two null names still make the result
        // false; birthday and email follow the same rule.
        if (name == null || customerModel.getName() == null || !name.equals(customerModel.getName()))
            isItTheSame = false;

        // Enum values are compared by reference, so two null providers match here, unlike the
        // string fields.
        if (paymentProvider != customerModel.getPaymentProvider())
            isItTheSame = false;

        if (birthday == null || customerModel.getBirthday() == null || !birthday.equals(customerModel.getBirthday()))
            isItTheSame = false;

        if (email == null || customerModel.getEmail() == null || !email.equals(customerModel.getEmail()))
            isItTheSame = false;

        return isItTheSame;
    }

}
