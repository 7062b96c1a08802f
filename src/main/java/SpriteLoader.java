/*
 * Swaps whole sets of animated sprites in and out and answers frame, hit box and drawing queries
 * about them. load() first moves the current set into the prev* fields (saveState), then
 * loadSprites keeps each previous Sprite whose id and frame key both match and parses a .anj
 * resource for each of the rest, and finally clearState drops the previous set. While parsing or
 * reusing, findOrAddName builds one deduplicated table of (image name, sprite index) pairs, and
 * each Sprite's partIds point into it. Images for that table are filled on demand by loadImage,
 * loadAll or preloadImages through ImageLoader. The query and drawing methods address sprites by
 * slot position, so load must run before them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteLoader {

	// Header value expected at the start of every .anj resource
	public static final int MAGIC = 1634349568;

	private String lastString, resourceName;

	private int count, prevCount;

	/**
	 * Per slot: ids holds the sprite id and keys its frame index from
	 * GameConstants.SPRITE_FRAME_INDEX; together they decide whether a previous Sprite can be
	 * reused.
	 */
	private short[] ids, prevIds;

	private int[] keys, prevKeys;
	private Sprite[] sprites, prevSprites;
	private int uniqueCount, prevUniqueCount;
	/**
	 * names and indices are parallel, with one entry per distinct (file name, sprite index) pair;
	 * images has the same positions, and uniqueCount is the number of entries in use.
	 */
	private String[] names, prevNames;
	private int[] indices, prevIndices;
	private Image[] images, prevImages;

	/**
	 * Scratch values for drawFrame.
	 */
	private int clipIndex, frameIndex;

	/**
	 * Shared with readString and Sprite.readData; it is open only while a single resource is being
	 * parsed.
	 */
	private DataInputStream input;

	private ImageLoader imageCache = new ImageLoader();

	/**
	 * Set to uniqueCount by load; loadImage rejects ids outside 0 to imageCount - 1.
	 */
	public int imageCount;

	/**
	 * srcIds needs at least count entries, and every id must appear in GameConstants.SPRITE_IDS,
	 * because indexOfId has no bound.
	 */
	public void load(int count, short[] srcIds) {
		int idx, j, k;
		saveState();
		this.count = count;
		ids = new short[count];
		keys = new int[count];
		sprites = new Sprite[count];
		names = new String[count];
		indices = new int[count];
		for (idx = 0; idx < count; idx++) {
			ids[idx] = srcIds[idx];
			keys[idx] = GameConstants.SPRITE_FRAME_INDEX[indexOfId(srcIds[idx])];
		}
		loadSprites();
		// Allocated only after loadSprites because findOrAddName can grow the name table past
		// count entries.
		images = new Image[uniqueCount];
		boolean found = false;
		for (j = 0; j < prevUniqueCount; j++) {
			for (k = 0; k < uniqueCount; k++) {
				if (prevNames[j].equals(names[k]) && prevIndices[j] == indices[k]) {
					found = true;
					break;
				}
			}
			if (!found) {
				prevImages[j] = null;
			}
		}
		imageCount = uniqueCount;
		clearState();
	}

	/**
	 * With sprites null, the next load's saveState keeps nothing, so every sprite is parsed again.
	 */
	public void unload() {
		sprites = null;
		ids = null;
		names = null;
		images = null;
		System.gc();
	}

	/**
	 * Reads exactly length bytes and decodes them with the platform default charset; the result is
	 * also left in lastString.
	 */
	private String readString(int length) throws Exception {
		byte[] buf;
		int i;
		buf = new byte[length];
		for (i = 0; i < length; i++) {
			buf[i] = input.readByte();
		}
		lastString = new String(buf, 0, length);
		return lastString;
	}

	/**
	 * Linear search with no end check, so an id missing from SPRITE_IDS runs past the array.
	 */
	private int indexOfId(short id) {
		int idx = 0;
		while (id != GameConstants.SPRITE_IDS[idx]) {
			idx++;
		}
		return idx;
	}

	/**
	 * Returns the table position of the (name, index) pair and appends the pair if it is absent. A
	 * full table grows by one slot at a time, for example from 3 to 4 entries with the old ones
	 * copied over.
	 */
	private int findOrAddName(String name, int index) {
		int idx = 0;
		String[] arr;
		int[] iarr;
		int j;
		// With an empty table the stop test idx == uniqueCount could never match after the first
		// increment, so the first pair is stored directly.
		if (uniqueCount == 0) {
			names[idx] = name;
			indices[idx] = index;
			uniqueCount++;
			return idx;
		}
		while (!name.equals(names[idx]) || index != indices[idx]) {
			idx++;
			if (idx == uniqueCount) {
				break;
			}
		}
		if (idx == uniqueCount) {
			if (uniqueCount == names.length) {
				arr = names;
				iarr = indices;
				names = new String[arr.length + 1];
				indices = new int[iarr.length + 1];
				for (j = 0; j < arr.length; j++) {
					names[j] = arr[j];
					indices[j] = iarr[j];
				}
				arr = null;
				iarr = null;
			}
			names[idx] = name;
			indices[idx] = index;
			uniqueCount++;
		}
		return idx;
	}

	// Keeps the current set so already loaded sprites and images can be reused
	private void saveState() {
		// Nothing has been loaded yet, or unload ran, so the prev* fields stay empty.
		if (sprites == null) {
			return;
		}
		prevCount = count;
		prevIds = ids;
		prevKeys = keys;
		prevSprites = sprites;
		prevUniqueCount = uniqueCount;
		prevNames = names;
		prevIndices = indices;
		prevImages = images;
		// The current fields start empty so that findOrAddName builds the new name table from
		// position 0.
		ids = null;
		keys = null;
		sprites = null;
		names = null;
		indices = null;
		images = null;
		count = 0;
		uniqueCount = 0;
	}

	/**
	 * Called at the end of load so that previous sprites and images no longer referenced by the
	 * new set can be collected.
	 */
	private void clearState() {
		prevCount = 0;
		prevIds = null;
		prevKeys = null;
		prevSprites = null;
		prevUniqueCount = 0;
		prevNames = null;
		prevIndices = null;
		prevImages = null;
	}

	private void loadSprites() {
		int idx, j;
		for (idx = 0; idx < count; idx++) {
			for (j = 0; j < prevCount; j++) {
				if (ids[idx] == prevIds[j] && keys[idx] == prevKeys[j]) {
					sprites[idx] = prevSprites[j];
					// A reused Sprite's partIds still point into the old prevNames, so each part
					// is re-registered and remapped into the new table.
					for (int k = 0; k < prevSprites[j].partCount; k++) {
						sprites[idx].partIds[k] = findOrAddName(prevNames[prevSprites[j].partIds[k]],
								sprites[idx].spriteIndex);
					}
					break;
				}
			}
		}
		prevSprites = null;
		// Second pass: each slot not filled by reuse is parsed from its .anj resource, with
		// keys[idx] as the sprite index half of every part name pair.
		for (idx = 0; idx < count; idx++) {
			if (sprites[idx] == null) {
				sprites[idx] = new Sprite(keys[idx]);
				resourceName = GameConstants.SPRITE_NAMES[indexOfId(ids[idx])];
				try {
					input = new DataInputStream(
							getClass().getResourceAsStream(new StringBuffer().append(resourceName).append(".anj").toString()));
				} catch (Exception e1) {
				}
				try {
					// A header other than MAGIC ends loading at once; this slot keeps an unread
					// Sprite and later unfilled slots stay null.
					if (input.readInt() != MAGIC) {
						return;
					}
				} catch (IOException ioException) {
				}
				try {
					sprites[idx].readData();
				} catch (Exception e1) {
				}
				try {
					input.close();
					input = null;
				} catch (Exception e1) {
				}
			}
		}
	}

	/**
	 * Returns the slot holding this sprite id, or -1 after checking all count slots.
	 */
	public int indexOfKey(short key) {
		int idx = 0;
		while (key != ids[idx]) {
			idx++;
			if (idx == count) {
				return -1;
			}
		}
		return idx;
	}

	/**
	 * Returns the link whose linkId equals id; the search has no bound, so id must exist.
	 */
	public int indexOfPart(int key, int id) {
		int idx = 0;
		while (id != sprites[key].linkId[idx]) {
			idx++;
		}
		return idx;
	}

	public int getPartCount(int key, int index) {
		return sprites[key].linkSize[index];
	}

	/**
	 * linkB[index][offset] picks a sequence; the result is the position of id among that
	 * sequence's hit boxes, or -1 when it has none or no match.
	 */
	public int findSubIndex(int key, int index, int offset, int id) {
		if (sprites[key].hitCount[sprites[key].linkB[index][offset]] == 0) {
			return -1;
		}
		int idx = 0;
		while (id != sprites[key].hitIds[sprites[key].linkB[index][offset]][idx]) {
			idx++;
			if (idx == sprites[key].hitCount[sprites[key].linkB[index][offset]]) {
				return -1;
			}
		}
		return idx;
	}

	/**
	 * Hit box centre minus half its width gives the left edge; for example hitX 10 and hitW 7 give
	 * 10 - 3 = 7. The byte cast wraps values outside -128..127.
	 */
	public byte getOffsetX(int key, int index, int offset, int v) {
		return (byte) (sprites[key].hitX[sprites[key].linkB[index][offset]][v]
				- (sprites[key].hitW[sprites[key].linkB[index][offset]][v] >> 1));
	}

	public byte getOffsetY(int key, int index, int offset, int v) {
		return (byte) (sprites[key].hitY[sprites[key].linkB[index][offset]][v]
				- (sprites[key].hitH[sprites[key].linkB[index][offset]][v] >> 1));
	}

	/**
	 * Returns the hit box width, not a position; getPartY likewise returns the height.
	 */
	public short getPartX(int key, int index, int offset, int v) {
		return sprites[key].hitW[sprites[key].linkB[index][offset]][v];
	}

	public short getPartY(int key, int index, int offset, int v) {
		return sprites[key].hitH[sprites[key].linkB[index][offset]][v];
	}

	/**
	 * Treats linkA[index] as start offsets and returns the last entry not after offset. For starts
	 * {0, 4, 9}, offset 5 stops at 9 and gives 1, offset 12 gives 2, and an offset below the first
	 * start gives -1.
	 */
	public short getFrameAt(int key, int index, int offset) {
		short idx = 0;
		while (idx < sprites[key].linkSize[index]) {
			if (offset < sprites[key].linkA[index][idx]) {
				return (short) (idx - 1);
			}
			idx++;
		}
		return (short) (idx - 1);
	}

	/**
	 * For the sequence picked by linkB, each layer clips to its frame's width and height at
	 * sequence position plus layer position. It then draws the part image shifted back by the
	 * frame offset, so that only that sub-rectangle shows. Anchor 20 is TOP | LEFT.
	 */
	public void drawFrame(Graphics g, int x, int y, int key, int index, int offset) {
		clipIndex = sprites[key].linkB[index][offset];
		for (int i = 0; i < sprites[key].layerCount[clipIndex]; i++) {
			frameIndex = sprites[key].layerImageIdx[clipIndex][i];
			g.setClip(x + sprites[key].seqX[clipIndex] + sprites[key].layerX[clipIndex][i],
					y + sprites[key].seqY[clipIndex] + sprites[key].layerY[clipIndex][i],
					sprites[key].width[frameIndex], sprites[key].height[frameIndex]);
			g.drawImage(images[sprites[key].partIds[sprites[key].imageIdx[frameIndex]]], x + sprites[key].seqX[clipIndex] + sprites[key].layerX[clipIndex][i]
					- sprites[key].offsetX[frameIndex], y + sprites[key].seqY[clipIndex] + sprites[key].layerY[clipIndex][i]
					- sprites[key].offsetY[frameIndex], 20);
		}
	}

	public void loadAll() {
		for (int i = 0; i < uniqueCount; i++) {
			loadImage(i);
		}
	}

	/**
	 * Takes a previous image with the same name and index while the prev* tables are filled;
	 * otherwise it loads through imageCache.
	 */
	public boolean loadImage(int id) {
		if (id < 0 || id >= imageCount) {
			return false;
		}
		for (int i = 0; i < prevUniqueCount; i++) {
			if (names[id].equals(prevNames[i]) && indices[id] == prevIndices[i]) {
				images[id] = prevImages[i];
				break;
			}
		}
		if (images[id] == null) {
			images[id] = imageCache.load(names[id], indices[id]);
		}
		return true;
	}

	public void clearImages() {
		for (int idx = 0; idx < uniqueCount; idx++) {
			images[idx] = null;
		}
	}

	/**
	 * Loads only the missing images among this sprite's parts; an unknown key does nothing.
	 */
	public void preloadImages(short key) {
		int idx = indexOfKey(key);
		if (idx > -1) {
			for (int j = 0; j < sprites[idx].partCount; j++) {
				if (images[sprites[idx].partIds[j]] == null) {
					images[sprites[idx].partIds[j]] = imageCache.load(names[sprites[idx].partIds[j]],
							indices[sprites[idx].partIds[j]]);
				}
			}
		}
	}

	/**
	 * Clears this sprite's part images except player_effect1.png. Another sprite sharing one of
	 * these entries loses it too until it is loaded again.
	 */
	public void releaseImages(short key) {
		int idx = indexOfKey(key);
		if (idx > -1) {
			for (int k = 0; k < sprites[idx].partCount; k++) {
				if ((images[sprites[idx].partIds[k]] != null)
						&& (!(names[sprites[idx].partIds[k]].equals("player_effect1.png")))) {
					images[sprites[idx].partIds[k]] = null;
				}
			}
		}
	}

	/**
	 * True only when table entry id belongs to this sprite and to no other loaded slot, which
	 * tells the caller whether releasing it affects anyone else.
	 */
	public boolean isExclusive(int id, short key) {
		int idx = indexOfKey(key);
		if (idx == -1) {
			return false;
		}
		for (int j = 0; j < sprites[idx].partCount; j++) {
			if (id == sprites[idx].partIds[j]) {
				for (int k = 0; k < count; k++) {
					if (k != idx) {
						for (int l = 0; l < sprites[k].partCount; l++) {
							if (id == sprites[k].partIds[l]) {
								return false;
							}
						}
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Data parsed from one .anj resource; the fields follow the file order read by readData.
	 */
	private final class Sprite {
		private int spriteIndex;
		private byte partCount;
		private int[] partIds;
		private short frameCount;
		private byte[] imageIdx;
		private short[] offsetX;
		private short[] offsetY;
		private short[] width;
		private short[] height;
		private short seqCount;
		private byte[] seqX;
		private byte[] seqY;
		private byte[] hitCount;
		private byte[][] hitIds;
		private byte[][] hitX;
		private byte[][] hitY;
		private short[][] hitW;
		private short[][] hitH;
		private byte[] layerCount;
		private byte[][] layerImageIdx;
		private byte[][] layerX;
		private byte[][] layerY;
		private byte[][] layerExtra;
		private int linkCount;
		private short[] linkId;
		private short[] linkSize;
		private short[][] linkA;
		private short[][] linkB;

		private Sprite(int spriteIndex) {
			this.spriteIndex = spriteIndex;
		}

		/**
		 * Layout: part names, each with a short length field 3 larger than its byte count; then
		 * frames of image index, x and y offset, width and height; then sequences with position,
		 * hit boxes and layers; then links of id and (start, sequence) pairs.
		 */
		private void readData() throws Exception {
			partCount = input.readByte();
			partIds = new int[partCount];
			for (int i = 0; i < partCount; i++) {
				partIds[i] = findOrAddName(readString(input.readShort() - 3), spriteIndex);
			}
			frameCount = (short) input.readUnsignedByte();
			imageIdx = new byte[frameCount];
			offsetX = new short[frameCount];
			offsetY = new short[frameCount];
			width = new short[frameCount];
			height = new short[frameCount];
			for (int i = 0; i < frameCount; i++) {
				imageIdx[i] = input.readByte();
				offsetX[i] = (short) input.readUnsignedByte();
				offsetY[i] = (short) input.readUnsignedByte();
				width[i] = (short) input.readUnsignedByte();
				height[i] = (short) input.readUnsignedByte();
			}
			seqCount = input.readShort();
			seqX = new byte[seqCount];
			seqY = new byte[seqCount];
			hitCount = new byte[seqCount];
			hitIds = new byte[seqCount][];
			hitX = new byte[seqCount][];
			hitY = new byte[seqCount][];
			hitW = new short[seqCount][];
			hitH = new short[seqCount][];
			layerCount = new byte[seqCount];
			layerImageIdx = new byte[seqCount][];
			layerX = new byte[seqCount][];
			layerY = new byte[seqCount][];
			layerExtra = new byte[seqCount][];
			for (int i = 0; i < seqCount; i++) {
				seqX[i] = input.readByte();
				seqY[i] = input.readByte();
				hitCount[i] = input.readByte();
				// Hit arrays stay null for sequences with no hit boxes, which is why findSubIndex
				// tests hitCount first.
				if (hitCount[i] > 0) {
					hitIds[i] = new byte[hitCount[i]];
					hitX[i] = new byte[hitCount[i]];
					hitY[i] = new byte[hitCount[i]];
					hitW[i] = new short[hitCount[i]];
					hitH[i] = new short[hitCount[i]];
					for (int j = 0; j < hitCount[i]; j++) {
						hitIds[i][j] = input.readByte();
						hitX[i][j] = input.readByte();
						hitY[i][j] = input.readByte();
						hitW[i][j] = (short) input.readUnsignedByte();
						hitH[i][j] = (short) input.readUnsignedByte();
					}
				}
				layerCount[i] = input.readByte();
				layerImageIdx[i] = new byte[layerCount[i]];
				layerX[i] = new byte[layerCount[i]];
				layerY[i] = new byte[layerCount[i]];
				layerExtra[i] = new byte[layerCount[i]];
				for (int j = 0; j < layerCount[i]; j++) {
					layerImageIdx[i][j] = input.readByte();
					layerX[i][j] = input.readByte();
					layerY[i][j] = input.readByte();
					layerExtra[i][j] = input.readByte();
				}
			}
			linkCount = input.readByte();
			linkId = new short[linkCount];
			linkSize = new short[linkCount];
			linkA = new short[linkCount][];
			linkB = new short[linkCount][];
			for (int i = 0; i < linkCount; i++) {
				linkId[i] = input.readShort();
				linkSize[i] = input.readShort();
				linkA[i] = new short[linkSize[i]];
				linkB[i] = new short[linkSize[i]];
				for (int j = 0; j < linkSize[i]; j++) {
					linkA[i][j] = input.readShort();
					linkB[i][j] = input.readShort();
				}
			}
		}
	}
}
