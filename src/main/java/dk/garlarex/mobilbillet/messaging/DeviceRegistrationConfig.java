/*
 * Holds the language and push-consent settings and combines them with a device id and a given
 * registration id into a MessagingDeviceRegistration for the push API.
 */
package dk.garlarex.mobilbillet.messaging;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import dk.garlarex.mobilbillet.remote.DeviceIdController;

public class DeviceRegistrationConfig
{
    /**
     * Values meant for setLanguage; the setter itself accepts any string.
     */
    public static final String LANGUAGE_DANISH = "Danish";
    public static final String LANGUAGE_ENGLISH = "English";

    /**
     * Asked for the plain device id on every createRegistration call; the id is not cached here.
     */
    private final DeviceIdController deviceIdController;

    private String language;

    /**
     * Gson writes this field under the JSON key "consent".
     */
    @SerializedName("consent")
    private boolean pushEnabled;

    public DeviceRegistrationConfig(@NonNull DeviceIdController deviceIdController)
    {
        this.deviceIdController = deviceIdController;
    }

    /**
     * Builds a new object per call; language is null if setLanguage was never called, and consent
     * defaults to false.
     */
    public MessagingDeviceRegistration createRegistration(@NonNull String registrationId)
    {
        MessagingDeviceRegistration registration = new MessagingDeviceRegistration();
        registration.setDeviceId(deviceIdController.getPlain());
        registration.setRegistrationId(registrationId);
        registration.setLanguage(language);
        registration.setConsent(pushEnabled);
        return registration;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }
    public void setPushEnabled(boolean pushEnabled)
    {
        this.pushEnabled = pushEnabled;
    }

    public boolean isPushEnabled()
    {
        return pushEnabled;
    }
}
