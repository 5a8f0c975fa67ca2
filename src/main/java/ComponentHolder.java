/**
 * Holds a component.
 */
public final class ComponentHolder
{
    private final Object component;

    private ComponentHolder(Object component)
    {
        this.component = component;
    }

    public ComponentHolder(Bounds component)
    {
        this((Object) component);
    }

    /**
     * Casts the stored record back to Bounds; the public constructor is the only way in, so the
     * value is a Bounds or null.
     */
    public final Bounds getComponent()
    {
        return (Bounds) component;
    }
}
