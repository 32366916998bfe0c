/*
 * Debug assertions that throw IllegalStateException only after setEnabled(true); while the flag is
 * false, which is the default, every check does nothing. The flag is one static shared by all
 * callers, so setting it affects the whole process. Each assert method builds its message and
 * hands it to fail, which joins the parts with StringUtils.concatAsString.
 */
package dk.garlarex.mobilbillet.utils;

import android.os.Looper;

public class Assertions {

    private static boolean CRASH_ON_FAIL = false;

    public static void setEnabled(boolean enabled) {
        if (enabled) {
            CRASH_ON_FAIL = true;
        } else {
            CRASH_ON_FAIL = false;
        }
    }

    /**
     * The throwable that is passed in becomes the cause of the thrown exception.
     */
    public static void fail(Throwable e, Object... message) {
        if (CRASH_ON_FAIL) {
            throw new IllegalStateException(StringUtils.concatAsString(message), e);
        }
    }

    public static void fail(Object... message) {
        if (CRASH_ON_FAIL) {
            throw new IllegalStateException(StringUtils.concatAsString(message));
        }
    }

    public static void assertNull(Object shouldBeNull, String... message) {
        if (CRASH_ON_FAIL && shouldBeNull != null) {
            // The message parts are joined here first, then joined again with the prefix inside
            // fail.
            fail("assertNull fails ", StringUtils.concatAsString(message));
        }
    }

    public static void assertNotNull(Object obj, Object... message) {
        if (CRASH_ON_FAIL && obj == null) {
            fail("assertNotNull fails ", StringUtils.concatAsString(message));
        }
    }

    public static void assertNotEmpty(String string, String message) {
        if (CRASH_ON_FAIL && (string == null || string.isEmpty())) {
            fail("assertNotEmpty ", message);
        }
    }

    public static void assertEquals(Object desired, Object real, String message) {
        // desired.equals is reached only when assertions are enabled. A null desired therefore
        // passes silently while they are disabled and throws NullPointerException while they are
        // enabled.
        if (CRASH_ON_FAIL && !desired.equals(real)) {
            fail("assertEquals( desired ", desired, " !equals ", real, ") ", message);
        }
    }

    public static void assertEquals(int desired, int real, String... message) {
        if (CRASH_ON_FAIL && desired != real) {
            fail("assertEquals( desired ", desired, " != ", real, ") ", StringUtils.concatAsString(message));
        }
    }

    public static void assertEquals(long desired, long real, String... message) {
        if (CRASH_ON_FAIL && desired != real) {
            fail("assertEquals( desired ", desired, " != ", real, ") ", StringUtils.concatAsString(message));
        }
    }

    public static void assertNotEquals(int value, int shouldBeNotEqualTo, String... message) {
        // !(value != shouldBeNotEqualTo) is true exactly when the two values are equal, which is
        // the failing case.
        if (CRASH_ON_FAIL && !(value != shouldBeNotEqualTo)) {
            fail("assertNotEquals( value ", value, " == ", shouldBeNotEqualTo, ") ", StringUtils.concatAsString(message));
        }
    }

    public static void assertTrue(boolean shouldBeTrue, String... message) {
        if (CRASH_ON_FAIL && !shouldBeTrue) {
            fail("assertTrue ", message);
        }
    }

    public static void assertFalse(boolean shouldBeFalse, Object... message) {
        if (CRASH_ON_FAIL && shouldBeFalse) {
            fail("assertFalse ", StringUtils.concatAsString(message));
        }
    }

    public static void assertUIThread(String... message) {
        // A thread without a Looper gets null from myLooper(), which also counts as not being the
        // UI thread.
        if (CRASH_ON_FAIL && Looper.myLooper() != Looper.getMainLooper()) {
            fail("assertUIThread ", StringUtils.concatAsString(message));
        }
    }

    public static void assertNotUIThread(String... message) {
        if (CRASH_ON_FAIL && Looper.myLooper() == Looper.getMainLooper()) {
            fail("assertNotUIThread ", StringUtils.concatAsString(message));
        }
    }

}
