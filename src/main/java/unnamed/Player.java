/*
 * Defines a third fighter on Player2, with overrides whose bodies sit inside try/catch. From idle,
 * combos enter state 14, which spawns projectiles; state 15, a forward hop under gravity; or state
 * 16, which spends a level and starts the flash. Near the flash's end, state 16 switches to state
 * 14 with spawnPending still set, so four projectiles leave instead of one. updateState reads the
 * pending command, setState resets and seeds the new state, update applies per-tick motion and the
 * handoff from 16, advanceAnimation steps frames and spawns, and getFrameIndex maps them to
 * sprites.
 */
package unnamed;

class Player extends Player2 {

    Player(FightCanvas game) {
        super(game);
        this.charIndex = 1;
        this.superState = 16;
        this.special1State = 14;
        this.special2State = 15;
        // Seventeen rows of ten ints, one per index 0 to 16; rows ending in four -1 values carry
        // only six numbers.
        this.frameTable = new int[][]{{-6, -32, 12, 14, 17, 35, -1, -1, -1, -1}, new int[]{0, -32, 12, 17, 18, 32, 36, 25, 12, 10}, new int[]{-6, -32, 10, 20, 23, 29, -1, -1, -1, -1}, new int[]{0, -32, 6, 11, 14, 20, -1, -1, -1, -1}, new int[]{-9, -32, 14, 4, 19, 37, -1, -1, -1, -1}, new int[]{-9, -32, 14, 4, 19, 37, -1, -1, -1, -1}, new int[]{-9, -32, 14, 4, 19, 37, -1, -1, -1, -1}, new int[]{-9, -32, 7, 20, 27, 27, 27, 40, 21, 9}, new int[]{-8, -32, 16, 10, 17, 39, -1, -1, -1, -1}, new int[]{0, -32, 8, 8, 10, 20, -1, -1, -1, -1}, new int[]{-6, -32, 7, 14, 14, 17, -1, -1, -1, -1}, new int[]{0, -32, 6, 11, 14, 20, -1, -1, -1, -1}, new int[]{0, -32, 2, 20, 26, 10, -1, -1, -1, -1}, new int[]{-5, -32, 5, 6, 28, 39, 25, 31, 23, 14}, new int[]{-5, -32, 15, 9, 22, 38, 3, 9, 26, 22}, new int[]{-5, -32, 13, 6, 19, 40, 26, 0, 15, 22}, new int[]{-5, -32, 6, 9, 14, 22, -1, -1, -1, -1}};
    }

    @Override
    final void updateState() {
        try {
            // Only commands 5 and 12 in state 0 are examined, and a matching branch zeroes command
            // and returns before super.updateState.
            switch (command) {
                case 5:
                case 12:
                    if (state == 0) {
                        // Facing 1 maps combos B, A, D to states 16, 14, 15, and the other facing
                        // maps C, D, A. The super and state 14 also need freeProjectileSlot(0) to
                        // return 0; state 15 does not.
                        if (facing == 1) {
                            if (level > 0 && game.matchesComboB() && game.freeProjectileSlot(0) == 0) {
                                game.flashUntil = System.currentTimeMillis() + FLASH_DURATION;
                                level--;
                                setState(16);
                                command = 0;
                                spawnPending = true;
                                return;
                            } else if (game.matchesComboA() && game.freeProjectileSlot(0) == 0) {
                                setState(14);
                                command = 0;
                                return;
                            } else if (game.matchesComboD()) {
                                setState(15);
                                command = 0;
                                return;
                            }
                        } else if (level > 0 && game.matchesComboC() && game.freeProjectileSlot(0) == 0) {
                            game.flashUntil = System.currentTimeMillis() + FLASH_DURATION;
                            level--;
                            setState(16);
                            command = 0;
                            spawnPending = true;
                            return;
                        } else if (game.matchesComboD() && game.freeProjectileSlot(0) == 0) {
                            setState(14);
                            command = 0;
                            return;
                        } else if (game.matchesComboA()) {
                            setState(15);
                            command = 0;
                            return;
                        }
                    }
                    break;
            }
            super.updateState();

        } catch (Throwable e) {
        }
    }

    final void setState(int i) {
        try {
            // A call for the state already active returns without resetting anything. Otherwise
            // the new state starts at frame 0 with zero velocity and attacking off, and the switch
            // adds its own values.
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
                case 2:
                    spareA = 51;
                    spareB = 46;
                    break;
                case 7:
                    attacking = true;
                    break;
                case 1:
                    attacking = true;
                    break;
                case 13:
                    attacking = true;
                    break;
                case 15:
                    // State 15 hops forward by 2 * facing with velY -13, and update then adds
                    // gravity each tick until landing.
                    velX = 2 * facing;
                    velY = -13;
                    attacking = true;
                    break;
                case 16:
                    Kof.playSound(FightCanvas.instance.sounds[0]);
                    break;
                case 0:
                    enabled = true;
                    blockMode = MODE_NORMAL;
                    // Entering idle here also zeroes command, so a command still pending when a
                    // move ends is dropped.
                    command = 0;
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
                    waitUntil = game.elapsedTime() + 500L;
                    break;
                case 12:
                    // State 12 moves the fighter against its facing: -3 for facing 1.
                    velX = -3 * facing;
                    break;
            }
        } catch (Throwable e) {
            System.out.println("Athena Set state: " + e);
        }
    }

    /**
     * Only state 15 is added to Player2's airborne states; state 14 stays on the ground.
     */
    final boolean isAirborne() {
        if (state == 15) {
            return true;
        } else {
            return super.isAirborne();
        }
    }

    final void advanceAnimation() {
        try {
            if (state == 14) {
                // Every second call advances animFrame. Projectiles spawn at animFrame 1, on the
                // second call, and the fourth call reaches 2 and returns to idle with animFrame
                // reset, so the spawn test does not pass again.
                if (++stateTimer > 1) {
                    if (++animFrame >= 2) {
                        setState(0);
                    }
                    if (animFrame == 1) {
                        // A type 2 projectile starts at the sprite's horizontal centre at
                        // getSpriteY height.
                        game.spawnProjectile(spawnPending, cpuControlled, 2, facing, posX + getSpriteX() + (getBodyWidth() / 2), posY + getSpriteY());
                        // A super adds three more shots 2, 4 and 6 pixels left of the first, then
                        // clears spawnPending so later throws spawn one.
                        if (spawnPending) {
                            game.spawnProjectile(spawnPending, cpuControlled, 2, facing, posX + getSpriteX() + (getBodyWidth() / 2) - 2, posY + getSpriteY());
                            game.spawnProjectile(spawnPending, cpuControlled, 2, facing, posX + getSpriteX() + (getBodyWidth() / 2) - 4, posY + getSpriteY());
                            game.spawnProjectile(spawnPending, cpuControlled, 2, facing, posX + getSpriteX() + (getBodyWidth() / 2) - 6, posY + getSpriteY());
                            spawnPending = false;
                        }
                    }
                    stateTimer = 0;
                }
            } else if (state == 15) {
                // Frames advance every third call and hold at 1 until update detects the landing.
                if (++stateTimer > 2) {
                    if (++animFrame >= 2) {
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
        } catch (Throwable e) {
            System.out.println("Ahtena Update animation " + e);
        }
    }

    final boolean isAiBlocked() {
        if (state == 16) {
            return true;
        }
        return false;
    }

    @Override
    final void update() {
        try {
            if (cpuControlled && FightCanvas.state == 7) {
                this.decideAction();
            }
            // State 15 gains gravity each tick; once the next step would pass groundY, the fighter
            // is snapped to the ground and sent back to idle.
            if (state == 15) {
                velY += gravity;
                if (posY + velY > game.groundY) {
                    posY = game.groundY;
                    if (state != 12) {
                        setState(0);
                    }
                    velY = 0;
                }
            } else if (state == 16) {
                // With under 100 ms of flash left, the flash is cleared and state 14 begins with
                // spawnPending still set, giving the four-shot volley.
                if (game.flashUntil < System.currentTimeMillis() + 100L) {
                    game.flashUntil = 0L;
                    setState(14);
                    game.needRedraw = true;
                }
            }
        } catch (Throwable e) {
            System.out.println("Arthena Exception e: " + e);
        }
        // super.update sits outside the try, so it still runs when the code above throws.
        super.update();
    }

    final int getFrameIndex() {
        int i = 0;
        try {
            // If super.getFrameIndex throws, i stays 0 and the state mapping below decides the
            // sprite.
            i = super.getFrameIndex();

        } catch (Throwable e) {
            System.out.println("getSQuare: " + e);
        }
        // For index 0, state 14 maps to sprites 18 or 19, state 15 to 16 or 17, and state 16 to 12
        // or 13, by animFrame.
        if (i == 0) {
            if (state == 14) {
                if (facing == 1) {
                    return 18 + animFrame + 0;
                } else {
                    return 18 + animFrame + 0;
                }
            }
            if (state == 15) {
                if (facing == 1) {
                    return 16 + animFrame + 0;
                } else {
                    return 16 + animFrame + 0;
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
            return i;
        }
    }
}
