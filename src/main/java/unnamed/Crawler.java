/*
 * Defines one fighter on top of Player2 by overriding its state machine with three extra states:
 * 14 and 15, entered from idle by input combos, and 16, which costs one level. State 16 runs for
 * the length of the screen flash and then becomes a faster state 14. updateState reads the pending
 * command and picks the state. setState resets the shared per-state fields and sets up the new
 * state. update handles per-tick movement and the 16-to-14 handoff, advanceAnimation steps frames,
 * and getFrameIndex maps frames to sprite indices, with Player2 handling every other case.
 */
package unnamed;

class Crawler extends Player2 {

    Crawler(FightCanvas game) {
        super(game);
        this.charIndex = 0;
        this.superState = 16;
        this.special1State = 14;
        this.special2State = 15;
        // Seventeen rows of ten ints each, indexed 0 to 16 as marked; rows ending in four -1
        // values carry only their first six numbers.
        this.frameTable = new int[][]{
            {-6, -32, 16, 12, 18, 37, -1, -1, -1, -1}, // 0
            {0, -32, 15, 11, 15, 38, 35, 20, 14, 9}, // 1
            {0, -32, 13, 19, 15, 30, -1, -1, -1, -1}, // 2
            {0, -32, 5, 7, 17, 24, -1, -1, -1, -1}, // 3
            {-9, -32, 19, 9, 15, 27, -1, -1, -1, -1}, // 4
            {-9, -32, 19, 9, 15, 27, -1, -1, -1, -1}, // 5
            {-9, -32, 19, 9, 15, 27, -1, -1, -1, -1}, // 6
            {0, -32, 3, 21, 15, 28, 29, 34, 19, 9}, // 7
            {-8, -32, 16, 9, 16, 40, -1, -1, -1, -1}, // 8
            {0, -32, 3, 8, 15, 23, -1, -1, -1, -1}, // 9
            {0, -32, 7, 10, 13, 21, -1, -1, -1, -1}, // 10
            {0, -32, 5, 7, 17, 24, -1, -1, -1, -1}, // 11
            {0, -32, 1, 21, 25, 10, -1, -1, -1, -1}, // 12
            {-5, -32, 17, 9, 18, 23, 26, 26, 13, 9}, // 13
            {-5, -32, 13, 16, 19, 33, 35, 23, 13, 20}, // 14
            {-5, -32, 13, 2, 17, 35, 19, 5, 27, 35}, // 15
            {-5, -32, 6, 3, 9, 18, -1, -1, -1, -1}}; // 16
    }

    
    @Override
    final void updateState() {
        // Only commands 5 and 12 in state 0 are examined. Each matching branch consumes the
        // command by zeroing it and returns before super.updateState, so Player2 never also acts
        // on it; anything else falls through to Player2.
        switch (command) {
            case 5:
            case 12:
                if (state == 0) {
                    // Facing decides which combo check maps to which state: facing 1 uses B, A, D
                    // for states 16, 14, 15, the other facing uses C, D, A, so A and D swap roles
                    // when the fighter turns.
                    if (facing == 1) {
                        // The super needs level above zero and spends one. It also starts the
                        // shared flash and sets spawnPending, which only a later setState(0)
                        // clears.
                        if (level > 0 && game.matchesComboB()) {
                            game.flashUntil = System.currentTimeMillis() + FLASH_DURATION;
                            level--;
                            setState(16);
                            command = 0;
                            spawnPending = true;
                            return;
                        } else if (game.matchesComboA()) {
                            setState(14);
                            command = 0;
                            return;
                        } else if (game.matchesComboD()) {
                            setState(15);
                            command = 0;
                            return;
                        }
                    } else {
                        if (level > 0 && game.matchesComboC()) {
                            game.flashUntil = System.currentTimeMillis() + FLASH_DURATION;
                            level--;
                            setState(16);
                            command = 0;
                            spawnPending = true;
                            return;
                        } else if (game.matchesComboD()) {
                            setState(14);
                            command = 0;
                            return;
                        } else if (game.matchesComboA()) {
                            setState(15);
                            command = 0;
                            return;
                        }
                    }
                }
                break;
        }
        super.updateState();
    }

    /**
     * A call for the state already active returns at once, so it resets no timer or frame. Any
     * other call starts the state at frame 0 with zero velocity and attacking off, and the switch
     * then sets only what that state needs.
     */
    final void setState(int i) {
        if (state == i) {
            return;
        }
        returnState = i;
        state = i;
        animFrame = 0;
        stateTimer = 0;
        attacking = false;
        velX = 0;
        velY = 0;
        switch (state) {
            case 14:
                // Scaled by facing so the move always drives the way the fighter faces: 7 for
                // facing 1.
                velX = 7 * facing;
                attacking = true;
                break;
            case 16:
                Kof.playSound(FightCanvas.instance.sounds[0]);
                break;
            case 13:
                attacking = true;
                break;
            case 7:
            case 1:
                attacking = true;
                break;
            case 0:
                // Going back to idle re-enables the fighter and drops any spawnPending left from a
                // super.
                enabled = true;
                blockMode = MODE_NORMAL;
                spawnPending = false;
                break;
            case 5:
                velX = 5;
                velY = -13;
                break;
            case 6:
                velX = -5;
                velY = -13;
                break;
            case 4:
                velY = -13;
                // waitUntil is measured on game.elapsedTime(), not on the wall clock used for the
                // flash.
                waitUntil = game.elapsedTime() + 500L;
                break;
            case 15:
                velX = 2 * facing;
                velY = -13;
                attacking = true;
                break;
        }
    }

    final boolean isAirborne() {
        if (state == 14 || state == 15) {
            return true;
        }
        return super.isAirborne();
    }

    @Override
    final void update() {
        // decideAction runs only for a CPU fighter and only while FightCanvas.state is 7.
        if (cpuControlled && FightCanvas.state == 7) {
            decideAction();
        }
        if (state == 14) {
        } else if (state == 15) {
            // State 15 gains gravity each tick. Once the next step would pass groundY, the fighter
            // is snapped to the ground and returned to idle.
            velY += gravity;
            if (posY + velY > game.groundY) {
                posY = game.groundY;
                if (state != 12) {
                    setState(0);
                }
                velY = 0;
            }
        } else if (state == 16) {
            // Fires once the flash has less than 100 ms left or has passed. velX is set after
            // setState because setState(14) seeds 7 * facing, so the super version moves at 14
            // instead of 7.
            if (game.flashUntil < System.currentTimeMillis() + 100L) {
                game.flashUntil = 0L;
                setState(14);
                velX = 14 * facing;
                game.needRedraw = true;
            }
        }
        super.update();
    }

    final boolean isAiBlocked() {
        if (state == 16) {
            return true;
        }
        return false;
    }

    final void advanceAnimation() {
        if (state == 14) {
            // stateTimer counts calls and every third call advances animFrame. Frames 0 and 1 each
            // last three calls, and the sixth call reaches frame 2 and returns to idle.
            if (++stateTimer > 2) {
                if (++animFrame >= 2) {
                    setState(0);
                }
                if (animFrame >= 2) {
                    velX = 0;
                }
                stateTimer = 0;
            }
        } else if (state == 15) {
            // Every second call advances the frame, which then holds at 3 until the landing in
            // update ends the state.
            if (++stateTimer > 1) {
                if (++animFrame >= 4) {
                    animFrame = 3;
                }
                stateTimer = 0;
            }
        } else if (state == 16) {
            // While the flash lasts, the two frames alternate on every call.
            if (++animFrame >= 2) {
                animFrame = 0;
            }
            stateTimer = 0;
        } else {
            super.advanceAnimation();
        }
    }

    /**
     * A nonzero index from Player2 is kept. For 0, state 14 maps to sprites 15 or 16, state 15 to
     * 17 through 20, and state 16 to 12 or 13, by animFrame.
     */
    final int getFrameIndex() {
        int index = super.getFrameIndex();
        if (index == 0) {
            if (state == 14) {
                if (facing == 1) {
                    return 15 + animFrame + 0;
                } else {
                    return 15 + animFrame + 0;
                }
            }
            if (state == 15) {
                if (facing == 1) {
                    return 17 + animFrame + 0;
                } else {
                    return 17 + animFrame + 0;
                }
            }
            if (state == 16) {
                if (facing == 1) {
                    return 12 + animFrame + 0;
                } else {
                    return 12 + animFrame + 0;
                }
            }
            return 0;
        } else {
            return index;
        }
    }
}
