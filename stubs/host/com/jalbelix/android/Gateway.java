/*
 * Stand-in for the beat gateway (https://gateway.example), which is not rebuilt here: a small HTTPS
 * server on this machine that answers what the app asks. Sign-in is a plain stand-in (a device id
 * gets an account and a token). Every other answer is computed from the request: a job moves from
 * queued through running to ready, one step per poll; its beat is synthesised from family, BPM, key,
 * duration and seed (a mix, drums, bass and melody stems as WAV, and an "Estimated MIDI.mid" whose
 * track names match the stems); a generation charges one credit and reading a job charges none;
 * references and marketing opt-outs are stored; deleted accounts are gone. Start it once per JVM;
 * the JVM's hosts file points gateway.example at 127.0.0.1 and its trust store holds the
 * certificate of the keystore that gateway.keystore names (see pom.xml).
 */
package com.jalbelix.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Gateway {
    static final int RATE = 22050;
    static final Map<String, Integer> TEMPO = Map.ofEntries(Map.entry("trap", 140), Map.entry("boombap", 90), Map.entry("drill", 142),
        Map.entry("rnb", 72), Map.entry("pop", 110), Map.entry("rock", 120), Map.entry("edm", 128), Map.entry("house", 124),
        Map.entry("afrobeats", 105), Map.entry("amapiano", 112), Map.entry("reggaeton", 95), Map.entry("lofi", 80),
        Map.entry("phonk", 130), Map.entry("jersey", 140), Map.entry("ukg", 132), Map.entry("dnb", 174), Map.entry("dancehall", 98));
    static final String[] NOTES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    static Gateway running;

    /** The stem separator's health; when false a ready beat has its mix only and trackStatus failed. */
    volatile boolean separate = true;
    final Map<String, Account> tokens = new ConcurrentHashMap<>(), devices = new ConcurrentHashMap<>();
    final Map<String, Job> jobs = new ConcurrentHashMap<>();
    final Map<String, byte[]> references = new ConcurrentHashMap<>();

    static final class Account { final String id = "acct-" + UUID.randomUUID().toString().substring(0, 8); String email; int credits = 10; boolean marketing = true; long lastSeconds; }

    static final class Job {
        final String id = "job-" + UUID.randomUUID().toString().substring(0, 12);
        final Account owner; final JSONObject request; final long created = System.currentTimeMillis(); final long previousSeconds;
        int polls; String status = "queued", trackStatus = "", error = ""; Map<String, byte[]> files;
        Job(Account owner, JSONObject request) { this.owner = owner; this.request = request; previousSeconds = owner.lastSeconds; }
    }

    /** Starts the stand-in on port 443 once for this JVM and returns it. */
    static synchronized Gateway start() throws Exception {
        if (running != null) return running;
        KeyStore store = KeyStore.getInstance("JKS");
        try (FileInputStream input = new FileInputStream(System.getProperty("gateway.keystore"))) { store.load(input, "changeit".toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Gateway gateway = new Gateway();
        server.createContext("/", exchange -> {
            try { gateway.handle(exchange); }
            catch (Exception error) { send(exchange, 500, "{\"message\": " + JSONObject.quote(String.valueOf(error.getMessage())) + "}"); }
            finally { exchange.close(); }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return running = gateway;
    }

    static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "application/octet-stream" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    static JSONObject message(String text) throws Exception { return new JSONObject().put("message", text); }

    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (method.equals("POST") && path.equals("/v1/session")) {
            String device = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("device");
            Account account = devices.computeIfAbsent(device, key -> new Account());
            account.email = "producer-" + device.substring(0, Math.min(6, device.length())) + "@pulselab.example";
            String token = UUID.randomUUID().toString();
            tokens.put(token, account);
            send(exchange, 200, new JSONObject().put("token", token));
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Account account = authorization == null ? null : tokens.get(authorization.replace("Bearer ", ""));
        if (account == null) { send(exchange, 401, message("Sign in again")); return; }
        Matcher matcher = Pattern.compile("/v1/jobs/([^/]+)(/cancel|/files/(.+))?").matcher(path);
        Job job = matcher.matches() ? jobs.get(matcher.group(1)) : null;
        if (matcher.matches() && (job == null || job.owner != account)) { send(exchange, 404, message("No such job")); return; }
        if (path.equals("/v1/account") && method.equals("GET"))
            send(exchange, 200, new JSONObject().put("id", account.id).put("email", account.email).put("credits", account.credits).put("marketing", account.marketing));
        else if (path.equals("/v1/account/delete") && method.equals("POST")) {
            tokens.values().removeIf(value -> value == account);
            devices.values().removeIf(value -> value == account);
            send(exchange, 200, new JSONObject().put("deleted", true));
        } else if (path.equals("/v1/marketing/opt-out") && method.equals("POST")) {
            account.marketing = false;
            send(exchange, 200, new JSONObject().put("marketing", false));
        } else if (path.equals("/v1/references") && method.equals("POST")) {
            if (body.length == 0) { send(exchange, 400, message("Empty reference audio")); return; }
            String id = "ref-" + UUID.randomUUID().toString().substring(0, 8);
            references.put(id, body);
            send(exchange, 200, new JSONObject().put("id", id).put("bytes", body.length));
        } else if (path.equals("/v1/jobs") && method.equals("POST")) {
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            int bpm = request.optInt("bpm", 120);
            if (bpm < 60 || bpm > 200) { send(exchange, 400, message("BPM must be between 60 and 200")); return; }
            synchronized (account) {
                if (account.credits <= 0) { send(exchange, 402, message("No credits left")); return; }
                account.credits--;
            }
            Job created = new Job(account, request);
            jobs.put(created.id, created);
            send(exchange, 200, new JSONObject().put("id", created.id).put("status", created.status).put("credits", account.credits));
        } else if (job != null && "/cancel".equals(matcher.group(2)) && method.equals("POST")) {
            synchronized (job) { if (!job.status.equals("ready")) { job.status = "failed"; job.error = "Cancelled"; } }
            send(exchange, 200, new JSONObject().put("id", job.id).put("status", job.status));
        } else if (job != null && matcher.group(3) != null && method.equals("GET")) {
            byte[] file = job.files == null ? null : job.files.get(matcher.group(3));
            if (file == null) send(exchange, 404, message("No such file"));
            else send(exchange, 200, file);
        } else if (job != null && matcher.group(2) == null && method.equals("GET")) send(exchange, 200, poll(job));
        else send(exchange, 404, message("Unknown request " + method + " " + path));
    }

    /** Each poll moves the job one step: queued, running, ready with tracks preparing, ready with tracks settled. */
    JSONObject poll(Job job) throws Exception {
        synchronized (job) {
            job.polls++;
            if (job.status.equals("failed")) { /* stays failed */ }
            else if (!job.request.optString("referenceAudio").isEmpty() && !references.containsKey(job.request.optString("referenceAudio"))) { job.status = "failed"; job.error = "Unknown reference audio"; }
            else if (job.polls == 2) job.status = "running";
            else if (job.polls == 3) { job.status = "ready"; job.trackStatus = "preparing"; job.files = synthesise(job.request, separate); job.owner.lastSeconds = Math.max(1, (System.currentTimeMillis() - job.created) / 1000); }
            else if (job.polls > 3) job.trackStatus = job.files.size() > 1 ? "ready" : "failed";
            JSONObject state = new JSONObject().put("id", job.id).put("status", job.status).put("trackStatus", job.trackStatus)
                .put("startedAt", job.created).put("previousSeconds", job.previousSeconds).put("error", job.error);
            if (job.files == null) return state;
            JSONArray files = new JSONArray();
            for (String name : job.files.keySet()) {
                String kind = name.endsWith(".mid") ? "midi" : name.substring(0, name.indexOf('.'));
                files.put(new JSONObject().put("name", name).put("kind", kind).put("url", "/v1/jobs/" + job.id + "/files/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20")));
            }
            return state.put("title", title(job.request)).put("files", files);
        }
    }

    static int tempo(JSONObject request) { return request.has("bpm") ? request.optInt("bpm") : TEMPO.getOrDefault(request.optString("family"), 100); }

    /** The key's root pitch class and whether it is minor; with no key the seed chooses. */
    static int[] key(JSONObject request) {
        Matcher matcher = Pattern.compile("(?i)\\s*([A-G])([#b]?)\\s*(m|min|minor)?\\b.*").matcher(request.optString("key"));
        if (!matcher.matches()) { Random random = new Random(request.optLong("seed")); return new int[]{random.nextInt(12), random.nextInt(2)}; }
        int root = "C D EF G A B".indexOf(matcher.group(1).toUpperCase(Locale.US)) + (matcher.group(2).equals("#") ? 1 : matcher.group(2).equals("b") ? -1 : 0);
        return new int[]{(root + 12) % 12, matcher.group(3) != null ? 1 : 0};
    }

    static String title(JSONObject request) {
        int[] key = key(request);
        String family = request.optString("family", "beat");
        return family.substring(0, 1).toUpperCase(Locale.US) + family.substring(1) + " beat · " + tempo(request) + " BPM · " + NOTES[key[0]] + (key[1] == 1 ? " minor" : " major");
    }

    /**
     * Synthesises the beat: kick on beats 1 and 3 (and a seeded extra), snare on 2 and 4, hats on
     * every eighth, a bass on the chord roots and a seeded eighth-note melody in the key.
     */
    static Map<String, byte[]> synthesise(JSONObject request, boolean separate) throws IOException {
        int bpm = tempo(request), frames = (int) (Math.max(10, Math.min(180, request.optInt("duration", 30))) * (long) RATE);
        int[] key = key(request);
        int[] scale = key[1] == 1 ? new int[]{0, 2, 3, 5, 7, 8, 10} : new int[]{0, 2, 4, 5, 7, 9, 11};
        int[] progression = key[1] == 1 ? new int[]{0, 5, 2, 6} : new int[]{0, 4, 5, 3};
        Random random = new Random(request.optLong("seed"));
        float[] drums = new float[frames], bass = new float[frames], melody = new float[frames];
        ArrayList<int[]> drumNotes = new ArrayList<>(), bassNotes = new ArrayList<>(), melodyNotes = new ArrayList<>();
        double eighth = 30.0 / bpm;
        for (int step = 0; step * eighth * RATE < frames; step++) {
            int at = (int) (step * eighth * RATE), bar = step / 8, chord = key[0] + scale[progression[bar % 4]];
            if (step % 4 == 0 || (step % 8 == 7 && random.nextInt(3) == 0)) { tone(drums, at, 0.25, 55, 0.9, 8, false); drumNotes.add(new int[]{step, 36}); }
            if (step % 4 == 2) { tone(drums, at, 0.18, 185, 0.6, 14, true); drumNotes.add(new int[]{step, 38}); }
            tone(drums, at, 0.05, 0, 0.25, 60, true);
            drumNotes.add(new int[]{step, 42});
            if (step % 2 == 0) { tone(bass, at, eighth * 2, 440 * Math.pow(2, (chord + 36 - 69) / 12.0), 0.5, 2, false); bassNotes.add(new int[]{step, chord + 36}); }
            if (random.nextInt(10) < 7) {
                int pitch = 72 + key[0] + scale[random.nextInt(7)];
                tone(melody, at, eighth, 440 * Math.pow(2, (pitch - 69) / 12.0), 0.3, 4, false);
                melodyNotes.add(new int[]{step, pitch});
            }
        }
        float[] mix = new float[frames];
        for (int index = 0; index < frames; index++) mix[index] = 0.6f * (drums[index] + bass[index] + melody[index]);
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("mix.wav", wav(mix));
        if (!separate) return files;
        files.put("drums.wav", wav(drums));
        files.put("bass.wav", wav(bass));
        files.put("melody.wav", wav(melody));
        Map<String, ArrayList<int[]>> parts = new LinkedHashMap<>();
        parts.put("drums", drumNotes); parts.put("bass", bassNotes); parts.put("other (melody)", melodyNotes);
        files.put("Estimated MIDI.mid", midi(parts, bpm));
        return files;
    }

    /** Adds a decaying sine at hz, or noise when noise is set, from frame at for seconds. */
    static void tone(float[] target, int at, double seconds, double hz, double level, double decay, boolean noise) {
        Random random = new Random(at);
        for (int index = 0; index < seconds * RATE && at + index < target.length; index++) {
            double time = index / (double) RATE, envelope = level * Math.exp(-time * decay) * Math.min(1, time / 0.003);
            double pitch = hz * (hz < 100 ? 1 + 2 * Math.exp(-time * 30) : 1);
            double value = Math.sin(2 * Math.PI * pitch * time) * (noise ? 0.4 : 1) + (noise ? random.nextGaussian() * 0.5 : 0);
            target[at + index] += (float) (envelope * value);
        }
    }

    /** 16-bit mono PCM WAV at RATE. */
    static byte[] wav(float[] samples) {
        ByteBuffer out = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples.length * 2);
        for (float sample : samples) out.putShort((short) (Math.max(-1, Math.min(1, sample)) * 32767));
        return out.array();
    }

    /** A format 1 MIDI file: one named track per part, eighth notes at 240 ticks, the tempo in the first track. */
    static byte[] midi(Map<String, ArrayList<int[]>> parts, int bpm) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        ByteBuffer header = ByteBuffer.allocate(14).put("MThd".getBytes()).putInt(6).putShort((short) 1).putShort((short) parts.size()).putShort((short) 480);
        file.write(header.array());
        boolean first = true;
        for (Map.Entry<String, ArrayList<int[]>> part : parts.entrySet()) {
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            byte[] name = part.getKey().getBytes(StandardCharsets.UTF_8);
            track.write(new byte[]{0, (byte) 0xff, 3, (byte) name.length});
            track.write(name);
            if (first) { int micros = 60_000_000 / bpm; track.write(new byte[]{0, (byte) 0xff, 0x51, 3, (byte) (micros >> 16), (byte) (micros >> 8), (byte) micros}); }
            first = false;
            ArrayList<long[]> events = new ArrayList<>();
            for (int[] note : part.getValue()) { events.add(new long[]{note[0] * 240L, 0x90, note[1], 100}); events.add(new long[]{note[0] * 240L + 120, 0x80, note[1], 0}); }
            events.sort((one, other) -> one[0] != other[0] ? Long.compare(one[0], other[0]) : Long.compare(one[1], other[1]));
            long last = 0;
            for (long[] event : events) { vlq(track, event[0] - last); track.write(new byte[]{(byte) event[1], (byte) event[2], (byte) event[3]}); last = event[0]; }
            track.write(new byte[]{0, (byte) 0xff, 0x2f, 0});
            file.write(ByteBuffer.allocate(8).put("MTrk".getBytes()).putInt(track.size()).array());
            track.writeTo(file);
        }
        return file.toByteArray();
    }

    static void vlq(ByteArrayOutputStream out, long value) {
        int shift = 28;
        while (shift > 0 && (value >> shift) == 0) shift -= 7;
        for (; shift > 0; shift -= 7) out.write((int) ((value >> shift) & 0x7f) | 0x80);
        out.write((int) (value & 0x7f));
    }
}
