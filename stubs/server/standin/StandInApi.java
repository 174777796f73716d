// A small stand-in for the app's GIF API server, which can't be had. It keeps GIFs in a data folder and
// answers the app's endpoints with values computed from the stored GIFs (colours, fps, sizes, views).
// It cannot encode webm video or build a signed APK, so it answers 404 for webm previews and serves the
// boot animation zip for the Apk download type as a plain stand-in.
// Run: java stubs/server/standin/StandInApi.java <port> <dataFolder>
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.imageio.*;
import javax.imageio.metadata.*;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import static java.nio.charset.StandardCharsets.*;

public class StandInApi {
    static final long HOUR = 3_600_000L;
    static final String[][] TIME_FRAMES = {{"last24hours", "Today"}, {"last7days", "This week"},
            {"last30days", "This month"}, {"alltime", "All time"}};
    static final long[] TIME_SPANS = {24 * HOUR, 7 * 24 * HOUR, 30 * 24 * HOUR, Long.MAX_VALUE};
    static final String[][] SCALE_TYPES = {{"default", "Original", "Centred at its own size"},
            {"fit", "Fit", "Scaled to fit the screen"}, {"stretch", "Stretch", "Stretched to fill the screen"}};
    static final int MAX_BYTES = 50 << 20, MAX_SIDE = 4096;
    static final String JSON = "application/json; charset=utf-8";

    /** One stored GIF and what was computed from its pixels. */
    static final class Gif {
        String id, name, fontColor;
        List<String> tags = List.of(), palette;
        boolean visible = true, adult;
        long added;
        int width, height, frames, fps;
        File file;
        byte[] thumbnail;
        final List<Long> views = new ArrayList<>();

        Gif(int width, int height, int frames, int fps) { this.width = width; this.height = height; this.frames = frames; this.fps = fps; }

        synchronized void view() { views.add(System.currentTimeMillis()); }
        synchronized int viewsSince(long cutoff) { return (int) views.stream().filter(t -> t >= cutoff).count(); }

        synchronized String json() {
            String subtitle = tags.stream().map(t -> "#" + t).collect(Collectors.joining(" "));
            return obj("id", id, "name", name, "subtitle", subtitle, "fontColor", fontColor, "colorPalette",
                    array(palette.stream().map(StandInApi::q)), "adult", adult, "fps", fps, "visible", visible, "tags",
                    String.join(",", tags), "width", width, "height", height, "frames", frames, "views", views.size());
        }
    }

    interface FrameSink { void frame(int index, BufferedImage canvas) throws IOException; }

    /** Ends a request with the BaseResponse error body. */
    static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String field;
        HttpError(int status, String field, String message) { super(message); this.status = status; this.field = field; }
    }

    private final File dir, generatedDir;
    private final Map<String, Gif> gifs = new LinkedHashMap<>(); // guarded by this
    private final Object uploadLock = new Object(), generateLock = new Object();
    private HttpServer server;
    private ExecutorService pool;

    private StandInApi(File dir) { this.dir = dir; this.generatedDir = new File(dir, "generated"); }

    public static StandInApi start(int port, File dataFolder) throws IOException {
        if (!dataFolder.isDirectory() && !dataFolder.mkdirs()) throw new IOException("Cannot create " + dataFolder);
        StandInApi api = new StandInApi(dataFolder);
        api.load();
        api.server = HttpServer.create(new InetSocketAddress(port), 0);
        api.server.createContext("/", api::handle);
        api.server.setExecutor(api.pool = Executors.newFixedThreadPool(8));
        api.server.start();
        return api;
    }

    public void stop() { server.stop(0); pool.shutdownNow(); }
    public int port() { return server.getAddress().getPort(); }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) { System.err.println("usage: java StandInApi.java <port> <dataFolder>"); System.exit(2); }
        StandInApi api = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stand-in GIF API on port " + api.port() + " with " + api.gifs.size() + " GIFs from " + args[1]);
    }

    // ---------------------------------------------------------------- storage
    /** Loads every *.gif (older first); a sidecar <name>.properties holds name, tags, visible, adult, added. */
    private void load() {
        File[] files = dir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".gif"));
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        for (File f : files) {
            try {
                byte[] bytes = Files.readAllBytes(f.toPath());
                String id = sha12(bytes), base = f.getName().substring(0, f.getName().length() - 4);
                if (gifs.containsKey(id)) continue;
                Properties p = new Properties();
                File side = new File(dir, base + ".properties");
                if (side.isFile()) try (Reader r = Files.newBufferedReader(side.toPath(), UTF_8)) { p.load(r); }
                gifs.put(id, analyse(bytes, id, f, p));
            } catch (Exception e) {
                System.err.println("Skipping " + f + ": " + e.getMessage());
            }
        }
    }

    /** Stores an uploaded GIF, or finds the one already held; answers the UploadGifResult JSON. */
    private String store(byte[] bytes, String name, String tags, boolean visible, boolean adult, String source)
            throws IOException, HttpError {
        String id = sha12(bytes);
        synchronized (uploadLock) {
            if (gif(id) != null) return obj("id", id, "isNewFile", false);
            Properties p = new Properties();
            p.putAll(Map.of("name", name, "tags", String.join(",", parseTags(tags)), "visible", "" + visible,
                    "adult", "" + adult, "added", "" + System.currentTimeMillis()));
            if (source != null) p.setProperty("source", source);
            Gif g = analyse(bytes, id, new File(dir, id + ".gif"), p);
            Files.write(g.file.toPath(), bytes);
            try (Writer w = Files.newBufferedWriter(new File(dir, id + ".properties").toPath(), UTF_8)) { p.store(w, "stand-in GIF"); }
            synchronized (this) { gifs.put(id, g); }
            return obj("id", id, "isNewFile", true);
        }
    }

    /** Comma separated tags: trimmed, leading '#' dropped, de-duplicated case-insensitively (first spelling kept). */
    static List<String> parseTags(String s) {
        Map<String, String> seen = new LinkedHashMap<>();
        for (String t : s == null ? new String[0] : s.split(",")) {
            t = t.trim().replaceFirst("^#+", "").trim();
            if (!t.isEmpty()) seen.putIfAbsent(t.toLowerCase(Locale.ROOT), t);
        }
        return List.copyOf(seen.values());
    }

    private synchronized Gif gif(String id) { return gifs.get(id); }

    private Gif found(String id) throws HttpError {
        return Optional.ofNullable(gif(id)).orElseThrow(() -> new HttpError(404, "id", "No GIF with id " + id + "."));
    }

    private static final Comparator<Gif> NEWEST = Comparator.comparingLong((Gif g) -> -g.added).thenComparing(g -> g.id);

    private synchronized List<Gif> latest() {
        return gifs.values().stream().filter(g -> g.visible).sorted(NEWEST).collect(Collectors.toCollection(ArrayList::new));
    }

    /** Visible GIFs by views within the span (newest first on ties). */
    private List<Gif> popular(long span) {
        long cutoff = span == Long.MAX_VALUE ? Long.MIN_VALUE : System.currentTimeMillis() - span;
        List<Gif> list = latest();
        Map<Gif, Integer> counts = new HashMap<>();
        for (Gif g : list) counts.put(g, g.viewsSince(cutoff));
        list.sort(Comparator.comparingInt((Gif g) -> -counts.get(g)).thenComparing(NEWEST));
        return list;
    }

    private List<Gif> search(String query) {
        String q = query.toLowerCase(Locale.ROOT);
        return latest().stream().filter(g -> g.name.toLowerCase(Locale.ROOT).contains(q)
                || g.tags.stream().anyMatch(t -> t.toLowerCase(Locale.ROOT).contains(q))).collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- GIF decoding
    /** Measures a GIF (sizes, fps, palette, font colour, thumbnail; 400 if it isn't one) and takes the rest from p. */
    static Gif analyse(byte[] bytes, String id, File file, Properties p) throws HttpError, IOException {
        BufferedImage[] first = new BufferedImage[1];
        Gif g;
        try {
            g = decode(bytes, 1, (i, canvas) -> first[0] = copy(canvas));
        } catch (Exception e) {
            throw new HttpError(400, "file", "The file is not a GIF animation.");
        }
        g.id = id;
        g.file = file;
        g.name = p.getProperty("name", file.getName().replaceFirst("(?i)\\.gif$", ""));
        g.tags = parseTags(p.getProperty("tags", ""));
        g.visible = !"false".equals(p.getProperty("visible"));
        g.adult = "true".equals(p.getProperty("adult"));
        g.added = Long.parseLong(p.getProperty("added", String.valueOf(file.lastModified())));
        g.palette = palette(first[0]);
        g.fontColor = fontColor(g.palette.get(0));
        double s = Math.min(1.0, 200.0 / Math.max(g.width, g.height));
        int tw = Math.max(1, (int) Math.round(g.width * s)), th = Math.max(1, (int) Math.round(g.height * s));
        g.thumbnail = png(draw(first[0], tw, th, BufferedImage.TYPE_INT_ARGB, 0, 0, tw, th));
        return g;
    }

    /**
     * Reads every frame's metadata and composes the first {@code compose} frames onto a logical-screen canvas
     * (frame offsets and disposal honoured), handing each composed canvas to {@code sink} (valid during the call only).
     * Answers a Gif holding only width, height, frames and fps.
     */
    static Gif decode(byte[] bytes, int compose, FrameSink sink) throws IOException {
        if (bytes.length < 6 || !new String(bytes, 0, 4, ISO_8859_1).equals("GIF8")) throw new IOException("no GIF header");
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try {
            reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(bytes)));
            int n = reader.getNumImages(true), width = 0, height = 0;
            if (n < 1) throw new IOException("no frames");
            IIOMetadata stream = reader.getStreamMetadata();
            if (stream != null) {
                Node tree = stream.getAsTree("javax_imageio_gif_stream_1.0");
                width = intAttr(tree, "LogicalScreenDescriptor", "logicalScreenWidth");
                height = intAttr(tree, "LogicalScreenDescriptor", "logicalScreenHeight");
            }
            int[][] desc = new int[n][]; // left, top, width, height, delay
            String[] disposal = new String[n];
            for (int i = 0; i < n; i++) {
                Node tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                desc[i] = Stream.of("imageLeftPosition", "imageTopPosition", "imageWidth", "imageHeight", "delayTime")
                        .mapToInt(a -> intAttr(tree, a.equals("delayTime") ? "GraphicControlExtension" : "ImageDescriptor", a)).toArray();
                disposal[i] = attr(tree, "GraphicControlExtension", "disposalMethod");
            }
            if (width <= 0 || height <= 0)
                for (int[] d : desc) { width = Math.max(width, d[0] + d[2]); height = Math.max(height, d[1] + d[3]); }
            if (width <= 0 || height <= 0) throw new IOException("empty image");
            BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < Math.min(n, compose); i++) {
                BufferedImage frame = reader.read(i), before = "restoreToPrevious".equals(disposal[i]) ? copy(canvas) : null;
                Graphics2D g = canvas.createGraphics();
                g.drawImage(frame, desc[i][0], desc[i][1], null);
                sink.frame(i, canvas);
                if ("restoreToBackgroundColor".equals(disposal[i])) {
                    g.setComposite(AlphaComposite.Clear);
                    g.fillRect(desc[i][0], desc[i][1], frame.getWidth(), frame.getHeight());
                }
                g.dispose();
                if (before != null) canvas = before;
            }
            double avg = Arrays.stream(desc).mapToInt(d -> d[4]).filter(d -> d > 0).average().orElse(0);
            return new Gif(width, height, n, n < 2 || avg == 0 ? 0 : (int) Math.round(100 / avg));
        } finally {
            reader.dispose();
        }
    }

    /** An attribute of the first node of that name in a metadata tree; "" (or 0) when there is none. */
    static String attr(Node tree, String node, String name) {
        NodeList list = ((IIOMetadataNode) tree).getElementsByTagName(node);
        return list.getLength() == 0 ? "" : ((IIOMetadataNode) list.item(0)).getAttribute(name);
    }

    static int intAttr(Node tree, String node, String name) {
        String v = attr(tree, node, name);
        return v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    static BufferedImage copy(BufferedImage src) {
        return draw(src, src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB, 0, 0, src.getWidth(), src.getHeight());
    }

    /** Up to 5 most frequent colours, each channel quantized to 32 levels; a bucket is reported by its mean colour. */
    static List<String> palette(BufferedImage img) {
        Map<Integer, long[]> buckets = new HashMap<>();
        for (int p : img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth())) {
            if ((p >>> 24) < 128) continue; // transparent
            int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
            long[] s = buckets.computeIfAbsent((r >> 3) << 10 | (g >> 3) << 5 | (b >> 3), k -> new long[4]);
            s[0]++; s[1] += r; s[2] += g; s[3] += b;
        }
        List<String> out = buckets.entrySet().stream()
                .sorted(Comparator.comparingLong((Map.Entry<Integer, long[]> e) -> -e.getValue()[0]).thenComparing(Map.Entry::getKey))
                .limit(5).map(Map.Entry::getValue)
                .map(s -> String.format("#%02X%02X%02X", Math.round((double) s[1] / s[0]), Math.round((double) s[2] / s[0]),
                        Math.round((double) s[3] / s[0]))).collect(Collectors.toList());
        return out.isEmpty() ? List.of("#000000") : out;
    }

    /** White or black, whichever has the better contrast ratio against the colour (by relative luminance). */
    static String fontColor(String hex) {
        int rgb = Integer.parseInt(hex.substring(1), 16);
        double l = 0, weights[] = {0.2126, 0.7152, 0.0722};
        for (int i = 0; i < 3; i++) {
            double c = ((rgb >> (16 - 8 * i)) & 255) / 255.0;
            l += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return 1.05 / (l + 0.05) >= (l + 0.05) / 0.05 ? "#FFFFFF" : "#000000";
    }

    /** Draws src scaled to dw x dh at (x, y) on a new w x h image (TYPE_INT_RGB starts black). */
    static BufferedImage draw(BufferedImage src, int w, int h, int type, int x, int y, int dw, int dh) {
        BufferedImage out = new BufferedImage(w, h, type);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, x, y, dw, dh, null);
        g.dispose();
        return out;
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- boot animation
    /** Writes a boot animation zip (every entry STORED, as Android requires) with one width x height PNG per frame. */
    static void bootAnimation(byte[] gif, int width, int height, int fps, String scale, File target) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target))) {
            stored(zip, "desc.txt", (width + " " + height + " " + fps + "\np 0 0 part0\n").getBytes(US_ASCII));
            decode(gif, Integer.MAX_VALUE, (i, frame) -> {
                int w = frame.getWidth(), h = frame.getHeight(), dw = w, dh = h; // default: own size, centred, cropped
                if (scale.equalsIgnoreCase("stretch")) {
                    dw = width;
                    dh = height;
                } else if (scale.equalsIgnoreCase("fit")) {
                    double s = Math.min((double) width / w, (double) height / h);
                    dw = Math.max(1, (int) Math.round(w * s));
                    dh = Math.max(1, (int) Math.round(h * s));
                }
                BufferedImage out = draw(frame, width, height, BufferedImage.TYPE_INT_RGB, (width - dw) / 2, (height - dh) / 2, dw, dh);
                stored(zip, String.format("part0/%05d.png", i), png(out));
            });
        }
    }

    static void stored(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry e = new ZipEntry(name);
        CRC32 crc = new CRC32();
        crc.update(data);
        e.setMethod(ZipEntry.STORED); // size, compressed size and CRC must be set up front for STORED entries
        e.setSize(data.length);
        e.setCompressedSize(data.length);
        e.setCrc(crc.getValue());
        zip.putNextEntry(e);
        zip.write(data);
        zip.closeEntry();
    }

    // ---------------------------------------------------------------- HTTP
    private void handle(HttpExchange ex) {
        try {
            route(ex);
        } catch (HttpError e) {
            trySend(ex, e.status, errorBody(e.field, e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            trySend(ex, 500, errorBody("server", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException, HttpError {
        String raw = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
        if (raw.length() > 1 && raw.endsWith("/")) raw = raw.substring(0, raw.length() - 1);
        String[] p = raw.substring(1).split("/", -1);
        try {
            for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i], UTF_8); // "%20" and "+" both give a space
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, "path", "Malformed URL encoding.");
        }
        boolean get = method.equals("GET");
        int n = p.length;
        if (get && n == 2 && p[0].equals("config")) { json(ex, config()); return; }
        if (get && p[0].equals("item")) {
            if (n == 4 && p[1].equals("dashboard")) { json(ex, dashboard(ex, p[2], p[3])); return; }
            if (n == 5 && p[1].equals("popular")) { json(ex, list(page(popular(span(p[2])), p[3], p[4]), "Popular")); return; }
            if (n == 4 && p[1].equals("latest")) { json(ex, list(page(latest(), p[2], p[3]), "Latest")); return; }
            if (n == 6 && p[1].equals("search") && p[2].equals("all")) {
                json(ex, list(page(search(p[3]), p[4], p[5]), "Search results for " + p[3]));
                return;
            }
            if (n == 2) { Gif g = found(p[1]); g.view(); json(ex, g.json()); return; }
        }
        if (p[0].equals("file") && n >= 2) {
            if (n == 2 && p[1].equals("gif") && method.equals("POST")) { json(ex, upload(ex)); return; }
            if (get && n == 3 && p[1].equals("preview")) { send(ex, 200, "image/png", found(p[2]).thumbnail); return; }
            if (get && n == 4 && p[1].equals("preview")) {
                Gif g = found(p[2]);
                if (p[3].equalsIgnoreCase("gif")) { send(ex, 200, "image/gif", Files.readAllBytes(g.file.toPath())); return; }
                throw new HttpError(404, "type", p[3].equalsIgnoreCase("webm")
                        ? "This stand-in server cannot encode webm video." : "Unknown preview type " + p[3] + ".");
            }
            if (get && n == 5 && p[1].equals("generate")) { json(ex, generate(p[2], p[3], p[4])); return; }
            if (get && n == 4 && p[1].equals("download")) { download(ex, p[2], p[3]); return; }
        }
        throw new HttpError(404, "path", "Not found: " + method + " " + ex.getRequestURI().getPath());
    }

    static long span(String timeFrame) throws HttpError {
        for (int i = 0; i < TIME_FRAMES.length; i++) if (TIME_FRAMES[i][0].equalsIgnoreCase(timeFrame)) return TIME_SPANS[i];
        throw new HttpError(404, "timeframe", "Unknown time frame " + timeFrame + ".");
    }

    /** Page p (from 1) of size take: items [(p-1)*take, p*take). */
    static <T> List<T> page(List<T> all, String take, String page) throws HttpError {
        int t = number(take, "take"), pg = Math.max(1, number(page, "page"));
        long from = (long) (pg - 1) * t;
        return t <= 0 || from >= all.size() ? List.of() : all.subList((int) from, (int) Math.min(all.size(), from + t));
    }

    static int number(String s, String field) throws HttpError {
        try { return Integer.parseInt(s); }
        catch (NumberFormatException e) { throw new HttpError(400, field, "'" + s + "' is not a number."); }
    }

    private String config() {
        List<String> frames = new ArrayList<>(), scales = new ArrayList<>(), tags = new ArrayList<>();
        for (String[] t : TIME_FRAMES) frames.add(obj("id", frames.size(), "name", t[0], "label", t[1], "description", null));
        for (String[] t : SCALE_TYPES) scales.add(obj("id", scales.size(), "name", t[0], "label", t[1], "description", t[2]));
        TreeMap<String, String> distinct = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Gif g : latest()) for (String t : g.tags) distinct.putIfAbsent(t, t);
        for (String t : distinct.values()) tags.add(obj("id", tags.size() + 1, "name", t));
        return obj("device", null, "availableTimeFrames", array(frames.stream()), "availableScaleTypes", array(scales.stream()),
                "tags", array(tags.stream()));
    }

    private String dashboard(HttpExchange ex, String take, String page) throws HttpError {
        List<Gif> today = page(popular(TIME_SPANS[0]), take, page), latest = page(latest(), take, page),
                ever = page(popular(TIME_SPANS[3]), take, page);
        String host = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("localhost:" + port());
        String cover = today.isEmpty() ? null : "http://" + host + "/file/preview/" + today.get(0).id;
        return obj("sections", array(Stream.of(section(1, "Popular today", "The most viewed GIFs of the last 24 hours", cover, today),
                section(2, "Latest", null, null, latest), section(3, "Popular of all time", null, null, ever))),
                "popular", gifArray(today), "new", gifArray(latest));
    }

    static String section(int id, String title, String subTitle, String cover, List<Gif> items) {
        return obj("id", id, "pageTitle", title, "subTitle", subTitle, "coverPhoto", cover, "items", gifArray(items));
    }

    static String list(List<Gif> items, String title) { return obj("items", gifArray(items), "pageTitle", title); }

    /** POST /file/gif: a multipart upload (file, name, tags, visible, adult) or a JSON body naming a URL to fetch. */
    private String upload(HttpExchange ex) throws IOException, HttpError {
        String type = Optional.ofNullable(ex.getRequestHeaders().getFirst("Content-Type")).orElse("");
        byte[] body = readLimited(ex.getRequestBody());
        Map<String, Object> form = new HashMap<>(); // multipart parts (file as bytes, the rest as text) or the JSON fields
        Matcher m = Pattern.compile("(?i)^multipart/form-data.*?;\\s*boundary=(?:\"([^\"]+)\"|([^;\\s]+))").matcher(type);
        boolean json = type.toLowerCase(Locale.ROOT).contains("json");
        if (m.find()) {
            multipart(body, m.group(1) != null ? m.group(1) : m.group(2))
                    .forEach((k, v) -> form.put(k, k.equals("file") ? v : new String(v, UTF_8)));
        } else if (json) {
            try { form.putAll(flatJson(new String(body, UTF_8))); }
            catch (RuntimeException e) { throw new HttpError(400, "body", "The request body is not a JSON object."); }
        } else {
            throw new HttpError(400, "file", "Expected multipart/form-data (with a boundary) or application/json, got '" + type + "'.");
        }
        String name = str(form.get("name")), url = str(form.get("url")), source = str(form.get("source"));
        byte[] file = form.get("file") instanceof byte[] b && b.length > 0 ? b : null;
        if (name == null || name.isBlank()) throw new HttpError(400, "name", "The name is required.");
        if (json && (url == null || url.isBlank())) throw new HttpError(400, "url", "The url is required.");
        if (!json && file == null) throw new HttpError(400, "file", "A GIF file is required.");
        return store(json ? fetch(url.trim()) : file, name.trim(), str(form.get("tags")),
                !"false".equalsIgnoreCase(String.valueOf(form.get("visible"))), "true".equalsIgnoreCase(String.valueOf(form.get("adult"))),
                source != null ? source : url);
    }

    static String str(Object o) { return o instanceof String s ? s : null; }

    /** Splits a multipart/form-data body into its named parts, as raw bytes. */
    static Map<String, byte[]> multipart(byte[] body, String boundary) {
        byte[] b = new byte[body.length + 2], delim = ("\r\n--" + boundary).getBytes(ISO_8859_1), blank = {13, 10, 13, 10};
        b[0] = 13; // a leading CRLF makes the first delimiter look like all the others
        b[1] = 10;
        System.arraycopy(body, 0, b, 2, body.length);
        Pattern name = Pattern.compile("(?im)^content-disposition:.*?[;\\s]name\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]+))");
        Map<String, byte[]> parts = new HashMap<>();
        for (int pos = indexOf(b, delim, 0); pos >= 0; ) {
            int p = pos + delim.length;
            if (p + 1 < b.length && b[p] == '-' && b[p + 1] == '-') break; // the closing delimiter
            int headEnd = indexOf(b, blank, p), end = headEnd < 0 ? -1 : indexOf(b, delim, headEnd + 4);
            if (end < 0) break;
            Matcher m = name.matcher(new String(b, p, headEnd - p, UTF_8));
            if (m.find()) parts.put(m.group(1) != null ? m.group(1) : m.group(2), Arrays.copyOfRange(b, headEnd + 4, end));
            pos = end;
        }
        return parts;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Downloads a URL, following redirects (also between http and https); a ".gifv" ending is read as ".gif". */
    static byte[] fetch(String url) throws HttpError {
        if (url.toLowerCase(Locale.ROOT).endsWith(".gifv")) url = url.substring(0, url.length() - 1);
        try {
            URL u = new URL(url);
            for (int hop = 0; hop < 8; hop++) {
                if (!u.getProtocol().equals("http") && !u.getProtocol().equals("https"))
                    throw new HttpError(400, "url", "Only http and https URLs can be fetched.");
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(15_000); c.setReadTimeout(30_000);
                c.setRequestProperty("User-Agent", "StandInApi/1.0");
                int code = c.getResponseCode();
                String location = c.getHeaderField("Location");
                if (code >= 300 && code < 400 && location != null) { c.disconnect(); u = new URL(u, location); continue; }
                if (code != 200) throw new HttpError(400, "url", "The download failed with HTTP " + code + ".");
                try (InputStream in = c.getInputStream()) { return readLimited(in); }
            }
            throw new HttpError(400, "url", "The download was redirected too often.");
        } catch (IOException e) {
            throw new HttpError(400, "url", "The download failed: " + e.getMessage());
        }
    }

    static byte[] readLimited(InputStream in) throws IOException {
        byte[] b = in.readNBytes(MAX_BYTES + 1);
        if (b.length > MAX_BYTES) throw new IOException("more than " + MAX_BYTES + " bytes");
        return b;
    }

    /** GET /file/generate/{gifid}/{height}x{width}@{fps}/{scale}: builds (once) the boot animation zip. */
    private String generate(String gifId, String dims, String scale) throws IOException, HttpError {
        Matcher m = Pattern.compile("(\\d{1,5})x(\\d{1,5})@(\\d{1,3})").matcher(dims);
        if (!m.matches()) throw new HttpError(400, "size", "Expected <height>x<width>@<fps>, got '" + dims + "'.");
        int height = Integer.parseInt(m.group(1)), width = Integer.parseInt(m.group(2)), fps = Integer.parseInt(m.group(3));
        if (width < 1 || height < 1 || width > MAX_SIDE || height > MAX_SIDE || fps < 1 || fps > 120)
            throw new HttpError(400, "size", "Width and height must be 1.." + MAX_SIDE + " and fps 1..120.");
        Gif g = found(gifId);
        String id = sha12((gifId + "/" + height + "x" + width + "@" + fps + "/" + scale).getBytes(UTF_8));
        boolean isNew;
        synchronized (generateLock) {
            File zip = new File(generatedDir, id + ".zip"), tmp = new File(generatedDir, id + ".tmp");
            if (isNew = !zip.isFile()) {
                if (!generatedDir.isDirectory() && !generatedDir.mkdirs()) throw new IOException("Cannot create " + generatedDir);
                bootAnimation(Files.readAllBytes(g.file.toPath()), width, height, fps, scale, tmp);
                Files.move(tmp.toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return obj("id", id, "urlSlug", "bootanimation-" + id, "isNewFile", isNew);
    }

    private void download(HttpExchange ex, String id, String type) throws IOException, HttpError {
        if (id.startsWith("bootanimation-")) id = id.substring("bootanimation-".length());
        String t = type.toLowerCase(Locale.ROOT);
        if (!t.equals("bootanimation") && !t.equals("apk")) throw new HttpError(404, "type", "Unknown download type " + type + ".");
        File zip = new File(generatedDir, id + ".zip");
        if (!id.matches("[0-9a-f]{12}") || !zip.isFile()) throw new HttpError(404, "id", "No generated file with id " + id + ".");
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"bootanimation.zip\"");
        send(ex, 200, "application/zip", Files.readAllBytes(zip.toPath()));
    }

    static void json(HttpExchange ex, String body) throws IOException { send(ex, 200, JSON, body.getBytes(UTF_8)); }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static void trySend(HttpExchange ex, int status, String body) {
        try { send(ex, status, JSON, body.getBytes(UTF_8)); } catch (IOException ignored) { /* response started or client gone */ }
    }

    static String errorBody(String field, String message) {
        return obj("Success", null, "HasErrors", true, "IsSuccess", false, "Errors", new Raw(obj(field, message)));
    }

    // ---------------------------------------------------------------- JSON
    static String q(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder(s.length() + 2).append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** Already-written JSON, inserted as it is by obj(). */
    record Raw(String json) {}

    /** A JSON object from key/value pairs: Strings are quoted, Raw is inserted as it is, anything else as its text. */
    static String obj(Object... kv) {
        StringJoiner out = new StringJoiner(",", "{", "}");
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            out.add(q((String) kv[i]) + ":" + (v instanceof String s ? q(s) : v instanceof Raw r ? r.json() : String.valueOf(v)));
        }
        return out.toString();
    }

    static Raw array(Stream<String> jsonItems) { return new Raw(jsonItems.collect(Collectors.joining(",", "[", "]"))); }
    static Raw gifArray(List<Gif> items) { return array(items.stream().map(Gif::json)); }

    /** Reads a flat JSON object ({"key": string, number, true, false or null, ...}), as Gson writes the upload body. */
    static Map<String, Object> flatJson(String s) {
        String string = "\"((?:[^\"\\\\]++|\\\\.)*+)\"", literal = "(true|false|null|-?\\d[\\d.eE+-]*)";
        Matcher m = Pattern.compile("\\s*(?:" + string + "|" + literal + "|([{}:,]))\\s*").matcher(s);
        List<Object> values = new ArrayList<>();
        StringBuilder shape = new StringBuilder(); // one letter per token: s = string, v = other value, or the punctuation
        for (int pos = 0; pos < s.length(); pos = m.end()) {
            if (!m.region(pos, s.length()).lookingAt()) throw new IllegalArgumentException("bad JSON at " + pos);
            String str = m.group(1), lit = m.group(2);
            shape.append(str != null ? 's' : lit != null ? 'v' : m.group(3).charAt(0));
            values.add(str != null ? unescape(str) : lit == null || lit.equals("null") ? null
                    : lit.matches("true|false") ? (Object) Boolean.valueOf(lit) : Double.valueOf(lit));
        }
        if (!shape.toString().matches("\\{(s:[sv](,s:[sv])*)?}")) throw new IllegalArgumentException("not a flat JSON object");
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 1; i + 2 < values.size(); i += 4) out.put((String) values.get(i), values.get(i + 2));
        return out;
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') b.append(c);
            else if ((c = s.charAt(++i)) == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else b.append(switch (c) { case 'n' -> '\n'; case 'r' -> '\r'; case 't' -> '\t'; case 'b' -> '\b'; case 'f' -> '\f';
                default -> c; });
        }
        return b.toString();
    }

    /** The first 12 hex digits of the SHA-1. */
    static String sha12(byte[] bytes) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes), 0, 6); }
        catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
