import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One part of a unit, object or pickup shape: where it sits on its owner, its animations, its
 * health and its collision rectangles.
 */
public final class ActorTemplate {
    /** 0 plain, 2 thrust animation, 3/4 option slots, 5 dock, 6 shield, 7 swings, 8 bobs, 10 debris pickup, 11 boss special. */
    byte type;
    /** Part this one hangs on; -1 for a root part. A parent is always listed before its children. */
    byte parentIndex = -1;
    /** Rest position on the owner, px. */
    byte x;
    /**
     * Same units as x.
     */
    byte y;
    /** Offset from the parent's position, px, so that the polar offset lands on x, y at rest. */
    byte offsetX;
    /**
     * Same as offsetX, for y.
     */
    byte offsetY;
    /** Polar offset from the parent in degrees and px, for the moving states. */
    int angle;
    int radius;
    /** Animations in "dd"; -1 none. */
    byte animId = -1;
    /**
     * Animation ids in "dd", like animId; -1 none.
     */
    byte altAnimId = -1;
    byte deathAnimId = -1;
    /** Start tint 0..4; -1 picks one at random. */
    byte tint;
    /** Hit points; 0 means the part cannot be destroyed. */
    int health;
    boolean destructible;
    boolean backLayer;
    /** Sprite flashed for one frame after a hit; -1 none. */
    short hitEffect = -1;
    int speed;
    /** Collision rectangles, px * 1000: centre relative to the part and half size. */
    Vector rects = new Vector();

    /**
     * Reads one 18-byte part record: byte type, byte parentIndex, byte x, byte y (px * 2), short
     * angle, short radius, byte animId, byte altAnimId, byte deathAnimId, byte tint, short health,
     * byte flags (bit 0 destructible, bit 1 drawn under the modules), short hitEffect, byte speed.
     * all holds the parts read so far, so a part's parent is already loaded.
     */
    public void load(ActorTemplate[] all, DataInputStream in) throws IOException {
        this.type = in.readByte();
        this.parentIndex = in.readByte();
        // Stored as px * 2, so it is halved with truncation toward zero: 37 gives 18 and -37 gives
        // -18.
        this.x = (byte) (in.readByte() * 50 / 100);
        this.y = (byte) (in.readByte() * 50 / 100);
        this.angle = in.readShort();
        this.radius = in.readShort();
        this.animId = in.readByte();
        this.altAnimId = in.readByte();
        this.deathAnimId = in.readByte();
        this.tint = in.readByte();
        this.health = in.readShort();
        byte flags = in.readByte();
        this.destructible = (flags & 1) != 0;
        this.backLayer = (flags & 2) != 0;
        this.hitEffect = in.readShort();
        this.speed = in.readByte();
        int parentX = 0;
        int parentY = 0;
        // A root part is measured from the owner's origin, 0, 0.
        if (this.parentIndex >= 0) {
            // Index into the parts already read; it must be below this part's own index.
            parentX = all[this.parentIndex].x;
            parentY = all[this.parentIndex].y;
        }
        // Chosen so that parent + offset + polar offset lands on x, y at rest. The cast to byte
        // wraps results outside -128..127.
        this.offsetX = (byte) (this.x - parentX - MathUtil.cos(this.angle) * this.radius / 255);
        // The y polar term has the opposite sign to x: a positive sine moves the part up the
        // screen.
        this.offsetY = (byte) (this.y - parentY + MathUtil.sin(this.angle) * this.radius / 255);
    }

    /**
     * Rectangles are kept in the order they are added.
     */
    public void addRect(Rect rect) {
        this.rects.addElement(rect);
    }
}
