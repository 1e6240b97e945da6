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
   static boolean demoMode = false;
   Display display;
   static FightCanvas fightCanvas;
   static TextRenderer bigFont = new TextRenderer("/bigfont.png", "/bigfont.dat");
   static TextRenderer textDrawer = bigFont;

   boolean initialized;
   static long recordTime = 0;
   String[] fighterNames = {"Kyo", "Athena", "Mai", "Terry"};
   static Thread gameThread = null;
   static int bestScore;
   static int wins;
   static int rounds;
   static int stage;
   static int credits;
   static int difficulty;
   static int musicVolume = 1;
   static int lastChoice;
   public static boolean vibrationOff = false;
   static MenuCanvas menuScreen = null;
   final int zeroValue;
   final int oneValue;
   final int twoValue;
   static Image playerIcons = null;
   static Kof instance = null;

   public Kof() {
      this.zeroValue = 0;
      this.oneValue = 1;
      this.twoValue = 2;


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

            bestScore = 0;
            wins = 0;
            rounds = 0;
            stage = 0;
            credits = 0;
            difficulty = 2;
            RecordStore store = null;


               try {
                  store = RecordStore.openRecordStore("kof.records", true);
                  byte[] buffer = new byte[6];
                  // each record holds one big-endian int in its first four bytes
                  store.getRecord(1, buffer, 0);
                  bestScore = buffer[0] & 255;
                  bestScore = bestScore << 8 | buffer[1] & 255;
                  bestScore = bestScore << 8 | buffer[2] & 255;
                  bestScore = bestScore << 8 | buffer[3] & 255;
                  store.getRecord(2, buffer, 0);
                  wins = buffer[0] & 255;
                  wins = wins << 8 | buffer[1] & 255;
                  wins = wins << 8 | buffer[2] & 255;
                  wins = wins << 8 | buffer[3] & 255;
                  store.getRecord(3, buffer, 0);
                  rounds = buffer[0] & 255;
                  rounds = rounds << 8 | buffer[1] & 255;
                  rounds = rounds << 8 | buffer[2] & 255;
                  rounds = rounds << 8 | buffer[3] & 255;
                  store.getRecord(4, buffer, 0);
                  stage = buffer[0] & 255;
                  stage = stage << 8 | buffer[1] & 255;
                  stage = stage << 8 | buffer[2] & 255;
                  stage = stage << 8 | buffer[3] & 255;
                  store.getRecord(5, buffer, 0);
                  credits = buffer[0] & 255;
                  credits = credits << 8 | buffer[1] & 255;
                  credits = credits << 8 | buffer[2] & 255;
                  credits = credits << 8 | buffer[3] & 255;
                  store.getRecord(6, buffer, 0);
                  difficulty = buffer[0] & 255;
                  difficulty = difficulty << 8 | buffer[1] & 255;
                  difficulty = difficulty << 8 | buffer[2] & 255;
                  difficulty = difficulty << 8 | buffer[3] & 255;
                  store.getRecord(7, buffer, 0);
                  musicVolume = buffer[0] & 255;
                  musicVolume = musicVolume << 8 | buffer[1] & 255;
                  musicVolume = musicVolume << 8 | buffer[2] & 255;
                  musicVolume = musicVolume << 8 | buffer[3] & 255;
                  store.getRecord(8, buffer, 0);
                  int flagValue = buffer[0] & 255;
                  flagValue = flagValue << 8 | buffer[1] & 255;
                  flagValue = flagValue << 8 | buffer[2] & 255;
                  flagValue = flagValue << 8 | buffer[3] & 255;
                  if (flagValue == 0) {
                     vibrationOff = false;
                  } else {
                     vibrationOff = true;
                  }

                  store.getRecord(9, buffer, 0);
                  lastChoice = buffer[0] & 255;
                  lastChoice = lastChoice << 8 | buffer[1] & 255;
                  lastChoice = lastChoice << 8 | buffer[2] & 255;
                  lastChoice = lastChoice << 8 | buffer[3] & 255;
               } catch (Throwable e) {
                  System.out.println(new StringBuffer().append("StartAPP: Exception e: ").append(e).toString());
               } finally {
                  Object o = null;
                  if (store != null) {
                     try {
                        store.closeRecordStore();
                     } catch (Exception e) {
                        System.out.println(new StringBuffer().append("START APP close: ").append(e).toString());
                     }
                  }

               }

           
         this.display.setCurrent(menuScreen);
         gameThread = new Thread(menuScreen);
         gameThread.start();
      } else {
         this.display.setCurrent(menuScreen);
         (new Thread(menuScreen)).start();
      }

      if (demoMode) {
         bestScore = 1;
         wins = 1;
         stage = 1;
         rounds = 5;
      }

   }

   public final void changeScreen(boolean matchEnded) {
      if (!matchEnded) {
         fightCanvas.running = false;
         fightCanvas.resetGame();

         fightCanvas = null;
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

   public static final void playSound(Sound sound) {
      if (!vibrationOff) {
         try {
            DeviceControl.stopVibra();
            sound.play(1);
            DeviceControl.stopVibra();
         } catch (Throwable e) {
            e.printStackTrace();
         }

      }
   }

   public final void pauseApp() {
      this.refresh();
   }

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
      menuScreen.menuReady = false;
      gameThread = null;

      menuScreen = null;
      System.gc();
      Thread.yield();
      System.gc();
   }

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
      byte[] bytes;
      (bytes = new byte[6])[0] = (byte)(value >> 24 & 255);
      bytes[1] = (byte)(value >> 16 & 255);
      bytes[2] = (byte)(value >> 8 & 255);
      bytes[3] = (byte)(value >> 0 & 255);
      return bytes;
   }

   static final void saveRecords() {
      RecordStore store = null;

      
            try {
               store = RecordStore.openRecordStore("kof.records", true);
               byte[] bestScoreBuffer = new byte[6];
               byte[] winsBuffer = new byte[6];
               byte[] roundsBuffer = new byte[6];
               byte[] stageBuffer = new byte[6];
               byte[] creditsBuffer = new byte[6];
               byte[] difficultyBuffer = new byte[6];
               byte[] volumeBuffer = new byte[6];
               byte[] flagBuffer = new byte[6];
               byte[] lastChoiceBuffer = new byte[6];
               byte[] bestScoreBytes = toBytes(bestScore);
               byte[] winsBytes = toBytes(wins);
               byte[] roundsBytes = toBytes(rounds);
               byte[] stageBytes = toBytes(stage);
               byte[] creditsBytes = toBytes(credits);
               byte[] difficultyBytes = toBytes(difficulty);
               byte[] volumeBytes = toBytes(musicVolume);
               byte[] lastChoiceBytes = toBytes(lastChoice);
               byte[] flagBytes;
               if (vibrationOff) {
                  flagBytes = toBytes(1);
               } else {
                  flagBytes = toBytes(0);
               }

               int recordCount = store.getNumRecords();
               if (recordCount <= 7) {
                  store.addRecord(bestScoreBytes, 0, bestScoreBytes.length);
                  store.addRecord(winsBytes, 0, winsBytes.length);
                  store.addRecord(roundsBytes, 0, roundsBytes.length);
                  store.addRecord(stageBytes, 0, stageBytes.length);
                  store.addRecord(creditsBytes, 0, creditsBytes.length);
                  store.addRecord(difficultyBytes, 0, difficultyBytes.length);
                  store.addRecord(volumeBytes, 0, volumeBytes.length);
                  store.addRecord(flagBytes, 0, flagBytes.length);
                  store.addRecord(lastChoiceBytes, 0, lastChoiceBytes.length);
               } else {
                  store.setRecord(1, bestScoreBytes, 0, bestScoreBytes.length);
                  store.setRecord(2, winsBytes, 0, winsBytes.length);
                  store.setRecord(3, roundsBytes, 0, roundsBytes.length);
                  store.setRecord(4, stageBytes, 0, stageBytes.length);
                  store.setRecord(5, creditsBytes, 0, creditsBytes.length);
                  store.setRecord(6, difficultyBytes, 0, difficultyBytes.length);
                  store.setRecord(7, volumeBytes, 0, volumeBytes.length);
                  store.setRecord(8, flagBytes, 0, flagBytes.length);
                  store.setRecord(9, lastChoiceBytes, 0, lastChoiceBytes.length);
               }
            } catch (Throwable e) {
               System.out.println(new StringBuffer().append("Save: NAme: kof.records Exception e: ").append(e).toString());
            }

      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            System.out.println(new StringBuffer().append("Closing SAVE Exception e: ").append(e).toString());
         }
      }

   }
}
