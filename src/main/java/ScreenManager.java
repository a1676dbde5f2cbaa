/*
 * Keeps a stack of menu screens built from the static screenLayouts table and carries out menu
 * commands. pushScreen edits rows of the chosen layout in place from saved-game and unlock state,
 * builds a PageList from it and pushes it. popScreen removes the top entry and resets
 * currentScreen and the StarfieldPage header and footer heights. paint and processKeys act only on
 * the top screen, so init must run and the stack must be non-empty before they are called.
 * handleCommand maps command ids to game actions, often emptying the stack and calling
 * HG.setScreen. The redrawNeeded flag is set by requestRedraw and read and cleared through the
 * accessors.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScreenManager
{

    /**
     * Id of the last pushed screen, or of the new top after a pop; left unchanged when a pop
     * empties the stack.
     */
    private static int currentScreen;
    /* all-screen definitions */
    private static int[][][] screenLayouts = {
        {
            {203, 123},
            {100, 95, 26},
            {105},
            {100, 74, 8},
            {100, 85, 2},
            {100, 56, 19},
            {100, 75, 3},
            {100, 89, 17}
        },
        {
            {203, 123},
            {50, 63},
            {101, 10, 11},
            {101, 11, 15},
            {202, 10, 27}
        },
        {
            {203, 123},
            {50, 85},
            {102, 86, 0},
            {102, 87, 1},
            {102, 96, 2},
            {3, 2, 6},
            {2, 1, 7}
        },
        {
            {203, 123},
            {50, 75},
            {104, 1}
        },
        {
            {203, 123},
            {101, 90, 3},
            {100, 91, 16},
            {100, 85, 2},
            {100, 56, 19},
            {100, 54, 18},
            {2, 0, 3}
        },
        {
            {203, 123},
            {50, 45},
            {101, 97, 8},
            {101, 81, 9}
        },
        {
            {203, 123},
            {50, 80},
            {103, 21},
            {3, 2, 16},
            {2, 1, 17}
        },
        {
            {203, 123},
            {50, 95},
            {101, 50, 12},
            {100, 80, 14}
        },
        {
            {203, 123},
            {50, 74},
            {104, 6},
            {3, 3, 19}
        },
        {
            {203, 123},
            {50, 12},
            {103, 13},
            {104, 7},
            {3, 2, 14},
            {2, 1, 4}
        },
        {
            {203, 123},
            {103, 42},
            {3, 2, 4}
        },
        {
            {203, 123},
            {50, 17},
            {104, 8},
            {3, 2, 4}
        },
        {
            {203, 123},
            {50, 74},
            {103, 52},
            {3, 2, 21},
            {2, 1, 5}
        },
        {
            {203, 123},
            {50, 80},
            {103, 51},
            {3, 2, 20},
            {2, 1, 5}
        },
        {
            {203, 123},
            {103, 53},
            {3, 2, 22},
            {2, 1, 5}
        },
        {
            {203, 123},
            {50, 16},
            {103, 91},
            {3, 2, 13},
            {2, 1, 4}
        },
        {
            {203, 123},
            {103, 92},
            {3, 2, 13},
            {2, 1, 5}
        },
        {
            {203, 123},
            {50, 89},
            {103, 55},
            {3, 2, 2},
            {2, 1, 5}
        },
        {
            {203, 123},
            {50, 54},
            {103, 47},
            {3, 2, 4},
            {2, 1, 5}
        },
        {
            {203, 123},
            {50, 56},
            {100, 64, 20},
            {100, 62, 21},
            {100, 66, 23},
            {100, 68, 24},
            {100, 65, 25}
        },
        {
            {203, 123},
            {50, 64},
            {103, 70},
            {103, 79}
        },
        {
            {203, 123},
            {50, 62},
            {104, 5}
        },
        {
            {203, 123},
            {50, 63},
            {103, 69}
        },
        {
            {203, 123},
            {50, 66},
            {103, 72}
        },
        {
            {203, 123},
            {50, 68},
            {103, 73}
        },
        {
            {203, 123},
            {50, 65},
            {103, 71}
        },
        {
            {203, 123},
            {50, 10},
            {101, 50, 12},
            {101, 152, 26},
            {101, 153, 26},
            {101, 154, 26},
            {101, 155, 26},
            {101, 156, 26},
            {100, 80, 13}
        },
        {
            {203, 123},
            {50, 10},
            {101, 110, 25},
            {101, 111, 25},
            {101, 112, 25},
            {101, 113, 25},
            {101, 114, 25},
            {101, 115, 25},
            {101, 116, 25},
            {101, 117, 25},
            {101, 118, 25},
            {101, 119, 25},
            {101, 120, 25},
            {101, 121, 25},
            {101, 122, 25},
            {101, 123, 25},
            {101, 124, 25}
        },
        {
            {203, 123},
            {101, 3, 28},
            {101, 5, 28},
            {101, 8, 28},
            {101, 2, 28},
            {101, 7, 28},
            {101, 6, 28},
            {101, 1, 28},
            {101, 4, 28}
        }
    };
    /**
     * Stack of PageList objects with the top as the last element; null until init runs, which
     * requestRedraw checks for.
     */
    private static Vector screens;
    /**
     * Set only through requestRedraw; cleared by clearRedraw, by popScreen when it empties the
     * stack, and by commands that leave the menu.
     */
    private static boolean redrawNeeded;

    public static void init()
    {
        // Replaces any existing stack with an empty one.
        screens = new Vector();
    }

    /**
     * Push a screen onto the stack
     *
     * @param screenId screen Id referencing to screenLayouts[]
     */
    public static void pushScreen(int screenId)
    {
        // The row arrays belong to screenLayouts itself, so the edits below stay in the table;
        // each push of screen 1 or 26 sets them again from the current state.
        int[][] definition = screenLayouts[screenId];

        /* Create dynamic definition given game state */
        switch (screenId)
        {
            case 1:
            case 26:
                boolean conditionFulfilled = MathUtil.hasSavedGame(2);
                // Row 2 keeps type 101 only while slot 2 holds a saved game; otherwise it becomes
                // 202, the hidden value the loop comments describe.
                definition[2][0] = conditionFulfilled ? 101 : 202;

                // The last row shows when chapterMask plus unlockedMask is non-zero, for example
                // any single unlocked bit with the other mask at 0.
                conditionFulfilled = (GameController.chapterMask + GameController.unlockedMask) != 0;
                definition[definition.length - 1][0] = conditionFulfilled ? 100 : 202;

                // On screen 26 runs i = 4, 3, 2, 1 and touches rows 7, 6, 5, 4; bit 0 and row 3
                // are never changed here. Screen 1 has no such rows.
                for (int i = 5; screenId == 26 && --i > 0; )
                {
                    // A clear bit in chapterMask hides the row, so chapterMask 0b00110 shows
                    // rows 4 and 5 only.
                    conditionFulfilled = (GameController.chapterMask & (1 << i)) == 0;
                    definition[i + 3][0] = conditionFulfilled ? 202 : 101;
                }
                break;
        }

        /* Add to stack */
        currentScreen = screenId;
        // The id goes with the rows so popScreen can read it back as screenId when this list
        // becomes the top again.
        screens.addElement(PageList.build(definition, screenId));

        // Screen 4 gets its header height on push: the sprite 96 height in the menu, 8 pixels
        // elsewhere.
        if (currentScreen == 4)
        {
            StarfieldPage.headerHeight = GameController.isInMenu()
                    ? SpriteCache.getSpriteHeight(96)
                    : 8;
        }
    }

    /**
     * @return Currently being displayed screen
     */
    public static int getCurrentScreen()
    {
        return currentScreen;
    }

    /**
     * Exit current screen, returning to previous.
     */
    private static void popScreen()
    {
        // The stack must hold at least one screen. After the removal, oldest - 1 is the index of
        // the new top.
        int oldest = screens.size() - 1;
        screens.removeElementAt(oldest);

        if (screens.size() > 0)
        {
            currentScreen = ((PageList) screens.elementAt(--oldest)).screenId;
        }

        // With nothing left on the stack, the redraw request is dropped and the header and footer
        // sizes are not touched.
        if (screens.size() == 0)
        {
            redrawNeeded = false;
            return;
        }

        // Every remaining top gets a 26-pixel footer. Outside the menu the header is 44 pixels,
        // except screen 4, which gets 8.
        StarfieldPage.footerHeight = 26;
        if (currentScreen == 4)
        {
            StarfieldPage.headerHeight = GameController.isInMenu()
                    ? SpriteCache.getSpriteHeight(96)
                    : 8;
            return;
        }

        StarfieldPage.headerHeight = GameController.isInMenu()
                ? SpriteCache.getSpriteHeight(96)
                : 44;
    }

    /**
     * Draws only the top screen; Vector.lastElement throws NoSuchElementException on an empty
     * stack.
     */
    public static void paint(Graphics graphics)
    {
        ((PageList) screens.lastElement()).paint(graphics);
    }

    /**
     * The top screen gets the keys first; keys 19 and 18 move the selection only when handleInput
     * returns false.
     */
    public static void processKeys()
    {
        /* Top screen has first handling priority */
        if (((PageList) screens.lastElement()).handleInput())
        {
            return;
        }

        if (Keys.isPressed(19))
        {
            ((PageList) screens.lastElement()).selectNext();
        }

        // Not an else: if both keys register in one call, selectNext and then selectPrevious both
        // run.
        if (Keys.isPressed(18))
        {
            ((PageList) screens.lastElement()).selectPrevious();
        }
    }

    /**
     * Handler for all screen events.
     *
     * @param command what should be executed
     */
    public static void handleCommand(int command)
    {
        // Ids with no case here, such as 18 and 24, fall to default and do nothing.
        switch (command)
        {
            // Command 12 marks the saved game for resuming and then runs command 1's path.
            case 12:
                HG.resumeSavedGame = true;
                // fall through
            case 1:
                // Command 1 releases sounds, sets loadMode 1, clears the redraw flag and switches
                // HG to screen 13, leaving the stack as it is. Commands 16, 17, 20, 22, 25 and 26
                // reach this path after setting startLevel.
                HG.releaseAll();
                GameController.loadMode = 1;
                redrawNeeded = false;
                HG.setScreen(13);
                break;

            // Command 2 empties the stack before switching HG to screen 8.
            case 2:
                screens.removeAllElements();
                redrawNeeded = false;
                HG.setScreen(8);
                break;
            case 3:
                HG.resumeFromPause();
                break;
            case 4:
                // Command 4 resets game and session, drops owner and level, leaves layout 0 as the
                // only screen and shows HG screen 7. Sound is unlocked when either music option is
                // on, but track 1 plays only for option 0.
                MathUtil.resetGame();
                MathUtil.clearSession();
                HG.releaseAll();
                GameController.popState();
                GameController.owner = null;
                GameController.level = null;
                screens.removeAllElements();
                pushScreen(0);
                requestRedraw();
                HG.setScreen(7);

                if (HG.isMusicOn(0) || HG.isMusicOn(1))
                {
                    HG.soundLocked = false;
                    if (HG.isMusicOn(0))
                    {
                        HG.playSound(1);
                    }
                }
                break;
            case 5:
                popScreen();
                break;
            case 6:
                // Command 6 saves the music settings before acting on them. With option 0 on it
                // plays the level's track, or track 1 when there is no level; otherwise it
                // releases all sounds. Then it closes the screen.
                HG.saveMusicSettings();

                if (HG.isMusicOn(0))
                {
                    if (GameController.level != null)
                    {
                        HG.playSound(GameController.level.musicTrack);
                    } else
                    {
                        HG.playSound(1);
                    }

                } else
                {
                    HG.releaseAll();
                }

                popScreen();
                break;
            case 7:
                // Command 7 reloads the music settings and closes the screen.
                HG.loadMusicSettings();
                popScreen();
                break;
            case 8:
                // Command 8 sets option 0 to 1 when both options are off, then saves. It plays
                // track 0 when either option is on and switches to HG screen 6 with an empty
                // stack.
                if (!HG.isMusicOn(1) && !HG.isMusicOn(0))
                {
                    HG.setMusicOption(0, 1);
                }

                HG.saveMusicSettings();
                if (HG.isMusicOn(0) || HG.isMusicOn(1))
                {
                    HG.releaseAll();
                    HG.playSound(0);
                }

                screens.removeAllElements();
                redrawNeeded = false;
                HG.setScreen(6);
                break;
            case 9:
                screens.removeAllElements();
                redrawNeeded = false;
                // Command 9 sets both music options to 0 and saves them before switching to HG
                // screen 6.
                HG.setMusicOption(0, 0);
                HG.setMusicOption(1, 0);

                HG.saveMusicSettings();
                HG.setScreen(6);
                break;
            case 10:
                HG.releaseAll();
                break;
            case 11:
                // Command 11 pushes layout 7 when record 2 exists, otherwise layout 6.
                if (HG.recordExists(2))
                {
                    pushScreen(7);
                } else
                {
                    pushScreen(6);
                }
                break;
            case 13:
                // Command 13 starts from a reset state, loads slot 2 and switches HG to screen 14.
                // It then sets the owner's phase to 0 and writes slot 2 back.
                HG.releaseAll();
                screens.removeAllElements();
                redrawNeeded = false;
                MathUtil.resetGame();
                MathUtil.clearSession();
                MathUtil.loadGame(2);
                HG.setScreen(14);
                // owner must be non-null for commands 13 and 14.
                GameController.owner.phase = 0;
                MathUtil.saveGame(2);
                break;
            case 14:
                // Command 14 is the same but skips the reload: it refills lives, spends a credit
                // and saves slot 2.
                screens.removeAllElements();
                redrawNeeded = false;
                HG.setScreen(14);
                // Lives are refilled to 4 plus the item count, so 3 items give 7.
                GameController.owner.lives = 4 + GameController.bonusLives;
                /* a credit is used unless credits are infinite */
                if (!GameController.owner.infiniteCoins)
                {
                    GameController.owner.credits--;
                }
                GameController.owner.phase = 0;
                MathUtil.saveGame(2);
                break;
            case 15:
                // Command 15 starts at level 16 in load mode 2 and marks the game for resuming
                // only when record 2 exists.
                HG.startLevel = 16;
                if (HG.recordExists(2))
                {
                    HG.resumeSavedGame = true;
                }

                HG.releaseAll();
                GameController.loadMode = 2;
                redrawNeeded = false;
                HG.setScreen(13);
                break;
            case 16:
                // Commands 16 and 17 set startLevel 0 or 1 and reuse command 1.
                HG.startLevel = 0;
                handleCommand(1);
                break;
            case 17:
                HG.startLevel = 1;
                handleCommand(1);
                break;
            case 19:
                pushScreen(12);
                break;
            case 20:
                // Command 20 zeroes both masks and both bonus counters and deletes the saved game,
                // then starts at level 0.
                GameController.chapterMask = 0;
                GameController.bonusLives = 0;
                GameController.bonusCredits = 0;
                GameController.unlockedMask = 0;

                MathUtil.clearSession();
                MathUtil.deleteSavedGame();
                HG.startLevel = 0;
                handleCommand(1);
                break;
            case 21:
                // Command 21 resets the high score, closes two screens and pushes layout 8; the
                // stack needs at least two screens.
                MathUtil.resetHighScore();
                popScreen();
                popScreen();
                pushScreen(8);
                requestRedraw();
                break;
            case 22:
                // Command 22 deletes the saved game, then starts through command 1.
                MathUtil.deleteSavedGame();
                handleCommand(1);
                break;
            case 23:
                // Command 23 rebuilds the stack as layout 0 with layout 1 on top, so popping
                // layout 1 returns to 0.
                screens.removeAllElements();
                pushScreen(0);
                pushScreen(1);
                break;
            case 25:
                // The top list's currentIndex() minus 2 becomes the start level, so index 5 gives
                // level 3.
                HG.startLevel = ((PageList) screens.lastElement()).currentIndex() - 2;
                handleCommand(1);
                break;
            case 26:
                // One more is subtracted when slot 2 holds a saved game, the same test that shows
                // row 2 of layout 26 in pushScreen. Index 4 with a save gives choice 1 and
                // startLevel 3.
                int choice = ((PageList) screens.lastElement()).currentIndex() - 2;
                if (MathUtil.hasSavedGame(2))
                {
                    choice--;
                }
                // Each choice picks a track three apart: 0, 3, 6, 9, 12. Any other index leaves
                // startLevel unchanged.
                switch (choice)
                {
                    case 0:
                        HG.startLevel = 0;
                        break;
                    case 1:
                        HG.startLevel = 3;
                        break;
                    case 2:
                        HG.startLevel = 6;
                        break;
                    case 3:
                        HG.startLevel = 9;
                        break;
                    case 4:
                        HG.startLevel = 12;
                        break;
                }
                // With a saved game, layout 14 is pushed instead. Its rows carry command 22, which
                // deletes the save and starts, and command 5, which closes the screen.
                if (MathUtil.hasSavedGame(2))
                {
                    pushScreen(14);
                } else
                {
                    handleCommand(1);
                }
                break;
            case 27:
                // Command 27 returns to layout 0 like command 4, but sets audio mode 0 and deletes
                // the saved game rather than resetting owner and level.
                HG.releaseAll();

                MathUtil.setAudioMode(0);

                GameController.popState();

                MathUtil.deleteSavedGame();

                HG.setScreen(7);
                screens.removeAllElements();
                pushScreen(0);

                requestRedraw();

                // Track 1 plays only while music is on, as for command 4.
                if (HG.isMusicOn(0))
                {
                    HG.playSound(1);
                }
                break;
            case 28:
                // currentIndex() minus 1 selects one of eight fixed start times; any other value
                // keeps the old startTime.
                int townChoice = ((PageList) screens.lastElement()).currentIndex() - 1;

                switch (townChoice)
                {
                    case 0:
                        GameController.startTime = 0 + 4267656L;
                        break;
                    case 1:
                        GameController.startTime = 0 + 7232;
                        break;
                    case 2:
                        GameController.startTime = 22 + 9610;
                        break;
                    case 3:
                        GameController.startTime = 13 + 332847814L;
                        break;
                    case 4:
                        GameController.startTime = 0 + 82337L;
                        break;
                    case 5:
                        GameController.startTime = 0 + 759925537;
                        break;
                    case 6:
                        GameController.startTime = 0 + 2376L;
                        break;
                    case 7:
                        GameController.startTime = 12 + 624914L;
                        break;
                }
                if (MathUtil.isDemoMode())
                {
                    // Demo mode overrides the chosen time with 0 and sets blinkTicks to 10.
                    GameController.startTime = 0;
                    GameController.blinkTicks = 10;
                }

                // With no level, the screen closes through command 5. With a level, every choice
                // except 2 closes it, clears the redraw flag and resumes from pause; choice 2 does
                // neither.
                if (GameController.level == null)
                {
                    handleCommand(5);
                }
                else if (townChoice != 2)
                {
                    popScreen();
                    redrawNeeded = false;
                    HG.resumeFromPause();
                }
                break;

            default:
                break;
        }

    }

    public static boolean hasStackedScreens()
    {
        // True only when a screen lies under the top one, so a pop would still leave something to
        // draw.
        return (screens.size() > 1);
    }

    public static void requestRedraw()
    {
        // Ignored before init, while screens is still null.
        if (screens != null)
        {
            redrawNeeded = true;
        }

    }

    public static boolean isRedrawNeeded()
    {
        return redrawNeeded;
    }

    public static void clearRedraw()
    {
        redrawNeeded = false;
    }

    public static void clearScreens()
    {
        // Empties the stack without changing currentScreen or the redraw flag.
        screens.removeAllElements();
    }

    public static String getScreenText(int id)
    {

        // Returns text for ids 1, 5, 6, 7 and 8 and null for any other id. Case 5 returns
        // directly; the others go through res.
        String res = null;
        switch (id)
        {
            case 1:
            {
                String company = FontUtil.getText(170);
                String dateTxt = "";
                String copyrightInfo = "\u00a9 ";

                char[] dateBuffer = new String("19-10-2010").toCharArray();
                if (company.length() > 0)
                {
                    dateTxt = copyrightInfo + "20"
                            + dateBuffer[8] + dateBuffer[9] + ",\n" + company + "\n";
                }
                dateTxt += FontUtil.getText(0);
                // The last line is the value of the standard MIDlet-Version application property.
                dateTxt += "\n" + HG.instance.getAppProperty("MIDlet-Version");

                res = dateTxt;
                break;
            }
            case 6:
            {
                StringBuffer sb = new StringBuffer();
                sb.append(FontUtil.getText(19));
                sb.append(": \n");

                // The high score goes on its own line after the string 19 label.
                sb.append(GameController.highScore);
                res = sb.toString();

                break;
            }
            case 7:
            {
                StringBuffer sb = new StringBuffer();
                // Needs a non-null owner. The result is the credit count followed by " x", so 3
                // credits read "3 x".
                sb.append(GameController.owner.credits);
                sb.append(" x");
                res = sb.toString();

                break;
            }
            case 8:
            {
                // Always yields an empty string.
                StringBuffer sb = new StringBuffer();

                res = sb.toString();

                break;
            }
            case 5:
            {
                // Joins fixed string ids with commas, slashes and line breaks into five blocks
                // separated by blank lines.
                String msg = FontUtil.getText(22);
                msg += ", " + FontUtil.getText(30);
                msg += "/" + FontUtil.getText(32);
                msg += "/" + FontUtil.getText(34);
                msg += "/" + FontUtil.getText(36);
                msg += ":\n" + FontUtil.getText(60);

                msg += "\n\n" + FontUtil.getText(40);
                msg += ":\n" + FontUtil.getText(57);
                msg += ", " + FontUtil.getText(49);

                msg += "\n\n" + FontUtil.getText(23);
                msg += ", " + FontUtil.getText(33);
                msg += ":\n" + FontUtil.getText(57);
                msg += ", " + FontUtil.getText(49);
                msg += ", " + FontUtil.getText(44);

                msg += "\n\n" + FontUtil.getText(41);
                msg += ":\n" + FontUtil.getText(48);
                msg += ", "
                        + FontUtil.getText(46);
                msg += ", " + FontUtil.getText(58);

                msg += "\n\n" + FontUtil.getText(28);
                msg += ":\n" + FontUtil.getText(59);
                return msg;
            }
            default:
                return null;
        }
        return res;
    }

}
