/*
 * Login request body; Gson writes the phone number under the key "PhoneNumber" and the other two
 * fields under their lowercase names, as the SerializedName annotations set.
 */
package dk.garlarex.mobilbillet.remote.authentication;

import com.google.gson.annotations.SerializedName;

public class TokenRequest {

    @SerializedName("PhoneNumber")
    public String phoneNumber;
    @SerializedName("countryCode")
    public String countryCode;
    @SerializedName("password")
    public String password;

    public TokenRequest(String phoneNumber, String countryCode, String password) {
        this.phoneNumber = phoneNumber;
        this.countryCode = countryCode;
        this.password = password;
    }

}
