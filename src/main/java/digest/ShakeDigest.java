package digest;

public class ShakeDigest extends bb.b_2
        implements ab.b_2
{
    public ShakeDigest(int bitLength)
    {
        super(checkBitLength(bitLength));
    }

    /**
     * Only 128 and 256 are accepted. Any other value throws here, before the superclass
     * constructor runs.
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
    public int a(byte aOut[], int nOutOff)
    {
        return d(aOut, nOutOff, f());
    }

    @Override
    public int d(byte aOut[], int nOutOff, int nOutLen)
    {
        int nResult = squeeze(aOut, nOutOff, nOutLen);
        o();
        return nResult;
    }

    @Override
    public String e()
    {
        return (new StringBuilder()).append("SHAKE").append(e).toString();
    }

    public int squeeze(byte aOut[], int nOutOff, int nOutLen)
    {
        // Padding bits are absorbed once, before the first output is squeezed
        if (!f)
            k(15, 4);
        // The long literal makes the product a long, so a large byte count cannot overflow int.
        // For example, 32 bytes become 256L bits.
        p(aOut, nOutOff, nOutLen * 8L);
        return nOutLen;
    }
}
