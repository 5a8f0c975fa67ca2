/*
 * Reads a component list resource: a fixed header of four ints and one byte is skipped, then a
 * signed short gives the record count. Each record starts with an unsigned type byte, and
 * readComponent parses its body.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Component list resource.
 */
public final class ComponentList
{
    public ComponentHolder[] components;

    public ComponentList(int resourceId, ResourceLoader loader) throws IOException
    {
        final DataInputStream stream = ResourceLoader.openResource(resourceId);
        stream.readInt();
        stream.readInt();
        stream.readByte();
        stream.readInt();
        stream.readInt();
        components = new ComponentHolder[stream.readShort()];

        for (int i = 0; i < components.length; i++)
        {
            final int recordType = stream.readUnsignedByte();
            components[i] = readComponent(recordType, stream);
        }
    }

    private static ComponentHolder readComponent(int recordType, DataInputStream stream) throws IOException
    {
        switch (recordType)
        {
            case 0:
                return new ComponentHolder(new Bounds(stream));
            default:
                // Any type other than 0 leaves a null entry and consumes no further bytes for that
                // record.
                return null;
        }
    }
}
