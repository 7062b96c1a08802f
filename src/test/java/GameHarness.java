import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in this JVM and drives it as a player would: keys go to the
 * current canvas, and the game's own state is read back. One game per JVM (the game keeps
 * its state in statics), so every test class runs in a fresh JVM.
 */
final class GameHarness {

	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int FIRE = -5;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int KEY_1 = '1';
	static final int KEY_3 = '3';
	static final int KEY_5 = '5';
	static final int KEY_7 = '7';
	static final int KEY_9 = '9';

	private static final long TIMEOUT_MS = 60000;

	static GameCanvas canvas;

	interface Condition {
		boolean holds();
	}

	private GameHarness() {
	}

	static GameCanvas start() {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--usesystemclassloader", "Main" });
		waitFor("the game canvas", new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != null
						&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas;
			}
		});
		canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		return canvas;
	}

	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void waitForState(final int state) {
		waitFor("canvas state " + state, new Condition() {
			public boolean holds() {
				return GameCanvas.currentState == state && GameCanvas.pendingState == state;
			}
		});
	}

	static void waitForFadeIn(String what) {
		waitFor(what + " to fade in", new Condition() {
			public boolean holds() {
				return GameCanvas.transitionTimer == 0;
			}
		});
	}

	static void waitForGameState(final int state) {
		waitFor("game state " + state, new Condition() {
			public boolean holds() {
				return GameCanvas.currentState == -7 && GameCanvas.game != null && GameCanvas.game.currentState == state
						&& GameCanvas.game.nextState == state;
			}
		});
	}

	/** Reads a private field of the game, such as a message on screen. */
	static Object field(Object owner, String name) {
		try {
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the main loop has run the given number of whole frames. */
	static void frames(int count) {
		for (int i = 0; i <= count; i++) {
			final int seen = GameCanvas.frameCounter;
			waitFor("a frame", new Condition() {
				public boolean holds() {
					return GameCanvas.frameCounter != seen;
				}
			});
		}
	}

	static void hold(int key) {
		canvas.keyPressed(key);
		frames(1);
	}

	static void release(int key) {
		canvas.keyReleased(key);
		frames(1);
	}

	static void press(int key) {
		hold(key);
		release(key);
	}

	/** From the main menu (without a save) to the story, faded in. */
	static void newGameToStory() {
		press(KEY_5);
		waitForState(3);
		waitForFadeIn("the story");
	}

	/** From the main menu through the story (skipped) and the loading of map 0 to play. */
	static void newGameToPlay() {
		newGameToStory();
		press(LEFT_SOFT);
		waitFor("play after the opening (its dialogue skipped)", new Condition() {
			public boolean holds() {
				if (GameCanvas.game != null && GameCanvas.game.currentState == 45) {
					press(LEFT_SOFT);
				}
				return GameCanvas.game != null && GameCanvas.game.currentState == 41 && GameCanvas.game.nextState == 41;
			}
		});
	}

	static MapObject hero() {
		return GameCanvas.game.stage.objects[GameCanvas.game.stage.selectedIndex];
	}

	/** Walks the hero to within a step or two of (x, y), first along x then along y. */
	static void walkTo(int x, int y) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (Math.abs(x - hero().posX) > 12 || Math.abs(y - hero().posY) > 12) {
			if (System.currentTimeMillis() > end || GameCanvas.game.currentState != 41) {
				throw new AssertionError("could not walk to " + x + "," + y + " from " + hero().posX + "," + hero().posY);
			}
			int dx = x - hero().posX;
			int dy = y - hero().posY;
			boolean alongX = Math.abs(dx) > 12;
			hold(alongX ? (dx < 0 ? LEFT : RIGHT) : (dy < 0 ? UP : DOWN));
			frames(Math.max(0, Math.abs(alongX ? dx : dy) / 6 - 4));
			release(alongX ? (dx < 0 ? LEFT : RIGHT) : (dy < 0 ? UP : DOWN));
		}
	}

	/** A new game on map 0, held still behind the in-game menu (the game screen is not ticked there). */
	static GameScreen mapZeroBehindTheMenu() {
		start();
		toMainMenu(false);
		newGameToPlay();
		press(LEFT_SOFT);
		waitForState(-6);
		return GameCanvas.game;
	}

	/** From play through the in-game menu's system page: quit game, yes, to the title once it has faded in. */
	static void quitToTitle() {
		press(LEFT_SOFT);
		waitForState(-6);
		while (canvas.menuCursor != 5) {
			press(UP);
		}
		press(KEY_5);
		waitForState(6);
		press(UP);
		press(KEY_5);
		waitForState(-9);
		press(LEFT);
		press(KEY_5);
		waitForState(-5);
		waitForFadeIn("the title");
	}

	/** From the sound prompt (sound on or off) through loading and the title to the main menu. */
	static void toMainMenu(boolean sound) {
		waitForState(-3);
		waitForFadeIn("the sound prompt");
		press(sound ? LEFT : RIGHT);
		press(KEY_5);
		waitForState(-5);
		waitForFadeIn("the title");
		press(KEY_5);
		waitForState(-6);
	}
}
