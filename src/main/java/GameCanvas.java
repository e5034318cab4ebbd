/*
 * Runs the whole game on one full-screen canvas. One thread in run() handles the key that
 * keyPressed latched, applies any state requested through setState, advances the current gameState
 * and then repaints, with paint passing the drawing to renderState. Stage loading is state 99,
 * split over several frames. It reads one packed section of /mapdata.map into byteBuffer and
 * parses, in file order, the column count, the theme, four object layers and two floor layers
 * built from shapes in /pattern.pat. During play, updateScene creates objects from the mapObject
 * column codes as they come within reach of the screen and drops those that move away. Settings
 * persist in the "kb_save" record store, in a field order that readStateRecord and
 * writeStateRecord must both keep.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * Set by hideNotify once a language is chosen and cleared by the next key other than -10 or
	 * -11; while it is true the run loop skips all updates and paint shows only the pause text.
	 */
	public volatile boolean paused = false;

	/**
	 * Bytes of the floor shape that makeMap is parsing through readShort; it is null outside
	 * makeMap.
	 */
	private static byte[] readMapDataBuffer;

	/**
	 * Heights of the current floor shape, one per column, mapWidth entries; getMapData reads them
	 * with optional flips.
	 */
	private static int[] mapData;

	public static int mapWidth;
	public static int MAP_HEIGHT;
	/**
	 * Read cursor into readMapDataBuffer; makeMap and resetMapData both set it back to 0 so the
	 * next shape is read from its start.
	 */
	private static int readMapBufferIdx = 0;
	private static ByteArrayOutputStream out;
	private static DataOutputStream write;
	private static DataInputStream read;

	/**
	 * Byte length of each stage section in /mapdata.map, in file order; loadMapSection sums the
	 * earlier entries to find an offset. The nine sizes total 6817 bytes, which fits the 7168-byte
	 * read buffer.
	 */
	public static int[] mapSectionSizes = { 578, 601, 696, 677, 987, 771, 728, 996, 783 };
	/**
	 * Byte length of each floor shape in /pattern.pat, in file order; loadMapChunk sums the
	 * earlier entries to find an offset, and a zero entry yields an empty array. The entries total
	 * 4726 bytes, within the 5120-byte buffer that readFloorLayer fills.
	 */
	public static int mapChunkSizes[] = { 154, 340, 322, 304, 280, 262, 244, 0, 0, 0, 0,
			166, 154, 148, 136, 124, 112, 0, 0, 0, 0,
			0, 0, 274, 268, 244, 0, 0, 0, 0,
			0, 0, 0, 0, 58, 52, 0, 0,
			0, 0, 16, 106, 100, 100, 106, 94, 88, 0, 0,
			0, 0, 64, 64, 64, 64, 64, 64, 0, 0,
			0, 0, 0, 0, 0, 64, 16, 10, 0, 0, 0, 0 };

	/**
	 * Whole content of /pattern.pat, loaded by readFloorLayer for the span of one floor layer and
	 * read by loadMapChunk; it is set to null again afterwards.
	 */
	public static byte[] fileMap;
	/**
	 * Wrapped lines of the message shown in state 7 or by showOverlay; layoutMessage and
	 * drawMessageLines count and draw them.
	 */
	private static Vector msgList;
	private static FontManager fontScreen;
	/**
	 * Dialog drawn in state -10, where the first start asks whether sound should be on.
	 */
	private DialogBox dialogUI = new DialogBox();
	/**
	 * Highlighted row in the language menu of state -20; handleLanguageKey moves it with
	 * wraparound.
	 */
	private int langIndex;
	private String[] langNames;
	/**
	 * Becomes true once a language is loaded. It decides whether the logo leads to the language
	 * menu or straight to the sound question, and hideNotify sets paused only when it is true.
	 */
	private boolean langInit = false;
	public static boolean SOUND_PLAY = false;
	/**
	 * Soft key labels drawn by drawInfoBar; showSoftLabels sets both and decorates any label that
	 * is not empty.
	 */
	public static String STR_SK_OK = "";
	public static String STR_SK_CANCEL = "";
	/**
	 * Start time for the timed screens, the 2000 ms logo and the 3000 ms exit screen.
	 */
	private static long stateEnterTime;
	public static boolean flagVisible;
	private int wipeFrame = 0;
	/**
	 * Frames since the last energy drain; drawTopBar compares it with Ball.energyDelay and
	 * adjustLife sets it back to 0.
	 */
	public static int energyTick = 0;
	/**
	 * Per-theme images: mapObject codes 0 to 99 index imgForeground directly, and codes 300 and
	 * above index imgOverlay after subtracting 300.
	 */
	public static Image[] imgForeground;
	public static Image[] imgBackground;
	public static Image[] imgOverlay;
	public static Image imgNumberFont;
	public static Image imgLogo;
	public static Image imgTitle;
	public static Image imgPlus;
	public static Image imgFocus;
	public static Image imgDialog;
	public static Image imgBorder;
	public static String mainLabels[];
	public static String subLabels[];
	public static String pauseLabels[];
	public static String toggleLabels[];
	public static SpriteBank menuSprite;
	public static int objectTableLenMax;
	/**
	 * Floor heights per map column for two floors, index 0 the first and 1 the second;
	 * Ball.NO_FLOOR marks a column without floor. Screen y is GAME_HEIGHT - height - Ball.mapPosY.
	 */
	public static short map[][];
	public static int msgOption;
	public static int msgType;
	public static String msgStr;
	/**
	 * Number of live entries in objectQueue; every live object sits in both objectQueue and its
	 * per-type pool, and the two are kept in step by addObject and removeObjectAt.
	 */
	public static int objectQueueCurSize;
	public static GameObject[] objectQueue;
	/**
	 * Used slot count for each of the 35 object types; it is also the index where updateScene
	 * stores the next object of that type.
	 */
	private static int[] objSize;
	/**
	 * Per-type pools indexed by mapObject code minus 100; a row stays null until spawnMapObjects
	 * allocates it for a type found in the stage.
	 */
	private static GameObject[][] objects;
	/**
	 * Pickups currently in view, floatItemCount of them, with room for 30.
	 */
	private static FloatItem[] floatItems;
	private static int floatItemCount;
	/**
	 * One code per map column: -1 empty, 0 to 99 a foreground image, 100 to 199 an object type
	 * plus 100, 200 to 299 a pickup plus 200, 300 and above an overlay. shiftTile pushes a code
	 * below -255 to hide it until restoreTiles.
	 */
	public static short[] mapObject;
	/**
	 * Screen-space y for the column's code, stored as GAME_HEIGHT minus the y read from the stage
	 * data.
	 */
	public static short[] mapObjectY;
	/**
	 * Extra byte read only for layer-100 entries and passed to the ObjGate constructor.
	 */
	public static byte mapGroundIndex[];
	public static int bgOffsetX;
	public static int bgOffsetY;
	/**
	 * Current stage section; readByte, readShortValue and readIntValue consume it in sequence, so
	 * the loading steps must run in the section's byte order.
	 */
	private static byte[] byteBuffer;
	private static int byteBufferIdx;
	private static Thread gameThread;
	public static int stateTick;
	/**
	 * Starts at -30, the timed logo screen.
	 */
	public static int gameState = -30;
	public static int previousState;
	/**
	 * State that back or resume returns to from pause (3) or a dialog (7); setBackState computes
	 * it on each setState.
	 */
	public static int backState;
	/**
	 * Runs 0 to 11 and wraps; tickCounter = counter % 2 alternates 0 and 1 so drawings can blink
	 * every other frame.
	 */
	public static int counter;
	public static int tickCounter;
	public static int themeIndex = 1;
	public static int previousTheme;
	public static int selectedStage;
	public static int stageStep;
	public static boolean loadingActive;
	/**
	 * Step of the state-99 loader, 0 to 8; step 8 sets it back to 0 for the next load.
	 */
	public static int loadingOptions = 0;
	/**
	 * Foreground image count per theme; this and the colour tables below all have six entries
	 * indexed by themeIndex.
	 */
	public static final int CHAR_IMAGE_COUNT[] = new int[] { 4, 7, 7, 7, 10, 7 };
	public static final int BG_COLORS[] = new int[] { 1120810, 15136430,
			16049364, 5622771, 9699417, 6226036 };
	public static final int CLOUD_PLANET_COLORS[] = new int[] { 8886699,
			6850819, 8541750, 13562876, 16759835, 12863651 };
	public static final int MENU_BAR_COLORS[] = new int[] { 4741227, 8368643,
			11432272, 16777215, 9699417, 263424 };
	public static final int MENU_PLANET_STAR_COLORS_F1[] = new int[] { 2575710,
			1864960, 10236956, 546965, 9699397, 6100333 };
	public static final int MENU_PLANET_STAR_COLORS_F2[] = new int[] { 7637923,
			4108638, 13792303, 4429755, 13784951, 8546492 };
	public static final int INTRO_TITLE_COLORS[][] = new int[][] {
			{ 4741227, 8886699 }, { 7314432, 4019712 },
			{ 12475689, 7542272 }, { 163276, 14218751 },
			{ 14894490, 16767796 }, { 11752631, 16301301 } };
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
	public static int SCREEN_WIDTH_C;
	public static boolean flashTop;
	public static int flashCount;
	public static int GAME_WIDTH;
	public static int GAME_HEIGHT;
	public static int GAME_WIDTH_C;
	public static int GAME_HEIGHT_C;
	public static int SCREEN_C_X;
	public static int SCREEN_C_Y;
	public static int SCREEN_C_X_PLUS_WIDTH;
	public static int SCREEN_C_Y_PLUS_HEIGHT;
	public static GameCanvas instance;
	public static Graphics g;
	private static Image bufferImage;
	/**
	 * Pending state, or -1 for none; run applies it at the start of the next tick.
	 */
	public static int nextState = -1;
	/**
	 * Last key mapped by keyPressed, or -9999 for none; run handles at most one key per tick, so a
	 * later press before the tick overwrites an earlier one.
	 */
	public static int pressedKey = -9999;
	/**
	 * While true, keyPressed drops every key; it is raised while loading screens or intros run and
	 * cleared by endIntro, loadLogo and the dialog and result panels.
	 */
	public static boolean canEvent = false;
	public static boolean soundActive;
	private static int initStageTimer = 0;
	public static boolean[] usedSKs = new boolean[12];
	private static Image imgError;
	private static int lockState;
	/**
	 * Sets the frame length 120 + (5 - frameDelay) * 13 ms, so 5 gives 120 ms and 0 gives 185 ms;
	 * foreground images are drawn only while it is below 4.
	 */
	public static int frameDelay = 5;
	public static int soundLevel = 1;
	public static boolean[] savedFlags = new boolean[] { true, true };
	public static boolean[] unlockedItems = new boolean[] { true, false, false, false };
	public static boolean[] itemsAtStageStart = new boolean[] { false, false, false };
	public static boolean[] itemsFoundInStage = new boolean[] { false, false, false };
	public static boolean secretExitTaken = false;
	public static boolean F_VERSION_GAME = true;
	public static boolean showExitBuyMsg = false;
	public static boolean showTrialEndMsg = false;
	public static boolean trialEndLabelsPending = true;
	public static String appVersion = "";

	/**
	 * Offsets of background decorations inside one 200-pixel tile; drawBackground repeats each
	 * tile in a 2 by 2 grid.
	 */
	private static int bg0X[] = { 1, 130 };
	private static int bg0Y[] = { 4, 116 };
	private static int bg1X[] = { 165, 48 };
	private static int bg1Y[] = { 30, 169 };
	private static int bg2X[] = { 82, 48, 148 };
	private static int bg2Y[] = { 31, 135, 191 };
	public static int optionSelected = 0;
	public static boolean upPressed;
	public static boolean downPressed;
	public boolean subMenuOpen = false;
	public static boolean stopThread = false;
	public static boolean showLoading;
	public static Image imgLoading;
	public static Image[] imgLoadingChar;
	public static int charFlash;
	public static int topBarOffset = 0;
	private static int msgX;
	private static int msgY;
	private static int msgW;
	private static int msgH;
	private static int msgLineCount;
	private static int msgLineSpace;
	private static boolean msgInMenu;
	private static int msgScrollOffset;

	/**
	 * Energy bar colours per theme; drawTopBar picks entries by themeIndex.
	 */
	private final int[] barFrameColors = { 4938357,
			11321626,
			13272417,
			13170687,
			16725167,
			11228604 };
	private final int[] itemFrameColors = { 16774656,
			16711932,
			16711680,
			5898495,
			65340,
			65523 };
	private final int[] barSectColors = { 2766928,
			14609281,
			15125163,
			9036287,
			12459134,
			8196754 };
	private final int[] barTextColors = { 16777215,
			3557633,
			5706752,
			468861,
			16777215,
			16644094 };
	private final int[] barLineColors = { 8488331,
			9355014,
			14245667,
			2200575,
			16742068,
			13854702 };
	private static int barWidth;
	private static int barHeight;
	private static int barX;
	private static int barY;
	private static int barFrameWidth;
	private static int barSectThick;
	private static int barSectHeight;
	/**
	 * Address handed to the platform after the run loop ends, set by requestExit.
	 */
	public static String platformRequestURL = "";
	public static boolean showPopMoreGame;
	public static boolean showPopAppExit;
	public static String buyLabel;

	/**
	 * Clears makeMap's state after each shape so the next call starts fresh.
	 */
	public static final void resetMapData() {
		mapWidth = 0;
		MAP_HEIGHT = 0;
		readMapBufferIdx = 0;

		mapData = null;
		readMapDataBuffer = null;
	}

	/**
	 * Parses one floor shape: little-endian 16-bit width, then height, then width heights. A
	 * 154-byte chunk has room for the 4-byte header and 75 heights.
	 */
	public static final void makeMap(int selectedMap) {
		readMapDataBuffer = loadMapChunk(selectedMap);
		mapWidth = readShort();

		MAP_HEIGHT = readShort();
		mapData = new int[mapWidth];

		for (int i = 0; i < mapWidth; i++) {
			mapData[i] = readShort();
		}

		readMapBufferIdx = 0;

		readMapDataBuffer = null;
	}

	/**
	 * Reads column idx of the current shape: type 1 flips vertically, 2 mirrors horizontally, 3
	 * does both, any other value returns the stored height. With heights {0,2,5,9} and MAP_HEIGHT
	 * 9, idx 1 gives 7 for type 1, mapData[2]=5 for type 2 and 9-5=4 for type 3.
	 */
	public static final int getMapData(int idx, int type) {
		int ret = mapData[idx];

		switch (type) {
			case 1:
				ret = -mapData[idx] + MAP_HEIGHT;
				break;
			case 2:
				ret = mapData[(mapWidth - idx) - 1];
				break;
			case 3:
				ret = -mapData[(mapWidth - idx) - 1] + MAP_HEIGHT;
				break;
			default:
				break;
		}
		return ret;
	}

	/**
	 * Little-endian: bytes 0x34 then 0x12 give 0x1234; a high byte of 0x80 or more gives a
	 * negative short.
	 */
	private static short readShort() {
		return (short) (((readMapDataBuffer[readMapBufferIdx++] & 0xFF) << 0) |
				((readMapDataBuffer[readMapBufferIdx++] & 0xFF) << 8));
	}

	/**
	 * Exceptions thrown out of readStateRecord make this report true, while a missing record makes
	 * readStateRecord itself return false.
	 */
	public static final boolean loadState(String fileName) {
		try {
			return readStateRecord(fileName);
		} catch (Exception e) {
			return true;
		}
	}

	public static final boolean saveState(String fileName) {
		return writeStateRecord(fileName);
	}

	/**
	 * A missing store makes openRecordStore with create false throw, so false is returned and
	 * every setting keeps its default.
	 */
	private static boolean readStateRecord(String fileName) {
		try {
			read = new DataInputStream(new ByteArrayInputStream(readRecord(fileName)));
		} catch (Exception e) {
			return false;
		}
		if (read == null) {
			return false;
		}
		try {
			// The kb_save layout is 1 byte sound flag, int progress, 12 bytes, int frameDelay, int
			// soundLevel, 2 bytes, int themeIndex, int record, 4 bytes, 39 bytes in all. A shorter
			// record throws partway and returns false with the earlier fields already assigned.
			// Any other file name returns true without reading.
			if (fileName.equals("kb_save")) {
				SOUND_PLAY = readBoolFromByte(read.readByte());
				Ball.savedProgress = read.readInt();
				for (int i = 0; i < 12; i++) {
					usedSKs[i] = readBoolFromByte(read.readByte());
				}
				frameDelay = read.readInt();
				soundLevel = read.readInt();
				for (int i = 0; i < 2; i++) {
					savedFlags[i] = readBoolFromByte(read.readByte());
				}
				themeIndex = read.readInt();
				Ball.savedRecord = read.readInt();

				for (int i = 0; i < 4; i++) {
					unlockedItems[i] = readBoolFromByte(read.readByte());
				}

			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Writes the same 39-byte layout in the same order as readStateRecord; reordering one side
	 * alone would shift every later field on the next load.
	 */
	private static boolean writeStateRecord(String fileName) {
		out = new ByteArrayOutputStream();
		write = new DataOutputStream(out);
		try {
			if (fileName.equals("kb_save")) {
				write.writeByte(boolToByte(SOUND_PLAY));
				write.writeInt(Ball.savedProgress);
				for (int i = 0; i < 12; i++) {
					write.writeByte(boolToByte(usedSKs[i]));
				}
				write.writeInt(frameDelay);
				write.writeInt(soundLevel);
				for (int i = 0; i < 2; i++) {
					write.writeByte(boolToByte(savedFlags[i]));
				}
				write.writeInt(themeIndex);
				write.writeInt(Ball.savedRecord);

				for (int i = 0; i < 4; i++) {
					write.writeByte(boolToByte(unlockedItems[i]));
				}
			}
			writeRecord(fileName, out.toByteArray());
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * Deletes and recreates a store that already holds records so the new data becomes record 1,
	 * the only record readRecord reads.
	 */
	private static void writeRecord(String recordID, byte[] bytes) throws Exception {
		RecordStore recordStore = null;
		recordStore = RecordStore.openRecordStore(recordID, true);
		if (recordStore.getNumRecords() > 0) {
			recordStore.closeRecordStore();
			RecordStore.deleteRecordStore(recordID);
			recordStore = RecordStore.openRecordStore(recordID, true);
		}
		recordStore.addRecord(bytes, 0, bytes.length);
		recordStore.closeRecordStore();
	}

	/**
	 * Reads record 1 only; a missing store or record throws to the caller.
	 */
	private static byte[] readRecord(String recordID) throws Exception {
		RecordStore recordStore = null;
		recordStore = RecordStore.openRecordStore(recordID, false);
		byte[] bytes = recordStore.getRecord(1);
		recordStore.closeRecordStore();
		if (bytes == null) {
			return null;
		}
		return bytes;
	}

	/**
	 * Only the byte 1 counts as true; any other value reads as false.
	 */
	private static boolean readBoolFromByte(byte input) {
		if (input == 1) {
			return true;
		}
		return false;
	}

	private static byte boolToByte(boolean input) {
		if (input) {
			return 1;
		}
		return 0;
	}

	/**
	 * Returns the stage section idx from the packed map resource. The offset is the sum of the
	 * earlier section sizes, so idx 1 starts at byte 578 and has length 601. The whole resource is
	 * read into a 7168-byte buffer, read after read until it is full or the stream ends. Any
	 * exception returns null.
	 */
	public static final byte[] loadMapSection(int idx) {
		new StringBuffer()
				.append("mapReadFile index : ")
				.append(idx).toString();

		int fileIdx = 0;

		if (idx == 0) {
			fileIdx = 0;
		} else {
			for (int i = 0; i < idx; i++) {
				fileIdx += mapSectionSizes[i];
			}
		}
		try {
			InputStream fs = instance.getClass()
					.getResourceAsStream("/mapdata.map");
			byte buffer[] = new byte[7168];
			byte data[] = new byte[mapSectionSizes[idx]];

			int count;
			int total = 0;
			while ((count = fs.read(buffer, total, buffer.length - total)) > 0) {
				total += count;
			}
			fs.close();
			// Throws, and so returns null, if the section reaches past the buffer; the sizes above
			// stay within it.
			System.arraycopy(buffer, fileIdx, data, 0, data.length);
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Offset is the sum of earlier chunk sizes: idx 2 starts at 154 + 340 = 494 and is 322 bytes
	 * long. A null fileMap or an out-of-range copy prints the stack trace and returns null.
	 */
	public static final byte[] loadMapChunk(int idx) {
		int fileIdx = 0;
		if (idx == 0)
			fileIdx = 0;
		else {
			for (int i = 0; i < idx; i++) {
				fileIdx += mapChunkSizes[i];
			}
		}
		try {
			byte[] data = new byte[mapChunkSizes[idx]];
			System.arraycopy(fileMap, fileIdx, data, 0, data.length);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Copies the resource in 1024-byte reads until end of stream; a missing resource (null stream)
	 * or any read error returns null.
	 */
	public static final byte[] loadResource(String name) {
		try {
			InputStream in = instance.getClass().getResourceAsStream(name);
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			int count;
			while ((count = in.read(buffer)) != -1) {
				stream.write(buffer, 0, count);
			}
			in.close();
			byte[] data = stream.toByteArray();
			stream.close();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Order matters here: instance must be set before any resource is loaded through
	 * instance.getClass, the screen size before computeScreenLayout, and the saved settings,
	 * including themeIndex, before loadThemeAssets.
	 */
	public GameCanvas() {
		String[] selectLabels = { "Select", "S\u00e9lection.", "W\u00e4hlen", "Selez.", "Elegir" };
		String[] exitLabels = { "Exit", "Quitter", "Beenden", "Esci", "Salir" };

		canEvent = true;

		this.langIndex = 0;
		instance = this;

		readScreenSize();
		computeScreenLayout();
		// A 1-by-1 image supplies a non-null g at once, which ends the wait at the top of run.
		bufferImage = Image.createImage(1, 1);
		g = bufferImage.getGraphics();

		initMenu();

		loadThemeAssets();
		Draw.init();

		// Snapshot of the three collectable unlocks (entries 1 to 3); drawStageClearPanel compares
		// it with unlockedItems to tell a new unlock from one already owned.
		for (int i = 1; i < 4; i++)
		{
			itemsAtStageStart[i - 1] = unlockedItems[i];
		}

		// F_VERSION_GAME is true only when the order code equals this literal; a null code makes
		// it false.
		if (Rolling.getOrderCode() != null)
		{
			F_VERSION_GAME = Rolling.getOrderCode().equals("ORDER_CODE_PLACEHOLDER");
		}
		else if (Rolling.getOrderCode() == null)
		{
			F_VERSION_GAME = false;
		}

		fontScreen = FontManager.getInstance();
		fontScreen.registerFont(0, "arial09", 16777215);
		fontScreen.registerFont(1, "arial09g", 8487297);

		appVersion = Rolling.midlet.getAppProperty("MIDlet-Version");
		loadLanguage();
		initBuySetup();

		// With the more-games option, loadMenuImages adds a sixth main menu entry.
		if (showPopMoreGame)
		{
			MenuScreen.scriptCount++;
		}
	}

	public static final void logTrace(String className, String functionName, String action) {
		if (!className.equals("")) {
			new StringBuffer().append("* ").append(className).toString();
		}
		if (action.equals("")) {
			return;
		}
		new StringBuffer()
				.append(action)
				.append(" #").toString();
	}

	/**
	 * When languages are selectable and none is loaded yet, the default language is loaded and
	 * langInit set, so the logo later leads to the sound question. Otherwise langInit keeps its
	 * value, and a false value sends the logo to the language menu.
	 */
	public final void loadLanguage() {
		loadLogo();
		Strings lang;

		if ((lang = Strings.getInstance()).isSelectable()) {
			if (!langInit) {
				LangLoader.load("/lang", null,
						lang.getDefaultLanguage());
				langNames = lang.getLanguageNames();

				buyLabel = readLabelProperty();
				setState(-30);
				langInit = true;
				return;
			}
		} else {
			langNames = lang.getLanguageNames();
			setState(-30);
		}
	}

	/**
	 * Up (-1) moves back with wraparound: with 5 languages, index 0 becomes (0 + 5 - 1) % 5 = 4.
	 * Down (-2) moves forward, and fire (-5) loads the highlighted language and moves on to the
	 * sound question.
	 */
	public final void handleLanguageKey(int keyCode) {
		if (keyCode == -1) {
			langIndex = (langIndex + Strings.getInstance().getLanguageCount() - 1)
					% Strings.getInstance().getLanguageCount();
			return;
		}
		if (keyCode == -2) {
			langIndex = (langIndex + 1) % Strings.getInstance().getLanguageCount();
			return;
		}
		if (keyCode == -5) {
			LangLoader.load("/lang", null,
					Strings.getInstance().getLanguage(langNames[langIndex]));
			langInit = true;
			buyLabel = readLabelProperty();
			showSoftLabels("ok", "blank");
			dialogUI.show(this, Strings.get(33),
					"", (byte) 1, (byte) 0);
			setState(-10);
		}
	}

	/**
	 * Top of the 10-pixel soft key strip at the bottom of the screen.
	 */
	public final int getGameAreaBottom()
	{
		return GAME_HEIGHT - 10;
	}

	/**
	 * The strip is grey, or black on the logo screen and on the exit screen when both labels are
	 * empty; the identity test with "" matches because showSoftLabels assigns that same literal.
	 * No labels are drawn while the loading overlay shows.
	 */
	public final void drawInfoBar()
	{
		final int y = getGameAreaBottom();
		int labelX = 0;
		int sk = 0x909090;

		if (gameState == -30)
		{
			sk = 0;
		}
		if (gameState == 20 && STR_SK_OK == "" && STR_SK_CANCEL == "")
		{
			sk = 0;
		}

		Draw.fillRect(0, y, GAME_WIDTH, SCREEN_HEIGHT - y + 1, sk);
		if (!showLoading)
		{
			if (STR_SK_OK != null)
			{
				Draw.drawText(STR_SK_OK, 2, y + 3, (byte) 0);
			}
			if (STR_SK_CANCEL != null)
			{
				Draw.drawTextAnchored(STR_SK_CANCEL, GAME_WIDTH - 2, y + 3, (byte) 0, Graphics.RIGHT | Graphics.TOP);
			}
		}
	}

	/**
	 * stageStep 0 marks a fresh start, so the loader's releaseObjectResources fully resets Ball.
	 */
	public static final void setStageIndex(int stage) {
		selectedStage = stage;
		stageStep = 0;
		startGame();
	}

	/**
	 * bgOffsetX and bgOffsetY stay within 0 to 200 (see updateScene), so the 2 by 2 grid of
	 * 200-pixel tiles covers the screen. For example, i=1, j=0, k=1 draws imgBackground[0] at x =
	 * 200 + 130 - bgOffsetX.
	 */
	public static final void drawBackground() {
		Draw.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT, BG_COLORS[themeIndex]);

		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				for (int k = 0; k < 2; k++) {
					Draw.drawImage(imgBackground[0], 200 * i + (bg0X[k] - bgOffsetX), 200 * j + (bg0Y[k] - bgOffsetY), 0);
					Draw.drawImage(imgBackground[1], 200 * i + (bg1X[k] - bgOffsetX), 200 * j + (bg1Y[k] - bgOffsetY), 0);
				}
				for (int k = 0; k < 3; k++) {
					Draw.drawImage(imgBackground[2], 200 * i + (bg2X[k] - bgOffsetX), 200 * j + (bg2Y[k] - bgOffsetY), 0);
				}
			}
		}
	}

	/**
	 * Drops all stage arrays and object resources. A fresh start fully resets Ball; a later stage
	 * of the same run resets only per-stage fields, so coins gathered in earlier stages carry
	 * over.
	 */
	private static void releaseObjectResources()
	{
		releaseObjectTypes();
		objects = null;
		objectQueue = null;
		objSize = null;
		floatItems = null;
		map = null;
		mapGroundIndex = null;
		mapObject = null;
		mapObjectY = null;
		if (stageStep == 0)
		{
			Ball.resetAll();
		}
		else
		{
			Ball.resetState();
			Ball.lockTarget = -1;
			Ball.itemTimer = 0;
			Ball.setPowerUp(-1);
			Ball.jumping = false;
			Ball.stageCoins = 0;
			Ball.setVisible(false);
			Ball.resetMotion(0, 0, 0, 0);
		}
		soundActive = false;
		initStageTimer = 0;
	}

	/**
	 * Nulls the entries but keeps the arrays, so a restart or the state-5 reload can refill them;
	 * objSize must already exist, that is initObjects must have run.
	 */
	private static void clearObjects()
	{
		for (int i = 0; i < floatItemCount; i++)
		{
			floatItems[i] = null;
		}
		floatItemCount = 0;

		for (int i = 0; i < objectQueueCurSize; i++)
		{
			objectQueue[i] = null;
		}
		objectQueueCurSize = 0;

		for (int i = 0; i < 35; i++)
		{
			for (int j = 0; j < objSize[i]; j++)
			{
				objects[i][j] = null;
			}
			objSize[i] = 0;
		}
	}

	/**
	 * The per-type rows stay null until spawnMapObjects allocates them; byteBufferIdx returns to 0
	 * so the next section is parsed from its start.
	 */
	private static void initObjects(int stateToLoad) {
		Ball.resetPhysics();
		objectQueueCurSize = 0;
		floatItemCount = 0;
		byteBufferIdx = 0;
		objectQueue = new GameObject[100];
		objSize = new int[35];
		objects = new GameObject[35][];
	}

	private static void loadStageData(int stateToLoad)
	{
		byteBuffer = loadMapSection(stateToLoad);
	}

	private static void loadTiles(int stateToLoad)
	{
		// The section opens with two little-endian ints, the column count and then the theme.
		objectTableLenMax = readIntValue();

		previousTheme = themeIndex;

		themeIndex = readIntValue();

		// The theme read is kept only when it equals the current one; otherwise themeIndex becomes
		// 1. Previous 1 and read 3 gives 1 with no reload; previous 2 and read 3 gives 1 and
		// reloads theme 1.
		if (previousTheme != themeIndex)
		{
			themeIndex = 1;
		}

		Ball.resetMotion(0, 0, 0, 0);
		map = new short[2][objectTableLenMax];
		mapObject = new short[objectTableLenMax];
		mapObjectY = new short[objectTableLenMax];
		mapGroundIndex = new byte[objectTableLenMax];

		// Every column starts with no floor on either level and no object; the layer readers then
		// fill them in.
		for (int i = 0; i < objectTableLenMax; i++)
		{
			map[0][i] = Ball.NO_FLOOR;
			map[1][i] = Ball.NO_FLOOR;
			mapObject[i] = -1;
		}

		if (previousTheme != themeIndex) {
			loadThemeImages(themeIndex);
		}
	}

	/**
	 * Four object layers in fixed order; the base added to each item type yields the code ranges
	 * 0, 100, 200 and 300 that mapObject uses.
	 */
	private static void loadLayerOne(int stateToLoad)
	{
		readObjectLayer(0);
		readObjectLayer(100);
		readObjectLayer(200);
		readObjectLayer(300);
	}

	private static void loadLayerTwo(int stateToLoad)
	{
		readFloorLayer(0);
	}

	private static void loadLayerThree(int stateToLoad)
	{
		readFloorLayer(1);
	}

	/**
	 * The section buffer is freed once all layers are parsed; the pools and resources for enemy
	 * types present are prepared before the ball is placed.
	 */
	private static void setupBallStart(int stateToLoad)
	{
		byteBuffer = null;
		spawnMapObjects();
		floatItems = new FloatItem[30];
		bgOffsetY = 0;
		bgOffsetX = 0;

		placeBall(false);
	}

	/**
	 * With no recorded gate exit (lastOutBallY -65535) the ball starts 20 pixels above the first
	 * floor at its column. On a restart after a gate exit it returns to the exit point, the view
	 * scrolls until the ball is within scrollLimitX, and the floor is chosen by height.
	 */
	private static void placeBall(boolean isRestart)
	{
		new StringBuffer().append("setBallFirstLocation  ObjGate.enteredGate = ").append(ObjGate.enteredGate)
			.append("    Ball.gameOverCount = ").append(Ball.gameOverCount).append("   retry = ")
			.append(isRestart).append("    ObjGate.lastOutBallX = ").append(ObjGate.lastOutBallX)
			.append("    ObjGate.lastOutBallY = ").append(ObjGate.lastOutBallY)
			.append("     GAME_HEIGHT - map[Ball.FIRST_FLOOR][Ball.x] = ")
			.append(GAME_HEIGHT - map[0][Ball.x])
			.append("       GAME_HEIGHT - map[Ball.SECOND_FLOOR][Ball.x] = ")
			.append(GAME_HEIGHT - map[1][Ball.x])
			.toString();
		Ball.resetPhysics();

		if (ObjGate.lastOutBallY == -65535)
		{
			Ball.y = (GAME_HEIGHT - map[0][Ball.x]) - 20;
			Ball.floor = 0;
		}
		else if (isRestart)
		{
			Ball.setPosition(ObjGate.lastOutBallX, ObjGate.lastOutBallY);

			new StringBuffer().append("Ball.x = ").append(Ball.x).append(" GAME_WIDTH_C = ").append(GAME_WIDTH_C)
				.toString();
			while (Ball.x > Ball.scrollLimitX)
			{
				Ball.scrollRight();
				new StringBuffer().append("while \u00b3\u00bb\u00ba\u00ce Ball.x = ").append(Ball.x).append(" GAME_WIDTH_C = ")
					.append(GAME_WIDTH_C).append(" Ball.mapPosX = ").append(Ball.mapPosX)
					.toString();
			}

			// A smaller screen y is higher, so a ball at or above the second floor's surface
			// belongs to floor 1.
			if (Ball.y <= GAME_HEIGHT - map[1][ObjGate.lastOutBallX])
			{
				Ball.floor = 1;
			}
			else
			{
				Ball.floor = 0;
			}
		}

		new StringBuffer().append("while \u00b3\u00bb\u00ba\u00ce Ball.x = ").append(Ball.x).append(" GAME_WIDTH_C = ").append(GAME_WIDTH_C)
			.append(" Ball.mapPosX = ").append(Ball.mapPosX).toString();
	}

	/**
	 * Loads the saved settings, which must happen before the theme images are loaded.
	 */
	private void initMenu() {
		clearDialog();

		loadState("kb_save");
	}

	private void loadThemeAssets() {
		loadThemeImages(themeIndex);
	}

	private static void stopBall() {
		Ball.stop();
	}

	/**
	 * Frees the stage and the ball's resources before leaving play for a menu or for a new stage.
	 */
	private static void resetAndResume()
	{
		releaseObjectResources();
		Ball.release();
	}

	/**
	 * Objects are cleared so updateScene creates them again, hidden columns come back, and the
	 * coins gathered in this attempt are taken off the total before the ball is placed again at
	 * its restart point.
	 */
	private static void restartStage() {
		clearObjects();
		restoreTiles();

		if (Ball.stageCoins != 0) {
			Ball.coins -= Ball.stageCoins;
		}

		Ball.respawn();
		Ball.resetPhysics();

		placeBall(true);
	}

	/**
	 * Enters the state-99 loader, which begins at step 0 when loadingOptions is 0.
	 */
	public static final void startGame() {
		setState(99);
	}

	/**
	 * From the title screen only the logo is freed; from play, stage clear or a dialog the whole
	 * stage is released before the menu loads.
	 */
	public static final void setStartMenu(byte menuId)
	{
		new StringBuffer()
				.append("setStartMenu()  menuId = ")
				.append(menuId).append("   state = ")
				.append(gameState).toString();
		if (gameState == 0)
		{
			releaseLogo();
		}
		else if (gameState == 1 || gameState == 4 || gameState == 7)
		{
			resetAndResume();
		}

		optionSelected = 0;

		loadMenuImages();

		MenuScreen.ensureInstance();
		MenuScreen.setMenu(menuId);

		setState(2);
	}

	/**
	 * Leaving play, stage clear, pause, or a dialog opened from pause frees the stage; coming from
	 * elsewhere frees the menu instead.
	 */
	public static final void startSelectedStage() {
		if (gameState != 4 && gameState != 1 && gameState != 3
				&& (gameState != 7 || previousState != 3)) {
			MenuScreen.releaseAll();
		} else {
			resetAndResume();
		}
		setStageIndex(MenuScreen.stageIndex);
	}

	/**
	 * Format: short group count; each group has a type byte, a short item count, then for each
	 * item a short x and short y, plus a ground byte in layer 100.
	 */
	private static void readObjectLayer(int layerBase)
	{
		short itemsTableLen = readShortValue();

		for (int i = 0; i < itemsTableLen; i++)
		{
			int itemType = readByte();
			short itemSize = readShortValue();

			if (layerBase == 300)
			{
				switch (itemType)
				{
					case 8:
						itemType = 0;
						break;

					case 9:
						itemType = 1;
						break;

					default:
						// Unknown overlay types become -301, which plus the base 300 gives -1, the
						// empty code.
						itemType = -1 - layerBase;
						break;
				}
			}

			for (int j = 0; j < itemSize; j++)
			{
				int posX = readShortValue();
				short posY = readShortValue();

				// an occupied slot is moved to the nearest free one within three cells
				if (mapObject[posX] != -1)
				{
					// Checks right before left at each distance: with posX 10 and 11 taken and 9
					// free, the item moves to 9. If all six neighbours are taken, it stays at posX
					// and overwrites.
					for (int k = 1; k <= 3; k++)
					{
						if (mapObject[posX + k] == -1)
						{
							posX += k;
							break;
						}
						if (mapObject[posX - k] == -1)
						{
							posX -= k;
							break;
						}
					}
				}
				mapObject[posX] = (short) (itemType + layerBase);
				mapObjectY[posX] = (short) (GAME_HEIGHT - posY);
				// Only layer 100 stores the extra byte, so the other layers must not consume it.
				if (layerBase == 100)
				{
					mapGroundIndex[posX] = readByte();
				}
			}
		}
	}

	/**
	 * Format: short shape count; each shape has a shape id byte and a short placement count, and
	 * each placement a type byte, short x and short y. /pattern.pat is read again for each floor
	 * layer and freed afterwards; read errors there are ignored.
	 */
	private static void readFloorLayer(int mapIdx)
	{
		short mapListCount = readShortValue();
		try
		{
			InputStream in = instance.getClass().getResourceAsStream("/pattern.pat");

			fileMap = new byte[5120];
			int count;
			int total = 0;
			while ((count = in.read(fileMap, total, fileMap.length - total)) > 0)
			{
				total += count;
			}
			in.close();
		}
		catch (Exception e)
		{
		}

		for (int i = 0; i < mapListCount; i++)
		{
			byte curMapId = readByte();
			short objectsInMap = readShortValue();

			makeMap(curMapId);

			for (int j = 0; j < objectsInMap; j++)
			{
				byte mapType = readByte();

				short xPos = readShortValue();

				short yPos = readShortValue();

				// Each placement writes shape height plus yPos into consecutive columns: a 3-wide
				// shape {0,2,4}, type 0, at xPos 50 and yPos 10 sets columns 50 to 52 to 10, 12
				// and 14.
				for (int k = 0; k < mapWidth; k++)
				{
					map[mapIdx][k + xPos] = (short) (getMapData(k, mapType) + yPos);
				}
			}

			resetMapData();
		}

		fileMap = null;
		System.gc();
	}

	/**
	 * Scans all columns for object codes and, per type found, loads its resources and allocates a
	 * fixed-size pool once. Sizes range from 2 (type 6) to 100 (type 29); types left out of the
	 * switch get no pool.
	 */
	private static void spawnMapObjects() {
		for (int i = 0; i < objectTableLenMax; i++) {
			if (mapObject[i] > 99 && mapObject[i] < 200) {
				switch (mapObject[i] - 100) {
					case 0:
						Crawler.loadResources(0);
						if (objects[0] == null) {
							objects[0] = new Crawler[5];
						}
						break;
					case 1:
						Crawler.loadResources(1);
						if (objects[1] == null) {
							objects[1] = new Crawler[5];
						}
						break;
					case 3:
						Spiker.loadResources();
						if (objects[3] == null) {
							objects[3] = new Spiker[5];
						}
						break;
					case 4:
						Flyer.loadResources();
						if (objects[4] == null) {
							objects[4] = new Flyer[5];
						}
						break;
					case 5:
						Roller.loadResources();
						if (objects[5] == null) {
							objects[5] = new Roller[5];
						}
						break;
					case 6:
						Bouncer.loadResources();
						if (objects[6] == null) {
							objects[6] = new Bouncer[2];
						}
						break;
					case 7:
						Shooter.loadResources();
						if (objects[7] == null) {
							objects[7] = new Shooter[5];
						}
						break;
					case 8:
						Chaser.loadResources();
						if (objects[8] == null) {
							objects[8] = new Chaser[30];
						}
						break;
					case 10:
						Ghost.loadResources();
						if (objects[10] == null) {
							objects[10] = new Ghost[10];
						}
						break;
					case 11:
						Wasp.loadResources();
						if (objects[11] == null) {
							objects[11] = new Wasp[30];
						}
						break;
					case 14:
						Slime.loadResources();
						if (objects[14] == null) {
							objects[14] = new Slime[30];
						}
						break;
					case 17:
						Crab.loadResources();
						if (objects[17] == null) {
							objects[17] = new Crab[30];
						}
						break;
					case 20:
						Turret.loadResources();
						if (objects[20] == null) {
							objects[20] = new Turret[30];
						}
						break;
					case 28:
						ObjGate.loadResources();
						if (objects[28] == null) {
							objects[28] = new ObjGate[4];
						}
						break;
					case 29:
						Spring.loadResources(29);
						if (objects[29] == null) {
							objects[29] = new Spring[100];
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Frees shared resources of the enemy types; ObjGate has no release call here.
	 */
	private static void releaseObjectTypes()
	{
		Crawler.releaseResources();
		Spiker.releaseResources();
		Flyer.releaseResources();
		Roller.releaseResources();
		Bouncer.releaseResources();
		Shooter.releaseResources();
		Shooter.releaseResources();
		Chaser.releaseResources();
		Ghost.releaseResources();
		Wasp.releaseResources();
		Slime.releaseResources();
		Crab.releaseResources();
		Turret.releaseResources();
		Spring.releaseResources();
	}

	/**
	 * Subtracting 4095 drives a code below -255, so spawn and draw checks, which need a code above
	 * -1 or exactly 128, skip the column until restoreTiles: 205 becomes -3890.
	 */
	public static final void shiftTile(int index)
	{
		mapObject[index] -= 4095;
	}

	/**
	 * Readers for byteBuffer, all little-endian and each advancing byteBufferIdx by its size.
	 */
	private static final byte readByte()
	{
		return byteBuffer[byteBufferIdx++];
	}

	private static final short readShortValue()
	{
		return (short) (((byteBuffer[byteBufferIdx++] & 0xFF) << 0) |
				((byteBuffer[byteBufferIdx++] & 0xFF) << 8));
	}

	/**
	 * Bytes 01 02 00 00 give 1 + 2*256 = 513.
	 */
	private static final int readIntValue()
	{
		return ((byteBuffer[byteBufferIdx++] & 0xFF) << 0) |
				((byteBuffer[byteBufferIdx++] & 0xFF) << 8) |
				((byteBuffer[byteBufferIdx++] & 0xFF) << 16) |
				((byteBuffer[byteBufferIdx++] & 0xFF) << 24);
	}

	/**
	 * The game area equals the screen, so SCREEN_C_X and SCREEN_C_Y are 0; on a 176 by 208 screen
	 * the centres are 88 and 104.
	 */
	public static final void computeScreenLayout()
	{
		SCREEN_WIDTH_C = SCREEN_WIDTH >> 1;

		GAME_WIDTH = SCREEN_WIDTH;
		GAME_HEIGHT = SCREEN_HEIGHT;

		GAME_WIDTH_C = GAME_WIDTH >> 1;
		GAME_HEIGHT_C = GAME_HEIGHT >> 1;

		SCREEN_C_X = (SCREEN_WIDTH - GAME_WIDTH) >> 1;
		SCREEN_C_Y = (SCREEN_HEIGHT - GAME_HEIGHT) >> 1;

		SCREEN_C_X_PLUS_WIDTH = SCREEN_C_X + GAME_WIDTH;
		SCREEN_C_Y_PLUS_HEIGHT = SCREEN_C_Y + GAME_HEIGHT;
	}

	/**
	 * Starts at most one loop thread; drawExitScreen sets gameThread back to null as the loop
	 * ends.
	 */
	public final void startThread() {
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.setPriority(Thread.NORM_PRIORITY);
			gameThread.start();
		}
	}

	/**
	 * Keys 53 ('5'), 42 ('*'), -5 and -6 count as fire. During play with no active result panel,
	 * -6 is not fire, unless the trial prompt is showing.
	 */
	public final boolean isSoftKeyCode(int keyCode) {
		if (showTrialEndMsg && keyCode == -6) {
			return true;
		}
		if (gameState == 1 && keyCode == -6
				&& (Ball.gameOverCount != 10 || lockState != -1)) {
			if (keyCode != 53 && keyCode != 53 && keyCode != 42 && keyCode != -5) {
				return false;
			}
			return true;
		}
		if (keyCode != 53 && keyCode != 53 && keyCode != -6 && keyCode != 42 && keyCode != -5) {
			return false;
		}
		return true;
	}

	/**
	 * -7, -8 and 35 ('#') count as back.
	 */
	public final boolean isBackKey(int keyCode) {
		if (keyCode != -7 && keyCode != 35 && keyCode != -8) {
			return false;
		}
		return true;
	}

	/**
	 * The first chain leaves each listed code unchanged, so the result is the original key unless
	 * it falls in the fire group (mapped to -5) or the back group (mapped to -8).
	 */
	public final int mapKeyCode(int keyCode, int originKeyCode) {
		int keyCodeConverted = originKeyCode;
		if (keyCode == -5) {
			keyCodeConverted = -5;
		} else if (keyCode == -4) {
			keyCodeConverted = -4;
		} else if (keyCode == -3) {
			keyCodeConverted = -3;
		} else if (keyCode == -1) {
			keyCodeConverted = -1;
		} else if (keyCode == -2) {
			keyCodeConverted = -2;
		} else if (keyCode == 42) {
			keyCodeConverted = 42;
		} else if (keyCode == 35) {
			keyCodeConverted = 35;
		}
		if (isSoftKeyCode(keyCodeConverted)) {
			keyCodeConverted = -5;
		}
		if (isBackKey(keyCodeConverted)) {
			keyCodeConverted = -8;
		}
		return keyCodeConverted;
	}

	/**
	 * While paused, any key except -10 and -11 resumes. Keys are mapped before the canEvent test,
	 * and the keypad digits 2, 4, 6 and 8 (50, 52, 54, 56) become the direction codes -1, -3, -4
	 * and -2.
	 */
	public final void keyPressed(int keyCode) {
		if (paused) {
			if (keyCode != -10 && keyCode != -11) {
				paused = false;
				showNotify();
			}
			return;
		}
		int key = mapKeyCode(keyCode, keyCode);
		if (canEvent) {
			return;
		}
		if (key == 65546) {
			key = -8;
		} else if (key == 65540) {
			key = -5;
		} else if (key == 65545) {
			key = 42;
		} else if (key == 65541) {
			key = 35;
		} else if (key == 52) {
			key = -3;
		} else if (key == 54) {
			key = -4;
		} else if (key == 50) {
			key = -1;
		} else if (key == 56) {
			key = -2;
		} else if (key == 53) {
			key = -5;
		} else if (key == 42) {
			key = -5;
		} else if (key == 35) {
			key = -8;
		}
		pressedKey = key;
	}

	public final void keyReleased(int keyCode)
	{

	}

	/**
	 * Stops music and resets the main menu to its first entry before leaving for the title.
	 */
	private void onLoseGame() {
		Music.stop(0);
		optionSelected = 0;
		MenuScreen.selected = 0;
		MenuScreen.menuId = 0;
		MenuScreen.initMenuLayout();
		returnToTitle();
	}

	/**
	 * Shows the loading overlay, frees the stage, prepares the menu and enters state 2.
	 */
	private void returnToTitle() {
		loadIntroImages();
		resetAndResume();

		loadMenuImages();

		MenuScreen.ensureInstance();

		setState(2);
	}

	/**
	 * Handles one mapped key for the current state; -13 and -14 toggle sound in every state.
	 */
	public final void handleKey(int keyCode) {
		if (keyCode == -13) {
			toggleSound(true);
			return;
		}
		if (keyCode == -14) {
			toggleSoundAndSave(true);
			return;
		}
		switch (gameState) {
			case -30:
				if (!langInit) {
					setState(-20);
					return;
				}
				dialogUI.show(this,
						Strings.get(33), "", (byte) 1, (byte) 0);
				setState(-10);
				return;

			case -20:
				handleLanguageKey(keyCode);
				return;

			// Back answers no and mutes, fire answers yes; any other key is ignored. Both answers
			// go on to the title screen.
			case -10:
				if (keyCode != -8 && keyCode != 35) {
					if (keyCode != 53 && keyCode != -5 && keyCode != 42) {
						break;
					}
					soundLevel = 1;
					Music.muted = false;
					setState(0);
					return;
				}
				soundLevel = 0;
				Music.muted = true;
				soundActive = false;
				setState(0);
				return;

			case 0:
				loadIntroImages();
				setStartMenu((byte) 0);
				FloatItem.loadResources();
				loadTrayImage(themeIndex);
				return;

			// While dying (gameOverCount above 0), keys count only once the result panel is up
			// (gameOverCount 10, lockState -1): back ends the run, fire restarts the stage in
			// place.
			case 1:
				if (Ball.gameOverCount > 0) {
					if (Ball.gameOverCount == 10 && lockState == -1) {
						switch (keyCode) {
							case -8:
								onLoseGame();
								break;
							case -5:
								Music.stop(0);
								canEvent = true;
								Ball.deathTimer = -1;
								restartStage();
								showSoftLabels("blank", "pause");
								return;
							case -4:
							case -3:
								return;
							default:
								break;
						}
					}
					return;
				}

				switch (keyCode) {
					case -8:
						// With the trial prompt showing, back goes to the exit screen (state 20);
						// otherwise it opens the pause menu (state 3).
						if (showTrialEndMsg) {
							switch (keyCode) {
								case -8:
									if (showTrialEndMsg) {
										showPopAppExit = false;
										showSoftLabels("blank", "blank");
										setState(20);
										stateEnterTime = System.currentTimeMillis();
										return;
									}
									showTrialEndMsg = false;
									trialEndLabelsPending = true;
									showSoftLabels("blank", "blank");
									Music.stop(0);
									MenuScreen.selected = 0;
									MenuScreen.menuId = 0;
									MenuScreen.initMenuLayout();
									returnToTitle();
									return;
								default:
									return;
							}
						}
						setState(3);
						break;
					case -5:
						if (showTrialEndMsg) {
							requestExit();
						}
						// A jump is allowed on the ground, or once in the air while jumpCount is 1
						// and velocityY stays above -size/2. With size 16 the limit is -8, so -5
						// allows it and -10 does not.
						if (!Ball.jumpLocked
								&& (Ball.groundIndex != -1 || Ball.jumpCount == 1 && Ball.velocityY > -(Ball.size >> 1))) {
							Ball.setAction(5);
							Ball.jumpCount++;
						}
						break;
					// In the air, right and left nudge the ball by half its speed unless a Flyer
					// carries it; on the ground they accelerate only while moveState is below 2
					// and the speed limit is not reached.
					case -4:
						if (Ball.groundIndex == -1) {
							if (Flyer.carrying == 0) {
								Ball.push(Ball.speed >> 1, 0);
							}
							break;
						}
						if (Ball.moveState < 2 && Ball.velocityX < Ball.maxVelocity) {
							Ball.setAction(1);
						}
						break;
					case -3:
						if (Ball.groundIndex == -1) {
							if (Flyer.carrying == 0) {
								Ball.push(-Ball.speed >> 1, 0);
							}
							break;
						}
						if (Ball.moveState < 2 && Ball.velocityX > -Ball.maxVelocity) {
							Ball.setAction(2);
						}
						break;
					default:
						break;
				}
				return;

			case 2:
				MenuScreen.getInstance().keyPressed(keyCode);
				return;

			// Pause menu: while the submenu is open, only directions reach MenuScreen and back
			// closes it. Otherwise fire acts on the option: 0 resume, 1 sound, 2 submenu, 3
			// message 27.
			case 3: {
				if (subMenuOpen) {
					if (keyCode == -3 || keyCode == -4 || keyCode == -1 || keyCode == -2) {
						MenuScreen.getInstance().keyPressed(keyCode);
					}
					if (keyCode != -8) {
						return;
					}
				}
				switch (keyCode) {
					case -8: {
						if (subMenuOpen) {
							MenuScreen.release();
							subMenuOpen = false;
							MenuScreen.menuId = 1;
							MenuScreen.initMenuLayout();
							optionSelected = 2;
							showSoftLabels("ok", "back");
							break;
						}
						setState(backState);
						optionSelected = 0;
						saveState("kb_save");
						break;
					}
					case -5:
						switch (optionSelected) {
							case 0:
								Music.stop(0);
								setState(backState);
								MenuScreen.initMenuLayout();
								optionSelected = 0;
								saveState("kb_save");
								break;
							case 1:
								showSoftLabels("ok", "back");
								toggleSound(soundActive);
								break;
							case 2:
								Music.stop(0);
								MenuScreen.menuId = 3;
								MenuScreen.recreate();
								MenuScreen.initMenuLayout();
								subMenuOpen = true;
								showSoftLabels("blank", "back");
								break;
							case 3:
								showMessage(27, "",
										new StringBuffer()
												.append(" ")
												.append(Strings.get(28))
												.toString(),
										0, 0);
								Music.stop(0);
								optionSelected = 0;
								showSoftLabels("ok", "back");
								break;
							default:
								break;
						}
						break;
					case -4:
					case -3:
						if (optionSelected == 1) {
							if (keyCode == -3) {
								toggleSoundAndSave(soundActive);
							} else {
								toggleSound(soundActive);
							}
						}
						break;
					// Selection wraps: down from 3 gives 0, up from 0 gives 3; the flags make
					// drawPauseMenu nudge the row for one frame.
					case -2:
						optionSelected = ++optionSelected == 4 ? 0 : optionSelected;
						downPressed = true;
						break;
					case -1:
						optionSelected = --optionSelected < 0 ? 3 : optionSelected;
						upPressed = true;
						break;
					default:
						break;
				}
				return;
			}

			// Stage clear: fire records the unlock snapshot for the next stage. After a secret
			// exit from stage 2 or 5 the next stage starts directly (2 becomes 3 with menu
			// selection 1); otherwise the menu selection follows the finished stage and play
			// returns to the title.
			case 4:
				if (keyCode == -5) {
					Music.stop(0);
					for (int i = 1; i < 4; i++) {
						itemsAtStageStart[i - 1] = unlockedItems[i];
						itemsFoundInStage[i - 1] = false;
					}
					if (secretExitTaken && (MenuScreen.stageIndex == 2 || MenuScreen.stageIndex == 5)) {
						MenuScreen.stageIndex++;
						if (MenuScreen.stageIndex == 3) {
							MenuScreen.selected = 1;
						} else if (MenuScreen.stageIndex == 6) {
							MenuScreen.selected = 2;
						}
						secretExitTaken = false;
						Ball.coins = 0;
						loadIntroImages();
						startSelectedStage();
						return;
					}
					if (MenuScreen.stageIndex == 2) {
						MenuScreen.selected = 0;
					} else if (MenuScreen.stageIndex == 5) {
						MenuScreen.selected = 1;
					} else if (MenuScreen.stageIndex == 8) {
						MenuScreen.selected = 2;
					}
					returnToTitle();
					return;
				}
				break;

			// Dialog: back returns to backState. Fire acts on msgType: 0 title, 1 exit screen, 5
			// back to the menu's computed target, 6 stays, others return to backState. Both keys
			// clear the dialog afterwards.
			case 7:
				switch (keyCode) {
					case -8:
						setState(backState);
						clearDialog();
						break;
					case -5:
						switch (msgType) {
							case 0:
								Music.stop(0);
								MenuScreen.selected = 0;
								MenuScreen.menuId = 0;
								MenuScreen.initMenuLayout();
								returnToTitle();
								break;
							case 1:
								Music.stop(0);
								if (!F_VERSION_GAME) {
									showExitBuyMsg = true;
									showSoftLabels("blank", "exit");
								} else {
									showSoftLabels("blank", "blank");
								}
								showExitScreen();
								break;
							case 5:
								MenuScreen.setMenu(MenuScreen.computeBackTarget());
								MenuScreen.selected = MenuScreen.backTarget;
								setState(backState);
								break;
							case 6:
								break;
							default:
								setState(backState);
								break;
						}
						clearDialog();
						break;
					default:
						break;
				}
				return;

			// Exit screen: on the buy prompt, back dismisses it and restarts the 3000 ms
			// countdown, and fire requests the buy address. With the exit popup, back stops the
			// loop at once.
			case 20:
				if (showExitBuyMsg && !F_VERSION_GAME) {
					switch (keyCode) {
						case -8:
						case 35:
							showExitBuyMsg = false;
							stateTick = 0;
							stateEnterTime = System.currentTimeMillis();
							showPopAppExit = false;
							showSoftLabels("blank", "blank");
							break;
						case -5:
							requestExit();
							break;
						default:
							break;
					}
					return;
				}
				if (showPopAppExit) {
					switch (keyCode) {
						case -8:
						case 35:
							stopThread = true;
							return;
						case -5:
							requestExit();
							break;
						default:
							break;
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Both arguments are matched by identity against literals, so callers must pass these exact
	 * literals; an unknown ok key keeps the old label. The ok label gains a leading "* ", the
	 * cancel label a trailing " #", or "#" when it already ends with a space.
	 */
	public static final void showSoftLabels(String ok, String cancel) {
		if (ok == "blank") {
			STR_SK_OK = "";
		} else if (ok == "ok") {
			STR_SK_OK = Strings.get(35);
			if (STR_SK_OK == "")
				STR_SK_OK = "OK";
		} else if (ok == "yes") {
			STR_SK_OK = Strings.get(31);
		} else if (ok == "buy") {
			STR_SK_OK = buyLabel;
		} else if (ok == "buybutton") {
			STR_SK_OK = Strings.get(60);
		}
		if (cancel == "blank")
			STR_SK_CANCEL = "";
		else if (cancel == "no")
			STR_SK_CANCEL = Strings.get(32);
		else if (cancel == "exit")
			STR_SK_CANCEL = Strings.get(1);
		else if (cancel == "pause")
			STR_SK_CANCEL = Strings.get(41);
		else if (cancel == "back")
			STR_SK_CANCEL = Strings.get(34);
		if (STR_SK_OK.length() > 0)
			STR_SK_OK = new StringBuffer()
					.append("* ").append(STR_SK_OK).toString();
		if (STR_SK_CANCEL.length() > 0) {
			if (STR_SK_CANCEL.lastIndexOf(' ') != STR_SK_CANCEL
					.length() - 1) {
				STR_SK_CANCEL = new StringBuffer()
						.append(STR_SK_CANCEL).append(" #")
						.toString();
				return;
			}
			STR_SK_CANCEL = new StringBuffer()
					.append(STR_SK_CANCEL)
					.append("#").toString();
		}
	}

	/**
	 * Flips soundLevel between 0 and 1 and passes it to Music only when the flag is true; the
	 * record store is written later, when leaving the pause menu.
	 */
	public static final void toggleSound(boolean saveToRecord) {
		soundLevel = ((soundLevel == 1) ? 0 : 1);

		if (saveToRecord) {
			Music.setLevel(soundLevel);
		}
	}

	/**
	 * Same steps as toggleSound; it does not write the record store itself.
	 */
	public static final void toggleSoundAndSave(boolean saveToRecord) {
		soundLevel = ((soundLevel == 1) ? 0 : 1);

		if (saveToRecord) {
			Music.setLevel(soundLevel);
		}
	}

	/**
	 * Undoes shiftTile for every hidden column, so a restart shows collected or removed items
	 * again.
	 */
	public static final void restoreTiles() {
		for (int i = 0; i < objectTableLenMax; i++) {
			if (mapObject[i] < -255) {
				mapObject[i] += 4095;
			}
		}
	}

	/**
	 * Loads /img/fg, /img/bg and /img/ug images for the theme from numbered PNGs. Both callers
	 * pass themeIndex, so the loop bound below matches the array size.
	 */
	private static void loadThemeImages(int selectedTheme)
	{
		new StringBuffer()
			.append("loadThemeImg   \u00c5\u00d7\u00b8\u00b6\u00b9\u00f8\u00c8\u00a3 ").append(selectedTheme)
			.append("    \u00bb\u00fd\u00bc\u00ba\u00c7\u00d2 \u00b1\u00d9\u00b0\u00e6\u00b9\u00e8\u00bf\u00ad\u00c5\u00a9\u00b1\u00e2 ")
			.append(CHAR_IMAGE_COUNT[selectedTheme])
			.toString();
		imgForeground = null;
		imgBackground = null;

		imgForeground = new Image[CHAR_IMAGE_COUNT[selectedTheme]];
		imgBackground = new Image[3];

		for (int i = 0; i < CHAR_IMAGE_COUNT[themeIndex]; i++)
		{
			imgForeground[i] = loadImage(new StringBuffer().append("/img/fg/")
				.append(selectedTheme).append("/").append(i).toString());
		}

		for (int i = 0; i < 3; i++)
		{
			imgBackground[i] = loadImage(new StringBuffer().append("/img/bg/")
				.append(selectedTheme).append("/").append(i).toString());
		}

		imgOverlay = new Image[2];

		for (int i = 0; i < 2; i++)
		{
			imgOverlay[i] = loadImage(new StringBuffer().append("/img/ug/")
				.append(selectedTheme).append("/").append(i).toString());
		}

		loadMenuSprites();
	}

	private static void loadMenuSprites() {
		menuSprite = null;
		imgBorder = null;

		try {
			menuSprite = new SpriteBank(
					"/menu/menu_versicolor_LGT");

			menuSprite.cached = true;
			System.gc();
			// The border image is frame 0 recoloured from the theme-0 colour to the current
			// theme's; the sprite bank is dropped afterwards and only imgBorder is kept.
			imgBorder = menuSprite.recolor(0,
					MENU_PLANET_STAR_COLORS_F1[0], MENU_PLANET_STAR_COLORS_F1[themeIndex]);
			menuSprite.recolor(0, MENU_PLANET_STAR_COLORS_F1[0], 14408667);
			menuSprite = null;
			System.gc();
			return;
		} catch (Exception e) {
			System.out.println(e);
			return;
		}
	}

	/**
	 * Number font used for the coin counts.
	 */
	private static void loadTrayImage(int selectedTheme) {

		imgNumberFont = loadImage("/img/ui/trayKB");
	}

	/**
	 * Loads the logo and a recoloured title. canEvent is cleared only when loading succeeds, so
	 * key input starts then.
	 */
	public static final void loadLogo() {
		try {
			imgLogo = loadImage("/menu/startUp/logo");

			menuSprite = new SpriteBank(
					"/menu/title");
			menuSprite.cached = true;
			imgTitle = menuSprite.recolorPalette(0,
					INTRO_TITLE_COLORS[0],
					INTRO_TITLE_COLORS[3]);
			menuSprite = null;
			canEvent = false;
			System.gc();
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static final void releaseLogo() {
		imgTitle = null;
		imgLogo = null;
		System.gc();
	}

	/**
	 * Rebuilds menu labels and images for the current language and theme: main labels are strings
	 * 2 to 6, sub labels 7 to 10, pause labels 37 to 40, toggle labels 11 and 12. imgPlus and
	 * imgDialog load only once.
	 */
	public static final void loadMenuImages() {
		int[] menuColor1 = new int[] { MENU_PLANET_STAR_COLORS_F1[0], MENU_PLANET_STAR_COLORS_F2[0] };
		int[] menuColor2 = new int[] { MENU_PLANET_STAR_COLORS_F1[themeIndex],
				MENU_PLANET_STAR_COLORS_F2[themeIndex]};

		menuSprite = null;
		try {
			menuSprite = new SpriteBank(
					"/menu/menu_LGT");
			menuSprite.cached = true;
			if (imgPlus == null) {
				imgPlus = menuSprite.getImage(0);
			}
			System.gc();

			mainLabels = new String[5];
			if (showPopMoreGame) {
				mainLabels = new String[6];
			}
			subLabels = new String[4];
			toggleLabels = new String[2];
			pauseLabels = new String[4];

			for (int i = 0; i < 5; i++) {
				mainLabels[i] = Strings.get(2 + i);
			}
			// Inserts the buy or more-games entry at index 3: [s2,s3,s4,s5,s6] becomes
			// [s2,s3,s4,buy,s5,s6].
			if (showPopMoreGame) {
				mainLabels[5] = mainLabels[4];
				mainLabels[4] = mainLabels[3];
				mainLabels[3] = F_VERSION_GAME ? buyLabel : Strings.get(58);
			}
			for (int i = 0; i < 4; i++) {
				subLabels[i] = Strings.get(7 + i);
			}
			for (int i = 0; i < 4; i++) {
				pauseLabels[i] = Strings.get(37 + i);
			}
			for (int i = 0; i < 2; i++) {
				toggleLabels[i] = Strings.get(11 + i);
			}
			System.gc();

			imgFocus = menuSprite.recolorPalette(1, menuColor1, menuColor2);

			if (imgDialog == null) {
				imgDialog = menuSprite.getImage(2);
			}
			System.gc();
			menuSprite = null;
			System.gc();
		} catch (Exception e) {
		}

		if (imgBorder == null) {
			loadMenuSprites();
		}
	}

	/**
	 * Game loop: waits for a Graphics, then each tick handles a key, applies a pending state,
	 * updates that state, repaints synchronously and sleeps for the rest of the frame. After
	 * stopThread it may open platformRequestURL and then destroys the MIDlet.
	 */
	public final void run() {
		while (g == null) {
			sleepFor(80L);
		}

		System.gc();
		while (!stopThread) {
			long initTime = System.currentTimeMillis();

			// Holds the canvas lock so hideNotify, showNotify and resume cannot interleave with an
			// update step.
			synchronized (this) {
				if (!paused) {
					// The key is handled before the pending state is applied, so a setState from
					// handleKey takes effect in this same tick.
					if (pressedKey != -9999) {
						int key = pressedKey;
						pressedKey = -9999;
						handleKey(key);
					}

					// State changes requested with setState take effect only here, at the start
					// of the next tick. previousState is recorded, and stateTick is reset so that
					// stateTick==0 blocks act as one-time entry code. A pending key is dropped so
					// it is not handled by the new state.
					if (nextState != -1) {
						previousState = gameState;
						gameState = nextState;
						nextState = -1;
						stateTick = 0;
						pressedKey = -9999;
					}

					switch (gameState) {
						case -30:
							if (stateTick == 0) {
								stateEnterTime = System.currentTimeMillis();
							}
							// The logo stays for 2 seconds, then goes to the language menu or the
							// sound question depending on langInit.
							if ((System.currentTimeMillis() - stateEnterTime) > 2000L) {
								if (!langInit) {
									setState(-20);
									break;
								}
								dialogUI.show(this,
										Strings.get(33), "", (byte) 1, (byte) 0);
								setState(-10);
							}
							break;

						case 1:
							if (stateTick == 0) {
								endIntro();
								if (ObjGate.enteredGate != 10 && ObjGate.enteredGate != 11) {
									showSoftLabels("blank", "pause");
								}
							}
							Ball.update();

							for (int i = 0; i < objectQueueCurSize; i++) {
								objectQueue[i].update();
							}

							for (int i = 0; i < floatItemCount; i++) {
								floatItems[i].update();
							}
							break;

						case 2:
							if (stateTick == 0) {
								endIntro();
								if (MenuScreen.menuId == 0) {
									showSoftLabels("ok", "exit");
									break;
								}
								if (MenuScreen.menuId == 1) {
									showSoftLabels("ok", "back");
									break;
								}
								showSoftLabels("ok", "exit");
							}
							break;

						case 4:
							for (int i = 0; i < objectQueueCurSize; i++) {
								objectQueue[i].update();
							}
							break;

						// Used after a gate sends the ball on to the next stage: objects are
						// cleared and the stage reloads through state 99.
						case 5:
							if (stateTick == 0) {
								clearObjects();

								startGame();
							}
							break;

						// Sets the ball on floor 1 with fresh physics and active, enables keys,
						// then switches to play.
						case 8:
							Ball.floor = 1;
							Ball.resetPhysics();
							Ball.setAction(0);
							Ball.active = true;

							canEvent = false;
							setState(1);
							break;

						case 20:
							if (stateTick == 0 && imgLogo == null) {
								imgLogo = loadImage("/menu/startUp/logo");
							}
							break;

						case 99:
							// stage loading is spread over several frames, one step per frame
							switch (loadingOptions) {
								// Each step runs on its own frame, so loading a stage takes nine
								// ticks and the loading screen keeps repainting in between. Step 7
								// clears loadingActive, and step 8 resets loadingOptions for the
								// next load.
								case 0:
									releaseObjectResources();
									stopBall();
									loadingActive = true;
									loadingOptions++;
									break;
								case 1:
									if (loadingActive) {
										initObjects(MenuScreen.stageIndex);
									}
									loadingOptions++;
									break;
								case 2:
									if (loadingActive) {
										loadStageData(MenuScreen.stageIndex);
									}
									loadingOptions++;
									break;
								case 3:
									if (loadingActive) {
										loadTiles(MenuScreen.stageIndex);
									}
									loadingOptions++;
									break;
								case 4:
									if (loadingActive) {
										loadLayerOne(MenuScreen.stageIndex);
									}
									loadingOptions++;
									break;
								case 5:
									if (loadingActive) {
										loadLayerTwo(MenuScreen.stageIndex);
									}
									loadingOptions++;
									break;
								case 6:
									if (loadingActive) {
										loadLayerThree(MenuScreen.stageIndex);
									}
									loadingOptions++;
									break;
								case 7:
									if (loadingActive) {
										setupBallStart(MenuScreen.stageIndex);
										loadingActive = false;
									}
									loadingOptions++;
									break;
								case 8:
									setState(1);
									loadingOptions = 0;
									break;
								default:
									break;
							}
							break;

						default:
							break;
					}

					stateTick++;
					if (++counter > 11) {
						counter = 0;
					}

					tickCounter = counter % 2;
				}
			}

			// Frame budget minus the time already spent: with frameDelay 5 and 30 ms of work, 120
			// - 30 = 90 ms of sleep.
			long execTime = 120 + (5 - frameDelay) * 13 - (System
					.currentTimeMillis() - initTime);

			repaint();
			serviceRepaints();

			if (execTime > 0L)
			{
				sleepFor(execTime);
				continue;
			}
			// An overrun frame only yields, so the next tick starts at once.
			Thread.yield();
		}

		// Runs after the loop stops, through requestExit or the exit screen's timeout.
		if (platformRequestURL != null)
		{
			try {
				Rolling.midlet.platformRequest(platformRequestURL);
			} catch (Exception e) {
			}
		}
		Rolling.midlet.notifyDestroyed();
	}

	/**
	 * Removes the object from objectQueue, then shifts the later pool entries down one slot to
	 * keep them packed; a caller looping over the pool must step its index back.
	 */
	private void removeObjectAt(int objectTypeEnum, int arrayIndex)
	{
		new StringBuffer()
			.append("removeObjectArray \u00bb\u00e8\u00c1\u00a6\u00c0\u00fc \u00bf\u00c0\u00ba\u00ea\u00c1\u00a7\u00c6\u00ae\u00c1\u00be\u00b7\u00f9 bjIdx = ")
			.append(objectTypeEnum)
			.append(" \u00bf\u00c0\u00ba\u00ea\u00c1\u00a7\u00c6\u00ae\u00b9\u00e8\u00bf\u00ad\u00bb\u00e7\u00c0\u00cc\u00c1\u00ee objSize = ")
			.append(objSize[objectTypeEnum])
			.toString();

		new StringBuffer()
			.append("\u00b1\u00d7\u00b8\u00ae\u00b1\u00e2 \u00bf\u00b5\u00bf\u00aa\u00c0\u00bb \u00b9\u00fe\u00be\u00ee\u00b3\u00aa \u00b0\u00b4\u00c3\u00bc \u00c7\u00d8\u00c1\u00a6 posX = ")
			.append(objects[objectTypeEnum][arrayIndex].posX).append(" Ball.mapPosX = ")
			.append(Ball.mapPosX).toString();
		new StringBuffer().append("\u00c7\u00d8\u00c1\u00a6 \u00c0\u00fc objSize[").append(objectTypeEnum).append("] = ")
			.append(objSize[objectTypeEnum]).toString();

		removeObjectRef(objects[objectTypeEnum][arrayIndex]);
		for (int i = arrayIndex; i < objSize[objectTypeEnum] - 1; i++)
		{
			objects[objectTypeEnum][i] = objects[objectTypeEnum][i + 1];
		}
		objects[objectTypeEnum][objSize[objectTypeEnum] - 1] = null;

		objSize[objectTypeEnum]--;

		new StringBuffer().append("\u00c7\u00d8\u00c1\u00a6 \u00bf\u00cf\u00b7\u00e1 objSize[").append(objectTypeEnum)
			.append("] = ").append(objSize[objectTypeEnum]).toString();

		for (int i = 0; i < objects[objectTypeEnum].length; i++)
		{
			if (objects[objectTypeEnum][i] != null)
			{
				new StringBuffer()
					.append("\u00c7\u00d4\u00bc\u00f6\u00b3\u00bb\u00ba\u00ce \u00c7\u00d8\u00c1\u00a6\u00c8\u00c4 \u00bf\u00c0\u00ba\u00ea\u00c1\u00a7\u00c6\u00ae\u00b9\u00e8\u00bf\u00ad object[")
					.append(objectTypeEnum).append("][").append(i).append("].posX = ")
					.append(objects[objectTypeEnum][i].posX).append(" objSize[").append(objectTypeEnum)
					.append("] = ").append(objSize[objectTypeEnum]).toString();
			}
		}
	}

	/**
	 * Drops objects more than 72 pixels beyond either screen side, or 45 above or below the
	 * screen; gates (type 28) are checked only sideways. With mapPosX 500 and width 176 an object
	 * stays for posX 428 to 748.
	 */
	private void removeOffscreenObjects(int objectTypeEnum)
	{
		new StringBuffer()
			.append("removeObjectArray \u00bf\u00c0\u00ba\u00ea\u00c1\u00a7\u00c6\u00ae\u00c1\u00be\u00b7\u00f9 bjIdx = ")
			.append(objectTypeEnum)
			.append(" \u00bf\u00c0\u00ba\u00ea\u00c1\u00a7\u00c6\u00ae\u00b9\u00e8\u00bf\u00ad\u00bb\u00e7\u00c0\u00cc\u00c1\u00ee objSize = ")
			.append(objSize[objectTypeEnum]).toString();

		for (int i = 0; i < objSize[objectTypeEnum]; i++)
		{
			if (objectTypeEnum == 28)
			{
				if ((objects[objectTypeEnum][i].posX < (Ball.mapPosX - 72)) ||
					(objects[objectTypeEnum][i].posX > (Ball.mapPosX + GAME_WIDTH + 72)))
				{
					removeObjectAt(objectTypeEnum, i--);
				}
			}
			else if ((objects[objectTypeEnum][i].posX < (Ball.mapPosX - 72)) ||
					(objects[objectTypeEnum][i].posX > (Ball.mapPosX + GAME_WIDTH + 72)) ||
					(objects[objectTypeEnum][i].posY < (Ball.mapPosY - 45)) ||
					(objects[objectTypeEnum][i].posY >= Ball.mapPosY + GAME_HEIGHT + 45))
			{
				removeObjectAt(objectTypeEnum, i--);
				// Removing a type-17 object also releases the ball's grabber link.
				if (objectTypeEnum == 17)
				{
					Ball.grabberIndex = -1;
					Ball.grabberX = 65535;
				}
			}
		}
	}

	/**
	 * True when no live object of the type sits at that column, so one column spawns at most one
	 * object of a type; it is always false during stage clear, so nothing spawns in state 4.
	 */
	private boolean isNoObjectAt(int objectTypeEnum, int offsetX)
	{
		new StringBuffer().append("isNoneExistObject() objIdx : ").append(objectTypeEnum)
			.toString();
		if (gameState == 4)
		{
			return false;
		}
		for (int i = 0; i < objSize[objectTypeEnum]; i++)
		{
			if (objects[objectTypeEnum][i].posX == Ball.mapPosX + offsetX)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Loading overlay: the character image moves one third of the width per frame and stops at the
	 * last image.
	 */
	public static final void drawLoadingScreen() {
		Draw.fillRect(0, 0, GAME_WIDTH, MenuScreen.menuTop,
			BG_COLORS[themeIndex]);
		Draw.fillRect(0, MenuScreen.menuTop - GAME_HEIGHT / 8,
			GAME_WIDTH, MenuScreen.barHeight + GAME_HEIGHT / 8,
			MENU_BAR_COLORS[themeIndex]);
		Draw.fillRect(0, MenuScreen.menuTop - GAME_HEIGHT / 8,
			GAME_WIDTH, 3, CLOUD_PLANET_COLORS[themeIndex]);
		Draw.drawTextAnchored(Strings.get(43), SCREEN_WIDTH / 2 +
			4, SCREEN_HEIGHT / 3, (byte) 0,
			Graphics.TOP | Graphics.HCENTER);
		Draw.drawImage(imgLoadingChar[charFlash],
			GAME_WIDTH / 3 * charFlash + 10,
			MenuScreen.menuTop - (GAME_HEIGHT / 8),
			Graphics.BOTTOM | Graphics.HCENTER);
		charFlash = charFlash == imgLoadingChar.length - 1 ? imgLoadingChar.length -
			1 : ++charFlash;
	}

	/**
	 * Raises canEvent so keys are dropped until endIntro, and shows the loading overlay; the
	 * images load only once.
	 */
	public static final void loadIntroImages() {

		canEvent = true;

		if (imgLoading == null) {

			imgLoading = loadImage("/img/ui/loading");
		}

		if (imgLoadingChar == null)
		{
			imgLoadingChar = new Image[3];
			try
			{
				SpriteBank spriteResource;
				(spriteResource = new SpriteBank("/img/char/0/0")).cached = true;
				imgLoadingChar[0] = loadImage("/img/char/0/00");
				imgLoadingChar[1] = spriteResource.getImage(1);
				imgLoadingChar[2] = spriteResource.getImage(2);

				System.gc();
			}
			catch (Exception ex)
			{
				System.out.println(ex);
			}
		}
		charFlash = 0;

		showLoading = true;
	}

	public static final void endIntro()
	{
		canEvent = false;

		showLoading = false;
	}

	/**
	 * Draws the background, drops objects and pickups that have left the area around the screen,
	 * and creates objects and pickups for the columns that have come into reach.
	 */
	private void updateScene()
	{
		final int ballX = Ball.mapPosX;
		// Parallax at a quarter of the map position, wrapped into 200: mapPosX 1000 gives 250,
		// which wraps to 50.
		bgOffsetX = Ball.mapPosX >>> 2;
		bgOffsetY = Ball.mapPosY >>> 2;

		if (bgOffsetX > 200) {
			bgOffsetX %= 200;
		}
		if (bgOffsetY > 200) {
			bgOffsetY %= 200;
		}

		drawBackground();

		for (int i = 0; i < 34; i++)
		{
			if (objSize[i] > 0)
			{
				removeOffscreenObjects(i);
			}
		}

		for (int i = 0; i < floatItemCount; i++)
		{
			if (floatItems[i].x < Ball.mapPosX - 24 ||
				floatItems[i].x > Ball.mapPosX + GAME_WIDTH + 24 ||
				floatItems[i].y < Ball.mapPosY - 26 ||
				floatItems[i].y >= Ball.mapPosY + GAME_HEIGHT + 26)
			{
				// Leaving pickups of type below 5 or equal to 6 clear Ball.itemNearby, and the
				// later entries move down one slot to keep the array packed.
				if (floatItems[i].type < 5 || floatItems[i].type == 6)
				{
					Ball.itemNearby = false;
				}

				for (int j = i; j < floatItemCount - 1; j++)
				{
					floatItems[j] = floatItems[j + 1];
				}
				floatItems[floatItemCount - 1] = null;
				floatItemCount--;
			}
		}

		// Scans from 72 pixels left of the screen to 72 right of it. Code 128 always qualifies;
		// other non-negative codes need y within 45 pixels of the view, and during gates 10 and 11
		// only 128 counts.
		for (int i = -72; i < GAME_WIDTH + 72; i++) {
			if (ballX + i > -1 && ballX + i < objectTableLenMax
					&& (mapObject[ballX + i] == 128
							|| mapObject[ballX + i] > -1 && mapObjectY[ballX + i] > Ball.mapPosY - 45
									&& mapObjectY[ballX + i] < Ball.mapPosY + GAME_HEIGHT + 45)
					&& (ObjGate.enteredGate != 10 && ObjGate.enteredGate != 11 || mapObject[ballX + i] == 128)) {

				// Foreground images are drawn only at frame delays below 4.
				if (mapObject[ballX + i] < 100) {
					if (frameDelay < 4) {
						Draw.drawImage(imgForeground[mapObject[ballX + i]], i,
								mapObjectY[ballX + i] - Ball.mapPosY, 0);
					}
				} else if (mapObject[ballX + i] < 200)
				{
					switch (mapObject[ballX + i] - 100)
					{
						case 0:
							if (isNoObjectAt(0, i))
							{
								// The object goes into its type's pool at index objSize and into
								// objectQueue; the pool must have been allocated by
								// spawnMapObjects.
								addObject(objects[0][objSize[0]++] =
									new Crawler(ballX + i, mapObjectY[ballX + i], 0));

								new StringBuffer()
									.append("\u00c7\u00d8\u00b4\u00e7\u00c0\u00a7\u00c4\u00a1\u00bf\u00a1 \u00bb\u00fd\u00bc\u00ba\u00b5\u00c8 \u00b7\u00d1\u00b8\u00b51\u00c0\u00cc \u00be\u00f8\u00be\u00ee\u00bc\u00ad \u00b0\u00b4\u00c3\u00bc \u00bb\u00fd\u00bc\u00ba x = ")
									.append(ballX + i).append(" y = ")
									.append(mapObjectY[ballX + i])
									.append("   \u00bf\u00c0\u00ba\u00ea\u00c1\u00a7\u00c6\u00ae\u00b9\u00e8\u00bf\u00ad\u00c0\u00ce\u00b5\u00a6\u00bd\u00ba = ")
									.append(objSize[0] - 1)
									.toString();
							}
							break;

						case 1:
							if (isNoObjectAt(1, i))
							{
								addObject(objects[1][objSize[1]++] =
									new Crawler(ballX + i, mapObjectY[ballX + i], 1));
							}
							break;

						case 3:
							if (isNoObjectAt(3, i))
							{
								addObject(objects[3][objSize[3]++] =
									new Spiker(ballX + i, mapObjectY[ballX + i]));
							}
							break;

						case 4:
							if (isNoObjectAt(4, i))
							{
								addObject(objects[4][objSize[4]++] =
									new Flyer(ballX + i, mapObjectY[ballX + i]));
							}
							break;

						case 5:
							if (isNoObjectAt(5, i))
							{
								addObject(objects[5][objSize[5]++] =
									new Roller(ballX + i, mapObjectY[ballX + i]));
							}
							break;

						case 6:
							if (isNoObjectAt(6, i))
							{
								addObject(objects[6][objSize[6]++] =
									new Bouncer(ballX + i, mapObjectY[ballX + i]));
							}
							break;

						case 7:
							if (isNoObjectAt(7, i))
							{
								addObject(objects[7][objSize[7]++] =
									new Shooter(ballX + i, mapObjectY[ballX + i]));
							}
							break;

						case 8:
							if (isNoObjectAt(8, i))
							{
								addObject(objects[8][objSize[8]++] =
									new Chaser(ballX + i, mapObjectY[ballX + i]));
							}
							break;

						case 10:
							if (isNoObjectAt(10, i))
							{
								addObject(objects[10][objSize[10]++] =
									new Ghost(ballX + i, mapObjectY[ballX + i]));
							}
							break;

						case 11:
							if (isNoObjectAt(11, i))
							{
								addObject(objects[11][objSize[11]++] =
									new Wasp(ballX + i, mapObjectY[ballX + i]));
							}
							break;

						case 14:
							if (isNoObjectAt(14, i))
							{
								addObject(objects[14][objSize[14]++] =
									new Slime(ballX + i, mapObjectY[ballX + i]));
							}
							break;

						case 17:
							if (isNoObjectAt(17, i))
							{
								addObject(objects[17][objSize[17]++] =
									new Crab(ballX + i, mapObjectY[ballX + i]));
							}
							break;

						case 20:
							if (isNoObjectAt(20, i))
							{
								addObject(objects[20][objSize[20]++] =
									new Turret(ballX + i, mapObjectY[ballX + i]));
							}
							break;

						case 28:
							if (isNoObjectAt(28, i))
							{
								addObject(objects[28][objSize[28]++] =
									new ObjGate(ballX + i, mapObjectY[ballX + i],
										mapGroundIndex[ballX + i]));
							}
							break;

						case 29:
							if (isNoObjectAt(29, i))
							{
								addObject(objects[29][objSize[29]++] =
									new Spring(ballX + i, mapObjectY[ballX + i], 29));
							}
							break;

						default:
							break;
					}
				}
				else if (mapObject[ballX + i] < 300 && i > -24 && i < GAME_WIDTH + 24)
				{
					int idx = mapObject[ballX + i] - 200;
					int free = 1;
					for (int k = 0; k < floatItemCount; k++)
					{
						if (floatItems[k].x == Ball.mapPosX + i)
						{
							free = 0;
							break;
						}
					}
					if (free != 0)
					{
						floatItems[floatItemCount++] = new FloatItem(ballX + i, mapObjectY[ballX + i], idx);
					}
				}
			}
		}
	}

	/**
	 * Draws both floors as line segments, sampling every 5th column and linking each to the
	 * farthest floored column within the next 5. If columns i and i+5 both have floor, one line
	 * spans them.
	 */
	private void drawGround(Graphics graphics)
	{
		final int ballX = Ball.mapPosX;
		int lasty = 0;
		int lastz = 0;

		for (int i = 0; i < GAME_WIDTH - 5; i += 5)
		{
			if ((Ball.mapPosX + i) < objectTableLenMax)
			{
				if (map[1][ballX + i] != Ball.NO_FLOOR)
				{
					int nextY = GAME_HEIGHT - map[1][ballX + i] - Ball.mapPosY;
					for (int a = 5; a >= 0; a--)
					{
						if (map[1][ballX + i + a] != Ball.NO_FLOOR)
						{
							lasty = GAME_HEIGHT - map[1][ballX + i + a] - Ball.mapPosY;
							lastz = a;
							break;
						}
					}
					graphics.setColor(
						CLOUD_PLANET_COLORS[themeIndex]);
					graphics.drawLine(i, nextY, i + lastz, lasty);
				}

				if (map[0][ballX + i] != Ball.NO_FLOOR)
				{
					int nextY = GAME_HEIGHT - map[0][ballX + i] - Ball.mapPosY;
					for (int a = 5; a >= 0; a--)
					{
						if (map[0][ballX + i + a] != Ball.NO_FLOOR)
						{
							lasty = GAME_HEIGHT - map[0][ballX + i + a] - Ball.mapPosY;
							lastz = a;
							break;
						}
					}
					graphics.setColor(
						CLOUD_PLANET_COLORS[themeIndex]);
					graphics.drawLine(i, nextY, i + lastz, lasty);
				}
			}
		}
	}

	/**
	 * Only pPlanetsColor affects the drawing, with pure white replaced by another colour. Screens
	 * under 160 pixels high get a full-width panel; larger ones leave a 1/16-width margin on each
	 * side.
	 */
	public static final void drawFrame(Image pSprite, int pX0, int pY0,
		int pH, int pRegulator, int pSkyColor, int pCloudsColor,
		boolean pThin, int pPlanetsColor) {
		if (pPlanetsColor == 16777215) {
			pPlanetsColor = 16250871;
		}
		if (GAME_HEIGHT < 160) {
			Draw.fillRect(0, GAME_HEIGHT / 8, GAME_WIDTH,
				GAME_HEIGHT - (GAME_HEIGHT / 4),
				pPlanetsColor);
			Draw.drawBorder(0, GAME_HEIGHT / 8, GAME_WIDTH,
				GAME_HEIGHT -
					(GAME_HEIGHT / 4),
				2, CLOUD_PLANET_COLORS[themeIndex]);
			return;
		}
		Draw.fillRect(GAME_WIDTH / 16, GAME_HEIGHT / 8,
			GAME_WIDTH - (GAME_WIDTH / 8),
			GAME_HEIGHT - (GAME_HEIGHT / 4),
			pPlanetsColor);
		Draw.drawBorder(GAME_WIDTH / 16, GAME_HEIGHT / 8,
			GAME_WIDTH - (GAME_WIDTH / 8),
			GAME_HEIGHT - (GAME_HEIGHT / 4),
			2, CLOUD_PLANET_COLORS[themeIndex]);
	}

	/**
	 * Only the last argument, BG_COLORS for the theme, reaches drawFrame's colour.
	 */
	public static final void drawDefaultFrame(int pCharacterID,
		int pH, int pSkyColor, int pCloudsColor, int pPlanetsColor,
		int pSilhouetteColor, boolean paintDebugInfo) {
		drawFrame(imgDialog, pCharacterID, pH, pSkyColor,
			pCloudsColor, pPlanetsColor, pSilhouetteColor,
			paintDebugInfo,
			BG_COLORS[themeIndex]);
	}

	/**
	 * While paused, a black screen with strings 41 and 45; otherwise the state is drawn, then the
	 * loading overlay on top.
	 */
	public final void paint(Graphics graphics)
	{
		if (this.paused)
		{
			g = graphics;
			Draw.setGraphics(graphics);
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			graphics.setColor(0);
			graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

			Draw.drawTextAnchored(Strings.get(41), SCREEN_WIDTH / 2, SCREEN_HEIGHT / 3, (byte) 1,
					Graphics.TOP | Graphics.HCENTER);

			Draw.drawTextAnchored(Strings.get(45), SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, (byte) 1,
					Graphics.TOP | Graphics.HCENTER);
			return;
		}

		g = graphics;
		Draw.setGraphics(g);

		renderState(g);

		Draw.setGraphics(graphics);

		if (showLoading)
		{
			drawLoadingScreen();
		}
	}

	/**
	 * Draws the current state and then the soft key strip. Play and stage clear draw in this
	 * order: scene and background, object back layers, ball, pickups, objects, floor lines,
	 * overlays, ball front, top bar, clear panel, object front layers, gate transitions.
	 */
	public final void renderState(Graphics graphics) {

		Draw.setGraphics(graphics);
		switch (gameState) {
			case -30:
				Draw.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0);
				Draw.drawImage(imgLogo, SCREEN_WIDTH_C,
					SCREEN_HEIGHT + 3 - imgLogo.getHeight() >> 1,
					Graphics.TOP | Graphics.HCENTER);
				break;

			case -20:
				drawLanguageMenu();
				break;

			case -10:
				Draw.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0);
				dialogUI.draw();
				break;

			case 0: {
				new StringBuffer().append("State logo").append(themeIndex).toString();

				String continueMsg = Strings.get(45);

				Draw.getFontHeight((byte) 0);
				Draw.fillRect(0, 0, GAME_WIDTH, SCREEN_HEIGHT,
						BG_COLORS[themeIndex]);

				if (MenuScreen.backSprites == null) {
					MenuScreen.backSprites = new ImageSet();
					MenuScreen.backSprites.load(new StringBuffer().append("/menu/bg_").append(themeIndex).toString());

					MenuScreen.frontSprites = new ImageSet();
					MenuScreen.frontSprites.load(new StringBuffer().append("/menu/fg_").append(themeIndex).toString());
				}

				drawImageRow(imgBackground, MenuScreen.backSprites.frames[0][0]);
				drawImageRow(imgForeground, MenuScreen.frontSprites.frames[0][0]);

				Draw.drawImage(imgTitle, SCREEN_WIDTH_C, SCREEN_HEIGHT / 2 - 45,
						Graphics.TOP | Graphics.HCENTER);

				Draw.drawTextAnchored(continueMsg, SCREEN_WIDTH_C,
						SCREEN_HEIGHT / 2 + 16, (byte) 0,
						Graphics.TOP | Graphics.HCENTER);
				break;
			}

			case 1:
			case 4:
				updateScene();

				for (int i = 0; i < objectQueueCurSize; i++) {
					objectQueue[i].drawBack();
				}

				Ball.draw();

				for (int i = 0; i < floatItemCount; i++) {
					floatItems[i].draw();
				}

				for (int i = 0; i < objectQueueCurSize; i++) {
					objectQueue[i].draw();
				}

				drawGround(graphics);

				for (int i = -30; i < GAME_WIDTH + 30; i++) {
					if ((Ball.mapPosX + i) > -1 &&
							(Ball.mapPosX + i) < objectTableLenMax &&
							mapObject[Ball.mapPosX + i] >= 300) {
						Draw.drawImage(imgOverlay[mapObject[Ball.mapPosX + i] - 300],
								i, mapObjectY[Ball.mapPosX + i] - Ball.mapPosY, 0);
					}
				}

				Ball.drawFront();
				drawTopBar();
				if (gameState == 4) {
					drawStageClearPanel();
				}

				for (int i = 0; i < objectQueueCurSize; i++) {
					objectQueue[i].drawFront();
				}

				// Gate transition by enteredGate: 5 or 6 grows a black wipe, then loads the next
				// stage and adds 5; 10 or 11 shows the loading screen; 15 or 16 shrinks the wipe
				// and adds 5. Any other non-negative value skips the result panel.
				if (ObjGate.enteredGate > -1) {
					if (ObjGate.enteredGate != 5 && ObjGate.enteredGate != 6) {
						if (ObjGate.enteredGate != 10 && ObjGate.enteredGate != 11) {
							if (ObjGate.enteredGate != 15 && ObjGate.enteredGate != 16) {
								break;
							}
							if (wipeFrame > 0) {
								Draw.fillRect(0, 0, wipeFrame * 30, GAME_HEIGHT, 0);
								wipeFrame--;
								break;
							}
							ObjGate.enteredGate += 5;
							showSoftLabels("blank", "pause");
							break;
						}
						Draw.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT, 0);
						Draw.fillRect(0, MenuScreen.menuTop - GAME_HEIGHT / 8,
								GAME_WIDTH, MenuScreen.barHeight + GAME_HEIGHT / 8,
								MENU_BAR_COLORS[themeIndex]);
						Draw.fillRect(0, MenuScreen.menuTop - GAME_HEIGHT / 8,
								GAME_WIDTH, 3, CLOUD_PLANET_COLORS[themeIndex]);
						Draw.drawImage(imgLoadingChar[charFlash], GAME_WIDTH / 3 * charFlash + 10,
								MenuScreen.menuTop - GAME_HEIGHT / 8,
								Graphics.BOTTOM | Graphics.HCENTER);
						charFlash = charFlash == imgLoadingChar.length - 1 ? 0 : ++charFlash;
						Draw.drawTextAnchored(Strings.get(43), SCREEN_WIDTH / 2 + 4, SCREEN_HEIGHT / 3, (byte) 1,
								Graphics.TOP | Graphics.HCENTER);
						break;
					}

					// In the trial build, reaching a gate in stage 1 shows the buy prompt instead
					// of moving on.
					if (!F_VERSION_GAME && MenuScreen.stageIndex == 1) {
						int promptX = GAME_WIDTH / 64;
						int promptY = GAME_HEIGHT / 8;
						if (GAME_HEIGHT < 128) {
							promptY = 2;
						}

						int wText = GAME_WIDTH - ((promptX + 2) * 2);
						int hText = Draw.getFontHeight((byte) 0) - 2;

						String prompt = Strings.get(48);

						Draw.fillRect(promptX, promptY,
								GAME_WIDTH - (promptX * 2),
								GAME_HEIGHT - (promptY * 2),
								BG_COLORS[themeIndex]);
						Draw.drawBorder(promptX, promptY,
								GAME_WIDTH - (promptX * 2),
								GAME_HEIGHT - (promptY * 2),
								2, CLOUD_PLANET_COLORS[themeIndex]);

						Vector list;
						if (GAME_WIDTH >= 176) {
							list = Draw.wrapText(prompt, wText - 10, (byte) 0);
						} else {
							list = Draw.wrapText(prompt, wText, (byte) 0);
						}

						for (int i = 0; i < Draw.getLineCount(list); i++) {
							Draw.drawWrappedLine(list, i, GAME_WIDTH / 2,
									promptY + 4 + (hText * i), (byte) 0,
									Graphics.TOP | Graphics.HCENTER);
						}
						canEvent = false;

						showTrialEndMsg = true;

						if (trialEndLabelsPending) {
							trialEndLabelsPending = false;
							showSoftLabels("buybutton", "exit");
						}
						break;
					}

					// The wipe grows 30 pixels a frame while wipeFrame*20 is below the width: at
					// width 176 it runs nine frames, stopping once wipeFrame reaches 9.
					if ((wipeFrame * 20) < GAME_WIDTH) {
						Draw.fillRect(0, 0, wipeFrame * 30, GAME_HEIGHT, 0);
						wipeFrame++;
						charFlash = 0;
						break;
					}

					Draw.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT, 0);
					Draw.fillRect(0, MenuScreen.menuTop - (GAME_HEIGHT / 8),
							GAME_WIDTH, MenuScreen.barHeight + (GAME_HEIGHT / 8),
							MENU_BAR_COLORS[themeIndex]);
					Draw.fillRect(0, MenuScreen.menuTop - (GAME_HEIGHT / 8),
							GAME_WIDTH, 3, CLOUD_PLANET_COLORS[themeIndex]);
					Draw.drawImage(imgLoadingChar[charFlash],
							GAME_WIDTH / 3 * charFlash + 10,
							MenuScreen.menuTop - (GAME_HEIGHT / 8),
							Graphics.BOTTOM | Graphics.HCENTER);
					charFlash = charFlash == imgLoadingChar.length - 1 ? 0 : ++charFlash;
					Draw.drawTextAnchored(Strings.get(43), SCREEN_WIDTH / 2 + 4,
							SCREEN_HEIGHT / 3, (byte) 1,
							Graphics.TOP | Graphics.HCENTER);

					// Moves enteredGate to 10 or 11 and advances the stage; state 5 then clears
					// the objects and reloads.
					ObjGate.enteredGate += 5;

					MenuScreen.stageIndex++;

					stageStep++;

					setState(5);
					break;
				}

				// The result panel appears once the death sequence reaches 10 with no lock.
				if (Ball.gameOverCount == 10 && lockState == -1) {
					drawResultPanel();
				}
				break;

			case 2:
				MenuScreen.getInstance().draw();
				break;

			// After resume, flashTop stays set for 5 drawn frames.
			case 3:
				if (flashTop) {
					gameState = 3;
					if (++flashCount >= 5) {
						flashTop = false;
						flashCount = 0;
					}
				}
				drawPauseMenu();
				break;

			case 7:
				if (flashTop) {
					gameState = 7;
					if (++flashCount >= 5) {
						flashTop = false;
						flashCount = 0;
					}
				}
				drawDialog();
				break;

			case 20:
				if (showExitBuyMsg && !F_VERSION_GAME) {
					int promptX = GAME_WIDTH / 64;
					int promptY = GAME_HEIGHT / 8;
					if (GAME_HEIGHT < 128) {
						promptY = 2;
					}

					int wText = GAME_WIDTH - ((promptX + 2) * 2);
					int hText = Draw.getFontHeight((byte) 0) - 2;

					String prompt = Strings.get(48);

					Draw.fillRect(promptX, promptY,
							GAME_WIDTH - (promptX * 2),
							GAME_HEIGHT - (promptY * 2),
							BG_COLORS[themeIndex]);
					Draw.drawBorder(promptX, promptY,
							GAME_WIDTH - (promptX * 2),
							GAME_HEIGHT - (promptY * 2), 2,
							CLOUD_PLANET_COLORS[themeIndex]);

					Vector list;
					if (GAME_WIDTH >= 176) {
						list = Draw.wrapText(prompt, wText - 10, (byte) 0);
					} else {
						list = Draw.wrapText(prompt, wText, (byte) 0);
					}

					for (int i = 0; i < Draw.getLineCount(list); i++) {
						Draw.drawWrappedLine(list, i, GAME_WIDTH / 2,
								promptY + 4 + (hText * i),
								(byte) 0,
								Graphics.TOP | Graphics.HCENTER);
					}
					break;
				}

				drawExitScreen();
				break;

			default:
				break;
		}

		drawInfoBar();
	}

	/**
	 * Draws listImg[0] fs.count times at the same point above the bottom of the screen.
	 */
	private void drawImageRow(Image[] listImg, FrameSet fs)
	{
		for (int i = 0; i < fs.count; i++)
		{
			Draw.drawImage(listImg[0], GAME_WIDTH_C, SCREEN_HEIGHT - 60, 0);
		}
	}

	/**
	 * Shows strings 46 and 47 around the logo; narrow screens wrap the first message. After 3
	 * seconds stopThread ends the loop, which then exits.
	 */
	private static void drawExitScreen() {
		String txMessage = Strings.get(46);
		String msgRestart = Strings.get(47);

		int h = SCREEN_HEIGHT - imgLogo.getHeight() >> 1;

		Draw.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT, 0);

		if (GAME_WIDTH < 127) {
			int lineH = Draw.getFontHeight((byte) 1);
			Vector promptList = Draw.wrapText(txMessage,
					GAME_WIDTH - 10, (byte) 0);
			for (int i = 0; i < Draw.getLineCount(promptList); i++) {
				Draw.drawWrappedLine(promptList, i, GAME_WIDTH / 2, h - 25
						+ (lineH * i),
						(byte) 1, Graphics.TOP | Graphics.HCENTER);
			}
		} else {
			Draw.drawTextAnchored(txMessage, SCREEN_WIDTH / 2, h - 25,
					(byte) 1, Graphics.TOP | Graphics.HCENTER);
		}

		Draw.drawImage(imgLogo, SCREEN_WIDTH_C, h,
				Graphics.TOP | Graphics.HCENTER);
		Draw.drawTextAnchored(msgRestart, SCREEN_WIDTH / 2,
				instance.getGameAreaBottom(), (byte) 1, Graphics.BOTTOM | Graphics.HCENTER);
		if (stateTick == 0) {
			stateEnterTime = System.currentTimeMillis();
		}

		if ((System.currentTimeMillis() - stateEnterTime) > 3000L) {
			System.gc();
			gameThread = null;
			stopThread = true;
		}
	}

	/**
	 * Sizes the message box from its line count: width 176 gives msgW 166 and spacing 12. With 3
	 * lines, font height 14 and option 0, msgH is 42 + 48 + 14 = 104 and msgY is (208 - 104) / 2 =
	 * 52.
	 */
	private static void layoutMessage() {
		msgLineSpace = 6;
		msgW = SCREEN_WIDTH - 10;
		msgLineSpace = msgW / 13;
		msgLineCount = Draw.getLineCount(msgList);
		final int h = Draw.getFontHeight((byte) 0);
		msgH = (msgLineCount * h)
				+ (msgLineSpace * 4)
				+ ((msgOption == 0) ? h : (h / 3))
				+ ((msgType == 4) ? (imgError.getHeight() + msgLineSpace) : 0);
		msgX = (SCREEN_WIDTH - msgW) >> 1;
		msgY = (SCREEN_HEIGHT - msgH) >> 1;
		msgScrollOffset = 0;
	}

	/**
	 * Builds the message from string msgIndex, replacing msgToken with msgExtraStr or appending it
	 * when the token is empty. Wrap width is 4/5 of the screen, 141 pixels at width 176, before
	 * entering state 7.
	 */
	public static final void showMessage(int msgIndex, String msgToken,
		String msgExtraStr, int option, int type) {
		int gap = GAME_WIDTH - (GAME_WIDTH / 5);
		String msgFullOpenStr = Strings.get(msgIndex);
		if (!msgExtraStr.equals("")) {
			if (!msgToken.equals("")) {
				msgFullOpenStr = Draw.replaceText(msgFullOpenStr,
						msgToken, msgExtraStr);
			} else {
				msgFullOpenStr = new StringBuffer()
						.append(Strings.get(msgIndex))
						.append(msgExtraStr).toString();
			}
		}

		msgList = Draw.wrapText(msgFullOpenStr, gap, (byte) 0);

		msgOption = option;
		msgType = type;
		layoutMessage();
		setState(7);
	}

	/**
	 * From the menu, the message is framed by the menu's bottom bar and its lines are not drawn
	 * here. Elsewhere hitTestRect draws the frame and returns false, so the lines are drawn and
	 * keys are enabled.
	 */
	private void drawDialog() {
		boolean tapOnDialog;
		if (previousState == 2) {

			MenuScreen.drawBottomBar(false);

			tapOnDialog = false;
			msgInMenu = true;
			msgY = MenuScreen.panelHeight - msgH >> 1;
		} else {
			msgInMenu = false;
			tapOnDialog = hitTestRect(msgX, msgY, msgW, msgH);
		}
		if (!tapOnDialog) {
			canEvent = false;
			if (!msgInMenu)
			{
				drawMessageLines();
			}
		}
	}

	/**
	 * Draws the message at once as type 8, without changing state.
	 */
	public static final void showOverlay(String msgFullOpenStr, int option,
		boolean tapEnable) {
		int gap = GAME_WIDTH - (GAME_WIDTH / 5);

		msgStr = msgFullOpenStr;
		msgList = Draw.wrapText(msgStr, gap, (byte) 0);

		msgOption = option;
		msgType = 8;
		layoutMessage();
		drawMessageLines();
	}

	/**
	 * Lines start one font height above the centre, or two for more than one line: height 208,
	 * font 14 and 3 lines start at 104 - 28 = 76.
	 */
	public static final void drawMessageLines() {
		int x = GAME_WIDTH / 2;

		int y = (GAME_HEIGHT / 2) - (Draw.getFontHeight((byte) 0) * ((Draw.getLineCount(msgList) > 1) ? 2 : 1));

		if (msgLineCount > 1) {
			y -= msgScrollOffset;
		}

		if (msgType == 4) {
			y += imgError.getHeight() + msgLineSpace;
		} else if (msgType == 6) {
			setFlag(msgX + msgW, msgY);
			y += 8;
		}
		for (int i = 0; i < Draw.getLineCount(msgList); i++) {
			Draw.drawWrappedLine(msgList, i, x, y, (byte) 0, Graphics.TOP | Graphics.HCENTER);
			y += Draw.getFontHeight((byte) 0);
		}

		MenuScreen.drawDefaultHeader(msgOption);
	}

	/**
	 * Stage clear panel: coins and progress, then one item line. The first matching case wins: a
	 * newly unlocked item (51, 52, 54), an item found but already owned (55), or a hint for stages
	 * 2, 5 and 8.
	 */
	private void drawStageClearPanel() {
		drawDefaultFrame(0, 0, 0, 0, 0, 0, false);

		// Records the tick when the panel first appeared; releaseObjectResources resets it.
		if (initStageTimer == 0) {
			initStageTimer = stateTick;
		}

		if (GAME_HEIGHT < 160) {
			Draw.drawImage(FloatItem.icons[0], 2, GAME_HEIGHT / 8 + 2,
					Graphics.TOP | Graphics.LEFT);
			Draw.drawText(new StringBuffer().append('x').append(Draw.formatNumber(Ball.coins)).append(", ")
					.append(Strings.get(44)).append(" : ").append(Ball.progress).append("%").toString(),
					17, GAME_HEIGHT / 8 + 2 + 2 + 4, (byte) 0);

			if (itemsAtStageStart[0] != unlockedItems[1] && itemsFoundInStage[0]) {
				Draw.drawTextBox(Strings.get(51), 2, GAME_HEIGHT / 8 + 2 + 15, 90, (byte) 0,
						Graphics.TOP | Graphics.LEFT);
			} else if (itemsAtStageStart[0] == unlockedItems[1] && itemsFoundInStage[0]) {
				Draw.drawTextBox(Strings.get(55), 2, GAME_HEIGHT / 8 + 2 + 15, 90, (byte) 0,
						Graphics.TOP | Graphics.LEFT);
			} else if (itemsAtStageStart[1] != unlockedItems[2] && itemsFoundInStage[1]) {
				Draw.drawTextBox(Strings.get(52), 2, GAME_HEIGHT / 8 + 2 + 15, 90, (byte) 0,
						Graphics.TOP | Graphics.LEFT);
			} else if (itemsAtStageStart[1] == unlockedItems[2] && itemsFoundInStage[1]) {
				Draw.drawTextBox(Strings.get(55), 2, GAME_HEIGHT / 8 + 2 + 15, 90, (byte) 0,
						Graphics.TOP | Graphics.LEFT);
			} else if (itemsAtStageStart[2] != unlockedItems[3] && itemsFoundInStage[2]) {
				Draw.drawTextBox(Strings.get(54), 2, GAME_HEIGHT / 8 + 2 + 15, 90, (byte) 0,
						Graphics.TOP | Graphics.LEFT);
			} else if (itemsAtStageStart[2] == unlockedItems[3] && itemsFoundInStage[2]) {
				Draw.drawTextBox(Strings.get(55), 2, GAME_HEIGHT / 8 + 2 + 15, 90, (byte) 0,
						Graphics.TOP | Graphics.LEFT);
			} else if (!itemsFoundInStage[0] && MenuScreen.stageIndex == 2) {
				Draw.drawTextBox(unlockedItems[1] ? Strings.get(56) : Strings.get(53), 2,
						GAME_HEIGHT / 8 + 2 + 15, 90, (byte) 0, Graphics.TOP | Graphics.LEFT);
			} else if (!itemsFoundInStage[1] && MenuScreen.stageIndex == 5) {
				Draw.drawTextBox(unlockedItems[2] ? Strings.get(56) : Strings.get(53), 2,
						GAME_HEIGHT / 8 + 2 + 15, 90, (byte) 0, Graphics.TOP | Graphics.LEFT);
			} else if (!itemsFoundInStage[2] && MenuScreen.stageIndex == 8) {
				Draw.drawTextBox(Strings.get(56), 2, GAME_HEIGHT / 8 + 2 + 15, 90, (byte) 0,
						Graphics.TOP | Graphics.LEFT);
			}
		} else {
			Draw.drawImage(FloatItem.icons[0],
					GAME_WIDTH / 6, GAME_HEIGHT / 8 + 2,
					Graphics.TOP | Graphics.LEFT);
			Draw.drawNumber(imgNumberFont,
					new StringBuffer().append('x').append(Draw.formatNumber(Ball.coins)).toString(),
					GAME_WIDTH / 3 - 2, GAME_HEIGHT / 8 + 2 + 2,
					Graphics.TOP | Graphics.LEFT, 0);

			Draw.drawText(new StringBuffer().append(Strings.get(44)).append(" : ").append(Ball.progress)
					.append("%").toString(),
					GAME_WIDTH / 6, 45,
					(byte) 0);

			if (itemsAtStageStart[0] != unlockedItems[1] && itemsFoundInStage[0]) {
				Draw.drawTextBox(Strings.get(51), SCREEN_WIDTH / 10, 60, 90, (byte) 0,
						Graphics.TOP | Graphics.LEFT);
			} else if (itemsAtStageStart[0] == unlockedItems[1] && itemsFoundInStage[0]) {
				Draw.drawTextBox(Strings.get(55), SCREEN_WIDTH / 10, 60, 90, (byte) 0,
						Graphics.TOP | Graphics.LEFT);
			} else if (itemsAtStageStart[1] != unlockedItems[2] && itemsFoundInStage[1]) {
				Draw.drawTextBox(Strings.get(52), SCREEN_WIDTH / 10, 60, 90, (byte) 0,
						Graphics.TOP | Graphics.LEFT);
			} else if (itemsAtStageStart[1] == unlockedItems[2] && itemsFoundInStage[1]) {
				Draw.drawTextBox(Strings.get(55), SCREEN_WIDTH / 10, 60, 90, (byte) 0,
						Graphics.TOP | Graphics.LEFT);
			} else if (itemsAtStageStart[2] != unlockedItems[3] && itemsFoundInStage[2]) {
				Draw.drawTextBox(Strings.get(54), SCREEN_WIDTH / 10, 60, 90, (byte) 0,
						Graphics.TOP | Graphics.LEFT);
			} else if (itemsAtStageStart[2] == unlockedItems[3] && itemsFoundInStage[2]) {
				Draw.drawTextBox(Strings.get(55), SCREEN_WIDTH / 10, 60, 90, (byte) 0,
						Graphics.TOP | Graphics.LEFT);
			} else if (!itemsFoundInStage[0] && MenuScreen.stageIndex == 2) {
				Draw.drawTextBox(unlockedItems[1] ? Strings.get(56) : Strings.get(53),
						SCREEN_WIDTH / 10, 60, 90, (byte) 0, Graphics.TOP | Graphics.LEFT);
			} else if (!itemsFoundInStage[1] && MenuScreen.stageIndex == 5) {
				Draw.drawTextBox(unlockedItems[2] ? Strings.get(56) : Strings.get(53),
						SCREEN_WIDTH / 10, 60, 90, (byte) 0, Graphics.TOP | Graphics.LEFT);
			} else if (!itemsFoundInStage[2] && MenuScreen.stageIndex == 8) {
				Draw.drawTextBox(Strings.get(56), SCREEN_WIDTH / 10, 60, 90, (byte) 0,
						Graphics.TOP | Graphics.LEFT);
			}
		}

		MenuScreen.drawDefaultHeader(1);
	}

	/**
	 * Energy bar of 17 segments fitted to the width: at width 176, barWidth 113 gives segments
	 * (107 - 16) / 17 = 5 wide and 2*3 + 1 = 7 high, barHeight 13, and barWidth becomes 107.
	 */
	private void drawTopBar()
	{
		barWidth = GAME_WIDTH - 56 - 7;
		if (barWidth > 150)
		{
			barWidth = 150;
		}
		barX = 5;
		barY = 5;
		barFrameWidth = barWidth - 6;
		barSectThick = (barFrameWidth - 16) / 17;
		barSectHeight = barSectThick / 2 * 3 + barSectThick % 2;
		barHeight = barSectHeight + 6;
		barWidth = barSectThick * 17 + 16 + 6;

		Draw.drawBorder(2, 2, barWidth, barHeight, 2,
			Ball.energy > 0 && Ball.energy < 5 && tickCounter < 1 ? itemFrameColors[themeIndex] : barFrameColors[themeIndex]);
		Draw.drawSegments(barX, barY, 17, barSectThick, 1, barSectHeight, barTextColors[themeIndex], barLineColors[themeIndex]);

		// Segments from the current energy up to 16 are painted with the empty colour.
		for (int sect = Ball.energy; sect < 17; sect++)
		{
			Draw.fillRect(barX + sect * (barSectThick + 1), barY, barSectThick, barSectHeight, barSectColors[themeIndex]);
		}

		// During play, one energy drains every energyDelay + 1 drawn frames; with delay 20, every
		// 21 frames.
		if (gameState == 1 && !showTrialEndMsg)
		{
			if (energyTick >= Ball.energyDelay)
			{
				adjustLife(-1);
			}
			else
			{
				energyTick++;
			}
		}

		int y = barY + barHeight - 1;

		// Item box below the bar while a power-up is active.
		if (Ball.itemTimer > 0)
		{
			Draw.drawBorder(2, y, 25, 25, 2, barFrameColors[themeIndex]);

			// the item icon blinks during its last frames
			if (Ball.itemTimer > 40 || Ball.itemTimer % 4 < 2)
			{
				Draw.drawImage(FloatItem.icons[0], 14, y + 12,
					Graphics.VCENTER | Graphics.HCENTER);
			}
		}

		Draw.drawImage(FloatItem.icons[0], GAME_WIDTH - 45, 3,
			Graphics.TOP | Graphics.LEFT);
		Draw.drawNumber(imgNumberFont,
			new StringBuffer().append('x').append(Draw.formatNumber(Ball.coins)).toString(),
			GAME_WIDTH - 27, 5,
			Graphics.TOP | Graphics.LEFT,
			0);

		updateFlag(5);
	}

	private void drawLanguageMenu() {
		int stepHeight = Draw.getFontHeight((byte) 0);

		int y = 5;
		y += 30;
		int rowHeight = stepHeight + 2;

		Draw.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0);
		for (int i = 0; i < langNames.length; i++) {
			if (langNames[i] != null) {
				if (langIndex == i) {
					Draw.fillGradient(0, y - 5, GAME_WIDTH, rowHeight, 16775542, 16777215);
					Draw.drawTextAnchored(new StringBuffer().append(">>  ").append(langNames[i]).append("  <<").toString(),
							GAME_WIDTH / 2, y, (byte) 0, Graphics.TOP | Graphics.HCENTER);
				} else {
					Draw.drawTextAnchored(langNames[i], GAME_WIDTH / 2, y, (byte) 1,
							Graphics.TOP | Graphics.HCENTER);
					stepHeight = Draw.getFontHeight((byte) 0);
				}
				y += stepHeight + 2;
			}
		}
	}

	public static final void updateFlag(int y) {
		setFlag(GAME_WIDTH - 1, y);
	}

	public static final void setFlag(int x, int y) {
		if (flagVisible) {
			flagVisible = false;
		}
	}

	/**
	 * Changes the ball's energy and keeps it within 0 to 17. It returns false when the ball is
	 * inactive or the energy drops below 1: 1 minus 1 gives 0 and false, 17 plus 1 stays 17 and
	 * gives true.
	 */
	public static final boolean adjustLife(int direction) {
		if (Ball.active) {
			energyTick = 0;
			Ball.energy += direction;

			if (Ball.energy > 17)
			{
				Ball.energy = 17;
			}
			else if (Ball.energy < 1)
			{
				Ball.energy = 0;
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Panel with strings 42 and 30; hitTestRect returns false, so it is always drawn and keys are
	 * enabled.
	 */
	private void drawResultPanel()
	{
		int w = GAME_WIDTH - 16;
		int h = GAME_HEIGHT - 34;

		if (!hitTestRect(8, 17, w, h))
		{
			canEvent = false;
			Draw.fillRect(GAME_WIDTH / 16, GAME_HEIGHT / 8, GAME_WIDTH - GAME_WIDTH / 8,
				GAME_HEIGHT - GAME_HEIGHT / 4, BG_COLORS[themeIndex]);
			Draw.drawBorder(GAME_WIDTH / 16, GAME_HEIGHT / 8, GAME_WIDTH - GAME_WIDTH / 8,
				GAME_HEIGHT - GAME_HEIGHT / 4, 2, CLOUD_PLANET_COLORS[themeIndex]);
			Draw.drawTextAt(Strings.get(42), GAME_WIDTH_C, 47, 17, (byte) 0);
			Draw.drawTextAnchored(Strings.get(30), GAME_WIDTH_C, 62, (byte) 0,
				Graphics.TOP | Graphics.HCENTER);
		}
		MenuScreen.drawDefaultHeader(0);
	}

	/**
	 * Pause menu: four rows spaced font height + 4 from 30% of the height, with arrows on the
	 * focused row. Row 1 also shows the sound state, toggleLabels[1] when soundLevel is 0.
	 */
	private void drawPauseMenu() {

		int px = GAME_WIDTH / 8;
		int py = GAME_HEIGHT / 8;
		int pw = GAME_WIDTH - (px << 1);
		int ph = GAME_HEIGHT - (py << 1);

		int index = 0;
		int hLine = Draw.getFontHeight((byte) 0);
		int yBox = GAME_HEIGHT * 3 / 10;

		boolean covered = hitTestRect(px, py, pw, ph);

		imgBorder.getWidth();
		imgBorder.getHeight();

		if (!covered) {

			if (subMenuOpen) {
				int centerX = GAME_WIDTH_C;
				int titleY = py + 5;
				int left = px + 5;
				int listY = titleY + 20;
				int listWidth = SCREEN_WIDTH - (left << 1);
				int listHeight = py + ph - listY - 10;
				int right = SCREEN_WIDTH - (left >> 1) - 1;
				listHeight += 10;
				MenuScreen.drawScrollFrame(centerX, titleY, left, listY, listWidth,
						listHeight, right);
			} else {
				for (; index < 4; index++) {
					int focused = index == optionSelected ? 1 : 0;

					int y = yBox + (hLine + 4) * index;

					pauseLabels[index].length();

					if (focused != 0) {
						y += upPressed ? -1 : downPressed ? 1 : 0;
					}

					if (index != 1) {
						Draw.drawTextAnchored(pauseLabels[index], SCREEN_WIDTH / 2, y,
								(byte) 0,
								Graphics.TOP | Graphics.HCENTER);
					} else {
						Draw.drawTextAnchored(pauseLabels[1], 22 + imgPlus.getWidth(), y,
								(byte) 0,
								Graphics.TOP | Graphics.LEFT);

						Draw.drawTextAnchored(soundLevel == 0 ? toggleLabels[1] : toggleLabels[0],
								SCREEN_WIDTH - 36 - imgPlus.getWidth(), y,
								(byte) 0,
								Graphics.TOP | Graphics.LEFT);
					}

					if (focused != 0) {
						// The upper half of imgPlus is drawn at rest and the lower half on the
						// frame after a move; the move flags are then cleared, so the nudge lasts
						// one frame.
						int arrowFrame = !upPressed && !downPressed ? 0 : 1;
						Draw.drawImageRegion(imgPlus, 15, y - 3, imgPlus.getWidth(),
								imgPlus.getHeight() >> 1, 0, arrowFrame * (imgPlus.getHeight() >> 1));
						Draw.drawImageRegion(imgPlus, SCREEN_WIDTH - imgPlus.getWidth() - 15, y - 3,
								imgPlus.getWidth(), imgPlus.getHeight() >> 1, 0,
								arrowFrame * (imgPlus.getHeight() >> 1));

						downPressed = false;
						upPressed = false;
					}
				}
			}

			MenuScreen.drawDefaultHeader(subMenuOpen ? 3 : 2);
		}
	}

	/**
	 * Draws the dialog frame through hitTestImage and always returns false, so callers always take
	 * their drawing branch.
	 */
	public static final boolean hitTestRect(int x, int y, int w, int h) {
		return hitTestImage(imgDialog, x, y, w, h,
				16777215);
	}

	/**
	 * Of these arguments, drawFrame receives only the theme background colour as its colour; the
	 * result is always false.
	 */
	public static final boolean hitTestImage(Image img, int x, int y,
		int w, int h, int textColor) {

		drawFrame(img, x, y + h, w, 30 + topBarOffset * 40, 30, h,
				false,
				BG_COLORS[themeIndex]);
		return false;
	}

	private static void sleepFor(long millis) {
		try {
			Thread.sleep(millis);
			return;
		} catch (InterruptedException ex) {
			return;
		}
	}

	/**
	 * Appends ".png" and returns null when the image cannot be created.
	 */
	public static final Image loadImage(String name) {
		Image tmp = null;
		try {
			tmp = Image.createImage(new StringBuffer().append(name).append(".png").toString());
		} catch (Exception e) {
		}
		System.gc();
		return tmp;
	}

	/**
	 * Only records the request, which run applies at the start of the next tick. It sets soft keys
	 * for some states, resets topBarOffset except when going to the menu, stops music for pause,
	 * and computes backState against the state still current.
	 */
	public static final void setState(int newState) {
		new StringBuffer()
				.append("setState(").append(newState).append(")").toString();

		nextState = newState;
		switch (nextState) {
			case -20:
				showSoftLabels("ok", "blank");
				break;
			case -10:
				showSoftLabels("yes", "no");
				break;
			case 0:
				showSoftLabels("blank", "blank");
				break;
			case 3:
				showSoftLabels("ok", "back");
				break;
			case 4:
				showSoftLabels("ok", "blank");
				break;
			default:
				break;
		}

		if (nextState != 2) {
			clearFlags();
		} else if (gameState == 7 && MenuScreen.menuId != 0) {
			topBarOffset = 7;
		}

		if (nextState == 3) {
			Music.stopAll();
		}

		setBackState(nextState);

		new StringBuffer()
				.append("\u00bd\u00ba\u00c5\u00d7\u00c0\u00cc\u00c6\u00ae\u00b8\u00a6 ").append(newState)
				.append("\u00b7\u00ce \u00b9\u00d9\u00b2\u00d9\u00b4\u00d9~!").toString();
	}

	/**
	 * Pause opened from play records the current state. Pause from a dialog that itself came from
	 * pause returns to play with option 3 or 4 selected; a dialog opened over a dialog keeps the
	 * first one's origin. Otherwise backState becomes the current state.
	 */
	public static final void setBackState(int newState) {
		new StringBuffer()
				.append("setBackState(").append(newState).append(")")
				.toString();

		if (newState == 3) {
			if (gameState != 7) {
				backState = gameState;
				return;
			}
			if (previousState == 3) {
				backState = 1;
				optionSelected = msgType == 0 ? 3 : 4;
				return;
			}
		} else {
			if (newState == 7) {
				if (gameState == 7) {
					backState = previousState;
					return;
				}
				backState = gameState;
				return;
			}
			backState = gameState;
		}
	}

	/**
	 * Resets the top bar offset that setState may raise for the menu.
	 */
	public static final void clearFlags() {
		topBarOffset = 0;
	}

	private void readScreenSize() {
		SCREEN_WIDTH = getWidth();
		SCREEN_HEIGHT = getHeight();

		Runtime.getRuntime().totalMemory();
	}

	/**
	 * Appends to objectQueue and returns the new index; the capacity is 100.
	 */
	private static int addObject(GameObject obj) {
		new StringBuffer()
			.append("addObject   objectQueueCurSize = ").append(objectQueueCurSize)
			.append("     objectQueue.length = ").append(objectQueue.length).toString();

		new StringBuffer().append("ObjectHandler u : ").append(obj).toString();
		objectQueue[objectQueueCurSize++] = obj;
		return objectQueueCurSize - 1;
	}

	/**
	 * Shifts later entries down so the queue stays packed and keeps its draw order.
	 */
	private static void removeObject(int idx)
	{
		new StringBuffer().append("removeObject() \u00c5\u00a5\u00c0\u00ce\u00b5\u00a6\u00bd\u00ba idx = ").append(idx).toString();

		for (int i = idx; i < objectQueueCurSize - 1; i++)
		{
			objectQueue[i] = objectQueue[i + 1];
		}
		objectQueueCurSize--;
		objectQueue[objectQueueCurSize] = null;
	}

	/**
	 * Searches from the end and removes only the first match found.
	 */
	private static void removeObjectRef(GameObject obj)
	{
		for (int i = objectQueueCurSize - 1; i >= 0; i--)
		{
			if (obj == objectQueue[i])
			{
				removeObject(i);
				return;
			}
		}
	}

	/**
	 * Dead balls (energy below 1) never collide.
	 */
	public static final boolean checkCrashWithRange(int x1, int w1, int x2, int w2)
	{
		if (Ball.energy < 1)
		{
			return false;
		}
		return checkRange(x1, w1, x2, w2);
	}

	/**
	 * Spans overlap when the span that starts first reaches the later start: s1=10, w1=5, s2=15
	 * gives 15 >= 15, true; s2=16 gives false. Equal starts take the second span's width.
	 */
	public static final boolean checkRange(int s1, int w1, int s2, int w2)
	{
		int sx;
		int sw;
		int bx;

		if (s2 > s1)
		{
			bx = s2;
			sx = s1;
			sw = w1;
		}
		else
		{
			bx = s1;
			sx = s2;
			sw = w2;
		}

		new StringBuffer().append("checkCrash() sx = ").append(sx).append(" sw = ")
			.append(sw).append(" bx = ").append(bx).toString();

		if (sx + sw >= bx)
		{
			return true;
		}
		return false;
	}

	/**
	 * lockState -1 lets the result panel accept keys.
	 */
	private static void clearDialog()
	{
		lockState = -1;
		msgStr = null;
		imgError = null;
	}

	/**
	 * Sets state 20 directly, skipping setState, so the state change takes effect immediately and
	 * backState is unchanged.
	 */
	public static final void showExitScreen() {
		if (!F_VERSION_GAME) {
			showExitBuyMsg = true;
		} else {
			if (showPopAppExit) {
				showSoftLabels("buy", "exit");
			}
			stateEnterTime = System.currentTimeMillis();
		}

		stateTick = 0;
		gameState = 20;
	}

	/**
	 * Stops all music; during normal play, outside gate transitions 0 to 14, alive and not
	 * mid-jump, the game also opens the pause menu.
	 */
	public final synchronized void hideNotify()
	{
		if (paused)
		{
			return;
		}
		if (langInit)
		{
			paused = true;
		}

		Music.stopAll();
		// enteredGate at or below -1 means no gate is active; 15 and above are the closing wipe
		// and later values.
		if (gameState == 1 && (ObjGate.enteredGate <= -1 || ObjGate.enteredGate >= 15) && Ball.gameOverCount == 0 &&
			Ball.action != 5)
		{
			setState(3);
		}
	}

	/**
	 * Does nothing while paused, since the next key resumes; otherwise it restores the yes and no
	 * labels during a jump after death and starts the resume flash.
	 */
	public final synchronized void showNotify() {
		if (paused)
		{
			return;
		}
		if (g == null) {
			return;
		}

		if (gameState == 1 && Ball.gameOverCount > 0 && Ball.action == 5)
		{
			showSoftLabels("yes", "no");
		}

		resume();
	}

	/**
	 * Makes renderState count 5 frames with flashTop set.
	 */
	public final synchronized void resume() {

		flashTop = true;
	}

	/**
	 * Both popups depend on the "HO-URL-" property for the current language; HO-BuySetup then
	 * enables the menu entry and the exit popup.
	 */
	public static final void initBuySetup()
	{
		if (readUrlProperty() != null)
		{
			if (readBuySetup(true))
			{
				showPopMoreGame = true;
			}
			if (readBuySetup(false))
			{
				showPopAppExit = true;
			}
		}
	}

	/**
	 * The address is opened only after the run loop stops.
	 */
	public static final void requestExit() {
		platformRequestURL = readUrlProperty();
		stopThread = true;
	}

	/**
	 * Reads the "HO-Label-" property for the current language code, falling back to string 57 when
	 * it is absent or empty.
	 */
	private static String readLabelProperty() {
		String key = new StringBuffer().append("HO-Label-")
				.append(LangLoader.languageCodes[LangLoader.languageIndex]).toString();
		String appProperty;
		if ((appProperty = Rolling.midlet.getAppProperty(key)) != null && appProperty.length() != 0) {
			// the label may contain \\uXXXX escapes which are decoded in place
			if (appProperty.indexOf("\\u") >= 0) {
				StringBuffer buffer = new StringBuffer(appProperty);
				int i = 0;
				char[] hex = new char[4];
				do {
					if (buffer.charAt(i++) == '\\' && buffer.charAt(i) == 'u') {
						buffer.getChars(i + 1, i + 5, hex, 0);
						buffer.setCharAt(i - 1, (char) Integer.parseInt(new String(hex), 16));
						buffer.delete(i, i + 5);
					}
				} while (i < buffer.length());
				return buffer.toString();
			}
			return appProperty;
		}
		return Strings.get(57);
	}

	/**
	 * Returns null when no address exists for the current language, which turns off both buy
	 * popups and the exit request address.
	 */
	private static String readUrlProperty() {
		String key = new StringBuffer().append("HO-URL-")
				.append(LangLoader.languageCodes[LangLoader.languageIndex]).toString();
		String appProperty;
		if ((appProperty = Rolling.midlet.getAppProperty(key)) != null && appProperty.length() != 0) {
			return appProperty;
		}
		return null;
	}

	/**
	 * The property enables the menu entry when it contains "menu" and the exit popup when it
	 * contains "exit".
	 */
	public static final boolean readBuySetup(boolean inMenu) {
		String appProperty;
		if ((appProperty = Rolling.midlet.getAppProperty("HO-BuySetup")) != null && appProperty.length() != 0) {
			if (inMenu) {
				if (appProperty.indexOf("menu") > -1) {
					return true;
				}
				return false;
			}
			if (appProperty.indexOf("exit") > -1) {
				return true;
			}
			return false;
		}
		return false;
	}
}
