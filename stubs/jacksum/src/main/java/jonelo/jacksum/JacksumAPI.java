/*
 * Stand-in for Jacksum, which no registry here serves: only what LeetAuth.hash calls. Whirlpool is
 * computed for real by BouncyCastle.
 */
package jonelo.jacksum;

import jonelo.jacksum.algorithm.AbstractChecksum;
import org.bouncycastle.crypto.digests.WhirlpoolDigest;

import java.security.NoSuchAlgorithmException;

public class JacksumAPI {

    public static AbstractChecksum getChecksumInstance(String algorithm) throws NoSuchAlgorithmException {
        if (!algorithm.equalsIgnoreCase("whirlpool")) {
            throw new NoSuchAlgorithmException("Unsupported algorithm: " + algorithm);
        }
        return new AbstractChecksum(new WhirlpoolDigest()) {};
    }
}
