import java.io.DataInputStream;

/** Opens resource streams by id. */
public final class ResourceLoader {
    /**
     * Delegates to Engine.levelInfo, so resource ids share the engine's level-info id space.
     */
    public static DataInputStream openResource(int resourceId) {
        return Engine.levelInfo(resourceId);
    }
}
