/*
 * Runs the application lifecycle and a single game thread that owns the frame loop. Key presses
 * and releases, suspend requests (op 2) and resume requests (op 4) arrive from the UI thread
 * through postEvent. They are packed into a small fixed queue, and the game thread drains that
 * queue under the shared lock before it updates the game clock, repaints and feeds pending sound
 * requests. startApp must run first, since it builds the shared GameNode state and the thread that
 * the other paths assume exist.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Boggle extends MIDlet implements Runnable {
	public int pendingOp;
	public int lastOp;
	public volatile boolean running;
	public volatile boolean destroyed;
	public boolean suspended;
	public boolean paused;
	private boolean savedMute;
	public boolean resumePending;
	public boolean transitioning;
	private boolean canStart;
	private long pauseTime;
	public static boolean ready;
	public Thread gameThread;
	public static int frameDelay;
	public static String postUrl;
	public static String logPath;
	public static Object lock;
	public static GameCanvas canvas;
	public static Boggle instance;
	public static GameNode root;
	private long startTime;
	public int queueSize;
	/**
	 * Holds up to 8 events, each packed as op in the high 32 bits and code in the low 32; access
	 * is guarded by locking the array itself.
	 */
	public long[] eventQueue;
	public static boolean skipEvents;
	public static GameNode game;
	static  {
		Boggle.postUrl = "http://203.0.113.10/applogger/post.asp";
		Boggle.logPath = "guest/log.txt";
		Boggle.ready = true;
		Boggle.frameDelay = 1000;
		Boggle.lock = new Object();
		Boggle.skipEvents = false;
	}
	
	public Boggle() {
		this.pendingOp = 0;
		this.eventQueue = new long[8];
		this.running = true;
		this.lastOp = -1;
		this.canStart = true;
		Boggle.instance = this;
		GameCanvas.app = this;
	}
	
	/**
	 * Called when the application is started.
	 */
	public final void startApp() {
		startOrResume();
	}
	
	private final void startOrResume() {
		// Only the first call builds state and starts the thread; later calls only post a resume,
		// and only when suspended or paused.
		if (this.gameThread == null && this.canStart) {
			this.startTime = System.currentTimeMillis();
			this.gameThread = new Thread(this);
			Boggle.root = new GameNode(11);
			Boggle.root.children[0] = this;
			final int[] dims = new int[3];
			dims[0] = 128;
			dims[1] = 128;
			dims[2] = 24;
			GameNode.instance = new GameNode(dims, 42);
			Boggle.game = new GameNode(2);
			this.gameThread.start();
		}
		else if (this.suspended || this.paused) {
			this.postEvent(-1, 4);
		}
	}
	
	/**
	 * Called when the application is paused.
	 */
	public final void pauseApp() {
		// canStart stays true until run has shown the canvas, so a pause before that point is
		// ignored.
		if (!this.paused && !this.canStart && !this.destroyed) {
			this.resumePending = true;
			this.postEvent(-1, 2);
		}
	}
	
	/**
	 * Called when the application is destroyed.
	 */
	public final void destroyApp(final boolean unconditional) {
		if (!this.destroyed) {
			// Setting this ends the run loop at its next check.
			this.destroyed = true;
			Boggle.game.saveBest();
		}
	}
	
	/**
	 * Runs the main game thread.
	 */
	public final void run() {
		Boggle.canvas = new GameCanvas();
		GameCanvas.needsRepaint = true;
		Display.getDisplay(this).setCurrent(Boggle.canvas);
		this.canStart = false;
		while (!this.destroyed) {
			try {
				Thread.sleep(10L);
			}
			catch (Exception ex) {}
			synchronized (Boggle.lock) {
				// When skipEvents is set, draining stops for this pass; it is reset right after.
				while (this.queueSize > 0 && !Boggle.skipEvents) {
					int op;
					int arg;
					long[] queue;
					synchronized (queue = this.eventQueue) {
						final long value = queue[0];
						// Example: op 1 with code 53 packs to (1<<32)|53; the mask gives 53 back
						// and the shift gives 1.
						arg = (int)(value & 0xFFFFFFFFL);
						op = (int)(value >> 32);
						if (this.queueSize > 1) {
							// Shifts every slot left by one; the fixed 7 copies move the whole
							// array whatever the size.
							for (int i = 0; i < 7; ++i) {
								queue[i] = queue[i + 1];
							}
						}
						--this.queueSize;
					}
					// op 0 is a key going down (keyPressed) and op 1 a key going up (keyReleased)
					switch (op) {
					case 1: {
						Boggle.canvas.releaseKey(arg);
						continue;
					}
					case 0: {
						Boggle.canvas.pressKey(arg);
						continue;
					}
					case 2: {
						this.suspended = false;
						this.paused = true;
						this.running = false;
						// Keeps the time of the first pause, so repeated pauses do not move it.
						if (this.pauseTime == 0L) {
							this.pauseTime = System.currentTimeMillis();
						}
						final GameNode game = (GameNode)Boggle.root.children[1];
						game.repaintAll();
						game.setPaused(true);
						game.values[4] = 2;
						this.resumePending = true;
						continue;
					}
					case 4: {
						// Resume waits until the canvas is actually visible.
						while (!Boggle.canvas.isShown()) {
							try {
								Thread.sleep(10L);
							}
							catch (InterruptedException ex2) {}
						}
						this.transitioning = false;
						if (this.paused) {
							if (this.pauseTime != 0L) {
								// Moves startTime forward by the pause length so the game clock
								// skips it. Example: start 1000, pause at 5000, resume at 8000
								// gives start 4000, so elapsed at 8000 is still 4000.
								this.startTime += System.currentTimeMillis() - this.pauseTime;
								this.pauseTime = 0L;
							}
							else {
								this.startTime = System.currentTimeMillis();
							}
							((GameNode)Boggle.root.children[1]).repaintAll();
							final GameNode game = (GameNode)Boggle.root.children[1];
							game.repaintAll();
							game.setPaused(false);
							game.values[4] = 0;
							final GameNode bank = GameNode.getSoundBank();
							// Restores the mute state saved in postEvent when the suspend arrived.
							bank.mute = (short)(this.savedMute ? 1 : 0);
							if (this.savedMute) {
								bank.stopIfMuted();
							}
							try {
								Thread.sleep(1L);
							}
							catch (InterruptedException ex3) {}
							this.paused = false;
							this.running = true;
						}
						continue;
					}
					default: {
						continue;
					}
					}
				}
				Boggle.skipEvents = false;
			}
			if (this.running) {
				synchronized (Boggle.lock) {
					// While pauseTime is set, the elapsed time passed in stays frozen at the pause
					// point.
					Boggle.canvas.update((this.pauseTime != 0L) ? (this.pauseTime - this.startTime) : (System.currentTimeMillis() - this.startTime));
				}
				if (this.destroyed) {
					return;
				}
				if (GameCanvas.needsRepaint) {
					// Paint only when at least one dirty rectangle is counted in counters[2].
					if (GameNode.instance.counters[2] > 0) {
						Boggle.canvas.repaint();
						Boggle.canvas.serviceRepaints();
					}
				}
				synchronized (Boggle.lock) {
					final Vector pending = (Vector)Boggle.root.children[4];
					// Requests are handled in order; the first one whose ready stays 0 stops the
					// loop and stays queued with those after it for the next frame.
					while (!pending.isEmpty()) {
						final GameNode request = (GameNode)pending.elementAt(0);
						final GameNode bank = (GameNode)request.children[0];
						if (bank.children[0] == null) {
							// The player for a bank is created lazily and then reused.
							bank.children[0] = new GameNode((GameNode)bank.children[1], 80);
						}
						final GameNode player = (GameNode)bank.children[0];
						player.seekTo(((int[])bank.children[2])[request.cue]);
						request.play(player);
						if (request.ready == 0) {
							break;
						}
						request.setQueued(false);
						pending.removeElement(request);
					}
				}
			}
		}
	}
	
	/**
	 * Adds an event to the event queue.
	 */
	public void postEvent(final int code, final int op) {
		// While suspended, only resume events get through; during a resume transition, every event
		// is dropped.
		if (!this.suspended || op == 4) {
			if (!this.transitioning) {
				// Suspend mutes at once on the caller's thread and empties the queue, so no stale
				// keys are handled after resume.
				if (op == 2) {
					this.suspended = true;
					this.savedMute = (GameNode.getSoundBank().mute != 0);
					final GameNode bank = GameNode.getSoundBank();
					bank.mute = 1;
					bank.stopIfMuted();
					synchronized (this.eventQueue) {
						this.queueSize = 0;
					}
				}
				if (op == 4) {
					this.transitioning = true;
				}
				if (op == 0 || op == 1) {
					// Key events are dropped while paused; presses stop at 5 queued and releases
					// at 6, leaving room for releases and control events.
					if (this.paused || (op == 0 && this.queueSize >= 5) || this.queueSize == 6) {
						return;
					}
					// For the first key event after a pause, a release not preceded by a press is
					// swallowed, so a key held across the pause sends no unmatched release.
					if (this.resumePending) {
						this.resumePending = false;
						if (op == 1 && this.lastOp != 0) {
							this.lastOp = op;
							return;
						}
					}
				}
				this.enqueueEvent(code, op);
			}
		}
	}
	
	public final void enqueueEvent(final int code, final int op) {
		synchronized (this.eventQueue) {
			this.eventQueue[this.queueSize++] = ((long)op << 32 | ((long)code & 0xFFFFFFFFL));
		}
		// lastOp feeds the release filter in postEvent.
		this.lastOp = op;
	}
}
