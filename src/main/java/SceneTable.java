/*
 * Parses a scene table resource: a header of two bytes and two ints is skipped, then an
 * unsigned-byte count of scenes follows. Each scene has an int sub-resource id and an unsigned
 * type byte. Type 3 loads a ComponentList and type 5 a ResourceTable entry, each from its own
 * stream and wrapped in a tagged two-slot array; every other type leaves that slot null.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Scene parser for multi-part scene tables.
 */
public final class SceneTable
{
    public final Object[][] scenes;

    public SceneTable(int resourceId, ResourceLoader loader) throws IOException
    {
        final DataInputStream stream = ResourceLoader.openResource(resourceId);
        stream.readByte();
        stream.readByte();
        stream.readInt();
        stream.readInt();
        // The count is unsigned, so 0 to 255 scenes.
        scenes = new Object[stream.readUnsignedByte()][];

        for (int i = 0; i < scenes.length; i++)
        {
            final int subResourceId = stream.readInt();
            final int sceneType = stream.readUnsignedByte();
            scenes[i] = readScene(subResourceId, sceneType, loader);
        }
    }

    private static Object[] readScene(int resourceId, int sceneType, ResourceLoader loader) throws IOException
    {
        switch (sceneType)
        {
            case 3:
                final Object[] listScene = new Object[2];
                // Stored under tag 3, so it is read back with ResourceTable.getComponentList.
                ResourceTable.setComponentList(listScene, new ComponentList(resourceId, loader));
                return listScene;
            case 5:
                final Object[] childScene = new Object[2];
                final Object[] entry = new Object[2];
                // entry receives the origin pair and the BoundsHolder list and is then stored
                // under tag 5, read back with getChildren.
                ResourceTable.loadEntry(entry, resourceId, loader);
                ResourceTable.setChildren(childScene, entry);
                return childScene;
            // For these types and any unknown ones, the sub-resource is never opened.
            case 2:
                return null;
            case 10:
                return null;
            case 0:
                return null;
            case 6:
                return null;
            case 11:
                return null;
            case 8:
                return null;
            case 1:
                return null;
            case 7:
                return null;
            case 9:
                return null;
            default:
                return null;
        }
    }
}
