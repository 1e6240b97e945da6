/*
 * A fighter in a two-fighter game. It keeps position, velocity, a numeric state, a pending
 * command, energy and a power meter, and reaches its opponent and the shared projectile slots
 * through the FightCanvas it holds. update() first applies knockback, then turns the pending
 * command into a state through updateState, resolves melee and projectile hits, applies gravity,
 * blocks walking into the opponent, moves and clamps to the screen, and finally advances the
 * animation timers. decideAction() picks commands or states at random for a CPU fighter. draw()
 * renders one 32x32 cell from the character's sheet, chosen by state and animFrame.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

class Player2 {

    private static final int WALK_SPEED = 6;          // pixels per frame while walking
    private static final int JUMP_GRAVITY = 2;        // added to velY each frame while in the air
    private static final int KNOCKBACK_DELTA = 2;     // per-frame velocity adjustment during knockback
    private static final int CHARGE_THRESHOLD = 500;  // ms after a state-2 attack during which the attack command gives state 7
    static final int FLASH_DURATION = 1000;           // ms during which update() is suspended after a special move starts

    // Values of blockMode
    static final int MODE_NORMAL = 0;
    static final int MODE_BLOCK_HIGH = 1;
    static final int MODE_BLOCK_LOW = 2;

    FightCanvas game;
    int posX;
    int posY;
    int prevX;
    int prevY;
    int velX;
    int velY;
    int spareA;
    /**
     * Either 0 or 1 in the states that toggle it. It is added to sheetOffsets[state], and in state
     * 12 it also marks the lying-down and getting-up phases.
     */
    int animFrame;
    /**
     * Counts advanceAnimation calls in the current state. Each state branch compares it against
     * its own limit and zeroes it when that limit is passed.
     */
    int stateTimer;
    /**
     * Input code read by updateState. Most codes are cleared once they take effect, but the walk
     * codes 3, 4, 11 and 13 stay set, so a walk (state 8) lasts until the command becomes 0.
     */
    int command;
    int spareB;
    int state;
    int returnState;  // the state to return to after a temporary move ends
    /**
     * Gates the whole hit-resolution block in update. It is cleared once a melee hit lands, so one
     * attack scores only once, and it is set again by reset and by an unblocked projectile hit.
     */
    boolean enabled;
    int energy;
    int gravity = JUMP_GRAVITY;  // added to velY each frame while in the air
    int facing;
    int blockMode;      // MODE_NORMAL, MODE_BLOCK_HIGH, or MODE_BLOCK_LOW
    /**
     * While true, update lets the opponent react with block states 9 or 10 when the two are less
     * than 42 px apart.
     */
    boolean attacking;
    boolean cpuControlled;
    boolean spawnPending; // set when a special move is launched; its hit deals triple damage
    int walkSpeed;
    /**
     * Power meter from 0 to 100. Each time it reaches 100 it converts into one level (see
     * addProgress), and a level is spent on the super move in decideAction.
     */
    int progress;
    int level;
    /**
     * End of the window during which a walk command turns state 4 into state 5 or 6. reset sets it
     * to the current time, so no window is open at the start.
     */
    long waitUntil;
    /**
     * End of the CHARGE_THRESHOLD window opened by a state-2 attack.
     */
    long cooldownUntil;
    /**
     * Signed push distance in pixels still to apply. update consumes it 2 at a time while building
     * up velX.
     */
    int knockback;
    /**
     * One row per state. Columns 0-1 are the sprite draw offset, 2-5 the body box (x, y, w, h) and
     * 6-9 the attack box (x, y, w, h).
     */
    int[][] frameTable;
    int charIndex;

    int superState;
    int special1State;
    int special2State;

    /**
     * First sheet frame for each of states 0 to 13, used by getFrameIndex. For example, state 2
     * draws frame 9 + animFrame.
     */
    int[] sheetOffsets = {1, 0, 9, 6, 5, 5, 5, 11, 3, 8, 10, 6, 7, 14};

    int spareC = 0;

    /**
     * All three special-move state ids start at 0, so until they are changed decideAction's
     * special branches pass state 0 to setState.
     */
    Player2(FightCanvas game) {
        walkSpeed = WALK_SPEED;
        this.game = game;
        cpuControlled = false;
        superState = 0;
        special1State = 0;
        special2State = 0;
        reset();
    }

    final void setCpuControlled(boolean toggle) {
        cpuControlled = toggle;
    }

    final void reset() {
        state = 0;
        enabled = true;
        progress = 0;
        level = 0;
        knockback = 0;
        velX = 0;
        velY = 0;
        // Both timers are set to "now" so that the jump-direction window and the attack-repeat
        // window start closed.
        waitUntil = game.elapsedTime();
        cooldownUntil = game.elapsedTime();
        posX = 0;
        posY = 0;
        prevX = 0;
        prevY = 0;
        command = 0;
        energy = FightCanvas.maxHealth;
        spawnPending = false;
        blockMode = MODE_NORMAL;
        attacking = false;
        setState(0);
    }

    /**
     * The offset from column 0 is mirrored by facing, and 32 (the cell width) is subtracted when
     * facing left. For example, offset 4 gives 4 facing right and -4 - 32 = -36 facing left.
     */
    final int getSpriteX() {
        int pad = 0;
        if (facing == -1) {
            pad = 32;
        }
        return (frameTable[state][0] * facing) - pad;
    }

    final int getSpriteY() {
        return frameTable[state][1] + 40;
    }

    /**
     * Both facing branches return the same index; mirroring is done in draw instead. States 14 and
     * up fall back to frame 0.
     */
    int getFrameIndex() {
        if (state < 14) {
            if (facing == 1) {
                return sheetOffsets[state] + animFrame;
            }
            return sheetOffsets[state] + animFrame + 0;
        }
        return 0;
    }

    private final int hurtOffsetX() {
        return frameTable[state][2];
    }

    private final int hurtOffsetY() {
        return frameTable[state][3];
    }

    final int getBodyWidth() {
        return frameTable[state][4];
    }

    private final int getBodyHeight() {
        return frameTable[state][5];
    }

    private final int hitOffsetX() {
        return frameTable[state][6];
    }

    private final int hitOffsetY() {
        return frameTable[state][7];
    }

    private final int hitWidth() {
        return frameTable[state][8];
    }

    private final int hitHeight() {
        return frameTable[state][9];
    }

    void setState(int val) {
    }

    /**
     * Releasing input (command 0) ends the held states 2 and 9 at once, rather than waiting for
     * advanceAnimation. blockMode is cleared only for a human fighter, because a CPU fighter's
     * block is set by update's random reactions.
     */
    final void setCommand(int action) {
        command = action;
        if (command == 0 && (state == 2 || state == 9)) {
            setState(0);
            if (!cpuControlled) {
                blockMode = MODE_NORMAL;
            }
        }
    }

    /**
     * States 3 and 11 (hit reactions) ignore every command, so the fighter cannot act until
     * advanceAnimation moves it on.
     */
    void updateState() {
        if ( (state == 3) || (state == 11)) {
            return;
        }
        if (command == 0) {
            if (!cpuControlled) {
                blockMode = MODE_NORMAL;
            }
            // Releasing input ends a walk and stops motion, because velX would otherwise keep the
            // fighter sliding.
            if (state == 8) {
                setState(0);
                velX = 0;
                velY = 0;
            }
        }
        else {
            // While walking, a new command is ignored until input returns to 0.
            if (state == 8) {
                return;
            }
            switch (command) {
                case 3:
                case 11:
                    if (state == 0) {
                        // Walking backwards (left while facing right) doubles as a high block.
                        if (facing == 1) {
                            blockMode = MODE_BLOCK_HIGH;
                        }
                        setState(8);
                        velX = -walkSpeed;
                    }
                    else if ( (state == 4) && (waitUntil > game.elapsedTime())) {
                        command = 0;
                        setState(6);
                    }
                    break;

                case 4:
                case 13:
                    if (state == 0) {
                        // The mirror of the case above: walking right while facing left blocks
                        // high.
                        if (facing == -1) {
                            blockMode = MODE_BLOCK_HIGH;
                        }
                        setState(8);
                        velX = walkSpeed;
                    }
                    else if ( (state == 4) && (waitUntil > game.elapsedTime())) {
                        command = 0;
                        setState(5);
                    }
                    break;

                case 1:
                case 9:
                    System.out.println("JUMP UP");
                    if (state == 0) {
                        setState(4);
                        command = 0;
                    }
                    break;

                case 5:
                case 12:
                    if (state == 0) {
                        setState(1);
                        command = 0;
                    }
                    else if ( (state == 4) || (state == 6) || (state == 5)) {
                        // keep the current velocity across the state change
                        int saveVelX = velX, saveVelY = velY;
                        setState(13);
                        velX = saveVelX;
                        velY = saveVelY;
                        command = 0;
                    }
                    break;

                case 2:
                case 15:
                    if (state == 0) {
                        // A second press within CHARGE_THRESHOLD ms of a state-2 attack gives
                        // state 7. Otherwise a fresh state 2 starts, raising a low block and
                        // opening a new window, so 2 and 7 alternate only when presses come
                        // quickly.
                        if (cooldownUntil > game.elapsedTime()) {
                            setState(7);
                            command = 0;
                        }
                        else {
                            blockMode = MODE_BLOCK_LOW;
                            cooldownUntil = game.elapsedTime() + CHARGE_THRESHOLD;
                            setState(2);
                            command = 0;
                        }
                    }
                    break;

                case 8:
                    if (state == 0) {
                        setState(6);
                        command = 0;
                    }
                    break;

                case 10:
                    if (state == 0) {
                        setState(5);
                        command = 0;
                    }
                    break;
            }
        }
    }

    /**
     * Picks whichever of the canvas's two fighters this one is not, by identity.
     */
    private final Player2 opponent() {
        return this == game.player1 ? game.player2 : game.player1;
    }

    /**
     * Energy is clamped at 0 so that the energy <= 0 checks in advanceAnimation see a defeated
     * fighter. The HUD is flagged for redraw.
     */
    private final void drainEnergy(int amount) {
        energy -= amount;
        if (energy < 0) {
            energy = 0;
        }
        game.hudDirty = true;
    }

    /**
     * Reaching 100 converts the meter into a level while level is below 3, and any excess is
     * dropped. At level 3 the meter just stays full. For example, at level 1 with progress 95,
     * adding 10 gives 105, which becomes progress 0 and level 2.
     */
    private final void addProgress(int amount) {
        progress += amount;
        if (progress >= 100) {
            if (level < 3) {
                progress = 0;
                level++;
            } else {
                progress = 100;
            }
        }
        game.hudDirty = true;
    }

    private final boolean isBlockingLow() {
        return blockMode == MODE_BLOCK_LOW;
    }

    private final boolean isBlocking() {
        return blockMode == MODE_BLOCK_HIGH || blockMode == MODE_BLOCK_LOW;
    }

    /**
     * Builds this fighter's body box from the current frameTable row. When facing left, the x
     * offset is mirrored about the 32 px cell: the offset is subtracted and the box width is taken
     * off its far edge. The box is then tested against the given rectangle with the canvas's two
     * range-overlap helpers, one per axis.
     */
    private final boolean hitsTarget(int centerX, int centerY, int halfW, int halfH) {
        int selfX, selfY, selfW, selfH;
        if (facing == 1) {
            selfX = posX + hurtOffsetX() + getSpriteX();
            selfY = posY + hurtOffsetY() + getSpriteY();
            selfW = getBodyWidth();
            selfH = getBodyHeight();
        }
        else {
            selfX = (posX - hurtOffsetX() + getSpriteX() + 32 - getBodyWidth());
            selfY = posY + hurtOffsetY() + getSpriteY();
            selfW = getBodyWidth();
            selfH = getBodyHeight();
        }
        if (FightCanvas.rangesOverlapAlt(selfX, selfW, centerX, halfW) &&
            FightCanvas.rangesOverlap(selfY, selfH, centerY, halfH)) {
            return true;
        }
        return false;
    }

    /**
     * Each side is measured with its attack box while it is in an attacking state (airborne attack
     * or state 7) and with its body box otherwise. The box is mirrored when facing left, as in
     * hitsTarget.
     */
    private final boolean collidesWithOpponent() {
        int selfX = 0, selfY = 0;
        int selfW = 0, selfH = 0;
        Player2 opp = opponent();

        if (isAirborne() || state == 7) {
            if (facing == 1) {
                selfX = posX + hitOffsetX() + getSpriteX();
                selfY = posY + hitOffsetY() + getSpriteY();
                selfW = hitWidth();
                selfH = hitHeight();
            }
            else {
                selfX = (posX - hitOffsetX() + getSpriteX() + 32 - hitWidth());
                selfY = posY + hitOffsetY() + getSpriteY();
                selfW = hitWidth();
                selfH = hitHeight();
            }
        }
        else {
            // For a grounded fighter facing right, the body box is shifted by the current
            // velocity, so it is tested at where the fighter is about to move.
            if (facing == 1) {
                selfX = posX + velX + hurtOffsetX() + getSpriteX();
                selfY = posY + velY + hurtOffsetY() + getSpriteY();
                selfW = getBodyWidth();
                selfH = getBodyHeight();
            }
            else {
                selfX = (posX - hurtOffsetX() + getSpriteX() + 32 - getBodyWidth());
                selfY = posY + hurtOffsetY() + getSpriteY();
                selfW = getBodyWidth();
                selfH = getBodyHeight();
            }
        }

        int oppX = 0, oppY = 0;
        int oppW = 0, oppH = 0;
        if (opp.isAirborne() || opp.state == 7) {
            if (opp.facing == 1) {
                oppX = opp.posX + opp.hitOffsetX() + opp.getSpriteX();
                oppY = opp.posY + opp.hitOffsetY() + opp.getSpriteY();
                oppW = opp.hitWidth();
                oppH = opp.hitHeight();
            }
            else {
                oppX = (opp.posX - opp.hitOffsetX() + opp.getSpriteX() + 32 - opp.hitWidth());
                oppY = opp.posY + opp.hitOffsetY() + opp.getSpriteY();
                oppW = opp.hitWidth();
                oppH = opp.hitHeight();
            }
        }
        else {
            if (opp.facing == 1) {
                oppX = opp.posX + opp.hurtOffsetX() + opp.getSpriteX();
                oppY = opp.posY + opp.hurtOffsetY() + opp.getSpriteY();
                oppW = opp.getBodyWidth();
                oppH = opp.getBodyHeight();
            }
            else {
                // A grounded opponent facing left has only its x shifted by its velX.
                oppX = (opp.posX - opp.hurtOffsetX() + opp.getSpriteX() + opp.velX + 32 -
                        opp.getBodyWidth());
                oppY = opp.posY + opp.hurtOffsetY() + opp.getSpriteY();
                oppW = opp.getBodyWidth();
                oppH = opp.getBodyHeight();
            }
        }
        if (FightCanvas.rangesOverlapAlt(selfX, selfW, oppX, oppW) &&
            FightCanvas.rangesOverlap(selfY, selfH, oppY, oppH)) {
            return true;
        }
        return false;
    }

    /**
     * Always false here. As a result, decideAction's super branch depends only on level and the
     * roll, and update returns during a flash without animating.
     */
    boolean isAiBlocked() {
        return false;
    }

    final void decideAction() {
        // nextInt() % 1000 lies in -999..999. After division by difficulty + 4 and Math.abs, the
        // roll runs from 0 up to 249 at difficulty 0. For example, at difficulty 1 a value of 230
        // gives 230 / 5 = 46, which falls in the "< 50" band and picks command 10.
        int acRand = FightCanvas.random.nextInt() % 1000;
        int roll = Math.abs(acRand / (game.midlet.difficulty + 1 + 3));
        if (state == 0) {
            // Each test requires an empty command, so when a command is still pending every branch
            // fails and the final else clears it and passes state 0.
            if ( (roll < 5) && (command == 0)) {
                command = 9;
            }
            else if ( (roll < 10) && (command == 0)) {
                command = 4;
            }
            else if ( (roll < 20) && (command == 0)) {
                command = 3;
            }
            else if ( (roll < 30) && (command == 0)) {
                command = 12;
            }
            else if ( (roll < 40) && (command == 0)) {
                command = 8;
            }
            else if ( (roll < 50) && (command == 0)) {
                command = 10;
            }
            else if ( (roll < 60) && (command == 0)) {
                setState(special2State);
            }
            else if ( (roll < 70) && (command == 0)) {
                setState(7);
            }
            else if ( (roll < (80 + game.midlet.difficulty * 2)) && (command == 0) &&
                     (game.freeProjectileSlot(1) == 5)) {
                setState(special1State);
            }
            else if ( (roll < (85 + game.midlet.difficulty * 2)) && (command == 0) && (level > 0) &&
                      ! opponent().isAiBlocked()) {
                game.flashUntil = System.currentTimeMillis() + FLASH_DURATION;
                --level;
                setState(superState);
                command = 0;
                spawnPending = true;
            }
            else {
                setState(0);
                command = 0;
            }
        }
        else if (state == 8) {
            // nextInt() % 10 is 0 for about one value in ten, so a CPU walk ends after a random
            // number of frames.
            if ( (FightCanvas.random.nextInt() % 10) == 0) {
                command = 0;
                setState(0);
            }
        }
        else if ( ( (state == 4) || (state == 6) || (state == 5)) && (roll < 5)) {
            command = 5;
        }
    }

    void update() {
        // While a flash is running, update does nothing else: no movement, hits or gravity.
        if ( (game.flashUntil != 0) && (game.flashUntil > System.currentTimeMillis())) {
            if (isAiBlocked()) {
                advanceAnimation();
            }
            return;
        }
        int roll = 0;
        Player2 opp = opponent();
        if (knockback != 0) {
            // Knockback is cancelled, together with the rest of this frame, if the push would put
            // posX off-screen. Otherwise velX grows by 2 per frame while knockback shrinks by 2.
            // For example, with knockback 10, velX goes 2, 4, 6, 8 and the fighter moves 20 px
            // before velX is zeroed on the fifth frame.
            int pValue = posX + knockback;
            if (pValue < 0) {
                knockback = 0;
                velX = 0;
                return;
            }
            else if (pValue > game.screenWidth) {
                knockback = 0;
                velX = 0;
                return;
            }
            else if (knockback < 0) {
                velX -= KNOCKBACK_DELTA;
                knockback += KNOCKBACK_DELTA;
            }
            else {
                velX += KNOCKBACK_DELTA;
                knockback -= KNOCKBACK_DELTA;
            }
            if (knockback == 0) {
                velX = 0;
            }
        }
        updateState();
        if (enabled) {
            if (attacking && (opp.state != 3) && (opp.state != 11)) {
                if (opp.cpuControlled) {
                    // abs(nextInt() % 3) is 0, 1 or 2, so an idle CPU opponent blocks in about one
                    // case in three. It blocks high against an air attack and low against state 7.
                    roll = Math.abs(FightCanvas.random.nextInt() % 3);
                    if ( (opp.state == 0) && (roll == 1)) {
                        if (isAirborne()) {
                            opp.blockMode = MODE_BLOCK_HIGH;
                            opp.setState(9);
                        }
                        else if (state == 7) {
                            opp.blockMode = MODE_BLOCK_LOW;
                            opp.setState(10);
                        }
                    }
                }
                // Any block mode set on the opponent becomes the matching block reaction state
                // when the attacker is within 42 px.
                if (opp.blockMode == MODE_BLOCK_HIGH) {
                    if (Math.abs(posX - opp.posX) < 42) {
                        opp.setState(9);
                    }
                }
                else if (opp.blockMode == MODE_BLOCK_LOW) {
                    if (Math.abs(posX - opp.posX) < 42) {
                        opp.setState(10);
                    }
                }
            }
            boolean hit = false;
            if (collidesWithOpponent()) {
                // An air attack is stopped by either block. Even when blocked it counts as a hit,
                // which triggers the push below, and enabled is cleared in both cases so the
                // attack scores only once.
                if (isAirborne()) {
                    enabled = false;
                    if (! opp.isBlocking()) {
                        Kof.playSound(FightCanvas.instance.sounds[3]);
                        addProgress(FightCanvas.hitPowerGain);
                        if (spawnPending) {
                            opp.drainEnergy(FightCanvas.poweredDamage * 3);
                        }
                        else {
                            opp.drainEnergy(FightCanvas.punchDamage);
                        }
                        // An opponent above the ground gets the airborne hit reaction 11. One on
                        // the ground gets the standing reaction 3.
                        if (opp.posY < game.groundY) {
                            opp.setState(11);
                        }
                        else {
                            opp.setState(3);
                        }
                    }
                    hit = true;
                }
                else if (state == 7) {
                    if (! opp.isBlockingLow()) {
                        Kof.playSound(FightCanvas.instance.sounds[3]);
                        addProgress(FightCanvas.hitPowerGain);
                        opp.drainEnergy(FightCanvas.kickDamage);
                        enabled = false;
                        if (posY < game.groundY) {
                            opp.setState(11);
                        }
                        else {
                            opp.setState(12);
                        }
                    }
                    hit = true;
                }
                if (hit) {
                    // push the opponent back, or this fighter if the opponent is at the screen edge
                    int push = 10;
                    // The opponent is pushed 10 px opposite to the way it faces. If that would put
                    // its 32 px cell off either screen edge, this fighter takes the push instead.
                    // For example, with the opponent facing left at 300 on a 320 px screen, nx =
                    // 310 and 310 + 32 > 320, so this fighter gets knockback -10.
                    int nx = (opp.posX + (opp.facing * push) * -1);
                    if ( (nx < 0) || (nx + 32 > game.screenWidth)) {
                        knockback = (opp.facing * push);
                    }
                    else {
                        opp.knockback = (opp.facing * push) * -1;
                    }
                }
            }
            int i = 0;
            int cnt = 0;
            // A CPU fighter checks projectile slots 0-4 and a human fighter checks slots 5-9.
            if (cpuControlled) {
                i = 0;
                cnt = 5;
            }
            else {
                i = 5;
                cnt = 10;
            }
            for (; i < cnt; i++) {
                if (game.projectiles[i] != null) {
                    int push = 5;
                    // Each slot holds the shot data array first and its expiry time as a Long
                    // last. Only a shot whose expiry is 0 can hit, and the expiry written back
                    // below keeps it from hitting again.
                    long expiresAt = ( (Long) game.projectiles[i].lastElement()).longValue();
                    int[] shot = (int[])game.projectiles[i].firstElement();
                    // The shot's test point is shot[0] offset by shot[4] times -5 horizontally and
                    // shot[1] + 2 vertically, tested against a 32x32 box.
                    if ( (expiresAt == 0) &&
                        hitsTarget(shot[0] + shot[4] * -push,
                                   shot[1] + 2, 32, 32)) {
                        Kof.playSound(FightCanvas.instance.sounds[3]);
                        if (cpuControlled) {
                            roll = Math.abs(FightCanvas.random.nextInt() % 3);
                            if ( (state == 0) && (roll == 1)) {
                                blockMode = MODE_BLOCK_HIGH;
                                setState(9);
                            }
                        }
                        // From here on, every projectile hit pushes by 10 px.
                        push = 10;
                        // An unblocked shot sets a hit reaction and a 200 ms expiry. A powered
                        // shot (shot[6] == 1) costs poweredDamage; any other costs shotDamage and
                        // feeds the shooter's power meter. enabled is set so this fighter can land
                        // melee hits again.
                        if (blockMode == MODE_NORMAL) {
                            if (posY < game.groundY) {
                                setState(11);
                                expiresAt = System.currentTimeMillis() + 200;
                            }
                            else {
                                setState(3);
                                expiresAt = System.currentTimeMillis() + 200;
                            }
                            if (shot[6] == 1) {
                                drainEnergy(game.poweredDamage);
                            }
                            else {
                                drainEnergy(game.shotDamage);
                                opp.addProgress(game.shotPowerGain);
                            }
                            enabled = true;
                        }
                        else {
                            // A blocked shot deals no damage and expires after 100 ms.
                            if (blockMode == MODE_BLOCK_HIGH) {
                                setState(9);
                            }
                            else if (blockMode == MODE_BLOCK_LOW) {
                                setState(10);
                            }
                            expiresAt = System.currentTimeMillis() + 100;
                        }
                        // Index 1 is written, so the slot is expected to hold exactly two
                        // elements: the shot data and the expiry.
                        game.projectiles[i].setElementAt(new Long(expiresAt), 1);
                        game.projectiles[i].setElementAt(shot, 0);
                        shot = null;
                        // The roles are the reverse of the melee push: normally this fighter is
                        // pushed, and the opponent takes the push when that would leave the
                        // screen.
                        int nx = (opp.posX + (opp.facing * push) * -1);
                        if ( (nx < 0) || (nx + 32 > game.screenWidth)) {
                            opp.knockback = (opp.facing * push) * -1;
                        }
                        else {
                            knockback = (opp.facing * push);
                        }
                    }
                }
            }
        }
        // These are the states that fall under gravity. The top of the 32 px cell is kept below
        // the top bar.
        if ( (state == 4) || (state == 5) || (state == 6) || (state == 12) || (state == 13)) {
            velY += gravity;
            if ( (posY - 32 + velY) <= FightCanvas.topBarHeight) {
                posY = FightCanvas.topBarHeight + 32;
                velY = 0;
            }
            // Landing snaps to the ground and ends the jump. The knocked-down state 12 is kept so
            // that advanceAnimation can play the getting-up phase. For example, with posY 150,
            // velY 12 and groundY 160, 162 > 160, so posY becomes 160.
            if ( (posY + velY) > game.groundY) {
                posY = game.groundY;
                if (state != 12) {
                    setState(0);
                }
                velY = 0;
            }
        }
        // Unless being knocked back, jumping or reacting to a hit, any velocity toward the
        // opponent is zeroed once the opponent's next position overlaps this fighter's body. This
        // stops the two fighters from walking through each other.
        if ( (knockback == 0) &&
            hitsTarget(opp.posX + opp.velX + opp.getSpriteX(),
                       opp.posY + opp.velY + opp.getSpriteY() / 2, 32, 32) &&
            (state != 12) && (state != 3) && (state != 11) && (state != 4) && (state != 5) &&
            (state != 6)) {
            if (facing == 1 && velX > 0) {
                velX = 0;
            }
            else if (facing == -1 && velX < 0) {
                velX = 0;
            }
        }
        // Velocity is applied only after all of the above, so every check this frame uses the
        // position from before the move.
        prevX = posX;
        prevY = posY;
        posX += velX;
        posY += velY;
        // Keeps the sprite's 32 px cell between 0 and screenWidth.
        if (posX + getSpriteX() < 0) {
            posX = -getSpriteX();
        }
        else if (posX + getSpriteX() + 32 > game.screenWidth) {
            posX = game.screenWidth - getSpriteX() - 32;
        }
        advanceAnimation();
    }

    boolean isAirborne() {
        if (state == 1 || state == 13) {
            return true;
        }
        return false;
    }

    void advanceAnimation() {
        // Idle and walk toggle animFrame on every third call.
        if ( (state == 0) || (state == 8)) {
            if ( ++stateTimer > 2) {
                if (animFrame == 0) {
                    animFrame = 1;
                }
                else {
                    animFrame = 0;
                }
                stateTimer = 0;
            }
        }
        else if ( (state == 1) || (state == 7)) {
            if ( ++stateTimer > 2) {
                if (animFrame == 0) {
                    setState(0);
                }
                stateTimer = 0;
            }
        }
        else if (state == 13) {
            if ( ++stateTimer > 2) {
                if (animFrame == 0) {
                    int saveVelX = velX, saveVelY = velY;
                    setState(returnState);
                    velX = saveVelX;
                    velY = saveVelY;
                }
                stateTimer = 0;
            }
        }
        else if (state == 2) {
        }
        else if (state == 3) {
            // After 5 calls, a standing hit reaction ends, going to state 12 if energy is gone and
            // to idle otherwise.
            if ( ++stateTimer > 4) {
                if (energy <= 0) {
                    setState(12);
                }
                else {
                    setState(0);
                }
                stateTimer = 0;
            }
        }
        else if (state == 12) {
            // In its first phase, after 3 calls, a fighter with energy moves to the getting-up
            // frame, while a defeated one keeps animFrame 0 and stays down. In the second phase,
            // once on or above the ground, it returns to idle after 6 more calls.
            if (animFrame == 0) {
                if ( ++stateTimer > 2) {
                    if (energy > 0) {
                        animFrame = 1;
                    }
                    else {
                        animFrame = 0;
                    }
                    stateTimer = 0;
                }
            }
            else {
                if ( (posY + velY) <= game.groundY) {
                    if ( ++stateTimer > 5) {
                        if (energy > 0) {
                            setState(0);
                            stateTimer = 0;
                        }
                    }
                }
            }
        }
        else if (state == 11) {
            // After 3 calls, an airborne hit reaction becomes state 12 if energy is gone.
            // Otherwise it becomes the fall state 6 or 5, chosen by facing.
            if ( ++stateTimer > 2) {
                if (energy <= 0) {
                    setState(12);
                }
                else {
                    if (facing == 1) {
                        setState(6);
                    }
                    else {
                        setState(5);
                    }
                }
                stateTimer = 0;
            }
        }
        else if (state == 9) {
            // Block reactions last 6 calls for high blocks and 3 for low blocks. stateTimer is not
            // zeroed here.
            if ( ++stateTimer > 5) {
                setState(0);
            }
        }
        else if (state == 10) {
            if ( ++stateTimer > 2) {
                setState(0);
            }
        }
    }

    final void draw(Graphics g) {
        synchronized (g) {
            // The sheet has 7 columns of 32x32 cells. For example, frame 9 is row 1, column 2, at
            // source (64, 32). When facing left the column is mirrored, giving source x 32 * (6 -
            // 2) = 128, and the cell is drawn with a horizontal flip.
            int columns = 7;
            int mirror = 0;
            if (facing == -1) {
                mirror = DirectGraphics.FLIP_HORIZONTAL;
            }
            int frame = getFrameIndex();
            if (facing == -1) {
                // A missing sheet only records debug text; drawSprite is still called.
                if (game.sprites[charIndex][0] == null) {
                    FightCanvas.debugTextA = "Player image null";
                    FightCanvas.lastError = "c: " + charIndex + "F:0";
                    FightCanvas.debugTextB = "charImage" + game.sprites.length;
                }
                FightCanvas.drawSprite(g, game.sprites[charIndex][0],
                                       32, 32,
                                       (32 * (6 - ( (frame) % columns))),
                                       (frame / columns) * 32,
                                       posX + getSpriteX(), posY + getSpriteY(), mirror);
            }
            else {
                if (game.sprites[charIndex][0] == null) {
                    FightCanvas.debugTextA = "Player2 image null";
                }
                FightCanvas.drawSprite(g, game.sprites[charIndex][0],
                                       32, 32,
                                       (32 * ( (frame) % columns)),
                                       (frame / columns) * 32,
                                       posX + getSpriteX(), posY + getSpriteY(), mirror);
            }
        }
    }
}
