import java.io.DataInputStream;
import java.io.IOException;

/**
 * Bounds record read from a resource stream.
 */
public final class Bounds
{
    public int[] coords;

    public Bounds(DataInputStream stream) throws IOException
    {
        // The first int is discarded; only the next two are kept as coords.
        stream.readInt();
        coords = new int[]
        {
                stream.readInt(), stream.readInt()
        };
    }
}
