// Stands in for the remote servers the app talks to: the video site, the six link converters and the probe,
// the track, artwork, lyrics and suggestion services, and the app's backend (checks, crash reports, update).
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.Json.obj;

/**
 * One HTTP/1.1 server for every service; paths, JSON keys and form fields agree with
 * res/values/strings.xml. Start it alone with {@code java -cp target/classes standin.SiteServer [port]}
 * (port 8765 by default), or from a test with {@link #start(int)} and {@link #stop()}.
 * <p>
 * It is written on plain sockets rather than com.sun.net.httpserver because that server rewrites
 * header names ("Content-type"), and the download task looks its Content-Type up by exact name.
 */
public final class SiteServer {

    public static final int DEFAULT_PORT = 8765;
    /** The number the remote check answers (an app version code; -2 turns on error reports). */
    public static volatile int remoteNumber = 209;
    /** The reference video of the redirect probe and the size its file has (strings.xml MediaCalledFrequencyProblemBellcore). */
    static final String REFERENCE_ID = "refVideo001";
    static final long REFERENCE_SIZE = 19125338L;
    /** Videos whose links no service finds: a request naming one in its url gets 404. */
    public static final List<String> refused = new CopyOnWriteArrayList<>();
    /** "Not ready" replies the probe gives for a video before the file. */
    static final int PROBE_WAITS = 2;

    private static final List<String> CRASH_REPORTS = new CopyOnWriteArrayList<>();
    private static final Map<String, Job> JOBS = new ConcurrentHashMap<>();
    private static final AtomicLong SERIAL = new AtomicLong();
    private static final Map<String, byte[]> MEDIA = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
            return size() > 8;
        }
    });
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Pattern MEDIA_PATH = Pattern.compile("/media/([\\w-]{11})(?:-(\\d+)p)?\\.(mp3|m4a|mp4)");

    private static ServerSocket serverSocket;
    private static ExecutorService workers;
    private static boolean verbose;

    private SiteServer() {}

    public static void main(String[] args) throws IOException {
        verbose = true;
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Stand-in site and services server on http://127.0.0.1:" + port + "/ (Ctrl-C stops it)");
    }

    /** Starts the server on the loopback address; a second call while it runs does nothing. */
    public static synchronized void start(int port) throws IOException {
        if (serverSocket != null) return;
        final ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        serverSocket = socket;
        workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        final ExecutorService pool = workers;
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    pool.execute(() -> serve(client));
                } catch (IOException | RejectedExecutionException e) {
                    // closed by stop()
                }
            }
        }, "standin-accept");
        acceptor.setDaemon(!verbose);
        acceptor.start();
    }

    public static synchronized void stop() {
        if (serverSocket == null) return;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // already closed
        }
        workers.shutdownNow();
        serverSocket = null;
    }

    /** The bodies of the crash reports received so far, oldest first. */
    public static List<String> crashReports() {
        return new ArrayList<>(CRASH_REPORTS);
    }

    // ------------------------------------------------------------------ HTTP

    /** One parsed request; header names are looked up without regard to case. */
    static final class Request {
        String method, path, base;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body = new byte[0];

        String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }

        String param(String name) {
            return params.get(name);
        }

        String cookie(String name) {
            List<String> values = headers.get("Cookie");
            if (values == null) return null;
            for (String line : values) {
                for (String pair : line.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0 && pair.substring(0, eq).trim().equals(name)) return pair.substring(eq + 1).trim();
                }
            }
            return null;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A response; a body may be followed by {@code zeros} zero bytes that are streamed, not held. */
    static final class Response {
        final int status;
        final List<String[]> headers = new ArrayList<>();
        final byte[] body;
        long zeros;

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.body = body;
            if (type != null) header("Content-Type", type);
        }

        Response header(String name, String value) {
            headers.add(new String[]{name, value});
            return this;
        }
    }

    private static void serve(Socket client) {
        try (Socket socket = client) {
            socket.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            Request req = read(in);
            if (req == null) return;
            Response res;
            try {
                res = handle(req);
            } catch (RuntimeException | IOException e) {
                res = text(500, "text/plain", e.toString());
            }
            if (verbose) System.out.println(req.method + " " + req.path + " " + req.params + " -> " + res.status);
            write(req, res, new BufferedOutputStream(socket.getOutputStream(), 65536));
        } catch (IOException e) {
            // the client went away
        }
    }

    private static Request read(InputStream in) throws IOException {
        String line = line(in);
        if (line == null || line.isEmpty()) return null;
        String[] parts = line.split(" ");
        Request req = new Request();
        req.method = parts[0];
        String target = parts.length > 1 ? parts[1] : "/";
        int q = target.indexOf('?');
        req.path = decode(q < 0 ? target : target.substring(0, q), false);
        if (q >= 0) parseForm(target.substring(q + 1), req.params);
        for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
            int colon = h.indexOf(':');
            if (colon <= 0) continue;
            String name = h.substring(0, colon).trim();
            if (!req.headers.containsKey(name)) req.headers.put(name, new ArrayList<String>());
            req.headers.get(name).add(h.substring(colon + 1).trim());
        }
        String length = req.header("Content-Length");
        // Only a Transfer-Encoding of exactly chunked is decoded; HTTP/1.1 lets the header list
        // several codings ending in chunked, and such a request is read here by its
        // Content-Length, if it has one.
        if ("chunked".equalsIgnoreCase(req.header("Transfer-Encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0;
                 size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
                body.write(readFully(in, size));
                line(in);
            }
            while (true) {
                String trailer = line(in);
                if (trailer == null || trailer.isEmpty()) break;
            }
            req.body = body.toByteArray();
        } else if (length != null) {
            req.body = readFully(in, Integer.parseInt(length.trim()));
        }
        String type = req.header("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) parseForm(req.text(), req.params);
        req.base = "http://" + req.header("Host");
        return req;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') if (b != '\r') out.write(b);
        return b == -1 && out.size() == 0 ? null : new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readFully(InputStream in, int size) throws IOException {
        byte[] out = new byte[size];
        for (int at = 0; at < size; ) {
            int n = in.read(out, at, size - at);
            if (n < 0) throw new IOException("body cut short");
            at += n;
        }
        return out;
    }

    private static void parseForm(String text, Map<String, String> into) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq), true), eq < 0 ? "" : decode(pair.substring(eq + 1), true));
        }
    }

    private static String decode(String s, boolean plusIsSpace) {
        try {
            return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the response (a single byte range of it when asked), then closes the connection. */
    private static void write(Request req, Response res, OutputStream out) throws IOException {
        long total = res.body.length + res.zeros, from = 0, to = total - 1;
        int status = res.status;
        String range = req.header("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        // Only one byte range is served: a header listing several ranges doesn't match RANGE and
        // gets the whole body with 200, where HTTP/1.1 also allows a multipart reply holding each
        // range.
        if (status == 200 && m != null && m.matches() && total > 0) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, total - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from > to) {
                status = 416;
                res = text(416, "text/plain", "").header("Content-Range", "bytes */" + total);
                from = 0;
                to = -1;
            } else {
                status = 206;
                res.header("Content-Range", "bytes " + from + "-" + to + "/" + total);
            }
        }
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        for (String[] h : res.headers) head.append(h[0]).append(": ").append(h[1]).append("\r\n");
        // Every reply closes the connection, so each connection carries one request, unlike the
        // persistent connections HTTP/1.1 uses by default.
        head.append("Content-Length: ").append(to - from + 1).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!req.method.equals("HEAD")) {
            if (from < res.body.length) out.write(res.body, (int) from, (int) Math.min(res.body.length - 1, to) - (int) from + 1);
            byte[] zeros = new byte[65536];
            for (long at = Math.max(from, res.body.length); at <= to; at += zeros.length) {
                out.write(zeros, 0, (int) Math.min(zeros.length, to - at + 1));
            }
        }
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 416: return "Range Not Satisfiable";
            // 419 is not a status defined by HTTP; services 3 and 6 give it when the CSRF or XSRF
            // token doesn't match.
            case 419: return "Page Expired";
            case 422: return "Unprocessable Entity";
            default: return "Error";
        }
    }

    private static Response text(int status, String type, String body) {
        return new Response(status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static Response json(Object value) {
        return json(200, value);
    }

    private static Response json(int status, Object value) {
        return text(status, "application/json; charset=utf-8", Json.write(value));
    }

    private static Response html(String title, String body) {
        return text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body>" + body + "</body></html>");
    }

    private static Response notFound() {
        return text(404, "text/plain", "Not found");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ routes

    private static Response handle(Request req) throws IOException {
        String p = req.path;
        boolean post = req.method.equals("POST") || req.method.equals("PUT");
        if (refused.contains(Catalogue.idIn(req.param("url")))) return notFound();
        if (p.equals("/")) return index();
        if (p.equals("/results")) return searchPage(req);
        if (p.equals("/playlist")) return playlistPage(req);
        if (p.equals("/watch")) return watchPage(req);
        if (p.startsWith("/v/") && Catalogue.isId(p.substring(3))) {
            return text(302, "text/plain", "").header("Location", req.base + "/watch?v=" + p.substring(3));
        }
        if (p.startsWith("/thumb/") || p.startsWith("/art/")) return image(p);
        if (p.startsWith("/media/")) return media(p);
        if (p.startsWith("/s1/") && post) return service1(req, p.substring(4));
        if (p.startsWith("/s2/") && post) return service2(req, p.substring(4));
        if (p.startsWith("/s3/") || p.startsWith("/s6/")) return service3or6(req, p.substring(1, 3), p.substring(4));
        if (p.startsWith("/s4/")) return service4(req, p.substring(4));
        if (p.startsWith("/probe/")) return probe(p.substring(7));
        if (p.equals("/tracks/search")) return trackSearch(req);
        if (p.startsWith("/lyrics/")) return lyrics(req, p.substring(8));
        if (p.equals("/suggest")) return json(suggest(req));
        if (p.equals("/config/version")) return text(200, "text/plain", String.valueOf(remoteNumber));
        if (p.startsWith("/crash") && post) {
            CRASH_REPORTS.add(req.text());
            return text(200, "text/plain", "OK");
        }
        if (p.startsWith("/update/")) return update(req, p.substring(8));
        return notFound();
    }

    private static Response index() {
        return html("Stand-in site", "<h1>Stand-in site and services</h1><p>" + Catalogue.SIZE + " videos. Paths: /results?search_query=,"
                + " /playlist?list=, /watch?v=, /media/, /thumb/, /art/, /s1/ to /s6/, /probe/, /tracks/search?term=, /lyrics/search/,"
                + " /suggest?q=, /config/version, /crash, /update/latest.apk</p>");
    }

    // ---- the video site: pages carry their data as JSON in a script element (read by stubs/m/g/a/a/b.java)

    private static Response sitePage(String title, Object data) {
        return html(title, "<h1>" + esc(title) + "</h1><script type=\"application/json\" id=\"initial-data\">"
                + Json.write(data) + "</script>");
    }

    private static Map<String, Object> streamItem(String base, Catalogue.Item item) {
        return obj("type", "stream", "id", item.id, "url", base + "/watch?v=" + item.id, "name", item.title,
                "thumbnail", base + "/thumb/" + item.id + "/default.jpg", "duration", item.duration,
                "views", item.views, "uploader", item.artist, "artist", item.artist);
    }

    /** One page of a list: its stream items (on search pages also a channel), and the next page's URL. */
    private static Response listPage(Request req, String title, List<Catalogue.Item> items, String pageUrl, boolean channels) {
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(req.param("page") == null ? "1" : req.param("page")));
        } catch (NumberFormatException e) {
            return text(400, "text/plain", "bad page");
        }
        List<Object> out = new ArrayList<>();
        int from = (page - 1) * Catalogue.PAGE, to = Math.min(items.size(), from + Catalogue.PAGE);
        for (int i = from; i < to; i++) {
            if (channels && i == from + 3) {
                String artist = items.get(from).artist;
                out.add(obj("type", "channel", "url", req.base + "/channel/" + encode(artist), "name", artist,
                        "thumbnail", req.base + "/thumb/" + items.get(from).id + "/default.jpg"));
            }
            out.add(streamItem(req.base, items.get(i)));
        }
        String next = to < items.size() ? pageUrl + "&page=" + (page + 1) : null;
        return sitePage(title, obj("title", title, "items", out, "next", next));
    }

    private static Response searchPage(Request req) {
        String query = req.param("search_query") == null ? "" : req.param("search_query");
        return listPage(req, query, Catalogue.search(query), req.base + "/results?search_query=" + encode(query), true);
    }

    private static Response playlistPage(Request req) {
        String list = req.param("list");
        if (list == null || list.isEmpty()) return notFound();
        return listPage(req, "Playlist " + list, Catalogue.playlist(list), req.base + "/playlist?list=" + encode(list), false);
    }

    private static Response watchPage(Request req) {
        String id = req.param("v");
        if (!Catalogue.isId(id)) return notFound();
        Catalogue.Item item = new Catalogue.Item(id);
        String media = req.base + "/media/" + id;
        List<Object> related = new ArrayList<>();
        for (Catalogue.Item other : item.related(10)) related.add(streamItem(req.base, other));
        Map<String, Object> data = streamItem(req.base, item);
        data.put("thumbnail", req.base + "/thumb/" + id + "/large.jpg");
        data.put("audioStreams", Arrays.asList(
                obj("url", media + ".m4a", "format", "M4A", "bitrate", 128),
                obj("url", media + ".mp3", "format", "MP3", "bitrate", 32)));
        data.put("videoStreams", Arrays.asList(
                obj("url", media + "-360p.mp4", "format", "MPEG_4", "resolution", "360p", "videoOnly", false),
                obj("url", media + "-720p.mp4", "format", "MPEG_4", "resolution", "720p", "videoOnly", false),
                obj("url", media + "-1080p.mp4", "format", "MPEG_4", "resolution", "1080p", "videoOnly", true)));
        data.put("related", related);
        return sitePage(item.title, data);
    }

    // ---- media, made on request

    private static Response media(String path) throws IOException {
        Matcher m = MEDIA_PATH.matcher(path);
        if (!m.matches()) return notFound();
        String id = m.group(1), ext = m.group(3);
        int height = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
        if (ext.equals("mp4") != (height == 360 || height == 720 || height == 1080)) return notFound();
        int seconds = new Catalogue.Item(id).mediaSeconds();
        byte[] body = MEDIA.get(path);
        if (body == null) {
            body = ext.equals("mp3") ? MediaFiles.mp3(seconds)
                    : ext.equals("m4a") ? MediaFiles.mp4(seconds, true, 0, true)
                    : MediaFiles.mp4(seconds, height != 1080, height, false);
            MEDIA.put(path, body);
        }
        String type = ext.equals("mp3") ? "audio/mpeg" : ext.equals("m4a") ? "audio/mp4" : "video/mp4";
        return new Response(200, type, body).header("Accept-Ranges", "bytes");
    }

    private static Response image(String path) throws IOException {
        Matcher thumb = Pattern.compile("/thumb/([\\w-]{11})/(default|medium|large)\\.jpg").matcher(path);
        Matcher art = Pattern.compile("/art/([\\w-]{11})/(\\d{2,4})x(\\d{2,4})bb\\.jpg").matcher(path);
        if (thumb.matches()) {
            int width = thumb.group(2).equals("default") ? 168 : thumb.group(2).equals("medium") ? 320 : 640;
            return new Response(200, "image/jpeg", MediaFiles.image(thumb.group(1), width, width * 9 / 16, "jpg"));
        }
        if (art.matches() && art.group(2).equals(art.group(3)) && Integer.parseInt(art.group(2)) <= 1200) {
            int size = Integer.parseInt(art.group(2));
            return new Response(200, "image/jpeg", MediaFiles.image(art.group(1), size, size, "jpg"));
        }
        return notFound();
    }

    // ---- the converter services; each job moves on by one state per request

    /** A converter job: which video, which file, how many times it was asked about. */
    private static final class Job {
        final String video, file;
        String secret = "";
        int polls;

        Job(String video, String file) {
            this.video = video;
            this.file = file;
        }
    }

    private static String newKey(String prefix, String from) {
        return prefix + Long.toHexString(Catalogue.seed(from + "#" + SERIAL.incrementAndGet()));
    }

    /** Server-side signature of a value (the CSRF and session tokens). */
    private static String sign(String value) {
        return Long.toHexString(Catalogue.seed("standin-secret:" + value));
    }

    private static String audioFile(Request req, String video) {
        return req.base + "/media/" + video + ".mp3";
    }

    private static String videoFile(Request req, String video) {
        return req.base + "/media/" + video + "-360p.mp4";
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> jsonBody(Request req) {
        try {
            Object value = Json.read(req.text());
            return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
        } catch (RuntimeException e) {
            return new LinkedHashMap<>();
        }
    }

    private static String str(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /** Service 1: three JSON steps, a: start and poll a job, b: get its key, c: poll the conversion. */
    private static Response service1(Request req, String step) {
        Map<String, Object> in = jsonBody(req);
        if (step.equals("a")) {
            Job job = JOBS.get("s1:" + in.get("id"));
            if (job == null) {
                String video = Catalogue.idIn(str(in.get("url")));
                if (video == null) return json(obj("status", -1, "step", "invalid url", "id", ""));
                String id = newKey("", video);
                JOBS.put("s1:" + id, new Job(video, audioFile(req, video)));
                return json(obj("status", 0, "step", "0", "id", id));
            }
            int polls = ++job.polls;
            return json(obj("status", polls >= 3 ? -1 : 1, "step", String.valueOf(Math.min(100, polls * 34)), "id", in.get("id")));
        }
        if (step.equals("b")) {
            Job job = JOBS.get("s1:" + in.get("id"));
            if (job == null || job.polls < 3) return json(obj("error", "job not ready"));
            if (!job.video.equals(Catalogue.idIn(str(in.get("url"))))) return json(obj("error", "url does not match the job"));
            Job conversion = new Job(job.video, job.file);
            conversion.secret = sign(str(in.get("id")));
            JOBS.put("s1key:" + conversion.secret, conversion);
            return json(obj("seconds", String.valueOf(new Catalogue.Item(job.video).duration), "key", conversion.secret + "ok"));
        }
        if (step.equals("c")) {
            Job job = JOBS.get("s1key:" + in.get("hash"));
            if (job == null) return json(obj("error", "unknown hash"));
            if (!(new Catalogue.Item(job.video).duration + "-0").equals(in.get("duration"))) return json(obj("error", "wrong duration"));
            String conversion = "c" + job.secret;
            if (in.containsKey("id") && !conversion.equals(in.get("id"))) return json(obj("error", "wrong conversion id"));
            int polls = ++job.polls;
            Map<String, Object> out = obj("status", polls >= 3 ? -1 : polls - 1, "id", conversion, "duration", in.get("duration"));
            if (polls >= 3) out.put("url", job.file);
            return json(out);
        }
        return notFound();
    }

    /** Service 2: a form search gives a key, a form convert is polled until CONVERTED with the link. */
    private static Response service2(Request req, String step) {
        if (step.equals("search")) {
            String video = Catalogue.idIn(req.param("q")), mode = req.param("vt");
            if (video == null) return json(obj("status", "error", "mess", "Please enter a valid video link"));
            if (!"mp3".equals(mode) && !"mp4".equals(mode)) return json(obj("status", "error", "mess", "Unknown format"));
            String key = newKey("k", video + mode);
            JOBS.put("s2:" + key, new Job(video, mode.equals("mp3") ? audioFile(req, video) : videoFile(req, video)));
            return json(obj("status", "ok", "vid", video, "title", new Catalogue.Item(video).title, "kc", key));
        }
        if (step.equals("convert")) {
            Job job = JOBS.get("s2:" + req.param("k"));
            if (job == null || !job.video.equals(req.param("vid"))) return json(obj("status", "error", "mess", "Invalid key"));
            if (++job.polls < 2) return json(obj("status", "ok", "c_status", "CONVERTING", "progress", "50"));
            return json(obj("status", "ok", "c_status", "CONVERTED", "vid", job.video, "dlink", job.file));
        }
        return notFound();
    }

    /**
     * Services 3 (audio) and 6 (video): page gives a session cookie and a CSRF token, token trades
     * them for an XSRF cookie, convert (form) needs both and gives a uuid, status is polled.
     */
    private static Response service3or6(Request req, String service, String step) {
        String sessionCookie = service + "_session";
        if (step.equals("page")) {
            String session = newKey("", service);
            return html("Converter", "<meta name=\"csrf-token\" content=\"" + sign(session) + "\"><h1>Converter</h1>"
                    + "<form method=\"post\" action=\"/" + service + "/convert\"><input name=\"url\"></form>")
                    .header("Set-Cookie", sessionCookie + "=" + session + "; path=/; HttpOnly");
        }
        if (step.equals("token")) {
            String session = req.cookie(sessionCookie) != null ? req.cookie(sessionCookie) : req.header("X-" + sessionCookie);
            if (session == null || !sign(session).equals(req.header("X-CSRF-TOKEN"))) {
                return json(419, obj("message", "CSRF token mismatch."));
            }
            String xsrf = Base64.getEncoder().encodeToString((session + ":" + sign("xsrf" + session)).getBytes(StandardCharsets.UTF_8));
            return json(obj("ready", true)).header("Set-Cookie", "XSRF-TOKEN=" + encode(xsrf) + "; path=/; SameSite=Lax");
        }
        if (step.equals("convert")) {
            String xsrf = req.header("X-XSRF-TOKEN") != null ? req.header("X-XSRF-TOKEN") : decode(String.valueOf(req.cookie("XSRF-TOKEN")), false);
            String[] pair;
            try {
                pair = new String(Base64.getDecoder().decode(xsrf), StandardCharsets.UTF_8).split(":");
            } catch (IllegalArgumentException e) {
                pair = new String[0];
            }
            if (pair.length != 2 || !sign("xsrf" + pair[0]).equals(pair[1]) || !sign(pair[0]).equals(req.header("X-CSRF-TOKEN"))) {
                return json(419, obj("message", "CSRF token mismatch."));
            }
            String video = Catalogue.idIn(req.param("url")), type = req.param("ftype");
            if (video == null) return json(422, obj("message", "The url format is invalid."));
            if (!"mp3".equals(type) && !"mp4".equals(type)) return json(422, obj("message", "The selected ftype is invalid."));
            String uuid = UUID.nameUUIDFromBytes(newKey(service, video + type).getBytes(StandardCharsets.UTF_8)).toString();
            JOBS.put(service + ":" + uuid, new Job(video, type.equals("mp3") ? audioFile(req, video) : videoFile(req, video)));
            return json(obj("data", obj("uuid", uuid, "progress", 0, "ftype", type)));
        }
        if (step.startsWith("status/")) {
            String uuid = step.substring(7);
            Job job = JOBS.get(service + ":" + uuid);
            if (job == null) return json(404, obj("message", "Not found."));
            boolean done = ++job.polls >= 2;
            return json(obj("data", obj("uuid", uuid, "state", done ? "finished" : "processing", "progress", done ? 100 : 40,
                    "download_url", done ? job.file : null)));
        }
        return notFound();
    }

    /** Service 4: the page holds a form token and sets two cookies; convert (form) gives a job; progress is polled. */
    private static Response service4(Request req, String step) {
        if (step.isEmpty()) {
            String video = Catalogue.idIn(req.param("url"));
            if (video == null) return html("Converter", "<p>Please paste a valid link.</p>");
            String session = newKey("", "s4" + video);
            return html("Converter", "<form method=\"post\" action=\"/s4/convert\"><input type=\"hidden\" name=\"token\" value=\""
                    + sign("s4" + session + video) + "\"><input name=\"url\" value=\"" + esc(req.param("url")) + "\"></form>")
                    .header("Set-Cookie", "s4_sid=" + session + "; path=/")
                    .header("Set-Cookie", "s4_lang=en; path=/");
        }
        if (step.equals("convert")) {
            String video = req.param("vid"), session = req.cookie("s4_sid"), referer = req.header("Referer");
            if (video == null || !video.equals(Catalogue.idIn(req.param("url"))) || session == null
                    || !sign("s4" + session + video).equals(req.param("token")) || referer == null || !referer.contains("/s4/")) {
                return json(403, obj("error", "invalid token"));
            }
            if (!"0".equals(req.param("format")) || !"audio_only".equals(req.param("type"))) return json(obj("error", "unsupported format"));
            String job = newKey("", session + video);
            JOBS.put("s4:" + job, new Job(video, audioFile(req, video)));
            return json(obj("job", job, "bitrate", req.param("bitrate")));
        }
        if (step.equals("progress")) {
            Job job = JOBS.get("s4:" + req.param("job"));
            if (job == null || req.param("t") == null || !req.param("t").matches("\\d+")) return json(404, obj("error", "no such job"));
            boolean done = ++job.polls >= 2;
            return json(obj("job_status", done ? "Done" : "converting", "progress", done ? 100 : 50, "url", done ? job.file : ""));
        }
        return notFound();
    }

    /**
     * The redirect probe: /probe/video/HEX, HEX being the id reversed, as an unsigned hex number. A
     * job answers "not ready" JSON a few times, then the video; the reference video is always ready.
     */
    private static Response probe(String rest) throws IOException {
        int slash = rest.indexOf('/');
        if (slash < 0 || !rest.substring(0, slash).equals("video")) return notFound();
        String id;
        try {
            byte[] raw = new BigInteger(rest.substring(slash + 1), 16).toByteArray();
            id = new StringBuilder(new String(raw, StandardCharsets.US_ASCII).replace("\0", "")).reverse().toString();
        } catch (NumberFormatException e) {
            return notFound();
        }
        if (!Catalogue.isId(id)) return notFound();
        if (id.equals(REFERENCE_ID)) {
            byte[] head = MediaFiles.mp4(new Catalogue.Item(id).mediaSeconds(), true, 360, false);
            byte[] free = MediaFiles.freeBoxHeader(REFERENCE_SIZE - head.length);
            Response res = new Response(200, "video/mp4", concat(head, free));
            res.zeros = REFERENCE_SIZE - head.length - free.length;
            return res;
        }
        Job job = JOBS.get("probe:" + id);
        if (job == null) JOBS.put("probe:" + id, job = new Job(id, ""));
        if (job.polls++ < PROBE_WAITS) return json(obj("Message", "false", "progress", job.polls * 100 / (PROBE_WAITS + 1)));
        return media("/media/" + id + "-360p.mp4");
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    // ---- track search, lyrics, suggestions, update file

    private static Response trackSearch(Request req) {
        List<Object> results = new ArrayList<>();
        for (Catalogue.Item item : Catalogue.tracks(req.param("term") == null ? "" : req.param("term"))) {
            results.add(obj("wrapperType", "track", "kind", "song", "artistName", item.artist, "trackName", item.song,
                    "collectionName", item.album, "artworkUrl100", req.base + "/art/" + item.id + "/100x100bb.jpg",
                    "trackTimeMillis", item.duration * 1000L));
        }
        return json(obj("resultCount", results.size(), "results", results));
    }

    /** /lyrics/search/QUERY lists songs as links; /lyrics/song/ID (the link) gives the lines. */
    private static Response lyrics(Request req, String rest) {
        if (rest.startsWith("search/")) {
            StringBuilder links = new StringBuilder("<h1>Results</h1><ul>");
            for (Catalogue.Item item : Catalogue.lyricsSearch(rest.substring(7))) {
                links.append("<li><a class=\"song\" href=\"/song/").append(item.id).append("\" data-artist=\"").append(esc(item.artist))
                        .append("\">").append(esc(item.song)).append("</a></li>");
            }
            return html("Lyrics search", links.append("</ul>").toString());
        }
        if (rest.startsWith("song/") && Catalogue.isId(rest.substring(5))) {
            Catalogue.Item item = new Catalogue.Item(rest.substring(5));
            StringBuilder page = new StringBuilder("<h1>" + esc(item.song) + "</h1><h2>" + esc(item.artist) + "</h2><div class=\"lyrics\">");
            for (String line : item.lyrics()) page.append("<p class=\"line\">").append(esc(line)).append("</p>");
            return html(item.song + " lyrics", page.append("</div>").toString());
        }
        return notFound();
    }

    private static List<Object> suggest(Request req) {
        String q = req.param("q") == null ? "" : req.param("q");
        return Arrays.<Object>asList(q, Catalogue.suggestions(q));
    }

    /** latest.apk redirects to the file of the version the remote check names. */
    private static Response update(Request req, String name) throws IOException {
        if (name.equals("latest.apk")) {
            return text(302, "text/plain", "").header("Location", req.base + "/update/sounds-" + remoteNumber + ".apk");
        }
        Matcher m = Pattern.compile("sounds-(\\d+)\\.apk").matcher(name);
        if (!m.matches()) return notFound();
        return new Response(200, "application/vnd.android.package-archive", MediaFiles.updatePackage(Integer.parseInt(m.group(1))));
    }
}
