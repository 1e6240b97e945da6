/*
 * Runs the game's front-end menus on a Nokia full-screen canvas. run() steps through three splash
 * images with three-second pauses and leaves the last image loaded as a header. After that,
 * paint() draws the screen picked by the static menuState and then covers the top band with that
 * header. Each draw method rewrites the cursor bounds (firstItem, itemCount), the soft-key flag
 * and sometimes menuState or pendingState as it paints, so keyPressed() relies on the current
 * screen having been painted. keyPressed() moves the static cursor, changes state, and calls Kof
 * to change settings, save records, start a match or quit.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends FullCanvas implements Runnable {

	Image image = null;
	Image bulletImage = null;

	String label = null;

	int[] rowOffsets = null;

	/**
	 * Screen codes: -1 main, 0 game mode, 1 setup, 2 records, 3 help, 4 credits, 5 about, 50 first
	 * character pick, 51 win screen, 52 second character pick, 53 erase confirm, 54 quit confirm.
	 * Main-menu rows 0 to 5 equal the codes they open.
	 */
	public static byte menuState = -1;
	/**
	 * State the right soft key (-7) returns to. -1 brings back the main menu.
	 */
	static byte pendingState = -1;

	Sound sound = null;

	/**
	 * True while a paged text screen is shown. Up and down then turn pages instead of moving the
	 * cursor.
	 */
	boolean inTextPage = false;
	/**
	 * Set each time a soft-key bar is drawn. The back key only acts while it is true, and it
	 * clears the flag.
	 */
	boolean softKeysShown = false;

	/**
	 * Highest valid pageIndex for the text screen being shown.
	 */
	int pageMax = 0;
	int scrollOffset = 0;

	/**
	 * When set, paint draws only the centred image, ahead of every other check. The quit path uses
	 * this.
	 */
	boolean showingDbiSplash = false;

	int spareA = 0, spareB = 0, spareC = 0, spareD = 0;
	/**
	 * Character index 0 to 3 taken in the first team pick. Its row reads "Chosen" in the second
	 * pick and cannot be taken again.
	 */
	int chosenIndex = -1;

	/**
	 * Rows are 12 px apart. drawCursors takes the spacing from the first two rows only, so every
	 * row must keep that step for the bullets to line up.
	 */
	int topRowY = 37;
	int secondRowY = 49;
	int thirdRowY = 61;
	int fourthRowY = 73;
	int fifthRowY = 85;
	int sixthRowY = 97;
	int seventhRowY = 109;

	Graphics graphicsRef = null;
	boolean initDone = false;
	int spareE = 0, spareF = 190, spareG = 0, spareH = 0, spareI = 0;
	boolean spareJ = false, menuReady = false;
	int spareK = 255;

	int cursorRow = 0;
	int footerY = 110;

	/**
	 * Row the bullets mark. In menus whose items start at the third row, the first selectable
	 * value is 2.
	 */
	static byte cursor = 0;

	/**
	 * The cursor is held to firstItem..firstItem+itemCount-1. Draw methods rewrite these on each
	 * paint.
	 */
	int itemCount = 0;
	int firstItem = 0;


	/**
	 * Tone data handed to the Nokia Sound class in FORMAT_TONE by initSound.
	 */
	byte[] soundData = new byte[] {
		2, 74, 58, 89, -91, -71, -47, -55, -68, -60, 4, 0, 39, 24,
		-53, 103, 16, -94, 72, 38, -126, -120, 43, 2, -80, -78,
		86, 4, 24, 66, 22, -54, -64, -84, 47, 21, -128, 0
	};

	int pageFlag = 0;

	int frameCount = 0, frameTick = 0, highlightIndex = 0;

	boolean imageLoaded = false;
	public boolean optionsSeen = false;

	boolean firstRun = true;
	/**
	 * True during the splash sequence. paint then draws only the current image centred on white.
	 */
	boolean showingLoading = true;
	boolean active = true;

	int pageIndex = 0;


	/**
	 * Loads the bullet used for both cursor marks and builds the menu sound. A failed image load
	 * is only logged.
	 */
	MenuCanvas() {
		try {

			this.bulletImage = Image.createImage("/BulletPoint.png");
		} catch (Exception e) {
		    System.out.println("Cursor " + e);
		}
		this.initSound();
	}

	public final void run() {
	    try {


		this.showingLoading = true;
		System.out.println("dbi");
		// Nulling image before the next load means a repaint in the gap draws nothing, because
		// paint returns early. Only one splash bitmap is held at a time.
		this.image = null;
		this.loadDbiImage();
		this.repaint();
		try {
		    Thread.sleep(3000L);
		} catch (Exception e) {
		   
		}

		this.image = null;
		System.gc();
		System.out.println("snk");
		this.loadSnkLogo();
		this.repaint();
		System.gc();

		try {
		    Thread.sleep(3000L);
		} catch (Exception e) {
		    System.out.println("menu run Exception e: " + e);
		}

		this.image = null;
		System.gc();
		// Set before the logo loads, so the menu branch of paint is ready once showingLoading
		// clears.
		this.menuReady = true;
		System.out.println("load Logo");
		// This image stays loaded. It is the header every menu screen draws at the top, and text
		// pages start below its height.
		this.loadLogo();


		try {
		    Thread.sleep(3000L);
		} catch (Exception e) {
		    System.out.println("menu run Exception e: " + e);
		}


		Kof.playSound(this.sound);
		// Clearing showingLoading switches paint from the centred splash to the menu dispatch.
		this.showingLoading = false;
		this.initDone = true;
		System.out.println("run repaint");
		this.repaint();
		// Forces the first menu paint now, which also sets the cursor bounds key handling needs.
		this.serviceRepaints();
	    } catch (Throwable e) {
		 System.out.println("menu run 2 Exception e: " + e);
	    }

	}

	public final void initSound() {
		this.sound = new Sound(this.soundData, Sound.FORMAT_TONE);
		// The same tone data is passed both to the constructor and to init.
		this.sound.init(this.soundData, Sound.FORMAT_TONE);
	}

	/**
	 * Shared by the start of run() and by the quit confirmation. A load failure leaves image as it
	 * was.
	 */
	public final void loadDbiImage() {
	    	System.out.println("load dbi ");
		try {
		    this.image = Image.createImage("/dbi_colour.png");
		    System.out.println("img loaded dbi");
		    this.imageLoaded = true;
		} catch (Exception e) {
		    System.out.println("load dbi Exception e: " + e);
		}
	}

	public final void loadSnkLogo() {
		try {
			this.image = Image.createImage("/snk_logo.png");
		} catch (Exception e) {
			System.out.println("Exception e: " + e);
		}
	}

	public final void loadLogo() {
		try {
			this.image = Image.createImage("/KOFLogo.png");
		} catch (Exception e) {
			System.out.println("Exception e: " + e);
		}
	}

	/**
	 * Places two bullets on the cursor row. Example: rowSpacing is 49 - 37 = 12, so cursor 2 gives
	 * y = 37 + 24 = 61, which is thirdRowY. The bullets are centred at x 25 and 103 and 4 px
	 * lower.
	 */
	public final void drawCursors(Graphics g) {
		int firstCursorOffset = 25;
		int secondCursorOffset = 103;
		int rowSpacing = this.secondRowY - this.topRowY;
		int cursorY = this.topRowY + cursor * rowSpacing;

		// Resets the clip to the whole screen so the bullets draw even if an earlier call narrowed
		// it.
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		g.drawImage(this.bulletImage, firstCursorOffset, cursorY + 4, 
				Graphics.HCENTER | Graphics.VCENTER);

		g.drawImage(this.bulletImage, secondCursorOffset, cursorY + 4,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	public final void drawGameMenu(Graphics g) {
	    try {
		// Painting this screen sets menuState to 0 and pendingState to -1, so back from here
		// returns to the main menu.
		menuState = 0;
		pendingState = -1;
		String firstEntry = "Choose Game";
		// Centres text by character count. Example: at 128 px wide with 6 px characters, the 11
		// characters of "Choose Game" start at (128 - 66) / 2 = 31.
		int firstEntryX = (getWidth() - firstEntry.length() * Kof.textDrawer.charWidth) / 2;
		Kof.textDrawer.drawTextAligned(g, firstEntry, firstEntryX, this.topRowY, Graphics.TOP | Graphics.LEFT);
		    
		String secondEntry = "Normal";
		int secondEntryX = (getWidth() - secondEntry.length() * Kof.textDrawer.charWidth) / 2;
		Kof.textDrawer.drawTextAligned(g, secondEntry, secondEntryX, this.thirdRowY, Graphics.TOP | Graphics.LEFT);
		itemCount = 1;
		// The second mode is selectable only once terryWins is at least 1. Otherwise its row shows
		// "???" and itemCount stays 1.
		if (Kof.terryWins >= 1) {
			itemCount = 2;

			String tagEntry = "Tag";
			int tagEntryX = (getWidth() - tagEntry.length() * Kof.textDrawer.charWidth) / 2;

			Kof.textDrawer.drawTextAligned(g, tagEntry, tagEntryX, this.fourthRowY, Graphics.TOP | Graphics.LEFT);
		} else {
			String hiddenEntry = "???";
			int hiddenX = (getWidth() - hiddenEntry.length() * Kof.textDrawer.charWidth) / 2;
			Kof.textDrawer.drawTextAligned(g, hiddenEntry, hiddenX, this.fourthRowY, Graphics.TOP | Graphics.LEFT);
		}
		drawSoftKeys(g, true, true);
		// Items sit on rows 2 and 3, so firstItem 2 limits the cursor to 2..2 or 2..3.
		firstItem = 2;
		drawCursors(g);
	    } catch (Throwable e) {}
	}
	/**
	 * Second pick in team mode. Rows 2 to 5 list the four characters, and the row matching
	 * chosenIndex shows "Chosen".
	 */
	public final void drawCharacterMenu(Graphics g) {
		String title = "Choose Character";
		int titleX = (getWidth() - title.length() * Kof.textDrawer.charWidth) / 2;
		Kof.textDrawer.drawTextAligned(g, title, titleX, this.topRowY, Graphics.TOP | Graphics.LEFT);
		String firstLabel;
		if (this.chosenIndex == 0) {
			firstLabel = "Chosen";
			int labelX = (getWidth() - firstLabel.length() * Kof.textDrawer.charWidth) / 2;

			Kof.textDrawer.drawTextAligned(g, firstLabel, labelX, this.thirdRowY, Graphics.TOP | Graphics.LEFT);
		} else {
			firstLabel = "Kyo";
			int labelX = (getWidth() - firstLabel.length() * Kof.textDrawer.charWidth) / 2;

			Kof.textDrawer.drawTextAligned(g, firstLabel, labelX, this.thirdRowY, Graphics.TOP | Graphics.LEFT);
		}
		if (this.chosenIndex == 1) {
			firstLabel = "Chosen";
			int labelX = (getWidth() - firstLabel.length() * Kof.textDrawer.charWidth) / 2;

			Kof.textDrawer.drawTextAligned(g, firstLabel, labelX, this.fourthRowY, Graphics.TOP | Graphics.LEFT);
		} else {
			firstLabel = "Athena";
			int labelX = (getWidth() - firstLabel.length() * Kof.textDrawer.charWidth) / 2;

			Kof.textDrawer.drawTextAligned(g, firstLabel, labelX, this.fourthRowY, Graphics.TOP | Graphics.LEFT);
		}
		if (this.chosenIndex == 2) {
			firstLabel = "Chosen";
			int labelX = (getWidth() - firstLabel.length() * Kof.textDrawer.charWidth) / 2;

			Kof.textDrawer.drawTextAligned(g, firstLabel, labelX, this.fifthRowY, Graphics.TOP | Graphics.LEFT);
		} else {
			firstLabel = "Mai";
			int labelX = (getWidth() - firstLabel.length() * Kof.textDrawer.charWidth) / 2;

			Kof.textDrawer.drawTextAligned(g, firstLabel, labelX, this.fifthRowY, Graphics.TOP | Graphics.LEFT);
		}
		if (this.chosenIndex == 3) {
			firstLabel = "Chosen";

			int labelX = (getWidth() - firstLabel.length() * Kof.textDrawer.charWidth) / 2;

			Kof.textDrawer.drawTextAligned(g, firstLabel, labelX, this.sixthRowY, Graphics.TOP | Graphics.LEFT);
		} else {
			firstLabel = "Terry";
			int labelX = (getWidth() - firstLabel.length() * Kof.textDrawer.charWidth) / 2;

			Kof.textDrawer.drawTextAligned(g, firstLabel, labelX, this.sixthRowY, Graphics.TOP | Graphics.LEFT);
		}
		firstItem = 2;
		itemCount = 4;
		drawCursors(g);
		drawSoftKeys(g, true,true);
	}

	/**
	 * First character pick, on rows 2 to 5. Kyo and Athena are always offered. Mai needs wins with
	 * both of them, and Terry needs a Mai win. itemCount takes the value from the last check that
	 * passes.
	 */
	public final void drawTeamMenu(Graphics g) {
		String title = "Choose Character";
		int titleX = (getWidth() - title.length() * Kof.textDrawer.charWidth) / 2;
		Kof.textDrawer.drawTextAligned(g, title, titleX, this.topRowY, Graphics.TOP | Graphics.LEFT);

		String kyoLabel = "Kyo";
		int kyoX = (getWidth() - kyoLabel.length() * Kof.textDrawer.charWidth) / 2;
		Kof.textDrawer.drawTextAligned(g, kyoLabel, kyoX, this.thirdRowY, Graphics.TOP | Graphics.LEFT);

		String athenaLabel = "Athena";
		int athenaX = (getWidth() - athenaLabel.length() * Kof.textDrawer.charWidth) / 2;
		Kof.textDrawer.drawTextAligned(g, athenaLabel, athenaX, this.fourthRowY, Graphics.TOP | Graphics.LEFT);

		itemCount = 2;
		if (Kof.kyoWins >= 1 && Kof.athenaWins >= 1) {
			String maiLabel = "Mai";
			int maiX = (getWidth() - maiLabel.length() * Kof.textDrawer.charWidth) / 2;

			Kof.textDrawer.drawTextAligned(g, maiLabel, maiX, this.fifthRowY, Graphics.TOP | Graphics.LEFT);
			itemCount = 3;
		} else {
			String hiddenLabel = "???";
			int hiddenX = (getWidth() - hiddenLabel.length() * Kof.textDrawer.charWidth) / 2;
			Kof.textDrawer.drawTextAligned(g, hiddenLabel, hiddenX, this.fifthRowY, Graphics.TOP | Graphics.LEFT);
		}
		if (Kof.maiWins >= 1) {
			String terryLabel = "Terry";
			int terryX = (getWidth() - terryLabel.length() * Kof.textDrawer.charWidth) / 2;

			Kof.textDrawer.drawTextAligned(g, terryLabel, terryX, this.sixthRowY, Graphics.TOP | Graphics.LEFT);
			itemCount = 4;
		} else {
			String extraLabel = "???";
			int extraX = (getWidth() - extraLabel.length() * Kof.textDrawer.charWidth) / 2;
			Kof.textDrawer.drawTextAligned(g, extraLabel, extraX, this.sixthRowY, Graphics.TOP | Graphics.LEFT);
		}
		firstItem = 2;
		drawCursors(g);
		drawSoftKeys(g, true, true);
	}

	/**
	 * Besides drawing seven items, this resets the paging fields, so the next text screen opened
	 * opens at page 0.
	 */
	public final void drawMainMenu(Graphics g) {
	    try {
		pageMax = 0;
		scrollOffset = 0;
		pageIndex = 0;
		inTextPage = false;
		if (optionsSeen == false) {
			optionsSeen = true;
		}
		menuState = -1;
		String newGame = "New game";
		int newGameX = (getWidth() - newGame.length() * Kof.textDrawer.charWidth) / 2;
		Kof.textDrawer.drawTextAligned(g, newGame, newGameX, this.topRowY,
				Graphics.TOP | Graphics.LEFT);

		String setup = "Setup";
		int setupX = (getWidth() - setup.length() * Kof.textDrawer.charWidth) / 2;

		Kof.textDrawer.drawTextAligned(g, setup, setupX, this.secondRowY, Graphics.TOP | Graphics.LEFT);

		String records = "Records";
		int recordsX = (getWidth() - records.length() * Kof.textDrawer.charWidth) / 2;

		Kof.textDrawer.drawTextAligned(g, records, recordsX, this.thirdRowY, Graphics.TOP | Graphics.LEFT);

		String help = "Help ";
		int helpX = (getWidth() - help.length() * Kof.textDrawer.charWidth) / 2;
		Kof.textDrawer.drawTextAligned(g, help, helpX, this.fourthRowY, Graphics.TOP | Graphics.LEFT);

		String credits = "Credits";
		int creditsX = (getWidth() - credits.length() * Kof.textDrawer.charWidth) / 2;
		Kof.textDrawer.drawTextAligned(g, credits, creditsX, this.fifthRowY, Graphics.TOP | Graphics.LEFT);

		String about = "About";
		int aboutX = (getWidth() - about.length() * Kof.textDrawer.charWidth) / 2;

		Kof.textDrawer.drawTextAligned(g, about, aboutX, this.sixthRowY, Graphics.TOP | Graphics.LEFT);

		String quitGame = "Quit";
		int quitGameX = (getWidth() - quitGame.length() * Kof.textDrawer.charWidth) / 2;
		Kof.textDrawer.drawTextAligned(g, quitGame, quitGameX, this.seventhRowY,
				Graphics.TOP | Graphics.LEFT);

		// Cursor rows 0 to 6. keyPressed treats row itemCount - 1 (Quit) as the quit confirmation.
		itemCount = 7;
		firstItem = 0;
		drawCursors(g);
		// No right-key label here. Only "Select" is drawn.
		drawSoftKeys(g, true, false);
	    } catch (Throwable e) {}
	}

	/**
	 * Shows the four win counts and RESET. cursor is forced to 6 on each paint, so the bullets sit
	 * at 37 + 6 * 12 = 109 (the RESET row) whatever up or down did.
	 */
	public final void drawRecordsMenu(Graphics g) {
	    try {
		String record1 = "Mai  " + Kof.maiWins;
		int record1X = (getWidth() - record1.length() * Kof.textDrawer.charWidth) / 2;
		Kof.textDrawer.drawTextAligned(g, record1, record1X, this.topRowY, Graphics.TOP | Graphics.LEFT);

		String record2 = "Athena  " + Kof.athenaWins;
		int record2X = (getWidth() - record2.length() * Kof.textDrawer.charWidth) / 2;
		Kof.textDrawer.drawTextAligned(g, record2, record2X, this.secondRowY, Graphics.TOP | Graphics.LEFT);

		String record3 = "Terry  " + Kof.terryWins;
		int record3X = (getWidth() - record3.length() * Kof.textDrawer.charWidth) / 2;
		Kof.textDrawer.drawTextAligned(g, record3, record3X, this.thirdRowY, Graphics.TOP | Graphics.LEFT);

		String record4 = "Kyo  " + Kof.kyoWins;
		int record4X = (getWidth() - record4.length() * Kof.textDrawer.charWidth) / 2;
		Kof.textDrawer.drawTextAligned(g, record4, record4X, this.fourthRowY, Graphics.TOP | Graphics.LEFT);

		String resetRecords = "RESET";
		int resetRecordsX = (getWidth() - resetRecords.length() * Kof.textDrawer.charWidth) / 2;
		Kof.textDrawer.drawTextAligned(g, resetRecords, resetRecordsX, this.seventhRowY, Graphics.TOP | Graphics.LEFT);
		cursor = 6;
		drawCursors(g);
		drawSoftKeys(g, true, true);
	    } catch (Throwable e) {}
	}

	public final void drawEraseConfirm(Graphics g) {
	    try {
		String title = "Erase Records?";
		int titleX = (getWidth() - title.length() * Kof.textDrawer.charWidth) / 2;
		Kof.textDrawer.drawTextAligned(g, title, titleX, this.thirdRowY, Graphics.TOP | Graphics.LEFT);

		String no = "NO";
		String yes = "YES";
		// "NO" fills the rightText slot and "YES" the leftText slot. YES therefore sits over the
		// left soft key, handled as select. NO sits over the right key (-7), which returns to
		// pendingState.
		drawConfirmKeys(g, no, yes, true, true);
	    } catch (Throwable e) {}
	}

	public final void drawQuitConfirm(Graphics g) {
	    try {
		String title = "Quit?";
		int titleX = (getWidth() - title.length() * Kof.textDrawer.charWidth) / 2;
		Kof.textDrawer.drawTextAligned(g, title, titleX, this.thirdRowY, Graphics.TOP | Graphics.LEFT);

		String no = "NO";
		String yes = "YES";
		drawConfirmKeys(g, no, yes, true, true);
	    } catch (Throwable e) {}
	}

	/**
	 * Help is paged. Each case draws paragraphs starting just below the header image, and each
	 * call returns the y for the next one.
	 */
	public final void drawHelpPage(Graphics g) {
	    
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		inTextPage = true;
		switch(pageIndex) {
		    case 0: {
			int index = image.getHeight();
			index = drawTextColored(g, "GOAL ", 0, index);
			index = drawTextColored(g, "Defeat all comers to become The King of Fighters.", 0, index);
		    }break;
		    case 1: {
			int index = image.getHeight();
			index = drawTextColored(g, "MODES", 0, index);
			index = drawTextColored(g, "Win matches to unlock extra modes and players.", 0, index);
		    }break;
		    case 2: {
			int index = image.getHeight();
			index = drawTextColored(g, "Directional Key Up or Key 2 - Jump", 0, index);
			index = drawTextColored(g, "Directional Key Left or Key 4 - Move Left", 0, index);
		    }break;
		    case 3: {
			int index = image.getHeight();
			index = drawTextColored(g, "Directional Key Right or Key 6 - Move Right", 0, index);
			index = drawTextColored(g, "Directional Key Down or Key 8 - Low Block", 0, index);
		    }break;
		    case 4: {
			int index = image.getHeight();
			index = drawTextColored(g, "Key 5 - Fire", 0, index);
			index = drawTextColored(g, "Key 1 - Jump Left", 0, index);
		    }break;
		    case 5: {
			int index = image.getHeight();
			index = drawTextColored(g, "Key 3 - Jump Right", 0, index);
			index = drawTextColored(g, "Press 0 to pause the game.", 0, index);
		    }break;
		    case 6: {
			int index = image.getHeight();
			index = drawTextColored(g, "MOVES ", 0, index);
			index = drawTextColored(g, "FIRE - Punch", 0, index);
			index = drawTextColored(g, "DOWN DOWN - Kick", 0, index);
		    }break;
		    case 7: {
			int index = image.getHeight();
			index = drawTextColored(g, "SPECIAL ATTACKS", 0, index);
			index = drawTextColored(g, "DOWN RIGHT FIRE - Special 1", 0, index);
			index = drawTextColored(g, "DOWN LEFT FIRE - Special 2", 0, index);
		    }break;
		    case 8:
		    case 9: {
			int index = image.getHeight();
			index = drawTextColored(g, "JUMP DOWN FIRE - Mai Special 2 air", 0, index);
			index = drawTextColored(g, "Super Attack requires block - DOWN RIGHT DOWN RIGHT FIRE", 0, index);
		    }break;
	       }

		drawSoftKeys(g, false, true);
		// pageMax is set here, so the first down key after painting can step pageIndex up to 8.
		pageMax = 8;
		softKeysShown = true;
	}

	public final void drawCreditsPage(Graphics g) {
		inTextPage = true;
		// Two pages, indices 0 and 1.
		pageMax = 1;
		switch(pageIndex) {
		    case 0: {
			int index = image.getHeight();
			index = drawTextColored(g, "Credits", 0, index);
			index = drawTextColored(g, "Developed by Brightforge Inc.", 0, index);
		    }break;
		    case 1: {
			int index = image.getHeight();
			index = drawTextColored(g, "Sam Porter - Engineer", 0, index);
			index = drawTextColored(g, "Lee Hart - Art", 0, index);
			index = drawTextColored(g, "Dana Brooks - Producer", 0, index);
		    }break;
		}
		drawSoftKeys(g, false, true);
		softKeysShown = true;
	}

	public final void drawAboutPage(Graphics g) {
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		inTextPage = true;
		switch(pageIndex) {
		    case 0: {
			int index = image.getHeight();
			index = drawTextColored(g, "KOF TM Ironleaf Corp 2001 2002 ", 0, index);
			index = drawTextColored(g, "All Rights Reserved", 0, index);
			index = drawTextColored(g, "King of Fighters Mobile", 0, index);
		    }break;
		    case 1: {
			int index = image.getHeight();
			index = drawTextColored(g, "Published by Northgate Ltd", 0, index);
			index = drawTextColored(g, "Developed by Brightforge Inc", 0, index);

		    }break;
		    case 2: {
			int index = image.getHeight();
			index = drawTextColored(g, "Support contact help@north", 0, index);
			index -= 20;
			index = drawTextColored(g, "gate.example ", 0, index);
			index = drawTextColored(g, "Version 0.0.9", 0, index);
		    }break;
		}
		softKeysShown = true;
		drawSoftKeys(g, false, true);
		pageMax = 2;
	}

	/**
	 * Wraps drawWrappedText with one fixed colour, used for all paged text.
	 */
	public final static int drawTextColored(Graphics g, String text, int x,
			int startHeight) {
		return drawWrappedText(g, text, x, startHeight, 0xFF8135);
	}

	/**
	 * Greedy word wrap. wordStart holds the last space known to fit and pos the start of the
	 * current line. It collects lines first, draws them 10 px apart, then returns the y for the
	 * next paragraph.
	 */
	public static final int drawWrappedText(Graphics g, String text, int x,
			int startHeight, int color) {
		Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(bodyFont);
		g.setColor(color);

		Vector lines = new Vector(5);
		int wordStart = 0;
		int pos = 0;
		// The limit is the whole screen width and ignores x, which every caller passes as 0.
		int wrapLimit = FightCanvas.screenWidth;

		boolean wrapping = true;
		while (wrapping) {
			// Searching from wordStart + 1 skips the space already accepted. The first search
			// starts at index 1.
			int nextSpace = text.indexOf(' ', wordStart + 1);
			if (nextSpace != -1) {
				// Width from the line start up to the next space. Example: "Key 5 - Fire" accepts
				// the spaces at 3, 5 and 7 in turn, then finds no more.
				int lineWidth = bodyFont.substringWidth(text, pos, nextSpace - pos);
				if (lineWidth <= wrapLimit) {
					wordStart = nextSpace;
				} else {
					// The new line begins at the space that ended this one, hence the trim.
					lines.addElement(text.substring(pos, wordStart).trim());
					pos = wordStart;
					wordStart = nextSpace;
				}

			} else {
				// The rest of the text is too wide, so it is split once at the last accepted
				// space. The part after that space is drawn as one line without another check.
				if (bodyFont.substringWidth(text, pos, text.length() - pos) >= wrapLimit) {

					lines.addElement(text.substring(pos, wordStart).trim());
					lines.addElement(text.substring(wordStart, text.length()).trim());
				} else {

					lines.addElement(text.substring(pos, text.length()).trim());
				}
				wrapping = false;
			}
		}
		int lineY = 10;
		int y = startHeight;
		// Drawing stops 20 px above the screen bottom, leaving room for the soft-key bar.
		for (int i = 0; i < lines.size() && y < FightCanvas.screenHeight - 20; i++) {
			g.drawString((String) lines.elementAt(i), x, y, Graphics.TOP | Graphics.LEFT);
			y += lineY;
		}
		// Adds 10 px per line again as a paragraph gap. Example: start 40 with two lines leaves y
		// at 60 and returns 80.
		return y + 10 * lines.size();
	}

	/**
	 * Win screen, state 51. It uses fixed y values 45, 65 and 85, and select returns to the main
	 * menu.
	 */
	private final void drawWinScreen(Graphics g) {
		try {
			pendingState = -1;
			String congrats = "CONGRATULATIONS!";
			int congratsX = (getWidth() - congrats.length() * Kof.textDrawer.charWidth) / 2;

			Kof.textDrawer.drawText(g, congrats, congratsX, 45);
			String youAre = "YOU ARE THE ";
			int youAreX = (getWidth() - youAre.length() * Kof.textDrawer.charWidth) / 2;
			Kof.textDrawer.drawText(g, youAre, youAreX, 65);

			String kof = "KING OF FIGHTERS!";
			int kofX = (getWidth() - kof.length() * Kof.textDrawer.charWidth) / 2;
			Kof.textDrawer.drawText(g, kof, kofX, 85);
			drawSoftKeys(g, false, true);
		} catch (Throwable ex) {
		 System.out.println("Exception e: " + ex);
		}
	}

	public final void drawSetupMenu(Graphics g) {
	    try {
		// Indices into FightCanvas tables. keyPressed cycles them through 0..1, 0..3 and 0..2, so
		// these tables need at least 2, 4 and 3 entries.
		String level = "LEVEL " + FightCanvas.difficultyNames[Kof.difficulty];
		int levelX = (getWidth() - level.length() * Kof.textDrawer.charWidth) / 2;
		Kof.textDrawer.drawTextAligned(g, level, levelX, this.topRowY, Graphics.TOP | Graphics.LEFT);
		String time = "TIME " + FightCanvas.timeLimits[Kof.timeSetting];

		int timeX = (getWidth() - time.length() * Kof.textDrawer.charWidth) / 2;
		Kof.textDrawer.drawTextAligned(g, time, timeX, this.secondRowY, Graphics.TOP | Graphics.LEFT);

		String rounds = "ROUNDS " + FightCanvas.roundLimits[Kof.roundsSetting];
		int roundsX = (getWidth() - rounds.length() * Kof.textDrawer.charWidth) / 2;

		Kof.textDrawer.drawTextAligned(g, rounds, roundsX, this.thirdRowY, Graphics.TOP | Graphics.LEFT);
		if (Kof.soundOff) {
			String sound = "SOUND OFF";
			int soundX = (getWidth() - sound.length() * Kof.textDrawer.charWidth) / 2;
			Kof.textDrawer.drawTextAligned(g, sound, soundX, this.fourthRowY, Graphics.TOP | Graphics.LEFT);
		} else {
			String sound = "SOUND ON";
			int soundX = (getWidth() - sound.length() * Kof.textDrawer.charWidth) / 2;
			Kof.textDrawer.drawTextAligned(g, sound, soundX, this.fourthRowY, Graphics.TOP | Graphics.LEFT);
		}
		// firstItem is not set here. It keeps 0 from the main menu, giving cursor rows 0 to 3.
		itemCount = 4;
		drawCursors(g);
		drawSoftKeys(g, true, true);
	    } catch (Throwable ex) {
		 System.out.println("setup Exception e: " + ex);
	    }
	}

	/**
	 * Fills a black bar of barHeight at the bottom. It marks soft keys as shown, which lets -7
	 * act. The right label reads "EXIT" on the main menu and "Back" elsewhere.
	 */
	public final void drawSoftKeys(Graphics g, boolean showSelect,
								   boolean showExit) {
		g.setColor(0, 0, 0);
		g.fillRect(0, this.getHeight() - Kof.textDrawer.barHeight, this.getWidth(),
				Kof.textDrawer.barHeight);

		softKeysShown = true;
		if (showExit) {
			if (menuState == -1) {
				String exitText = "EXIT";
				int exitX = this.getWidth() - exitText.length() * Kof.textDrawer.charWidth - 3;
				Kof.textDrawer.drawText(g, exitText, exitX, this.getHeight() - Kof.textDrawer.barHeight);
			} else {
				String backText = "Back";
				// Positioned by the width of "EXIT", so both right labels start at the same x.
				int backX = this.getWidth() - "EXIT".length() * Kof.textDrawer.charWidth - 3;
				Kof.textDrawer.drawText(g, backText, backX, this.getHeight() -
						Kof.textDrawer.barHeight);
			}
		}
		if (showSelect) {
			String selectText = "Select";
			Kof.textDrawer.drawText(g, selectText, 0, this.getHeight() -
					Kof.textDrawer.barHeight);
		}
	}

	/**
	 * The right label is drawn 3 px from the right edge, and the left label at x 0.
	 */
	public final void drawConfirmKeys(Graphics g, String rightText,
									  String leftText, boolean showLeftKey,
									  boolean showRightKey) {
		g.setColor(0, 0, 0);
		g.fillRect(0, this.getHeight() - Kof.textDrawer.barHeight, this.getWidth(),
				Kof.textDrawer.barHeight);

		softKeysShown = true;
		if (showRightKey) {
			int rightX = this.getWidth() - rightText.length() * Kof.textDrawer.charWidth - 3;

			Kof.textDrawer.drawText(g, rightText, rightX, this.getHeight() -
					Kof.textDrawer.barHeight);
		}
		if (showLeftKey) {
			Kof.textDrawer.drawText(g, leftText, 0, this.getHeight() -
					Kof.textDrawer.barHeight);
		}
	}


	/**
	 * Check order matters. First there is nothing to draw while loading with no image, then the
	 * quit splash, then the loading splash, and only then the menus.
	 */
	public final void paint(Graphics g) {
	    try {
		synchronized (g) {
			if (this.image == null && this.showingLoading) {
			    System.out.println("returning");
				return;
			}

			if (this.showingDbiSplash) {
				// White (0xFFFFFF) background behind the centred image.
				g.setColor(16777215);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
				g.drawImage(this.image, this.getWidth() / 2,
						this.getHeight() / 2,
						Graphics.HCENTER | Graphics.VCENTER);
				return;
			}

			if (this.showingLoading) {
				g.setColor(16777215);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
				g.drawImage(this.image, this.getWidth() / 2,
						this.getHeight() / 2,
						Graphics.HCENTER | Graphics.VCENTER);
				return;
			}

			long startTime = System.currentTimeMillis();
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.setColor(268435455);
			System.out.println("paint menu display " + this.menuReady);
			if (this.menuReady) {
				// Codes not listed draw only the black background and the header.
				switch (menuState) {
				    case -1:
					drawMainMenu(g);
					break;
				    case 51:
					drawWinScreen(g);
					break;
				    case 52:
					drawCharacterMenu(g);
					break;
				    case 50:
					drawTeamMenu(g);
					break;
				    case 5:
					drawAboutPage(g);
					break;
				    case 4:
					drawCreditsPage(g);
					break;
				    case 2:
					drawRecordsMenu(g);
					break;
				    case 1:
					drawSetupMenu(g);
					break;
				    case 0:
					drawGameMenu(g);
					break;
				    case 3:
					drawHelpPage(g);
					break;
				    case 53:
					drawEraseConfirm(g);
					break;
				    case 54:
					drawQuitConfirm(g);
					break;
				}
				// The header is drawn last, so it covers anything drawn above its height.
				if (this.menuReady) {
					g.setColor(0);
					g.fillRect(0, 0, this.getWidth(), this.image.getHeight());
					g.drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	     } catch (Throwable ex) {
		 System.out.println("menu main Exception e: " + ex);
	     }

	}

	/**
	 * Nokia key codes: -7 right soft key, -6 left soft key, -5 centre select, -1 up, -2 down.
	 * Every key, handled or not, ends in a forced repaint.
	 */
	public final void keyPressed(int keycode) {
	   try {
		switch (keycode) {
			case -7:
				pageMax = 0;
				inTextPage = false;
				scrollOffset = 0;
				if (softKeysShown) {
					softKeysShown = false;
					inTextPage = false;
					// The check uses the state being left. From either character screen, back goes
					// to the game menu, whose first item is row 2. Elsewhere back lands on row 0.
					if (menuState != 50 && menuState != 52) {
						cursor = 0;
					} else {
						cursor = 2;
					}
					// Leaving setup saves, so setting changes are stored on back.
					if (menuState == 1) {
						Kof.saveRecords();
					}
					menuState = pendingState;
					pendingState = -1;
				}
				break;
			case -6:
			case -5:
				switch (menuState) {
					case -1:
				    		// Example: cursor 6 (Quit) opens 54. Cursor 0 opens the game menu at
				    		// row 2. Cursors 1 to 5 open states 1 to 5 at row 0.
				    		if (cursor == itemCount - 1) {
							menuState = 54;
							pendingState = -1;
						} else if (cursor == 0) {
							menuState = cursor;
							cursor = 2;
						} else {
							menuState = cursor;
							pendingState = -1;
							cursor = 0;
						}
				    		break;
					case 1:
						// Each setting cycles. Difficulty goes 0 to 1, time 0 to 3 and rounds 0 to
						// 2, then wraps to 0.
						if (cursor == 0) {
							Kof.difficulty++;
							if (Kof.difficulty > 1) {
								Kof.difficulty = 0;
							}
						} else if (cursor == 1) {
							Kof.timeSetting++;
							if (Kof.timeSetting > 3) {
								Kof.timeSetting = 0;
							}
						} else if (cursor == 2) {
							Kof.roundsSetting++;
							if (Kof.roundsSetting > 2) {
								Kof.roundsSetting = 0;
							}
						} else if (cursor == 3) {
							Kof.soundOff = !Kof.soundOff;
						} else {
							menuState = -1;
							cursor = 0;
						}
						break;
					case 2:
						// pendingState 2 makes NO (back) return to the records screen.
						menuState = 53;
						pendingState = 2;
						cursor = 0;
						break;
					case 0:
						// Row 3 is the Tag item of the game menu.
						if (cursor == 3) {
							FightCanvas.teamMode = true;
						} else {
							FightCanvas.teamMode = false;
						}
						menuState = 50;
						// Back from the character screen returns to the game menu.
						pendingState = 0;
						cursor = 2;
						break;
					case 53:
						Kof.maiWins = 0;
						Kof.kyoWins = 0;
						Kof.athenaWins = 0;
						Kof.terryWins = 0;
						Kof.saveRecords();
						menuState = 2;
						pendingState = -1;
						break;
					case 54:
					    	System.out.println("key press load dbi");
						this.loadDbiImage();
						System.out.println("after load dbi");
						// serviceRepaints makes the splash appear before this thread sleeps three
						// seconds and then calls destroyApp.
						this.showingDbiSplash = true;
						this.repaint();
						this.serviceRepaints();

						try {
							Thread.sleep(3000L);
						} catch (Exception e) {
						}

						Kof.instance.destroyApp(true);
						break;
					// Rows 2 to 5 map to character indices 0 to 3.
					case 50: {
						int charIndex;
						if (cursor == 2) {
							charIndex = 0;
						} else if (cursor == 3) {
							charIndex = 1;
						} else if (cursor == 4) {
							charIndex = 2;
						} else {
							charIndex = 3;
						}
						System.gc();
						if (!FightCanvas.teamMode) {
							Kof.startMatch(charIndex);
						} else {
							this.chosenIndex = charIndex;
							menuState = 52;
						}
						break;
					}
					case 52: {
						// Picking the row already chosen leaves newIndex at -1, so nothing
						// happens.
						int newIndex = -1;
						if (cursor == 2) {
							if (this.chosenIndex != 0) {
								newIndex = 0;
							}
						} else if (cursor == 3) {
							if (this.chosenIndex != 1) {
								newIndex = 1;
							}
						} else if (cursor == 4) {
							if (this.chosenIndex != 2) {
								newIndex = 2;
							}
						} else if (this.chosenIndex != 3) {
							newIndex = 3;
						}
						if (newIndex != -1) {
							System.gc();
							Kof.startVersusMatch(this.chosenIndex, newIndex);
						}
						break;
					}
					case 51:
						menuState = -1;
						cursor = 0;
						break;
				}
				break;
			case -2:
				if (inTextPage) {
					// Pages stop at pageMax. scrollOffset moves by the screen height less the
					// header and 20 px per page.
					if (pageIndex < pageMax) {
						pageIndex++;
						scrollOffset -= this.getHeight() - image.getHeight() - 20;
					}
				} else if (cursor < firstItem + itemCount - 1) {
				    	cursor++;
					if (menuState == 50) {
					}
				}
				break;
			case -1:
				if (inTextPage) {
					if (pageIndex > 0) {
						pageIndex--;
						scrollOffset += this.getHeight() - this.image.getHeight() - 20;
					}
				} else if (cursor > firstItem) {
					cursor--;
					if (menuState == 50) {
					}
				}
				break;
		}
	
		// The repaint also lets the draw methods reset the cursor bounds and flags for the new
		// state.
		this.repaint();
		this.serviceRepaints();
	   } 
	  catch (Throwable ex) {
		ex.printStackTrace();
		 System.out.println("MENU: key press: " + ex);
	   }
	}


}
