/*
 * Plays each job of the game through the phone's keys: the harness presses them through the
 * display, then waits on the game's own fields. The tests run in name order and share one MIDlet,
 * its static settings and its record store. job1 writes the defaults job2 starts from, job7 leaves
 * the Kyo win that job7b checks, and job9 ends the MIDlet, so it has to run last. Each test
 * finishes on the main menu, where openMainMenuRow and startSingleGame expect to begin.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.KofHarness.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One test a job of the game, played through the phone's keys in the order a player meets them; Quit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KofJobsTest {

    @BeforeClass
    public static void startMidlet() {
        // start does nothing if another test class has already launched the MIDlet.
        start();
    }

    @Test
    public void job1_startShowsSplashesThenMenuAndReadsTheSavedRecords() throws Exception {
        waitForMainMenu();
        assertNotNull("the logo heads the menu", Kof.menuScreen.image);

        // 70000 needs three bytes and 258 needs two, so the four-byte read-back checks more than
        // the lowest byte.
        Kof.kyoWins = 70000;
        Kof.athenaWins = 258;
        Kof.maiWins = 1;
        Kof.terryWins = 0;
        Kof.difficulty = 1;
        Kof.timeSetting = 3;
        Kof.roundsSetting = 0;
        Kof.soundOff = true;
        Kof.saveRecords();
        // The fields are set to -1, so the values asserted below can only come from reading the
        // store.
        Kof.kyoWins = Kof.athenaWins = Kof.maiWins = Kof.difficulty = Kof.timeSetting = Kof.roundsSetting = -1;
        Kof.soundOff = false;

        Kof.menuScreen.initDone = false;
        Kof.instance.initialized = true;
        // startApp runs again on the live instance. The assertions right after it show that the
        // records are read before it returns, while the splash screens come later.
        Kof.instance.startApp();
        assertEquals(70000, Kof.kyoWins);
        assertEquals(258, Kof.athenaWins);
        assertEquals(1, Kof.maiWins);
        assertEquals(0, Kof.terryWins);
        assertEquals(1, Kof.difficulty);
        assertEquals(3, Kof.timeSetting);
        assertEquals(0, Kof.roundsSetting);
        assertTrue(Kof.soundOff);
        waitFor("the splash screens", () -> Kof.menuScreen.showingLoading);
        waitFor("the menu after the splash screens", () -> Kof.menuScreen.initDone);
        waitForMainMenu();

        // Known defaults for the tests that follow: LEVEL 0, TIME 2, ROUNDS 1, sound on and no
        // wins.
        Kof.kyoWins = Kof.athenaWins = Kof.maiWins = Kof.difficulty = 0;
        Kof.timeSetting = 2;
        Kof.roundsSetting = 1;
        Kof.soundOff = false;
        Kof.saveRecords();
    }

    @Test
    public void job2_setupCyclesEachSettingAndBackSavesThem() throws Exception {
        openMainMenuRow(1);
        waitFor("the setup menu", () -> MenuCanvas.menuState == 1);
        // Each SELECT steps the setting under the cursor to its next value: LEVEL goes from 0 to 1
        // and back to 0.
        press(SELECT);
        assertEquals("LEVEL HARD", 1, Kof.difficulty);
        press(SELECT);
        assertEquals("LEVEL EASY", 0, Kof.difficulty);
        press(DOWN);
        press(SELECT);
        // TIME cycles 2, 3, 0, 1, so after 90 comes 00, then 30.
        assertEquals("TIME 90", 3, Kof.timeSetting);
        press(SELECT);
        assertEquals("TIME 00", 0, Kof.timeSetting);
        press(SELECT);
        assertEquals("TIME 30", 1, Kof.timeSetting);
        press(DOWN);
        press(SELECT);
        // ROUNDS cycles 1, 2, 0.
        assertEquals("ROUNDS 5", 2, Kof.roundsSetting);
        press(SELECT);
        assertEquals("ROUNDS 1", 0, Kof.roundsSetting);
        press(DOWN);
        press(SELECT);
        assertTrue("SOUND OFF", Kof.soundOff);
        press(SELECT);
        assertFalse("SOUND ON", Kof.soundOff);

        // Back leaves setup and saves the settings: record 6 holds TIME and record 7 holds ROUNDS.
        press(RIGHT_SOFT);
        waitForMainMenu();
        assertEquals("TIME saved", 1, readRecord(6));
        assertEquals("ROUNDS saved", 0, readRecord(7));

        startSingleGame(0);
        FightCanvas fight = waitForFight();
        // With TIME 30 the timer starts at 30 and may have counted down a little by the time it is
        // read.
        assertTrue("the round timer starts from TIME 30", fight.roundTimer <= 30 && fight.roundTimer > 25);
        quitFromPause(fight);
    }

    @Test
    public void job3_recordsResetAsksAndOnlyYesErases() throws Exception {
        // A saved win gives the erase something to clear.
        Kof.kyoWins = 2;
        Kof.saveRecords();
        openMainMenuRow(2);
        waitFor("the records", () -> MenuCanvas.menuState == 2);
        press(SELECT);
        assertEquals("Erase Records?", 53, MenuCanvas.menuState);
        // Right soft answers no and returns to the records screen (state 2).
        press(RIGHT_SOFT);
        assertEquals(2, MenuCanvas.menuState);
        assertEquals("Back keeps them", 2, Kof.kyoWins);

        press(SELECT);
        // Left soft answers yes: Kyo's wins are zeroed in memory and in record 4 of the store.
        press(LEFT_SOFT);
        assertEquals(2, MenuCanvas.menuState);
        assertEquals(0, Kof.kyoWins);
        assertEquals("erased in the store", 0, readRecord(4));
        press(RIGHT_SOFT);
        waitForMainMenu();
    }

    @Test
    public void job3b_unlocksFollowTheRecords() {
        // Four DOWN presses carry the cursor to the lowest row the menu allows, so the row read
        // shows what the records unlock.
        assertEquals("only Kyo and Athena while nobody has won", 3, lowestRowReached(false));
        Kof.kyoWins = 1;
        assertEquals("Mai needs Athena's record too", 3, lowestRowReached(false));
        Kof.athenaWins = 1;
        assertEquals("Mai", 4, lowestRowReached(false));
        Kof.maiWins = 1;
        assertEquals("Terry after Mai's", 5, lowestRowReached(false));
        assertEquals("Tag is ??? until Terry's record", 2, lowestRowReached(true));
        Kof.terryWins = 1;
        assertEquals("Tag", 3, lowestRowReached(true));
        // Only the in-memory counts change here; none of them are saved.
        Kof.kyoWins = Kof.athenaWins = Kof.maiWins = Kof.terryWins = 0;
    }

    /** The lowest row the cursor reaches in the game menu, or else in the character menu. */
    private static int lowestRowReached(boolean gameMenu) {
        openMainMenuRow(0);
        waitFor("the game menu", () -> MenuCanvas.menuState == 0);
        if (!gameMenu) {
            press(SELECT);
            waitFor("the character menu", () -> MenuCanvas.menuState == 50);
        }
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        int row = MenuCanvas.cursor;
        // One right soft leaves the game menu; leaving from the character menu takes two.
        press(RIGHT_SOFT);
        if (!gameMenu) {
            press(RIGHT_SOFT);
        }
        return row;
    }

    @Test
    public void job4_helpCreditsAndAboutTurnTheirPagesAndGoBack() {
        // Each pair is a main-menu row and the index of its last page; for example, row 3 has
        // pages 0 to 8.
        int[][] rowsAndLastPages = {{3, 8}, {4, 1}, {5, 2}};
        for (int[] page : rowsAndLastPages) {
            openMainMenuRow(page[0]);
            waitFor("the text page", () -> MenuCanvas.menuState == page[0] && Kof.menuScreen.inTextPage);
            // One press past the last page checks that paging stops there.
            for (int i = 0; i <= page[1]; i++) {
                press(DOWN);
            }
            assertEquals("stops at the last page", page[1], Kof.menuScreen.pageIndex);
            press(UP);
            assertEquals(page[1] - 1, Kof.menuScreen.pageIndex);
            press(RIGHT_SOFT);
            waitForMainMenu();
        }
    }

    @Test
    public void job5_fightKeysMoveJumpPunchKickAndFireTheSpecial() {
        startSingleGame(1);
        FightCanvas fight = waitForFight();
        Player2 athena = fight.player1;
        Player2 cpu = fight.player2;
        int cpuX = cpu.posX;

        int x = athena.posX;
        // Held for 300 ms, so the walk lasts across several updates.
        hold(RIGHT, 300);
        assertTrue("walks right", athena.posX > x);
        waitFor("the walk to stop", () -> athena.state == 0);
        // UP is held until posY leaves groundY.
        pressUntil(UP, "the jump", () -> athena.posY < fight.groundY);
        waitFor("the jump to come down", () -> athena.posY == fight.groundY && athena.state == 0);
        pressUntil(KEY_5, "the punch", () -> athena.state == 1);
        waitFor("the punch to end", () -> athena.state == 0);
        // The first DOWN goes into the history; the second, held down, completes DOWN DOWN and
        // gives the kick (state 7).
        press(DOWN);
        pressUntil(DOWN, "DOWN DOWN to kick", () -> athena.state == 7);
        waitFor("the kick to end", () -> athena.state == 0);

        // DOWN, RIGHT, then SELECT as fire make combo A, which puts Athena's shot in slot 0.
        press(DOWN);
        press(RIGHT);
        press(SELECT);
        waitFor("DOWN RIGHT FIRE to fire Athena's shot", () -> fight.projectiles[0] != null);

        // cpuX was taken at the round's start, so any move or change of state shows the computer
        // has acted.
        waitFor("the computer to act", () -> cpu.posX != cpuX || cpu.state != 0);
        // Setting the timer to 1 makes the round end by time within the wait.
        fight.roundTimer = 1;
        waitFor("the round to end when time runs out", () -> FightCanvas.state == 10);
        quitFromPause(fight);
    }

    @Test
    public void job6_pauseContinuesOrQuitsToTheMenu() {
        startSingleGame(0);
        FightCanvas fight = waitForFight();
        press(KEY_0);
        assertTrue(fight.paused);
        long timer = fight.roundTimer;
        sleep(1500);
        // While paused, the timer stands still across 1.5 s.
        assertEquals("the fight stands still", timer, fight.roundTimer);
        press(RIGHT_SOFT);
        assertFalse(fight.paused);
        waitFor("the timer to run again", () -> fight.roundTimer < timer);
        // The clock is sampled before a quick pause and resume; a gain of under 1000 ms shows the
        // first pause's 1.5 s was not added again.
        long clock = fight.elapsedTime();
        press(KEY_0);
        press(RIGHT_SOFT);
        assertTrue("a second pause keeps the first one's time out of the clock", fight.elapsedTime() - clock < 1000);

        quitFromPause(fight);
        assertNull(Kof.fightCanvas);
    }

    @Test
    public void job7_tournamentBeatsEachFighterInTurnThenCrownsAndRecordsTheWinner() throws Exception {
        startSingleGame(0);
        // Opponents 1 to 3 are the other three fighters, after Kyo's 0.
        for (int opponent = 1; opponent < 4; opponent++) {
            FightCanvas fight = waitForFight();
            assertEquals("Kyo meets each other fighter in turn", opponent, fight.cpuChar);
            // Zero energy knocks the computer out; the wait then lasts until that round is no
            // longer running.
            fight.player2.energy = 0;
            waitFor("the next match", () -> FightCanvas.state != 7);
        }
        // After the third win, menu state 51 shows CONGRATULATIONS.
        waitFor("CONGRATULATIONS", () -> menuShows(51));
        // Kyo's wins rise from 0 to 1, both in memory and in record 4.
        assertEquals("Kyo's record", 1, Kof.kyoWins);
        assertEquals(1, readRecord(4));
        press(SELECT);
        waitForMainMenu();
    }

    @Test
    public void job7b_aLostMatchEndsTheGame() {
        startSingleGame(0);
        FightCanvas fight = waitForFight();
        fight.player1.energy = 0;
        waitFor("game over", () -> Kof.fightCanvas == null);
        waitForMainMenu();
        // Still 1, the win that job7 left.
        assertEquals("no record for a lost game", 1, Kof.kyoWins);
    }

    @Test
    public void job8_tagTeamBeatsBothComputerFighters() {
        FightCanvas fight = startTagGame();
        // Kyo is left with 60 energy, and then the computer's first fighter is knocked out.
        fight.player1.energy = 60;
        fight.player2.energy = 0;
        // matchStage 1 with a running round means the computer's second fighter has come in.
        waitFor("the computer's second fighter", () -> fight.matchStage == 1 && FightCanvas.state == 7);
        assertEquals("Kyo fights on with the energy he had", 60, fight.player1.energy);
        assertEquals(fight.partnerChar, fight.player2.charIndex);
        fight.player2.energy = 0;
        waitFor("CONGRATULATIONS", () -> menuShows(51));
        press(SELECT);
        waitForMainMenu();
    }

    @Test
    public void job8b_tagTeamLosesWhenBothOfItsFightersFall() {
        FightCanvas fight = startTagGame();
        fight.player2.energy = 40;
        fight.player1.energy = 0;
        // Kyo falls first, and matchStage 2 brings Athena in as player1 (charIndex 1).
        waitFor("Athena to take over", () -> fight.matchStage == 2 && FightCanvas.state == 7);
        assertEquals(1, fight.player1.charIndex);
        assertEquals("the computer's fighter keeps its energy", 40, fight.player2.energy);
        fight.player1.energy = 0;
        waitFor("game over", () -> Kof.fightCanvas == null);
        waitForMainMenu();
    }

    /** Tag, then Kyo and Athena as the team. */
    private static FightCanvas startTagGame() {
        // A Terry win unlocks Tag, as job3b showed; it is set in memory only.
        Kof.terryWins = 1;
        openMainMenuRow(0);
        waitFor("the game menu", () -> MenuCanvas.menuState == 0);
        press(DOWN);
        // A single DOWN lands on Tag, at cursor 3.
        assertEquals("Tag", 3, MenuCanvas.cursor);
        press(SELECT);
        waitFor("the first pick", () -> MenuCanvas.menuState == 50);
        press(SELECT);
        waitFor("the partner pick", () -> MenuCanvas.menuState == 52);
        // Picking Kyo again is refused, and the partner menu stays open.
        press(SELECT);
        assertEquals("Kyo is chosen already", 52, MenuCanvas.menuState);
        // DOWN then SELECT picks Athena as the partner.
        press(DOWN);
        press(SELECT);

        FightCanvas fight = waitForFight();
        assertTrue(FightCanvas.teamMode);
        assertEquals(0, FightCanvas.playerChar);
        assertEquals(1, FightCanvas.opponentChar);
        return fight;
    }

    @Test
    public void job9_quitAsksThenEndsTheMidlet() {
        // Row 6 is Quit, which asks first (state 54); right soft cancels.
        openMainMenuRow(6);
        assertEquals("Quit?", 54, MenuCanvas.menuState);
        press(RIGHT_SOFT);
        waitForMainMenu();

        openMainMenuRow(6);
        // The menu is kept before confirming, because Kof.menuScreen becomes null as the MIDlet
        // ends.
        MenuCanvas menu = Kof.menuScreen;
        press(SELECT);
        waitFor("the closing splash", () -> menu.showingDbiSplash);
        // The MIDlet has ended once the menu is gone and the emulator's current MIDlet is no
        // longer this one.
        waitFor("the MIDlet to end", () -> Kof.menuScreen == null && MIDletBridge.getCurrentMIDlet() != Kof.instance);
    }
}
