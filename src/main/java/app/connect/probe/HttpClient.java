/*
 * Static helpers for blocking OkHttp calls that send fixed headers read from string resources and
 * return the body text, the body with a header's values, a yes/no status check or the raw
 * response. Two shared clients with 20-second connect, read and write timeouts back every call.
 * client has no cookie jar of its own. cookieClient adds an in-memory jar keyed by scheme and
 * host, so cookies one response sets are sent with later calls to that host. The methods whose
 * names mention a header or cookies go through cookieClient and the rest use client. Each call
 * blocks the calling thread until a response arrives or a timeout ends it.
 */
package app.connect.probe;

import com.obravel.sounds.NeededBeginningsDictionarycom;
import com.obravel.sounds.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class HttpClient {
    /**
     * Used by fetchBody, fetchResponse, checkStatusOk, checkNotNotFound, postForm and postJson; it
     * follows redirects and keeps no cookies between calls.
     */
    public static final OkHttpClient client;
    /**
     * Used by fetchBodyAndHeader, fetchBodyWithHeaders, fetchBodyWithCookieHeaders and
     * postFormWithCookies, so all four share one cookie store for the life of the process.
     */
    public static final OkHttpClient cookieClient;

    static {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // Each builder passes through ConnectionFactory.configure before the timeouts are set on
        // it.
        ConnectionFactory.configure(clientBuilder);
        // client is built here, before the cookie jar is attached to the same builder further
        // down. OkHttp's build() takes a snapshot of the builder, so client does not get that jar.
        client = clientBuilder
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build();
        OkHttpClient.Builder noRedirectBuilder = new OkHttpClient.Builder();
        ConnectionFactory.configure(noRedirectBuilder);
        noRedirectBuilder
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
        OkHttpClient.Builder cookieBuilder = new OkHttpClient.Builder();
        ConnectionFactory.configure(cookieBuilder);
        // cookieClient is built from clientBuilder, so it has the configuration and timeouts set
        // on that builder, plus the cookie jar defined below.
        cookieClient = clientBuilder
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .cookieJar(new CookieJar(){
                    // Maps a URL reduced to scheme and host to that host's cookies. Both jar
                    // methods are synchronized on the jar, which keeps reads and merges on this
                    // map from interleaving across threads.
                    public final HashMap<HttpUrl, List<Cookie>> cookies = new HashMap<>();
                    @Override
                    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
                        // The port and path are dropped from the key, so requests to the same host
                        // under different paths or ports read and write one shared list.
                        HttpUrl key = new HttpUrl.Builder()
                                .scheme(url.scheme())
                                .host(url.host())
                                .build();
                        List<Cookie> cookieList = cookies.get(key);
                        if (cookieList == null) {
                            // A host with no saved cookies gets a fresh empty list, and nothing is
                            // stored for it.
                            return new ArrayList<>();
                        }
                        // Returns the stored list itself, and every cookie saved for the host is
                        // sent whatever its path.
                        return cookieList;
                    }
                    @Override
                    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookieList) {
                        HttpUrl key = new HttpUrl.Builder()
                                .scheme(url.scheme())
                                .host(url.host())
                                .build();
                        // A later response for the same host replaces the cookies of the same
                        // name and keeps the others, such as an earlier session cookie.
                        List<Cookie> merged = new ArrayList<>(cookieList);
                        // Calling loadForRequest here is allowed because Java monitors are
                        // reentrant. Example: stored {a=1, s=9} and a response setting {a=2} give
                        // merged {a=2, s=9}. The new cookies come first and the surviving old ones
                        // follow.
                        for (Cookie old : loadForRequest(url)) {
                            boolean replaced = false;
                            // The flag is OR-ed over every new cookie with no early exit, so one
                            // name match is enough to drop the old cookie. Two new cookies with
                            // the same name are both kept.
                            for (Cookie cookie : cookieList) replaced |= cookie.name().equals(old.name());
                            if (!replaced) merged.add(old);
                        }
                        // The merged list replaces the host's entry as a whole, and it lives only
                        // in memory.
                        cookies.put(key, merged);
                    }
                })
                .build();
    }



    /**
     * Returns the response body as text whatever the HTTP status, so an error page comes back like
     * a success. It returns null only when OkHttp gives no body.
     */
    public static String fetchBody(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .addHeader(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.WorldChemistrysSecondgenerationSignal), StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.SendmeUnitedOvertheairSamsungs))
                .addHeader(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.TimeProvidersSaaProtocol), StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.FullyTheyTodaySmaf))
                .build();
        // A network failure or timeout surfaces as the IOException this method throws.
        Response response = client.newCall(request).execute();
        if (response.body() != null) {
            // string() reads the whole body into memory and closes it, which also releases the
            // connection.
            return response.body().string();
        }

        return null;
    }

    /**
     * Returns {String body, List of String} where the list holds every value of the named response
     * header, empty when it is absent. The first default header's value here differs from the one
     * fetchBody sends.
     */
    public static Object[] fetchBodyAndHeader(String url, String header) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .addHeader(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.WorldChemistrysSecondgenerationSignal), StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.ContactlessBlackberrySearchSubscriber))
                .addHeader(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.TimeProvidersSaaProtocol), StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.FullyTheyTodaySmaf))
                .build();
        // Goes through cookieClient, so cookies saved by earlier cookie-client calls to this host
        // are sent and any cookies this response sets are merged in.
        Response response = cookieClient.newCall(request).execute();
        if (response.body() != null) {
            return new Object[]{
                    response.body().string(),
                    response.headers(header)
            };
        }
        return null;
    }

    /**
     * Same result shape as fetchBodyAndHeader, with the caller's extra headers added after the two
     * defaults.
     */
    public static Object[] fetchBodyWithHeaders(String url, String header, Map<String, String> headers) throws IOException {
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .addHeader(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.WorldChemistrysSecondgenerationSignal), StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.ContactlessBlackberrySearchSubscriber))
                .addHeader(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.TimeProvidersSaaProtocol), StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.FullyTheyTodaySmaf));

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // addHeader appends rather than replaces, so a caller header with a default
                // header's name is sent twice.
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        Request request = requestBuilder.build();
        Response response = cookieClient.newCall(request).execute();
        if (response.body() != null) {
            return new Object[]{
                    response.body().string(),
                    response.headers(header)
            };
        }
        return null;
    }

    /**
     * The returned Response is still open. The caller must close it or read its body, or the
     * connection is not released.
     */
    public static Response fetchResponse(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .addHeader(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.WorldChemistrysSecondgenerationSignal), StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.SendmeUnitedOvertheairSamsungs))
                .addHeader(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.TimeProvidersSaaProtocol), StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.FullyTheyTodaySmaf))
                .build();
        return client.newCall(request).execute();
    }


    /**
     * Like fetchBodyWithHeaders but returns only the body text, or null when there is no body.
     */
    public static String fetchBodyWithCookieHeaders(String url, Map<String, String> headers) throws IOException {
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .addHeader(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.WorldChemistrysSecondgenerationSignal), StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.ContactlessBlackberrySearchSubscriber))
                .addHeader(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.TimeProvidersSaaProtocol), StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.FullyTheyTodaySmaf));

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        Request request = requestBuilder.build();
        Response response = cookieClient.newCall(request).execute();
        if (response.body() != null) {
            return response.body().string();
        }
        return null;
    }

    /**
     * Returns true only for a final status of exactly 200, after any redirects client follows. Any
     * other code, a null url or any exception gives false.
     */
    public static Boolean checkStatusOk(String url){
        if (url == null) {
            return false;
        }

        Request request = new Request.Builder()
                .url(url)
                .addHeader(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.WorldChemistrysSecondgenerationSignal), StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.SendmeUnitedOvertheairSamsungs))
                .addHeader(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.TimeProvidersSaaProtocol), StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.FullyTheyTodaySmaf))
                .build();
        try {
            Response response = client.newCall(request).execute();
            if (response.body() != null) {
                int code = response.code();
                // Only the status is needed, so the body is closed unread to free the connection.
                response.body().close();
                return code == 200;
            }
        } catch (Exception e) {
            // Exceptions here, a malformed url included, are printed and end in false rather than
            // reaching the caller.
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Returns true for every final status except 404, so a 500 or 403 also counts as true. A null
     * url or any exception gives false.
     */
    public static Boolean checkNotNotFound(String url){
        if (url == null) {
            return false;
        }
        Request request = new Request.Builder()
                .url(url)
                .addHeader(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.WorldChemistrysSecondgenerationSignal), StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.SendmeUnitedOvertheairSamsungs))
                .addHeader(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.TimeProvidersSaaProtocol), StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.FullyTheyTodaySmaf))
                .build();
        try {
            Response response = client.newCall(request).execute();
            if (response.body() != null) {
                int code = response.code();
                response.body().close();
                return code != 404;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Sends the form fields with the HTTP method named by a string resource and only the first
     * default header, then the caller's headers. A null form sends an empty form body.
     */
    public static String postForm(String url, Map<String, String> form, Map<String,String> headers) throws IOException {
        FormBody.Builder builder = new FormBody.Builder();
        if (form != null) {
            for (Map.Entry<String, String> entry : form.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        RequestBody formValues = builder.build();
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .method(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.OfferGenerationLinksedit), formValues)
                .addHeader(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.WorldChemistrysSecondgenerationSignal), StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.SendmeUnitedOvertheairSamsungs));
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        Request request = requestBuilder.build();
        Response response = client.newCall(request).execute();
        if (response.body() != null) {
            return response.body().string();
        }
        return null;
    }

    public static String postJson(String url, JSONObject values, Map<String,String> headers) throws IOException {
        // values must not be null, since toString() is called on it directly. The body's media
        // type comes from a string resource.
        RequestBody body = RequestBody.create(MediaType.parse(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.ShouldContainedDoorbell)), values.toString());
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .method(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.OfferGenerationLinksedit), body)
                .addHeader(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.WorldChemistrysSecondgenerationSignal), StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.SendmeUnitedOvertheairSamsungs));
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        Request request = requestBuilder.build();
        Response response = client.newCall(request).execute();
        if (response.body() != null) {
            return response.body().string();
        }
        return null;
    }

    /**
     * Same as postForm but through cookieClient and with the other value for the first default
     * header, so session cookies from earlier cookie-client calls are sent.
     */
    public static String postFormWithCookies(String url, Map<String, String> form, Map<String,String> headers) throws IOException {
        FormBody.Builder builder = new FormBody.Builder();
        if (form != null) {
            for (Map.Entry<String, String> entry : form.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        RequestBody formValues = builder.build();
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .method(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.OfferGenerationLinksedit), formValues)
                .addHeader(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.WorldChemistrysSecondgenerationSignal), StringResources.getString(NeededBeginningsDictionarycom.getAppContext(), R.string.ContactlessBlackberrySearchSubscriber));
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        Request request = requestBuilder.build();
        Response response = cookieClient.newCall(request).execute();
        if (response.body() != null) {
            return response.body().string();
        }
        return null;
    }
}
