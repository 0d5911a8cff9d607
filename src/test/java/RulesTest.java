/*
 * Checks the rules the job tests build on: text wrapping, highscore ranking, the resource pack,
 * text placeholders, menu scrolling and transitions, parsing of the online ranking answer, the
 * generated level layout, collisions and blocks. It shares the emulator started by Phone.start and
 * adds a GameScreen of its own, world, for the level and entity checks. Tests that change static
 * fields, such as the highscore tables, screenHeight or selectedLevel, put them back in finally
 * blocks, so that JobsTest, ordered after this class, starts from the game as Phone.start left it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

// The rules the jobs rest on. Runs before JobsTest, on a level of its own.
@Order(1)
class RulesTest {

    /**
     * Built once and reused. Each test that uses it first clears its entities or sets up a level.
     */
    static GameScreen world;

    @BeforeAll
    static void start() throws Exception {
        Phone.start();
        world = new GameScreen();
    }

    @Test
    void wrapTextBreaksAtSpacesNewlinesAndInsideLongWords() {
        Font font = MusicCanvas.smallFont;
        String text = "one two three four five six seven eight nine ten";
        // Every line must fit in 60 pixels, and joining the lines with single spaces must give the
        // text back, so breaks fall at spaces and drop them. A newline forces a break, and a word
        // wider than 40 pixels is cut inside, with the first two pieces still a prefix of the
        // word.
        String[] lines = GameCanvas.wrapText(text, 60, font);
        assertTrue(lines.length > 2);
        String joined = lines[0];
        for (int i = 0; i < lines.length; i++) {
            assertTrue(font.stringWidth(lines[i]) <= 60);
            joined += i > 0 ? " " + lines[i] : "";
        }
        assertEquals(text, joined);
        lines = GameCanvas.wrapText("up\ndown", 100, font);
        assertEquals(2, lines.length);
        assertEquals("down", lines[1]);
        lines = GameCanvas.wrapText("abcdefghijklmnopqrstuvwxyz", 40, font);
        assertTrue(lines.length > 1);
        assertTrue(font.stringWidth(lines[0]) <= 40);
        assertTrue("abcdefghijklmnopqrstuvwxyz".startsWith(lines[0] + lines[1]));
    }

    @Test
    void highscoresRankInsertAndFormat() {
        // The real tables are swapped for empty 3 by 10 ones and restored in finally. Level 1
        // holds 1000 down to 100 in steps of 100, so 100 ties the last entry and doesn't qualify,
        // while 101 does. findRank gives the index a score would take: 950 goes to 1, and 900 ties
        // the entry at 1 and goes after it, to 2.
        int[][] scores = GameCanvas.highscoreScores;
        String[][] names = GameCanvas.highscoreNames;
        short[][] levels = GameCanvas.highscoreLevels;
        GameCanvas.highscoreScores = new int[3][10];
        GameCanvas.highscoreNames = new String[3][10];
        GameCanvas.highscoreLevels = new short[3][10];
        try {
            for (int i = 0; i < 10; i++) {
                GameCanvas.highscoreScores[1][i] = 1000 - 100 * i;
                GameCanvas.highscoreNames[1][i] = "P" + i;
            }
            assertFalse(GameCanvas.isHighscore(1, 100));
            assertTrue(GameCanvas.isHighscore(1, 101));
            assertEquals(0, GameCanvas.findRank(1, 2000));
            assertEquals(1, GameCanvas.findRank(1, 950));
            assertEquals(2, GameCanvas.findRank(1, 900));
            // Inserting shifts the lower entries down and drops the old last score of 100, so
            // index 9 becomes 200. Levels are stored from 0 and printed plus one, so the stored 4
            // shows as Lv 5 and P0's 0 shows as Lv 1.
            GameCanvas.insertHighscore(1, 950, "NEW", 4);
            assertEquals("NEW", GameCanvas.highscoreNames[1][1]);
            assertEquals("P1", GameCanvas.highscoreNames[1][2]);
            assertEquals(200, GameCanvas.highscoreScores[1][9]);
            assertTrue(GameCanvas.formatHighscores(1).startsWith("1. P0 (Lv 1) 1000\n2. NEW (Lv 5) 950\n3. P1 "));
        } finally {
            GameCanvas.highscoreScores = scores;
            GameCanvas.highscoreNames = names;
            GameCanvas.highscoreLevels = levels;
        }
    }

    @Test
    void thePackReaderFindsFilesForwardAndBack() {
        // hand.png is read after walls.png, then walls.png again with the same length, so lookups
        // must work both forward and back in the pack. The bytes checked are from the PNG
        // signature and the closing IEND chunk, and an unknown name gives null.
        GameCanvas.openResource("/pak2");
        try {
            byte[] walls = GameCanvas.readResource("walls.png");
            byte[] hand = GameCanvas.readResource("hand.png");
            assertEquals(walls.length, GameCanvas.readResource("walls.png").length);
            assertEquals((byte) 0x89, hand[0]);
            assertEquals('P', walls[1]);
            assertEquals('D', walls[walls.length - 5]);
            assertNull(GameCanvas.readResource("missing.png"));
        } finally {
            GameCanvas.closeResource(true);
        }
    }

    @Test
    void formatTextFillsThePlaceholdersInOrder() {
        // replaceFirst fills only the first %U. formatText fills the placeholders of text 50 in
        // argument order, and an unknown id gives "No text: " followed by the id.
        assertEquals("ax-b%U", TextResources.replaceFirst("a%U-b%U", "%U", "x"));
        String text = TextResources.formatText(50, new String[] { "3", "450" });
        assertEquals(TextResources.getText(50).replaceFirst("%U", "3").replaceFirst("%U", "450"), text);
        assertEquals("No text: 999", TextResources.getText(999));
    }

    @Test
    void aShortScreenScrollsTheMenuAndWrapsBack() {
        Game menu = Phone.toMainMenu();
        int height = Game.screenHeight;
        // A 100-pixel screen can't show all the main items, so the list scrolls. After visible
        // DOWN presses the top moves down by one. Passing the end wraps both the index and the top
        // to 0, and UP from 0 selects the last item with the top at items.length - visible.
        Game.screenHeight = 100;
        try {
            menu.showItems(menu.menuItems, 0, 0);
            int visible = menu.visibleLines;
            assertTrue(menu.scrollable && visible < menu.items.length);
            for (int i = 0; i < visible; i++) {
                Phone.press(Phone.DOWN);
            }
            assertEquals(1, menu.scrollTop);
            for (int i = visible; i < menu.items.length; i++) {
                Phone.press(Phone.DOWN);
            }
            assertEquals(0, menu.selectedIndex);
            assertEquals(0, menu.scrollTop);
            Phone.press(Phone.UP);
            assertEquals(menu.items.length - 1, menu.selectedIndex);
            assertEquals(menu.items.length - visible, menu.scrollTop);
        } finally {
            Game.screenHeight = height;
            Phone.toMainMenu();
        }
    }

    @Test
    void aTransitionClosesThePanelThenOpensItIn20PixelSteps() {
        Game menu = Phone.toMainMenu();
        // Showing the level items starts a transition in state 2. Each frame the panel's width
        // changes by at most 20 pixels and the panel stays centred at (screenWidth - panelWidth)
        // >> 1. It must reach 0 by 0 at some frame, then end in state 0 at the full menu size.
        menu.showItems(menu.levelItems, 1, 2);
        int width = menu.panelWidth;
        boolean closed = false;
        for (int i = 0; i < 100 && menu.state == 2; i++) {
            Phone.step(1);
            assertTrue(Math.abs(menu.panelWidth - width) <= 20);
            assertEquals(Game.screenWidth - menu.panelWidth >> 1, menu.panelX);
            closed |= menu.panelWidth == 0 && menu.panelHeight == 0;
            width = menu.panelWidth;
        }
        assertTrue(closed);
        assertEquals(0, menu.state);
        assertEquals(menu.menuWidth, menu.panelWidth);
        assertEquals(menu.menuHeight, menu.panelHeight);
        Phone.toMainMenu();
    }

    @Test
    void theRankingAnswerIsReadPerLevelAndAFailureShowsItsMessage() throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeLong(0);
        out.writeInt(4);
        out.writeInt(0);
        out.writeInt(2);
        out.writeUTF("Weekly");
        out.writeInt(1);
        out.writeUTF("x");
        out.writeUTF("y");
        out.writeInt(0);
        out.writeUTF("Hard (all time)");
        out.writeInt(11);
        for (int i = 0; i < 11; i++) {
            out.writeUTF("P" + i);
            out.writeUTF("" + (100 - i));
            out.writeInt(1);
            out.writeUTF("Macrospace-Level");
            out.writeUTF("3");
        }
        int level = GameCanvas.selectedLevel;
        GameCanvas.selectedLevel = 2;
        Game menu = GameCanvas.menuScreen;
        try {
            // With level 2 selected, the ranking titled "Hard (all time)" must land in slot 2,
            // while slot 0 stays null. Its text must hold exactly ten newlines and start with P0
            // at Lv 3, and the menu must show title 17 with level 2's title.
            GameCanvas.instance.handleResponse(2, buffer.toByteArray());
            String[] ranking = GameCanvas.instance.rankingTexts;
            assertNull(ranking[0]);
            assertTrue(ranking[2].startsWith("1. P0 (Lv 3) 100\n2. P1 "));
            assertEquals(10, ranking[2].length() - ranking[2].replace("\n", "").length());
            assertEquals(TextResources.getText(17), menu.title);
            assertEquals(GameCanvas.levelTitles[2], menu.subtitle);
            // With level 0 selected, the same answer must leave showingResult false and show text
            // 59. A type 1 answer of two bytes sets confirmed and shows text 56, and a null type 2
            // answer shows 59 again.
            GameCanvas.selectedLevel = 0;
            GameCanvas.instance.handleResponse(2, buffer.toByteArray());
            assertFalse(GameCanvas.showingResult);
            assertEquals(TextResources.getText(59), Phone.shown(menu));
            GameCanvas.instance.handleResponse(1, new byte[] { 0, 1 });
            assertTrue(menu.confirmed);
            assertEquals(TextResources.getText(56), Phone.shown(menu));
            GameCanvas.instance.handleResponse(2, null);
            assertEquals(TextResources.getText(59), Phone.shown(menu));
        } finally {
            GameCanvas.selectedLevel = level;
            Phone.toMainMenu();
        }
    }

    @Test
    void theGeneratedLevelKeepsItsSpecsInTheirRowsAndInsideTheMap() {
        try {
            // With level 3, each difficulty d must give rowBase[d] + 9 + firstRow + 3 rows. Each
            // spec's y divided by tileHeight must equal its row, and its x must lie above minus
            // one block width and at most mapWidth.
            for (int difficulty = 0; difficulty < 3; difficulty++) {
                GameCanvas.selectedLevel = difficulty;
                world.level = 3;
                world.setupLevel();
                assertEquals(GameScreen.rowBase[difficulty] + 3 * 3 + GameScreen.firstRow + 3, world.rows);
                int cages = 0;
                for (int row = 0; row < world.rows; row++) {
                    for (int j = 0; j < world.rowCounts[row]; j++) {
                        short[] spec = world.spawnSpecs[row][j];
                        if (spec != null) {
                            assertEquals(row, spec[2] / world.tileHeight);
                            assertTrue(spec[1] > -world.blockSprite.width && spec[1] <= world.mapWidth);
                            // A value is read after the 4 * spec[4] entries that follow index 5
                            // only when the spec is long enough; type 16 specs with a non-negative
                            // value there are counted, and each difficulty must have exactly two.
                            // The top row's first spec must end in -1 and span at least the map
                            // width in blocks.
                            if (spec[0] == 16 && spec.length > 5 + 4 * spec[4] && spec[5 + 4 * spec[4]] >= 0) {
                                cages++;
                            }
                        }
                    }
                }
                assertEquals(2, cages);
                short[] top = world.spawnSpecs[1][0];
                assertEquals(-1, top[top.length - 1]);
                assertTrue(top[4] * world.blockSprite.width >= world.mapWidth);
            }
            // Level 4 must be a bonus round whose specs are only of types 8, 26 and 15. The
            // finally block sets selectedLevel back to 1.
            world.level = 4;
            world.setupLevel();
            assertTrue(world.bonusRound);
            for (int row = 0; row < world.rows; row++) {
                for (int j = 0; j < world.rowCounts[row]; j++) {
                    short type = world.spawnSpecs[row][j][0];
                    assertTrue(type == 8 || type == 26 || type == 15);
                }
            }
        } finally {
            GameCanvas.selectedLevel = 1;
        }
    }

    // moves the sprite from (x, y) onto the block and tells which face it hit
    static int sideHit(Sprite mover, Sprite block, int x, int y) {
        // The start is stored as the previous fixed position, then the sprite moves onto the
        // block, so resolveCollisions sees the path it took. collisionSide then names the face
        // from that path.
        mover.setPosX(x);
        mover.setPosY(y);
        mover.prevFixedX = mover.fixedX;
        mover.prevFixedY = mover.fixedY;
        mover.setPosX(block.posX);
        mover.setPosY(block.posY);
        assertTrue(mover.resolveCollisions());
        assertSame(block, mover.target);
        return mover.collisionSide(block);
    }

    @Test
    void collisionsFindTheFaceThatWasHitAndSpikesPopBalloons() {
        world.clearEntities();
        // The block and a type 12 sprite share (100, 100). Coming from above gives 3, from below
        // 4, from the left 1 and from the right 2, and a start one pixel inside gives 0. After a
        // player reset, a balloon reaching a type 3 spike at (30, 30) must leave the hero with two
        // balloons.
        Sprite block = new Sprite(16, 100, 100);
        world.addEntity(block);
        world.addEntity(new Sprite(12, 100, 100));
        Sprite balloon = new Sprite(2, 0, 0);
        assertEquals(3, sideHit(balloon, block, 100, 60));
        assertEquals(4, sideHit(balloon, block, 100, 140));
        assertEquals(1, sideHit(balloon, block, 60, 100));
        assertEquals(2, sideHit(balloon, block, 140, 100));
        assertEquals(0, sideHit(balloon, block, 101, 101));
        world.player.reset();
        world.player.playerState = 0;
        world.player.timerRunning = false;
        world.addEntity(new Sprite(3, 30, 30));
        balloon.setPosX(30);
        balloon.setPosY(30);
        balloon.resolveCollisions();
        assertEquals(2, world.player.countBalloons());
    }

    @Test
    void blocksInARowAreJoinedAndABrokenOneLetsItsNeighboursGo() {
        world.clearEntities();
        // The spec puts three type 16 blocks in a row, starting at x 50 and y 100. After linking,
        // children[1] holds a block's right neighbour and children[2] its left one, and
        // left.actionFlags[2] and right.actionFlags[1] are set.
        world.spawnFromSpec(new short[] { 16, 50, 100, 2, 3, 16, 19, 16, 0, 0, 0, 0, 0, 0, 2, 3, 1 });
        Sprite left = world.entityHead;
        Sprite middle = left.next;
        Sprite right = middle.next;
        for (Sprite block = left; block != null; block = block.next) {
            world.linkBlock(block);
        }
        assertSame(middle, left.children[1]);
        assertSame(left, middle.children[2]);
        assertSame(right, middle.children[1]);
        assertSame(middle, right.children[2]);
        assertTrue(left.actionFlags[2] && right.actionFlags[1]);
        Player2 hero = world.player;
        // With playerState 3, the hero on the middle block must clear both flags, put the middle
        // block in state 1 and unlink it, so left.next becomes right. playerState goes back to 0
        // for later tests.
        hero.playerState = 3;
        hero.setPosX(middle.posX);
        hero.setPosY(middle.posY);
        hero.resolveCollisions();
        assertFalse(left.actionFlags[2] || right.actionFlags[1]);
        assertEquals(1, middle.state);
        assertSame(right, left.next);
        hero.playerState = 0;
    }

    @Test
    void aFreedFriendWaitsOnTheTopRow() {
        world.clearEntities();
        // Both slots start taken. The top spec has thirteen type 16 entries, -1 throughout its
        // third group and 3 throughout its fourth, and ends in -1. Spawning it must create
        // thirteen entities and fill no friend slot.
        world.slotFree = new boolean[2];
        world.friends = new Sprite[2];
        world.friendCount = 0;
        short[] top = new short[5 + 4 * 13 + 1];
        top[0] = 16;
        top[2] = 35;
        top[3] = 2;
        top[4] = 13;
        for (int i = 0; i < 13; i++) {
            top[5 + i] = 16;
            top[5 + 26 + i] = -1;
            top[5 + 39 + i] = 3;
        }
        top[top.length - 1] = -1;
        world.spawnFromSpec(top);
        assertNull(world.friends[0]);
        assertEquals(13, world.countEntities());

        // Killing a type 22 lock owned by a type 11 friend of subType 1 must free slot 1, count
        // one friend and leave the friend active with negative velY. Spawning the top row again
        // must then put a friend with frameStart 2 in friends[1], with friends[0] still empty.
        Sprite friend = new Sprite(11, 50, 50);
        friend.subType = 1;
        Sprite lock = new Sprite(22, 50, 50);
        lock.owner = friend;
        world.addEntity(friend);
        world.addEntity(lock);
        lock.die();
        assertTrue(world.slotFree[1] && !world.slotFree[0]);
        assertEquals(1, world.friendCount);
        assertTrue(friend.active && friend.velY < 0);
        world.spawnFromSpec(top);
        assertNull(world.friends[0]);
        assertEquals(2, world.friends[1].frameStart);
    }
}
