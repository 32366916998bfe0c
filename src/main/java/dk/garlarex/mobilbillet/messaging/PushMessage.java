/*
 * Holds a title and a text, either of which may be null when the push data lacks that key. Both
 * are written to and read from a Parcel in the same fixed order.
 */
package dk.garlarex.mobilbillet.messaging;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push message's title and text, parcelable so a dialog can keep it in its arguments.
 */
public class PushMessage implements Parcelable
{
    private final String title;
    private final String message;

    public PushMessage(String title, String message)
    {
        this.title = title;
        this.message = message;
    }

    /**
     * Reads the title, then the message, matching the order writeToParcel uses. Changing one order
     * without the other would swap the two fields.
     */
    protected PushMessage(Parcel in)
    {
        title = in.readString();
        message = in.readString();
    }

    public String getTitle()
    {
        return title;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        dest.writeString(message);
    }

    public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>()
    {
        @Override
        public PushMessage createFromParcel(Parcel in)
        {
            return new PushMessage(in);
        }

        @Override
        public PushMessage[] newArray(int size)
        {
            return new PushMessage[size];
        }
    };
}
