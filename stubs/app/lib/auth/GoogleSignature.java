// Stand-in for the billing signature holder of an outside auth library: not signed in unless a test sets
// a signature.
package app.lib.auth;

public final class GoogleSignature {
    private static String signature;
    private static String signedData;

    private GoogleSignature() {
    }

    public static boolean isSignedIn() {
        return signature != null;
    }

    public static String getSignature() {
        return signature;
    }

    public static String getSignedData() {
        return signedData;
    }

    /** For tests only; null clears it. */
    public static void setForTest(String signature, String signedData) {
        GoogleSignature.signature = signature;
        GoogleSignature.signedData = signature == null ? null : signedData;
    }
}
