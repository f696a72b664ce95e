/*
 * Stand-in for Jacksum's checksum type: only the members LeetAuth.hash calls, over a BouncyCastle digest.
 */
package jonelo.jacksum.algorithm;

import org.bouncycastle.crypto.Digest;

public abstract class AbstractChecksum {

    private final Digest digest;

    protected AbstractChecksum(Digest digest) {
        this.digest = digest;
    }

    public void update(byte[] bytes) {
        digest.update(bytes, 0, bytes.length);
    }

    public byte[] getByteArray() {
        byte[] value = new byte[digest.getDigestSize()];
        digest.doFinal(value, 0);
        return value;
    }
}
