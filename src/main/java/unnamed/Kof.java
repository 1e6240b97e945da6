/*
 * Runs the application lifecycle. The constructor builds the display, menu canvas and fight
 * canvas, and startApp loads saved wins and settings once and starts a thread on the menu.
 * startMatch and startVersusMatch hand the screen to the fight canvas, while changeScreen returns
 * to a freshly built menu. Wins, settings, the sound flag and titles sit in static fields shared
 * with other classes, and persist as nine records of "kof.records" that startApp reads and
 * saveRecords writes in the same order. playSound plays a sound unless soundOff is set.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Kof extends MIDlet implements SoundListener{
   /**
    * When set, startApp overwrites the win counts with fixed values after loading, on every call.
    */
   static boolean demoMode = false;
   Display display;
   static FightCanvas fightCanvas;
   static TextRenderer bigFont = new TextRenderer("/bigfont.png", "/bigfont.dat");
   static TextRenderer textDrawer = bigFont;

   /**
    * Stays true from construction until the first startApp, so records load and gameThread is
    * assigned only once; later calls just show the menu on a new thread.
    */
   boolean initialized;
   static long recordTime = 0;
   String[] fighterNames = {"Kyo", "Athena", "Mai", "Terry"};
   static Thread gameThread = null;
   static int maiWins;
   static int athenaWins;
   static int terryWins;
   static int kyoWins;
   static int difficulty;
   static int timeSetting;
   /**
    * Unlike the other settings, this default is not reset in startApp, so it keeps 1 when record 7
    * cannot be read.
    */
   static int roundsSetting = 1;
   static int titlesWon;
   /**
    * Saved as record 8, where any non-zero value is read back as off.
    */
   public static boolean soundOff = false;
   static MenuCanvas menuScreen = null;
   static Image playerIcons = null;
   static Kof instance = null;

   /**
    * Setting instance lets the static match starters reach the display and fighterNames.
    */
   public Kof() {


         this.display = Display.getDisplay(this);
         menuScreen = new MenuCanvas();
         fightCanvas = new FightCanvas(this);
         this.initialized = true;
         instance = this;
         playerIcons = FightCanvas.loadImage("/playericons.png");

   }

   public final void startApp() {
      if (this.initialized) {
         this.initialized = false;

            // Defaults are set before reading, so a missing or short store keeps them. The first
            // failing getRecord jumps to the catch, which leaves the values already read and the
            // defaults for the rest.
            maiWins = 0;
            athenaWins = 0;
            terryWins = 0;
            kyoWins = 0;
            difficulty = 0;
            timeSetting = 2;
            RecordStore store = null;


               try {
                  store = RecordStore.openRecordStore("kof.records", true);
                  byte[] buffer = new byte[6];
                  // each record holds one big-endian int in its first four bytes
                  store.getRecord(1, buffer, 0);
                  // Masking each byte with 255 keeps it unsigned before shifting. For example,
                  // bytes 0, 0, 1, 2 give ((0<<8|0)<<8|1)<<8|2 = 258, and a byte of -1 contributes
                  // 255 rather than -1.
                  maiWins = buffer[0] & 255;
                  maiWins = maiWins << 8 | buffer[1] & 255;
                  maiWins = maiWins << 8 | buffer[2] & 255;
                  maiWins = maiWins << 8 | buffer[3] & 255;
                  store.getRecord(2, buffer, 0);
                  athenaWins = buffer[0] & 255;
                  athenaWins = athenaWins << 8 | buffer[1] & 255;
                  athenaWins = athenaWins << 8 | buffer[2] & 255;
                  athenaWins = athenaWins << 8 | buffer[3] & 255;
                  store.getRecord(3, buffer, 0);
                  terryWins = buffer[0] & 255;
                  terryWins = terryWins << 8 | buffer[1] & 255;
                  terryWins = terryWins << 8 | buffer[2] & 255;
                  terryWins = terryWins << 8 | buffer[3] & 255;
                  store.getRecord(4, buffer, 0);
                  kyoWins = buffer[0] & 255;
                  kyoWins = kyoWins << 8 | buffer[1] & 255;
                  kyoWins = kyoWins << 8 | buffer[2] & 255;
                  kyoWins = kyoWins << 8 | buffer[3] & 255;
                  store.getRecord(5, buffer, 0);
                  difficulty = buffer[0] & 255;
                  difficulty = difficulty << 8 | buffer[1] & 255;
                  difficulty = difficulty << 8 | buffer[2] & 255;
                  difficulty = difficulty << 8 | buffer[3] & 255;
                  store.getRecord(6, buffer, 0);
                  timeSetting = buffer[0] & 255;
                  timeSetting = timeSetting << 8 | buffer[1] & 255;
                  timeSetting = timeSetting << 8 | buffer[2] & 255;
                  timeSetting = timeSetting << 8 | buffer[3] & 255;
                  store.getRecord(7, buffer, 0);
                  roundsSetting = buffer[0] & 255;
                  roundsSetting = roundsSetting << 8 | buffer[1] & 255;
                  roundsSetting = roundsSetting << 8 | buffer[2] & 255;
                  roundsSetting = roundsSetting << 8 | buffer[3] & 255;
                  store.getRecord(8, buffer, 0);
                  int flagValue = buffer[0] & 255;
                  flagValue = flagValue << 8 | buffer[1] & 255;
                  flagValue = flagValue << 8 | buffer[2] & 255;
                  flagValue = flagValue << 8 | buffer[3] & 255;
                  if (flagValue == 0) {
                     soundOff = false;
                  } else {
                     soundOff = true;
                  }

                  store.getRecord(9, buffer, 0);
                  titlesWon = buffer[0] & 255;
                  titlesWon = titlesWon << 8 | buffer[1] & 255;
                  titlesWon = titlesWon << 8 | buffer[2] & 255;
                  titlesWon = titlesWon << 8 | buffer[3] & 255;
               } catch (Throwable e) {
                  System.out.println(new StringBuffer().append("StartAPP: Exception e: ").append(e).toString());
               } finally {
                  // The store is closed whether reading succeeded or not.
                  if (store != null) {
                     try {
                        store.closeRecordStore();
                     } catch (Exception e) {
                        System.out.println(new StringBuffer().append("START APP close: ").append(e).toString());
                     }
                  }

               }

           
         // The menu canvas serves as the Runnable of the thread kept in gameThread.
         this.display.setCurrent(menuScreen);
         gameThread = new Thread(menuScreen);
         gameThread.start();
      } else {
         this.display.setCurrent(menuScreen);
         (new Thread(menuScreen)).start();
      }

      if (demoMode) {
         maiWins = 1;
         athenaWins = 1;
         kyoWins = 1;
         terryWins = 5;
      }

   }

   /**
    * Tears down the fight canvas and shows a newly built menu with its logo loaded and marked
    * ready. The branches differ only in the menuState value written, 51 when the match ended and
    * -1 otherwise, and in that the ended branch also resets the game before stopping it.
    */
   public final void changeScreen(boolean matchEnded) {
      if (!matchEnded) {
         fightCanvas.running = false;
         fightCanvas.resetGame();

         fightCanvas = null;
         // fightCanvas is dropped before System.gc so the old canvas can be collected before the
         // new menu loads its logo.
         System.gc();
         menuScreen.menuState = -1;
         menuScreen.cursor = 0;
         menuScreen = new MenuCanvas();
         menuScreen.loadLogo();
         menuScreen.menuReady = true;
         menuScreen.showingLoading = false;
         this.display.setCurrent(menuScreen);
      } else {
         fightCanvas.resetGame();
         fightCanvas.running = false;
         fightCanvas.resetGame();
         fightCanvas = null;
         System.gc();
         menuScreen.menuState = 51;
         menuScreen.cursor = 0;
         menuScreen = new MenuCanvas();
         menuScreen.loadLogo();
         menuScreen.menuReady = true;
         menuScreen.showingLoading = false;
         this.display.setCurrent(menuScreen);
      }

   }

   public final void soundStateChanged(Sound sound, int event) {
   }

   /**
    * Plays the sound once, stopping vibration before and after. Any failure is printed rather than
    * thrown, so a sound problem cannot break the caller.
    */
   public static final void playSound(Sound sound) {
      if (!soundOff) {
         try {
            DeviceControl.stopVibra();
            sound.play(1);
            DeviceControl.stopVibra();
         } catch (Throwable e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Pausing only affects an existing fight canvas: refresh marks it paused and repaints it so the
    * paused state shows.
    */
   public final void pauseApp() {
      this.refresh();
   }

   /**
    * Both canvas references are dropped before notifyDestroyed, and any failure is printed and
    * swallowed.
    */
   public final void destroyApp(boolean unconditional) {
      try {

            fightCanvas = null;
            menuScreen = null;
            System.gc();
            this.notifyDestroyed();
         
      } catch (Throwable e) {
         System.out.println(new StringBuffer().append("destroy app Exception e: ").append(e).toString());
      }

   }

   final void refresh() {
      if (fightCanvas != null) {
         fightCanvas.setPaused(true);
         fightCanvas.repaint();
      }

   }

   /**
    * Reuses or creates the fight canvas, starts its thread and gives both sides full health. The
    * fighter indices not used by playerChar or opponentChar are split at random into cpuChar and
    * partnerChar. opponentChar is not assigned here, so the exclusion uses whatever value the
    * canvas already holds.
    */
   public static final void startMatch(int character) {
      if (fightCanvas == null) {
         fightCanvas = new FightCanvas(instance);
      }

      fightCanvas.gameActive = false;

      fightCanvas.quitting = false;
      fightCanvas.startThread();
      fightCanvas.playerChar = character;
      fightCanvas.gameActive = false;

      fightCanvas.quitting = false;
      // Index 0 of each start array is set to maxHealth and index 1 to 0.
      fightCanvas.player1Start[0] = fightCanvas.maxHealth;
      fightCanvas.player1Start[1] = 0;
      fightCanvas.player2Start[0] = fightCanvas.maxHealth;
      fightCanvas.player2Start[1] = 0;
      Vector candidates = new Vector();

      for(int index = 0; index < instance.fighterNames.length; ++index) {
         if (index != fightCanvas.playerChar && index != fightCanvas.opponentChar) {
            candidates.addElement(new Integer(index));
         }
      }

      // nextInt may be negative and % keeps its sign, so abs brings the pick into 0 to size-1.
      // With size 2 and nextInt -7, -7 % 2 = -1 and the pick is 1. With four fighters and two
      // different excluded indices, size is 2, so the removal leaves exactly one candidate for
      // partnerChar.
      int pick = Math.abs(fightCanvas.random.nextInt() % candidates.size());
      fightCanvas.cpuChar = (Integer)candidates.elementAt(pick);
      candidates.removeElementAt(pick);
      fightCanvas.partnerChar = (Integer)candidates.elementAt(0);

      // The canvas is put into state 18 with a zeroed tick count and unpaused before it becomes
      // the current screen.
      fightCanvas.state = 18;
      fightCanvas.setPaused(false);
      fightCanvas.stateTicks = 0;
      instance.display.setCurrent(fightCanvas);
      // The menu is marked not ready and every static reference to it and its thread is dropped.
      // gc then runs twice around a yield so the menu can be collected once the fight canvas is
      // showing.
      menuScreen.menuReady = false;
      gameThread = null;

      menuScreen = null;
      System.gc();
      Thread.yield();
      System.gc();
   }

   /**
    * Follows the same setup as startMatch, but the caller chooses both characters and teamMode is
    * set. The menu references are dropped and gc requested before the canvas is created or reused.
    * When the two chosen indices differ, exactly two fighters remain to fill cpuChar and
    * partnerChar.
    */
   public static final void startVersusMatch(int playerCharacter, int opponentCharacter) {

      gameThread = null;
      menuScreen = null;
      System.gc();
      if (fightCanvas == null) {
         fightCanvas = new FightCanvas(instance);
      }

      fightCanvas.gameActive = false;
      fightCanvas.quitting = false;
      fightCanvas.startThread();
      fightCanvas.playerChar = playerCharacter;
      fightCanvas.opponentChar = opponentCharacter;
      fightCanvas.teamMode = true;
      fightCanvas.player1Start[0] = fightCanvas.maxHealth;
      fightCanvas.player1Start[1] = 0;
      fightCanvas.player2Start[0] = fightCanvas.maxHealth;
      fightCanvas.player2Start[1] = 0;
      Vector candidates = new Vector();

      for(int index = 0; index < instance.fighterNames.length; ++index) {
         if (index != fightCanvas.playerChar && index != fightCanvas.opponentChar) {
            candidates.addElement(new Integer(index));
         }
      }

      int pick = Math.abs(fightCanvas.random.nextInt() % candidates.size());
      fightCanvas.cpuChar = (Integer)candidates.elementAt(pick);
      candidates.removeElementAt(pick);
      fightCanvas.partnerChar = (Integer)candidates.elementAt(0);

         fightCanvas.state = 18;
         fightCanvas.setPaused(false);
         fightCanvas.stateTicks = 0;
         instance.display.setCurrent(fightCanvas);
      
   }

   // packs the value big-endian into the first four bytes of a six-byte record
   private static byte[] toBytes(int value) {
      // Bytes 4 and 5 stay zero; for example, 258 becomes 0, 0, 1, 2, 0, 0, the layout startApp
      // decodes.
      byte[] bytes;
      (bytes = new byte[6])[0] = (byte)(value >> 24 & 255);
      bytes[1] = (byte)(value >> 16 & 255);
      bytes[2] = (byte)(value >> 8 & 255);
      bytes[3] = (byte)(value >> 0 & 255);
      return bytes;
   }

   /**
    * Writes all nine values in the record order startApp reads. A store with up to seven records
    * gets nine records appended, and otherwise records 1 to 9 are overwritten in place. On a new
    * empty store the appended records get IDs 1 to 9, which is why the sound flag is added before
    * titlesWon, so they land at 8 and 9.
    */
   static final void saveRecords() {
      RecordStore store = null;

      
            try {
               store = RecordStore.openRecordStore("kof.records", true);
               byte[] maiWinsBytes = toBytes(maiWins);
               byte[] athenaWinsBytes = toBytes(athenaWins);
               byte[] terryWinsBytes = toBytes(terryWins);
               byte[] kyoWinsBytes = toBytes(kyoWins);
               byte[] difficultyBytes = toBytes(difficulty);
               byte[] timeSettingBytes = toBytes(timeSetting);
               byte[] roundsSettingBytes = toBytes(roundsSetting);
               byte[] titlesWonBytes = toBytes(titlesWon);
               byte[] flagBytes;
               if (soundOff) {
                  flagBytes = toBytes(1);
               } else {
                  flagBytes = toBytes(0);
               }

               int recordCount = store.getNumRecords();
               if (recordCount <= 7) {
                  store.addRecord(maiWinsBytes, 0, maiWinsBytes.length);
                  store.addRecord(athenaWinsBytes, 0, athenaWinsBytes.length);
                  store.addRecord(terryWinsBytes, 0, terryWinsBytes.length);
                  store.addRecord(kyoWinsBytes, 0, kyoWinsBytes.length);
                  store.addRecord(difficultyBytes, 0, difficultyBytes.length);
                  store.addRecord(timeSettingBytes, 0, timeSettingBytes.length);
                  store.addRecord(roundsSettingBytes, 0, roundsSettingBytes.length);
                  store.addRecord(flagBytes, 0, flagBytes.length);
                  store.addRecord(titlesWonBytes, 0, titlesWonBytes.length);
               } else {
                  store.setRecord(1, maiWinsBytes, 0, maiWinsBytes.length);
                  store.setRecord(2, athenaWinsBytes, 0, athenaWinsBytes.length);
                  store.setRecord(3, terryWinsBytes, 0, terryWinsBytes.length);
                  store.setRecord(4, kyoWinsBytes, 0, kyoWinsBytes.length);
                  store.setRecord(5, difficultyBytes, 0, difficultyBytes.length);
                  store.setRecord(6, timeSettingBytes, 0, timeSettingBytes.length);
                  store.setRecord(7, roundsSettingBytes, 0, roundsSettingBytes.length);
                  store.setRecord(8, flagBytes, 0, flagBytes.length);
                  store.setRecord(9, titlesWonBytes, 0, titlesWonBytes.length);
               }
            } catch (Throwable e) {
               // Any failure is printed and ignored, so the records written before it stay
               // written.
               System.out.println(new StringBuffer().append("Save: NAme: kof.records Exception e: ").append(e).toString());
            }

      // Closing sits after the try rather than in a finally, but because the catch takes every
      // Throwable it still runs after a failure.
      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            System.out.println(new StringBuffer().append("Closing SAVE Exception e: ").append(e).toString());
         }
      }

   }
}
