/*
 * Edits a new track with editKey's keys, saves it to the file record store, loads it after a
 * restart, edits it once more and races it to the end. Then it checks TrackData's insert, remove,
 * corner and speed rules on a hand-built two-point track.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The track editor and stored tracks; then TrackData's editing rules.
 */
public class EditorTest {

    @Test
    public void aNewTrackIsEditedSavedLoadedAfterARestartAndRaced() throws Exception {
        // Empty stores, so the new track gets index 19.
        Emulator.clearRecordStores();
        Game game = ((RaidersMIDlet) Emulator.start("file", "RaidersMIDlet")).game;
        game.pages = null;
        game.keyPressed(Canvas.KEY_NUM1);
        assertEquals(Game.EDITOR, game.state);
        assertEquals("UNTITLED", game.editTrack.trackName);
        // Insert, speed up, corner +5, aux, insert, remove the selection, save; the saved words
        // are checked below.
        game.keyPressed(Canvas.KEY_NUM9);
        game.keyPressed(game.getKeyCode(Canvas.UP));
        game.keyPressed(Canvas.KEY_NUM3);
        game.keyPressed(Canvas.KEY_NUM7);
        game.keyPressed(Canvas.KEY_NUM9);
        game.keyPressed(Canvas.KEY_STAR);
        game.keyPressed(Canvas.KEY_NUM0);
        short[] saved = {15, 0, 0, 0, 200, 0, 0, 100, 0, 0, 350, 125, 1, -1};
        assertArrayEquals(saved, game.editTrack.trackPoints);

        // After a restart index 19 is taken, so 1 opens 20, and # on that unsaved track goes to
        // 19.
        game = ((RaidersMIDlet) Emulator.start("file", "RaidersMIDlet")).game;
        game.pages = null;
        game.keyPressed(Canvas.KEY_NUM1);
        assertEquals(20, game.editIndex);
        game.keyPressed(Canvas.KEY_POUND);
        assertEquals(19, game.editIndex);
        assertArrayEquals(saved, game.editTrack.trackPoints);
        // LEFT wraps from point 0 to the last point, and DOWN takes 50 off its SPEED word, 350 to
        // 300 at word 10.
        game.keyPressed(game.getKeyCode(Canvas.LEFT));
        game.keyPressed(game.getKeyCode(Canvas.DOWN));
        game.keyPressed(Canvas.KEY_NUM0);
        RecordStore maps = RecordStore.openRecordStore("Maps", false);
        assertEquals("saving again replaces the record", 1, maps.getNumRecords());
        maps.closeRecordStore();
        assertEquals(300, new TrackData(19).trackPoints[10]);
        game.keyPressed(Canvas.KEY_NUM5);
        assertEquals(Game.RACE, game.state);
        // 100 + 300, the two SPEED words read as segment lengths.
        assertEquals(400, game.trackLength);
        for (int i = 0; i < 1000 && game.state == Game.RACE; i++) {
            Emulator.drive(game);
        }
        assertEquals(Game.RESULTS, game.state);
    }

    /**
     * 14 words hold (14 - 8) / 3 = 2 points: speed, corner and aux at words 7-9 and 10-12.
     */
    static TrackData twoPoints() {
        TrackData t = new TrackData(0);
        t.trackPoints = new short[] {15, 0, 0, 0, 200, 0, 0, 100, 10, 1, 200, 20, 2, -1};
        t.pointCount = 14;
        return t;
    }

    @Test
    public void pointsAreInsertedAfterAndRemovedInPlace() {
        TrackData t = twoPoints();
        // The new point's three words go in after point 0; removing point 0 then takes out the
        // first three, leaving the count at 14.
        t.insertPoint(0);
        assertArrayEquals(new short[] {15, 0, 0, 0, 200, 0, 0, 100, 10, 1, 300, 0, 0, 200, 20, 2, -1}, t.trackPoints);
        t.removePoint(0);
        assertArrayEquals(new short[] {15, 0, 0, 0, 200, 0, 0, 300, 0, 0, 200, 20, 2, -1}, t.trackPoints);
        assertEquals(14, t.pointCount);
        // Track 3 is a built-in one; its array must also grow by three words.
        TrackData builtIn = new TrackData(3);
        int words = builtIn.trackPoints.length;
        builtIn.insertPoint(0);
        assertEquals("a built-in track keeps all its points", words + 3, builtIn.trackPoints.length);
    }

    @Test
    public void cornersJumpUndoAndResetAndSpeedStaysAtLeast100() {
        TrackData t = twoPoints();
        // From 0 a -5 step lands on -125, and from there another -5 gives -120; the checks below
        // cover small steps and the limit.
        t.trackPoints[8] = 0;
        t.adjustCorner(0, -5);
        assertEquals(-125, t.trackPoints[8]);
        t.adjustCorner(0, -5);
        assertEquals(-120, t.trackPoints[8]);
        t.adjustCorner(1, 15);
        assertEquals("under 7 is undone", 20, t.trackPoints[11]);
        t.trackPoints[11] = 125;
        t.adjustCorner(1, -5);
        assertEquals("beyond 125 resets", 0, t.trackPoints[11]);
        // Speed stops at 100: 200 - 150 gives 100, and +50 then gives 150.
        t.adjustSpeed(1, -150);
        assertEquals(100, t.trackPoints[10]);
        t.adjustSpeed(1, 50);
        assertEquals(150, t.trackPoints[10]);
    }
}
