/**
 * A weapon mount of a unit or object, 28 bytes in "do". In mode 0 it fires pickups of type kind,
 * in mode 1 a beam.
 */
public final class ActorDef {
   /** Position on the owner in fixed units, relative to the part it sits on when it has one. */
   int offsetX;
   /**
    * Same units and reference as offsetX.
    */
   int offsetY;
   /** Firing angle added to the owner's heading. */
   short startAngle;
   /** Random spread of the firing angle, plus or minus degrees. */
   byte tilt;
   /** Added to the owner's height for the shots it spawns. */
   byte yOffset;
   /** Reload time in ms and the random extra on top of it. */
   short baseTime;
   short jitter;
   /** Wait before firing in ms; 0 fires at once. */
   short delay;
   /** Beam time in ms. */
   short duration;
   /** Fires on its own when reloaded. */
   boolean enabled;
   /** Part it sits on; -1 none. */
   byte parentIndex;
   /** 0 fires pickups, 1 fires a beam. */
   byte mode;
   /** Pickup type fired. */
   byte kind;
   /** Beam colour, RGB. */
   int color;
   /** Sound played on firing; -1 none. */
   byte soundId;
   /** Joint the beam runs to; -1 none. */
   byte slot;
}
