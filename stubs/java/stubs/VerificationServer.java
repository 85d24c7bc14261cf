package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the maker's verification server, which can't be had here. It serves Sentences,
 * checkingSpoof, registerUser and verifyFaces on 127.0.0.1, decodes what the SDK sends with the
 * protocol encoding of the native engine stand-in, and answers from that input in the JSON shapes
 * that the SDK's handlers parse. registerUser takes any of a video, an image and a sound, each
 * sent as the data's hasVideo and hasSound say, and judges those that it gets. Its judgement is a
 * plain stand-in:
 * - a video is a spoof when most of its consecutive frames are the same (a still picture held up
 *   to the camera), its frames found as the equal parts that agree best;
 * - an image's face is the region that differs clearly from its border colour, and two faces are
 *   alike as far as their mean colours and shapes are.
 * Start: java -cp target/test-classes:&lt;android-all jar&gt; stubs.VerificationServer [port]
 */
public final class VerificationServer {
    private static final Map<String, String[]> SENTENCES = new HashMap<>();
    private final HttpServer server;
    private final Random random = new Random();

    static {
        SENTENCES.put("en", new String[]{"The quick brown fox jumps over the lazy dog",
                "A journey of a thousand miles begins with a single step"});
        SENTENCES.put("fa", new String[]{"امروز هوا آفتابی و دلپذیر است"});
    }

    public VerificationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        serve("/Sentences", this::sentences);
        serve("/checkingSpoof", this::checkingSpoof);
        serve("/registerUser", this::registerUser);
        serve("/verifyFaces", this::verifyFaces);
    }

    public static void main(String[] args) throws IOException {
        VerificationServer server = new VerificationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("Serving " + server.baseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL that Gata_INIT takes; it ends with "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** An HTTP status and its JSON body. */
    private static final class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    /** An endpoint's answer to what it was sent. */
    private interface Endpoint {
        Reply answer(HttpExchange exchange) throws IOException, JSONException;
    }

    private void serve(String path, Endpoint endpoint) {
        server.createContext(path, exchange -> {
            try {
                Reply reply = endpoint.answer(exchange);
                byte[] body = reply.body.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(reply.status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }

    private static JSONObject status(boolean hasError, int statusCode, String message, Object data) throws JSONException {
        return new JSONObject().put("hasError", hasError).put("statusCode", statusCode)
                .put("statusMessage", message).put("data", data == null ? JSONObject.NULL : data);
    }

    /** The form's "data" field decoded to JSON, or null when it is missing or does not decode. */
    private static JSONObject decodedData(Map<String, byte[]> form) {
        try {
            return new JSONObject(ProtocolCodec.decode(new String(form.get("data"), StandardCharsets.UTF_8)));
        } catch (JSONException | IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    private static Reply refusal(int statusCode, String message, JSONObject data) throws JSONException {
        return new Reply(statusCode, status(true, statusCode, message, data));
    }

    private static String newId() {
        return ProtocolCodec.encode(UUID.randomUUID().toString());
    }

    private Reply sentences(HttpExchange exchange) throws IOException, JSONException {
        JSONObject request = decodedData(Forms.read(exchange));
        if (request == null) {
            return refusal(400, "The request data does not decode", null);
        }
        String language = request.optString("language");
        String[] choices = SENTENCES.get(language);
        JSONObject inner = choices == null
                ? status(true, 404, "No sentences in language '" + language + "'", null)
                : status(false, 200, "OK", new JSONObject().put("Id", language + "-" + random.nextInt(1000))
                        .put("SentenceBody", choices[random.nextInt(choices.length)]));
        return new Reply(200, new JSONObject().put("data", ProtocolCodec.encode(inner.toString())).put("sysID", newId()));
    }

    /** The most frames that a video is split into; the SDK's recordings hold about forty. */
    private static final int MAX_FRAMES = 300;

    /**
     * The video's frame length: of the lengths that split it into 2 to MAX_FRAMES equal frames,
     * the one at which consecutive frames differ in the smallest share of their bytes; 0 when
     * none splits it.
     */
    private static int frameLength(byte[] video) {
        int best = 0;
        double fewest = 2;
        for (int frames = 2; frames <= MAX_FRAMES && frames <= video.length; frames++) {
            if (video.length % frames != 0) continue;
            int length = video.length / frames;
            int changed = 0;
            for (int i = length; i < video.length; i++) {
                if (video[i] != video[i - length]) changed++;
            }
            double share = (double) changed / (video.length - length);
            if (share < fewest) {
                fewest = share;
                best = length;
            }
        }
        return best;
    }

    /** Share of consecutive frames that differ; 0 for a still picture held up to the camera. */
    private static double motionScore(byte[] video) {
        int length = frameLength(video);
        if (length == 0) return 0;
        int moved = 0;
        for (int at = length; at < video.length; at += length) {
            if (!Arrays.equals(video, at - length, at, video, at, at + length)) moved++;
        }
        return (double) moved / (video.length / length - 1);
    }

    private static JSONObject liveness(byte[] video) throws JSONException {
        double score = motionScore(video);
        boolean spoof = score < 0.5;
        return new JSONObject().put("isFaceFound", video.length > 0).put("isSpoof", spoof)
                .put("isDASpoof", spoof).put("isIQAJSpoof", spoof).put("isIQAPSpoof", spoof)
                .put("isPrinted", score == 0).put("scoreDA", score);
    }

    private Reply checkingSpoof(HttpExchange exchange) throws IOException, JSONException {
        Map<String, byte[]> form = Forms.read(exchange);
        JSONObject request = decodedData(form);
        JSONObject inner = request == null || request.optString("Password").isEmpty() || form.get("file") == null
                ? status(true, 400, "The file or its password is missing", null)
                : status(false, 200, "OK", liveness(ProtocolCodec.xor(form.get("file"))));
        return new Reply(200, new JSONObject().put("data", ProtocolCodec.encode(inner.toString())));
    }

    private Reply registerUser(HttpExchange exchange) throws IOException, JSONException {
        Map<String, byte[]> form = Forms.read(exchange);
        JSONObject request = decodedData(form);
        if (request == null || request.optString("userID").isEmpty() || request.optString("password").isEmpty()
                || exchange.getRequestHeaders().getFirst("site") == null
                || (form.get("video") == null && form.get("image") == null && form.get("sound") == null)
                || request.optBoolean("hasVideo") != (form.get("video") != null)
                || request.optBoolean("hasSound") != (form.get("sound") != null)) {
            return refusal(400, "The user, the password, the site or a part that the data names is missing", new JSONObject());
        }
        JSONObject liveness = form.get("video") == null ? new JSONObject().put("isSpoof", false)
                : liveness(ProtocolCodec.xor(form.get("video")));
        int resultIndex = form.get("image") != null && FaceImage.read(ProtocolCodec.xor(form.get("image"))) == null ? -1 : 0;
        if (liveness.getBoolean("isSpoof") || resultIndex != 0) {
            return refusal(403, "The user was not registered", new JSONObject().put("liveness", liveness)
                    .put("faceVerification", new JSONObject().put("resultIndex", resultIndex)));
        }
        return new Reply(200, new JSONObject().put("sysID", newId()));
    }

    private Reply verifyFaces(HttpExchange exchange) throws IOException, JSONException {
        Map<String, byte[]> form = Forms.read(exchange);
        JSONObject request = decodedData(form);
        if (request == null || request.optString("password").isEmpty()
                || form.get("image1") == null || form.get("image2") == null) {
            return refusal(400, "An image or the password is missing", new JSONObject());
        }
        FaceImage card = FaceImage.read(ProtocolCodec.xor(form.get("image1")));
        FaceImage selfie = FaceImage.read(ProtocolCodec.xor(form.get("image2")));
        int percent = card == null || selfie == null ? 0 : card.similarity(selfie);
        int resultIndex = card == null ? -1 : selfie == null ? -2
                : percent >= 90 ? 0 : percent >= 75 ? 1 : percent >= 50 ? 2 : 3;
        JSONObject result = new JSONObject().put("resultIndex", resultIndex)
                .put("resultMessage", "similarity " + percent + "%").put("similarPercent", percent);
        JSONObject inner = status(false, 200, "OK", result.toString());
        return new Reply(200, new JSONObject().put("sysID", newId()).put("data", ProtocolCodec.encode(inner.toString())));
    }

    /** The face region of an image: the pixels that differ clearly from the border colour. */
    static final class FaceImage {
        final int[] meanColour = new int[3];
        final double aspect;

        private FaceImage(int[] meanColour, double aspect) {
            System.arraycopy(meanColour, 0, this.meanColour, 0, 3);
            this.aspect = aspect;
        }

        /** Null when the bytes are no image or the image holds no face. */
        static FaceImage read(byte[] encoded) throws IOException {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(encoded));
            if (image == null) return null;
            int w = image.getWidth(), h = image.getHeight();
            long[] border = new long[3];
            int n = 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x += (y == 0 || y == h - 1 || w == 1) ? 1 : w - 1) {
                    add(border, image.getRGB(x, y));
                    n++;
                }
            }
            long[] face = new long[3];
            int count = 0, left = w, top = h, right = -1, bottom = -1;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int rgb = image.getRGB(x, y);
                    int d = 0;
                    for (int c = 0; c < 3; c++) d += Math.abs(channel(rgb, c) - (int) (border[c] / n));
                    if (d > 96) {
                        add(face, rgb);
                        count++;
                        left = Math.min(left, x);
                        top = Math.min(top, y);
                        right = Math.max(right, x);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
            if (count * 100L < (long) w * h) return null;
            int[] mean = {(int) (face[0] / count), (int) (face[1] / count), (int) (face[2] / count)};
            return new FaceImage(mean, (double) (right - left + 1) / (bottom - top + 1));
        }

        private static int channel(int rgb, int c) {
            return (rgb >> (16 - 8 * c)) & 0xFF;
        }

        private static void add(long[] sum, int rgb) {
            for (int c = 0; c < 3; c++) sum[c] += channel(rgb, c);
        }

        /** 100 for the same colour and shape, less as they part. */
        int similarity(FaceImage other) {
            int colour = 0;
            for (int c = 0; c < 3; c++) colour += Math.abs(meanColour[c] - other.meanColour[c]);
            double shape = Math.abs(Math.log(aspect / other.aspect));
            return (int) Math.max(0, Math.round(100 - colour * 100.0 / 765 - shape * 50));
        }
    }

    /** The fields of a url-encoded or multipart form, by name. */
    static final class Forms {
        static Map<String, byte[]> read(HttpExchange exchange) throws IOException {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> fields = new HashMap<>();
            if (type != null && type.startsWith("multipart/form-data")) {
                byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
                List<Integer> marks = new java.util.ArrayList<>();
                for (int i = indexOf(body, boundary, 0); i >= 0; i = indexOf(body, boundary, i + boundary.length)) {
                    marks.add(i);
                }
                for (int m = 0; m + 1 < marks.size(); m++) {
                    int start = marks.get(m) + boundary.length + 2;
                    int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                    String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                    int nameAt = headers.indexOf("name=\"") + 6;
                    String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
                    fields.put(name, java.util.Arrays.copyOfRange(body, headerEnd + 4, marks.get(m + 1) - 2));
                }
            } else {
                for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            return fields;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }
}
