/*
 * A map object holds spawn data, position, mode and animation state, and draws through a
 * SpriteLoader entry found from its type. The expected order is: construct with a type, set the
 * start fields, call attach (which resolves the sprite and runs init), then call update and paint
 * each frame; release drops the references. mode picks the animation through pickAnim, and update
 * switches most modes back to the looping mode 3 when their animation ends. Objects of kind 9 skip
 * animation and drawing, and use preset sizes in bounds.
 */
import javax.microedition.lcdui.Graphics;

// 可操作对象
public class MapObject {

  public MapObject(short type_) {
    type = type_;
    // getBounds fills and returns this one array, so a caller's result is overwritten by the next
    // call.
    bounds = new int[4];
  }

  public void release() {
    level = null;
    bounds = null;
  }

  // 初始化
  public void attach(SpriteLoader level_) {
    level = level_;
    // Type -1 gets no sprite lookup and no init.
    if (type == -1) {
      return;
    }
    spriteType = level.indexOfKey(type);
    init();
  }

  /**
   * Except for type 2, this selects the animation part for index, restarts it at step 0 and caches
   * its frame count for update's end test.
   */
  public void resetState(int index) {
    if (type == 2) {
      boolean flag = (mode == 0) ? false : true;
    } else {
      direction = index;
      step = 0;
      frame = 0;
      animFrame = level.indexOfPart(spriteType, direction);
      frameCount = level.getPartCount(spriteType, animFrame);
    }
  }

  /**
   * Returns {x, y, w, h} as GameUtil.collides expects, or null when the current frame has no part
   * with this index. Index 52 gives fixed 16x16 boxes for types 0, 1 and 2 and kind 1, 16x8 for
   * kind 2, and a box raised 16 px for kind 3 unless the type is 40.
   */
  public int[] getBounds(int index) {
    if (kind == 9) {
      bounds[0] = posX - (bounds[2] >> 1);
      bounds[1] = posY - bounds[3];
      return bounds;
    }
    if (index == 52) {
      if (kind == 2) {
        bounds[0] = posX - 8;
        bounds[1] = posY - 8;
        bounds[2] = 16;
        bounds[3] = 8;
        return bounds;
      }
      if (type == 0) {
        bounds[0] = posX - 8;
        bounds[1] = posY - 8;
        bounds[2] = 16;
        bounds[3] = 16;
        return bounds;
      } else if (type == 1) {
        bounds[0] = posX - 8;
        bounds[1] = posY - 8;
        bounds[2] = 16;
        bounds[3] = 16;
        return bounds;
      } else if (type == 2) {
        bounds[0] = posX - 8;
        bounds[1] = posY - 8;
        bounds[2] = 16;
        bounds[3] = 16;
        return bounds;
      } else if (kind == 1) {
        bounds[0] = posX - 8;
        bounds[1] = posY - 8;
        bounds[2] = 16;
        bounds[3] = 16;
        return bounds;
      } else if (kind == 3 && type != 40) {
        bounds[0] = posX - 8;
        bounds[1] = posY - 16;
        bounds[2] = 16;
        bounds[3] = 16;
        return bounds;
      }
    }
    int n = level.findSubIndex(spriteType, animFrame, frame, index);
    if (n == -1) {
      return null;
    } else {
      bounds[0] = posX + level.getOffsetX(spriteType, animFrame, frame, n);
      bounds[1] = posY + level.getOffsetY(spriteType, animFrame, frame, n);
      bounds[2] = level.getPartX(spriteType, animFrame, frame, n);
      bounds[3] = level.getPartY(spriteType, animFrame, frame, n);
      // When either size is zero, the box is shifted so that pos marks its bottom centre.
      if (bounds[2] == 0 || bounds[3] == 0) {
        bounds[0] -= bounds[2] >> 1;
        bounds[1] -= bounds[3];
      }
      return bounds;
    }
  }

  /**
   * Types 0 and 1 and kind 1 are fixed at 16; otherwise the width comes from part 52 of the
   * current frame, or 0 if that part is absent.
   */
  public int getWidth() {
    if (kind == 9) {
      return bounds[2];
    } else if ((type == 0) || (type == 1) || (kind == 1)) {
      return 16;
    } else {
      lookupResult = level.findSubIndex(spriteType, animFrame, frame, 52);
      if (lookupResult != -1) {
        return level.getPartX(spriteType, animFrame, frame, lookupResult);
      } else {
        return 0;
      }
    }
  }

  public int getHeight() {
    if (kind == 9) {
      return bounds[3];
    } else if ((type == 0) || (type == 1) || (kind == 2) || (kind == 1)) {
      return 16;
    } else {
      lookupResult = level.findSubIndex(spriteType, animFrame, frame, 52);
      if (lookupResult != -1) {
        return level.getPartY(spriteType, animFrame, frame, lookupResult);
      } else {
        return 0;
      }
    }
  }

  public void paint(Graphics g, int scrollX, int scrollY) {
    if (kind == 9) {
      return;
    }
    if (mode != 0) {
      // While flashTimer is positive the object is drawn only on even frames, so it blinks; type 2
      // and mode 6 always draw. The sprite is raised by offsetY.
      if ((((flashTimer > 0) && ((GameCanvas.frameCounter & 1) == 0)) || (flashTimer == 0)) || (type == 2) || (mode == 6)) {
        level.drawFrame(g, posX - scrollX, (posY - offsetY) - scrollY, spriteType, animFrame, frame);
      }
    } else if ((type == 41) || (type == 42) || (type == 43)) {
      level.drawFrame(g, posX - scrollX, posY - scrollY, spriteType, animFrame, frame);
    }
    if (auxActive) {
      level.drawFrame(g, posX - scrollX, posY - scrollY, auxTile, auxFrames, auxFrame);
    }
  }

  /**
   * Keeps the current direction. Before attach, only type changes; the lookup happens in attach.
   */
  public void setType(short i) {
    type = i;
    if (level != null) {
      spriteType = level.indexOfKey(type);
      animFrame = level.indexOfPart(spriteType, direction);
      frameCount = level.getPartCount(spriteType, animFrame);
    }
  }

  /**
   * Needs attach first, since level is used. Part 1 of the tile's sprite plays once: update clears
   * auxActive when its last frame is reached.
   */
  public void setAux(short tile) {
    auxActive = true;
    sourceId = tile;
    auxTile = level.indexOfKey(tile);
    auxFrames = level.indexOfPart(auxTile, 1);
    auxFrameCount = level.getPartCount(auxTile, auxFrames);
    auxTick = 0;
    auxFrame = 0;
  }

  public void init() {
    posX = startX;
    posY = startY;
    lastX = posX;
    lastY = posY;
    // savedWait copies maxWait unless the type is 0 or 1 or maxWait is unset (-1). Type 52 with no
    // target then gets 3 for both.
    if ((type != 0) && (type != 1) && (maxWait != -1)) {
      savedWait = maxWait;
    }
    if (type == 20) {
      savedWait = -1;
    } else if ((type == 52) && (targetId == -1)) {
      maxWait = 3;
      savedWait = 3;
    }
    savedFrame = startFrame;
    variant = randomOffset;
    mode = startMode;
    if (kind != 9) {
      animId = pickAnim((int) startMode);
      resetState(animId);
    }
    if ((type == 30) && (startMode == 4)) {
      subState = 2;
      subOffset = 48;
    }
    if (kind == 2) {
      // hitResult becomes 0 for the advanced requirement, 1 for the basic one, and otherwise keeps
      // its value (-1 at construction).
      if (GameTables.hasAdvancedReq(GameScreen.mapId, targetId)) {
        hitResult = 0;
      } else if (GameTables.hasBasicReq((int) GameScreen.mapId, (int) targetId)) {
        hitResult = 1;
      }
    }
    pendingX = -1;
    pendingY = -1;
  }

  /**
   * Modes 0 and 1 map to animations 0 and 1, and mode 2 to 38 or 39 by kind. Modes 6, 7 and 9
   * share mode 3's 2+variant. Other modes step by 4 per mode above 3: mode 4 with variant 2 gives
   * 2+4+2 = 8.
   */
  private int pickAnim(int mode_) {
    if (mode_ == 0) {
      return 0;
    } else if (mode_ == 1) {
      return 1;
    } else if (mode_ == 2) {
      if (kind == 0) {
        return 38;
      } else {
        return 39;
      }
    } else if ((mode_ == 7) || (mode_ == 9) || (mode_ == 6)) {
      return 2 + variant;
    } else {
      return 2 + ((mode_ - 3) << 2) + variant;
    }
  }

  // 每帧推进动画并处理状态切换
  public void update() {
    if (kind == 9) {
      return;
    }
    // The previous position is saved before anything moves this frame.
    lastX = posX;
    lastY = posY;
    if (auxActive) {
      auxTick++;
      auxFrame = level.getFrameAt(auxTile, auxFrames, auxTick);
      if (auxFrame >= (auxFrameCount - 1)) {
        auxActive = false;
      }
    }
    if (mode == 0) {
      return;
    }
    if (mode == 7) {
      // Mode 7 only waits here; flashTimer is not decremented in this method. With waitLimit 10
      // and reducedWait 4 it leaves at flashTimer 6, going to mode 8 (animation 22+variant) while
      // extraCount is positive, else to mode 3 without restarting the animation.
      if ((flashTimer) <= Math.max(waitLimit - reducedWait, 0)) {
        if (extraCount > 0) {
          mode = 8;
          resetState(22 + variant);
        } else {
          mode = 3;
        }
      }
      return;
    }
    if (type == 40) {
      // Type 40 follows the global frame counter, so all such objects animate in step; a
      // frameCount of 0 throws ArithmeticException.
      step = (short) (byte) (GameCanvas.frameCounter % frameCount);
    } else {
      step++;
    }
    frame = (level.getFrameAt(spriteType, animFrame, step));
    // The last frame is reached: looping modes restart, and one-shot modes 5, 6, 9, 10 and mode 2
    // (for kind 0) switch to a new mode.
    if (frame >= (frameCount - 1)) {
      if (mode == 3) {
        step = 0;
        frame = 0;
      }
      if (mode == 5) {
        waiting = false;
        if ((type == 23) || (type == 21)) {
          // 这两种类型此时不重置 restTime
        } else {
          restTime = restDuration;
        }
        mode = 3;
        resetState(2 + variant);
      } else if (mode == 6) {
        waiting = false;
        if ((type == 23) || (type == 21)) {
          if (touchMode != 1) {
            // Types 21 and 23 rest the full restDuration when savedWait is above half of maxWait,
            // else half of it, unless touchMode is 1.
            if (savedWait > (maxWait >> 1)) {
              restTime = restDuration;
            } else {
              restTime = (byte) (restDuration >> 1);
            }
          }
        }
        mode = 3;
        resetState(2 + variant);
      } else if (mode == 9) {
        mode = 0;
        resetState(0);
        // On returning to idle, the queued nextMode is kept in savedNextMode.
        savedNextMode = nextMode;
      } else if (mode == 2) {
        if (kind == 0) {
          mode = 3;
          resetState(2 + variant);
        } else {
          step = 0;
          frame = 0;
        }
      } else if (mode == 10) {
        mode = 3;
        resetState(2 + variant);
      } else {
        step = 0;
        frame = 0;
      }
    }
  }

  public byte flashTimer;

  public byte waitLimit;

  public byte extraCount;

  public int nextMode = -1;
  public int savedNextMode;

  public byte restDuration = 10;

  public byte restTime;

  public byte reducedWait;

  public int pendingX = -1;

  public int pendingY = -1;

  public int startX = -1;

  public int startY = -1;

  /**
   * Each object draws a random 0 to 3, which init copies into variant to offset its animation
   * choice.
   */
  public byte randomOffset = (byte) GameUtil.randomInt(4);

  public short startFrame = -1;

  public byte startMode;

  public boolean hasTarget;

  public boolean waiting;

  public boolean pendingFlag;

  public boolean inactive;

  public byte spawnMode = -1;

  public boolean locked;

  public byte stateChanged;

  public byte subState;

  public short subOffset;

  public byte flashCount;

  public byte touchMode = -1;

  public byte hitResult = -1;

  public Action info = new Action();

  public short savedFrame = -1;

  public int scale = 1;

  public byte lastGroup;

  public int maxFrames;

  public int hitCount;

  public int savedWait = -1;

  public int maxWait = -1;

  public short health;

  public short damage;

  public byte group;

  SpriteLoader level;
  public boolean auxActive;
  private short sourceId;
  private int auxTile;
  private int auxFrames;
  private short auxTick;
  private int auxFrameCount;
  private short auxFrame;
  private int lookupResult;
  public int[] bounds;
  public short targetId = -1;
  public byte kind = -1;
  public byte state = 1;
  public byte phase;
  public byte mode;
  public int posX = -1;
  public int posY = -1;
  public int offsetY;
  public int tick;
  public int lastX = -1;
  public int lastY = -1;
  public byte paused;
  public byte variant = 2;
  public short step;
  public int frameCount;
  public short frame;
  public int direction;
  public short type;
  private int spriteType;
  private int animFrame;
  public int animId = -1;
}
