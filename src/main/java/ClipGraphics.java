/*
 * Keeps one current draw target plus a translation, tint, rotation, 1/1024 scale and transform
 * flags, and forwards drawing and clipping to that target. setGraphics must run first, because
 * every draw and clip call dereferences target. save pushes a snapshot of the target and all seven
 * ints, and restore pops it. A restore on an empty stack only returns to the Graphics given to
 * setGraphics. prepareTarget switches the target without saving, so a caller that wants the
 * previous target back needs a save before it. drawImage applies the translation and its own
 * transform argument. fillRect applies both translation and scale.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The draw target that AnimationPlayer.renderAt and drawLayer share: the screen Graphics or an
 * offscreen image holder, with a translation, a tint, a rotation channel and a 1/1024 scale, and a
 * save/restore stack of them. Image holders are the MainCanvas wrappers: [0] Graphics, [2] Image,
 * [4] region {x, y, w, h} (w or h 0 means the whole image).
 */
public final class ClipGraphics {
    /**
     * Starting tint, and the value resetTransform puts back.
     */
    private static final int NEUTRAL_TINT = 0xFF808080;
    private Graphics base;
    /**
     * Where draw and clip calls go: the base Graphics, or an offscreen holder's Graphics after
     * prepareTarget.
     */
    private Graphics target;
    private int translateX;
    private int translateY;
    private int tint = NEUTRAL_TINT;
    private int rotation;
    /**
     * Scale in 1/1024 units: 1024 draws at full size and 512 at half.
     */
    private int scaleX = 1024;
    private int scaleY = 1024;
    private int transformFlags;
    /**
     * Each entry is Object[] {Graphics, int[7]}, pushed by save and popped by restore.
     */
    private final Vector stack = new Vector();

    public void setGraphics(Graphics g) {
        base = g;
        target = g;
        // Snapshots taken against an earlier Graphics are dropped so restore cannot bring them
        // back.
        stack.removeAllElements();
    }

    public int getTint() {
        return tint;
    }

    public void setTint(int argb) {
        tint = argb;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int value) {
        rotation = value;
    }

    public int getScaleX() {
        return scaleX;
    }

    public int getScaleY() {
        return scaleY;
    }

    public void setScale(int sx, int sy) {
        scaleX = sx;
        scaleY = sy;
    }

    public int getAlpha() {
        return 0;
    }

    public int getBlend() {
        return 0;
    }

    public int getMode() {
        return 0;
    }

    public int getTransformFlags() {
        return transformFlags;
    }

    public void setTransformFlags(int flags) {
        transformFlags = flags;
    }

    /**
     * Translation and target are left as they are.
     */
    public void resetTransform() {
        tint = NEUTRAL_TINT;
        rotation = 0;
        scaleX = 1024;
        scaleY = 1024;
        transformFlags = 0;
    }

    public void save() {
        // The int order here must match the indices restore reads back.
        stack.addElement(new Object[] {target, new int[] {translateX, translateY, tint, rotation, scaleX, scaleY, transformFlags}});
    }

    public void restore() {
        // With nothing saved, only the target falls back; translation, tint and scale keep their
        // current values.
        if (stack.isEmpty()) {
            target = base;
            return;
        }
        Object[] saved = (Object[]) stack.lastElement();
        stack.removeElementAt(stack.size() - 1);
        target = (Graphics) saved[0];
        int[] v = (int[]) saved[1];
        translateX = v[0];
        translateY = v[1];
        tint = v[2];
        rotation = v[3];
        scaleX = v[4];
        scaleY = v[5];
        transformFlags = v[6];
    }

    public void prepareTarget(Object[] image, int width, int height) {
        target = (Graphics) image[0];
        // The clip is set in the holder's own coordinates and does not reset the translation.
        target.setClip(0, 0, width, height);
    }

    public void clearTarget(Object[] image) {
        // Paints the holder's whole image black, ignoring its region and leaving the current
        // target untouched.
        Graphics g = (Graphics) image[0];
        g.setColor(0);
        g.fillRect(0, 0, ((Image) image[2]).getWidth(), ((Image) image[2]).getHeight());
    }

    public boolean drawCached(Object[] image) {
        return false;
    }

    public int getTranslateX() {
        return translateX;
    }

    public int getTranslateY() {
        return translateY;
    }

    public void setTranslation(int x, int y) {
        translateX = x;
        translateY = y;
    }

    /** Transform bit 1 mirrors horizontally, bit 2 flips vertically. */
    public void drawImage(Object[] image, int x, int y, int transform, int anchor) {
        Image img = (Image) image[2];
        int[] region = (int[]) image[4];
        // A region with width or height 0 means the whole image, so {16, 0, 16, 16} takes a 16x16
        // cell at x 16, while {16, 0, 0, 16} takes the full image.
        int rx = 0, ry = 0, rw = img.getWidth(), rh = img.getHeight();
        if (region != null && region[2] != 0 && region[3] != 0) {
            rx = region[0];
            ry = region[1];
            rw = region[2];
            rh = region[3];
        }
        // Indexed by transform & 3: 1 mirrors, 2 flips vertically, and 3, mirror plus flip, is a
        // half turn.
        int[] transforms = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
        // Only the translation shifts the position; scale is not applied to images.
        target.drawRegion(img, rx, ry, rw, rh, transforms[transform & 3], translateX + x, translateY + y, anchor);
    }

    public int getClipX() {
        return target.getClipX();
    }

    public int getClipY() {
        return target.getClipY();
    }

    public int getClipWidth() {
        return target.getClipWidth();
    }

    public int getClipHeight() {
        return target.getClipHeight();
    }

    /**
     * Clip calls use target coordinates and are not offset by the translation, unlike drawImage
     * and fillRect.
     */
    public void setClip(int x, int y, int width, int height) {
        target.setClip(x, y, width, height);
    }

    public void clipRect(int x, int y, int width, int height) {
        target.clipRect(x, y, width, height);
    }

    public void setColor(int rgb) {
        target.setColor(rgb);
    }

    public void fillRect(int x, int y, int width, int height) {
        // Position and size are scaled before translation: with scale 512, translation (5, 0), x
        // 20 and width 10, the rect starts at x 15 and is 5 wide.
        target.fillRect(translateX + (x * scaleX >> 10), translateY + (y * scaleY >> 10), width * scaleX >> 10, height * scaleY >> 10);
    }
}
