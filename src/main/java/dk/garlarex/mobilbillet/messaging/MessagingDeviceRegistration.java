/*
 * Request body for push registration, filled only through setters, with the platform and app
 * version fixed when it is created.
 */
package dk.garlarex.mobilbillet.messaging;

import dk.garlarex.mobilbillet.BuildConfig;

public class MessagingDeviceRegistration
{
    private String deviceId, registrationId, language;
    /**
     * Set at construction and never changed here; the version comes from the build config.
     */
    private String devicePlatform = "Android";
    private String appVersion = BuildConfig.VERSION_NAME;
    private boolean consent;

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public void setRegistrationId(String registrationId)
    {
        this.registrationId = registrationId;
    }

    public void setConsent(boolean consent)
    {
        this.consent = consent;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }
}
