/*
 * Runs the in-match screen on a 176 x 208 canvas, with all state held in static fields shared with
 * GameMenu and SoundPlayer. Loading is spread across ticks by the loadStep counter: a positive
 * value counts down, zero triggers the heavy setup, and negative values name the current step
 * until a target step switches state. restoreMatch stores a saved match before loading, and
 * applySavedMatch reapplies it once the tables exist. setTeam and setPlayer fill the team and
 * player tables. drawHud paints the score panels, clock, current player's name and number, shot or
 * pass power bar and the radar.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
    public static SoundPlayer soundPlayer;
    public static int keyState;
    /**
     * Per-player integer records indexed [team][player][slot]. Slots 0 and 1 hold the position in
     * the same 16.16 fixed-point pitch units as ballPos, and setPlayer fills slots 31 to 47 from
     * squad data.
     */
    private static int[][][] players;
    public static int speedSetting = 3;
    /**
     * Length of one match minute in milliseconds, so clockStart plus minutes times this value
     * gives the wall-clock time of a match minute.
     */
    private static int msPerMinute;
    private static int clockStart;
    private static int clockMinutes;
    private static int clockSeconds;
    public static int skillLevel;
    private static int[] ballOrigin;
    public static int[][] teams;
    /**
     * Ball position in 16.16 fixed point, where index 0 runs across the 96-unit width and index 1
     * along the 160-unit length of the pitch.
     */
    private static int[] ballPos;
    private static int shotPower;
    private static int passPower;
    private static int activeSide;
    public static int matchPhase;
    public static int halfIndex;
    private static int[] controlledPlayer;
    private static int[] receiverPlayer;
    private static int[] markedPlayer;
    private static int[] passTarget;
    private static int[] penaltyTakers;
    private static int penaltyRound;
    private static int messageIndex = 1;
    private static int messageKind;
    private static int messageType = 0;
    private static char[] messageText;
    public static int setPieceType;
    public static int loadStep;
    public static int state;
    /**
     * Entered when a loading sequence finishes; updateSoundLoading then chains followingState into
     * it for the next load.
     */
    public static int nextState;
    /**
     * When set, the end of sound loading puts state back to savedState before switching to
     * nextState.
     */
    public static boolean restorePending = false;
    public static int savedState;
    public static int followingState;
    public static int soundReload = 0;
    private static boolean paused = false;
    private static String[] soundNames = {"whistle1", "whistle2", "crowd"};
    private static String[] musicNames = {"music"};
    public static boolean sidesSwapped;
    public static char[][] teamCodes;
    public static char[][][] playerNames;
    public static byte[][] playerNameIndex;
    private static int[][] teamTactics;
    private static int[] savedMatch;
    private static boolean resumePending = false;
    public static boolean resumeAvailable = false;
    private static Image loadingImage;
    public static int extraSteps;
    public static int extraDone;
    /**
     * Indexed by GameMenu.language and used only when loadingImage is null, so language must stay
     * within these five entries.
     */
    private static String[] loadingTexts = {"Loading", "Chargement", "Ladt", "Caricamento", "Cargando"};
    public static int loadError;
    public static int loadParam = -1;
    private static byte blinkFrame;
    /**
     * Both blink tables alternate a colour with white and end in black, and blinkFrame steps
     * through them once per HUD draw, so highlighted radar dots flash.
     */
    private static int[] highlightColors = {3459304, 16777215, 3459304, 0};
    private static int[] markColors = {8710144, 16777215, 8710144, 0};
    /**
     * Kit colours for radar dots, picked by kitColorA and kitColorB according to which team is
     * drawn on which side.
     */
    private static int[] kitColors = {13092807, 0, 14068480, 11337728, 11221486, 4210752, 40448, 22968};
    public static int kitColorA;
    public static int kitColorB;
    private static Image hudImage;
    private static byte[] hudFrames;
    private static int radarWidth = 70;
    private static int radarHeight = 37;
    /**
     * Radar sits at x = 176 - 70 - 4 = 102 and y = 208 - 37 - 2 - 10 = 159, near the bottom-right
     * corner.
     */
    private static int radarX = 176 - GameCanvas.radarWidth - 4;
    private static int radarY = 208 - GameCanvas.radarHeight - 2 - 10;
    /**
     * Each entry is {x, y, width, frame}; frame times four indexes hudFrames for {tile width, tile
     * height, source x, source y}. Entry 0 holds the clock, 1 and 2 the score panels, 3 the player
     * name, and 9 the power bar, whose width and frame drawHud rewrites every frame.
     */
    private static int[][] hudBars = {{46, 10, 37, 2}, {10, 10, 37, 1}, {82, 10, 37, 1}, {1, 178, 100, 0}, {27, 189, 3, 6},
            {30, 189, 66, 7}, {96, 189, 1, 8}, {29, 190, 33, 3}, {63, 190, 33, 4}, {29, 190, 69, 5}};
    private static int powerBarWidth = 66;
    private static Image overlayImage;
    public static int pitchType;
    private static byte[] rawData;
    private static int tickDelay = 25;
    private static short[] replayBuffer;
    private static int replayLength;
    private static int replayPosition;
    private static int replayStart;
    private static byte replayMode;
    private static short[] eventBuffer;
    private static int eventCount;
    private static byte eventMode;
    private static byte[] eventData;
    private static int eventIndex = 0;
    private static boolean eventActive;

    // Counts down to load the sounds, then switches state and restarts the music
    private static void updateSoundLoading()
    {
        // The load runs one step per call; the sound load happens when the countdown reaches zero,
        // and negative values count ticks after it.
        loadStep--;
        if (loadStep == 0)
        {
            try
            {
                SoundPlayer.load(soundNames, 3, musicNames, 1);
                System.gc();
            } catch (Exception e)
            {
                // On failure the sounds are released and the countdown restarts at 20, so the load
                // is retried 20 ticks later and the state switch waits for a successful pass.
                loadStep = 20;
                SoundPlayer.release();
                System.gc();
            }
        }
        // Finishes 20 ticks after a successful load, when loadStep reaches -20.
        if (-loadStep == 20)
        {
            if (restorePending)
            {
                restorePending = false;
                state = savedState;
            }
            changeState(nextState);
            nextState = followingState;
            // Music starts again only in states 3 and 4, and only when both sound and music are
            // enabled.
            if (SoundPlayer.isSoundOn() && (state == 4 || state == 3) && SoundPlayer.isMusicOn())
            {
                SoundPlayer.play(0, false);
            }
            // A soundReload value above 1 means the change came from the sound options; 2 plays
            // the music, other values restart it, and the menu mode is then set to 5.
            if (soundReload > 1)
            {
                if (SoundPlayer.isSoundOn())
                {
                    if (SoundPlayer.isMusicOn() && soundReload == 2)
                    {
                        SoundPlayer.play(0, false);
                    } else
                    {
                        SoundPlayer.restart(0, false);
                    }
                } else
                {
                    SoundPlayer.stopAll();
                }
                GameMenu.menuMode = 5;
            }
            soundReload = 0;
        }
    }

    private static void paintLoading(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
        // loadStep is negative during loading, so its negation is the step number shown on the
        // bar.
        drawProgress(graphics, -loadStep);
    }

    public static void drawProgress(Graphics graphics, int step)
    {
        graphics.setClip(0, 0, 176, 208);
        int barY = 104;
        graphics.setColor(255, 255, 255);
        graphics.drawRect(42, barY + 2, 91, 5);
        // The fill is drawn only when there is progress, either from steps or from extra steps
        // already done.
        if (step > 0 || extraSteps > 0 && extraDone > 0)
        {
            // Progress past the total clamps to a full bar and clears the extra counters. With no
            // extras, steps 17 to 20 give 88 * 16 / 16 = 88 pixels.
            if (step + extraDone > 16 + extraSteps)
            {
                step = 16;
                extraDone = 0;
                extraSteps = 0;
            }
            // Example: step 8 with no extras gives 88 * 8 / 16 = 44 pixels, half of the 88-pixel
            // track inside the frame.
            int width = 88 * (step + extraDone) / (16 + extraSteps);
            graphics.setColor(188, 37, 44);
            graphics.fillRect(44, barY + 4, width, 2);
        }
        // States 15 and 17 show the bar without the loading label.
        if (state != 15 && state != 17)
        {
            graphics.setClip(0, 0, 176, 208);
            if (loadingImage != null)
            {
                // Anchor 33 is HCENTER | BOTTOM, so the label sits centred just above the bar
                // frame.
                graphics.drawImage(loadingImage, 88, barY, 33);
            } else
            {
                graphics.setColor(16777215);
                graphics.drawString(loadingTexts[GameMenu.language], 88, 104, 33);
            }
        }
    }

    private static void updateMatchLoading()
    {
        loadStep--;
        if (loadStep == 0)
        {
            // A previous failure forces a fresh setup. The error flag is cleared only after that
            // setup, so the retry path below leads back here.
            if (loadError != 0)
            {
                prepareMatch(true);
                loadError = 0;
            } else
            {
                prepareMatch(false);
            }
        }
        if (loadStep <= 0)
        {
            // Each tick runs the step numbered -loadStep. Continuing a match passes reset = false,
            // so match state and replay buffers are kept.
            runLoadStep(-loadStep, !GameMenu.continuing);
            if (loadError != 0)
            {
                prepareMatch(true);
                loadStep = 5;
            } else if (-loadStep == 20)
            {
                startMatch();
                changeState(nextState);
            }
        }
    }

    private static void updateResourceLoading()
    {
        loadStep--;
        if (loadStep == 0)
        {
            // The setup is fresh unless a match is being continued. The menu's loading flag is
            // turned back off once setup is done.
            prepareMatch(!GameMenu.continuing);
            GameMenu.setLoading(false);
            loadError = 0;
        }
        if (loadStep <= 0)
        {
            System.gc();
            // Sounds are reloaded only on the zero tick, and only when requested, with the old
            // ones released first to free memory.
            if (loadStep == 0 && soundReload != 0)
            {
                soundReload = 0;
                SoundPlayer.release();
                System.gc();
                SoundPlayer.load(soundNames, 3, musicNames, 1);
            }
            // State 3 loads menu stage kind 1 and other states load kind 2, one stage per tick,
            // with -loadStep as the stage number.
            if (state == 3)
            {
                GameMenu.loadStage(1, -loadStep, loadParam);
            } else
            {
                GameMenu.loadStage(2, -loadStep, loadParam);
            }
            System.gc();
            // On failure the countdown restarts at 5, so the whole stage sequence is repeated.
            if (loadError != 0)
            {
                GameMenu.setLoading(false);
                loadStep = 5;
            } else if (-loadStep == 20 + GameMenu.stageCount)
            {
                if (state == 3)
                {
                    SoundPlayer.play(0, false);
                }
                changeState(nextState);
            }
        }
    }

    private static void clearScreen(Graphics graphics)
    {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        // Leaves red set as the current colour for whatever is drawn next.
        graphics.setColor(16711680);
    }

    private static void handleTitleKeys()
    {
        // Leaves the title only when bit 0x10 or 0x40 is pressed, and only while neither bit 4 nor
        // bit 8 is held.
        if ((keyState & 4) == 0 && (keyState & 8) == 0 && (keyState & 0x50) != 0)
        {
            changeState(2);
        }
    }

    private static void runLoadStep(int step, boolean reset)
    {
        System.gc();
        try
        {
            // Step schedule: 1 resets match state, 2 runs every menu stage of kind 3, 3 to 6 load
            // the pitch, 7 to 14 load sprites, and 16 reloads sounds if asked. Steps 0, 15 and 17
            // to 19 do nothing and give the bar time to advance.
            if (step < 3)
            {
                switch (step)
                {
                    case 1:
                        // A pending resume forces speedSetting to 10 before the match data is
                        // reset.
                        if (resumePending)
                        {
                            speedSetting = 10;
                        }
                        if (reset)
                        {
                            resetMatchState();
                            replayLength = 0;
                            replayMode = 0;
                            eventCount = 0;
                            eventMode = 0;
                        }
                        break;
                    case 2:
                        // Kind 3 stages run in order: 0, then 1 to stageCount, then stageCount + 1
                        // and stageCount + 2.
                        GameMenu.loadStage(3, 0, 0);
                        for (int stage = 0; stage < GameMenu.stageCount; stage++)
                        {
                            GameMenu.loadStage(3, 1 + stage, 0);
                        }
                        GameMenu.loadStage(3, 1 + GameMenu.stageCount, 0);
                        GameMenu.loadStage(3, 2 + GameMenu.stageCount, 0);
                        break;
                    default:
                        break;
                }
            } else if (step < 7)
            {
                // Pitch stages are numbered 0 to 3 and sprite stages 0 to 7, relative to their
                // first step.
                loadPitchStage(step - 3);
            } else if (step < 15)
            {
                if (step == 7)
                {
                    System.gc();
                }
                loadSpriteStage(step - 7, reset);
            } else if (step == 16)
            {
                System.gc();
                if (soundReload != 0)
                {
                    soundReload = 0;
                    SoundPlayer.release();
                    System.gc();
                    SoundPlayer.load(soundNames, 3, musicNames, 1);
                }
                System.gc();
            }
        } catch (Exception e)
        {
            loadError = 1;
        }
    }

    private static void prepareMatch(boolean fresh)
    {
        // The loading flag is raised before the data is built and stays up until the caller clears
        // it.
        GameMenu.setLoading(true);
        initMatchData(fresh);
        finishMatchSetup();
        System.gc();
    }

    public static void restoreMatch(int[] data)
    {
        int count = 0;
        for (int slot = 0; slot < 10; slot++)
        {
            // Expects at least ten values in data and an allocated savedMatch; a shorter array
            // throws ArrayIndexOutOfBoundsException.
            savedMatch[slot] = data[slot];
        }
        // The pitch type is applied at once so loading picks the right pitch; the rest waits for
        // applySavedMatch.
        pitchType = savedMatch[9];
        resumePending = true;
        resumeAvailable = true;
    }

    private static void applySavedMatch()
    {
        resumePending = false;
        teams[0][8] = savedMatch[0];
        teams[1][8] = savedMatch[1];
        halfIndex = savedMatch[2];
        clockMinutes = savedMatch[3];
        // The start time is set back by the saved minutes, so the clock resumes where it stopped.
        // For example, minute 30 moves the start 30 * msPerMinute ms into the past.
        clockStart = (int) System.currentTimeMillis() - clockMinutes * msPerMinute;
        activeSide = savedMatch[5];
        ballPos[0] = savedMatch[6];
        ballPos[1] = savedMatch[7];
        // Saved kind 0, 1 and 2 restart set pieces 1024, 8192 and 256. Kind 4 puts the ball on the
        // centre spot and starts penalties, and any other kind resumes open play.
        switch (savedMatch[8])
        {
            case 0:
                startSetPiece(1024);
                break;
            case 1:
                startSetPiece(8192);
                break;
            case 2:
                startSetPiece(256);
                break;
            case 4:
                // Centre of the pitch in 16.16 fixed point
                ballPos[0] = 3145728;
                ballPos[1] = 5242880;
                startPenalties();
                break;
            default:
                break;
        }
    }

    private static void startSetPiece(int type)
    {
        // The ball spot is recorded before anything is reset, so the set piece is taken from where
        // play stopped.
        ballOrigin[0] = ballPos[0];
        ballOrigin[1] = ballPos[1];
        // Both teams store the same side in slot 5, so they agree on who restarts play.
        teams[0][5] = activeSide;
        teams[1][5] = activeSide;
        resetPlayers();
        // The type is stored before positions and formations are reset, which lets those steps see
        // the pending set piece.
        GameCanvas.setPieceType = type;
        resetPositions();
        setFormation(0, 5);
        setFormation(1, 5);
        setupSetPiece(type, 0);
    }

    public static void setTeam(int team, int[] data)
    {
        try
        {
            // Input layout: data[0..2] go to slots 0 to 2, data[3] to slot 6, data[4] to slot 4,
            // and data[5..9] are the five tactic values. Any exception, such as a short array, is
            // swallowed, leaving the team partly filled and skipping applyTeam.
            int pos = 0;
            teams[team][0] = data[pos++];
            teams[team][1] = data[pos++];
            teams[team][2] = data[pos++];
            teams[team][6] = data[pos++];
            teams[team][4] = data[pos++];
            for (int slot = 0; slot < 5; slot++)
            {
                teamTactics[team][slot] = data[pos++];
            }
            applyTeam(team, data[1], data[2], data[4]);
        } catch (Exception e) {}
    }

    public static void setPlayer(int team, int index, int[] data)
    {
        // Integer scale out of 256 that shrinks as skillLevel rises: level 1 gives 255, 2 gives
        // 227 and 3 gives 218. A skillLevel of 0 throws ArithmeticException.
        int skillFactor = 200 + 55 / skillLevel;
        players[team][index][31] = data[0];
        players[team][index][32] = data[1];
        players[team][index][33] = data[2];
        players[team][index][35] = data[3];
        players[team][index][36] = data[4];
        // Example: data[5] = 200 at level 3 gives 200 * 218 >> 8 = 170.
        players[team][index][42] = data[5] * skillFactor >> 8;
        players[team][index][37] = data[6];
        players[team][index][38] = data[7];
        players[team][index][39] = data[8];
        players[team][index][40] = data[9];
        players[team][index][47] = data[10];
        players[team][index][46] = data[11];
        // Subtraction binds tighter than the shift, so this is (255 - slot 42) / 4. A slot 42
        // value of 170 gives 85 >> 2 = 21.
        players[team][index][41] = 255 - players[team][index][42] >> 2;
        // Slots 45 and 34 start as copies of slots 35 and 33.
        players[team][index][45] = players[team][index][35];
        players[team][index][34] = players[team][index][33];
    }

    private static void drawHud(Graphics graphics)
    {
        int power = 0;
        // Shot power takes priority over pass power. When both are zero the bar has width zero.
        if (shotPower != 0)
        {
            power = shotPower;
        } else if (passPower != 0)
        {
            power = passPower;
        }
        hudBars[9][3] = 5;
        // Power is a percentage of the 66-pixel bar, so a power of 50 draws 33 pixels.
        hudBars[9][2] = power * powerBarWidth / 100;
        for (int bar = 0; bar < hudBars.length; bar++)
        {
            int x = hudBars[bar][0];
            int y = hudBars[bar][1];
            int frame = hudBars[bar][3] * 4;
            // Bars using frames 1 and 2 (the score panels) are hidden while matchPhase is 2 to 5.
            // All other bars are always drawn.
            if (matchPhase != 2 && matchPhase != 3 && matchPhase != 4 && matchPhase != 5
                    || hudBars[bar][3] != 1 && hudBars[bar][3] != 2)
            {
                // Tile the frame across the bar, then draw the clipped remainder
                for (; x + hudFrames[frame + 0] <= hudBars[bar][0] + hudBars[bar][2]; x += hudFrames[frame + 0])
                {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.drawRegion(hudImage, hudFrames[frame + 2], hudFrames[frame + 3], hudFrames[frame + 0],
                            hudFrames[frame + 1], 0, x, y, 0);
                }
                if (x < hudBars[bar][0] + hudBars[bar][2])
                {
                    graphics.setClip(0, 0, 176, 208);
                    graphics.drawRegion(hudImage, hudFrames[frame + 2], hudFrames[frame + 3],
                            hudBars[bar][0] + hudBars[bar][2] - x, hudFrames[frame + 1], 0, x, y, 0);
                }
            }
        }
        graphics.setClip(0, 0, 176, 208);
        // Score panels and clock are skipped in the same phases as their backing bars.
        if (matchPhase != 2 && matchPhase != 3 && matchPhase != 4 && matchPhase != 5)
        {
            char[] leftText = new char[5];
            int leftTeam;
            if (sidesSwapped)
            {
                leftTeam = 1;
            } else
            {
                leftTeam = 0;
            }
            for (int c = 0; c < 3; c++)
            {
                leftText[c] = teamCodes[leftTeam][c];
            }
            // Each panel shows a three-letter code and a two-column score. The tens column is
            // blank below ten, so a score of 7 reads " 7" and 12 reads "12".
            if (teams[leftTeam][8] < 10)
            {
                leftText[3] = ' ';
            } else
            {
                leftText[3] = new StringBuffer().append("").append(teams[leftTeam][8] / 10).toString().toCharArray()[0];
            }
            leftText[4] = new StringBuffer().append("").append(teams[leftTeam][8] % 10).toString().toCharArray()[0];
            graphics.setClip(0, 0, 176, 208);
            GameMenu.drawText(graphics, hudBars[1][0] + 2, hudBars[1][1], 1, leftText, 0, 3, 0, 255, 4);
            GameMenu.drawText(graphics, hudBars[1][0] + hudBars[1][2] - 2, hudBars[1][1], 1, leftText, 3, 2, 0, 255, 8);
            char[] rightText = new char[5];
            int rightTeam = 1 - leftTeam;
            for (int c = 0; c < 3; c++)
            {
                rightText[c] = teamCodes[rightTeam][c];
            }
            if (teams[rightTeam][8] < 10)
            {
                rightText[3] = ' ';
            } else
            {
                rightText[3] = new StringBuffer().append("").append(teams[rightTeam][8] / 10).toString().toCharArray()[0];
            }
            rightText[4] = new StringBuffer().append("").append(teams[rightTeam][8] % 10).toString().toCharArray()[0];
            graphics.setClip(0, 0, 176, 208);
            GameMenu.drawText(graphics, hudBars[2][0] + 3, hudBars[2][1], 1, rightText, 0, 3, 0, 255, 20);
            GameMenu.drawText(graphics, hudBars[2][0] + hudBars[2][2] - 2, hudBars[2][1], 1, rightText, 3, 2, 0, 255, 8);
            int minutes = GameCanvas.clockMinutes;
            // Half indexes 3 and 4 count on from 90 minutes.
            if (halfIndex == 3 || halfIndex == 4)
            {
                minutes += 90;
            }
            char[] clockText = new StringBuffer().append("")
                    .append(minutes > 9 ? new StringBuffer().append("").append(minutes).toString()
                    : new StringBuffer().append("0").append(minutes).toString()).append(":")
                    .append(clockSeconds > 9 ? new StringBuffer().append("").append(clockSeconds).toString()
                    : new StringBuffer().append("0").append(clockSeconds).toString()).toString().toCharArray();
            int length = 5;
            int offset = 5;
            // From 100 minutes the text is six characters, for example "105:07", and starts two
            // pixels further left to fit the panel.
            if (minutes >= 100)
            {
                offset -= 2;
                length = 6;
            }
            graphics.setClip(0, 0, 176, 208);
            GameMenu.drawText(graphics, hudBars[0][0] + offset, hudBars[0][1], 1, clockText, 0, length, 0, 255, 4);
        }
        int row = 0;
        byte number = -1;
        char[] name = null;
        // The name row shows the controlled player of team 0. Otherwise it shows the penalty taker
        // during penalties, or player 0 during set pieces 8192 and 524288.
        if (controlledPlayer != null && matchPhase != 3)
        {
            number = GameMenu.shirtNumbers[teams[0][1]][controlledPlayer[13]];
            name = playerNames[0][playerNameIndex[0][controlledPlayer[13]] * 3 + 0];
        } else if (setPieceType != 8192 && setPieceType != 524288 || matchPhase == 3)
        {
            if (matchPhase == 3)
            {
                // This also rewrites activeSide from the penalty round's parity while drawing, so
                // even rounds show team 0's taker and odd rounds team 1's.
                activeSide = penaltyRound & 1;
                number = GameMenu.shirtNumbers[teams[activeSide][1]][penaltyTakers[activeSide]];
                name = playerNames[activeSide][playerNameIndex[activeSide][penaltyTakers[activeSide]] * 3 + 0];
            }
        } else
        {
            number = GameMenu.shirtNumbers[teams[0][1]][0];
            name = playerNames[activeSide][playerNameIndex[activeSide][0] * 3 + 0];
        }
        if (name != null)
        {
            int lineOffset = -1;
            graphics.setClip(0, 0, 176, 208);
            GameMenu.drawText(graphics, hudBars[3][0] + 1, hudBars[3][1] + lineOffset, 1, name, 0, name.length, 0, 255, 4);
            int gap = 1;
            // The shirt number is turned into text through text group 16 and drawn on a second
            // line, one tile height below the name.
            int length = GameMenu.getText(GameMenu.textBuffer, 0, 16, number);
            GameMenu.drawText(graphics, hudBars[3][0] + 1, hudBars[3][1] + hudFrames[1] - 2 + gap, 1,
                    GameMenu.textBuffer, 0, length, 0, 255, 36);
        }
        // Set piece 134217728 and penalty phase 3 add their own overlays on top of the HUD.
        if (setPieceType == 134217728)
        {
            drawSetPieceInfo(graphics);
        }
        if (matchPhase == 3)
        {
            drawPenaltyScore(graphics);
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setStrokeStyle(0);
        graphics.setColor(255, 255, 255);
        // Pitch type 3 uses a different radar line colour.
        if (pitchType == 3)
        {
            graphics.setColor(8956040);
        } else
        {
            graphics.setColor(12311995);
        }
        // Radar outline with halfway line
        graphics.drawLine(radarX, radarY, radarX + radarWidth, radarY);
        graphics.drawLine(radarX, radarY + radarHeight, radarX + radarWidth, radarY + radarHeight);
        graphics.drawLine(radarX, radarY, radarX, radarY + radarHeight);
        graphics.drawLine(radarX + radarWidth, radarY, radarX + radarWidth, radarY + radarHeight);
        graphics.drawLine(radarX + radarWidth / 2, radarY, radarX + radarWidth / 2, radarY + radarHeight);
        graphics.setStrokeStyle(0);
        blinkFrame = (byte) ((blinkFrame + 1) % 4);
        for (int team = 0; team < 2; team++)
        {
            for (int player = 0; player < 11; player++)
            {
                int size = 2;
                // In phase 2 team 1 shows only player 0. Players whose slot 51 is 2 are hidden
                // unless slot 25 is 80.
                if ((matchPhase != 2 || team != 1 || player <= 0)
                        && (players[team][player][51] != 2 || players[team][player][25] == 80))
                {
                    int fieldX;
                    int fieldY;
                    // Coordinates are mirrored when exactly one of two things holds: halfIndex is
                    // 2 or 4, or sidesSwapped is set. This keeps each team drawn on the same radar
                    // side.
                    if ((halfIndex != 2 && halfIndex != 4 || sidesSwapped) && (halfIndex == 2 || halfIndex == 4 || !sidesSwapped))
                    {
                        fieldX = players[team][player][0];
                        fieldY = players[team][player][1];
                    } else
                    {
                        // Mirror the pitch (96 x 160 in 16.16 fixed point)
                        fieldX = 6291456 - players[team][player][0];
                        fieldY = 10485760 - players[team][player][1];
                    }
                    // The pitch length maps to radar width and its width to radar height. A player
                    // at the centre spot (48, 80) lands at dot (35, 18), giving screen (137, 177)
                    // before the one-pixel shift.
                    int dotX = fieldY * radarWidth / 160 >> 16;
                    int dotY = fieldX * radarHeight / 96 >> 16;
                    int screenX = dotX + radarX;
                    int screenY = dotY + radarY;
                    screenX--;
                    screenY--;
                    // A dot is drawn only when its top edge is not above the radar, and a black 4
                    // x 4 square goes under it for contrast.
                    if (screenY >= radarY)
                    {
                        graphics.setColor(0);
                        graphics.fillRect(screenX, screenY, size + 2, size + 2);
                    }
                    // Only the team whose slot 0 is 1 gets highlights: yellow for the controlled
                    // player, blinking colours for receiver, pass target and marked player, and
                    // kit colour for the rest.
                    if (teams[team][0] == 1)
                    {
                        // These are reference comparisons, so the controlled, receiver, target and
                        // marked arrays must be the same row arrays stored in players.
                        if (players[team][player] != controlledPlayer
                                && (setPieceType != 8192 && setPieceType != 524288 || player != 0))
                        {
                            if (players[team][player] != receiverPlayer && players[team][player] != passTarget)
                            {
                                if (players[team][player] == markedPlayer)
                                {
                                    graphics.setColor(markColors[blinkFrame]);
                                    int dotSize = 3;
                                } else if (sidesSwapped)
                                {
                                    graphics.setColor(kitColors[kitColorB]);
                                } else
                                {
                                    graphics.setColor(kitColors[kitColorA]);
                                }
                            } else
                            {
                                graphics.setColor(highlightColors[blinkFrame]);
                                int dotSize = 3;
                            }
                        } else
                        {
                            graphics.setColor(252, 232, 0);
                            int dotSize = 3;
                        }
                    } else if (sidesSwapped)
                    {
                        graphics.setColor(kitColors[kitColorA]);
                    } else
                    {
                        graphics.setColor(kitColors[kitColorB]);
                    }
                    // Every dot ends up 2 x 2 inside its black square.
                    if (screenY >= radarY)
                    {
                        int dotSize = 2;
                        graphics.fillRect(screenX + 1, screenY + 1, dotSize, dotSize);
                    }
                }
            }
        }
        graphics.setColor(16777215);
        int ballSize = 4;
        int ballX;
        int ballY;
        // The ball uses the same mirroring and scaling as the player dots.
        if ((halfIndex != 2 && halfIndex != 4 || sidesSwapped) && (halfIndex == 2 || halfIndex == 4 || !sidesSwapped))
        {
            ballX = ballPos[0];
            ballY = ballPos[1];
        } else
        {
            ballX = 6291456 - ballPos[0];
            ballY = 10485760 - ballPos[1];
        }
        int dotX = ballY * radarWidth / 160 >> 16;
        int dotY = ballX * radarHeight / 96 >> 16;
        int screenX = dotX + radarX;
        int screenY = dotY + radarY;
        screenX--;
        screenY--;
        // White 4 x 4 square with a black 2 x 2 centre, so the ball shows as a ring. Unlike player
        // dots, it is drawn even above the radar's top edge.
        graphics.fillRect(screenX, screenY, ballSize, ballSize);
        graphics.setColor(0);
        graphics.fillRect(screenX + 1, screenY + 1, ballSize - 2, ballSize - 2);
    }

    private static void drawMessage(Graphics graphics)
    {
        int count = 0;
        // Type 1 opens menu 3 and type 4 opens menu 2 without a text box. Type 2, and type 3 with
        // kind 7, draw the current menu plus a box holding text group 23 entry messageIndex. Any
        // other type redraws a previous message text if one is held.
        if (messageType == 1)
        {
            GameMenu.menuText[200] = messageIndex;
            GameMenu.openMenu(3);
            GameMenu.menuSelect[200] = messageIndex + 1;
            GameMenu.menuMode = 1;
            GameMenu.drawMenu(graphics);
            messageText = null;
        } else if (messageType != 2 && (messageType != 3 || messageKind != 7))
        {
            if (messageType == 4)
            {
                GameMenu.menuText[2] = 19;
                GameMenu.menuText[3] = 0;
                GameMenu.openMenu(2);
                GameMenu.menuMode = 1;
                GameMenu.drawMenu(graphics);
                messageText = null;
            }
        } else
        {
            GameMenu.menuMode = 1;
            GameMenu.drawMenu(graphics);
            // The text is copied out of the shared buffer because other text calls overwrite
            // textBuffer.
            int length = GameMenu.getText(GameMenu.textBuffer, 0, 23, messageIndex);
            messageText = null;
            messageText = new char[length];
            System.arraycopy(GameMenu.textBuffer, 0, messageText, 0, length);
        }
        if (messageText != null)
        {
            drawTextBox(graphics, messageText, 198, 44, true, 0);
        }
    }

    private static void drawLeftSoftKey(Graphics graphics)
    {
        int height = 12;
        // Draws a 59 x 12 box in the bottom-left corner: a grey border around a black fill, with
        // its label from text group 14. The full-screen clip is restored before the text is drawn.
        graphics.setClip(0, 208 - height, 59, height);
        graphics.setColor(161, 154, 145);
        graphics.fillRect(0, 208 - height, 59, height);
        graphics.setColor(0);
        graphics.fillRect(1, 208 - height + 1, 57, height);
        int length = GameMenu.getText(GameMenu.textBuffer, 0, 14, 0);
        graphics.setClip(0, 0, 176, 208);
        GameMenu.drawText(graphics, 29, 208 - height, 1, GameMenu.textBuffer, 0, length, 0, 255, 17);
    }
}
