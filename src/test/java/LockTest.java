/*
 * Runs lock_gprs in the emulator with file record stores against an UnlockServer started once on
 * port 18080, the JAD's Lock-URL port, and checks each outcome of the unlock request: refusal, a
 * wrong password, connection errors and acceptance. Replies also come from calling
 * Game.handleResponse with method 1, or from running HttpFetcher on the test thread. The records
 * rms_lockCode and rms_isUnlock show what the lock kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/**
 * The licence lock, started as the emulator starts it (lock_gprs, the project's JAD, file record
 * stores), with the stand-in unlock server on the JAD's Lock-URL port.
 */
public class LockTest {

    @BeforeClass
    public static void unlockServer() throws Exception {
        UnlockServer.main(new String[] {"18080"});
    }

    @Before
    public void newPhone() {
        // Each test starts from empty stores, so the lock shows its first screen.
        Emulator.clearRecordStores();
    }

    static lock_gprs start() throws Exception {
        return (lock_gprs) Emulator.start("file", "lock_gprs");
    }

    static String screen(lock_gprs lock) {
        return Emulator.text(lock.display.getCurrent());
    }

    static String record(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        // Record 1 holds the store's value, read as a string.
        String s = new String(rs.getRecord(1));
        rs.closeRecordStore();
        return s;
    }

    @Test
    public void refusedUnlockAsksForThePasswordAlsoAfterARestart() throws Exception {
        lock_gprs lock = start();
        Emulator.waitUntil(() -> screen(lock).contains("Hosgeldiniz."));
        // The first start created and stored a non-empty lock code.
        String code = record("rms_lockCode");
        assertTrue(code.length() > 0);
        // DEVAM sends the code; the server's refusal leads to the Sifreniz screen, and
        // rms_isUnlock holds Connect.
        Emulator.press(lock, "DEVAM");
        Emulator.waitUntil(() -> screen(lock).contains("Sifreniz"));
        assertEquals("Connect", record("rms_isUnlock"));

        // A restart goes straight to the Sifreniz screen and keeps the same code.
        lock_gprs again = start();
        Emulator.waitUntil(() -> screen(again).contains("Sifreniz"));
        assertFalse(screen(again).contains("Hosgeldiniz."));
        assertEquals(code, record("rms_lockCode"));
        Emulator.press(again, "CIKIS");
        Emulator.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != again);
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        lock_gprs lock = start();
        // A false reply with method 1 brings up the password form, whose last item is the
        // TextField filled below.
        lock.game.handleResponse("false", 1);
        Form form = (Form) lock.display.getCurrent();
        ((TextField) form.get(form.size() - 1)).setString("1");
        Emulator.press(lock, "Devam");
        assertTrue(screen(lock).contains("Hatali Sifre!"));
        assertFalse(lock.display.getCurrent() == lock.game);
    }

    @Test
    public void noServerAndOtherStatusesShowTheConnectionErrorWithARetry() throws Exception {
        lock_gprs lock = start();
        // A port just freed by a closed socket, so the request finds no server.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        // run is called directly, so the fetch completes on the test thread before the checks.
        new HttpFetcher("http://localhost:" + closed.getLocalPort() + "/", 1, lock.game).run();
        assertTrue(screen(lock).contains("Baglanti Hatasi!"));
        assertEquals("NotConnect", record("rms_isUnlock"));

        // Back to the password form before the next case.
        lock.game.handleResponse("false", 1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Status 202 with body true still counts as a connection error.
            exchange.sendResponseHeaders(202, 4);
            exchange.getResponseBody().write("true".getBytes());
            exchange.close();
        });
        server.start();
        new HttpFetcher("http://localhost:" + server.getAddress().getPort() + "/", 1, lock.game).run();
        server.stop(0);
        assertTrue(screen(lock).contains("Baglanti Hatasi!"));
        assertEquals("NotConnect", record("rms_isUnlock"));
        // Tekrar dene retries, ending on the Sifreniz screen again.
        Emulator.press(lock, "Tekrar dene");
        Emulator.waitUntil(() -> screen(lock).contains("Sifreniz"));
    }

    @Test
    public void anAcceptedCodeEndsTheLockAndResetLocksAgain() throws Exception {
        lock_gprs lock = start();
        // An accepted reply stores true; resetApplication puts false back, and the next start
        // shows the first screen again.
        lock.game.handleResponse("true", 1);
        assertTrue(screen(lock).contains("basariyla tamamlandi"));
        assertEquals("true", record("rms_isUnlock"));
        lock.resetApplication();
        assertEquals("false", record("rms_isUnlock"));
        lock_gprs locked = start();
        Emulator.waitUntil(() -> screen(locked).contains("Hosgeldiniz."));
    }
}
