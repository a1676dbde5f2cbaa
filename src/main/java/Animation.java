/*
 * Loads a shared table of tile animations once from a data stream and steps instances through it.
 * load fills two static arrays: three ints per animation in frameData (direction, own index,
 * delay) and two packed ints per tile in frameTiles. load must run before create, reset or
 * advance, which all index these arrays. An instance from create is placed by reset, then advance
 * is called once per tick to walk the tile pairs.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Animation {
   static int[] frameData;
   static int[][] frameTiles;
   int dataOffset;
   private int timer;
   private int direction;
   int index;
   int tileIndex;
   private int step;
   int mode;

   /**
    * Reads a length-prefixed block; the length is read in both branches, so a second call skips
    * the same number of bytes instead of parsing them again.
    */
   public static void load(DataInputStream stream) throws IOException {
      short blockSize = stream.readShort();
      if (frameData == null) {
         int count = stream.readShort();
         frameData = new int[count * 3];
         frameTiles = new int[count][];

         for(int offset = 0; offset < frameData.length; offset += 3) {
            int anim = offset / 3;
            frameData[offset] = stream.readByte();
            frameData[offset + 1] = anim;
            frameData[offset + 2] = stream.readShort();
            byte tileCount = stream.readByte();
            frameTiles[anim] = new int[tileCount << 1];
            // bit 0: every tile has its own id, bit 1: tiles carry x/y offsets
            byte flags = stream.readByte();
            boolean perTileIds = (flags & 1) == 1;
            boolean hasOffsets = (flags & 2) == 2;
            short sharedId = -1;
            if (!perTileIds) {
               sharedId = stream.readShort();
            }

            int length = tileCount << 1;

            for(int tile = 0; tile < length; tile += 2) {
               short tileId = sharedId;
               if (perTileIds) {
                  tileId = stream.readShort();
               }

               byte first = stream.readByte();
               byte second = stream.readByte();
               int offsetX = 0;
               int offsetY = 0;
               if (hasOffsets) {
                  // Offsets are halved with integer division, which truncates toward zero: a
                  // stored -5 becomes -2 and 7 becomes 3.
                  offsetX = stream.readByte() * 50 / 100;
                  offsetY = stream.readByte() * 50 / 100;
               }

               frameTiles[anim][tile] = MathUtil.pack(SpriteCache.packFrame(first, second), tileId);
               frameTiles[anim][tile + 1] = MathUtil.pack(offsetX, offsetY);
            }
         }
      } else {
         // data already loaded, skip this block
         stream.skip(blockSize);
      }
   }

   public static void applyTiles(int animIndex, int ignored) {
      if (animIndex >= 0) {
         for(int tile = 0; tile < frameTiles[animIndex].length; tile += 2) {
            short spriteId;
            if ((spriteId = MathUtil.highHalf(frameTiles[animIndex][tile])) >= 0) {
               int flags = (SpriteCache.getSpriteField(spriteId, 15) | 1) | 255;
               int count = SpriteCache.getSpriteField(spriteId, 12);

               for(int k = 0; k < count; ++k) {
                  SpriteCache.setSpriteFlags(spriteId + k, flags);
               }
            }
         }
      }

   }

   public static Animation create(int index, int mode) {
      if (index < 0) {
         return null;
      } else {
         Animation animation;
         (animation = new Animation()).index = index;
         animation.dataOffset = index * 3;
         animation.mode = mode;
         animation.reset();
         return animation;
      }
   }

   public final boolean advance() {
      // Each call counts 30 off the timer; with a delay of 90 the tile moves on the third call
      // (60, 30, 0). A direction of zero reloads the timer but never moves or reports a wrap.
      this.timer -= 30;
      if (this.timer <= 0) {
         this.timer = frameData[this.dataOffset + 2];
         if (this.direction < 0) {
            // Steps by 2 because each tile takes two ints in frameTiles; passing either end
            // restarts through reset and returns true once per full cycle.
            this.tileIndex -= 2;
            if (this.tileIndex < 0) {
               this.reset();
               return true;
            }
         } else if (this.direction > 0) {
            this.tileIndex += 2;
            if (this.tileIndex >= frameTiles[this.index].length) {
               this.reset();
               return true;
            }
         }
      }

      return false;
   }

   public final int getTileId() {
      return MathUtil.highHalf(frameTiles[this.index][this.tileIndex]);
   }

   public final int getDelay() {
      return frameData[this.dataOffset + 2];
   }

   Animation() {
   }

   public final void reset() {
      // A negative direction plays the tiles backwards, so it starts from the last pair at length
      // - 2.
      if (frameData[this.dataOffset] < 0) {
         this.tileIndex = frameTiles[this.index].length - 2;
      } else {
         this.tileIndex = 0;
      }

      this.timer = frameData[this.dataOffset + 2];
      this.direction = frameData[this.dataOffset];
      this.step = 0;
   }
}
