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

    public ComponentHolder(Component component)
    {
        this((Object) component);
    }

    public final Component getComponent()
    {
        return (Component) component;
    }
}
