/*
 * Defines another fighter on Player2 with a projectile state, an air state and a super. From idle,
 * a combo enters state 15, whose animation spawns one projectile. Another combo enters state 16,
 * which spends a level and starts the flash; near the flash's end it switches to state 15 with
 * spawnPending still set, so four projectiles spawn instead of one. From states 4, 5 or 6 a key in
 * keyHistory[1] enters state 14, which starts with no velocity, then descends and drives forward
 * until it lands. updateState chooses states, setState resets and seeds them, update and
 * advanceAnimation run them per tick, and getFrameIndex picks sprites.
 */
package unnamed;

class Flyer extends Player2 {

    Flyer(FightCanvas game) {
        super(game);
        this.charIndex = 2;
        this.special1State = 15;
        this.special2State = 14;
        this.superState = 16;
        // Seventeen rows indexed 0 to 16 as marked; rows ending in -1 values carry only their
        // leading numbers.
        this.frameTable = new int[][]{
            {-5, -32, 4, 12, 22, 37, -1, -1, -1, -1}, // 0
            {-3, -32, 3, 13, 25, 36, 36, 12, 11, 27}, // 1
            {0, -32, 8, 20, 30, 29, -1, -1, -1, -1}, // 2
            {0, -32, 8, 8, 20, 26, -1, -1, -1, -1}, // 3
            {-9, -32, 17, 1, 15, 47, -1, -1, -1, -1}, // 4
            {-9, -32, 17, 1, 15, 47, -1, -1, -1, -1}, // 5
            {-9, -32, 17, 1, 15, 46, -1, -1, -1}, // 6
            {-9, -32, 10, 10, 15, 39, 28, 35, 21, 7}, // 7
            {-8, -32, 7, 10, 10, 18, -1, -1, -1, -1}, // 8
            {0, -32, 9, 6, 14, 25, -1, -1, -1, -1}, // 9
            {0, -32, 9, 12, 15, 19, -1, -1, -1, -1}, // 10
            {0, -32, 4, 4, 18, 27, -1, -1, -1, -1}, // 11
            {0, -32, 0, 19, 24, 12, -1, -1, -1, -1}, // 12
            {-5, -32, 16, 8, 22, 27, 32, 27, 15, 15}, // 13
            {-5, -32, 5, 13, 30, 22, 23, 22, 22, 20}, // 14
            {-5, -32, 12, 13, 22, 36, 21, 20, 27, 12}, // 15
            {-5, -32, 5, 7, 15, 24, -1, -1, -1, -1}}; // 16
    }

    /**
     * A call for the state already active changes nothing. Otherwise frame, timer, velocity and
     * attacking are reset before the switch. State 15 has no case, so it starts still and unarmed,
     * and state 14 gets its movement later from update and advanceAnimation.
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
            case 16:
                Kof.playSound(FightCanvas.instance.sounds[0]);
                break;
            case 13:
                attacking = true;
                break;
            case 7:
                attacking = true;
                break;
            case 1:
                attacking = true;
                break;
            case 14:
                attacking = true;
                break;
            case 0:
                enabled = true;
                blockMode = MODE_NORMAL;
                spawnPending = false;
                break;
            case 5:
                velX = 5;
                // States 4, 5 and 6 all start with velY -15; 5 and 6 add a horizontal 5 or -5 that
                // does not depend on facing.
                velY = -15;
                break;
            case 6:
                velX = -5;
                velY = -15;
                break;
            case 4:
                velY = -15;
                waitUntil = game.elapsedTime() + 500L;
                break;
        }
    }

    @Override
    final void updateState() {

        // Only commands 5 and 12 are examined. A matching branch zeroes command and returns before
        // super.updateState, so Player2 does not also handle it.
        switch (command) {
            case 5:
            case 12:
                if (state == 0) {
                    if (facing == 1) {
                        // Both moves from idle also need game.freeProjectileSlot(0) to return 0.
                        // With facing 1, combo B picks the super and A the projectile; the other
                        // facing uses C and D.
                        if (level > 0 && game.matchesComboB() && game.freeProjectileSlot(0) == 0) {
                            game.flashUntil = System.currentTimeMillis() + FLASH_DURATION;
                            level--;
                            setState(16);
                            command = 0;
                            spawnPending = true;
                            return;
                        }
                        if (game.matchesComboA() && game.freeProjectileSlot(0) == 0) {
                            setState(15);
                            command = 0;
                            return;
                        }
                    } else {
                        if (level > 0 && game.matchesComboC() && game.freeProjectileSlot(0) == 0) {
                            game.flashUntil = System.currentTimeMillis() + FLASH_DURATION;
                            level--;
                            setState(16);
                            command = 0;
                            spawnPending = true;
                            return;
                        }
                        if (game.matchesComboD() && game.freeProjectileSlot(0) == 0) {
                            setState(15);
                            command = 0;
                            return;
                        }
                    }
                } else if (state == 4 || state == 5 || state == 6) {
                    if (facing == 1) {
                        if (game.keyHistory[1] == 15 || game.keyHistory[1] == 2) {
                            setState(14);
                            command = 0;
                            return;
                        }
                    } else if (game.keyHistory[1] == 15 || game.keyHistory[1] == 2) {
                        setState(14);
                        command = 0;
                        return;
                    }
                }
                break;
        }
        super.updateState();
    }

    /**
     * State 14 counts as airborne in addition to whatever Player2 treats that way.
     */
    final boolean isAirborne() {
        if (state == 14) {
            return true;
        }
        return super.isAirborne();
    }

    @Override
    final void update() {
        if (cpuControlled && FightCanvas.state == 7) {
            decideAction();
        }
        // Descent in state 14 begins only at animFrame 1, with velY growing by 1 per tick: 1, 2, 3
        // over three ticks. Passing groundY snaps the fighter to the ground and returns it to
        // idle.
        if (state == 14) {
            if (animFrame == 1) {
                velY += 1;
                if (posY + velY > game.groundY) {
                    posY = game.groundY;
                    if (state != 12) {
                        setState(0);
                    }
                    velY = 0;
                }
            }
        } else if (state == 16) {
            // With under 100 ms of flash left, the flash is cleared and state 15 begins.
            // spawnPending is still true because only setState(0) clears it, so that animation
            // spawns the four-shot volley.
            if (game.flashUntil < System.currentTimeMillis() + 100L) {
                game.flashUntil = 0L;
                setState(15);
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
        if (state == 15) {
            // Every second call advances animFrame. The shot spawns when animFrame reaches 2 on
            // the fourth call, and the sixth call ends the move. setState(0) has already reset
            // animFrame to 0 by then, so the spawn test cannot pass a second time.
            if (++stateTimer > 1) {
                if (++animFrame >= 3) {
                    setState(0);
                }
                if (animFrame == 2) {
                    // A type 1 projectile starts at the sprite's horizontal centre, 3 pixels down
                    // from getSpriteY.
                    game.spawnProjectile(spawnPending, cpuControlled, 1, facing, posX + getSpriteX() + (getBodyWidth() / 2), posY + getSpriteY() + 3);
                    // A super adds three more shots shifted 3 to 5 pixels left and -2 to 5 pixels
                    // vertically. It then clears spawnPending so later normal shots spawn singly.
                    if (spawnPending) {
                        game.spawnProjectile(spawnPending, cpuControlled, 1, facing, posX + getSpriteX() + (getBodyWidth() / 2) - 5, posY + getSpriteY() + 5);
                        game.spawnProjectile(spawnPending, cpuControlled, 1, facing, posX + getSpriteX() + (getBodyWidth() / 2) - 5, posY + getSpriteY() - 2);
                        game.spawnProjectile(spawnPending, cpuControlled, 1, facing, posX + getSpriteX() + (getBodyWidth() / 2) - 3, posY + getSpriteY());
                        spawnPending = false;
                    }
                }
                stateTimer = 0;
            }
        } else if (state == 14) {
            // Every second call advances the frame. When it would reach 2, it is held at 1 and
            // velX is set to 10 * facing, and this repeats every second call until landing.
            if (++stateTimer > 1) {
                if (++animFrame >= 2) {
                    velX = 10 * facing;
                    animFrame = 1;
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
     * A nonzero index from Player2 is kept. For 0, state 15 maps to sprites 17 to 19, state 14 to
     * 15 or 16, and state 16 to 12 or 13, by animFrame.
     */
    final int getFrameIndex() {
        int index = super.getFrameIndex();
        if (index == 0) {
            if (state == 15) {
                if (facing == 1) {
                    return 17 + animFrame + 0;
                } else {
                    return 17 + animFrame + 0;
                }
            }
            if (state == 14) {
                if (facing == 1) {
                    return 15 + animFrame + 0;
                } else {
                    return 15 + animFrame + 0;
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
