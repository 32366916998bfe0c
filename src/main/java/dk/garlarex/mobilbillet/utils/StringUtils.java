/*
 * Concatenates values into one string and tests whether a string holds any lowercase or any
 * uppercase character.
 */
package dk.garlarex.mobilbillet.utils;

public class StringUtils {

    public static String concatAsString(String... message) {
        // The cast sends the call to the Object varargs overload instead of back to this method.
        return concatAsString((Object[]) message);
    }

    public static String concatAsString(Object... message) {

        StringBuilder stringBuilder = new StringBuilder();

        for (Object character : message) {
            // String.valueOf turns null into "null", so ("a", null, 3) gives "anull3".
            stringBuilder.append(String.valueOf(character));
        }

        return stringBuilder.toString();
    }

    public static boolean hasSmallCharacter(String string) {

        boolean hasSmall = false;

        // Stops at the first match; "ABc" returns true at the third char, an empty string returns
        // false, and a null string throws.
        for (char c : string.toCharArray()) {

            if (Character.isLowerCase(c)) {
                hasSmall = true;
                break;
            }
        }

        return hasSmall;
    }

    public static boolean hasCapsCharacter(String string) {

        boolean hasCaps = false;

        for (char c : string.toCharArray()) {

            if (Character.isUpperCase(c)) {
                hasCaps = true;
                break;
            }
        }

        return hasCaps;
    }
}
