/**
 * Holds a bounds record.
 */
public final class BoundsHolder
{
    /**
     * Typed as Object and cast back in getBounds; the private constructor's only caller passes a
     * Bounds, so the cast holds.
     */
    private final Object bounds;

    private BoundsHolder(Object bounds)
    {
        this.bounds = bounds;
    }

    public BoundsHolder(Bounds bounds)
    {
        this((Object) bounds);
    }

    public final Bounds getBounds()
    {
        return (Bounds) bounds;
    }
}
