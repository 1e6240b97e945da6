/*
 * Runs a two-fighter match on a full-screen canvas. A game thread loops in run(), calling
 * updateState() under the canvas lock and then repainting, while key events build a key history
 * and pass commands to player1. A static state number drives the flow: 18 loads fighters and a
 * stage, 6 plays the intro messages and banners, 7 runs the fight, 10 shows the round result and
 * picks the next step, and 12, 13, 16 and 19 end the match and return control to the midlet
 * through changeScreen. Projectiles live in ten Vector slots shared by spawnProjectile,
 * freeProjectileSlot and updateProjectiles. Time spent paused is subtracted in elapsedTime, so
 * frame pacing and the round clock stop while paused.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FightCanvas extends FullCanvas implements Runnable, SoundListener {
	/**
	 * Pixel height of every health, power and level bar. The constructor sets it to 5 again.
	 */
	int barHeight = 5;
	/**
	 * Raw key code of the current press. keyReleased sets it back to 0.
	 */
	int lastKey;
	/**
	 * Target elapsedTime at which the current frame should end. run() advances it by frameDelay
	 * each loop.
	 */
	long nextFrameTime;
	/**
	 * Tone-format clip that loadSounds wraps as sounds[0].
	 */
	public static final byte[] soundClipA = {
		(byte)2,(byte)74,(byte)58,(byte)93,(byte)65,(byte)189,(byte)221,(byte)149,
		(byte)201,(byte)85,(byte)192,(byte)4,(byte)0,(byte)11,(byte)40,(byte)106,
		(byte)133,(byte)168,(byte)131,(byte)84,(byte)0,};
	/**
	 * Tone-format clip for sounds[1], which is played when the player wins a match.
	 */
	public static final byte[] soundClipB = {
		(byte)2,(byte)74,(byte)58,(byte)105,(byte)149,(byte)185,(byte)145,(byte)65,
		(byte)189,(byte)221,(byte)149,(byte)201,(byte)85,(byte)192,(byte)4,(byte)0,
		(byte)15,(byte)40,(byte)130,(byte)104,(byte)32,(byte)130,(byte)104,(byte)32,
		(byte)130,(byte)104,(byte)0,};
	/**
	 * Tone-format clip for sounds[2], which is played when the player loses a match.
	 */
	public static final byte[] soundClipC = {
		(byte)2,(byte)74,(byte)58,(byte)97,(byte)49,(byte)189,(byte)205,(byte)149,
		(byte)49,(byte)165,(byte)153,(byte)148,(byte)4,(byte)0,(byte)13,(byte)40,
		(byte)162,(byte)36,(byte)48,(byte)68,(byte)17,(byte)0,(byte)0,};
	/**
	 * Tone-format clip for sounds[3]. Unlike the other three, it is an instance field.
	 */
	byte[] soundClipD = {
		(byte)2,(byte)74,(byte)58,(byte)128,(byte)64,(byte)64,(byte)211,(byte)13,
		(byte)174,(byte)146,(byte)176,(byte)0,};
	/**
	 * Indexes 0 to 3 hold clips A to D, in that order.
	 */
	Sound[] sounds = new Sound[4];
	/**
	 * Static copies of the canvas size, set in the constructor, so the static drawSprite can clip
	 * against the screen.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Set last in the constructor. The static createFighter writes sprites through it, so it must
	 * be set before a match starts. resetGame clears it.
	 */
	static FightCanvas instance = null;
	/**
	 * Loop condition for run(). Clearing it lets the thread finish its current pass and exit.
	 */
	static boolean running = false;
	/**
	 * Current screen or phase. updateState and paint branch on it, and keyPressed accepts fighting
	 * input only in state 7.
	 */
	static int state;
	/**
	 * Static tuning values. maxHealth is also the divisor for the health bars and the starting
	 * energy of a fresh fighter in tag matches.
	 */
	static int punchDamage = 5;
	static int kickDamage = 5;
	static int shotDamage = 10;
	static int poweredDamage = 15;
	static int hitPowerGain = 15;
	static int shotPowerGain = 25;
	static int maxHealth = 100;
	static Random random = new Random();

	int hudBarY = 12;

	/**
	 * While false, run() waits between updates and skips repainting, and paint shows only the
	 * loading screen.
	 */
	static boolean gameActive = false;
	
	/**
	 * Character indexes into fighterNames, sprites, quotes and spriteFrames. The constructor sets
	 * them to -1 until a choice is made.
	 */
	static int playerChar;
	static int opponentChar;
	static String[] difficultyNames = {"EASY", "HARD"};
	/**
	 * Indexed by midlet.timeSetting and parsed as seconds. "00" parses to 0, which is replaced by
	 * 99, and 99 is the value the round clock never counts down.
	 */
	static String[] timeLimits = {"00", "30", "60", "90"};
	/**
	 * Indexed by midlet.roundsSetting and parsed as the number of rounds in a single-mode match.
	 */
	static String[] roundLimits = {"1", "3", "5"};

	static boolean teamMode;

	/**
	 * Maps a raw key to the small command code kept in keyHistory. Game actions are checked first,
	 * so a key that getGameAction reports as DOWN returns 2 even if it is also a digit key.
	 * Otherwise # is 6, * is 7, digits 1 to 9 are 8 to 16, 0 is 17, and any other key is 0.
	 */
	private final int mapKeyCode(int key) {
		switch (getGameAction(key)) {
			case Canvas.DOWN: return 2;
			case Canvas.UP: return 1;
			case Canvas.RIGHT: return 4;
			case Canvas.LEFT: return 3;
			case Canvas.FIRE: return 5;
		}
		switch (key) {
			case Canvas.KEY_POUND:  return 6;
			case Canvas.KEY_STAR:  return 7;
			case Canvas.KEY_NUM0:  return 17;
			case Canvas.KEY_NUM1:  return 8;
			case Canvas.KEY_NUM2:  return 9;
			case Canvas.KEY_NUM3:  return 10;
			case Canvas.KEY_NUM4:  return 11;
			case Canvas.KEY_NUM5:  return 12;
			case Canvas.KEY_NUM6:  return 13;
			case Canvas.KEY_NUM7:  return 14;
			case Canvas.KEY_NUM8:  return 15;
			case Canvas.KEY_NUM9:  return 16;
			default:  return 0;
		}
	}

	/**
	 * Shifts the eight-entry history one place toward the end, dropping the oldest entry, and
	 * stores the new code at index 0. For example, pressing DOWN then RIGHT leaves keyHistory[0]=4
	 * and keyHistory[1]=2.
	 */
	private final void pushKey(int key) {
		try {
			for (int i = 7; i > 0; i--)
				keyHistory[i] = keyHistory[i - 1];
			keyHistory[0] = key;
		} catch (Throwable t) {
		}
	}

	/**
	 * When true, paint returns at once without drawing anything.
	 */
	boolean quitting;
	int idleTicks;

	final int stateIdle = 0;
	final int stateMove = 1;
	final int attackState = 2;
	final int blockState = 3;
	final int hitState = 4;
	/**
	 * Step counter for the intro banners (0 to 4 in drawRoundBanner) and for the round-over screen
	 * (0 and 1 in updateRoundOver).
	 */
	int phase;

	int roundNumber, partnerChar;

	final int zeroSlot = 0;
	int leftSlotTop;
	int leftSlotBottom;
	/**
	 * Y of the bottom power bars, 9 px above the bottom edge. It is final, so it is fixed from the
	 * canvas height at construction.
	 */
	final int bottomBarY;
	int rightSlotTop;
	final int rightBottomX;
	final int rightBottomY;
	int rightSlotBottom;
	/**
	 * Rounds won in the current match. resetRound zeroes them at the start of every match.
	 */
	int p1Wins, p2Wins;

	/**
	 * Index 0 holds energy and index 1 holds progress, copied into each fighter when the next tag
	 * pairing starts.
	 */
	int[] player1Start,player2Start;

	int hitCount;
	Player2 player1, player2;
	/**
	 * Screen-selection flags. updateState clears the animation flags every tick and sets only the
	 * one for the current state, so paint picks exactly one screen.
	 */
	boolean introDone, winAnim, needRedraw, loseAnim, drawAnim;
	long animTimer;
	/**
	 * Total milliseconds spent paused. pauseStart is nonzero only while paused and holds the
	 * moment the pause began.
	 */
	long pausedTotal;
	long pauseStart;
	/**
	 * animIndex selects a column pair in spriteFrames for the win and lose animations. flashPhase
	 * records whether the first 0–3 cycle has finished.
	 */
	int flashPhase;
	int animIndex;
	/**
	 * Indexed as [character][frame]. createFighter fills column 0 with the character's 32x32
	 * sheet. clearRound replaces the whole array.
	 */
	Image[][] sprites;
	/**
	 * Slots 0–4 belong to side 0 and slots 5–9 to side 1. Each Vector holds an int[7] and then a
	 * Long expiry time, where 0 means the shot moves every frame and never expires by time.
	 */
	Vector[] projectiles;
	int stageNumber;

	/**
	 * Queue of up to four lines. Only index 0 is drawn, and updateMessages shifts the queue
	 * forward.
	 */
	static String[] messages;
	int[] keyHistory;
	/**
	 * System time at which the current intro message or banner step advances. Each step lasts 2000
	 * ms.
	 */
	long messageUntil;
	/**
	 * System time at which an end-of-match screen moves on.
	 */
	long stateDeadline;
	int barWidth = 45, leftBarX = 0, hpBarY = 12, rightBarX = 58;
	/**
	 * Requests that drawArena repaint the names, bars and level boxes on this frame.
	 */
	boolean hudDirty;

	int groundY, stageTop, cpuChar;
	/**
	 * cellSize is the width of one HUD icon cell. fieldRight and fieldBottom bound the area whose
	 * background is patched behind moving fighters. margin is the border added around a fighter
	 * when patching.
	 */
	int cellSize, fieldRight, fieldBottom, margin;
	int timerX;
	/**
	 * Seconds left in the round. The value 99 means no limit.
	 */
	long roundTimer;

	Font font;

	int[] offsets;

	/**
	 * Entry intro line for each character index. createFighter copies one into messages[0] or
	 * messages[1].
	 */
	static final String[] quotes = {
		"Kyo: heh heh, fire!", "Athena: I am here!",
		"Mai: It's Mai time!", "Terry: pizza anyone?"
	};
	/**
	 * Indexed as [character][animIndex], giving {column, row} of a 32x32 cell in that character's
	 * sheet. animIndex runs from 0 to 4.
	 */
	static final int[][][] spriteFrames = {
		{{1,0},{1,1},{2,1},{1,0},{0,0}},
		{{5,1},{6,1},{2,2},{2,2},{2,2}},
		{{5,1},{6,1},{1,2},{1,2},{0,0}},
		{{1,0},{5,1},{6,1},{4,2},{5,2}},
	};
	/**
	 * While in the future, drawArena fills the play area with black instead of the stage.
	 */
	long flashUntil;
	/**
	 * Elapsed time at which the round clock next drops by one second.
	 */
	long timeTickAt;
	/**
	 * bgColorB fills the whole screen and bgColorA fills the stage band and HUD strip. setupStage
	 * picks both from the stage number.
	 */
	int bgColorB;
	int bgColorA;
	/**
	 * In single mode, the index of the next opponent on the ladder. In tag mode, which of the four
	 * pairings is being fought (0 to 3). 4 marks a finished ladder.
	 */
	int matchStage;
	/**
	 * When 1, the arena uses the fixed /demo_bg1.png and redraws fully every frame.
	 */
	int mode, cursor;
	Image background;
	/**
	 * showBox asks paint to draw the intro overlay. showBoxMessage chooses the quote box over the
	 * round banner.
	 */
	boolean showBox,showBoxMessage;
	int hudHeight;
	boolean drawPending;

	/**
	 * Lays out the HUD from the canvas size. midlet is stored before timerX is computed, because
	 * timerX reads midlet.bigFont. For a 128 px wide screen, rightBarX is 128-2-16-30 = 80.
	 * instance is set last, so createFighter can be used only after construction.
	 */
	FightCanvas(Kof m) {
		bottomBarY = getHeight() - 9;
		rightBottomX = getWidth() - 32;
		rightBottomY = getHeight() - 9;
		sprites = new Image[4][2];
		offsets = new int[]{52, 88};
		leftSlotTop = 0;
		leftSlotBottom = 0;
		rightSlotTop = 0;
		rightSlotBottom = 0;
		quitting = false;
		idleTicks = 0;
		hitCount = 0;
		introDone = false;
		winAnim = false;
		loseAnim = false;
		drawAnim = false;
		fieldRight = 176;
		fieldBottom = 120;
		margin = 5;
		showBox = false;
		showBoxMessage = false;
		teamMode = false;
		cursor = 0;
		drawPending = false;
		opponentChar = -1;
		playerChar = -1;
		midlet = m;
		screenWidth = getWidth();
		screenHeight = getHeight();
		groundY = 60;
		topBarHeight = 10;
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		barWidth = 30;
		hpBarY = 11;
		hudBarY = 11;
		barHeight = 5;
		cellSize = 16;
		hudHeight = 17;
		leftBarX = 1 + cellSize;
		rightBarX = screenWidth - 2 - cellSize - barWidth;
		timerX = screenWidth / 2 - midlet.bigFont.charWidth;
		mode = 0;
		projectiles = new Vector[10];
		player1Start = new int[2];
		player2Start = new int[2];
		resetRound();
		messages = new String[4];
		messageUntil = 0;
		loadSounds();
		instance = this;
	}
	/**
	 * Playback state changes are ignored.
	 */
	public final void soundStateChanged(Sound sound, int n)
	{
		
	}
	/**
	 * Builds and initialises one Sound per clip. The loop covers indexes 0 to 2, and the fourth
	 * clip is added after it.
	 */
	public final void loadSounds() {
		Sound s;
		for (int p = 0; p < 3; p++) {
			int s1 = Sound.FORMAT_TONE;
			switch (p) {
				case 0:
					s = new Sound(soundClipA, s1);
					s.init(soundClipA, s1);
					sounds[p] = s;
					break;
				case 1:
					s = new Sound(soundClipB, s1);
					s.init(soundClipB, s1);
					sounds[p] = s;
					break;
				case 2:
					s = new Sound(soundClipC, s1);
					s.init(soundClipC, s1);
					sounds[p] = s;
					break;
				default:
			}
		}
		s = new Sound(soundClipD, Sound.FORMAT_TONE);
		s.init(soundClipD, Sound.FORMAT_TONE);
		sounds[3] = s;
	}
 
	/**
	 * Returns null if the image cannot be created, after printing the error. Callers that use the
	 * result directly will throw. A garbage collection follows every load.
	 */
	final static Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (Throwable throwable) {
			System.out
				.println(new StringBuffer()
				.append("load an image Exception e: ").append(throwable).toString());
		}
		System.gc();
		return image;
	}

	/**
	 * Called at the start of every single or tag match, so win counts and the round number restart
	 * per match and the flash is cancelled.
	 */
	private final void resetRound() {
		keyHistory = new int[8];
		p1Wins = 0;
		p2Wins = 0;
		roundNumber = 1;
		flashUntil = 0;
	}

	public final void run() {
		try {
			running = true;
			int frame = 0;
			while (running) {
				try {
					// The do we pause check in run() needs synchronization.
					synchronized (this) {
						// Pause checking
						while (paused) {
							// Wait till we're notified to wake up.
							wait();
						}

						// Before the game is active, or while loading (state 18), the thread waits
						// up to a second. wait releases the lock meanwhile. updateState then runs
						// while the lock is held.
						if (!gameActive||state==18)
							try {
								wait(1000L);
							} catch (Exception exception) {
							}
						updateState();
					}
					// serviceRepaints blocks until paint has finished, so drawing and state
					// updates alternate rather than overlap.
					if(paused==false&&gameActive)
					{
						repaint();
						serviceRepaints();
					}
					// Do sleep correction
					long now = elapsedTime();
					// Catch up if we are behind.
					if (now > nextFrameTime)
						nextFrameTime = now + 1;
					now = nextFrameTime - now;
					Thread.sleep(now);
					nextFrameTime += frameDelay;
					frameCount++;
				} catch (Exception exception1) {
					exception1.printStackTrace();
				}
			}
		} catch (Throwable throwable1) {
			System.out.println(new StringBuffer().append("Run Exception e: ").append(throwable1).toString());
		}
		// threadDone is set under the lock with notifyAll, so another thread waiting on this
		// canvas learns that the loop has ended.
		synchronized (this) {
			threadDone = true;
			notifyAll();
		}
	}

	/**
	 * Stops the loop and drops the references to fighters and images. Unpausing also wakes a
	 * thread blocked in the pause wait, so it can see running=false and exit.
	 */
	final synchronized void resetGame() {
		state = 0;
		setPaused(false);
		matchStage = 0;
		running = false;
		gameThread = null;
		instance = null;
		sprites = null;
		background = null;
		player1 = null;
		player2 = null;
	}

	boolean paused;
	Thread gameThread;
	Kof midlet;
	long frameDelay = 55L;
	boolean threadDone;

	/**
	 * Draws fixed-position boxes. Quit is on the left and Continue on the right, matching the -6
	 * and -7 key codes handled in keyPressed.
	 */
	public final void drawPauseMenu(Graphics g) {
		try {
			// Draw the menus.
			g.setColor(0xFFFFFF);
			g.fillRect(30, 40, 66, 30);
			g.setColor(0x000000);
			g.drawRect(30, 40, 66, 30);
			g.drawString("Paused", 42, 60, Graphics.BOTTOM
				| Graphics.LEFT);
			g.setColor(0xFFFFFF);
			g.fillRect(0, getHeight() - 20, getWidth(), 21);
			g.setColor(0x000000);
			g.drawRect(0, getHeight() - 20, getWidth() - 1, 21);
			g.drawString("Quit", 2, getHeight() - 15, Graphics.TOP
				| Graphics.LEFT);
			g.drawString("Continue", getWidth() - 45, getHeight() - 15,
				Graphics.TOP | Graphics.LEFT);
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	/**
	 * Does nothing if the flag is unchanged. On resume, the length of the pause is added to
	 * pausedTotal; for example, pausing at 5000 and resuming at 8000 adds 3000. notifyAll then
	 * wakes run().
	 */
	final synchronized void setPaused(boolean paused) {
		if (this.paused != paused) {
			this.paused = paused;
			if (!this.paused) {
				pausedTotal += System.currentTimeMillis() - pauseStart;
				pauseStart = 0L;
				// Awake the game thread.
				notifyAll();
			} else {
				pauseStart = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Pauses only during the fight (state 7) or an end-of-match animation, and only while the game
	 * is active.
	 */
	protected final void showNotify() {
		if (state == 7 || winAnim || loseAnim || drawAnim)
			if (gameActive)
				setPaused(true);
	}

	/**
	 * Also pauses during the intro (state 6).
	 */
	protected final void hideNotify() {
		if (state == 7 || state == 6 || winAnim
			|| loseAnim || drawAnim) {
			if (gameActive) {
				setPaused(true);
			}

		}
	}

	/**
	 * While paused this returns a fixed value, so frame pacing and the round clock do not advance.
	 * For example, pauseStart=9000 with pausedTotal=3000 always gives 6000.
	 */
	final synchronized long elapsedTime() {
		if (pauseStart > 0L)
			return pauseStart - pausedTotal;
		return System.currentTimeMillis() - pausedTotal;
	}

	/**
	 * matchStage picks the pairing: 0 is playerChar vs cpuChar, 1 is playerChar vs partnerChar, 2
	 * is opponentChar vs cpuChar, and 3 is opponentChar vs partnerChar. Carried-over energy and
	 * progress are applied after setupStage, which has called reset() on both fighters.
	 */
	private final void startTagMatch() {
		System.out.println("start tag");
		clearRound();
		sprites = new Image[4][2];
		System.gc();
		resetRound();
		if (matchStage == 0) {
			player1 = createFighter(playerChar, 0);
			player2 = createFighter(cpuChar, 1);
		} else if (matchStage == 1) {
			player1 = createFighter(playerChar, 0);
			player2 = createFighter(partnerChar, 1);
		} else if (matchStage == 2) {
			player1 = createFighter(opponentChar, 0);
			player2 = createFighter(cpuChar, 1);
		} else if (matchStage == 3) {
			player1 = createFighter(opponentChar, 0);
			player2 = createFighter(partnerChar, 1);
		}
		// In demo mode player2 is not CPU-controlled.
		if (Kof.demoMode)
			player2.setCpuControlled(false);
		else
			player2.setCpuControlled(true);
		setupStage();
		player1.energy = player1Start[0];
		player1.progress = player1Start[1];
		player2.energy = player2Start[0];
		player2.progress = player2Start[1];
		phase = 0;
		messageUntil = System.currentTimeMillis() + 2000;
		state = 6;
		// Converts the chosen limit to seconds. For example, setting 2 gives "60" and 60, while
		// setting 0 gives 0, which becomes 99.
		roundTimer = Integer.valueOf(timeLimits[midlet.timeSetting]).intValue();
		if (roundTimer == 0L)
			roundTimer = 99L;
	}

	/**
	 * Loads /KOF_<lower-cased, trimmed name>_32x32.png into sprites[idx][0] and picks the fighter
	 * subclass by index 0 to 3. Any other index leaves p null. The character's quote goes to
	 * messages[id], so the two calls fill messages[0] and messages[1] for the intro. It is static
	 * and reaches the canvas through instance.
	 */
	private final static Player2 createFighter(int idx, int id) {
		Player2 p = null;
		String s = new StringBuffer().append("/KOF_").append(Kof.instance.fighterNames[idx].toLowerCase().trim()).append("_32x32.png").toString();
		instance.sprites[idx][0] = loadImage(s);
		try {
			switch (idx) {
				case 0:
					p = new Crawler(instance);
					break;

				case 1:
					p = new Player(instance);
					break;

				case 2:
					p = new Flyer(instance);
					break;

				case 3:
					p = new ActionFighter(instance);
					break;

				default:
					break;
			}

		} catch (Exception exception1) {
			System.out.println("Could not create character");
		}
		messages[id] = quotes[idx];
		return p;
	}

	private final void startSingleMatch() {
		System.out.println(new StringBuffer().append("start play").append(Runtime.getRuntime().freeMemory()).toString());
		resetRound();
		clearRound();
		player1 = createFighter(playerChar, 0);
		// The player's own character is skipped on the ladder. For example, with playerChar 1 and
		// matchStage 1, the opponent becomes 2.
		if (playerChar == matchStage)
			matchStage++;
		cpuChar = matchStage;
		player2 = createFighter(cpuChar, 1);
		if (Kof.demoMode)
			player2.setCpuControlled(false);
		else
			player2.setCpuControlled(true);
		setupStage();


		phase = 0;
		messageUntil = System.currentTimeMillis() + 2000;
		state = 6;

		roundTimer = Integer.valueOf(timeLimits[midlet.timeSetting]).intValue();
		if (roundTimer == 0L)
			roundTimer = 99L;
	}

	public final void paint(Graphics g) {
		try {
			if(quitting)
				return;
			// Loading screen, with the pause labels when paused.
			if (gameActive == false||state==18) {
				fillBackdrop(g, 0);
				midlet.bigFont.drawTextAligned(g, "Loading...", (getWidth() - ("Loading...".length() * midlet.bigFont.charWidth)) / 2, getHeight() / 2 - 20, 20);
				if (paused) {
					midlet.bigFont.drawTextAligned(g, "Paused", (getWidth() - ("Paused".length() * midlet.bigFont.charWidth)) / 2, getHeight() / 2, 20);
					midlet.bigFont.drawTextAligned(g, "Quit", 0, getHeight() - 16, 20);
					midlet.bigFont.drawTextAligned(g, "Continue", getWidth() - ("Continue".length() * midlet.bigFont.charWidth), getHeight() - 16, 20);
				}
				return;
			}
			// The intro draws the arena and the banner, and forces a full background redraw on the
			// next frame.
			if (state == 6) {

				drawIntro(g);
				needRedraw = true;
				introDone = false;
			}
			if (winAnim == false && loseAnim == false && drawAnim == false) {
				// A full stage redraw is skipped while either fighter reports isAiBlocked.
				// Otherwise drawArena repaints the whole background.
				if (player1.isAiBlocked() || player2.isAiBlocked())
					needRedraw = false;
				else
					needRedraw = true;
				hudDirty = true;
				drawHud(g);
				drawArena(g);
				player1.draw(g);
				player2.draw(g);
				updateProjectiles(g);
				if (showBox) {
					if (showBoxMessage) {
						drawMessageBox(g, messages);
					} else {
						drawRoundBanner(g, phase);
					}
				}
			} else if (!winAnim && state != 19) {
				if (loseAnim) {
					drawLoseScreen(g);
				} else if (drawAnim) {
					updateRoundOver(g);
				}
			} else {
				drawWinScreen(g);
			}
			if (paused) {

				drawPauseMenu(g);
			}

		} catch (Throwable throwable) {
			// Paint errors are kept in lastError and printed rather than thrown.
			lastError = new StringBuffer().append("paint:").append(throwable).toString();
			System.out.println(lastError);
		}

	}

	static String lastError = "";

	/**
	 * Processes each live slot. Two shots from opposite sides whose 16 px boxes overlap are both
	 * removed, and the method returns at once, so the remaining slots are not drawn this frame.
	 */
	public final void updateProjectiles(Graphics g) {
		for (int p = 0; p < 10; p++) {
			if (projectiles[p] != null) {
				int boxCoords[] = (int[]) projectiles[p].firstElement();
				long expiresAt = ((Long) projectiles[p].lastElement()).longValue();
				for (int r = 0; r < 10; r++) {
					if (r == p)
						continue;
					if (projectiles[r] == null)
						continue;
					int b[] = (int[]) projectiles[r].firstElement();
					if (boxCoords[3] == b[3])
						continue;
					if (rangesOverlapAlt(boxCoords[0], 16, b[0], 16) && rangesOverlap(boxCoords[1], 16, b[1], 16)) {
						projectiles[p] = null;
						projectiles[r] = null;
						needRedraw = true;
						// two opposing shots cancel each other and end this pass
						return;
					}
				}

				// Toggles the animation bit at index 5 between 0 and 1.
				boxCoords[5] = boxCoords[5] == 0 ? 1 : 0;
				// Only shots with expiry 0 move: 7 px per frame in direction boxCoords[4]. For
				// example, x=100 with dir -1 becomes 93.
				if (expiresAt == 0L)
					boxCoords[0] += 7 * boxCoords[4];
				
				int spriteX = 0;
				// A fighter whose 32 px box overlaps the shot is drawn again, so the shot is drawn
				// over the fighter.
				if (rangesOverlapAlt(boxCoords[0], 32, player1.posX + player1.getSpriteX(), 32) && rangesOverlap(boxCoords[1], 32, player1.posY + player1.getSpriteY(), 32)) {
					player1.draw(g);
				}
				if (rangesOverlapAlt(boxCoords[0], 32, player2.posX + player2.getSpriteX(), 32) && rangesOverlap(boxCoords[1], 32, player2.posY + player2.getSpriteY(), 32)) {
					player2.draw(g);
				}
				int rot = DirectGraphics.FLIP_HORIZONTAL;
				int frame = 0;
				// The action at index 2 selects a sheet: 0 uses sprites[3], 1 uses sprites[2], and
				// 2 uses sprites[1]. Direction 1 draws the cell at (192,64) unflipped. Any other
				// direction draws the cell at (0,64) flipped horizontally.
				if (boxCoords[2] == 0) {
					if (boxCoords[4] == 1) {
						drawSprite(g, sprites[3][0], 32, 32, 192, 64, boxCoords[0], boxCoords[1], 0);
					} else
						drawSprite(g, sprites[3][frame], 32, 32, spriteX * 32, 64, boxCoords[0], boxCoords[1], rot);
				} else if (boxCoords[2] == 1) {
					if (boxCoords[4] == 1) {
						drawSprite(g, sprites[2][0], 32, 32, 192, 64, boxCoords[0], boxCoords[1], 0);
					} else
						drawSprite(g, sprites[2][frame], 32, 32, spriteX * 32, 64, boxCoords[0], boxCoords[1], rot);
				} else if (boxCoords[2] == 2) {
					if (boxCoords[4] == 1) {
						drawSprite(g, sprites[1][0], 32, 32, 192, 64, boxCoords[0], boxCoords[1], 0);
					} else
						drawSprite(g, sprites[1][frame], 32, 32, spriteX * 32, 64, boxCoords[0], boxCoords[1], rot);
				}
				// A shot is dropped when its expiry time has passed or when it lies wholly off
				// screen, that is x > screenWidth or x+32 < 0.
				if (expiresAt != 0L && expiresAt < System.currentTimeMillis())
					projectiles[p] = null;
				if (projectiles[p]!=null&&(boxCoords[0] > screenWidth || boxCoords[0] + 32 < 0))
					projectiles[p] = null;
				if (projectiles[p] == null)
					needRedraw = true;
				else {
					// The updated coordinates and expiry are written back to the slot.
					projectiles[p].setElementAt(boxCoords, 0);
					projectiles[p].setElementAt(new Long(expiresAt), 1);
				}
			}
		}

	}

	/**
	 * Single mode draws one icon per side. Team mode also draws the lower slots and covers them
	 * with icon cell 4 when the upper slot is not the original pick.
	 */
	public final void drawHud(Graphics g) {
		if (teamMode) {
			drawSprite(g, Kof.playerIcons, cellSize, hudHeight, leftSlotTop * cellSize, 0, 0, 0, 0);
			drawSprite(g, Kof.playerIcons, cellSize, hudHeight, rightSlotTop * cellSize, 0, screenWidth - cellSize, 0, 0);
			drawSprite(g, Kof.playerIcons, cellSize, hudHeight, leftSlotBottom * cellSize, 0, 0, hudHeight, 0);
			drawSprite(g, Kof.playerIcons, cellSize, hudHeight, rightSlotBottom * cellSize, 0, screenWidth - cellSize, hudHeight, 0);
			if (leftSlotTop != playerChar)
				drawSprite(g, Kof.playerIcons, cellSize, hudHeight, 4 * cellSize, 0, 0, hudHeight, 0);
			if (rightSlotTop != cpuChar)
				drawSprite(g, Kof.playerIcons, cellSize, hudHeight, 4 * cellSize, 0, screenWidth - cellSize, hudHeight, 0);
		} else {
			drawSprite(g, Kof.playerIcons, cellSize, hudHeight, playerChar * cellSize, 0, 0, 0, 0);
			drawSprite(g, Kof.playerIcons, cellSize, hudHeight, cpuChar * cellSize, 0, screenWidth - cellSize, 0, 0);
		}
	}

	/**
	 * Checks the two presses before the newest one, not the newest itself. It matches keypad 8
	 * then 6 (codes 15, 13), or DOWN then RIGHT (codes 2, 4).
	 */
	final boolean matchesComboA() {
		try {
			if ((keyHistory[2] == 15 && keyHistory[1] == 13) || (keyHistory[2] == 2 && keyHistory[1] == 4)) {
				return true;
			}
			return false;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Matches the combo A pair twice in history slots 4 to 1. Any history that matches B also
	 * matches A, so a caller can tell them apart only by testing B first.
	 */
	final boolean matchesComboB() {
		try {
			if ((keyHistory[4] == 15 && keyHistory[3] == 13
				&& keyHistory[2] == 15 && keyHistory[1] == 13)
				|| (keyHistory[4] == 2 && keyHistory[3] == 4
				&& keyHistory[2] == 2 && keyHistory[1] == 4)) {
				return true;
			}
			return false;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Matches keypad 8 then 4 (codes 15, 11), or DOWN then LEFT (codes 2, 3), twice in slots 4 to
	 * 1. Any match here also satisfies combo D.
	 */
	final boolean matchesComboC() {
		try {
			if ((keyHistory[4] == 15 && keyHistory[3] == 11
				&& keyHistory[2] == 15 && keyHistory[1] == 11)
				|| (keyHistory[4] == 2 && keyHistory[3] == 3
				&& keyHistory[2] == 2 && keyHistory[1] == 3)) {
				return true;
			}
			return false;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * The single DOWN-then-LEFT form of combo C, checked in slots 2 and 1.
	 */
	final boolean matchesComboD() {
		if ((keyHistory[2] == 15 && keyHistory[1] == 11)
			|| (keyHistory[2] == 2 && keyHistory[1] == 3)) {
			return true;
		}
		return false;
	}

	final synchronized void startThread() {
		try {
			gameThread = new Thread(this);
			gameThread.start();
		} catch (Throwable e) {
			System.out.println(new StringBuffer().append("start Exception e: ").append(e).toString());
		}
	}

	protected final void keyPressed(int key) {
		try {
			// States 11 and 16 move to state 5 on any key.
			if (state == 11) {
				state = 5;
				return;
			} else if (state == 16) {
				if (stateDeadline < System.currentTimeMillis()) {

				}
				state = 5;
				return;
			}
			// While paused, only -7 (resume) and -6 (quit to the midlet and stop the loop) are
			// handled.
			if (paused) {
				if (key == -7) {
					System.out.println("is pasued");
					setPaused(false);
					return;
				} else if (key == -6) {
					gameActive = false;
					setPaused(false);
					quitting = true;
					Kof.instance.changeScreen(false);
					running = false;
				}
				return;
			}
			// Digit 0 is handled before the key mapping, so its code 17 never reaches the key
			// history.
			if (key == Canvas.KEY_NUM0) {
				midlet.refresh();
				return;
			}
			if (state != 7)
				return;
			if (state == 6)
				return;
			// During the fight, the newest mapped code becomes player1's command.
			lastKey = key;
			pushKey(mapKeyCode(lastKey));
			player1.setCommand(keyHistory[0]);
		} catch (Throwable throwable) {
		}
	}

	/**
	 * Any release during the fight clears player1's command to 0.
	 */
	protected final void keyReleased(int key) {
		if (state != 7)
			return;
		lastKey = 0;
		player1.setCommand(lastKey);
	}

	/**
	 * Incremented once per run() loop.
	 */
	static int frameCount = 0;
	static String debugTextA = "";
	static String debugTextB = "";

	/**
	 * Returns the first empty slot for the side: 0 to 4 for side 0, 5 to 9 for side 1. It returns
	 * -1 when all five are used, so each side has at most five shots at once.
	 */
	final int freeProjectileSlot(int j) {
		try {
			int k = 0;
			if (j == 0) // player 1
				k = 0;
			else
				// player 2
				k = 5;
			for (int l = k; l < k + 5; l++)
				if (projectiles[l] == null) {
					return l;
				}

			return -1;
		} catch (Throwable t) {
		}
		return -1;
	}
	static int topBarHeight = 24;


	/**
	 * flag1 picks side 1. When that side has no free slot, the -1 index throws inside the try and
	 * no shot is added. Layout of the int[7]: x, y, action, side, direction, animation bit, and
	 * flag as 0 or 1.
	 */
	final void spawnProjectile(boolean flag, boolean flag1, int action, int dir, int x, int y) {
		try {
			int p2 = 0;
			int boxCoords[] = new int[7];
			if (flag1)
				p2 = 1;
			int slot = freeProjectileSlot(p2);
			projectiles[slot] = new Vector(2);
			boxCoords[0] = x;
			boxCoords[1] = y;
			boxCoords[2] = action;
			boxCoords[3] = p2;
			boxCoords[4] = dir;
			boxCoords[5] = 0;
			if (flag)
				boxCoords[6] = 1;
			else
				boxCoords[6] = 0;
			projectiles[slot].addElement(boxCoords);
			// An expiry of 0 means the shot moves until it leaves the screen or is cancelled.
			projectiles[slot].addElement(new Long(0L));
		} catch (Throwable throwable) {
		}
	}

	private final void updateState() {
		try {
			// The flags are cleared every tick, so they show only the current state.
			showBox = false;
			showBoxMessage = false;
			winAnim = false;
			loseAnim = false;
			drawAnim = false;

			switch (state) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 9:
				case 14:
				case 15:
				default:
					break;
				case 10:
					drawAnim = true;
					break;
				case 6:
					introDone = true;
					quitting = false;
					gameActive = true;
					break;
				case 7:
					updateFight();
					break;
				case 12:
					winAnim = true;
					// Every 300 ms the animation steps. The first pass cycles frames 0–3, then
					// flashPhase is set to 1 and the count runs up to frame 4, where it stays.
					if (animTimer <= System.currentTimeMillis()) {
						animTimer = System.currentTimeMillis() + 300L;
						animIndex++;
						if (flashPhase == 0) {
							if (animIndex >= 4) {
								animIndex = 0;
								flashPhase = 1;
							}
						} else if (animIndex >= 5) {
							animIndex = 4;
							flashPhase = 1;
						}
					}
					// Before the deadline, the win screen stays up while opponents remain. Once
					// the ladder is finished, the game exits to the midlet with
					// changeScreen(true).
					if (stateDeadline > System.currentTimeMillis()) {

						if ((matchStage < 4) && !(playerChar == 3 && matchStage == 3)) {
							break;
						}

						gameActive = false;
						Kof.instance.changeScreen(true);
						running = false;

						break;
					}
					// After the deadline, the ladder moves on. Playing as character 3, reaching
					// stage 3 ends the ladder, because that is the player's own slot; otherwise it
					// ends at 4. The final win is recorded and a new 3 s deadline leads to the
					// exit branch above.
					matchStage++;
					if (matchStage < 4 && !(playerChar == 3 && matchStage == 3)) {
						clearRound();
						startSingleMatch();
					} else {
						recordWin(playerChar);
						midlet.titlesWon++;
						stateDeadline = System.currentTimeMillis() + 3000;
					}
					break;

				case 13:
					loseAnim = true;
					// Advances the lose animation like the win one. The break means the deadline
					// is checked only on ticks where the frame did not advance.
					if (animTimer <= System.currentTimeMillis()) {
						animTimer = System.currentTimeMillis() + 300L;
						animIndex++;
						if (flashPhase == 0) {
							if (animIndex >= 4) {
								animIndex = 0;
								flashPhase = 1;
							}
						} else if (animIndex >= 5) {
							animIndex = 4;
							flashPhase = 1;
						}
						break;
					}
					if (stateDeadline <= System.currentTimeMillis()) {
						clearRound();
						gameActive = false;
						Kof.instance.changeScreen(false);
						running = false;
					}
					break;

				case 16:
					clearRound();
					gameActive = false;
					Kof.instance.changeScreen(true);
					running = false;
					break;
				// Waits 40 ticks before destroying the midlet.
				case 17:
					stateTicks++;
					if (stateTicks <= 40)
						break;
					stateTicks = 0;
					midlet.notifyDestroyed();
					break;

				// Starts the chosen match type, which moves to state 6, and resets the tick
				// counter.
				case 18:
					if (teamMode) {
						System.out.println("start tag play");
						startTagMatch();
					} else {
						System.out.println("start play");
						startSingleMatch();
					}
					stateTicks = 0;
					break;
				case 19:
					try {
						winAnim = true;
						if (animTimer <= System.currentTimeMillis()) {
							animTimer = System.currentTimeMillis() + 300L;
							animIndex++;
							if (flashPhase == 0) {
								if (animIndex >= 4) {
									animIndex = 0;
									flashPhase = 1;
								}
							} else if (animIndex >= 5) {
								animIndex = 4;
								flashPhase = 1;
							}
						}
						// Tag-mode win. The first deadline sets matchStage to 4 and starts a
						// second 3 s window; a tick inside that window exits to the midlet.
						if (stateDeadline > System.currentTimeMillis()) {
							if ((matchStage >= 4)) {
								gameActive = false;
								Kof.instance.changeScreen(true);
								running = false;
							}
							break;
						}
						matchStage = 4;
						midlet.titlesWon++;
						stateDeadline = System.currentTimeMillis() + 3000;
					} catch (Throwable throwable) {
						System.out.println(new StringBuffer().append("Do win: ").append(throwable).toString());
					}
					break;
			}
		} catch (Throwable throwable) {
			lastError = new StringBuffer().append("HAnd state:").append(throwable).toString();
			System.out.println(lastError);
		}
	}

	/**
	 * Drops both fighters and all sprite images before new ones are loaded.
	 */
	private final void clearRound() {
		player1 = null;
		player2 = null;
		sprites = new Image[4][2];
		System.gc();
		System.gc();
	}

	/**
	 * Places the fighters 20 px from each edge, facing each other, and clears all shots.
	 * stageNumber (cpuChar+1) picks the colours and /demo_bg<n>.png. If that image fails to load,
	 * getHeight throws and the error is stored in lastError.
	 */
	private final void setupStage() {
		try {
			player1.reset();
			player1.facing = 1;
			player1.posX = 20;
			player1.posY = groundY;
			player2.reset();
			player2.facing = -1;
			player2.posX = screenWidth - 20;
			player2.posY = groundY;
			random.setSeed(System.currentTimeMillis());
			for (int i = 0; i < 10; i++)
				projectiles[i] = null;

			stageNumber = cpuChar + 1;
			switch (stageNumber) {
				default:
					break;

				case 1:
					bgColorA = 8101062;
					bgColorB = 14145495;
					break;

				case 2:
					bgColorA = 10347258;
					bgColorB = 13350103;
					break;

				case 3:
					bgColorA = 11271423;
					bgColorB = 15787424;
					break;

				case 4:
					bgColorA = 6943988;
					bgColorB = 13009024;
					break;
			}
			background = null;
			System.gc();
			if (mode == 1)
				background = loadImage("/demo_bg1.png");
			else
				background = loadImage(new StringBuffer().append("/demo_bg").append(stageNumber).append(".png").toString());
			// Centres the stage image vertically. For example, a height of 208 and an image 100 px
			// tall give 104-50 = 54.
			stageTop = screenHeight / 2 - (background.getHeight() / 2);
		} catch (Throwable throwable) {
			lastError = new StringBuffer().append("SetChars:").append(throwable).toString();

			System.out.println(lastError);
		}
	}

	/**
	 * Centres a 64 px white square in the area above the message box and draws player1's current
	 * animation cell in it. With screenHeight 208, h=187, the square starts at y=61 and the sprite
	 * at y=77, exactly centred inside it.
	 */
	private final void drawWinScreen(Graphics g) {
		try {
			g.setColor(0, 0, 255);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(255, 255, 255);
			int h = (screenHeight - 14 - 7);
			g.fillRect(screenWidth / 2 - 32, (h - 64) / 2, 64, 64);
			drawSprite(g, sprites[player1.charIndex][0], 32, 32, spriteFrames[player1.charIndex][animIndex][0] * 32, spriteFrames[player1.charIndex][animIndex][1] * 32, screenWidth / 2 - 16, (h - 32) / 2, 0);
			if (messages[0] != null)
				drawMessageBox(g, messages);
		} catch (Throwable throwable) {
			lastError = new StringBuffer().append("Winscrn:").append(throwable).toString();
		}
	}

	/**
	 * Same layout as the win screen on red, showing player2's animation.
	 */
	private final void drawLoseScreen(Graphics g) {
		try {
			g.setColor(255, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(255, 255, 255);
			int h = (screenHeight - 14 - 7);
			g.fillRect(screenWidth / 2 - 32, (h - 64) / 2, 64, 64);
			if (sprites[cpuChar][0] == null)
				debugTextA = "lose scrn null";
			drawSprite(g, sprites[player2.charIndex][0], 32, 32, spriteFrames[player2.charIndex][animIndex][0] * 32, spriteFrames[player2.charIndex][animIndex][1] * 32, screenWidth / 2 - 16, (h - 32) / 2, 0);
			if (messages[0] != null)
				drawMessageBox(g, messages);
		} catch (Throwable throwable) {
			lastError = new StringBuffer().append("lose:").append(throwable).toString();
		}

	}

	/**
	 * Keeps the fighters animating under the round result. Every 2 s phase goes from 0 to 1, and
	 * on the next step the outcome is decided.
	 */
	private final void updateRoundOver(Graphics g) {
		try {
			needRedraw = true;
			drawHud(g);
			drawArena(g);
			player1.update();
			player2.update();
			player1.draw(g);
			player2.draw(g);
			drawRoundResult(g);
			if (messageUntil < System.currentTimeMillis()) {
				messageUntil = System.currentTimeMillis() + 2000;
				if (phase != 1) {
					phase++;
					return;
				}
				roundNumber++;
				phase = 0;
				messageUntil = System.currentTimeMillis() + 2000;
				// Parsed round limit for single mode. For example, setting 1 gives 3.
				int roundLimit = Integer.valueOf(roundLimits[midlet.roundsSetting]);

				// Each tag pairing lasts one round and is won only with strictly more wins, so a
				// tie counts as a loss. The winner keeps its energy and progress, and the fresh
				// fighter starts at maxHealth and 0. Transitions: stage 0 goes to 1 on a win and 2
				// on a loss; stage 1 goes to state 19 or stage 3; stage 2 goes to stage 3 or state
				// 13; stage 3 goes to state 19 or state 13.
				if (teamMode) {
					if (matchStage == 0) {

						if (p1Wins > p2Wins) {
							System.out.println("1");
							matchStage = 1;
							player1Start[0] = player1.energy;
							player1Start[1] = player1.progress;
							player2Start[0] = maxHealth;
							player2Start[1] = 0;
							startTagMatch()
							;
						} else {
							matchStage = 2;
							player1Start[0] = maxHealth;
							player1Start[1] = 0;
							player2Start[0] = player2.energy;
							player2Start[1] = player2.progress;
							startTagMatch();
						}

					} else if (matchStage == 1) {
						if (p1Wins > p2Wins)
						{
							Kof.playSound(instance.sounds[1]);
							state = 19;
							animIndex = 0;
							flashPhase = 0;
							stateDeadline = System.currentTimeMillis() + 3000;
							animTimer = System.currentTimeMillis() + 200;
							System.out.println(new StringBuffer().append("Win index ").append(player1.charIndex).toString());
							setWinMessage(player1.charIndex, true);
						}
						else {
							
							matchStage = 3;
							player1Start[0] = maxHealth;
							player1Start[1] = 0;
							player2Start[0] = player2.energy;
							player2Start[1] = player2.progress;
							startTagMatch();
						}
					} else if (matchStage == 2) {
						if (p1Wins > p2Wins)
						{
							matchStage = 3;
							player1Start[0] = player1.energy;
							player1Start[1] = player1.progress;
							player2Start[0] = maxHealth;
							player2Start[1] = 0;
							startTagMatch();
						}
						else {
							Kof.playSound(instance.sounds[2]);
							stateDeadline = System.currentTimeMillis() + 3000;
							state = 13;
							animIndex = 0;
							animTimer = System.currentTimeMillis() + 200;
							setWinMessage(player2.charIndex, false);
						}
					} else if (matchStage == 3) {
						if (p1Wins > p2Wins)
						{
							Kof.playSound(instance.sounds[1]);
							state = 19;
							animIndex = 0;
							flashPhase = 0;
							stateDeadline = System.currentTimeMillis() + 3000;
							animTimer = System.currentTimeMillis() + 200;
							setWinMessage(player1.charIndex, true);
						}
						else
						{
							Kof.playSound(instance.sounds[2]);
							stateDeadline = System.currentTimeMillis() + 3000;
							state = 13;
							animIndex = 0;
							animTimer = System.currentTimeMillis() + 200;
							setWinMessage(player2.charIndex, false);
							stateDeadline = System.currentTimeMillis() + 3000;
						}
					}
				} else {
					setupStage();
					// The match ends when all rounds are played or either side has a majority,
					// computed as roundLimit - roundLimit/2. That is 1 of 1, 2 of 3, or 3 of 5.
					// Equal wins at the end lead to the game-over branch.
					if ((p1Wins + p2Wins >= roundLimit) || (p1Wins >= roundLimit - (roundLimit / 2)) || (p2Wins >= roundLimit - (roundLimit / 2))) {
						if (p1Wins > p2Wins) { // victory
							state = 12;
							Kof.playSound(instance.sounds[1]);
							animIndex = 0;
							flashPhase = 0;
							stateDeadline = System.currentTimeMillis() + 3000;
							animTimer = System.currentTimeMillis() + 200;
							setWinMessage(playerChar, true);
						} else { // game over
							stateDeadline = System.currentTimeMillis() + 3000;
							state = 13;
							Kof.playSound(instance.sounds[2]);
							flashPhase = 0;
							animIndex = 0;
							animTimer = System.currentTimeMillis() + 200;
							setWinMessage(cpuChar, false);
						}
						return;
					} else {
						// Otherwise the clock is reset and state 6 replays the intro banners for
						// the next round.
						roundTimer = Integer.valueOf(timeLimits[midlet.timeSetting]).intValue();
						if (roundTimer == 0L)
							roundTimer = 99L;
						state = 6;
					}
				}
			}
		} catch (Throwable throwable) {
			lastError = new StringBuffer().append("RNDOVER:").append(throwable).toString();

			System.out.println(lastError);
		}
	}

	/**
	 * Increments the win counter for the character index and saves the records. Errors are
	 * ignored.
	 */
	private final void recordWin(int ch) {
		try {
			switch (ch) {
				case 0:
					midlet.kyoWins++;
					break;

				case 1:
					midlet.athenaWins++;
					break;

				case 2:
					midlet.maiWins++;
					break;

				case 3:
					midlet.terryWins++;
					break;

				default:
					break;
			}
			midlet.saveRecords();
		} catch (Throwable throwable) {
		}
	}

	/**
	 * Sets only messages[0]. flag true gives the winner's line for idx, and false gives the line
	 * used when idx is the opponent who won.
	 */
	private final void setWinMessage(int idx, boolean flag) {

		try {
			switch (idx) {
				case 0:
					if (flag == true)
						messages[0] = "Victory is mine!";
					else
						messages[0] = "Heh heh, burn fool!";
					break;

				case 1:
					if (flag == true)
						messages[0] = "Yes I did it!";
					else
						messages[0] = "I can't lose!";
					break;

				case 2:
					if (flag == true)
						messages[0] = "Japan's finest!";
					else
						messages[0] = "Beauty and strength!";
					break;

				case 3:
					if (flag == true)
						messages[0] = "Okay, all right!";
					else
						messages[0] = "Pizza man delivers!";
					break;
				default:
					break;
			}
		} catch (Exception exception) {
			System.out.println(new StringBuffer().append("win message Exception e: ").append(exception).toString());
			}

}
/**
 * Mode 1 redraws the whole stage every frame. Otherwise needRedraw chooses a full repaint; without
 * it, only a 42x42 patch (32 + 2×5) around each fighter's previous spot is copied back from the
 * stage image. The source offset subtracts stageTop, because the image is drawn at stageTop.
 */
private final void drawArena(Graphics g)
	{
	g.setFont(font);
	boolean logoDrawn = false;
	if (mode == 1) {
		g.setColor(255, 255, 255);
		g.fillRect(0, topBarHeight, screenWidth, rightBottomY - topBarHeight);
		g.drawImage(background, 0, topBarHeight, 20);
		hudDirty = true;
		needRedraw = true;
	} else {
		if (flashUntil != 0L && flashUntil > System.currentTimeMillis()) {
			g.setColor(0, 0, 0);
			g.fillRect(0, hudHeight, screenWidth, screenHeight);
		} else {
			g.setColor(bgColorB);
			g.fillRect(0, 0, screenWidth, getHeight());
		}
		if (needRedraw) {
			flashUntil = 0L;
			g.setColor(bgColorA);
			g.fillRect(0, topBarHeight, screenWidth, background.getHeight() + (stageTop - topBarHeight));
			g.fillRect(0, hudHeight, screenWidth, stageTop - hudHeight);
			g.drawImage(background, 0, stageTop, 20);
			needRedraw = false;
			hudDirty = true;
			logoDrawn = true;
		} else {
			if (flashUntil == 0L) {
				if (rangesOverlapAlt(player1.prevX + player1.getSpriteX() - margin, 32 + margin * 2, 0, fieldRight) && rangesOverlap(player1.prevY + player1.getSpriteY() - margin, 32 + margin * 2, stageTop, fieldBottom)) {
					drawSprite(g, background, 32 + margin * 2, 32 + margin * 2, player1.prevX + player1.getSpriteX() - margin, player1.prevY + player1.getSpriteY() - stageTop - margin, player1.prevX + player1.getSpriteX() - margin, player1.prevY + player1.getSpriteY() - margin, 0);
				}
				if (rangesOverlapAlt(player2.prevX + player2.getSpriteX() - margin, 32 + margin * 2, 0, fieldRight) && rangesOverlap(player2.prevY + player2.getSpriteY() - margin, 32 + margin * 2, stageTop, fieldBottom))
					drawSprite(g, background, 32 + margin * 2, 32 + margin * 2, player2.prevX + player2.getSpriteX() - margin, player2.prevY + player2.getSpriteY() - stageTop - margin, player2.prevX + player2.getSpriteX() - margin, player2.prevY + player2.getSpriteY() - margin, 0);
			}
		}
	}
	// If either fighter's previous top is within 5 px of stageTop, the strip between the HUD and
	// the stage is refilled, so sprite remains above the image are erased.
	if ((player1.prevY + player1.getSpriteY() < stageTop + 5 || player2.prevY + player2.getSpriteY() < stageTop + 5) && flashUntil == 0L) {
		g.setColor(bgColorA);
		g.fillRect(0, hudHeight, screenWidth, stageTop - hudHeight);
		logoDrawn = true;
	}

	if (hudDirty) {
		logoDrawn = true;
		g.setColor(255, 255, 255);
		g.fillRect(0, hudBarY, 0, screenHeight - hudBarY);
		g.setColor(bgColorA);
		g.fillRect(0, 0, screenWidth, hudHeight);
		g.setColor(0, 0, 0);
		int pushBack = 0;
		if (teamMode) {
			// Names longer than five characters shift right by 5 px. Name width is estimated at 7
			// px per character.
			if (midlet.fighterNames[cpuChar].length() > 5)
				pushBack += 5;
			if (matchStage == 0) {
				g.drawString(midlet.fighterNames[playerChar], cellSize + 1, 0, 20);
				g.drawString(midlet.fighterNames[cpuChar], screenWidth - cellSize - (midlet.fighterNames[cpuChar].length() * 7) + pushBack, 0, 20);
			} else if (matchStage == 1) {
				g.drawString(midlet.fighterNames[playerChar], cellSize + 1, 0, 20);
				g.drawString(midlet.fighterNames[partnerChar], screenWidth - cellSize - (midlet.fighterNames[partnerChar].length() * 7) + pushBack, 0, 20);
			} else if (matchStage == 2) {
				g.drawString(midlet.fighterNames[opponentChar], cellSize + 1, 0, 20);
				g.drawString(midlet.fighterNames[cpuChar], screenWidth - cellSize - (midlet.fighterNames[cpuChar].length() * 7) + pushBack, 0, 20);
			} else if (matchStage == 3) {
				g.drawString(midlet.fighterNames[opponentChar], cellSize + 1, 0, 20);
				g.drawString(midlet.fighterNames[partnerChar], screenWidth - cellSize - (midlet.fighterNames[partnerChar].length() * 7) + pushBack, 0, 20);
			}
		} else {
			if (midlet.fighterNames[cpuChar].length() > 5)
				pushBack += 5;
			g.drawString(midlet.fighterNames[playerChar], cellSize + 1, 0, 20);
			g.drawString(midlet.fighterNames[cpuChar], screenWidth - cellSize - (midlet.fighterNames[cpuChar].length() * 7) + pushBack, 0, 20);
		}
		g.setGrayScale(255);
		g.fillRect(leftBarX, hudBarY, barWidth, barHeight);
		g.setColor(255, 0, 0);
		// The left health bar fills from the left and the right one from its right edge. With
		// barWidth 30, energy 50 and maxHealth 100, each shows 15 px, and the right fill starts at
		// rightBarX + 15.
		g.fillRect(leftBarX, hudBarY, barWidth * player1.energy / maxHealth, barHeight);
		g.setGrayScale(0);
		g.drawRect(leftBarX, hudBarY, barWidth, barHeight);
		g.setGrayScale(255);
		g.fillRect(rightBarX, hudBarY, barWidth, barHeight);
		g.setColor(255, 0, 0);
		g.fillRect(rightBarX + barWidth - barWidth * player2.energy / maxHealth, hudBarY, barWidth * player2.energy / maxHealth, barHeight);
		g.setGrayScale(0);
		g.drawRect(rightBarX, hudBarY, barWidth, barHeight);
		g.setColor(bgColorB);
		g.fillRect(0, bottomBarY, screenWidth, groundY - 52);
		g.setGrayScale(255);
		g.fillRect(0, bottomBarY, barWidth, barHeight);
		g.setColor(0, 255, 0);
		// Power bars scale progress out of 100. Level boxes are filled per level, and three
		// outlines are always drawn.
		g.fillRect(0, bottomBarY, barWidth * player1.progress / 100, barHeight);
		g.setGrayScale(0);
		g.drawRect(0, bottomBarY, barWidth, barHeight);
		g.setColor(0, 255, 0);
		for (int i = 0; i < player1.level; i++)
			g.fillRect(0 + barWidth + i * 7 + 5, bottomBarY, 5, 5);
		g.setGrayScale(0);
		for (int i = 0; i < 3; i++)
			g.drawRect(0 + barWidth + (i * 7 + 5), bottomBarY, 5, 5);
		g.setGrayScale(255);
		g.fillRect(rightBottomX, rightBottomY, barWidth, barHeight);
		g.setColor(0, 255, 0);
		g.fillRect(rightBottomX + barWidth - barWidth * player2.progress / 100, rightBottomY, barWidth * player2.progress / 100, barHeight);
		g.setGrayScale(0);
		g.drawRect(rightBottomX, rightBottomY, barWidth, barHeight);
		g.setColor(0, 255, 0);
		for (int i = 0; i < player2.level; i++)
			g.fillRect(rightBottomX - 15 - i * 7 + 5, rightBottomY, 5, 5);
		g.setGrayScale(0);
		for (int i = 0; i < 3; i++)
			g.drawRect(rightBottomX - 15 - i * 7 + 5, rightBottomY, 5, 5);
	}
	g.setFont(font);
	g.setColor(0xff8135);
	// An unlimited clock (99) shows "00". Values below 10 get a leading "0" digit, so 7 is shown
	// as "07".
	if(roundTimer==99L)
		midlet.bigFont.drawText(g, "00", timerX, 10);
	else if (roundTimer < 10L) {
		midlet.bigFont.drawText(g, "0", timerX, 10);
		midlet.bigFont.drawText(g, new StringBuffer().append("").append(roundTimer).toString(), timerX + midlet.bigFont.charWidth, 10);
	} else {
		midlet.bigFont.drawText(g, new StringBuffer().append("").append(roundTimer).toString(), timerX, 10);
		
	}
	// In team mode the four icon slots follow matchStage. Cell 4 covers the lower-left icon when
	// ul is not playerChar, and the lower-right one when ur is not cpuChar.
	if(teamMode)
	{
		
		int ul =0, bl=0, ur=0, br=0;
		if(matchStage ==0)
		{
			ul = playerChar;
			bl = opponentChar;
			ur = cpuChar;
			br = partnerChar;
		}
		else if(matchStage ==1)
		{
			ul = playerChar;
			bl = opponentChar;
			ur = partnerChar;
			br = cpuChar;
		}
		else if(matchStage ==2)
		{
			ul = opponentChar;
			bl = playerChar;
			ur = cpuChar;
			br = partnerChar;
		}
		else if(matchStage ==3)
		{
			ul = opponentChar;
			bl = playerChar;
			ur = partnerChar;
			br =cpuChar;
		}
		drawSprite(g, Kof.playerIcons, cellSize, hudHeight, ul * cellSize, 0, 0, 0, 0);
		drawSprite(g, Kof.playerIcons, cellSize, hudHeight, ur * cellSize, 0, screenWidth - cellSize, 0, 0);
		drawSprite(g, Kof.playerIcons, cellSize, hudHeight, bl * cellSize, 0, 0, hudHeight, 0);
		drawSprite(g, Kof.playerIcons, cellSize, hudHeight, br * cellSize, 0, screenWidth - cellSize, hudHeight, 0);
					if(ul !=playerChar)
						drawSprite(g, Kof.playerIcons, cellSize, hudHeight,4*cellSize, 0, 0, hudHeight, 0);
					if(ur !=cpuChar)
						drawSprite(g, Kof.playerIcons, cellSize, hudHeight, 4* cellSize, 0, screenWidth - cellSize, hudHeight, 0);
	}
	else
	{
	drawSprite(g, Kof.playerIcons, cellSize, hudHeight, playerChar * cellSize, 0, 0, 0, 0);
	drawSprite(g, Kof.playerIcons, cellSize, hudHeight, cpuChar * cellSize, 0, screenWidth - cellSize, 0, 0);
	}
	// Win pips are drawn only in single mode, and only on frames where the HUD or strip was
	// repainted.
	if (teamMode == false && logoDrawn) {
		for (int i = 0; i < p1Wins; i++) {
			g.setColor(231, 231, 0);
			g.fillRect(i * 10, hudHeight + 2, 5, 5);
			g.setColor(0, 0, 0);
			g.drawRect(i * 10, hudHeight + 2, 5, 5);
		}

		for (int i = 0; i < p2Wins; i++) {
			g.setColor(231, 231, 0);
			g.fillRect(screenWidth - 6 - (i * 10), hudHeight + 2, 5, 5);
			g.setColor(0, 0, 0);
			g.drawRect(screenWidth - 6 - (i * 10), hudHeight + 2, 5, 5);
		}
	}

}

/**
 * While a quote remains in messages[0], it is shown and shifted every 2 s. Once the queue is
 * empty, the round banners run.
 */
private final void drawIntro(Graphics g) {
	try {
		needRedraw = true;
		hudDirty = true;
		drawArena(g);
		player1.update();
		player2.update();
		showBox = true;
		if (messages[0] != null) {
			updateMessages();
			showBoxMessage = true;
			drawMessageBox(g, messages);
		} else
			drawRoundBanner(g, phase);
		gameActive = true;
	} catch (Throwable t) {
		t.printStackTrace();


	}
}

/**
 * Time-up is checked first, so it is reported even if a fighter was knocked out in the same tick.
 */
private final void drawRoundResult(Graphics g) {
	try {
		g.setColor(0, 0, 0);
		String s = null;
		if (roundTimer <= 0)
			s = new StringBuffer().append("TIME UP").toString();
		else if (player1.energy > 0)
			s = new StringBuffer().append("YOU WIN").toString();
		else if (player2.energy > 0)
			s = new StringBuffer().append("YOU LOSE").toString();
		else
			s = new StringBuffer().append("DRAW").toString();
		g.drawString(s, screenWidth / 2 - (s.length() * (midlet.bigFont.charWidth)) / 2, 25, 20);
	} catch (Throwable throwable) {
		lastError = new StringBuffer().append("RND OVR:").append(throwable).toString();
	}
}

/**
 * Each step lasts 2 s. Step 0 is blank and zeroes messageUntil, so the next check advances at
 * once. Step 1 shows the two names with "V", step 2 shows the round label (empty past round 5),
 * step 3 shows "Fight", and any later step starts the fight in state 7.
 */
private final void drawRoundBanner(Graphics g, int i) {
	try {
		g.setColor(0, 0, 0);
		String s = "";

		if (i == 0) {
			messageUntil = 0;
		} else if (i == 1) {
			String p = null;
			String c = null;
			if (matchStage == 0 || !teamMode) {
				p = midlet.fighterNames[playerChar];
				c = midlet.fighterNames[cpuChar];
			} else if (matchStage == 1) {
				p = midlet.fighterNames[playerChar];
				c = midlet.fighterNames[partnerChar];
			} else if (matchStage == 2) {
				p = midlet.fighterNames[opponentChar];
				c = midlet.fighterNames[cpuChar];
			} else if (matchStage == 3) {

				p = midlet.fighterNames[opponentChar];
				c = midlet.fighterNames[partnerChar];
			}
			g.drawString(p, screenWidth / 2 - (p.length() * (midlet.bigFont.charWidth)) / 2, 18 + 1, 20);
			g.drawString("V", screenWidth / 2 - (1 * (midlet.bigFont.charWidth)) / 2, 27 + 1, 20);
			g.drawString(c, -(c.length() * (midlet.bigFont.charWidth)) / 2 + screenWidth / 2 + 1, 36 + 1, 20);
		} else if (i == 2) {
			if (roundNumber == 1)
				s = new StringBuffer().append("Round One").toString();
			else if (roundNumber == 2)
				s = new StringBuffer().append("Round Two").toString();
			else if (roundNumber == 3)
				s = new StringBuffer().append("Round Three").toString();
			else if (roundNumber == 4)
				s = new StringBuffer().append("Round Four").toString();
			else if (roundNumber == 5)
				s = new StringBuffer().append("Round Five").toString();
			g.drawString(s, screenWidth / 2 - (s.length() * (midlet.bigFont.charWidth)) / 2, 25, 20);
		} else if (i == 3) {
			s = new StringBuffer().append("Fight").toString();
			g.drawString(s, screenWidth / 2 - (s.length() * (midlet.bigFont.charWidth)) / 2, 25, 20);
		} else {
			state = 7;
		}
		if (messageUntil < System.currentTimeMillis()) {
			messageUntil = System.currentTimeMillis() + 2000;
			phase++;
		}
	} catch (Throwable throwable) {
		System.out.println(new StringBuffer().append("ready message Exception e: ").append(throwable).toString());
	}
}

/**
 * A single 14 px line box at the bottom of the screen. Only s[0] is drawn.
 */
private final void drawMessageBox(Graphics g, String s[]) {
	try {
		int height = 14;
		int cHeight = height * 1;
		int bHeight = cHeight;
		int bWidth = screenWidth;
		int x = 0;
		int y = screenHeight - bHeight - (2);
		g.setGrayScale(255);
		g.fillRect(x, y, bWidth, bHeight);
		g.setGrayScale(0);
		g.drawRect(x, y, bWidth, bHeight);
		g.setFont(font);
		for (int i = 0; i < 1; i++) {
			if (s[i] != null)
				g.drawString(s[i], x + 2, y + 2 + i * height, 20);
		}

		return;
	} catch (Throwable throwable) {
		System.out.println("boxed");
		System.out.println(new StringBuffer().append("Boxed Exception e: ").append(throwable).toString());
	}
}

/**
 * Every 2 s, each entry takes the value of the next one, stopping at the first null. For example,
 * [q0, q1, null, null] becomes [q1, null, null, null] and then all null.
 */
private final void updateMessages() {
	try {
		if (messageUntil < System.currentTimeMillis()) {
			for (int i = 0; i < 3; i++)
				if (messages[i] == null)
					break;
				else
					messages[i] = messages[i + 1];
			messageUntil = System.currentTimeMillis() + 2000;
		}
	} catch (Throwable throwable) {
		System.out.println("Update box");
		System.out.println(new StringBuffer().append("update box Exception e: ").append(throwable).toString());
	}
}

private final void updateFight() {
	try {
		// The clock uses elapsedTime, so paused time is not counted, and 99 never decreases.
		if (timeTickAt < elapsedTime()) {
			if (roundTimer != 99 )
				roundTimer--;
			timeTickAt = elapsedTime() + 1000;
		}
		player1.update();
		player2.update();
		// Compares the fighters' centres. While both are in state 0, a fighter facing away is
		// turned round and its posX shifted by its sprite offset, plus 32 when turning to face
		// left.
		if (player1.posX + player1.getSpriteX() + 16 < player2.posX + player2.getSpriteX() + 16) {
			if (player2.state == 0 && player1.state == 0 && player2.facing == 1) {
				player2.posX = player2.posX + player2.getSpriteX() + 32;
				player2.facing = -1;
			}
			if (player2.state == 0 && player1.state == 0 && player1.facing == -1) {
				player1.posX = player1.posX + player1.getSpriteX();
				player1.facing = 1;
			}
		} else {
			if (player2.state == 0 && player1.state == 0 && player2.facing == -1) {
				player2.posX = player2.posX + player2.getSpriteX();
				player2.facing = 1;
			}
			if (player2.state == 0 && player1.state == 0 && player1.facing == 1) {
				player1.posX = player1.posX + player1.getSpriteX() + 32;
				player1.facing = -1;
			}
		}
		// If both are knocked out in the same tick, each side gets a win.
		if (player2.energy <= 0) {
			phase = 0;
			p1Wins++;
			state = 10;
			player2.setState(12);
		}
		if (player1.energy <= 0) {
			phase = 0;
			p2Wins++;
			state = 10;
			player1.setState(12);
		}
		// The state != 10 check stops a knockout in this tick from also being scored as a time-up.
		// On time-up, higher energy wins and equal energy gives each side a win.
		if (roundTimer <= 0L && state != 10) {
			System.out.println("ROUND OVER");
			phase = 0;
			if (player2.energy > player1.energy)
				p2Wins++;
			else if (player2.energy < player1.energy)
				p1Wins++;
			else {
				p1Wins++;
				p2Wins++;
			}
			state = 10;
		}
	} catch (Throwable throwable) {
		System.out.println(new StringBuffer().append("Play Exception e: ").append(throwable).toString());

		lastError = new StringBuffer().append("play:").append(throwable).toString();
		System.out.println(lastError);
	}

}

private final void fillBackdrop(Graphics g, int i) {
	g.setGrayScale(i);
	g.fillRect(0, 0, screenWidth, screenHeight);
}

/**
 * Copies an i×j cell at (k,l) of img to the screen at (i1,j1). The whole image is placed at (i1-k,
 * j1-l), and the clip exposes only the cell. The offsets are computed before clamping, so a cell
 * at i1=-10 with width 32 is clipped to 22 px at x=0 without sliding the image. k1 is a
 * DirectGraphics transform such as FLIP_HORIZONTAL. The clip is reset to the full screen
 * afterwards.
 */
final static void drawSprite(Graphics g, Image img, int i, int j, int k, int l, int i1, int j1, int k1) {
	DirectGraphics directgraphics = null;
	try {
		int i2 = i1 - k;
		int j2 = j1 - l;
		if (i1 < 0) {
			i += i1;
			i1 = 0;
		} else if (i1 + i > screenWidth) {
			i = screenWidth - i1;
		}
		if (j1 < 0) {
			j += j1;
			j1 = 0;
		} else if (j1 + j > screenHeight) {
			j = screenHeight - j1;
		}
		g.setClip(i1, j1, i, j);
		directgraphics = DirectUtils.getDirectGraphics(g);
		directgraphics.drawImage(img, i2, j2, Graphics.TOP | Graphics.LEFT, k1);
		g.setClip(0, 0, screenWidth, screenHeight);
	} catch (Throwable throwable) {
		System.out.println(new StringBuffer().append("Draw Frame Exception e: ").append(throwable).toString());
		lastError = new StringBuffer().append("I:").append(img).append(":DG:").append(directgraphics).toString();
		System.out.println(lastError);
	}
}

/**
 * Inclusive interval test, so touching edges count as overlapping. For example, 0 with width 16
 * and 16 with width 16 returns true.
 */
final static boolean rangesOverlap(int x1, int w1, int x2, int w2) {
	if (x1 > (x2 + w2))
		return false;
	if ((x1 + w1) < x2)
		return false;
	return true;
}

/**
 * Same inclusive test as rangesOverlap. Here it is used for the horizontal axis.
 */
final static boolean rangesOverlapAlt(int x1, int w1, int x2, int w2) {
	if (x1 > (x2 + w2))
		return false;
	if ((x1 + w1) < x2)
		return false;
	return true;
}

/**
 * Tick counter for the state 17 delay. State 18 resets it.
 */
int stateTicks;
}
