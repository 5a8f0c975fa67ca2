/*
 * Plays keyframed animations stored as Object[] arrays. As static members of the same class, it
 * also runs a page-driven menu system and its layout engine. Players step through timed segments
 * in fixed-point time and draw layers of commands. Decoded frame images and nested layouts sit in
 * static slot tables with use counts and a decode queue. Scene functions read a page resource into
 * an Object[] scene, follow links and conditional pages, keep a history stack, and load pages in
 * timed steps with progress. Layout functions measure, wrap, scroll, paint and handle keys for
 * Object[] menus, which loadPageMenu builds and update and handleInput drive each frame.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Font;

/**
 * A player holds either one animation in state or several in sets. When there are several, restart
 * copies one of them into state, and frameIndex and frameTime locate playback inside it.
 */
public final class AnimationPlayer {
   /**
    * Alternative animations for one player. When non-null, state is one of its elements: restart
    * selects it, and getFrameSetIndex finds it again by identity.
    */
   private Object[][] sets;
   /**
    * The active animation. Slots read by this class: [0] durations, [1] start times, [2]
    * shared-segment refs (only with more than one segment), [3] int header (0-1 draw offset, 2-3
    * size, 4 total duration, 5-8 origin and size), [4] six tracks or null, [5] flags (0 loop in
    * mode -2, 1 layers get absolute time, 2 per-segment buffers allowed), [6] one layer per
    * segment.
    */
   public Object[] state;
   public int frameIndex;
   /**
    * Time spent in the current segment, scaled by FIXED_SHIFT. With the shift of 10, 5120 means 5
    * time units.
    */
   private int frameTime;
   /**
    * When true, crossing a segment boundary drops the leftover time (forward) or jumps to the
    * segment's last unit (backward). As a result, one advance moves at most one segment.
    */
   private boolean holdLastFrame;
   /**
    * -2 takes the loop flag from state[5][0], -1 loops endlessly, and a positive value is the
    * number of passes. setFrame turns it into passesLeft.
    */
   private int loopMode;
   /**
    * Passes still to play: -1 means endless and 0 means finished. advance decrements it each time
    * the segment index wraps.
    */
   private int passesLeft;
   /**
    * Direction of playback. advance, restart and setFrame all branch on it.
    */
   private boolean backward;
   /**
    * Gates the per-segment buffer path in renderAt. The static block sets it to true.
    */
   private static boolean buffersEnabled;
   /**
    * Pool of offscreen buffers. obtainBuffer moves a buffer into usedBuffers, and renderAt moves
    * it to freeBuffers after drawing, so a buffer is reused across frames instead of reallocated.
    */
   private static Vector usedBuffers;
   private static Vector freeBuffers;
   /**
    * Fixed-point shift for frameTime and speed. The static block sets it to 10, so FIXED_ONE is
    * 1024.
    */
   public static int FIXED_SHIFT;
   public static int FIXED_ONE;
   /**
    * Playback rate as a fixed-point multiplier of ticks; FIXED_ONE plays at normal rate. Instances
    * read FIXED_ONE at construction, after the static block has set it.
    */
   private int speed = FIXED_ONE;
   /**
    * Completed loops. renderAt adds this many whole durations to the time given to layers, so
    * nested content keeps counting across loops.
    */
   private int cycleCount;
   /**
    * Decoded frames keyed by a string of flip flags, scalings and id. cacheFrame fills it, and
    * refresh sets it to null on a full reload.
    */
   public static Hashtable namedCache;
   public static int[] frameOffsetsX;
   public static int[] frameOffsetsY;
   public static int[] scratchPair;
   public static Object[][] frameSetTable;
   public static int[][] offsetTables;
   public static int[][] sizeTables;
   /**
    * Pending decode work, five ints per entry. processQueued reads it starting at queueNext*5.
    */
   public static int[] decodeQueue;
   public static Object[] sharedObjects;
   public static int[] emptyInts;
   public static Hashtable resourceCache;
   public static int[] valueBuffer;
   /**
    * Number of entries written into decodeQueue. queueNext is the first entry not yet decoded.
    */
   public static int queueLength;
   public static int queueNext;
   /**
    * Decoded frames by slot. frameUseCounts, frameImageIds, frameFormats and frameScaleKeys are
    * parallel arrays indexed by the same slot and grown together by acquireFrame. An image id of
    * -1 marks a free slot.
    */
   public static Vector frameTable;
   public static short[] frameUseCounts;
   public static int[] frameImageIds;
   public static byte[] frameFormats;
   public static short[] frameScaleKeys;
   /**
    * One ARGB palette per index. loadPalettes fills them, and the format byte of a paletted image
    * selects one.
    */
   public static int[][] palettes;
   public static Vector pendingSets;
   /**
    * Use counts and resource ids for nested layouts, parallel to layoutTable. When a slot's count
    * drops to zero, its player is released and its table entry cleared.
    */
   public static short[] layoutUseCounts;
   public static int[] layoutIds;
   /**
    * Marker object that addLayout puts in a slot while the layout loads, so the slot counts as
    * taken.
    */
   public static Object loadingPlaceholder;
   /**
    * Source players that setupFrame copies into upArrow and downArrow. setScrollArrows also
    * derives upArrowSpace and downArrowSpace from them.
    */
   public static AnimationPlayer downArrowTemplate;
   public static AnimationPlayer upArrowTemplate;
   public static boolean dynamicSupport;
   /**
    * Vertical room reserved above and below the items when layoutItems takes the reduced height.
    */
   public static int upArrowSpace;
   public static int downArrowSpace;
   /**
    * Tab arrows drawn and animated by tabbed layouts (type 3). updateLayout skips them while
    * leftArrow is null.
    */
   public static AnimationPlayer leftArrow;
   public static AnimationPlayer rightArrow;
   /**
    * Extra clip width on the left (globalOffset) and right (globalCounter) of a tabbed layout's
    * content. drawSelectedTab uses them to place the tab arrows outside the content.
    */
   public static int globalOffset;
   public static int globalCounter;
   /**
    * Default font descriptors that setupFrame passes to setFonts.
    */
   public static Object[] defaultTitleStyle;
   /**
    * Font descriptor whose character widths wrapText reads. measureCells sets it right before each
    * wrapText call, and wrapText clears it.
    */
   public static Object[] activeState;
   public static Object[] spareState;
   public static Object[] backupState;

   /**
    * A single animation plays as is; two or more become switchable sets. Loop mode -2 lets each
    * animation's own loop flag decide.
    */
   public AnimationPlayer(Object[][] frameSets) {
      if (frameSets.length == 1) {
         this.setFrames(null, frameSets[0], -2);
      } else {
         this.setFrames(frameSets, null, -2);
      }

   }

   public AnimationPlayer(Object[] animation) {
      this.setFrames(null, animation, -2);
   }

   /**
    * loop true plays endlessly (-1). loop false plays one pass (1) and then holds the last frame.
    */
   public AnimationPlayer(Object[][] frameSets, boolean loop) {
      if (frameSets.length == 1) {
         this.setFrames(null, frameSets[0], loop ? -1 : 1);
      } else {
         this.setFrames(frameSets, null, loop ? -1 : 1);
      }

   }

   public AnimationPlayer(Object[] animation, boolean loop) {
      this.setFrames(null, animation, loop ? -1 : 1);
   }

   /**
    * Leaves sets and state null. getFrameSetCount then reports 0, and release only sets state to
    * null again.
    */
   public AnimationPlayer() {
   }

   /**
    * Builds a new player over the same animation arrays, which the constructor counts as one more
    * user. A counted loop mode such as 3 cannot pass through the boolean constructor, so restart
    * reapplies the original mode. The copy always starts at set 0, frame 0, with holdLastFrame
    * true.
    */
   public final AnimationPlayer copy() {
      if (loopMode == -2) {
         return this.sets == null ? new AnimationPlayer(this.state) : new AnimationPlayer(this.sets);
      } else {
         AnimationPlayer copy = this.sets == null ? new AnimationPlayer(this.state, loopMode == -1) : new AnimationPlayer(this.sets, loopMode == -1);
         copy.restart(0, loopMode, true);
         return copy;
      }
   }

   /**
    * Releases whatever the player held before taking use counts on the new content, then rewinds
    * with restart. For a single animation, state is assigned here; for sets, restart assigns state
    * from sets[0].
    */
   private void setFrames(Object[][] frameSets, Object[] animation, int loopMode) {
      if (sets != null) {
         // release() also frees every frame slot whose use count has reached zero. The
         // single-animation branch only drops buffers and counts.
         this.release();
      } else if (state != null) {
         releaseAllBuffers(state);
      }

      sets = frameSets;
      int length;
      if (frameSets != null) {
         length = frameSets.length;

         // Every frame set takes a use count on its frames and layouts up front, so they stay
         // loaded while restart switches between sets.
         while(--length >= 0) {
            adjustUseCounts(frameSets[length], 1);
         }
      } else {
         adjustUseCounts(animation, 1);
         state = animation;
      }

      restart(0, loopMode, true);
   }

   private int segmentCount() {
      return segmentCount(state);
   }

   /**
    * Total length from header slot 4. loadAnimation leaves it at Integer.MAX_VALUE when any
    * segment is endless.
    */
   public final int getDuration() {
      int[] metaData = (int[])state[3];
      return metaData[4];
   }

   /**
    * Start of the current segment plus the integer part of frameTime. Example with shift 10:
    * segment start 200 and frameTime 51200 give 250.
    */
   public final int getElapsedTime() {
      return segmentStart(state, frameIndex) + (frameTime >> FIXED_SHIFT);
   }

   /**
    * Looks up a region by id in the current segment's layer. findRegion returns null when no
    * region has that id.
    */
   public final int[] getRegion(int regionId) {
      Object[] frame = getSegment(state, frameIndex);
      return findRegion(frame, regionId);
   }

   /**
    * Replays from frame 0 instead of searching segments. Time is wrapped for repeating playback
    * and clamped otherwise; advance then walks forward with hold off and normal speed, so it
    * crosses as many segments as needed. Example: with duration 1000, repeating, a target of 2500
    * advances 500 and sets cycleCount to 2. Non-repeating seeks can consume passes: seeking a
    * one-pass player to its full duration leaves it finished.
    */
   public final void seekTo(int targetTime) {
      int time = targetTime;
      int duration = getDuration();
      boolean repeating;
      if (repeating = this.isRepeating()) {
         time %= duration;
      } else if (time > duration) {
         time = duration;
      }

      // setFrame(0) also restores passesLeft and zeroes cycleCount before the walk.
      this.setFrame(0);
      boolean oldHoldLastFrame = this.holdLastFrame;
      int oldSpeed = this.speed;
      this.holdLastFrame = false;
      this.speed = FIXED_ONE;
      this.advance(time);
      this.speed = oldSpeed;
      this.holdLastFrame = oldHoldLastFrame;
      if (repeating) {
         cycleCount = targetTime / duration;
      }

   }

   /**
    * Moves playback by ticks. Positive ticks are scaled by speed into fixed-point units; zero or
    * negative values are used unscaled. Forward mode consumes whole segments while the accumulated
    * time covers them, and backward mode mirrors this. Example with shift 10, durations 100 and
    * 100, endless looping: from 0, advance(250) gives 256000. That drops two segments, wraps to
    * index 0 with cycleCount 1, and leaves frameTime 51200.
    */
   public final void advance(int ticks) {
      if (ticks > 0) {
         ticks *= speed;
         if (ticks == 0 && speed > 0) {
            ticks = 1;
         }
      }

      if (!backward) {
         int rawFrameDelay = segmentDuration(state, frameIndex);
         int shiftedFrameDelay = rawFrameDelay << FIXED_SHIFT;
         frameTime += ticks;

         // An endless segment holds Integer.MAX_VALUE, which frameTime >> FIXED_SHIFT cannot
         // reach, so playback stays on it.
         while(frameTime >> FIXED_SHIFT >= rawFrameDelay) {
            frameTime -= shiftedFrameDelay;
            if (holdLastFrame) {
               frameTime = 0;
            }

            int frameCount = segmentCount(state);
            ++frameIndex;
            // Passing the last segment ends one pass. Once passes run out, playback stops on the
            // last unit of the last segment, so getElapsedTime reports the duration minus one (299
            // for durations 100 and 200) and isFinished becomes true.
            if (frameIndex >= frameCount) {
               if (passesLeft > 0) {
                  --passesLeft;
               }

               if (passesLeft == 0) {
                  frameIndex = frameCount - 1;
                  frameTime = shiftedFrameDelay - 1;
                  return;
               }

               frameIndex = 0;
               ++cycleCount;
            }

            rawFrameDelay = segmentDuration(state, frameIndex);
            shiftedFrameDelay = rawFrameDelay << FIXED_SHIFT;
         }
      } else {
         frameTime -= ticks;

         // Stepping backward past frame 0 counts as a pass in the same way. When passes run out,
         // playback rests at time 0 of frame 0.
         while(frameTime < 0) {
            --frameIndex;
            if (frameIndex == -1) {
               if (passesLeft > 0) {
                  --passesLeft;
               }

               if (passesLeft == 0) {
                  frameIndex = 0;
                  frameTime = 0;
                  return;
               }

               frameIndex = segmentCount(state) - 1;
               ++cycleCount;
            }

            // Integer.MAX_VALUE marks an endless frame and is used unshifted
            int frameDelay;
            if ((frameDelay = segmentDuration(state, frameIndex)) != Integer.MAX_VALUE) {
               frameDelay <<= FIXED_SHIFT;
            }

            frameTime += frameDelay;
            if (holdLastFrame) {
               frameTime = frameDelay - 1;
            }
         }
      }

   }

   /**
    * True when any of the six tracks has keys. renderAt samples tracks and saves graphics state
    * only in that case.
    */
   private boolean isAnimated() {
      return hasAnimatedTracks(state);
   }

   /**
    * Track 1 holds the x offset and track 2 the y offset. Both are sampled at the elapsed time and
    * wrapped when playback repeats.
    */
   private int getAnimOffsetX() {
      return this.isAnimated() ? sampleTrack(state, 1, this.getElapsedTime(), this.isRepeating()) : 0;
   }

   private int getAnimOffsetY() {
      return this.isAnimated() ? sampleTrack(state, 2, this.getElapsedTime(), this.isRepeating()) : 0;
   }

   /**
    * Draws the current segment at x,y through the shared ClipGraphics, with track values adjusting
    * position, tint, rotation and scale. When no effect needs it, the frame goes straight through
    * drawAt. Otherwise it is drawn once into an offscreen image (a per-segment buffer or a pooled
    * one), and that image is drawn with the effect applied. A segment with no commands draws
    * nothing.
    */
   public final void renderAt(int x, int y) {
      Object[] animation = this.state;
      Object[] frame = getSegment(animation, frameIndex);
      int[][] commands = (int[][])frame[0];
      int commandCount = commands.length;
      if (commandCount != 0) {
         // The caller's current settings are read first so that rotation and scale from tracks are
         // combined with them.
         ClipGraphics clipGraphics = MainCanvas.getClipGraphics();
         int tint = clipGraphics.getTint();
         int rotation = clipGraphics.getRotation();
         int scaleX = clipGraphics.getScaleX();
         int scaleY = clipGraphics.getScaleY();
         int elapsedMs = this.getElapsedTime();
         boolean animated;
         if (animated = this.isAnimated()) {
            // Track indexes: 0 tint, 1-2 offsets, 3-4 width and height factors, 5 rotation offset.
            x += this.getAnimOffsetX();
            y += this.getAnimOffsetY();
            boolean repeating = this.isRepeating();
            int rotationOffset = sampleTrack(animation, 5, elapsedMs, repeating);
            // 0xFF808080 is replaced by the animated color
            if (tint == -8355712) {
               tint = sampleTrack(animation, 0, elapsedMs, repeating);
            }

            int scaleFactorX = sampleTrack(animation, 3, elapsedMs, repeating);
            int scaleFactorY = sampleTrack(animation, 4, elapsedMs, repeating);
            rotation += rotationOffset;
            // The width and height factors are fixed point with 1024 as 1.0, so 512 halves the
            // current scale.
            scaleX = scaleFactorX * scaleX >> 10;
            scaleY = scaleFactorY * scaleY >> 10;
         }

         // fully transparent: nothing to draw
         if ((tint & -16777216) == 0) {
            return;
         }

         // Saving first lets the restore calls below put back the caller's tint, rotation and
         // scale.
         if (animated) {
            clipGraphics.save();
            clipGraphics.setTint(tint);
            clipGraphics.setRotation(rotation);
            clipGraphics.setScale(scaleX, scaleY);
         }

         // Default placement of the frame inside an offscreen image: the animation's draw offset
         // from header slots 0 and 1.
         int drawX = ((int[])animation[3])[0];
         int drawY = ((int[])animation[3])[1];
         boolean needsOffscreen = false;
         boolean singleImage = false;
         int transform = 0;
         Object[] image = null;
         // A frame made of one image command can use that decoded image itself as the offscreen
         // image; only its position and flip need converting. drawX and drawY are the negated
         // image offsets because the image is later drawn at -drawX, -drawY.
         if (commandCount == 1) {
            int[] imageCommand;
            if ((imageCommand = commands[0])[0] == 1) {
               needsOffscreen = true;
               singleImage = true;
               drawX = -imageCommand[1];
               drawY = -imageCommand[2];
               image = frameAt(imageCommand[3]);
               int flipFlags;
               // Flip bit 1 becomes transform 1 and bit 2 adds 2, the same mapping drawLayer uses
               // for image commands.
               if (((flipFlags = imageCommand[4]) & 1) != 0) {
                  transform = 1;
               }

               if ((flipFlags & 2) != 0) {
                  transform |= 2;
               }
            }
         }

         // Any tint other than the default, alpha or blend above 1, or a non-zero mode needs an
         // offscreen pass. Scaling or rotation needs one only when a command of type 1, 5, 7 or 9
         // is present. These are read after setScale above, so track values count.
         if (!needsOffscreen) {
            if (tint != -8355712 || clipGraphics.getAlpha() > 1 || clipGraphics.getBlend() > 1 || clipGraphics.getMode() != 0) {
               needsOffscreen = true;
            } else if (clipGraphics.getScaleX() != 1024 || clipGraphics.getScaleY() != 1024 || clipGraphics.getRotation() != 0) {
               for(int i = 0; i < commandCount; ++i) {
                  switch (commands[i][0]) {
                     case 1:
                     case 5:
                     case 7:
                     case 9:
                        needsOffscreen = true;
                        // Setting i to commandCount ends the scan once one match is found.
                        i = commandCount;
                     default:
                  }
               }
            }
         }

         // Absolute time for drawAt: elapsed time plus whole loops. Example: duration 1000,
         // cycleCount 2 and elapsed 300 give 2300, which drawAt wraps back to 300 before choosing
         // a segment.
         int timeOffset = elapsedMs + cycleCount * ((int[])animation[3])[4];
         if (!needsOffscreen) {
            drawAt(animation, x, y, timeOffset);
            if (animated) {
               clipGraphics.restore();
            }

         } else {
            // Per-segment buffers are kept on the layer and can serve later frames. The pooled
            // path rents a buffer sized to the frame and gives it back after drawing.
            boolean hasDynamicSupport = useBuffers() && ((boolean[])animation[5])[2];
            boolean cacheUsed = false;
            if (!singleImage) {
               int frameWidth = ((int[])animation[3])[2];
               int frameHeight = ((int[])animation[3])[3];
               if (hasDynamicSupport) {
                  image = getBuffer(frame);
                  // drawCached is tried only for segments without nested animations (type 9
                  // commands). When it reports true, the buffer is not redrawn.
                  if (!hasChildAnimations(frame)) {
                     cacheUsed = clipGraphics.drawCached(image);
                  }
               } else {
                  image = obtainBuffer(frameWidth, frameHeight);
               }

               if (!cacheUsed) {
                  // To draw into the buffer, the transform is reset with its flags kept, the
                  // target is switched to the buffer at translation 0, the buffer is cleared, and
                  // the frame is drawn at its header offset. restore returns to the previous
                  // target.
                  clipGraphics.save();
                  int oldFlags = clipGraphics.getTransformFlags();
                  clipGraphics.resetTransform();
                  clipGraphics.setTransformFlags(oldFlags);
                  clipGraphics.prepareTarget(image, frameWidth, frameHeight);
                  clipGraphics.setTranslation(0, 0);
                  clipGraphics.clearTarget(image);
                  drawAt(animation, drawX, drawY, timeOffset);
                  clipGraphics.restore();
               }
            }

            // Translation moves to x,y for this one draw and is then put back, so the offset
            // -drawX, -drawY is relative to the requested position.
            int oldTranslateX = clipGraphics.getTranslateX();
            int oldTranslateY = clipGraphics.getTranslateY();
            clipGraphics.setTranslation(x, y);
            clipGraphics.drawImage(image, -drawX, -drawY, transform, Graphics.TOP | Graphics.LEFT);
            clipGraphics.setTranslation(oldTranslateX, oldTranslateY);
            // Only pooled buffers go back to freeBuffers. Per-segment buffers stay on their layer,
            // and a single-image frame belongs to frameTable.
            if (!hasDynamicSupport && !singleImage) {
               usedBuffers.removeElement(image);
               freeBuffers.addElement(image);
            }

            if (animated) {
               clipGraphics.restore();
            }

         }
      }
   }

   /**
    * Rents an offscreen buffer of at least width by height. Free buffers are scanned from the end
    * and the first one big enough is taken; otherwise a new one is made 20 percent larger. When
    * the buffer is larger than requested, its clip is narrowed to the request. The caller must
    * return it by moving it from usedBuffers to freeBuffers.
    */
   private static Object[] obtainBuffer(int width, int height) {
      if (usedBuffers == null) {
         usedBuffers = new Vector();
         freeBuffers = new Vector();
      }

      boolean reused = false;
      Object[] buffer = null;

      int i;
      // The update clause clears buffer after each unsuitable candidate, so it is null after a
      // scan with no match.
      for(i = freeBuffers.size(); --i >= 0; buffer = null) {
         // Each candidate's clip is reset before its size is compared.
         MainCanvas.resetClip(buffer = (Object[])freeBuffers.elementAt(i));
         if (width <= MainCanvas.getBufferWidth(buffer) && height <= MainCanvas.getBufferHeight(buffer)) {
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
         MainCanvas.initImageSize(buffer, i, bufferHeight);
      }

      if (width != MainCanvas.getBufferWidth(buffer) || height != MainCanvas.getBufferHeight(buffer)) {
         MainCanvas.setClipRect(buffer, 0, 0, width, height);
      }

      usedBuffers.addElement(buffer);
      return buffer;
   }

   /**
    * Binds g to the shared ClipGraphics before rendering, so a player draws on whatever Graphics
    * the latest paint call passed.
    */
   public final void paint(Graphics g, int x, int y) {
      MainCanvas.getClipGraphics().setGraphics(g);
      this.renderAt(x, y);
   }

   /**
    * loopMode and hold are stored before setFrame because setFrame derives passesLeft from
    * loopMode. Backward playback starts on the last segment. setIndex has no effect on a
    * single-animation player.
    */
   public final void restart(int setIndex, int loopMode, boolean hold) {
      if (sets != null) {
         state = sets[setIndex];
      }

      this.loopMode = loopMode;
      holdLastFrame = hold;
      if (!backward) {
         this.setFrame(0);
      } else {
         this.setFrame(this.segmentCount() - 1);
      }

   }

   /**
    * The active set is found by identity and the loop has no bound, so state must be one of
    * sets.
    */
   public final int getFrameSetIndex() {
      if (sets == null) {
         return 0;
      } else {
         int i = 0;

         while(state != sets[i]) {
            ++i;
         }

         return i;
      }
   }

   /**
    * Reports 1 for a single animation, the set count for sets, and 0 for a player with nothing
    * loaded.
    */
   public final int getFrameSetCount() {
      if (sets == null) {
         return this.state != null ? 1 : 0;
      } else {
         return sets.length;
      }
   }

   /**
    * The passes left come from the set's own flag only in mode -2; otherwise they take the loop
    * mode passed in.
    */
   public final void setFrame(int index) {
      frameIndex = index;
      // cycleCount restarts with the rewind, so renderAt's absolute time starts again from the new
      // frame.
      cycleCount = 0;
      if (loopMode == -2) {
         // Mode -2 consults the animation: a true loop flag gives endless play, false a single
         // pass.
         if (((boolean[])state[5])[0]) {
            passesLeft = -1;
         } else {
            passesLeft = 1;
         }
      } else {
         passesLeft = loopMode;
      }

      if (!backward) {
         frameTime = 0;
      } else {
         // When backward the player starts at the last unit of the frame and runs backward from
         // there.
         frameTime = (segmentDuration(state, index) << FIXED_SHIFT) - 1;
      }

   }

   /**
    * Only counted modes reach 0; endless players (-1) never finish.
    */
   public final boolean isFinished() {
      return passesLeft == 0;
   }

   /**
    * Origin and size come from header slots 5-8. loadAnimation copies them from the bounds unless
    * the track block stores its own.
    */
   public final int getOriginX() {
      return ((int[])state[3])[5];
   }

   public final int getOriginY() {
      return ((int[])state[3])[6];
   }

   public final int getWidth() {
      return ((int[])state[3])[7];
   }

   public final int getHeight() {
      return ((int[])state[3])[8];
   }

   /**
    * Drops this player's use counts and per-segment buffers on every animation it holds, then
    * clears frame slots that no longer have users. Afterwards state and sets are null.
    */
   public final void release() {
      int i;
      if (sets != null) {
         for(i = sets.length; --i >= 0; releaseAllBuffers(sets[i])) {
         }

         releaseUnused();
         sets = null;
      } else if (state != null) {
         releaseAllBuffers(state);
         releaseUnused();
      }

      state = null;
   }

   private boolean isRepeating() {
      // Endless (-1) or more than one pass left counts as repeating, and repeating wraps time in
      // seekTo instead of clamping it.
      return passesLeft == -1 ? true : passesLeft > 1;
   }

   private static boolean useBuffers() {
      return buffersEnabled;
   }

   /**
    * Switches loop mode without a visible jump. Elapsed time and set index are read first, restart
    * applies the mode and rewinds, and seekTo returns to the old time under the new pass rules.
    */
   public final void setLoopMode(int loopMode) {
      int currentTime = this.getElapsedTime();
      int currentSetIndex = this.getFrameSetIndex();
      this.restart(currentSetIndex, loopMode, this.holdLastFrame);
      this.seekTo(currentTime);
   }

   /**
    * Allocates the scene's state arrays before loading: scene[15] holds counters and page ids,
    * scene[16] the wait-timer start, scene[17] flags. Current page and pending page start at -1. A
    * read failure in load is swallowed, leaving whatever slots were filled by then.
    */
   public static void init(Object[] scene, int resourceId, Object[] sceneData) {
      scene[15] = new int[16];
      scene[16] = new long[1];
      scene[17] = new boolean[5];
      ((int[])scene[15])[0] = -1;
      ((int[])scene[15])[1] = -1;

      try {
         load(scene, resourceId, sceneData);
      } catch (IOException ignored) {
      }

   }

   /**
    * One frame of the scene. Stage 3 runs a load slice and nothing else; other non-zero stages
    * fall through to the normal update. With no stage running, a pending page starts playSequence
    * instead. Otherwise the page update may yield an event for jumpTo, and the current menu's
    * result is handled. Result type 1 jumps with the item's value; type 0 looks the command up in
    * the page's soft-key pairs and falls back to goBackIfNeeded.
    */
   public static final void update(Object[] scene, int ticks) {
      int event;
      if (((int[])scene[15])[13] != 0) {
         GameMidlet.skipNextLoadReport();
         if (((int[])scene[15])[13] == 3) {
            updateLoading(scene);
            return;
         }
      } else if (((int[])scene[15])[1] != -1) {
         GameMidlet.skipNextLoadReport();
         playSequence(scene);
         return;
      }

      event = MainCanvas.update((Object[])scene[6], ((int[])scene[15])[0], ticks);
      jumpTo(scene, event);
      if (scene[18] != null) {
         int[] result = updateLayout((Object[])scene[18], ticks);
         ((byte[])scene[4])[((int[])scene[15])[0]] = (byte)((int[])((Object[])scene[18])[17])[50];
         if (result != null) {
            if (result[0] == 1) {
               jumpTo(scene, result[1]);
               return;
            }

            if (result[0] == 0) {
               boolean handled = false;
               // pairs of (key, target page)
               short[] transitions;
               if ((transitions = ((short[][])scene[7])[((int[])scene[15])[0]]) != null) {
                  int i = 0;

                  // The loop does not stop at a match, so every pair with the key is followed and
                  // the last match's jump is the one left pending. Each target goes through
                  // jumpTo, which reads it as an event index into scene[8].
                  while(i < transitions.length) {
                     short key = transitions[i++];
                     short target = transitions[i++];
                     if (key == result[1]) {
                        jumpTo(scene, target);
                        handled = true;
                     }
                  }
               }

               if (!handled) {
                  goBackIfNeeded(scene, result[1]);
               }
            }
         }
      }

   }

   /**
    * Stages 2 to 4 show the loading screen with getProgressPercent. Otherwise the page is drawn,
    * then the menu when one is current.
    */
   public static final void paintState(Object[] scene, Graphics g) {
      if (isInTransition(scene)) {
         MainCanvas.drawLoading((Object[])scene[6], g, getProgressPercent(scene));
      } else {
         MainCanvas.paintState((Object[])scene[6], ((int[])scene[15])[0], g);
         if (scene[18] != null) {
            MainCanvas.paintMenu((Object[])scene[6], ((int[])scene[15])[0], g, (Object[])scene[18]);
         }
      }

   }

   /**
    * Stages 0 and 5 accept input; stages 1 to 4 block it.
    */
   public static boolean isBusy(Object[] scene) {
      return ((int[])scene[15])[13] != 0 && ((int[])scene[15])[13] != 5;
   }

   /**
    * The menu sees the event before the page.
    */
   public static final void handleInput(Object[] scene, int keyCode, int eventType) {
      if (isBusy(scene)) {
         return;
      }

      if (scene[18] != null) {
         handleEvent((Object[])scene[18], keyCode, eventType);
      }

      if (scene[6] != null) {
         MainCanvas.handleKey((Object[])scene[6], ((int[])scene[15])[0], keyCode, eventType);
      }

   }

   /**
    * Marks a full reload in scene[17][4]. With nothing pending, the current page becomes the
    * target, so the same page is rebuilt. When a stage is already set, it restarts at stage 1 at
    * once; otherwise update starts playSequence on the next frame.
    */
   public static void activate(Object[] scene) {
      ((boolean[])scene[17])[4] = true;
      if (((int[])scene[15])[1] == -1) {
         ((int[])scene[15])[1] = ((int[])scene[15])[0];
      }

      if (((int[])scene[15])[13] != 0) {
         ((int[])scene[15])[13] = 1;
         playSequence(scene);
      }
   }

   public static final void start(Object[] scene) {
      activate(scene);
   }

   public static boolean isInTransition(Object[] scene) {
      return ((int[])scene[15])[13] >= 2 && ((int[])scene[15])[13] <= 4;
   }

   /**
    * Outside a loading transition, stops menu scrolling and asks the page to refresh.
    */
   public static final void stop(Object[] scene) {
      if (!isInTransition(scene)) {
         if (scene[18] != null) {
            stopScroll((Object[])scene[18]);
         }

         MainCanvas.requestRefresh((Object[])scene[6]);
      }

   }

   public static final void dispose(Object[] scene) {
      MainCanvas.skipNextFrame((Object[])scene[6]);
   }

   /**
    * Parses the page resource. The header holds: event count byte, one skipped byte, event-to-page
    * shorts, group count, frame page count, link table count, conditional count, then per page a
    * group byte and a record offset short, then the first page byte. Page ids run frame pages,
    * then link tables, then conditionals. For example, 5, 2 and 3 of them give ids 0-4, 5-6 and
    * 7-9 and a page count of 10.
    */
   public static void load(Object[] scene, int resourceId, Object[] sceneData) throws IOException {
      scene[6] = sceneData;
      scene[2] = MainCanvas.readResource(resourceId);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[])scene[2]));
      int eventCount = in.read();
      in.read();
      scene[8] = new short[eventCount];

      for(int i = 0; i < eventCount; ++i) {
         ((short[])scene[8])[i] = in.readShort();
      }

      scene[12] = new boolean[in.read()];
      ((int[])scene[15])[2] = in.read();
      ((int[])scene[15])[3] = ((int[])scene[15])[2];
      ((int[])scene[15])[4] = in.read();
      ((int[])scene[15])[5] = ((int[])scene[15])[3] + ((int[])scene[15])[4];
      int conditionalCount = in.read();
      int firstConditionalId = ((int[])scene[15])[2] + ((int[])scene[15])[4];
      int pageCount = firstConditionalId + conditionalCount;
      scene[3] = new byte[pageCount];

      int i;
      for(i = 0; i < pageCount; ++i) {
         ((byte[])scene[3])[i] = in.readByte();
      }

      scene[9] = new short[pageCount];

      for(i = 0; i < pageCount; ++i) {
         ((short[])scene[9])[i] = in.readShort();
      }

      ((int[])scene[15])[1] = in.read();
      // Per-frame-page arrays: scene[5] built menus, scene[7] soft-key pairs, scene[4] saved
      // selections. scene[0] and scene[1] receive the decoded link tables and conditional pairs.
      scene[5] = new Object[((int[])scene[15])[2]][];
      scene[7] = new short[((int[])scene[15])[2]][];
      scene[0] = new int[((int[])scene[15])[4]][];
      scene[1] = new int[conditionalCount][];
      scene[4] = new byte[((int[])scene[15])[2]];
      int pageId = ((int[])scene[15])[2];

      // pageId keeps counting from the first link table id, so each loader gets the id whose
      // offset it needs.
      for(i = 0; i < ((int[])scene[15])[4]; ++i) {
         loadLinkTable(scene, pageId);
         ++pageId;
      }

      for(i = 0; i < conditionalCount; ++i) {
         loadLinkPair(scene, pageId);
         ++pageId;
      }

      ((int[])scene[15])[6] = conditionalCount;
      // History stack with room for every page id. scene[15][7] is its depth, starting empty.
      scene[10] = new short[((int[])scene[15])[2] + conditionalCount + ((int[])scene[15])[4]];
      ((int[])scene[15])[7] = 0;
      ((boolean[])scene[17])[1] = false;
   }

   /**
    * Plans the load for the pending page. It sets group steps (scene[15][10]) only when entering a
    * group that does not share loading with the old one. It also sets the frame pages to build
    * (scene[11]), the page's own steps (scene[15][11]) and the total (scene[15][8]). Example: 4
    * group steps, 2 page steps and 3 pages give 9.
    */
   public static void planLoad(Object[] scene) {
      int entryIndex;
      ((int[])scene[15])[10] = 0;
      byte newGroup = ((byte[])scene[3])[((int[])scene[15])[1]];
      byte oldGroup = -1;
      // On a full reload the old group counts as none, and pages of the group that are already
      // built are listed again.
      if (!((boolean[])scene[17])[4] && ((int[])scene[15])[0] != -1) {
         oldGroup = ((byte[])scene[3])[((int[])scene[15])[0]];
      }

      // Within the same group, or for a page without one, only the target is built, and only when
      // it is an unbuilt frame page.
      if (newGroup != -1 && newGroup != oldGroup) {
         if (!MainCanvas.sharesLoading(newGroup, oldGroup)) {
            entryIndex = MainCanvas.getGroupLoadSteps(newGroup);
            ((int[])scene[15])[10] = entryIndex;
         }

         Vector pagesToLoad = new Vector();

         for(entryIndex = 0; entryIndex < ((byte[])scene[3]).length; ++entryIndex) {
            if (((byte[])scene[3])[entryIndex] == newGroup && isFramePage(scene, entryIndex) && (((Object[][])scene[5])[entryIndex] == null || ((boolean[])scene[17])[4]) && MainCanvas.isStateEnabled(entryIndex)) {
               pagesToLoad.addElement(new Short((short)entryIndex));
            }
         }

         int size = pagesToLoad.size();
         scene[11] = new short[size];

         for(entryIndex = 0; entryIndex < size; ++entryIndex) {
            ((short[])scene[11])[entryIndex] = ((Short)pagesToLoad.elementAt(entryIndex)).shortValue();
         }
      } else {
         entryIndex = ((int[])scene[15])[1];
         if (isFramePage(scene, entryIndex) && ((Object[][])scene[5])[entryIndex] == null) {
            scene[11] = new short[]{(short)entryIndex};
         } else {
            scene[11] = new short[0];
         }
      }

      entryIndex = MainCanvas.getPageLoadSteps((Object[])scene[6], ((int[])scene[15])[1]);
      ((int[])scene[15])[11] = entryIndex;
      entryIndex = ((int[])scene[15])[10] + ((int[])scene[15])[11] + ((short[])scene[11]).length;
      ((int[])scene[15])[8] = entryIndex;
      entryIndex = MainCanvas.getLoadPhasePercent();
      ((int[])scene[15])[12] = entryIndex;
   }

   /**
    * Tears down before switching pages. A full reload clears every frame page, the frame cache and
    * the current menu. Leaving a group for one that does not share loading unloads every other
    * loaded group and clears its frame pages; a current page outside any group clears only itself.
    * Then the page is told it is being left, and the per-page references are dropped.
    */
   public static void refresh(Object[] scene) {
      if (((boolean[])scene[17])[4]) {
         ((boolean[])scene[17])[4] = false;

         int page;
         for(page = ((int[])scene[15])[2]; --page >= 0; clearPage(scene, page)) {
         }

         namedCache = null;
         scene[18] = null;
      }

      byte newGroup = ((byte[])scene[3])[((int[])scene[15])[1]];
      byte oldGroup = ((int[])scene[15])[0] != -1 ? ((byte[])scene[3])[((int[])scene[15])[0]] : -1;
      if (oldGroup != -1) {
         if (oldGroup != newGroup && !MainCanvas.sharesLoading(oldGroup, newGroup)) {
            int group = ((boolean[])scene[12]).length;
            while (--group >= 0) {
               if (((boolean[])scene[12])[group] && group != newGroup) {
                  MainCanvas.unloadGroup((Object[])scene[6], group);

                  int page = ((byte[])scene[3]).length;
                  while (--page >= 0) {
                     if (((byte[])scene[3])[page] == group && isFramePage(scene, page)) {
                        clearPage(scene, page);
                     }
                  }

                  ((boolean[])scene[12])[group] = false;
               }
            }
         }
      } else if (isFramePage(scene, ((int[])scene[15])[0])) {
         clearPage(scene, ((int[])scene[15])[0]);
      }

      MainCanvas.leaveState((Object[])scene[6], ((int[])scene[15])[0]);
      releaseResources(scene);
   }

   /**
    * Only stage 3 with steps left stops step's advance loop; every other stage is passed through
    * at once.
    */
   public static boolean isStateActive(Object[] scene, int stage) {
      if ( stage == 3) {
         return hasPending(scene);
      } else {
         return false;
      }
   }

   public static boolean hasPending(Object[] scene) {
      return ((int[])scene[15])[8] > 0;
   }

   /**
    * Runs the current stage's work and moves on until a stage must wait: 1 refresh, 3 loading, 4
    * finishPage, 5 back to idle. With no load steps, a single call from stage 1 refreshes, passes
    * stages 2 and 3, finishes the page at 4 and returns to 0 at 5. Called at stage 3 after
    * loading, it finishes the page and idles.
    */
   public static void step(Object[] scene) {
      int stage = ((int[])scene[15])[13];

      do {
         switch(stage) {
            case 1:
               if (((int[])scene[15])[0] != -1) {
                  refresh(scene);
               }
               break;
            case 4:
               finishPage(scene);
               break;
            case 5:
               ((int[])scene[15])[13] = 0;
               return;
         }

         ++stage;
      } while (!isStateActive(scene, stage));

      // Entering stage 3 shows loading, zeroes the step counter and leaves the decode phase off.
      switch(stage) {
         case 3:
            MainCanvas.setLoading(true);
            ((int[])scene[15])[9] = 0;
            ((boolean[])scene[17])[2] = false;
            MainCanvas.clearCommands();
            break;
         default:
            break;
      }

      ((int[])scene[15])[13] = stage;
   }

   static {
      initDefaultTimings();
      initTables();
      initDefaultStore();
      initEmptyArrays();
      initEmptyInts();
      resetExtraIndices();
      buffersEnabled = true;
      FIXED_SHIFT = 10;
      FIXED_ONE = 1 << FIXED_SHIFT;
   }


	public static Hashtable cache;
	public static int[] extraIndices;
	public static Object[][] defaultLayers;
	public static int[] imageOffsetsX;
	public static int[] imageOffsetsY;
	public static int[] offsetsY;

	private static final byte IMAGE_IMAGE = 0;
	private static final byte IMAGE_FILE = 1;
	private static final byte IMAGE_ANI = 2;
	private static final byte IMAGE_MBN = 3;

	/**
	 * One slice of loading work, run from update while stage 3 is set. Load steps come first. When
	 * they are done and images were queued, the same counter is reused to decode one queued image
	 * per pass. Finally, waitElapsed holds the finished state for at least 150 ms before step
	 * finishes the page.
	 */
	public static void updateLoading(Object[] scene) {
		if (((int[]) scene[15])[9] < ((int[]) scene[15])[8]) {
			// Work through pending load steps, spending at most 50 ms per call
			long startTime = System.currentTimeMillis();
			// Each pass runs one step of the pending load counter scene[15][9] toward scene[15][8];
			// steps below scene[15][10] load the page group, the next scene[15][11] steps are the
			// page's own load steps, and the rest load pages.
			do {
				// Once the decode phase is on, each pass decodes one queued frame and the step
				// ranges below no longer apply.
				if (((boolean[]) scene[17])[2]) {
					processQueued();
				} else if (((int[]) scene[15])[9] < ((int[]) scene[15])[10]) {
					byte group = ((byte[]) scene[3])[((int[]) scene[15])[1]];
					MainCanvas.loadGroupStep((Object[]) scene[6], group, ((int[]) scene[15])[9]);
				} else if (((int[]) scene[15])[9] - ((int[]) scene[15])[10] < ((int[]) scene[15])[11]) {
					MainCanvas.loadPageStep((Object[]) scene[6], ((int[]) scene[15])[1], ((int[]) scene[15])[9] - ((int[]) scene[15])[10]);
				} else {
					// Past both group and page steps, the remaining index selects a page id from
					// the short table at scene[11]; a failed read is dropped so the load keeps
					// advancing.
					int page = ((short[]) scene[11])[((int[]) scene[15])[9] - (((int[]) scene[15])[10] + ((int[]) scene[15])[11])];
					try {
						loadPageMenu(scene, page);
					} catch (IOException ignored) {
					}
				}
				((int[]) scene[15])[9]++;
			} while (((int[]) scene[15])[9] < ((int[]) scene[15])[8]
					&& (int) (System.currentTimeMillis() - startTime) < 50);
			return;
		}
		int queueSize;
		// A new decode phase starts only when none is active and images are queued; the counter
		// is reset to zero and the target set to the queue size.
		if (!((boolean[]) scene[17])[2] && (queueSize = getQueueSize()) > 0) {
			((int[]) scene[15])[9] = 0;
			((int[]) scene[15])[8] = queueSize;
			((boolean[]) scene[17])[2] = true;
		} else if (waitElapsed(scene)) {
			step(scene);
		}
	}

	/**
	 * Completes the switch. It marks the group loaded, drops the per-load image cache, promotes
	 * the pending page to current, trims the history, shows the page and runs its entry event.
	 */
	public static void finishPage(Object[] scene) {
		byte group;
		if ((group = ((byte[]) scene[3])[((int[]) scene[15])[1]]) != -1) {
			((boolean[]) scene[12])[group] = true;
		}
		cache = null;
		MainCanvas.setLoading(false);
		int fromPage = ((int[]) scene[15])[0];
		int toPage;
		((int[]) scene[15])[0] = toPage = ((int[]) scene[15])[1];
		((int[]) scene[15])[1] = -1;
		// Searches the history stack scene[10] downward from its top scene[15][7]; if the new page
		// is found, the stack is cut back to that position so revisiting a page does not grow it.
		int i = ((int[]) scene[15])[7];
		while (--i >= 0) {
			if (((short[]) scene[10])[i] == toPage) {
				((int[]) scene[15])[7] = i;
				break;
			}
		}
		dispatchPage(scene, ((int[]) scene[15])[0]);
		MainCanvas.enterState((Object[]) scene[6], fromPage, ((int[]) scene[15])[0], (Object[]) scene[18]);
		MainCanvas.runPageEvent((Object[]) scene[6], ((int[]) scene[15])[0], 0);
	}

	public static void playSequence(Object[] scene) {
		int page = ((int[]) scene[15])[0];
		((int[]) scene[15])[14] = page;
		// Follows conditional pages until a page outside the range starting at
		// scene[15][3]+scene[15][4] is reached; scene[15][0] is saved in scene[15][14] first and
		// restored after, so these passes do not change the visible page.
		while (isConditionalPage(scene, ((int[]) scene[15])[1])) {
			((int[]) scene[15])[0] = ((int[]) scene[15])[1];
			// selectLinks clears the history flag, so jumpTo never pushes a conditional page.
			// chooseLink then sets scene[15][1] to the next target.
			selectLinks(scene, ((int[]) scene[15])[1]);
			chooseLink(scene, ((int[]) scene[15])[1]);
		}
		((int[]) scene[15])[0] = ((int[]) scene[15])[14];
		((int[]) scene[15])[15] = ((int[]) scene[15])[1];
		// planLoad and step work on the resolved target, which is not a conditional page.
		planLoad(scene);
		step(scene);
	}

	/**
	 * Drops the current menu, link table and link pair, and clears the soft-key commands.
	 */
	public static void releaseResources(Object[] scene) {
		scene[18] = null;
		scene[13] = null;
		scene[14] = null;
		MainCanvas.clearCommands();
	}

	/**
	 * Page ids fall into three consecutive ranges: ids below scene[15][2] are frame pages, ids in
	 * [scene[15][3], scene[15][3]+scene[15][4]) are link tables, and the rest are conditional link
	 * pairs.
	 */
	public static void dispatchPage(Object[] scene, int page) {
		if (isFramePage(scene, page)) {
			showPage(scene, page);
		} else if (isLinkTablePage(scene, page)) {
			showLinkTable(scene, page);
		} else {
			selectLinks(scene, page);
		}
	}

	public static boolean isConditionalPage(Object[] scene, int page) {
		int rangeStart;
		return page >= (rangeStart = ((int[]) scene[15])[3] + ((int[]) scene[15])[4])
				&& page < rangeStart + ((int[]) scene[15])[6];
	}

	public static boolean isFramePage(Object[] scene, int page) {
		return page < ((int[]) scene[15])[2];
	}

	public static boolean isLinkTablePage(Object[] scene, int page) {
		return page >= ((int[]) scene[15])[3] && page < ((int[]) scene[15])[3] + ((int[]) scene[15])[4];
	}

	public static void showPage(Object[] scene, int page) {
		scene[18] = ((Object[][]) scene[5])[page];
		// A page reached by a forward jump starts at item 0; otherwise the item index saved in
		// scene[4] for the current page is restored, read as unsigned.
		if (((boolean[]) scene[17])[0]) {
			selectItem((Object[]) scene[18], 0);
		} else {
			selectItem((Object[]) scene[18], ((byte[]) scene[4])[((int[]) scene[15])[0]] & 255);
		}
		// Menu setup phases 2 and 3 bracket reset, which clears scrolling and restores the soft
		// keys.
		MainCanvas.setupMenu((Object[]) scene[6], page, (Object[]) scene[18], 2);
		reset((Object[]) scene[18]);
		MainCanvas.setupMenu((Object[]) scene[6], page, (Object[]) scene[18], 3);
		((boolean[]) scene[17])[1] = MainCanvas.isHistoryPage(page);
	}

	public static void showLinkTable(Object[] scene, int page) {
		// Link tables are indexed relative to the start of their range, so page scene[15][3] maps
		// to entry 0.
		scene[13] = ((int[][]) scene[0])[page - ((int[]) scene[15])[3]];
		((boolean[]) scene[17])[1] = MainCanvas.isHistoryPage(page);
	}

	/**
	 * Conditional pairs are indexed from the first conditional id, scene[15][5]. Clearing the
	 * history flag keeps the conditional page off the history stack.
	 */
	public static void selectLinks(Object[] scene, int page) {
		scene[14] = ((int[][]) scene[1])[page - ((int[]) scene[15])[5]];
		((boolean[]) scene[17])[1] = false;
	}

	/**
	 * A true condition picks the first entry and a false one the second. Each entry is an event
	 * index; -1 (stored as 255) makes jumpTo do nothing.
	 */
	public static void chooseLink(Object[] scene, int page) {
		if (MainCanvas.checkCondition((Object[]) scene[6], page)) {
			jumpTo(scene, ((int[]) scene[14])[0]);
		} else {
			jumpTo(scene, ((int[]) scene[14])[1]);
		}
	}

	/**
	 * Builds the menu for a frame page from its record. Order: item count, layout type, alignment,
	 * theme, title text id, title image entry, title alignment, two soft keys, then one entry per
	 * item chosen by a type byte. Types 0, 1 and 4 add items, types 2 and 3 are skipped by fixed
	 * byte counts, and other types read nothing more. The finished menu goes to scene[5][page],
	 * soft-key targets to scene[7][page].
	 */
	public static void loadPageMenu(Object[] scene, int page) throws IOException {
		short offset;
		// Created on first use within a load and shared with readImages, so each id is loaded once
		// per load. finishPage drops it.
		if (cache == null) {
			cache = new Hashtable();
		}
		offset = ((short[]) scene[9])[page];
		DataInputStream in;
		// The record starts at the offset in scene[9]; the stream spans from there to the end of
		// the data, so the item count byte comes first.
		int count = (in = new DataInputStream(new ByteArrayInputStream((byte[]) scene[2], offset, ((byte[]) scene[2]).length - offset)))
				.read();
		Vector actions = new Vector();
		Image[][] images = new Image[1][];
		AnimationPlayer[] players = new AnimationPlayer[1];
		int layoutType = in.read();
		int align = in.read();
		Object[] menu = new Object[32];
		allocState(menu);
		MainCanvas.setupMenu((Object[]) scene[6], page, menu, 0);
		MainCanvas.setupGrid(page, menu, layoutType, count, align);
		MainCanvas.applyMenuTheme(page, menu, in.read());
		int textId = in.readInt();
		String text = MainCanvas.getMenuText((Object[]) scene[6], page, textId, -1);
		readImages(in, 1, images, players);
		Image titleImage = images[0] == null ? null : images[0][0];
		AnimationPlayer player = players[0];
		int titleAlign = in.read();
		if (text != null || player != null || titleImage != null) {
			if (player != null) {
				MainCanvas.setMenuTitle((Object[]) scene[6], page, menu, text, player, titleAlign);
			} else {
				MainCanvas.setMenuHeader(page, menu, text, titleImage, titleAlign);
			}
		}
		// Each soft key is a signed action byte followed by a target byte; 255 means no target,
		// and only real targets are recorded as action/target pairs in scene[7].
		byte command = in.readByte();
		int target;
		if ((target = in.read()) != 255) {
			actions.addElement(new Integer(command));
			actions.addElement(new Integer(target));
		}
		MainCanvas.setSoftKey(menu, command, 0);
		command = in.readByte();
		if ((target = in.read()) != 255) {
			actions.addElement(new Integer(command));
			actions.addElement(new Integer(target));
		}
		MainCanvas.setSoftKey(menu, command, 1);
		// target doubles as the item index in this loop.
		for (target = 0; target < count; target++) {
			int type = in.read();
			switch (type) {
			case 0: {
				textId = in.readInt();
				text = MainCanvas.getMenuText((Object[]) scene[6], page, textId, target);
				// Type 0 items read three image entries and an optional flag byte, where 255
				// becomes -1.
				readImages(in, 3, images, players);
				Image[] buttonImages = images[0];
				player = players[0];
				int flags = readOptionalByte(in);
				MainCanvas.addMenuItem((Object[]) scene[6], page, menu, target, type, text, player, buttonImages, flags);
				break;
			}
			case 1: {
				textId = in.readInt();
				text = MainCanvas.getMenuText((Object[]) scene[6], page, textId, target);
				// Type 1 choice items read four button images, an option count and the option text
				// ids, then one image entry per option.
				readImages(in, 4, images, players);
				Image[] buttonImages = images[0];
				player = players[0];
				int optionCount = in.read();
				String[] options = new String[optionCount];
				for (int i = 0; i < optionCount; i++) {
					int optionTextId = in.readInt();
					options[i] = MainCanvas.getMenuText((Object[]) scene[6], page, optionTextId, target);
				}
				readImages(in, optionCount, images, players);
				Image[] optionImages = images[0];
				AnimationPlayer optionPlayer = players[0];
				int flags = readOptionalByte(in);
				MainCanvas.addMenuOption((Object[]) scene[6], page, menu, target, text, player, buttonImages, options, optionPlayer,
						optionImages, flags);
				break;
			}
			case 2:
				in.skip(27L);
				break;
			case 3:
				in.skip(26L);
				break;
			case 4: {
				textId = in.readInt();
				text = MainCanvas.getMenuText((Object[]) scene[6], page, textId, target);
				readImages(in, 1, images, players);
				Image[] buttonImages = images[0];
				player = players[0];
				// Type 4 items are added as type 1 with flags -1.
				MainCanvas.addMenuItem((Object[]) scene[6], page, menu, target, 1, text, player, buttonImages, -1);
				break;
			}
			default:
				break;
			}
		}
		// Menu setup phase 1 runs after all items exist and before layout and selection of the
		// first item.
		MainCanvas.setupMenu((Object[]) scene[6], page, menu, 1);
		MainCanvas.layoutMenu(menu);
		selectItem(menu, 0);
		((Object[][]) scene[5])[page] = menu;

		// Pairs are stored only when at least one soft key had a target, so scene[7][page] stays
		// unchanged for pages without one.
		if (actions.size() > 0) {
			short[] pairs = new short[actions.size()];
			for (int i = 0; i < actions.size(); i++) {
				pairs[i] = (short) ((Integer) actions.elementAt(i)).intValue();
			}
			((short[][]) scene[7])[page] = pairs;
		}
	}

	/**
	 * Reads count entries, each an image id and a type byte. When every id is -1, both outputs
	 * stay null. If any entry has an animation type, every entry becomes animation data for one
	 * player, with one frame set per entry when there are several; otherwise each entry becomes an
	 * Image. Both kinds are cached by id in cache, which must already exist.
	 */
	public static void readImages(DataInputStream in, int count, Image[][] images, AnimationPlayer[] players)
			throws IOException {
		images[0] = null;
		players[0] = null;
		int[] ids = new int[count];
		byte[] types = new byte[count];
		boolean anyAnim = false;
		boolean anyNonNull = false;
		for (int i = 0; i < count; i++) {
			ids[i] = in.readInt();
			types[i] = in.readByte();
			// If any entry is an animation, all entries are loaded as animations for a single
			// player and no images are returned; otherwise each entry is a still image.
			if (types[i] == IMAGE_ANI || types[i] == IMAGE_MBN) {
				anyAnim = true;
			}
			if (ids[i] != -1) {
				anyNonNull = true;
			}
		}
		if (!anyNonNull) {
			return;
		}
		if (anyAnim) {
			Object[][] animations = new Object[count][];
			for (int i = 0; i < count; i++) {
				int id = ids[i];
				Integer key = new Integer(id);
				Object[] animation;
				// Animations and images share the cache keyed by id, which is created in
				// loadPageMenu and emptied in finishPage.
				if ((animation = (Object[]) cache.get(key)) == null) {
					cache.put(key, animation = loadFrameKeep(id));
				}
				animations[i] = animation;
			}
			players[0] = new AnimationPlayer(animations);
		} else {
			images[0] = new Image[count];
			for (int i = 0; i < count; i++) {
				int id = ids[i];
				Integer key = new Integer(id);
				Image image;
				if ((image = (Image) cache.get(key)) == null) {
					// Types other than 0 and 1 leave the entry null. Null results are not cached,
					// so they are read again next time.
					if (types[i] == IMAGE_IMAGE) {
						image = MainCanvas.loadImage(id);
					} else if (types[i] == IMAGE_FILE) {
						image = getImage(id);
					}
					if (image != null) {
						cache.put(key, image);
					}
				}
				images[0][i] = image;
			}
		}
	}

	/**
	 * Reads a link table: a count byte and that many entries, with 255 becoming -1. An empty table
	 * shares the empty extraIndices array. The offset index is the frame page count plus the
	 * position in the link table range, which equals page because the range starts right after the
	 * frame pages.
	 */
	public static void loadLinkTable(Object[] scene, int page) throws IOException {
		int[] links = extraIndices;
		short offset = ((short[]) scene[9])[((int[]) scene[15])[2]
				+ (page - ((int[]) scene[15])[3])];
		DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) scene[2], offset,
				((byte[]) scene[2]).length - offset));
		int count;
		if ((count = in.read()) > 0) {
			links = new int[count];
			for (int i = 0; i < count; i++) {
				links[i] = readOptionalByte(in);
			}
		}
		((int[][]) scene[0])[page - ((int[]) scene[15])[3]] = links;
	}

	// Reads an unsigned byte, mapping 255 to -1
	public static int readOptionalByte(DataInputStream in) throws IOException {
		int value;
		if ((value = in.read()) == 255) {
			return -1;
		}
		return value;
	}

	public static void loadLinkPair(Object[] scene, int page) throws IOException {
		// Offsets for link pairs follow the page offsets and link-table offsets in scene[9]: index
		// scene[15][2] + scene[15][4] + (page - scene[15][5]).
		short offset = ((short[]) scene[9])[((int[]) scene[15])[2]
				+ ((int[]) scene[15])[4] + (page - ((int[]) scene[15])[5])];
		DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) scene[2], offset,
				((byte[]) scene[2]).length - offset));
		int[] pair = new int[2];
		pair[0] = readOptionalByte(in);
		pair[1] = readOptionalByte(in);
		((int[][]) scene[1])[page - ((int[]) scene[15])[5]] = pair;
	}

	// -1: no action, -2: follow the first entry of the link table, -3: go back
	public static void jumpTo(Object[] scene, int action) {
		// previousPage is the page on top of the history stack, or -1 when the stack is empty;
		// -3 jumps there and pops it.
		int previousPage = -1;
		if (((int[]) scene[15])[7] > 0) {
			previousPage = ((short[]) scene[10])[((int[]) scene[15])[7] - 1];
		}
		if (action == -1) {
			return;
		}
		// -2 follows the current link table's first entry. With no table or an empty one it does
		// nothing, not even handleAction.
		if (action == -2) {
			if (scene[13] != null && ((int[]) scene[13]).length > 0) {
				jumpTo(scene, ((int[]) scene[13])[0]);
				return;
			}
		} else {
			// With an empty history stack there is nothing to go back to.
			if (action == -3) {
				if (previousPage != -1) {
					((boolean[]) scene[17])[0] = false;
					((int[]) scene[15])[1] = previousPage;
					((int[]) scene[15])[7]--;
				}
				return;
			}
			// Other negative values are ignored.
			if (action < 0) {
				return;
			}
			// A non-negative action indexes scene[8]. An event without a page (-1) still reaches
			// handleAction below.
			short target;
			if ((target = ((short[]) scene[8])[action]) != -1) {
				((boolean[]) scene[17])[0] = true;
				((int[]) scene[15])[1] = target;
				// Leaving a frame page saves its selected item from the frame state into scene[4]
				// so returning restores it.
				if (isFramePage(scene, ((int[]) scene[15])[0])) {
					((byte[]) scene[4])[((int[]) scene[15])[0]] = (byte) ((int[]) ((Object[]) scene[18])[17])[50];
				}
				// Jumping to the page on top of the history counts as going back: the entry is
				// popped and the jump is not marked as forward. Otherwise the current page is
				// pushed when it records history. Example: with stack [3] and current page 5, a
				// jump to 3 leaves the stack empty.
				if (previousPage == target) {
					((boolean[]) scene[17])[0] = false;
					((int[]) scene[15])[7]--;
				} else if (((boolean[]) scene[17])[1]) {
					((short[]) scene[10])[((int[]) scene[15])[7]++] = (short) ((int[]) scene[15])[0];
				}
			}
			// Runs for every non-negative action, whether or not it changed the page.
			MainCanvas.handleAction((Object[]) scene[6], action);
		}
	}

	public static void goBackIfNeeded(Object[] scene, int command) {
		// Only commands registered with priority 2 (back) trigger a return to the previous page.
		if (command != -1 && MainCanvas.getCommandPriority(command) == 2) {
			jumpTo(scene, -3);
		}
	}

	/**
	 * Releases the page's menu items and players and forgets the menu, so the next load rebuilds
	 * it.
	 */
	public static void clearPage(Object[] scene, int page) {
		if (((Object[][]) scene[5])[page] != null) {
			removeAllItems(((Object[][]) scene[5])[page]);
			((Object[][]) scene[5])[page] = null;
		}

	}

	/**
	 * Returns -1 outside stage 3 and 100 while the closing wait runs. The division is by
	 * scene[15][8], which is positive whenever stage 3 is entered or a decode phase starts.
	 */
	public static final int getProgressPercent(Object[] scene) {
		int percent = -1;
		if (((int[]) scene[15])[13] == 3) {
			if (((boolean[]) scene[17])[3]) {
				return 100;
			}
			// Progress reserves scene[15][12] percent for the load phase; for example with
			// scene[15][12] = 40, 5 of 10 load steps gives 60 + 5*40/10 = 80, while the wait phase
			// covers 0 to 60.
			int waitPercent = 100 - ((int[]) scene[15])[12];
			if (((boolean[]) scene[17])[2]) {
				percent = waitPercent + (((int[]) scene[15])[9] * ((int[]) scene[15])[12] / ((int[]) scene[15])[8]);
			} else {
				percent = waitPercent * ((int[]) scene[15])[9] / ((int[]) scene[15])[8];
			}
		}
		return percent;
	}

	// Returns true once 150 ms have passed since the first call of the current wait
	public static boolean waitElapsed(Object[] scene) {
		// The cast to int keeps the elapsed difference in int range for the comparison.
		long now = System.currentTimeMillis();
		if (!((boolean[]) scene[17])[3]) {
			((boolean[]) scene[17])[3] = true;
			((long[]) scene[16])[0] = now;
		}
		if ((int) (now - ((long[]) scene[16])[0]) < 150) {
			return false;
		}
		((boolean[]) scene[17])[3] = false;
		return true;
	}

	/**
	 * Shared empty link table for pages whose table has no entries.
	 */
	private static void resetExtraIndices() {
		extraIndices = new int[0];
	}

	/**
	 * The default animation has one segment with no commands or regions, and it never ends. The
	 * shared layer is built once and keeps the first caller's array as its header, which
	 * createBuffer reads for the size.
	 */
	public static void setupDefault(Object[] animation) {
		if (defaultLayers == null) {
			defaultLayers = new Object[1][];
			Object[][] layers = defaultLayers;
			Object[] layer = new Object[4];
			setupLayer(layer, true, animation);
			layers[0] = layer;
		}
		animation[6] = defaultLayers;
		animation[0] = defaultDurations;
		animation[2] = defaultStarts;
		animation[1] = defaultStarts;
	}

	/**
	 * Reads an animation from resourceId. Record: flags byte, segment count, loop and
	 * absolute-time flags, bounds, one skipped byte, per-segment share refs, durations, then a
	 * track flag with optional origin and size and six tracks, then one layer per unshared
	 * segment. Shared segments are pointed at their source layer last, after every layer exists.
	 * Id -1 gives the default animation instead.
	 */
	public static void loadAnimation(Object[] animation, int resourceId, boolean preloaded) throws IOException {
		animation[3] = new int[9];
		animation[5] = new boolean[3];
		((int[]) animation[3])[4] = Integer.MAX_VALUE;
		((boolean[]) animation[5])[2] = true;
		if (resourceId == -1) {
			setupDefault(animation);
			return;
		}
		// A queued load first frees frame slots with no users so they can be reused.
		if (!preloaded) {
			releaseUnused();
		}
		Object[] cursor = MainCanvas.openCursor(resourceId);
		int flags = MainCanvas.readUnsignedByte(cursor);
		// Flag bit 0 clear: bounds stored as bytes; bit 1 clear: durations stored as bytes
		boolean byteBounds = (flags & 1) == 0;
		boolean byteDurations = (flags & 2) == 0;
		int count = MainCanvas.readUnsignedByte(cursor);
		animation[0] = new int[count];
		animation[1] = new int[count];
		if (count > 1) {
			animation[2] = new int[count];
		}
		animation[6] = new Object[count][];
		((boolean[]) animation[5])[0] = MainCanvas.readBoolean(cursor);
		((boolean[]) animation[5])[1] = MainCanvas.readBoolean(cursor);
		if (byteBounds) {
			((int[]) animation[3])[0] = MainCanvas.readSignedByte(cursor);
			((int[]) animation[3])[1] = MainCanvas.readSignedByte(cursor);
			((int[]) animation[3])[2] = MainCanvas.readUnsignedByte(cursor);
			((int[]) animation[3])[3] = MainCanvas.readUnsignedByte(cursor);
		} else {
			((int[]) animation[3])[0] = MainCanvas.readShort(cursor);
			((int[]) animation[3])[1] = MainCanvas.readShort(cursor);
			((int[]) animation[3])[2] = MainCanvas.readShort(cursor);
			((int[]) animation[3])[3] = MainCanvas.readShort(cursor);
		}
		MainCanvas.readUnsignedByte(cursor);
		// A ref of 255 means the segment has its own layer; any other value names the segment
		// whose layer it shares. Refs are stored only when there is more than one segment.
		for (int i = 0; i < count; i++) {
			int ref = MainCanvas.readUnsignedByte(cursor);
			if (count > 1) {
				((int[]) animation[2])[i] = ref;
			}
			if (!isSharedSegment(animation, i)) {
				Object[][] layers = (Object[][]) animation[6];
				Object[] layer = new Object[4];
				setupLayer(layer, false, animation);
				layers[i] = layer;
			}
		}
		boolean unbounded = false;
		int start = 0;
		// Start times accumulate durations. Example: durations 100 and 200 give starts 0 and 100
		// and a total of 300. Durations 100 and 0 make the second segment endless and leave the
		// total at Integer.MAX_VALUE.
		for (int i = 0; i < count; i++) {
			int duration;
			if (byteDurations) {
				duration = MainCanvas.readUnsignedByte(cursor);
			} else {
				duration = MainCanvas.readShort(cursor) & 0xffff;
			}
			// A zero duration means the frame lasts forever
			if (duration == 0) {
				duration = Integer.MAX_VALUE;
				unbounded = true;
			}
			((int[]) animation[0])[i] = duration;
			((int[]) animation[1])[i] = start;
			start += duration;
		}
		if (!unbounded) {
			((int[]) animation[3])[4] = ((int[]) animation[1])[count - 1] + ((int[]) animation[0])[count - 1];
		}
		// Without a track block, the origin and size equal the bounds read above.
		boolean hasTracks = MainCanvas.readBoolean(cursor);
		((int[]) animation[3])[5] = ((int[]) animation[3])[0];
		((int[]) animation[3])[6] = ((int[]) animation[3])[1];
		((int[]) animation[3])[7] = ((int[]) animation[3])[2];
		((int[]) animation[3])[8] = ((int[]) animation[3])[3];
		if (hasTracks) {
			if (byteBounds) {
				((int[]) animation[3])[5] = MainCanvas.readSignedByte(cursor);
				((int[]) animation[3])[6] = MainCanvas.readSignedByte(cursor);
				((int[]) animation[3])[7] = MainCanvas.readUnsignedByte(cursor);
				((int[]) animation[3])[8] = MainCanvas.readUnsignedByte(cursor);
			} else {
				((int[]) animation[3])[5] = MainCanvas.readShort(cursor);
				((int[]) animation[3])[6] = MainCanvas.readShort(cursor);
				((int[]) animation[3])[7] = MainCanvas.readShort(cursor);
				((int[]) animation[3])[8] = MainCanvas.readShort(cursor);
			}
			animation[4] = new Object[6][];
			for (int i = 0; i < 6; i++) {
				Object[][] tracks = (Object[][]) animation[4];
				Object[] track = new Object[4];
				// Each track gets its kind (its index 0-5) and the animation's duration as loop
				// length before its keys are read.
				initTrack(track, i, ((int[]) animation[3])[4]);
				tracks[i] = track;
				readTrack(((Object[][]) animation[4])[i], cursor, byteBounds);
			}
		}
		for (int i = 0; i < count; i++) {
			if (!isSharedSegment(animation, i)) {
				readLayer(((Object[][]) animation[6])[i], cursor, byteBounds, preloaded);
			}
		}
		if (count > 1) {
			for (int i = 0; i < count; i++) {
				int ref = ((int[]) animation[2])[i];
				if (isSharedSegment(animation, i)) {
					((Object[][]) animation[6])[i] = ((Object[][]) animation[6])[ref];
				}
			}
		}
	}

	public static final int segmentCount(Object[] animation) {
		return ((Object[][]) animation[6]).length;
	}

	public static final int segmentStart(Object[] animation, int index) {
		return ((int[]) animation[1])[index];
	}

    private static boolean sharedFlag;
    public static Hashtable resourceTable;
    public static int[] defaultStarts;
    public static int[] defaultDurations;
    public static int[][] emptyRegions;
    public static int[][] emptyCommands;
    public static int[] resolveResult;
    public static Object[] sharedStore;
    public static Hashtable lookupTable;
    public static short[] shortBuffer;
    public static int[][] intTable;
    public static short[] shortTable;
    public static int[] intBuffer;
    public static Object sharedObject;
    public static AnimationPlayer currentPlayer;
    public static AnimationPlayer secondaryPlayer;
    public static boolean enabledFlag;
    public static int globalX;
    public static int globalY;
    public static int globalIndex;
    public static Object[] primaryData;
    public static Object[] secondaryData;

    /**
     * Raw duration of one segment; Integer.MAX_VALUE for an endless one.
     */
    private static int segmentDuration(Object[] animation, int index) {
        return ((int[]) animation[0])[index];
    }

    /**
     * Last segment whose start is at or before time, scanning from the end; -1 for a negative
     * time. Example: starts 0, 100 and 300 with time 250 give 1.
     */
    public static int findSegment(Object[] animation, int time) {
        int index = ((int[]) animation[0]).length;
        while (--index >= 0) {
            if (time >= ((int[]) animation[1])[index]) {
                return index;
            }
        }
        return -1;
    }

    private static void drawAt(Object[] animation, int x, int y, int time) {
        int wrappedTime = time;
        // Times past the total duration wrap around; an endless animation (Integer.MAX_VALUE)
        // never wraps. Example: total 300 and time 650 give 50.
        int duration = ((int[]) animation[3])[4];
        if (wrappedTime >= duration) {
            wrappedTime %= duration;
        }
        int segment = findSegment(animation, wrappedTime);
        // unless flag 1 is set, the layer gets the time relative to its segment start
        if (!((boolean[]) animation[5])[1]) {
            time = wrappedTime - segmentStart(animation, segment);
        }
        drawLayer(((Object[][]) animation[6])[segment], x, y, time);
    }

    public static final Object[] getSegment(Object[] animation, int index) {
        return ((Object[][]) animation[6])[index];
    }

    /**
     * Only multi-segment animations have refs. A ref of 255 marks a segment with its own layer.
     */
    public static final boolean isSharedSegment(Object[] animation, int index) {
        if (segmentCount(animation) > 1 && ((int[]) animation[2])[index] != 255) {
            return true;
        }
        return false;
    }

    /**
     * Track index: 0 tint, 1 x offset, 2 y offset, 3 width factor, 4 height factor, 5 rotation.
     */
    private static int sampleTrack(Object[] animation, int track, int time, boolean loop) {
        return sampleKeys(((Object[][]) animation[4])[track], time, loop);
    }

    private static boolean hasAnimatedTracks(Object[] animation) {
        if (animation[4] != null) {
            int track = 6;
            while (--track >= 0) {
                if (keyCount(((Object[][]) animation[4])[track]) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Drops per-segment buffers for every index, including segments that share another segment's
     * layer.
     */
    private static void releaseAllBuffers(Object[] animation) {
        int index = ((Object[][]) animation[6]).length;
        while (--index >= 0) {
            releaseBuffer(((Object[][]) animation[6])[index]);
        }
        // Each frame and layout the animation uses loses one use count.
        adjustUseCounts(animation, -1);
    }

    private static void initDefaultTimings() {
        defaultStarts = new int[1];
        // The default animation has one endless segment: start 0, duration Integer.MAX_VALUE.
        defaultDurations = new int[]{Integer.MAX_VALUE};
    }

    /**
     * Layer slots: [0] draw commands, [1] cached offscreen buffer, [2] regions, [3] owning
     * animation, whose header gives the buffer size.
     */
    public static void setupLayer(Object[] layer, boolean useEmpty, Object[] header) {
        if (useEmpty) {
            layer[2] = emptyRegions;
            layer[0] = emptyCommands;
        }
        layer[3] = header;
    }

    /**
     * Reads one layer: two skipped values, a region count byte with an id and rectangle per
     * region, then a command count short and the commands. Region and rectangle fields are bytes
     * when compact is set and shorts otherwise.
     */
    public static final void readLayer(Object[] layer, Object[] cursor, boolean compact, boolean preloaded) throws IOException {
        if (compact) {
            // Compact layers use signed and unsigned bytes; the other format uses shorts
            // throughout.
            MainCanvas.readUnsignedByte(cursor);
            MainCanvas.readUnsignedByte(cursor);
        } else {
            MainCanvas.readShort(cursor);
            MainCanvas.readShort(cursor);
        }
        int regionCount;
        if ((regionCount = MainCanvas.readUnsignedByte(cursor)) == 0) {
            layer[2] = emptyRegions;
        } else {
            layer[2] = new int[regionCount][];
        }
        for (int i = 0; i < regionCount; i++) {
            int regionId = MainCanvas.readUnsignedByte(cursor);
            short regionX;
            short regionY;
            int regionWidth;
            int regionHeight;
            if (compact) {
                regionX = MainCanvas.readSignedByte(cursor);
                regionY = MainCanvas.readSignedByte(cursor);
                regionWidth = MainCanvas.readUnsignedByte(cursor);
                regionHeight = MainCanvas.readUnsignedByte(cursor);
            } else {
                regionX = MainCanvas.readShort(cursor);
                regionY = MainCanvas.readShort(cursor);
                regionWidth = MainCanvas.readShort(cursor);
                regionHeight = MainCanvas.readShort(cursor);
            }
            int[][] regions = (int[][]) layer[2];
            int[] region = new int[5];
            setRegion(region, regionX, regionY, regionWidth, regionHeight, regionId);
            regions[i] = region;
        }
        short commandCount;
        if ((commandCount = MainCanvas.readShort(cursor)) == 0) {
            layer[0] = emptyCommands;
        } else {
            layer[0] = new int[commandCount][];
        }
        for (int i = 0; i < commandCount; i++) {
            int type;
            int[] command;
            // Command types are 1 image, 9 nested animation and 7 clip. Anything else is a colour
            // command with a colour int and four coordinates.
            if ((type = MainCanvas.readUnsignedByte(cursor)) == 1) {
                // image command
                command = new int[5];
                if (compact) {
                    command[1] = MainCanvas.readSignedByte(cursor);
                    command[2] = MainCanvas.readSignedByte(cursor);
                } else {
                    command[1] = MainCanvas.readShort(cursor);
                    command[2] = MainCanvas.readShort(cursor);
                }
                int packed;
                // The packed byte's high nibble plus one is the scale factor, and its low nibble
                // holds the flip flags. The image id int and format byte follow. The result is
                // copied out of the shared resolveResult at once, because the next image command
                // overwrites it.
                int frames = ((packed = MainCanvas.readUnsignedByte(cursor)) >> 4) + 1;
                acquireFrame(MainCanvas.readInt(cursor), MainCanvas.readUnsignedByte(cursor), packed & 0xf, frames, preloaded, resolveResult);
                command[3] = resolveResult[0];
                command[4] = resolveResult[1];
            } else if (type == 9) {
                // nested animation command
                command = new int[5];
                if (compact) {
                    command[1] = MainCanvas.readSignedByte(cursor);
                    command[2] = MainCanvas.readSignedByte(cursor);
                } else {
                    command[1] = MainCanvas.readShort(cursor);
                    command[2] = MainCanvas.readShort(cursor);
                }
                MainCanvas.readUnsignedByte(cursor);
                // The nested layout id becomes a slot in layoutTable, and the layout is loaded if
                // needed.
                command[4] = addLayout(MainCanvas.readInt(cursor), preloaded);
            } else if (type == 7) {
                // clip command
                command = new int[5];
                if (compact) {
                    command[1] = MainCanvas.readSignedByte(cursor);
                    command[2] = MainCanvas.readSignedByte(cursor);
                    command[3] = MainCanvas.readUnsignedByte(cursor);
                    command[4] = MainCanvas.readUnsignedByte(cursor);
                } else {
                    command[1] = MainCanvas.readShort(cursor);
                    command[2] = MainCanvas.readShort(cursor);
                    command[3] = MainCanvas.readShort(cursor);
                    command[4] = MainCanvas.readShort(cursor);
                }
            } else {
                int color = MainCanvas.readInt(cursor);
                command = new int[6];
                if (compact) {
                    command[2] = MainCanvas.readSignedByte(cursor);
                    command[3] = MainCanvas.readSignedByte(cursor);
                    command[4] = MainCanvas.readUnsignedByte(cursor);
                    command[5] = MainCanvas.readUnsignedByte(cursor);
                } else {
                    for (int j = 0; j < 4; j++) {
                        command[2 + j] = MainCanvas.readShort(cursor);
                    }
                }
                command[1] = color;
            }
            command[0] = type;
            ((int[][]) layer[0])[i] = command;
        }
    }

    /**
     * Runs a layer's commands with the translation set to x,y, then restores the caller's
     * translation. Clip commands and nested animations add x and y to their own coordinates.
     * Nested animations are seeked to time, so a child follows the parent's clock.
     */
    public static final void drawLayer(Object[] layer, int x, int y, int time) {
        boolean clipSaved = false;
        int savedClipX = 0;
        int savedClipY = 0;
        int savedClipWidth = 0;
        int savedClipHeight = 0;
        ClipGraphics g;
        int translateX = (g = MainCanvas.getClipGraphics()).getTranslateX();
        int translateY = g.getTranslateY();
        g.setTranslation(x, y);
        int length = ((int[][]) layer[0]).length;
        for (int i = 0; i < length; i++) {
            int[] command;
            int type;
            if ((type = (command = ((int[][]) layer[0])[i])[0]) == 1) {
                int imageX = command[1];
                int imageY = command[2];
                Object[] image = frameAt(command[3]);
                int flags = command[4];
                int transform = 0;
                if ((flags & 1) != 0) {
                    transform = 1;
                }
                if ((flags & 2) != 0) {
                    transform |= 2;
                }
                // The anchor is fixed at top left for every image command.
                g.drawImage(image, imageX, imageY, transform, Graphics.TOP | Graphics.LEFT);
            } else if (type == 7) {
                // the first clip command saves the clip, later ones restore it before narrowing
                if (!clipSaved) {
                    clipSaved = true;
                    savedClipX = g.getClipX();
                    savedClipY = g.getClipY();
                    savedClipWidth = g.getClipWidth();
                    savedClipHeight = g.getClipHeight();
                } else {
                    g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                }
                g.clipRect(command[1] + x, command[2] + y, command[3], command[4]);
            } else if (type == 9) {
                int childX = command[1] + x;
                int childY = command[2] + y;
                AnimationPlayer child;
                Object[] childState = (child = layoutAt(command[4])).state;
                // only draw the nested animation when its bounds intersect the clip
                if (childX - ((int[]) childState[3])[5] + ((int[]) childState[3])[7] > g.getClipX()
                        && childY - ((int[]) childState[3])[6] + ((int[]) childState[3])[8] > g.getClipY()
                        && childX - ((int[]) childState[3])[5] < g.getClipX() + g.getClipWidth() && childY - ((int[]) childState[3])[6] < g.getClipY() + g.getClipHeight()) {
                    // seekTo wraps or clamps the time under the child's own loop settings.
                    child.seekTo(time);
                    child.renderAt(childX, childY);
                }
            } else {
                // Every other type sets the colour; only type 2 also fills its rectangle.
                g.setColor(command[1]);
                if (type == 2) {
                    g.fillRect(command[2], command[3], command[4], command[5]);
                }
            }
        }
        // Any narrowing made by clip commands is undone before returning.
        if (clipSaved) {
            g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
        g.setTranslation(translateX, translateY);
    }

    /**
     * Linear search from the end. Returns the first region found with the id, or null.
     */
    private static int[] findRegion(Object[] layer, int regionId) {
        int index = ((int[][]) layer[2]).length;
        while (--index >= 0) {
            if (((int[][]) layer[2])[index][4] == regionId) {
                return ((int[][]) layer[2])[index];
            }
        }
        return null;
    }

    /**
     * Created on first use and kept until releaseBuffer, so renderAt can reuse it across frames of
     * the same segment.
     */
    private static Object[] getBuffer(Object[] layer) {
        if (layer[1] == null) {
            layer[1] = createBuffer(layer);
        }
        return (Object[]) layer[1];
    }

    private static boolean hasChildAnimations(Object[] layer) {
        int[][] commands;
        int index = (commands = (int[][]) layer[0]).length;
        while (--index >= 0) {
            if (commands[index][0] == 9) {
                return true;
            }
        }
        return false;
    }

    public static final void releaseBuffer(Object[] layer) {
        if (layer[1] != null) {
            layer[1] = null;
        }
    }

    /**
     * Sized by the owning animation's header width and height.
     */
    public static Object[] createBuffer(Object[] layer) {
        int width = ((int[]) ((Object[]) layer[3])[3])[2];
        int height = ((int[]) ((Object[]) layer[3])[3])[3];
        Object[] buffer = new Object[5];
        MainCanvas.initImageSize(buffer, width, height);
        return buffer;
    }

    /**
     * resolveResult is the shared output array that readLayer passes to acquireFrame.
     */
    private static void initEmptyArrays() {
        emptyRegions = new int[0][];
        emptyCommands = new int[0][];
        resolveResult = new int[2];
    }

    /**
     * Store slots: [0] a hash table of preloaded players, [1] ids waiting to preload, [2][0] how
     * many of them are done.
     */
    public static Object[] getSharedStore() {
        if (sharedStore == null) {
            Object[] store = new Object[3];
            initSharedStore(store);
            sharedStore = store;
        }
        return sharedStore;
    }

    public static void initSharedStore(Object[] store) {
        store[2] = new int[1];
        ((int[]) store[2])[0] = 0;
        Object[] table = new Object[3];
        initTable(table, 673);
        store[0] = table;
    }

    /**
     * Appends ids to the waiting list and resets progress, so the next preloadProgress call sorts
     * the whole list again.
     */
    public static final void addPreloadIds(Object[] store, int[] ids) {
        int[] merged;
        if (store[1] != null && ((int[]) store[1]).length != 0) {
            merged = new int[((int[]) store[1]).length + ids.length];
            for (int i = 0; i < ((int[]) store[1]).length; i++) {
                merged[i] = ((int[]) store[1])[i];
            }
            for (int i = 0; i < ids.length; i++) {
                merged[((int[]) store[1]).length + i] = ids[i];
            }
        } else {
            merged = ids;
        }
        store[1] = merged;
        ((int[]) store[2])[0] = 0;
    }

    /**
     * Each pass walks from the second-to-last entry down to index 1. When an entry is larger than
     * its right neighbour, the two are swapped and two more positions are skipped. The pass count
     * is a quarter of the list length, so lists shorter than 4 are left as they are.
     */
    public static final void sortPreloadIds(Object[] store) {
        for (int pass = ((int[]) store[1]).length >> 2; pass > 0; pass--) {
            for (int i = ((int[]) store[1]).length - 2; i > 0; i--) {
                if (((int[]) store[1])[i] > ((int[]) store[1])[i + 1]) {
                    int swap = ((int[]) store[1])[i + 1];
                    ((int[]) store[1])[i + 1] = ((int[]) store[1])[i];
                    ((int[]) store[1])[i] = swap;
                    i -= 2;
                }
            }
        }
    }

    /**
     * Loads the first percent of the waiting ids in order, continuing from the previous call.
     * Example: with 20 ids, 50 loads the first 10, and 100 loads the rest and then drops the list.
     * Values over 100 count as 100.
     */
    public static final void preloadProgress(Object[] store, int percent) {
        if (store[1] == null) {
            return;
        }
        if (((int[]) store[2])[0] == 0) {
            sortPreloadIds(store);
        }
        int target = Math.min(100, percent) * ((int[]) store[1]).length / 100;
        while (((int[]) store[2])[0] < target) {
            if (((int[]) store[1])[((int[]) store[2])[0]] != -1) {
                preloadResource(store, ((int[]) store[1])[((int[]) store[2])[0]]);
            }
            int next = ((int[]) store[2])[0] + 1;
            ((int[]) store[2])[0] = next;
        }
        if (((int[]) store[2])[0] >= ((int[]) store[1]).length) {
            store[1] = null;
        }
    }

    /**
     * Decodes frames right away (bypassQueue true) and stores the animation, wrapped in a player,
     * under its id. An id already present is left alone.
     */
    public static void preloadResource(Object[] store, int resourceId) {
        if (resourceId != -1) {
            if (store[0] == null) {
                Object[] table = new Object[3];
                initTable(table, 673);
                store[0] = table;
            }
            if (lookupEntry((Object[]) store[0], resourceId) == null) {
                AnimationPlayer player = new AnimationPlayer(loadFrame(resourceId, true));
                putEntry((Object[]) store[0], resourceId, player);
            }
        }
    }

    /**
     * Returns the preloaded player. On a miss it loads the player synchronously and prints a
     * warning. Id -1 returns null.
     */
    public static final AnimationPlayer getResource(Object[] store, int resourceId) {
        if (resourceId != -1) {
            AnimationPlayer player;
            if ((player = (AnimationPlayer) lookupEntry((Object[]) store[0], resourceId)) == null) {
                System.err.println("WARNING: non-preloaded rid request, runtime resource loading initiated!!! non preloaded ResourceID = " + resourceId);
                preloadResource(store, resourceId);
                player = (AnimationPlayer) lookupEntry((Object[]) store[0], resourceId);
            }
            return player;
        }
        return null;
    }

    public static final AnimationPlayer getResourceAndStep(Object[] store, int resourceId, boolean reset) {
        AnimationPlayer player;
        if ((player = getResource(store, resourceId)) != null) {
            // true loops endlessly and false plays once, keeping the current elapsed time.
            player.setLoopMode(reset ? -1 : 1);
        }
        return player;
    }

    /**
     * Releases the player's content and empties its table entry.
     */
    public static final void releaseResource(Object[] store, int resourceId) {
        if (resourceId == -1) {
            return;
        }
        removeEntry((Object[]) store[0], resourceId, true);
    }

    /**
     * Releases every stored player and forgets the store, so getSharedStore builds a new one.
     */
    public static final void disposeAll(Object[] store) {
        clearEntries((Object[]) store[0], true);
        store[0] = null;
        store[1] = null;
        sharedStore = null;
    }

    private static void initDefaultStore() {
        initTable(new Object[3], 153);
    }

    /**
     * Table slots: [0] per-slot key arrays, [1] matching value arrays, [2][0] slot count. Keys
     * that hash to the same slot share one bucket array.
     */
    public static void initTable(Object[] table, int slotCount) {
        table[2] = new int[1];
        ((int[]) table[2])[0] = slotCount;
        table[0] = new int[slotCount][];
        table[1] = new Object[slotCount][];
    }

    /**
     * Returns null for a missing key, and also for a key whose value removeEntry cleared.
     */
    public static final Object lookupEntry(Object[] table, int key) {
        if (table[0] == null || table[1] == null) {
            // Tables nulled by clearEntries are rebuilt here with the size held in table[2][0].
            // That value must be positive before any key is hashed.
            table[0] = new int[((int[]) table[2])[0]][];
            table[1] = new Object[((int[]) table[2])[0]][];
        }
        int slot = hashSlot(table, key);
        int index;
        if ((index = indexOfKey(table, slot, key)) < 0) {
            return null;
        }
        return ((Object[][]) table[1])[slot][index];
    }

    /**
     * Replaces the value when the key is already in its bucket; otherwise appends it.
     */
    public static final void putEntry(Object[] table, int key, Object value) {
        if (table[0] == null || table[1] == null) {
            table[0] = new int[((int[]) table[2])[0]][];
            table[1] = new Object[((int[]) table[2])[0]][];
        }
        int slot = hashSlot(table, key);
        int index;
        if ((index = indexOfKey(table, slot, key)) != -1) {
            ((Object[][]) table[1])[slot][index] = value;
            return;
        }
        insertEntry(table, slot, key, value);
    }

    public static int indexOfKey(Object[] table, int slot, int key) {
        int index = -1;
        if (((int[][]) table[0])[slot] != null) {
            for (int i = 0; i < ((int[][]) table[0])[slot].length; i++) {
                if (((int[][]) table[0])[slot][i] == key) {
                    return i;
                }
            }
            return index;
        }
        return index;
    }

    /**
     * A bucket grows by one element per new key, copying the old keys and values.
     */
    public static void insertEntry(Object[] table, int slot, int key, Object value) {
        if (((int[][]) table[0])[slot] == null) {
            ((int[][]) table[0])[slot] = new int[1];
            ((int[][]) table[0])[slot][0] = key;
            ((Object[][]) table[1])[slot] = new Object[1];
            ((Object[][]) table[1])[slot][0] = value;
            return;
        }
        boolean inserted = false;
        for (int i = 0; i < ((int[][]) table[0])[slot].length; i++) {
            if (((int[][]) table[0])[slot][i] == key) {
                ((Object[][]) table[1])[slot][i] = value;
                inserted = true;
                break;
            }
        }
        if (!inserted) {
            int[] newKeys = new int[((int[][]) table[0])[slot].length + 1];
            Object[] newValues = new Object[((Object[][]) table[1])[slot].length + 1];
            for (int i = 0; i < ((int[][]) table[0])[slot].length; i++) {
                newKeys[i] = ((int[][]) table[0])[slot][i];
                newValues[i] = ((Object[][]) table[1])[slot][i];
            }
            newKeys[newKeys.length - 1] = key;
            newValues[newValues.length - 1] = value;
            ((int[][]) table[0])[slot] = newKeys;
            ((Object[][]) table[1])[slot] = newValues;
        }
    }

    /**
     * Mixes the key through repeated multiply and add steps and a shift-xor. The unsigned shift by
     * 16 keeps the value non-negative before the modulo by the slot count.
     */
    public static int hashSlot(Object[] table, int key) {
        int hash = (((-1644122275 + key) * -1644122275 - 1644122275) * -1644122275 - 1644122275 + key) * -1644122275
                - 1644122275;
        return ((hash ^ hash >> 10) * -1644122275 - 1644122275 >>> 16) % ((int[][]) table[0]).length;
    }

    /**
     * Only the value is cleared; the key stays in its bucket, and a later put with that key
     * refills the same position. With release set, the stored player is released first.
     */
    public static final void removeEntry(Object[] table, int key, boolean release) {
        int slot = hashSlot(table, key);
        int index;
        if ((index = indexOfKey(table, slot, key)) < 0) {
            return;
        }
        if (release && ((Object[][]) table[1])[slot][index] != null) {
            ((AnimationPlayer) ((Object[][]) table[1])[slot][index]).release();
        }
        ((Object[][]) table[1])[slot][index] = null;
    }

    /**
     * Releases players when asked, empties every bucket and drops both arrays.
     */
    public static final void clearEntries(Object[] table, boolean release) {
        for (int slot = 0; slot < ((int[][]) table[0]).length; slot++) {
            if (((Object[][]) table[1])[slot] != null) {
                for (int index = 0; index < ((Object[][]) table[1])[slot].length; index++) {
                    if (release && ((Object[][]) table[1])[slot][index] != null) {
                        ((AnimationPlayer) ((Object[][]) table[1])[slot][index]).release();
                    }
                    ((Object[][]) table[1])[slot][index] = null;
                }
            }
        }
        // After this, every lookup or put rebuilds empty tables sized by table[2][0].
        table[0] = null;
        table[1] = null;
    }

    /**
     * Track slots: [0] values, [1] key times, [2] per-key mode, [3] kind and loop length.
     */
    public static void initTrack(Object[] track, int kind, int loopLength) {
        track[3] = new int[2];
        ((int[]) track[3])[0] = kind;
        ((int[]) track[3])[1] = loopLength;
    }

    /**
     * Reads a key count byte, then per key a time int, a mode byte and a value whose width depends
     * on the kind. A track without keys shares emptyInts.
     */
    public static final void readTrack(Object[] track, Object[] cursor, boolean compact) throws IOException {
        int keyCount;
        if ((keyCount = MainCanvas.readUnsignedByte(cursor)) == 0) {
            track[0] = emptyInts;
            track[1] = emptyInts;
            track[2] = emptyInts;
        } else {
            track[0] = new int[keyCount];
            track[1] = new int[keyCount];
            track[2] = new int[keyCount];
        }
        for (int i = 0; i < keyCount; i++) {
            int keyTime = MainCanvas.readInt(cursor);
            ((int[]) track[1])[i] = keyTime;
            ((int[]) track[2])[i] = MainCanvas.readUnsignedByte(cursor);
            int value = -1;
            // The byte width of a key value depends on the track kind. Kinds 1 and 2 read signed
            // bytes when compact is set and shorts otherwise.
            if (((int[]) track[3])[0] == 0 || ((int[]) track[3])[0] == 3 || ((int[]) track[3])[0] == 4) {
                value = MainCanvas.readInt(cursor);
            } else if (((int[]) track[3])[0] == 1 || ((int[]) track[3])[0] == 2) {
                value = compact ? MainCanvas.readSignedByte(cursor) : MainCanvas.readShort(cursor);
            } else if (((int[]) track[3])[0] == 5) {
                value = MainCanvas.readInt(cursor) << 0;
            }
            ((int[]) track[0])[i] = value;
        }
    }

    /**
     * Last key at or before time, scanning from the end; -1 before the first key.
     */
    public static int findTimeIndex(Object[] track, int time) {
        int i = ((int[]) track[1]).length;
        while (--i >= 0) {
            if (time >= ((int[]) track[1])[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Value used when a track has no keys: the default tint for kind 0, 1024 (a factor of 1.0) for
     * kinds 3 and 4, and 0 for offsets and rotation.
     */
    public static int defaultTrackValue(Object[] track) {
        if (((int[]) track[3])[0] == 0) {
            return -8355712;
        }
        if (((int[]) track[3])[0] != 3 && ((int[]) track[3])[0] != 4) {
            return 0;
        }
        return 1024;
    }

    /**
     * Keyframe track layout. track[1] holds ascending key times, track[0] the key values, and
     * track[2] each key's mode: 1 step, 0 linear, 2 quadratic, 3 ease-in, 4 ease-in-out. Any other
     * mode returns -1. track[3][0] is the track kind and track[3][1] the loop length.
     */
    public static final int sampleKeys(Object[] track, int time, boolean loop) {
        if (((int[]) track[1]).length == 0) {
            return defaultTrackValue(track);
        }
        int startIndex = findTimeIndex(track, time);
        // A step-mode key holds its value until the next key.
        if (((int[]) track[2])[startIndex] == 1) {
            return ((int[]) track[0])[startIndex];
        }
        int offset = time - ((int[]) track[1])[startIndex];
        int endIndex = 0;
        int span = 0;
        // At the last key, a looping track interpolates toward key 0 across the rest of the loop
        // length; a non-looping one holds. Example: loop length 1000 and last key at 800 give a
        // span of 200.
        if ((endIndex = startIndex + 1) == ((int[]) track[1]).length) {
            if (!loop) {
                return ((int[]) track[0])[startIndex];
            }
            endIndex = 0;
            span = ((int[]) track[3])[1] - ((int[]) track[1])[startIndex];
        } else {
            span = ((int[]) track[1])[endIndex] - ((int[]) track[1])[startIndex];
        }
        int start = ((int[]) track[0])[startIndex];
        int end = ((int[]) track[0])[endIndex];
        // Mode 0 interpolates linearly. Colour tracks are handled per channel, so channels do not
        // carry into each other; other kinds interpolate the single value. Modes 2, 3 and 4 call
        // easeIn, easeOut and easeInOut in the same way.
        if (((int[]) track[2])[startIndex] == 0) {
            if (((int[]) track[3])[0] == 0) {
                return blendColor(start, end, offset, span);
            }
            return mixChannel(start, end, offset, span);
        } else if (((int[]) track[2])[startIndex] == 2) {
            if (((int[]) track[3])[0] == 0) {
                int startAlpha = start >>> 24;
                int endAlpha = end >>> 24;
                int alpha = easeIn(startAlpha, endAlpha, offset, span);
                int startRed = start >> 16 & 0xFF;
                int endRed = end >> 16 & 0xFF;
                int red = easeIn(startRed, endRed, offset, span);
                int startGreen = start >> 8 & 0xFF;
                int endGreen = end >> 8 & 0xFF;
                int green = easeIn(startGreen, endGreen, offset, span);
                int startBlue = start & 0xFF;
                int endBlue = end & 0xFF;
                int blue = easeIn(startBlue, endBlue, offset, span);
                return alpha << 24 | red << 16 | green << 8 | blue;
            }
            return easeIn(start, end, offset, span);
        } else if (((int[]) track[2])[startIndex] == 3) {
            if (((int[]) track[3])[0] == 0) {
                int startAlpha = start >>> 24;
                int endAlpha = end >>> 24;
                int alpha = easeOut(startAlpha, endAlpha, offset, span);
                int startRed = start >> 16 & 0xFF;
                int endRed = end >> 16 & 0xFF;
                int red = easeOut(startRed, endRed, offset, span);
                int startGreen = start >> 8 & 0xFF;
                int endGreen = end >> 8 & 0xFF;
                int green = easeOut(startGreen, endGreen, offset, span);
                int startBlue = start & 0xFF;
                int endBlue = end & 0xFF;
                int blue = easeOut(startBlue, endBlue, offset, span);
                return alpha << 24 | red << 16 | green << 8 | blue;
            }
            return easeOut(start, end, offset, span);
        } else if (((int[]) track[2])[startIndex] == 4) {
            if (((int[]) track[3])[0] == 0) {
                int startAlpha = start >>> 24;
                int endAlpha = end >>> 24;
                int alpha = easeInOut(startAlpha, endAlpha, offset, span);
                int startRed = start >> 16 & 0xFF;
                int endRed = end >> 16 & 0xFF;
                int red = easeInOut(startRed, endRed, offset, span);
                int startGreen = start >> 8 & 0xFF;
                int endGreen = end >> 8 & 0xFF;
                int green = easeInOut(startGreen, endGreen, offset, span);
                int startBlue = start & 0xFF;
                int endBlue = end & 0xFF;
                int blue = easeInOut(startBlue, endBlue, offset, span);
                return alpha << 24 | red << 16 | green << 8 | blue;
            }
            return easeInOut(start, end, offset, span);
        }
        return -1;
    }

    public static final int keyCount(Object[] track) {
        return ((int[]) track[1]).length;
    }

    /**
     * Quadratic ease in integer math. Example: 0 to 100 over span 10 at offset 5 gives 25/10 = 2,
     * then 100*2/10 = 20. The early division truncates, so the curve moves in coarse steps.
     */
    public static int easeIn(int start, int end, int offset, int span) {
        return (end - start) * (offset * offset / span) / span + start;
    }


    public static int[][] primaryTables;
    public static int[][] secondaryTables;
    public static Vector layoutTable;
    public static Object[] defaultItemStyle;
    public static Object[] defaultDetailStyle;

    public static int easeOut(int start, int end, int offset, int span) {
        // Quadratic ease-out in fixed-point integers: the fraction offset/span is never formed,
        // so each product is divided by span straight away to keep precision. Example: start
        // 0, end 100, offset 5, span 10 gives -100*5/10 = -50, then -50*(5-20)/10 = 75. A
        // span of zero throws ArithmeticException.
        return -(end - start) * offset / span
                * (offset - (span << 1)) / span + start;
    }

    public static int easeInOut(int start, int end, int offset, int span) {
        int doubled;
        // Before the midpoint, offset doubled is still under span and the value eases in over
        // the first half of the range. From the midpoint on, pastMidpoint restarts at 0 and the
        // second half eases out. Example: 0 to 100 over 10 at offset 2 gives doubled 4,
        // 50*(16/10)/10 + 0 = 5.
        // The integer division in 16/10 truncates, so small values step coarsely.
        if ((doubled = offset << 1) < span) {
            return (end - start >> 1) * (doubled * doubled / span) / span + start;
        }
        int pastMidpoint = doubled - span;
        return -(end - start >> 1)
                * (pastMidpoint * (pastMidpoint - (span << 1)) / span - span) / span + start;
    }

    private static void initEmptyInts() {
        emptyInts = new int[0];
    }

    public static void setFont(Object[] style, Font font, int textColor, int shadowColor) throws IOException {
        // Layout of a font descriptor: style[0] is the Font, style[1] holds {text colour, shadow
        // colour}, and style[2][0] is true when a shadow is drawn. A shadow colour of -1 means no
        // outline.
        style[1] = new int[2];
        style[2] = new boolean[1];
        style[0] = font;
        ((int[])style[1])[0] = textColor;
        ((int[])style[1])[1] = shadowColor;
        ((boolean[])style[2])[0] = (shadowColor != -1);
    }

    /**
     * Adds 2 pixels for the outline when a shadow colour is set. textHeight does the same;
     * charWidth does not.
     */
    public static final int textWidth(Object[] style, String text) {
        return ((Font)style[0]).stringWidth(text) + (((boolean[])style[2])[0] ? 2 : 0);
    }

    public static final int charWidth(Object[] style, char c) {
        return ((Font)style[0]).charWidth(c);
    }

    /**
     * The width wrapText takes off each line for the outline.
     */
    public static final int extraWidth(Object[] style) {
        return ((boolean[])style[2])[0] ? 2 : 0;
    }

    public static final int textHeight(Object[] style) {
        return ((Font)style[0]).getHeight() + (((boolean[])style[2])[0] ? 2 : 0);
    }

    /**
     * With an outline, the text moves one pixel in from the anchored side. It is then drawn four
     * times one pixel off in the shadow colour and once in the text colour. The previous colour is
     * restored at the end.
     */
    public static final void drawText(Object[] style, Graphics g, String text, int x, int y, int anchor) {
        g.setFont((Font)style[0]);
        int savedColor = g.getColor();
        if (((boolean[])style[2])[0]) {
            if ((anchor & Graphics.LEFT) != 0) {
                x++;
            }
            else if ((anchor & Graphics.RIGHT) != 0) {
                x--;
            }
            if ((anchor & Graphics.TOP) != 0) {
                y++;
            }
            else if ((anchor & Graphics.BOTTOM) != 0) {
                y--;
            }
            // outline drawn in the shadow colour around the text
            g.setColor(((int[])style[1])[1]);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(((int[])style[1])[0]);
        g.drawString(text, x, y, anchor);
        g.setColor(savedColor);
    }

    /**
     * Region layout: x, y, width, height, then the id that findRegion matches.
     */
    public static void setRegion(int[] region, int x, int y, int width, int height, int id) {
        region[0] = x;
        region[1] = y;
        region[2] = width;
        region[3] = height;
        region[4] = id;
    }

    /**
     * The index resource holds one int id per palette (its size divided by 4). Each palette is a
     * run of RGB triples made opaque; a palette whose read fails stays partly filled.
     */
    public static void loadPalettes() {
        Object[] cursor;
        palettes = new int[MainCanvas.streamSize(cursor = MainCanvas.openCursor(3145728)) >> 2][];
        for (int i = 0; i < palettes.length; ++i) {
            try {
                Object[] paletteCursor;
                palettes[i] = new int[MainCanvas.streamSize(paletteCursor = MainCanvas.openCursor(MainCanvas.readInt(cursor))) / 3];
                for (int j = 0; j < palettes[i].length; ++j) {
                    int red = MainCanvas.readUnsignedByte(paletteCursor);
                    int green = MainCanvas.readUnsignedByte(paletteCursor);
                    int blue = MainCanvas.readUnsignedByte(paletteCursor);
                    palettes[i][j] = (red << 16 | green << 8 | blue | 0xFF000000);
                }
                // first palette entry is transparent
                palettes[i][0] = 0;
            }
            catch (IOException ex) {}
        }
    }

    /**
     * Moves the decode queue's read position back to its first entry.
     */
    public static void resetPageTotal() {
        queueNext = 0;
    }

    /**
     * Returns null when the resource fails to read. With bypassQueue, frame images are decoded
     * now; without it, they go to the decode queue.
     */
    public static Object[] loadFrame(int id, boolean bypassQueue) {
        if (!bypassQueue) {
            // A load without bypassQueue first resets the queue read position.
            resetPageTotal();
        }
        Object[] loaded = null;
        try {
            Object[] animation = new Object[7];
            loadAnimation(animation, id, bypassQueue);
            loaded = animation;
        }
        catch (IOException ex) {}
        return loaded;
    }

    public static Object[] loadFrameKeep(int id) {
        return loadFrame(id, false);
    }

    public static Object[][] loadFrames(int[] ids, boolean bypassQueue) {
        Object[][] animations = new Object[ids.length][];
        for (int i = 0; i < ids.length; ++i) {
            animations[i] = loadFrame(ids[i], bypassQueue);
        }
        return animations;
    }

    public static Object[][] loadFrames(int[] ids) {
        return loadFrames(ids, false);
    }

    /**
     * Unscaled, unflipped decode; the Image is taken from slot 2 of the frame array.
     */
    public static Image getImage(int id) {
        return (Image)loadUnscaled(id)[2];
    }

    public static Object[] loadUnscaled(int id) {
        return loadScaledFrame(id, 0, 1024);
    }

    public static Object[] findCachedFrame() {
        return null;
    }

    public static void cacheFrame(Object[] frame, int id, int flipFlags, int widthScaling, int heightScaling) {
        if (namedCache == null) {
            namedCache = new Hashtable();
        }
        // The key combines flip flags, width and height scaling and id, so the same image at
        // another scale or flip is stored separately.
        String key = "" + flipFlags + "." + widthScaling + "." + heightScaling + "." + id;
        namedCache.put(key, frame);
    }

    /**
     * Reads a scaling byte, the image id and the format, decodes the image, and caches the result.
     * Id -1 gives null.
     */
    public static Object[] loadScaledFrame(int id, int flipFlags, int scaling) {
        Object[] frame = null;
        if (id != -1) {
            if ((frame = findCachedFrame()) != null) {
                return frame;
            }
            Object[] cursor = MainCanvas.openCursor(id);
            try {
                // The high nibble of the first byte, plus 1, multiplies the requested scaling. For
                // example, 0x20 gives 3.
                int scaleFactor = (MainCanvas.readUnsignedByte(cursor) >> 4) + 1;
                frame = decodeFrame(MainCanvas.readInt(cursor), MainCanvas.readUnsignedByte(cursor), flipFlags, scaleFactor * scaling);
            }
            catch (IOException ex) {}
            // A frame that failed to decode is not cached.
            if (frame != null) {
                cacheFrame(frame, id, flipFlags, scaling, scaling);
            }
        }
        return frame;
    }

    /**
     * Each new entry is moved down past entries with larger ids, but only within the unprocessed
     * part after queueNext. Example: with pending ids 4 and 9, adding 6 gives 4, 6, 9.
     */
    public static void enqueue(int slot, int imageId, int format, int flipFlags, int scaleFactor) {
        if (decodeQueue == null) {
            decodeQueue = new int[660];
        }
        final int offset;
        // Each queue entry is 5 ints (slot, image id, format, flip flags, scale factor). The array
        // doubles when full: 660 ints, or 132 entries, at the start.
        if ((offset = queueLength * 5) == decodeQueue.length) {
            int[] grown = new int[decodeQueue.length << 1];
            System.arraycopy(decodeQueue, 0, grown, 0, offset);
            decodeQueue = grown;
        }
        decodeQueue[offset] = slot;
        decodeQueue[offset + 1] = imageId;
        decodeQueue[offset + 2] = format;
        decodeQueue[offset + 3] = flipFlags;
        decodeQueue[offset + 4] = scaleFactor;
        ++queueLength;
        // keep the entries not yet processed sorted by image id
        for (int i = offset; i > queueNext * 5 && decodeQueue[i + 1] < decodeQueue[i + 1 - 5]; i -= 5) {
            swapRange(decodeQueue, i, i - 5, 5);
        }
    }

    /**
     * Returns in out the slot of a decoded or queued frame for imageId, format and scale, plus the
     * flip flags to apply when drawing. An existing match is reused; otherwise a free slot (id -1)
     * is taken, or a new one appended, doubling the parallel arrays when full. Frames are always
     * decoded without flip, so flips come from the draw transform.
     */
    public static void acquireFrame(int imageId, int format, int flipFlags, int scaleFactor, boolean bypassQueue, int[] out) {
        out[1] = 0;
        // The lookup key is the scale factor minus one, shifted into the high byte. Frames of the
        // same image at different scales therefore take different slots.
        final int scaleKey = ((scaleFactor - 1 << 8) | 0);
        int slot;
        if ((slot = findSlot(imageId, format, scaleKey)) == -1) {
            if ((slot = findSlot(-1, 0, 0)) == -1) {
                if ((slot = AnimationPlayer.frameTable.size()) == AnimationPlayer.frameImageIds.length) {
                    int[] imageIds = new int[slot << 1];
                    byte[] formats = new byte[slot << 1];
                    short[] useCounts = new short[slot << 1];
                    short[] scaleKeys = new short[slot << 1];
                    System.arraycopy(AnimationPlayer.frameImageIds, 0, imageIds, 0, slot);
                    System.arraycopy(AnimationPlayer.frameFormats, 0, formats, 0, slot);
                    System.arraycopy(AnimationPlayer.frameUseCounts, 0, useCounts, 0, slot);
                    System.arraycopy(AnimationPlayer.frameScaleKeys, 0, scaleKeys, 0, slot);
                    AnimationPlayer.frameImageIds = imageIds;
                    AnimationPlayer.frameFormats = formats;
                    AnimationPlayer.frameUseCounts = useCounts;
                    AnimationPlayer.frameScaleKeys = scaleKeys;
                }
                // Only a newly appended slot needs its count reset. A freed slot already has count
                // 0, because releaseUnused only frees slots with no users.
                AnimationPlayer.frameUseCounts[slot] = 0;
            }
            AnimationPlayer.frameImageIds[slot] = imageId;
            AnimationPlayer.frameFormats[slot] = (byte)format;
            AnimationPlayer.frameScaleKeys[slot] = (short)scaleKey;
            if (slot == AnimationPlayer.frameTable.size()) {
                AnimationPlayer.frameTable.addElement(null);
            }
            if (bypassQueue) {
                // Scale factors are passed as fixed point with 1024 as 1.0, so a factor of 2
                // becomes 2048.
                Object[] frame = decodeFrame(imageId, format, 0, scaleFactor << 10);
                AnimationPlayer.frameTable.setElementAt(frame, slot);
            }
            else {
                enqueue(slot, imageId, format, 0, scaleFactor);
            }
            out[0] = slot;
            out[1] = flipFlags;
            return;
        }
        out[0] = slot;
        out[1] = flipFlags;
    }

    public static int getQueueSize() {
        return queueLength;
    }

    /**
     * Decodes the next queued entry unless its slot was filled in the meantime, then advances.
     * Processing the last entry clears the queue.
     */
    public static void processQueued() {
        int offset = queueNext * 5;
        int slot;
        if ((frameAt(slot = decodeQueue[offset++])) == null) {
            AnimationPlayer.frameTable.setElementAt(decodeFrame(decodeQueue[offset++], decodeQueue[offset++], decodeQueue[offset++], decodeQueue[offset] << 10), slot);
        }
        ++queueNext;
        if (queueNext == queueLength) {
            clearQueue();
        }
    }

    /**
     * Drops the queue array and zeroes both positions; enqueue allocates a fresh array on its next
     * call.
     */
    public static void clearQueue() {
        decodeQueue = null;
        queueNext = (queueLength = 0);
    }

    /**
     * Swaps two runs of length ints. enqueue uses it to move a whole five-int entry.
     */
    public static void swapRange(int[] values, int first, int second, int length) {
        for (--length; length >= 0; --length) {
            int tmp = values[first];
            values[first] = values[second];
            values[second] = tmp;
            ++first;
            ++second;
        }
    }

    /**
     * Decodes an image resource into a frame; the first two bytes hold the width. Example for
     * format 254: width 10 and 302 bytes give (302 - 2) / 10 = 30, divided by 3 bytes per pixel
     * for 10 rows.
     */
    public static Object[] decodeFrame(int imageId, int format, int flipFlags, int scaling) {
        // Format 253 marks a frame built by MainCanvas rather than decoded from raw pixels.
        if (format == 253) {
            final Object[] frame = new Object[5];
            MainCanvas.initFromResource(frame, imageId);
            return frame;
        }
        byte[] data = MainCanvas.readResource(imageId);
        int width = data[0] << 8 | (data[1] & 0xFF);
        int height;
        int pixelOffset;
        int[] palette;
        if (format == 254 || format == 255) {
            // 254: RGB, 255: ARGB
            height = (data.length - 2) / width;
            pixelOffset = 2;
            if (format == 254) {
                height /= 3;
            }
            else {
                height >>= 2;
            }
            palette = null;
        }
        else {
            // paletted image, format selects the palette
            height = (data.length - 10) / width;
            pixelOffset = 10;
            palette = palettes[format];
            // Format -1 tells toPixels to read 1 byte per pixel as a palette index.
            format = -1;
        }
        return makeImage(palette, data, width, height, format, pixelOffset, flipFlags, scaling);
    }

    /**
     * Applies a fixed-point scaling (1024 = 1.0) to a size, never going below 1. Example: 100 at
     * 512 gives 50.
     */
    public static int scaleDim(int dim, int scaling) {
        final int scaled;
        return (scaled = dim * scaling >> 10) > 0 ? scaled : 1;
    }

    /**
     * Nearest-neighbour scaling: each output row and column maps back to source index * 1024 /
     * scaling. Example: at 2048, output row 5 reads source row 2. Unscaled paletted rows take a
     * faster path that maps bytes straight through the palette.
     */
    public static int[] toPixels(int[] palette, byte[] data, int width, int height, int format, int pixelOffset, int flipFlags, int scaling) {
        int bytesPerPixel = 4;
        if (format == -1) {
            bytesPerPixel = 1;
        }
        else if (format == 254) {
            bytesPerPixel = 3;
        }
        final int sourceWidth = width;
        final int scaledWidth = scaleDim(width, scaling);
        final int scaledHeight = scaleDim(height, scaling);
        final int[] pixels = new int[scaledWidth * scaledHeight];
        int offset = 0;
        for (int i = 0; i < scaledHeight; ++i) {
            int j = i;
            if (scaling != 1024) {
                j = (j << 10) / scaling;
            }
            final int dataOffset = j * (sourceWidth * bytesPerPixel) + pixelOffset;
            if (format == -1 && scaling == 1024) {
                int remaining = scaledWidth;
                int index = dataOffset;
                while (--remaining >= 0) {
                    pixels[offset++] = palette[data[index++] & 0xFF];
                }
            }
            else {
                for (int k = 0; k < scaledWidth; ++k) {
                    j = k;
                    if (scaling != 1024) {
                        j = (j << 10) / scaling;
                    }
                    final int pixelIndex = dataOffset + j * bytesPerPixel;
                    if (format == -1) {
                        pixels[offset++] = palette[data[pixelIndex] & 0xFF];
                    }
                    else {
                        int red = (data[pixelIndex] & 0xFF) << 16;
                        int green = (data[pixelIndex + 1] & 0xFF) << 8;
                        int blue = data[pixelIndex + 2] & 0xFF;
                        if (format == 255) {
                            int alpha = (data[pixelIndex + 3] & 0xFF) << 24;
                            pixels[offset++] = (alpha | red | green | blue);
                        }
                        else {
                            pixels[offset++] = (0xFF000000 | red | green | blue);
                        }
                    }
                }
            }
        }
        flipPixels(pixels, scaledWidth, scaledHeight, flipFlags);
        return pixels;
    }

    public static Object[] makeImage(int[] palette, byte[] data, int width, int height, int format, int pixelOffset, int flipFlags, int scaling) {
        final int[] pixels = toPixels(palette, data, width, height, format, pixelOffset, flipFlags, scaling);
        final int scaledWidth = scaleDim(width, scaling);
        final int scaledHeight = scaleDim(height, scaling);
        final Object[] frame = new Object[5];
        // RGB (format 254) images are created without alpha. Paletted and ARGB images keep it, so
        // palette entry 0 is transparent.
        MainCanvas.initImageBuffer(frame, Image.createRGBImage(pixels, scaledWidth, scaledHeight, format != 254));
        return frame;
    }

    /**
     * Flag 1 mirrors horizontally and flag 2 vertically. With both set the buffer is reversed,
     * which turns the image half a turn.
     */
    public static void flipPixels(int[] pixels, int width, int height, int flipFlags) {
        if (flipFlags == 0) {
            return;
        }
        if ((flipFlags & 0x3) == 0x3) {
            // both directions: reverse the whole buffer
            int i = 0;
            int half = width * height >> 1;
            int j;
            for (j = width * height - 1; j >= half; --j) {
                final int pixel = pixels[j];
                pixels[j] = pixels[i];
                pixels[i++] = pixel;
            }
        }
        else if ((flipFlags & 0x1) != 0x0) {
            // horizontal mirror, row by row
            int offset = 0;
            // Example: width 5 gives half 2, so columns 0 and 4 and columns 1 and 3 are swapped
            // and the middle stays. After the inner loop, offset is at the row start plus 2, and
            // adding width - half moves it to the next row.
            int halfWidth = width >> 1;
            for (int i = height; --i >= 0; offset += width - halfWidth) {
                int end = offset + width - 1;
                for (int middle = offset + halfWidth; offset < middle; ++offset) {
                    final int pixel = pixels[offset];
                    pixels[offset] = pixels[end];
                    pixels[end--] = pixel;
                }
            }
        }
        else {
            // vertical mirror, column by column
            int lastRowOffset = (height - 1) * width;
            int halfHeight = height >> 1;
            int j = width;
            while (--j >= 0) {
                int top = j;
                int bottom = lastRowOffset + j;
                for (int middle = j + halfHeight * width; top < middle; top += width, bottom -= width) {
                    final int pixel = pixels[top];
                    pixels[top] = pixels[bottom];
                    pixels[bottom] = pixel;
                }
            }
        }
    }

    /**
     * Prepares an empty layout for itemCount items of the given type, all marked empty (-1), with
     * no selection. The arrows become new copies of the templates, replacing the shared upArrow
     * and downArrow that every layout uses. The margin width, height and bottom inset start at the
     * screen size and line height.
     */
    public static void setupFrame(Object[] layout, int type, int itemCount, int alignment) {
        ((int[])layout[17])[31] = type;
        ((int[])layout[17])[50] = -1;
        ((int[])layout[17])[1] = 0;
        ((int[])layout[17])[0] = 0;
        ((int[])layout[17])[49] = alignment;
        ((int[])layout[17])[2] = 0;
        ((int[])layout[17])[37] = alignment;
        layout[6] = new int[itemCount];
        for (int i = 0; i < itemCount; ++i) {
            ((int[])layout[6])[i] = -1;
        }
        layout[28] = new String[itemCount];
        layout[18] = new String[itemCount][];
        layout[12] = new int[itemCount];
        layout[11] = new int[itemCount];
        layout[0] = new Image[itemCount][];
        layout[29] = new AnimationPlayer[itemCount];
        // The scroll arrows are copies, so later changes to the source sets do not alter them.
        upArrow = upArrowTemplate.copy();
        downArrow = downArrowTemplate.copy();
        ((int[])layout[17])[36] = itemCount;
        ((int[])layout[17])[39] = 1;
        ((boolean[])layout[31])[6] = false;
        ((int[])layout[17])[54] = 1;
        if (type == 3) {
            layout[2] = new Object[itemCount][];
        }
        ((int[])layout[5])[0] = -1;
        ((int[])layout[5])[1] = -1;
        setFonts(layout, defaultTitleStyle, defaultItemStyle, defaultDetailStyle);
        setStyle(layout, 2);
        itemCount = MainCanvas.getScreenWidth();
        ((int[])layout[17])[28] = itemCount;
        itemCount = MainCanvas.getScreenHeight();
        ((int[])layout[17])[29] = itemCount;
        alignment = MainCanvas.getLineHeight();
        ((int[])layout[17])[30] = alignment;
    }

    /**
     * Slot 0 holds the command that key 5 and selection use; slot 1 holds the command that gives
     * action 0 on grids.
     */
    public static final void setSoftKey(Object[] layout, int command, int slot) {
        ((int[])layout[5])[slot] = command;
    }

    /**
     * Adds delta to the use count of every frame and nested layout the animation's commands refer
     * to. Shared segments are skipped because their layer is another segment's layer, counted
     * there. Frame counts stop at 0. A layout whose count reaches 0 is released, and its slot is
     * emptied for addLayout to reuse.
     */
    public static void adjustUseCounts(Object[] animation, int delta) {
        if (animation != null) {
            int i = segmentCount(animation);
            while (--i >= 0) {
                if (isSharedSegment(animation, i)) {
                    continue;
                }
                int[][] commands = (int[][])getSegment(animation, i)[0];
                int j = commands.length;
                while (--j >= 0) {
                    int[] command = commands[j];
                    int type = command[0];
                    if (type == 1) {
                        int slot = command[3];
                        int useCount;
                        if ((useCount = frameUseCounts[slot] + delta) < 0) {
                            useCount = 0;
                        }
                        AnimationPlayer.frameUseCounts[slot] = (short)useCount;
                        continue;
                    }
                    if (type == 9) {
                        int slot = command[4];
                        layoutUseCounts[slot] += delta;
                        if (layoutUseCounts[slot] <= 0) {
                            layoutUseCounts[slot] = 0;
                            AnimationPlayer player;
                            if ((player = layoutAt(slot)) != null) {
                                player.release();
                                layoutTable.setElementAt(null, slot);
                            }
                        }
                    }
                }
            }
        }
    }

    public static int findSlot(int imageId, int format, int scaleKey) {
        int i = AnimationPlayer.frameTable.size();
        while (--i >= 0) {
            // Searching for id -1 matches any free slot, whatever its format or scale key.
            if (AnimationPlayer.frameImageIds[i] == imageId && (imageId == -1 || (format == (AnimationPlayer.frameFormats[i] & 0xFF) && scaleKey == AnimationPlayer.frameScaleKeys[i]))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Frees decoded frames that have no users and marks their slots free with id -1, so
     * acquireFrame can reuse them.
     */
    private static void releaseUnused() {
        int i = AnimationPlayer.frameTable.size();
        while (--i >= 0) {
            if (AnimationPlayer.frameUseCounts[i] == 0 && frameAt(i) != null) {
                AnimationPlayer.frameTable.setElementAt(null, i);
                AnimationPlayer.frameImageIds[i] = -1;
            }
        }
    }

    /**
     * Returns the slot of a loaded layout with this id, or loads it into the first empty slot. The
     * placeholder keeps that slot taken while loadFrame runs, since nested layouts inside it call
     * addLayout too. The use count is not changed here; the owning animation adds it later through
     * adjustUseCounts.
     */
    public static int addLayout(int id, boolean bypassQueue) {
        if (layoutIds == null) {
            layoutIds = new int[132];
            layoutUseCounts = new short[132];
            layoutTable = new Vector(132);
        }
        int size = layoutTable.size();
        for (int i = 0; i < size; ++i) {
            if (id == layoutIds[i] && layoutTable.elementAt(i) != null) {
                return i;
            }
        }
        int slot;
        for (slot = 0; slot < size && layoutTable.elementAt(slot) != null; ++slot) {}
        // The id and count arrays double when the slot index reaches their length. layoutTable
        // grows by one element.
        if (slot >= layoutIds.length) {
            final int oldLength;
            short[] useCounts = new short[(oldLength = layoutIds.length) << 1];
            int[] layoutIds = new int[oldLength << 1];
            System.arraycopy(AnimationPlayer.layoutUseCounts, 0, useCounts, 0, oldLength);
            System.arraycopy(AnimationPlayer.layoutIds, 0, layoutIds, 0, oldLength);
            AnimationPlayer.layoutUseCounts = useCounts;
            AnimationPlayer.layoutIds = layoutIds;
        }
        if (slot == size) {
            layoutTable.addElement(null);
        }
        if (AnimationPlayer.loadingPlaceholder == null) {
            AnimationPlayer.loadingPlaceholder = new Object();
        }
        // placeholder marks the slot as taken while the layout loads
        layoutTable.setElementAt(AnimationPlayer.loadingPlaceholder, slot);
        layoutIds[slot] = id;
        final AnimationPlayer player = new AnimationPlayer(loadFrame(id, bypassQueue));
        // Rewinds the nested player in mode -2 without hold, so the child's own loop flag decides.
        player.restart(0, -2, false);
        layoutTable.setElementAt(player, slot);
        return slot;
    }

    public static Object[] frameAt(int slot) {
        return (Object[])AnimationPlayer.frameTable.elementAt(slot);
    }

    public static AnimationPlayer layoutAt(int slot) {
        return (AnimationPlayer)layoutTable.elementAt(slot);
    }

    /**
     * Linear blend per channel. Alpha and red are blended after shifting down, green in place and
     * then masked, blue directly.
     */
    public static int blendColor(int startColor, int endColor, int offset, int span) {
        return mixChannel(startColor >>> 24, endColor >>> 24, offset, span) << 24 | mixChannel(startColor >> 16 & 0xFF, endColor >> 16 & 0xFF, offset, span) << 16 | (mixChannel(startColor & 0xFF00, endColor & 0xFF00, offset, span) & 0xFF00) | mixChannel(startColor & 0xFF, endColor & 0xFF, offset, span);
    }

    /**
     * Example: 0 to 255 over span 4 at offset 1 gives 63.
     */
    public static int mixChannel(int start, int end, int offset, int span) {
        return start + (end - start) * offset / span;
    }

    /**
     * Frame tables start with room for 132 slots, and acquireFrame doubles them on demand.
     */
    private static void initTables() {
        AnimationPlayer.frameTable = new Vector(132, 132);
        AnimationPlayer.frameUseCounts = new short[132];
        AnimationPlayer.frameImageIds = new int[132];
        AnimationPlayer.frameFormats = new byte[132];
        AnimationPlayer.frameScaleKeys = new short[132];
    }

    /**
     * Allocates the layout's number block (layout[17]), flags (layout[31]), result pair
     * (layout[4]) and soft-key commands (layout[5]).
     */
    public static void allocState(Object[] layout) {
        layout[17] = new int[57];
        layout[31] = new boolean[8];
        layout[4] = new int[2];
        layout[5] = new int[2];
    }

    /**
     * setupFrame reads these for layouts created afterwards.
     */
    public static void setDefaultStyles(Object[] titleStyle, Object[] itemStyle, Object[] detailStyle) {
        defaultTitleStyle = titleStyle;
        defaultItemStyle = itemStyle;
        defaultDetailStyle = detailStyle;
    }

    public static void setScrollArrows(AnimationPlayer upArrowPlayer, AnimationPlayer downArrowPlayer) {
        upArrowTemplate = upArrowPlayer;
        downArrowTemplate = downArrowPlayer;
        upArrowSpace = 0;
        // The spaces are set to the tallest arrow across all frame sets plus a 2-pixel margin.
        for (int i = 0; i < upArrowPlayer.getFrameSetCount(); ++i) {
            // restart with each set index makes getHeight read that set's size, and the players
            // are left on their last set. Example: heights 10 and 12 give a space of 14.
            upArrowPlayer.restart(i, -1, true);
            upArrowSpace = Math.max(upArrowSpace, upArrowPlayer.getHeight() + 2);
        }
        downArrowSpace = 0;
        for (int i = 0; i < downArrowPlayer.getFrameSetCount(); ++i) {
            downArrowPlayer.restart(i, -1, true);
            downArrowSpace = Math.max(downArrowSpace, downArrowPlayer.getHeight() + 2);
        }
    }


	private int child;
	public static int[][] emptyIndexTable;
	public static AnimationPlayer upArrow;
	public static AnimationPlayer downArrow;
	// Set while a child layout of a tabbed layout is updated, so the shared arrows advance only once
	public static boolean nestedUpdate;
	public static int tabArrowWidth;
	public static int tabArrowSpacing;

	/**
	 * Sets the layout flags for a style: [0] body background, [1] border, [2] header placed by
	 * margins, [3] header background, [4] prefer reduced height. Colours go to layout[17][20..23].
	 * A border gives margins of 1, no border margins of 4. The id is kept in layout[17][19];
	 * styles 8 and 9 also change timers and choice drawing elsewhere.
	 */
	public static final void setStyle(Object[] layout, int styleId) {
		switch (styleId) {
			case 1:
				((boolean[]) layout[31])[0] = true;
				((int[]) layout[17])[20] = 16777215;
				((int[]) layout[17])[21] = 16777215;
				((boolean[]) layout[31])[2] = false;
				((boolean[]) layout[31])[3] = false;
				((boolean[]) layout[31])[1] = false;
				((boolean[]) layout[31])[4] = true;
				break;
			case 2:
			case 8:
			case 9:
				((boolean[]) layout[31])[0] = false;
				((boolean[]) layout[31])[2] = true;
				((boolean[]) layout[31])[1] = false;
				((boolean[]) layout[31])[4] = true;
				break;
			case 3:
				((boolean[]) layout[31])[0] = true;
				((int[]) layout[17])[20] = 13434828;
				((int[]) layout[17])[21] = 10092441;
				((boolean[]) layout[31])[2] = false;
				((boolean[]) layout[31])[3] = true;
				((int[]) layout[17])[22] = 13421823;
				((int[]) layout[17])[23] = 10066431;
				((boolean[]) layout[31])[1] = false;
				((boolean[]) layout[31])[4] = true;
				break;
			case 4:
				((boolean[]) layout[31])[0] = true;
				((int[]) layout[17])[20] = 13434828;
				((int[]) layout[17])[21] = 10092441;
				((boolean[]) layout[31])[2] = true;
				((boolean[]) layout[31])[3] = true;
				((int[]) layout[17])[22] = 13421823;
				((int[]) layout[17])[23] = 10066431;
				((boolean[]) layout[31])[1] = true;
				((boolean[]) layout[31])[4] = false;
				break;
			case 5:
				((boolean[]) layout[31])[0] = true;
				((int[]) layout[17])[20] = 13434828;
				((int[]) layout[17])[21] = 10092441;
				((boolean[]) layout[31])[2] = false;
				((boolean[]) layout[31])[3] = true;
				((boolean[]) layout[31])[1] = true;
				((boolean[]) layout[31])[4] = false;
				break;
			case 6:
				((boolean[]) layout[31])[0] = false;
				((boolean[]) layout[31])[2] = false;
				((boolean[]) layout[31])[3] = true;
				((int[]) layout[17])[22] = 13421823;
				((int[]) layout[17])[23] = 10066431;
				((boolean[]) layout[31])[1] = false;
				((boolean[]) layout[31])[4] = false;
				break;
			case 7:
				((boolean[]) layout[31])[0] = false;
				((boolean[]) layout[31])[2] = false;
				((boolean[]) layout[31])[3] = true;
				((int[]) layout[17])[22] = 13421823;
				((int[]) layout[17])[23] = 10066431;
				((boolean[]) layout[31])[1] = true;
				((boolean[]) layout[31])[4] = false;
				break;
			default:
				break;
		}
		if (((boolean[]) layout[31])[1]) {
			((int[]) layout[17])[24] = 1;
			((int[]) layout[17])[25] = 1;
		} else {
			((int[]) layout[17])[24] = 4;
			((int[]) layout[17])[25] = 4;
		}
		((int[]) layout[17])[19] = styleId;
	}

	/**
	 * The title shows when text or an image is set. layoutHeader later moves the text into
	 * layout[27].
	 */
	public static final void setTitle(Object[] layout, String text, Image image, int align) {
		((boolean[]) layout[31])[6] = text != null || image != null;
		layout[25] = text;
		layout[26] = image;
		((int[]) layout[17])[37] = align;
	}

	public static final void setTitle(Object[] layout, String text, AnimationPlayer player, int align) {
		// Flag 6 is taken from the text first and then ORed with the player, so a player
		// alone still shows a title.
		setTitle(layout, text, (Image) null, align);
		boolean hasTitle = ((boolean[]) layout[31])[6] || player != null;
		((boolean[]) layout[31])[6] = hasTitle;
		layout[3] = player;
	}

	/**
	 * An occupied slot is cleared first, which releases its players. flags is stored in
	 * layout[12], and it is the value handleEvent reports for the item.
	 */
	public static final void setItem(Object[] layout, int index, int type, String text, Image[] images, int flags) {
		if (((int[]) layout[6])[index] != -1) {
			removeItem(layout, index);
		}
		((int[]) layout[6])[index] = type;
		((int[]) layout[12])[index] = flags;
		((Image[][]) layout[0])[index] = images;
		((String[]) layout[28])[index] = text;
	}

	public static final void setItem(Object[] layout, int index, int type, String text, AnimationPlayer player,
			int flags) {
		setItem(layout, index, type, text, (Image[]) null, flags);
		((AnimationPlayer[]) layout[29])[index] = player;
	}

	/**
	 * Choice items are type 5 and start at value 0. The option count is the larger of the text and
	 * image counts.
	 */
	public static final void setChoiceItem(Object[] layout, int index, String text, Image[] images, String[] options,
			Image[] optionImages, int flags) {
		setItem(layout, index, 5, text, images, flags);
		if (layout[15] == null) {
			// The per-item choice arrays are allocated on first use, sized to the item capacity in
			// layout[17][36].
			layout[15] = new int[((int[]) layout[17])[36]];
			layout[16] = new int[((int[]) layout[17])[36]];
		}
		((int[]) layout[15])[index] = 0;
		((int[]) layout[16])[index] = options != null ? options.length : 0;
		if (layout[19] == null) {
			layout[19] = new String[((int[]) layout[17])[36]][];
		}
		((String[][]) layout[19])[index] = options;
		((int[]) layout[16])[index] = Math.max(((int[]) layout[16])[index], optionImages != null ? optionImages.length : 0);
		if (layout[1] == null) {
			layout[1] = new Image[((int[]) layout[17])[36]][];
		}
		((Image[][]) layout[1])[index] = optionImages;
		if (layout[30] == null) {
			layout[30] = new AnimationPlayer[((int[]) layout[17])[36]];
		}
	}

	/**
	 * An option player's frame-set count can raise the option count further.
	 */
	public static final void setChoiceItem(Object[] layout, int index, String text, AnimationPlayer player,
			String[] options, AnimationPlayer optionPlayer, int flags) {
		setChoiceItem(layout, index, text, (Image[]) null, options, (Image[]) null, flags);
		((int[]) layout[16])[index] = Math.max(((int[]) layout[16])[index],
				optionPlayer != null ? optionPlayer.getFrameSetCount() : 0);
		((AnimationPlayer[]) layout[29])[index] = player;
		((AnimationPlayer[]) layout[30])[index] = optionPlayer;
	}

	public static void removeItem(Object[] layout, int index) {
		// Move the selection away from the removed item
		if (((int[]) layout[6])[index] != -1 && ((int[]) layout[17])[50] == index) {
			((int[]) layout[6])[index] = -1;
			((int[]) layout[17])[50] = nextSelectable(layout, index);
			if (((int[]) layout[17])[50] < index) {
				((int[]) layout[17])[50] = previousSelectable(layout, index);
			}
		}
		if (layout[0] != null) {
			((Image[][]) layout[0])[index] = null;
		}
		if (layout[1] != null) {
			((Image[][]) layout[1])[index] = null;
		}
		if (layout[29] != null && ((AnimationPlayer[]) layout[29])[index] != null) {
			((AnimationPlayer[]) layout[29])[index].release();
			((AnimationPlayer[]) layout[29])[index] = null;
		}
		if (layout[30] != null && ((AnimationPlayer[]) layout[30])[index] != null) {
			((AnimationPlayer[]) layout[30])[index].release();
			((AnimationPlayer[]) layout[30])[index] = null;
		}
		((String[]) layout[28])[index] = null;
		((String[][]) layout[18])[index] = null;
		((int[]) layout[6])[index] = -1;
		if (layout[19] != null) {
			((String[][]) layout[19])[index] = null;
		}
		if (layout[2] != null && ((Object[][]) layout[2])[index] != null) {
			removeAllItems(((Object[][]) layout[2])[index]);
			((Object[][]) layout[2])[index] = null;
		}
	}

	/**
	 * Margin rectangle read for headers placed by margins and for the bottom limit in layoutItems.
	 * Tabbed layouts hand their content area to children through it.
	 */
	public static void setMargins(Object[] layout, int x, int y, int width, int height,
			int bottomInset) {
		((int[]) layout[17])[26] = x;
		((int[]) layout[17])[27] = y;
		((int[]) layout[17])[28] = width;
		((int[]) layout[17])[29] = height;
		((int[]) layout[17])[30] = bottomInset;
	}

	/**
	 * Font heights are cached in layout[17][11..13] for layout and drawing.
	 */
	public static final void setFonts(Object[] layout, Object[] titleStyle, Object[] itemStyle, Object[] detailStyle) {
		if (titleStyle != null) {
			layout[20] = titleStyle;
			((int[]) layout[17])[11] = textHeight(titleStyle);
		}
		if (itemStyle != null) {
			layout[21] = itemStyle;
			((int[]) layout[17])[12] = textHeight(itemStyle);
		}
		if (detailStyle != null) {
			layout[22] = detailStyle;
			((int[]) layout[17])[13] = textHeight(detailStyle);
		}
	}

	/**
	 * Measures with layout in measure-only mode, then reports the width needed. For lists and
	 * grids this is the inner width minus unused content width, that is, the widest item plus
	 * margins. Example: inner 200, content width 192 and widest item 120 give 128. Tabs use the
	 * widest child plus margins and arrows. The header width counts when the header sits inside
	 * the layout, and a border adds 8.
	 */
	public static final int getPreferredWidth(Object[] layout, int maxWidth) {
		layout(layout, maxWidth, Integer.MAX_VALUE, true);
		int headerWidth = 0;
		if (!((boolean[]) layout[31])[2]) {
			headerWidth = Math.max(0, ((int[]) layout[17])[43] + ((int[]) layout[17])[44]);
		}
		int width;
		if (((int[]) layout[17])[31] == 3) {
			if (((boolean[]) layout[31])[1]) {
				maxWidth -= 8;
			}
			int chromeWidth = (((boolean[]) layout[31])[7] ? tabArrowWidth + tabArrowSpacing : 0)
					+ (((int[]) layout[17])[24] << 1);
			int childWidth = 0;
			for (int index = 0; index < ((int[]) layout[17])[36]; index++) {
				Object[] childLayout;
				if ((childLayout = ((Object[][]) layout[2])[index]) != null) {
					childWidth = Math.max(childWidth, getPreferredWidth(childLayout, maxWidth - chromeWidth));
				}
			}
			width = Math.max(headerWidth, childWidth + chromeWidth);
		} else {
			int widestItem = 0;
			for (int index = 0; index < ((int[]) layout[17])[36]; index++) {
				widestItem = Math.max(widestItem, ((int[]) layout[7])[index * 4 + 2]);
			}
			width = Math.max(headerWidth, ((int[]) layout[17])[34] - (((int[]) layout[17])[47] - widestItem));
		}
		if (((boolean[]) layout[31])[1]) {
			width += 8;
		}
		return width;
	}

	/**
	 * Measures like getPreferredWidth. For lists the visible content height is rounded up to whole
	 * text lines (text type with lines) or down to whole rows (grid), then unused space is taken
	 * off the layout height. Example: layout height 300, view 250 and content 100 in 30-pixel rows
	 * give 90 visible and 140 in total. Tabs use the tallest child plus the tab bar.
	 */
	public static final int getPreferredHeight(Object[] layout, int width, int maxHeight) {
		layout(layout, width, maxHeight, true);
		int height;
		if (((int[]) layout[17])[31] == 3) {
			if (((boolean[]) layout[31])[1]) {
				width -= 8;
				maxHeight -= 8;
			}
			int arrowsWidth = ((boolean[]) layout[31])[7] ? tabArrowWidth + tabArrowSpacing : 0;
			int chromeWidth = arrowsWidth + (((int[]) layout[17])[24] << 1);
			int tabBarHeight = ((int[]) layout[17])[42];
			int childHeight = 0;
			for (int index = 0; index < ((int[]) layout[17])[36]; index++) {
				Object[] childLayout;
				if ((childLayout = ((Object[][]) layout[2])[index]) != null) {
					childHeight = Math.max(childHeight,
							getPreferredHeight(childLayout, width - chromeWidth, maxHeight - tabBarHeight));
				}
			}
			height = childHeight + tabBarHeight;
		} else {
			int visibleHeight = Math.min(((int[]) layout[17])[48], ((int[]) layout[17])[3]);
			if (((int[]) layout[17])[31] == 1) {
				int hasDetails = 0;
				int index = ((int[]) layout[17])[36];
				while (--index >= 0) {
					// hasDetails becomes 1 once any item has wrapped lines and stays 1.
					hasDetails = hasDetails == 0 && ((String[][]) layout[18])[index] == null ? 0 : 1;
				}
				if (hasDetails != 0) {
					// Round up to whole lines
					int lineHeight = ((int[]) layout[17])[12] + 1;
					int rounded;
					if ((rounded = visibleHeight / lineHeight * lineHeight) < visibleHeight) {
						rounded += lineHeight;
					}
					visibleHeight = rounded;
				}
			} else if (((int[]) layout[17])[31] == 0) {
				int rowHeight = ((int[]) layout[17])[52];
				visibleHeight = visibleHeight / rowHeight * rowHeight;
			}
			height = ((int[]) layout[17])[35] - (((int[]) layout[17])[48] - visibleHeight);
		}
		if (((boolean[]) layout[31])[1]) {
			height += 8;
		}
		return height;
	}

	public static final void setSize(Object[] layout, int width, int height) {
		layout(layout, width, height, false);
	}

	public static void layout(Object[] layout, int width, int height, boolean measureOnly) {
		// Both sizes shrink by the 8 pixel border before they are stored, so layout[17][34] and [35]
		// hold the inner size.
		if (((boolean[]) layout[31])[1]) {
			width -= 8;
			height -= 8;
		}
		((int[]) layout[17])[34] = width;
		((int[]) layout[17])[35] = height;
		if (((int[]) layout[17])[31] == 3) {
			int tabCount = 0;
			// Arrows between tabs are needed only when there is more than one child.
			for (int index = 0; index < ((Object[][]) layout[2]).length; index++) {
				tabCount += ((Object[][]) layout[2])[index] != null ? 1 : 0;
			}
			((boolean[]) layout[31])[7] = tabCount > 1;
		}
		((int[]) layout[17])[45] = ((int[]) layout[17])[24];
		((int[]) layout[17])[47] = width - (((int[]) layout[17])[24] << 1);
		if (((int[]) layout[17])[31] == 3 && ((boolean[]) layout[31])[7]) {
			// Leave room for the tab arrows
			((int[]) layout[17])[47] = ((int[]) layout[17])[47] - (tabArrowWidth + tabArrowSpacing);
			((int[]) layout[17])[45] = ((int[]) layout[17])[45] + tabArrowWidth;
		}
		layoutHeader(layout, measureOnly);
		layoutItems(layout, measureOnly);
		if (measureOnly) {
			return;
		}
		// For grids, visible rows are those that fit in the view height. When content is taller,
		// the leftover pixels are split to centre the rows. Example: a view 100 high with 30-pixel
		// rows shows 3 rows, and half of the 10 leftover pixels, 5, go to the top.
		if (((int[]) layout[17])[31] == 0) {
			((int[]) layout[17])[51] = ((int[]) layout[17])[48] / ((int[]) layout[17])[52];
			if (((int[]) layout[17])[48] < ((int[]) layout[17])[3]) {
				((int[]) layout[17])[46] = ((int[]) layout[17])[46]
						+ (((int[]) layout[17])[48] - ((int[]) layout[17])[51] * ((int[]) layout[17])[52] >> 1);
			}
		}
		// The next/previous pair keeps a selection that is selectable and otherwise moves it to a
		// selectable one. Scrolling returns to the top, and then selectItem scrolls the selection
		// into view.
		if (((int[]) layout[17])[50] == -1) {
			((int[]) layout[17])[50] = 0;
		}
		((int[]) layout[17])[50] = nextSelectable(layout, ((int[]) layout[17])[50]);
		if (((int[]) layout[17])[50] != -1) {
			((int[]) layout[17])[50] = previousSelectable(layout, ((int[]) layout[17])[50]);
		}
		((int[]) layout[17])[1] = 0;
		if (((int[]) layout[17])[50] != -1) {
			selectItem(layout, ((int[]) layout[17])[50]);
		}
	}

	public static final void setBounds(Object[] layout, int x, int y, int width, int height) {
		((int[]) layout[17])[32] = 0;
		((int[]) layout[17])[33] = 0;
		setSize(layout, width, height);
		((int[]) layout[17])[32] = x;
		((int[]) layout[17])[33] = y;
	}

	/**
	 * Scroll, title timer and blink timer restart, and the shared arrows rewind to set 0.
	 */
	public static final void reset(Object[] layout) {
		resetState(layout);
		((int[]) layout[17])[0] = 0;
		((int[]) layout[17])[40] = 0;
		((int[]) layout[17])[38] = 0;
		((int[]) layout[17])[56] = 0;
		upArrow.restart(0, -1, true);
		downArrow.restart(0, -1, true);
	}

	/**
	 * Advances one layout by ticks: style timers, blink timer, scrolling, title and item
	 * animations, and the shared arrows. It returns the pending result pair once, or, for tabbed
	 * layouts, the selected child's result. Timers are masked to 28 bits so they never become
	 * negative.
	 */
	public static final int[] updateLayout(Object[] layout, int ticks) {
		if (((int[]) layout[17])[19] == 9) {
			((int[]) layout[17])[14] = ((int[]) layout[17])[14] + ticks;
			((int[]) layout[17])[14] = ((int[]) layout[17])[14] & 0xfffffff;
		}
		if (((int[]) layout[17])[19] == 8) {
			((int[]) layout[17])[15] = ((int[]) layout[17])[15] + ticks;
			((int[]) layout[17])[15] = ((int[]) layout[17])[15] & 0xfffffff;
		}
		((int[]) layout[17])[56] = ((int[]) layout[17])[56] + ticks;
		((int[]) layout[17])[56] = ((int[]) layout[17])[56] & 0xfffffff;
		if (((int[]) layout[17])[0] != 0 && ((int[]) layout[17])[3] > ((int[]) layout[17])[48]) {
			// Scroll by whole pixels and keep the remaining time for the next update
			((int[]) layout[17])[2] = ((int[]) layout[17])[2] + ticks;
			// Scroll speed is one item-font line height (layout[17][12] plus one) per 300 ms. With a
			// 14 pixel font and 100 ms elapsed, distance is 100*15/300 = 5 pixels.
			int distance = ((int[]) layout[17])[2] * (((int[]) layout[17])[12] + 1) / 300;
			((int[]) layout[17])[2] = ((int[]) layout[17])[2] - distance * 300 / (((int[]) layout[17])[12] + 1);
			// Direction 2 scrolls up and 1 down. The offset is then clamped between 0 and the
			// content height minus the view height.
			if (((int[]) layout[17])[0] == 2) {
				((int[]) layout[17])[1] = ((int[]) layout[17])[1] - distance;
			} else if (((int[]) layout[17])[0] == 1) {
				((int[]) layout[17])[1] = ((int[]) layout[17])[1] + distance;
			}
			// When layout[17][7] is 2 the scroll stops after this step; any other value is set to 1.
			if (((int[]) layout[17])[7] == 2) {
				((int[]) layout[17])[0] = 0;
			} else {
				((int[]) layout[17])[7] = 1;
			}
			((int[]) layout[17])[1] = Math.max(((int[]) layout[17])[1], 0);
			((int[]) layout[17])[1] = Math.min(((int[]) layout[17])[1], ((int[]) layout[17])[3] - ((int[]) layout[17])[48]);
		}
		if (((boolean[]) layout[31])[6]) {
			scrollTitle(layout, ticks);
		}
		for (int index = 0; index < ((int[]) layout[17])[36]; index++) {
			updateItem(layout, index, ticks);
		}
		// Nested calls skip this, so arrows shared with the child advance once per frame.
		if (!nestedUpdate) {
			upArrow.advance(ticks);
			downArrow.advance(ticks);
		}
		// Text layouts show arrow set 2 while scrolling in that arrow's direction and set 0
		// otherwise. Other types rewind arrows whose one-pass set 1, started by a key press, has
		// finished.
		if (((int[]) layout[17])[31] == 1) {
			int upSequence;
			if ((upSequence = ((int[]) layout[17])[0] == 2 ? 2 : 0) != upArrow.getFrameSetIndex()) {
				upArrow.restart(upSequence, -1, true);
			}
			int downSequence;
			if ((downSequence = ((int[]) layout[17])[0] == 1 ? 2 : 0) != downArrow.getFrameSetIndex()) {
				downArrow.restart(downSequence, -1, true);
			}
		} else {
			if (upArrow.isFinished()) {
				upArrow.restart(0, -1, true);
			}
			if (downArrow.isFinished()) {
				downArrow.restart(0, -1, true);
			}
		}
		if (((int[]) layout[17])[31] == 3 && ((boolean[]) layout[31])[7] && leftArrow != null) {
			if (!nestedUpdate) {
				leftArrow.advance(ticks);
				rightArrow.advance(ticks);
			}
			if (leftArrow.isFinished()) {
				leftArrow.restart(0, -1, true);
			}
			if (rightArrow.isFinished()) {
				rightArrow.restart(0, -1, true);
			}
		}
		// For a tabbed layout the result comes from the selected child layout, so this layout's
		// own layout[4] result is not returned in that case.
		if (((int[]) layout[17])[31] == 3 && ((int[]) layout[17])[50] != -1) {
			Object[] selectedTab = ((Object[][]) layout[2])[((int[]) layout[17])[50]];
			nestedUpdate = true;
			int[] result = updateLayout(selectedTab, ticks);
			nestedUpdate = false;
			return result;
		}
		// The layout[4] result is returned once per raise of flag 5, because the flag is cleared
		// before returning.
		if (((boolean[]) layout[31])[5]) {
			((boolean[]) layout[31])[5] = false;
			return (int[]) layout[4];
		}
		return null;
	}

	/**
	 * True while content is taller than the view and is either scrolled below the top or the up
	 * arrow is still playing set 1, so the arrow stays visible during that animation.
	 */
	public static boolean canScrollUp(Object[] layout) {
		if (((int[]) layout[17])[3] > ((int[]) layout[17])[48]) {
			if (((int[]) layout[17])[1] <= 0 && upArrow.getFrameSetIndex() != 1) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Mirror of canScrollUp for the bottom end.
	 */
	public static boolean canScrollDown(Object[] layout) {
		if (((int[]) layout[17])[3] > ((int[]) layout[17])[48]) {
			if (((int[]) layout[17])[1] + ((int[]) layout[17])[48] >= ((int[]) layout[17])[3]
					&& downArrow.getFrameSetIndex() != 1) {
				return false;
			}
			return true;
		}
		return false;
	}




    // scroll and page indicators

    public static Object[] currentLayout;

    /**
     * Paints the layout with its top left at x,y. Order: header background, body background,
     * border, title, then items or the selected tab, then scroll arrows. The caller's clip is
     * restored at the end.
     */
    public static final void paintAt(Object[] layout, Graphics g, int x, int y) {
        if (((boolean[]) layout[31])[1]) {
            // leave room for the border
            x += 4;
            y += 4;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int headerX = 0;
        int headerY = 0;
        int headerWidth = 0;
        int headerHeight = 0;
        int bodyX = x;
        int bodyY = y;
        int bodyWidth = ((int[]) layout[17])[34];
        int bodyHeight = ((int[]) layout[17])[35];
        if (((boolean[]) layout[31])[6]) {
            if (((boolean[]) layout[31])[2]) {
                headerX = ((int[]) layout[17])[26];
                headerY = ((int[]) layout[17])[27];
                headerWidth = ((int[]) layout[17])[28];
            } else {
                headerX = x;
                headerY = y;
                headerWidth = ((int[]) layout[17])[34];
            }
            headerHeight = ((int[]) layout[17])[42];
        }
        if (((boolean[]) layout[31])[6] && ((boolean[]) layout[31])[3]) {
            g.setClip(headerX, headerY, headerWidth, headerHeight);
            drawHeaderBackground(layout, g, headerX, headerY, headerWidth, headerHeight);
            bodyY += headerHeight;
            bodyHeight -= headerHeight;
        }
        if (((boolean[]) layout[31])[0]) {
            g.setClip(bodyX, bodyY, bodyWidth, bodyHeight);
            drawBodyBackground(layout, g, bodyX, bodyY, bodyWidth, bodyHeight);
        }
        if (((boolean[]) layout[31])[1]) {
            if (!((boolean[]) layout[31])[2] && ((boolean[]) layout[31])[3]) {
                bodyY -= headerHeight;
                bodyHeight += headerHeight;
            }
            drawBorderBox(layout, g, bodyX - 4, bodyY - 4, bodyWidth + 8, bodyHeight + 8);
        }
        int contentY = y;
        if (((boolean[]) layout[31])[6]) {
            int titleX = headerX + ((int[]) layout[17])[41];
            g.setClip(titleX, headerY, headerWidth, ((int[]) layout[17])[42]);
            drawTitle(layout, g, titleX, headerY, headerHeight);
            contentY += ((int[]) layout[17])[42];
        }
        // Items are clipped to the area below the header.
        g.setClip(x, contentY, ((int[]) layout[17])[34], ((int[]) layout[17])[35] - ((int[]) layout[17])[42]);
        if (((int[]) layout[17])[3] < ((int[]) layout[17])[48] && ((int[]) layout[17])[31] != 3) {
            // content is shorter than the view: align it vertically
            if ((((int[]) layout[17])[49] & 2) != 0) {
                y += ((int[]) layout[17])[48] - ((int[]) layout[17])[3] >> 1;
            } else if ((((int[]) layout[17])[49] & 8) != 0) {
                y += ((int[]) layout[17])[48] - ((int[]) layout[17])[3];
            }
        }
        // Grid items draw only when entirely inside the view; style 9 extends the clip up to y 0.
        // Text items draw when any part is visible.
        if (((int[]) layout[17])[31] == 0) {
            for (int item = 0; item < ((int[]) layout[17])[36]; item++) {
                int itemX = x + ((int[]) layout[17])[45] + ((int[]) layout[7])[item * 4 + 0];
                int itemY = ((int[]) layout[7])[item * 4 + 1] - ((int[]) layout[17])[1];
                int itemWidth = ((int[]) layout[7])[item * 4 + 2];
                int itemHeight = ((int[]) layout[7])[item * 4 + 3];
                if (itemY >= 0 && itemY + itemHeight <= ((int[]) layout[17])[48]) {
                    int screenY = itemY + (y + ((int[]) layout[17])[46]);
                    if (((int[]) layout[17])[19] == 9) {
                        g.setClip(x + ((int[]) layout[17])[45], 0, ((int[]) layout[17])[47],
                                ((int[]) layout[17])[48] + y + ((int[]) layout[17])[46]);
                    } else {
                        g.setClip(x + ((int[]) layout[17])[45], y + ((int[]) layout[17])[46], ((int[]) layout[17])[47],
                                ((int[]) layout[17])[48]);
                    }
                    drawItem(layout, g, item, itemX, screenY, itemWidth, itemHeight + 0, x);
                }
            }
        } else if (((int[]) layout[17])[31] == 1) {
            for (int item = 0; item < ((int[]) layout[17])[36]; item++) {
                int itemX = ((int[]) layout[17])[45] + ((int[]) layout[7])[item * 4 + 0];
                int itemY = ((int[]) layout[17])[46] + ((int[]) layout[7])[item * 4 + 1] - ((int[]) layout[17])[1];
                int itemWidth = ((int[]) layout[7])[item * 4 + 2];
                int itemHeight = ((int[]) layout[7])[item * 4 + 3];
                if (itemY + itemHeight >= ((int[]) layout[17])[46]
                        && itemY < ((int[]) layout[17])[46] + ((int[]) layout[17])[48]) {
                    g.setClip(x + ((int[]) layout[17])[45], y + ((int[]) layout[17])[46], ((int[]) layout[17])[47],
                            ((int[]) layout[17])[48]);
                    drawItem(layout, g, item, x + itemX, y + itemY, itemWidth, itemHeight, x);
                }
            }
        } else if (((int[]) layout[17])[31] == 3) {
            drawSelectedTab(layout, g, x, y);
        }
        // Arrows are centred on the positions layoutItems stored and drawn with the caller's clip,
        // outside the content area.
        if (canScrollUp(layout)) {
            int arrowX = x + ((int[]) layout[17])[4];
            int arrowY = y + ((int[]) layout[17])[5];
            int left = arrowX - (upArrow.getWidth() >> 1);
            int top = arrowY - (upArrow.getHeight() >> 1);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            upArrow.paint(g, left + upArrow.getOriginX(), top + upArrow.getOriginY());
        }
        if (canScrollDown(layout)) {
            int arrowX = x + ((int[]) layout[17])[4];
            int arrowY = y + ((int[]) layout[17])[6];
            int left = arrowX - (downArrow.getWidth() >> 1);
            int top = arrowY - (downArrow.getHeight() >> 1);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            downArrow.paint(g, left + downArrow.getOriginX(), top + downArrow.getOriginY());
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Paints at the position setBounds stored.
     */
    public static final void paint(Object[] layout, Graphics g) {
        paintAt(layout, g, ((int[]) layout[17])[32], ((int[]) layout[17])[33]);
    }

    /**
     * Handles an event for a layout. Tabbed layouts switch tabs on keys 4 and 6 when arrows show,
     * then pass every event to the selected child. Events are ignored while a result is pending.
     * Type 0 carries key codes mapped through mapKeyCode, type 1 ends scrolling, and type 3
     * compares codes with the soft-key commands. A result is stored as action 1 with the item's
     * value from layout[12], or action 0 with a command code.
     */
    public static final void handleEvent(Object[] layout, int code, int type) {
        if (((int[]) layout[17])[31] == 3) {
            if (((boolean[]) layout[31])[7] && type == 0) {
                int key;
                if ((key = MainCanvas.mapKeyCode(code)) == Canvas.KEY_NUM4) {
                    int previous;
                    if ((previous = previousSelectable(layout, ((int[]) layout[17])[50])) != -1) {
                        selectItem(layout, previous);
                        resetState(layout);
                    }
                    leftArrow.restart(1, 1, true);
                } else if (key == Canvas.KEY_NUM6) {
                    int next;
                    if ((next = nextSelectable(layout, ((int[]) layout[17])[50])) != -1) {
                        selectItem(layout, next);
                        resetState(layout);
                    }
                    rightArrow.restart(1, 1, true);
                }
            }
            if (((int[]) layout[17])[50] != -1) {
                // pass the event on to the selected page
                Object[] selectedTab = ((Object[][]) layout[2])[((int[]) layout[17])[50]];
                handleEvent(selectedTab, code, type);
                return;
            }
        }
        int action = -1;
        if (!((boolean[]) layout[31])[5]) {
            switch (type) {
                case 0:
                    {
                        int key = MainCanvas.mapKeyCode(code);
                        if (((int[]) layout[17])[31] == 0 && ((int[]) layout[17])[50] != -1
                                && ((int[]) layout[6])[((int[]) layout[17])[50]] == 5
                                && ((int[]) layout[11])[((int[]) layout[17])[50]] != 1) {
                            // cycle the value of the selected item
                            int oldValue = ((int[]) layout[15])[((int[]) layout[17])[50]];
                            if (key == Canvas.KEY_NUM4) {
                                ((int[]) layout[15])[((int[]) layout[17])[50]]--;
                            } else if (key == Canvas.KEY_NUM6) {
                                ((int[]) layout[15])[((int[]) layout[17])[50]]++;
                            }
                            ((int[]) layout[15])[((int[]) layout[17])[50]] = (((int[]) layout[15])[((int[]) layout[17])[50]]
                                    + ((int[]) layout[16])[((int[]) layout[17])[50]]) % ((int[]) layout[16])[((int[]) layout[17])[50]];
                            if (((int[]) layout[15])[((int[]) layout[17])[50]] != oldValue) {
                                action = 1;
                            }
                        }
                        // On grids, key 5 triggers a plain item (action 1) or steps a choice item
                        // forward; an item flagged 1 in layout[11] does nothing. In other layout
                        // types, key 5 sends soft key 0's command.
                        if (key == Canvas.KEY_NUM5) {
                            if (((int[]) layout[17])[31] == 0) {
                                if (((int[]) layout[17])[50] != -1 && ((int[]) layout[11])[((int[]) layout[17])[50]] != 1) {
                                    if (((int[]) layout[6])[((int[]) layout[17])[50]] == 0) {
                                        action = 1;
                                        break;
                                    }
                                    if (((int[]) layout[6])[((int[]) layout[17])[50]] != 5) {
                                        break;
                                    }
                                    ((int[]) layout[15])[((int[]) layout[17])[50]] = (((int[]) layout[15])[((int[]) layout[17])[50]] + 1)
                                            % ((int[]) layout[16])[((int[]) layout[17])[50]];
                                    action = 1;
                                }
                                break;
                            }
                            if (((int[]) layout[5])[0] != -1) {
                                action = 0;
                                code = ((int[]) layout[5])[0];
                            }
                            break;
                        }
                        // Keys 2 and 8 move the selection on grids and play the arrow's set 1. On
                        // text layouts they start scrolling up or down.
                        if (key == Canvas.KEY_NUM2) {
                            if (((int[]) layout[17])[31] == 0) {
                                int previous;
                                if ((previous = previousSelectable(layout, ((int[]) layout[17])[50])) != -1) {
                                    selectItem(layout, previous);
                                    if (canScrollUp(layout)) {
                                        upArrow.restart(1, 1, true);
                                    }
                                    resetState(layout);
                                }
                                break;
                            }
                            if (((int[]) layout[17])[31] == 1) {
                                ((int[]) layout[17])[0] = 2;
                                ((int[]) layout[17])[7] = 0;
                            }
                            break;
                        }
                        if (key == Canvas.KEY_NUM8) {
                            if (((int[]) layout[17])[31] == 0) {
                                int next;
                                if ((next = nextSelectable(layout, ((int[]) layout[17])[50])) != -1) {
                                    selectItem(layout, next);
                                    if (canScrollDown(layout)) {
                                        downArrow.restart(1, 1, true);
                                    }
                                    resetState(layout);
                                }
                                break;
                            }
                            if (((int[]) layout[17])[31] == 1) {
                                ((int[]) layout[17])[0] = 1;
                                ((int[]) layout[17])[7] = 0;
                            }
                        }
                        break;
                    }
                // If scrolling already moved (state 1), this stops it. Otherwise state 2 makes
                // updateLayout stop after one step.
                case 1:
                    if (((int[]) layout[17])[7] == 1) {
                        ((int[]) layout[17])[0] = 0;
                        break;
                    }
                    ((int[]) layout[17])[7] = 2;
                    break;
                // On grids, soft key 1's command gives action 0, and soft key 0's command
                // activates an enabled item, stepping a choice. Other layout types report any
                // command.
                case 3:
                    if (((int[]) layout[17])[31] == 0) {
                        if (code == ((int[]) layout[5])[1]) {
                            action = 0;
                        }
                        if (((int[]) layout[17])[50] != -1 && ((int[]) layout[11])[((int[]) layout[17])[50]] != 1
                                && code == ((int[]) layout[5])[0]) {
                            if (((int[]) layout[6])[((int[]) layout[17])[50]] == 5) {
                                ((int[]) layout[15])[((int[]) layout[17])[50]] = (((int[]) layout[15])[((int[]) layout[17])[50]] + 1)
                                        % ((int[]) layout[16])[((int[]) layout[17])[50]];
                            }
                            action = 1;
                        }
                        break;
                    }
                    action = 0;
                    break;
                default:
                    break;
            }
        }
        if (action != -1) {
            // store the result: 1 reports the selected item's id, 0 the command
            ((boolean[]) layout[31])[5] = true;
            ((int[]) layout[4])[0] = action;
            if (action == 1) {
                ((int[]) layout[4])[1] = ((int[]) layout[12])[((int[]) layout[17])[50]];
                return;
            }
            ((int[]) layout[4])[1] = code;
        }
    }

    /**
     * Selects item, or the next selectable one after it, and resets its text scroll. When content
     * is taller than the view, the scroll is set by rows to keep the item's row near the middle.
     * Example: 20-pixel rows, 5 visible, 12 in all, item at y 160 (row 8): the scroll goes to row
     * 6, offset 120.
     */
    public static final void selectItem(Object[] layout, int item) {
        int next = nextSelectable(layout, item - 1);
        ((int[]) layout[17])[50] = next;
        if (((int[]) layout[17])[50] == -1) {
            return;
        }
        ((int[]) layout[17])[55] = 0;
        ((int[]) layout[17])[53] = 0;
        ((int[]) layout[17])[54] = 0;
        if (((int[]) layout[17])[3] > ((int[]) layout[17])[48]) {
            // scroll so that the item's row is in view
            int firstRow = ((int[]) layout[17])[1] / ((int[]) layout[17])[52];
            int rowCount = ((int[]) layout[17])[3] / ((int[]) layout[17])[52];
            int itemRow = ((int[]) layout[7])[item * 4 + 1] / ((int[]) layout[17])[52];
            int row = Math.min(Math.max(Math.min(Math.max(firstRow, itemRow - (((int[]) layout[17])[51] >> 1)),
                    itemRow - (((int[]) layout[17])[51] - 1 >> 1)), 0), rowCount - ((int[]) layout[17])[51]);
            if (((int[]) layout[17])[19] == 9 && item == 4 && row == 0) {
                row = 1;
            }
            int scrollY = row * ((int[]) layout[17])[52];
            ((int[]) layout[17])[1] = scrollY;
        } else {
            ((int[]) layout[17])[1] = 0;
        }
        ((int[]) layout[17])[54] = 0;
        ((int[]) layout[17])[53] = 0;
    }

    public static final void setValue(Object[] layout, int item, int value) {
        ((int[]) layout[15])[item] = value;
    }

    public static final int getValue(Object[] layout, int item) {
        return ((int[]) layout[15])[item];
    }

    /**
     * Vertical gradients
     */
    public static void fillGradientRect(Graphics g, int x, int y, int width, int height, int topColor, int bottomColor, int step) {
        // Equal colors, or a height of 1, skip the per-band loop and fill the rectangle in one
        // call with topColor, which also avoids the height - 1 division.
        if (topColor != bottomColor && height > 1) {
            int topRed = (topColor & 0xff0000) >> 16;
            int topGreen = (topColor & 0xff00) >> 8;
            int topBlue = topColor & 0xff;
            int redRange = ((bottomColor & 0xff0000) >> 16) - topRed;
            int greenRange = ((bottomColor & 0xff00) >> 8) - topGreen;
            int blueRange = (bottomColor & 0xff) - topBlue;
            // Example: height 5 with step 2 fills rows 0-1, rows 2-3 and a last band of 1 row.
            for (int row = 0; row < height; row += step) {
                if (row + step > height) {
                    step = height - row;
                }
                // Each channel is interpolated from row 0 to height - 1, so the last band lands on
                // bottomColor.
                g.setColor(topRed + row * redRange / (height - 1), topGreen + row * greenRange / (height - 1), topBlue + row * blueRange / (height - 1));
                g.fillRect(x, y + row, width, step);
            }
        } else {
            g.setColor(topColor);
            g.fillRect(x, y, width, height);
        }
    }

    /**
     * Sizes the header. Icon width is the image or player width plus 8. Height is the taller of
     * title font and icon, plus 6. Label width is capped to the space left, plus 8. Example: box
     * 240, no icon and text 300 wide give min(300, 232) + 8 = 240. The title x offset then centres
     * or right-aligns icon and label in the box.
     */
    public static void layoutHeader(Object[] layout, boolean measureOnly) {
        if (((boolean[]) layout[31])[6]) {
            int iconWidth = 0;
            int iconHeight = 0;

            if (layout[26] != null) {
                iconWidth = ((Image) layout[26]).getWidth() + 8;
                iconHeight = ((Image) layout[26]).getHeight();
            }

            // When both a player and an image are set, the player's size is used.
            if (layout[3] != null) {
                iconWidth = ((AnimationPlayer) layout[3]).getWidth() + 8;
                iconHeight = ((AnimationPlayer) layout[3]).getHeight();
            }

            ((int[]) layout[17])[44] = iconWidth;

            int headerHeight = Math.max(((int[]) layout[17])[11], iconHeight);
            headerHeight += 6;
            ((int[]) layout[17])[42] = headerHeight;


            int x = iconWidth;

            int boxWidth = 0;
            if (((boolean[]) layout[31])[2]) {
                boxWidth = ((int[]) layout[17])[28];
            } else {
                boxWidth = ((int[]) layout[17])[34];
            }

            if (layout[25] != null) {
                layout[27] = new String[]{(String) layout[25]};
            }

            int textWidth = 0;
            boolean absentText = true;

            if (layout[27] != null) {
                for (int j = 0; j < ((String[]) layout[27]).length; ++j) {
                    textWidth = Math.max(textWidth, textWidth((Object[]) layout[20], ((String[]) layout[27])[j]));
                }
                absentText = false;
                // Unless measureOnly is set, the single string is dropped after being copied into the
                // line array.
                if (!measureOnly) {
                    layout[25] = null;
                }
            }

            if (absentText == false) {
                textWidth = Math.min(textWidth, boxWidth - x - 8) + 8;
                ((int[]) layout[17])[43] = textWidth;
                x += ((int[]) layout[17])[43];
            } else {
                ((int[]) layout[17])[43] = 0;
            }

            ((int[]) layout[17])[41] = 0;
            if ((((int[]) layout[17])[37] & 1) != 0) {
                // Center the two-pane
                ((int[]) layout[17])[41] = (boxWidth - x) >> 1;
            } else if ((((int[]) layout[17])[37] & 4) != 0) {
                // Align the two-pane to the right
                ((int[]) layout[17])[41] = boxWidth - x;
            }
        } else {
            ((int[]) layout[17])[42] = 0;
        }
    }


    /**
     * Lays out items. It sets the content top, computes the full and reduced view heights, sizes
     * cells, aligns them and stacks them vertically, then repeats once with arrow room when
     * needed. Tabbed layouts size their children instead and return early.
     */
    public static void layoutItems(Object[] layout, boolean measureOnly)
    {
        int top;
        if (((boolean[]) (layout[31]))[6])
        {
            top = ((int[]) (layout[17]))[42];
            if (((boolean[]) (layout[31]))[2])
            {
                top += ((int[]) (layout[17]))[25];
            }
        } else
        {
            top = ((int[]) (layout[17]))[25];
        }
        ((int[]) (layout[17]))[46] = top;
        // The view cannot extend past the bottom of the margin rectangle less the inset.
        // reducedHeight also leaves upArrowSpace and downArrowSpace for the arrows.
        int bottom = ((int[]) (layout[17]))[27] + ((int[]) (layout[17]))[29] - ((int[]) (layout[17]))[30];
        int layoutHeight;
        int fullHeight = Math.min((layoutHeight = ((int[]) (layout[17]))[35]) - ((int[]) (layout[17]))[46] - ((int[]) (layout[17]))[25],
                bottom - ((int[]) (layout[17]))[46]);
        int reducedHeight = Math.min(layoutHeight - ((int[]) (layout[17]))[25] - downArrowSpace, bottom)
                - ((int[]) (layout[17]))[46] - upArrowSpace;
        int maxWidth = 0;
        int maxHeight = 0;
        int hasChoice = 0;

        // Grids use one cell size for all items: the largest image or player frame over every set,
        // padded.
        if (((int[]) (layout[17]))[31] == 0)
        {
            for (int i = 0; i < ((int[]) (layout[17]))[36]; i++)
            {
                int padding = getPadding();
                Image[] images;

                if ((images = ((Image[][]) (layout[0]))[i]) != null)
                {
                    for (int k = 0; k < images.length; k++)
                    {
                        if (images[k] != null)
                        {
                            maxWidth = Math.max(maxWidth, images[k].getWidth() + (padding << 1));
                            maxHeight = Math.max(maxHeight, images[k].getHeight() + 6);
                        }
                    }
                }

                AnimationPlayer icon;

                if ((icon = ((AnimationPlayer[]) (layout[29]))[i]) != null)
                {
                    for (int frameSet = 0; frameSet < icon.getFrameSetCount(); frameSet++)
                    {
                        // Each frame set is selected before its size is read, so the size
                        // matches that set.
                        icon.restart(frameSet, -2, true);
                        maxWidth = Math.max(maxWidth, icon.getWidth() + (padding << 1));
                        maxHeight = Math.max(maxHeight, icon.getHeight() + 6);
                    }
                }

                hasChoice = hasChoice == 0 && ((int[]) (layout[6]))[i] != 5 ? 0 : 1;

                if (((int[]) (layout[6]))[i] == 5)
                {
                    Image[] choiceImages;

                    if ((choiceImages = ((Image[][]) (layout[1]))[i]) != null)
                    {
                        for (int k = 0; k < choiceImages.length; k++)
                        {
                            if (choiceImages[k] != null)
                            {
                                maxHeight = Math.max(maxHeight, choiceImages[k].getHeight() + 6);
                            }
                        }
                    }

                    AnimationPlayer choiceIcon;

                    if ((choiceIcon = ((AnimationPlayer[]) (layout[30]))[i]) != null)
                    {
                        for (int frameSet = 0; frameSet < choiceIcon.getFrameSetCount(); frameSet++)
                        {
                            choiceIcon.restart(frameSet, -2, true);
                            maxHeight = Math.max(maxHeight, choiceIcon.getHeight() + 6);
                        }
                    }
                }
            }
        }

        layout[7] = new int[((int[]) (layout[17]))[36] * 4];
        layout[10] = new int[((int[]) (layout[17]))[36]];
        layout[9] = new int[((int[]) (layout[17]))[36]];

        if (((int[]) (layout[17]))[31] == 1)
        {
            layout[8] = new int[((int[]) (layout[17]))[36]];
        }

        // These arrays are written by measureCells for type 5 items, so they must exist before it
        // runs. hasChoice is found in mode 0 only, so the other modes always allocate them.
        if (hasChoice != 0 || ((int[]) (layout[17]))[31] != 0)
        {
            layout[14] = new int[((int[]) (layout[17]))[36]];
            layout[13] = new int[((int[]) (layout[17]))[36]];
        }

        if (((int[]) (layout[17]))[31] != 0)
        {
            if (((int[]) (layout[17]))[31] == 3)
            {
                if (!measureOnly)
                {
                    ((int[]) (layout[17]))[46] = ((int[]) (layout[17]))[42];
                    ((int[]) (layout[17]))[48] = ((int[]) (layout[17]))[35] - ((int[]) (layout[17]))[42];
                    int x = 0;
                    int y = ((int[]) (layout[17]))[46];
                    int width = ((int[]) (layout[17]))[34];
                    int height = ((int[]) (layout[17]))[48];

                    if (((boolean[]) (layout[31]))[1])
                    {
                        x += 4;
                        y += 4;
                    }

                    for (int i = 0; i < ((int[]) (layout[17]))[36]; i++)
                    {
                        Object[] childLayout;
                        if ((childLayout = ((Object[][]) (layout[2]))[i]) != null)
                        {
                            setMargins(childLayout, x, y, width, height, ((int[]) (layout[17]))[30]);
                            setSize(childLayout, ((int[]) (layout[17]))[47], height);
                        }
                    }
                }
                return;
            }
        } else
        {
            ((int[]) (layout[17]))[52] = Math.max(maxHeight, ((int[]) (layout[17]))[13] + 6);

            if (layout[24] != null)
            {
                for (int i = 0; i < ((int[]) (layout[17]))[36]; i++)
                {
                    if (((Object[][]) (layout[24]))[i] != null)
                    {
                        ((int[]) (layout[17]))[52] = Math.max(((int[]) (layout[17]))[52],
                                textHeight(((Object[][]) (layout[24]))[i]) + 6);
                    }
                }
            }
        }

        // Fills widths and heights in layout[7] that the alignment pass and the offset loop below
        // read.
        measureCells(layout, maxWidth, maxHeight, measureOnly);

        // Alignment bit 1 centres each item in the content width and bit 4 right-aligns it;
        // otherwise x stays at 0.
        for (int i = 0; i < ((int[]) (layout[17]))[36]; i++)
        {
            if ((getAlignment(layout) & 1) != 0)
            {
                ((int[]) (layout[7]))[i * 4 + 0] = (((int[]) (layout[17]))[47] - ((int[]) (layout[7]))[i * 4 + 2]) >> 1;
            } else
            if ((getAlignment(layout) & 4) != 0)
            {
                ((int[]) (layout[7]))[i * 4 + 0] = ((int[]) (layout[17]))[47] - ((int[]) (layout[7]))[i * 4 + 2];
            }
        }

        // a second pass uses the reduced height when the content does not fit
        int retry = 0;
        // At most two passes. The first uses the full height. A second uses the reduced height
        // with scroll arrows when content overflows, or when reduced height is preferred
        // (layout[31][4]) and still shows at least three rows or lines. The arrow x is the middle
        // of the inner width.
        do
        {
            if (retry != 0)
            {
                ((int[]) (layout[17]))[46] = top + upArrowSpace;
                ((int[]) (layout[17]))[48] = reducedHeight;
                ((int[]) (layout[17]))[4] = ((int[]) (layout[17]))[34] >> 1;
                ((int[]) (layout[17]))[5] = ((int[]) (layout[17]))[46] - upArrowSpace + (upArrowSpace >> 1);
                ((int[]) (layout[17]))[6] = ((int[]) (layout[17]))[46] + ((int[]) (layout[17]))[48] + (downArrowSpace >> 1);
            } else
            {
                ((int[]) (layout[17]))[48] = fullHeight;
            }

            // Text layouts inset the view 3 pixels at top and bottom. When wrapped lines are
            // present, the view is trimmed to whole lines, with half the remainder added at the
            // top.
            if (((int[]) (layout[17]))[31] == 1)
            {
                ((int[]) (layout[17]))[46] = ((int[]) (layout[17]))[46] + 3;
                ((int[]) (layout[17]))[48] = ((int[]) (layout[17]))[48] - 6;

                if (!measureOnly)
                {
                    int hasText = 0;
                    int k = ((int[]) (layout[17]))[36];
                    while (--k >= 0)
                    {
                        hasText = hasText == 0 && ((String[][]) (layout[18]))[k] == null ? 0 : 1;
                    }

                    if (hasText != 0)
                    {
                        int lineHeight = ((int[]) (layout[17]))[12] + 1;
                        ((int[]) (layout[17]))[46] = ((int[]) (layout[17]))[46] + (((int[]) (layout[17]))[48] % lineHeight >> 1);
                        ((int[]) (layout[17]))[48] = ((int[]) (layout[17]))[48] / lineHeight * lineHeight;
                    }
                }
            }

            int offset = 0;
            for (int i = 0; i < ((int[]) (layout[17]))[36]; i++)
            {
                ((int[]) (layout[7]))[i * 4 + 1] = offset;
                offset += ((int[]) (layout[7]))[i * 4 + 3];
                // Text items start on line boundaries. Example: with line height 15, an item 20
                // high pushes the next offset up to 30.
                if (((int[]) (layout[17]))[31] == 1 && offset != 0)
                {
                    offset = ((offset - 1) / (((int[]) (layout[17]))[12] + 1) + 1) * (((int[]) (layout[17]))[12] + 1);
                }
            }

            // Content height is the bottom of the last item.
            if (((int[]) (layout[17]))[36] > 0)
            {
                ((int[]) (layout[17]))[3] = ((int[]) (layout[7]))[(((int[]) (layout[17]))[36] - 1) * 4 + 1]
                        + ((int[]) (layout[7]))[(((int[]) (layout[17]))[36] - 1) * 4 + 3];
            }

            if (retry != 0)
            {
                retry = 0;
            } else
            if (((int[]) (layout[17]))[3] > ((int[]) (layout[17]))[48])
            {
                retry = 1;
            } else
            if (((boolean[]) (layout[31]))[4])
            {
                if (((int[]) (layout[17]))[31] == 0 && reducedHeight / ((int[]) (layout[17]))[52] >= 3)
                {
                    retry = 1;
                } else
                if (((int[]) (layout[17]))[31] == 1 && reducedHeight / (((int[]) (layout[17]))[12] + 1) >= 3)
                {
                    retry = 1;
                }
            }
        } while (retry != 0);
    }

    /**
     * Falls back to the shared default row in layout[22] when no per-item row is set.
     */
    public static Object[] getItemStyle(Object[] layout, int item) 
    {
        // layout[22] is the detail font descriptor set by setFonts.
        if (layout[24] != null && ((Object[][]) (layout[24]))[item] != null) {
            return ((Object[][]) (layout[24]))[item];
        } else {
            return (Object[]) (layout[22]);
        }
    }

    public static final void setItemStyle(Object[] layout, int item, Object[] style)
    {
        // Allocated on first use, sized to the item count.
        if (layout[24] == null) {
            layout[24] = new Object[((int[]) (layout[17]))[36]][];
        }
        ((Object[][]) (layout[24]))[item] = style;
    }

    /**
     * Fills per-item width and height in layout[7], plus the text and choice widths, for the given
     * mode.
     */
    public static void measureCells(Object[] layout, int maxWidth, int maxHeight, boolean measureOnly)
    {
        for (int i = 0; i < ((int[]) (layout[17]))[36]; i++)
        {
            Object[] style;
            int rowheight = textHeight(style = getItemStyle(layout, i));
            int pad = getPadding();
            int cellwidth = 0;
            int cellheight = 0;
            
            // Non-grid cells take the size of the item's first image or its player; grid cells
            // take the shared maximum.
            if (((int[]) (layout[17]))[31] != 0)
            {
                if (((Image[][]) (layout[0]))[i] != null)
                {
                    cellwidth = ((Image[][]) (layout[0]))[i][0].getWidth() + (pad << 1);
                    cellheight = ((Image[][]) (layout[0]))[i][0].getHeight();
                } else
                if (((AnimationPlayer[]) (layout[29]))[i] != null)
                {
                    cellwidth = ((AnimationPlayer[]) (layout[29]))[i].getWidth() + (pad << 1);
                    cellheight = ((AnimationPlayer[]) (layout[29]))[i].getHeight();
                }
            } else
            {
                cellwidth = maxWidth;
                cellheight = maxHeight;
            }
            
            ((int[]) (layout[10]))[i] = cellwidth;
            int itemWidth = 0;
            int itemHeight = cellheight;
            
            // Choice items measure their widest option icon and option text (plus padding), and
            // their width starts from these.
            if (((int[]) (layout[6]))[i] == 5)
            {
                int optionIconWidth = 0;
                Image[] optionImages;
                
                if ((optionImages = ((Image[][]) (layout[1]))[i]) != null)
                {
                    for (int k = 0; k < optionImages.length; k++)
                    {
                        if (optionImages[k] != null)
                        {
                            optionIconWidth = Math.max(optionIconWidth, optionImages[k].getWidth() + (pad << 1));
                        }
                    }
                }

                AnimationPlayer optionAnimation;

                if ((optionAnimation = ((AnimationPlayer[]) (layout[30]))[i]) != null)
                {
                    for (int frameSet = 0; frameSet < optionAnimation.getFrameSetCount(); frameSet++)
                    {
                        optionAnimation.restart(frameSet, -2, true);
                        optionIconWidth = Math.max(optionIconWidth, optionAnimation.getWidth() + (pad << 1));
                    }
                }
                
                int optionIconWidths[] = ((int[]) (layout[14]));
                optionIconWidths[i] = optionIconWidth;
                int optionTextWidth = 0;
                
                if (((String[][]) (layout[19]))[i] != null) 
                {
                    for (int j = 0; j < ((String[][]) (layout[19]))[i].length; j++)
                    {
                        String option;
                        if ((option = ((String[][]) (layout[19]))[i][j]) != null)
                        {
                            optionTextWidth = Math.max(optionTextWidth, textWidth(style, option));
                        }
                    }
                    optionTextWidth += pad << 1;
                }
                ((int[]) (layout[13]))[i] = optionTextWidth;
                itemWidth = 0 + (optionIconWidth + optionTextWidth);
            }

            int iconWidth = 0;
            int iconLines = 0;

            // Text layouts work out how many lines the icon spans. Example: an icon 30 high with
            // 15-pixel lines gives (29 / 15) + 1 = 2 lines beside it.
            if (((int[]) (layout[17]))[31] == 1)
            {
                if (((Image[][]) (layout[0]))[i] != null)
                {
                    iconWidth = ((Image[][]) (layout[0]))[i][0].getWidth() + (pad << 1);
                    int iconHeight = ((Image[][]) (layout[0]))[i][0].getHeight();
                    iconLines = (iconHeight - 1) / (((int[]) (layout[17]))[12] + 1) + 1;
                } else
                if (((AnimationPlayer[]) (layout[29]))[i] != null)
                {
                    iconWidth = ((AnimationPlayer[]) (layout[29]))[i].getWidth() + (pad << 1);
                    iconLines = (((AnimationPlayer[]) (layout[29]))[i].getHeight() - 1) / (((int[]) (layout[17]))[12] + 1) + 1;
                }
                ((int[]) (layout[8]))[i] = iconLines;
            } else
            if (((int[]) (layout[17]))[31] == 0)
            {
                itemWidth += cellwidth;
            }
            
            String lines[] = ((String[][]) (layout[18]))[i];
            String text = ((String[]) (layout[28]))[i];
            
            // Styles 8 and 9 size choice items by their widest option, so any value fits.
            if (((((int[]) (layout[17]))[19] == 8) || ((int[]) (layout[17]))[19] == 9)
            && ((int[]) (layout[6]))[i] == 5)
            {
                int widestOptionWidth = 0;
                int widestOption = 0;
                String options[];
                // Reads options[0] with no null check, so these items need a non-empty choice
                // array.
                if (textWidth(style, (options = ((String[][]) (layout[19]))[i])[0]) > widestOptionWidth)
                {
                    widestOption = 0;
                    widestOptionWidth = textWidth(style, options[0]);
                }
                for (int j = 1; j < options.length; j++)
                {
                    if (textWidth(style, options[j]) > widestOptionWidth)
                    {
                        widestOptionWidth = textWidth(style, options[widestOption = j]);
                    }
                }

                text = options[widestOption];
            }
            
            if (text != null)
            {
                if (((int[]) (layout[17]))[31] != 0)
                {
                    activeState = ((int[]) (layout[17]))[31] != 0 ? (Object[]) (layout[21]) : style;
                    // Text is wrapped to the row width less padding and earlier parts; its first
                    // iconLines lines are shortened by the icon width iconWidth.
                    lines = wrapText(text, ((int[]) (layout[17]))[47] - (pad << 1) - itemWidth, iconWidth, iconLines);
                } else
                {
                    lines = (new String[] { text });
                }
            }
            
            if (lines != null)
            {
                Object[] lineStyle;
                
                if (((int[]) (layout[17]))[31] != 0)
                {
                    lineStyle = (Object[]) (layout[21]);
                } else
                {
                    lineStyle = style;
                }
                int widestLineWidth = 0;

                for (int j = 0; j < lines.length; j++)
                {
                    int lineWidth = textWidth(lineStyle, lines[j]);
                    if (j < iconLines)
                    {
                        lineWidth += iconWidth;
                    }
                    widestLineWidth = Math.max(widestLineWidth, lineWidth);
                }
                
                // Widest line, capped by the width left, plus padding.
                int cappedWidth = Math.min(widestLineWidth, ((int[]) (layout[17]))[47] - itemWidth - (pad << 1));
                ((int[]) (layout[9]))[i] = cappedWidth + (pad << 1);
                itemWidth += ((int[]) (layout[9]))[i];

                int linesHeight;
                
                // Non-grid text is as tall as its lines, each line being the font height plus 1.
                // Grid items use font height plus 6.
                if (((int[]) (layout[17]))[31] != 0)
                {
                    linesHeight = ((int[]) (layout[17]))[12] * lines.length + 1 * lines.length;
                } else
                {
                    linesHeight = rowheight + 6;
                }
                
                itemHeight = Math.max(itemHeight, linesHeight);
                
                // The source string is cleared only when measureOnly is false, so the wrapped lines
                // in layout[18] then replace it.
                if (!measureOnly)
                {
                    ((String[]) (layout[28]))[i] = null;
                }
                ((String[][]) (layout[18]))[i] = lines;
            } else 
            if (((Image[][]) (layout[0]))[i] == null  &&  ((AnimationPlayer[]) (layout[29]))[i] == null)
            {
                // An item with nothing to show takes no height, so it adds no space when items are
                // stacked.
                itemHeight = 0;
            }
            
            if (((int[]) (layout[17]))[31] == 1 && lines == null)
            {
                itemWidth += cellwidth;
            }
            
            // When measureOnly is false, a type 5 item takes the full row width.
            if (!measureOnly && ((int[]) (layout[6]))[i] == 5)
            {
                itemWidth = ((int[]) (layout[17]))[47];
            }
            
            // Every non-empty grid item takes the row height.
            if (((int[]) (layout[17]))[31] == 0 && itemHeight > 0)
            {
                itemHeight = ((int[]) (layout[17]))[52];
            }
            
            ((int[]) (layout[7]))[i * 4 + 2] = itemWidth;
            ((int[]) (layout[7]))[i * 4 + 3] = itemHeight;
            // Style 9 type 5 items take their height from frame 5 of the default resource; other
            // item types listed take it from the height of resource 0x6000c.
            if (((int[]) (layout[17]))[19] == 9
            && ((int[]) (layout[6]))[i] == 5 && itemHeight != 0)
            {
                AnimationPlayer defaultAnimation;
                if ((defaultAnimation = getResource(getSharedStore(), -1)) != null)
                {
                    ((int[]) (layout[7]))[i * 4 + 3] = defaultAnimation.getRegion(5)[3];
                }
            } else
            if (itemHeight != 0  &&  (
                       ((int[]) (layout[6]))[i] == 0
                    || ((int[]) (layout[6]))[i] == 7
                    || ((int[]) (layout[6]))[i] == 4
                    || ((int[]) (layout[6]))[i] == 5
                )) 
            {
                ((int[]) (layout[7]))[i * 4 + 3] = getResource(getSharedStore(), 0x6000c)
                                                            .getHeight();
                
                if (((int[]) (layout[6]))[i] == 0)
                {
                    int[] values = ((int[]) (layout[17]));
                    values[52] = 
                        getResource(getSharedStore(), 0x6000c).getHeight();
                }
            }
        }
    }

    /**
     * Advances the title player and scrolls long title text. The title's scroll state
     * (layout[17][38..40]) is copied into scratch slots 8-10, which stepScroll works on, and
     * copied back afterwards.
     */
    public static void scrollTitle(Object[] layout, int ticks) 
    {
        if (layout[3] != null) 
        {
            ((AnimationPlayer) (layout[3])).advance(ticks);
        }

        String titleLines[] = 
        (
            layout[27] == null ?
            null :
            ((String[]) (layout[27]))
        );

        if (titleLines != null) 
        {
            ((int[]) (layout[17]))[10] = ((int[]) (layout[17]))[40];
            ((int[]) (layout[17]))[8] = ((int[]) (layout[17]))[38];
            ((int[]) (layout[17]))[9] = ((int[]) (layout[17]))[39];

            stepScroll
            (
                layout, 
                ticks, 
                textWidth((Object[]) (layout[20]), titleLines[0]),
                ((int[]) (layout[17]))[43] - 8
            );

            ((int[]) (layout[17]))[38] = ((int[]) (layout[17]))[8];
            ((int[]) (layout[17]))[39] = ((int[]) (layout[17]))[9];
            ((int[]) (layout[17]))[40] = ((int[]) (layout[17]))[10];
        }
    }
    
    /**
     * Advances the item's players. For the selected item with wrapped lines, it scrolls the first
     * line using slots 53-55, the same way scrollTitle uses 38-40.
     */
    public static void updateItem(Object[] layout, int index, int ticks) 
    {
        if (((AnimationPlayer[]) (layout[29]))[index] != null) 
        {
            if (((AnimationPlayer[]) (layout[29]))[index] != null) 
            {
                ((AnimationPlayer[]) (layout[29]))[index].advance(ticks);
            }
        }
        
        if (layout[30] != null) 
        {
            if (((AnimationPlayer[]) (layout[30]))[index] != null) 
            {
                ((AnimationPlayer[]) (layout[30]))[index].advance(ticks);
            }
        }

        if (index == ((int[]) (layout[17]))[50]
        && ((String[][]) (layout[18]))[index] != null)
        {
            ((int[]) (layout[17]))[10] = ((int[]) (layout[17]))[55];
            String lines[];
            
            if ((lines = ((String[][]) (layout[18]))[index]) != null) 
            {
                ((int[]) (layout[17]))[8] = ((int[]) (layout[17]))[53];
                ((int[]) (layout[17]))[9] = ((int[]) (layout[17]))[54];
                
                stepScroll
                (
                    layout, 
                    ticks, 
                    textWidth(getItemStyle(layout, index), lines[0]),
                    ((int[]) (layout[9]))[index] - (getPadding() << 1)
                );

                ((int[]) (layout[17]))[53] = ((int[]) (layout[17]))[8];
                ((int[]) (layout[17]))[54] = ((int[]) (layout[17]))[9];
            }
            ((int[]) (layout[17]))[55] = ((int[]) (layout[17]))[10];
        }
    }

    public static void stepScroll(Object[] layout, int deltaTime, int textWidth, int visibleWidth)
    {
        // textWidth becomes the overflow of the text width past the visible width.
        if ((textWidth -= visibleWidth) <= 0) 
        {
            ((int[]) (layout[17]))[8] = 0;
            return;
        }

        // The offset bounces between -25 and the overflow plus 25, one pixel per 40 ms. Example:
        // an overflow of 30 gives a range of -25 to 55. drawLabel shifts only by offsets from 0 up
        // to the overflow, so the parts beyond each end act as pauses.
        int maxOffset = textWidth + 25;
        
        int values[] = ((int[]) (layout[17]));
        // Elapsed time is taken from the timer, and each step gives back 40 until the timer is no
        // longer negative, so a long frame takes several steps.
        values[10] -= deltaTime;
        
        for (values = ((int[]) (layout[17])); values[10] < 0;) 
        {
            if (((int[]) (layout[17]))[9] == 1) 
            {
                int forwardValues[] = ((int[]) (layout[17]));
                forwardValues[8]++;
            } else 
            {
                int backValues[] = ((int[]) (layout[17]));
                backValues[8]--;
            }
            
            if (((int[]) (layout[17]))[8] > maxOffset) 
            {
                ((int[]) (layout[17]))[8] = maxOffset;
                ((int[]) (layout[17]))[9] = 0;
            } else
            if (((int[]) (layout[17]))[8] < -25) 
            {
                ((int[]) (layout[17]))[8] = -25;
                ((int[]) (layout[17]))[9] = 1;
            }
            
            int timeValues[] = ((int[]) (layout[17]));
            timeValues[10] += 40;
            values = ((int[]) (layout[17]));
        }
    }

    /**
     * Header gradient between layout[17][22] and [23] in 2-pixel bands. The body uses [20] and
     * [21] in 3-pixel bands.
     */
    public static void drawHeaderBackground(Object[] layout, Graphics g, int x, int y, int width, int height)
    {
        fillGradientRect (
            g, 
            x, 
            y,          
            width,
            height,
            ((int[]) (layout[17]))[22], 
            ((int[]) (layout[17]))[23],
            2
        );
    }

    public static void drawBodyBackground(Object[] layout, Graphics g, int x, int y, int width, int height) 
    {
        fillGradientRect (
            g, 
            x, 
            y,          
            width,
            height,
            ((int[]) (layout[17]))[20], 
            ((int[]) (layout[17]))[21],
            3     
        );
    }
    
    /**
     * Four nested one-pixel outlines: the outer two and the innermost in a fixed colour, the third
     * from the outside in the body's top colour. The clip is opened to the box and restored
     * afterwards.
     */
    public static void drawBorderBox(Object[] layout, Graphics g, int x, int y, int width, int height) 
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(x, y, width, height);
        g.setColor(0xff);
        g.drawRect(x, y, width - 1, height - 1);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        g.drawRect(x + 3, y + 3, width - 7, height - 7);
        g.setColor(((int[]) (layout[17]))[20]);
        g.drawRect(x + 2, y + 2, width - 5, height - 5);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Draws the header icon (entry -2) in the width from slot 44, then the title label to its
     * right in the width from slot 43.
     */
    public static void drawTitle
    (
        Object[] layout, Graphics g, 
        int x, int y,
        int height
    ) 
    {
        int headerIndex = -2;
        int labelWidth = ((int[]) (layout[17]))[43];
        int iconWidth = ((int[]) (layout[17]))[44];
        drawIcon
        (
            layout, 
            g, 
            headerIndex, 
            x, 
            y,
            iconWidth, 
            height
        );
        
        drawLabel
        (
            layout, 
            g, 
            headerIndex,     
            x + iconWidth,
            y,
            labelWidth,
            height 
        );
    }

    /**
     * Alignment bits: 1 centres and 4 right-aligns horizontally; in paintAt, 2 centres and 8
     * bottom-aligns short content vertically.
     */
    public static int getAlignment(Object[] layout)
    {
        return ((int[]) (layout[17]))[49];
    }

    private boolean active;
    private static boolean initialized;
    private Object[][] frameSets;
    public static int[] itemIds;
    public static int[] frameId;

















	/**
	 * Draws one item. The selected grid item first gets a highlight made of two end caps and a
	 * tiled middle from the shared store. Then, unless blinking hides it, the icon and label are
	 * drawn, and for choice items the value. Right alignment puts the label before the icon on
	 * grids, and moves the icon to the right edge otherwise.
	 */
	public static void drawItem(Object[] layout, Graphics g, int index, int left, int top, int width, int cellHeight, int originX) {
		int labelWidth = ((int[]) layout[9])[index];
		int labelOffset = ((int[]) layout[10])[index];

		// Text layouts with a label draw the icon within the label's first lines, so the label
		// starts at the item's left.
		if (((int[]) layout[17])[31] == 1 && labelWidth > 0) {
			labelOffset = 0;
		} else if (((int[]) layout[17])[31] == 0 && index == ((int[]) layout[17])[50]) {
			AnimationPlayer leftCap = getResource(getSharedStore(), 393226);
			AnimationPlayer middle = getResource(getSharedStore(), 393228);
			AnimationPlayer rightCap = getResource(getSharedStore(), 393227);

			leftCap.paint(g, originX + ((int[]) layout[17])[45] + leftCap.getWidth(), top + (cellHeight >> 1));
			rightCap.paint(g, originX + ((int[]) layout[17])[45] + ((int[]) layout[17])[47] - leftCap.getWidth(), top + (cellHeight >> 1));

			int clipw = g.getClipWidth();
			int cliph = g.getClipHeight();
			int clipx = g.getClipX();
			int clipy = g.getClipY();

			g.setClip(originX + ((int[]) layout[17])[45] + leftCap.getWidth(), top, ((int[]) layout[17])[47] - leftCap.getWidth() - rightCap.getWidth(), cellHeight);
			// The middle piece is tiled across the gap between the caps, under a clip that keeps
			// it off them.
			for (int i = originX + ((int[]) layout[17])[45] + leftCap.getWidth(); i <= originX + ((int[]) layout[17])[45] + ((int[]) layout[17])[47] - leftCap.getWidth(); i += middle.getWidth()) {
				middle.paint(g, i, top + (cellHeight >> 1));
			}
			g.setClip(clipx, clipy, clipw, cliph);
		}

		// The highlight stays visible while the item itself blinks.
		if (isBlinkHidden(layout, index)) {
			return;
		}

		int iconX = left;
		int labelX = left + labelOffset;

		if ((getAlignment(layout) & 4) != 0) {
			if (((int[]) layout[17])[31] == 0) {
				labelX = left + width - labelWidth - labelOffset;
				iconX = labelX + labelWidth;
			} else {
				labelX = left;
				iconX = left + width - ((int[]) layout[10])[index];
			}
		}

		drawIcon(layout, g, index, iconX, top, ((int[]) layout[10])[index], cellHeight);

		// For kind 5 items in styles 8 and 9, the label is drawn by drawChoiceValue instead.
		if ((((int[]) layout[17])[19] != 8 && ((int[]) layout[17])[19] != 9) || ((int[]) layout[6])[index] != 5) {
			drawLabel(layout, g, index, labelX, top + 1, labelWidth, cellHeight);
		}
		if (((int[]) layout[6])[index] == 5) {
			drawChoiceValue(layout, g, index, left, top, width, cellHeight);
		}
	}

	/**
	 * Draws an item's icon, or the header icon for index -2, whose clip is opened to the full
	 * screen. Icon frame: 0 normal, 1 selected, 2 flagged non-zero in layout[11], 3 for a choice
	 * at value 0; headers and text layouts use 0. An animated icon switches to the frame set with
	 * that number.
	 */
	public static void drawIcon(Object[] layout, Graphics g, int index, int x, int y, int width, int height) {
		boolean isHeader = (index == -2);
		int clipx = 0, clipy = 0, clipw = 0, cliph = 0;
		if (isHeader) {
			clipx = g.getClipX();
			clipy = g.getClipY();
			clipw = g.getClipWidth();
			cliph = g.getClipHeight();
			g.setClip(0, 0, MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight());
		}

		int frame = 0;
		if (!isHeader && ((int[]) layout[17])[31] != 1) {
			if (((int[]) layout[11])[index] == 0) {
				frame = (((int[]) layout[17])[50] == index ? 1 : 0);
			} else {
				frame = 2;
			}
			if (((int[]) layout[6])[index] == 5 && ((int[]) layout[15])[index] == 0) {
				frame = 3;
			}
		}

		Image icon = null;

		if (isHeader) {
			icon = (Image) layout[26];
		} else {
			if (((Image[][]) layout[0])[index] != null) {
				icon = ((Image[][]) layout[0])[index][frame];
			}
		}

		if (icon != null) {
			int iconX = x + ((width - icon.getWidth()) >> 1);
			int iconY = y;
			// In text layouts, an icon beside longer text is centred on its own lines. Example:
			// font 14 with 2 icon lines gives 29 pixels; a 30-pixel icon counts as 30, so it is
			// not moved. Elsewhere icons are centred in the cell height.
			if (!isHeader && ((int[]) layout[17])[31] != 0) {
				if (((String[][]) layout[18])[index] != null && ((String[][]) layout[18])[index].length > ((int[]) layout[8])[index]) {
					int linesHeight = (((int[]) layout[17])[12] + 1) * ((int[]) layout[8])[index] - 1;
					if (icon.getHeight() > linesHeight) {
						linesHeight++;
					}
					iconY += (linesHeight - icon.getHeight()) >> 1;
				}
			} else {
				iconY += (height - icon.getHeight()) >> 1;
			}
			g.drawImage(icon, iconX, iconY, Graphics.TOP | Graphics.LEFT);
		}

		AnimationPlayer iconAnimation = null;

		if (isHeader) {
			iconAnimation = (AnimationPlayer) layout[3];
		} else {
			iconAnimation = ((AnimationPlayer[]) layout[29])[index];
		}
		if (iconAnimation != null) {
			if (frame != iconAnimation.getFrameSetIndex()) {
				iconAnimation.restart(frame, -2, true);
			}
			int drawX = x + ((width - iconAnimation.getWidth()) >> 1);
			int drawY = y;
			if (!isHeader && ((int[]) layout[17])[31] != 0) {
				if (((String[][]) layout[18])[index] != null && ((String[][]) layout[18])[index].length > ((int[]) layout[8])[index]) {
					int linesHeight = (((int[]) layout[17])[12] + 1) * ((int[]) layout[8])[index] - 1;
					if (iconAnimation.getHeight() > linesHeight) {
						linesHeight++;
					}
					drawY += (linesHeight - iconAnimation.getHeight()) >> 1;
				}
			} else {
				drawY += (height - iconAnimation.getHeight()) >> 1;
			}
			iconAnimation.paint(g, drawX + iconAnimation.getOriginX(), drawY + iconAnimation.getOriginY());
		}

		if (isHeader) {
			g.setClip(clipx, clipy, clipw, cliph);
		}
	}

	/**
	 * Draws an item's lines or the header title (index -2). Text layouts draw every wrapped line
	 * that meets the clip, with lines beside the icon indented or right-aligned. Other layouts
	 * draw the first line centred vertically; a line too wide is clipped and shifted by its scroll
	 * offset, capped at the overflow.
	 */
	public static void drawLabel(Object[] layout, Graphics g, int index, int x, int y, int width, int height) {
		boolean isHeader = (index == -2);
		int labelLeft = 4;
		String[] lines;
		if (isHeader) {
			lines = (String[]) layout[27];
		} else {
			labelLeft = getPadding();
			lines = ((String[][]) layout[18])[index];
		}
		if (lines != null) {
			x += labelLeft;
			int fontheight = ((int[]) layout[17])[12];
			Object[] style = (Object[]) layout[21];
			if (isHeader) {
				fontheight = ((int[]) layout[17])[11];
				style = (Object[]) layout[20];
			} else {
				if (((int[]) layout[17])[31] == 0) {
					style = getItemStyle(layout, index);
					fontheight = textHeight(style);
				}
			}
			if (!isHeader && ((int[]) layout[17])[31] == 1) {
				int lineHeight = fontheight + 1;
				int textTop = y;
				int clipy = g.getClipY();
				int cliph = g.getClipHeight();
				// only the lines inside the current clip are drawn
				int firstLine = 0;
				if (textTop < clipy) {
					firstLine = (clipy - textTop) / lineHeight;
				}
				int visibleLines = 0;
				int visibleHeight = clipy + cliph - (textTop + firstLine * lineHeight);
				int endLine;
				if (visibleHeight == 0) {
					visibleLines = 0;
				} else {
					visibleLines = (visibleHeight - 1) / lineHeight + 1;
				}
				endLine = Math.min(firstLine + visibleLines, ((String[][]) layout[18])[index].length);

				int iconWidth = 0;
				int iconLines = 0;
				if (((int[]) layout[17])[31] == 1) {
					iconWidth = ((int[]) layout[10])[index];
					iconLines = ((int[]) layout[8])[index];
				}

				int alignment = getAlignment(layout);

				for (int j = firstLine; j < endLine; j++) {
					String str = ((String[][]) layout[18])[index][j];
					int dx = x;
					int dy = textTop + lineHeight * j;
					if (j < iconLines) {
						if ((alignment & 4) != 0) {
							dx += width - textWidth(style, str) - labelLeft - iconWidth;
						} else {
							dx += iconWidth;
						}
					} else {
						if ((alignment & Graphics.HCENTER) != 0) {
							dx += ((width - textWidth(style, str)) >> 1) - labelLeft;
						} else if ((alignment & 4) != 0) {
							dx += width - textWidth(style, str) - labelLeft;
						}
					}
					drawText(style, g, str, dx, dy, Graphics.TOP | Graphics.LEFT);
				}

			} else {
				int textY = y + ((height - fontheight) >> 1);
				int textWidth = textWidth(style, lines[0]);
				boolean fits = textWidth <= width - (labelLeft << 1);

				int clipx = g.getClipX();
				int clipy = g.getClipY();
				int clipw = g.getClipWidth();
				int cliph = g.getClipHeight();

				if (!fits) {
					int clipRight = clipx + clipw;
					int clipBottom = clipy + cliph;
					int clipLeft = Math.max(clipx, x);
					int clipTop = Math.max(clipy, y);
					g.setClip(clipLeft, clipTop, Math.max(clipLeft, Math.min(clipRight, x + (width - (labelLeft << 1)))) - clipLeft, Math.max(clipTop, Math.min(clipBottom, y + height)) - clipTop);
					// text wider than the label is scrolled by the stored offset
					if (isHeader) {
						// Negative offsets from stepScroll leave the text unshifted.
						if (((int[]) layout[17])[38] >= 0) {
							x -= Math.min(textWidth - (((int[]) layout[17])[43] - (labelLeft << 1)), ((int[]) layout[17])[38]);
						}
					} else {
						if (index == ((int[]) layout[17])[50]) {
							if (((int[]) layout[17])[53] >= 0) {
								x -= Math.min(textWidth - (((int[]) layout[9])[index] - (labelLeft << 1)), ((int[]) layout[17])[53]);
							}
						}
					}
				}

				drawText(style, g, lines[0], x, textY, Graphics.TOP | Graphics.LEFT);

				g.setClip(clipx, clipy, clipw, cliph);
			}
		}
	}

	/**
	 * Fixed padding used on both sides of icons, labels and option text.
	 */
	public static int getPadding() {
		return 4;
	}

	/**
	 * Draws the selected option of a choice item: the icon or option player at the left of the
	 * option area, then the option text. The area sits at the right end of the item, or at its
	 * left when the layout is right-aligned. Style 8 scrolls long text between end caps; style 9
	 * centres the text or adds an animation.
	 */
	public static void drawChoiceValue(Object[] layout, Graphics g, int index, int x, int y, int width, int height) {
		int padding = getPadding();

		int optionTextWidth = ((int[]) layout[13])[index];
		int optionIconWidth = ((int[]) layout[14])[index];

		int left = x + width - optionTextWidth - optionIconWidth;

		if ((getAlignment(layout) & 4) != 0) {
			left = x;
		}

		int selectedOption = ((int[]) layout[15])[index];
		if (((Image[][]) layout[1])[index] != null) {
			Image icon;
			if ((icon = ((Image[][]) layout[1])[index][selectedOption]) != null) {
				g.drawImage(icon, left + (optionIconWidth >> 1), y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
			}
		} else if (((AnimationPlayer[]) layout[30])[index] != null) {
			AnimationPlayer optionAnimation = ((AnimationPlayer[]) layout[30])[index];
			if (selectedOption != optionAnimation.getFrameSetIndex()) {
				optionAnimation.restart(selectedOption, -2, true);
			}
			optionAnimation.paint(g, left + optionAnimation.getOriginX() + ((optionIconWidth - optionAnimation.getWidth()) >> 1), y + optionAnimation.getOriginY() + ((height - optionAnimation.getHeight()) >> 1));
		}

		if (((String[][]) layout[19])[index] != null) {

			Object[] style = getItemStyle(layout, index);
			int fontheight = textHeight(style);
			String optionText;

			if ((optionText = ((String[][]) layout[19])[index][selectedOption]) != null) {
				if (((int[]) layout[17])[19] == 8) {
					int clipx = g.getClipX();
					int clipy = g.getClipY();
					int clipw = g.getClipWidth();
					int cliph = g.getClipHeight();
					AnimationPlayer leftCap = getResource(getSharedStore(), 393225);
					AnimationPlayer rightCap = getResource(getSharedStore(), 393230);
					int leftCapX = x + leftCap.getWidth();
					int rightCapX = x + width - leftCap.getWidth();
					int innerWidth = width - (leftCap.getWidth() << 1);
					int textLeft = leftCapX;
					g.setClip(textLeft, y, innerWidth, height);
					int textY = y + ((height - fontheight) >> 1);
					if (textWidth(style, optionText) > innerWidth) {
						int overflow = textWidth(style, optionText) - innerWidth;
						// scroll state: -1 back, 0 pause, 1 forward
						switch (((int[]) layout[17])[18]) {
							case -1:
								// Scrolling moves one pixel per 40 ms of the style 8 timer, pauses
								// 2000 ms at each end and alternates direction. Example: an
								// overflow of 20 runs the offset from 0 to -20, pauses, and comes
								// back.
								if (((int[]) layout[17])[16] == 0) {
									((int[]) layout[17])[18] = 0;
								} else if (((int[]) layout[17])[15] > ((int[]) layout[17])[17] + 40) {
									++((int[]) layout[17])[16];
									((int[]) layout[17])[17] = ((int[]) layout[17])[15];
								}
								break;
							case 0:
								if (((int[]) layout[17])[15] > ((int[]) layout[17])[17] + 2000) {
									if (((int[]) layout[17])[16] == 0) {
										((int[]) layout[17])[18] = 1;
									} else if (((int[]) layout[17])[16] == -overflow) {
										((int[]) layout[17])[18] = -1;
									}
									((int[]) layout[17])[17] = ((int[]) layout[17])[15];
								}
								break;
							case 1:
								if (((int[]) layout[17])[16] == -overflow) {
									((int[]) layout[17])[18] = 0;
								} else if (((int[]) layout[17])[15] > ((int[]) layout[17])[17] + 40) {
									--((int[]) layout[17])[16];
									((int[]) layout[17])[17] = ((int[]) layout[17])[15];
								}
								break;
						}

						drawText(style, g, optionText, textLeft + ((int[]) layout[17])[16], textY, Graphics.TOP | Graphics.LEFT);
					} else {
						drawText(style, g, optionText, x + (width >> 1), textY + 1, Graphics.TOP | Graphics.HCENTER);
					}
					g.setClip(clipx, clipy, clipw, cliph);
					leftCap.paint(g, leftCapX, y + (height >> 1));
					rightCap.paint(g, rightCapX, y + (height >> 1));
				} else if (((int[]) layout[17])[19] == 9) {
					if (((int[]) layout[15])[index] == 0) {
						drawText(style, g, optionText, x + (width >> 1), y + ((height - fontheight) >> 1), Graphics.TOP | Graphics.HCENTER);
					} else {
						AnimationPlayer defaultAnimation = null;
						switch (((int[]) layout[15])[index]) {
							case 1:
								defaultAnimation = getResource(getSharedStore(), -1);
								break;
							case 2:
								defaultAnimation = getResource(getSharedStore(), -1);
								break;
							case 3:
								defaultAnimation = getResource(getSharedStore(), -1);
								break;
							case 4:
								defaultAnimation = getResource(getSharedStore(), -1);
								break;
							case 5:
								defaultAnimation = getResource(getSharedStore(), -1);
								break;
							case 6:
								defaultAnimation = getResource(getSharedStore(), -1);
								break;
							case 7:
								defaultAnimation = getResource(getSharedStore(), -1);
								break;
							case 8:
								defaultAnimation = getResource(getSharedStore(), -1);
								break;
						}

						// Every case of the switch assigns a value, so defaultAnimation is only null
						// for frames outside 1 to 8.
						defaultAnimation.seekTo(((int[]) layout[17])[14]);

						defaultAnimation.paint(g, x + (width >> 1) + defaultAnimation.getRegion(5)[2], y + (height >> 1));
						drawText(style, g, optionText, x + (width >> 1) - defaultAnimation.getRegion(5)[2],
								y + ((height - fontheight) >> 1), Graphics.TOP | Graphics.HCENTER);

						AnimationPlayer leftCap = getResource(getSharedStore(), 393225);
						AnimationPlayer rightCap = getResource(getSharedStore(), 393230);

						leftCap.paint(g, x + leftCap.getWidth(), y + (height >> 1));
						rightCap.paint(g, x + width - leftCap.getWidth(), y + (height >> 1));
					}
				} else {
					drawText(style, g, optionText, left + optionIconWidth + padding, y + ((height - fontheight) >> 1), Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	public static void drawSelectedTab(Object[] layout, Graphics g, int x, int y) {
		if (((int[]) layout[17])[50] != -1) {
			Object[] childLayout = ((Object[][]) layout[2])[((int[]) layout[17])[50]];
			// The selected child layout is clipped to the content rectangle stored in 17[45] to
			// 17[48].
			g.setClip(x + ((int[]) layout[17])[45], y + ((int[]) layout[17])[46], ((int[]) layout[17])[47], ((int[]) layout[17])[48]);
			paintAt(childLayout, g, x + ((int[]) layout[17])[45], y + ((int[]) layout[17])[46]);
		}
		// Tab arrows sit at both edges of the content area, centred vertically, within a clip
		// widened by globalOffset and globalCounter.
		if (((boolean[]) layout[31])[7]) {
			g.setClip(x + ((int[]) layout[17])[45] - globalOffset, y + ((int[]) layout[17])[46], ((int[]) layout[17])[47] + globalOffset + globalCounter,
					((int[]) layout[17])[48]);
			int leftX = x + ((int[]) layout[17])[45] - globalOffset + (globalOffset >> 1);
			int rightX = x + ((int[]) layout[17])[45] + ((int[]) layout[17])[47] + globalCounter - globalOffset + (globalOffset >> 1);
			int middleY = y + ((int[]) layout[17])[46] + (((int[]) layout[17])[48] >> 1);
			leftX = leftX - (leftArrow.getWidth() >> 1);
			int leftY = middleY - (leftArrow.getHeight() >> 1);
			leftArrow.paint(g, leftX + leftArrow.getOriginX(), leftY + leftArrow.getOriginY());
			rightX = rightX - (rightArrow.getWidth() >> 1);
			int rightY = middleY - (rightArrow.getHeight() >> 1);
			rightArrow.paint(g, rightX + rightArrow.getOriginX(), rightY + rightArrow.getOriginY());
		}
	}

	public static void resetState(Object[] layout) {
		MainCanvas.clearCommands();
		// Mode 3 resets only the selected child state, while the other modes put the commands in
		// slots 5[0] and 5[1] back on the soft keys.
		if (((int[]) layout[17])[31] == 3) {
			if (((int[]) layout[17])[50] != -1) {
				reset(((Object[][]) layout[2])[((int[]) layout[17])[50]]);
			}
		} else {
			boolean selectedDisabled = false;
			if (layout[11] != null) {
				if (((int[]) layout[17])[50] < ((int[]) layout[11]).length && ((int[]) layout[17])[50] != -1) {
					selectedDisabled = ((int[]) layout[11])[((int[]) layout[17])[50]] == 1;
				}
			}

			if (((int[]) layout[5])[0] != -1) {
				// The 5[0] soft key is left off when the selected item is flagged in slot 11.
				if (!selectedDisabled) {
					MainCanvas.addCommand(((int[]) layout[5])[0], 0);
				}
			}
			if (((int[]) layout[5])[1] != -1) {
				MainCanvas.addCommand(((int[]) layout[5])[1], 0);
			}
			if (((int[]) layout[17])[31] == 1) {
				((int[]) layout[17])[1] = 0;
			}
			((int[]) layout[17])[55] = 0;
		}
		if (((int[]) layout[17])[31] == 3) {
			if (((boolean[]) layout[31])[7]) {
				leftArrow.restart(0, -1, true);
				rightArrow.restart(0, -1, true);
			}
		}
	}

	/**
	 * Circular search starting after index, so -1 starts at 0. Example: with four items and index
	 * 3, the order checked is 0, 1, 2, 3. Returns -1 when nothing is selectable.
	 */
	public static int nextSelectable(Object[] layout, int index) {
		if (((int[]) layout[17])[36] == 0) {
			return -1;
		}
		int i = ((int[]) layout[17])[36];
		while (i-- > 0) {
			index = (index + 1) % ((int[]) layout[17])[36];
			if (isSelectable(layout, index)) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Circular search backward. -1 is treated as 0, so the search starts at the last item.
	 */
	public static int previousSelectable(Object[] layout, int index) {
		if (((int[]) layout[17])[36] == 0) {
			return -1;
		}
		if (index == -1) {
			index = 0;
		}
		int i = ((int[]) layout[17])[36];
		while (i-- > 0) {
			index = (index + ((int[]) layout[17])[36] - 1) % ((int[]) layout[17])[36];
			if (isSelectable(layout, index)) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Types 0, 5 and 7 can be selected; empty slots (-1) and other types cannot.
	 */
	public static boolean isSelectable(Object[] layout, int index) {
		if (((int[]) layout[6])[index] != 0 && ((int[]) layout[6])[index] != 5
				&& ((int[]) layout[6])[index] != 7) {
			return false;
		}
		return true;
	}

	/**
	 * Wraps str to width using activeState's character widths. It breaks at the last space, which
	 * is dropped; else after the last '.' or '/'; else before the character that overflowed. The
	 * two-character sequence backslash n forces a break and is skipped. An empty string gives one
	 * empty line. Example: width 50 at 10 pixels per character turns "ab cd efg" into "ab cd" and
	 * "efg".
	 */
	public static String[] wrapText(String str, int width, int iconWidth, int iconLines) {
		char[] breakChars = { '.', '/' };
		// The outline width of the activeState font is taken off, and activeState is cleared
		// before returning, so it has to be set again before every call.
		width -= extraWidth(activeState);
		int processedChars = 0;
		int segmentEnd = 0;
		int strLen = str.length();
		Vector lines = new Vector();
		int lineCount = 0;
		if (str.length() == 0) {
			lines.addElement(str);
		}
		while (segmentEnd < strLen) {
			segmentEnd = str.indexOf("\\n", processedChars);
			if (segmentEnd == -1) {
				segmentEnd = strLen;
			}
			boolean segmentDone = false;
			while (segmentDone == false) {
				char ch;
				int lineWidth = 0;
				int i = processedChars;
				int lastSpacePos = -1;
				int maxLineWidth = width;
				// the first iconLines lines leave room for an icon
				if (lineCount < iconLines) {
					maxLineWidth -= iconWidth;
				}

				while (lineWidth <= maxLineWidth && i < segmentEnd) {
					ch = str.charAt(i);
					lineWidth += charWidth(activeState, ch);
					i++;
					if (ch == ' ') {
						lastSpacePos = i;
					}
				}
				if (i == segmentEnd && lineWidth <= maxLineWidth) {
					segmentDone = true;
				} else if (lastSpacePos != -1) {
					i = lastSpacePos - 1;
				} else {
					i = i - 1;
					boolean found = false;
					// no space: break after the last break character instead
					for (int j = i; j > processedChars && (found == false); j--) {
						ch = str.charAt(j);
						int k = breakChars.length;
						while (--k >= 0 && (found == false)) {
							if (ch == breakChars[k]) {
								i = j + 1;
								found = true;
								break;
							}
						}
					}
					// A character wider than the whole line still takes a line of its own.
					if (i <= processedChars) {
						i = Math.min(processedChars + 1, segmentEnd);
						segmentDone = i == segmentEnd;
					}
				}
				lines.addElement(str.substring(processedChars, i));
				lineCount++;
				if (segmentDone == true && i < strLen) {
					i += 2;
				} else if (lastSpacePos != -1) {
					i++;
				}
				processedChars = i;
			}
		}
		String[] result = new String[lines.size()];
		for (int k = 0; k < result.length; k++) {
			result[k] = (String) lines.elementAt(k);
		}
		activeState = null;
		return result;
	}

	/**
	 * Clears every item, which releases their players and nested layouts, then releases the title
	 * player.
	 */
	public final static void removeAllItems(Object[] layout) {
		if (layout[6] != null) {
			for (int i = 0; i < ((int[]) layout[17])[36]; i++) {
				removeItem(layout, i);
			}
		}
		if (layout[3] != null) {
			((AnimationPlayer) layout[3]).release();
		}
	}

	/**
	 * Blink timings per item, allocated on first use.
	 */
	public final static void setSequence(Object[] layout, int index, int[] sequence) {
		if (layout[23] == null) {
			layout[23] = new int[((int[]) layout[17])[36]][];
		}
		((int[][]) layout[23])[index] = sequence;
	}

	/**
	 * Returns true while the item is in an odd phase of its timing sequence.
	 */
	public static boolean isBlinkHidden(Object[] layout, int item) {
		int[] sequence;
		if (layout[23] == null) {
			return false;
		} else if ((sequence = ((int[][]) layout[23])[item]) == null) {
			return false;
		}
		// Example: {500, 250} has a period of 750; at blink time 600 the item is in phase 1 and
		// hidden.
		int period = 0;
		for (int i = 0; i < sequence.length; i++) {
			period += sequence[i];
		}
		int position = ((int[]) layout[17])[56] % period;
		int phaseEnd = 0;
		for (int i = 0; i < sequence.length; i++) {
			phaseEnd += sequence[i];
			if (position < phaseEnd) {
				if ((i & 1) == 1) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Stops list scrolling; the scroll offset and key state are kept.
	 */
	public final static void stopScroll(Object[] layout) {
		((int[]) layout[17])[0] = 0;
	}
}
