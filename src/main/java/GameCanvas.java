/*
 * Serves as a fixed 128x128 drawing and input surface. Raw key codes become game codes that go
 * through Boggle's event queue, and on the game thread pressKey and releaseKey turn them into
 * digit codes for the game. update runs a key-repeat timer and advances the game by elapsed time.
 * paint walks the dirty rectangles, clips each one to the viewport and asks the game to draw it.
 * Visibility changes are forwarded as pause and start to the application.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
	/**
	 * update sets this and paint clears it; the game thread repaints only while it is set.
	 */
	public static boolean needsRepaint = true;
	private GameNode screen;
	private boolean initialized;
	public short offsetX;
	public short offsetY;
	public short viewWidth;
	public short viewHeight;
	public boolean layoutReady;
	public long lastTime;
	public static Boggle app;
	private int[] softKeyCodes;
	private Command menuCommand;
	public static boolean fullScreen;
	private static String label;
	public static int counter;
	public static int spare;
	static  {
		GameCanvas.fullScreen = false;
		GameCanvas.label = "";
		GameCanvas.counter = 0;
		GameCanvas.spare = 0;
	}
	
	public GameCanvas() {
		this.softKeyCodes = new int[2];
		this.menuCommand = null;
		this.initialized = false;
		this.setFullScreenMode(true);
		// getGameAction compares key codes against these two and turns matches into -9996 and
		// -9997.
		this.softKeyCodes[0] = -6;
		this.softKeyCodes[1] = -7;
		this.screen = GameNode.instance;
	}
	
	/**
	 * Updates the state once per frame.
	 */
	public void update(final long time) {
		final GameNode game = GameNode.getGame();
		final int now = (int)time;
		final int elapsed = (int)(time - this.lastTime);
		final byte held = (byte)game.values[3];
		final int timer = game.counters[0];
		int next;
		// With no key held, the timer stays as it is. The MAX_VALUE marker restarts it at -350, so
		// the first repeat needs over 500 ms and each later one over 150 ms, since the timer
		// resets to 0 on firing.
		if (held == 0) {
			next = timer;
		}
		else if (timer == Integer.MAX_VALUE) {
			next = -350;
		}
		else if ((next = timer + elapsed) > 150) {
			((GameNode)game.children[5]).dispatchKey((GameNode)game.children[5], -120, game.resolveAlias(held));
			next = 0;
		}
		game.counters[0] = next;
		((GameNode)game.children[7]).update(now, elapsed);
		this.lastTime = time;
		GameCanvas.needsRepaint = true;
	}
	
	/**
	 * Returns 0 for unmapped codes. Digits '0'..'9' (48..57) map to 1..10, so '5' (53) gives 6.
	 * '*' maps to 11, '#' to 12, the game actions to 13..17, and -9996 and -9997 to 17 and 18.
	 */
	public byte keyToDigit(int numericKeyCode) {
		if(numericKeyCode < 32) {
			if(numericKeyCode < 0) {
				if(numericKeyCode == -9996) {
					return 17;
				}
				if(numericKeyCode == -9997) {
					return 18;
				}
			} else {
				// game actions: up, left, right, down, fire
				switch(numericKeyCode) {
					case 1: return 15;
					case 2: return 13;
					case 5: return 14;
					case 6: return 16;
					case 8: return 17;
					default: break;
				}
			}
		} else if(numericKeyCode < 48) {
			if(numericKeyCode == 42) {
				return 11;
			}
			if(numericKeyCode == 35) {
				return 12;
			}
		} else if(numericKeyCode <= 57) {
			return (byte)(numericKeyCode-48+1);
		}
		return 0;
	}
	
	/**
	 * Notifies the game that the canvas is hidden.
	 */
	public final void hideNotify() {
		GameCanvas.app.pauseApp();
	}
	
	/**
	 * Notifies the game that the canvas is shown.
	 */
	public final void showNotify() {
		GameCanvas.app.startApp();
	}
	
	/**
	 * Returns the width of the canvas.
	 */
	public final int getWidth() {
		return 128;
	}
	
	/**
	 * Returns the height of the canvas.
	 */
	public final int getHeight() {
		return 128;
	}
	
	/**
	 * Converts raw key codes to game actions.
	 */
	public final int getGameAction(final int keyCode) {
		// Digits, '*' and '#' pass through unchanged so keyToDigit sees their character codes.
		if ((keyCode >= 48 && keyCode <= 57) || keyCode == 35 || keyCode == 42) {
			return keyCode;
		}
		if (keyCode == this.softKeyCodes[0]) {
			return -9996;
		}
		if (keyCode == this.softKeyCodes[1]) {
			return -9997;
		}
		int gameAction = Integer.MAX_VALUE;
		// If the superclass throws, MAX_VALUE is returned, which keyToDigit maps to 0.
		try {
			gameAction = super.getGameAction(keyCode);
		}
		catch (Exception ex) {}
		if (gameAction == 8) {
			return -9996;
		}
		return gameAction;
	}
	
	/**
	 * Processes a key press event.
	 */
	public final void keyPressed(final int keyCode) {
		// The event is queued here and handled later on the game thread by pressKey.
		GameCanvas.app.postEvent(this.getGameAction(keyCode), 0);
	}
	
	/**
	 * Processes a key release event.
	 */
	public final void keyReleased(final int keyCode) {
		GameCanvas.app.postEvent(this.getGameAction(keyCode), 1);
	}
	
	/**
	 * Renders the current frame to the screen.
	 */
	public final void paint(final Graphics graphics) {
		synchronized (Boggle.lock) {
			// The viewport is read from the game once and then cached.
			if (!this.layoutReady) {
				final short[] values = GameNode.instance.getViewport();
				this.offsetX = values[0];
				this.offsetY = values[1];
				this.viewWidth = values[2];
				this.viewHeight = values[3];
				this.layoutReady = true;
			}
			this.screen.setRect(this.offsetX, this.offsetY, this.viewWidth, this.viewHeight);
			this.screen.children[7] = graphics;
			// When nothing has been drawn yet, the whole area becomes a single dirty rectangle.
			if ( screen.drawn == 0 ) {
				screen.counters[2] = 0;
				screen.placeRect(0, 0, screen.getDims()[0], screen.getDims()[1]);
			}
			screen.counters[0] = 0;
			final short savedX = screen.x;
			final short savedY = screen.y;
			final short savedW = screen.width;
			final short savedH = screen.height;
			while (true) {
				boolean more;
				// Each pass takes the next stored rectangle (x from children[3], y from [4], width
				// from [5], height from [2]) and intersects it with the screen's current
				// rectangle.
				if (screen.counters[0] >= screen.counters[2]) {
					more = false;
				} else {
					final int rect = screen.counters[0];
					final short left = ((short[])screen.children[3])[rect];
					final short top = ((short[])screen.children[4])[rect];
					final int right = left + ((short[])screen.children[5])[rect];
					int rectRight = screen.x + screen.width;
					final int bottom = top + ((short[])screen.children[2])[rect];
					int rectBottom = screen.y + screen.height;
					if ( left > screen.x ) {
						screen.x = left;
					}
					if ( top > screen.y ) {
						screen.y = top;
					}
					if (right < rectRight) {
						rectRight = right;
					}
					if (bottom < rectBottom) {
						rectBottom = bottom;
					}
					screen.width = (short)(rectRight - screen.x);
					screen.height = (short)(rectBottom - screen.y);
					screen.counters[0]++;
					more = true;
				}
				if (!more) {
					break;
				}
				// clip the dirty rectangle to the saved viewport
				short clipX = screen.x;
				short clipY = screen.y;
				final int savedRight = savedX + savedW;
				int clipRight = screen.x + screen.width;
				final int savedBottom = savedY + savedH;
				int clipBottom = screen.y + screen.height;
				if (savedX > screen.x) {
					clipX = savedX;
				}
				if (savedY > screen.y) {
					clipY = savedY;
				}
				if (savedRight < clipRight) {
					clipRight = savedRight;
				}
				if (savedBottom < clipBottom) {
					clipBottom = savedBottom;
				}
				screen.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
				GameNode.getGame().paint(screen);
				// Restores the viewport clip before the next rectangle.
				screen.setClip(savedX, savedY, savedW, savedH);
			}
			// Resets the rectangle index and count so the next frame starts with no dirty areas.
			screen.counters[0] = -1;
			screen.counters[2] = 0;
			GameNode.getGame().dirty = 0;
		}
		GameCanvas.needsRepaint = false;
	}
	
	public void pressKey(int keyCode) {
		byte digit = keyToDigit(keyCode);
		if(digit != 0) {
			// A press of the digit already held in values[3] is ignored.
			if(Boggle.game.values[3] != digit) {
				Boggle.game.setKeyState(digit, false);
			}
		}
	}
	
	public void releaseKey(int keyCode) {
		byte digit = keyToDigit(keyCode);
		if(digit != 0) {
			// Every mapped release is passed on.
			Boggle.game.setKeyState(digit, true);
		}
	}
}
