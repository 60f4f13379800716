/*
 * Checks the game's rules apart from the screens. Wrapping, scrolling, measuring and drawing run
 * on TextRenderer and ScrollableText directly, with the font table filled once from font.str.
 * Payout, high scores and player removal are called by reflection on a canvas started through
 * Game. Drawing is checked through a Graphics subclass that writes each clip and line it receives
 * into a string.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on: text wrapping and scrolling, text measuring and drawing, the roll's
 * payout, the high-score table and the removal of a player.
 */
public class RulesTest
{
    /** Fills the font table from font.str, as TextRenderer.loadText does on a phone. */
    @BeforeClass
    public static void loadFont() throws Exception
    {
        // fontChars gets the file's bytes in file order, one Integer per byte.
        InputStream in = RulesTest.class.getResourceAsStream("/font.str");
        for (int c = in.read(); c != -1; c = in.read())
            TextRenderer.fontChars.addElement(new Integer(c));
        in.close();
    }

    private static String[] wrap(String text, int width)
    {
        // A height of 1000 leaves room for any number of lines, so only wrapping decides the
        // result.
        return new ScrollableText(text, width, 1000, 2).wrappedLines;
    }

    @Test
    public void textWrapsAtBlanksAtBreaksAndCutsLongWords()
    {
        // _ marks a blank and ^ a forced break: words wrap at blanks, a word wider than the line
        // is cut (twenty As into 6, 6, 6, 2), a trailing ^ leaves an empty last line, and a blank
        // inside a line that fits stays.
        assertArrayEquals(new String[] {"AAAA", "BBBB", "CCCC"}, wrap("AAAA_BBBB_CCCC", 40));
        assertArrayEquals(new String[] {"AAAAAA", "AAAAAA", "AAAAAA", "AA"}, wrap("AAAAAAAAAAAAAAAAAAAA", 40));
        assertArrayEquals(new String[] {"AB", "CD", ""}, wrap("AB^CD^", 100));
        assertArrayEquals(new String[] {"AAAA", "BBBB", "CCCC", "DD"}, wrap("AAAA_BBBB_CCCC^DD", 40));
        assertArrayEquals(new String[] {"AB_CD"}, wrap("AB_CD", 100));
    }

    @Test
    public void textTooTallForItsBoxLeavesRoomForTheScrollBarAndScrollsWithinBounds() throws Exception
    {
        // Six lines in a 25-pixel box: offsets stop at 0 going up and at 4 going down, so two rows
        // show and 6 - 2 = 4 is the last offset.
        ScrollableText text = new ScrollableText("AAAA_BBBB_CCCC_DDDD_EEEE_FFFF", 45, 25, 1);
        assertEquals(6, text.wrappedLines.length);
        text.scrollUp();
        assertEquals(0, Game.field(text, "scrollOffset"));
        for (int n = 0; n < 10; ++n)
            text.scrollDown();
        assertEquals(4, Game.field(text, "scrollOffset"));
        text.scrollUp();
        assertEquals(3, Game.field(text, "scrollOffset"));

        // Text that fits its box does not scroll.
        ScrollableText fits = new ScrollableText("AAAA_BBBB", 45, 100, 1);
        fits.scrollDown();
        assertEquals(0, Game.field(fits, "scrollOffset"));
    }

    @Test
    public void measuringSkipsUnknownCharacters()
    {
        // The second argument adds to each glyph's width: A is 5 wide, 6 with 1. The blank adds 3,
        // # adds nothing, and 1#0A is 5 + 6 + 6.
        assertEquals(6, TextRenderer.measureText("A", 1, 0));
        assertEquals(5, TextRenderer.measureText("A", 0, 0));
        assertEquals(6 + 3, TextRenderer.measureText("A_", 1, 0));
        assertEquals(6, TextRenderer.measureText("0#", 1, 0));
        assertEquals(5 + 6 + 6, TextRenderer.measureText("1#0A", 1, 0));
    }

    /** Notes the clip of each glyph or blank drawn, and the lines. */
    private static final class Recorder extends Graphics
    {
        /**
         * Records x, y and width of each clip and y1 of each line; colours, fills and images leave
         * no record.
         */
        final StringBuffer calls = new StringBuffer();

        public void setClip(int x, int y, int w, int h)
        {
            calls.append("clip " + x + "," + y + "," + w + " ");
        }

        public void drawLine(int x1, int y1, int x2, int y2)
        {
            calls.append("line " + y1 + " ");
        }

        public void setColor(int color)
        {
        }

        public void fillRect(int x, int y, int w, int h)
        {
        }

        public void drawImage(Image image, int x, int y, int anchor)
        {
        }
    }

    @Test
    public void drawingSkipsUnknownCharactersAndPlacesTextInItsBox()
    {
        Recorder g = new Recorder();
        TextRenderer.drawText(g, 0, 0, "A#_B", 1, 1);
        // # gets no clip and moves nothing: A at x 0 advances 6, the blank's clip is 2 wide at 6
        // and B starts at 9 = 6 + 3.
        assertEquals("clip 0,0,8 clip 6,0,2 clip 9,0,8 ", g.calls.toString());

        g = new Recorder();
        new ScrollableText("A", 100, 100, 0).draw(20, 0, 100, 100, g);
        // With last argument 0 the text sits at the box's right edge: x = 20 + 100 - 6 = 114,
        // where 6 is the width of A.
        assertEquals("clip " + (20 + 100 - 6) + ",45,8 line 100 ", g.calls.toString());
    }

    @Test
    public void gameRulesPayoutHighScoresAndPlayerRemoval() throws Exception
    {
        Game game = Game.start(20);
        // Reseeding just before the call lets the expected value draw the same first number from a
        // new Random(7).
        game.setStatic("unnamed.TextRenderer", "random", new Random(7));
        game.set("hits", 2);
        game.set("spinCount", 1);
        // Two hits double the random part, and one spin adds 250.
        assertEquals(100 + Math.abs(new Random(7).nextInt() % 101) * 2 + 250, game.call("rollPayout"));

        game.set("highScores", new int[] {500, 400, 300, 200, 100});
        game.set("highScoreNames", new String[] {"A", "B", "C", "D", "E"});
        game.set("playerName", "NEW");
        game.set("totalScore", 400);
        // A score equal to one in the table goes after it: 400 enters third and the last 100 drops
        // off; 600 goes first; 300 ties the lowest and is refused, leaving the table as it was.
        assertEquals(Boolean.TRUE, game.call("insertHighScore"));
        assertArrayEquals(new int[] {500, 400, 400, 300, 200}, (int[]) game.get("highScores"));
        assertArrayEquals(new String[] {"A", "B", "NEW", "C", "D"}, (String[]) game.get("highScoreNames"));
        game.set("totalScore", 600);
        assertEquals(Boolean.TRUE, game.call("insertHighScore"));
        assertArrayEquals(new int[] {600, 500, 400, 400, 300}, (int[]) game.get("highScores"));
        game.set("totalScore", 300);
        assertEquals(Boolean.FALSE, game.call("insertHighScore"));
        assertArrayEquals(new int[] {600, 500, 400, 400, 300}, (int[]) game.get("highScores"));

        game.set("playerNames", new int[] {54, 55, 56});
        game.set("playerScores", new int[] {10, 20, 30});
        game.set("playerIndex", 2);
        // Removing index 2 of three moves its 30 points to pot, wraps the index to 0 and sets
        // nextState 25; removing again with two players leaves one and sets 27.
        game.call("removePlayer");
        assertArrayEquals(new int[] {54, 55}, (int[]) game.get("playerNames"));
        assertArrayEquals(new int[] {10, 20}, (int[]) game.get("playerScores"));
        assertEquals(0, game.i("playerIndex"));
        assertEquals(30, game.i("pot"));
        assertEquals(25, game.i("nextState"));
        game.call("removePlayer");
        assertArrayEquals(new int[] {55}, (int[]) game.get("playerNames"));
        assertEquals(0, game.i("playerIndex"));
        assertEquals(27, game.i("nextState"));
    }
}
