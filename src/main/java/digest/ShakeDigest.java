/*
 * Extends the Keccak sponge into an extendable-output digest that only accepts 128- or 256-bit
 * strength and can squeeze output of any byte length. doOutput may be called repeatedly to stream
 * more output from the same state. Either doFinal writes output and then resets the sponge for a
 * new message.
 */
package digest;

import org.bouncycastle.crypto.Xof;
import org.bouncycastle.crypto.digests.KeccakDigest;

public class ShakeDigest extends KeccakDigest
        implements Xof
{
    public ShakeDigest(int bitLength)
    {
        super(checkBitLength(bitLength));
    }

    /**
     * Runs as the superclass constructor's argument, so an unsupported length such as 224 fails
     * before any sponge state is built.
     */
    private static int checkBitLength(int bitLength)
    {
        switch (bitLength)
        {
        case 128:
        case 256:
            return bitLength;
        default:
            throw new IllegalArgumentException("'bitLength' " + bitLength + " not supported for SHAKE");
        }
    }

    @Override
    public int doFinal(byte aOut[], int nOutOff)
    {
        // Without a length, the output is getDigestSize() bytes long.
        return doFinal(aOut, nOutOff, getDigestSize());
    }

    @Override
    public int doFinal(byte aOut[], int nOutOff, int nOutLen)
    {
        int nResult = doOutput(aOut, nOutOff, nOutLen);
        reset();
        return nResult;
    }

    @Override
    public String getAlgorithmName()
    {
        return (new StringBuilder()).append("SHAKE").append(fixedOutputLength).toString();
    }

    public int doOutput(byte aOut[], int nOutOff, int nOutLen)
    {
        // Padding bits are absorbed once, before the first output is squeezed
        if (!squeezing)
            absorbBits(15, 4);
        // nOutLen is in bytes and squeeze takes bits, so 32 bytes asks for 256 bits.
        squeeze(aOut, nOutOff, nOutLen * 8L);
        return nOutLen;
    }
}
