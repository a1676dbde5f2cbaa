import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// Player-controlled unit

public final class Owner extends Bullet
{
  public int lives = 4 + GameController.bonusLives;
  public int credits = 2 + GameController.bonusCredits;
  public int score;
  public int stage;
  public int phase;
  public boolean isHidden = false;
  public boolean infiniteLives = false;
  public boolean infiniteCoins = false;
  public byte selectedIndex = 0;
  
  public byte unlockMask = 0;
  public byte powerLevel;

  //== Flags set by pickups ==
  public boolean mineReady;
  public boolean turretReady;
  public boolean bombReady;
  

  private int cooldownTimer = 0;
  int inputMask;

  public static Owner create() {
    Owner owner = new Owner();
    owner.level = HG.startLevel;
    return owner;
  } 
  
  public final void update() {
 
  }

  public static Owner prepare(Owner owner) {
    Owner instance;
    if(owner == null) instance = create();
    else instance = owner;

    instance.init(0);     
    // All bits set, so isFlagSet is true for every bit until inputMask changes.
    instance.inputMask = -1;
    instance.initExtra();
    return instance;

  }
  
  public final void activate() {
   this.visible = true;
  }

  protected final void init(int typeIdx) {
    super.init(typeIdx);
    resetPowerUps();

    //Selections unlocked depending on the stage
    this.unlockMask = 2;
    // Stage over 2 unlocks indices 1 and 2, over 5 adds 3, and over 8 adds 4. Bit 0 is never set.
    if(this.level > 2) this.unlockMask = 6;
    if(this.level > 5) this.unlockMask = 14;
    if(this.level > 8) this.unlockMask = 30;
    if(this.level > 11) this.unlockMask = 30;

    //Keep the current selection only if it is unlocked
    if((this.unlockMask & 1 << this.selectedIndex) == 0) {
      if((this.unlockMask & 2) != 0) {
        this.selectedIndex = 1;
        return;
      }
      this.selectedIndex = 0;
    }
  } 
  

  //Player parts initialization: parts of type 3 and 4 start inactive
  protected final void buildParts() {
    super.buildParts();
    for(int partId = this.parts.length - 1; partId >= 0; partId--) {
      Actor part = this.parts[partId];
      switch(part.template.type) {     
      case 3:
      case 4: part.active = false;
        part.health = 0;   
      default: break;
      }      
    }
    
  }

  public final void initExtra() {
    GameController.addSprite(this);
    GameController.setCameraTarget(this, true); 
  }


  /*
  Reset power level and pickup flags
  */
  private void resetPowerUps() {    
    setPowerLevel(1);
    mineReady = false;
    turretReady = false;
    bombReady = false;
  } 
  
    
  //Set the power level and the matching module mask
  private void setPowerLevel(int newLevel) {
    // powerLevel is capped at modules.length. Levels above 7 leave moduleMask unchanged. Raising
    // level 1 to 2 changes the mask from 0x01 to 0x06.
    this.powerLevel = (byte)Math.min(newLevel, this.modules.length);
    switch(this.powerLevel) {
      
      case 0: this.moduleMask = 0x00; return;
              
      case 1: this.moduleMask = 0x01; return;
  
      case 2: this.moduleMask = 0x06; return;
  
      case 3: this.moduleMask = 0x07; return;
  
      case 4: this.moduleMask = 0x1E; return;
  
      case 5: this.moduleMask = 0x1F; return;
      
      case 6: this.moduleMask = 0x7E; return;
   
      case 7: this.moduleMask = 0x7F; return;
      
      default: return;
    }
  }


  public final void onUpdate() {
    // Tiles are read before and after super.onUpdate so the event carries both the new and the
    // old position.
    int oldTileX = MathUtil.toTile(getX());
    int oldTileY = MathUtil.toTile(getY());
    super.onUpdate();
    activateModules();
    int newTileX = MathUtil.toTile(getX());
    int newTileY = MathUtil.toTile(getY());
    EventBus.post(6, this, newTileX , newTileY, oldTileX, oldTileY, false);
  }
  
  public final void onTick() {
    super.onTick();
  
    if(this.angle != 0) {
      if(this.angle < 0) this.angle = Math.min(0, this.angle + 6);    
      if(this.angle > 0) this.angle = Math.max(0, this.angle - 6);
    }  
    
    if(this.moveMode != 0) angle = 0;   
    if(moveMode != 0) this.heading = 0;

  }

  public final void paint(Graphics g)
  {
    updateScreenPos();

    short spriteIdx = this.template.spriteId;

    //Flicker effect when invincible (switch visibility every 100ms)
    if(this.cooldown != 0 && (System.currentTimeMillis() / 100L & 1L) == 0L) return;

    if(!isOnScreen(spriteIdx)) return;

    Math.min(SpriteCache.getSpriteWidth(spriteIdx), SpriteCache.getSpriteHeight(spriteIdx));
    int dirCount = SpriteCache.getSpriteField(this.template.spriteId, 2);
    
    int frame = dirCount/2;

    if(this.angle != 0) {
      // step is nonzero only while dirCount is between 2 and 91. With dirCount 18: frame 9, step 5,
      // and angle 45 gives frame 9 + (45+1)/5 = 18.
      int step = 45 / frame; 
      if(this.angle < 0)
        frame -= (-this.angle + step / 3) / step; 
      if(this.angle > 0)
        frame += (this.angle + step / 3) / step; 
    }


    this.paintModules(g);
    //Draw parts
    int partFrame;
    
    for(int partId = 0; partId < this.parts.length; partId++) {
      Actor part = this.parts[partId];
      
      partFrame = frame;
      switch(part.template.type) {
        case 4: 
          partFrame = -1;
        default: break; 
        
      }
      
      if(part.active)
        part.paintWithOffset(g, this.heading, -1, partFrame, false);
    }

    GameController.tickCount++;
  }

  //Key monitoring
  public final boolean isNotPlayer() {

    boolean flag = false;

    boolean key = false; 
    // Counts down 30 per call. A movement key sets it to 500, and it is cleared when no movement
    // key is held.
    cooldownTimer -= 30;

    // Only moveMode 0 takes input. Every other mode returns false before any key is read.
    switch(this.moveMode)
    {
    case 0:
      break;

    default: return false;
    }

    //B0: Up
    if(Keys.isPressed(0))
    {
      key = true;
      int limitY = MathUtil.tilesToFixed(GameController.level.mapHeight) - MathUtil.pixelsToFixed(SpriteCache.screenHeight);

      //Move upward if screen above is no overscroll area
      if(this.posY > limitY)
        this.posY -= toSpeed(this.template.speed);
      else
      {
        this.posY = limitY;
      }

      this.moveMode = 0;
      cooldownTimer = 500;
    }

    //B1: Down
    if(Keys.isPressed(1))
    {
      key = true;
      int limitY = MathUtil.tilesToFixed(GameController.level.mapHeight - 1) - MathUtil.pixelsToFixed(SpriteCache.getSpriteHeight(82));

      //Move down if screen below is no overscroll area
      if(this.posY < limitY)
        this.posY += toSpeed(this.template.speed);
      else
      {
        this.posY = limitY;
      }

      this.moveMode = 0;
      cooldownTimer = 500;
    }

    //B2: Left
    if(Keys.isPressed(2))
    {
      key = true;

      this.posX -= toSpeed(this.template.speed);
      // Tilts 6 per call, up to -45. The decay below and in onTick brings it back to 0 in steps of
      // 6 without passing 0.
      this.angle = Math.max(-45, this.angle - 6);          

      //Do not allow overscroll area
      if(this.posX < 0)
        this.posX = 0;

      this.moveMode = 0;
      cooldownTimer = 500;
    }

    //B3: Right
    if(Keys.isPressed(3))
    {
      key = true;

      int limitX = MathUtil.tilesToFixed(GameController.level.mapWidth);
      this.posX += toSpeed(this.template.speed);
      this.angle = Math.min(45, this.angle + 6);
      //Do not allow overscroll areas
      if(this.posX > limitX)
        this.posX = limitX;

      this.moveMode = 0;
      cooldownTimer = 500;
    }

    //Adjust Angle back 0 
    if(this.angle != 0)
    {
      if(Keys.isPressed(2) || Keys.isPressed(3))
        {
        }
      else
      {
        if(this.angle < 0) this.angle = Math.min(0, this.angle + 6);    
        if(this.angle > 0) this.angle = Math.max(0, this.angle - 6);
      }
    }

    //Cycle through the unlocked selections
    if(this.isFlagSet(1))
    {    
      // The loop ends only because unlockMask is nonzero. Only bits 0 to 7 are checked. With mask
      // 6 and index 2 it goes to 3, 4, ..., 7, 0, 1 and stops at 1.
      if(this.unlockMask != 0 && Keys.isPressed(5)) {
        do
        {
          this.selectedIndex++;
          this.selectedIndex %= 8;
        } while((this.unlockMask & 1 << this.selectedIndex) == 0);
        HG.playSound(11);
      }

      // Returns true whenever input bit 1 is set, whether or not a selection changed.
      flag = true;

    }


    //No movement key held
    if(!key)
      cooldownTimer = 0;


    return flag;

  }


  public final int getSide() {
    return 2;
  }

  //Activate the last inactive part of type 3
  private boolean commandInfantry() {
    boolean flag = true;
    
    // Returns true even when no inactive type 3 part exists, so the pickup still counts as used.
    for(int partId = this.parts.length - 1; partId >= 0; partId--) {
      Actor part = this.parts[partId];
      if(!part.active && part.template.type == 3)
      {
        part.activate();
        break;
      }
    }

    return flag;
  }


  //Activate the last inactive part of type 4
  private boolean commandCavalry()
  {
    boolean flag = true;
    
    for(int partId = this.parts.length - 1; partId >= 0; partId--) {
      Actor part = this.parts[partId];
      if(!part.active && part.template.type == 4)
      {
        part.activate();
        break;
      }
    }

    return flag;
  }

  private boolean raiseLevel() {
    setPowerLevel(this.powerLevel + 1);    
    return true;
  }

  // Activate Mine
  private boolean enableMine() {  
    this.mineReady = true;
    return this.mineReady;
  }  
  
  // Activate Turret
  private boolean enableTurret() {  
    this.turretReady = true;
    return this.turretReady;
  }
  
  // Activate Bomb
  private boolean enableBomb() {  
    this.bombReady = true;
    return this.bombReady;
  }  

  /**
   * Grants two type 3 parts, one type 4 part, two power levels and all three pickup flags.
   */
  public final void grantAllPowerUps() {   
    commandInfantry();
    commandInfantry();     
    commandCavalry();
    raiseLevel();
    raiseLevel();   
    enableTurret();
    enableBomb();
    enableMine();    
    
  }

  public final void onInteract(int sourceIdx, Actor2 target) {
  
    if(target instanceof Bullet || ((target instanceof Actor3) && ((Actor3)target).template.kind != 4))
      onCollision();


    if(target instanceof Pickup)
    {
      Pickup pickup = (Pickup)target;

      boolean result = false;
      switch(pickup.getUnitType())      //Activate type
      {
      case 9: result = commandInfantry(); break;
      case 10: result = commandCavalry(); break;

      case 11: result = raiseLevel(); break;

      case 12: result = enableTurret(); break;
      case 13: result = enableBomb(); break;
      case 14: result = enableMine(); break;   
      default: result = false;
        
      }
      
      if(result)      
      {
        Pickup.create(pickup.getX(), pickup.getY(), pickup.getHeight() - 1, 7, 0, 0);
        
        HG.playSound(12);
        GameController.level.setState(5); 
    
      }
     
    }
    takeDamage(sourceIdx, target.getDamage());
    
  }


  // Crash feedback: running into a unit or a solid object shakes the view.
  private void onCollision() {
    GameController.startShake(3, 500);
  }


  /*
  Respawn the unit after it has been destroyed
  */
  public final void respawn() {
    buildParts();
    resetPowerUps();
    // 3500 keeps the respawned unit flickering and damage-free. It starts 3 tiles below the map
    // height and is sent 5 tiles up.
    this.cooldown = 3500;
    this.visible = true;
    this.alive = true;
    this.heading = this.savedHeading;
    this.posY = MathUtil.tilesToFixed(GameController.level.mapHeight + 3);   
    setTarget(this.posX, this.posY - MathUtil.tilesToFixed(5));
    setSpeed(this.template.speed);
    this.speed = this.targetSpeed;
  }

 /*
 Apply hit damage to the parts
 */
  public final void takeDamage(int sourceIdx, int power) {
    int partIdx = sourceIdx ;

    // No damage is applied while GameController.invulnerable is set.
    if(GameController.invulnerable) return;

    int sumHP = 0, currHP = 0;
    for(int partId = 0; partId < this.parts.length; partId++)
    {
      sumHP += this.parts[partId].template.health;
      currHP += this.parts[partId].health;
    }

    // A hit on a part that is not type 3 goes to the last other active part with positive template
    // health. If there is none, the hit part keeps the damage.
    if(this.parts[partIdx].template.type != 3)
    {
      //Redirect the damage to another active part that still has HP
      for(int partId = this.parts.length - 1; partId >= 0; partId--)
      {
        if(sourceIdx == partId) continue;

        if(this.parts[partId].active && this.parts[partId].template.health > 0)
        {
          partIdx = partId;
          break;
        }
      }
    }
    
    
    //Ensure not over HP  
    // Clamps power to the part's remaining health, so currHP - power is never below the real
    // remaining HP.
    if(power > this.parts[partIdx].health) power = this.parts[partIdx].health;
    

    boolean isDestroyed = this.parts[partIdx].hit(power);
    // Percent of total HP before and after the hit. With sumHP 200, currHP 150 and power 60, oldPct
    // is 75 and newPct is 45. sumHP must be nonzero.
    int oldPct = currHP * 100 / sumHP;              //Save Ratio for checking
    int newPct = (currHP - power) * 100 / sumHP;

    /*
    Hit feedback: shaking, vibration and effects
    */   
    if(isDestroyed && this.parts.length > 1) 
    {
        // Shake and vibration depend on the part originally hit, not on the part the damage was
        // redirected to.
        if(this.parts[sourceIdx].template.type != 3) {
          GameController.startShake(3, 500);
          if(HG.isMusicOn(2))
          {
            Display.getDisplay(HG.instance).vibrate(500);
          }        
        }

        // The cases fall through: parts of types 2 and 4 spawn nothing, type 3 spawns only its own
        // part pickup, and any other type spawns kind 8 and then the part pickup.
        switch(this.parts[partIdx].template.type) {
        case 2:
        case 4: break;

        default:
          Pickup.create(getX(), getY(), getHeight() - 1, 8, 0, 0);
          // falls through
        case 3:
          Pickup pickup = Pickup.spawnFromUnit(this.parts[partIdx], 
                                        getX() - this.lastX, 
                                        getY() - this.lastY);
          
          pickup.setSpeed(0);
          break;
        }

        //Skip later hit 
        this.cooldown = 1000; 
      
    }
   
    
    //Die when all HP is gone
    if(oldPct > 0 && newPct <= 0)
    {    
      die(false);
      
      EventBus.post(11, null, 0, 0, 0, 0, false);

      GameController.level.setState(3);
      
      for(int seqId = GameController.level.sequences.size() - 1; seqId >= 0; seqId--)
      {
        FormationController seq = (FormationController)GameController.level.sequences.elementAt(seqId);
        if(seq == null) continue;
        
        seq.onPlayerKilled();
      }
         
      // A hit with infiniteLives set respawns without using a life. With no lives left, screen 17
      // is shown.
      if(this.lives > 0)
      {
        if(!this.infiniteLives)
          this.lives--;

        respawn();  
      } else
      {
        HG.setScreen(17);
        
        MathUtil.onGameOver();
      }

      return;
    }

	
    int scale;
    int spawnCount = 0;
    for(int slotId = 0; slotId < this.template.slots.length; slotId++)
    {
      if(this.template.slots[slotId][4] == 3 || this.template.slots[slotId][4] == 4)
        spawnCount++;
    }

    if(spawnCount > 0)
    {
      if(newPct <= 75)
      {
        // Equals 75 for any positive sumHP, so only the first 75% of the health ratio is spread
        // over the thresholds.
        scale = sumHP * 75 / sumHP;

        //Generate selection pool
        int spacing = 100 / spawnCount;
        // Damage crosses spawn thresholds spaced 100/spawnCount apart. With spawnCount 3 (spacing
        // 33), oldPct 80 and newPct 40: (100-60)/33 = 1 and (100-30)/33 = 2, so cap is 1 and one
        // script is started.
        int oldCount = (100 - oldPct * scale / 100) / spacing;
        int cap = (100 - newPct * scale / 100) / spacing;

        cap = cap - oldCount;

        //Spawn parts from array index
        if(cap > 0)
        {
          for(int slotId = 0; slotId < this.template.slots.length; slotId++)
          {
            // Integer.MAX_VALUE marks a script as not yet started. Setting it to 0 starts its
            // countdown, and each script is started at most once.
            if((this.template.slots[slotId][4] == 3 || this.template.slots[slotId][4] == 4) && this.emitterTimers[slotId] == Integer.MAX_VALUE)
            {
              //Set on countdown
              this.emitterTimers[slotId] = 0;

              if(--cap == 0) break;
            }
          }
        }
      }
    }

    return;
  }


  public final void die(boolean penalty) {
    this.setSpeed(0);
    this.alive = false;
    this.visible = false;
  }
  
  public final boolean isFlagSet(int bit) {
    return (this.inputMask >> bit & 1) == 1;
  }
 
}
