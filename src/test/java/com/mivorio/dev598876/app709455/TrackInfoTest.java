/*
 * Checks TrackInfo.parse on status page texts and TrackInfoTask's reports on failed lookups. The
 * failures come from a loopback server whose status code the test switches between calls, and
 * lookUp runs a task and joins its listener calls in order.
 */
package com.mivorio.dev598876.app709455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Test
    public void statusPageGivesFiguresInServerOrder() {
        // Markup is stripped, and the seven comma figures are read in the order the assertions
        // list.
        TrackInfo info = TrackInfo.parse("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,10,128,Band - Song</body></html>");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(10, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song", info.getSongTitle());
    }

    @Test
    public void songTitleKeepsItsCommasAndEntities() {
        // Only the first six commas separate figures, so the title keeps its commas and has &amp;
        // decoded; a trailing comma gives an empty title.
        assertEquals("Tom, Dick & Harry", TrackInfo.parse("0,0,0,0,0,64,Tom, Dick &amp; Harry").getSongTitle());
        assertEquals("", TrackInfo.parse("3,1,3,50,3,96,").getSongTitle());
    }

    @Test
    public void malformedPagesGiveNull() {
        assertNull(TrackInfo.parse(null));
        assertNull(TrackInfo.parse(""));
        assertNull(TrackInfo.parse("<html><body>Not found</body></html>"));
        // Six figures with no title, or a figure that is not a number, each give null.
        assertNull(TrackInfo.parse("12,1,40,100,10,128"));
        assertNull(TrackInfo.parse("12,one,40,100,10,128,Band - Song"));
    }

    @Test
    public void failedLookupsGiveTheStreamUrlAndACodeThenTheEmptyInfo() throws Exception {
        // A one-element array lets the handler lambda see the status the test changes.
        final int[] status = {404};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<html><body>Server busy</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        // Each failure reports the URL and a code, then the empty info: 404 is the HTTP status, -3
        // an unparseable 200 page, -1 a stopped server, -2 a malformed URL.
        assertEquals(url + " 404|empty", lookUp(url));
        status[0] = 200;
        assertEquals(url + " -3|empty", lookUp(url));
        server.stop(0);
        assertEquals(url + " -1|empty", lookUp(url));
        assertEquals("not a url -2|empty", lookUp("not a url"));
    }

    private static String lookUp(String url) throws InterruptedException {
        final List<String> reports = new ArrayList<>();
        new TrackInfoTask(new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                // Compared by identity, so the test relies on empty() returning the same instance
                // each time.
                reports.add(info == TrackInfo.empty() ? "empty" : info.getSongTitle());
            }

            @Override
            public void onError(String text, int code) {
                reports.add(text + " " + code);
            }
        }).execute(url);
        // Waits up to about five seconds for both reports, idling the main looper so the callbacks
        // posted there run.
        for (int i = 0; i < 500 && reports.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return String.join("|", reports);
    }
}
