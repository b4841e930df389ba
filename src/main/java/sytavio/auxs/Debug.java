/*
 * Static helpers that either throw a RuntimeException or hand back a neutral default: an empty
 * string, false, zero, null or nothing. The AssertFalse methods depend on ASSERT_ENABLED and the
 * notImplemented methods on THROW_ON_UNIMPLEMENTED. Both flags start false and no code in the
 * class assigns them, so as shown every call returns its default.
 */
package sytavio.auxs;

import ralradex.tools.RxLogWriter;

public class Debug {

    /**
     * When true, every AssertFalse method except AssertFalseNull throws "ASSERT FAILED" instead of
     * returning.
     */
    private static boolean ASSERT_ENABLED = false;
    private static boolean THROW_ON_UNIMPLEMENTED = false;

    public static String AssertFalseString() {
        if (ASSERT_ENABLED) {
            throw new RuntimeException("ASSERT FAILED");
        }
        else {
            return "";
        }
    }

    public static boolean AssertFalseBoolean() {
        if (ASSERT_ENABLED) {
            throw new RuntimeException("ASSERT FAILED");
        }
        else {
            return false;
        }
    }

    /**
     * Unlike the other asserts, the exception is thrown and caught right here, so it is only
     * logged through RxLogWriter and the caller gets null either way.
     */
    public static Object AssertFalseNull() {
        try {
            if (ASSERT_ENABLED) {
                throw new RuntimeException("ASSERT FAILED");
            }
        }
        catch (RuntimeException e) {
            RxLogWriter.LOG.catching(e);
        }
        return null;
    }

    public static void AssertFalseVoid() {
        if (ASSERT_ENABLED) {
            throw new RuntimeException("ASSERT FAILED");
        }
    }

    public static int AssertFalseInt() {
        if (ASSERT_ENABLED) {
            throw new RuntimeException("ASSERT FAILED");
        }
        return 0;
    }

    public static boolean notImplementedBoolean() {
        if (THROW_ON_UNIMPLEMENTED) {
            throw new RuntimeException("UNIMPLEMENTED");
        }
        else {
            return false;
        }
    }

    public static int notImplementedInt() {
        if (THROW_ON_UNIMPLEMENTED) {
            throw new RuntimeException("UNIMPLEMENTED");
        }
        else {
            return 0;
        }
    }

    public static void notImplementedVoid() {
        if (THROW_ON_UNIMPLEMENTED) {
            throw new RuntimeException("UNIMPLEMENTED");
        }
    }

    public static Object notImplementedNull() {
        if (THROW_ON_UNIMPLEMENTED) {
            throw new RuntimeException("UNIMPLEMENTED");
        }
        return null;
    }
}
