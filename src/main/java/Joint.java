/*
 * Attachment point on an owner actor, configured by an ActorDef, that either fires projectiles
 * (mode 0) or fires a beam (mode 1); its def sets its position offset, timings, sound and colour.
 * state 0 is idle, 1 is waiting out a delay or charging, and 2 is a firing beam. start begins a
 * cycle; tick, called each frame, lowers timer by 30 and moves the joint on when it runs out,
 * while a firing beam tests every unit against its line. A beam can end at a leader joint, and
 * reset walks that leader chain to return every busy joint to idle.
 */
import javax.microedition.lcdui.Graphics;

public final class Joint {
   protected ActorDef def;
   private Actor2 owner;
   /**
    * Joint at which the beam ends; start sets it from the owning Bullet's modules, and reset
    * clears it.
    */
   protected Joint leader;
   /**
    * 0 idle, 1 delay or charge, 2 beam firing.
    */
   protected byte state;
   protected int timer;
   private int worldX;
   private int worldY;
   private int depth;
   private int angle;
   protected int baseAngle;
   private boolean active;

   public Joint(Actor2 owner, ActorDef def) {
      this.def = def;
      if (this.def != null) {
         this.owner = owner;
         this.baseAngle = this.def.startAngle;
         // The first shot waits baseTime plus a random amount drawn by MathUtil.random from
         // def.jitter.
         this.timer = this.def.baseTime + MathUtil.random(this.def.jitter);
         this.active = false;
      }
   }

   /**
    * Recomputes worldX, worldY, depth and angle from the owner: its position, plus the parent
    * part's pixel offset converted to fixed units, plus def's offset, which is used without
    * conversion; both offsets are rotated by the owner's heading. A nonzero tilt adds fresh random
    * spread on every call, so tick and draw can see different angles.
    */
   private void updatePosition() {
      this.worldX = this.owner.getX();
      this.worldY = this.owner.getY();
      this.depth = this.owner.getHeight() + this.def.yOffset;
      this.angle = 0;
      int[] offset;
      if (this.def.parentIndex >= 0) {
         offset = MathUtil.rotate(this.owner.getPartX(this.def.parentIndex), this.owner.getPartY(this.def.parentIndex), this.owner.heading);
         this.worldX = this.worldX + MathUtil.pixelsToFixed(offset[0]);
         this.worldY = this.worldY + MathUtil.pixelsToFixed(offset[1]);
      }

      offset = MathUtil.rotate(this.def.offsetX, this.def.offsetY, this.owner.heading);
      this.worldX = this.worldX + offset[0];
      this.worldY = this.worldY + offset[1];
      this.angle = this.baseAngle + this.owner.heading;
      if (this.def.tilt != 0) {
         this.angle += MathUtil.randomRange(-this.def.tilt, this.def.tilt);
      }

   }

   /**
    * Beam collision runs only in mode 1, state 2, and only while the owner is on screen; the timer
    * below runs in every mode and state.
    */
   public final void tick() {
      beam:
      switch(this.def.mode) {
         case 0:
         case 2:
         default:
            break;
         case 1:
            switch(this.state) {
               case 0:
               case 1:
               default:
                  break beam;
               case 2:
                  if (this.owner.isOnScreen(this.owner.getSpriteId())) {
                     this.updatePosition();
                     int endX;
                     int endY;
                     // The beam ends at the leader joint, or runs off-screen along the current angle.
                     if (this.leader != null) {
                        this.leader.updatePosition();
                        endX = this.leader.worldX;
                        endY = this.leader.worldY;
                     } else {
                        // The beam length is twice the larger screen side, so it reaches past any
                        // screen edge; for a 240 by 320 screen that is 640 pixels, converted to
                        // fixed units.
                        int length = MathUtil.pixelsToFixed(Math.max(SpriteCache.screenWidth, SpriteCache.screenHeight) << 1);
                        endX = this.worldX + MathUtil.cos(this.angle) * length / 255;
                        endY = this.worldY - MathUtil.sin(this.angle) * length / 255;
                     }

                     // Units are visited from last to first, each tested against the segment from
                     // this joint to the end point.
                     int index = GameController.units.size();

                     while(true) {
                        --index;
                        if (index < 0) {
                           break beam;
                        }

                        MathUtil.collideBeam(this, (Actor2)GameController.units.elementAt(index), this.worldX, this.worldY, endX, endY);
                     }
                  }
                  break beam;
            }
      }

      // The timer also keeps falling while idle, which is what lets isFinished turn true.
      this.timer -= 30;
      if (this.timer <= 0) {
         switch(this.state) {
            case 1:
               switch(this.def.mode) {
                  case 0:
                     this.spawnEffect();
                     return;
                  case 1:
                     // The charge is over: the beam fires for def.duration with its own sound.
                     this.state = 2;
                     this.timer = this.def.duration;
                     HG.playSound(this.def.soundId);
                  default:
                     return;
               }
            case 2:
               // A beam whose duration has run out goes idle together with its leader chain.
               this.reset();
            default:
         }
      }

   }

   public final boolean isFinished() {
      return this.state == 0 && this.timer <= 0;
   }

   /**
    * Mode 0 waits def.delay first when it is nonzero, else fires at once. Mode 1 charges for
    * def.delay with sound 16, or fires straight away. For any mode, an Actor3 owner whose template
    * has an animation gets a fresh one.
    */
   public final void start() {
      switch(this.def.mode) {
         case 0:
            if (this.def.delay != 0) {
               this.state = 1;
               this.timer = this.def.delay;
               break;
            }

            this.spawnEffect();
            break;
         case 1:
            if (this.def.slot != -1 && this.owner instanceof Bullet) {
               Bullet bullet = (Bullet)this.owner;
               this.leader = bullet.modules[this.def.slot];
               // A leader fixed to a part that is not active and visible leaves this joint idle;
               // the break leaves only the switch, so the animation step below still runs.
               if (this.leader.def.parentIndex != -1 && !bullet.parts[this.leader.def.parentIndex].isActiveVisible()) {
                  break;
               }
            }

            if (this.def.delay != 0) {
               this.state = 1;
               this.timer = this.def.delay;
               HG.playSound(16);
            } else {
               this.state = 2;
               this.timer = this.def.duration;
               HG.playSound(this.def.soundId);
            }

            // An idle leader is started too, so both ends of the beam run together.
            if (this.leader != null && this.leader.state == 0) {
               this.leader.start();
            }
      }

      Actor3 actor;
      ObjectTemplate template;
      if (this.owner instanceof Actor3 && (template = Actor3.getTemplate((actor = (Actor3)this.owner).getUnitType())).animId != -1) {
         actor.animA = Animation.create(template.animId, actor.tint);
      }

   }

   /**
    * Fires one projectile from the joint's current position and returns the joint to idle with a
    * fresh reload time. An Owner's ready flags choose the kind, in priority mine 21, bomb 19,
    * turret 16, else def.kind.
    */
   private void spawnEffect() {
      this.updatePosition();
      Pickup pickup;
      if (this.owner instanceof Owner) {
         Owner ownerUnit;
         if ((ownerUnit = (Owner)this.owner).turretReady) {
            int fireLeft = 0;
            int fireRight = 0;
            int slot = -1;
            // Searches the owner's modules for this joint; slot stays -1 when it is not among
            // them.
            int index = ownerUnit.modules.length;

            while(true) {
               --index;
               if (index < 0) {
                  break;
               }

               if (ownerUnit.modules[index] == this) {
                  slot = index;
                  break;
               }
            }

            // At power level 1 both side shots fire; otherwise only the joint in slot 1 fires left
            // and the one in slot 2 fires right, each angled 15 from the joint.
            if (ownerUnit.powerLevel == 1) {
               fireLeft = 1;
               fireRight = 1;
            } else {
               if (slot == 1) {
                  fireLeft = 1;
               }

               if (slot == 2) {
                  fireRight = 1;
               }
            }

            if (fireLeft != 0) {
               Pickup.create(this.worldX, this.worldY, this.depth, 17, this.angle - 15, 0, this.owner);
            }

            if (fireRight != 0) {
               Pickup.create(this.worldX, this.worldY, this.depth, 18, this.angle + 15, 0, this.owner);
            }
         }

         if (ownerUnit.mineReady) {
            pickup = Pickup.create(this.worldX, this.worldY, this.depth, 21, this.angle, 0, this.owner);
         } else if (ownerUnit.bombReady) {
            pickup = Pickup.create(this.worldX, this.worldY, this.depth, 19, this.angle, 0, this.owner);
         } else if (ownerUnit.turretReady) {
            pickup = Pickup.create(this.worldX, this.worldY, this.depth, 16, this.angle, 0, this.owner);
         } else {
            pickup = Pickup.create(this.worldX, this.worldY, this.depth, this.def.kind, this.angle, 0, this.owner);
         }

         this.timer = this.def.baseTime + MathUtil.random(this.def.jitter);
         if (ownerUnit.mineReady) {
            // Mines reload half again as slowly: a reload of 600 becomes 900.
            this.timer = this.timer * 3 / 2;
         }

         if (ownerUnit.bombReady) {
            pickup.setSpread(2);
         }
      } else {
         Pickup.create(this.worldX, this.worldY, this.depth, this.def.kind, this.angle, 0, this.owner);
         this.timer = this.def.baseTime + MathUtil.random(this.def.jitter);
      }

      if (this.def.soundId != -1) {
         // If HG.findSlot returns -1 for the def's sound, sound 17 plays instead.
         if (HG.findSlot(this.def.soundId) != -1) {
            HG.playSound(this.def.soundId);
         } else {
            HG.playSound(17);
         }
      }

      this.state = 0;
   }

   /**
    * Walks the leader chain: each joint in state 1 or 2 goes idle, gets a new reload time and
    * drops its leader, then the walk moves to that former leader. It stops at the first idle joint
    * or at the end of the chain.
    */
   public final void reset() {
      Joint joint = this;

      while(true) {
         switch(joint.state) {
            case 1:
            case 2:
               Joint next = joint.leader;
               joint.state = 0;
               joint.timer = joint.def.baseTime + MathUtil.random(joint.def.jitter);
               joint.leader = null;
               if (next != null) {
                  joint = next;
                  continue;
               }
            default:
               return;
         }
      }
   }

   /**
    * Only an idle joint is reloaded; a joint charging or firing keeps its timer.
    */
   public final void resetTimer() {
      switch(this.state) {
         case 1:
         case 2:
            return;
         default:
            this.timer = this.def.baseTime + MathUtil.random(this.def.jitter);
      }
   }

   /**
    * Only mode 1 draws, and only while not idle: state 1 shows the charge sprite and state 2 draws
    * the beam lines in screen pixels.
    */
   public final void draw(Graphics graphics) {
      switch(this.def.mode) {
         case 0:
         case 2:
         default:
            break;
         case 1:
            if (this.state != 0) {
               this.updatePosition();
               int x = MathUtil.fixedToPixels(this.worldX - GameController.getCameraX());
               int y = MathUtil.fixedToPixels(this.worldY - GameController.getCameraY());
               switch(this.state) {
                  case 1:
                     int frameCount = SpriteCache.getSpriteField(71, 1);
                     // The mask keeps the millisecond count non-negative, so the frame index
                     // changes every 100 ms and stays within 0 to frameCount - 1.
                     int frame = (int)(System.currentTimeMillis() & 2147483647L) / 100 % frameCount;
                     SpriteCache.drawSpriteFrame(graphics, x, y, 71, SpriteCache.packFrame(frame, 0));
                  default:
                     break;
                  case 2:
                     // The drawn line count varies between 2 and 3 on each draw.
                     int lineCount = MathUtil.randomRange(2, 3);
                     int endX;
                     int endY;
                     if (this.leader != null) {
                        this.leader.updatePosition();
                        endX = MathUtil.fixedToPixels(this.leader.worldX - GameController.getCameraX());
                        endY = MathUtil.fixedToPixels(this.leader.worldY - GameController.getCameraY());
                     } else {
                        // The same length rule as in tick, kept in pixels because drawing works in
                        // screen coordinates.
                        int length = Math.max(SpriteCache.screenWidth, SpriteCache.screenHeight) << 1;
                        endX = x + MathUtil.cos(this.angle) * length / 255;
                        endY = y - MathUtil.sin(this.angle) * length / 255;
                     }

                     // Parallel lines fade toward white as they move away from the centre line.
                     for(int i = 0; i < lineCount; ++i) {
                        // Line i is shifted i pixels to each side along the perpendicular; i = 0
                        // has no shift, so the centre line is drawn twice.
                        int dx = i == 0 ? 0 : MathUtil.cos(this.angle + 90) * i / 255;
                        int dy = i == 0 ? 0 : MathUtil.sin(this.angle + 90) * i / 255;
                        // i = 0 gives sin(0) and keeps def.color; the last line uses sin(90). Each
                        // channel moves from its value toward 255 by fade / 255 of the remaining
                        // distance.
                        int fade = MathUtil.sin(i * 90 / (lineCount - 1));
                        int red = this.def.color >> 16 & 255;
                        int green = this.def.color >> 8 & 255;
                        int blue = this.def.color & 255;
                        graphics.setColor((red + (255 - red) * fade / 255 << 16) + ((green + (255 - green) * fade / 255 << 8) + (blue + (255 - blue) * fade / 255)));
                        graphics.drawLine(x + dx, y + dy, endX + dx, endY + dy);
                        graphics.drawLine(x - dx, y - dy, endX - dx, endY - dy);
                     }
                  case 0:
               }
            }
         case 3:
      }

   }

   public final Actor2 getOwner() {
      return this.owner;
   }

   public final ActorDef getDef() {
      return this.def;
   }

   /**
    * The owning Bullet's part that this joint hangs on, or null when there is no parent index or
    * the owner is not a Bullet.
    */
   public final Actor getLinkedTarget() {
      return this.def.parentIndex != -1 && this.owner instanceof Bullet ? ((Bullet)this.owner).parts[this.def.parentIndex] : null;
   }
}
