/*
 * STAND-IN for the AI provider (also as openrouter.ai and eu.openrouter.ai: Jev decisions and the web
 * search tool) and the audio host (media.example), FOR LOCAL RUNS ONLY: no model and no web inside,
 * each reply is computed from the request by simple rules.
 *   java stubs/ProviderStandIn.java <port> [more ports] [run dir]      (JDK 17, no dependencies)
 * Each start writes to the run dir (default stubs/.run, git-ignored) a fresh self-signed key
 * (standin.p12), cert.pem, truststore.p12 (password "standin") and a hosts file for those names.
 */
import com.sun.net.httpserver.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.*;
import java.security.*;
import java.text.Normalizer;
import java.util.*;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import javax.imageio.*;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.*;

public class ProviderStandIn {
  static final String PASS = "standin";
  static final SecureRandom RND = new SecureRandom();
  static final Map<String, Job> JOBS = Collections.synchronizedMap(new HashMap<>());
  static final Map<String, byte[]> CLIPS = Collections.synchronizedMap(new HashMap<>());
  static final Set<String> STOP = Set.of(("gli una con per tra che del della dei delle alla alle dal nel nella sul come cosa "
      + "chi quale quando dove perche non piu anche mio mia sono sei hai fare puoi posso vorrei devo dimmi ciao grazie oggi "
      + "domani questo questa the and for you what how").split(" "));
  static final Pattern FACT = Pattern.compile("(?i)^(io sono|sono |mi chiamo|ho |lavoro|abito|vivo |studio |il mio |la mia "
      + "|preferisco|i am |i'm |my |i live|i work|i have )"), SKIP = Pattern.compile("(?i)password|api.?key|bearer|sk-|domanda|dubbio");
  static final Pattern VIDEO = Pattern.compile(".*/videos/([A-Za-z0-9_-]{1,160})(/content)?"),
      AUDIO = Pattern.compile(".*/api/audio/([0-9a-f]{32})\\.wav");

  record Job(String model, int seconds, String prompt, AtomicInteger polls) {}
  record Wav(int rate, int channels, int bits, int off, int len) {
    double seconds() { return len / (double) Math.max(1, rate * channels * Math.max(1, bits / 8)); }
  }

  public static void main(String[] args) throws Exception {
    System.setProperty("java.awt.headless", "true");
    List<Integer> ports = new ArrayList<>();
    Path dir = Path.of("stubs", ".run");
    for (String a : args) if (a.matches("\\d{1,5}")) ports.add(Integer.parseInt(a)); else dir = Path.of(a);
    if (ports.isEmpty()) throw new IllegalArgumentException("uso: java stubs/ProviderStandIn.java <porta> [porte] [cartella]");
    Files.createDirectories(dir);
    String ks = abs(dir, "standin.p12"), pem = abs(dir, "cert.pem"), trust = abs(dir, "truststore.p12"), hosts = abs(dir, "hosts");
    for (String f : List.of(ks, pem, trust)) Files.deleteIfExists(Path.of(f));
    keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-validity", "30", "-keystore", ks, "-keypass", PASS,
        "-dname", "CN=ZenteNix stand-in (local only)", "-ext", "SAN=dns:localhost,dns:media.example,dns:openrouter.ai,dns:eu.openrouter.ai,ip:127.0.0.1");
    keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", ks, "-file", pem);
    keytool("-importcert", "-noprompt", "-alias", "standin", "-file", pem, "-keystore", trust);
    Files.writeString(Path.of(hosts), "127.0.0.1 localhost\n127.0.0.1 media.example\n127.0.0.1 openrouter.ai\n127.0.0.1 eu.openrouter.ai\n");
    var kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(KeyStore.getInstance(new File(ks), PASS.toCharArray()), PASS.toCharArray());
    var ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    for (int port : ports) {
      var s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      s.setHttpsConfigurator(new HttpsConfigurator(ssl));
      s.createContext("/", ProviderStandIn::handle);
      s.setExecutor(Executors.newFixedThreadPool(8));
      s.start();
    }
    System.out.printf("ZenteNix stand-in (provider AI + server audio), solo per prove locali, porte %s%n  base URL: "
        + "https://127.0.0.1:%d/api/v1%n  audio: https://media.example:%2$d/api/audio%n  PEM: %s%n  truststore JVM: %s "
        + "(password " + PASS + ")%n  hosts: -Djdk.net.hosts.file=%s%n", ports, ports.get(0), pem, trust, hosts);
  }

  static String abs(Path dir, String name) { return dir.resolve(name).toAbsolutePath().toString(); }

  static void keytool(String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of(args));
    cmd.addAll(0, List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-storetype", "PKCS12", "-storepass", PASS));
    Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(pr.getInputStream().readAllBytes());
    if (pr.waitFor() != 0) throw new IOException("keytool: " + out);
  }

  /**
   * No handler reads the Authorization header, so a request with any key, or none, is answered.
   * OpenRouter itself answers 401 to a request without a valid API key.
   */
  static void handle(HttpExchange x) {
    String m = x.getRequestMethod(), p = x.getRequestURI().getPath();
    int code = 0;
    try (x) {
      byte[] body = x.getRequestBody().readNBytes(32 << 20);
      Matcher v = VIDEO.matcher(p), a = AUDIO.matcher(p);
      boolean post = m.equals("POST"), get = m.equals("GET");
      try {
        if (post && p.endsWith("/chat/completions")) code = chat(x, body);
        else if (post && p.endsWith("/alpha/decisions")) code = decision(x, body);
        else if (post && p.endsWith("/audio/transcriptions")) code = transcription(x, body);
        else if (post && p.endsWith("/images")) code = image(x, body);
        else if (post && p.endsWith("/videos")) code = videoSubmit(x, body);
        else if (get && v.matches()) code = video(x, v.group(1), v.group(2) != null);
        else if (post && p.endsWith("/api/audio")) code = audioUpload(x, body);
        else if (get && a.matches() && CLIPS.containsKey(a.group(1))) code = send(x, 200, "audio/wav", CLIPS.get(a.group(1)));
        else code = error(x, 404, "Non gestito dallo stand-in: " + m + " " + p);
      } catch (IllegalArgumentException | IndexOutOfBoundsException | IIOException e) {
        code = error(x, 400, "Richiesta non valida: " + e.getMessage());
      } catch (RuntimeException | IOException e) {
        code = error(x, 500, "Errore dello stand-in: " + e);
      }
    } catch (Exception e) {
      System.out.println("errore: " + e);
    }
    System.out.println(m + " " + p + " -> " + code);
  }

  static int send(HttpExchange x, int code, String type, byte[] body) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(code, body.length);
    x.getResponseBody().write(body);
    return code;
  }

  static int json(HttpExchange x, int code, Object value) throws IOException {
    return send(x, code, "application/json; charset=utf-8", Json.write(value).getBytes(UTF_8));
  }

  static int error(HttpExchange x, int code, String message) throws IOException {
    return json(x, code, obj("error", obj("message", message, "code", code)));
  }

  // ---- chat completions: the system prompt tells which reply is wanted ----

  static int chat(HttpExchange x, byte[] body) throws Exception {
    var req = map(Json.parse(new String(body, UTF_8)));
    // Any model string is accepted and echoed back, while the real provider rejects an unknown
    // model ID with an error.
    String model = str(req.get("model")), system = "", user = "";
    List<byte[]> images = new ArrayList<>(), audios = new ArrayList<>();
    for (Object o : list(req.get("messages"))) {
      var msg = map(o);
      var text = new StringBuilder(msg.get("content") instanceof String s ? s : "");
      for (Object part : list(msg.get("content"))) {  // text plus image_url / input_audio attachments
        var it = map(part);
        if (it.get("text") != null) text.append(str(it.get("text")));
        if (it.get("image_url") != null) images.add(dataUrl(str(map(it.get("image_url")).get("url"))));
        if (it.get("input_audio") != null) audios.add(Base64.getDecoder().decode(str(map(it.get("input_audio")).get("data"))));
      }
      if ("system".equals(msg.get("role"))) system = text.toString(); else user = text.toString();
    }
    boolean web = list(req.get("tools")).stream().anyMatch(t -> "openrouter:web_search".equals(map(t).get("type")));
    String reply = system.startsWith("Sei il classificatore") ? route(user, images)
        : system.startsWith("Sei ZenteNix") ? answer(user, web)
        : system.startsWith("Trascrivi") ? (audios.isEmpty() ? "[NON_COMPRENSIBILE]" : describeWav(audios.get(0)))
        : system.contains("OK") ? "OK · " + model
        : "Stand-in: ricevute " + words(user).size() + " parole per " + model + ".";
    // With the web search tool: sources built from the request, and the one search counted in usage.
    List<Object> sources = web ? citations(user.startsWith("{") ? str(map(Json.parse(user)).get("new_request")) : user, reply) : List.of();
    // Without web search, usage is null here, whereas the provider's chat completions report token
    // counts in usage.
    Object usage = web ? obj("server_tool_use", obj("web_search_requests", 1)) : null;
    if (!Boolean.TRUE.equals(req.get("stream"))) return json(x, 200, obj("object", "chat.completion", "model", model, "usage", usage,
        "choices", List.of(obj("index", 0, "finish_reason", "stop", "message", obj("role", "assistant", "content", reply, "annotations", sources)))));
    x.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
    x.sendResponseHeaders(200, 0);
    String[] w = reply.split("(?<=\\s)");
    for (int i = 0; i < w.length + 4; i += 4) {  // 4 words per event, then finish_reason "stop" and [DONE]
      Object choice = i < w.length ? obj("index", 0, "delta", obj("content", String.join("", Arrays.copyOfRange(w, i, Math.min(w.length, i + 4)))))
          : obj("index", 0, "delta", obj("annotations", sources), "finish_reason", "stop");
      x.getResponseBody().write(("data: " + Json.write(obj("object", "chat.completion.chunk", "model", model, "choices",
          List.of(choice), "usage", i < w.length ? null : usage)) + "\n\n" + (i < w.length ? "" : "data: [DONE]\n\n")).getBytes(UTF_8));
      x.getResponseBody().flush();
      Thread.sleep(25);
    }
    return 200;
  }

  /** Analysis prompt: the user text is the app's routing JSON (request, drawers, remember...). */
  static String route(String user, List<byte[]> images) {
    var in = user.startsWith("{") ? map(Json.parse(user)) : obj("request", user);
    String request = str(in.get("request")).trim(), attachment = images.isEmpty() ? "" : describeImage(images.get(0));
    List<String> facts = Boolean.FALSE.equals(in.get("remember")) ? List.of() : facts(request);
    List<String> all = words(request), topic = new ArrayList<>(all);
    topic.removeAll(words(String.join(" ", facts)));  // keeps personal facts out of name, tags and description
    if (topic.isEmpty()) topic = all;
    if (!images.isEmpty()) topic.add("foto");
    Object forced = in.get("forced_drawer_id"), previous = in.get("previous_drawer_id");
    Map<String, Object> chosen = null, before = null;
    double confidence = 0.8;
    int best = 0;
    for (Object o : list(in.get("drawers"))) {  // the forced one, else the best match
      var d = map(o);
      if (str(d.get("id")).equals(forced)) { chosen = d; confidence = 0.95; break; }
      if (str(d.get("id")).equals(previous)) before = d;
      int hits = hits(d, request);
      if (hits > best) { best = hits; chosen = d; confidence = hits >= 10 ? 0.9 : 0.75; }
    }
    boolean vague = request.split("\\s+").length < 3 && images.isEmpty(), followUp = chosen == null && vague && before != null;
    if (followUp) { chosen = before; confidence = 0.7; }  // "e domani?" stays in the previous drawer
    if (chosen == null && vague) confidence = 0.35;
    String name = "Varie";
    for (String w : topic) if (w.matches(".*\\p{L}.*") && (name.equals("Varie") || w.length() > name.length())) name = w;
    List<String> tags = new ArrayList<>(new LinkedHashSet<>(topic));
    tags = tags.isEmpty() ? List.of("generale") : tags.subList(0, Math.min(5, tags.size()));
    return Json.write(obj("drawer_id", chosen == null ? null : chosen.get("id"),
        "name", chosen != null ? str(chosen.get("name")) : name.substring(0, 1).toUpperCase() + name.substring(1),
        "description", "Argomento: " + String.join(", ", tags), "tags", tags, "confidence", confidence,
        "query", cut(((followUp ? in.get("previous_user_request") + " → " : "") + request + " " + attachment).trim(), 4000),
        "clarification", confidence >= 0.55 ? "" : "«" + cut(request, 60) + "» è troppo breve: di quale argomento parli?",
        "attachment_text", attachment, "memories", facts));
  }

  /** How well a drawer matches a request: its name in the text (10) plus tag hits (1 each). */
  static int hits(Map<String, Object> drawer, String request) {
    String name = normalize(str(drawer.get("name")));
    List<String> all = words(request);
    int hits = !name.isEmpty() && (" " + normalize(request) + " ").contains(" " + name + " ") ? 10 : 0;
    for (Object t : list(drawer.get("tags"))) if (all.contains(normalize(str(t)))) hits++;
    return hits;
  }

  /**
   * Jev decision: the same match as the analysis route over the request's criteria labels; a short
   * request with no match follows the previous drawer, or is unclear without one; else new_topic.
   */
  static int decision(HttpExchange x, byte[] body) throws IOException {
    var req = map(Json.parse(new String(body, UTF_8)));
    var state = map(req.get("state"));
    var criteria = map(map(map(req.get("questions")).get("drawer")).get("criteria"));
    String request = str(state.get("request")).trim(), choice = "new_topic", previous = "drawer:" + state.get("previous_drawer_id");
    double confidence = 0.85;
    int best = 0;
    for (Object o : list(state.get("drawers"))) {
      var d = map(o);
      int hits = hits(d, request);
      if (hits > best && criteria.containsKey("drawer:" + d.get("id"))) {
        best = hits; choice = "drawer:" + d.get("id"); confidence = hits >= 10 ? 0.9 : 0.75;
      }
    }
    if (best == 0 && request.split("\\s+").length < 3) {
      choice = criteria.containsKey(previous) ? previous : "unclear";
      confidence = criteria.containsKey(previous) ? 0.7 : 0.8;
    }
    Map<String, Object> probabilities = obj();  // the choice gets the confidence, the others share the rest
    for (String label : criteria.keySet()) probabilities.put(label, label.equals(choice) ? confidence : (1 - confidence) / (criteria.size() - 1));
    System.out.println("Jev: " + choice + " (" + confidence + ")");
    return json(x, 200, obj("answers", obj("drawer", obj("type", "choice", "choice", choice, "confidence", confidence,
        "probabilities", probabilities))));
  }

  /** Sentences in which the user states something about themselves; never questions or secrets. */
  static List<String> facts(String text) {
    List<String> out = new ArrayList<>();
    for (String s : text.split("(?<=[.!?;\\n])")) {
      String t = s.trim().replaceAll("[.!;]+$", "");
      if (FACT.matcher(t).find() && !t.endsWith("?") && !SKIP.matcher(t).find() && t.split(" ").length >= 3
          && out.size() < 6 && !out.contains(t)) out.add(cut(t, 300));
    }
    return out;
  }

  /** Answer prompt: the user text holds context (drawer, memories, history) and new_request. */
  static String answer(String user, boolean web) {
    var in = user.startsWith("{") ? map(Json.parse(user)) : obj("new_request", user);
    var ctx = in.get("context") instanceof Map ? map(in.get("context")) : obj();
    String request = str(in.get("new_request")).trim(), drawer = str(ctx.get("drawer"));
    Set<String> asked = new HashSet<>(words(request));
    var sb = new StringBuilder("**" + (drawer.isBlank() ? "ZenteNix" : drawer) + "** · risposta dello stand-in locale"
        + "\n\nHai chiesto: «" + cut(request, 400) + "»\n\n");
    List<String> facts = new ArrayList<>();
    for (Object o : list(ctx.get("memories"))) facts.add(str(map(o).get("fact")));
    facts.sort(Comparator.comparingInt(f -> -overlap(asked, f)));  // facts sharing words with the request first
    sb.append(facts.isEmpty() ? "Non ho ricordi salvati pertinenti in questo cassetto.\n" : "Ricordo che:\n");
    for (String f : facts.subList(0, Math.min(5, facts.size())))
      sb.append("- ").append(cut(f, 300)).append(overlap(asked, f) > 0 ? " _(pertinente)_\n" : "\n");
    List<?> history = list(ctx.get("history"));
    if (!history.isEmpty()) sb.append("\nCronologia: ").append(history.size()).append(history.size() == 1 ? " scambio" : " scambi")
        .append("; l'ultimo chiedeva «").append(cut(str(map(history.get(history.size() - 1)).get("user")), 160)).append("».\n");
    if (web) sb.append("\nLo stand-in non può cercare sul web: le fonti citate sono costruite dalla richiesta, non consultate.\n");
    return sb + "\n_" + str(in.get("current_date")) + " · " + str(in.get("timezone")) + "_";
  }

  /** Up to 3 url_citation annotations named after the request's longest words, on hosts under .example. */
  static List<Object> citations(String request, String reply) {
    List<String> main = new ArrayList<>(new LinkedHashSet<>(words(request)));
    main.removeIf(w -> !w.matches("[a-z0-9]+"));
    main.sort(Comparator.comparingInt(w -> -w.length()));
    main = main.subList(0, Math.min(3, main.size()));
    List<Object> out = new ArrayList<>();
    for (String w : main) out.add(obj("type", "url_citation", "url_citation", obj("url", "https://" + w + ".example/" + String.join("-", main),
        "title", w.substring(0, 1).toUpperCase() + w.substring(1) + ": " + String.join(" ", main), "start_index", 0, "end_index", reply.length())));
    return out;
  }

  static int overlap(Set<String> asked, String text) { return (int) words(text).stream().filter(asked::contains).count(); }

  // ---- audio ----

  static int transcription(HttpExchange x, byte[] body) throws IOException {
    Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(str(x.getRequestHeaders().getFirst("Content-Type")));
    if (!b.find()) throw new IllegalArgumentException("serve multipart/form-data");
    // The "file" part: its headers, a blank line, the bytes, then CRLF and the next boundary.
    int name = indexOf(body, " name=\"file\"", 0), start = indexOf(body, "\r\n\r\n", name) + 4;
    int end = indexOf(body, "\r\n--" + b.group(1), start);
    if (name < 0 || start < 4 || end < 0) throw new IllegalArgumentException("campo file mancante");
    return json(x, 200, obj("text", describeWav(Arrays.copyOfRange(body, start, end))));
  }

  static int indexOf(byte[] hay, String text, int from) {
    byte[] n = text.getBytes(ISO_8859_1);
    for (int i = Math.max(0, from); i <= hay.length - n.length; i++) if (Arrays.equals(hay, i, i + n.length, n, 0, n.length)) return i;
    return -1;
  }

  static Wav wav(byte[] b) {
    if (b.length < 44 || !new String(b, 0, 12, ISO_8859_1).matches("RIFF....WAVE")) return null;
    ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    int rate = 0, channels = 0, bits = 0;
    for (long i = 12, size; i + 8 <= b.length; i += 8 + size + (size & 1)) {  // chunks: id, size, data
      String id = new String(b, (int) i, 4, ISO_8859_1);
      size = bb.getInt((int) i + 4) & 0xffffffffL;
      if (id.equals("fmt ") && i + 24 <= b.length) {
        channels = bb.getShort((int) i + 10); rate = bb.getInt((int) i + 12); bits = bb.getShort((int) i + 22);
      } else if (id.equals("data") && rate > 0 && channels > 0) return new Wav(rate, channels, bits, (int) i + 8, (int) Math.min(size, b.length - i - 8));
    }
    return null;
  }

  /** Duration from the header, mean level and peak from the 16-bit samples; near silence is not understood. */
  static String describeWav(byte[] b) {
    Wav w = wav(b);
    double sum = 0, peak = 0, n = 0;
    for (var bb = ByteBuffer.wrap(b, w == null ? 0 : w.off, w == null || w.bits != 16 ? 0 : w.len).order(ByteOrder.LITTLE_ENDIAN);
        bb.remaining() >= 2; n++) {
      int s = Math.abs(bb.getShort());
      sum += s; peak = Math.max(peak, s);
    }
    return w == null || peak < 100 ? "[NON_COMPRENSIBILE]" : String.format(Locale.ITALY, "Registrazione di %.1f secondi "
        + "(%d Hz), livello medio %.0f%%, picco %.0f%%.", w.seconds(), w.rate, sum / n / 327.68, peak / 327.68);
  }

  static int audioUpload(HttpExchange x, byte[] body) throws IOException {
    if (x.getRequestHeaders().getFirst("X-ZenteNix-Client") == null) return error(x, 403, "Header X-ZenteNix-Client mancante.");
    if (wav(body) == null) return error(x, 415, "Serve un file WAV.");
    String host = str(x.getRequestHeaders().getFirst("Host")), id = hex(16);
    if (!host.matches("[A-Za-z0-9.-]+(:\\d{1,5})?")) throw new IllegalArgumentException("Host non valido");
    CLIPS.put(id, body);
    // Same host and port as the upload (the Host header), as VideoAudioHosting requires; valid for 1 h.
    return json(x, 200, obj("url", "https://" + host + "/api/audio/" + id + ".wav", "expires_at", now() + 3600,
        "seconds", Math.round(wav(body).seconds() * 10) / 10.0));
  }

  // ---- images ----

  static int image(HttpExchange x, byte[] body) throws IOException {
    var req = map(Json.parse(new String(body, UTF_8)));
    String prompt = str(req.get("prompt")).trim();
    if (prompt.isEmpty()) throw new IllegalArgumentException("prompt vuoto");
    byte[] ref = null;
    for (Object o : list(req.get("input_references"))) ref = dataUrl(str(map(map(o).get("image_url")).get("url")));
    return json(x, 200, obj("created", now(), "usage", obj("cost", 0.0),
        "data", List.of(obj("b64_json", Base64.getEncoder().encodeToString(picture(prompt, ref))))));
  }

  /** Colour from the prompt's hash (and the reference's bytes), one shape per word, reference inset. */
  static byte[] picture(String prompt, byte[] ref) throws IOException {
    var img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    Color base = Color.getHSBColor(((prompt.hashCode() ^ Arrays.hashCode(ref)) & 0xffff) / 65536f, 0.55f, 0.9f);
    g.setPaint(new GradientPaint(0, 0, base, 256, 256, base.darker().darker()));
    g.fillRect(0, 0, 256, 256);
    String[] words = normalize(prompt).split(" ");
    for (int k = 0; k < Math.min(words.length, 24); k++) {
      int h = words[k].hashCode() * 31 + k, d = 16 + Math.floorMod(h, 64);
      int px = Math.floorMod(h >>> 4, 256 - d), py = Math.floorMod(h >>> 12, 256 - d);
      g.setColor(new Color(Color.HSBtoRGB((h >>> 8 & 0xff) / 255f, 0.6f, 0.95f) & 0xffffff | 0xB0000000, true));
      if ((h & 1) == 0) g.fillOval(px, py, d, d); else g.fillRect(px, py, d, d);
    }
    if (ref != null) g.drawImage(ImageIO.read(new ByteArrayInputStream(ref)), 156, 156, 92, 92, null);
    var out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  /** Size and dimensions from the JPEG start-of-frame marker; the app sends photos as JPEG. */
  static String describeImage(byte[] b) {
    int[] wh = jpegSize(b);
    return wh == null ? "[NON_COMPRENSIBILE]" : String.format(Locale.ITALY, "Foto JPEG di %d×%d pixel (%.1f KB), %s. "
        + "Testo nella foto non letto dallo stand-in.", wh[0], wh[1], b.length / 1024.0,
        wh[0] > wh[1] ? "orizzontale" : wh[0] < wh[1] ? "verticale" : "quadrata");
  }

  static int[] jpegSize(byte[] b) {
    if (b.length < 4 || (b[0] & 0xff) != 0xFF || (b[1] & 0xff) != 0xD8) return null;
    for (int i = 2; i + 9 < b.length && (b[i] & 0xff) == 0xFF; ) {  // walks the segments up to a SOFn marker
      int m = b[i + 1] & 0xff;
      if (m == 0xFF) i++;
      else if (m == 0x01 || (m >= 0xD0 && m <= 0xD8)) i += 2;
      else if (m == 0xDA || m == 0xD9) return null;
      else if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC)
        return new int[] {(b[i + 7] & 0xff) << 8 | b[i + 8] & 0xff, (b[i + 5] & 0xff) << 8 | b[i + 6] & 0xff};
      else i += 2 + ((b[i + 2] & 0xff) << 8 | b[i + 3] & 0xff);
    }
    return null;
  }

  // ---- videos: pending on submit, in_progress on polls 1-2, completed from poll 3 ----

  static int videoSubmit(HttpExchange x, byte[] body) throws IOException {
    var req = map(Json.parse(new String(body, UTF_8)));
    String model = str(req.get("model")), audioUrl = "";
    byte[] photo = {};
    for (Object o : list(req.get("input_references"))) {
      var ref = map(o);
      if (ref.get("image_url") != null) photo = dataUrl(str(map(ref.get("image_url")).get("url")));
      if (ref.get("audio_url") != null) audioUrl = str(map(ref.get("audio_url")).get("url"));
    }
    if (jpegSize(photo) == null) return error(x, 422, "Serve una foto JPEG in input_references.");
    if (model.contains("heygen") && !audioUrl.startsWith("https://")) return error(x, 422, "HeyGen richiede un audio_url HTTPS.");
    Matcher a = AUDIO.matcher(audioUrl);
    Wav clip = a.matches() && CLIPS.containsKey(a.group(1)) ? wav(CLIPS.get(a.group(1))) : null;  // HeyGen sends no duration
    int seconds = req.get("duration") instanceof Number d ? d.intValue() : clip != null ? (int) Math.ceil(clip.seconds()) : 4;
    if (seconds < 1 || seconds > 30) return error(x, 422, "Durata " + seconds + " s fuori da 1-30.");
    String id = "vid_" + hex(12);
    JOBS.put(id, new Job(model, seconds, str(req.get("prompt")), new AtomicInteger()));
    return json(x, 200, obj("id", id, "status", "pending", "model", model, "seconds", seconds));
  }

  static int video(HttpExchange x, String id, boolean content) throws IOException {
    Job j = JOBS.get(id);
    if (j == null) return error(x, 404, "Video " + id + " sconosciuto.");
    int n = content ? j.polls.get() : j.polls.incrementAndGet();
    if (!content) return json(x, 200, n < 3 ? obj("id", id, "status", "in_progress", "progress", n * 33)
        : obj("id", id, "status", "completed", "progress", 100, "usage", obj("cost", 0.0)));
    if (n < 3) return error(x, 409, "Video " + id + " non ancora pronto.");
    // MP4-shaped, not playable: ftyp, a free box naming the job, mdat of 4 KB per second.
    byte[] note = (j.model + " " + j.seconds + "s prompt#" + Integer.toHexString(j.prompt.hashCode())).getBytes(UTF_8);
    byte[] fill = new byte[j.seconds * 4096];
    new Random(id.hashCode()).nextBytes(fill);
    return send(x, 200, "video/mp4", ByteBuffer.allocate(44 + note.length + fill.length).putInt(28).put("ftypisom".getBytes(UTF_8))
        .putInt(0x200).put("isomiso2mp41".getBytes(UTF_8)).putInt(8 + note.length).put("free".getBytes(UTF_8)).put(note)
        .putInt(8 + fill.length).put("mdat".getBytes(UTF_8)).put(fill).array());
  }

  // ---- helpers ----

  static long now() { return System.currentTimeMillis() / 1000; }

  static String hex(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return HexFormat.of().formatHex(b); }

  static String str(Object o) { return o == null ? "" : String.valueOf(o); }

  static String cut(String s, int n) { return s.length() <= n ? s : s.substring(0, n) + "…"; }

  @SuppressWarnings("unchecked")
  static Map<String, Object> map(Object o) {
    if (o instanceof Map) return (Map<String, Object>) o;
    throw new IllegalArgumentException("atteso un oggetto JSON");
  }

  static Map<String, Object> obj(Object... kv) {  // ordered, and unlike Map.of it takes null values
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  static List<?> list(Object o) { return o instanceof List<?> l ? l : List.of(); }

  static byte[] dataUrl(String url) {
    int comma = url.indexOf(',');
    if (!url.startsWith("data:") || !url.substring(0, Math.max(0, comma)).endsWith(";base64")) throw new IllegalArgumentException("atteso un data URL base64");
    return Base64.getMimeDecoder().decode(url.substring(comma + 1));
  }

  static String normalize(String s) {
    return Normalizer.normalize(s.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
  }

  static List<String> words(String s) {
    List<String> out = new ArrayList<>();
    for (String w : normalize(s).split(" ")) if (w.length() > 2 && !STOP.contains(w)) out.add(cut(w, 32));
    return out;
  }

  /** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, numbers Double. */
  static final class Json {
    final String s;
    int i;

    Json(String s) { this.s = s; }

    static Object parse(String s) {
      Json j = new Json(s);
      Object v = j.value();
      if (j.peek() != 0) throw new IllegalArgumentException("JSON: testo in più in " + j.i);
      return v;
    }

    char peek() {
      while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
      return i < s.length() ? s.charAt(i) : 0;
    }

    boolean take(char c) { return peek() == c && ++i > 0; }

    boolean expect(char c) { if (take(c)) return false; throw new IllegalArgumentException("JSON: atteso " + c + " in " + i); }

    Object value() {
      if (take('{')) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (!take('}')) do { String k = string(); expect(':'); m.put(k, value()); } while (take(',') || expect('}'));
        return m;
      }
      if (take('[')) {
        List<Object> l = new ArrayList<>();
        if (!take(']')) do l.add(value()); while (take(',') || expect(']'));
        return l;
      }
      if (peek() == '"') return string();
      for (String w : new String[] {"true", "false", "null"})
        if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
      int start = i;
      while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
      return Double.valueOf(s.substring(start, i));  // NumberFormatException is an IllegalArgumentException
    }

    String string() {
      expect('"');
      var b = new StringBuilder();
      for (char c; (c = s.charAt(i++)) != '"'; ) {
        if (c != '\\') { b.append(c); continue; }
        c = s.charAt(i++);
        if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
        else b.append("nrtbf".indexOf(c) >= 0 ? "\n\r\t\b\f".charAt("nrtbf".indexOf(c)) : c);
      }
      return b.toString();
    }

    static String write(Object o) {
      if (o == null || o instanceof Boolean) return String.valueOf(o);
      if (o instanceof Double d) return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf(d.longValue()) : d.toString();
      if (o instanceof Number) return o.toString();
      if (o instanceof Map<?, ?> m) {
        var j = new StringJoiner(",", "{", "}");
        for (var e : m.entrySet()) j.add(write(String.valueOf(e.getKey())) + ":" + write(e.getValue()));
        return j.toString();
      }
      if (o instanceof List<?> l) {
        var j = new StringJoiner(",", "[", "]");
        for (Object e : l) j.add(write(e));
        return j.toString();
      }
      var b = new StringBuilder("\"");
      for (char c : o.toString().toCharArray())
        b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
      return b.append('"').toString();
    }
  }
}
