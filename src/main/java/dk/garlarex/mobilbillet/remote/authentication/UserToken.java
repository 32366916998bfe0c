/*
 * Gson model of the login response, adding the token string to the fields of GenericResponse.
 */
package dk.garlarex.mobilbillet.remote.authentication;

import com.google.gson.annotations.SerializedName;

import dk.garlarex.mobilbillet.remote.GenericResponse;

public class UserToken extends GenericResponse {

    @SerializedName("token")
    public String accessToken;

    @Override
    public String toString() {
        return "UserToken{" +
                "accessToken='" + accessToken + '\'' +
                '}';
    }

    /**
     * A token counts as correct only when it is non-null and non-empty.
     */
    public boolean isCorrect() {
        return accessToken != null && !accessToken.isEmpty();
    }
}
