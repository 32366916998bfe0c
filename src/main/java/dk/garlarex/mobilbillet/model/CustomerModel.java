/*
 * Holds a customer's profile and payment data, and derives an age and a passenger type from the
 * birthday string. getCustomerType calls calculateAge with today's date, and calculateAge parses
 * the birthday through DateTimeUtils and counts completed years. validate asserts that the payment
 * provider is Dibs or MobilePay.
 */
package dk.garlarex.mobilbillet.model;

import dk.garlarex.mobilbillet.model.enums.PassengerTypeModel;
import dk.garlarex.mobilbillet.model.enums.PaymentType;
import dk.garlarex.mobilbillet.utils.Assertions;
import dk.garlarex.mobilbillet.utils.date.DateTimeUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

@SuppressWarnings("UnusedDeclaration")
public class CustomerModel {

    /**
     * Returned by calculateAge when no birthday is set; getCustomerType then falls through to
     * Adult because the value is negative.
     */
    public static final int NO_AGE = -1;

    private String phoneNumberCountryCode;

    private String name;

    private String birthday;

    private String email;

    private PaymentType paymentProvider;

    private String paymentToken;

    private String phoneNumber;

    public void validate () {
        // The assertion fails when paymentProvider is null or any type other than Dibs or
        // MobilePay.
        Assertions.assertTrue(PaymentType.Dibs.equals(paymentProvider) || PaymentType.MobilePay.equals(paymentProvider));
    }

    public int calculateAge () {
        // The time fields are zeroed, but the age calculation reads only year, month and day from
        // this calendar.
        Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.set(Calendar.MILLISECOND, 0);
        todayCalendar.set(Calendar.SECOND, 0);
        todayCalendar.set(Calendar.MINUTE, 0);
        todayCalendar.set(Calendar.HOUR_OF_DAY, 0);

        return calculateAge(todayCalendar);
    }

    /**
     * Counts completed years between the birthday and todayCalendar. It subtracts one when the
     * birthday's month, or its day within the same month, has not yet come in today's year.
     */
    public int calculateAge (Calendar todayCalendar) {
        if (birthday == null) {
            return NO_AGE;
        }

        GregorianCalendar birthdayCalendar = (GregorianCalendar) GregorianCalendar.getInstance();
        birthdayCalendar.setTime(DateTimeUtils.parse(birthday));

        // Example: for someone born on the 15th, with a year difference of 24 and the same month,
        // on the 14th the day check lowers the age to 23. On the 15th it stays 24.
        int years = todayCalendar.get(Calendar.YEAR) - birthdayCalendar.get(Calendar.YEAR);
        if (todayCalendar.get(Calendar.MONTH) < birthdayCalendar.get(Calendar.MONTH)) {
            years = years - 1;
        }
        else if (todayCalendar.get(Calendar.MONTH) == birthdayCalendar.get(Calendar.MONTH)
                && todayCalendar.get(Calendar.DAY_OF_MONTH) < birthdayCalendar.get(Calendar.DAY_OF_MONTH)) {
            years = years - 1;
        }

        return years;
    }

    /**
     * Maps age to a type: 65 and over is Senior, 0 through 15 is Child, and anything else,
     * including NO_AGE, is Adult. For example, 15 gives Child and 16 gives Adult.
     */
    public PassengerTypeModel getCustomerType () {
        int age = calculateAge();

        if (age >= 65) {
            return PassengerTypeModel.Senior;
        }
        else if (age >= 0 && age < 16) {
            return PassengerTypeModel.Child;
        }

        return PassengerTypeModel.Adult;
    }

    public String getPhoneNumberCountryCode() {
        return phoneNumberCountryCode;
    }

    public void setPhoneNumberCountryCode(String phoneNumberCountryCode) {
        this.phoneNumberCountryCode = phoneNumberCountryCode;
    }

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

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

}
