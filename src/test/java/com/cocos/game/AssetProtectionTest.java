/*
 * Pins AssetProtection's device id, file MD5 and signing digest against fixed inputs set through
 * Runner's helpers.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AssetProtectionTest extends AppTest {
    @Test
    public void deviceIdHashesPackageAndAndroidId() {
        // A sixteen-character id yields a prefixed hash. A seven-character id, and the particular
        // value set after it, both yield "".
        Runner.androidId(activity, "0123456789abcdef");
        assertEquals("android-096ce108a894ed93542a369bdc2efd63fb0296f4d5b314f0d048e6a8ecd47adf", AssetProtection.deviceId());
        Runner.androidId(activity, "1234567");
        assertEquals("", AssetProtection.deviceId());
        Runner.androidId(activity, "9774d56d682e549c");
        assertEquals("", AssetProtection.deviceId());
    }

    @Test
    public void rawMd5OfAFile() throws Exception {
        File file = new File(activity.getCacheDir(), "clip");
        Files.write(file.toPath(), "clip".getBytes());
        // The digest is of the file's four bytes; a file that does not exist gives "" rather than
        // throwing.
        assertEquals("f6d8b886335927d46fad323c60335d09", AssetProtection.rawMd5(file.getPath()));
        assertEquals("", AssetProtection.rawMd5(file.getPath() + ".missing"));
    }

    @Test
    public void signingDigestNeedsOneSigner() {
        // No signing info gives "", one signer gives its hex digest, and two signers give ""
        // again.
        assertEquals("", AssetProtection.signingDigest());
        Runner.sign(activity, "certificate".getBytes());
        assertEquals("03d66dd08835c1ca3f128cceacd1f31ac94163096b20f445ae84285bc0832d72", AssetProtection.signingDigest());
        Runner.sign(activity, "certificate".getBytes(), "other".getBytes());
        assertEquals("", AssetProtection.signingDigest());
    }
}
