import java.io.DataInputStream;

/** Opens resource streams by id. */
public final class ResourceLoader {
    /**
     * Delegates to MainCanvas.openResourceStream, so resource ids are the packed-resource ids.
     */
    public static DataInputStream openResource(int resourceId) {
        return MainCanvas.openResourceStream(resourceId);
    }
}
