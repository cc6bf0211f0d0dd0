/*
 * Returns the signing certificates of an installed package through a PackageManager lookup with
 * GET_SIGNATURES, overriding the EmojiHelper hook; the int argument is passed to EmojiHelper
 * unchanged.
 */
package emoji;

import providers.EmojiHelper;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

public final class PackageSignatureApi extends EmojiHelper {

    public PackageSignatureApi(int i) {
        super(i);
    }

    @Override
    public final Signature[] getSignatures(PackageManager packageManager, String str) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException when the package is not installed.
        return packageManager.getPackageInfo(str, PackageManager.GET_SIGNATURES).signatures;
    }
}
