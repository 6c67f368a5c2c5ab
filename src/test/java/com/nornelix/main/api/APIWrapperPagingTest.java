/*
 * Drives APIWrapper's track-id paging against a local HttpServer and checks both what it parses
 * and what it sends. Setup binds the server to a free loopback port and installs a default
 * ProxySelector that routes every URI through it. The wrapper's real host name is therefore never
 * resolved, and each request line carries the full absolute URL. Each test sets the status and
 * JSON the handler will answer with, then calls the wrapper. The handler records the last API
 * request URI, and separately records requests to the events path, which it can also hold open.
 * Teardown restores the selector, releases any held handler and clears the shared Cache.
 */
package com.nornelix.main.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nornelix.main.Await;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.cache.Cache;
import com.nornelix.main.dataobjects.PaginationObject;
import com.nornelix.main.dataobjects.events.PlayTrackEvent;
import com.nornelix.main.exception.APIException;
import com.nornelix.main.exception.HDServerRequestException;
import com.nornelix.main.exception.HttpException;
import com.nornelix.main.exception.PageNotFoundException;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * APIWrapper.getNewestTracksIDs end to end: the app's own HttpURLConnection talks to a local server,
 * reached through a ProxySelector, which answers with the contract's shapes (api-contract.md §1.9-1.10).
 */
@RunWith(RobolectricTestRunner.class)
public class APIWrapperPagingTest {

    private HttpServer server;
    private ProxySelector savedSelector;
    /**
     * The test thread writes this through respond and the handler reads it on the server's pool
     * threads, hence volatile.
     */
    private volatile int status;
    private volatile String body;
    private volatile String requestUri;
    /**
     * Holds the bodies posted to the events path, appended on server threads while the test thread
     * polls them.
     */
    private final List<String> eventBodies = new CopyOnWriteArrayList<>();
    /**
     * While this is non-null and not counted down, each events request blocks in the handler
     * before answering, which keeps a send in flight.
     */
    private volatile CountDownLatch eventsHeld;

    @Before
    public void startServer() throws IOException {
        InformationPasser.Manager = new Cache(RuntimeEnvironment.getApplication(), null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Status and body are read per request, so a later respond call changes the answer
            // only for the next request.
            int code = status;
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().equals("/events")) {
                eventBodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                try {
                    if (eventsHeld != null)
                        eventsHeld.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            } else {
                requestUri = exchange.getRequestURI().toString();
            }
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        // A cached pool lets an API request be answered while an events request is still blocked
        // on the latch; a single thread would stall both.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        savedSelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            // An HTTP proxy receives absolute-form request lines, which is why requestUri starts
            // with the service's scheme and host.
            @Override public List<Proxy> select(URI uri) { return Collections.singletonList(proxy); }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
        });
    }

    @After
    public void stopServer() {
        ProxySelector.setDefault(savedSelector);
        // The latch is released before stopping so a handler thread still waiting on it can
        // finish.
        if (eventsHeld != null)
            eventsHeld.countDown();
        server.stop(0);
        // Nulls the static so no other test class picks up this test's Cache.
        InformationPasser.Manager = null;
    }

    private void respond(int code, String json) {
        status = code;
        body = json;
    }

    @Test
    public void pagedIdListYieldsIdsInOrderAndThePaginationBlock() throws Exception {
        respond(200, "{\"tracks\":[\"1005\",\"1004\"],"
                + "\"pagination\":{\"page\":2,\"totalPages\":7,\"itemsPerPage\":20}}");

        PaginationObject<String> page = APIWrapper.getNewestTracksIDs(2);

        assertEquals(Arrays.asList("1005", "1004"), page.getData());
        assertEquals(2, page.getPage());
        assertEquals(7, page.getTotalPages());
        assertEquals(20, page.getItemsPerPage());
        assertTrue(requestUri, requestUri.startsWith("http://api.music-service.example/tracks?"));
        assertTrue(requestUri, requestUri.contains("ids_only=1") && requestUri.contains("page=2"));
    }

    @Test(expected = PageNotFoundException.class)
    public void answeringAnotherPageThanRequestedIsPageNotFound() throws Exception {
        // e.g. a server that answers the last page for a request beyond the end
        respond(200, "{\"tracks\":[],\"pagination\":{\"page\":7,\"totalPages\":7,\"itemsPerPage\":20}}");
        // Page 8 was asked for and page 7 came back. That mismatch raises PageNotFoundException
        // even though the status is 200.
        APIWrapper.getNewestTracksIDs(8);
    }

    @Test
    public void errorPayloadOnA4xxBecomesApiExceptionWithItsCode() throws Exception {
        respond(404, "{\"errors\":[{\"code\":\"7042\",\"message\":\"wrong credentials\"}]}");
        try {
            APIWrapper.getNewestTracksIDs(1);
            fail("expected APIException");
        } catch (APIException e) {
            assertEquals("7042", e.getApiErrorCode());
            assertEquals("wrong credentials", e.getApiErrorMessage());
        }
    }

    @Test
    public void withoutAPageTheServersFirstPageIsTaken() throws Exception {
        respond(200, "{\"tracks\":[\"1005\"],\"pagination\":{\"page\":1,\"totalPages\":7,\"itemsPerPage\":20}}");
        assertEquals(1, APIWrapper.getNewestTracksIDs(null).getPage());
        assertFalse(requestUri, requestUri.contains("page="));
        // The meta-track call gets the same canned body, so its data matches the newest-tracks
        // answer.
        assertEquals(Arrays.asList("1005"), APIWrapper.getMetaTracksIDs("9", null).getData());
    }

    @Test
    public void eventsOfAFailedSendAndEventsQueuedDuringASendGoOutWithLaterCalls() throws Exception {
        // Queued before the first call so that the call's event send carries it.
        InformationPasser.Manager.addEvent(new PlayTrackEvent("2", "1017"));
        respond(500, "{}");
        try {
            APIWrapper.getNewestTracksIDs(1);
            fail("expected the server error");
        } catch (HttpException expected) {
        }
        // The events post runs apart from the API call, so the test waits for it instead of
        // checking right after the exception.
        Await.until("the failed send", () -> eventBodies.size() == 1);
        respond(200, "{\"tracks\":[\"1005\"],\"pagination\":{\"page\":1,\"totalPages\":7,\"itemsPerPage\":20}}");
        // From here each events request blocks until countDown, so the retried send (body count 2)
        // stays open while the next event is queued.
        eventsHeld = new CountDownLatch(1);
        callUntil("the send tried again", () -> eventBodies.size() == 2);
        InformationPasser.Manager.addEvent(new PlayTrackEvent("2", "1018"));
        eventsHeld.countDown();
        // Releases the held send, then keeps calling until the latest events body includes 1018,
        // the event added while the earlier send was open. eventBodies has at least two entries by
        // now, so the last index is valid.
        callUntil("the event queued during the send", () -> eventBodies.get(eventBodies.size() - 1).contains("1018"));
    }

    /**
     * Each poll makes a fresh API call, which gives queued events another chance to go out.
     */
    private static void callUntil(String what, BooleanSupplier condition) {
        Await.until(what, () -> {
            try {
                APIWrapper.getNewestTracksIDs(1);
            } catch (HDServerRequestException e) {
                // The lambda cannot throw the checked request exception, so a failing call
                // surfaces as an AssertionError.
                throw new AssertionError(e);
            }
            return condition.getAsBoolean();
        });
    }
}
