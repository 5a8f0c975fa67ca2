/*
 * Reads the entry table resource and offers static helpers for two-slot Object[] records. The
 * constructor reads a count byte and, for each entry, a dependency count, two skipped bytes and
 * that many ints, storing an empty array per entry and per dependency id other than -1. loadEntry
 * fills a record with an origin pair in slot 0 and a counted list of typed Bounds records in slot
 * 1. setTagged and its wrappers put a value in slot 0 and a one-int tag in slot 1 (3 for a
 * component list, 5 for children), which SceneTable uses when building scenes.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Shared resource loader table backed by a length-prefixed table format.
 */
public final class ResourceTable
{

    private final Object[][] entries;

    public ResourceTable(int resourceId, ResourceLoader loader) throws IOException
    {
        final DataInputStream stream = ResourceLoader.openResource(resourceId);
        final int entryCount = stream.readUnsignedByte();
        entries = new Object[entryCount][];

        for (int i = 0; i < entries.length; i++)
        {
            final int dependencyCount = stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            final Object[][] dependencies = new Object[dependencyCount][];

            for (int j = 0; j < dependencies.length; j++)
            {
                final int imageId = stream.readInt();
                // An id of -1 leaves that dependency slot null.
                if (imageId != -1)
                {
                    dependencies[j] = new Object[0];
                }
            }
            entries[i] = new Object[0];
        }
    }

    public static void loadEntry(Object[] state, int resourceId, ResourceLoader loader) throws IOException
    {
        state[0] = new int[2];
        final DataInputStream stream = ResourceLoader.openResource(resourceId);
        // The header is two ints kept as the origin, then one byte and two ints that are skipped.
        final int left = stream.readInt();
        ((int[]) state[0])[0] = left;
        final int top = stream.readInt();
        ((int[]) state[0])[1] = top;
        stream.readByte();
        stream.readInt();
        stream.readInt();

        // The count is a signed short, so a value at or above 32768 reads as negative and the
        // allocation throws.
        final int recordCount = stream.readShort();
        state[1] = new BoundsHolder[recordCount];

        for (int i = 0; i < ((BoundsHolder[]) state[1]).length; i++)
        {
            final int recordType = stream.readUnsignedByte();
            ((BoundsHolder[]) state[1])[i] = readEntry(recordType, stream);
        }
    }

    public static BoundsHolder readEntry(int recordType, DataInputStream stream) throws IOException
    {
        switch (recordType)
        {
            case 0:
                // Type 0 reads a Bounds record (one int skipped, two kept); other types give null
                // and consume no bytes.
                return new BoundsHolder(new Bounds(stream));
            default:
                return null;
        }
    }

    public static void skipRecord(int resourceId, ResourceLoader loader) throws IOException
    {
        ResourceLoader.openResource(resourceId).readInt();
    }

    public static void setTagged(Object[] state, int tag, Object value)
    {
        // Callers must pass an array of at least two slots; the tag tells which getter matches
        // slot 0.
        state[1] = new int[1];
        ((int[]) state[1])[0] = tag;
        state[0] = value;
    }

    public static void setComponentList(Object[] state, ComponentList list)
    {
        state[1] = new int[1];
        // Tag 3 marks slot 0 as a ComponentList for getComponentList.
        setTagged(state, 0x3, list);
    }

    public static void setChildren(Object[] state, Object[] children)
    {
        state[1] = new int[1];
        // Tag 5 marks slot 0 as an Object[] for getChildren.
        setTagged(state, 0x5, children);
    }

    public static final ComponentList getComponentList(Object[] state)
    {
        // The tag is not checked here; if slot 0 holds a different type, the cast throws
        // ClassCastException.
        return (ComponentList) state[0];
    }

    public static final Object[] getChildren(Object[] state)
    {
        return (Object[]) state[0];
    }
}
