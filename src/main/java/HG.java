/*
 * Runs the MIDlet's frame loop, stores small byte records in per-id record stores, and manages a
 * table of sound players with priorities, groups, channels and resume-after-pause handling.
 * startApp sets up the canvas, the tables and the settings, then calls run; run paces the frame,
 * updates input and the game, starts the sound picked by requestSound, and asks for a repaint,
 * while drawScreen queues run again through callSerially. Sounds are asked for through playSound,
 * which either hands them to CommandPump or records them in currentSound for the next frame.
 * pauseApp and resumeFromPause share the saved controller fields, slotStates and pendingSound, so
 * resumeFromPause relies on pauseApp having run first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class HG
   extends MIDlet
   implements Runnable, PlayerListener {


   /**
    * Set by the constructor and used as the resource loader, the player listener and the
    * callSerially target, so it must exist before initSounds or drawScreen run.
    */
   public static HG instance;
   private static Canvas canvas;
   public static boolean paused = false;
   public static int frameCount = 0;
   private static boolean started = false;
   private static long lastFrameTime = 0L;
   static boolean pauseRequested = false;
   private static boolean blinkState = false;
   private static boolean redrawWasNeeded = false;
   static boolean resumeSavedGame = false;
   public static int imageIndex;
   public static int imageOffset;
   public static int splashColor;
   public static int splashTimer;
   public static Image image;
   public static long sessionTime = 0L;
   public static MoreGamesScreen moreGames = null;
   public static boolean musicFlagSaved = false;
   public static int startLevel = 0;
   static int screenId = -1;
   static boolean drawReady = false;
   private static int recordStatus = 0;
   /**
    * One shared write buffer and reader pair: beginWrite reuses the same buffer for every save,
    * and beginRead replaces the reader each time it is called.
    */
   static ByteArrayOutputStream writeBuffer;
   static DataOutputStream writer;
   static ByteArrayInputStream readBuffer;
   static DataInputStream reader;
   /**
    * One row per packaged sound after initSounds: id, file number, mime index, priority, flag
    * bits, group (-1 for none), follow-up id, an unused column and channel.
    */
   private static int[][] sounds = null;
   private static Object[] players;
   /**
    * Per slot: the sound id bound to it, the file number loaded, the index in players of the
    * player it uses (which can be another slot's), and one column the code leaves unused.
    */
   private static int[][] playerSlots;
   /**
    * Slot state as set in this class: -1 unloaded, 0 started, 1 stopped, 2 reached end of media, 3
    * waiting to be resumed, 4 requested but not started.
    */
   private static byte[] slotStates;
   private static int[] slotCounters;
   private static int[] pendingSound;
   private static long[] slotTimes;
   private static int soundCount = 0;
   /**
    * Sound waiting for the next frame of run; -1 means none, and only a request with a higher
    * priority replaces it.
    */
   private static int currentSound = -1;
   /**
    * True between pauseAllSounds and resumeFromPause; while it is set, requestSound ignores every
    * call.
    */
   public static boolean soundLocked = false;
   /**
    * Indexed by column 2 of the sound table to give the content type passed to
    * Manager.createPlayer.
    */
   private static String[] mimeTypes = new String[] { "audio/midi", "audio/amr", "audio/x-wav", "audio/mpeg", "", "audio/mmf", "", "audio/x-wav", "audio/aac", "audio/mp4", "audio/amr-wb" };
   private static CommandPump soundThread;
   /**
    * Three option bytes kept in record store 1, each 0 or 1; option 0 gates looping sounds and
    * option 1 gates the others in playSound.
    */
   private static byte[] musicSettings = new byte[3];

   /**
    * Opens the store without creating it, so any failure, including a missing store, reads as
    * false; a store that opens is closed again at once.
    */
   public static final boolean recordExists(int recordId) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("RECSTR" + recordId, false);
      } catch (Exception e) {
         return false;
      }

      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            ;
         }
      }

      return true;
   }

   /**
    * Removes record 1 and then the whole store; failures are swallowed, so the store can remain
    * if, for example, deleting it fails.
    */
   public static final void deleteRecord(int recordId) {
      if (!recordExists(recordId)) {
         return;
      } else {
         try {
            RecordStore store = RecordStore.openRecordStore("RECSTR" + recordId, false);
            if (store.getNumRecords() == 1) {
               store.deleteRecord(1);
            }

            store.closeRecordStore();
            RecordStore.deleteRecordStore("RECSTR" + recordId);
         } catch (Exception e) {
            ;
         }

      }
   }

   /**
    * Reads record 1 and sets recordStatus to 0 on success or -1 on any failure, in which case null
    * is returned.
    */
   private static byte[] readRecord(int recordId) {
      RecordStore store = null;
      byte[] data = null;
      recordStatus = -1;

      try {
         store = RecordStore.openRecordStore("RECSTR" + recordId, false);
         data = store.getRecord(1);
         recordStatus = 0;
      } catch (Exception e) {
         data = null;
         recordStatus = -1;
      }

      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
            ;
         }
      }

      return data;
   }

   /**
    * Returns 0 on success, -2 when there is not enough room and -1 on other errors. A new store
    * first gets a one-byte record so that setRecord(1) has a record to replace.
    */
   private static int writeRecord(int recordId, byte[] data) {
      RecordStore store = null;
      recordStatus = 0;
      // Set while only the one-byte placeholder record exists; the store is removed again then.
      boolean placeholderOnly = false;

      try {
         store = RecordStore.openRecordStore("RECSTR" + recordId, true);
         if (store.getNumRecords() <= 0) {
            store.addRecord(data, 0, 1);
            placeholderOnly = true;
         }

         // Asks for twice the data length in free space; for the 3-byte settings record that means
         // at least 6 bytes available.
         if (store.getSizeAvailable() < data.length << 1) {
            recordStatus = -2;
         } else {
            store.setRecord(1, data, 0, data.length);
            placeholderOnly = false;
         }
      } catch (RecordStoreNotFoundException e) {
         recordStatus = -2;
      } catch (Exception e) {
         recordStatus = -1;
      }

      // Without this cleanup, a write that was refused would leave a store holding only the
      // one-byte placeholder, and recordExists would then report it as saved.
      if (store != null) {
         try {
            store.closeRecordStore();
            if (placeholderOnly) {
               deleteRecord(recordId);
            }
         } catch (Exception e) {
            ;
         }
      }

      return recordStatus;
   }

   /**
    * Call before writing a save through writer; reset empties the shared buffer so that
    * commitWrite stores only what was written since.
    */
   public static void beginWrite() {
      if (writeBuffer == null) {
         writeBuffer = new ByteArrayOutputStream();
      } else {
         writeBuffer.reset();
      }

      if (writer == null) {
         writer = new DataOutputStream(writeBuffer);
      }

   }

   /**
    * An empty buffer is not written, so an existing record stays as it was when nothing was
    * serialized.
    */
   public static void commitWrite(int recordId) {
      if (writeBuffer != null) {
         byte[] data = writeBuffer.toByteArray();
         if (data.length > 0) {
            writeRecord(recordId, data);
         }

      }
   }

   /**
    * Also resets the write buffer. reader stays null when the record is missing or unreadable, so
    * callers must test it before reading.
    */
   public static void beginRead(int recordId) {
      beginWrite();
      readBuffer = null;
      reader = null;
      byte[] data;
      if ((data = readRecord(recordId)) != null) {
         readBuffer = new ByteArrayInputStream(data);
         reader = new DataInputStream(readBuffer);
      }

   }


   /**
    * Binds a slot to a prefetched player for its file, for example file 7 becomes "/07.snd" and
    * file 12 becomes "/12.snd". If the player cannot be created, the error is swallowed and the
    * slot keeps playerSlots[slot][2] at -1.
    */
   private static void loadSound(int slot) {
      if (slot >= 0) {
         int soundId = sounds[slot][0];
         int fileNumber = sounds[slot][1];
         int mimeIndex = sounds[slot][2];
         InputStream stream = null;
         boolean needsPlayer = true;
         if (playerSlots[slot][1] != -1) {
            needsPlayer = false;
         }

         if (needsPlayer) {
            // Share a player that already holds the same sound file.
            for (int other = 0; other < soundCount; ++other) {
               if (playerSlots[other][1] == fileNumber) {
                  needsPlayer = false;
                  playerSlots[slot][0] = soundId;
                  playerSlots[slot][1] = playerSlots[other][1];
                  playerSlots[slot][2] = other;
                  break;
               }
            }
         }

         // The single-digit file numbers get a leading zero so that the name always has at least
         // two digits.
         if (needsPlayer) {
            String prefix = "";
            if (fileNumber < 10) {
               prefix = "0";
            }

            String path = "/" + prefix + fileNumber + ".snd";
            String mimeType = mimeTypes[mimeIndex];

            try {
               stream = instance.getClass().getResourceAsStream(path);
               players[slot] = Manager.createPlayer(stream, mimeType);
               Player player = (Player)players[slot];
               player.prefetch();
               player.addPlayerListener(instance);
               players[slot] = player;
               playerSlots[slot][0] = soundId;
               playerSlots[slot][2] = slot;
               playerSlots[slot][1] = fileNumber;
            } catch (Exception e) {
               ;
            } finally {
               try {
                  if (stream != null) {
                     stream.close();
                  }
               } catch (Exception e) {
                  ;
               }

            }

         }
      }
   }

   /**
    * Marks the slot stopped (state 1); without flag 2 the player is also closed and the slot goes
    * back to unloaded (state -1), so the next start must load it again.
    */
   public static void stopSound(int soundId) {
      Player player = null;
      if (soundId >= 0) {
         int slot = findSlot(soundId);
         int playerIndex;
         if ((playerIndex = playerSlots[slot][2]) >= 0) {
            player = (Player)players[playerIndex];

            try {
               if (player.getState() != Player.CLOSED) {
               	  player.stop();
               }
            } catch (Exception e) {
               ;
            }

            slotStates[slot] = 1;
            int flags = sounds[slot][4];
            boolean keepLoaded = (flags & 2) != 0;

            if (!keepLoaded) {
               try {
                  if (player.getState() != Player.CLOSED) {
                     player.close();
                  }
               } catch (Exception e) {
                  ;
               }

               players[slot] = null;
               playerSlots[slot][1] = -1;
               playerSlots[slot][2] = -1;
               slotStates[slot] = -1;
            }

         }
      }
   }

   /**
    * Maps the player to its index in players, then to the slot bound to that player, and reacts
    * only to stop and end-of-media events on a known slot.
    */
   public void playerUpdate(Player player, String event, Object eventData) {
      int playerIndex = -1;

      for (int k = 0; k < soundCount; ++k) {
         if (player == (Player)players[k]) {
            playerIndex = k;
            break;
         }
      }

      int slot = -1;
      int soundId = -1;

      for (int k = 0; k < soundCount; ++k) {
         if (playerIndex == playerSlots[k][2]) {
            slot = findSlot(soundId = playerSlots[k][0]);
            break;
         }
      }

      if (slot >= 0) {
         if (event == "stopped") {
            // A player that stops while its slot is started or requested was halted from outside,
            // so it is marked for resume like pauseAllSounds does.
            if (slotStates[slot] == 0 || slotStates[slot] == 4) {
               int stoppedId = playerSlots[slot][0];
               pendingSound[slot] = stoppedId;
               slotStates[slot] = 3;
               return;
            }
         } else if (event == "endOfMedia") {
            releaseSound(soundId);
            slotStates[slot] = 2;
            int endedId = playerSlots[slot][0];
            if (slot >= 0) {
               int flags = sounds[slot][4];
               boolean looping = (flags & 8) == 8;
               boolean ended = slotStates[slot] == 2;
               // A follow-up sound takes over when this one ends.
               if (sounds[slot][6] > 0) {
                  slotStates[slot] = 2;
                  playSound(sounds[slot][6]);
                  return;
               }

               // A looping sound that belongs to a group restarts as a random other member of that
               // group; candidates never holds the ended id, so the while loop ends after its
               // first draw. Without a group, the same sound plays again.
               if (looping && ended) {
                  int nextId = endedId;
                  if (sounds[slot][5] >= 0) {
                     int group = sounds[slot][5];
                     Vector candidates = new Vector(1, 1);

                     for (int k = 0; k < soundCount; ++k) {
                        if (sounds[slot][5] >= 0) {
                           if (sounds[k][5] == group && endedId != sounds[k][0]) {
                              candidates.addElement(new Integer(sounds[k][0]));
                           }
                        }
                     }

                     int size;
                     if ((size = candidates.size()) > 1) {
                        while(nextId == endedId) {
                           nextId = (Integer)candidates.elementAt(MathUtil.random(size));
                        }
                     }
                  }

                  if (nextId < 0) {
                     nextId = sounds[slot][0];
                  }

                  slotStates[slot] = 2;
                  playSound(nextId);
               }

               // A sound that does not loop reports its end to GameController as a command
               // carrying the sound id.
               if (!looping) {
                  GameController.onCommand(endedId);
                  return;
               }
            }
         }
      }

   }




   /**
    * Builds the sound table from the rows whose files are packaged, resets every slot, preloads
    * the rows with flag 1 and starts CommandPump once if any row has flag 4.
    */
   public static void initSounds() {
      int presentCount = 0;
      int[][] table =  new int[][] {
         {0, 0, 0, 1, 71, -1, 1, 4464, 0}, 
         {1, 1, 0, 1, 15, -1, -1, 32732, 0}, 
         {2, 2, 0, 2, 15, -1, -1, 51317, 0}, 
         {3, 3, 0, 2, 15, -1, -1, 60503, 0}, 
         {4, 4, 0, 2, 15, -1, -1, 48377, 0}, 
         {5, 5, 0, 2, 15, -1, -1, 77744, 0}, 
         {6, 6, 0, 2, 15, -1, -1, 53372, 0}, 
         {7, 7, 0, 2, 15, -1, -1, 40869, 0}, 
         {8, 10, 0, 10, 71, -1, -1, 5917, 0}, 
         {9, 11, 0, 10, 71, -1, -1, 6988, 0}, 
         {10, 12, 0, 10, 71, -1, -1, 5938, 0}, 
         {11, 20, 1, 7, 7, -1, -1, 551, 1}, 
         {12, 21, 1, 8, 7, -1, -1, 1035, 1}, 
         {13, 22, 1, 9, 7, -1, -1, 2458, 1}, 
         {14, 23, 1, 9, 7, -1, -1, 1409, 1}, 
         {15, 24, 1, 9, 7, -1, -1, 4061, 1}, 
         {16, 25, 1, 6, 7, -1, -1, 3007, 1}, 
         {17, 26, 1, 5, 7, -1, -1, 459, 1}, 
         {18, 27, 1, 5, 7, -1, -1, 517, 1}, 
         {19, 28, 1, 5, 7, -1, -1, 542, 1}, 
         {20, 29, 1, 8, 7, -1, -1, 1955, 1}, 
         {21, 30, 1, 5, 7, -1, -1, 3122, 1}, 
         {22, 31, 1, 7, 7, -1, -1, 1188, 1}, 
         {23, 32, 1, 7, 7, -1, -1, 1133, 1}, 
         {24, 33, 1, 7, 7, -1, -1, 1464, 1}, 
         {25, 34, 1, 9, 7, -1, -1, 1852, 1}
      };
      
      boolean[] present = new boolean[table.length];
      InputStream stream = null;

      // Keep only the sounds whose resource file is packaged.
      int row;
      for(row = 0; row < table.length; ++row) {
         String path;
         if (table[row][1] < 10) {
            path = "/0" + table[row][1] + ".snd";
         } else {
            path = "/" + table[row][1] + ".snd";
         }

         // The path is absolute, so the archive root is probed; a null stream means the file is
         // not packaged and its row is dropped.
         if (((stream = instance.getClass().getResourceAsStream(path)) == null)) {
            present[row] = false;
         } else {
            present[row] = true;
            ++presentCount;
            try {
               stream.close();
            } catch (Exception e) {
               ;
            }
         }
      }

      // Compacts the present rows in table order, so slot k of every per-slot array matches row k
      // of sounds.
      sounds = new int[presentCount][9];
      presentCount = 0;

      for(row = 0; row < table.length; ++row) {
         if (present[row]) {
            System.arraycopy(table[row], 0, sounds[presentCount], 0, table[row].length);
            ++presentCount;
         }
      }

      soundCount = sounds.length;
      // The per-slot arrays are allocated only on the first call, so a later call relies on the
      // same number of packaged sounds being found.
      if (players == null) {
         players = new Object[soundCount];
         playerSlots = new int[soundCount][4];
         slotStates = new byte[soundCount];
         pendingSound = new int[soundCount];
         slotTimes = new long[soundCount];
         slotCounters = new int[soundCount];
      }

      for(int slot = 0; slot < soundCount; ++slot) {
         playerSlots[slot][0] = -1;
         playerSlots[slot][1] = -1;
         playerSlots[slot][2] = -1;
         slotStates[slot] = -1;
         slotCounters[slot] = -1;
         pendingSound[slot] = -1;
         slotTimes[slot] = -1L;
         players[slot] = null;
      }


      System.gc();
      boolean needsThread = false;

      for(int slot = 0; slot < soundCount; ++slot) {
         int flags = sounds[slot][4];
         boolean threaded = (flags & 4) == 4;
         boolean preload = (flags & 1) == 1;
         if (preload && players[slot] == null) {
            loadSound(slot);
         }

         if (threaded) {
            needsThread = true;
         }
      }

      if (needsThread && soundThread == null) {
         soundThread = new CommandPump();
         soundThread.start();
      }

   }

   /**
    * Checks the sound options first: with both off nothing plays; unless flag 64 is set, a looping
    * sound (flag 8) needs option 0 and any other needs option 1. Row 0 has flags 71, which include
    * 64, so it passes whenever either option is on.
    */
   public static void playSound(int soundId) {
      if (soundId >= 0) {
         int slot;
         if ((slot = findSlot(soundId)) >= 0) {
         	 
            int flags = sounds[slot][4];
            if (!isMusicOn(0) && !isMusicOn(1)) {
               return;
            }

            if ((flags & 64) == 0) {
               if ((flags & 8) == 8 && !isMusicOn(0)) {
                  return;
               }

               if ((flags & 8) == 0 && !isMusicOn(1)) {
                  return;
               }
            }

            boolean threaded = (flags & 4) == 4;
            int chosenId = soundId;
            // With a group set, the id is drawn at random from all group members, the asked-for
            // sound included, so it can be picked again.
            if (sounds[slot][5] >= 0) {
               // Pick a random sound from the same group.
               Vector candidates = new Vector(1, 1);
               int group = sounds[slot][5];

               for(int k = 0; k < soundCount; ++k) {
                  if (sounds[slot][5] >= 0) {
                     if (sounds[k][5] == group) {
                        candidates.addElement(new Integer(sounds[k][0]));
                     }
                  }
               }

               int size;
               if ((size = candidates.size()) > 1) {
                  chosenId = (Integer)candidates.elementAt(MathUtil.random(size));
               }
            }

            int requestedId = chosenId;
            boolean notPlaying = true;
            // A slot already in state 0 is playing and the request is dropped.
            if (slotStates[slot] == 0) {
            	notPlaying = false;
            }

            if (notPlaying) {
               // Threaded sounds are queued to CommandPump, which starts them through execute; the
               // rest go through requestSound and start in the next frame of run.
               if (threaded) {
                  if (!CommandPump.ready) {
                     soundThread = new CommandPump();
                     soundThread.start();
                  }

                  CommandPump.enqueue(requestedId);
               } else {
                  requestSound(requestedId);
               }

               // The check skips the slot when it is already started by the time this line runs.
               if (slotStates[slot] != 0) {
                  slotStates[slot] = 4;
               }
            }
         }
      }
   }

   /**
    * Routes a stop to CommandPump for threaded sounds so that it is handled on the thread that
    * starts them; ids below 0 and unknown ids are ignored.
    */
   private static void releaseSound(int soundId) {
      if (soundId >= 0) {
         int slot;
         if ((slot = findSlot(soundId)) >= 0) {
            int flags = sounds[slot][4];
            boolean threaded = (flags & 4) == 4;
            if (threaded) {
               CommandPump.dispatch(soundId);
            } else {
               stopSound(soundId);
            }

         }
      }
   }

   /**
    * Starts a threaded sound on the CommandPump thread; other sounds on its channel stop first.
    */
   static void execute(int soundId) {
      int slot = findSlot(soundId);
      if (slot >= 0) {
         releaseChannel(soundId);
         startSlot(slot);
      }
   }

   /**
    * Loads the player on demand, rewinds it to the start and starts it; a failure anywhere leaves
    * the slot state as it was.
    */
   private static void startSlot(int slot) {
      try {
         int playerIndex;
         if ((playerIndex = playerSlots[slot][2]) < 0) {
            loadSound(slot);
            playerIndex = playerSlots[slot][2];
         }

         Player player = (Player)players[playerIndex];

         try {
            player.setMediaTime(0L);
         } catch (Exception e) {
            ;
         }

         player.start();
         slotStates[slot] = 0;
      } catch (Exception e) {
         ;
      }
   }

   /**
    * While sound is locked by a pause, players that are still running are stopped.
    */
   static void handleBlocked() {
      for (int slot = 0; slot < soundCount; ++slot) {
         Player player = (Player)players[slot];

         try {
            if (player != null && player.getState() == Player.STARTED) {
               player.stop();
            }
         } catch (Exception e) {
            ;
         }
      }
   }

   /**
    * Releases the sound bound to each slot; slots with no bound sound hold -1 and releaseSound
    * skips them.
    */
   public static void releaseAll() {
      int slot = 0;

      while(true) {
         while(slot < soundCount) {
            int soundId = playerSlots[slot][0];
            releaseSound(soundId);
            ++slot;
         }

         return;
      }
   }

   /**
    * Stops every sound that shares the channel in column 8, the given one included. In the table,
    * rows 0 to 10 use channel 0 and rows 11 to 25 use channel 1, so starting one of them stops the
    * others in its group of rows.
    */
   public static void releaseChannel(int soundId) {
      if (soundId >= 0) {
         int slot;
         if ((slot = findSlot(soundId)) >= 0) {
            int channel = sounds[slot][8];

            for(int k = 0; k < soundCount; ++k) {
               if (sounds[k][8] == channel) {
                  int otherId = playerSlots[k][0];
                  releaseSound(otherId);
               }
            }

         }
      }
   }

   /**
    * Synchronized with the hand-off in run. A request replaces the waiting one only when its
    * priority is strictly higher: with sound 3 (priority 2) waiting, sound 1 (priority 1) is
    * refused and sound 8 (priority 10) is taken.
    */
   public static synchronized void requestSound(int soundId) {
      if (!soundLocked) {
         boolean accept = true;
         if (currentSound >= 0) {
            int currentSlot = findSlot(currentSound);
            int requestedSlot = findSlot(soundId);
            int currentPriority = sounds[currentSlot][3];
            int requestedPriority = sounds[requestedSlot][3];
            if (requestedPriority <= currentPriority) {
               accept = false;
            }
         }

         if (accept) {
            currentSound = soundId;
         }

      }
   }


   /**
    * Locks sound, releases every slot that is started or requested, and keeps looping sounds and
    * sounds with flag 32 in state 3 with their id in pendingSound for resumeFromPause.
    */
   public static void pauseAllSounds() {
      if (!soundLocked) {
         long pauseTime = System.currentTimeMillis();
      }

      soundLocked = true;

      for(int slot = 0; slot < soundCount; ++slot) {
         if (slotStates[slot] == 0 || slotStates[slot] == 4) {
            int soundId = playerSlots[slot][0];
            releaseSound(soundId);
            int flags = sounds[findSlot(soundId)][4];
            boolean looping = (flags & 8) == 8;
            boolean resumable = (flags & 32) == 32;

            // Remember the sound so it can be resumed later.
            if (looping || resumable) {
               pendingSound[slot] = soundId;
               slotStates[slot] = 3;
            }
         }
      }

   }

   /**
    * Searches the bound ids first and then the table ids, and returns -1 when neither has the id.
    */
   public static int findSlot(int soundId) {
      int slot = -1;

      int k;
      for(k = 0; k < soundCount; ++k) {
         if (playerSlots[k][0] == soundId) {
            slot = k;
            return slot;
         }
      }

      if (slot == -1) {
         for(k = 0; k < soundCount; ++k) {
            if (sounds[k][0] == soundId) {
               slot = k;
               return slot;
            }
         }
      }

      return slot;
   }

   /**
    * A missing record is created with option 0 on, option 1 off and option 2 on, and saved at
    * once.
    */
   public static void loadMusicSettings() {
      if (recordExists(1)) {
         musicSettings = readRecord(1);
         // A stored record that cannot be read or has any other length is replaced with all-zero
         // settings, which turns both sound options off.
         if (musicSettings == null || musicSettings.length != 3) {
            musicSettings = new byte[3];
         }

      } else {
         musicSettings[0] = 1;
         musicSettings[1] = 0;
         musicSettings[2] = 1;
         saveMusicSettings();
      }
   }

   public static void saveMusicSettings() {
      writeRecord(1, musicSettings);
   }

   /**
    * Changes only the array in memory, so callers must call saveMusicSettings to keep the change;
    * values other than 0 and 1 are ignored.
    */
   public static void setMusicOption(int option, int value) {
      if (option >= -1 && option < musicSettings.length) {
         if (value == 0 || value == 1) {
            // Options 0 and 1 exclude each other.
            if (option == 0 && value == 1) {
               musicSettings[1] = 0;
            } else if (option == 1 && value == 1) {
               musicSettings[0] = 0;
            }

            musicSettings[option] = (byte)value;
         }
      }
   }

   public static boolean isMusicOn(int option) {
      if (option < -1 || option >= musicSettings.length) {
         return false;
      }
      return musicSettings[option] == 1;
   }

   public HG() {
      super();
      instance = this;
   }

   public void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }

   /**
    * Clears held keys in every case. On the screens listed in the condition, or while a progress
    * bar exists, sounds are only released and a pause is requested when the bar is partly filled;
    * otherwise the game view is saved and sounds are paused.
    */
   public void pauseApp() {
      GameController.heldKeys = 0;
      GameController.pressedKeys = 0;
      if (GameController.progressBar != null || screenId == 10 || screenId <= 4 || screenId == 6 || screenId == 8) {
         if (GameController.progressBar != null && GameController.progressBar.value != 0) {
            pauseRequested = true;
         }

         this.releaseAll();
      } else {
         // The controller fields are copied into the saved fields so resumeFromPause can restore
         // them; the copy happens only on the first pause.
         if (GameController.level != null && !paused) {
            GameController.savedInDialog = GameController.inDialog;
            GameController.savedViewport = GameController.viewport;
            GameController.savedListView = GameController.listView;
            GameController.savedScrollVelocity = GameController.scrollVelocity;
            GameController.savedScrollOffset = GameController.scrollOffset; 
            GameController.savedHudShown = GameController.level.hudShown;
            GameController.level.showStatus();
         }

         paused = true;
         // The pending redraw is moved into redrawWasNeeded so that resumeFromPause can restore
         // it.
         if (ScreenManager.isRedrawNeeded()) {
            ScreenManager.clearRedraw();
            redrawWasNeeded = true;
         }

         if (this.isMusicOn(0) || this.isMusicOn(1)) {
         	pauseAllSounds();
         }
      }

   }

   /**
    * Runs the set-up only once, since the platform can call startApp again after a pause. The
    * canvas is created by name through reflection, and its size is stored before the table, the
    * settings and the saved progress are loaded.
    */
   protected void startApp() {
      if (!started) {
         try {
            started = true;
            HG midlet = this;

            try {
               canvas = (Canvas)Class.forName("e").newInstance();
               Display.getDisplay(midlet).setCurrent(canvas);
               SpriteCache.screenWidth = canvas.getWidth();
               SpriteCache.screenHeight = canvas.getHeight();
               SpriteCache.loadIntTable();
               loadMusicSettings();
               MathUtil.setSeed(0);
               MathUtil.loadProgress(3);
               setScreen(1);
            } catch (Exception e) {
               // A failed set-up ends the MIDlet, but run is still called once afterward.
               midlet.destroyApp(false);
            }

            this.run();
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Unlocks sound and resumes the pending sound of the highest slot in state 3. If there is none
    * and option 0 is on, it plays the level's music track, or sound 1 outside a level unless the
    * current screen is 5. It then restores the redraw flag and the saved game view.
    */
   static void resumeFromPause() {
      soundLocked = false;

      int resumeId = -1;
      int pending;
      for(int slot = 0; slot < soundCount; ++slot) {
         if (slotStates[slot] == 3 && (pending = pendingSound[slot]) >= 0) {
         	resumeId = pending;
         }
      }

      if (resumeId >= 0) {
         playSound(resumeId);
      } else if (isMusicOn(0)) {
         if (GameController.owner == null) {
            if (ScreenManager.getCurrentScreen() != 5) {
               playSound(1);
            }
         } else {
            playSound(GameController.level.musicTrack);
         }
      }

      if (redrawWasNeeded) {
         ScreenManager.requestRedraw();
      } else {
         ScreenManager.clearRedraw();
      }

      // Resetting startTime and the keys keeps time spent paused and keys held during the pause
      // out of the first frame after resume.
      GameController.startTime = 0L;
      Keys.reset();
      if (GameController.level != null && paused) {
         GameController.viewport = GameController.savedViewport;
         GameController.listView = GameController.savedListView;
         GameController.scrollVelocity = GameController.savedScrollVelocity;
         GameController.scrollOffset = GameController.savedScrollOffset;
         GameController.inDialog = GameController.savedInDialog;
         GameController.level.hudShown = GameController.savedHudShown;
      }

      paused = false;
      redrawWasNeeded = false;
   }

   




   /**
    * One frame, held to at least 30 ms: if the last frame started 12 ms ago, it sleeps 18 ms. The
    * repaint at the end leads back to run through drawScreen's callSerially.
    */
   public void run() {
      long elapsed = System.currentTimeMillis() - lastFrameTime;
      if (elapsed < 30L) {
         try {
            Thread.sleep(30L - elapsed);
         } catch (Exception e) {
            ;
         }
      }

      lastFrameTime = System.currentTimeMillis();
      if (started) {
         // A pause asked for by pauseApp is done here, except on screen 12 or when already paused.
         if (pauseRequested && screenId != 12 && !paused) {
            this.pauseApp();
            pauseRequested = false;
         }

         // blinkState flips every 10 frames, so each state lasts 10 frames, at least 300 ms.
         if (++frameCount % 10 == 0) {
            blinkState = !blinkState;
         }

         Keys.poll();
         GameController.update();
         int soundId;
         if (currentSound >= 0) {
            // Taken under the lock of requestSound, so a request made while this frame starts
            // the sound waits for the next frame.
            synchronized (HG.class) {
               soundId = currentSound;
               currentSound = -1;
            }
            // With no sound playing, topPriority stays at Integer.MIN_VALUE, so any waiting sound
            // wins.
            int topPriority = Integer.MIN_VALUE;
            int slot = findSlot(soundId);
            int k;
            if (slot >= 0) {
               // Highest priority among the sounds currently playing.
               for(k = 0; k < soundCount; ++k) {
                  if (slotStates[k] == 0) {
                     int priority = sounds[k][3];
                     if (topPriority < priority) {
                        topPriority = priority;
                     }
                  }
               }

               boolean higher = false;
               if (slot >= 0) {
                  int requestedPriority = sounds[slot][3];
                  higher = requestedPriority > topPriority;
               }

               if (higher) {
                  int targetSlot;
                  if ((targetSlot = findSlot(soundId)) >= 0) {
                     int targetPriority = sounds[targetSlot][3];
                     int targetFlags = sounds[targetSlot][4];
                     boolean exclusive = (targetFlags & 32) == 32;

                     // Lower-priority slots that are started or requested, and slots that have
                     // ended, are candidates. Flag 16 limits the stop to slots whose looping
                     // matches the new sound's flag 32, and a stop releases all sounds, not only
                     // that slot.
                     for(k = 0; k < soundCount; ++k) {
                        boolean interrupt = sounds[k][3] < targetPriority;
                        if (slotStates[k] != 0 && slotStates[k] != 4) {
                           interrupt = false;
                        }

                        if (slotStates[k] == 2) {
                           interrupt = true;
                        }

                        if (interrupt) {
                           int otherId = playerSlots[k][0];
                           int otherFlags = sounds[k][4];
                           boolean otherLooping = (otherFlags & 8) == 8;
                           boolean matchKind = (otherFlags & 16) == 16;
                           boolean stopOthers = false;
                           if (matchKind) {
                              if (otherLooping && exclusive || !otherLooping && !exclusive) {
                                 stopOthers = true;
                              }
                           } else {
                              stopOthers = true;
                           }

                           if (stopOthers) {
                              boolean release = true;
                              int otherSlot;
                              if ((otherSlot = findSlot(otherId)) >= 0) {
                                 // The new sound itself is not released when it is already started
                                 // or requested.
                                 if (otherId == soundId && (slotStates[otherSlot] == 0 || slotStates[otherSlot] == 4)) {
                                    release = false;
                                 }

                                 if (release) {
                                    releaseAll();
                                 }
                              }
                           }
                        }
                     }
                  }

                  // Starts the slot directly, so the channel release done by execute for threaded
                  // sounds does not happen here.
                  startSlot(slot);
               }
            }
         }
         
         Thread.yield();
      }

      canvas.repaint();
   }

   /**
    * Rendering is skipped while setScreen is changing state. callSerially queues run on the event
    * thread, which keeps the frame loop going.
    */
   public static void drawScreen(Graphics graphics) {
      if (drawReady) {
         GameController.render(graphics);
      }

      Display.getDisplay(instance).callSerially(instance);
   }


   /**
    * Loads prefix plus a two-digit index, for example prefix "/s" and imageIndex 3 give
    * "/s03.png". imageIndex and imageOffset advance only when the image loads, so a missing file
    * stops a sequence at that index.
    */
   public static boolean loadImage(String prefix) {
      if (imageIndex < 10) {
         prefix = prefix + "0";
      }

      image = null;

      try {
         image = Image.createImage(prefix + imageIndex + ".png");
         splashColor = SpriteCache.getTableValue(33);
         int tableIndex;
         // Table entry 33 is the fallback colour; entry 33 + imageOffset replaces it while that
         // index is within the table.
         if ((tableIndex = 33 + imageOffset) < SpriteCache.getTableSize()) {
            splashColor = SpriteCache.getTableValue(tableIndex);
         }

         ++imageOffset;
         ++imageIndex;
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * drawReady is false during changeState, so drawScreen skips rendering until the new state is
    * set up.
    */
   public static void setScreen(int screen) {
      drawReady = false;
      screenId = screen;
      GameController.changeState(screen);
      drawReady = true;
   }


}
