import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/** Plays the MIDlet that MicroEmulator runs in-process; the last test destroys it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoggleTest {
	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, CLEAR = -7, STAR = 42, KEY_2 = 50;
	/** The board cells in a snake, so that each run of letters below is a path. */
	static final int[] SNAKE = { 0, 1, 2, 3, 7, 6, 5, 4, 8, 9, 10, 11, 15, 14, 13, 12 };
	static GameNode game;

	/** Starts the MIDlet in MicroEmulator's Headless launcher. */
	@BeforeClass
	public static void start() {
		// Records live in memory, so a saved best does not outlive the run.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--quiet", "Boggle" });
		waitFor(() -> Boggle.canvas != null && Boggle.game != null);
		game = Boggle.game;
	}

	/** Waits up to 5 s for a condition. */
	static void waitFor(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	/** Sleeps, ignoring interrupts. */
	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException ex) {}
	}

	/** Waits until the run loop has taken the queued keys and run a frame. */
	static void idle() {
		waitFor(() -> Boggle.instance.queueSize == 0);
		// The queue empties before the frame runs, so the test waits a little longer.
		sleep(40);
	}

	/** Presses and releases a key. */
	static void key(int code) {
		Boggle.canvas.keyPressed(code);
		idle();
		Boggle.canvas.keyReleased(code);
		idle();
	}

	/** Puts the cursor on a cell. */
	static void cursor(int cell) {
		synchronized (Boggle.lock) {
			game.cursor = cell;
		}
	}

	/** Fires on the snake's cells from..to, then on the last again; returns the points. */
	static int spell(int from, int to) {
		int before = game.score;
		for (int i = from; i <= to; i++) {
			cursor(SNAKE[i]);
			key(FIRE);
		}
		// Firing again on the last cell submits the word.
		key(FIRE);
		return game.score - before;
	}

	/** Lays "STRANGERQITZZZZZ" along the snake and starts the round afresh. */
	static void layout() {
		synchronized (Boggle.lock) {
			for (int i = 0; i < 16; i++) {
				game.board[SNAKE[i]] = "STRANGERQITZZZZZ".charAt(i);
			}
			game.found.removeAllElements();
			game.length = 0;
			game.timeLeft = 180000;
		}
	}

	/** The start deals each die to a cell and the clock runs down from 3:00. */
	@Test
	public void boardDealtFromTheDiceAndClockRuns() {
		boolean[] used = new boolean[16];
		for (int i = 0; i < 16; i++) {
			assertTrue(!used[game.dice[i]]);
			used[game.dice[i]] = true;
			assertTrue(GameNode.DICE[game.dice[i]].indexOf(game.board[i]) >= 0);
		}
		int left = game.timeLeft;
		assertTrue(left <= 180000 && left > 170000);
		sleep(300);
		assertTrue(game.timeLeft < left);
	}

	/** The canvas draws the board, and a change is repainted by the next frame. */
	@Test
	public void canvasPaintsBoardAndRepaintsChanges() {
		Image image = Image.createImage(128, 128);
		int[] cell = new int[1], blank = new int[1];
		synchronized (Boggle.lock) {
			game.repaintAll();
			Boggle.canvas.paint(image.getGraphics());
		}
		// Pixel (30, 3) lies in cell 1's fill, and (120, 120) lies in the background right of the
		// grid.
		image.getRGB(cell, 0, 1, 30, 3, 1, 1);
		image.getRGB(blank, 0, 1, 120, 120, 1, 1);
		assertNotEquals(blank[0], cell[0]);
		synchronized (Boggle.lock) {
			game.timeLeft = 0;
		}
		// After the redeal is painted, the dirty flag and the rectangle count are both back to 0.
		waitFor(() -> game.dirty == 0);
		key(FIRE);
		assertEquals(0, game.dirty);
		assertEquals(0, GameNode.instance.counters[2]);
	}

	/** Arrows move the cursor and repeat while held; fire does not repeat. */
	@Test
	public void cursorMovesAndRepeatsWhileArrowHeld() {
		cursor(0);
		key(RIGHT);
		assertEquals(1, game.cursor);
		// Held down repeats from cell 1 to 13 and then stops at the bottom edge.
		Boggle.canvas.keyPressed(DOWN);
		sleep(900);
		Boggle.canvas.keyReleased(DOWN);
		idle();
		assertEquals(13, game.cursor);
		key(KEY_2);
		assertEquals(9, game.cursor);
		layout();
		// Held fire adds one cell. A repeated fire would submit it and empty the word.
		Boggle.canvas.keyPressed(FIRE);
		sleep(900);
		Boggle.canvas.keyReleased(FIRE);
		idle();
		assertEquals(1, game.length);
	}

	/** Hiding the canvas pauses the game; showing it goes on as before. */
	@Test
	public void pauseFreezesClockAndResumeGoesOn() {
		GameNode bank = GameNode.getSoundBank();
		Boggle.canvas.keyPressed(DOWN);
		idle();
		Boggle.canvas.hideNotify();
		waitFor(() -> game.values[4] == 2);
		assertEquals(0, game.values[3]);
		assertEquals(1, bank.mute);
		int left = game.timeLeft;
		sleep(300);
		assertEquals(left, game.timeLeft);
		Boggle.canvas.showNotify();
		waitFor(() -> game.values[4] == 0);
		sleep(300);
		// The pause costs the clock less than a second.
		assertTrue(game.timeLeft < left && game.timeLeft > left - 1000);
		assertEquals(0, bank.mute);
		assertEquals(0, game.values[3]);
	}

	/** At 0 the round ends, the best score is kept and only fire acts. */
	@Test
	public void roundEndsAndFireDealsAgain() {
		synchronized (Boggle.lock) {
			game.score = 7;
			game.best = 3;
			game.timeLeft = 50;
		}
		waitFor(() -> game.timeLeft == 0);
		assertEquals(7, game.best);
		cursor(0);
		key(RIGHT);
		assertEquals(0, game.cursor);
		key(FIRE);
		assertTrue(game.timeLeft > 179000);
		assertEquals(0, game.score);
	}

	/** A counted word plays the found cue, unless sound is off. */
	@Test
	public void soundCuesPlayUnlessSoundIsOff() {
		GameNode bank = GameNode.getSoundBank();
		Vector pending = (Vector)Boggle.root.children[4];
		layout();
		// With sound off a counted word still scores, but the player never moves from time 0.
		key(STAR);
		assertEquals(1, bank.mute);
		assertEquals(1, spell(8, 10));
		waitFor(pending::isEmpty);
		Player player = (Player)((GameNode)bank.children[0]).children[0];
		sleep(200);
		assertEquals(0, player.getMediaTime());
		key(STAR);
		assertEquals(0, bank.mute);
		assertEquals(2, spell(2, 6));
		waitFor(pending::isEmpty);
		sleep(200);
		assertTrue(player.getMediaTime() > 0);
	}

	/** Words score by length; short, unknown, found, broken or reused ones do not. */
	@Test
	public void spelledWordsScoreByTheRules() {
		layout();
		// Along the snake: "stranger" scores 11, "strange" 5, "ranger" 3 and "range" 2. Q spells
		// "quit", which scores 1 and then 0 once found. "an" is too short and "zzz" unknown.
		assertEquals(11, spell(0, 7));
		assertEquals(5, spell(0, 6));
		assertEquals(3, spell(2, 7));
		assertEquals(2, spell(2, 6));
		assertEquals(1, spell(8, 10));
		assertEquals(0, spell(8, 10));
		assertEquals(0, spell(3, 4));
		assertEquals(0, spell(11, 13));
		// Cell 10 does not touch cell 0 and is refused. Then cell 0 is refused as already used.
		cursor(0);
		key(FIRE);
		cursor(10);
		key(FIRE);
		assertEquals(1, game.length);
		cursor(1);
		key(FIRE);
		cursor(0);
		key(FIRE);
		assertEquals(2, game.length);
		key(CLEAR);
		assertEquals(0, game.length);
	}

	/** The best score saved on exit is read back by a new game. */
	@Test
	public void whenDestroyedBestScoreIsSavedAndReadBack() {
		synchronized (Boggle.lock) {
			game.best = 42;
		}
		Boggle.instance.destroyApp(true);
		// A freshly built game reads the saved best from the store.
		assertEquals(42, new GameNode(2).best);
	}
}
