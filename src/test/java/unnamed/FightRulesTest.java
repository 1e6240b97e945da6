/*
 * Checks the fight rules inside one live single-player match, started once in startAMatch and left
 * through the pause menu in quitTheMatch. After test a pauses the match with key 0, the tests
 * drive the game by hand. combo writes the command history, and newFighter swaps a freshly placed
 * fighter into player1 and empties the shot slots. fire and shotAt run a fighter's update, and
 * call runs the canvas's private steps by reflection. Tests run in name order and share the
 * canvas, both fighters and the static settings in Kof, so each test puts back what it changed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.KofHarness.*;

import com.nokia.mid.sound.Sound;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules a fight rests on, checked inside a real match (Athena against the computer's Kyo).
 * After the key test the match stays paused, so that only the test moves the fighters.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightRulesTest {

    /**
     * The live canvas every test works on; newFighter replaces its player1, so it does not always
     * hold Athena.
     */
    static FightCanvas fight;
    /**
     * The match's own first fighter, kept so later tests can reuse her and quitTheMatch can hand
     * her back to the canvas.
     */
    static Player2 athena;

    @BeforeClass
    public static void startAMatch() {
        // start launches the MIDlet only once, so this class can share it with the other test
        // classes; row 1 of the character menu is Athena.
        start();
        startSingleGame(1);
        fight = waitForFight();
        athena = fight.player1;
    }

    @AfterClass
    public static void quitTheMatch() {
        // Tests c and d leave other fighters in player1, so Athena goes back before the match
        // ends.
        fight.player1 = athena;
        // The 0 that quitFromPause presses has to find the match running, as in play, so the pause
        // that test a left is lifted first.
        fight.setPaused(false);
        quitFromPause(fight);
    }

    @Test
    public void a_keysMapToTheGamesCommands() {
        // The raw numbers are MIDP keypad codes: 50 to 57 are keys 2 to 9, 35 is # and 42 is *.
        // Each key's command lands in keyHistory[0], the newest entry; for example, RIGHT gives 4
        // and # gives 6.
        int[] keys = {UP, DOWN, LEFT, RIGHT, SELECT, KEY_1, 50, KEY_3, 52, KEY_5, 54, 55, 56, 57, 35, 42};
        int[] commands = {1, 2, 3, 4, 5, 8, 9, 10, 11, 12, 13, 14, 15, 16, 6, 7};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals("key " + keys[i], commands[i], fight.keyHistory[0]);
        }
        // Key 0 pauses the match, and it stays paused for the rest of the class, so only the tests
        // move the fighters.
        press(KEY_0);
        assertTrue("0 pauses", fight.paused);
    }

    @Test
    public void b_combosReadTheKeysBeforeFire() {
        // The history runs newest first: {5, 4, 2} is SELECT's command 5 just after RIGHT (4),
        // which came after DOWN (2), so the keys read DOWN, RIGHT, then fire.
        assertTrue("DOWN RIGHT", combo(new int[] {5, 4, 2}, 'A'));
        assertTrue("8 6", combo(new int[] {12, 13, 15}, 'A'));
        // The same keys with RIGHT before DOWN must not match combo A.
        assertFalse("RIGHT DOWN", combo(new int[] {5, 2, 4}, 'A'));
        assertTrue("DOWN LEFT", combo(new int[] {5, 3, 2}, 'D'));
        assertFalse(combo(new int[] {5, 3, 2}, 'A'));
        assertTrue("DOWN RIGHT DOWN RIGHT", combo(new int[] {5, 4, 2, 4, 2}, 'B'));
        assertTrue("8 4 8 4", combo(new int[] {5, 11, 15, 11, 15}, 'C'));
        assertFalse("DOWN RIGHT DOWN LEFT", combo(new int[] {5, 4, 2, 3, 2}, 'B'));
    }

    private static boolean combo(int[] lastKeys, char which) {
        // A fresh zeroed array of eight, so entries left by an earlier call cannot complete a
        // combo; an empty lastKeys clears the history entirely.
        fight.keyHistory = new int[8];
        System.arraycopy(lastKeys, 0, fight.keyHistory, 0, lastKeys.length);
        switch (which) {
            case 'A': return fight.matchesComboA();
            case 'B': return fight.matchesComboB();
            case 'C': return fight.matchesComboC();
            default: return fight.matchesComboD();
        }
    }

    @Test
    public void c_eachFighterDoesItsOwnSpecial() {
        assertNotNull("Athena's shot", shotOf(new Player(fight)));
        assertNotNull("Mai's shot", shotOf(new Flyer(fight)));
        assertNotNull("Terry's shot", shotOf(new ActionFighter(fight)));

        // Kyo's special is checked through his state and position rather than through a shot slot.
        Player2 kyo = newFighter(new Crawler(fight));
        fight.player2.posX = FightCanvas.screenWidth - 20; // out of the dash's reach, wherever the live round left it
        fire(kyo, new int[] {5, 4, 2}, 1);
        // After one update with DOWN RIGHT fire, Kyo is in state 14, and his posX has grown past
        // the 20 that newFighter set.
        assertEquals("Kyo's dash", 14, kyo.state);
        assertTrue(kyo.posX > 20);

        Player2 mai = newFighter(new Flyer(fight));
        // State 4 is the jump the message below names; from there, DOWN followed by fire is
        // enough.
        mai.setState(4);
        fire(mai, new int[] {5, 2}, 1);
        assertEquals("Mai's dive from a jump", 14, mai.state);
    }

    @Test
    public void d_theSuperSpendsALevelAndFiresPoweredShots() {
        Player2 fighter = newFighter(new Player(fight));
        // After one update the fighter is in state 16, and its level has dropped from 1 to 0.
        fighter.level = 1;
        fire(fighter, new int[] {5, 4, 2, 4, 2}, 1);
        assertEquals(16, fighter.state);
        assertEquals(0, fighter.level);
        fight.flashUntil = 0;
        // Four more updates fill shot slots 0 to 3. Each slot holds a Vector whose first element
        // is an int[] with 1 at index 6, the value the assertion reads as powered.
        fire(fighter, new int[] {5, 4, 2, 4, 2}, 4);
        for (int slot = 0; slot < 4; slot++) {
            assertEquals("a powered shot", 1, ((int[]) fight.projectiles[slot].firstElement())[6]);
        }
        Player2 noLevel = newFighter(new Player(fight));
        // noLevel never has its level set, and with the same keys it gets only the plain special's
        // state 14.
        fire(noLevel, new int[] {5, 4, 2, 4, 2}, 1);
        assertEquals("without a level the same keys fire the plain shot", 14, noLevel.state);
    }

    /** Puts the fighter on the player's side, facing the computer, with no shot in flight. */
    private static Player2 newFighter(Player2 fighter) {
        // Resetting state and knockback clears whatever an earlier update left on this fighter.
        fighter.setState(0);
        fighter.knockback = 0;
        fighter.facing = 1;
        fighter.posX = 20;
        fighter.posY = fight.groundY;
        fight.player1 = fighter;
        // All ten slots are emptied; later tests find the player's first shot in slot 0 and the
        // computer's in slot 5.
        for (int slot = 0; slot < 10; slot++) {
            fight.projectiles[slot] = null;
        }
        return fighter;
    }

    private static void fire(Player2 fighter, int[] lastKeys, int updates) {
        // combo is used here only to write the history, and its result is ignored; the fire
        // command on the next line is what lets update see the combo.
        combo(lastKeys, 'A');
        fighter.command = 5;
        for (int i = 0; i < updates; i++) {
            fighter.update();
        }
    }

    private static Object shotOf(Player2 fighter) {
        // Six updates run before slot 0, the player's first shot slot, is read.
        fire(newFighter(fighter), new int[] {5, 4, 2}, 6);
        return fight.projectiles[0];
    }

    @Test
    public void e_hitsDrainEnergyFillTheHittersBarAndStopAtZero() {
        Player2 cpu = fight.player2;
        newFighter(athena).energy = 100;
        // An empty history makes the fire command below a plain punch rather than a combo.
        combo(new int[0], 'A');
        cpu.facing = -1;
        cpu.posX = athena.posX + 64; // facing Athena, 8 px from her, so her fist reaches the front of its body
        cpu.posY = fight.groundY;
        cpu.setState(8);
        cpu.blockMode = Player2.MODE_NORMAL;
        cpu.energy = 100;
        athena.progress = cpu.progress = 0;
        athena.command = 5;
        athena.update();
        // From 100 the punch takes 5, leaving 95, and adds 15 to Athena's bar.
        assertEquals("a punch", 95, cpu.energy);
        assertEquals(15, athena.progress);

        // newFighter moves Athena back to posX 20 but leaves her energy at 100.
        newFighter(athena);
        // A plain computer shot takes 10, from 100 to 90.
        assertEquals("a shot", 90, shotAt(athena, false));
        // The computer's bar rose from 0 to 25 across the punch it took and the shot it fired.
        assertEquals("fills the shooter's bar", 25, cpu.progress);
        athena.energy = 4;
        // 4 minus the shot's damage would go negative, so energy is held at 0.
        assertEquals("never below zero", 0, shotAt(athena, false));
        athena.energy = 100;
        // A powered shot takes 15, from 100 to 85. shotAt does not refill energy, so Athena
        // carries 85 into the next step.
        assertEquals("a powered shot", 85, shotAt(athena, true));

        // Command 3 is LEFT, away from the computer for a fighter facing 1. After one update she
        // is walking back, and the next shot leaves her 85 untouched.
        athena.setCommand(3);
        athena.update();
        assertEquals("walking back blocks", 85, shotAt(athena, false));
        athena.energy = 100;
    }

    @Test
    public void f_aFullBarGivesALevelUpToThree() {
        Player2 cpu = fight.player2;
        // 90 plus this shot's gain fills the bar: level goes from 0 to 1 and the bar restarts at
        // 0.
        cpu.progress = 90;
        cpu.level = 0;
        shotAt(athena, false);
        assertEquals(1, cpu.level);
        assertEquals(0, cpu.progress);
        cpu.progress = 90;
        // At level 3 no level is added, and the bar stays full at 100 instead of emptying.
        cpu.level = 3;
        shotAt(athena, false);
        assertEquals(3, cpu.level);
        assertEquals(100, cpu.progress);
        cpu.level = 0;
        cpu.progress = 0;
    }

    /** The computer's shot reaches the fighter; returns the fighter's energy after it. */
    private static int shotAt(Player2 fighter, boolean powered) {
        // Slot 5 is where test g finds a computer shot, so it is emptied before the spawn.
        fight.projectiles[5] = null;
        // The shot appears on the fighter's own sprite position moving in direction -1, so it
        // already overlaps her, and one update of hers takes the hit.
        fight.spawnProjectile(powered, true, 0, -1, fighter.posX + fighter.getSpriteX(), fighter.posY + fighter.getSpriteY());
        fighter.update();
        // Energy is read before newFighter resets the fighter; the reset leaves energy as it is.
        int energy = fighter.energy;
        newFighter(fighter);
        return energy;
    }

    @Test
    public void g_shotsThatMeetCancelButTwoOfOneSideDoNot() {
        newFighter(athena);
        // A player shot at x 80 moving right and a computer shot at x 84 moving left, 4 px apart
        // on the same row.
        fight.spawnProjectile(false, false, 2, 1, 80, 40);
        fight.spawnProjectile(false, true, 0, -1, 84, 40);
        // One projectile pass is enough for them to cancel, leaving both slots empty.
        fight.updateProjectiles(screen());
        assertNull(fight.projectiles[0]);
        assertNull(fight.projectiles[5]);

        fight.spawnProjectile(false, false, 2, 1, 80, 40);
        // Two player shots placed the same way fill slots 0 and 1, and the pass leaves both of
        // them.
        fight.spawnProjectile(false, false, 2, 1, 84, 40);
        fight.updateProjectiles(screen());
        assertNotNull(fight.projectiles[0]);
        assertNotNull(fight.projectiles[1]);
        // Both are cleared by hand; otherwise they would still be in flight in the next test.
        fight.projectiles[0] = fight.projectiles[1] = null;
    }

    @Test
    public void h_aRoundEndsOnAKnockOutOrWhenTimeIsUp() throws Exception {
        newFighter(athena);
        Player2 cpu = fight.player2;
        // The computer is moved to the far side, as in test c.
        cpu.posX = FightCanvas.screenWidth - 20;
        assertEquals("knock-out", "1:0", roundOver(100, 0, 50));
        cpu.setState(0);
        assertEquals("more energy wins at time up", "1:0", roundOver(80, 30, 0));
        assertEquals("less energy loses", "0:1", roundOver(30, 80, 0));
        assertEquals("a draw counts for both", "1:1", roundOver(50, 50, 0));
        // With timer 99, the TIME 00 case per the message, equal energy ends no round, so the
        // score stays 0:0.
        assertEquals("TIME 00 never runs out", "0:0", roundOver(50, 50, 99));
        // The canvas is left in state 7 with full energy, like a running round.
        FightCanvas.state = 7;
        athena.energy = cpu.energy = 100;
    }

    private static String roundOver(int playerEnergy, int cpuEnergy, long timer) throws Exception {
        // Each case starts from a running round with no wins counted, so the score read afterwards
        // comes from this one step.
        FightCanvas.state = 7;
        fight.p1Wins = fight.p2Wins = 0;
        athena.energy = playerEnergy;
        fight.player2.energy = cpuEnergy;
        fight.roundTimer = timer;
        fight.timeTickAt = 0;
        // updateFight is private; call runs it once through reflection, as the fight's loop would.
        call(fight, "updateFight");
        // A round that ended leaves state 10; a round with no win counted must still be in 7.
        assertEquals(fight.p1Wins + fight.p2Wins > 0 ? 10 : 7, FightCanvas.state);
        return fight.p1Wins + ":" + fight.p2Wins;
    }

    @Test
    public void i_theMatchGoesToWhoeverWinsMostOfItsRounds() throws Exception {
        int rounds = Kof.roundsSetting;
        // roundsSetting 1 is ROUNDS 3 per the message. State 6 means the match goes on, 12 that
        // the player won it and 13 that the player lost it.
        assertEquals("ROUNDS 3: one win is not enough", 6, matchAfter(1, 1, 0));
        assertEquals("two wins take it", 12, matchAfter(1, 2, 0));
        assertEquals("two losses lose it", 13, matchAfter(1, 0, 2));
        assertEquals("a draw each goes on", 6, matchAfter(1, 1, 1));
        // Under ROUNDS 1, a 1:1 draw still ends the match as a loss (13).
        assertEquals("ROUNDS 1: a draw is no win", 13, matchAfter(0, 1, 1));
        // ROUNDS 5 needs three wins: 2:0 goes on, while 3:1 wins.
        assertEquals("ROUNDS 5 needs three", 6, matchAfter(2, 2, 0));
        assertEquals(12, matchAfter(2, 3, 1));
        Kof.roundsSetting = rounds;
        FightCanvas.state = 7;
    }

    private static int matchAfter(int roundsSetting, int playerWins, int cpuWins) throws Exception {
        Kof.roundsSetting = roundsSetting;
        // Each case starts in round-over state 10, phase 1, with messageUntil at 0, so one call of
        // the private updateRoundOver decides the next state.
        FightCanvas.state = 10;
        fight.p1Wins = playerWins;
        fight.p2Wins = cpuWins;
        fight.phase = 1;
        fight.messageUntil = 0;
        call(fight, "updateRoundOver", screen());
        return FightCanvas.state;
    }

    /**
     * The number of decisions that put the computer into its special state, set by
     * actionsOfTheComputer and read by test j.
     */
    static int specials;

    @Test
    public void j_aHardComputerActsMoreOftenThanAnEasyOne() {
        fight.projectiles[5] = null;
        int easy = actionsOfTheComputer(0);
        // specials still holds the count from the easy run here.
        assertTrue("with no shot of its in flight it starts its special at times", specials > 0);
        int hard = actionsOfTheComputer(1);
        // Both runs use seed 7, so easy and hard draw the same random numbers and differ only in
        // difficulty.
        assertTrue(easy + " easy, " + hard + " hard", hard > easy && easy > 0);
        // An empty Vector fills slot 5, the computer's first shot slot.
        fight.projectiles[5] = new java.util.Vector(2);
        actionsOfTheComputer(1);
        fight.projectiles[5] = null;
        assertEquals("with its first shot slot taken it never does", 0, specials);
        Kof.difficulty = 0;
    }

    private static int actionsOfTheComputer(int level) {
        Player2 cpu = fight.player2;
        Kof.difficulty = level;
        // Seeding the shared random makes the 400 decisions repeat exactly from run to run.
        FightCanvas.random.setSeed(7);
        int actions = 0;
        specials = 0;
        for (int i = 0; i < 400; i++) {
            // Each decision starts idle with no command, so any change to state or command counts
            // as one action.
            cpu.setState(0);
            cpu.command = 0;
            cpu.decideAction();
            if (cpu.state != 0 || cpu.command != 0) {
                actions++;
            }
            if (cpu.state == cpu.special1State) {
                specials++;
            }
        }
        // The computer is left idle for the next test.
        cpu.setState(0);
        cpu.command = 0;
        return actions;
    }

    @Test
    public void k_soundOffSilencesTheGame() {
        final int[] plays = {0};
        // An anonymous subclass counts calls to play, so the test sees whether playSound reached
        // it.
        Sound sound = new Sound(FightCanvas.soundClipA, Sound.FORMAT_TONE) {
            public void play(int loops) {
                plays[0]++;
            }
        };
        // With soundOff set, playSound never calls play; with it cleared, play is called once.
        Kof.soundOff = true;
        Kof.playSound(sound);
        assertEquals(0, plays[0]);
        Kof.soundOff = false;
        Kof.playSound(sound);
        assertEquals(1, plays[0]);
    }
}
