package com.telriza.sistertao.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.function.Function;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;

/**
 * Each job of OkHttpUtil and Hello against a MockWebServer, then the reply and transport branches
 * and the proxy rule that every job rests on.
 */
public class OkHttpUtilTest {

    private static final String JSON_UTF8 = "application/json; charset=utf-8";
    private static final String PURCHASE_ORDER = "https://m.yuegowu.com/purchase-order";

    @Rule
    public final MockWebServer server = new MockWebServer();

    /** Queues a 200 reply with the body "ok" and gives the URL that answers it. */
    private String okUrl() {
        server.enqueue(new MockResponse().setBody("ok"));
        return server.url("/api").toString();
    }

    /** Checks that the call returned the 200 body and gives what the server received. */
    private RecordedRequest received(String result) throws InterruptedException {
        assertEquals("ok", result);
        return server.takeRequest();
    }

    /** Checks the fixed header set of the token-based shop calls, sent with token "tok". */
    private static void assertShopRequest(RecordedRequest request, String method, String referer, String body) {
        assertEquals(method, request.getMethod());
        assertEquals("mbff.yuegowu.com", request.getHeader("Host"));
        assertEquals("{\"channelType\":1,\"inviteeId\":null}", request.getHeader("distribute-channel"));
        assertEquals("Bearer tok", request.getHeader("Authorization"));
        assertEquals(referer, request.getHeader("Referer"));
        assertEquals(JSON_UTF8, request.getHeader("Content-Type"));
        assertEquals(body, request.getBody().readUtf8());
    }

    @Test
    public void doGetSendsTheCallersHeaders() throws Exception {
        RecordedRequest request = received(OkHttpUtil.doGet(okUrl(), Collections.singletonMap("X-Trace", "t1"), null, 0));
        assertEquals("GET", request.getMethod());
        assertEquals("t1", request.getHeader("X-Trace"));
    }

    @Test
    public void doPostSendsJsonAndAnEmptyBodyForNull() throws Exception {
        RecordedRequest request = received(OkHttpUtil.doPost(okUrl(), null, "{\"a\":1}", null, 0));
        assertEquals("POST", request.getMethod());
        assertEquals(JSON_UTF8, request.getHeader("Content-Type"));
        assertEquals("{\"a\":1}", request.getBody().readUtf8());

        request = received(OkHttpUtil.doPost(okUrl(), null, null, null, 0));
        assertEquals("POST", request.getMethod());
        assertEquals(0, request.getBodySize());
        assertNull(request.getHeader("Content-Type"));
    }

    @Test
    public void doPutSendsJson() throws Exception {
        RecordedRequest request = received(OkHttpUtil.doPut(okUrl(), Collections.singletonMap("X-Trace", "t1"), "{\"a\":1}", null, 0));
        assertEquals("PUT", request.getMethod());
        assertEquals("t1", request.getHeader("X-Trace"));
        assertEquals(JSON_UTF8, request.getHeader("Content-Type"));
        assertEquals("{\"a\":1}", request.getBody().readUtf8());
    }

    @Test
    public void doDeleteCarriesTheBody() throws Exception {
        RecordedRequest request = received(OkHttpUtil.doDelete(okUrl(), Collections.singletonMap("X-Trace", "t1"), "{\"id\":7}", null, 0));
        assertEquals("DELETE", request.getMethod());
        assertEquals("t1", request.getHeader("X-Trace"));
        assertEquals("{\"id\":7}", request.getBody().readUtf8());
    }

    @Test
    public void getGoodsInfoGets() throws Exception {
        RecordedRequest request = received(OkHttpUtil.getGoodsInfo(okUrl(), null, 0));
        assertEquals("GET", request.getMethod());
        assertEquals("/api", request.getPath());
    }

    @Test
    public void loginPostsTheJson() throws Exception {
        RecordedRequest request = received(OkHttpUtil.login(okUrl(), "{\"user\":\"u\"}", null, 0));
        assertEquals("POST", request.getMethod());
        assertEquals(JSON_UTF8, request.getHeader("Content-Type"));
        assertEquals("{\"user\":\"u\"}", request.getBody().readUtf8());
    }

    @Test
    public void getListAddressSendsTheFixedHostAndBearer() throws Exception {
        RecordedRequest request = received(OkHttpUtil.getListAddress(okUrl(), "tok", null, 0));
        assertEquals("GET", request.getMethod());
        assertEquals("mbff.yuegowu.com", request.getHeader("Host"));
        assertEquals("Bearer tok", request.getHeader("Authorization"));
    }

    @Test
    public void queryCartPadsTheBody() throws Exception {
        assertShopRequest(received(OkHttpUtil.queryCart(okUrl(), "tok", "{}", null, 0)), "POST", PURCHASE_ORDER, "\r\n\r\n{}\r\n");
    }

    @Test
    public void deleteGoodsDeletesUnpadded() throws Exception {
        assertShopRequest(received(OkHttpUtil.deleteGoods(okUrl(), "tok", "{}", null, 0)), "DELETE", PURCHASE_ORDER, "{}");
    }

    @Test
    public void addToCartPadsTheBodyOnBothSides() throws Exception {
        assertShopRequest(received(OkHttpUtil.addToCart(okUrl(), "tok", "{}", null, 0)), "POST", PURCHASE_ORDER, "\r\n\r\n{}\r\n\r\n");
    }

    @Test
    public void submitOrderPostsUnpadded() throws Exception {
        assertShopRequest(received(OkHttpUtil.submitOrder(okUrl(), "tok", "{}", null, 0)), "POST", PURCHASE_ORDER, "{}");
    }

    @Test
    public void confirmPuts() throws Exception {
        assertShopRequest(received(OkHttpUtil.confirm(okUrl(), "tok", "{}", null, 0)), "PUT", PURCHASE_ORDER, "{}");
    }

    @Test
    public void commitSendsTheOrderConfirmReferer() throws Exception {
        assertShopRequest(received(OkHttpUtil.commit(okUrl(), "tok", "{}", null, 0)), "POST", "https://m.yuegowu.com/order-confirm", "{}");
    }

    @Test
    public void helloPrintsTheBodyThenHelloWorld() throws Exception {
        String url = okUrl();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Hello.main(new String[] {url});
        } finally {
            System.setOut(out);
        }
        String n = System.lineSeparator();
        assertEquals("ok" + n + "Hello World!~" + n, printed.toString("UTF-8"));
        assertEquals("GET", server.takeRequest().getMethod());
    }

    @Test
    public void aReplyOtherThan200GivesTheFailedEnvelope() {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        assertEquals("{\"msg\":\"FAILED\",\"code\":404,\"count\":0,\"data\":[]}",
                OkHttpUtil.doGet(server.url("/").toString(), null, null, 0));

        server.enqueue(new MockResponse().setResponseCode(201).setBody("created"));
        assertEquals("{\"msg\":\"FAILED\",\"code\":201,\"count\":0,\"data\":[]}",
                OkHttpUtil.doPost(server.url("/").toString(), null, "{}", null, 0));
    }

    /**
     * Answers one request on a plain socket with a 404 that asks to close the connection, and tells
     * whether the client then closed it.
     */
    private static boolean closesA404(Function<String, String> call) throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            FutureTask<Boolean> closed = new FutureTask<>(() -> {
                try (Socket socket = listener.accept()) {
                    socket.setSoTimeout(2000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    while (!in.readLine().isEmpty()) {
                    }
                    socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nConnection: close\r\nContent-Length: 7\r\n\r\nmissing".getBytes(StandardCharsets.UTF_8));
                    while (in.read() != -1) {
                    }
                    return true;
                } catch (SocketTimeoutException e) {
                    return false;
                }
            });
            new Thread(closed).start();
            assertEquals("{\"msg\":\"FAILED\",\"code\":404,\"count\":0,\"data\":[]}",
                    call.apply("http://127.0.0.1:" + listener.getLocalPort() + "/api"));
            return closed.get();
        }
    }

    @Test
    public void everyCallClosesAReplyOtherThan200() throws Exception {
        assertTrue("doGet", closesA404(url -> OkHttpUtil.doGet(url, null, null, 0)));
        assertTrue("doPost", closesA404(url -> OkHttpUtil.doPost(url, null, "{}", null, 0)));
        assertTrue("doPut", closesA404(url -> OkHttpUtil.doPut(url, null, "{}", null, 0)));
        assertTrue("doDelete", closesA404(url -> OkHttpUtil.doDelete(url, null, "{}", null, 0)));
        assertTrue("getListAddress", closesA404(url -> OkHttpUtil.getListAddress(url, "tok", null, 0)));
        assertTrue("queryCart", closesA404(url -> OkHttpUtil.queryCart(url, "tok", "{}", null, 0)));
        assertTrue("deleteGoods", closesA404(url -> OkHttpUtil.deleteGoods(url, "tok", "{}", null, 0)));
        assertTrue("addToCart", closesA404(url -> OkHttpUtil.addToCart(url, "tok", "{}", null, 0)));
        assertTrue("submitOrder", closesA404(url -> OkHttpUtil.submitOrder(url, "tok", "{}", null, 0)));
        assertTrue("confirm", closesA404(url -> OkHttpUtil.confirm(url, "tok", "{}", null, 0)));
        assertTrue("commit", closesA404(url -> OkHttpUtil.commit(url, "tok", "{}", null, 0)));
    }

    @Test
    public void aTransportFailureGivesTheExceptionEnvelope() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertEquals("{\"msg\":\"EXCEPTION\",\"code\":-1,\"count\":0,\"data\":[]}",
                OkHttpUtil.doGet("http://localhost:" + port + "/", null, null, 0));
    }

    @Test
    public void aProxyHostWithTextIsUsedAndABlankOneIsNot() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        RecordedRequest request = received(OkHttpUtil.doGet("http://shop.invalid/goods", null, server.getHostName(), server.getPort()));
        assertEquals("GET http://shop.invalid/goods HTTP/1.1", request.getRequestLine());

        request = received(OkHttpUtil.doGet(okUrl(), null, "  ", 1));
        assertEquals("GET /api HTTP/1.1", request.getRequestLine());
    }
}
