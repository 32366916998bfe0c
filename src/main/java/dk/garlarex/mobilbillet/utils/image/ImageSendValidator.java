package dk.garlarex.mobilbillet.utils.image;

/**
 * Tracks whether a control code has been sent for a given file name.
 */
public interface ImageSendValidator {
    boolean isControlCodeSent(long controlCode, String fileName);

    void addControlCodeToSent(long controlCode, String fileName);

    void removeControlCodeFromSent(long controlCode, String fileName);
}
