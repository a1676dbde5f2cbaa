/*
 * Base game object with a world position in fixed-point units, a height layer, a movement angle, a
 * facing heading and a speed scaled by 100. Subclasses fill in the empty hooks (spawn, tick,
 * update, paint, damage) and call the protected helpers from them: moveBy advances the position
 * according to moveMode, adjustSpeed eases speed toward targetSpeed, spawnEffects creates Pickup
 * objects on per-row timers, and advanceAnim steps the animation. Scripts read and write state
 * through integer keys in getProperty and setProperty. isOnScreen reads screenY, which only init
 * and updateScreenPos set, so updateScreenPos must run first for a current result.
 */
import javax.microedition.lcdui.Graphics;

public class Actor2 {
   protected int posX;
   protected int posY;
   /**
    * Height layer; getFloor divides it by 20, and spawned effects are placed one or two above or
    * below it.
    */
   protected int height;
   public int screenX;
   public int screenY;
   protected int angle;
   protected int heading;
   protected FormationController owner;
   /**
    * One countdown per effect row. spawnEffects loops over this array's length and indexes the
    * effects table and segments with the same index, so both must have at least as many rows.
    */
   protected int[] emitterTimers;
   /**
    * Long-lived pickups owned by effect rows of type 4, one slot per row; other rows leave their
    * slot unused.
    */
   protected Pickup[] segments;
   protected int speed;
   protected int targetSpeed;
   private int counter;
   protected int unitType;
   public boolean visible;
   public boolean disabled;
   private int targetX;
   private int targetY;
   /**
    * Selects the branch of moveBy: 0 straight along angle, 1 chase follow, 2 go to target, 3
    * arrived, 4 go to target then switch to 3.
    */
   protected int moveMode;
   protected Actor2 follow;
   private int moveTimer;
   private int moveCounter;
   protected Animation animA;
   protected Animation animB;
   /**
    * moveBy in mode 1 stops chasing an actor whose flag is false.
    */
   public boolean active = true;
   public int level;

   /**
    * Direction of (dx, dy) measured through MathUtil.angleTo against the fixed vector (0, -5000);
    * moveBy uses it to face its goal.
    */
   protected static int calcAngle(int dx, int dy) {
      return MathUtil.angleTo(0, -5000, dx, dy);
   }

   public void activate() {
      this.visible = true;
   }

   protected void init(int unitType) {
      this.posY = 0;
      this.posX = 0;
      // 110, so getFloor() returns 5 right after init.
      this.height = 5 * 20 + 10;
      this.screenY = 0;
      this.screenX = 0;
      this.heading = 0;
      this.angle = 0;
      this.visible = true;
      this.disabled = false;
      this.speed = 0;
      this.counter = 0;
      this.unitType = unitType;
   }

   public void onSpawn() {
   }

   public void onTick() {
   }

   public void onUpdate() {
   }

   /**
    * emitterTimers holds one countdown per effect row and loses 30 each call; a row fires once its
    * countdown reaches zero or below.
    */
   protected final void spawnEffects(int[][] effects) {
      if (this.emitterTimers != null && this.segments != null) {
         for(int i = 0; i < this.emitterTimers.length; ++i) {
            // Integer.MAX_VALUE marks a retired row: it is never decremented and, being positive,
            // never fires again.
            if (this.emitterTimers[i] != Integer.MAX_VALUE) {
               this.emitterTimers[i] -= 30;
            }

            if (this.emitterTimers[i] <= 0) {
               int[] offset;
               Pickup pickup;
               // Each row: offsetX, offsetY, interval, kind, effect type, element.
               switch(effects[i][4]) {
                  case 1:
                     if (!this.disabled) {
                        offset = MathUtil.rotate(effects[i][0], effects[i][1], this.heading);
                        int x = this.getX() + offset[0];
                        int y = this.getY() + offset[1];
                        pickup = Pickup.create(x, y, this.height + 1, effects[i][3], this.heading + MathUtil.randomRange(-15, 15), 0);
                        pickup.setElement((byte)effects[i][5]);
                        // The timer is reloaded only when a pickup is made; a row skipped while
                        // disabled stays at or below zero and fires on the first call where it is
                        // allowed.
                        this.emitterTimers[i] = effects[i][2];
                     }
                     break;
                  case 2:
                     // This type emits only while the actor moves faster than 50 either way.
                     if (!this.disabled && Math.abs(this.speed) > 50) {
                        offset = MathUtil.rotate(effects[i][0], effects[i][1], this.heading);
                        // The sideways angle points to the side of the centre line that offsetX
                        // lies on, perpendicular to the movement angle rather than the heading.
                        int side = 90;
                        if (effects[i][0] < 0) {
                           side = -90;
                        }

                        int x = this.getX() + offset[0];
                        int y = this.getY() + offset[1];
                        pickup = Pickup.create(x, y, this.height - 1, effects[i][3], this.angle + side, 0);
                        pickup.setElement((byte)effects[i][5]);
                        int interval = effects[i][2];
                        int absSpeed = Math.abs(this.speed);
                        // Rows of this type keep a per-row countdown in emitterTimers, which
                        // shrinks as the speed grows; speed is stored times 100.
                        this.emitterTimers[i] = interval / 5 * (6 - absSpeed / 100);
                     }
                     break;
                  // Ignores the disabled flag and the heading; the direction comes from the
                  // level's start angle plus up to 10 either way.
                  case 3: {
                     offset = MathUtil.rotate(effects[i][0], effects[i][1], this.heading);
                     int shotAngle = GameController.level.startAngle + MathUtil.randomRange(-10, 10);
                     int x = this.getX() + offset[0];
                     int y = this.getY() + offset[1];
                     pickup = Pickup.create(x, y, this.height + 2, effects[i][3], shotAngle, 0);
                     pickup.setElement((byte)effects[i][5]);
                     this.emitterTimers[i] = effects[i][2];
                     break;
                  }
                  // Keeps one persistent pickup per row that tracks the actor's rotated offset.
                  // The timer is set to 1 so that the next call's decrement of 30 fires the row
                  // again. Once the owner is a Bullet that is no longer alive, the pickup explodes
                  // and the row is retired.
                  case 4:
                     if (!(this instanceof Bullet) || ((Bullet)this).alive) {
                        offset = MathUtil.rotate(effects[i][0], effects[i][1], this.heading);
                        if (this.segments[i] == null) {
                           Pickup[] segments = this.segments;
                           int x = this.getX() + offset[0];
                           int y = this.getY() + offset[1];
                           segments[i] = Pickup.create(x, y, this.height + 1, effects[i][3], 0, 0);
                           this.segments[i].setElement((byte)effects[i][5]);
                        } else {
                           this.segments[i].posX = this.getX() + offset[0];
                           this.segments[i].posY = this.getY() + offset[1];
                        }

                        this.emitterTimers[i] = 1;
                     } else if (this.segments[i] != null) {
                        this.segments[i].explode();
                        this.emitterTimers[i] = Integer.MAX_VALUE;
                     }
                     break;
                  // Same as type 1 but only while moving faster than 50, and placed one below the
                  // actor's height.
                  case 9:
                     if (!this.disabled && Math.abs(this.speed) > 50) {
                        offset = MathUtil.rotate(effects[i][0], effects[i][1], this.heading);
                        int x = this.getX() + offset[0];
                        int y = this.getY() + offset[1];
                        pickup = Pickup.create(x, y, this.height - 1, effects[i][3], this.heading + MathUtil.randomRange(-15, 15), 0);
                        pickup.setElement((byte)effects[i][5]);
                        this.emitterTimers[i] = effects[i][2];
                     }
                     break;
                  default:
                     break;
               }
            }
         }

      }
   }

   public void paint(Graphics graphics) {
   }

   public void update() {
   }

   /**
    * Returns true when mode 1 or 2 reaches its goal or when the mode is 3; mode 4 returns false on
    * the arrival call and true from then on. speed / 100 is the step per call in fixed units, so
    * speeds under 100 move nothing in modes 1, 2 and 4.
    */
   protected final boolean moveBy(int speed) {
      switch(this.moveMode) {
         case 0:
            if (speed != 0) {
               // The cos and sin results are scaled by 255. Example: speed 200 and cos 255 add 2
               // to posX. posY is subtracted, so a positive sine moves the actor up the screen.
               this.posX += speed / 100 * MathUtil.cos(this.angle) / 255;
               this.posY -= speed / 100 * MathUtil.sin(this.angle) / 255;
            }
            break;
         case 1:
            if (this.follow != null && this.follow.active) {
               int followX = this.follow.posX;
               int followY = this.follow.posY;
               // vecA, vecB and vecTmp are shared static scratch arrays in MathUtil; their
               // contents are overwritten here and do not survive between calls.
               MathUtil.vecB[0] = this.posX;
               MathUtil.vecB[1] = this.posY;
               MathUtil.vecA[0] = followX;
               MathUtil.vecA[1] = followY;
               MathUtil.diff(MathUtil.vecA, MathUtil.vecB, MathUtil.vecTmp);
               // A goal farther than one step is approached by a step-length vector; a closer goal
               // is snapped onto, so the actor never overshoots.
               if (MathUtil.length(MathUtil.vecTmp) > speed / 100) {
                  MathUtil.scaleVec(MathUtil.vecTmp, speed / 100, MathUtil.vecA);
                  this.posX += MathUtil.vecA[0];
                  this.posY += MathUtil.vecA[1];
               } else {
                  this.posX = followX;
                  this.posY = followY;
               }

               // Returning before the angle is recomputed keeps the last heading on arrival
               // instead of measuring a zero-length vector.
               if (this.posX == followX && this.posY == followY) {
                  return true;
               }

               this.angle = calcAngle(followX - this.posX, followY - this.posY);
               // In this mode the heading equals the angle at once; modes 2 and 4 pass it through
               // MathUtil.turnToward with the sprite id.
               this.heading = this.angle;
            }
            break;
         case 2:
            if (speed != 0) {
               MathUtil.vecB[0] = this.posX;
               MathUtil.vecB[1] = this.posY;
               MathUtil.vecA[0] = this.targetX;
               MathUtil.vecA[1] = this.targetY;
               MathUtil.diff(MathUtil.vecA, MathUtil.vecB, MathUtil.vecTmp);
               if (MathUtil.length(MathUtil.vecTmp) > speed / 100) {
                  MathUtil.scaleVec(MathUtil.vecTmp, speed / 100, MathUtil.vecA);
                  this.posX += MathUtil.vecA[0];
                  this.posY += MathUtil.vecA[1];
               } else {
                  this.posX = this.targetX;
                  this.posY = this.targetY;
               }

               if (this.posX == this.targetX && this.posY == this.targetY) {
                  return true;
               }

               this.angle = calcAngle(this.targetX - this.posX, this.targetY - this.posY);
               this.heading = MathUtil.turnToward(this.angle, this.getSpriteId());
            }
            break;
         case 3:
            return true;
         case 4:
            MathUtil.vecB[0] = this.posX;
            MathUtil.vecB[1] = this.posY;
            MathUtil.vecA[0] = this.targetX;
            MathUtil.vecA[1] = this.targetY;
            MathUtil.diff(MathUtil.vecA, MathUtil.vecB, MathUtil.vecTmp);
            if (MathUtil.length(MathUtil.vecTmp) > speed / 100) {
               MathUtil.scaleVec(MathUtil.vecTmp, speed / 100, MathUtil.vecA);
               this.posX += MathUtil.vecA[0];
               this.posY += MathUtil.vecA[1];
            } else {
               this.posX = this.targetX;
               this.posY = this.targetY;
            }

            if (this.posX == this.targetX && this.posY == this.targetY) {
               // Switching to mode 3 makes later calls return true without moving.
               this.moveMode = 3;
            } else {
               this.angle = calcAngle(this.targetX - this.posX, this.targetY - this.posY);
               this.heading = MathUtil.turnToward(this.angle, this.getSpriteId());
            }
      }

      return false;
   }

   public void onInteract(int type, Actor2 other) {
   }

   public void setFlag(int flag, boolean value) {
   }

   public void respawn() {
   }

   public void takeDamage(int type, int value) {
   }

   public int getX() {
      return this.posX;
   }

   public int getY() {
      return this.posY;
   }

   public final int getHeight() {
      return this.height;
   }

   /**
    * The size is the larger sprite side in pixels. Vertically it compares the pixel screenY with
    * the screen height; horizontally it compares the world X with the map width in fixed units, so
    * the camera's horizontal position plays no part.
    */
   public final boolean isOnScreen(int spriteId) {
      int size = Math.max(SpriteCache.getSpriteWidth(spriteId), SpriteCache.getSpriteHeight(spriteId));
      int fixedSize = MathUtil.pixelsToFixed(size);
      return this.screenY + size > 0 && this.screenY - size < SpriteCache.screenHeight && this.getX() + fixedSize > 0 && this.getX() - fixedSize < MathUtil.tilesToFixed(GameController.level.mapWidth);
   }

   public int getSide() {
      return 1;
   }

   /**
    * Keys 0 and 1 pass the coordinate through tilesToFixed; keys 5 and 15 give the visible and
    * disabled flags as 1 or 0; every other key reads 0.
    */
   public int getProperty(int key) {
      switch(key) {
         case 0:
            return MathUtil.tilesToFixed(this.getX());
         case 1:
            return MathUtil.tilesToFixed(this.getY());
         case 2:
            return this.getX();
         case 3:
         case 4:
         case 6:
         case 7:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         default:
            return 0;
         case 5:
            return this.visible ? 1 : 0;
         case 8:
            return 0;
         case 15:
            return this.disabled ? 1 : 0;
      }
   }

   public ActorTemplate[] getParts() {
      return null;
   }

   /**
    * The sprite's box is centred on the actor in fixed units and tested against the camera
    * rectangle; a box that only touches an edge still counts as in view.
    */
   protected final boolean isInView(int spriteId) {
      int viewWidth = MathUtil.pixelsToFixed(SpriteCache.screenWidth);
      int viewHeight = MathUtil.pixelsToFixed(SpriteCache.screenHeight);
      int top = GameController.getCameraY();
      int left = GameController.getCameraX();
      int right = GameController.getCameraX() + viewWidth;
      int bottom = GameController.getCameraY() + viewHeight;
      int halfWidth = MathUtil.pixelsToFixed(SpriteCache.getSpriteWidth(spriteId)) >> 1;
      int halfHeight = MathUtil.pixelsToFixed(SpriteCache.getSpriteHeight(spriteId)) >> 1;
      int minX = this.getX() - halfWidth;
      int maxX = this.getX() + halfWidth;
      int minY = this.getY() - halfHeight;
      int maxY = this.getY() + halfHeight;
      return maxX >= left && maxY >= top && minX <= right && minY <= bottom;
   }

   public boolean canBeHitBy(Actor2 other) {
      return !this.visible ? false : true;
   }

   public boolean isFlying() {
      return false;
   }

   public int getCollisionRadius() {
      return 0;
   }

   public Actor2 getParentObject() {
      return null;
   }

   public int getDamage() {
      return 0;
   }

   public int getPartX(int index) {
      return 0;
   }

   public int getPartY(int index) {
      return 0;
   }

   public int getUnitType() {
      return this.unitType;
   }

   public int getSpriteId() {
      return -1;
   }

   public final int getFloor() {
      return this.height / 20;
   }

   /**
    * Keys 0 and 1 take tile coordinates, convert them to fixed units and add 2048. Key 4 goes
    * through setSpeed so subclass overrides run. Key 15 sets disabled only for exactly 1; any
    * other value clears it.
    */
   public void setProperty(int key, int value) {
      switch(key) {
         case 0:
            this.posX = MathUtil.tilesToFixed(value) + 2048;
            break;
         case 1:
            this.posY = MathUtil.tilesToFixed(value) + 2048;
            break;
         case 2:
            this.height = value;
            break;
         case 3:
            this.angle = value;
            this.heading = value;
            break;
         case 4:
            this.setSpeed(value);
            break;
         case 5:
            this.visible = value != 0;
         case 6:
         case 7:
         case 8:
         case 10:
         case 11:
         case 12:
         case 13:
         default:
            break;
         case 9:
            break;
         case 14:
            break;
         case 15:
            this.disabled = value == 1;
      }

   }

   public final void setTarget(int targetX, int targetY) {
      this.targetX = targetX;
      this.targetY = targetY;
      // Switches to mode 2, so moveBy heads to this point and returns true once it is reached.
      this.moveMode = 2;
   }

   public void setSpeed(int speed) {
      this.speed = speed;
   }

   public final void setAngle(int angle) {
      this.angle = angle;
   }

   /**
    * The argument is ignored; the heading always becomes 180.
    */
   public final void resetHeading(int unused) {
      this.heading = 180;
   }

   /**
    * Enters mode 1; moveBy then moves toward the target's current position on each call.
    */
   public final void follow(Actor2 target, int speed) {
      this.follow = target;
      this.moveMode = 1;
      this.moveTimer = 0;
      this.moveCounter = 0;
      this.speed = speed;
   }

   /**
    * Takes tile coordinates through setProperty, whereas moveTo takes fixed units directly.
    */
   public final void setPosition(int x, int y) {
      this.setProperty(0, x);
      this.setProperty(1, y);
   }

   public final void moveTo(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   protected void updateScreenPos() {
      // Camera-relative position converted from fixed units to pixels.
      this.screenX = MathUtil.fixedToPixels(this.getX() - GameController.getCameraX());
      this.screenY = MathUtil.fixedToPixels(this.getY() - GameController.getCameraY());
   }

   public static int toSpeed(int value) {
      // Integer division at each step. Example: 12 gives 25284 / 30 = 842, then 842 * 30 / 30 =
      // 842, then 842 / 12 = 70.
      return value * 2107 / 30 * 30 / 30 / 12;
   }

   protected final void adjustSpeed() {
      int difference = Math.abs(this.targetSpeed - this.speed);
      // Each call closes 5 plus 40 percent of the gap, capped at the gap so the speed lands
      // exactly on the target. Example: speed 0 toward 300 steps by 125 to 125, then by 75 to 200.
      int step = 5 + difference * 40 / 100;
      if (step > difference) {
         step = difference;
      }

      if (this.speed > this.targetSpeed) {
         this.speed -= step;
      } else {
         this.speed += step;
      }

   }

   protected final void advanceAnim() {
      // When the current animation reports it has finished, animB takes over; a null animB leaves
      // no animation to advance.
      if (this.animA != null && this.animA.advance()) {
         this.animA = this.animB;
      }

   }
}
