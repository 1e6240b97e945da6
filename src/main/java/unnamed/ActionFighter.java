/*
 * Specialises the shared fighter behaviour for character index 3 by overriding the state-machine
 * hooks of Player2. updateState turns combo input in the idle state into three special states, and
 * setState applies per-state velocities and flags. update and advanceAnimation drive those
 * specials over time, and getFrameIndex maps them to sprite frames. States 14, 15 and 16 are
 * handled here, while other states fall through to the superclass. The super move runs 16 then 15:
 * entering 16 spends a level, starts the screen flash and sets spawnPending, update switches to 15
 * as the flash ends, and the end of 15 fires one projectile, or three when spawnPending is set.
 */
package unnamed;

class ActionFighter extends Player2 {
   ActionFighter(FightCanvas canvas) {
      super(canvas);
      // The numbers 16, 15 and 14 assigned below are the special states this class drives itself
      // in update, advanceAnimation and getFrameIndex.
      this.charIndex = 3;
      this.superState = 16;
      this.special1State = 15;
      this.special2State = 14;
      this.frameTable = new int[][]{{-6, -32, 11, 12, 21, 37, -1, -1, -1, -1}, {-3, -32, 6, 12, 21, 37, 34, 23, 15, 12}, {0, -32, 14, 17, 22, 32, -1, -1, -1, -1}, {0, -32, 2, 7, 15, 24, -1, -1, -1, -1}, {-9, -32, 13, 0, 17, 44, -1, -1, -1, -1}, {-9, -32, 13, 0, 17, 44, -1, -1, -1, -1}, {-9, -32, 13, 0, 17, 44, -1, -1, -1, -1}, {-9, -32, 6, 20, 24, 29, 27, 27, 22, 8}, {-8, -32, 15, 8, 17, 41, -1, -1, -1, -1}, {0, -32, 3, 7, 14, 24, -1, -1, -1, -1}, {0, -32, 8, 9, 15, 22, -1, -1, -1, -1}, {0, -32, 2, 7, 15, 24, -1, -1, -1, -1}, {0, -32, 0, 20, 26, 11, -1, -1, -1, -1}, {-5, -32, 2, 8, 25, 30, 32, 28, 13, 13}, {-5, -32, 13, 11, 22, 38, 32, 6, 15, 29}, {-5, -32, 13, 4, 21, 45, 22, 11, 5, 10}, {-5, -32, 4, 7, 12, 24, -1, -1, -1, -1}};
   }

   /**
    * Specials are only checked for commands 5 and 12 while idle (state 0), with combos mirrored by
    * facing: facing 1 tests B, A, D and the other side tests C, D, A. The order sets priority: the
    * super (16) needs a stored level and a zero result from freeProjectileSlot(0), 15 needs only
    * that slot check, and 14 needs only its combo. Each match clears command so the input is not
    * acted on again, and returns before super.updateState runs.
    */
   final void updateState() {
      switch(this.command) {
      case 5:
      case 12:
         if (this.state == 0) {
            if (this.facing == 1) {
               if (this.level > 0 && this.game.matchesComboB() && this.game.freeProjectileSlot(0) == 0) {
                  // Starting the flash here is what later ends state 16, since update moves on to
                  // 15 once flashUntil is within 100 ms of now.
                  this.game.flashUntil = System.currentTimeMillis() + FLASH_DURATION;
                  --this.level;
                  this.setState(16);
                  this.command = 0;
                  // setState(15) leaves this flag set, so the shot fired at the end of 15 is the
                  // powered triple shot.
                  this.spawnPending = true;
                  return;
               }

               if (this.game.matchesComboA() && this.game.freeProjectileSlot(0) == 0) {
                  this.setState(15);
                  this.command = 0;
                  return;
               }

               if (this.game.matchesComboD()) {
                  this.setState(14);
                  this.command = 0;
                  return;
               }
            } else {
               if (this.level > 0 && this.game.matchesComboC() && this.game.freeProjectileSlot(0) == 0) {
                  this.game.flashUntil = System.currentTimeMillis() + FLASH_DURATION;
                  --this.level;
                  this.setState(16);
                  this.command = 0;
                  this.spawnPending = true;
                  return;
               }

               if (this.game.matchesComboD() && this.game.freeProjectileSlot(0) == 0) {
                  this.setState(15);
                  this.command = 0;
                  return;
               }

               if (this.game.matchesComboA()) {
                  this.setState(14);
                  this.command = 0;
                  return;
               }
            }
         }
      }

      super.updateState();
   }

   /**
    * Does nothing when already in newState, so a repeated request does not restart the animation.
    * Otherwise it resets frame, timer, velocities and attacking before the per-state values. For
    * example, 14 becomes an attacking hop with velX 5 times facing and velY -9, and 16 only plays
    * the first sound.
    */
   final void setState(int newState) {
      if (this.state != newState) {
         this.returnState = newState;
         this.state = newState;
         this.animFrame = 0;
         this.stateTimer = 0;
         this.attacking = false;
         this.velX = 0;
         this.velY = 0;
         switch(this.state) {
         case 0:
            this.enabled = true;
            this.blockMode = MODE_NORMAL;
            // Among the cases here, only returning to idle clears spawnPending, so a powered shot
            // cannot carry into the next special.
            this.spawnPending = false;
            return;
         case 1:
         case 7:
            this.attacking = true;
            return;
         case 4:
            this.velY = -13;
            this.waitUntil = this.game.elapsedTime() + 500L;
            return;
         case 5:
            this.velX = 5;
            this.velY = -13;
            return;
         case 6:
            this.velX = -5;
            this.velY = -13;
            return;
         case 13:
            this.attacking = true;
            return;
         case 14:
            this.velX = 5 * this.facing;
            this.velY = -9;
            this.attacking = true;
            return;
         case 16:
            Kof.playSound(FightCanvas.instance.sounds[0]);
            return;
         default:
            return;
         }
      }
   }

   final boolean isAirborne() {
      return this.state == 14 ? true : super.isAirborne();
   }

   final void update() {
      // The AI picks a move only while the game is in state 7.
      if (this.cpuControlled && this.game.state == 7) {
         this.decideAction();
      }

      if (this.state == 14) {
         // During the hop gravity is added each tick, and landing is detected from the next
         // position, which is snapped to groundY before returning to idle.
         this.velY += this.gravity;
         if (this.posY + this.velY > this.game.groundY) {
            this.posY = this.game.groundY;
            if (this.state != 12) {
               this.setState(0);
            }

            this.velY = 0;
         }
      } else if (this.state == 16 && this.game.flashUntil < System.currentTimeMillis() + 100L) {
         this.game.flashUntil = 0L;
         this.setState(15);
         this.game.needRedraw = true;
      }

      super.update();
   }

   final boolean isAiBlocked() {
      return this.state == 16 ? true : false;
   }

   final void advanceAnimation() {
      // The hop advances a frame every fourth call, because stateTimer must pass 3, and it holds
      // frame 2 until landing.
      if (this.state == 14) {
         ++this.stateTimer;
         if (this.stateTimer > 3) {
            ++this.animFrame;
            if (this.animFrame >= 3) {
               this.animFrame = 2;
            }

            this.stateTimer = 0;
         }
      } else if (this.state == 15) {
         ++this.stateTimer;
         if (this.stateTimer > 1) {
            ++this.animFrame;
            if (this.animFrame >= 2) {
               // setState(0) clears the powered flag, so keep it for the shots below
               boolean powered = this.spawnPending;
               this.setState(0);
               // Shots start at the horizontal middle of the body box at sprite height. The
               // powered version adds two more shots with x reduced by 5 and by 10.
               this.game.spawnProjectile(powered, this.cpuControlled, 0, this.facing, this.posX + this.getSpriteX() + this.getBodyWidth() / 2, this.posY + this.getSpriteY());
               if (powered) {
                  this.game.spawnProjectile(powered, this.cpuControlled, 0, this.facing, this.posX + this.getSpriteX() + this.getBodyWidth() / 2 - 5, this.posY + this.getSpriteY());
                  this.game.spawnProjectile(powered, this.cpuControlled, 0, this.facing, this.posX + this.getSpriteX() + this.getBodyWidth() / 2 - 10, this.posY + this.getSpriteY());
                  this.spawnPending = false;
               }
            }

            this.stateTimer = 0;
         }
      } else if (this.state == 16) {
         // The super pause just alternates frames 0 and 1 on each call until update moves it on.
         ++this.animFrame;
         if (this.animFrame >= 2) {
            this.animFrame = 0;
         }

         this.stateTimer = 0;
      } else {
         super.advanceAnimation();
      }
   }

   /**
    * A non-zero frame from the superclass is returned as is. Only when it is 0 are the specials
    * mapped by adding animFrame to a base: 15 to 17 for the hop, 18 to 19 for the projectile
    * special, and 12 to 13 for the super pause.
    */
   final int getFrameIndex() {
      byte offset = 0;
      int frame;
      if ((frame = super.getFrameIndex()) == 0) {
         if (this.state == 14) {
            return this.facing != 1 ? 15 + this.animFrame + offset : 15 + this.animFrame;
         }

         if (this.state == 15) {
            return this.facing != 1 ? 18 + this.animFrame + offset : 18 + this.animFrame;
         }

         if (this.state == 16) {
            return this.facing != 1 ? 12 + this.animFrame + offset : 12 + this.animFrame;
         }

         frame = 0;
      }

      return frame;
   }
}
