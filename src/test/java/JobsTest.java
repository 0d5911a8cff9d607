/*
 * Runs one shared game through the player's jobs in a fixed order. JUnit runs the methods by their
 * @Order values, and each test starts from whatever screen, level and score the test before it
 * left behind, so moving or skipping a test can break the ones after it. The helpers turn key
 * presses and single frame steps into actions: newGame and startLevel walk the menus, launch waits
 * for the flight, popBalloons and gameOver take lives or end the game, and waitFor polls for
 * server answers that arrive on the game's own thread.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// One test a job of shared/jobs.md, in the order a player meets them; they share one running game.
@Order(2)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {

    @BeforeAll
    static void start() throws Exception {
        // Phone.start returns at once when its server already exists, so this class and RulesTest
        // share one emulator and one running game.
        Phone.start();
    }

    /**
     * Steps one frame at a time, stopping early once the screen reaches the state, and fails if it
     * never gets there. With frames 100 and the state reached on frame 40, only 40 frames are
     * stepped.
     */
    static void stepUntil(Game screen, int state, int frames) {
        for (int i = 0; i < frames && screen.state != state; i++) {
            Phone.step(1);
        }
        assertEquals(state, screen.state);
    }

    // OK on the question or the hint that the menu shows, if it shows one
    static void okIfAsked() {
        // Nothing is pressed unless the menu screen is current. Phone.menu first waits out the
        // panel transition, so that FIRE lands on the finished dialog and not on a panel still
        // opening.
        if (GameCanvas.instance.screen == GameCanvas.menuScreen) {
            Phone.menu();
            Phone.press(Phone.FIRE);
        }
    }

    // main menu, New game, Medium, and OK on the question a running game asks
    static GameScreen newGame() {
        // toMainMenu resets the menu to its main items at index 0. FIRE picks New game, and after
        // the transition FIRE takes the level list's preselected entry, which test 3 shows is
        // index 1.
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.menu();
        Phone.press(Phone.FIRE);
        okIfAsked();
        return GameCanvas.activeGame;
    }

    // a key on the round ladder starts the level; OK closes a hint
    static GameScreen startLevel() {
        Phone.press(Phone.FIRE);
        okIfAsked();
        return GameCanvas.activeGame;
    }

    // waits out the level name, pumps the launcher and flies
    static GameScreen launch() {
        GameScreen game = GameCanvas.activeGame;
        // The presses count only once state 3 is reached. The ten FIRE presses must leave the hero
        // with energy above zero, and state 1 then gets up to 300 frames.
        stepUntil(game, 3, 100);
        for (int i = 0; i < 10; i++) {
            Phone.press(Phone.FIRE);
        }
        assertTrue(game.player.energy > 0);
        stepUntil(game, 1, 300);
        return game;
    }

    // a spike on the hero pops a balloon each time he is not blinking
    static void popBalloons(GameScreen game, int count) {
        for (int i = 0; i < count; i++) {
            // Clearing timerRunning before each spike means every spike placed on the hero counts
            // on the next frame, not only the first one.
            game.player.timerRunning = false;
            game.addEntity(new Sprite(3, game.player.posX, game.player.posY));
            Phone.step(1);
        }
    }

    static void gameOver(GameScreen game) {
        // With one life left, popping every balloon must bring the game to state 5 and then to
        // state 0, each within 100 frames.
        game.player.lives = 1;
        popBalloons(game, game.player.countBalloons());
        stepUntil(game, 5, 100);
        stepUntil(game, 0, 100);
    }

    // the game ends with this score
    static void gameOver(GameScreen game, int score) {
        // Makes the game current and jumps straight to state 5 with the given score, skipping
        // play. The tests use 0 to end quietly, and 4321 and 4000 to get a name entry.
        GameCanvas.setGameScreen(game);
        game.score = score;
        game.setState(5);
        stepUntil(game, 0, 100);
    }

    @Test
    @Order(1)
    void startShowsTheIntroThenTheMenuOnAKey() {
        // Phone.start records each distinct screen state in order until state 2 shows, so the
        // intro must pass 1, then 0, then 2. The splash image must be null by the time the menu
        // shows.
        assertEquals("[1, 0, 2]", Phone.introStates.toString());
        assertNull(GameCanvas.introScreen.splashImage);
        Game menu = GameCanvas.menuScreen;
        assertSame(menu, GameCanvas.instance.screen);
        assertSame(menu.menuItems, menu.items);
        assertTrue(menu.showOk);
    }

    @Test
    @Order(2)
    void mainMenuWrapsAndMovesTheCursor() {
        Game menu = Phone.toMainMenu();
        // UP from index 0 wraps to 5, the last main entry, and DOWN from 5 wraps back to 0.
        Phone.press(Phone.UP);
        assertEquals(5, menu.selectedIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, menu.selectedIndex);
        int y = menu.cursor.posY;
        Phone.press(Phone.DOWN);
        assertEquals(1, menu.selectedIndex);
        // Each step down moves the cursor by one text line, which is the font's baseline position
        // plus Game.lineGap pixels.
        assertEquals(y + menu.menuFont.getBaselinePosition() + Game.lineGap, menu.cursor.posY);
        assertFalse(menu.showBack);
    }

    @Test
    @Order(3)
    void newGameChoosesTheLevelAndShowsTheRoundLadder() {
        Game menu = Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.menu();
        // After New game, the level list opens with index 1 preselected. UP picks index 0 here, so
        // selectedLevel stays 0 until the next newGame.
        assertSame(menu.levelItems, menu.items);
        assertEquals(1, menu.selectedIndex);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        GameScreen game = GameCanvas.activeGame;
        assertSame(game, GameCanvas.instance.screen);
        assertEquals(0, GameCanvas.selectedLevel);
        // Right after the level is chosen, the game must be current in state 8 at roundLevel 0.
        assertEquals(8, game.state);
        assertEquals(0, game.roundLevel);
    }

    @Test
    @Order(4)
    void hintsShowOnceOnTheFirstAndTheBonusLevel() {
        // The first key on the ladder shows hint text 20 as a menu dialog, and OK returns to the
        // game.
        Phone.press(Phone.FIRE);
        Game menu = Phone.menu();
        assertSame(menu, GameCanvas.instance.screen);
        assertEquals(TextResources.getText(20), menu.title);
        Phone.press(Phone.FIRE);
        GameScreen game = GameCanvas.activeGame;
        assertSame(game, GameCanvas.instance.screen);
        // Starting level 0 again must leave the game current, because the first level's hint
        // appears only once.
        game.startLevel(0);
        assertSame(game, GameCanvas.instance.screen);
        // After round 4 and a key, hint text 22 appears. Once it is closed, the game must be in
        // bonusRound with the level name of text 42.
        game.startRound(4);
        Phone.press(Phone.FIRE);
        assertEquals(TextResources.getText(22), Phone.menu().title);
        Phone.press(Phone.FIRE);
        assertSame(game, GameCanvas.instance.screen);
        assertTrue(game.bonusRound);
        assertEquals(TextResources.getText(42), game.levelName);
    }

    @Test
    @Order(5)
    void aLevelIsLaunchedFlownLostAndFinished() {
        newGame();
        GameScreen game = startLevel();
        assertEquals(0, game.level);
        Player2 hero = launch().player;
        assertEquals(3, hero.countBalloons());
        // canCollide is set before one frame is painted into an offscreen image. A world point
        // appears on screen at posX + mapOffsetX - cameraX and posY - cameraY, so the pixel there
        // must equal the top-left pixel of the balloon's current frame image.
        hero.canCollide = true;
        Image frame = Image.createImage(Game.screenWidth, Game.screenHeight);
        game.paint(frame.getGraphics());
        Sprite balloon = hero.balloons[2];
        int[] drawn = new int[1];
        int[] art = new int[1];
        frame.getRGB(drawn, 0, 1, balloon.posX + game.mapOffsetX - game.cameraX, balloon.posY - game.cameraY, 1, 1);
        balloon.frames[balloon.frameIndex].image.getRGB(art, 0, 1, 0, 0, 1, 1);
        assertEquals(art[0], drawn[0]);
        popBalloons(game, 1);
        assertEquals(2, hero.countBalloons());
        // The test sets frame 0 and tickCount 31 on a type 7 sprite at the hero's position before
        // adding it. One frame later the hero must have three balloons again.
        Sprite powerUp = new Sprite(7, hero.posX, hero.posY);
        powerUp.frameIndex = 0;
        powerUp.tickCount = 31;
        game.addEntity(powerUp);
        Phone.step(1);
        assertEquals(3, hero.countBalloons());
        // Losing all three balloons takes a life, leaving 2. Within 100 frames, state 2 must bring
        // the hero back with three balloons before the next launch.
        popBalloons(game, 3);
        assertEquals(2, hero.lives);
        stepUntil(game, 2, 100);
        assertEquals(3, hero.countBalloons());
        launch();
        int score = game.score;
        // Moving the scroll to screenHeight << 10 and the hero to y 100 must lead to state 7, then
        // to the ladder in state 8 one round further on. The score must have grown by at least
        // three times scoreValues[7].
        game.scrollY = game.screenHeight << 10;
        hero.setPosY(100);
        stepUntil(game, 7, 400);
        stepUntil(game, 8, 600);
        assertEquals(1, game.roundLevel);
        assertTrue(game.score >= score + 3 * GameScreen.scoreValues[7]);
        // the bonus round's tally counts up to the candy caught, as the skip key does
        game.startRound(4);
        startLevel();
        // The expected score is computed once state 7 is reached. It adds scoreValues[0] per candy
        // and 1000 per full ten candies, so 23 candies add 23 times scoreValues[0] plus 2000.
        stepUntil(game, 4, 100);
        hero.setPosY(0);
        stepUntil(game, 7, 400);
        score = game.score + hero.candyCount * GameScreen.scoreValues[0] + hero.candyCount / 10 * 1000;
        stepUntil(game, 8, 600);
        assertEquals(score, game.score);
    }

    @Test
    @Order(6)
    void theInGameMenuOpensOverTheGameAndAsksBeforeANewGame() {
        GameScreen game = startLevel();
        launch();
        // SOFT_LEFT opens the in-game menu with Back shown, and SOFT_RIGHT returns to the game.
        // Two FIREs then reach the question of text 13, and confirming it must leave the game on
        // its ladder in state 8 with score 0.
        Phone.press(Phone.SOFT_LEFT);
        Game menu = Phone.menu();
        assertSame(menu, GameCanvas.instance.screen);
        assertTrue(menu.showBack);
        Phone.press(Phone.SOFT_RIGHT);
        assertSame(game, GameCanvas.instance.screen);
        Phone.press(Phone.SOFT_LEFT);
        Phone.menu();
        Phone.press(Phone.FIRE);
        Phone.menu();
        Phone.press(Phone.FIRE);
        Phone.menu();
        assertEquals(TextResources.getText(13), Phone.shown(menu));
        Phone.press(Phone.FIRE);
        assertSame(game, GameCanvas.instance.screen);
        assertEquals(8, game.state);
        assertEquals(0, game.score);
    }

    @Test
    @Order(7)
    void theDirectionCodeOnTheInGameMenuDrivesTheHero() {
        GameScreen game = startLevel();
        launch();
        Phone.press(Phone.SOFT_LEFT);
        Phone.menu();
        // Typing the eight-key sequence on the in-game menu must leave the hero's tickCount
        // exactly one higher and his playerState at 3.
        int ticks = game.player.tickCount;
        int[] code = { Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.LEFT, Phone.RIGHT };
        for (int i = 0; i < code.length; i++) {
            Phone.press(code[i]);
        }
        assertEquals(ticks + 1, game.player.tickCount);
        assertEquals(3, game.player.playerState);
    }

    @Test
    @Order(8)
    void hidingTheCanvasPausesAndStarResumes() throws Exception {
        // This test relies on the real frame loop and display switching, so it sleeps in 20 ms
        // steps, for up to 2 seconds per wait. Showing another Form must set paused. Returning to
        // the canvas must stay paused for 300 ms, and only STAR resumes the game.
        GameCanvas.paused = false;
        GameMidlet.midlet.display.setCurrent(new Form("away"));
        for (int i = 0; i < 100 && !GameCanvas.paused; i++) {
            Thread.sleep(20);
        }
        assertTrue(GameCanvas.paused);
        GameMidlet.midlet.display.setCurrent(GameCanvas.instance);
        Thread.sleep(300);
        assertTrue(GameCanvas.paused);
        GameCanvas.instance.keyPressed(Phone.STAR);
        for (int i = 0; i < 100 && GameCanvas.paused; i++) {
            Thread.sleep(20);
        }
        GameCanvas.instance.keyReleased(Phone.STAR);
        assertFalse(GameCanvas.paused);
        // Parking the loop again lets the later tests step frames by hand.
        Phone.park();
    }

    @Test
    @Order(9)
    void gameOverAsksForANameAndStoresIt() throws Exception {
        GameScreen game = newGame();
        startLevel();
        launch();
        gameOver(game);
        // An empty name must keep the name Form on screen. ACE is accepted and the canvas returns
        // with message text 55, and SOFT_RIGHT then leads to the highscore table, title 16, with
        // ACE first.
        assertTrue(Phone.current(true) instanceof Form);
        Phone.nameOk("");
        assertTrue(Phone.current(true) instanceof Form);
        Phone.nameOk("ACE");
        assertSame(GameCanvas.instance, Phone.current(false));
        Game menu = Phone.menu();
        assertEquals(TextResources.getText(55), Phone.shown(menu));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.menu();
        assertEquals(TextResources.getText(16), menu.title);
        assertTrue(menu.wrappedLines[0].startsWith("1. ACE "));
        // Reloading the stored data must bring ACE back as the first name for the selected level,
        // so the entry was saved and not only shown.
        GameCanvas.loadGameData();
        assertEquals("ACE", GameCanvas.highscoreNames[GameCanvas.selectedLevel][0]);
        // Ending a game with score 0 must leave the main menu current with its main items.
        gameOver(game, 0);
        assertSame(menu, GameCanvas.instance.screen);
        assertSame(menu.menuItems, Phone.menu().items);
    }

    @Test
    @Order(10)
    void highscoresCycleThroughTheThreeLevels() {
        Game menu = Phone.toMainMenu();
        // The second main entry opens the highscore choices, and FIRE shows the table for the
        // selected level, which is 1 after newGame. RIGHT and LEFT step through the three level
        // titles and wrap around: 1 goes to 2, 2 goes to 0, and 0 goes back to 2.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.menu();
        assertSame(menu.highscoreItems, menu.items);
        Phone.press(Phone.FIRE);
        Phone.menu();
        assertEquals(TextResources.getText(16), menu.title);
        assertEquals(GameCanvas.levelTitles[GameCanvas.selectedLevel], menu.subtitle);
        Phone.press(Phone.RIGHT);
        assertEquals(GameCanvas.levelTitles[2], menu.subtitle);
        Phone.press(Phone.RIGHT);
        assertEquals(GameCanvas.levelTitles[0], menu.subtitle);
        Phone.press(Phone.LEFT);
        assertEquals(GameCanvas.levelTitles[2], menu.subtitle);
    }

    @Test
    @Order(11)
    void soundIsToggledSavedAndReadBack() {
        Game menu = Phone.toMainMenu();
        // FIRE on the third entry flips soundOn and relabels the entry with text 5 plus 14 or 15.
        // Putting the field back and calling loadGameData must restore the flipped value, which
        // shows it was saved. The second FIRE returns the setting to where it started.
        boolean sound = GameCanvas.soundOn;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(!sound, GameCanvas.soundOn);
        assertEquals(TextResources.getText(5) + TextResources.getText(sound ? 15 : 14), menu.menuItems[2]);
        assertNull(MusicCanvas.currentPlayer);
        GameCanvas.soundOn = sound;
        GameCanvas.loadGameData();
        assertEquals(!sound, GameCanvas.soundOn);
        Phone.press(Phone.FIRE);
        assertEquals(sound, GameCanvas.soundOn);
    }

    @Test
    @Order(12)
    void helpAndAboutShowTheirTexts() {
        // Help is the fourth entry. Its text must have no %U left, must contain text 19, and must
        // scroll one line per DOWN. About comes next, and its text 38 with version 1.0.0 is
        // compared with spaces removed, since wrapping changes where they fall.
        Game menu = Phone.toMainMenu();
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.menu();
        assertEquals(TextResources.getText(7), menu.title);
        String help = "";
        for (int i = 0; i < menu.wrappedLines.length; i++) {
            help += menu.wrappedLines[i] + " ";
        }
        assertEquals(-1, help.indexOf("%U"));
        assertTrue(help.indexOf(TextResources.getText(19)) != -1);
        assertTrue(menu.scrollable);
        Phone.press(Phone.DOWN);
        assertEquals(1, menu.lineScroll);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.menu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.menu();
        assertEquals(TextResources.getText(6), menu.title);
        String about = TextResources.formatText(38, new String[] { "1.0.0" });
        assertEquals(about.replace(" ", ""), Phone.shown(menu).replace(" ", ""));
    }

    // the answer of the highscore stand-in arrives on the game's own thread
    static Game waitFor(int text) throws Exception {
        // Polls every 20 ms, for at most 5 seconds, until the text shows as the title or as the
        // joined dialog message, then waits out any transition. It never fails on a timeout, so
        // the caller's assert does.
        Game menu = GameCanvas.menuScreen;
        for (int i = 0; i < 250 && !TextResources.getText(text).equals(menu.title) && !TextResources.getText(text).equals(Phone.shown(menu)); i++) {
            Thread.sleep(20);
        }
        return Phone.menu();
    }

    // Highscores, then the online entry
    static Game onlineRanking() throws Exception {
        // DOWN and FIRE open the highscore choices, then DOWN and FIRE request the online ranking.
        // The answer comes later, through waitFor.
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.menu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        return GameCanvas.menuScreen;
    }

    @Test
    @Order(13)
    void scoresGoOnlineAndTheRankingComesBack() throws Exception {
        GameScreen game = GameCanvas.activeGame;
        // BOB's 4321 is sent with FIRE. The ranking that comes back, title 17, must start with
        // that entry as formatted by formatEntry, and asking for the online ranking again must
        // list BOB first.
        gameOver(game, 4321);
        Phone.nameOk("BOB");
        Phone.menu();
        Phone.press(Phone.FIRE);
        Game menu = waitFor(17);
        assertEquals(TextResources.getText(17), menu.title);
        assertEquals(GameCanvas.formatEntry(0, "BOB", 4321, (short) game.level).trim(), menu.wrappedLines[0]);
        onlineRanking();
        assertEquals(TextResources.getText(17), waitFor(17).title);
        assertTrue(menu.wrappedLines[0].startsWith("1. BOB "));

        // With the server stopped, the ranking request shows text 59 and sending EVE's 4000 shows
        // text 56. Once a server runs again on the same port, pressing FIRE must bring a ranking
        // with EVE first.
        Phone.server.stop(0);
        onlineRanking();
        assertEquals(TextResources.getText(59), Phone.shown(waitFor(59)));
        gameOver(game, 4000);
        Phone.nameOk("EVE");
        Phone.menu();
        Phone.press(Phone.FIRE);
        assertEquals(TextResources.getText(56), Phone.shown(waitFor(56)));
        Phone.server = HighscoreServer.start(Phone.port);
        Phone.press(Phone.FIRE);
        assertTrue(waitFor(17).wrappedLines[0].startsWith("1. EVE "));
    }

    @Test
    @Order(14)
    void exitAsksThenEndsTheMidlet() throws Exception {
        Game menu = Phone.toMainMenu();
        // UP from index 0 wraps to Exit. The question is text 11 or 12, so only the start of its
        // first wrapped line is compared. SOFT_RIGHT cancels back to index 5, and confirming twice
        // must stop the canvas.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.menu();
        String question = menu.wrappedLines[0];
        assertTrue(TextResources.getText(11).startsWith(question) || TextResources.getText(12).startsWith(question));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, Phone.menu().selectedIndex);
        Phone.press(Phone.FIRE);
        Phone.menu();
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas.instance.running);
    }
}
