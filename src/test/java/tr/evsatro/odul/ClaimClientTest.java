/*
 * Runs ClaimClient against a local ApiServer whose only voter is Steve, and checks the Result
 * expected for each server answer and failure, plus the text left in getLastError.
 */
package tr.evsatro.odul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import tr.com.evsatro.api.ApiServer;
import tr.evsatro.odul.ClaimClient.Result;

class ClaimClientTest {

    static final String KEY = EvsaTroOdulTest.KEY;

    @Test
    void mapsAnswersAndFailuresToResults() throws Exception {
        // Port 0 lets the OS pick a free port, and Steve starts with a vote but no claim.
        HttpServer api = ApiServer.start(0, KEY, Collections.singletonList("Steve"));
        String url = "http://127.0.0.1:" + api.getAddress().getPort() + "/api/";
        ClaimClient client = new ClaimClient(url, KEY);
        try {
            assertEquals(Result.NOT_VOTED, client.check("Bob"));
            assertEquals(Result.NOT_VOTED, client.claim("Bob"));
            assertEquals(Result.AVAILABLE, client.check("Steve"));
            // The server records a claim only when the request carries action=post, so the
            // ALREADY_CLAIMED results that follow show that claim stored it.
            assertEquals(Result.CLAIMED_NOW, client.claim("Steve"));
            assertEquals(Result.ALREADY_CLAIMED, client.claim("Steve"));
            assertEquals(Result.ALREADY_CLAIMED, client.check("Steve"));

            // Swapping every '0' for 'f' keeps 32 hex characters but breaks equality, so the
            // server answers with its invalid-key text.
            ClaimClient wrongKey = new ClaimClient(url, KEY.replace('0', 'f'));
            assertEquals(Result.INVALID_KEY, wrongKey.claim("Steve"));
            assertTrue(wrongKey.getLastError().contains("Invalid server key"));

            // Only /api/ has a handler, so /yok/ gets a 404 from the JDK server.
            ClaimClient wrongPath = new ClaimClient(url.replace("/api/", "/yok/"), KEY);
            assertEquals(Result.ERROR, wrongPath.check("Steve"));
            assertEquals("HTTP 404", wrongPath.getLastError());
        } finally {
            api.stop(0);
        }
        // After the stop nothing listens on the port, so the connection is refused.
        assertEquals(Result.ERROR, client.check("Steve"));
        assertTrue(client.getLastError().startsWith("ConnectException"), client.getLastError());
    }

    @Test
    void configuredNeedsHexKeyAndHttpUrl() {
        assertFalse(new ClaimClient("http://127.0.0.1/api/", "abc123").isConfigured());
        assertFalse(new ClaimClient("ftp://127.0.0.1/api/", KEY).isConfigured());
    }
}
