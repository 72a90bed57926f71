import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameNode {
	public static GameNode instance;
	static final String[] DICE = { "AAEEGN", "ABBJOO", "ACHOPS", "AFFKPS", "AOOTTW", "CIMOTU", "DEILRX", "DELRVY",
		"DISTTY", "EEGHNW", "EEINSU", "EHRTVW", "EIOSST", "ELRTTY", "HIMNQU", "HLNNRZ" };
	public Object[] children;
	public short[] values;
	public int[] counters;
	public short ready;
	public short x;
	public short y;
	public short width;
	public short height;
	public int drawn;
	public int dirty;
	public short mute;
	public short cue;
	boolean queued;
	char[] board;
	int[] dice;
	int[] word;
	int length;
	int cursor;
	int score;
	int best;
	int timeLeft;
	Vector found;
	private GameNode[] cues;
	private Random random;
	
	/**
	 * Builds a node: 11 the root, 2 the game, any other a plain node.
	 */
	public GameNode(int role) {
		this.children = new Object[11];
		this.values = new short[5];
		this.counters = new int[3];
		if (role == 2) {
			this.children[5] = this;
			this.children[7] = this;
			final GameNode bank = new GameNode(0);
			bank.children[1] = new GameNode(0);
			((GameNode)bank.children[1]).children[0] = "/boggle.wav";
			bank.children[2] = new int[] { 0, 500 };
			this.cues = new GameNode[2];
			// Cue 0 plays for a counted word and cue 1 otherwise. Each cue reaches the bank
			// through children[0], so the bank's mute governs both.
			for (int i = 0; i < 2; i++) {
				this.cues[i] = new GameNode(0);
				this.cues[i].children[0] = bank;
				this.cues[i].cue = (short)i;
			}
			Boggle.root.children[1] = this;
			Boggle.root.children[2] = bank;
			Boggle.root.children[4] = new Vector();
			this.board = new char[16];
			this.dice = new int[16];
			this.word = new int[16];
			this.found = new Vector();
			this.random = new Random();
			try {
				final RecordStore store = RecordStore.openRecordStore("Boggle", true);
				if (store.getNumRecords() > 0) {
					// Record 1 holds the best score as decimal text. A missing or unreadable store
					// leaves best at 0.
					this.best = Integer.parseInt(new String(store.getRecord(1)));
				}
				store.closeRecordStore();
			}
			catch (Exception ex) {}
			// deal needs board, dice, found and random, so it must come after they are set.
			this.deal();
		}
	}
	
	/**
	 * Builds the screen: dims is {width, height, colour depth}, rects how many dirty rectangles it holds.
	 */
	public GameNode(int[] dims, int rects) {
		this(0);
		this.children[0] = dims;
		// Slots 2..5 hold the dirty rectangles' h, x, y and w, as placeRect fills them.
		for (int i = 2; i < 6; i++) {
			this.children[i] = new short[rects];
		}
		this.values[2] = (short)dims[0];
		this.values[3] = (short)dims[1];
	}
	
	/**
	 * Builds a player node for the WAV resource that the data node names.
	 */
	public GameNode(GameNode data, int volume) {
		this(0);
		try {
			final Player player = Manager.createPlayer(this.getClass().getResourceAsStream((String)data.children[0]), "audio/x-wav");
			this.children[0] = player;
			player.realize();
			((VolumeControl)player.getControl("VolumeControl")).setLevel(volume);
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Returns the game node.
	 */
	public static GameNode getGame() {
		return Boggle.game;
	}
	
	/**
	 * Returns the sound bank.
	 */
	public static GameNode getSoundBank() {
		return (GameNode)Boggle.root.children[2];
	}
	
	/**
	 * Returns the screen's {width, height, colour depth}.
	 */
	public int[] getDims() {
		return (int[])this.children[0];
	}
	
	/**
	 * Returns the screen's viewport {x, y, width, height}.
	 */
	public short[] getViewport() {
		return this.values;
	}
	
	/**
	 * Sets the current rectangle.
	 */
	public void setRect(int x, int y, int w, int h) {
		this.x = (short)x;
		this.y = (short)y;
		this.width = (short)w;
		this.height = (short)h;
	}
	
	/**
	 * Sets the current rectangle and clips the graphics to it.
	 */
	public void setClip(int x, int y, int w, int h) {
		this.setRect(x, y, w, h);
		((Graphics)this.children[7]).setClip(x, y, w, h);
	}
	
	/**
	 * Adds a dirty rectangle while there is room for one.
	 */
	public void placeRect(int x, int y, int w, int h) {
		final int n = this.counters[2];
		// Once the arrays are full, further rectangles are dropped. counters[2] counts those
		// placed.
		if (n < ((short[])this.children[3]).length) {
			((short[])this.children[3])[n] = (short)x;
			((short[])this.children[4])[n] = (short)y;
			((short[])this.children[5])[n] = (short)w;
			((short[])this.children[2])[n] = (short)h;
			this.counters[2]++;
		}
	}
	
	/**
	 * Marks the picture changed and places a rectangle over the screen.
	 */
	private void changed() {
		this.dirty = 1;
		GameNode.instance.placeRect(0, 0, 128, 128);
	}
	
	/**
	 * Makes the next paint redraw the whole screen.
	 */
	public void repaintAll() {
		GameNode.instance.drawn = 0;
		this.changed();
	}
	
	/**
	 * Drops the held key on pause.
	 */
	public void setPaused(boolean paused) {
		if (paused) {
			this.values[3] = 0;
		}
	}
	
	/**
	 * Turns keypad 2, 4, 6, 8 and 5 into up, left, right, down and fire.
	 */
	public int resolveAlias(byte key) {
		switch (key) {
			case 3: return 15;
			case 5: return 13;
			case 7: return 14;
			case 9: return 16;
			case 6: return 17;
			default: return key;
		}
	}
	
	/**
	 * Holds a key and acts on it (up false), or lets the held key go (up true).
	 */
	public void setKeyState(byte key, boolean up) {
		if (!up) {
			this.values[3] = key;
			this.counters[0] = Integer.MAX_VALUE;
			// children[5] is the key target, which is the game node itself.
			this.dispatchKey((GameNode)this.children[5], 0, this.resolveAlias(key));
		}
		else if (this.values[3] == key) {
			this.values[3] = 0;
		}
	}
	
	/**
	 * Acts on a key: repeat is 0 for a press, -120 for an automatic repeat.
	 */
	public void dispatchKey(GameNode target, int repeat, int key) {
		// With the round over, only a fresh fire press acts: it deals again. Nothing is repainted
		// otherwise.
		if (target.timeLeft == 0) {
			if (key == 17 && repeat == 0) {
				target.deal();
			}
			return;
		}
		final int cursor = target.cursor;
		// Cell = row * 4 + column. Moves stop at the edges of the 4x4 grid.
		if (key == 15 && cursor > 3) {
			target.cursor -= 4;
		}
		else if (key == 16 && cursor < 12) {
			target.cursor += 4;
		}
		else if (key == 13 && cursor % 4 > 0) {
			target.cursor--;
		}
		else if (key == 14 && cursor % 4 < 3) {
			target.cursor++;
		}
		else if (repeat != 0) {
			return;
		}
		else if (key == 17) {
			final int last = (target.length > 0) ? target.word[target.length - 1] : -1;
			// Firing again on the last cell submits the word instead of adding to it.
			if (cursor == last) {
				target.submit();
			}
			else if (!target.inWord(cursor) && (last < 0 || (Math.abs(last / 4 - cursor / 4) < 2 && Math.abs(last % 4 - cursor % 4) < 2))) {
				target.word[target.length++] = cursor;
			}
		}
		else if (key == 18) {
			target.length = 0;
		}
		else if (key == 11) {
			final GameNode bank = GameNode.getSoundBank();
			bank.mute = (short)(1 - bank.mute);
			bank.stopIfMuted();
		}
		target.changed();
	}
	
	/**
	 * Tells whether a cell is in the word.
	 */
	private boolean inWord(int cell) {
		for (int i = 0; i < this.length; i++) {
			if (this.word[i] == cell) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the word spelt so far, in lower case, with Q as QU.
	 */
	private String spelt() {
		final StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < this.length; i++) {
			final char letter = Character.toLowerCase(this.board[this.word[i]]);
			buffer.append(letter);
			// A Q cell adds two letters, so it counts twice toward the length and the score.
			if (letter == 'q') {
				buffer.append('u');
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Scores the word when it counts, plays its cue and clears it.
	 */
	private void submit() {
		final String spelt = this.spelt();
		final int n = spelt.length();
		// A word needs more than 2 letters, must not have been found this round, and must be in
		// the list.
		final boolean counts = n > 2 && this.found.indexOf(spelt) < 0 && this.isWord(spelt);
		if (counts) {
			this.found.addElement(spelt);
			// 3 or 4 letters score 1, 5 score 2, 6 score 3, 7 score 5, and 8 or more score 11.
			this.score += (n < 5) ? 1 : (n < 7) ? (n - 3) : (n == 7) ? 5 : 11;
		}
		final GameNode request = this.cues[counts ? 0 : 1];
		// A cue already in the queue is not added twice. ready is cleared here and set again by
		// play.
		if (!request.queued) {
			request.ready = 0;
			request.setQueued(true);
			((Vector)Boggle.root.children[4]).addElement(request);
		}
		// The word is cleared whether it counted or not.
		this.length = 0;
	}
	
	/**
	 * Tells whether a word is a line of the word list.
	 */
	private boolean isWord(String spelt) {
		final int n = spelt.length();
		int matched = 0;
		try {
			final InputStream in = this.getClass().getResourceAsStream("/american-english");
			final byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0) {
				for (int i = 0; i < read; i++) {
					if (buffer[i] == '\n') {
						if (matched == n) {
							in.close();
							return true;
						}
						matched = 0;
					}
					else if (matched >= 0 && matched < n && buffer[i] == spelt.charAt(matched)) {
						matched++;
					}
					else {
						matched = -1;
					}
				}
			}
			in.close();
		}
		catch (Exception ex) {}
		// A last line with no trailing newline still counts. A missing list throws and leaves 0,
		// which never equals a length above 2.
		return matched == n;
	}
	
	/**
	 * Deals a new board and starts a new round.
	 */
	private void deal() {
		// Inside-out shuffle: dice ends as a permutation of 0..15, and dice[i] is the die at cell
		// i.
		for (int i = 0; i < 16; i++) {
			final int j = this.random.nextInt(i + 1);
			this.dice[i] = this.dice[j];
			this.dice[j] = i;
		}
		for (int i = 0; i < 16; i++) {
			this.board[i] = DICE[this.dice[i]].charAt(this.random.nextInt(6));
		}
		this.length = 0;
		this.score = 0;
		this.found.removeAllElements();
		// 180000 ms is the 3:00 round.
		this.timeLeft = 180000;
		this.changed();
	}
	
	/**
	 * Returns the whole seconds left in the round, rounded up as the clock shows them.
	 */
	private int secondsLeft() {
		// Rounds up, so 1 ms shows 1 and 1001 ms shows 2. Only 0 shows 0.
		return (this.timeLeft + 999) / 1000;
	}
	
	/**
	 * Runs the round clock; at 0 the round is over and the best score kept.
	 */
	public void update(int time, int dt) {
		if (this.timeLeft > 0) {
			final int shown = this.secondsLeft();
			this.timeLeft = Math.max(this.timeLeft - dt, 0);
			// best changes only on the tick that reaches 0. The store is written by saveBest
			// alone.
			if (this.timeLeft == 0 && this.score > this.best) {
				this.best = this.score;
			}
			// A repaint happens only when the shown second changes, once a second rather than
			// every frame.
			if (this.secondsLeft() != shown) {
				this.changed();
			}
		}
	}
	
	/**
	 * Draws board, cursor, word, time, score and best with the screen's graphics.
	 */
	public void paint(GameNode screen) {
		final Graphics g = (Graphics)screen.children[7];
		screen.drawn = 1;
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 128, 128);
		for (int i = 0; i < 16; i++) {
			// Cells are 24 px apart and filled 22 px wide, so the grid is 96 px and the text
			// column starts at 99.
			final int x = i % 4 * 24;
			final int y = i / 4 * 24;
			g.setColor(this.inWord(i) ? 0xFFCC00 : 0xDDDDDD);
			g.fillRect(x + 1, y + 1, 22, 22);
			if (i == this.cursor) {
				g.setColor(0xCC0000);
				g.drawRect(x, y, 23, 23);
				g.drawRect(x + 1, y + 1, 21, 21);
			}
			g.setColor(0);
			g.drawString((this.board[i] == 'Q') ? "Qu" : String.valueOf(this.board[i]), x + 12, y + 5, Graphics.TOP | Graphics.HCENTER);
		}
		final int seconds = this.secondsLeft();
		// 125 s is drawn as "2:05".
		g.drawString(seconds / 60 + ":" + seconds % 60 / 10 + seconds % 10, 99, 2, Graphics.TOP | Graphics.LEFT);
		g.drawString("S " + this.score, 99, 26, Graphics.TOP | Graphics.LEFT);
		g.drawString("B " + this.best, 99, 50, Graphics.TOP | Graphics.LEFT);
		g.drawString(this.spelt().toUpperCase(), 2, 98, Graphics.TOP | Graphics.LEFT);
		if (this.values[4] == 2) {
			g.drawString("PAUSED", 2, 113, Graphics.TOP | Graphics.LEFT);
		}
		else if (this.timeLeft == 0) {
			g.drawString("Time up! Fire: again", 2, 113, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Stops the bank's player while sound is off.
	 */
	public void stopIfMuted() {
		if (this.mute != 0) {
			try {
				((Player)((GameNode)this.children[0]).children[0]).stop();
			}
			catch (Exception ex) {}
		}
	}
	
	/**
	 * Moves the player to a time in ms.
	 */
	public void seekTo(int ms) {
		try {
			((Player)this.children[0]).setMediaTime(ms * 1000L);
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Handles a play request on a player: ready is 1 unless a start failed.
	 */
	public void play(GameNode player) {
		final Player sound = (Player)player.children[0];
		try {
			if (((GameNode)this.children[0]).mute == 0 && sound != null) {
				sound.start();
			}
			// ready becomes 1 even when muted or without a player. It stays 0 only if start
			// throws.
			this.ready = 1;
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Marks a play request as in the queue or out of it.
	 */
	public void setQueued(boolean queued) {
		this.queued = queued;
	}
	
	/**
	 * Saves the best score in the record store "Boggle".
	 */
	public void saveBest() {
		try {
			final RecordStore store = RecordStore.openRecordStore("Boggle", true);
			final byte[] data = String.valueOf(this.best).getBytes();
			// The first save creates record 1, and later saves overwrite it, matching the read in
			// the constructor.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			}
			else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (Exception ex) {}
	}
}
