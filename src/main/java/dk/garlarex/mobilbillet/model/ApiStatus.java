/*
 * Holds a service status reply in three public fields: whether the service is available, whether
 * an upgrade is requested, and a message. Equality and the hash code both use all three fields, so
 * two replies with the same values compare equal and hash alike.
 */
package dk.garlarex.mobilbillet.model;

public class ApiStatus {

    public boolean available;
    public boolean shouldUpgrade;
    public String message;

    @Override
    public String toString() {
        return "ApiStatus{" +
            "available=" + available +
            ", shouldUpgrade=" + shouldUpgrade +
            ", message='" + message + '\'' +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ApiStatus apiStatus = (ApiStatus) o;

        if (available != apiStatus.available) return false;
        if (shouldUpgrade != apiStatus.shouldUpgrade) return false;
        // A null message equals only another null message.
        return message != null ? message.equals(apiStatus.message) : apiStatus.message == null;

    }

    @Override
    public int hashCode() {
        int result = (available ? 1 : 0);
        result = 31 * result + (shouldUpgrade ? 1 : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        return result;
    }
}
