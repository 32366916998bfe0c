/*
 * Declares the Retrofit login call that posts a TokenRequest body and yields a UserToken.
 */
package dk.garlarex.mobilbillet.remote.authentication;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AuthenticationAPI {

    @POST("v1/user/login/phonenumber")
    Call<UserToken> requestTokenPassword(
            @Body TokenRequest body
    );

}
