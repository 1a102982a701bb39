package app.connect.probe;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * Tells whether the installed app is signed with the release key: the SHA-256 digest of one of
 * its signing certificates must equal the expected one. Any other build, or any failure, gives
 * false, and the app then runs in limited mode.
 */
public class SignatureChecker {

    /**
     * SHA-256 of the release signing certificate, in lower-case hex. The release key is not part of
     * the project, so this is all zeros: a digest no known certificate has, and no build here passes.
     */
    private static final String EXPECTED_DIGEST = "0000000000000000000000000000000000000000000000000000000000000000";

    public boolean checkSignature(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // One matching certificate is enough. A null array throws into the catch and gives
            // false.
            for (Signature signature : signatures) {
                StringBuilder hex = new StringBuilder();
                // A new digest for each certificate, so no state carries over.
                for (byte b : MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())) {
                    // Two lower-case hex digits per byte, 64 characters for SHA-256, the same form
                    // as EXPECTED_DIGEST.
                    hex.append(String.format("%02x", b));
                }
                if (EXPECTED_DIGEST.equals(hex.toString())) return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
