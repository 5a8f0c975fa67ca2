import javax.microedition.lcdui.Graphics;

/** Interface for objects that support rendering and input. */
public interface Drawable {
    /**
     * Layout is a caller-supplied object array; getLayout returns what was last set.
     */
    public void setLayout(Object[] layout);

    public Object[] getLayout();

    public void setMode(int mode);

    public void release();

    public int size();

    public void setCount(int step);

    public void initScreen(int variant, int param);

    /**
     * Called with screen dimensions before drawing so origin and layout can be sized.
     */
    public void setViewSize(int width, int height);

    public void draw(Graphics g);

    public abstract int getAt(int ticks);

    public abstract void handleAction(int keyCode, int type);

    void resetAndRefresh();
}
