/*
 * Runs MicroEmulator headless inside the test JVM and works MIDlets as a user would. start
 * launches one and waits for its first screen, press picks a command by label, text reads a form,
 * and drive plays one race frame. waitUntil polls the helpers' conditions, and clearRecordStores
 * wipes the file stores between tests.
 */
import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts a MIDlet in MicroEmulator in this JVM, as the README's command does, and
 * works its screens as a user would.
 */
public class Emulator {

    /**
     * Starts the named MIDlet with the project's JAD; rms "file" keeps record stores across
     * starts, under target/home (Surefire's user.home).
     */
    public static MIDlet start(String rms, String name) throws Exception {
        // Kept so the wait below sees a new MIDlet of the requested class, not one left from an
        // earlier test.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // The JAD supplies properties such as Lock-URL, and the system class loader lets the tests
        // see the same classes as the MIDlet.
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "--propertiesjad", "raiders.jad", name});
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != before && MIDletBridge.getCurrentMIDlet().getClass().getName().equals(name));
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Returns only after the MIDlet has set a screen.
        waitUntil(() -> Display.getDisplay(midlet).getCurrent() != null);
        return midlet;
    }

    /** Drops the file record stores, as on a new phone. */
    public static void clearRecordStores() {
        // Deletes every file in each suite folder; the folders themselves stay.
        File home = new File(System.getProperty("user.home"), ".microemulator");
        File[] suites = home.listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            File[] stores = suites[i].listFiles();
            for (int j = 0; stores != null && j < stores.length; j++) {
                stores[j].delete();
            }
        }
    }

    public static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 200 polls 50 ms apart, about 10 seconds; the final check decides.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public static String text(Displayable d) {
        StringBuilder sb = new StringBuilder();
        // Only Forms are read, their StringItem texts joined without separators.
        Form f = (Form) d;
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof StringItem) {
                sb.append(((StringItem) f.get(i)).getText());
            }
        }
        return sb.toString();
    }

    /** Picks the command with this label on the current screen. */
    public static void press(RaidersMIDlet midlet, String label) throws Exception {
        Displayable d = midlet.display.getCurrent();
        // getCommands is not public on Displayable, so reflection opens it.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector<?> commands = (Vector<?>) m.invoke(d);
        for (Object c : commands) {
            if (((Command) c).getLabel().equals(label)) {
                ((lock_gprs) midlet).commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + text(d));
    }

    /**
     * One frame of the race with the player's keys held: gas, and steering at the road 50 units
     * ahead.
     */
    public static void drive(Game game) {
        Racer p = game.player;
        // How far the road 50 units ahead lies to the side of the car; segmentDist - 50 stops at
        // 0, so it never looks past the current segment.
        int off = game.computeTrackX(p.segment, Math.max(0, p.segmentDist - 50), p.lap) - p.posX;
        // The car's sideways move from its angle and power, through the sine table at the absolute
        // angle.
        int steer = game.sign(p.angle) * p.power * Game.sinTable[p.absAngle] / 6;
        // Releasing LEFT clears steering either way, so each frame starts straight with gas held.
        game.keyReleased(game.getKeyCode(Canvas.LEFT));
        game.keyPressed(game.getKeyCode(Canvas.UP));
        // A 5-unit dead band: steer only when drift and road differ by more.
        if (steer > off + 5) {
            game.keyPressed(game.getKeyCode(Canvas.LEFT));
        } else if (steer < off - 5) {
            game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        }
        // tick is called directly, since the frame loop is stopped.
        game.tick();
    }
}
