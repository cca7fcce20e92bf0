/*
 * Starts the game in the emulator, starts a race with FIRE then UP, and pauses through
 * MIDletBridge's MIDletAccess once the player's posY passes 200. While paused, pages must be null
 * and posY must not move over 300 ms. After startApp the first page is back, the state is still
 * RACE, the car gains another 100, and the game is still the current display.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Pause and resume, as the emulator does them, with the game's own frame loop running.
 */
public class PauseTest {

    @Test
    public void pauseDropsTheArtAndResumeGoesOnWithTheRace() throws Exception {
        RaidersMIDlet midlet = (RaidersMIDlet) Emulator.start("memory", "RaidersMIDlet");
        Game game = midlet.game;
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        game.keyPressed(game.getKeyCode(Canvas.UP));
        Emulator.waitUntil(() -> game.player.posY > 200);
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        assertNull(game.pages);
        Thread.sleep(100);
        int y = game.player.posY;
        Thread.sleep(300);
        assertEquals("the race stands still", y, game.player.posY);
        access.startApp();
        assertNotNull(game.pages[0]);
        assertEquals(Game.RACE, game.state);
        Emulator.waitUntil(() -> game.player.posY > y + 100);
        assertTrue(midlet.display.getCurrent() == game);
    }
}
