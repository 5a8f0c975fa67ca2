import javax.microedition.lcdui.Graphics;

/** Interface for objects that support rendering and input. */
public interface Drawable {
    /**
     * The progress record is a caller-supplied object array; getProgress returns what was last
     * set.
     */
    public void setProgress(Object[] progress);

    public Object[] getProgress();

    public void setMode(int mode);

    public void release();

    public int getLoadSteps();

    public void loadStep(int step);

    public void initScreen(int variant, int param);

    /**
     * Called with screen dimensions before drawing so origin and layout can be sized.
     */
    public void setViewSize(int width, int height);

    public void draw(Graphics g);

    public abstract int update(int ticks);

    public abstract void handleAction(int keyCode, int type);

    void resetAndRefresh();
}
