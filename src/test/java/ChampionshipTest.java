/*
 * Plays the championship in the emulator: one race driven frame by frame with Emulator.drive, its
 * points and the menu's next track, then a season's index run out and a new table. Each test
 * clears pages, so the frame loop stops and only the test calls tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The championship: the menu's next race, points after each race, the season, quit.
 */
public class ChampionshipTest {

    static int points(PermutationTable table) {
        int sum = 0;
        for (int i = 0; i < 10; i++) {
            sum += table.scores[i];
        }
        return sum;
    }

    @Test
    public void raceThenResultsThenTheNextRaceThenQuit() throws Exception {
        RaidersMIDlet midlet = (RaidersMIDlet) Emulator.start("memory", "RaidersMIDlet");
        Game game = midlet.game;
        game.pages = null;
        PermutationTable table = game.table;
        assertEquals(Game.MENU, game.state);
        assertEquals(new TrackData(table.permutation[0]).trackName, game.track.trackName);
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        // Capped at 20000 frames, so a race that never ends fails the test instead of hanging it.
        for (int i = 0; i < 20000 && game.state == Game.RACE; i++) {
            Emulator.drive(game);
        }
        assertEquals(Game.RESULTS, game.state);
        // Each place's points went out once, 39 in all.
        assertEquals(10 + 8 + 6 + 5 + 4 + 3 + 2 + 1, points(table));
        assertEquals(10, table.scores[game.raceOrder[0]]);
        assertEquals(0, table.scores[game.raceOrder[9]]);
        // Any key on the results screen returns to the menu; endRace had already moved the index
        // on.
        game.keyPressed(Canvas.KEY_NUM5);
        assertEquals(Game.MENU, game.state);
        assertEquals(1, table.index);
        assertEquals(new TrackData(table.permutation[1]).trackName, game.track.trackName);
        assertNotEquals(table.permutation[0], table.permutation[1]);
        // 0 on the menu quits, so the MIDlet stops being current.
        game.keyPressed(Canvas.KEY_NUM0);
        Emulator.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void aSeasonIsAllNineteenTracksThenANewOneStarts() throws Exception {
        Game game = ((RaidersMIDlet) Emulator.start("memory", "RaidersMIDlet")).game;
        game.pages = null;
        PermutationTable table = game.table;
        // Nineteen entries covering every track 0-18 means each appears exactly once.
        boolean[] seen = new boolean[19];
        for (int i = 0; i < 19; i++) {
            seen[table.permutation[i]] = true;
        }
        for (int i = 0; i < 19; i++) {
            assertTrue(seen[i]);
        }
        // Index 18 is the season's last race; ending it raises index to 19, and FIRE on the
        // results calls showMenu, which swaps in a fresh table.
        table.index = 18;
        game.showMenu();
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        game.endRace();
        assertEquals(39, points(table));
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        assertNotEquals(table, game.table);
        assertEquals(0, game.table.index);
        assertEquals(0, points(game.table));
        // a race from the track editor gives no points
        game.startRace(new TrackData(19), false);
        game.endRace();
        assertEquals(0, points(game.table));
        assertEquals(0, game.table.index);
    }
}
