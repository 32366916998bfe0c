/*
 * Declares the POST endpoints for account setup and public content. NetworkClient binds this
 * interface to a client that has no TokenAuthenticator. Each method only builds a Call, which the
 * caller must enqueue or execute.
 */
package dk.garlarex.mobilbillet.remote;

import dk.garlarex.mobilbillet.model.EmailValidityRequest;
import dk.garlarex.mobilbillet.model.EmailValidityResponse;
import dk.garlarex.mobilbillet.model.PlatformRequest;
import dk.garlarex.mobilbillet.model.SendTemporaryPasswordModel;
import dk.garlarex.mobilbillet.model.TextPage;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface GarlaRexUnAuthorizedAPI {

    /**
     * Retrieves the password requirements from the system configuration.
     *
     * @return the password requirements
     */
    @POST("v1/system/config/get")
    Call<PasswordRequirements> getPaswordRequirements();

    @POST("v1/account/mail/isvalid")
    Call<EmailValidityResponse> checkEmailValidity(@Body EmailValidityRequest requestModel);

    @POST("v1/user/recovery/phonenumber")
    Call<Void> sendTemporaryPassword(@Body SendTemporaryPasswordModel requestModel);

    @POST("v1/customer/create")
    Call<GenericResponse> createCustomerLocal(@Body CreateCustomerRequest request);

    /**
     * The JSON array in the response is read into a TextPage array by the Gson converter that
     * NetworkClient installs.
     */
    @POST("v1/content/get")
    Call<TextPage[]> getTextPages(@Body PlatformRequest request);

}
