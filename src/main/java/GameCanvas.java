import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
	public static boolean needsRepaint = true;
	private GameNode state;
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
		this.softKeyCodes[0] = -6;
		this.softKeyCodes[1] = -7;
		this.state = GameNode.instance;
	}
	
	/**
	 * Updates the state once per frame.
	 */
	public void update(final long time) {
		final GameNode state = GameNode.getGame();
		final int n = (int)time;
		final int lastTime = (int)(time - this.lastTime);
		final byte b = (byte)state.values[3];
		final int n2 = state.counters[0];
		int counter;
		if (b == 0) {
			counter = n2;
		}
		else if (n2 == Integer.MAX_VALUE) {
			counter = -350;
		}
		else if ((counter = n2 + lastTime) > 150) {
			((GameNode)state.children[5]).dispatchKey((GameNode)state.children[5], -120, state.resolveAlias(b));
			counter = 0;
		}
		state.counters[0] = counter;
		((GameNode)state.children[7]).update(n, lastTime);
		this.lastTime = time;
		GameCanvas.needsRepaint = true;
	}
	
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
	public final int getGameAction(final int n) {
		if ((n >= 48 && n <= 57) || n == 35 || n == 42) {
			return n;
		}
		if (n == this.softKeyCodes[0]) {
			return -9996;
		}
		if (n == this.softKeyCodes[1]) {
			return -9997;
		}
		int gameAction = Integer.MAX_VALUE;
		try {
			gameAction = super.getGameAction(n);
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
	public final void keyPressed(final int n) {
		GameCanvas.app.postEvent(this.getGameAction(n), 0);
	}
	
	/**
	 * Processes a key release event.
	 */
	public final void keyReleased(final int n) {
		GameCanvas.app.postEvent(this.getGameAction(n), 1);
	}
	
	/**
	 * Renders the current frame to the screen.
	 */
	public final void paint(final Graphics graphics) {
		synchronized (Boggle.lock) {
			if (!this.layoutReady) {
				final short[] values = GameNode.instance.getViewport();
				this.offsetX = values[0];
				this.offsetY = values[1];
				this.viewWidth = values[2];
				this.viewHeight = values[3];
				this.layoutReady = true;
			}
			this.state.setRect(this.offsetX, this.offsetY, this.viewWidth, this.viewHeight);
			this.state.children[7] = graphics;
			final GameNode state = GameNode.instance;
			if ( state.drawn == 0 ) {
				state.counters[2] = 0;
				state.placeRect(0, 0, state.getDims()[0], state.getDims()[1]);
			}
			state.counters[0] = 0;
			final short savedX = state.x;
			final short savedY = state.y;
			final short savedW = state.width;
			final short savedH = state.height;
			while (true) {
				boolean b;
				if (state.counters[0] >= state.counters[2]) {
					b = false;
				} else {
					final int animIdx = state.counters[0];
					final short left = ((short[])state.children[3])[animIdx];
					final short top = ((short[])state.children[4])[animIdx];
					final int right = left + ((short[])state.children[5])[animIdx];
					int count2 = state.x + state.width;
					final int bottom = top + ((short[])state.children[2])[animIdx];
					int offset2 = state.y + state.height;
					if ( left > state.x ) {
						state.x = left;
					}
					if ( top > state.y ) {
						state.y = top;
					}
					if (right < count2) {
						count2 = right;
					}
					if (bottom < offset2) {
						offset2 = bottom;
					}
					state.width = (short)(count2 - state.x);
					state.height = (short)(offset2 - state.y);
					state.counters[0]++;
					b = true;
				}
				if (!b) {
					break;
				}
				// clip the dirty rectangle to the saved viewport
				final short total2 = state.x;
				short clipX = total2;
				final short extra2 = state.y;
				short clipY = extra2;
				final short count3 = state.width;
				final int savedRight = savedX + savedW;
				int clipR2 = total2 + count3;
				final int savedBottom = savedY + savedH;
				int clipB2 = extra2 + state.height;
				if (savedX > total2) {
					clipX = savedX;
				}
				if (savedY > extra2) {
					clipY = savedY;
				}
				if (savedRight < clipR2) {
					clipR2 = savedRight;
				}
				if (savedBottom < clipB2) {
					clipB2 = savedBottom;
				}
				state.setClip(clipX, clipY, clipR2 - clipX, clipB2 - clipY);
				GameNode.getGame().paint(state);
				state.setClip(savedX, savedY, savedW, savedH);
			}
			state.counters[0] = -1;
			state.counters[2] = 0;
			GameNode.getGame().dirty = 0;
		}
		GameCanvas.needsRepaint = false;
	}
	
	public void pressKey(int keyCode) {
		byte digit = keyToDigit(keyCode);
		if(digit != 0) {
			if(Boggle.store.values[3] != digit) {
				Boggle.store.setKeyState(digit, false);
			}
		}
	}
	
	public void releaseKey(int keyCode) {
		byte digit = keyToDigit(keyCode);
		if(digit != 0) {
			Boggle.store.setKeyState(digit, true);
		}
	}
}
