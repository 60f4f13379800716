/*
 * Runs a turn-based chance game on a 132 x 176 MIDP screen, with the canvas acting as its own game
 * loop. Each run call repaints, applies the one pending key command in handleInput, advances the
 * current screenState in tick, calls enterState when input or tick picked a different nextState,
 * and then queues itself again through callSerially. keyPressed only records a command number,
 * which handleInput consumes and clears. tick and enterState share many flags and animation
 * indices with paint and the draw helpers, which render the opponent's side (state 22) and the
 * player's side (state 23) into frameBuffer. On each turn a trigger press advances spinRoll
 * through 0 to 5, and a roll of 0 at resolution ends the round; settings, progress, high scores
 * and player names are kept in the record store "gun".
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import joybits.gun.Roulette;

public final class GunCanvas extends Canvas implements Runnable, PlayerListener
{

    /**
     * Command number set by handleKey: 1 up, 3 down, 4 left, 2 right, 5 and 6 the two command
     * keys, 9 fire, 0 none. handleInput reads it at most once per loop step, and it is reset to 0
     * at the end of that step and on key release.
     */
    public int inputAction = 0;
    /**
     * True from a recognised key press until handleInput has run or the key is released.
     * handleInput acts on inputAction only while this is set.
     */
    public boolean inputPending = false;
    public Image background = null;
    /**
     * Off-screen 132 x 176 image created in loading step 1. tick draws the table scenes of states
     * 22, 23 and 25 into it through frameGraphics, and paint copies it to the screen.
     */
    public Image frameBuffer;
    /**
     * Holds the stage backdrop rendered by drawScrollingBackground. drawTable and drawTableBack
     * copy it first and draw everything else over it.
     */
    public Image tableBuffer = null;
    public Image pointer = null;
    public Image tableTop = null;
    /**
     * Opponent animation frames, replaced by loadCharacter each time a stage's character is
     * loaded; each array has a matching offsets array of the same length read from the same
     * animation file.
     */
    public Image[] handFrames;
    public Image[] bodyFrames;
    public Image[] rightHandFrames;
    /**
     * Player animation frames, loaded once in loading step 3 by loadPlayerAnimation and used on
     * the player's side of the table.
     */
    public Image[] playerFrames;
    public Image[] playerRightHands;
    public Image[] playerLeftHands;
    public Image tableEdge = null;
    public Image opponent = null;
    private Image interfaceImg;
    
    private Image loadBar;
    private Image indicator = null;

    /**
     * Panel width used by several popups; it is 0 until loading step 0 sets it to 72.
     */
    public static int panelWidth = 0;
    
    /**
     * Set true when a new character is entered (state 24) and false when the player's side is
     * entered or the opponent's hand starts rising. While true, reaching the top hand frame counts
     * idle ticks and pauses, and a trigger press on the player's side is not accepted.
     */
    private boolean idle=true;

    /**
     * Starts at -1 so it differs from nextState on the first run call, which makes enterState set
     * up the loading screen before anything else.
     */
    public int screenState = -1;
    /**
     * State to switch to; run compares it with screenState after tick and calls enterState only
     * when they differ.
     */
    public int nextState = 20;
    /**
     * Index of the current opponent, 0 to 2. It selects the backdrop in drawScrollingBackground,
     * the character in loadCharacter, the indicator position in paint and the entry of chances
     * used in state 22.
     */
    public int stage = 0;

    /**
     * Drawing offsets for the player's side. slideY 2 marks the lowered left-hand pose during a
     * spin, and after a lost round both change by 10 per frame to slide the body off the screen.
     */
    public int slideX = 0;
    public int slideY = 0;

    /**
     * Row of menuItems that drawMenu shows and the cursor moves through: 0 main menu, 1 options, 2
     * player count, 3 player list.
     */
    private int menuSection = 0;
    private int menuCursor = 0;
    /**
     * Each value is an index into TextRenderer.lines. The order of row 0 must match the cursor
     * cases of the main menu in handleInput, row 1's first two entries are swapped between 9/10
     * and 11/12 to mirror musicOn and vibrateOn, and row 3 is rebuilt with playerCount entries on
     * entering state 26.
     */
    private int[][] menuItems = {
        {
            1, 3, 4, 6, 5, 71, 8
        },
        {
            10, 12, 78
        },
        {
            13
        },
        { //players
        }
    };

    //animation frame offsets
    private int[][] handOffsets;
    /**
     * Each offsets array holds one {x, y} pair per frame of the matching image array. Hand offsets
     * are added to the offset of the current body frame when drawn, so hands follow the body.
     */
    private int[][] bodyOffsets;
    private int[][] rightHandOffsets;
    private int[][] playerOffsets;
    private int[][] playerRightHandOffsets;
    private int[][] playerLeftHandOffsets;
    /**
     * Current frame indices: handIndex, bodyIndex and rightHandIndex for the opponent,
     * playerFrame, playerHand and leftHandIndex for the player. Each stays between 0 and its array
     * length minus 1.
     */
    private int handIndex = 0;
    private int bodyIndex = 0;
    private int rightHandIndex = 0;
    private int playerFrame = 0;
    private int playerHand = 0;
    private int leftHandIndex = 0;

    public Graphics frameGraphics;

    /**
     * Current roll, rerolled with nextRandom(6). Each hit moves it up by one and wraps 5 to 0, and
     * a value of 0 at resolution ends the round for whoever is on that side.
     */
    private int spinRoll = TextRenderer.nextRandom(6);
    /**
     * Single-player totals: roundScore collects payouts won on the opponent's side and is added to
     * totalScore when the next character is entered after a lost opponent round, or when the last
     * stage is won.
     */
    private int totalScore = 0;
    private int roundScore = 0;
    /**
     * Hits since the last spin, reset when a spin completes; rollPayout multiplies its random part
     * by this count.
     */
    private int hits = 0;
    /**
     * Spins in the current stage, reset on entering states 24 and 21; rollPayout adds 250 per
     * spin, and a count of 0 allows the forced spin or forced losing roll.
     */
    private int spinCount = 0;
    public String currentText = "";

    /**
     * Direction of the hand animation on either side: raising moves one frame up per tick,
     * lowering one frame down, and each flag is cleared at its end frame.
     */
    private boolean raising = false;
    private boolean lowering = false;
    
    /**
     * True while a spin animation is running. It is cleared when the spin finishes, which lets the
     * hand that performed it move back.
     */
    private boolean drumTurning = false;
    private boolean roundOver = false;
    /**
     * True while the player's side is animating; cleared when the turn ends or when the losing
     * body has slid off the screen.
     */
    private boolean turnActive = false;
    private boolean spinning = false;
    /**
     * Set once a spin has finished in the current turn. It blocks a second spin and, on the
     * opponent's side, makes the hand continue rising instead of choosing to spin again.
     */
    private boolean resultPending = false;
    /**
     * Set by a trigger press (player) or by the first resolution (opponent), so each raise of the
     * hand resolves the roll once.
     */
    private boolean triggerPulled = false;
    
    /**
     * Rules text (state 30) is offered before the first fresh game only; entering state 30 clears
     * it.
     */
    private boolean showRules = true;
    /**
     * True when the next Play starts a fresh game with zero scores and stage 0. It is saved and
     * restored, so a game can be resumed after restarting.
     */
    private boolean newGame = true;
    /**
     * When false, the next character load skips the intro text and goes straight to the table; it
     * is set back to true right after.
     */
    private boolean showIntro = true;
    /**
     * Records which side of the table was shown last (true for the player's side), so a resumed
     * game continues there.
     */
    private boolean returnToTable = true;
    private boolean multiplayer = false;

    /**
     * Index of the current player into playerScores and playerNames in multiplayer; it wraps to 0
     * after the last player.
     */
    private int playerIndex = 0;
    /**
     * Number of players, kept between 2 and 6 by the player-count screen; it also sets how many
     * name strings saveGame and loadGame handle.
     */
    private int playerCount = 2;
    /**
     * Scores per remaining player in multiplayer; removePlayer shrinks it together with
     * playerNames.
     */
    private int[] playerScores;
    /**
     * Indices into TextRenderer.lines for each player's name, between 54 and 65.
     */
    private int[] playerNames;
    /**
     * Sum of the scores of players removed from a multiplayer game.
     */
    private int pot = 0;
    
    private boolean musicOn = false;
    private boolean vibrateOn = false;

    /**
     * Sound player; start, stop and release are called on the class, while load is called on an
     * instance. It is replaced for each sound effect and set to null after release when entering
     * states 24 and 30.
     */
    private MidiPlayer music = new MidiPlayer();

    /**
     * Loading progress: tick runs one loading step per loop step, and drawProgress draws the bar
     * from loadStep out of loadSteps.
     */
    private int loadStep = 0;
    private int loadSteps = 8;
    
    /**
     * Name of the current opponent taken from the text strings by loadCharacter; paint centers it
     * at the top in state 22.
     */
    private String characterName;
    /**
     * Not saved to the record store, so it is null on start and loading step 0 fills it from
     * string 78.
     */
    private String playerName = null;
    
    /**
     * Kept in descending order by insertHighScore, with highScoreNames holding the name for the
     * same slot.
     */
    private int[] highScores = new int[5];
    private String[] highScoreNames = new String[]{"","","","",""};
    
    /**
     * shotStart 0 means no resolution timer is running in state 22.
     */
    private long shotStart = 0, shotDelay = 0, idleStart = 0;
    /**
     * Per-stage count of opponent resolutions in which a losing roll of 0 is bumped to 1 instead.
     * Each bump uses one, and a fresh single-player start resets it to 2, 4 and 7.
     */
    private byte chances[] = new byte[]{2,4,6};

    /**
     * Drawn as 15 + nextRandom(5) for each character and lowered on each entry to the opponent's
     * side and each single-player entry to the player's side. Once below zero, the opponent's roll
     * is forced to 0.
     */
    private int turnsLeft;
    /**
     * turns counts completed sides since the character was entered; spinMark records turns at the
     * opponent's last spin so a spin can be forced every 5 turns.
     */
    private int turns = 0;
    /**
     * Value of turns when the opponent last started a spin; a gap of 5 or more forces another
     * spin.
     */
    private int spinMark = 0;
    /**
     * idleTicks counts idle pauses at the top hand frame and blocks lowering while nonzero.
     * idleSlack is the time in milliseconds after the 30-second mark in checkIdle during which the
     * backdrop is drawn shifted.
     */
    private int idleTicks = 0, idleSlack = 500;

    /**
     * Scrollable text shown by the popup and panel states; enterState replaces it for each state
     * that shows text.
     */
    public ScrollableText popup;
    
    // character entry grid
    public int gridStart = 0x10;
    /**
     * Glyph indices gridStart to gridEnd - 1 are laid out gridStep per row. With 16 to 47 that is
     * 32 cells, gridRows = 32 / 11 + 1 = 3, in rows of 11, 11 and 10.
     */
    public int gridEnd = 0x30;
    public int gridStep = 11;
    public int gridRows = ((gridEnd - gridStart) / gridStep) + 1;
    /**
     * Glyph index under the cursor, kept between gridStart and gridEnd - 1 by the grid's input
     * handling.
     */
    public int gridCursor = gridStart;
    /**
     * Text being entered on the grid, at most 7 characters.
     */
    public String typedText = "";

    /**
     * State that opened the character grid, 1 or 26; the done command writes typedText back for
     * that state and returns to it.
     */
    public int returnState = 0;

    /**
     * Full screen mode gives the canvas the whole display, which every drawing routine assumes is
     * 132 x 176.
     */
    public GunCanvas()
    {
        setFullScreenMode(true);
    }

    /**
     * Draws the current screen state.
     */
    public final void paint(Graphics g)
    {
        // Each branch draws to the whole fixed 132 x 176 area, so the clip is reset first in case
        // the previous paint left a smaller one.
        g.setClip(0, 0, 132, 176);
        switch (screenState)
        {
            // Menu states draw the background image and the current menu row over a black fill.
            case 0:
            case 1:
            case 4:
            case 26:
                g.setClip(0, 0, 132, 176);
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                g.drawImage(background, 0, 0, 0);
                drawMenu(g);
                break;

            // Text states draw the popup in a frame 132 pixels wide starting at y 65 over the
            // background.
            case 2:
            case 5:
            case 27:
            case 29:
                g.setClip(0, 0, 132, 176);
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                g.drawImage(background, 0, 0, 0);
                drawScrollPanel(g, 65, 86, 132, popup);
                break;

            case 20: //loading
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                g.drawImage(background, 0, 0, 0);
                drawProgress(g);
                break;

            // The opponent's side: frameBuffer already holds the scene drawn by tick, and the
            // interface, score and opponent name are drawn over it.
            case 22:
                g.drawImage(frameBuffer, 0, 0, 0);
                // The indicator shows only during the last 2000 ms before a pending resolution,
                // with the hand fully raised. Example: shotDelay 3200 shows it once more than 1200
                // ms have passed since shotStart; a delay under 2000 shows it at once.
                if (!triggerPulled && shotStart != 0 && System.currentTimeMillis() - shotStart > shotDelay - 2000
                        && handIndex == handFrames.length - 1)
                {
                    // The indicator's position depends on the stage, with a small shift for stages
                    // 1 and 2; other stage values draw nothing.
                    switch (stage)
                    {
                        case 0:
                            g.drawImage(indicator, 61, 74, 0);
                            break;

                        case 1:
                            g.drawImage(indicator, 62, 74, 0);
                            break;

                        case 2:
                            g.drawImage(indicator, 62, 75, 0);
                            break;
                    }
                    g.setClip(0, 0, 132, 176);
                }
                // The interface image goes on top of the scene and indicator, so scores and names
                // must be drawn after it to stay visible.
                g.drawImage(interfaceImg, 0, 0, 0);
                drawScore(g);
                // Names are centered in a 41-pixel box starting at x 87: x = 87 + (41 - width) /
                // 2, so a 25-pixel name starts at 95.
                TextRenderer.drawText(g, 87 + (41 - TextRenderer.measureText(characterName, 0, 0)) / 2, 4, characterName, 0, 0);
                break;

            case 23:
                g.drawImage(frameBuffer, 0, 0, 0);
                g.drawImage(interfaceImg, 0, 0, 0);
                drawScore(g);
                // In multiplayer drawScore already draws the current player's name in this box, so
                // only single player draws playerName here.
                if (!multiplayer)
                {
                    TextRenderer.drawText(g, 87 + (41 - TextRenderer.measureText(playerName, 0, 0)) / 2, 4, playerName, 0, 0);
                }
                break;

            case 24:
                g.setClip(0, 0, 132, 176);
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                // Shown while tick loads the next character; the string is centered horizontally
                // at y 88.
                TextRenderer.drawText(g, (132 - TextRenderer.measureText((String) TextRenderer.lines.elementAt(72), 0, 0)) / 2, 88, (String) TextRenderer.lines.elementAt(72), 0, 0);
                g.setClip(0, 0, 132, 176);
                break;

            case 25:
                // Painting this state also resets the player's pose and redraws the table back
                // into frameBuffer, so it has side effects on the animation fields.
                slideY = 0;
                playerFrame = 0;
                playerHand = 0;
                leftHandIndex = 0;
                slideX = 0;
                roundOver = false;
                drawTableBack(frameGraphics);
                g.drawImage(frameBuffer, 0, 0, 0);
                g.setColor(0xFFFF00);
                g.setClip(0, 0, 132, 176);
                g.drawImage(interfaceImg, 0, 0, 0);
                drawPopupArea(g, popup.textHeight, popup);
                g.setClip(0, 0, 132, 176);
                break;

            case 28:
                g.setClip(0, 0, 132, 176);
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                // The opponent image is centered horizontally 10 pixels from the top, with the
                // intro text frame over it.
                g.drawImage(opponent, (132 - opponent.getWidth()) / 2, 10, 0);
                drawPopupArea(g, popup.textHeight, popup);
                g.setClip(0, 0, 132, 176);
                break;

            case 30:
                g.setClip(0, 0, 132, 176);
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                // A top of -1 centers the frame vertically, and its width follows the text width
                // plus 10.
                drawScrollPanel(g, -1, popup.textHeight, popup.textWidth + 10, popup);
                g.setClip(0, 0, 132, 176);
                break;

            case 31:
                g.setClip(0, 0, 132, 176);
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                g.drawImage(background, 0, 0, 0);
                drawScrollPanel(g, 65, 86, 120, popup);
                break;

            case 100:
                drawCharacterGrid(g);
                break;
        }
        // Bottom labels are drawn after every state, so they sit over whatever the state drew.
        drawLabels(g);
    }

    /**
     * Game loop step: handles input, advances the current state and
     * reschedules itself.
     */
    public final void run()
    {
        // Order within a step: input is applied first, then the current state advances, and a
        // state change takes effect at the end, so the new state's tick first runs in the next
        // call.
        repaint();
        handleInput();
        tick();
        if (screenState != nextState)
        {
            enterState();
        }
        checkIdle();
        try
        {
            // The 40 ms pause paces the loop; several states add their own sleeps inside tick,
            // which lengthen the step.
            Thread.sleep(40);
        }
        catch (Exception ex)
        {
        }

        if (Roulette.instance != null)
        {
            // callSerially runs this method again on the display's event thread, which keeps the
            // loop going for as long as the application instance exists.
            Display.getDisplay(Roulette.instance).callSerially(this);
        }
    }

    /**
     * Keypad handler.
     */
    public final void keyPressed(int keyCode)
    {
        // A press only records a command; the game acts on it in the next run call.
        handleKey(keyCode);
    }

    /**
     * Clears the pending command when a key is released.
     */
    public final void keyReleased(int keyCode)
    {
        // A command is acted on only if handleInput sees it before the key is released, since the
        // release clears it.
        inputPending = false;
        inputAction = 0;
    }

    /**
     * Advances the current state.
     */
    private void tick()
    {
        // Each case advances one state by one step; cases that need a state change set nextState,
        // and run applies it after this returns.
        switch (screenState)
        {
            case 6:
                // The game is saved before quitting, so settings, progress and names survive.
                // There is no break after this case.
                saveGame();
                Roulette.instance.quitApp();
            case 20: //load images, prepare game
                // One loading step runs per loop step, so the loading bar advances between steps.
                switch (loadStep)
                {
                    case 0: //load settings & string database
                        TextRenderer.fontImage = TextRenderer.loadImage("/font1.png");
                        TextRenderer.loadText("/string");
                        // loadGame writes saved player names into the text table at slots 54
                        // onward, so it must run after loadText has filled that table.
                        loadGame(); //stored in rms section
                        // The first main-menu row and the two options rows follow the restored
                        // flags, so the labels match the loaded settings.
                        if (newGame)
                            menuItems[0][0] = 1;
                        else
                            menuItems[0][0] = 2;
                        if (musicOn)
                            menuItems[1][0] = 9;
                        else
                            menuItems[1][0] = 10;
                        if (vibrateOn)
                            menuItems[1][1] = 11;
                        else
                            menuItems[1][1] = 12;

                        panelWidth = 72;
                        currentText = (String) TextRenderer.lines.elementAt(0);
                        // playerName is never saved, so on start it is null and takes string 78 as
                        // its default.
                        if (playerName==null)
                            playerName = (String) TextRenderer.lines.elementAt(78);
                        break;

                    case 1: //load interface images
                        interfaceImg = TextRenderer.loadImage("/interface.png");
                        TextRenderer.loadImage("/2.png");
                        frameBuffer = Image.createImage(132, 176);
                        // frameBuffer and frameGraphics must exist before any table state runs,
                        // since tick draws those scenes through frameGraphics.
                        frameGraphics = frameBuffer.getGraphics();
                        break;

                    case 2: //load extra images
                        pointer = TextRenderer.loadImage("/patron.png");
                        tableTop = TextRenderer.loadImage("/table.png");
                        // A mutable image for the backdrop; drawScrollingBackground draws into it
                        // in step 7.
                        tableBuffer = Image.createImage(132, 176);
                        opponent = TextRenderer.loadImage("/opp.png");
                        break;

                    case 3: //load player animation
                        loadPlayerAnimation();
                        break;
                        
                    case 4:
                        indicator = TextRenderer.loadImage("/1.png");
                        break;
                        
                    case 5:
                        // Default names for the current playerCount: player i uses string 54 + i.
                        playerNames = new int[playerCount];
                        for (int i = 0; i < playerCount; ++i)
                        {
                            playerNames[i] = 54 + i;
                        }
                        break;
                        
                    case 6:
                        // Step 6 has no break, so it also runs step 7's work before step 7 itself
                        // runs.
                        tableEdge = TextRenderer.loadImage("/pl/stul.png");
                    case 7:
                        // Renders the backdrop for the stage restored by loadGame.
                        drawScrollingBackground(0);
                        if (musicOn)
                        {
                            music.load("/back.mid", "audio/midi", 1);
                            MidiPlayer.start();
                        }
                        break;
                }
                // Steps 0 to 7 run once each; after step 7 loadStep reaches 8 and the main menu
                // follows.
                ++loadStep;
                if (loadStep >= loadSteps)
                {
                    nextState = 0; // main menu
                }
                break;

            // Entering state 24 increments stage, so stepping back one here makes the next
            // character load the current stage again. Stage 0 becomes -1 and returns to 0.
            // Clearing newGame makes later entries to state 21 keep scores and stage.
            case 21: //intro to stage
                nextState = 24; // next character intro
                // While newGame is false, the main menu's first row shows string 2 instead of 1, and
                // Play skips state 30.
                newGame = false;
                // A new roll for the next character; enterState for state 24 and tick for state 24
                // draw it again as well.
                spinRoll = TextRenderer.nextRandom(6);
                if (stage > 0)
                {
                    --stage;
                }
                else
                {
                    stage = -1;
                }
                break;

            case 22:
                // At hand frame 3 on the way up the opponent may choose to spin, unless a spin
                // already finished in this turn, in which case the hand keeps rising.
                if (handIndex == 3 & !lowering)
                {
                    if (!resultPending)
                    {
                        if (!drumTurning)
                        {
                            // A spin starts when nextRandom(stage + 3) returns 1, so the range and
                            // with it the odds change with the stage.
                            int r = TextRenderer.nextRandom(stage + 3);
                            if (r == 1)
                            {
                                spinning = true;
                                raising = false;
                                drumTurning = true;
                                spinMark = turns;
                                try
                                {
                                    // A random pause of up to 2000 ms before the spin animation;
                                    // it blocks the loop thread, so nothing else updates
                                    // meanwhile.
                                    Thread.sleep(TextRenderer.nextRandom(2000));
                                }
                                catch (Exception ex1)
                                {
                                }
                            }
                            else if (turns >= 5 && spinCount == 0)
                            {
                                spinning = true;
                                raising = false;
                                drumTurning = true;
                                spinMark = turns;
                            }
                            // Also forced once 5 turns have passed since the last spin: with
                            // spinMark 3, turns 8 starts a spin and sets spinMark to 8.
                            if (turns - spinMark >= 5)
                            {
                                spinning = true;
                                raising = false;
                                drumTurning = true;
                                spinMark = turns;
                            }
                        }
                    }
                    else
                    {
                        raising = true;
                    }
                }
                // At the top frame while idle, each step counts an idle tick and pauses 200 ms,
                // and lowering is held off.
                if (handIndex == handFrames.length - 1 & idle)
                {
                    ++idleTicks;
                    lowering = false;
                    try
                    {
                        Thread.sleep(200);
                    }
                    catch (Exception ex1)
                    {
                    }
                }

                // Resolution happens only at the top frame while lowering has been requested and
                // the hand is not idle.
                if (handIndex == handFrames.length - 1 & lowering &!idle)
                {
                    // The first pass at the raised frame only records the time; the roll resolves
                    // once shotDelay has elapsed.
                    if (shotStart == 0 && shotDelay > 0)
                    {
                        shotStart = System.currentTimeMillis();
                    }
                    else if (System.currentTimeMillis() - shotStart > shotDelay)
                    {
                        shotStart = 0;
                        // After a resolution, shotDelay drops to 1000 ms unless a hit sets a new
                        // random delay below.
                        shotDelay = 1000;

                        // Once turnsLeft has gone negative, the roll is forced to the losing value
                        // 0. This runs before the chances check, so while chances remain for the
                        // stage that roll is still bumped to 1.
                        if (turnsLeft < 0)
                        {
                            spinRoll = 0;
                        }
                        if (chances[stage] > 0 && !triggerPulled)
                        {
                            --chances[stage];
                            if (spinRoll == 0)
                            {
                                ++spinRoll;
                            }
                        }
                        // triggerPulled is cleared on entering the opponent's side, so only the
                        // first resolution of a turn can hit or lose; later passes just let the
                        // timer run out.
                        if(!triggerPulled)
                        {
                            if (spinRoll != 0)
                            {
                                if(!triggerPulled)
                                {
                                    triggerPulled = true;
                                    // The roll advances by one and wraps: 3 becomes 4, and 5
                                    // becomes 0, which makes the next resolution a losing one.
                                    if (spinRoll < 5)
                                    {
                                        ++spinRoll;
                                    }
                                    else
                                    {
                                        spinRoll = 0;
                                    }
                                    if (musicOn)
                                    {
                                        music = new MidiPlayer();
                                        music.load("/click.mid", "audio/midi", 1);
                                        MidiPlayer.start();
                                    }
                                    ++hits;
                                    // Opponent-side payouts go to roundScore, which is added to
                                    // totalScore only when this stage's round is closed.
                                    roundScore += rollPayout();
                                    idleTicks = 0;
                                    // The hand waits between 1000 and 2499 ms more before it
                                    // lowers, if nextRandom(1500) returns 0 to 1499.
                                    shotDelay = 1000 + TextRenderer.nextRandom(1500);
                                    // A hit restarts the timer. The hand stays raised until the
                                    // timer runs out, because lowering below only happens while
                                    // shotStart is zero.
                                    shotStart = System.currentTimeMillis();
                                }
                            }
                            else
                            {
                                // A 0 roll ends the round on the opponent's side: the body
                                // animation plays out, and the hand and slide are reset so
                                // drawTable shows only the body.
                                roundOver = true;
                                lowering = false;
                                handIndex = 0;
                                slideX = 0;
                                slideY = 0;
                                if (musicOn)
                                {
                                    music = new MidiPlayer();
                                    music.load("/shot.mid", "audio/midi", 1);
                                    MidiPlayer.start();
                                }
                                if (vibrateOn)
                                {
                                    Display.getDisplay(Roulette.instance).vibrate(600);
                                }
                            }
                        }
                    }
                }

                // raising moves the hand up one frame per step, lowering moves it down. Both end
                // at the frame limits.
                if (raising & handIndex < (handFrames.length - 1))
                {
                    // Rising clears idle, so the top frame is treated as active and resolution can
                    // run there.
                    ++handIndex;
                    idle = false;
                }
                else
                {
                    raising = false;
                }
                if (lowering & handIndex > 0)
                {
                    // Lowering pauses while idle ticks are counted, while idle is set and while a
                    // resolution timer is running.
                    if (idleTicks == 0 && !idle && shotStart==0)
                    {
                        --handIndex;
                    }
                }
                else
                {
                    lowering = false;
                }

                // Reaching the top requests lowering; since the resolution block above runs first,
                // resolution starts on the next step.
                if (handIndex == handFrames.length - 1 & !roundOver)
                {
                    lowering = true;
                    raising = false;
                }
                // The spin animation moves the right hand one frame per step; at its last frame
                // the roll is drawn again, hits reset and the spin counted.
                if (spinning && drumTurning)
                {
                    if (rightHandIndex < (rightHandFrames.length - 1))
                    {
                        ++rightHandIndex;
                    }
                    else
                    {
                        spinRoll = TextRenderer.nextRandom(6);
                        hits = 0;
                        if (musicOn)
                        {
                            music = new MidiPlayer();
                            music.load("/spin.mid", "audio/midi", 1);
                            MidiPlayer.start();
                        }
                        resultPending = true;
                        ++spinCount;
                        drumTurning = false;
                        // The loop thread pauses 1 s after a spin, and a further 1.2 s when sound
                        // is on.
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (Exception ex)
                        {
                        }
                        if (musicOn)
                        {
                            try
                            {
                                Thread.sleep(1200);
                            }
                            catch (InterruptedException ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                // Once the spin has finished, the right hand returns one frame per step.
                if (!drumTurning && rightHandIndex > 0)
                {
                    --rightHandIndex;
                }

                // The opponent's side ends when no hand is moving and the round is not over; turns
                // counts the finished side.
                if (!raising & !lowering & !roundOver & rightHandIndex == 0)
                {
                    //return to long table
                    nextState = 23;
                    ++turns;
                    drumTurning = false;
                }

                // After a loss, the opponent's body plays its frames up to the last, which then
                // allows the continue command.
                if (roundOver & bodyIndex < bodyFrames.length - 1)
                {
                    ++bodyIndex;
                }
                try
                {
                    // An extra 50 ms per step on this side, on top of run's 40 ms.
                    Thread.sleep(50);
                }
                catch (Exception ex)
                {
                }

                // The scene is drawn into frameBuffer here; paint only copies it.
                drawTable(frameGraphics);
                break;

            case 23: //long table
                // All animation on the player's side runs only while a turn is active.
                if (turnActive)
                {
                    // At the left hand's last frame during a spin, the first step sets slideY to
                    // 2, the lowered pose that drawTableBack draws, and the next step sets it to
                    // -2 and ends the spin.
                    if (leftHandIndex == playerLeftHands.length - 1 & drumTurning)
                    {
                        if (slideY == 0)
                        {
                            slideY = 2;
                        }
                        else
                        {
                            slideY = -2;
                            if (musicOn)
                            {
                                try
                                {
                                    Thread.sleep(1200);
                                }
                                catch (InterruptedException ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                            drumTurning = false;
                        }
                    }
                    // During a spin the left hand rises one frame per step, and the right hand
                    // with it; at the last frame the roll is drawn again and the spin counted.
                    if (spinning && drumTurning)
                    {
                        if (leftHandIndex == playerLeftHands.length - 1)
                        {
                            try
                            {
                                Thread.sleep(450);
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                        if (leftHandIndex < playerLeftHands.length - 1)
                        {
                            ++leftHandIndex;
                            ++playerHand;
                        }
                        else
                        {
                            // The roll is drawn only once per turn: later steps at the last frame
                            // keep resultPending and do not reroll.
                            if (!resultPending)
                            {
                                spinRoll = TextRenderer.nextRandom(6);
                                hits = 0;
                                if (musicOn)
                                {
                                    music = new MidiPlayer();
                                    music.load("/spin.mid", "audio/midi", 1);
                                    MidiPlayer.start();
                                }
                            }
                            resultPending = true;
                            ++spinCount;
                        }
                    }
                    // After the spin the left hand comes back down, with a 500 ms pause at its
                    // last frame, and spinning clears once it reaches 0.
                    if (!drumTurning)
                    {
                        if (leftHandIndex == playerLeftHands.length - 1)
                        {
                            try
                            {
                                Thread.sleep(500);
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                        if (leftHandIndex > 0)
                        {
                            slideY = 0;
                            --leftHandIndex;
                        }
                        else
                        {
                            spinning = false;
                        }
                    }
                    // After a spin, the right hand rises on its own while it is not being lowered.
                    if (playerHand < playerRightHands.length - 1 & resultPending & !spinning & !lowering)
                    {
                        ++playerHand;
                    }
                    // At the top while idle, each step counts an idle tick and pauses 400 ms.
                    if (playerHand == playerRightHands.length - 1 & idle)
                    {
                        ++idleTicks;
                        lowering = false;
                        try
                        {
                            Thread.sleep(400);
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                    // Resolution on the player's side happens when the hand is at the top and the
                    // trigger has been pressed.
                    if (playerHand == playerRightHands.length - 1 & triggerPulled)
                    {
                        // In single player, a losing roll is forced from the fourth turn on if
                        // there has been no spin in this stage.
                        if (!multiplayer && turns >= 4 && spinCount == 0)
                        {
                            spinRoll = 0;
                        }
                        // A 0 roll ends the round for the player. In single player it sets newGame,
                        // so the next Play from the menu is a fresh game.
                        if (spinRoll == 0)
                        {
                            roundOver = true;
                            if (!multiplayer)
                            {
                                newGame = true;
                            }
                            lowering = false;
                            playerHand = 0;
                            slideX = 0;
                            slideY = 0;
                            // A random closing text, chosen as string 40 plus nextRandom(7), shown
                            // over the table.
                            currentText = (String) TextRenderer.lines.elementAt(40 + TextRenderer.nextRandom(7));
                            popup = new ScrollableText(currentText, 94, 176, 1);
                            if (musicOn)
                            {
                                music = new MidiPlayer();
                                music.load("/shot.mid", "audio/midi", 1);
                                MidiPlayer.start();
                            }
                            if (vibrateOn)
                            {
                                Display.getDisplay(Roulette.instance).vibrate(600);
                            }
                        }
                        else
                        {
                            if (spinRoll < 5)
                            {
                                ++spinRoll;
                            }
                            else
                            {
                                spinRoll = 0;
                            }
                            if (musicOn)
                            {
                                music = new MidiPlayer();
                                music.load("/click.mid", "audio/midi", 1);
                                MidiPlayer.start();
                            }
                            ++hits;
                            // Hit payouts go to the current player in multiplayer and straight to
                            // totalScore in single player.
                            if (multiplayer)
                            {
                                playerScores[playerIndex] += rollPayout();
                            }
                            else
                            {
                                totalScore += rollPayout();
                            }
                        }
                        // triggerPulled flips back to false after each resolution, so one press fires
                        // once, and lowering brings the hand down.
                        triggerPulled = !triggerPulled;
                        lowering = true;
                    }
                    // The hand moves one frame per step while raising or lowering, and each flag
                    // clears at its end frame.
                    if (raising & playerHand < playerRightHands.length - 1)
                    {
                        ++playerHand;
                    }
                    else
                    {
                        raising = false;
                    }
                    if (lowering & playerHand > 0)
                    {
                        --playerHand;
                    }
                    else
                    {
                        lowering = false;
                    }
                    // At the top with the trigger pressed and the round running, the hand is sent
                    // down.
                    if (playerHand == playerRightHands.length - 1 & !roundOver & triggerPulled)
                    {
                        lowering = true;
                        raising = false;
                    }
                    // The player's turn ends once every hand is down: multiplayer moves to the
                    // next player's intro, wrapping after the last; single player returns to the
                    // opponent's side and counts the turn.
                    if (!raising & !lowering & !roundOver & playerHand == 0 & turnActive)
                    {
                        if (multiplayer)
                        {
                            nextState = 25;
                            if (playerIndex < playerNames.length - 1)
                            {
                                ++playerIndex;
                            }
                            else
                            {
                                playerIndex = 0;
                            }
                        }
                        else
                        {
                            nextState = 22;
                            ++turns;
                        }
                        turnActive = false;
                    }
                    // Entering this side sets raising, so the hand stops after one frame; at frame
                    // 1 drawLabels shows the spin and raise labels and the spin command is
                    // accepted.
                    if (playerHand == 1 & !lowering)
                    {
                        raising = false;
                    }
                    // Without triggerPulled, the hand stops at its last frame until a second
                    // press sets it.
                    if (playerHand == playerRightHands.length - 1 & !triggerPulled)
                    {
                        raising = false;
                    }
                    // After a loss the player's body plays its frames, with 30 ms extra per frame.
                    if (roundOver & playerFrame < playerFrames.length - 1)
                    {
                        ++playerFrame;
                        try
                        {
                            Thread.sleep(30);
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (Exception ex)
                    {
                    }
                }
                // Removal waits until the losing animation has finished and the slide-off has
                // cleared turnActive.
                if (multiplayer && roundOver & playerFrame == playerFrames.length - 1 & !turnActive)
                {
                    // removePlayer sets the next state itself, to the next player's intro or to
                    // the final result when one player is left.
                    removePlayer();
                    try
                    {
                        Thread.sleep(2000);
                    }
                    catch (Exception ex)
                    {
                    }
                }
                // drawTableBack both draws the scene and advances the losing slide, so the slide
                // moves once per step.
                drawTableBack(frameGraphics);
                break;
                
            case 24: //character introduction
                // enterState has already set stage to the character to load; a stage outside 0 to
                // 2 loads nothing.
                loadCharacter();
                if (showIntro)
                    nextState = 28;
                else
                {
                    // Without an intro, play goes straight to the side of the table recorded by
                    // returnToTable.
                    if(returnToTable)
                        nextState = 23;
                    else
                        nextState = 22;
                    showIntro = true;
                }
                spinRoll = TextRenderer.nextRandom(6);
                bodyIndex = 0;
                roundOver = false;
                handIndex = 0;
                rightHandIndex = 0;
                triggerPulled = false;

                // The player's table image is loaded here; entering the opponent's side replaces
                // it with the other table image.
                tableTop = TextRenderer.loadImage("/table_pl.png");
                drawTableBack(frameGraphics);
                // turnsLeft was drawn in enterState as well; this draw replaces that one.
                turnsLeft = 15 + TextRenderer.nextRandom(5);

                // loadCharacter has just replaced the animation arrays, so the previous
                // character's frames are no longer referenced; collection is requested three
                // times.
                Runtime.getRuntime().gc();
                Runtime.getRuntime().gc();
                Runtime.getRuntime().gc();
                break;
        }
    }

    /**
     * Executed on screen state changes.
     */
    private void enterState()
    {
        // Sets up nextState once before the switch; cases that return early set screenState
        // themselves, and the rest fall to the assignment at the end.
        switch (nextState)
        {
            case 0:
                //main menu
                background = TextRenderer.loadImage("/main.png");
                // The first main-menu row shows string 1 for a fresh game and string 2 otherwise.
                if (newGame)
                    menuItems[0][0] = 1;
                else
                    menuItems[0][0] = 2;
                // Returning to the main menu always leaves multiplayer mode.
                multiplayer = false;
                // The cursor goes back to the item the player came from: player count, options or
                // high scores; any other state puts it on the first item.
                switch (screenState)
                {
                    case 4: // Multiplayer
                    case 25:
                    case 27:
                        menuSection = 0;
                        menuCursor = 4;
                        screenState = nextState;
                        return;

                    case 1: //Options
                        menuSection = 0;
                        menuCursor = 2;
                        // If sound is on but the player was released, a new player is created and
                        // started.
                        if (musicOn && music == null)
                        {
                            music = new MidiPlayer();
                            MidiPlayer.start();
                        }
                        screenState = nextState;
                        return;

                    case 31: //Highscores
                        menuSection = 0;
                        menuCursor = 5;
                        screenState = nextState;
                        return;
                    default:
                        menuSection = 0;
                        menuCursor = 0;
                        screenState = nextState;
                        return;
                }

            // The result text is string 73 followed by totalScore, with string 38 added when the
            // score enters the high scores; newGame makes the next Play a fresh game.
            case 29:
            {
                //game won
                String text = (String) TextRenderer.lines.elementAt(73) + totalScore;
                if (insertHighScore())
                    text += TextRenderer.lines.elementAt(38);
                popup = new ScrollableText(text, 112, 146, 1);
                newGame = true;
                break;
            }

            case 31:
                //High scores
                currentText = TextRenderer.lines.elementAt(71) + "^";
                // One entry per high score with its rank from 1, name and score, appended after
                // string 71.
                for (int i = 0; i < highScores.length; ++i)
                {
                    currentText += "^" + (i + 1) + ":_" 
                            + highScoreNames[i] + "_" 
                            + highScores[i];
                }
                popup = new ScrollableText(currentText, panelWidth, 91, 2);
                break;

            case 4:
                //multiplayer - number of players
                menuSection = 2;
                menuCursor = 0;
                break;

            case 2:
            {
                String text = (String) TextRenderer.lines.elementAt(0);
                popup = new ScrollableText(text, 102, 91, 1);
                break;
            }
                
            case 5:
            {
                String text = (String) TextRenderer.lines.elementAt(18);
                popup = new ScrollableText(text, panelWidth, 91, 1);
                break;
            }

            case 1:
            {
                //Settings
                menuSection = 1;
                menuCursor = 0;
                // Rebuilds string 78 from label 77 and the current name each time, so the third
                // options row shows the name without repeating the label.
                String text = TextRenderer.lines.elementAt(77) + playerName;
                TextRenderer.lines.setElementAt(text, 78);
                break;
            }

            case 20:
                //loading screen
                background = TextRenderer.loadImage("/splash.png");
                loadBar = TextRenderer.loadImage("/loadbar.png");
                break;

            case 26:
                //VS stage
                playerScores = new int[playerCount];
                playerNames = new int[playerCount];
                menuSection = 3;
                menuCursor = 0;
                // The player list row gets one entry per player, each string 53, followed by a
                // number and name in drawMenu.
                menuItems[menuSection] = new int[playerCount];
                for (int i = 0; i < playerCount; ++i)
                {
                    menuItems[menuSection][i] = 53;
                    playerScores[i] = 0;
                    playerNames[i] = 54 + i;
                }
                // Each multiplayer game starts with an empty pot.
                pot = 0;
                break;
                
            case 25: //next player
                // The intro for the next player is string 52 and the player's name joined by "_".
                currentText = TextRenderer.lines.elementAt(52) + "_" + TextRenderer.lines.elementAt(playerNames[playerIndex]);
                popup = new ScrollableText(currentText, 94, 176, 1);
                break;

            case 27:
            {
                // Final result for the one player left: name, string 66 and that player's score.
                String text = TextRenderer.lines.elementAt(playerNames[playerIndex]) 
                        + (String) TextRenderer.lines.elementAt(66) + playerScores[playerIndex];
                popup = new ScrollableText(text, panelWidth, 146, 1);
                break;
            }

            case 28: //character intro text
            {
                String text = "";
                // The intro text depends on the stage; a stage outside 0 to 2 leaves the text
                // empty.
                switch(stage)
                {
                    case 0:
                        text = (String) TextRenderer.lines.elementAt(67);
                        break;
                        
                    case 1:
                        text = (String) TextRenderer.lines.elementAt(68);
                        break;
                        
                    case 2:
                        text = (String) TextRenderer.lines.elementAt(69);
                        break;
                }
                popup = new ScrollableText(text, 80, 176, 1);
                break;
            }
                
            case 30:
                // Clearing showRules means Play skips this state for the rest of the run.
                showRules = false;
                currentText = (String) TextRenderer.lines.elementAt(70);
                popup = new ScrollableText(currentText, 92, 90, 1);
                if (music != null)
                {
                    MidiPlayer.stop();
                    MidiPlayer.release();
                    music = null;
                }
                break;

            case 24:
                // stage moves to the next character here; tick then loads it. Coming from state
                // 21, stage was first lowered by one, so the same stage loads: 1 becomes 0 and
                // back to 1.
                ++stage;
                hits = 0;
                spinCount = 0;
                // roundScore is added only after a lost opponent round, the case in which the
                // continue command leads here.
                if (roundOver)
                {
                    totalScore += roundScore;
                    roundScore = 0;
                }
                tableTop = TextRenderer.loadImage("/table_pl.png");

                playerFrame = 0;
                playerHand = 0;
                roundOver = false;
                raising = false;
                lowering = false;
                resultPending = false;
                spinning = false;
                triggerPulled = false;
                slideX = 0;
                slideY = 0;
                idleTicks = 0;
                // idle is set so the new character's first top frame counts idle ticks until the
                // hand starts rising.
                idle = true;
                turns = 0;
                spinMark = 0;

                // Each character gets 15 + nextRandom(5) turns before the opponent's roll is
                // forced to 0.
                turnsLeft = 15 + TextRenderer.nextRandom(5);
                // Sound is stopped and released when a character is entered; music is null
                // afterwards.
                if (music != null)
                {
                    MidiPlayer.stop();
                    MidiPlayer.release();
                    music = null;
                }
                break;

            case 22:
                // The opponent's side uses the other table image, and the hand starts rising from
                // frame 0.
                tableTop = TextRenderer.loadImage("/table.png");
                bodyIndex = 0;
                roundOver = false;
                handIndex = 0;
                raising = true;
                lowering = false;
                resultPending = false;
                spinning = false;
                triggerPulled = false;
                slideX = 0;
                slideY = 0;
                idleTicks = 0;
                // The first resolution waits 2500 ms plus nextRandom(1500) after the hand reaches
                // the top.
                shotDelay = 2500 + TextRenderer.nextRandom(1500);
                --turnsLeft;
                // Recording this side means a resumed game continues on the opponent's side.
                returnToTable = false;
                break;

            case 21:
                // In multiplayer nextState is changed to 25 here, so the final assignment makes
                // state 25 current and tick never runs state 21.
                if (multiplayer)
                {
                    tableTop = TextRenderer.loadImage("/table_pl.png");
                    opponent = TextRenderer.loadImage("/opp.png");
                    nextState = 25;
                    playerIndex = 0;
                    currentText = TextRenderer.lines.elementAt(52) + "_" + TextRenderer.lines.elementAt(playerNames[playerIndex]);
                    popup = new ScrollableText(currentText, 94, 176, 1);

                    roundOver = false;
                    raising = true;
                    lowering = false;
                    resultPending = false;
                    spinning = false;
                    spinRoll = TextRenderer.nextRandom(6);
                    playerFrame = 0;
                    playerHand = 0;
                    leftHandIndex = 0;
                    turnActive = true;
                }
                else
                {
                    tableTop = TextRenderer.loadImage("/table_pl.png");
                    roundOver = false;
                    bodyIndex = 0;
                    handIndex = 0;
                    raising = true;
                    lowering = false;
                    resultPending = false;
                    spinning = false;
                    spinRoll = TextRenderer.nextRandom(6);
                    playerFrame = 0;
                    playerHand = 0;
                    leftHandIndex = 0;
                    turnActive = true;
                    hits = 0;
                    spinCount = 0;
                    // The per-stage bump counts are reset for each single-player start, whether
                    // fresh or resumed.
                    chances = new byte[]{2, 4, 7};
                    // newGame is true only for a fresh game: it is set after the player's round is
                    // lost or the game is won. Otherwise scores, stage and returnToTable carry
                    // over, and the intro is skipped so play resumes on the saved side of the
                    // table.
                    if (newGame)
                    {
                        roundScore = 0;
                        totalScore = 0;
                        stage = 0;
                        returnToTable = true;
                    }
                    else
                    {
                        showIntro = false;
                    }
                }
                break;

            case 23:
                // Each entry resets the player's pose and starts the hand rising from frame 0,
                // with idle cleared so the trigger can be used.
                tableTop = TextRenderer.loadImage("/table_pl.png");
                playerFrame = 0;
                playerHand = 0;
                roundOver = false;
                raising = true;
                lowering = false;
                resultPending = false;
                spinning = false;
                triggerPulled = false;
                slideX = 0;
                slideY = 0;
                idleTicks = 0;
                idle = false;
                turnActive = true;
                returnToTable = true;
                // Only single player spends a turn from turnsLeft on this side.
                if (!multiplayer)
                    --turnsLeft;
                break;
        }
        screenState = nextState;
    }

    /**
     * Draws the current menu.
     */
    private void drawMenu(Graphics g)
    {
        // Rows start at y 65 and are 11 pixels apart; the list is centered per row except on the
        // player list, which starts at x 35.
        int topAnchor = 0, leftAnchor = 0;
        int startY = 65;
        for (int i = topAnchor; i < menuItems[menuSection].length; ++i)
        {
            int startX = leftAnchor;
            if (screenState == 26)
            {
                startX += 35; //list all
            }
            else
            {
                startX += (132 - TextRenderer.measureText((String)TextRenderer.lines.elementAt(menuItems[menuSection][i]),1,0)) / 2;
            }
            if (i == menuCursor)
            {
                g.setClip(0, 0, 132, 176);
                // The pointer image sits 10 pixels left of the selected row's text.
                g.drawImage(pointer, startX - pointer.getWidth() - 10, startY + 2, 0);
            }

            //draw text
            TextRenderer.drawText(g, startX, startY, (String)TextRenderer.lines.elementAt(menuItems[menuSection][i]), 1, 0);
            if (screenState == 4) //display multiplayer numbers
            {
                // The player count is drawn right after the row's text.
                TextRenderer.drawText(g, startX + TextRenderer.measureText((String)TextRenderer.lines.elementAt(menuItems[menuSection][i]),1,0), startY, String.valueOf(playerCount), 1, 0);
            }
            
            if (screenState == 26) // player numbers and names
            {
                TextRenderer.drawText(g, startX + TextRenderer.measureText((String)TextRenderer.lines.elementAt(menuItems[menuSection][i]),1,0), startY, String.valueOf(i + 1), 1, 0);
                // The name's x is the width of the label text with "24" appended, which leaves
                // room after the player number.
                TextRenderer.drawText(g, startX + TextRenderer.measureText((String)TextRenderer.lines.elementAt(menuItems[menuSection][i]) + 24,1,0), startY, (String)TextRenderer.lines.elementAt(playerNames[i]), 1, 0);
            }
            startY += 11;
        }
    }

    /**
     * Handles the pending key command for the current state.
     */
    private void handleInput()
    {
        // At most one command is handled per loop step, and it is cleared at the end whatever
        // state is showing.
        if (inputPending)
        {
            switch (screenState)
            {
                case 0://main menu
                    switch (inputAction)
                    {
                        case 1: //Up
                            // Up and down wrap: up on the first of 7 main rows moves to row 6,
                            // down on row 6 moves to row 0.
                            if (menuCursor > 0)
                                --menuCursor;
                            else
                                menuCursor = menuItems[menuSection].length - 1;
                            break;

                        case 3: //Down
                            if (menuCursor < menuItems[menuSection].length - 1)
                                ++menuCursor;
                            else
                                menuCursor = 0;
                            break;

                        case 9: //pfire
                            // Cursor positions match the order of menuItems row 0, so reordering
                            // that row requires changing these cases too.
                            switch (menuCursor)
                            {
                                case 0: //play
                                    // State 30 shows its text at most once per run, since entering
                                    // it clears showRules; after that, Play goes directly to state
                                    // 21.
                                    if (showRules && newGame)
                                    {
                                        nextState = 30;
                                    }
                                    else
                                    {
                                        nextState = 21;
                                    }
                                    break;

                                case 1:
                                    nextState = 2;
                                    break;

                                case 2: //Options
                                    nextState = 1;
                                    break;

                                case 3:
                                    nextState = 5;
                                    break;

                                case 4: //Multiplayer
                                    nextState = 4;
                                    break;

                                case 5: //High scores
                                    nextState = 31;
                                    break;

                                case 6: //Exit
                                    nextState = 6;
                                    break;
                            }
                            break;
                    }
                    break;

                case 100: //character input
                    switch (inputAction)
                    {
                        case 1: //up
                            // Up moves one row back unless the cursor is already in the first row.
                            if ((gridCursor - gridStart) / gridStep > 0)
                                gridCursor -= gridStep;
                            break;

                        case 3: //down
                            // Down moves one row forward and clamps to the last cell: 30 becomes
                            // 41, while 37 would pass 47 and becomes 47.
                            if ((gridCursor - gridStart) / gridStep < gridRows - 1)
                            {
                                if (gridCursor + gridStep > gridEnd - 1)
                                    gridCursor = gridEnd - 1;
                                else
                                    gridCursor += gridStep;
                            }
                            break;

                        case 4: //left
                            // Left and right move through the glyph indices in order, crossing row
                            // ends, and stop at the first and last cells.
                            if (gridCursor > gridStart)
                                --gridCursor;
                            break;

                        case 2: //right
                            if (gridCursor < gridEnd - 1)
                                ++gridCursor;
                            break;

                        case 5: //backspace
                            if (typedText.length() != 0)
                                typedText = typedText.substring(0, typedText.length() - 1);
                            break;

                        case 9:
                            // fontChars maps the glyph index to a character code, stored as an
                            // Integer; at most 7 characters are accepted.
                            if (typedText.length() < 7)
                                typedText += (char) ((Integer)TextRenderer.fontChars.elementAt(gridCursor)).intValue();
                            break;

                        case 6: //done command
                            // The typed text goes to playerName from options, or into the name
                            // string of the selected player from the player list, which saveGame
                            // stores.
                            if (returnState == 1)
                                playerName = typedText;
                            if (returnState == 26)
                                TextRenderer.lines.setElementAt(typedText, playerNames[menuCursor]);
                            nextState = returnState;
                            break;
                    }
                    break;

                case 2: //panel 1
                case 5:
                case 31: //highscores
                    switch (inputAction)
                    {
                        case 1:
                            // Scrolling is handled by the popup itself.
                            popup.scrollUp();
                            break;

                        case 3:
                            popup.scrollDown();
                            break;

                        case 6: //back
                            nextState = 0;
                            break;
                    }
                    break;

                case 1: //options
                    if (inputPending)
                    {
                        switch (inputAction)
                        {
                            case 1: //up
                                if (menuCursor > 0)
                                    --menuCursor;
                                else
                                    menuCursor = menuItems[menuSection].length - 1;
                                break;

                            case 3: //down
                                if (menuCursor < menuItems[menuSection].length - 1)
                                    ++menuCursor;
                                else
                                    menuCursor = 0;
                                break;

                            case 6:
                            case 9: //back
                                // Rows 0 and 1 return to the main menu; on row 2 these keys change
                                // no state. The cursor is set to 2 either way.
                                switch (menuCursor)
                                {
                                    case 0:
                                        nextState = 0;
                                        break;

                                    case 1:
                                        nextState = 0;
                                        break;
                                }
                                menuCursor = 2;
                                break;

                            case 2: //change item
                            case 4:
                            case 5:
                                //check current row and apply settings
                                switch (menuCursor)
                                {
                                    case 0: //music option
                                        if (menuItems[menuSection][menuCursor] == 10)
                                        {
                                            menuItems[menuSection][menuCursor] = 9;
                                        }
                                        else
                                        {
                                            menuItems[menuSection][menuCursor] = 10;
                                        }
                                        musicOn = !musicOn;
                                        break;

                                    case 1: //vibrations option
                                        if (menuItems[menuSection][menuCursor] == 12)
                                        {
                                            menuItems[menuSection][menuCursor] = 11;
                                        }
                                        else
                                        {
                                            menuItems[menuSection][menuCursor] = 12;
                                        }
                                        vibrateOn = !vibrateOn;
                                        break;

                                    case 2: //player name edit window
                                        returnState = screenState;
                                        nextState = 100;
                                        // The grid starts from a copy of the current name.
                                        typedText = new String(playerName);
                                        break;
                                }
                                break;
                        }
                    }
                    break;

                case 27: //next player
                case 29: //continue
                    // The command key returns to the main menu, and up or down scroll the result
                    // text.
                    if (inputAction == 6)
                    {
                        nextState = 0;
                        menuSection = 0;
                    }
                    if (inputAction == 1) //up
                    {
                        popup.scrollUp();
                    }
                    if (inputAction == 3) //down
                    {
                        popup.scrollDown();
                    }
                    break;

                case 26: //set player names
                    switch (inputAction)
                    {
                        case 1: //Up
                            if (menuCursor > 0)
                                --menuCursor;
                            else
                                menuCursor = menuItems[menuSection].length - 1;
                            break;

                        case 3: //Down
                            if (menuCursor < menuItems[menuSection].length - 1)
                                ++menuCursor;
                            else
                                menuCursor = 0;
                            break;

                        case 6: //done
                            nextState = 21;
                            multiplayer = true;
                            break;

                        case 9: //select
                            returnState = screenState;
                            nextState = 100;
                            // The grid starts from the selected player's current name.
                            typedText = new String((String)TextRenderer.lines.elementAt(playerNames[menuCursor]));
                            break;

                        case 4: //previous
                            // Left and right cycle the selected player through the name strings 54
                            // to 65.
                            previousName();
                            break;

                        case 2: //next
                            nextName();
                            break;
                        case 5:
                            nextState = 4;
                            break;
                    }
                    break;

                case 28: //character intro
                    switch (inputAction)
                    {
                        case 6: //continue
                            nextState = 23;
                            break;
                        case 1:
                            popup.scrollUp();
                            break;

                        case 3:
                            popup.scrollDown();
                            break;
                    }
                    break;

                case 30:
                    switch (inputAction)
                    {
                        case 6: //continue
                            nextState = 21;
                            break;
                        case 1:
                            popup.scrollUp();
                            break;

                        case 3:
                            popup.scrollDown();
                            break;
                    }
                    break;

                case 4:
                    switch (inputAction)
                    {
                        case 6:
                        case 9: //next
                            nextState = 26; // set names
                            break;

                        case 3:
                        case 4: //down
                            // The count wraps between 2 and 6: down at 2 gives 6, up at 6 gives 2.
                            if (playerCount > 2)
                                --playerCount;
                            else
                                playerCount = 6;
                            break;

                        case 1:
                        case 2: //up
                            if (playerCount < 6)
                                ++playerCount;
                            else
                                playerCount = 2;
                            break;
                        case 5: //back
                            nextState = 0;
                            break;
                    }
                    break;

                case 22: //play round
                    switch (inputAction)
                    {
                        case 6:  //continue
                        case 9:
                            // Continue is accepted only after a loss, once the opponent's body has
                            // reached its last frame.
                            if (roundOver)
                            {
                                if (bodyIndex == bodyFrames.length - 1)
                                {
                                    if (stage == 2) //last stage won
                                    {
                                        nextState = 29;
                                        // On the last stage roundScore is added here, before
                                        // enterState builds the result and high-score entry from
                                        // totalScore.
                                        totalScore += roundScore;
                                    }
                                    else
                                    {
                                        // Earlier stages go to the next character, where
                                        // roundScore is added because roundOver is still set.
                                        nextState = 24;
                                    }
                                }
                            }
                            break;

                        case 5: //back
                            nextState = 0;
                            break;
                    }
                    break;

                case 25:
                    if (inputAction == 5) //back
                    {
                        nextState = 0;
                        menuSection = 0;
                    }
                    // Continue resets the player's pose and takes the next player to the table.
                    if (inputAction == 6)
                    {
                        nextState = 23;
                        playerFrame = 0;
                        playerHand = 0;
                        roundOver = false;
                        raising = false;
                        lowering = false;
                        resultPending = false;
                        spinning = false;
                        triggerPulled = false;
                        slideX = 0;
                        slideY = 0;
                    }
                    break;

                case 23: //Long table
                    switch (inputAction)
                    {
                        case 5:
                            // A spin is accepted only with the hand at frame 1 and no spin yet in
                            // this turn.
                            if (playerHand == 1 && !resultPending)
                            {
                                spinning = true;
                                drumTurning = true;
                                turnActive = true;
                            }
                            // After a loss, or with the hand at the top, this key leaves to the
                            // main menu.
                            if (playerFrame == playerFrames.length - 1 || playerHand == playerRightHands.length - 1)
                                nextState = 0;
                            break;

                        case 9:
                            // Fire leaves to the main menu only once the turn has ended and the
                            // left hand is down.
                            if (!turnActive & leftHandIndex == 0)
                                nextState = 0;
                            break;

                        case 6:
                            // No new raise starts during a spin or while the hand is coming down.
                            if (!spinning & !lowering)
                            {
                                raising = true;
                                lowering = false;
                                turnActive = true;
                                // The first press raises the hand. A press at the last frame, with
                                // idle cleared, sets triggerPulled so tick resolves the roll.
                                if (playerHand == playerRightHands.length - 1 & !idle)
                                {
                                    triggerPulled = true;
                                }
                            }
                            break;
                    }
                    break;
            }
        }
        inputPending = false;
        inputAction = 0;
    }

    /**
     * Renders the stage backdrop into the table buffer, shifted
     * horizontally by the given offset.
     */
    private void drawScrollingBackground(int offset)
    {
        // Renders the current stage's backdrop into tableBuffer, tiling each row horizontally from
        // offset until x 132; the images are loaded on every call.
        Graphics g = tableBuffer.getGraphics();
        Image head = null, mainBody = null, bottom = null, filler = null;
        final int color1 = 0x3D5445, color2 = 0x6C4B1C, color3 = 0x502716;
        switch (stage)
        {
            case 2:
                head = TextRenderer.loadImage("/back_3/1.png");
                mainBody = TextRenderer.loadImage("/back_3/4.png");
                bottom = TextRenderer.loadImage("/back_3/3.png");
                filler = TextRenderer.loadImage("/back_3/2.png");
                g.setClip(0, 0, 132, 176);
                // i is declared in this case and used by the later cases as well, which only
                // reassign it; after each inner loop it holds the tile count.
                int i = 0;
                for (int j = offset; j < 132; j += head.getWidth())
                    g.drawImage(head, j, 0, 0);
                for (int j = offset; j < 132; j += mainBody.getWidth())
                {
                    g.drawImage(mainBody, j, head.getHeight(), 0);
                    // After this loop i is 60, so the filler sits below 60 bottom tiles.
                    for (i = 0; i < 60; ++i)
                        g.drawImage(bottom, j, head.getHeight() + mainBody.getHeight() + bottom.getHeight() * i, 0);
                    g.drawImage(filler, j, head.getHeight() + mainBody.getHeight() + bottom.getHeight() * i, 0);
                }
                // offset is reused as the y just below the tiled art; the remainder is filled with
                // the stage color. If the art reaches the screen bottom, the fill height is zero
                // or less and nothing is drawn.
                offset = head.getHeight() + mainBody.getHeight() + bottom.getHeight() * i + filler.getHeight();
                g.setColor(color3);
                g.fillRect(0, offset, 132, 176 - offset);
                break;
                    
            case 1:
                head = TextRenderer.loadImage("/back_2/1.png");
                mainBody = TextRenderer.loadImage("/back_2/2.png");
                bottom = TextRenderer.loadImage("/back_2/3.png");
                g.setClip(0, 0, 132, 176);
                i = 0;
                for (int j = offset; j < 132; j += head.getWidth())
                {
                    g.drawImage(head, j, 0, 0);
                    // Four body tiles below the head, then the bottom image; for example with a
                    // 20-pixel head, 30-pixel body and 10-pixel bottom the art ends at 20 + 120 +
                    // 10 = 150 and the color fills the last 26 rows.
                    for (i = 0; i < 4; ++i)
                        g.drawImage(mainBody, j, head.getHeight() + mainBody.getHeight() * i, 0);
                    g.drawImage(bottom, j, head.getHeight() + mainBody.getHeight() * i, 0);
                }
                offset = head.getHeight() + mainBody.getHeight() * i + bottom.getHeight();
                g.setColor(color2);
                g.fillRect(0, offset, 132, 176 - offset);
                break;

            case 0:
                head = TextRenderer.loadImage("/back_1/1_.png");
                mainBody = TextRenderer.loadImage("/back_1/2_.png");
                bottom = TextRenderer.loadImage("/back_1/3_.png");
                g.setClip(0, 0, 132, 176);
                i = 0;
                // This stage steps by the body width, while stage 1 steps by the head width.
                for (int j = offset; j < 132; j += mainBody.getWidth())
                {
                    g.drawImage(head, j, 0, 0);
                    for (i = 0; i < 4; ++i)
                        g.drawImage(mainBody, j, head.getHeight() + mainBody.getHeight() * i, 0);
                    g.drawImage(bottom, j, head.getHeight() + mainBody.getHeight() * i, 0);
                }
                offset = head.getHeight() + mainBody.getHeight() * i + bottom.getHeight();
                g.setColor(color1);
                g.fillRect(0, offset, 132, 176 - offset);
                break;
        }
    }

    /**
     * Draws current active labels and tap areas.
     */
    private void drawLabels(Graphics g)
    {
        //Long table
        if (screenState == 23)
        {
            // Labels sit at the bottom: left ones centered in 54 pixels from x 5, right ones from
            // x 70, so a 20-pixel label on the left starts at 22.
            g.setColor(0);
            g.setClip(0, 0, 132, 176);

            if (!lowering)
            {
                // At hand frame 1 the spin label shows until a spin has happened, and the raise
                // label always.
                if (playerHand == 1)
                {
                    if (!resultPending)
                        TextRenderer.drawText(g, 5 + (54 - TextRenderer.measureText((String) TextRenderer.lines.elementAt(49),0,0)) / 2, 165, (String) TextRenderer.lines.elementAt(49),0,0);
                    TextRenderer.drawText(g, 70 + (54 - TextRenderer.measureText((String) TextRenderer.lines.elementAt(51),0,0)) / 2, 165, (String) TextRenderer.lines.elementAt(51),0,0);
                }
                // At the top, with idle cleared and the round running, the trigger label replaces
                // it on the right.
                if (playerHand == playerRightHands.length - 1 & !idle & !roundOver)
                {
                    TextRenderer.drawText(g, 70 + (54 - TextRenderer.measureText((String) TextRenderer.lines.elementAt(50),0,0)) / 2, 165, (String) TextRenderer.lines.elementAt(50),0,0);
                }
            }
            // && binds tighter than ||, so this is a finished losing animation, or the hand at the
            // top with idle cleared.
            if (playerFrame == playerFrames.length - 1 || playerHand == playerRightHands.length - 1 && !idle)
            {
                if (!multiplayer)
                    TextRenderer.drawText(g, 5 + (54 - TextRenderer.measureText((String) TextRenderer.lines.elementAt(30),0,0)) / 2, 165, (String) TextRenderer.lines.elementAt(30),0,0);
            }
        }

        //Short table
        if (screenState == 22)
        {
            // The right label shows only when the continue command is accepted, after the
            // opponent's body has reached its last frame.
            if (bodyIndex == bodyFrames.length - 1)
                TextRenderer.drawText(g, 70 + (54 - TextRenderer.measureText((String) TextRenderer.lines.elementAt(15),0,0)) / 2, 165, (String) TextRenderer.lines.elementAt(15),0,0);
            TextRenderer.drawText(g, 5 + (54 - TextRenderer.measureText((String) TextRenderer.lines.elementAt(30),0,0)) / 2, 165, (String) TextRenderer.lines.elementAt(30),0,0);
        }

        if (screenState == 25)
        {
            g.setColor(0);
            g.setClip(0, 0, 132, 176);
            TextRenderer.drawText(g, 5 + (54 - TextRenderer.measureText((String) TextRenderer.lines.elementAt(30),0,0)) / 2, 165, (String) TextRenderer.lines.elementAt(30),0,0);
            TextRenderer.drawText(g, 70 + (54 - TextRenderer.measureText((String) TextRenderer.lines.elementAt(35),0,0)) / 2, 165, (String) TextRenderer.lines.elementAt(35),0,0);
        }

        if (screenState == 26)
        {
            TextRenderer.drawText(g, 0, 166, (String) TextRenderer.lines.elementAt(33),0,0);
            TextRenderer.drawText(g, 132 - TextRenderer.measureText((String) TextRenderer.lines.elementAt(35),0,0), 166, (String) TextRenderer.lines.elementAt(35),0,0);
            TextRenderer.drawText(g, (132 - TextRenderer.measureText((String) TextRenderer.lines.elementAt(16),0,0)) / 2, 166, (String) TextRenderer.lines.elementAt(16),0,0);
        }

        if (screenState == 4)
        {
            TextRenderer.drawText(g, 0, 166, (String) TextRenderer.lines.elementAt(33),0,0);
            TextRenderer.drawText(g, 132 - TextRenderer.measureText((String) TextRenderer.lines.elementAt(15),0,0), 166, (String) TextRenderer.lines.elementAt(15),0,0);
        }

        if (screenState == 27 || screenState == 29)
        {
            TextRenderer.drawText(g, 132 - TextRenderer.measureText((String) TextRenderer.lines.elementAt(35),0,0), 166, (String) TextRenderer.lines.elementAt(35),0,0);
        }

        if (screenState == 2 || screenState == 5 || screenState == 31)
        {
            TextRenderer.drawText(g, 132 - TextRenderer.measureText((String) TextRenderer.lines.elementAt(14),0,0), 166, (String) TextRenderer.lines.elementAt(14),0,0);
        }

        if (screenState == 28 || screenState == 30)
        {
            TextRenderer.drawText(g, 132 - TextRenderer.measureText((String) TextRenderer.lines.elementAt(35),0,0), 166, (String) TextRenderer.lines.elementAt(35),0,0);
        }
        if (screenState == 1)
        {
            TextRenderer.drawText(g, 132 - TextRenderer.measureText((String) TextRenderer.lines.elementAt(35),0,0), 166, (String) TextRenderer.lines.elementAt(35),0,0);
            TextRenderer.drawText(g, 0, 166, (String) TextRenderer.lines.elementAt(16),0,0);
        }
        if (screenState == 100)
        {
            TextRenderer.drawText(g, 132 - TextRenderer.measureText((String) TextRenderer.lines.elementAt(35),0,0), 166, (String) TextRenderer.lines.elementAt(35),0,0);
            TextRenderer.drawText(g, 0, 166, (String) TextRenderer.lines.elementAt(21),0,0);
            TextRenderer.drawText(g, (132-TextRenderer.measureText((String) TextRenderer.lines.elementAt(22),0,0))/2, 166, (String) TextRenderer.lines.elementAt(22),0,0);
        }
        
    }

    /**
     * Draws any active score counter.
     */
    private void drawScore(Graphics g)
    {
        // Score is centered in a 41-pixel box from x 5; multiplayer shows the current player's
        // score and name, single player the total on the player's side and the round score on the
        // opponent's side.
        String text = "";
        g.setClip(0, 0, 132, 176);
        if (multiplayer)
        {
            text = String.valueOf(playerScores[playerIndex]);
            TextRenderer.drawText(g, 87 + (41 - TextRenderer.measureText((String) TextRenderer.lines.elementAt(playerNames[playerIndex]),1,0)) / 2, 4, (String) TextRenderer.lines.elementAt(playerNames[playerIndex]), 1, 0);
        }
        else
        {
            if (screenState == 23)
            {
                text = String.valueOf(totalScore);
            }
            if (screenState == 22)
            {
                text = String.valueOf(roundScore);
            }
        }
        TextRenderer.drawText(g, 5 + (41 - TextRenderer.measureText(text,0,0)) / 2, 4, text, 0,0);
    }

    /**
     * Player events are used only to restart the background music when it reaches its end while a
     * menu or text state is showing.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        if (musicOn)
        {
            if ((screenState == 0 || screenState == 1 || screenState == 4 || 
                    screenState == 26 || screenState == 5 || screenState == 2 || 
                    screenState == 29) && music != null)
            {
                if (event == "endOfMedia")
                {
                    if (MidiPlayer.currentPath == "/back.mid")
                    {
                        music = new MidiPlayer();
                        music.load("/back.mid", "audio/midi", 1);
                        MidiPlayer.start();
                    }
                }
            }
        }
    }

    /**
     * Cycles the selected player's name through strings 54 to 65: 65 wraps to 54.
     */
    private void nextName()
    {
        if (playerNames[menuCursor] < 65)
        {
            ++playerNames[menuCursor];
        }
        else
        {
            playerNames[menuCursor] = 54;
        }
    }

    /**
     * Cycles backwards: 54 wraps to 65.
     */
    private void previousName()
    {
        if (playerNames[menuCursor] > 54)
        {
            --playerNames[menuCursor];
        }
        else
        {
            playerNames[menuCursor] = 65;
        }
    }

    /**
     * Drops the current player: the score goes to pot, later entries move down one, and both
     * arrays are copied into arrays one shorter.
     */
    private void removePlayer()
    {
        int[] remaining = new int[playerNames.length - 1];
        pot += playerScores[playerIndex];
        //remove player entry number from name list
        for (int i = playerIndex; i < playerNames.length - 1; ++i)
        {
            playerNames[i] = playerNames[i + 1];
            playerScores[i] = playerScores[i + 1];
        }
        for (int i = 0; i < remaining.length; ++i)
        {
            remaining[i] = playerScores[i];
        }
        playerScores = remaining;
        remaining = new int[playerNames.length - 1];
        for (int i = 0; i < remaining.length; ++i)
        {
            remaining[i] = playerNames[i];
        }
        playerNames = remaining;
        // If the last player was removed, the index would point past the end, so it wraps to 0.
        if (playerIndex == remaining.length) //reset index
            playerIndex = 0;
        if (playerNames.length == 1)
        {
            nextState = 27;
        }
        else
        {
            nextState = 25;
        }
    }

    /**
     * Computes score contributions for a given player roll.
     */
    private int rollPayout()
    {
        // hits has already been raised for this hit. For example, hits 2, nextRandom(101)
        // returning 40 and spinCount 1 give 100 + 80 + 250 = 430.
        return 100
                + TextRenderer.nextRandom(101) * hits
                + 250 * spinCount;
    }

    private void drawProgress(Graphics g)
    {
        // The bar image is centered at y 154; a black rectangle covers its unfilled part and
        // shrinks as loadStep grows.
        int atX = (132 - loadBar.getWidth()) / 2;
        g.setClip(0, 0, 132, 176);
        g.setColor(0x000000);
        g.drawImage(loadBar, atX, 154, 0);
        // With a 110-pixel bar, 8 steps and loadStep 2, the cover starts 5 + 200 / 8 = 30 pixels
        // in and is 600 / 8 + 1 = 76 wide.
        g.fillRect(atX + 5 + (loadStep) * (loadBar.getWidth() - 10) / loadSteps, 157, (loadSteps - loadStep) * (loadBar.getWidth() - 10) / loadSteps + 1,4);
    }

    /**
     * Maps key codes to commands.
     */
    private void handleKey(int keyCode)
    {
        // Codes 48 to 57 are the MIDP digit keys, 42 is star and 35 is pound. The codes 1, 2, 5, 6
        // and 8 are also accepted as raw key codes; they equal the Canvas game action constants
        // UP, LEFT, RIGHT, DOWN and FIRE.
        switch (keyCode)
        {
            case 50:
            case 1: //2 or up
                inputAction = 1; //up command
                inputPending = true;
                return;

            case 55:
                inputAction = 17;
                inputPending = true;
                return;

            case 57:
                inputAction = 19;
                inputPending = true;
                return;

            case 48:
                inputAction = 10;
                inputPending = true;
                return;

            case 56:
            case 6: //8 or down
                inputAction = 3; //down command
                inputPending = true;
                return;

            case 52:
            case 2: //4 or left
                inputAction = 4; //left command
                inputPending = true;
                return;

            case 54:
            case 5: //6 or right
                inputAction = 2; //right command
                inputPending = true;
                return;

            case -4:
                inputAction = 6; //select softkey
                inputPending = true;
                return;

            case -1:
                inputAction = 5; //left softkey
                inputPending = true;
                return;

            case 42:
                inputAction = 5; //left command
                inputPending = true;
                return;

            case 35:
                inputAction = 6; //right command
                inputPending = true;
                return;

            case 53:
            case 8: //fire or 5
                inputAction = 9; //pfire or pselect command
                inputPending = true;
                return;

            default:
                try
                {
                    // Other keys are mapped through their game action; an unmapped action clears
                    // any pending command.
                    switch (this.getGameAction(keyCode))
                    {
                        case 1: //game up
                            inputAction = 1; //up command
                            inputPending = true;
                            return;

                        case 2: //game left
                            inputAction = 4; //left command
                            inputPending = true;
                            return;

                        case 6: //game down
                            inputAction = 3; //down command
                            inputPending = true;
                            return;

                        case 5: //game right
                            inputAction = 2; //right command
                            inputPending = true;
                            return;

                        case 8: //game fire
                            inputAction = 9; //pfire or pselect command
                            inputPending = true;
                            return;

                        default:
                            inputAction = 0;
                            inputPending = false;
                            return;
                    }
                }
                catch (Exception ex)
                {
                }
        }
    }

    /**
     * Draws a frame built from slices of one image: its top 6 rows, its rows 6 to 10 repeated
     * every 5 pixels, and a 6-row bottom slice, then the popup text inside.
     */
    private static void drawPopupArea(Graphics g, int textHeight,
            ScrollableText panel)
    {
        Image img = TextRenderer.loadImage("/area.png");
        int areaHeight = 0;
        // Text taller than the screen is shown in an 88-pixel area and scrolled.
        if (textHeight > 176)
            textHeight = 88;
        int x = (132 - img.getWidth()) / 2;
        // Centers the frame vertically: a 50-pixel text gives y = (176 - 50 - 12) / 2 = 57.
        int y = (176 - textHeight - 12) / 2;
        g.setClip(x, y, img.getWidth(), 6);
        g.drawImage(img, x, y, 0);
        y = (176 - textHeight - 12) / 2 + 6;
        // The middle grows in 5-pixel steps until it reaches textHeight, so 52 rounds up to 55.
        for (areaHeight = 0; areaHeight < textHeight; areaHeight += 5)
        {
            g.setClip(x, y, img.getWidth(), 5);
            g.drawImage(img, x, y - 6, 0);
            y += 5;
        }
        g.setClip(x, y, img.getWidth(), 6);
        // Drawing the image 11 pixels up with a 6-pixel clip shows its bottom slice.
        g.drawImage(img, x, y - 6 - 5, 0);
        x = (132 - img.getWidth() + 10) / 2;
        y = (176 - textHeight - 12) / 2 + 5;
        g.setClip(x, y, 94, areaHeight);
        // The text is clipped to 94 pixels by the frame height and laid out 91 pixels wide.
        panel.draw(x, y, 91, areaHeight, g);
    }

    /**
     * Like drawPopupArea, but any width at least as wide as the image. The left edge comes from
     * the image's left part at x, the right edge from the image shifted 5 pixels left at ox, and
     * the two overlap in the middle. A top of -1 centers the frame vertically.
     */
    private void drawScrollPanel(Graphics g, int top, int textHeight, int width,
            ScrollableText panel)
    {
        int x, y;

        Image img = TextRenderer.loadImage("/area.png");
        int areaHeight = 0;
        // A width narrower than the image uses the single-image frame instead.
        if (img.getWidth() > width)
        {
            drawPopupArea(g, textHeight, panel);
            return;
        }
        if (textHeight >= 88)
            textHeight = 88;
        x = (132 - width) / 2;
        // ox is chosen so the right copy, drawn at ox - 5, ends at x + width: with width 120 and a
        // 100-pixel image, x is 6, ox is 31 and the copy spans 26 to 126.
        int ox = x + width - img.getWidth() + 5;
        if (top == -1)
        {
            y = (176 - textHeight - 12) / 2; //center
        }
        else
        {
            y = top; //upper side or any other Y coordinate
        }
        g.setClip(x, y, img.getWidth(), 6);
        g.drawImage(img, x, y, 0);
        g.setClip(ox, y, img.getWidth(), 6);
        g.drawImage(img, ox - 5, y, 0);
        y += 6;
        // Each 5-pixel middle slice is drawn for both halves, so both edges grow together.
        for (areaHeight = 0; areaHeight < textHeight; areaHeight += 5)
        {
            g.setClip(x, y, img.getWidth(), 5);
            g.drawImage(img, x, y - 6, 0);
            g.setClip(ox, y, img.getWidth(), 5);
            g.drawImage(img, ox - 5, y - 6, 0);
            y += 5;
        }
        g.setClip(x, y, img.getWidth(), 6);
        g.drawImage(img, x, y - 5 - 6, 0);
        g.setClip(ox, y, img.getWidth(), 6);
        g.drawImage(img, ox - 5, y - 5 - 6, 0);

        // Text starts 4 pixels inside the frame's left edge and is laid out 10 pixels narrower
        // than the frame.
        x = (132 - width + 8) / 2;
        if (top == -1)
        {
            y = (176 - textHeight - 12) / 2 + 5; //center
        }
        else
        {
            y = top + 5; //upper side or any other Y coordinate
        }
        g.setClip(x, y, width, areaHeight);
        panel.draw(x, y, width - 10, areaHeight, g);
    }

    /**
     * Draws a single text line centered in a 94-pixel frame; on the character grid the frame is
     * placed below the grid.
     */
    private void drawTextPanel(Graphics g, int textHeight, String s)
    {
        int areaHeight = 0;

        Image img = TextRenderer.loadImage("/area.png");
        int x = (132 - img.getWidth()) / 2;
        int y = (176 - textHeight - 12) / 2; //y -12
        if (screenState == 100)
            y = (176 - 9 * gridRows) / 2 + 5 * 9 + 5 + 10;
        g.setClip(x, y, img.getWidth(), 6);
        g.drawImage(img, x, y, 0);
        y += 6;
        for (areaHeight = 0; areaHeight < textHeight; areaHeight += 5)
        {
            g.setClip(x, y, img.getWidth(), 5);
            g.drawImage(img, x, y - 6, 0);
            y += 5;
        }
        g.setClip(x, y, img.getWidth(), 6);
        g.drawImage(img, x, y - 5 - 6, 0);

        x = (132 - img.getWidth()) / 2 + 3;
        y = (176 - textHeight - 12) / 2 + 7;
        if (screenState == 100)
            y = (176 - 9 * gridRows) / 2 + 5 * 9 + 7 + 5 + 10;
        g.setClip(x, y, 94, areaHeight);
        // The line is centered within 94 pixels from x; it does not wrap or scroll.
        TextRenderer.drawText(g, x + (94 - TextRenderer.measureText(s,1,0)) / 2, y, s,1,0);
    }

    private void drawTable(Graphics g)
    {
        // Draws the opponent's side: backdrop, table image aligned to the bottom, then body and
        // hands, with hands placed relative to the current body offset.
        g.setClip(0, 0, 132, 176);
        
        g.drawImage(tableBuffer, 0, 0, 0);
        g.drawImage(tableTop, 0, 176 - tableTop.getHeight(), 0);

        // After a loss only the body is drawn, with the slide offset, and the closing panel
        // appears once its last frame is reached.
        if (roundOver)
        {
            if (bodyIndex == bodyFrames.length - 1)
                drawTextPanel(g, 9, (String) TextRenderer.lines.elementAt(39));
            g.setClip(0, 0, 132, 176);
            g.drawImage(bodyFrames[bodyIndex], bodyOffsets[bodyIndex][0] + slideX, bodyOffsets[bodyIndex][1] + slideY, 0);
            return;
        }
        else
        {
            g.setClip(0, 0, 132, 176);
            g.drawImage(bodyFrames[bodyIndex], bodyOffsets[bodyIndex][0], bodyOffsets[bodyIndex][1], 0);
            g.drawImage(handFrames[handIndex], bodyOffsets[bodyIndex][0] + handOffsets[handIndex][0], bodyOffsets[bodyIndex][1] + handOffsets[handIndex][1], 0);
            g.drawImage(rightHandFrames[rightHandIndex], bodyOffsets[bodyIndex][0] + rightHandOffsets[rightHandIndex][0], bodyOffsets[bodyIndex][1] + rightHandOffsets[rightHandIndex][1], 0);
        }
    }

    /**
     * Draws the player's side: backdrop, table, the opponent image at a fixed spot, then the
     * player's body and hands and the table edge over them.
     */
    private void drawTableBack(Graphics g)
    {
        g.setClip(0, 0, 132, 176);
        g.drawImage(tableBuffer, 0, 0, 0);
        g.drawImage(tableTop, 0, 176 - tableTop.getHeight(), 0);
        if (multiplayer)
        {
            g.drawImage(opponent, 45, 49, 0);
        }
        else
        {
            // Stage 2 places the opponent 3 pixels lower; other stages use y 49.
            switch (stage)
            {
                case 0:
                    g.drawImage(opponent, 45, 49, 0);
                    break;
                    
                case 1:
                    g.drawImage(opponent, 45, 49, 0);
                    break;
                    
                case 2:
                    g.drawImage(opponent, 45, 52, 0);
                    break;
            }
        }
        g.setClip(0, 0, 132, 176);
        if (roundOver)
        {
            // After the losing round, the last body frame slides 10 pixels down and left per frame
            // until it leaves the screen. turnActive is then cleared, which lets tick remove the
            // player in multiplayer. Drawing advances this, so it moves once per call.
            if (playerFrame == playerFrames.length - 1 & turnActive)
            {
                if (playerOffsets[playerFrame][1] + slideY < 176) //move player from the field
                {
                    slideY += 10;
                    slideX -= 10;
                }
                else
                {
                    turnActive = false;
                }
            }
            if (playerFrame == playerFrames.length - 1)
            {
                drawPopupArea(g, popup.textHeight, popup);
                g.setClip(0, 0, 132, 176);
            }
            g.drawImage(playerFrames[playerFrame], playerOffsets[playerFrame][0] + slideX, playerOffsets[playerFrame][1] + slideY, 0);
            g.drawImage(tableEdge, (132 - tableEdge.getWidth()) / 2, 176 - tableEdge.getHeight(), 0);
            return; //skip following code
        }
        // In the lowered pose (slideY 2) the left hand is drawn before the body, so the body
        // covers it.
        if (slideY == 2)
        {
            g.drawImage(playerLeftHands[leftHandIndex], playerOffsets[playerFrame][0] + playerLeftHandOffsets[leftHandIndex][0], playerOffsets[playerFrame][1] + playerLeftHandOffsets[leftHandIndex][1] + slideY, 0);
        }
        g.setClip(0, 0, 132, 176);
        g.drawImage(playerFrames[playerFrame], playerOffsets[playerFrame][0], playerOffsets[playerFrame][1], 0);
        g.drawImage(playerRightHands[playerHand], playerOffsets[playerFrame][0] + playerRightHandOffsets[playerHand][0], playerOffsets[playerFrame][1] + playerRightHandOffsets[playerHand][1], 0);
        g.drawImage(tableEdge, (132 - tableEdge.getWidth()) / 2, 176 - tableEdge.getHeight(), 0);
        // It is then drawn again over the table edge, and its leftmost 30 columns are redrawn at
        // the unshifted position.
        if (slideY == 2)
        {
            g.drawImage(playerLeftHands[leftHandIndex], playerOffsets[playerFrame][0] + playerLeftHandOffsets[leftHandIndex][0], playerOffsets[playerFrame][1] + playerLeftHandOffsets[leftHandIndex][1] + slideY, 0);
            g.setClip(playerOffsets[playerFrame][0] + playerLeftHandOffsets[leftHandIndex][0], playerOffsets[playerFrame][1] + playerLeftHandOffsets[leftHandIndex][1], 30, playerLeftHands[leftHandIndex].getHeight());
            g.drawImage(playerLeftHands[leftHandIndex], playerOffsets[playerFrame][0] + playerLeftHandOffsets[leftHandIndex][0], playerOffsets[playerFrame][1] + playerLeftHandOffsets[leftHandIndex][1], 0);
            g.setClip(0, 0, 132, 176);
        }
        // Outside that pose the left hand is drawn on top with the current slideY, 0 or -2.
        if (slideY != 2)
        {
            g.drawImage(playerLeftHands[leftHandIndex], playerOffsets[playerFrame][0] + playerLeftHandOffsets[leftHandIndex][0], playerOffsets[playerFrame][1] + playerLeftHandOffsets[leftHandIndex][1] + slideY, 0);
        }
    }

    /**
     * Writes one record in a fixed order that loadGame reads back: flags, counts, scores, high
     * scores, returnToTable, then length-prefixed strings.
     */
    private void saveGame()
    {
        try
        {
            byte[] data = null;
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeBoolean(newGame);
            dout.writeBoolean(musicOn); //music
            dout.writeBoolean(vibrateOn); //vibrate
            dout.writeInt(playerCount); //playercount
            dout.writeInt(stage); //stage
            dout.writeInt(totalScore); //total score
            dout.writeInt(roundScore);
            for (int i = 0; i < highScores.length; ++i) //highscores
                dout.writeInt(highScores[i]);
            dout.writeBoolean(returnToTable);
            for (int i = 0; i < highScores.length; ++i) //high score names
            {
                dout.writeInt(highScoreNames[i].length());
                // writeChars writes two bytes per character, preceded by the character count so
                // loadGame knows how many to read.
                dout.writeChars(highScoreNames[i]);
            }
            // Player names are taken from slots 54 onward, one per playerCount; loadGame reads
            // back that many using the saved playerCount.
            for (int i = 0; i < playerCount; ++i) //player names
            {
                dout.writeInt(((String)TextRenderer.lines.elementAt(54 + i)).length());
                dout.writeChars((String)TextRenderer.lines.elementAt(54 + i));   
            }
            RecordStore rs = RecordStore.openRecordStore("gun", true);
            data = bout.toByteArray();
            // The store keeps a single record: the first save adds record 1, and later saves
            // overwrite it.
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns false when there is no record or reading fails; fields already read before a failure
     * keep their new values.
     */
    private boolean loadGame()
    {
        boolean result = true;
        try
        {
            RecordStore rs = RecordStore.openRecordStore("gun", true);
            if (rs.getNumRecords() == 0)
            {
                result = false;
            }
            else
            {
                try
                {
                    byte[] data = rs.getRecord(1);
                    ByteArrayInputStream bin = new ByteArrayInputStream(data);
                    int l;
                    DataInputStream din = new DataInputStream(bin);
                    // Reads in the same order saveGame writes. Player names go back to slots
                    // 54 + i, the slots saveGame took them from.
                    newGame = din.readBoolean();
                    musicOn = din.readBoolean(); //music
                    vibrateOn = din.readBoolean(); //vibrate
                    playerCount = din.readInt(); //player count
                    stage = din.readInt(); //stage
                    totalScore = din.readInt(); //total score
                    roundScore = din.readInt(); //round score
                    for (int i = 0; i < highScores.length; ++i) //high scores
                        highScores[i] = din.readInt();
                    returnToTable = din.readBoolean();

                    for (int i = 0; i < highScoreNames.length; ++i) //high score names
                    {
                        l = din.readInt();
                        String s = "";
                        for (int j = 0; j < l; ++j)
                            s += din.readChar();
                        highScoreNames[i] = s;
                    }
                    for (int i = 0; i < playerCount; ++i) // player names
                    {
                        l = din.readInt();
                        String s = "";
                        for (int j = 0; j < l; ++j)
                            s += din.readChar();
                        TextRenderer.lines.setElementAt(s, 54 + i);
                    }

                    din.close();
                }
                catch (Exception ex)
                {
                    result = false;
                    ex.printStackTrace();
                }
            }
            rs.closeRecordStore();
        }
        catch (Exception ex1)
        {
            result = false;
            ex1.printStackTrace();
        }
        return result;
    }

    /**
     * Reads a character's animation file: for body, hand and right hand in turn, a frame count
     * byte, then that many pairs of shorts as x and y offsets, with the frame images loaded by
     * name.
     */
    private void loadCharacter()
    {
        try
        {
            int count = 0;
            switch (stage)
            {
                default:
                    return;

                case 0:
                    // String.class is used to open the resource; the leading slash resolves the
                    // path from the root of the jar.
                    InputStream animStream = "/toni/anim.anm.anm".getClass().getResourceAsStream("/toni/anim.anm.anm");
                    DataInputStream dis = new DataInputStream(animStream);
                    count = dis.readUnsignedByte();
                    bodyFrames = new Image[count];
                    for (int i = 0; i < count; ++i)
                        bodyFrames[i] = TextRenderer.loadImage("/toni/toni_" + (i + 1) + ".png");
                    bodyOffsets = new int[count][2];
                    for (int i = 0; i < count; ++i)
                    {
                        bodyOffsets[i][0] = dis.readShort();
                        // An x above 127 is reduced by 255, so a stored 250 becomes -5.
                        if (bodyOffsets[i][0] > 127)
                            bodyOffsets[i][0] -= 255;
                        // Body offsets are moved 16 pixels down.
                        bodyOffsets[i][1] = dis.readShort() + 16;
                    }
                    count = dis.readUnsignedByte();
                    handFrames = new Image[count];
                    for (int i = 0; i < count; ++i)
                        handFrames[i] = TextRenderer.loadImage("/toni/hand" + (i + 1) +".png");
                    handOffsets = new int[count][2];
                    for (int i = 0; i < count; ++i)
                    {
                        handOffsets[i][0] = dis.readShort();
                        handOffsets[i][1] = dis.readShort();
                    }
                    count = dis.readUnsignedByte();
                    rightHandFrames = new Image[count];
                    for (int i = 0; i < count; ++i)
                        rightHandFrames[i] = TextRenderer.loadImage("/toni/rh" + (i + 1) + ".png");
                    rightHandOffsets = new int[count][2];
                    for (int i = 0; i < count; ++i)
                    {
                        rightHandOffsets[i][0] = dis.readShort();
                        if (rightHandOffsets[i][0] > 127)
                            rightHandOffsets[i][0] -= 255;
                        rightHandOffsets[i][1] = dis.readShort();
                    }
                    opponent = TextRenderer.loadImage("/toni/small.png");
                    // Character names are strings 74, 75 and 76 for stages 0, 1 and 2.
                    characterName = (String) TextRenderer.lines.elementAt(74);
                    // Each character redraws the backdrop for its stage into tableBuffer.
                    drawScrollingBackground(0);

                    dis.close();
                    animStream.close();
                    break;

                case 1:
                    animStream = "/ali/anim.anm.anm".getClass().getResourceAsStream("/ali/anim.anm.anm");
                    dis = new DataInputStream(animStream);
                    count = dis.readUnsignedByte();
                    bodyFrames = new Image[count];
                    for (int i = 0; i < count; ++i)
                        bodyFrames[i] = TextRenderer.loadImage("/ali/ali" + i + ".png");
                    bodyOffsets = new int[count][2];
                    for (int i = 0; i < count; ++i)
                    {
                        bodyOffsets[i][0] = dis.readShort();
                        if (bodyOffsets[i][0] > 127)
                            bodyOffsets[i][0] -= 255;
                        bodyOffsets[i][1] = dis.readShort() + 16;
                    }
                    count = dis.readUnsignedByte();
                    handFrames = new Image[count];
                    for (int i = 0; i < count; ++i)
                        handFrames[i] = TextRenderer.loadImage("/ali/hand" + i + ".png");
                    handOffsets = new int[count][2];
                    for (int i = 0; i < count; ++i)
                    {
                        handOffsets[i][0] = dis.readShort();
                        handOffsets[i][1] = dis.readShort();
                    }
                    count = dis.readUnsignedByte();
                    rightHandFrames = new Image[count];
                    for (int i = 0; i < count; ++i)
                        rightHandFrames[i] = TextRenderer.loadImage("/ali/rh" + i + ".png");
                    rightHandOffsets = new int[count][2];
                    for (int i = 0; i < count; ++i)
                    {
                        rightHandOffsets[i][0] = dis.readShort();
                        if (rightHandOffsets[i][0] > 127)
                            rightHandOffsets[i][0] -= 255;
                        rightHandOffsets[i][1] = dis.readShort();
                    }
                    opponent = TextRenderer.loadImage("/ali/small.png");
                    characterName = (String) TextRenderer.lines.elementAt(75);
                    drawScrollingBackground(0);

                    dis.close();
                    animStream.close();
                    break;

                case 2:
                    animStream = "/don/anim.anm.anm".getClass().getResourceAsStream("/don/anim.anm.anm");
                    dis = new DataInputStream(animStream);
                    count = dis.readUnsignedByte();
                    bodyFrames = new Image[count];
                    for (int i = 0; i < count; ++i)
                        bodyFrames[i] = TextRenderer.loadImage("/don/don" + i + ".png");
                    bodyOffsets = new int[count][2];
                    for (int i = 0; i < count; ++i)
                    {
                        bodyOffsets[i][0] = dis.readShort();
                        if (bodyOffsets[i][0] > 127)
                            bodyOffsets[i][0] -= 255;
                        bodyOffsets[i][1] = dis.readShort() + 16;
                    }
                    count = dis.readUnsignedByte();
                    handFrames = new Image[count];
                    for (int i = 0; i < count; ++i)
                        handFrames[i] = TextRenderer.loadImage("/don/hand" + i + ".png");
                    handOffsets = new int[count][2];
                    for (int i = 0; i < count; ++i)
                    {
                        handOffsets[i][0] = dis.readShort();
                        handOffsets[i][1] = dis.readShort();
                    }
                    count = dis.readUnsignedByte();
                    rightHandFrames = new Image[count];
                    for (int i = 0; i < count; ++i)
                        rightHandFrames[i] = TextRenderer.loadImage("/don/rh" + i + ".png");
                    rightHandOffsets = new int[count][2];
                    for (int i = 0; i < count; ++i)
                    {
                        rightHandOffsets[i][0] = dis.readShort();
                        if (rightHandOffsets[i][0] > 127)
                            rightHandOffsets[i][0] -= 255;
                        rightHandOffsets[i][1] = dis.readShort();
                    }
                    opponent = TextRenderer.loadImage("/don/small.png");
                    characterName = (String) TextRenderer.lines.elementAt(76);
                    drawScrollingBackground(0);
                    
                    dis.close();
                    animStream.close();
                    break;
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Loads the player's body, left hand and right hand from the same animation format used for
     * the opponents; it runs once during loading.
     */
    private void loadPlayerAnimation()
    {
        try
        {
            InputStream is = "/pl/anim.anm.anm".getClass().getResourceAsStream("/pl/anim.anm.anm");
            DataInputStream dis = new DataInputStream(is);
            int count = dis.readUnsignedByte();
            playerFrames = new Image[count];
            for (int i = 0; i < count; ++i)
                playerFrames[i] = TextRenderer.loadImage("/pl/pl"+ i + ".png");
            playerOffsets = new int[count][2];
            for (int i = 0; i < count; ++i)
            {
                playerOffsets[i][0] = dis.readShort();
                if (playerOffsets[i][0] > 127)
                    playerOffsets[i][0] -= 255;
                playerOffsets[i][1] = dis.readShort() + 16;
            }
            count = dis.readUnsignedByte();
            playerLeftHands = new Image[count];
            for (int i = 0; i < count; ++i)
                playerLeftHands[i] = TextRenderer.loadImage("/pl/lh" + i + ".png");
            playerLeftHandOffsets = new int[count][2];
            for (int i = 0; i < count; ++i)
            {
                playerLeftHandOffsets[i][0] = dis.readShort();
                if (playerLeftHandOffsets[i][0] > 127)
                    playerLeftHandOffsets[i][0] -= 255;
                playerLeftHandOffsets[i][1] = dis.readShort();
            }
            count = dis.readUnsignedByte();
            playerRightHands = new Image[count];
            for (int i = 0; i < count; ++i)
                playerRightHands[i] = TextRenderer.loadImage("/pl/rh" + i + ".png");
            playerRightHandOffsets = new int[count][2];
            for (int i = 0; i < count; ++i)
            {
                // Right-hand offsets are taken as read, without the adjustment applied to the
                // other x offsets.
                playerRightHandOffsets[i][0] = dis.readShort();
                playerRightHandOffsets[i][1] = dis.readShort();
            }
            dis.close();
            is.close();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Finds the first slot holding a lower score, moves that slot and the ones below down one,
     * drops the last, and stores totalScore with playerName there; equal scores stay above.
     */
    private boolean insertHighScore()
    {
        for (int i = 0; i < highScores.length; ++i)
        {
            if (totalScore > highScores[i])
            {
                // Example: 500, 300, 200, 0, 0 with 350 becomes 500, 350, 300, 200, 0.
                for (int j = highScores.length - 1; j > i; --j)
                {
                    highScores[j] = highScores[j - 1];
                    highScoreNames[j] = highScoreNames[j - 1];
                }
                highScores[i] = totalScore; //overwrite slot
                highScoreNames[i] = playerName;
                return true;
            }
        }
        return false;
    }

    /**
     * Called every loop step, whatever the state. After 30 s the backdrop is drawn 2 pixels left
     * for idleSlack milliseconds, then redrawn in place and the timer restarts; input does not
     * reset it.
     */
    private void checkIdle()
    {
        if (idleStart==0)
        {
            idleStart = System.currentTimeMillis();
        }
        else
        {
            if(System.currentTimeMillis()-idleStart>30000)
            {
                if(System.currentTimeMillis()-idleStart>30000+idleSlack)
                {
                    drawScrollingBackground(0);
                    idleStart=0;
                }
                else
                {
                    drawScrollingBackground(-2);
                }
            }
        }
    }

    /**
     * Draws the character grid used for text entry.
     */
    private void drawCharacterGrid(Graphics g)
    {
        int areaHeight = 0;
        // The frame is centered on the grid's height: with 3 rows, y = (176 - 27) / 2 + 5 = 79.
        int y = (176 - 9 * gridRows) / 2 + 5;
        int ty = 9 * gridRows;
        int x = 0;
        int ox = 0;
        final Image img = TextRenderer.loadImage("/area.png");

        g.setColor(0);
        g.fillRect(0, 0, 132, 176);
        g.drawImage(background, 0, 0, 0);

        // The frame spans x 14 to 118 using the same two-copy method as drawScrollPanel.
        ox = 132 - 14 - img.getWidth() + 5;

        g.setClip(14, y, img.getWidth(), 6);
        g.drawImage(img, 14, y, 0);
        g.setClip(ox, y, img.getWidth(), 6);
        g.drawImage(img, ox - 5, y, 0);
        y += 6;
        for (areaHeight = 0; areaHeight < ty; areaHeight += 5)
        {
            g.setClip(14, y, img.getWidth(), 5);
            g.drawImage(img, 14, y - 6, 0);
            g.setClip(ox, y, img.getWidth(), 5);
            g.drawImage(img, ox - 5, y - 6, 0);
            y += 5;
        }
        g.setClip(14, y, img.getWidth(), 6);
        g.drawImage(img, 14, y - 5 - 6, 0);
        g.setClip(ox, y, img.getWidth(), 6);
        g.drawImage(img, ox - 5, y - 5 - 6, 0);

        x = 18;
        y = (176 - 9 * gridRows) / 2 + 6 + 5;
        // Cells are 9 pixels apart from x 18, and indices at or past gridEnd are skipped, so the
        // last row holds 10 cells.
        for (int i = 0; i < gridRows; ++i) // row iterator
        {
            for (int j = 0; j < gridStep; ++j) // column iterator
            {
                if (gridStart + j + i * gridStep < gridEnd)
                {
                    TextRenderer.drawGlyph(g, x, y, gridStart + j + i * gridStep);
                    if (gridCursor == gridStart + j + i * gridStep)
                    {
                        g.setColor(0xFFFFFF);
                        g.setClip(0, 0, 132, 176);
                        // The cursor is a white 8 x 8 box around the selected glyph.
                        g.drawRect(x - 1, y, 8, 8);
                    }
                    x += 9;
                }
            }
            y += 9;
            x = 18;
        }

        // The entered text shows in a panel below the grid.
        drawTextPanel(g, 9, typedText);
    }
}
