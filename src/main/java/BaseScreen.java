/*
 * Holds the screen state that a concrete screen such as GameScreen drives each frame: view and
 * level size, camera, key bits, a tick clock and a time accumulator. Input arrives through
 * handleAction. Press and release events set or clear bits in stateFlags through updateKeyFlags,
 * and commands wait in pendingKey. A subclass copies stateFlags into inputFlags, calls
 * updateKeyEdges to get one-frame presses, and feeds elapsed time to accumulateTime before
 * stepping in 33 ms slices through consumeFrame. setState stamps tickMark so elapsedTicks measures
 * time spent in the current state, and score is a static value shared by every screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BaseScreen {
    public int viewWidth;
    public int viewHeight;
    public int levelWidth;
    public int levelHeight;
    public int mode;
    public int variant;
    public int param;

    public int stateFlags;
    public int inputFlags;
    /**
     * Set by handleAction for type 3 events and read once by a subclass's update.
     */
    public int pendingKey = -1;
    public int state;
    /**
     * Value of tick when the current state began; elapsedTicks subtracts it.
     */
    public int tickMark;
    public int tick;
    public int cameraY;
    public int cameraX;

    public boolean heldA;
    public boolean heldB;
    public boolean pressedA;
    public boolean pressedB;

    public boolean dirty;
    public boolean paused;
    public boolean initialized;

    public static int globalOffsetX;
    public static int globalOffsetY;

    public SceneTable resources;

    public Object[] progress;
    public Object[] canvasLayout;

    /**
     * Static, so every screen shares it; initScreen sets it back to 500 and resetScore drops it to
     * 0.
     */
    public static int score = 500;

    public final void setMode(int mode){
        this.mode = mode;
    }

    public final void clear(){
        // -1 means no key is waiting; update tests for this value before reading pendingKey.
        pendingKey = -1;
        stateFlags = 0;
    }

    /**
     * Drops the waiting command and every held key bit, then marks the screen dirty so a subclass
     * rebuilds its commands on the next update.
     */
    public final void resetAndRefresh(){
        clear();
        dirty = true;
        MainCanvas.releaseDownKeys(0);
    }

    /**
     * Builds the 32-slot layout that drawTransitionFrame paints. The fonts come from style, and
     * are then replaced by MainCanvas's default style when it has one. The single item shows the
     * string for textId.
     */
    public final void createCanvasLayout(Object[] style, int textId){
        Object[] created = new Object[32];
        AnimationPlayer.allocState(created);
        this.canvasLayout = created;
        AnimationPlayer.setupFrame(this.canvasLayout,  1,  1, 3);
        AnimationPlayer.setFonts(this.canvasLayout, style, style, style);
        if(MainCanvas.getDefaultStyle() != null)
            AnimationPlayer.setFonts(this.canvasLayout, MainCanvas.getDefaultStyle(), MainCanvas.getDefaultStyle(), MainCanvas.getDefaultStyle());
        AnimationPlayer.setItem(this.canvasLayout, 0, 1, MainCanvas.getString(textId), (Image[]) null, -1);
        AnimationPlayer.setSoftKey(this.canvasLayout, -1, 0);
        AnimationPlayer.setStyle(this.canvasLayout, 2);
    }

    /**
     * Bit 16 feeds A and bit 32 feeds B. A press is true only on the frame its bit turns on,
     * because heldA and heldB still hold the previous frame's value when compared. This must run
     * once per step after inputFlags is refreshed, or presses repeat or are lost.
     */
    public final void updateKeyEdges(){
        boolean leftHeld = (inputFlags & 16) != 0;
        boolean rightHeld = (inputFlags & 32) != 0;
        pressedA = leftHeld && !heldA;
        pressedB = rightHeld && !heldB;
        heldA = leftHeld;
        heldB = rightHeld;
    }

    /**
     * Maps a code from MainCanvas.mapKeyCode to a stateFlags bit: 50→4, 52→1, 53→16, 54→2, 56→8, 48→256;
     * other codes give mask 0 and leave the flags unchanged. Type 0 sets the bit and any other
     * type clears it.
     */
    public final void updateKeyFlags(int key, int type){
        int mask = 0;
        switch(key){
            case Canvas.KEY_NUM2:
                mask = 4;
                break;
            case Canvas.KEY_NUM4:
                mask = 1;
                break;
            case Canvas.KEY_NUM5:
                mask = 16;
                break;
            case Canvas.KEY_NUM6:
                mask = 2;
                break;
            case Canvas.KEY_NUM8:
                mask = 8;
                break;
            case Canvas.KEY_NUM0:
                mask = 256;
                break;
        }
        // Example: key 54 with type 0 sets bit 2, and the same key with type 1 clears it again.
        if(type == 0)
            stateFlags |= mask;
        else
            stateFlags &= ~mask;
    }

    public void initScreen(int variant, int param){
        // Command ids 50–53 defined here are the same ids refreshCommands adds later, and the same
        // values update checks for in pendingKey.
        MainCanvas.defineCommand(50, -2, null, 0);
        MainCanvas.setCommandLabel(50, MainCanvas.getString(2));
        MainCanvas.defineCommand(51, -2, null, 0);
        MainCanvas.defineCommand(52, -2, null, 0);
        MainCanvas.setCommandLabel(52, MainCanvas.getString(3));
        MainCanvas.defineCommand(53, -2, null, 0);
        MainCanvas.setCommandLabel(53, MainCanvas.getString(15));
        this.variant = variant;
        this.param = param;
        // Registers this screen as current before the score reset, so setStreakValue(0,0) goes out
        // with this screen already active.
        MainCanvas.resetSlots(this);
        MainCanvas.setStreakValue(0,0);
        score = 500;
    }

    public void handleAction(int keyCode, int type){
        // Types 0 and 1 carry press and release into the held bits. Type 3 is a command, which
        // update handles on the next frame.
        if(type == 0 || type == 1) {
            int key = MainCanvas.mapKeyCode(keyCode);
            updateKeyFlags(key, type);
        } else if(type == 3)
            pendingKey = keyCode;
    }

    public final void setViewSize(int width, int height){
        viewWidth = width;
        viewHeight = height;
    }

    public void release(){

    }

    /**
     * The old state is tested before it is replaced, so leaving 99 or 100 sets the static
     * levelEnded. Resetting tickMark makes elapsedTicks start from zero in the new state, and
     * dirty asks for a command refresh.
     */
    public final void setState(int newState) {
        if(state == 100 || state == 99)
        {
            levelEnded = true;
        }
        state = newState;
        tickMark = tick;
        dirty = true;
    }

    public final int elapsedTicks(){
        return tick - tickMark;
    }

    public final void drawTransitionFrame(Graphics g, String label, Object[] style) {
        int width = MainCanvas.getScreenWidth();
        int height = MainCanvas.getScreenHeight();
        drawBackground(g);
        // The label is centred horizontally, with its bottom 10% down the screen.
        AnimationPlayer.drawText(style, g, label, width >> 1, height * 10 / 100 + 0, Graphics.BOTTOM | Graphics.HCENTER);
        AnimationPlayer.setBounds(canvasLayout, 0, 0, width, height);
        if(canvasLayout != null) {
            AnimationPlayer.paint(canvasLayout, g);
        }
    }

    /**
     * Reads three records in order through one loader: a ResourceTable whose result is not kept,
     * the SceneTable for resourceId, and a skipped record. Exceptions are printed and swallowed.
     * If a read fails before the SceneTable is built, resources keeps its previous value.
     */
    public final void loadResources(int resourceId){
        try {
            ResourceLoader loader = new ResourceLoader();
            new ResourceTable(2752517, loader);
            resources = new SceneTable(resourceId, loader);
            ResourceTable.skipRecord(2686976, loader);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static AnimationPlayer findSprite(int spriteId){
        return AnimationPlayer.getResource(AnimationPlayer.getSharedStore(), spriteId);
    }

    /**
     * Seeks the shared sprite to time in milliseconds before painting, so callers pass an item's
     * age to animate it.
     */
    public static void drawSprite(Graphics g, int spriteId, int x, int y, int time) {
        AnimationPlayer sprite = findSprite(spriteId);
        sprite.seekTo(time);
        sprite.paint(g, x, y);
    }

    public static void drawBackground(Graphics g) {
        g.setColor(0, 130, 216);
        g.fillRect(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
    }

    public static void resetScore(){
        score = 0;
    }


    /**
     * Static, so it is shared across screens; setState sets it.
     */
    public static boolean levelEnded = false;

    /**
     * Fixed-rate stepping: consumeFrame drains this total 33 ms at a time. Example: 80 ms gives
     * two steps and leaves 14 ms for the next frame.
     */
    public final void accumulateTime(int ms){
        accumulator += ms;
    }

    // Consumes one 33 ms step from the accumulated time, if available.
    public final boolean consumeFrame(){
        if(accumulator >= 33) {
            accumulator -= 33;
            return true;
        }
        return false;
    }

    /**
     * Milliseconds not yet used up as fixed steps.
     */
    private int accumulator;

    public final void setProgress(Object[] progress){
        this.progress = progress;
    }

    public final Object[] getProgress(){
        return progress;
    }

    public static void addScore(int amount)
    {
        // Adds only while below 500, so one award can pass the cap: 499 plus 33 gives 532.
        if(score < 500)
            score += amount;
    }
}
