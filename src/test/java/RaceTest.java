/*
 * Every test drives one static Game, started once in startGame with its pages held aside in art,
 * so frames move only when a test calls Emulator.drive or tick. Before each test the seed step
 * gives game.random a fixed seed. Most tests then reset the race through startRace with a numbered
 * or hand-built TrackData. Track points begin at index 7 in triples of length, corner and aux and
 * end with -1, as builtInTracksFollowTheFormat checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A race: RaidersMIDlet started in the emulator, its frames driven by the test (the art is
 * dropped as on pause, so the frame loop stands still).
 */
public class RaceTest {

    static Game game;
    /**
     * These are the pages removed at startup; they are put back only around the single paint
     * check, so the images exist while drawing.
     */
    static Image[] art;

    @BeforeClass
    public static void startGame() throws Exception {
        game = ((RaidersMIDlet) Emulator.start("memory", "RaidersMIDlet")).game;
        art = game.pages;
        game.pages = null;
    }

    @Before
    public void seed() {
        // The same seed before every test gives the racers the same random choices whatever order
        // the tests run in.
        game.random = new Random(7);
    }

    /** A track of one segment, 400 long, with this corner and aux: the new UNTITLED one. */
    static TrackData track(int corner, int aux) {
        TrackData t = new TrackData(19);
        // This overwrites the first triple of the empty track: index 7 is its length, 8 its corner
        // and 9 its aux.
        t.trackPoints[7] = 400;
        t.trackPoints[8] = (short) corner;
        t.trackPoints[9] = (short) aux;
        return t;
    }

    @Test
    public void raceRunsFromTheMenuToTheEnd() {
        game.showMenu();
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        assertEquals(Game.RACE, game.state);
        int leader = game.raceOrder[0];
        boolean overtaken = false;
        // The 20000-frame cap means a race that never ends fails the RESULTS assertion instead of
        // hanging the test.
        for (int i = 0; i < 20000 && game.state == Game.RACE; i++) {
            Emulator.drive(game);
            // A new leader counts as an overtake only if it differs from the starting leader and
            // is not index 9.
            overtaken |= game.raceOrder[0] != leader && game.raceOrder[0] != 9;
            // On the first frame, FIRE must set boostTimer to 100. The pages are restored for one
            // paint into an offscreen image and then removed again, so the loop stays still.
            if (i == 0) {
                game.keyPressed(game.getKeyCode(Canvas.FIRE));
                assertEquals(100, game.player.boostTimer);
                game.pages = art;
                Image screen = Image.createImage(game.getWidth(), game.getHeight());
                game.paint(screen.getGraphics());
                game.pages = null;
                int[] pixel = new int[1];
                screen.getRGB(pixel, 0, 1, game.playerScreenX, game.screenBaseY - 4, 1, 1);
                // The mask drops the alpha byte, leaving only the RGB of the pixel 4 above
                // screenBaseY at playerScreenX.
                assertEquals("the player's car is drawn", 0xC81E1E, pixel[0] & 0xFFFFFF);
            }
        }
        assertEquals(Game.RESULTS, game.state);
        assertEquals(game.totalLaps, game.player.lap);
        assertTrue(game.bestLapTime > 0);
        assertTrue("opponents overtake", overtaken);
        for (int i = 0; i < 9; i++) {
            // Each opponent must be past trackLength, so every one of the nine has covered at
            // least one lap's distance.
            assertTrue("opponent " + i + " drives", game.racers[i].posY > game.trackLength);
        }
    }

    @Test
    public void lapsCountBestLapFinalLapAndRaceEnd() {
        game.startRace(new TrackData(19), false);
        int best = Integer.MAX_VALUE;
        int lap = 0;
        while (game.state == Game.RACE) {
            // lapTime is read before the drive because the frame that counts a lap resets it to 1,
            // so the finished lap's time exists only here.
            int lapTime = game.lapTime;
            Emulator.drive(game);
            if (game.player.lap != lap) {
                lap = game.player.lap;
                best = Math.min(best, lapTime);
                assertEquals(best, game.bestLapTime);
                assertEquals(1, game.lapTime);
                // Once the count reaches totalLaps - 1 only the last lap remains, and
                // finalLapTimer must read 39 right after that drive.
                if (lap == game.totalLaps - 1) {
                    assertEquals(39, game.finalLapTimer);
                }
            }
        }
        assertEquals(game.totalLaps, lap);
    }

    @Test
    public void contactTradesSpeedAndCostsFatigue() {
        game.startRace(new TrackData(0), false);
        Unit ahead = game.racers[8];
        // Giving the player racers[8]'s x and speed 3000 sets up a collision on the next tick. The
        // player must come out slower than that racer, and both must gain fatigue.
        game.player.posX = ahead.posX;
        game.player.speed = 3000;
        game.tick();
        assertTrue(game.player.speed < ahead.speed);
        assertTrue(game.player.fatigue > 0 && ahead.fatigue > 0);
    }

    @Test
    public void offRoadSlowsAndPushesBack() {
        game.startRace(track(0, 0), false);
        // With corner 0 and aux 0, an offset of 250 from trackX puts the car off the road. One
        // tick must set driftFactor to 2 and take at least 25 off the speed.
        game.player.posX = game.player.trackX + 250;
        game.player.speed = 3000;
        game.tick();
        assertEquals(2, game.player.driftFactor);
        assertTrue(game.player.speed <= 3000 - 25);
        int x = game.player.posX;
        game.tick();
        // Each later tick moves the car 3 back toward the road. The offset was positive, so posX
        // drops by 3.
        assertEquals(x - 3, game.player.posX);
    }

    @Test
    public void hazardsSpinOutOnlyOffTheRoad() {
        // aux 3: hazards on both sides every 20 units, sector 0
        game.startRace(track(0, 3), false);
        // Fifty ticks with gas held, on the road, must never stun, even with hazards on both
        // sides.
        for (int i = 0; i < 50; i++) {
            game.gasInput = 1;
            game.tick();
            assertEquals(0, game.player.stunTimer);
        }
        game.player.posX = game.player.trackX + 143;
        int fatigue = game.player.fatigue;
        // The loop stops at the first stun, so the tick that sets stunTimer to 20 is not followed
        // by one that counts it down.
        for (int i = 0; i < 10 && game.player.stunTimer == 0; i++) {
            game.tick();
        }
        assertEquals(20, game.player.stunTimer);
        assertTrue(game.player.fatigue > fatigue);
    }

    @Test
    public void roadAheadIsFoundAcrossTheLapLineAndOpponentsPickTheCornersSide() {
        // a corner of 125 for 400 units, then a corner of -25 for 200: the road drifts 360 a lap
        TrackData t = track(125, 0);
        t.insertPoint(0);
        t.trackPoints[10] = 200;
        t.trackPoints[11] = -25;
        game.startRace(t, false);
        // The two segments are numbered 1 and 4, and nextSegment wraps from 4 back to 1.
        assertEquals(4, game.nextSegment(1));
        assertEquals(1, game.nextSegment(4));
        assertEquals(100, game.computeTrackX(1, 300, 0));
        // In lap 1 the expected x is the lap-0 value plus the 360 the road drifts per lap.
        assertEquals(400 - 20 + 360, game.computeTrackX(4, 100, 1));
        Unit u = game.racers[0];
        assertEquals(0, u.lap);
        // Positions across the lap line carry that drift: from -30, segment 4 is found at 360 +
        // 30, and from 90, segment 1 is found at 310.
        assertEquals(360 + 30, u.findNext(-30, 4));
        assertEquals(310, u.findNext(90, 1));
        u.update();
        assertEquals("the lane inside the next corner", 0, u.lane);
    }

    @Test
    public void builtInTracksFollowTheFormat() {
        for (int i = 0; i < 19; i++) {
            TrackData t = new TrackData(i);
            assertEquals(t.trackNames[i], t.trackName);
            assertEquals(-1, t.trackPoints[t.trackPoints.length - 1]);
            assertEquals(0, (t.trackPoints.length - 8) % 3);
            for (int p = 7; p < t.trackPoints.length - 1; p += 3) {
                int corner = Math.abs(t.trackPoints[p + 1]);
                assertTrue(t.trackPoints[p] >= 100);
                // A corner is either 0 or between 7 and 125 in size, in either direction, and aux
                // divided by 16 must name an existing sector.
                assertTrue(corner == 0 || corner >= 7 && corner <= 125);
                assertTrue(t.trackPoints[p + 2] / 16 < t.sectorCount);
            }
        }
    }
}
