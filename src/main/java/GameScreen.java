/*
 * Runs one level in which the player falls through a scene, steered sideways, past moving hazards,
 * coins and enemies. loadStep builds the level from a SceneTable (enemies, coins, level size) plus
 * random hazards. update then turns elapsed time into 33 ms steps through advanceState, which
 * advances the tick, snapshots keys, moves the player, moves hazards, tests hits and adds score.
 * An integer state drives everything: 99 and 100 show an intro, 0 and 1 start the drop, 2 and 3
 * are free fall, 6 is landing, 8 writes results into progress[1], 9 pans the camera, and 101 shows
 * results until a press returns param. Positions use 8.8 fixed point, and each item is an int[6]
 * of x, y, speed, state, start tick and sprite id.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen implements Drawable {

    /**
     * Twenty items built in loadLevel. Slot 0 is x and slot 1 is y in 8.8, slot 2 is the
     * horizontal speed per step, slot 3 is the state, slot 4 is the start tick and slot 5 is the
     * sprite id.
     */
    private int[][] hazards;
    private Object[] levelData;

    /**
     * Height of each of the ten terrain bands, 90% of a tenth of the level height: 1000 gives 100,
     * then 90.
     */
    private int rowHeight;
    private int terrainY;
    /**
     * Milliseconds counted in states 1, 2, 3 and 5; reset to 0 in state 0.
     */
    private int playTime;

    /**
     * Same layout as hazards. In slot 3, 0 is live, 1 is playing the hit animation and 2 is gone.
     */
    private int[][] enemies;

    private int[][] coins;

    public int coinsCollected;
    private int kills;

    /**
     * Offsets and size of frame 0's region of sprite 327717, used as the box for every hazard.
     */
    private int hazardBoundsX;
    private int hazardBoundsY;
    private int hazardW;
    private int hazardH;

    /**
     * Box from frame 0 of the enemy sprite, used for both hit tests and culling.
     */
    private int enemyBoundsW;
    private int enemyBoundsH;
    private int enemyBoundsX;
    private int enemyBoundsY;

    /**
     * Player position in 8.8 fixed point; the player's box is 20 by 20 pixels.
     */
    private int playerX;
    private int playerY;
    private int velocityX;
    private int velocityY;
    /**
     * Rises by 42 per steering step up to 85 and is subtracted from velocityY each step; it is 0
     * when not steering.
     */
    private int steerAmount;

    /**
     * Pose sprite ids; drawPlayer reads only row 0.
     */
    public int[][][] frameTable = new int[][][]{{{327724}, {393217}, {458762}, {-1}, {-1}, {-1}, {393216}, {327723}, {-1}, {-1}}, {{-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}}};

    /**
     * Band i blends palette[i] into palette[i + 1], so 11 colours serve ten bands; the last colour
     * also clears the view.
     */
    private final int[] palette = {29128, 43469, 2016938, 6934408, 13228127, 16768329, 16630352, 15442824, 13086912, 10602220, 10013940};

    /**
     * Seeded from variant in loadLevel, so each variant gets the same hazard layout and animation
     * offsets.
     */
    private Random random;

    /**
     * levelData is the style passed to createCanvasLayout, the intro text and the result menu.
     */
    public GameScreen(Object[] levelData){
        this.levelData = levelData;
        initialized = false;
    }

    /**
     * Reports 100 until loadStep(1) has built the level, then 0.
     */
    public final int getLoadSteps() {
        if(initialized)
            return 0;
        return 100;
    }

    /**
     * Step 2 registers the sprite table and sorts it. Step 1 builds the level once. Any other step
     * preloads resources up to that step.
     */
    public final void loadStep(int step) {
        switch(step){
            case 2:
                AnimationPlayer.addPreloadIds(AnimationPlayer.getSharedStore(), new int[]{
                        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                        -1, -1, -1, -1, -1, -1, -1, -1, -1, 458762, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                        -1, -1, -1, -1, -1, -1, -1, -1, -1, 327717, 327716, -1, -1, -1, -1, 327719, -1, -1, -1, -1, -1,
                        327709, -1, 327718, -1, -1, -1, -1, -1, -1, -1, -1, 393243, -1, 327721, -1, 327722, -1, -1,
                        393219
                });
                AnimationPlayer.sortPreloadIds(AnimationPlayer.getSharedStore());
                break;
            case 1:
                // Guarded so a repeated step 1 does not rebuild the level. startLevel must run
                // before resetPlayer, which reads the level size loadLevel sets. It also writes
                // progress[1], so setProgress must come first.
                if(!initialized) {
                    startLevel();
                    resetPlayer();
                    initialized = true;
                }
                break;
            default:
                AnimationPlayer.preloadProgress(AnimationPlayer.getSharedStore(), step);
        }

    }

    /**
     * Runs once per 33 ms step. The camera follows first unless paused. Movement and hits happen
     * only in states 0 to 3 and 5 to 7, so states 8, 9, 99, 100 and 101 skip them. Score then
     * grows by 33 per unpaused step, subject to addScore's cap.
     */
    private void updatePhysics(int amount){
        if(paused == false)
            clampCamera();
        switch(state){
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            {
                updatePlayer(amount);
                updateHazards();
                collectCoins();
                if(paused == false)
                    collectEnemies();
            }
        }
        if(paused == false) {
            awardScore(33);
        }
    }

    private void updateHazards(){
        // Hazards stand still in states 0, 9 and 100. Otherwise each moves by its speed in 8.8 per
        // step: a speed of 512 is 2 pixels.
        if(state != 0 && state != 9 && state != 100) {
            for (int i = 0; i < hazards.length; i++) {
                hazards[i][0] += hazards[i][2];
            }
        }
        int px = playerX >> 8;
        int py = playerY >> 8;
        int width = hazardW;
        int height = hazardH;
        for(int i = 0; i < hazards.length; i++){
            int hx = hazards[i][0] >> 8;
            int hy = hazards[i][1] >> 8;
            // The hazard sprite's frame offset is added to the hazard position, and its width and
            // height serve as the hazard box.
            hx += hazardBoundsX;
            hy += hazardBoundsY;
            // Only hazards in state 0 collide. A hit sets state 1, which drawHazards no longer
            // draws.
            if(hazards[i][3] != 0)
                continue;
            if(MainCanvas.intersects(px, py, 20, 20, hx, hy, width, height)){
                int centerX = hx;
                centerX += width >> 1;
                // Bounce: if the hazard's centre is right of the player's centre, the player is
                // pushed left. Example: velocityY 2000 gives velocityX -1000 and velocityY -2000,
                // then state 2.
                if(centerX > px + 10)
                    velocityX = -velocityY >> 1;
                else
                    velocityX = velocityY >> 1;
                velocityY = -velocityY;
                setState(2);
                setItemState(hazards[i], 1);
            }
        }
    }



    private void updatePlayTime(int amount) {
        switch(state){
            case 5:
            case 3:
            case 2:
            case 1:
                playTime += amount;
                break;
            case 0: {
                playTime = 0;
            }
        }
    }

    /**
     * Gives each step a snapshot of the keys; updatePlayer may clear bits in the snapshot or in
     * stateFlags separately.
     */
    private void copyFlags() {
        inputFlags = stateFlags;
    }

    /**
     * One fixed step whose order matters: clock, play time, key snapshot, edges, then physics.
     * Returns param once state 101 sees a press, otherwise -1, and update stops stepping at the
     * first other value.
     */
    private int advanceState() {
        tick += 33;
        updatePlayTime(33);
        copyFlags();
        updateKeyEdges();
        updatePhysics(33);
        if(state == 100) {
            if (pressedA || pressedB){
                setState(9);
                dirty = true;
                pressedA = false;
                pressedB = false;
            }
        }
        else if(state == 8){
            // Slot 2 of progress[1] gets the play time and slot 3 the kills. In mode 1, slot 2
            // then loses 100 per kill: 45000 ms with 3 kills stores 44700. State 8 lasts one step
            // before 101.
            if(paused == false) {
                ((int[]) this.progress[1])[2] = playTime;
                ((int[]) this.progress[1])[3] = kills;
            }
            MainCanvas.setStreakValue(kills, 100);
            if(mode == 1 && paused == false)
                ((int[]) this.progress[1])[2] -= kills * 100;
            MainCanvas.resultMenu = null;
            setState(101);
            dirty = true;
        }
        else if(state == 101) {
            if (pressedA || pressedB)
                return param;
        }
        return -1;
    }

    /**
     * Called once per frame with elapsed milliseconds. Commands 50, 53 and 14 set bit 32, which
     * the next step reads as a B press. Seeing that bit in inputFlags on the following frame
     * clears it, so one command gives one press.
     */
    public final int update(int amount) {

        if((inputFlags & 32) != 0)
            stateFlags &= ~32;

        if (this.pendingKey != -1) {
            int key = this.pendingKey;
            this.clear();
            // Command 9 returns 1 at once, without stepping the level.
            if (key == 9) {
                return 1;
            }

            if (key == 50 || key == 53 || key == 14) {
                stateFlags |= 32;
            }
        }

        if(MainCanvas.resultMenu != null)
            AnimationPlayer.updateLayout(MainCanvas.resultMenu, amount);
        accumulateTime(amount);

        // The state 99 set by resetPlayer becomes intro state 100 on the first update, with the
        // player centred horizontally.
        if(state == 99){
            playerX = ((levelWidth / 2) << 8);
            setState(100);
            dirty = true;
        }

        int result = -1;
        // Steps while whole 33 ms slices remain and nothing has returned a result; leftover time
        // stays in the accumulator.
        while (this.consumeFrame() && (result = this.advanceState()) == -1) {
            // In pan state 9 the camera rises 30 per step. Once it is a quarter view above the
            // player, or a key is pressed, recenterCamera restarts at state 0.
            if(state == 9 && (cameraY <= (playerY >> 8) - viewHeight/4 || pressedA || pressedB)){
                recenterCamera();
            }
        }
        // Commands are rebuilt at most once per frame, after all steps, from the final state.
        if (this.dirty) {
            this.refreshCommands();
            this.dirty = false;
        }

        return result;
    }

    public final void handleAction(int key, int action){
        super.handleAction(key, action);
        // The result menu also receives key events while it exists.
        if(MainCanvas.resultMenu != null) {
            AnimationPlayer.handleEvent(MainCanvas.resultMenu, key, action);
        }
    }

    public final void initScreen(int variant, int param){
        super.initScreen(variant, param);
    }

    private void startLevel(){
        this.createCanvasLayout(levelData, 110);
        loadLevel();
    }

    /**
     * Zeroes slot 2 of progress[1]. The camera starts centred horizontally and half a view above
     * the level bottom, clamped into range. Example: a level 480 wide with a view 240 wide gives
     * cameraX 120.
     */
    private void resetPlayer() {
        ((int[]) this.progress[1])[2] = 0;
        this.cameraX = (levelWidth >> 1) - (viewWidth >> 1);
        this.cameraY = levelHeight - (viewHeight >> 1);
        this.cameraX = MainCanvas.clampValue(this.cameraX, 0, this.levelWidth - viewWidth);
        this.cameraY = MainCanvas.clampValue(this.cameraY, 0, this.levelHeight - viewHeight);
        this.kills = 0;
        setState(99);
        this.dirty = true;
    }

    /**
     * Variant picks the scene resource, and unknown variants use the default, the same as 0. Scene
     * records are scanned last to first: type 3 supplies enemies, and type 5 supplies the level
     * size and coin positions.
     */
    private void loadLevel(){
            setState(0);
            // The seed depends only on variant: variant 2 seeds 1113.
            random = new Random((variant + 1111) & 0xffff);
            playerX = levelWidth << 7;
            playerY = viewHeight / 2 << 8;
            coinsCollected = 0;
            int resourceId = 0;
            switch(variant){
                default:
                case 0:
                {
                    resourceId = 2686977;
                }
                    break;
                case 1:
                {
                    resourceId = 2686980;
                    break;
                }
                case 2:
                {
                    resourceId = 2686983;
                    break;
                }
                case 3:
                {
                    resourceId = 2686986;
                    break;
                }
                case 4:
                {
                    resourceId = 2752514;

                    break;
                }
            }
            this.loadResources(resourceId);
            for(int i = this.resources.scenes.length - 1; i >= 0; i--){
                if(this.resources.scenes[i] == null)
                    continue;
                switch(((int[]) this.resources.scenes[i][1])[0]){
                    case 3: {
                        this.loadEnemies(ResourceTable.getComponentList(this.resources.scenes[i]).components);

                        break;
                    }
                    case 5: {
                        Object[] children = ResourceTable.getChildren(this.resources.scenes[i]);
                        levelWidth = ((int[]) children[0])[0];
                        levelHeight = ((int[]) children[0])[1];
                        rowHeight = levelHeight / 10;
                        rowHeight *= 9;
                        rowHeight /= 10;
                        loadCoins((BoundsHolder[]) children[1]);
                    }
                }
            }
            hazards = new int[20][];
            // Frame 0 of sprite 327717 supplies the box for both hazard sprites.
            AnimationPlayer sprite = this.findSprite(327717);
            sprite.setFrame(0);
            int hazardDuration = sprite.getDuration();
            hazardBoundsX = sprite.getRegion(0)[0];
            hazardBoundsY = sprite.getRegion(0)[1];
            hazardW = sprite.getRegion(0)[2];
            hazardH = sprite.getRegion(0)[3];
            for(int i = 0; i < hazards.length; i++){
                hazards[i] = new int[6];
                // Height lies within 500 and levelHeight minus 100.
                int height = randomRange(500, levelHeight - 100);
                int startX;
                // randomBelow(1) gives 0 or 1. Hazards starting left move right, and those
                // starting right move left, at 300 to 1000 fixed units per step. Example: height
                // 800 starts a left one between x -400 and mid-level.
                if(randomBelow(1) == 0) {
                    hazards[i][5] = 327717;
                    startX = randomRange(-height >> 1, levelWidth >> 1);
                    hazards[i][2] = randomRange(300, 1000);
                }
                else{
                    hazards[i][5] = 327716;
                    startX = randomRange(levelWidth >> 1, levelWidth + (height >>1));
                    hazards[i][2] = -randomRange(300, 1000);
                }
                setItemState(hazards[i], 0);
                // Shifts the start tick by a random time within the animation so the sprites do
                // not animate in step.
                hazards[i][4] = hazards[i][4] + randomBelow(hazardDuration);
                hazards[i][0] = startX << 8;
                hazards[i][1] = height << 8;
            }
        }

    /**
     * One live coin per bounds record, placed at the record's coordinates converted to 8.8.
     */
    private final void loadCoins(BoundsHolder[] coinRecords) {
        int count = coinRecords.length;
        coins = new int[count][];
        int i;
        for(i = 0; i < coins.length; ++i) {
            AnimationPlayer anim = this.findSprite(327719);
            anim.seekTo(0);
            int duration = anim.getDuration();
            Bounds bounds = coinRecords[i].getBounds();
            coins[i] = new int[6];
            coins[i][0] = bounds.coords[0] << 8;
            coins[i][1] = bounds.coords[1] << 8;
            coins[i][5] = 327719;
            setItemState(coins[i], 0);
            coins[i][4] = coins[i][4] + randomBelow(duration);
        }
    }

    /**
     * The sprite is 393243 in mode 1. The box fields are rewritten on every pass, but always from
     * the same sprite's frame 0.
     */
    private final void loadEnemies(ComponentHolder[] holders) {
        int count = holders.length;
        enemies = new int[count][];
        int spriteId = -1;
        if(mode == 1)
            spriteId = 393243;
        int i;
        for(i = 0; i < enemies.length; ++i) {
            AnimationPlayer anim = this.findSprite(spriteId);
            anim.seekTo(0);
            int duration = anim.getDuration();
            enemyBoundsW = anim.getRegion(0)[2];
            enemyBoundsH = anim.getRegion(0)[3];
            enemyBoundsX = anim.getRegion(0)[0];
            enemyBoundsY = anim.getRegion(0)[1];
            Bounds component = holders[i].getComponent();
            enemies[i] = new int[6];
            enemies[i][5] = spriteId;
            setItemState(enemies[i], 0);
            enemies[i][4] = enemies[i][4] + randomBelow(duration);
            enemies[i][0] = component.coords[0] << 8;
            enemies[i][1] = component.coords[1] << 8;
        }
    }

    private void updatePlayer(int amount)
    {
        // State 3, entered on a coin, falls back to 2 after one second.
        if(this.state == 3 && this.elapsedTicks() > 1000)
            setState(2);
        // Position moves by velocity times step milliseconds, shifted by 8. A velocity of 2560
        // over 33 ms adds 330 fixed units, about 1.3 pixels.
        this.playerX += this.velocityX * amount >> 8;
        this.playerY += this.velocityY * amount >> 8;
        // State 0 centres the player and removes bit 16 (A) from this step's snapshot, then starts
        // the 1900 ms lead-in of state 1.
        if(this.state == 0) {
            this.playerX = (this.levelWidth / 2) << 8;
            this.inputFlags &= -17;
            setState(1);
        }
        else if (this.state == 1 && this.elapsedTicks() >= 1900) {
            setState(2);
        }
        if (this.state == 2 || this.state == 3 || this.state == 1) {

            // Bit 1 steers left and bit 2 steers right, each changing horizontal speed by 1280 per
            // step.
            if ((this.inputFlags & 1) != 0) {
                this.velocityX -= 20 << 6;
                this.steerAmount = Math.min(this.steerAmount + 42, 85);
            }
            else if ((this.inputFlags & 2) != 0) {
                this.velocityX += 20 << 6;
                this.steerAmount = Math.min(this.steerAmount + 42, 85);
            }
            else {
                this.steerAmount = 0;
            }

            /* Process steering */
            this.velocityY -= this.steerAmount;

            // Gravity adds 2560 times 33, shifted by 8, which is 330 per step.
            this.velocityY += 2560 * amount >> 8;

            // Drag removes about 6.4% per 33 ms step. For a speed of 1000: 50000, times 33 is
            // 1650000, divided by 100 is 16500, shifted by 8 is 64.
            this.velocityX -= (this.velocityX * 500 / 10) * amount / 100 >> 8;

            this.velocityY -= (this.velocityY * 500 / 10) * amount / 100 >> 8;

            // An extra downward pull from MainCanvas.lerp of the player's depth, with bounds 0 and
            // 850 over 0 to levelHeight.
            int acceleration = MainCanvas.lerp(0, 850, this.playerY >> 8, 0, levelHeight, false);

            this.velocityY += acceleration;

            // The side walls stop horizontal motion and clear the matching steer bit in
            // stateFlags, so the key must be pressed again.
            if(this.playerX < 0) {
                this.velocityX = 0;
                this.playerX = 0;
                this.stateFlags &= -2;
            }
            if ((this.playerX >> 8) + 20 > this.levelWidth) {
                this.velocityX = 0;
                this.playerX = this.levelWidth - 20 << 8;
                this.stateFlags &= -3;
            }
            // The player's 20-pixel box passing the level bottom ends the fall in state 6 on every
            // branch. The centre branch returns first, so the state 6 handling below waits for the
            // next step.
            if ((this.playerY >> 8) + 20 > this.levelHeight && this.state != 7) {
                if (this.paused == false) {
                    if (this.playerX < (this.levelWidth / 2 + 30) << 8 && this.playerX > (this.levelWidth / 2 - 30) << 8) {
                        this.setState(6);
                        return;
                    }
                    this.setState(6);
                }
                else
                    this.setState(6);
            }
        }
        // State 6 holds the player still and moves to 8 after one second.
        if(state == 6){
            if (elapsedTicks() > 1000) {
                setState(8);
            }
            velocityY = 0;
            velocityX = 0;
            steerAmount = 0;
        }
    }

    /**
     * Restarts the drop at state 0 with the camera a quarter view above the player.
     */
    private void recenterCamera(){
        dirty = true;
        setState(0);
        cameraY = (playerY >> 8) - (viewHeight / 4);
    }

    /**
     * Intro state 100 leaves the camera alone, and pan state 9 scrolls it up 30 per step without
     * clamping. Every other state puts the player at the horizontal centre and a quarter of the
     * way down, clamped to the level.
     */
    private void clampCamera(){

        switch(state){
            case 100:
                break;
            case 9:
            {
                cameraY -= 30;
                break;
            }
            default:
            {
                cameraX = (playerX >> 8) - (viewWidth >> 1);
                cameraY = (playerY >> 8) - (viewHeight / 4);
                cameraX = MainCanvas.clampValue(cameraX, 0, levelWidth - viewWidth);
                cameraY = MainCanvas.clampValue(cameraY, 0, levelHeight - viewHeight);
            }
        }

    }

    private void drawIntro(Graphics g){
        String text = MainCanvas.getString(108);
        MainCanvas.getString(110);
        this.drawTransitionFrame(g, text, levelData);
    }


    /**
     * State 100 draws only the intro frame, and before the level is built only the background is
     * drawn; otherwise layers are drawn back to front.
     */
    public final void draw(Graphics g) {
        if(state == 100) {
            drawIntro(g);
            return;
        }
        g.setColor(palette[palette.length - 1]);
        g.fillRect(0, 0, viewWidth, viewHeight);
        if(!initialized) {
            drawBackground(g);
            return;
        }
        this.drawTerrain(g);
        this.drawCoins(g);
        this.drawHazards(g);
        this.drawBackdrop(g);
        // The player is hidden on the result screen.
        if(state != 101)
            this.drawPlayer(g);
        this.drawEnemies(g);
        g.setColor(0);
        this.drawHud(g);
        if(state == 8) {
            g.setColor(0xffffff);
            g.drawString("Finished", viewWidth >> 1, viewHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
        }
        if (state == 3 || state == 2) {
            this.drawHeight(g);
        }
    }

    /**
     * On the result screen the menu is rebuilt and painted on every draw. Mode 1 passes the stored
     * time and -1, and other modes also pass slot 0 of progress[1].
     */
    private void drawHud(Graphics g) {
        MainCanvas.drawTimer(g, playTime);
        if(state != 101)
        MainCanvas.drawNumber(g, kills);


        if(state == 101){
            switch(mode){
                case 1:
                    MainCanvas.buildResultMenu(levelData, ((int[]) progress[1])[2], -1, true);
                    AnimationPlayer.paint(MainCanvas.resultMenu, g);
                    break;
                default:
                    MainCanvas.buildResultMenu(levelData, ((int[]) progress[1])[2], ((int[]) progress[1])[0], false);
                    AnimationPlayer.paint(MainCanvas.resultMenu, g);
            }
        }
    }

    /**
     * Hit hazards (state 1) are skipped, and each item's age drives its animation.
     */
    private void drawHazards(Graphics g) {
        int i;
        for(i = 0; i < hazards.length; ++i) {
            if(hazards[i][3] == 1)
                continue;
            int spriteId = hazards[i][5];
            int worldX = hazards[i][0] >> 8;
            int worldY = hazards[i][1] >> 8;
            int screenX = worldX - this.cameraX;
            int screenY = worldY - this.cameraY;
            drawSprite(g, spriteId, screenX, screenY, this.getItemAge(hazards[i]));
        }
    }

    /**
     * The default pose changes to the rising pose when velocityY is negative, and states 1, 3, 5,
     * 6, 7 and 8 override both. The animation runs on time spent in the current state.
     */
    private void drawPlayer(Graphics g) {
        if(state == 9)
            return;
        int playerId;
        int xPos = ((playerX >> 8) + globalOffsetX);
        int yPos = ((playerY >> 8) + globalOffsetY);
        xPos+=10;
        yPos+=10;
        playerId = frameTable[0][0][0];
        if(velocityY < 0)
            playerId = frameTable[0][1][0];
        if(state == 3)
            playerId = frameTable[0][2][0];
        else if(state == 1)
            playerId = frameTable[0][7][0];
        else if(state == 6)
            playerId = frameTable[0][6][0];
        else if(state == 8)
            playerId = frameTable[0][6][0];
        else if(state == 5) {
            if (velocityX > 0)
                playerId = frameTable[0][4][0];
            else if (velocityX < 0)
                playerId = frameTable[0][5][0];
            else playerId = frameTable[0][6][0];
        }
        else if(state == 7){
            playerId = frameTable[0][6][0];
        }
        AnimationPlayer sprite = this.findSprite(playerId);
        sprite.seekTo(this.elapsedTicks());
            sprite.paint(g, xPos - cameraX, yPos - cameraY);
    }

    /**
     * Shows the distance from the player to the level bottom, 85% of the way down the screen.
     */
    private void drawHeight(Graphics g) {

        int screenH = MainCanvas.getScreenHeight();
        MainCanvas.drawNumberAt(g, ((levelHeight - (playerY >> 8))), 3, 85 * screenH / 100 - 0);
    }

    /**
     * Tiles sprite 393219 across the view at half the view height, spaced by its origin x. This
     * happens only once the level bottom is within two view heights of the camera.
     */
    private void drawBackdrop(Graphics g) {
        if(state != 9) {
            int yPos = levelHeight;
            yPos -= cameraY;
            AnimationPlayer sprite = findSprite(393219);
            if (yPos <= viewHeight * 2) {
                for (int i = 0; i <= viewWidth + (sprite.getOriginX() >> 1); i += sprite.getOriginX())
                    sprite.paint(g, i, (viewHeight * 50) / 100);
            }
        }
    }

    /**
     * Live and dying enemies are drawn only if their box overlaps the view, and gone ones (state
     * 2) show as a "+".
     */
    private void drawEnemies(Graphics g) {
        int i;
        for(i = 0; i < enemies.length; ++i) {
            if(enemies[i][3] != 2) {
                int spriteId = enemies[i][5];
                int worldX = enemies[i][0] >> 8;
                int worldY = enemies[i][1] >> 8;
                int screenX = worldX - this.cameraX;
                int screenY = worldY - this.cameraY;
                if(MainCanvas.overlaps(0, 0, viewWidth, viewHeight, screenX + enemyBoundsX, screenY + enemyBoundsY, enemyBoundsW, enemyBoundsH))
                    drawSprite(g, spriteId, screenX, screenY, this.getItemAge(enemies[i]));
            }
            if(enemies[i][3] == 2) {
                int worldX = enemies[i][0] >> 8;
                int worldY = enemies[i][1] >> 8;
                int screenX = worldX - this.cameraX;
                int screenY = worldY - this.cameraY;
                g.setColor(0);
                if(MainCanvas.overlaps(0, 0, viewWidth, viewHeight, screenX + enemyBoundsX, screenY + enemyBoundsY, enemyBoundsW, enemyBoundsH))
                    g.drawString("+", screenX, screenY, 0);
            }
        }
    }

    /**
     * The ten bands slide with the camera. Example: view 320 and rowHeight 90 give a lerp target
     * of 320 minus 900, which is -580, as cameraY runs over 0 to levelHeight minus viewHeight.
     * Bands outside the view are skipped.
     */
    private void drawTerrain(Graphics g) {
        terrainY = MainCanvas.lerp(0, viewHeight - 10 * rowHeight, cameraY, 0, levelHeight - viewHeight, false);
        int i;
        for(i = 0; i < 10; ++i) {
            int rowY = i * rowHeight + terrainY;
            if(MainCanvas.overlaps(0, rowY, viewWidth, rowHeight, 0, 0, viewWidth, viewHeight))
                MainCanvas.drawGradientBox(g, palette[i], palette[i + 1], globalOffsetX, (globalOffsetY + rowY), viewWidth, rowHeight, 0, 10);
        }
    }

    private void drawCoins(Graphics g) {
        int i;
        for(i = 0; i < coins.length; ++i) {
            if(coins[i][3] != 2) {
                int spriteId = coins[i][5];
                int worldX = coins[i][0] >> 8;
                int worldY = coins[i][1] >> 8;
                int screenX = worldX - (this.cameraX - globalOffsetX);
                int screenY = worldY - (this.cameraY - globalOffsetY);
                drawSprite(g, spriteId, screenX, screenY, this.getItemAge(coins[i]));
            }
        }
    }

    /**
     * The enemy box is centred on its position. A hit counts a kill, swaps in sprite 327709 and
     * drops score to 0. State 1 becomes 2 when that sprite, seeked to the item's age, reaches its
     * last frame.
     */
    private void collectEnemies() {
        int xPlayer = playerX >> 8;
        int yPlayer = playerY >> 8;
        int boundsW = enemyBoundsW;
        int boundsH = enemyBoundsH;
        int i = 0;
        for(i = 0; i < enemies.length; ++i) {
            if(enemies[i][3] == 0) {
                int xEnemy = enemies[i][0] >> 8;
                int yEnemy = enemies[i][1] >> 8;
                if(MainCanvas.intersects(xPlayer, yPlayer, 20, 20, xEnemy - (enemyBoundsW >> 1), yEnemy - (enemyBoundsH >> 1), boundsW, boundsH)) {
                    kills++;
                    enemies[i][5] = 327709;
                    this.setItemState(enemies[i], 1);
                    resetScore();
                }
            }
            else if(enemies[i][3] == 1) {
                AnimationPlayer sprite = AnimationPlayer.getResourceAndStep(AnimationPlayer.getSharedStore(), 327709, false);
                sprite.seekTo(this.getItemAge(enemies[i]));
                if(MainCanvas.isLastFrame(sprite))
                    enemies[i][3] = 2;
            }
        }
    }

    private static void awardScore(int amount) {
        addScore(amount);
    }

    /**
     * The coin box is 60 by 40, centred on the coin. A hit adds 10000 to velocityY, enters state 3
     * for a second and swaps in sprite 327718. State 1 coins become 2 once sprite 327709, seeked
     * to the coin's age, reaches its last frame.
     */
    private void collectCoins() {
        int xPlayer = playerX >> 8;
        int yPlayer = playerY >> 8;
        int i = 0;
        for(i = 0; i < coins.length; ++i) {
            if(coins[i][3] == 0) {
                int xCoin = coins[i][0] >> 8;
                int yCoin = coins[i][1] >> 8;
                xCoin -= 30;
                yCoin -= 20;
                if(MainCanvas.intersects(xPlayer, yPlayer, 20, 20, xCoin, yCoin, 60, 40)) {
                    coinsCollected++;
                    velocityY += 10000;
                    setState(3);
                    coins[i][5] = 327718;
                    this.setItemState(coins[i], 1);
                }
            }
            else if(coins[i][3] == 1) {
                AnimationPlayer sprite = AnimationPlayer.getResourceAndStep(AnimationPlayer.getSharedStore(), 327709, false);
                sprite.seekTo(this.getItemAge(coins[i]));
                if(MainCanvas.isLastFrame(sprite))
                    coins[i][3] = 2;
            }
        }
    }

    /**
     * Stamps the tick a state began. The loaders then add a random offset, which can put the start
     * in the future.
     */
    private void setItemState(int[] item, int itemState) {
        item[3] = itemState;
        item[4] = tick;
    }

    /**
     * A future start reads as 0. Example: offset 200 at tick 0 keeps the age at 0 until tick 200.
     */
    private int getItemAge(int[] item) {
        int age = tick - item[4];
        if(age < 0) {
            age = 0;
        }
        return age;
    }

    /**
     * Returns a value from 0 to bound inclusive, because bound is raised by one.
     */
    private int randomBelow(int bound) {
        bound++;
        if(bound <= 0) {
            return 0;
        }
        return Math.abs(random.nextInt()) % bound;
    }

    // Draws until a value within [min, max] comes up.
    private int randomRange(int min, int max) {
        int value;
        while((value = this.nextRandom(min, max)) > max || value < min) {
        }
        return value;
    }

    private int nextRandom(int min, int max) {
        // The remainder can be negative, which gives a value below min, so randomRange repeats
        // until the value is in range.
        return min + random.nextInt() % (max - min + 1);
    }

    /**
     * The intro offers only command 53 and the result screen only 50. Pan state 9 adds 14, and
     * every state other than 100 and 101 also gets 9, which update turns into returning 1.
     */
    private void refreshCommands() {
        MainCanvas.clearCommands();
        switch(this.state){
            case 100:
            {
                MainCanvas.addCommand(53, 1);
                return;
            }
            case 101:
            {
                MainCanvas.addCommand(50, 1);
                return;
            }
            case 9:
            {
                MainCanvas.addCommand(14, 1);
                break;
            }

        }
        MainCanvas.addCommand(9, 0);
    }

    /**
     * Drops level data and disposes the shared sprite store. Clearing initialized makes
     * getLoadSteps report 100 and step 1 rebuild the level.
     */
    public final void release(){
        this.initialized = false;
        this.canvasLayout = null;
        this.random = null;
        this.resources = null;
        this.coins = null;
        this.enemies = null;
        this.hazards = null;
        AnimationPlayer.disposeAll(AnimationPlayer.getSharedStore());
    }
}
