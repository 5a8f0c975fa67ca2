import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer {
   private Object[][] childLayouts;
   public Object[] state;
   public int frameIndex;
   private int currentIndex;
   private boolean holdLastFrame;
   private int frameIndex2;
   private int count;
   private boolean dirty;
   private static boolean busy;
   private static Vector bufferPool;
   private static Vector freeBuffers;
   public static int FIXED_SHIFT;
   public static int FIXED_ONE;
   private int speed = FIXED_ONE;
   private int cycleCount;
   public static Hashtable namedCache;
   public static int[] frameOffsetsX;
   public static int[] frameOffsetsY;
   public static int[] scratchPair;
   public static Object[][] frameSetTable;
   public static int[][] offsetTables;
   public static int[][] sizeTables;
   public static int[] itemOffsets;
   public static Object[] sharedObjects;
   public static int[] emptyInts;
   public static Hashtable resourceCache;
   public static int[] valueBuffer;
   public static int pageStride;
   public static int pageTotal;
   public static Vector pendingFrames;
   public static short[] frameFlags;
   public static int[] cellSizes;
   public static byte[] frameBytes;
   public static short[] frameShorts;
   public static int[][] lineTables;
   public static Vector pendingSets;
   public static short[] tileAttributes;
   public static int[] frameDurations;
   public static Object currentSource;
   public static AnimationPlayer current;
   public static AnimationPlayer defaultPlayer;
   public static AnimationPlayer defaultSheet;
   public static AnimationPlayer currentSet;
   public static boolean dynamicSupport;
   public static int horizontalGap;
   public static int globalScale;
   public static AnimationPlayer leftArrow;
   public static AnimationPlayer rightArrow;
   public static int globalOffset;
   public static int globalCounter;
   public static Object[] emptyFrame;
   public static Object[] activeState;
   public static Object[] spareState;
   public static Object[] backupState;

   public AnimationPlayer(Object[][] frameSets) {
      if (frameSets.length == 1) {
         this.setFrames((Object[][])null, frameSets[0], -2);
      } else {
         this.setFrames(frameSets, (Object[])null, -2);
      }

   }

   public AnimationPlayer(Object[] state) {
      this.setFrames((Object[][])null, state, -2);
   }

   public AnimationPlayer(Object[][] frameSets, boolean loop) {
      if (frameSets.length == 1) {
         this.setFrames((Object[][])null, frameSets[0], loop ? -1 : 1);
      } else {
         this.setFrames(frameSets, (Object[])null, loop ? -1 : 1);
      }

   }

   public AnimationPlayer(Object[] state, boolean loop) {
      this.setFrames((Object[][])null, state, loop ? -1 : 1);
   }

   public AnimationPlayer() {
   }

   /**
    * The copy rebuilds from the same frame data with the same loop mode, but its position starts
    * again at frame zero.
    */
   public final AnimationPlayer copy() {
      if (frameIndex2 == -2) {
         return this.childLayouts == null ? new AnimationPlayer(this.state) : new AnimationPlayer(this.childLayouts);
      } else {
         return this.childLayouts == null ? new AnimationPlayer(this.state, frameIndex2 == -1) : new AnimationPlayer(this.childLayouts, frameIndex2 == -1);
      }
   }

   /**
    * Any frames held before are released first, so the tables used by the old data are not left
    * behind when new data is read.
    */
   private void setFrames(Object[][] frameSets, Object[] singleState, int loopMode) {
      if (childLayouts != null) {
         this.release();
      } else if (state != null) {
         releaseAll(state);
      }

      childLayouts = frameSets;
      int length;
      if (frameSets != null) {
         length = frameSets.length;

         // Every frame set is read up front, so later calls to startAt can switch sets without
         // loading.
         while(--length >= 0) {
            readRecord(frameSets[length], 1);
         }
      } else {
         readRecord(singleState, 1);
         state = singleState;
      }

      startAt(0, loopMode, true);
   }

   private int pageCount() {
      return getPageCount(state);
   }

   public final int getFrameCount() {
      int[] metaData = (int[])state[3];
      return metaData[4];
   }

   public final int getElapsedTime() {
      return getPageOffset(state, frameIndex) + (currentIndex >> FIXED_SHIFT);
   }

   public final int[] getFrameData(int type) {
      Object[] frames = getFrame(state, frameIndex);
      return findFrameByKey(frames, type);
   }

   /**
    * Seeking restarts from frame zero and replays the time at normal speed without holding, so the
    * position lands exactly where plain playback would.
    */
   public final void seekTo(int targetTime) {
      int time = targetTime;
      int frameCount = getFrameCount();
      boolean reverse;
      // For looping or multi pass playback the target wraps within one cycle, and for single pass
      // playback it is clamped to the total length.
      if (reverse = this.isReverse()) {
         time %= frameCount;
      } else if (time > frameCount) {
         time = frameCount;
      }

      this.setFrame(0);
      boolean oldHoldLastFrame = this.holdLastFrame;
      int oldSpeed = this.speed;
      this.holdLastFrame = false;
      this.speed = FIXED_ONE;
      this.advance(time);
      this.speed = oldSpeed;
      this.holdLastFrame = oldHoldLastFrame;
      if (reverse) {
         // After a wrap the whole cycles skipped are restored, so timeOffset in renderAt keeps
         // counting across loops.
         cycleCount = targetTime / frameCount;
      }

   }

   public final void advance(int deltaTime) {
      if (deltaTime > 0) {
         // Speed is fixed point with FIXED_ONE as 1.0, so a delta of 3 at speed 512 (half speed)
         // becomes 1536 units, which is 1.5 whole time units.
         deltaTime *= speed;
         // A small positive delta times a tiny positive speed could still yield zero here, so it
         // is raised to one unit to keep the player from stalling.
         if (deltaTime == 0 && speed > 0) {
            deltaTime = 1;
         }
      }

      if (!dirty) {
         int rawFrameDelay = readFrameIndex(state, frameIndex);
         int shiftedFrameDelay = rawFrameDelay << FIXED_SHIFT;
         currentIndex += deltaTime;

         // Several frames can be crossed in one call when the delta exceeds the current frame's
         // delay; each pass removes one frame's delay in fixed point.
         while(currentIndex >> FIXED_SHIFT >= rawFrameDelay) {
            currentIndex -= shiftedFrameDelay;
            // With holdLastFrame set, leftover time is dropped on each frame change, so one call
            // never skips past more than the frames it must cross.
            if (holdLastFrame) {
               currentIndex = 0;
            }

            int frameCount = getPageCount(state);
            ++frameIndex;
            if (frameIndex >= frameCount) {
               // A negative count means endless looping and is never decremented; a positive count
               // is the number of passes left.
               if (count > 0) {
                  --count;
               }

               if (count == 0) {
                  // Once the last pass ends, the player parks on the final frame one unit short of
                  // its end, so getElapsedTime stays within the sequence.
                  frameIndex = frameCount - 1;
                  currentIndex = shiftedFrameDelay - 1;
                  return;
               }

               frameIndex = 0;
               ++cycleCount;
            }

            rawFrameDelay = readFrameIndex(state, frameIndex);
            shiftedFrameDelay = rawFrameDelay << FIXED_SHIFT;
         }
      } else {
         // In the other direction time runs backward, so the index is decreased and frames are
         // stepped toward zero.
         currentIndex -= deltaTime;

         while(currentIndex < 0) {
            --frameIndex;
            if (frameIndex == -1) {
               if (count > 0) {
                  --count;
               }

               if (count == 0) {
                  frameIndex = 0;
                  currentIndex = 0;
                  return;
               }

               frameIndex = getPageCount(state) - 1;
               ++cycleCount;
            }

            // Integer.MAX_VALUE marks an endless frame and is used unshifted
            int frameDelay;
            if ((frameDelay = readFrameIndex(state, frameIndex)) != Integer.MAX_VALUE) {
               frameDelay <<= FIXED_SHIFT;
            }

            currentIndex += frameDelay;
            if (holdLastFrame) {
               // While holding, the position is set to the end of the frame just entered, so
               // leftover time is not carried into it.
               currentIndex = frameDelay - 1;
            }
         }
      }

   }

   private boolean isAnimated() {
      return hasAnimation(state);
   }

   private int getAnimOffsetX() {
      return this.isAnimated() ? sampleAt(state, 1, this.getElapsedTime(), this.isReverse()) : 0;
   }

   private int getAnimOffsetY() {
      return this.isAnimated() ? sampleAt(state, 2, this.getElapsedTime(), this.isReverse()) : 0;
   }

   /**
    * Drawing either goes straight to the target or, when tint, alpha, blend, scale or a
    * transformed single image needs it, through an offscreen buffer that is blitted afterwards.
    */
   public final void renderAt(int dx, int dy) {
      Object[] state = this.state;
      Object[] frame = getFrame(state, frameIndex);
      int[][] lines = (int[][])((int[][])frame[0]);
      int lineCount = lines.length;
      if (lineCount != 0) {
         ClipGraphics cs = MainCanvas.getSaveData();
         int oldColor = cs.getColor();
         int ox = cs.getClipX();
         int oy = cs.getClipWidth();
         int ow = cs.getClipHeight();
         int elapsedMs = this.getElapsedTime();
         boolean animated;
         if (animated = this.isAnimated()) {
            dx += this.getAnimOffsetX();
            dy += this.getAnimOffsetY();
            boolean reverse = this.isReverse();
            int offsetX = sampleAt(state, 5, elapsedMs, reverse);
            // 0xFF808080 is replaced by the animated color
            if (oldColor == -8355712) {
               oldColor = sampleAt(state, 0, elapsedMs, reverse);
            }

            int currentWidth = sampleAt(state, 3, elapsedMs, reverse);
            int currentHeight = sampleAt(state, 4, elapsedMs, reverse);
            ox += offsetX;
            // The width and height factors are fixed point with 1024 as 1.0, so 512 halves the
            // current clip scale.
            oy = currentWidth * oy >> 10;
            ow = currentHeight * ow >> 10;
         }

         // fully transparent: nothing to draw
         if ((oldColor & -16777216) == 0) {
            return;
         }

         if (animated) {
            cs.save();
            cs.setColor(oldColor);
            cs.setClipX(ox);
            cs.scale(oy, ow);
         }

         int drawX = ((int[])((int[])state[3]))[0];
         int drawY = ((int[])((int[])state[3]))[1];
         boolean needsOffscreen = false;
         boolean needsTransform = false;
         int transform = 0;
         Object[] image = null;
         // A lone image line is drawn from its source image with flips, instead of rendering into
         // a buffer.
         if (lineCount == 1) {
            int[] imageInfo;
            if ((imageInfo = lines[0])[0] == 1) {
               needsOffscreen = true;
               needsTransform = true;
               drawX = -imageInfo[1];
               drawY = -imageInfo[2];
               image = getImage(imageInfo[3]);
               int trans;
               if (((trans = imageInfo[4]) & 1) != 0) {
                  transform = 1;
               }

               if ((trans & 2) != 0) {
                  transform |= 2;
               }
            }
         }

         if (!needsOffscreen) {
            if (oldColor != -8355712 || cs.getAlpha() > 1 || cs.getBlend() > 1 || cs.getMode() != 0) {
               needsOffscreen = true;
            } else if (cs.getClipWidth() != 1024 || cs.getClipHeight() != 1024 || cs.getClipX() != 0) {
               for(int n = 0; n < lineCount; ++n) {
                  switch (lines[n][0]) {
                     case 1:
                     case 5:
                     case 7:
                     case 9:
                        needsOffscreen = true;
                        // Setting n to lineCount ends the scan once one match is found.
                        n = lineCount;
                     default:
                  }
               }
            }
         }

         // The time passed on adds whole cycles, so drawing depends on total time played and not
         // only on the position in the current cycle.
         int timeOffset = elapsedMs + cycleCount * ((int[])((int[])state[3]))[4];
         if (!needsOffscreen) {
            drawSegment(state, dx, dy, timeOffset);
            if (animated) {
               cs.restore();
            }

         } else {
            boolean hasDynamicSupport = useBuffers() && ((boolean[])((boolean[])state[5]))[2];
            boolean needsUpdate = false;
            if (!needsTransform) {
               int frameWidth = ((int[])((int[])state[3]))[2];
               int frameHeight = ((int[])((int[])state[3]))[3];
               if (hasDynamicSupport) {
                  image = frameCache(frame);
                  if (!hasFrameTable(frame)) {
                     needsUpdate = cs.drawCached(image);
                  }
               } else {
                  image = obtainBuffer(frameWidth, frameHeight);
               }

               if (!needsUpdate) {
                  cs.save();
                  int oldFlags = cs.getTransformFlags();
                  cs.resetTransform();
                  cs.setTransformFlags(oldFlags);
                  cs.prepareTarget(image, frameWidth, frameHeight);
                  cs.setOrigin(0, 0);
                  cs.clearTarget(image);
                  drawSegment(state, drawX, drawY, timeOffset);
                  cs.restore();
               }
            }

            int oldOffX = cs.getOriginX();
            int oldOffY = cs.getOriginY();
            cs.setOrigin(dx, dy);
            cs.drawImage(image, -drawX, -drawY, transform, 20);
            cs.setOrigin(oldOffX, oldOffY);
            // Buffers from the pool go back to the free list after each draw, so the next frame
            // can reuse them.
            if (!hasDynamicSupport && !needsTransform) {
               bufferPool.removeElement(image);
               freeBuffers.addElement(image);
            }

            if (animated) {
               cs.restore();
            }

         }
      }
   }

   /**
    * The first free buffer at least as large as the request is reused; its visible region is then
    * cut down to the size asked for.
    */
   private static Object[] obtainBuffer(int width, int height) {
      if (bufferPool == null) {
         bufferPool = new Vector();
         freeBuffers = new Vector();
      }

      boolean reused = false;
      Object[] buffer = null;

      int i;
      for(i = freeBuffers.size(); --i >= 0; buffer = null) {
         MainCanvas.prepareImage(buffer = (Object[])((Object[])freeBuffers.elementAt(i)));
         if (width <= MainCanvas.getImageWidth(buffer) && height <= MainCanvas.getImageHeight(buffer)) {
            freeBuffers.removeElementAt(i);
            reused = true;
            break;
         }
      }

      if (!reused) {
         // new buffers get 20% headroom so they can be reused for slightly larger frames
         i = width * 12 / 10;
         int bufferHeight = height * 12 / 10;
         buffer = new Object[5];
         MainCanvas.createImage(buffer, i, bufferHeight);
      }

      if (width != MainCanvas.getImageWidth(buffer) || height != MainCanvas.getImageHeight(buffer)) {
         MainCanvas.setImageRegion(buffer, 0, 0, width, height);
      }

      bufferPool.addElement(buffer);
      return buffer;
   }

   public final void paint(Graphics g, int dx, int dy) {
      MainCanvas.getSaveData().setGraphics(g);
      this.renderAt(dx, dy);
   }

   /**
    * Restarting picks the frame set when several exist, then stores the loop mode (-2 to follow
    * the set's own flag, -1 to loop forever, a positive pass count otherwise) and resets the
    * position.
    */
   public final void startAt(int loop, int animation, boolean restoreTransform) {
      if (childLayouts != null) {
         state = childLayouts[loop];
      }

      frameIndex2 = animation;
      holdLastFrame = restoreTransform;
      if (!dirty) {
         this.setFrame(0);
      } else {
         this.setFrame(this.pageCount() - 1);
      }

   }

   /**
    * The active set is found by identity and the loop has no bound, so state must be one of
    * childLayouts.
    */
   public final int getCurrentFrameIndex() {
      if (childLayouts == null) {
         return 0;
      } else {
         int i = 0;

         while(state != childLayouts[i]) {
            ++i;
         }

         return i;
      }
   }

   public final int getFrameSetCount() {
      if (childLayouts == null) {
         return this.state != null ? 1 : 0;
      } else {
         return childLayouts.length;
      }
   }

   /**
    * Count comes from the set's own flag only in mode -2; otherwise it takes the loop mode passed
    * in.
    */
   public final void setFrame(int index) {
      frameIndex = index;
      cycleCount = 0;
      if (frameIndex2 == -2) {
         if (((boolean[])((boolean[])state[5]))[0]) {
            count = -1;
         } else {
            count = 1;
         }
      } else {
         count = frameIndex2;
      }

      if (!dirty) {
         currentIndex = 0;
      } else {
         // When dirty the player starts at the last unit of the frame and runs backward from
         // there.
         currentIndex = (readFrameIndex(state, index) << FIXED_SHIFT) - 1;
      }

   }

   public final boolean isFinished() {
      return count == 0;
   }

   public final int getWidth2() {
      return ((int[])((int[])state[3]))[5];
   }

   public final int getHeight2() {
      return ((int[])((int[])state[3]))[6];
   }

   public final int getAnchorX() {
      return ((int[])((int[])state[3]))[7];
   }

   public final int getAnchorY() {
      return ((int[])((int[])state[3]))[8];
   }

   public final void release() {
      int i;
      if (childLayouts != null) {
         for(i = childLayouts.length; --i >= 0; releaseAll(childLayouts[i])) {
         }

         clearFrameTables();
         childLayouts = null;
      } else if (state != null) {
         releaseAll(state);
         clearFrameTables();
      }

      state = null;
   }

   private boolean isReverse() {
      // Endless (-1) or more than one pass left counts as reverse, and reverse wraps time in
      // seekTo instead of clamping it.
      return count == -1 ? true : count > 1;
   }

   private static boolean useBuffers() {
      return busy;
   }

   /**
    * The elapsed time and the active set are kept while the loop mode changes, so playback
    * continues from the same moment.
    */
   public final void resetToFrame(int animation) {
      int currentTime = this.getElapsedTime();
      int currentSetIndex = this.getCurrentFrameIndex();
      this.startAt(currentSetIndex, animation, this.holdLastFrame);
      this.seekTo(currentTime);
   }

   public static void init(Object[] state, int index, Object[] resId) {
      state[15] = new int[16];
      state[16] = new long[1];
      state[17] = new boolean[5];
      ((int[])((int[])state[15]))[0] = -1;
      ((int[])((int[])state[15]))[1] = -1;

      try {
         load(state, index, resId);
      } catch (IOException ignored) {
      }

   }

   /**
    * A running step sequence or a pending page switch takes over this tick, and in that case
    * normal page timing is skipped.
    */
   public static final void update(Object[] state, int timeDelta) {
      int timeMs;
      if (((int[])((int[])state[15]))[13] != 0) {
         GameMidlet.sync();
         if (((int[])((int[])state[15]))[13] == 3) {
            updatePlayback(state);
            return;
         }
      } else if (((int[])((int[])state[15]))[1] != -1) {
         GameMidlet.sync();
         playSequence(state);
         return;
      }

      timeMs = MainCanvas.tickPage((Object[])((Object[])state[6]), ((int[])((int[])state[15]))[0], timeDelta);
      jumpTo(state, timeMs);
      if ((Object[])((Object[])state[18]) != null) {
         int[] playbackState = updateAnimation((Object[])((Object[])state[18]), timeDelta);
         ((byte[])((byte[])state[4]))[((int[])((int[])state[15]))[0]] = (byte)((int[])((Object[])((Object[])state[18]))[17])[50];
         if (playbackState != null) {
            if (playbackState[0] == 1) {
               jumpTo(state, playbackState[1]);
               return;
            }

            if (playbackState[0] == 0) {
               boolean handled = false;
               // pairs of (key, target page)
               short[] transitions;
               if ((transitions = ((short[][])((short[][])state[7]))[((int[])((int[])state[15]))[0]]) != null) {
                  int n = 0;

                  // Every matching key jumps, so with duplicate keys the last match decides the
                  // page.
                  while(n < transitions.length) {
                     short key = transitions[n++];
                     short target = transitions[n++];
                     if (key == playbackState[1]) {
                        jumpTo(state, target);
                        handled = true;
                     }
                  }
               }

               // Keys with no listed transition fall back to the back navigation handling.
               if (!handled) {
                  goBackIfNeeded(state, playbackState[1]);
               }
            }
         }
      }

   }

   public static final void paintState(Object[] state, Graphics g) {
      if (isInTransition(state)) {
         MainCanvas.paintTransition((Object[])((Object[])state[6]), g, getProgressPercent(state));
      } else {
         MainCanvas.paintPage((Object[])((Object[])state[6]), ((int[])((int[])state[15]))[0], g);
         if ((Object[])((Object[])state[18]) != null) {
            MainCanvas.paintOverlay((Object[])((Object[])state[6]), ((int[])((int[])state[15]))[0], g, (Object[])((Object[])state[18]));
         }
      }

   }

   public static boolean isBusy(Object[] state) {
      return ((int[])((int[])state[15]))[13] != 0 && ((int[])((int[])state[15]))[13] != 5;
   }

   public static final void drawAt(Object[] state, int dx, int dy) {
      if (isBusy(state)) {
         return;
      }

      if ((Object[])((Object[])state[18]) != null) {
         handleInput((Object[])((Object[])state[18]), dx, dy);
      }

      if ((Object[])((Object[])state[6]) != null) {
         MainCanvas.handlePagePointer((Object[])((Object[])state[6]), ((int[])((int[])state[15]))[0], dx, dy);
      }

   }

   public static void activate(Object[] state) {
      ((boolean[])((boolean[])state[17]))[4] = true;
      if (((int[])((int[])state[15]))[1] == -1) {
         ((int[])((int[])state[15]))[1] = ((int[])((int[])state[15]))[0];
      }

      if (((int[])((int[])state[15]))[13] != 0) {
         ((int[])((int[])state[15]))[13] = 1;
         playSequence(state);
      }
   }

   public static final void start(Object[] state) {
      activate(state);
   }

   public static boolean isInTransition(Object[] state) {
      return ((int[])((int[])state[15]))[13] >= 2 && ((int[])((int[])state[15]))[13] <= 4;
   }

   public static final void stop(Object[] state) {
      if (!isInTransition(state)) {
         if ((Object[])((Object[])state[18]) != null) {
            clearFlag((Object[])((Object[])state[18]));
         }

         MainCanvas.stopScreen((Object[])((Object[])state[6]));
      }

   }

   public static final void dispose(Object[] state) {
      MainCanvas.disposeScreen((Object[])((Object[])state[6]));
   }

   /**
    * The stream layout is read in order: event count, a skipped byte, events, group count, page
    * counts, the group byte and id short of each entry, and then the start page.
    */
   public static void load(Object[] state, int index, Object[] resId) throws IOException {
      state[6] = resId;
      state[2] = MainCanvas.loadResource(index);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[])((byte[])state[2])));
      int eventCount = ((DataInputStream)in).read();
      ((DataInputStream)in).read();
      state[8] = new short[eventCount];

      for(int n = 0; n < eventCount; ++n) {
         ((short[])((short[])state[8]))[n] = ((DataInputStream)in).readShort();
      }

      state[12] = new boolean[((DataInputStream)in).read()];
      ((int[])((int[])state[15]))[2] = ((DataInputStream)in).read();
      ((int[])((int[])state[15]))[3] = ((int[])((int[])state[15]))[2];
      ((int[])((int[])state[15]))[4] = ((DataInputStream)in).read();
      ((int[])((int[])state[15]))[5] = ((int[])((int[])state[15]))[3] + ((int[])((int[])state[15]))[4];
      int extendedCount = ((DataInputStream)in).read();
      int frameSetCount = ((int[])((int[])state[15]))[2] + ((int[])((int[])state[15]))[4];
      int paintCount = frameSetCount + extendedCount;
      state[3] = new byte[paintCount];

      int n;
      for(n = 0; n < paintCount; ++n) {
         ((byte[])((byte[])state[3]))[n] = ((DataInputStream)in).readByte();
      }

      state[9] = new short[paintCount];

      for(n = 0; n < paintCount; ++n) {
         ((short[])((short[])state[9]))[n] = ((DataInputStream)in).readShort();
      }

      ((int[])((int[])state[15]))[1] = ((DataInputStream)in).read();
      state[5] = new Object[((int[])((int[])state[15]))[2]][];
      state[7] = new short[((int[])((int[])state[15]))[2]][];
      state[0] = new int[((int[])((int[])state[15]))[4]][];
      state[1] = new int[extendedCount][];
      state[4] = new byte[((int[])((int[])state[15]))[2]];
      int lastPaintIndex = ((int[])((int[])state[15]))[2];

      // Component and offset entries are stored after the first block of pages, so indices here
      // continue from that block's count.
      for(n = 0; n < ((int[])((int[])state[15]))[4]; ++n) {
         readComponent(state, lastPaintIndex);
         ++lastPaintIndex;
      }

      for(n = 0; n < extendedCount; ++n) {
         loadOffsetPair(state, lastPaintIndex);
         ++lastPaintIndex;
      }

      ((int[])((int[])state[15]))[6] = extendedCount;
      state[10] = new short[((int[])((int[])state[15]))[2] + extendedCount + ((int[])((int[])state[15]))[4]];
      ((int[])((int[])state[15]))[7] = 0;
      ((boolean[])((boolean[])state[17]))[1] = false;
   }

   public static void computeBounds(Object[] state) {
      int entryIndex;
      ((int[])((int[])state[15]))[10] = 0;
      byte st1 = ((byte[])((byte[])state[3]))[((int[])((int[])state[15]))[1]];
      byte st0 = -1;
      if (!((boolean[])((boolean[])state[17]))[4] && ((int[])((int[])state[15]))[0] != -1) {
         st0 = ((byte[])((byte[])state[3]))[((int[])((int[])state[15]))[0]];
      }

      // A different group from the previous page's group marks its pages for loading; when the two
      // groups share loading, the group load count is left at zero.
      if (st1 != -1 && st1 != st0) {
         if (!MainCanvas.sharesGroup(st1, st0)) {
            entryIndex = MainCanvas.groupLoadCount(st1);
            ((int[])((int[])state[15]))[10] = entryIndex;
         }

         Vector befores = new Vector();

         for(entryIndex = 0; entryIndex < ((byte[])((byte[])state[3])).length; ++entryIndex) {
            if (((byte[])((byte[])state[3]))[entryIndex] == st1 && isBeforeRange(state, entryIndex) && (((Object[][])((Object[][])state[5]))[entryIndex] == null || ((boolean[])((boolean[])state[17]))[4]) && MainCanvas.isPageAvailable(entryIndex)) {
               befores.addElement(new Short((short)entryIndex));
            }
         }

         int size = befores.size();
         state[11] = new short[size];

         for(entryIndex = 0; entryIndex < size; ++entryIndex) {
            ((short[])((short[])state[11]))[entryIndex] = ((Short)befores.elementAt(entryIndex)).shortValue();
         }
      } else {
         entryIndex = ((int[])((int[])state[15]))[1];
         if (isBeforeRange(state, entryIndex) && ((Object[][])((Object[][])state[5]))[entryIndex] == null) {
            state[11] = new short[]{(short)entryIndex};
         } else {
            state[11] = new short[0];
         }
      }

      entryIndex = MainCanvas.countPending((Object[])((Object[])state[6]), ((int[])((int[])state[15]))[1]);
      ((int[])((int[])state[15]))[11] = entryIndex;
      // The pending total adds the group loads, the screen's pending count and the marked pages; a
      // positive total makes step enter state 3.
      entryIndex = ((int[])((int[])state[15]))[10] + ((int[])((int[])state[15]))[11] + ((short[])((short[])state[11])).length;
      ((int[])((int[])state[15]))[8] = entryIndex;
      entryIndex = MainCanvas.getLoadCounter();
      ((int[])((int[])state[15]))[12] = entryIndex;
   }

   public static void refresh(Object[] state) {
      if (((boolean[])((boolean[])state[17]))[4]) {
         ((boolean[])((boolean[])state[17]))[4] = false;

         int m;
         for(m = ((int[])((int[])state[15]))[2]; --m >= 0; clearPage(state, m)) {
         }

         namedCache = null;
         state[18] = null;
      }

      // When the old page's group differs and shares nothing with the new one, every other loaded
      // group is unloaded together with its cached pages.
      byte st1 = ((byte[])((byte[])state[3]))[((int[])((int[])state[15]))[1]];
      byte st0 = ((int[])((int[])state[15]))[0] != -1 ? ((byte[])((byte[])state[3]))[((int[])((int[])state[15]))[0]] : -1;
      if (st0 != -1) {
         if (st0 != st1 && !MainCanvas.sharesGroup(st0, st1)) {
            int m = ((boolean[])((boolean[])state[12])).length;
            while (--m >= 0) {
               if (((boolean[])((boolean[])state[12]))[m] && m != st1) {
                  MainCanvas.unloadGroup((Object[])((Object[])state[6]), m);

                  int n = ((byte[])((byte[])state[3])).length;
                  while (--n >= 0) {
                     if (((byte[])((byte[])state[3]))[n] == m && isBeforeRange(state, n)) {
                        clearPage(state, n);
                     }
                  }

                  ((boolean[])((boolean[])state[12]))[m] = false;
               }
            }
         }
      } else if (isBeforeRange(state, ((int[])((int[])state[15]))[0])) {
         clearPage(state, ((int[])((int[])state[15]))[0]);
      }

      MainCanvas.enterPage((Object[])((Object[])state[6]), ((int[])((int[])state[15]))[0]);
      releaseResources(state);
   }

   public static boolean isStateActive(Object[] state, int operation) {
      if ( operation == 3) {
         return hasPending(state);
      } else {
         return false;
      }
   }

   public static boolean hasPending(Object[] state) {
      return ((int[])((int[])state[15]))[8] > 0;
   }

   /**
    * The state value advances past stages that have no work until isStateActive reports work;
    * stage 5 returns to idle.
    */
   public static void step(Object[] state) {
      int nextState = ((int[])((int[])state[15]))[13];

      do {
         switch(nextState) {
            case 1:
               if (((int[])((int[])state[15]))[0] != -1) {
                  refresh(state);
               }
               break;
            case 4:
               finishPage(state);
               break;
            case 5:
               ((int[])((int[])state[15]))[13] = 0;
               return;
         }

         ++nextState;
      } while (!isStateActive(state, nextState));

      switch(nextState) {
         // Loading state 3 resets its progress counter and flag before loading starts.
         case 3:
            MainCanvas.setLoading(true);
            ((int[])((int[])state[15]))[9] = 0;
            ((boolean[])((boolean[])state[17]))[2] = false;
            MainCanvas.beginLoading();
            break;
         default:
            break;
      }

      ((int[])((int[])state[15]))[13] = nextState;
   }

   static {
      initRenderTables();
      initFrameTables();
      initDefaultStore();
      initEmptyTables();
      initStatics();
      resetExtraIndices();
      // The buffer flag and fixed point constants are set last, after the table setup runs;
      // FIXED_ONE is 1024.
      busy = true;
      FIXED_SHIFT = 10;
      FIXED_ONE = 1 << FIXED_SHIFT;
   }
}
