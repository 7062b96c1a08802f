/*
 * Loads a binary .sce map resource into tile layers, a grid of per-cell bytes and a list of
 * scripted objects, then draws layers onto an LCDUI Graphics either tile by tile or through a
 * per-layer ring-buffer image. loadMap reads the whole resource into fileData, and parseMap walks
 * it with little-endian readers that all advance the shared readPos. The header's flags word
 * decides which sections follow the image names. Calls must run in order: loadMap, then loadImage
 * for indices 0 to totalSteps-1 (or loadAllImages), then paintLayer each frame. Images of the
 * previous map are kept across loadMap and reused by name.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	private InputStream resourceStream;
	private int resourceSize;
	/**
	 * Whole map file during parsing; loadMap drops it after parseMap, so the read helpers work
	 * only inside parseMap.
	 */
	private byte[] fileData;
	/**
	 * Offset of the next unread byte in fileData; every reader advances it, and unused bytes are
	 * skipped by adding to it directly.
	 */
	private int readPos;
	private byte lastByte;
	private short lastShort;
	private int lastInt;
	private String lastString;
	/**
	 * Section bits from the header: 0x1 to 0x8 one per tile layer, 0x10 objects, 0x20 physical
	 * ids.
	 */
	private short flags;
	private int[] layerWidths;
	private int[] layerHeights;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Tiles needed to cover the view plus one spare, set in readHeader; they size both the direct
	 * drawing loop and the ring buffer.
	 */
	private int bufferTilesX;
	private int bufferTilesY;
	/**
	 * One byte per map cell, indexed [column][row] over mapCols by mapRows.
	 */
	private byte[][] physicalIds;
	private int imageCount;
	private String[] imageNames;
	/**
	 * Indexed by the image number stored in tileIds; entries stay null until loadImage fills them.
	 */
	private Image[] images;
	private int[] rawInts;
	/**
	 * Names and images of the map loaded before, kept so loadImage can reuse an image whose name
	 * appears again.
	 */
	private String[] previousImageNames;
	private Image[] previousImages;
	private int[] layerIndices;
	private boolean[] layerRepeatX;
	private boolean[] layerRepeatY;
	private int spareInt1;
	private int spareInt2;
	private int spareInt3;
	private int spareInt4;
	private byte[] currentTile;
	private int drawX;
	private int drawY;
	/**
	 * Graphics of each layer buffer; null means the next paintLayer rebuilds the whole buffer.
	 */
	private Graphics[] layerGraphics;
	private Image[] layerBuffers;
	/**
	 * Tile coordinates used by the previous paintLayer call for each layer, compared to detect
	 * scrolling.
	 */
	private int[] lastTileX;
	private int[] lastTileY;
	/**
	 * Ring-buffer column and row that currently hold the top-left visible tile of each layer.
	 */
	private int[] bufferOffsetX;
	private int[] bufferOffsetY;
	/**
	 * In the incremental path wrapTileX is the map column to add; wrapTileY is first a buffer row
	 * offset and later the map row to add.
	 */
	private int wrapTileX;
	private int wrapTileY;
	private int tileX;
	private int tileY;
	private ImageLoader imageLoader = new ImageLoader();
	/**
	 * Next index loadImage accepts; -1 after an out-of-order call blocks every load until it is
	 * reset.
	 */
	private int loadStep;
	private Runtime runtime;
	private long freeMemory;
	/**
	 * Shared result of getTileData: image number, source column, source row.
	 */
	private byte[] tileResult;

	/**
	 * Per layer, indexed [x][y]: image number (-1 for an empty cell), and the tile's column and
	 * row inside that image.
	 */
	private byte[][][] tileIds;
	private byte[][][] tileRotations;
	private byte[][][] tileFlips;

	public int objectCount;
	/**
	 * Parallel arrays indexed by object number, filled by readObjects.
	 */
	public short[] objectTypes;
	public int[] objectX;
	public int[] objectY;
	public int[] objectFrameCounts;
	/**
	 * Per object and frame: opcode, a second short, and a payload stored in whichever of the four
	 * payload arrays the opcode selects.
	 */
	public short[][] frameOpcodes;     	
	public short[][] frameArgs;        
	public byte[][] frameByteArgs;    
	public short[][] frameShortArgs;  
	public int[][] frameIntArgs;         
	public String[][] frameStrings;   

	public boolean loaded;

	public int layerCount;
	/**
	 * Header values divided by 16; they bound physicalIds and its accessors.
	 */
	public int mapCols;
	public int mapRows;

	public byte tileWidth;
	public byte tileHeight;

	/**
	 * Number of loadImage steps, one per image of the map.
	 */
	public int totalSteps;

	public TileMap(int width, int height)
	{
		viewWidth = width;
		viewHeight = height;

		tileResult = new byte[3];
	}

	/**
	 * Replaces the current map with the resource <id>.sce. Image arrays move to previous* first in
	 * every case; if the resource is missing, loaded becomes false and nothing is parsed.
	 */
	public void loadMap(int id)
	{
		// Must precede parsing, because readImageNames compares the new names against
		// previousImageNames.
		swapImageCache();
		loadStep = 0;

		try {
			resourceStream = getClass().getResourceAsStream((new StringBuffer()).append(id).append(".sce").toString());
			if(resourceStream == null)
			{
				System.out.println((new StringBuffer()).append(id).append(".sce not exist!").toString());
				loaded = false;
				return;
			}
			loaded = true;

			// Counting bytes to the end sizes fileData exactly; the stream is then reopened
			// because counting consumed it.
			resourceSize = 0;
			while(resourceStream.read() != -1) 
				resourceSize++;
			resourceStream.close();

			resourceStream = getClass().getResourceAsStream((new StringBuffer()).append(id).append(".sce").toString());
			fileData = new byte[resourceSize];
			new DataInputStream(resourceStream).readFully(fileData, 0, resourceSize);
			resourceStream.close();

		}
		catch(IOException e) {
			System.out.println((new StringBuffer()).append(id).append(".sce not exist!").toString());
			return;
		}

		readPos = 0;
		parseMap();
		// fileData is freed because every parsed value now lives in fields.
		totalSteps = imageCount;
		fileData = null;
	}

	/**
	 * Drops references to map, image and object arrays so they can be garbage collected; layer
	 * buffers and scalar sizes are left as they are.
	 */
	public void releaseArrays()
	{
		layerWidths = null;
		layerHeights = null;
		physicalIds = null;
		imageNames = null;
		images = null;
		previousImageNames = null;
		previousImages = null;
		layerIndices = null;
		tileResult = null;
		currentTile = null;
		tileIds = null;
		tileRotations = null;
		tileFlips = null;
		layerRepeatX = null;
		layerRepeatY = null;
		objectTypes = null;
		objectX = null;
		objectY = null;
		objectFrameCounts = null;
		frameOpcodes = null;
		frameArgs = null;
		frameByteArgs = null;
		frameShortArgs = null;
		frameIntArgs = null;
		frameStrings = null;
	}

		//读取一个有符号字节（byte）
	private byte readByte()
	{
		lastByte = fileData[readPos++];
		return lastByte;
	}

		//读取一个短整数（short），占用2个字节，低字节在前
	private short readShort()
	{
		// (b + 256 & 0xff) parses as ((b + 256) & 0xff), turning a signed byte into 0..255; bytes
		// 0x34, 0x12 give 0x1234.
		lastShort = (short)((fileData[readPos++] + 256 & 0xff) + ((fileData[readPos++] + 256 & 0xff) << 8));
		return lastShort;
	}

		//读取一个整数（int），占用4个字节，使用小端序存储，即低字节在前，高字节在后。
	private int readInt()
	{
		lastInt = (fileData[readPos++] + 256 & 0xff) + ((fileData[readPos++] + 256 & 0xff) << 8) + ((fileData[readPos++] + 256 & 0xff) << 16)
			+ ((fileData[readPos++] + 256 & 0xff) << 24);
		return lastInt;
	}

		//读取一个指定长度的字符串，遇到0时截断并跳过剩余字节
	private String readString(int length)
	{
		byte[] strBytes = new byte[length];
		int i;
		for(i = 0; i < length; i++)
		{
			strBytes[i] = readByte();
			if (strBytes[i] == 0){ 
				// Skips the unread rest so readPos always moves by exactly length: a zero at i = 2
				// of 32 skips 29 more bytes.
				readPos += length - 1 - i;
				break;
			}
		}
		// Decodes with the platform default encoding and leaves the zero byte out.
		lastString = new String(strBytes, 0, i);
		return lastString;
	}

	/**
	 * Clears the current image arrays after keeping them as previous*, so a new map starts with
	 * empty slots.
	 */
	private void swapImageCache()
	{
		previousImageNames = imageNames;
		previousImages = images;

		imageNames = null;
		images = null;
	}

	/**
	 * Sections come in a fixed order: header, image names, layers if any of bits 0x1 to 0x8,
	 * physical ids for 0x20, objects for 0x10; skipping a present section would misalign every
	 * later read.
	 */
	private void parseMap() {
		readHeader();

		readImageNames();

		if((flags & 0xf) != 0){
			readLayers();
		}

		if((flags & 0x20) == 32){
			readPhysicalIds();
		}

		if((flags & 0x10) == 16){
			readObjects();
		}

		//使用readHeader读取头文件
		//使用readImageNames读取图片名称
		//使用readLayers解析图层
		//使用readPhysicalIds读取物理信息
		//使用readObjects读取对象信息；
	}

	private void readHeader(){
		//头文件信息：
		//1.1.地图列数（整数）
		//1.2.地图行数（整数）
		//1.3.tile宽度（字节）
		//1.4.tile高度（字节）
		//2.标志

		mapCols = readInt();
		mapRows = readInt();

		tileWidth = readByte();
		tileHeight = readByte();
		//覆盖视口所需的tile数，多出一个用于滚动
		bufferTilesX = (viewWidth + tileWidth - 1) / (tileWidth) + 1;
		bufferTilesY = (viewHeight + tileHeight - 1) / (tileHeight) + 1;

		//除以16
		mapCols >>= 4;
		mapRows >>= 4;

		flags = readShort();

		//标志的低4位每一位代表一个图层
		layerCount = 0;
		if((flags & 0x1) == 1){
			layerCount++;
		}

		if((flags & 0x2) == 2){
			layerCount++;
		}

		if((flags & 0x4) == 4){
			layerCount++;
		}

		if((flags & 0x8) == 8){
			layerCount++;
		}
	}

	private void readImageNames(){
		//------------------------------------图片名称
		//图片数量
		//存储图片名称
		//释放不再使用的旧图片
		imageCount = readInt();

		imageNames = new String[imageCount];

		images = new Image[imageCount];

		for(int i = 0; i < imageCount; i++){
			imageNames[i] = readString(32);
		}
		//跳过2个字节
		readPos += 2;

		//images of the previous map are still cached
		if(previousImages != null){
			//i = index of the previous image
			for(int i = 0; i < previousImageNames.length; i++){	
				//This flag indicates the i th previous image is used by the new map
				boolean used = false;

				for(int j = 0; j < imageCount; j++){
					if(previousImageNames[i].equals(imageNames[j])){
						used = true;
						break;
					}
				}

				//the previous image is not used by the new map: release it
				if(!used){
					// Dropping the reference lets an image the new map does not use be reclaimed;
					// images whose names recur stay for loadImage.
					previousImages[i] = null;
				}
			}
		}
	}

	private void readLayers(){

		layerRepeatX = new boolean[layerCount];
		layerRepeatY = new boolean[layerCount];

		layerWidths = new int[layerCount];
		layerHeights = new int[layerCount];

		//这里把地图的信息全部存下了
		tileIds = new byte[layerCount][][];
		tileFlips = new byte[layerCount][][];
		tileRotations = new byte[layerCount][][];
		for(int i = 0; i < layerCount; i++){
			layerRepeatX[i] = false;
			layerRepeatY[i] = false;

			layerWidths[i] = readInt();
			layerHeights[i] = readInt();

			//整合图层信息
			tileIds[i] = new byte[layerWidths[i]][layerHeights[i]];
			tileFlips[i] = new byte[layerWidths[i]][layerHeights[i]];
			tileRotations[i] = new byte[layerWidths[i]][layerHeights[i]];

			//每个tile占一个short，按行存储，解析后可通过getTileData访问
			for(int j = 0; j < layerHeights[i]; j++){
				for(int k = 0; k < layerWidths[i]; k++){
					short currentTileData = readShort();

					//空tile
					if((currentTileData & 0xF3FF) == 0xF3FF){
						tileIds[i][k][j] = -1;
						continue;
					}

					short flag = (short)(currentTileData | 0xFFFF0C00);
					//高4位为图片编号
					this.tileIds[i][k][j] = (byte)((flag + 65536) >> 12 & 0xf);
					// The low 10 bits are a tile index with 256 / tileWidth tiles per row: with
					// 16-pixel tiles, index 53 gives column 53 & 15 = 5 and row 53 * 16 >> 8 = 3.
					tileFlips[i][k][j] = (byte)(flag & ((256 / tileWidth) - 1));
					tileRotations[i][k][j] = (byte) ((flag & 1023) * tileWidth >> 8);
				}
			}
		}

		//图层缓存相关数据
		layerGraphics = new Graphics[layerCount];
		layerBuffers = new Image[layerCount];
		lastTileX = new int[layerCount];
		lastTileY = new int[layerCount];
		bufferOffsetX = new int[layerCount];
		bufferOffsetY = new int[layerCount];
	}

	private void readPhysicalIds(){
		// One byte per cell, row by row in the file, stored as [column][row].
		physicalIds = new byte[mapCols][mapRows];
		for(int i = 0; i < mapRows; i++){
			for(int j = 0; j < mapCols; j++){
				physicalIds[j][i] = readByte();
			}
		}
	}

	private void readObjects(){
		//读取对象数量
		objectCount = readInt();
		// Returns before allocating, leaving the object arrays as they were.
		if(objectCount == 0){
			return;
		}

		//初始化对象数组
		objectTypes = new short[objectCount];
		objectX = new int[objectCount];
		objectY = new int[objectCount];
		objectFrameCounts = new int[objectCount];
		frameOpcodes = new short[objectCount][];
		frameArgs = new short[objectCount][];
		frameByteArgs = new byte[objectCount][];
		frameShortArgs = new short[objectCount][];
		frameIntArgs = new int[objectCount][];
		frameStrings = new String[objectCount][];

		for(int i = 0; i < objectCount; i++){
			//读取对象信息
			objectTypes[i] = readShort();
			objectX[i] = readInt();
			objectY[i] = readInt();
			//skip 36 bytes
			readPos += 36;
			objectFrameCounts[i] = readInt();

			frameOpcodes[i] = new short[objectFrameCounts[i]];
			frameArgs[i] = new short[objectFrameCounts[i]];
			frameByteArgs[i] = new byte[objectFrameCounts[i]];
			frameShortArgs[i] = new short[objectFrameCounts[i]];
			frameIntArgs[i] = new int[objectFrameCounts[i]];
			frameStrings[i] = new String[objectFrameCounts[i]];

			for(int j = 0; j < objectFrameCounts[i]; j++){
				frameOpcodes[i][j] = readShort();
				frameArgs[i][j] = readShort();

				// The opcode selects which payload follows and where it goes; other opcodes carry
				// none, so that frame's slots in all four arrays keep their default values.
				switch(frameOpcodes[i][j]){
					case 0:
						frameByteArgs[i][j] = readByte();
						break;
					case 1:
						frameShortArgs[i][j] = readShort();
						break;
					case 2:
						frameIntArgs[i][j] = readInt();
						break;
					case 3:
						// The stored length minus 3 is the field size: a value of 10 reads a
						// 7-byte field.
						frameStrings[i][j] = readString(readShort() - 3);
						break;
					default:
						break;
				}
			}
		}

	}

	/**
	 * Returns the shared tileResult, so each call overwrites the last result; with no layers only
	 * slot 0 is set, to -1.
	 */
	private byte[] getTileData(int layerIndex, int tileX, int tileY)
	{
		if(tileIds == null)
		{
			tileResult[0] = -1;
			return tileResult;
		}

		//坐标超出边界时环绕到地图另一侧
		if(tileX >= layerWidths[layerIndex])
			tileX %= layerWidths[layerIndex];
		else if(tileX < 0)
			tileX = (layerWidths[layerIndex] + tileX % layerWidths[layerIndex]) % layerWidths[layerIndex];

		if(tileY >= layerHeights[layerIndex])
			tileY %= layerHeights[layerIndex];
		else if(tileY < 0)
			tileY = (layerHeights[layerIndex] + tileY % layerHeights[layerIndex]) % layerHeights[layerIndex];

		tileResult[0] = tileIds[layerIndex][tileX][tileY];	
		tileResult[1] = tileFlips[layerIndex][tileX][tileY];	
		tileResult[2] = tileRotations[layerIndex][tileX][tileY];	

		return tileResult;
	}

	/**
	 * objectCount is not reset, so code indexing the arrays must check them for null afterwards.
	 */
	public void clearObjects(){
		objectTypes = null;
		objectX = null;
		objectY = null;
		objectFrameCounts = null;
		frameOpcodes = null;
		frameArgs = null;
		frameByteArgs = null;
		frameShortArgs = null;
		frameIntArgs = null;
		frameStrings = null;
	}

	public void setPhysicalId(int x, int y, int id){
		if(physicalIds == null){
			return;
		}

		// Coordinates are cell indices, not pixels; an out-of-range write is only logged.
		if (x >= mapCols || y >= mapRows || x < 0 || y < 0)
		{
			System.out.println("Set physical ID failed: use the coordinate based on tile or check the coordinate if correct.");
			return;
		}

		physicalIds[x][y] = (byte)id;
	}

	/**
	 * A repeating axis draws wrapped tiles outside the layer bounds through getTileData's wrap;
	 * otherwise those cells stay undrawn. Valid only after readLayers allocated the arrays.
	 */
	public void setLayerRepeat(int layerIndex, boolean x, boolean y)
	{
		layerRepeatX[layerIndex] = x;
		layerRepeatY[layerIndex] = y;
	}

	/**
	 * Returns 0 when no physical section was loaded and 1 for any cell outside the map.
	 */
	public byte getPhysicalId(int x, int y){
		if(physicalIds == null){
			return 0;
		}

		if (x >= mapCols || y >= mapRows || x < 0 || y < 0)
		{
			System.out.println("Get physical ID failed: use the coordinate based on tile or check the coordinate if correct.");
			return 1;
		}

		return physicalIds[x][y];
	}

	/**
	 * Makes a tile-sized image holding one cell: the source image is drawn shifted by the cell's
	 * column and row so the wanted tile lands at 0,0. It needs that image loaded; an empty cell
	 * leaves the new image as created.
	 */
	public Image renderTile(int layerIndex, int x, int y)
	{
		Image tmpImage = Image.createImage(tileWidth, tileHeight);
		Graphics tmpGraphic = tmpImage.getGraphics();

		currentTile = getTileData(layerIndex, x, y);
		if (currentTile[0] > -1) {
			tmpGraphic.drawImage(images[currentTile[0]], -(currentTile[1] * tileWidth), -(currentTile[2] * tileHeight), Graphics.TOP | Graphics.LEFT);
		}

		return tmpImage;
	}

	/**
	 * Finds typeKey in GameConstants.SPRITE_IDS and checks that the entry at the same index in
	 * SPRITE_NAMES, plus .anj, exists as a resource; the stream is opened only to test for null.
	 */
	public boolean checkTypeResource(short typeKey)
	{
		int i = 0;
		while(typeKey != GameConstants.SPRITE_IDS[i]) {
			i++;
			if(i == GameConstants.SPRITE_IDS.length){
				System.out.println((new StringBuffer()).append("Type Key Error:").append(typeKey).append(" doesn't exit!").toString());
				return false;
			}
		}

		try 
		{
			InputStream resourceStream = getClass().getResourceAsStream((new StringBuffer()).append(GameConstants.SPRITE_NAMES[i]).append(".anj").toString());

			if(resourceStream == null){ 
				System.out.println((new StringBuffer()).append(GameConstants.SPRITE_NAMES[i]).append(".anj doesn't exit!").toString());
				return false;
			}

			resourceStream.close();
		}
		catch(IOException e)
		{
			System.out.println((new StringBuffer()).append("Type Key Error:").append(typeKey).append(" doesn't exit!").toString());
			return false;
		}

		return true;
	}

	public void setLayerBuffer(int layerIndex, boolean on)
	{
		if(on)
		{
			// Collecting first makes freeMemory include space that could be reclaimed.
			System.gc();
			runtime = Runtime.getRuntime();
			freeMemory = runtime.freeMemory();

			// Needed bytes are buffer pixels times two: 192 by 224 pixels gives 43008 * 2 = 86016.
			if(freeMemory <= (bufferTilesX * tileWidth * bufferTilesY * tileHeight << 1)){
				System.out.println((new StringBuffer()).append("Map buffer create failed. Need memory:")
						.append(bufferTilesX * tileWidth * bufferTilesY * tileHeight << 1)
						.append(" byte / Current memory:")
						.append(freeMemory)
						.append(" byte.").toString());
				return;
			}

			System.out.println((new StringBuffer()).append("Use ")
					.append(bufferTilesX * tileWidth * bufferTilesY * tileHeight << 1)
					.append(" Byte to create a ")
					.append(bufferTilesX * tileWidth).append("*")
					.append(bufferTilesY * tileHeight)
					.append(" map buffer for layer ").append(layerIndex).toString());

			layerBuffers[layerIndex] = null;
			layerBuffers[layerIndex] = Image.createImage(bufferTilesX * tileWidth, bufferTilesY * tileHeight);

			// Any start offset works for a ring, since a full redraw places tiles relative to it.
			bufferOffsetX[layerIndex] = bufferTilesX >> 1;
			bufferOffsetY[layerIndex] = bufferTilesY >> 1;
		}
		else
		{
			System.out.print((new StringBuffer()).append("Close map buffer on layer ").append(layerIndex).toString());
			if(layerBuffers[layerIndex] != null){
				System.out.println((new StringBuffer()).append(" and release ")
						.append(bufferTilesX * tileWidth * bufferTilesY * tileHeight << 1)
						.append(" Byte memory.").toString());
			
			}
			else{
				System.out.println(".");
			}
			// Nulling layerGraphics as well forces a full redraw if the buffer is enabled again.
			layerBuffers[layerIndex] = null;
			layerGraphics[layerIndex] = null;
		}
	}

	/**
	 * Draws the view whose top-left map pixel is (x, y). With a buffer, cell (bufferOffsetX,
	 * bufferOffsetY) holds tile (tileX, tileY); one-tile scrolls redraw only the new column and
	 * row, then the buffer is blitted in four pieces.
	 */
	public void paintLayer(Graphics graphics, int layerIndex, int x, int y)
	{
		graphics.setClip(0, 0, viewWidth, viewHeight);

		tileX = x / (tileWidth);
		tileY = y / (tileHeight);

		//如果图层缓存为空
		if(layerBuffers[layerIndex] == null)
		{
			// Starting at minus the pixel remainder scrolls smoothly within a tile: x 37 with
			// 16-pixel tiles starts at tile 2, drawn at -5.
			drawX = -(x % tileWidth);
			//合理地图区域内逐tile输出
			for (int i = tileX; i < bufferTilesX + tileX; i++){
				if(layerRepeatX[layerIndex] || (i >= 0 && i < layerWidths[layerIndex])){
					drawY = -(y % tileHeight);
					for (int j = tileY; j < bufferTilesY + tileY; j++) {
						if(layerRepeatY[layerIndex] || (j >= 0 && j < layerHeights[layerIndex])){
							currentTile = getTileData(layerIndex, i, j);
							//地图块
							if (currentTile[0] > -1 && images[currentTile[0]] != null) {
								// A clip per tile shows only its cell of the source image, which
								// is drawn shifted by column and row tiles.
								graphics.setClip(drawX, drawY, tileWidth, tileHeight);
								graphics.drawImage(images[currentTile[0]], drawX - currentTile[1] * tileWidth, drawY - currentTile[2] * tileHeight, Graphics.TOP | Graphics.LEFT);
							}
						} 
						drawY += tileHeight;
					}
				} 
				// drawX advances even for skipped columns, so tiles keep their screen positions.
				drawX += tileWidth;
			}

		}
		//如果存在图层缓存
		else
		{
			//如果图层未被初始化 || 移动超过一个tile
			if(layerGraphics[layerIndex] == null || Math.abs(tileX - lastTileX[layerIndex]) > 1 || Math.abs(tileY - lastTileY[layerIndex]) > 1) {
				//重绘整个缓存，先清空为黑色
				layerGraphics[layerIndex] = layerBuffers[layerIndex].getGraphics();
				layerGraphics[layerIndex].setColor(0);
				layerGraphics[layerIndex].fillRect(0, 0, bufferTilesX * tileWidth, bufferTilesY * tileHeight);

				for (int i = 0; i < bufferTilesX; i++){
					if(layerRepeatX[layerIndex] || (i + tileX >= 0 && i + tileX < layerWidths[layerIndex])){
						for (int j = 0; j < bufferTilesY; j++) {
							if(layerRepeatY[layerIndex] || (j + tileY >= 0 && j + tileY < layerHeights[layerIndex])){
								currentTile = getTileData(layerIndex, (i + tileX) % layerWidths[layerIndex], (j + tileY) % layerHeights[layerIndex]);

								if (currentTile[0] > -1 && images[currentTile[0]] != null) {
									// Same as ((bufferOffsetX + i) mod bufferTilesX) * tileWidth:
									// with 12 columns and offset 6, i = 7 lands in column 1.
									drawX = i < bufferTilesX - bufferOffsetX[layerIndex] ? (bufferOffsetX[layerIndex] + i)*tileWidth : 
										(i - (bufferTilesX - bufferOffsetX[layerIndex]))* tileWidth;
									drawY = j < bufferTilesY - bufferOffsetY[layerIndex] ? (bufferOffsetY[layerIndex] + j)*tileHeight : 
										(j - (bufferTilesY - bufferOffsetY[layerIndex]))* tileHeight;

									layerGraphics[layerIndex].setClip(drawX,drawY,tileWidth,tileHeight);
									layerGraphics[layerIndex].clipRect(drawX,drawY,tileWidth,tileHeight);
									layerGraphics[layerIndex].drawImage(images[currentTile[0]], drawX - currentTile[1] * tileWidth, drawY - currentTile[2] * tileHeight, Graphics.TOP | Graphics.LEFT);
								}
							}
						}
					}
				}
			} 
			//图层已被初始化 && 移动不超过一个tile
			else {
				//只替换新加载的部分
				if(tileX != lastTileX[layerIndex] || tileY != lastTileY[layerIndex]) {
					//如果x坐标有变化
					if (tileX != lastTileX[layerIndex]){
						//向左移动：列偏移减1，绘制新的左列
						if(tileX < lastTileX[layerIndex]) {
							// The new left column goes into the cell before the old left one,
							// which held the column that scrolled out on the right.
							bufferOffsetX[layerIndex] = (bufferOffsetX[layerIndex] + bufferTilesX - 1) % bufferTilesX;
							wrapTileX = tileX;
						}
						//向右移动：绘制新的右列
						else{
							// Moving right, the new rightmost column takes the old leftmost
							// column's cell at the current offset; the offset advances afterwards.
							wrapTileX = tileX + bufferTilesX - 1;
						}

						//按y方向的移动确定缓存行偏移
						if(tileY < lastTileY[layerIndex]) {
							wrapTileY = (bufferOffsetY[layerIndex] + bufferTilesY - 1) % bufferTilesY;
						}
						else if(tileY > lastTileY[layerIndex]) {
							wrapTileY = (bufferOffsetY[layerIndex] + 1) % bufferTilesY;
						}
						//如果y坐标没有变化
						else{
							wrapTileY = bufferOffsetY[layerIndex];
						}

						//从上到下绘制新列
						if(layerRepeatX[layerIndex] || (wrapTileX >= 0 && wrapTileX < layerWidths[layerIndex])){
							for (int j = 0; j < bufferTilesY; j++){
								if(layerRepeatY[layerIndex] || (j + tileY >= 0 && j + tileY < layerHeights[layerIndex]))
								{

									currentTile = getTileData(layerIndex, wrapTileX % layerWidths[layerIndex], (j + tileY) % layerHeights[layerIndex]);

									if (currentTile[0] > -1 && images[currentTile[0]] != null) {
										drawX = bufferOffsetX[layerIndex] * tileWidth;
										// Same modular placement as the full redraw, using that
										// predicted row offset.
										if(j < (bufferTilesY - wrapTileY)){ 
											drawY = (j + wrapTileY) * tileHeight;
										}
										else{
											drawY = (j - (bufferTilesY - wrapTileY)) * tileHeight;
										}

										layerGraphics[layerIndex].setClip(drawX,drawY,tileWidth,tileHeight);
										layerGraphics[layerIndex].clipRect(drawX,drawY,tileWidth,tileHeight);
										layerGraphics[layerIndex].drawImage(images[currentTile[0]], drawX - currentTile[1] * tileWidth, drawY - currentTile[2] * tileHeight, Graphics.TOP | Graphics.LEFT);
									}
								}
							}
						}
						//向右移动：列偏移加1
						if (tileX >= lastTileX[layerIndex]) {
							bufferOffsetX[layerIndex] = (bufferOffsetX[layerIndex] + 1) % bufferTilesX;
						}
					}
					//y坐标已变化
					if(tileY != lastTileY[layerIndex]) {
						if(tileY < lastTileY[layerIndex]) {
							bufferOffsetY[layerIndex] = (bufferOffsetY[layerIndex] + bufferTilesY - 1) % bufferTilesY;
							// From here wrapTileY is a map row, not a buffer offset.
							wrapTileY = tileY;
						}
						else {
							wrapTileY = tileY + bufferTilesY - 1;
						}
						//绘制新行
						if(layerRepeatY[layerIndex] || (wrapTileY >= 0 && wrapTileY < layerHeights[layerIndex])){
							for (int i = 0; i < bufferTilesX; i++){
								if(layerRepeatX[layerIndex] || (i + tileX >= 0 && i + tileX < layerWidths[layerIndex]) ){
									currentTile = getTileData(layerIndex, (i + tileX) % layerWidths[layerIndex], wrapTileY % layerHeights[layerIndex]);

									if (currentTile[0] > -1 && images[currentTile[0]] != null) {
										// bufferOffsetX is already final here, so the new row
										// lines up with the column just drawn.
										drawY = bufferOffsetY[layerIndex] * tileHeight;
										if(i < (bufferTilesX - bufferOffsetX[layerIndex])){ 
											drawX = (i + bufferOffsetX[layerIndex]) * tileWidth;
										}
										else{
											drawX = (i - (bufferTilesX - bufferOffsetX[layerIndex])) * tileWidth;
										}

										layerGraphics[layerIndex].setClip(drawX,drawY,tileWidth,tileHeight);
										layerGraphics[layerIndex].clipRect(drawX,drawY,tileWidth,tileHeight);
										layerGraphics[layerIndex].drawImage(images[currentTile[0]], drawX - currentTile[1] * tileWidth, drawY - currentTile[2] * tileHeight, Graphics.TOP | Graphics.LEFT);
									}
								}
							}
						}
						//向下移动：行偏移加1
						if(tileY >= lastTileY[layerIndex]) {
							bufferOffsetY[layerIndex] = (bufferOffsetY[layerIndex] + 1) % bufferTilesY;
						}
					}
				}
			}

			//缓存是环形的，按偏移分四块绘制到屏幕
			graphics.drawImage(layerBuffers[layerIndex], - (x % tileWidth) - (bufferOffsetX[layerIndex] * tileWidth), 
					- (y % tileHeight) - (bufferOffsetY[layerIndex] * tileHeight), Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(layerBuffers[layerIndex], - (x % tileWidth) + ((bufferTilesX - bufferOffsetX[layerIndex]) * tileWidth), 
					- (y % tileHeight) - (bufferOffsetY[layerIndex] * tileHeight), Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(layerBuffers[layerIndex], - (x % tileWidth) - (bufferOffsetX[layerIndex] * tileWidth), 
					- (y % tileHeight) + ((bufferTilesY - bufferOffsetY[layerIndex]) * tileHeight), Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(layerBuffers[layerIndex], - (x % tileWidth) + ((bufferTilesX - bufferOffsetX[layerIndex]) * tileWidth), 
					- (y % tileHeight) + ((bufferTilesY - bufferOffsetY[layerIndex]) * tileHeight), Graphics.TOP | Graphics.LEFT);
		}

		// Restores the view clip after per-tile clipping.
		graphics.setClip(0, 0, viewWidth, viewHeight);

		//记录本次的tile坐标
		lastTileX[layerIndex] = tileX;
		lastTileY[layerIndex] = tileY;
	}


	/**
	 * Resets loadStep, which also clears a -1 left by an out-of-order call, then loads every image
	 * in order.
	 */
	public void loadAllImages()
	{
		loadStep = 0;
		for(int i = 0; i < totalSteps; i++)
			loadImage(i);
	}

	public boolean loadImage(int index)
	{
		// An index outside 0..totalSteps-1 returns false without touching loadStep.
		if (index >= totalSteps || index < 0){
			return false;
		}

		// Steps must come as 0, 1, 2 in turn; a skipped or repeated index sets loadStep to -1,
		// which no later index matches.
		if(index != loadStep){
			System.out.println((new StringBuffer()).append("Load step error:skip step ").append(loadStep).toString());
			loadStep = -1;
			return false;
		}
		loadStep++;

		boolean imageReused = false;

		if(previousImages != null) {
			for(int i = 0; i < previousImageNames.length; i++) {
				// Matches by exact name; entries released in readImageNames never match, because
				// their names are absent from the new list.
				if(imageNames[index].equals(previousImageNames[i])) {
					images[index] = previousImages[i];
					imageReused = true;
					break;
				}
			}
		}

		if(!imageReused){
			images[index] = imageLoader.loadImage(imageNames[index]);
		}

		return true;
	}

	/**
	 * Clears the image slots but keeps names and previous images; paintLayer skips null images,
	 * and loadAllImages can fill them again.
	 */
	public void unloadImages()
	{
		for(int i = 0; i < imageCount; i++)
			images[i] = null;
	}
}
