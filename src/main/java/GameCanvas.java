/*
 * Runs the whole application as a frame-driven state machine drawn on a 208×208 canvas, where
 * run() loops through processInput, initState, updateState, update and a synchronous repaint every
 * 62 ms. Each screen is an int id in currentState, and code asks for a change by writing
 * pendingState. On the next frame initState runs the old state's exit hook, then updateState runs
 * the new state's entry hook, records previousState and switches. Key events arrive on the event
 * thread and are buffered under the object lock until processInput hands them to the current
 * state's handlers. A one-boolean option and a 185-byte game record are kept in SaveStore records
 * 1 and 2, and background music goes through the MidiPlayer in cursor, driven by setTransition.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, billing.Listener
{

	/**
	 * Set by handleExit and setExitCode; while a request is loading, updateLogo uses it as an
	 * index into progressSteps, so values 0 to 4 pick the bar width.
	 */
	int returnCode;
	
	private Main midlet;

	// 手机屏幕
	Display display;

	/**
	 * Replaced with a fresh Random each time startGame builds a new GameScreen.
	 */
	public static Random random;

	public boolean running;

	/**
	 * Written by hideNotify and showNotify on the event thread and read by the loop thread, hence
	 * volatile; while it is true, run() does no frame work.
	 */
	public volatile boolean paused;

	// 计时器
	public static int frameCounter;

	/**
	 * Shared fade counter for most states: a negative value counts up to 0 during a fade-in, a
	 * positive value counts down during a fade-out, and most key handlers ignore input until it is
	 * 0.
	 */
	public static int transitionTimer;

	public static byte musicFlag;

	/**
	 * Blinking prompt on the title screen, loaded by initTitle and dropped by releaseTitleImage
	 * when the title state is left.
	 */
	public static Image playerImage;

	/**
	 * Holds the current logo frame in state -2 and the title background afterwards; initTitle only
	 * reloads it when it is null.
	 */
	public static Image titleImage;

	/**
	 * Strip of two 16-pixel frames shown through a 16×12 clip at the bottom left; the x offset
	 * picks the frame, see drawSoundPrompt.
	 */
	public static Image okImage;

	/**
	 * Same two-frame strip as okImage, shown at the bottom right corner.
	 */
	public static Image backImage;

	public static Image numberSmallImage;

	public static Image hpmpImage;

	public static Image itemImage;

	public static Image itemBackImage;

	public static Image itemSelectImage;

	public static Image taskLabelImage;

	public static Image spareImage;

	/**
	 * Passed to GameUtil.drawPanel for every panel; set to 0 by loading step 5.
	 */
	public static int backgroundId;

	public static int slotType;

	public static int layoutMode;

	public static int mapMode;

	/**
	 * Requested next state; nothing changes until updateState compares it with currentState on the
	 * next frame.
	 */
	public static int pendingState;

	// 当前状态
	public static int currentState;

	//以前的状态
	public int previousState;

	/**
	 * Target of tickTransition: the main menu sets it together with transitionTimer = 11, and the
	 * switch is requested when the timer has counted down to 1.
	 */
	public int returnState;

	// 资源
	public static ImageLoader resources;

	// 游戏场景.
	public static GameScreen game;

	// 文本换行
	public static TextWrapper textPanel;

	/**
	 * Music player; resetRecord replaces it because hideNotify closes the old one.
	 */
	public static MidiPlayer cursor;

	// 存储
	public static SaveStore saveStorage;

	/**
	 * Set true when the main menu fades straight into the game state and false when it fades into
	 * the story.
	 */
	public boolean confirmFlag;

	/**
	 * After loadSaveData, the 185-byte record 2: byte 0 and byte 1 hold playerSlot and gameSlot,
	 * byte 2 musicFlag, and byte 3 selects which main-menu layout is shown.
	 */
	public static byte[] saveData;

	/**
	 * Screen behind state -8; openMenu passes it targetIndex as its mode.
	 */
	public InventoryScreen menu;

	/**
	 * Mode handed to menu.setMode on entering state -8; the in-game main menu sets 6, 1, 3, 0 or 2
	 * depending on the cursor row.
	 */
	public int targetIndex;

	//菜单索引
	public int menuIndex;

	public static Font largeFont;

	public static Font smallFont;

	private int eventIndex;

	/**
	 * Number of releases queued in keyBuffer, capped at the buffer length of 5 and reset to 0 at
	 * the end of each processInput.
	 */
	private int keyCount;

	private int[] keyBuffer;

	/**
	 * Latest normalized press; a later press in the same frame overwrites it, and -1 means none is
	 * waiting.
	 */
	private int pendingKey;

	/**
	 * Which answer of the two-button dialog is highlighted: true highlights the yes label, false
	 * the no label.
	 */
	public boolean confirmOn;

	/**
	 * Chooses the prompt built by drawExitDialog and what confirming does in handlePauseKey: 0 and
	 * 1 leave the game, every other value returns to previousState.
	 */
	public byte dialogType;

	//"yes" 的宽度.
	public int yesWidth;

	// "no" 的宽度.
	public int noWidth;

	/**
	 * Font height plus 2; the height of the highlight box under a selected answer.
	 */
	public int lineHeight;

	// 声音开关
	public static boolean soundEnabled;

	/**
	 * Music phase used by setTransition: 1 once start(-1) has been issued, 2 when the music is
	 * stopped or a new track was queued with play and still has to be started.
	 */
	public static byte introPhase;

	/**
	 * Passed to cursor.setVolume when music starts; 6 is used when sound is on and no stored value
	 * exists, 0 when sound is off.
	 */
	public static byte playerSlot;

	/**
	 * Stored in byte 1 of the save record next to playerSlot.
	 */
	public static byte gameSlot;

	/**
	 * Passed to cursor.play by initTitle.
	 */
	public static byte stage;

	// 是否在游戏中.
	public static boolean inGame;

	private static long startTime;

	/**
	 * Highlighted main-menu row; rows are 16 pixels apart, so the bar for row n starts at y 56 +
	 * 16n, or 64 + 16n in the five-entry layout.
	 */
	public byte menuCursor;

	public byte spareByte;

	/**
	 * -1 while the two-entry character sub-menu is closed, otherwise the selected entry, 0 or 1.
	 */
	public byte subSelected;

	private int rowCount;

	private int rowGap;

	private int offsetY;

	// 滚动位置.
	public int scrollPos;

	public int spareCounter;

	/**
	 * Pixels per frame for the help and about texts, kept between -4 and 4 in steps of 2 by their
	 * key handlers.
	 */
	public byte scrollSpeed;

	/**
	 * Step count that fills the loading bar; see initLoading.
	 */
	public int loadTotal;

	public int loadStep;

	// set while the story is being fast-forwarded
	public boolean soundPressed;

	/**
	 * trackId of the player when the music was stopped; together with savedCursorY (its loopCount)
	 * it is handed back to cursor.play to resume.
	 */
	public int savedCursorX;

	public int savedCursorY;

	Image introImage;

	/**
	 * Prompt shown under the fallback title image; textImageTwo replaces it after a failed
	 * request, and textImageThree labels the progress bar while a request is pending.
	 */
	Image textImageOne;

	Image textImageTwo;

	Image textImageThree;

	// 加载进度.
	int progress;

	/**
	 * Set once no further Logo image exists and optionOn is false; only then does handleLogoKey
	 * react and drawLogo show the prompt images.
	 */
	boolean titleFallback;

	/**
	 * True from the moment handleLogoKey sends a request until handleExit reports the result or
	 * the send throws.
	 */
	boolean loading;

	boolean loadFailed;

	/**
	 * Boolean kept in record 1: true lets updateLogo go straight to state -3 when the logo frames
	 * run out, false stops on the fallback prompt.
	 */
	boolean optionOn;

	// 进展步骤.
	int[] progressSteps = new int[] { 22,  33,  66,  90,  99 };

	// 调试码.
	int debugCode;

	/**
	 * Only records the marker 200 in debugCode.
	 */
	public void debugSkip(int id, String name)
	{
		debugCode = 200;
	}

	/**
	 * result 0 turns optionOn on, stores it in record 1 so later launches skip the fallback
	 * prompt, and queues state -3; any other result ends loading and sets loadFailed, which makes
	 * drawLogo switch to textImageTwo.
	 */
	public void handleExit(int result, int code, int detail, String message)
	{
		returnCode = code;
		debugCode = 300;

		if (result == 0)
		{
			loading = false;
			progress = 0;
			optionOn = true;
			// saveSettings needs saveStorage, which initLogo or loadSaveData creates.
			this.saveSettings();
			pendingState = -3;
		}
		else
		{
			loading = false;
			progress = 0;
			loadFailed = true;
		}
	}

	public void logDebug(int object, String name)
	{
		debugCode = 400;
		System.out.println("onDebug");
	}   

	/**
	 * Stores the code that updateLogo turns into a progress-bar width.
	 */
	public void setExitCode(int code)
	{
		returnCode = code;
		debugCode = 500;
	}   

	/**
	 * Builds the shared helpers, measures the dialog labels and queues state -3 as the first state
	 * to enter; start() only sets the flags, so run() still has to run on a thread before any
	 * frame happens.
	 */
	public GameCanvas(Main midlet, Display display)
	{
		this.display = display;
		this.midlet = midlet;
		// -1 matches no case in initState or paint, so the first transition calls no exit hook and
		// nothing is drawn before it.
		currentState = (-1);
		pendingState = -3;
		previousState = currentState;
		keyCount = 0;
		// Holds up to five released keys per frame; further releases in the same frame are
		// dropped.
		keyBuffer = new int[5];
		introPhase = 0;

		stage = 1;

		cursor = new MidiPlayer();

		largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

		resources = new ImageLoader();
		inGame = false;
		textPanel = new TextWrapper();
		menu = new InventoryScreen(this);

		menuCursor = 0;

		rowCount = 6;

		rowGap = 8;

		// Subtraction binds tighter than the shift, so with 6 rows this is (208 - 98) >> 1 = 55,
		// centring a block of 10-pixel rows vertically.
		offsetY = 208 - (10 * (rowCount + 4) - 2) >> 1;

		// Full-screen mode makes the whole 208×208 area that the drawing code assumes available.
		this.setFullScreenMode(true);

		okImage = resources.loadImage("ok");

		// Label width plus 2 pixels of padding; the highlight box is centred by subtracting half
		// of it from the label centre.
		yesWidth = largeFont.stringWidth("是") + 2;
		noWidth = largeFont.stringWidth("否") + 2;

		lineHeight = largeFont.getHeight() + 2;

		start();

	}

	/**
	 * Drops the canvas's references to the shared images before the application quits; assigning
	 * through this reaches the static fields.
	 */
	public void releaseImages()
	{
		this.numberSmallImage = null;
		this.hpmpImage = null;
		this.itemImage = null;
		this.itemBackImage = null;
		this.itemSelectImage = null;
		this.taskLabelImage = null;
		this.okImage = null;
		this.backImage = null;
	}

	/**
	 * Only sets the flags read by run(); it does not start a thread.
	 */
	public void start()
	{
		running = true;
		paused = false;
	}

	public void stop()
	{
		running = false;
	}

	/**
	 * Runs when the canvas leaves the screen; skipped in the logo state. It saves the music
	 * position, stops and closes the player and clears held game input.
	 */
	protected void hideNotify()
	{
		if (currentState != -2)
		{
			paused = true;

			if (soundEnabled)
			{
				// Type 2 stops the music only when it is playing (introPhase 1).
				this.setTransition((byte) 2);
			}
			savedCursorX = cursor.trackId;
			savedCursorY = cursor.loopCount;
			cursor.stop();
			cursor.close();
			// Phase 2 makes the next setTransition(1) after resuming start the track again.
			introPhase = 2;

			if (inGame)
			{
				// Clears the game's input flags so no held key carries over the interruption.
				game.inputFlags = 0;
				GameScreen.actionPending = false;

				// In game state 41, unless it was entered from 42, the interruption sends the
				// player to the main menu.
				if (game.currentState == 41 && game.previousState != 42)
				{
					pendingState = -6;
				}
			}
		}
	}

	protected void showNotify()
	{

		paused = false;
		soundPressed = false;                
		// Builds a new player, since hideNotify closed the old one, and replays the track saved
		// there.
		this.resetRecord();
	}

	//game main loop.
	public void run()
	{
		// One frame per pass: input first so handlers can request a state, then the exit and entry
		// hooks, the state's tick and a synchronous paint; with the 62 ms sleep this gives at most
		// about 16 frames per second.
		while (running)
		{
			if (!paused)
			{
				processInput();

				initState();

				updateState();

				update();

				repaint();

				// Blocks until paint has finished, so drawing never overlaps the next frame's
				// state changes.
				serviceRepaints();

				try
				{
					Thread.sleep(62L);
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	// enters the pending state when it differs from the current one
	public void updateState()
	{
		// Runs every frame while -7 is the pending state, even when no transition is happening.
		if (pendingState == -7 && game != null)
		{
			game.updateState();
		}

		if (pendingState == currentState)
		{
			return;
		}

		// Leaving the game state clears its held input, so keys pressed in the game do not act in
		// menus or dialogs.
		if (currentState == -7 && inGame)
		{
			game.inputFlags = 0;
			GameScreen.actionPending = false;
		}

		// Each new state starts its blink and scroll timing from 0.
		frameCounter = 0;

		// Entry hooks run before currentState is updated, so inside them currentState still names
		// the state being left; initTitle and chooseMenuIndex rely on this.
		switch (pendingState)
		{
			case -10:
				this.initSplash();
				break;
			case -9:
				this.drawExitDialog();
				break;
			case -8:
				this.openMenu();
				break;
			case -7:
				this.startGame();
				break;
			case -6:
				this.resetGame();
				break;
			case -5:
				this.initTitle();
				break;
			case -4:
				this.initLoading();
				break;
			case -3:
				this.resetIntro();
				break;
			case -2:
				this.initLogo();
				break;
			case 1:
				this.initHelp();
				break;
			case 2:
				this.resetMenuIndex();
				break;
			case 3:
				this.initStory();
				break;
			case 4:
				this.initAbout();
				break;
			case 6:
				this.chooseMenuIndex();
				break;
		}

		previousState = currentState;

		currentState = pendingState;
	}

	// per-frame update of the current state
	public void update()
	{
		// Counts from 0 to 2520, then wraps to 0, so the blink arithmetic never works on an
		// ever-growing value.
		if (frameCounter < 2520)
		{
			++frameCounter;
		}
		else
		{
			frameCounter = 0;
		}

		switch (currentState)
		{
			case -10:
				this.tickSplash();
				break;
			case -9:
				this.tickExit();
				break;
			case -8:
				this.tickFadeToMenu();
				break;
			case -7:
				this.updateGame();
				break;
			case -6:
				this.tickTransition();
				break;
			case -5:
				this.tickFade();
				break;
			case -4:
				this.loadNextImage();
				break;
			case -3:
				this.countdownTimer();
				break;
			case -2:
				this.updateLogo();
				break;
			case 1:
				this.tickScroll();
				break;
			case 2:
				this.fadeIn();
				break;
			case 3:
				this.tickStory();
				break;
			case 4:
				this.tickAbout();
				break;
			case 6:
				this.tickFadeOut();
				break;
		}
	}

	/**
	 * Draws whatever currentState is after this frame's transition; an id with no case leaves the
	 * screen as it was.
	 */
	protected void paint(Graphics graphics)
	{
		switch (currentState)
		{
			case -10:
				this.drawBlack(graphics);
				break;
			case -9:
				this.drawPause(graphics);
				break;
			case -8:
				this.drawSubMenu(graphics);
				break;
			case -7:
				this.drawGame(graphics);
				break;
			case -6:
				this.drawMainMenu(graphics);
				break;
			case -5:
				this.drawTitle(graphics);
				break;
			case -4:
				this.drawLoading(graphics);
				break;
			case -3:
				this.drawSoundPrompt(graphics);
				break;
			case -2:
				this.drawLogo(graphics);
				break;
			case 1:
				this.drawCredits(graphics);
				break;
			case 2:
				this.drawSoundConfirm(graphics);
				break;
			case 3:
				this.drawStory(graphics);
				break;
			case 4:
				this.drawAbout(graphics);
				break;
			case 6:
				this.drawOptionsMenu(graphics);
				break;
		}
	}

	// leaves the current state before a state change
	public void initState()
	{
		// Exit hooks for the state being left; state -4 has none. They run before the entry hook
		// of the same frame, so the old state's images are dropped before the new state loads its
		// own.
		if (pendingState == currentState)
		{
			return;
		}

		switch (currentState)
		{
			case -10:
				this.idleSplash();
				break;
			case -9:
				this.idleExit();
				break;
			case -8:
				this.checkAchievement();
				break;
			case -7:
				this.stopGame();
				break;
			case -6:
				this.idleTick();
				break;
			case -5:
				this.releaseTitleImage();
				break;
			case -3:
				this.loadSaveData();
				break;
			case -2:
				this.releaseLogoImages();
				break;
			case 1:
				this.idleCredits();
				break;
			case 2:
				this.idleStep();
				break;
			case 3:
				this.idleUpdate();
				break;
			case 4:
				this.idleAbout();
				break;
			case 6:
				this.noopBack();
				break;
		}
	}

	public synchronized void keyPressed(int key)
	{
		// Only the latest press per frame is kept; synchronized with processInput so a press
		// cannot slip in while the frame's events are being read and cleared.
		pendingKey = KeyMapper.normalizeKey(key);

	}

	public synchronized void keyReleased(int key)
	{
		if (keyCount < 5)
		{
			// Releases are queued in arrival order; once five are waiting, further ones in the
			// same frame are lost.
			keyBuffer[keyCount++] = KeyMapper.normalizeKey(key);
		}
	}

	// dispatches the pressed key and the buffered released keys to the current state
	public synchronized void processInput()
	{
		// The press is dispatched before the queued releases, so a press and its release in one
		// frame reach the handlers in that order.
		eventIndex = 0;

		switch (currentState)
		{
			case -9:
				if (pendingKey > -1)
				{
					handlePauseKey(pendingKey);
				}

				while (eventIndex < keyCount)
				{
					ignorePauseKey(keyBuffer[eventIndex++]);
				}

				break;
			case -8:
				if (pendingKey > -1)
				{
					handleSubMenuKey(pendingKey);
				}

				while (eventIndex < keyCount)
				{
					ignoreKeyHold(keyBuffer[eventIndex++]);
				}

				break;
			case -7:
				if (pendingKey > -1)
				{
					handleGameKey(pendingKey);
				}

				while (eventIndex < keyCount)
				{
					handleGameKeyRelease(keyBuffer[eventIndex++]);
				}

				break;
			case -6:
				if (pendingKey > -1)
				{
					handleMainMenuKey(pendingKey);
				}

				while (eventIndex < keyCount)
				{
					ignoreKeyUp(keyBuffer[eventIndex++]);
				}

				break;
			case -5:
				if (pendingKey > -1)
				{
					handleTitleKey(pendingKey);
				}

				while (eventIndex < keyCount)
				{
					ignoreKeyRelease(keyBuffer[eventIndex++]);
				}

				break;
			case -3:
				if (pendingKey > -1)
				{
					handleOptionKey(pendingKey);
				}

				while (eventIndex < keyCount)
				{
					ignoreKeyPress(keyBuffer[eventIndex++]);
				}

				break;
			case -2:
				if (pendingKey > -1)
				{
					handleLogoKey(pendingKey);
				}

				while (eventIndex < keyCount)
				{
					ignoreKey(keyBuffer[eventIndex++]);
				}

				break;
			case 1:
				if (pendingKey > -1)
				{
					handleScrollKey(pendingKey);
				}

				while (eventIndex < keyCount)
				{
					ignoreScrollKey(keyBuffer[eventIndex++]);
				}

				break;
			case 2:
				if (pendingKey > -1)
				{
					handleConfirmKey(pendingKey);
				}

				while (eventIndex < keyCount)
				{
					ignoreKeyMove(keyBuffer[eventIndex++]);
				}

				break;
			case 3:
				if (pendingKey > -1)
				{
					handleStoryKey(pendingKey);
				}

				while (eventIndex < keyCount)
				{
					handleStoryRelease(keyBuffer[eventIndex++]);
				}

				break;
			case 4:
				if (pendingKey > -1)
				{
					handleAboutKey(pendingKey);
				}

				while (eventIndex < keyCount)
				{
					ignoreAboutKey(keyBuffer[eventIndex++]);
				}

				break;
			case 6:
				if (pendingKey > -1)
				{
					handleOptionsKey(pendingKey);
				}

				while (eventIndex < keyCount)
				{
					ignoreKeyRepeat(keyBuffer[eventIndex++]);
				}

				break;
		}

		// Clearing both under the lock means each event is handled in exactly one frame.
		keyCount = 0;
		pendingKey = -1;
	}

	private void initLogo()
	{
		// Opens the store and reads record 1; loadSettings below reads the same record to set
		// optionOn.
		saveStorage = new SaveStore("Game");
		saveData = saveStorage.read(1);
		// 0 makes updateLogo load Logo1 on the first frame of this state.
		transitionTimer = 0;
		loadSettings();

		introImage = resources.loadImage("111");
		textImageOne = resources.loadImage("wenzi1");
		textImageTwo = resources.loadImage("wenzi2");
		textImageThree = resources.loadImage("wenzi3");
	}

	private void updateLogo()
	{
		System.out.println(progress + "");

		if (loading)
		{
			// While a request is pending the bar width comes from the table; returnCode 2, for
			// example, gives 66 of the bar's 100 pixels.
			progress = progressSteps[returnCode];
		}

		// every 16 frames the next logo image is loaded
		if ((transitionTimer & 0xf) == 0)
		{
			// Frame n is Logo(n): at timer 0 Logo1, at 16 Logo2, so each logo stays for 16 frames,
			// about one second.
			titleImage = resources.loadImage("Logo" + ((transitionTimer >> 4) + 1));

			// No further logo frame exists: either stop on the fallback prompt or, when optionOn
			// is set, go on to the sound prompt.
			if (titleImage == null)
			{
				if (!optionOn)
				{
					titleImage = resources.loadImage("title_bg");
					titleFallback = true;
				}
				else
				{
					pendingState = -3;
				}
			}
		}

		++transitionTimer;
	}

	private void drawBackground(Graphics graphics, int row)
	{
		graphics.setClip(0, 0, 208, 208);

		for (int col = 0; col < 21; col++)
		{
			for (int line = 0; line < row; line++)
			{
				graphics.drawImage(introImage, 0 + col * 10, 208 - line * 10, Graphics.LEFT | Graphics.BOTTOM);
			}
		}
	}

	private void drawLogo(Graphics graphics)
	{
		if (titleImage == null)
		{
			return;
		}

		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 208, 208);

		// Subtraction binds tighter than the shift, so this is (208 - width) / 2; a 120-pixel
		// image starts at x 44.
		graphics.drawImage(titleImage, 208 - titleImage.getWidth() >> 1, 208 - titleImage.getHeight() >> 1,
		        Graphics.TOP | Graphics.LEFT);

		// Prompt images are shown only on the fallback title and while no request is pending;
		// textImageTwo replaces textImageOne after a failure.
		if (titleFallback && !loading)
		{
			graphics.setColor(0x00ff00);
			graphics.setClip(0, 0, 208, 208);
			graphics.setColor(0xebeb09);
			if (!loadFailed)
			{
				graphics.drawImage(textImageOne, 0, 208, Graphics.LEFT | Graphics.BOTTOM);
			}
			else
			{
				graphics.drawImage(textImageTwo, 0, 208, Graphics.LEFT | Graphics.BOTTOM);
			}
		}
		else if (loading)
		{
			graphics.setColor(0xebeb09);
			graphics.drawImage(textImageThree, 104, 173, Graphics.HCENTER | Graphics.BOTTOM);

			// progress bar
			graphics.setColor(0xffffff);
			// Outline is 100 pixels wide and the fill width is progress, at most 99 from the
			// table, so the fill stays inside the frame.
			graphics.drawRect(54, 178, 100, 10);
			graphics.fillRect(54, 180, progress, 6);
		}
	}

	/**
	 * Runs on leaving state -2; the prompt images are needed only there.
	 */
	private void releaseLogoImages()
	{
		this.textImageOne = null;
		this.textImageTwo = null;
		this.textImageThree = null;
	}

	private void handleLogoKey(int input)
	{
		// Keys have no effect until the logo frames have run out and the fallback prompt is up.
		if (titleFallback)
		{
			switch (input)
			{
				case 10:
					loading = true;
					
					try
					{
						// Sends a request with this canvas as listener; the outcome comes back
						// through handleExit.
						billing.ServiceCaller.send(this, 8, "YOUR_APP_ID");
					}
					catch (Exception exception)
					{
						
						// If sending throws, the screen goes straight to the failure prompt.
						loading = false;
						progress = 0;
						loadFailed = true;
						debugCode = 100;
					}
					break;
				case 11:
					// Quitting is refused while a request is pending.
					if (!loading)
					{
						this.releaseImages();
						stop();
						midlet.destroyApp(true);
					}
					break;
			}
		}
	}

	private void ignoreKey(int input)
	{
	}

	/**
	 * Record 1 holds a single boolean written by DataOutputStream.writeBoolean; loadSettings reads
	 * it back with readBoolean.
	 */
	public void saveSettings()
	{
		ByteArrayOutputStream arrayStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(arrayStream);

		try
		{
			dataStream.writeBoolean(optionOn);
			dataStream.close();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}

		byte[] data = arrayStream.toByteArray();
		saveStorage.write(1, data);
	}

	/**
	 * A missing record means optionOn is false; a record that cannot be read leaves optionOn as it
	 * was.
	 */
	public void loadSettings()
	{
		byte[] data = saveStorage.read(1);

		if (data != null)
		{
			DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
			try
			{
				optionOn = dataStream.readBoolean();
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
		}
		else
		{
			optionOn = false;
		}
	}

	private void initLoading()
	{
		// 14 steps fill the 180-pixel bar: drawLoading uses loadStep * 180 / 14, which reaches 180
		// after the final step.
		loadTotal = 14;

		loadStep = 0;
	}

	// loads one resource per frame
	private void loadNextImage()
	{
		// One step per frame, so the bar visibly advances; steps 1 and 3 load nothing but still
		// count.
		if (loadStep == 0)
		{
			numberSmallImage = resources.loadImage("number_small");

		}
		else if (loadStep == 1)
		{
		}
		else if (loadStep == 2)
		{
			hpmpImage = resources.loadImage("hpmp");

		}
		else if (loadStep == 3)
		{
		}
		else if (loadStep == 4)
		{
			mapMode = 3;

		}
		else if (loadStep == 5)
		{
			backgroundId = 0;

		}
		else if (loadStep == 6)
		{
			slotType = 1;

		}
		else if (loadStep == 7)
		{
			layoutMode = 2;

		}
		else if (loadStep == 8)
		{
			itemBackImage = resources.loadImage("item_back");

		}
		else if (loadStep == 9)
		{
			itemSelectImage = resources.loadImage("item_select");

		}
		else if (loadStep == 10)
		{
			itemImage = resources.loadImage("item");
		}
		else if (loadStep == 11)
		{
			taskLabelImage = resources.loadImage("tasklabel");

		}
		else if (loadStep == 12)
		{
			backImage = resources.loadImage("back");

		}
		else
		{
			// Step 13 and any later frame request the title state.
			pendingState = -5;
		}
		++loadStep;
	}

	private void drawLoading(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, 208, 208);

		graphics.setFont(largeFont);
		graphics.setColor(0xbbbbbb);
		graphics.drawString("正在加载...", 104, 102, Graphics.HCENTER | Graphics.BOTTOM);

		graphics.setColor(0xffffff);
		// The 184-pixel outline leaves a 2-pixel margin around the 180-pixel bar drawn from x 14.
		graphics.drawRect(12, 106, 184, 12);

		// progress bar with a shaded gradient
		for (int i = 0; i < loadStep * 180 / loadTotal; i++)
		{
			// Grey level repeats every 64 pixels: i = 0 gives 0x40 + (32 << 2) = 0xC0, i = 32
			// gives 0x40, so the bar shows light-dark-light bands.
			int color = 0x40 + (Math.abs(0x20 - (i & 0x3f)) << 2);
			graphics.setColor(color, color, color);
			graphics.fillRect(14 + i, 108, 1, 9);
		}
	}

	private void resetIntro()
	{
		// Sound defaults to on and no fade is pending, so the prompt is drawn at once.
		transitionTimer = 0;

		soundEnabled = true;
	}

	private void countdownTimer()
	{
		if (transitionTimer > 0)
		{
			--transitionTimer;
		}
	}

	// draw sound cue.
	private void drawSoundPrompt(Graphics graphics)
	{
		if (transitionTimer > 0)
		{
			// A positive timer draws a fade instead of the prompt until countdownTimer brings it
			// to 0.
			GameUtil.drawFade(graphics, 0, 0, 208, 208, 0, transitionTimer);
		}
		else
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, 208, 208);

			graphics.setColor(0xffffff);
			graphics.drawString("打开声音？", 104, 96, Graphics.HCENTER | Graphics.BOTTOM);
			// the unselected answer is drawn in grey
			if (soundEnabled)
			{
				graphics.drawString("是", 52, 112, Graphics.HCENTER | Graphics.TOP);
				graphics.setColor(0x444444);
				graphics.drawString("否", 156, 112, Graphics.HCENTER | Graphics.TOP);

			}
			else
			{
				graphics.drawString("否", 156, 112, Graphics.HCENTER | Graphics.TOP);
				graphics.setColor(0x444444);
				graphics.drawString("是", 52, 112, Graphics.HCENTER | Graphics.TOP);

			}

			graphics.setClip(2, 194, 16, 12);
			// (frameCounter >> 1) % 2 flips every two frames; at 1 the strip moves 16 pixels left,
			// so the clip shows its second frame and the icon blinks.
			graphics.drawImage(okImage, 2 - (frameCounter >> 1) % 2 * 16, 194,
			        Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * Runs on leaving the sound prompt, so soundEnabled already holds the player's answer when the
	 * record is read.
	 */
	private void loadSaveData()
	{
		saveStorage = new SaveStore("Game");

		saveData = saveStorage.read(2);

		// Only a 185-byte record counts as valid; anything else is replaced by a new zero-filled
		// record.
		if (saveData != null && saveData.length == 185)
		{
			if (soundEnabled)
			{
				playerSlot = saveData[0];
				gameSlot = saveData[1];

				// A stored 0 while sound is on becomes 6, so music does not start at volume 0.
				if (playerSlot == 0)
				{
					playerSlot = 6;
				}

				if (gameSlot == 0)
				{
					gameSlot = 6;
				}

			}
			else
			{
				// Sound off stores zeros back into the record so the choice is kept for the next
				// launch.
				playerSlot = 0;
				gameSlot = 0;
				saveData[0] = playerSlot;
				saveData[1] = playerSlot;
				saveStorage.write(2, saveData);

			}

			musicFlag = saveData[2];

		}
		else
		{
			// no valid record yet: create a new one
			saveData = new byte[185];

			// A new record takes its slot values from the sound answer: 6 for on, 0 for off.
			if (soundEnabled)
			{
				playerSlot = 6;
				gameSlot = 6;

			}
			else
			{
				playerSlot = 0;
				gameSlot = 0;

			}

			saveData[0] = playerSlot;
			saveData[1] = gameSlot;
			saveStorage.write(2, saveData);

		}
	}

	private void handleOptionKey(int input)
	{
		// Keys are ignored until any fade has finished.
		if (transitionTimer != 0)
		{
			return;
		}

		switch (input)
		{
			case 4:
				if (!soundEnabled)
				{
					soundEnabled = true;
				}
				break;

			case 5:
			case 10:
				// Confirming leaves the prompt, which triggers loadSaveData, and starts loading
				// resources.
				pendingState = -4;
				break;

			case 6:
				if (soundEnabled)
				{
					soundEnabled = false;
				}
				break;
		}
	}

	private void ignoreKeyPress(int input)
	{
	}

	private void initTitle()
	{
		if (titleImage == null)
		{
			titleImage = resources.loadImage("title_bg");
		}

		playerImage = resources.loadImage("p1");

		stage = 1;
		// When play succeeds, introPhase 2 lets tickFade's setTransition(1) start the track on the
		// next frame.
		if (cursor.play(stage, 0))
		{
			introPhase = 2;
		}

		// fade in when coming from the loading screen
		if (currentState == -4)
		{
			// Coming from the loading screen, the title fades in over 12 frames; entered from
			// elsewhere it appears at once.
			transitionTimer = -12;
		}
		else
		{
			transitionTimer = 0;
		}
	}

	private void tickFade()
	{
		// Called every frame, so music is started as soon as introPhase is no longer 1.
		setTransition((byte) 1);

		if (transitionTimer < 0)
		{
			++transitionTimer;
		}
	}

	// draw the title screen.
	private void drawTitle(Graphics graphics)
	{
		graphics.setClip(0, 0, 208, 208);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 208, 208);

		graphics.drawImage(titleImage, 208 - titleImage.getWidth() >> 1,
		        208 - titleImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);

		if (transitionTimer < 0)
		{
			GameUtil.drawFade(graphics, 0, 0, 208, 208, 0, transitionTimer);
		}
		else
		{
			// blinking prompt
			if ((frameCounter / 5) % 2 == 0)
			{
				// (frameCounter / 5) % 2 keeps the prompt visible for 5 frames and hidden for the
				// next 5.
				graphics.drawImage(playerImage, 104, 180, Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
	}

	private void releaseTitleImage()
	{
		playerImage = null;
	}

	private void handleTitleKey(int input)
	{
		// Any key opens the main menu, but only once the fade-in has finished.
		if (transitionTimer != 0)
		{
			return;
		}

		// allow any key to start the game.
		pendingState = -6;
	}

	private void ignoreKeyRelease(int input)
	{
	}

	/**
	 * Entering the main menu closes the sub-menu, puts the cursor on the first row and cancels any
	 * fade.
	 */
	private void resetGame()
	{
		if (inGame)
		{
			game.inputFlags = 0;
			GameScreen.actionPending = false;
			subSelected = (-1);

		}

		menuCursor = 0;

		transitionTimer = 0;
	}

	private void tickTransition()
	{
		// Negative values fade in; a positive value counts down, and at 1 the switch to
		// returnState is requested, so from 11 the fade-out lasts 10 frames.
		setTransition((byte) 1);

		if (transitionTimer > 0)
		{
			--transitionTimer;

			if (transitionTimer == 1)
			{
				pendingState = returnState;
			}
		}
		else if (transitionTimer < 0)
		{
			++transitionTimer;
		}
	}

	private void drawMainMenu(Graphics graphics)
	{
		graphics.setClip(0, 0, 208, 208);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 208, 208);

		// On the frame that hands over to the game only black is drawn.
		if (pendingState == -7)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, 208, 208);

			return;
		}
		else if (inGame)
		{
			// In game the map stays visible behind a six-entry menu.
			game.paintMap(graphics);

			GameUtil.drawPanel(graphics, backgroundId, 40, 40, 128, 128);

			graphics.setColor(0xc995fe);
			// Bar row follows the cursor: row 2 puts it at y 56 + 32 = 88.
			graphics.fillRect(48, 56 + (menuCursor << 4), 112, 16);

			GameUtil.drawOutlinedText
			(
			        graphics, GameStrings.mainMenuItems[6], 104, 56, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0x2e58ff
			);

			GameUtil.drawOutlinedText
			(
			        graphics, GameStrings.mainMenuItems[7], 104, 72, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0x2e58ff
			);

			GameUtil.drawOutlinedText
			(
			        graphics, GameStrings.mainMenuItems[8], 104, 88, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0x2e58ff
			);

			GameUtil.drawOutlinedText
			(
			        graphics, GameStrings.mainMenuItems[9], 104, 104, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0x2e58ff
			);

			GameUtil.drawOutlinedText
			(
			        graphics, GameStrings.mainMenuItems[10], 104, 120, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0x2e58ff
			);

			GameUtil.drawOutlinedText
			(
			        graphics, GameStrings.mainMenuItems[2], 104, 136, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0x2e58ff
			);

			// character selection sub-menu
			if (subSelected > -1)
			{
				// Sub-panel opens at x 128 beside the highlighted row; its entries are 20 pixels
				// apart from 8 pixels below the panel top.
				GameUtil.drawPanel
				(
				        graphics, backgroundId, Math.min(128, 128), 54 + (menuCursor << 4), 80, 56
				);

				graphics.setColor(0xc995fe);
				graphics.fillRect
				(
				        Math.min(128, 128) + 8, 54 + (menuCursor << 4) + 8 + 20 * subSelected, 64, 20
				);

				graphics.setColor(0xb07040);

				for (int i = 0; i < 2; i++)
				{
					graphics.drawString
					(
					        GameStrings.characterNames[i], Math.min(128, 128) + 40, 54 + (menuCursor << 4)
					        + 8 + 20 * i, Graphics.HCENTER | Graphics.TOP
					);
				}
			}

			graphics.setClip(190, 194, 16, 12);
			graphics.drawImage(backImage, 190 - (frameCounter >> 1) % 2 * 16, 194,
			        Graphics.TOP | Graphics.LEFT);

		}
		else
		{
			graphics.drawImage(titleImage, 208 - titleImage.getWidth() >> 1,
			        208 - titleImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);

			GameUtil.drawPanel(graphics, backgroundId, 40, 40, 128, 128);

			// Byte 3 of the save record chooses the layout: 0 gives five entries starting at y 64,
			// any other value six entries starting at y 56, the first of them item 0.
			if (saveData[3] == 0)
			{
				graphics.setColor(0xc995fe);
				graphics.fillRect(48, 64 + (menuCursor << 4), 112, 16);

				GameUtil.drawOutlinedText
				(
				        graphics, GameStrings.mainMenuItems[1], 104, 64, Graphics.HCENTER | Graphics.TOP,
				        0xffffff, 0x2e58ff
				);

				GameUtil.drawOutlinedText
				(
				        graphics, GameStrings.mainMenuItems[3], 104, 80, Graphics.HCENTER | Graphics.TOP,
				        0xffffff, 0x2e58ff
				);

				GameUtil.drawOutlinedText
				(
				        graphics, GameStrings.mainMenuItems[4], 104, 96, Graphics.HCENTER | Graphics.TOP,
				        0xffffff, 0x2e58ff
				);

				GameUtil.drawOutlinedText
				(
				        graphics, GameStrings.mainMenuItems[5], 104, 112, Graphics.HCENTER | Graphics.TOP,
				        0xffffff, 0x2e58ff
				);

				GameUtil.drawOutlinedText
				(
				        graphics, GameStrings.mainMenuItems[12], 104, 128, Graphics.HCENTER | Graphics.TOP,
				        0xffffff, 0x2e58ff
				);

			}
			else
			{
				graphics.setColor(0xc995fe);
				graphics.fillRect(48, 56 + (menuCursor << 4), 112, 16);

				GameUtil.drawOutlinedText
				(
				        graphics, GameStrings.mainMenuItems[0], 104, 56, Graphics.HCENTER | Graphics.TOP,
				        0xffffff, 0x2e58ff
				);

				GameUtil.drawOutlinedText
				(
				        graphics, GameStrings.mainMenuItems[1], 104, 72, Graphics.HCENTER | Graphics.TOP,
				        0xffffff, 0x2e58ff
				);

				GameUtil.drawOutlinedText
				(
				        graphics, GameStrings.mainMenuItems[3], 104, 88, Graphics.HCENTER | Graphics.TOP,
				        0xffffff, 0x2e58ff
				);

				GameUtil.drawOutlinedText
				(
				        graphics, GameStrings.mainMenuItems[4], 104, 104, Graphics.HCENTER | Graphics.TOP,
				        0xffffff, 0x2e58ff
				);

				GameUtil.drawOutlinedText
				(
				        graphics, GameStrings.mainMenuItems[5], 104, 120, Graphics.HCENTER | Graphics.TOP,
				        0xffffff, 0x2e58ff
				);

				GameUtil.drawOutlinedText
				(
				        graphics, GameStrings.mainMenuItems[12], 104, 136, Graphics.HCENTER | Graphics.TOP,
				        0xffffff, 0x2e58ff
				);

			}
		}

		graphics.setClip(2, 194, 16, 12);
		graphics.drawImage(okImage, 2 - (frameCounter >> 1) % 2 * 16, 194, Graphics.TOP
		        | Graphics.LEFT);

		// A fade in either direction covers the whole menu, icons included.
		if (transitionTimer > 0)
		{
			GameUtil.drawFade(graphics, 0, 0, 208, 208, 0, transitionTimer);
		}
		else
		{
			if (transitionTimer < 0)
			{
				GameUtil.drawFade(graphics, 0, 0, 208, 208, 0, transitionTimer);
			}
		}
	}

	private void idleTick()
	{
	}

	private void handleMainMenuKey(int input)
	{
		// Input is ignored while a fade is running, so a confirm cannot start a second transition.
		if (transitionTimer != 0)
		{
			return;
		}

		switch (input)
		{
			case 2:
				if (inGame)
				{
					if (subSelected == (-1))
					{
						// Adding count - 1 and taking the remainder moves up with wrap-around: row
						// 0 becomes row 5.
						menuCursor = (byte) ((menuCursor + 5) % 6);

					}
					else
					{
						// With two entries, moving either way just toggles between 0 and 1.
						subSelected = (byte) ((subSelected + 2 - 1) % 2);

					}
				}
				else
				{
					if (saveData[3] == 0)
					{
						menuCursor = (byte) ((menuCursor + 4) % 5);

					}
					else
					{
						menuCursor = (byte) ((menuCursor + 5) % 6);

					}
				}
				break;

			case 5:
			case 10:
				// The same row means different things per layout: outside the game in the
				// five-entry layout row 0 starts the story and row 4 asks to quit; in the
				// six-entry layout row 0 goes straight to the game and row 1 to the story.
				switch (menuCursor)
				{
					case 0:
						if (inGame)
						{
							pendingState = -8;
							targetIndex = 6;

						}
						else
						{
							if (saveData[3] == 0)
							{
								confirmFlag = false;
								returnState = 3;
								// Starts a 10-frame fade-out; tickTransition then requests
								// returnState.
								transitionTimer = 11;

							}
							else
							{
								confirmFlag = true;
								returnState = -7;
								transitionTimer = 11;

							}
						}
						break;
					case 1:
						if (inGame)
						{
							pendingState = -8;
							targetIndex = 1;

						}
						else
						{
							if (saveData[3] == 0)
							{
								pendingState = 2;

							}
							else
							{
								confirmFlag = false;
								returnState = 3;
								transitionTimer = 11;

							}
						}
						break;
					case 2:
						if (inGame)
						{
							if (subSelected == (-1))
							{
								// With BattleState.dirtyFlag set, confirming first opens the
								// character sub-menu on BattleState.currentSide; confirming there
								// opens the menu screen.
								if (BattleState.dirtyFlag)
								{
									subSelected = BattleState.currentSide;

								}
								else
								{
									pendingState = -8;
									targetIndex = 3;

								}
							}
							else
							{
								pendingState = -8;
								targetIndex = 3;

							}
						}
						else
						{
							if (saveData[3] == 0)
							{
								pendingState = 1;

							}
							else
							{
								pendingState = 2;

							}
						}
						break;
					case 3:
						if (inGame)
						{
							pendingState = -8;
							targetIndex = 0;

						}
						else
						{
							if (saveData[3] == 0)
							{
								pendingState = 4;

							}
							else
							{
								pendingState = 1;

							}
						}
						break;
					case 4:
						if (inGame)
						{
							if (subSelected == (-1))
							{
								if (BattleState.dirtyFlag)
								{
									subSelected = BattleState.currentSide;

								}
								else
								{
									pendingState = -8;
									targetIndex = 2;

								}
							}
							else
							{
								pendingState = -8;
								targetIndex = 2;

							}
						}
						else
						{
							if (saveData[3] == 0)
							{
								dialogType = 0;
								pendingState = -9;

							}
							else
							{
								pendingState = 4;

							}
						}
						break;
					case 5:
						if (inGame)
						{
							pendingState = 6;

						}
						else
						{
							dialogType = 0;
							pendingState = -9;

						}
						break;
				}
				break;

			case 8:
				if (inGame)
				{
					if (subSelected == (-1))
					{
						menuCursor = (byte) ((menuCursor + 1) % 6);

					}
					else
					{
						subSelected = (byte) ((subSelected + 2 - 1) % 2);

					}
				}
				else
				{
					if (saveData[3] == 0)
					{
						menuCursor = (byte) ((menuCursor + 1) % 5);

					}
					else
					{
						menuCursor = (byte) ((menuCursor + 1) % 6);

					}
				}
				break;

			case 11:
				if (inGame)
				{
					if (subSelected == (-1))
					{
						// Outside the sub-menu this key closes the in-game menu and returns to the
						// game.
						pendingState = -7;

					}
					else
					{
						subSelected = (-1);
					}
				}
				break;
		}
	}

	private void ignoreKeyUp(int input)
	{
	}

	private void openMenu()
	{
		// Runs on entering state -8 with the mode chosen in the main menu.
		menu.setMode(targetIndex);
	}

	private void checkAchievement()
	{
		// Runs when state -8 is left; node 0x0f's status is recomputed only when it is already 2
		// or 3.
		menu.pause();

		if ((UnitTable.nodes[0x0f].status == 2) || (UnitTable.nodes[0x0f].status == 3))
		{
			UnitTable.nodes[0x0f].status = 2;
			for (int i = 0; i < 16; i++)
			{
				if (BattleState.skillIds[i] == 0x31)
				{
					// It becomes 3 when any of the 16 skill ids equals 0x31, and stays 2
					// otherwise.
					UnitTable.nodes[0x0f].status = 3;

					break;
				}
			}
		}
	}

	private void tickFadeToMenu()
	{
		setTransition((byte) 1);

		// A positive timer sends the player back to the main menu on the next frame; otherwise the
		// fade-in runs and, once it is done, the menu's timers tick.
		if (transitionTimer > 0)
		{
			pendingState = -6;
		}
		else if (transitionTimer < 0)
		{
			++transitionTimer;
		}
		else
		{
			menu.tickTimers();
		}
	}

	private void drawSubMenu(Graphics graphics)
	{
		// While leaving, nothing is drawn and the last frame stays on screen.
		if (transitionTimer > 0)
		{
			// nothing is drawn while leaving
		}
		else if (transitionTimer == 0)
		{
			menu.paint(graphics);
		}
		else if (transitionTimer < 0)
		{
			menu.paint(graphics);

			GameUtil.drawFade(graphics, 0, 0, 208, 208, 0, transitionTimer);
		}
	}

	private void handleSubMenuKey(int input)
	{
		menu.handleKey(input);
	}

	private void ignoreKeyHold(int input)
	{
	}

	// preselects the entry of the screen the menu was opened from
	private void chooseMenuIndex()
	{
		// currentState still names the screen being left, so returning from help (1) highlights
		// row 1, from about (4) row 2 and from the quit dialog (-9) row 3, which are the rows that
		// open those screens.
		if (currentState == 1)
		{
			menuIndex = 1;

		}
		else if (currentState == 4)
		{
			menuIndex = 2;

		}
		else if (currentState == -9)
		{
			menuIndex = 3;

		}
		else
		{
			menuIndex = 0;

		}

		if (!inGame)
		{
		}
	}

	private void tickFadeOut()
	{
		setTransition((byte) 1);
	}

	private void drawOptionsMenu(Graphics graphics)
	{
		graphics.setClip(0, 0, 208, 208);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 208, 208);

		if (inGame)
		{
			game.paintMap(graphics);

		}

		GameUtil.drawPanel(graphics, backgroundId, 40, 40, 128, 128);

		graphics.setColor(0xc995fe);
		// Rows are 20 pixels apart here: index 2 puts the bar at y 104.
		graphics.fillRect(48, 64 + menuIndex * 20, 112, 20);

		GameUtil.drawOutlinedText
		(
		        graphics, GameStrings.mainMenuItems[3], 104, 64, Graphics.HCENTER | Graphics.TOP, 0xffffff,
		        0x2e58ff
		);

		GameUtil.drawOutlinedText
		(
		        graphics, GameStrings.mainMenuItems[4], 104, 84, Graphics.HCENTER | Graphics.TOP, 0xffffff,
		        0x2e58ff
		);

		GameUtil.drawOutlinedText
		(
		        graphics, GameStrings.mainMenuItems[5], 104, 104, Graphics.HCENTER | Graphics.TOP,
		        0xffffff, 0x2e58ff
		);

		GameUtil.drawOutlinedText
		(
		        graphics, GameStrings.mainMenuItems[11], 104, 124, Graphics.HCENTER | Graphics.TOP,
		        0xffffff, 0x2e58ff
		);

		graphics.setClip(2, 194, 16, 12);
		graphics.drawImage(okImage, 2 - (frameCounter >> 1) % 2 * 16, 194,
		        Graphics.TOP | Graphics.LEFT);

		graphics.setClip(190, 194, 16, 12);
		graphics.drawImage(backImage, 190 - (frameCounter >> 1) % 2 * 16, 194,
		        Graphics.TOP | Graphics.LEFT);
	}

	private void noopBack()
	{
	}

	private void handleOptionsKey(int input)
	{
		if (transitionTimer != 0)
		{
			return;
		}

		switch (input)
		{
			case 2:
				// Four entries with wrap-around: index 0 moves to 3.
				menuIndex = (menuIndex + 3) % 4;
				break;

			case 5:
			case 10:
				switch (menuIndex)
				{
					case 0:
						pendingState = 2;
						break;
					case 1:
						pendingState = 1;
						break;
					case 2:
						pendingState = 4;
						break;
					case 3:
						// In game the last row asks to leave the game (type 1); outside it asks to
						// quit the program (type 0).
						if (inGame)
						{
							dialogType = 1;

						}
						else
						{
							dialogType = 0;
						}
						pendingState = -9;
						break;
				}
				break;

			case 8:
				menuIndex = (menuIndex + 1) % 4;
				break;

			case 11:
				// Back from the options menu always returns to the main menu.
				pendingState = -6;
				break;
		}
	}

	private void ignoreKeyRepeat(int input)
	{
	}

	public void initStory()
	{
		// Starts with a 12-frame fade-in and the scroll at the top.
		transitionTimer = -12;
		scrollPos = 0;
		// Window is 176 pixels wide and 51 high; the text is wrapped once here and drawStory only
		// shifts it.
		textPanel.setSize(176, 51);
		textPanel.setFont(largeFont);
		textPanel.wrap("\u9ed1\u80e1\u5b50\u7231\u5fb7\u8499\u00b7\u8482\u5947\uff0c\u4e00\u4e2a\u4f20\u5947\u7684\u6d77\u76d7\uff0c\u4ed6\u75af\u72c2\u7684\u63a0\u593a\u8239\u53ea\u548c\u8d22\u5b9d\uff0c\u7136\u800c\u72e1\u733e\u591a\u7591\u7684\u4ed6\u4ece\u6ca1\u628a\u85cf\u5b9d\u5904\u544a\u8bc9\u7ed9\u4efb\u4f55\u4eba\u3002\u968f\u7740\u4e00\u6b21\u6d77\u6218\u7684\u60e8\u8d25,\u8482\u5947\u7684\u5b9d\u85cf\u518d\u4e5f\u6ca1\u6709\u4eba\u77e5\u6653\u3002\u5c81\u6708\u7684\u6d41\u901d,\u201c\u9ed1\u80e1\u5b50\u7684\u5b9d\u85cf\u201d\u5df2\u4e0d\u518d\u5355\u662f\u8d22\u5bcc\u7684\u8c61\u5f81,\u800c\u662f\u6210\u4e3a\u6d77\u76d7\u754c\u6743\u5a01\u7684\u8c61\u5f81\u3002");
		soundPressed = false;
	}

	private void idleUpdate()
	{
	}

	// scrolls the story text, then starts the game
	private void tickStory()
	{
		// Timer above 0 fades out and requests the game at 1; below 0 fades in; at 0 the text
		// scrolls.
		setTransition((byte) 1);

		if (transitionTimer > 0)
		{
			--transitionTimer;

			if (transitionTimer == 1)
			{
				pendingState = -7;
			}
		}
		else if (transitionTimer < 0)
		{
			++transitionTimer;
		}
		else
		{
			if (!soundPressed)
			{
				// Normal speed is one pixel every second frame; while the fast-forward flag is set
				// it moves 2 pixels every frame.
				if (frameCounter % 2 == 0)
				{
					++scrollPos;
				}
			}
			else
			{
				scrollPos += 2;
			}

			// Done once the text has left the window: with a 100-pixel text this happens at
			// scrollPos 151, when its top is at 37, above the window top at 137.
			if (scrollPos >= (51 + textPanel.getTextHeight()))
			{
				this.transitionTimer = 11;
			}
		}
	}

	// draw the storyline.
	private void drawStory(Graphics graphics)
	{
		if (transitionTimer > 0)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, 208, 208);

			GameUtil.drawFade(graphics, 0, 0, 208, 208, 0, transitionTimer);
		}
		else if (transitionTimer == 0)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, 208, 208);

			graphics.setClip(16, 137, 176, 51);
			// 188 is the window bottom (137 + 51), so at scrollPos 0 the text starts just below
			// the window and rises into it.
			textPanel.drawAll(graphics, 16, 188 - scrollPos, 0xffffff);

			graphics.setClip(2, 194, 16, 12);
			graphics.drawImage(okImage, 2 - (frameCounter >> 1) % 2 * 16, 194,
			        Graphics.TOP | Graphics.LEFT);
		}
		else if (transitionTimer < 0)
		{
			GameUtil.drawFade(graphics, 0, 0, 208, 208, 0, transitionTimer);
		}

	}

	private void handleStoryKey(int input)
	{
		if (transitionTimer != 0)
		{
			return;
		}

		// Code 10 skips the rest of the story; code 5 speeds it up until handleStoryRelease clears
		// the flag.
		if (input == 10)
		{
			this.transitionTimer = 11;
		}
		else if (input == 5)
		{
			soundPressed = true;
		}
	}

	private void handleStoryRelease(int input)
	{
		if (input == 5)
		{
			soundPressed = false;
		}
	}

	private void resetMenuIndex()
	{
		menuIndex = 0;
	}

	private void fadeIn()
	{
		setTransition((byte) 1);
	}

	private void drawSoundConfirm(Graphics graphics)
	{
		// Same screen is used in and out of the game; confirming returns to the options menu or
		// the main menu.
		GameUtil.drawPanel(graphics, backgroundId, 0, 0, 208, 208);

		graphics.setColor(0xb07040);
		graphics.drawString("打开声音？", 104, 69, Graphics.HCENTER | Graphics.BOTTOM);

		if (soundEnabled)
		{
			// The box is filled in the text colour behind the selected label, the other label is
			// drawn plainly and the selected one is then drawn outlined on top; the yes label is
			// centred on x 69, the no label on x 138.
			graphics.fillRect(69 - (yesWidth >> 1), 138 - lineHeight, yesWidth, lineHeight);
			graphics.drawString("否", 138 - (noWidth >> 1), 138 - lineHeight, Graphics.LEFT
			        | Graphics.TOP);

			GameUtil.drawOutlinedText
			(
			        graphics, "是", 69 - (yesWidth >> 1), 138 - lineHeight, Graphics.LEFT | Graphics.TOP,
			        0xb07040, 0xf8b850
			);

		}
		else
		{
			graphics.fillRect(138 - (noWidth >> 1), 138 - lineHeight, noWidth, lineHeight);
			graphics.drawString("是", 69 - (yesWidth >> 1), 138 - lineHeight, Graphics.LEFT
			        | Graphics.TOP);

			GameUtil.drawOutlinedText
			(
			        graphics, "否", 138 - (noWidth >> 1), 138 - lineHeight, Graphics.LEFT | Graphics.TOP,
			        0xb07040, 0xf8b850
			);

		}
	}

	private void idleStep()
	{
	}

	private void handleConfirmKey(int input)
	{
		switch (input)
		{
			// toggles the sound
			case 4:
			case 6:
				if (soundEnabled)
				{
					// setTransition does nothing while sound is off, so the flag is forced on
					// first for the stop to take effect, after the track position is saved, and
					// then turned off.
					soundEnabled = true;

					this.setTransition((byte) 2);
					savedCursorY = cursor.loopCount;
					savedCursorX = cursor.trackId;
					soundEnabled = false;

				}
				else
				{
					soundEnabled = true;
					// Turning sound back on restores volume 6 and replays the position saved when
					// it was turned off.
					playerSlot = 6;
					cursor.play(savedCursorY, savedCursorX);
					introPhase = 2;

				}
				break;

			case 5:
			case 10:
				// Confirming with sound off repeats the forced stop; with sound on it replays the
				// saved track.
				if (!soundEnabled)
				{
					soundEnabled = true;

					this.setTransition((byte) 2);
					soundEnabled = false;

				}
				else
				{
					if (cursor.play(savedCursorY, savedCursorX))
					{
						introPhase = 2;

					}
				}

				introPhase = 2;

				// In game the player returns to the options menu, otherwise to the main menu.
				if (inGame)
				{
					pendingState = 6;

				}
				else
				{
					pendingState = -6;

				}
				break;
		}
	}

	private void ignoreKeyMove(int input)
	{
	}

	// help text.
	private void initHelp()
	{
		// Help text starts at the top and does not scroll until a key sets a speed.
		scrollPos = 0;
		scrollSpeed = 0;
		textPanel.setSize(176, 176);
		// Wrapped for the 176×176 window drawn by drawCredits.
		textPanel.wrap("[\u6545\u4e8b\u5185\u5bb9:]/n\u6d77\u76d7\u7684\u4e16\u754c,\u63a0\u593a\u7684\u4e16\u754c,\u8d22\u5b9d\u7684\u4e16\u754c.\u5728\u8fd9\u4e2a\u6df7\u4e71\u5e76\u5145\u6ee1\u8840\u8165\u4e16\u754c\u4e2d,\u6ca1\u6709\u4eba\u4e0d\u77e5\u9053\u9ed1\u80e1\u5b50\u8482\u5947,\u4ed6\u75af\u72c2\u5730\u63a0\u593a\u8239\u961f\u548c\u57ce\u5e02,\u56e4\u79ef\u4e86\u5927\u91cf\u7684\u91d1\u94f6\u73e0\u5b9d,\u4f46\u9664\u4e86\u9ed1\u80e1\u5b50\u6ca1\u6709\u4eba\u77e5\u9053\u8fd9\u6279\u8d22\u5b9d\u57cb\u85cf\u7684\u4f4d\u7f6e\u2026\u2026\u968f\u7740\u9ed1\u80e1\u5b50\u8482\u5947\u5728\u6d77\u6218\u4e2d\u7684\u60e8\u8d25,\u4ed6\u7684\u5b9d\u85cf\u4f3c\u4e4e\u4e5f\u968f\u7740\u4ed6\u4e00\u8d77\u6c89\u5165\u5927\u6d77,\u518d\u4e5f\u6ca1\u6709\u4eba\u77e5\u9053.\u6162\u6162\u7684,\u8fd9\u6279\u8d22\u5b9d\u6210\u4e86\u6d77\u76d7\u754c\u7684\u795e\u8bdd,\u6bcf\u4e00\u540d\u6d77\u76d7\u90fd\u5e0c\u671b\u81ea\u5df1\u80fd\u62e5\u6709\u8fd9\u6279\u8d22\u5b9d,\u5b83\u4e0d\u4ec5\u4ec5\u662f\u8d22\u5bcc,\u66f4\u662f\u6d77\u76d7\u754c\u6743\u5a01\u7684\u8c61\u5f81\u2026\u2026/n/n[\u64cd\u4f5c\u8bf4\u660e]/n\u5de6\u8f6f\u952e-\u5f00\u542f/\u5173\u95ed\u83dc\u5355/n\u6570\u5b57\u952e9-\u5207\u6362\u89d2\u8272/n\u65b9\u5411\u952e-\u89d2\u8272\u65b9\u5411\u63a7\u5236/n\u6570\u5b57\u952e1-\u4f7f\u7528\u9053\u5177/n\u6570\u5b57\u952e5-\u653b\u51fb/\u9009\u62e9/n\u6570\u5b57\u952e7-\u5207\u6362\u6280\u80fd/n\u6570\u5b57\u952e3-\u4f7f\u7528\u6280\u80fd/n\u6570\u5b57\u952e2/4/6/8-\u89d2\u8272\u65b9\u5411\u63a7\u5236/p");
		textPanel.setFont(largeFont);
	}

	// scrolls the text by the current speed within its bounds
	private void tickScroll()
	{
		setTransition((byte) 1);

		if (scrollSpeed > 0)
		{
			// Scroll limit is text height - 176: with a 300-pixel text and speed 4, scrollPos 121
			// fails 121 <= 120, so it is clamped to 124 and the speed reset to 0.
			if (scrollPos <= textPanel.getTextHeight() - 176 - scrollSpeed)
			{
				scrollPos += scrollSpeed;

			}
			else if (textPanel.getTextHeight() > 176)
			{
				scrollPos = textPanel.getTextHeight() - 176;
				scrollSpeed = 0;

			}
		}
		else if (scrollSpeed < 0)
		{
			// Scrolling up stops exactly at 0: with speed -4 and scrollPos 3 it is clamped to 0
			// and the speed reset.
			if (scrollPos >= -scrollSpeed)
			{
				scrollPos += scrollSpeed;

			}
			else
			{
				scrollPos = 0;
				scrollSpeed = 0;

			}
		}
	}

	private void drawCredits(Graphics graphics)
	{
		GameUtil.drawPanel(graphics, backgroundId, 0, 0, 208, 208);

		graphics.setColor(0xb07040);

		// scroll arrows
		if (scrollPos > 0)
		{
			// Ten lines from one tip to the points 104-5 to 104+4 on y 16 fill a small triangle;
			// it appears only while there is text above the window.
			for (int i = -5; i < 5; i++)
			{
				graphics.drawLine(104, 8, 104 + i, 16);
			}
		}

		// Lower arrow appears only while the text extends below the window.
		if (scrollPos < textPanel.getTextHeight() - 176)
		{
			for (int i = -5; i < 5; i++)
			{
				graphics.drawLine(104, 200, 104 + i, 192);
			}
		}

		graphics.setClip(2, 194, 16, 12);
		graphics.drawImage(okImage, 2 - (frameCounter >> 1) % 2 * 16, 194,
		        Graphics.TOP | Graphics.LEFT);

		graphics.setClip(16, 16, 176, 176);
		textPanel.drawAll(graphics, 16, 16 - scrollPos, 0xb07040);

	}

	private void idleCredits()
	{
	}

	private void handleScrollKey(int input)
	{
		switch (input)
		{
			case 2:
				// Each press changes the speed by 2 within -4 to 4, so two presses reach full
				// speed and an opposite press slows down before reversing.
				if (scrollSpeed > -4)
				{
					scrollSpeed -= 2;
				}
				break;

			case 5:
			case 10:
				if (inGame)
				{
					pendingState = 6;

				}
				else
				{
					pendingState = -6;

				}
				break;

			case 8:
				if (scrollSpeed < 4)
				{
					scrollSpeed += 2;
				}
				break;

		}
	}

	private void ignoreScrollKey(int input)
	{
	}

	private void initAbout()
	{
		scrollPos = 0;
		scrollSpeed = 0;
		// Same 176×176 window as the help text.
		textPanel.setSize(176, 176);
		textPanel.wrap("加勒比传奇/n版本: 1.0/n版权所有:/n海港游戏工作室/nwww.harborgames.example/n客服电话：/n010-55550100/n客服Email：/nsupport@harborgames.example");
		textPanel.setFont(largeFont);
	}

	private void tickAbout()
	{
		// Same bounds and clamping as tickScroll, applied to the about text.
		setTransition((byte) 1);

		if (scrollSpeed > 0)
		{
			if (scrollPos <= textPanel.getTextHeight() - 176 - scrollSpeed)
			{
				scrollPos += scrollSpeed;

			}
			else if (textPanel.getTextHeight() > 176)
			{
				scrollPos = textPanel.getTextHeight() - 176;
				scrollSpeed = 0;

			}
		}
		else if (scrollSpeed < 0)
		{
			if (scrollPos >= -scrollSpeed)
			{
				scrollPos += scrollSpeed;

			}
			else
			{
				scrollPos = 0;
				scrollSpeed = 0;

			}
		}

	}

	private void drawAbout(Graphics graphics)
	{
		GameUtil.drawPanel(graphics, backgroundId, 0, 0, 208, 208);

		graphics.setColor(0xb07040);

		// Arrows work as in drawCredits.
		if (scrollPos > 0)
		{
			for (int i = -5; i < 5; i++)
			{
				graphics.drawLine(104, 8, 104 + i, 16);
			}
		}

		if (scrollPos < textPanel.getTextHeight() - 176)
		{
			for (int i = -5; i < 5; i++)
			{
				graphics.drawLine(104, 200, 104 + i, 192);
			}
		}

		graphics.setClip(2, 194, 16, 12);
		graphics.drawImage(okImage, 2 - (frameCounter >> 1) % 2 * 16, 194,
		        Graphics.TOP | Graphics.LEFT);

		graphics.setClip(16, 16, 176, 176);
		textPanel.drawAll(graphics, 16, 16 - scrollPos, 0xb07040);
	}

	private void idleAbout()
	{
	}

	private void handleAboutKey(int input)
	{
		switch (input)
		{
			case 2:
				// Same speed steps as handleScrollKey.
				if (scrollSpeed > -4)
				{
					scrollSpeed -= 2;
				}
				break;

			case 5:
			case 10:
				if (inGame)
				{
					pendingState = 6;

				}
				else
				{
					pendingState = -6;

				}
				break;

			case 8:
				if (scrollSpeed < 4)
				{
					scrollSpeed += 2;
				}
				break;

		}
	}

	private void ignoreAboutKey(int input)
	{
	}

	private void startGame()
	{
		// Entering the game state from the menus resumes the running game with its input cleared
		// instead of building a new one.
		menuCursor = 0;

		// resume a running game
		if (inGame)
		{
			game.inputFlags = 0;

			return;
		}

		random = new Random();

		// Any earlier GameScreen is released before the new one is built.
		if (game != null)
		{
			game.release();
			game = null;
		}

		game = new GameScreen(this);

		// First GameScreen.updateState runs here; while -7 stays pending, updateState of the
		// canvas keeps calling it every frame.
		game.updateState();

		inGame = true;
	}

	private void updateGame()
	{
		// Per-frame work of the game state is delegated to the GameScreen.
		game.leaveState();
	}

	private void drawGame(Graphics graphics)
	{
		game.paintState(graphics);
	}

	/**
	 * Runs on leaving the game state; while inGame is true the game is kept so menus and dialogs
	 * can return to it, and it is released only after inGame has been cleared, as handlePauseKey
	 * does.
	 */
	private void stopGame()
	{
		if (inGame)
		{
			return;
		}

		if (game != null)
		{
			game.release();
		}

		game = null;
	}

	private void handleGameKey(int input)
	{
		game.onKeyPressed(input);
	}

	private void handleGameKeyRelease(int input)
	{
		game.onKeyReleased(input);
	}

	// prepares the text of the confirmation dialog
	public void drawExitDialog()
	{
		// Only dialog type 2 opens with the yes answer highlighted; all others start on no.
		if (dialogType == 2)
		{
			confirmOn = true;
		}
		else
		{
			confirmOn = false;
		}

		// Prompt is wrapped into a 96×64 area; types 0 and 1 use fixed prompts, types 2 to 4
		// entries of GameStrings.taskHelpTexts, type 3 with BattleState.counter between two of
		// them.
		textPanel.setSize(96, 64);
		textPanel.setFont(largeFont);

		if (dialogType == 0)
		{
			textPanel.wrap("退出程序？");

		}
		else if (dialogType == 1)
		{
			textPanel.wrap("退出游戏？");

		}
		else if (dialogType == 2)
		{
			textPanel.wrap(GameStrings.taskHelpTexts[14]);

		}
		else if (dialogType == 3)
		{
			textPanel.wrap(GameStrings.taskHelpTexts[20] + "/n" + BattleState.counter + "/n/n"
			        + GameStrings.taskHelpTexts[15]);

		}
		else if (dialogType == 4)
		{
			textPanel.wrap(GameStrings.taskHelpTexts[24]);

		}
	}

	public void tickExit()
	{
		setTransition((byte) 1);
	}

	public void idleExit()
	{
	}

	public void drawPause(Graphics graphics)
	{
		if (inGame)
		{
			// In game the map stays visible behind the dialog while GameScreen.mapId is below 56.
			if (GameScreen.mapId < 56)
			{
				game.paintMap(graphics);

			}
		}
		else
		{
			graphics.setColor(0xb07040);
		}

		graphics.setFont(largeFont);
		GameUtil.drawPanel(graphics, backgroundId, 40, 40, 128, 128);
		textPanel.drawLine(graphics, 56, 56, 0xb07040, 0);

		// Drawn like the sound confirmation: a filled box behind the selected answer, the other
		// plain, the selected one outlined, here around x 80 and x 129 on row y 130.
		if (confirmOn)
		{
			graphics.fillRect
			(
			        80 - (yesWidth >> 1), 129, yesWidth, lineHeight
			);

			graphics.drawString
			(
			        "否", 129 - (noWidth >> 1), 130, Graphics.LEFT | Graphics.TOP
			);

			GameUtil.drawOutlinedText
			(
			        graphics, "是", 81 - (yesWidth >> 1), 130, Graphics.LEFT | Graphics.TOP,
			        0xb07040, 0xf8b850
			);

		}
		else
		{
			graphics.fillRect
			(
			        128 - (noWidth >> 1), 129, noWidth, lineHeight
			);

			graphics.drawString
			(
			        "是", 81 - (yesWidth >> 1), 130, Graphics.LEFT | Graphics.TOP
			);

			GameUtil.drawOutlinedText
			(
			        graphics, "否", 129 - (noWidth >> 1), 130, Graphics.LEFT | Graphics.TOP,
			        0xb07040, 0xf8b850
			);

		}

		graphics.setClip(2, 194, 16, 12);
		graphics.drawImage(okImage, 2 - (frameCounter >> 1) % 2 * 16, 194,
		        Graphics.TOP | Graphics.LEFT);

	}

	public void handlePauseKey(int input)
	{
		// Either horizontal code flips the highlighted answer.
		switch (input)
		{
			case 4:
			case 6:
				if (confirmOn)
				{
					confirmOn = false;

				}
				else
				{
					confirmOn = true;
				}
				break;

			case 5:
			case 10:
				if (confirmOn)
				{
					switch (dialogType)
					{
						// Yes on type 0 ends any running game and goes to the closing screen,
						// which quits the application.
						case 0:
							if (inGame)
							{
								inGame = false;
								stopGame();
							}

							pendingState = -10;
							return;

						// Yes on type 1 ends the running game and goes back to the title.
						case 1:
							if (inGame)
							{
								inGame = false;
								stopGame();
							}

							pendingState = -5;
							return;

						default:
							// previousState was set to the state the dialog was opened from when
							// -9 was entered.
							pendingState = previousState;
							return;
					}
				}

				// Answering no returns to that state; in game, unless the dialog is type 1 or 2,
				// map 47 also sets the game's next state to 44.
				pendingState = previousState;

				if (inGame && dialogType != 1 && dialogType != 2)
				{
					if (GameScreen.mapId == 47)
					{
						game.nextState = 44;

					}
				}
				break;
		}
	}

	public void ignorePauseKey(int input)
	{
	}

	private void initSplash()
	{
		// 20 frames of the closing text, at least about 1.2 seconds at 62 ms per frame.
		transitionTimer = 20;

		textPanel.setSize(176, 176);
		textPanel.wrap("Harbor Games");
		textPanel.setFont(largeFont);
	}

	// quits the application when the countdown ends
	private void tickSplash()
	{
		// When the countdown reaches 0 the images are released, the loop stopped and the
		// application destroyed.
		if (transitionTimer > 0)
		{
			--transitionTimer;

			if (transitionTimer == 0)
			{
				releaseImages();
				stop();
				midlet.destroyApp(true);
			}
		}
	}

	private void drawBlack(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, 208, 208);
		// Closing text is drawn in white at y 96 on black.
		textPanel.drawAll(graphics, 16, 96, 0xffffff);
	}

	private void idleSplash()
	{
	}

	// controls the background music; does nothing while the sound is off
	public void setTransition(byte type)
	{
		// Nothing happens while sound is off; callers that must stop music with sound off turn the
		// flag on briefly.
		if (!soundEnabled)
		{
			return;
		}

		// Types 0 and 2 both stop the music only when it is playing, and mark it stopped.
		if (type == 0)
		{
			if (introPhase == 1)
			{
				introPhase = 2;
				cursor.stop();
			}
		}
		else if (type == 2)
		{
			if (introPhase == 1)
			{
				introPhase = 2;
				cursor.stop();
			}
		}
		else if (type == 1)
		{
			// Type 1, called every frame by most ticks, starts the music once: it sets the volume
			// from playerSlot, calls start(-1) and sets introPhase 1 so later calls do nothing.
			if (introPhase != 1)
			{
				cursor.setVolume(playerSlot);
				cursor.start(-1);
				introPhase = 1;
			}
		}
	}

	public void resetRecord()
	{

		// Replaces the player closed by hideNotify.
		cursor = new MidiPlayer();

		// A successful replay sets phase 2, so the next setTransition(1) starts it.
		if (cursor.play(savedCursorY, savedCursorX))
		{
			introPhase = 2;
		}

	}
}
