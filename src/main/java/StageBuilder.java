/*
 * Builds a playable stage from a tile map. loadLevel reads the map, turns its placed objects into
 * MapObject instances, sprite groups and scheduled Action records, collects the sprite type ids
 * they need, and asks the SpriteLoader to load them. Image loading is then spread over repeated
 * updateAt calls, one index per call; the call whose index equals the entity image count attaches
 * sprites to the built objects and adds spare objects and cursors. During play, isClear and
 * clipMove test pixel boxes against the map's physical tile ids, using tileShiftX and tileShiftY
 * to turn pixel coordinates into tile coordinates.
 */
import javax.microedition.lcdui.Graphics;

public final class StageBuilder
{
  private TileMap        map;
  private SpriteLoader   entities;
  /**
   * Number of distinct ids filled in typeIds; loadLevel sizes the array to
   * GameConstants.SPRITE_IDS.length and addTypeId never grows it.
   */
  private int            typeCount;
  private short[]        typeIds;
  /**
   * Scratch box for clipMove: the pixel strip swept by a move, with maxX and maxY exclusive.
   */
  private int            minX;
  private int            maxX;
  private int            minY;
  private int            maxY;
  /**
   * Scratch values written by clipMove and isClear; they only matter within the call that writes
   * them.
   */
  private int            clearance;
  private int            cellType;
  /**
   * The map's column and row counts; sortObjects orders by startX when sortPhase >= sortThreshold,
   * else by startY.
   */
  public int             sortPhase;
  public int             sortThreshold;
  public int             mapWidth;      //map.tileWidth
  public int             mapHeight;     //map.tileHeight
  /**
   * A shift of 4 means 16-pixel tiles, so pixel 37 lies in tile 37 >> 4 = 2.
   */
  public int             tileShiftX                             = 4;
  public int             tileShiftY                             = 4;
  public int             codeTotal;
  public ViewportClamp   helper;
  /**
   * Number of updateAt steps for a level: the map's totalSteps, plus one per entity image, plus 4.
   */
  public int             totalCount;
  private Action         group;
  public int             objectCount;
  public MapObject[]     objects;
  public int             groupCount;
  public SpriteGroup[]   groups;
  /**
   * Indexed by an object's phase, and holds one more than the highest state seen for that phase;
   * states 0 and 3 in phase 1 give layerMaxIndex[1] = 4.
   */
  public int[]           layerMaxIndex;
  /**
   * Index in objects of the primary object, or -1 before one is chosen.
   */
  public int             selectedIndex                          = -1;
  public PopupRenderer[] cursors;

  public StageBuilder()
  {
    // The map and loader are created once and reused by every loadLevel until release nulls them.
    this.map = new TileMap(208, 208);
    this.entities = new SpriteLoader();
    if (this.helper == null)
      this.helper = new ViewportClamp(this);
  }

  /**
   * Appends typeId unless it is already listed, so typeIds keeps first-seen order without
   * duplicates; adding 5, 0, 5 leaves [5, 0] with typeCount 2. Assumes fewer distinct ids than the
   * array length.
   */
  private void addTypeId(short typeId)
  {
    int i = 0;
    // With typeCount 0 the scan below could never hit its i == typeCount exit, so the first id is
    // stored directly.
    if (this.typeCount != 0)
    {
      while (typeId != this.typeIds[i])
      {
        i++;
        if (i == this.typeCount) break;
      }
      if (i == this.typeCount)
      {
        this.typeIds[this.typeCount] = typeId;
        this.typeCount++;
      }
    } else
    {
      this.typeIds[this.typeCount] = typeId;
      this.typeCount++;
    }
  }

  /**
   * Afterwards map and entities are null, so loadLevel and updateAt cannot be called on this
   * instance again.
   */
  public void release()
  {
    this.objects = null;
    if (this.map != null)
    {
      this.map.releaseArrays();
      this.map = null;
    }
    if (this.entities != null)
    {
      this.entities.unload();
      this.entities = null;
    }
  }

  public void loadLevel(int mapIndex)
  {
    this.selectedIndex = -1;
    this.map.loadMap(mapIndex);
    this.sortPhase = this.map.mapCols;
    this.sortThreshold = this.map.mapRows;
    this.mapWidth = this.map.tileWidth;
    this.mapHeight = this.map.tileHeight;
    // codeTotal sizes layerMaxIndex in buildObjects, so it must be set before that call.
    this.codeTotal = this.map.layerCount;
    this.typeCount = 0;
    this.typeIds = new short[GameConstants.SPRITE_IDS.length];
    buildObjects();
    // Computed last, after buildObjects has called entities.load.
    this.totalCount = (this.map.totalSteps + this.entities.imageCount + 4);
  }

  /**
   * One loading step. Indices below the entity image count load entity images, indices below
   * totalCount also call map.loadImage with the index minus that count, and exactly at the count
   * the objects are attached.
   */
  public void updateAt(int index)
  {
    if (index < 0) return;
    int i;
    // An entity image is skipped when it belongs to the other side: with currentSide 0 (unless
    // mapId is 7), images for which isExclusive(index, 1) holds; with currentSide 1, those for
    // which isExclusive(index, 0) holds.
    if ((index < this.entities.imageCount) && (((BattleState.currentSide != 0) || (GameScreen.mapId == 7)) || (!this.entities.isExclusive(index, (short) 1))) && ((BattleState.currentSide != 1) || (!this.entities.isExclusive(index, (short) 0))))
      this.entities.loadImage(index);
    if (index < this.totalCount)
      this.map.loadImage(index - this.entities.imageCount);
    if (index == this.entities.imageCount)
    {
      // Runs once indices 0 to imageCount-1 have been stepped; kind-9 objects get init instead of
      // a sprite attachment.
      for (i = 0; i < this.objectCount; i++)
        if (this.objects[i].kind != 9)
          this.objects[i].attach(this.entities);
        else
          this.objects[i].init();
      // Fills the 20 slots buildObjects reserved after the map objects; objectCount is not raised,
      // so these spares stay outside the counted range.
      for (i = this.objectCount; i < this.objectCount + 20; i++)
      {
        this.objects[i] = new MapObject((short) -1);
        this.objects[i].startMode = 0;
        this.objects[i].attach(this.entities);
        this.objects[i].flashCount = 1;
        this.objects[i].phase = 0;
        this.objects[i].state = 1;
      }
      this.cursors = new PopupRenderer[5];
      for (i = 0; i < 5; i++)
        this.cursors[i] = new PopupRenderer(this.entities);
    }
  }

  public void paint(Graphics graphics, int x, int y, int z)
  {
    this.map.paintLayer(graphics, x, y, z);
  }

  public boolean isClear()
  {
    // Side 0 always counts as clear; otherwise a 4-pixel-high strip starting 2 pixels above posY,
    // across the width of the getBounds(52) box, fails on any tile with physical id 1 or 8.
    if (BattleState.currentSide == 0) return true;
    int[] bounds = BattleState.player.getBounds(52);
    bounds[1] = (BattleState.player.posY - 2);
    bounds[3] = 4;
    // The range covers pixels bounds[0] to bounds[0]+bounds[2]-1 inclusive; with 16-pixel tiles, x
    // 20 and width 16 scan tiles 1 and 2.
    for (int tileX = bounds[0] >> this.tileShiftX; tileX <= bounds[0] + bounds[2] - 1 >> this.tileShiftX; tileX++)
      for (int tileY = bounds[1] >> this.tileShiftY; tileY <= bounds[1] + bounds[3] - 1 >> this.tileShiftY; tileY++)
      {
        this.cellType = this.map.getPhysicalId(tileX, tileY);
        if ((this.cellType == 1) || (this.cellType == 8)) return false;
      }
    return true;
  }

  // Shortens distance so that moving the bounds towards side does not enter a blocking tile.
  public int clipMove(int[] bounds, int side, int distance, byte mode)
  {
    // Null bounds or an unknown side leave distance unchanged.
    if (bounds == null) return distance;
    this.clearance = distance;
    // Sides 0 to 3 sweep up, right, down and left; the box is the strip of depth distance just
    // outside that edge, so side 1 with x 10, width 20 and distance 10 gives minX 30 and maxX 40.
    switch (side)
    {
    case 0:
      this.minX = bounds[0];
      this.maxX = (bounds[0] + bounds[2]);
      this.minY = (bounds[1] - distance);
      this.maxY = bounds[1];
      break;
    case 1:
      this.minX = (bounds[0] + bounds[2]);
      this.maxX = (bounds[0] + bounds[2] + distance);
      this.minY = bounds[1];
      this.maxY = (bounds[1] + bounds[3]);
      break;
    case 2:
      this.minX = bounds[0];
      this.maxX = (bounds[0] + bounds[2]);
      this.minY = (bounds[1] + bounds[3]);
      this.maxY = (bounds[1] + bounds[3] + distance);
      break;
    case 3:
      this.minX = (bounds[0] - distance);
      this.maxX = bounds[0];
      this.minY = bounds[1];
      this.maxY = (bounds[1] + bounds[3]);
      break;
    default:
      return distance;
    }
    // Each blocking tile cuts clearance to distance minus how far the strip reaches into it; in
    // the side-1 example, blocking tile 2 (pixels 32-47) gives 10 - (40 - 32) = 2, so the right
    // edge stops at 32.
    for (int tileX = this.minX >> this.tileShiftX; tileX <= this.maxX - 1 >> this.tileShiftX; tileX++)
      for (int tileY = this.minY >> this.tileShiftY; tileY <= this.maxY - 1 >> this.tileShiftY; tileY++)
      {
        this.cellType = this.map.getPhysicalId(tileX, tileY);
        // Id 1 always blocks; id 8 blocks only when mode is 0.
        if ((this.cellType == 1) || ((mode == 0) && (this.cellType == 8)))
          switch (side)
          {
          case 0:
            // Upward moves measure from the tile's bottom edge: with minY 30 and blocking tile 1
            // (pixels 16-31), the cut is 32 - 30 = 2, leaving 8.
            this.clearance = Math.min(this.clearance, distance - ((tileY + 1 << this.tileShiftY) - this.minY));
            break;
          case 1:
            this.clearance = Math.min(this.clearance, distance - (this.maxX - (tileX << this.tileShiftX)));
            break;
          case 2:
            this.clearance = Math.min(this.clearance, distance - (this.maxY - (tileY << this.tileShiftY)));
            break;
          case 3:
            this.clearance = Math.min(this.clearance, distance - ((tileX + 1 << this.tileShiftX) - this.minX));
          }
      }
    // Math.min keeps the smallest allowance, so the result never exceeds distance.
    return this.clearance;
  }

  private void buildObjects()
  {
    this.objectCount = 0;
    // The 20 extra slots hold the spare objects updateAt creates; groups cannot outnumber map
    // objects.
    this.objects = new MapObject[this.map.objectCount + 20];
    this.groupCount = 0;
    this.groups = new SpriteGroup[this.map.objectCount];
    this.layerMaxIndex = new int[this.codeTotal];
    // Each branch builds its target at objects[objectCount] or groups[groupCount] before calling
    // applyProperty, which writes into that slot, and bumps the count only afterwards.
    for (int src = 0; src < this.map.objectCount; src++)
      if (this.map.objectTypes[src] == 100)
      {
        this.groups[this.groupCount] = new SpriteGroup();
        this.groups[this.groupCount].targetX = this.map.objectX[src];
        this.groups[this.groupCount].targetY = this.map.objectY[src];
        for (int k = 0; k < this.map.objectFrameCounts[src]; k++)
          applyProperty(src, k);
        this.groupCount += 1;
      } else if (this.map.objectTypes[src] == 102)
      {
        // A spawn record only counts when its first short argument equals GameScreen.mapVariant;
        // non-matching ones create nothing.
        if (this.map.frameShortArgs[src][0] != GameScreen.mapVariant) continue;
        this.selectedIndex = this.objectCount;
        // At variant -1 or above an existing BattleState.player is reused, with its current mode,
        // direction and variant copied into its start fields; below -1 a new type-2 object is
        // made.
        if (GameScreen.mapVariant >= -1)
        {
          if (BattleState.player != null)
          {
            this.objects[this.objectCount] = BattleState.player;
            this.objects[this.objectCount].startMode = this.objects[this.objectCount].mode;
            this.objects[this.objectCount].animId = this.objects[this.objectCount].direction;
            this.objects[this.objectCount].randomOffset = this.objects[this.objectCount].variant;
            this.objects[this.objectCount].touchMode = BattleState.statusFlags[BattleState.currentSide];
          } else
          {
            this.objects[this.objectCount] = new MapObject((short) 0);
            this.objects[this.objectCount].kind = 0;
            GameTables.initUnit(this.objects[this.objectCount]);
          }
        } else
        {
          this.objects[this.objectCount] = new MapObject((short) 2);
          this.objects[this.objectCount].kind = 0;
          GameTables.initUnit(this.objects[this.objectCount]);
        }
        // A type-2 primary needs only sprite id 2; any other primary needs ids 0 and 1.
        if (this.objects[this.objectCount].type == 2)
        {
          addTypeId((short) 2);
        } else
        {
          addTypeId((short) 0);
          addTypeId((short) 1);
        }
        this.objects[this.objectCount].startX = this.map.objectX[src];
        this.objects[this.objectCount].startY = this.map.objectY[src];
        if (this.objects[this.objectCount].state >= this.layerMaxIndex[this.objects[this.objectCount].phase])
          this.layerMaxIndex[this.objects[this.objectCount].phase] = (this.objects[this.objectCount].state + 1);
        this.objectCount += 1;
      } else if (this.map.objectTypes[src] == 127)
      {
        // The Action is held in the group field so applyProperty can fill it, then handed to
        // TaskScheduler; it takes no object slot.
        this.group = new Action();
        for (int k = 0; k < this.map.objectFrameCounts[src]; k++)
          applyProperty(src, k);
        TaskScheduler.add(this.group);
        this.group = null;
      } else if (getKind(this.map.objectTypes[src]) == 8)
      {
        this.objects[this.objectCount] = new MapObject(this.map.objectTypes[src]);
        this.objects[this.objectCount].kind = 8;
        this.objects[this.objectCount].startX = this.map.objectX[src];
        this.objects[this.objectCount].startY = this.map.objectY[src];
        this.objects[this.objectCount].startMode = 1;
        GameTables.initUnit(this.objects[this.objectCount]);
        addTypeId(this.map.objectTypes[src]);
        for (int k = 0; k < this.map.objectFrameCounts[src]; k++)
          applyProperty(src, k);
        if (this.objects[this.objectCount].state >= this.layerMaxIndex[this.objects[this.objectCount].phase])
          this.layerMaxIndex[this.objects[this.objectCount].phase] = (this.objects[this.objectCount].state + 1);
        this.objectCount += 1;
      } else if (getKind(this.map.objectTypes[src]) == 9)
      {
        this.objects[this.objectCount] = new MapObject(this.map.objectTypes[src]);
        this.objects[this.objectCount].kind = 9;
        this.objects[this.objectCount].startX = this.map.objectX[src];
        this.objects[this.objectCount].startY = this.map.objectY[src];
        for (int k = 0; k < this.map.objectFrameCounts[src]; k++)
          applyProperty(src, k);
        this.objectCount += 1;
      } else
      {
        this.objects[this.objectCount] = new MapObject(this.map.objectTypes[src]);
        this.objects[this.objectCount].kind = getKind(this.map.objectTypes[src]);
        this.objects[this.objectCount].startX = this.map.objectX[src];
        this.objects[this.objectCount].startY = this.map.objectY[src];
        GameTables.initUnit(this.objects[this.objectCount]);
        addTypeId(this.map.objectTypes[src]);
        for (int k = 0; k < this.map.objectFrameCounts[src]; k++)
          applyProperty(src, k);
        if (this.objects[this.objectCount].state >= this.layerMaxIndex[this.objects[this.objectCount].phase])
          this.layerMaxIndex[this.objects[this.objectCount].phase] = (this.objects[this.objectCount].state + 1);
        this.objectCount += 1;
      }
    // initPrimary must run before entities.load so the primary's id sits first in typeIds, the
    // fixed ids are appended after it, and clearObjects follows the loop that reads the map's
    // object tables.
    initPrimary();
    this.map.clearObjects();
    addFixedCodes();
    this.entities.load(this.typeCount, this.typeIds);
    sortObjects();
    linkGroups();
  }

  private void initPrimary()
  {
    int i;
    // When no spawn record matched, the first object of type 0, 1 or 2 becomes the primary and its
    // kind is set to 0.
    if (this.selectedIndex == -1)
      for (i = 0; i < this.objectCount; i++)
        if ((this.objects[i].type == 0) || (this.objects[i].type == 1) || (this.objects[i].type == 2))
        {
          this.selectedIndex = i;
          this.objects[i].kind = 0;
          break;
        }
    if (this.objects[this.selectedIndex].type == 2)
      this.objects[this.selectedIndex].paused = 15;
    this.objects[this.selectedIndex].targetId = 0;
    // Move the primary object's type id to the front of the list.
    for (i = 0; i < this.typeCount; i++)
    {
      if (this.typeIds[i] != this.objects[this.selectedIndex].type) continue;
      // Swaps rather than shifts: [40, 0, 1] with primary type 1 becomes [1, 0, 40].
      if (i != 0)
      {
        this.typeIds[i] = this.typeIds[0];
        this.typeIds[0] = this.objects[this.selectedIndex].type;
      }
      break;
    }
  }

  private void addFixedCodes()
  {
    // These ids are requested for every level whatever the map contains; any already present are
    // not added again.
    addTypeId((short) 60);
    addTypeId((short) 110);
    addTypeId((short) 111);
    addTypeId((short) 113);
  }

  // Replaces group target ids with the index of the matching group.
  private void linkGroups()
  {
    // Example: with group targetIds [5, 9], a group whose nextId is 9 gets nextId 1. An id with no
    // matching group is left unchanged.
    for (int i = 0; i < this.groupCount; i++)
    {
      short s = 0;
      while (this.groups[i].nextId != this.groups[s].targetId)
      {
        s++;
        if (s == this.groupCount)
          break;
      }
      if (s != this.groupCount)
        this.groups[i].nextId = s;
    }
    for (int i = 0; i < this.objectCount; i++)
    {
      // Objects with startFrame -1 or below keep it, and with no groups nothing is looked up;
      // otherwise the id becomes a group index the same way.
      if (this.objects[i].startFrame <= -1 || this.groupCount == 0) continue;
      short s = 0;
      while (this.objects[i].startFrame != this.groups[s].targetId)
      {
        s++;
        if (s == this.groupCount)
          break;
      }
      if (s != this.groupCount)
        this.objects[i].startFrame = s;
    }
  }

  private void sortObjects()
  {
    MapObject tmp;
    int i;
    // Exchange sort over the counted objects only; ordering by x when the map has at least as many
    // columns as rows, else by y.
    if (this.sortPhase >= this.sortThreshold)
    {
      for (i = 0; i < this.objectCount - 1; i++)
        for (int j = i + 1; j < this.objectCount; j++)
          if (this.objects[i].startX <= this.objects[j].startX)
            continue;
          else
          {
            tmp = this.objects[i];
            this.objects[i] = this.objects[j];
            this.objects[j] = tmp;
          }
    } else
    {
      for (i = 0; i < this.objectCount - 1; i++)
        for (int j = i + 1; j < this.objectCount; j++)
          if (this.objects[i].startY <= this.objects[j].startY)
            continue;
          else
          {
            tmp = this.objects[i];
            this.objects[i] = this.objects[j];
            this.objects[j] = tmp;
          }
    }
    // Sorting moves the primary, so its index is looked up again as the first kind-0 object.
    for (i = 0; i < this.objectCount; i++)
      if (this.objects[i].kind == 0)
      {
        this.selectedIndex = i;
        break;
      }
  }

  /**
   * Maps a type code to a kind by range: below 10 and 30-39 give 2, then 3, 4, 5 and 6 for each
   * following decade up to 79, 80-99 give 8, 100-129 give 9, and 10-29 or 130 and above give 1; so
   * 85 gives 8 and 20 gives 1.
   */
  public byte getKind(short code)
  {
    byte k;
    if (code < 10)
    {
      k = 2;
    } else if ((code >= 30) && (code < 130))
    {
      if (code < 40)
      {
        k = 2;
      } else if (code < 50)
      {
        k = 3;
      } else if (code < 60)
      {
        k = 4;
      } else if (code < 70)
      {
        k = 5;
      } else if (code < 80)
      {
        k = 6;
      } else if (code < 100)
      {
        k = 8;
      } else
      {
        k = 9;
      }
    } else
    {
      k = 1;
    }
    return k;
  }

  // Applies property record k of map object src to the object, group or action being built.
  private void applyProperty(int src, int k)
  {
    // The record's key picks the field and which argument array (byte, short or int) supplies the
    // value; for codes 100 and 127 the shared keys fill the group or action being built instead of
    // objects[objectCount]. Unknown keys are ignored.
    switch (this.map.frameArgs[src][k])
    {
    case -12178:
      this.objects[this.objectCount].bounds[3] = this.map.frameIntArgs[src][k];
      break;
    case -10037:
      if (this.map.objectTypes[src] == 100)
        this.groups[this.groupCount].type = this.map.frameByteArgs[src][k];
      else if (this.map.objectTypes[src] == 127)
        this.group.type = this.map.frameByteArgs[src][k];
      else
        this.objects[this.objectCount].info.type = this.map.frameByteArgs[src][k];
      break;
    case -9785:
      if (this.map.objectTypes[src] == 100)
        this.groups[this.groupCount].flags = this.map.frameIntArgs[src][k];
      else if (this.map.objectTypes[src] == 127)
        this.group.flags = this.map.frameIntArgs[src][k];
      else
        this.objects[this.objectCount].info.flags = this.map.frameIntArgs[src][k];
      break;
    case -8251:
      this.objects[this.objectCount].paused = this.map.frameByteArgs[src][k];
      break;
    case -3641:
      if (this.map.objectTypes[src] == 100)
        this.groups[this.groupCount].nextId = this.map.frameShortArgs[src][k];
      else if (this.map.objectTypes[src] == 127)
        this.group.nextId = this.map.frameShortArgs[src][k];
      else
        this.objects[this.objectCount].startFrame = this.map.frameShortArgs[src][k];
      break;
    case -2271:
      if (this.map.objectTypes[src] == 100)
        this.groups[this.groupCount].targetId = this.map.frameShortArgs[src][k];
      else if (this.map.objectTypes[src] == 127)
        this.group.targetId = this.map.frameShortArgs[src][k];
      else
        this.objects[this.objectCount].targetId = this.map.frameShortArgs[src][k];
      break;
    case 3427:
      if (this.map.objectTypes[src] == 100)
        this.groups[this.groupCount].target = this.map.frameShortArgs[src][k];
      else if (this.map.objectTypes[src] == 127)
        this.group.target = this.map.frameShortArgs[src][k];
      else
        this.objects[this.objectCount].info.target = this.map.frameShortArgs[src][k];
      break;
    case 6315:
      this.objects[this.objectCount].startMode = this.map.frameByteArgs[src][k];
      break;
    case 6438:
      if (this.map.objectTypes[src] == 100)
        this.groups[this.groupCount].arg = this.map.frameIntArgs[src][k];
      else if (this.map.objectTypes[src] == 127)
        this.group.arg = this.map.frameIntArgs[src][k];
      else
        this.objects[this.objectCount].info.arg = this.map.frameIntArgs[src][k];
      break;
    case 8658:
      // initUnit is rerun after the scale change, so records later in the list still apply on top
      // of its output.
      this.objects[this.objectCount].scale = this.map.frameByteArgs[src][k];
      GameTables.initUnit(this.objects[this.objectCount]);
      break;
    case 15463:
      this.objects[this.objectCount].bounds[2] = this.map.frameIntArgs[src][k];
      break;
    case 17805:
      this.objects[this.objectCount].state = this.map.frameByteArgs[src][k];
    }
  }
}
