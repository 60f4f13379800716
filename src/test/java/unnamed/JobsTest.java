/*
 * Each test starts the game afresh through Game.start with its own seed and walks the screens with
 * key presses. After each step it waits for the screen state that step should reach, then reads
 * canvas fields and string-table lines by name. The shared game field lets the helper methods at
 * the end act on the running canvas. Those helpers time the revolver: they wait until the hand
 * rests or is fully raised before pressing, and they write spinRoll only at the top of the raise,
 * just before the trigger press.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.DOWN;
import static unnamed.Game.FIRE;
import static unnamed.Game.LEFT;
import static unnamed.Game.LEFT_SOFT;
import static unnamed.Game.RIGHT;
import static unnamed.Game.RIGHT_SOFT;
import static unnamed.Game.UP;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * One test for each job of the game, played with key presses in MicroEmulator. Where a job's
 * outcome hangs on the revolver, the test loads the chamber (spinRoll) before the trigger.
 */
public class JobsTest
{
    /**
     * The running game of the current test; the lambdas and helpers below read it.
     */
    private Game game;

    @Test
    public void startRunsTheLoadingStepsAndShowsTheMainMenu() throws Exception
    {
        game = Game.start(1);
        // By the time the menu shows, loadStep has reached 8, string 1 is NEW_GAME and heads the
        // first menu row, and the table holds 79 strings.
        assertEquals(8, game.i("loadStep"));
        assertEquals("NEW_GAME", game.line(1));
        assertEquals(1, game.row(0, 0));
        assertEquals(79, ((Vector<?>) game.getStatic("unnamed.TextRenderer", "lines")).size());
        assertEquals("PLAYER", game.get("playerName"));
        assertEquals(4, ((Object[]) game.get("playerFrames")).length);
    }

    @Test
    public void mainMenuMovesWrapsAndOpensEachScreen() throws Exception
    {
        game = Game.start(2);
        // The cursor wraps: UP from row 0 lands on row 6, so the menu has seven rows, and DOWN
        // from 6 goes back to 0.
        game.press(UP);
        assertEquals(6, game.i("menuCursor"));
        game.press(DOWN);
        assertEquals(0, game.i("menuCursor"));
        // Each entry is {menu row, screen state it opens, key that leaves, cursor expected back on
        // the menu}; for example row 4 opens state 4, LEFT_SOFT leaves it and the cursor stays on
        // 4, while leaving states 2 and 5 puts it back on 0.
        int[][] rows = {{1, 2, RIGHT_SOFT, 0}, {2, 1, RIGHT_SOFT, 2}, {3, 5, RIGHT_SOFT, 0},
            {4, 4, LEFT_SOFT, 4}, {5, 31, RIGHT_SOFT, 5}};
        for (int[] row : rows)
        {
            // The cursor is 0 at the top of each pass, so row[0] minus the cursor DOWN presses
            // reach the row.
            game.press(DOWN, row[0] - game.i("menuCursor")).press(FIRE).waitFor(row[1]);
            game.press(row[2]).waitFor(0);
            assertEquals("cursor back from state " + row[1], row[3], game.i("menuCursor"));
            // As many UP presses as the cursor's row bring it back to 0 for the next entry.
            game.press(UP, game.i("menuCursor"));
        }
    }

    @Test
    public void helpAndAboutTextsScrollWithinTheirBounds() throws Exception
    {
        game = Game.start(3);
        // Rows 1 and 3 hold the two long texts, opening states 2 and 5.
        for (int row = 1; row <= 3; row += 2)
        {
            game.press(DOWN, row).press(FIRE).waitFor(row == 1 ? 2 : 5);
            Object popup = game.get("popup");
            int visible = ((Integer) Game.field(popup, "visibleLines")).intValue();
            // The check takes ten pixels per row.
            assertTrue("rows fit in the 90-pixel frame", visible * 10 <= 90);
            // last is the highest scroll offset, wrapped lines minus visible ones; for example 12
            // lines with 8 visible give 4.
            int last = game.popupLines().length - visible;
            assertTrue(last > 0);
            // Two presses beyond last show that the offset stops at last; the UP presses below
            // show that it stops at 0.
            game.press(DOWN, last + 2);
            assertEquals(last, Game.field(popup, "scrollOffset"));
            game.press(UP, last + 2);
            assertEquals(0, Game.field(popup, "scrollOffset"));
            game.press(RIGHT_SOFT).waitFor(0);
        }
    }

    @Test
    public void optionsToggleMusicAndVibration() throws Exception
    {
        game = Game.start(4);
        game.press(DOWN, 2).press(FIRE).waitFor(1);
        // LEFT_SOFT and RIGHT each toggle the selected setting, and row 0's string follows the
        // music setting: 9 while on, 10 while off.
        game.press(LEFT_SOFT);
        assertEquals(9, game.row(1, 0));
        assertTrue(game.b("musicOn"));
        game.press(RIGHT);
        assertEquals(10, game.row(1, 0));
        assertFalse(game.b("musicOn"));
        // Row 1 is vibration; string 11 is its label while it is on.
        game.press(DOWN).press(LEFT_SOFT);
        assertEquals(11, game.row(1, 1));
        assertTrue(game.b("vibrateOn"));
        game.press(RIGHT_SOFT).waitFor(0);
        // Leaving options puts the cursor back on row 2, the options row.
        assertEquals(2, game.i("menuCursor"));
    }

    @Test
    public void nameEntryEditsThePlayerAndMultiplayerNames() throws Exception
    {
        game = Game.start(5);
        // FIRE on row 0 starts a game; states 30 and 28 each wait for RIGHT_SOFT before play state
        // 23. One turn is played and left from state 22 before the name is edited.
        game.press(FIRE).waitFor(30).press(RIGHT_SOFT).waitFor(28).press(RIGHT_SOFT).waitFor(23);
        raiseAndFire(1);
        game.waitFor(22).press(LEFT_SOFT).waitFor(0);
        // Options row 2 opens the name editor, state 100, filled with the current name.
        game.press(DOWN, 2).press(FIRE).waitFor(1).press(DOWN, 2).press(LEFT_SOFT).waitFor(100);
        assertEquals("PLAYER", game.get("typedText"));
        // Each LEFT_SOFT deletes one character, so six presses clear PLAYER.
        game.press(LEFT_SOFT, 6);
        assertEquals("", game.get("typedText"));
        game.press(RIGHT).press(DOWN);
        // RIGHT adds 1 and DOWN adds 11 to the grid cursor, 0x10 + 1 + 11 = 28, so a grid row is
        // 11 cells wide; LEFT and UP undo both moves.
        assertEquals(0x10 + 1 + 11, game.i("gridCursor"));
        game.press(LEFT).press(UP);
        assertEquals(0x10, game.i("gridCursor"));
        // Cell 0x10 types À; eight presses leave seven characters, so the name stops at seven.
        game.press(FIRE, 8);
        String name = "\u00c0\u00c0\u00c0\u00c0\u00c0\u00c0\u00c0";
        assertEquals(name, game.get("typedText"));
        // RIGHT_SOFT keeps the name, returns to options and rewrites row 2's string, where _
        // stands for the blank.
        game.press(RIGHT_SOFT).waitFor(1);
        assertEquals(name, game.get("playerName"));
        assertEquals("NAME:_" + name, game.line(game.row(1, 2)));

        // From the multiplayer screens, DOWN and FIRE on state 26 open the editor on the second
        // name, BORIS.
        game.press(RIGHT_SOFT).waitFor(0).press(DOWN, 2).press(FIRE).waitFor(4).press(RIGHT_SOFT).waitFor(26);
        game.press(DOWN).press(FIRE).waitFor(100);
        assertEquals("BORIS", game.get("typedText"));
        // One deletion, then FIRE with the grid cursor still on 0x10, gives BORIÀ; the edit is
        // written back into string 55.
        game.press(LEFT_SOFT).press(FIRE).press(RIGHT_SOFT).waitFor(26);
        assertEquals("BORI\u00c0", game.line(55));
    }

    @Test
    public void singlePlayerGameRunsThroughTurnsAndRounds() throws Exception
    {
        game = Game.start(6);
        game.press(FIRE).waitFor(30);
        // State 30 shows string 70 and state 28 string 67 as their popups.
        assertEquals(game.line(70), Game.field(game.get("popup"), "text"));
        game.press(RIGHT_SOFT).waitFor(28);
        assertEquals(game.line(67), Game.field(game.get("popup"), "text"));
        game.press(RIGHT_SOFT).waitFor(23);

        waitForWaitingHand();
        // LEFT_SOFT spins the cylinder; the wait ends once the result is pending and the hand is
        // fully raised.
        game.press(LEFT_SOFT);
        game.waitUntil("the spin", () -> game.b("resultPending") && topOfRaise());
        assertEquals(1, game.i("spinCount"));
        // Roll 3 scores; RulesTest shows one spin adds 250 to the payout, so the total is at least
        // 100 + 250.
        fire(3);
        game.waitFor(22);
        assertTrue(game.i("totalScore") >= 100 + 250);
        assertEquals(1, game.i("turns"));

        // State 23 returns after the character's own turn, which adds at least 100 to roundScore.
        game.waitFor(23);
        assertTrue("the character scored", game.i("roundScore") >= 100);
        assertEquals(2, game.i("turns"));
        raiseAndFire(2);
        game.waitFor(22);
        // Winning the round moves to stage 1 and the next character, ALI.
        characterLoses();
        game.press(RIGHT_SOFT).waitFor(28);
        assertEquals(1, game.i("stage"));
        assertEquals("ALI", game.get("characterName"));

        game.press(RIGHT_SOFT).waitFor(23);
        // Roll 0 loses: the player's losing animation runs to its last frame and the popup shows
        // one of strings 40 to 46.
        raiseAndFire(0);
        game.waitUntil("the losing animation", () -> game.i("playerFrame") == lastFrame("playerFrames"));
        int loss = Arrays.asList(linesFrom(40, 47)).indexOf(Game.field(game.get("popup"), "text"));
        assertTrue(loss >= 0);
        // After a loss the first menu row shows NEW_GAME again, not string 2.
        game.press(LEFT_SOFT).waitFor(0);
        assertEquals(1, game.row(0, 0));
    }

    @Test
    public void gameWonShowsTheScoreAndEntersTheHighScores() throws Exception
    {
        game = Game.start(7);
        game.press(FIRE).waitFor(30).press(RIGHT_SOFT);
        // The first place is out of reach and the rest are low, so any win enters at second place.
        game.set("highScores", new int[] {1000000, 1, 0, 0, 0});
        game.set("highScoreNames", new String[] {"A", "B", "C", "D", "E"});
        // Three stages, each won by forcing the character's loss, finish the game in state 29.
        for (int stage = 0; stage < 3; ++stage)
        {
            game.waitFor(28).press(RIGHT_SOFT).waitFor(23);
            raiseAndFire(1);
            game.waitFor(22);
            characterLoses();
            game.press(RIGHT_SOFT);
        }
        game.waitFor(29);
        int score = game.i("totalScore");
        assertEquals(game.line(73) + score + game.line(38), Game.field(game.get("popup"), "text"));
        // The score enters at index 1, the old 1 moves down and the last 0 drops off; the default
        // name PLAYER goes with it.
        assertArrayEquals(new int[] {1000000, score, 1, 0, 0}, (int[]) game.get("highScores"));
        assertArrayEquals(new String[] {"A", "PLAYER", "B", "C", "D"}, (String[]) game.get("highScoreNames"));
        game.press(RIGHT_SOFT).waitFor(0);
        assertEquals(1, game.row(0, 0));
    }

    @Test
    public void highScoresListTheFiveEntriesInOrder() throws Exception
    {
        game = Game.start(8);
        game.set("highScores", new int[] {500, 400, 300, 200, 100});
        game.set("highScoreNames", new String[] {"ANNA", "BEN", "CARL", "DAN", "EVA"});
        // Menu row 5 opens the high scores, state 31: a title, an empty line and one line per
        // place, with _ for blanks.
        game.press(DOWN, 5).press(FIRE).waitFor(31);
        assertArrayEquals(new String[] {"HIGH_SCORES", "", "1:_ANNA_500", "2:_BEN_400", "3:_CARL_300",
            "4:_DAN_200", "5:_EVA_100"}, game.popupLines());
    }

    @Test
    public void continueResumesTheGameAtTheSameCharacterAndScore() throws Exception
    {
        game = Game.start(9);
        game.press(FIRE).waitFor(30).press(RIGHT_SOFT).waitFor(28).press(RIGHT_SOFT).waitFor(23);
        // After one scoring turn LEFT_SOFT leaves mid-game; the first menu row then shows string
        // 2, and FIRE there resumes in state 22 with stage, score and character TONI kept.
        raiseAndFire(4);
        game.waitFor(22);
        int score = game.i("totalScore");
        game.press(LEFT_SOFT).waitFor(0);
        assertEquals(2, game.row(0, 0));
        game.press(FIRE).waitFor(22);
        assertEquals(0, game.i("stage"));
        assertEquals(score, game.i("totalScore"));
        assertEquals("TONI", game.get("characterName"));
    }

    @Test
    public void multiplayerPassesTurnsAndRemovesTheLosers() throws Exception
    {
        game = Game.start(10);
        // Menu row 4 opens the player-count screen. DOWN from the starting 2 wraps to 6 and UP
        // from 6 wraps back to 2, so counts run from 2 to 6; one more UP below makes 3.
        game.press(DOWN, 4).press(FIRE).waitFor(4);
        game.press(DOWN);
        assertEquals(6, game.i("playerCount"));
        game.press(UP);
        assertEquals(2, game.i("playerCount"));
        game.press(UP).press(RIGHT_SOFT).waitFor(26);
        // playerNames holds string-table indices; LEFT changes the first entry from 54 to 65 and
        // RIGHT changes it back.
        game.press(LEFT);
        assertArrayEquals(new int[] {65, 55, 56}, (int[]) game.get("playerNames"));
        game.press(RIGHT);
        assertArrayEquals(new int[] {54, 55, 56}, (int[]) game.get("playerNames"));

        // State 25 announces the next turn with string 52 and the name; string 54 is ANNA.
        game.press(RIGHT_SOFT).waitFor(25);
        assertEquals(game.line(52) + "_ANNA", Game.field(game.get("popup"), "text"));
        game.press(RIGHT_SOFT).waitFor(23);
        raiseAndFire(5);
        game.waitFor(25);
        // ANNA scored with roll 5 and the turn passed to index 1, BORIS.
        int score = ((int[]) game.get("playerScores"))[0];
        assertTrue(score >= 100);
        assertEquals(1, game.i("playerIndex"));

        game.press(RIGHT_SOFT).waitFor(23);
        // BORIS takes roll 0 and is removed, leaving ANNA and CARL.
        raiseAndFire(0);
        game.waitUntil("BORIS leaves", () -> ((int[]) game.get("playerNames")).length == 2);
        assertArrayEquals(new int[] {54, 56}, (int[]) game.get("playerNames"));
        game.waitFor(25);
        assertEquals(game.line(52) + "_CARL", Game.field(game.get("popup"), "text"));

        game.press(RIGHT_SOFT).waitFor(23);
        raiseAndFire(0);
        // CARL's loss leaves ANNA alone, and state 27 names her with the score from her one turn.
        game.waitFor(27);
        assertEquals("ANNA" + game.line(66) + score, Game.field(game.get("popup"), "text"));
        game.press(RIGHT_SOFT).waitFor(0);
        // Leaving the result returns to the menu on row 4.
        assertEquals(4, game.i("menuCursor"));
    }

    @Test
    public void exitSavesAndANewStartRestoresTheGame() throws Exception
    {
        game = Game.start(11);
        // Toggling vibration alone leaves music off and vibration on, the pair checked after the
        // restart.
        game.press(DOWN, 2).press(FIRE).waitFor(1).press(DOWN).press(LEFT_SOFT).press(RIGHT_SOFT).waitFor(0);
        // Fields set directly give known values to find again after the restart: a game in
        // progress at stage 2, its scores, a full high-score table and a renamed second player.
        game.set("newGame", false);
        game.set("stage", 2);
        game.set("totalScore", 1234);
        game.set("roundScore", 56);
        game.set("highScores", new int[] {900, 800, 700, 600, 500});
        game.set("highScoreNames", new String[] {"A", "B", "C", "D", "E"});
        ((Vector<Object>) game.getStatic("unnamed.TextRenderer", "lines")).setElementAt("ZOE", 55);
        // UP on the count screen makes 3 players; LEFT_SOFT leaves with the cursor on row 4, so
        // DOWN twice reaches row 6, which quits.
        game.press(DOWN, 2).press(FIRE).waitFor(4).press(UP).press(LEFT_SOFT).waitFor(0);
        // Kept to show that the restart runs a new MIDlet instance.
        Object quitting = game.getStatic("joybits.gun.Roulette", "instance");
        game.press(DOWN, 2).press(FIRE);
        game.waitUntil("the MIDlet ends", () -> game.getStatic("joybits.gun.Roulette", "instance") == null);
        // Quitting wrote record 1 of the gun store, which the in-memory store keeps for the
        // restart.
        assertTrue(RecordStore.openRecordStore("gun", false).getRecordSize(1) > 0);

        game = Game.restart();
        assertNotSame(quitting, game.getStatic("joybits.gun.Roulette", "instance"));
        assertFalse(game.b("musicOn"));
        assertTrue(game.b("vibrateOn"));
        // The restored settings also rebuild the labels: row 1 reads string 11, and the first menu
        // row shows string 2 for the saved game.
        assertEquals(11, game.row(1, 1));
        assertEquals(2, game.row(0, 0));
        assertEquals(2, game.i("stage"));
        assertEquals(1234, game.i("totalScore"));
        assertEquals(56, game.i("roundScore"));
        assertArrayEquals(new int[] {900, 800, 700, 600, 500}, (int[]) game.get("highScores"));
        assertArrayEquals(new String[] {"A", "B", "C", "D", "E"}, (String[]) game.get("highScoreNames"));
        assertEquals("ZOE", game.line(55));
        assertEquals(3, game.i("playerCount"));
    }

    @Test
    public void musicAndSoundsPlayAndTheMusicRestartsWhenItEnds() throws Exception
    {
        game = Game.start(12);
        // The same two toggles as in the options test turn music and vibration on; quitting saves
        // them, so the next start plays music.
        game.press(DOWN, 2).press(FIRE).waitFor(1).press(LEFT_SOFT).press(DOWN).press(LEFT_SOFT);
        game.press(RIGHT_SOFT).waitFor(0).press(DOWN, 4).press(FIRE);
        game.waitUntil("the MIDlet ends", () -> game.getStatic("joybits.gun.Roulette", "instance") == null);
        game = Game.restart();
        assertEquals("/back.mid", sound());
        // When a new player appears with the same path, the first one was replaced, so the music
        // was loaded again after it ended.
        final Object first = game.getStatic("unnamed.MidiPlayer", "player");
        assertTrue(first != null);
        game.waitUntil("back.mid loaded again", () -> {
            Object player = game.getStatic("unnamed.MidiPlayer", "player");
            return player != null && player != first;
        });
        assertEquals("/back.mid", sound());

        game.press(FIRE).waitFor(30).press(RIGHT_SOFT).waitFor(28).press(RIGHT_SOFT).waitFor(23);
        waitForWaitingHand();
        // Spinning loads spin.mid, and the trigger on roll 3 loads click.mid before the turn ends
        // in state 22.
        game.press(LEFT_SOFT).waitUntil("the spin sound", () -> "/spin.mid".equals(sound()));
        fire(3);
        game.waitUntil("the click", () -> "/click.mid".equals(sound())).waitFor(22);
        characterLoses();
        // The character's loss plays shot.mid; the wait below lets that player close itself at the
        // end of the file before the game is left and continued.
        assertEquals("/shot.mid", sound());
        game.waitUntil("the shot played to its end", () -> ((Player) game.getStatic("unnamed.MidiPlayer", "player"))
                .getState() == Player.CLOSED);
        game.press(LEFT_SOFT).waitFor(0).press(FIRE).waitFor(22);
    }

    /**
     * Path of the last sound loaded.
     */
    private Object sound() throws Exception
    {
        return game.getStatic("unnamed.MidiPlayer", "currentPath");
    }

    /**
     * Strings from index from up to but not including to; linesFrom(40, 47) gives 40 to 46.
     */
    private String[] linesFrom(int from, int to) throws Exception
    {
        String[] lines = new String[to - from];
        for (int n = from; n < to; ++n)
            lines[n - from] = game.line(n);
        return lines;
    }

    /**
     * Index of the last image in the named frame array.
     */
    private int lastFrame(String frames) throws Exception
    {
        return ((Object[]) game.get(frames)).length - 1;
    }

    /**
     * True when the right hand is on its last frame and nothing else moves: trigger not pulled,
     * not lowering, not spinning.
     */
    private boolean topOfRaise() throws Exception
    {
        return game.i("playerHand") == lastFrame("playerRightHands") && !game.b("triggerPulled")
                && !game.b("lowering") && !game.b("spinning");
    }

    /**
     * Waits until the hand rests on frame 1, neither raising nor lowering.
     */
    private void waitForWaitingHand() throws Exception
    {
        game.waitUntil("the hand waiting", () -> game.i("playerHand") == 1 && !game.b("lowering")
                && !game.b("raising"));
    }

    /** At the top of the raise, loads the chamber at roll and pulls the trigger. */
    private void fire(int roll) throws Exception
    {
        // Written after the raise and just before RIGHT_SOFT pulls the trigger, so the given roll
        // is the chamber fired.
        game.waitUntil("the raised hand", this::topOfRaise);
        game.set("spinRoll", roll);
        game.press(RIGHT_SOFT);
    }

    private void raiseAndFire(int roll) throws Exception
    {
        waitForWaitingHand();
        // The first RIGHT_SOFT raises the revolver; fire presses it again as the trigger.
        game.press(RIGHT_SOFT);
        fire(roll);
    }

    /** In the character's view: its next roll is the loaded one; waits for the round won panel. */
    private void characterLoses() throws Exception
    {
        // The wait covers the body animation as well as roundOver, so the next press meets the
        // finished panel.
        game.set("chances", new byte[] {0, 0, 0});
        game.set("turnsLeft", -1);
        game.waitUntil("the round won", () -> game.b("roundOver") && game.i("bodyIndex") == lastFrame("bodyFrames"));
    }
}
