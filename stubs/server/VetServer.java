package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Replacement for the practice's servers (JDK HttpServer, no framework): eye thresholds from
 * conf.json, model files from a folder, photo uploads judged by brightness and kept as records,
 * the kept records and photos, and disease information from diseases.json.
 */
public final class VetServer {
    private static final Pattern UPLOAD = Pattern.compile("/sdk/v1/diagnosis/(dog|cat)-(eye|skin)");
    private static final Pattern RECORD = Pattern.compile("/sdk/v1/diagnosis/(\\d+)(?:/(.+))?");
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final HttpServer server;
    private final File modelDir;
    private final Map<String, Object> conf = load("conf.json");
    @SuppressWarnings("unchecked")
    private final Map<String, Object> diseases = (Map<String, Object>) load("diseases.json").get("diseases");
    private final Map<Integer, Map<String, Object>> records = new ConcurrentHashMap<>();
    private final Map<String, byte[]> photos = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    /** port 0 takes any free port; modelDir holds the files served under /hospital_us_resource/. */
    public VetServer(int port, File modelDir) throws IOException {
        this.modelDir = modelDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Scheme, host and port without a trailing slash, as the app's ServerUrl setting takes it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Arguments: port (default 8080) and model folder (default the current folder). */
    public static void main(String[] args) throws IOException {
        VetServer vetServer = new VetServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "."));
        vetServer.start();
        System.out.println(vetServer.url());
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Matcher upload = UPLOAD.matcher(path);
        Matcher record = RECORD.matcher(path);
        if (path.equals("/sdk/v1/diagnosis/conf")) {
            // Only the asked part's block, under its lower-case name: {"eye":{"dog":{..},"cat":{..}}}.
            String part = String.valueOf(query.get("part")).toLowerCase();
            Object block = ((Map<String, Object>) conf.get("thresholds")).get(part);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put(part, block);
            sendJson(exchange, block == null ? 404 : 200, block == null ? status("ERROR", 404) : answer);
        } else if (path.startsWith("/hospital_us_resource/")) {
            File file = new File(modelDir, path.substring("/hospital_us_resource/".length()));
            sendBytes(exchange, file.isFile() ? Files.readAllBytes(file.toPath()) : null, "application/octet-stream");
        } else if (upload.matches() && exchange.getRequestMethod().equals("POST")) {
            Map<String, Object> answer = upload(exchange, upload.group(1).toUpperCase(), upload.group(2).toUpperCase());
            sendJson(exchange, (Integer) answer.get("code"), answer);
        } else if (record.matches() && record.group(2) == null) {
            Map<String, Object> found = records.get(Integer.valueOf(record.group(1)));
            sendJson(exchange, found == null ? 404 : 200, found == null ? status("ERROR", 404) : found);
        } else if (record.matches()) {
            sendBytes(exchange, photos.get(record.group(1) + "/" + record.group(2)), "image/png");
        } else if (path.startsWith("/careDisease/diseaseInfo/")) {
            Map<String, Object> disease = (Map<String, Object>) diseases.get(path.substring("/careDisease/diseaseInfo/".length()));
            if (disease == null) {
                sendJson(exchange, 404, status("ERROR", 404));
                return;
            }
            List<Object> images = new ArrayList<>();
            for (Object image : (List<Object>) disease.get("images"))
                images.add(url() + "/images/" + image);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("diseaseTitle", disease.get("title"));
            result.put("diseaseInfo", disease.get("info"));
            result.put("diseaseImages", images);
            Map<String, Object> answer = status("OK", 200);
            answer.put("result", result);
            sendJson(exchange, 200, answer);
        } else if (path.startsWith("/images/")) {
            try (InputStream in = VetServer.class.getResourceAsStream(path.substring("/images/".length()))) {
                sendBytes(exchange, in == null ? null : in.readAllBytes(), "image/png");
            }
        } else {
            sendJson(exchange, 404, status("ERROR", 404));
        }
    }

    /**
     * Parses the multipart body, keeps its photos and answers ERROR without a photo, RETRY with one
     * row per photo darker than darkLimit, OK otherwise. The answer is kept as the record.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> upload(HttpExchange exchange, String petType, String part) throws IOException {
        int id = nextId.getAndIncrement();
        String boundary = exchange.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        // ISO-8859-1 maps each byte to one char, so the photo bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        double darkLimit = ((Number) conf.get("darkLimit")).doubleValue();
        List<Object> files = new ArrayList<>();
        List<Object> rows = new ArrayList<>();
        Map<String, Object> brightness = new LinkedHashMap<>();
        Map<String, Object> fields = new LinkedHashMap<>();
        for (String section : body.split("--" + Pattern.quote(boundary))) {
            int split = section.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(section);
            if (split < 0 || !name.find() || name.start() > split)
                continue;
            byte[] content = section.substring(split + 4, section.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher filename = FILENAME.matcher(section.substring(0, split));
            if (!filename.find()) {
                fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                continue;
            }
            String file = filename.group(1);
            String area = file.replaceFirst("\\.png$", "").toUpperCase();
            photos.put(id + "/" + file, content);
            files.add(file);
            double mean = brightness(content);
            brightness.put(area, Math.round(mean * 10) / 10.0);
            List<Object> texts = (List<Object>) ((Map<String, Object>) conf.get("retry")).get(area);
            if (mean < darkLimit && texts != null) {
                // Row read by the pager adapters: area, reason, HTML title, text, photo URL, text.
                rows.add(List.of(area, texts.get(0), texts.get(1), String.format((String) texts.get(2), mean, darkLimit),
                        url() + "/sdk/v1/diagnosis/" + id + "/" + file, texts.get(3)));
            }
        }
        Map<String, Object> answer = files.isEmpty() ? status("ERROR", 400) : status(rows.isEmpty() ? "OK" : "RETRY", 200);
        answer.put("id", id);
        answer.put("petType", petType);
        answer.put("part", part);
        answer.put("files", files);
        answer.put("brightness", brightness);
        answer.put("fields", fields);
        if (!rows.isEmpty())
            answer.put("data", rows);
        records.put(id, answer);
        return answer;
    }

    /** Mean of the red, green and blue values over all pixels, 0 to 255; 0 when not an image. */
    private static double brightness(byte[] content) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
        if (image == null)
            return 0;
        double sum = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                sum += ((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) / 3.0;
            }
        }
        return sum / ((double) image.getWidth() * image.getHeight());
    }

    private static Map<String, Object> status(String status, int code) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("code", code);
        return answer;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void sendJson(HttpExchange exchange, int code, Object value) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", json(value).getBytes(StandardCharsets.UTF_8));
    }

    /** The bytes with 200, or a 404 status answer when there are none. */
    private static void sendBytes(HttpExchange exchange, byte[] bytes, String type) throws IOException {
        if (bytes == null)
            sendJson(exchange, 404, status("ERROR", 404));
        else
            send(exchange, 200, type, bytes);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> load(String name) {
        try (InputStream in = VetServer.class.getResourceAsStream(name)) {
            return (Map<String, Object>) parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), new int[1]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the JSON value at pos[0] of the data files: objects, arrays, strings and numbers. */
    private static Object parse(String s, int[] pos) {
        char c = skip(s, pos);
        if (c == '{' || c == '[') {
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            pos[0]++;
            while (skip(s, pos) != (c == '{' ? '}' : ']')) {
                if (c == '{') {
                    String key = (String) parse(s, pos);
                    skip(s, pos);
                    pos[0]++;
                    map.put(key, parse(s, pos));
                } else {
                    list.add(parse(s, pos));
                }
                if (skip(s, pos) == ',')
                    pos[0]++;
            }
            pos[0]++;
            return c == '{' ? map : list;
        }
        if (c == '"') {
            StringBuilder text = new StringBuilder();
            for (pos[0]++; s.charAt(pos[0]) != '"'; pos[0]++)
                text.append(s.charAt(pos[0]) == '\\' ? s.charAt(++pos[0]) : s.charAt(pos[0]));
            pos[0]++;
            return text.toString();
        }
        int start = pos[0];
        while (",}] \r\n\t".indexOf(s.charAt(pos[0])) < 0)
            pos[0]++;
        return Double.valueOf(s.substring(start, pos[0]));
    }

    private static char skip(String s, int[] pos) {
        while (Character.isWhitespace(s.charAt(pos[0])))
            pos[0]++;
        return s.charAt(pos[0]);
    }

    @SuppressWarnings("unchecked")
    private static String json(Object value) {
        if (value instanceof Map) {
            StringJoiner joiner = new StringJoiner(",", "{", "}");
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet())
                joiner.add(json(entry.getKey()) + ":" + json(entry.getValue()));
            return joiner.toString();
        }
        if (value instanceof List) {
            StringJoiner joiner = new StringJoiner(",", "[", "]");
            for (Object item : (List<Object>) value)
                joiner.add(json(item));
            return joiner.toString();
        }
        if (value instanceof String) {
            StringBuilder text = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray())
                text.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return text.append('"').toString();
        }
        return String.valueOf(value);
    }
}
