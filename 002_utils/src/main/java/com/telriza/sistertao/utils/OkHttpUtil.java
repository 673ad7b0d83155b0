/*
 * Sends one blocking HTTP request per call through OkHttp and returns the outcome as a string. On
 * a 200 status that string is the response body verbatim. On any other status it is a small JSON
 * object marked FAILED that carries the status, and on an IOException it is an object marked
 * EXCEPTION with code -1. Each method builds its own client with a 5-second connect timeout,
 * routed through an HTTP proxy only when a non-blank proxy host is given, and closes the response
 * in a finally block. The generic doGet, doPost, doPut and doDelete send caller-supplied headers.
 * The token-based methods instead attach a fixed Host and a Bearer Authorization header, and most
 * add a channel header, a Referer and a JSON Content-Type. Apart from the JSON media type
 * constant, no state is shared between calls.
 */
package com.telriza.sistertao.utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpUtil {

    /**
     * Media type with an explicit UTF-8 charset, used only by doPost, doPut and doDelete; the
     * token-based methods parse a plain "application/json" without a charset instead.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Returns the body text only for status exactly 200; any other final status, such as 201 or
     * 404, gives the FAILED object, so 404 yields {"msg":"FAILED","code":404,"count":0,"data":[]}.
     * Only IOException is caught, so exceptions raised while building the client or request,
     * before the try block, reach the caller.
     */
    public static String doGet(String url, Map<String, String> headers, String proxyHost, int proxyPort) {
        String result = null;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Only the connect timeout is set here; read and write timeouts keep OkHttp's defaults.
        builder.connectTimeout(5, TimeUnit.SECONDS);

        // A null or whitespace-only host means a direct connection, and proxyPort is then ignored.
        // With a host given, the port must lie in 0..65535, or the InetSocketAddress constructor
        // throws IllegalArgumentException outside the try block.
        if (proxyHost != null && proxyHost.trim().length() != 0) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            builder.proxy(proxy);
        }
        // The client is built fresh on every call, so connections opened here are not reused by
        // later calls.
        OkHttpClient httpClient = builder.build();
        Request.Builder requestBuilder = new Request.Builder();
        // A null map sends the request with only the headers OkHttp adds itself.
        if (headers != null) {
            Iterator<String> it = headers.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                // addHeader appends rather than replaces; because map keys are unique, each name
                // from the map appears once.
                requestBuilder.addHeader(key, headers.get(key));
            }
        }
        // GET is given a null body because OkHttp does not allow a request body for GET.
        Request request = requestBuilder.url(url).method("GET", null).build();
        Response response = null;
        ResponseBody responseBody = null;
        try {
            // Blocks the calling thread until the response headers arrive; connection failures,
            // timeouts and unresolvable hosts surface as IOException and fall to the catch below.
            response = httpClient.newCall(request).execute();
            if (response.code() == 200) {
                responseBody = response.body();
                // Reads the whole body into memory as text; an IOException while reading is also
                // caught below and replaces any partial result with the EXCEPTION object.
                result = responseBody.string();
            } else {
                // %s inserts the status as a bare number, so the code stays numeric in the JSON,
                // for example 500 gives "code":500.
                result = String.format("{\"msg\":\"FAILED\",\"code\":%s,\"count\":0,\"data\":[]}", response.code());
            }
        } catch (IOException e) {
            // The -1 is passed as a string but lands unquoted, so the code is still numeric; the
            // exception itself is not kept.
            result = String.format("{\"msg\":\"EXCEPTION\",\"code\":%s,\"count\":0,\"data\":[]}", "-1");
        } finally {
            // Closing the response closes its body too, read or not, so no status leaks the
            // connection.
            if (response != null) {
                response.close();
            }
        }
        return result;
    }

    /**
     * Same flow as doGet but sends POST with jsonData as the body; a null jsonData still produces
     * a request, with an empty body.
     */
    public static String doPost(String url, Map<String, String> headers, String jsonData, String proxyHost, int proxyPort) {
        String result = null;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5, TimeUnit.SECONDS);

        if (proxyHost != null && proxyHost.trim().length() != 0) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            builder.proxy(proxy);
        }
        OkHttpClient httpClient = builder.build();
        Request.Builder requestBuilder = new Request.Builder();
        if (headers != null) {
            Iterator<String> it = headers.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                requestBuilder.addHeader(key, headers.get(key));
            }
        }
        RequestBody body = null;
        if (jsonData != null) {
            body = RequestBody.create(JSON, jsonData);
        } else {
            // OkHttp requires a body for POST, so a null jsonData becomes an empty body with no
            // media type instead of passing null to method().
            body = RequestBody.create(null, "");
        }
        Request request = requestBuilder.url(url).method("POST", body).build();
        Response response = null;
        ResponseBody responseBody = null;
        try {
            response = httpClient.newCall(request).execute();
            if (response.code() == 200) {
                responseBody = response.body();
                result = responseBody.string();
            } else {
                result = String.format("{\"msg\":\"FAILED\",\"code\":%s,\"count\":0,\"data\":[]}", response.code());
            }
        } catch (IOException e) {
            result = String.format("{\"msg\":\"EXCEPTION\",\"code\":%s,\"count\":0,\"data\":[]}", "-1");
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return result;
    }

    /**
     * Same flow as doPost but with PUT; there is no empty-body fallback, so jsonData must not be
     * null.
     */
    public static String doPut(String url, Map<String, String> headers, String jsonData, String proxyHost, int proxyPort) {
        String result = null;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5, TimeUnit.SECONDS);

        if (proxyHost != null && proxyHost.trim().length() != 0) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            builder.proxy(proxy);
        }
        OkHttpClient httpClient = builder.build();
        Request.Builder requestBuilder = new Request.Builder();
        if (headers != null) {
            Iterator<String> it = headers.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                requestBuilder.addHeader(key, headers.get(key));
            }
        }
        // Unlike doPost, jsonData is handed to RequestBody.create unchecked.
        RequestBody body = RequestBody.create(JSON, jsonData);
        Request request = requestBuilder.url(url).method("PUT", body).build();
        Response response = null;
        ResponseBody responseBody = null;
        try {
            response = httpClient.newCall(request).execute();
            if (response.code() == 200) {
                responseBody = response.body();
                result = responseBody.string();
            } else {
                result = String.format("{\"msg\":\"FAILED\",\"code\":%s,\"count\":0,\"data\":[]}", response.code());
            }
        } catch (IOException e) {
            result = String.format("{\"msg\":\"EXCEPTION\",\"code\":%s,\"count\":0,\"data\":[]}", "-1");
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return result;
    }

    /**
     * Same flow as doPut but sends DELETE; the JSON body is sent with it, and jsonData must
     * likewise be non-null.
     */
    public static String doDelete(String url, Map<String, String> headers, String jsonData, String proxyHost, int proxyPort) {
        String result = null;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5, TimeUnit.SECONDS);

        if (proxyHost != null && proxyHost.trim().length() != 0) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            builder.proxy(proxy);
        }
        OkHttpClient httpClient = builder.build();
        Request.Builder requestBuilder = new Request.Builder();
        if (headers != null) {
            Iterator<String> it = headers.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                requestBuilder.addHeader(key, headers.get(key));
            }
        }
        // OkHttp allows a body on DELETE, so the JSON payload goes out with the request.
        RequestBody body = RequestBody.create(JSON, jsonData);
        Request request = requestBuilder.url(url).method("DELETE", body).build();
        Response response = null;
        ResponseBody responseBody = null;
        try {
            response = httpClient.newCall(request).execute();
            if (response.code() == 200) {
                responseBody = response.body();
                result = responseBody.string();
            } else {
                result = String.format("{\"msg\":\"FAILED\",\"code\":%s,\"count\":0,\"data\":[]}", response.code());
            }
        } catch (IOException e) {
            result = String.format("{\"msg\":\"EXCEPTION\",\"code\":%s,\"count\":0,\"data\":[]}", "-1");
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return result;
    }

    /**
     * 获取商品信息
     *
     * @param url
     * @param proxyHost
     * @param proxyPort
     * @return String
     */
    public static String getGoodsInfo(String url, String proxyHost, int proxyPort) {
        // A plain GET with no extra headers, delegated to doGet with a null header map.
        return doGet(url, null, proxyHost, proxyPort);
    }

    /**
     * 登录
     *
     * @param url
     * @param jsonData
     * @param proxyHost
     * @param proxyPort
     * @return String
     */
    public static String login(String url, String jsonData, String proxyHost, int proxyPort) {
        // Delegates to doPost without headers or token; a null jsonData therefore goes out as an
        // empty POST body rather than failing.
        return doPost(url, null, jsonData, proxyHost, proxyPort);
    }

    /**
     * 获取地址列表
     *
     * @param url
     * @param token
     * @param proxyHost
     * @param proxyPort
     * @return String
     */
    public static String getListAddress(String url, String token, String proxyHost, int proxyPort) {
        String result = null;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5, TimeUnit.SECONDS);
        if (proxyHost != null && proxyHost.trim().length() != 0) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            builder.proxy(proxy);
        }
        OkHttpClient client = builder.build();
        // Sets Host explicitly instead of relying on the one derived from the URL. The token is
        // concatenated after "Bearer ", so a null token is sent as the literal text "Bearer null".
        Request request = new Request.Builder().url(url).method("GET", null).addHeader("Host", "mbff.yuegowu.com").addHeader("Authorization", "Bearer "+token).build();

        Response response = null;
        ResponseBody responseBody = null;
        try {
            // Response handling from here on matches doGet: body on 200, FAILED with the status
            // otherwise, EXCEPTION with -1 on IOException.
            response = client.newCall(request).execute();
            if (response.code() == 200) {
                responseBody = response.body();
                result = responseBody.string();
            } else {
                result = String.format("{\"msg\":\"FAILED\",\"code\":%s,\"count\":0,\"data\":[]}", response.code());
            }
        } catch (IOException e) {
            result = String.format("{\"msg\":\"EXCEPTION\",\"code\":%s,\"count\":0,\"data\":[]}", "-1");
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return result;
    }

    /**
     * 查询购物车
     *
     * @param url
     * @param token
     * @param jsonData
     * @param proxyHost
     * @param proxyPort
     * @return String
     */
    public static String queryCart(String url, String token, String jsonData, String proxyHost, int proxyPort) {
        String result = null;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5, TimeUnit.SECONDS);
        if (proxyHost != null && proxyHost.trim().length() != 0) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            builder.proxy(proxy);
        }
        OkHttpClient client = builder.build();
        // Media type without a charset, unlike the JSON constant.
        MediaType mediaType = MediaType.parse("application/json");
        // The payload is wrapped in line breaks: two CRLF pairs before it and one after, so
        // {"a":1} is sent as "\r\n\r\n{\"a\":1}\r\n". Because the wrapping uses string
        // concatenation, a null jsonData is sent as the text "null" instead of throwing.
        RequestBody body = RequestBody.create(mediaType, "\r\n\r\n"+jsonData+"\r\n");
        // Besides Host and Authorization, adds a distribute-channel header holding a fixed JSON
        // value, a Referer naming the purchase-order page, and a JSON Content-Type.
        Request request = new Request.Builder().url(url).method("POST", body).addHeader("Host", "mbff.yuegowu.com").addHeader("distribute-channel", "{\"channelType\":1,\"inviteeId\":null}").addHeader("Authorization", "Bearer "+token).addHeader("Referer", "https://m.yuegowu.com/purchase-order").addHeader("Content-Type", "application/json").build();

        Response response = null;
        ResponseBody responseBody = null;
        try {
            response = client.newCall(request).execute();
            // Only an exact 200 returns the body; any other status becomes the FAILED object with
            // that status.
            if (response.code() == 200) {
                responseBody = response.body();
                result = responseBody.string();
            } else {
                result = String.format("{\"msg\":\"FAILED\",\"code\":%s,\"count\":0,\"data\":[]}", response.code());
            }
        } catch (IOException e) {
            result = String.format("{\"msg\":\"EXCEPTION\",\"code\":%s,\"count\":0,\"data\":[]}", "-1");
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return result;
    }

    /**
     * 删除商品
     *
     * @param url
     * @param token
     * @param jsonData
     * @param proxyHost
     * @param proxyPort
     * @return String
     */
    public static String deleteGoods(String url, String token, String jsonData, String proxyHost, int proxyPort) {
        String result = null;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5, TimeUnit.SECONDS);
        if (proxyHost != null && proxyHost.trim().length() != 0) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            builder.proxy(proxy);
        }
        OkHttpClient client = builder.build();
        MediaType mediaType = MediaType.parse("application/json");
        // The payload is sent unwrapped, unlike queryCart and addToCart, and jsonData must not be
        // null here.
        RequestBody body = RequestBody.create(mediaType, jsonData);
        // Uses the same header set as queryCart, with DELETE as the method.
        Request request = new Request.Builder().url(url).method("DELETE", body).addHeader("Host", "mbff.yuegowu.com").addHeader("distribute-channel", "{\"channelType\":1,\"inviteeId\":null}").addHeader("Authorization", "Bearer "+token).addHeader("Referer", "https://m.yuegowu.com/purchase-order").addHeader("Content-Type", "application/json").build();

        Response response = null;
        ResponseBody responseBody = null;
        try {
            response = client.newCall(request).execute();
            // Result handling is the same as in the other methods: body on 200, FAILED with the
            // status otherwise.
            if (response.code() == 200) {
                responseBody = response.body();
                result = responseBody.string();
            } else {
                result = String.format("{\"msg\":\"FAILED\",\"code\":%s,\"count\":0,\"data\":[]}", response.code());
            }
        } catch (IOException e) {
            result = String.format("{\"msg\":\"EXCEPTION\",\"code\":%s,\"count\":0,\"data\":[]}", "-1");
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return result;
    }

    /**
     * 加入购物车
     *
     * @param url
     * @param token
     * @param jsonData
     * @param proxyHost
     * @param proxyPort
     * @return String
     */
    public static String addToCart(String url, String token, String jsonData, String proxyHost, int proxyPort) {
        String result = null;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5, TimeUnit.SECONDS);
        if (proxyHost != null && proxyHost.trim().length() != 0) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            builder.proxy(proxy);
        }
        OkHttpClient client = builder.build();
        MediaType mediaType = MediaType.parse("application/json");
        // Wrapped with two CRLF pairs on both sides, one more trailing pair than queryCart uses,
        // so {"a":1} becomes "\r\n\r\n{\"a\":1}\r\n\r\n". As there, a null jsonData is sent as
        // "null".
        RequestBody body = RequestBody.create(mediaType, "\r\n\r\n"+jsonData+"\r\n\r\n");
        // Same header set as queryCart, sent as POST.
        Request request = new Request.Builder().url(url).method("POST", body).addHeader("Host", "mbff.yuegowu.com").addHeader("distribute-channel", "{\"channelType\":1,\"inviteeId\":null}").addHeader("Authorization", "Bearer "+token).addHeader("Referer", "https://m.yuegowu.com/purchase-order").addHeader("Content-Type", "application/json").build();

        Response response = null;
        ResponseBody responseBody = null;
        try {
            response = client.newCall(request).execute();
            if (response.code() == 200) {
                responseBody = response.body();
                result = responseBody.string();
            } else {
                result = String.format("{\"msg\":\"FAILED\",\"code\":%s,\"count\":0,\"data\":[]}", response.code());
            }
        } catch (IOException e) {
            result = String.format("{\"msg\":\"EXCEPTION\",\"code\":%s,\"count\":0,\"data\":[]}", "-1");
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return result;
    }

    /**
     * 提交订单
     *
     * @param url
     * @param token
     * @param jsonData
     * @param proxyHost
     * @param proxyPort
     * @return String
     */
    public static String submitOrder(String url, String token, String jsonData, String proxyHost, int proxyPort) {
        String result = null;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5, TimeUnit.SECONDS);
        if (proxyHost != null && proxyHost.trim().length() != 0) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            builder.proxy(proxy);
        }
        OkHttpClient client = builder.build();
        MediaType mediaType = MediaType.parse("application/json");
        // Unwrapped payload, so a null jsonData throws in RequestBody.create before the try block
        // is entered.
        RequestBody body = RequestBody.create(mediaType, jsonData);
        // Headers are identical to queryCart's, including the purchase-order Referer.
        Request request = new Request.Builder().url(url).method("POST", body).addHeader("Host", "mbff.yuegowu.com").addHeader("distribute-channel", "{\"channelType\":1,\"inviteeId\":null}").addHeader("Authorization", "Bearer "+token).addHeader("Referer", "https://m.yuegowu.com/purchase-order").addHeader("Content-Type", "application/json").build();

        Response response = null;
        ResponseBody responseBody = null;
        try {
            response = client.newCall(request).execute();
            // Any status other than 200 gives the FAILED object with that status.
            if (response.code() == 200) {
                responseBody = response.body();
                result = responseBody.string();
            } else {
                result = String.format("{\"msg\":\"FAILED\",\"code\":%s,\"count\":0,\"data\":[]}", response.code());
            }
        } catch (IOException e) {
            result = String.format("{\"msg\":\"EXCEPTION\",\"code\":%s,\"count\":0,\"data\":[]}", "-1");
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return result;
    }

    /**
     * 确认 (PUT)
     *
     * @param url
     * @param token
     * @param jsonData
     * @param proxyHost
     * @param proxyPort
     * @return String
     */
    public static String confirm(String url, String token, String jsonData, String proxyHost, int proxyPort) {
        // The same request as submitOrder, differing only in the PUT method.
        String result = null;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5, TimeUnit.SECONDS);
        if (proxyHost != null && proxyHost.trim().length() != 0) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            builder.proxy(proxy);
        }
        OkHttpClient client = builder.build();
        MediaType mediaType = MediaType.parse("application/json");
        // jsonData must be non-null here, as in submitOrder.
        RequestBody body = RequestBody.create(mediaType, jsonData);
        Request request = new Request.Builder().url(url).method("PUT", body).addHeader("Host", "mbff.yuegowu.com").addHeader("distribute-channel", "{\"channelType\":1,\"inviteeId\":null}").addHeader("Authorization", "Bearer "+token).addHeader("Referer", "https://m.yuegowu.com/purchase-order").addHeader("Content-Type", "application/json").build();

        Response response = null;
        ResponseBody responseBody = null;
        try {
            response = client.newCall(request).execute();
            // On 200 the body is returned unchanged; otherwise the FAILED or EXCEPTION object is
            // returned.
            if (response.code() == 200) {
                responseBody = response.body();
                result = responseBody.string();
            } else {
                result = String.format("{\"msg\":\"FAILED\",\"code\":%s,\"count\":0,\"data\":[]}", response.code());
            }
        } catch (IOException e) {
            result = String.format("{\"msg\":\"EXCEPTION\",\"code\":%s,\"count\":0,\"data\":[]}", "-1");
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return result;
    }

    /**
     * 锁定订单
     *
     * @param url
     * @param token
     * @param jsonData
     * @param proxyHost
     * @param proxyPort
     * @return String
     */
    public static String commit(String url, String token, String jsonData, String proxyHost, int proxyPort) {
        // The same as submitOrder except that the Referer names the order-confirmation page rather
        // than the purchase-order page.
        String result = null;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5, TimeUnit.SECONDS);
        if (proxyHost != null && proxyHost.trim().length() != 0) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            builder.proxy(proxy);
        }
        OkHttpClient client = builder.build();
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(mediaType, jsonData);
        // Host, channel, Authorization and Content-Type headers match the other token-based POST
        // calls; only the Referer differs.
        Request request = new Request.Builder().url(url).method("POST", body).addHeader("Host", "mbff.yuegowu.com").addHeader("distribute-channel", "{\"channelType\":1,\"inviteeId\":null}").addHeader("Authorization", "Bearer "+token).addHeader("Referer", "https://m.yuegowu.com/order-confirm").addHeader("Content-Type", "application/json").build();

        Response response = null;
        ResponseBody responseBody = null;
        try {
            response = client.newCall(request).execute();
            // Result handling matches every other method here: body on 200, FAILED with the status
            // otherwise.
            if (response.code() == 200) {
                responseBody = response.body();
                result = responseBody.string();
            } else {
                result = String.format("{\"msg\":\"FAILED\",\"code\":%s,\"count\":0,\"data\":[]}", response.code());
            }
        } catch (IOException e) {
            // A connection or read failure yields code -1 rather than an HTTP status.
            result = String.format("{\"msg\":\"EXCEPTION\",\"code\":%s,\"count\":0,\"data\":[]}", "-1");
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return result;
    }

}
