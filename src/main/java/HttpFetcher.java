/*
 * Fetches a URL on its own thread, with POST when method is 1 and GET otherwise, and reads the
 * whole response body into a string. It then hands that string and the method code to
 * game.handleResponse. A non-200 status replaces the body with a status string, and any exception
 * replaces it with "exception".
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpFetcher implements Runnable {
    public Game game;
    private String url;
    private int method;

    public HttpFetcher(String url, int method, Game game) {
        this.url = url;
        this.method = method;
        this.game = game;
    }

    /**
     * Returns at once. run executes on the new thread, so handleResponse is called there and not
     * on the caller's thread.
     */
    public synchronized void start2() throws IOException {
        new Thread(this).start();
    }

    public void run() {
        HttpConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        String output = null;
        try {
            int ch;
            conn = (HttpConnection) Connector.open(this.url);
            if (this.method == 1) {
                conn.setRequestMethod("POST");
            } else {
                conn.setRequestMethod("GET");
            }
            in = conn.openInputStream();
            long len = conn.getLength();
            // getLength gives -1 when the length is unknown, so the buffer is presized only for a
            // positive length.
            StringBuffer sbuf = len > 0 ? new StringBuffer((int) len) : new StringBuffer();
            while ((ch = in.read()) != -1) {
                sbuf.append((char) ch);
            }
            output = sbuf.toString().trim();
            // The status is checked after the body is read. A 404 yields RC=3&MS=RET404 and the
            // body is dropped.
            if (conn.getResponseCode() != 200) {
                output = new StringBuffer().append("RC=3&MS=RET").append(conn.getResponseCode()).toString();
            }
        } catch (Exception e) {
            output = "exception";
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (IOException e2) {
            }
        }
        this.game.handleResponse(output, this.method);
    }
}
