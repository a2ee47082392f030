package tr.evsatro.odul;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * EvsaTro "odul almis mi" API'sinin ince istemcisi.
 *
 * Tum metotlar bloklayicidir - plugin bunlari oyun ipliginde degil, Bukkit'in
 * asenkron gorevlerinden cagirir. Yanit govdesi:
 *   0 -> bekleme suresi icinde oy yok
 *   1 -> oy var, odul alinmamis (claim isteginde simdi alindi olarak isaretlenir)
 *   2 -> oy var, odul zaten ALINMIS
 *   "Invalid server key" -> api-key gecersiz
 */
public final class ClaimClient {

    /** Isteklerde gonderilen User-Agent. */
    private static final String USER_AGENT =
            "Mozilla/5.0 (compatible; EvsaTroOdul/1.0; +https://evsatro.com.tr)";
    private static final int TIMEOUT_MS = 5000;

    /** Yorumlanmis API yaniti. */
    public enum Result {
        /** Bekleme suresi icinde oy yok. */
        NOT_VOTED,
        /** Yalnizca check() sonucu: oy var, odul alinmamis. */
        AVAILABLE,
        /** Odul simdi alindi olarak isaretlendi - odulu verin. */
        CLAIMED_NOW,
        /** Bu oyun odulu zaten alinmis. */
        ALREADY_CLAIMED,
        /** Sunucu anahtari bos veya yanlis. */
        INVALID_KEY,
        /** Baglanti hatasi veya beklenmeyen yanit. */
        ERROR
    }

    private final String baseUrl;
    private final String apiKey;

    /** Son basarisiz istegin detayi. */
    private volatile String lastError = "";

    public ClaimClient(String baseUrl, String apiKey) {
        String url = baseUrl == null ? "" : baseUrl.trim();
        this.baseUrl = url.endsWith("/") ? url : url + "/";
        this.apiKey = apiKey == null ? "" : apiKey.trim();
    }

    /** Anahtar 32 onaltilik karakter mi ve URL http ile basliyor mu. */
    public boolean isConfigured() {
        // The key must be exactly 32 hex characters with nothing else, and a base of "/" fails the
        // http prefix test.
        return apiKey.matches("[a-fA-F0-9]{32}") && baseUrl.startsWith("http");
    }

    /** Son basarisiz istegin detayi, test komutu ve loglar icin. */
    public String getLastError() {
        return lastError;
    }

    /** Oyu odullendirmeden denetler - baglantiyi ve anahtari test etmek icin. */
    public Result check(String username) {
        String body = request(username, false);
        if (body == null) return Result.ERROR;
        if ("0".equals(body)) return Result.NOT_VOTED;
        if ("1".equals(body)) return Result.AVAILABLE;
        if ("2".equals(body)) return Result.ALREADY_CLAIMED;
        return classifyError(body);
    }

    /** Odulu talep eder; CLAIMED_NOW donerse odul verilmelidir. */
    public Result claim(String username) {
        String body = request(username, true);
        if (body == null) return Result.ERROR;
        // Only here does "1" mean the server has just marked the reward as taken. It is the only
        // result that should grant rewards, while the same body from check() means AVAILABLE.
        if ("1".equals(body)) return Result.CLAIMED_NOW;
        if ("2".equals(body)) return Result.ALREADY_CLAIMED;
        if ("0".equals(body)) return Result.NOT_VOTED;
        return classifyError(body);
    }

    /** "Invalid server key" -> INVALID_KEY; geri kalan her sey ERROR. */
    private Result classifyError(String body) {
        if (body.toLowerCase().contains("invalid server key")) {
            lastError = "Anahtar gecersiz (EvsaTro: " + body + ")";
            return Result.INVALID_KEY;
        }
        // Long bodies are cut to 80 characters plus "...", so a 200-character HTML page is logged
        // as its first 80 characters.
        lastError = "Beklenmeyen yanit: " + (body.length() > 80 ? body.substring(0, 80) + "..." : body);
        return Result.ERROR;
    }

    private String request(String username, boolean issue) {
        HttpURLConnection conn = null;
        try {
            // With issue=false the action=post part is left out and the call only reads state.
            // Both forms are sent as GET.
            String url = baseUrl
                    + "?" + (issue ? "action=post&" : "") + "object=votes&element=claim"
                    + "&key=" + URLEncoder.encode(apiKey, "UTF-8")
                    + "&username=" + URLEncoder.encode(username, "UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Accept", "text/plain");

            int code = conn.getResponseCode();
            // Any non-200 status, including redirects that were not followed, returns null, and
            // the caller turns that into ERROR.
            if (code != 200) {
                lastError = "HTTP " + code + (code == 403 ? " (guvenlik duvari engelledi)" : "");
                return null;
            }
            // The trim lets "1\n" match "1". A successful read clears the previous error.
            String body = readAll(conn.getInputStream()).trim();
            lastError = "";
            return body;
        } catch (IOException e) {
            lastError = e.getClass().getSimpleName() + ": " + e.getMessage();
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                // Reading stops once the buffer passes 8192 bytes. With 1024-byte reads, at most
                // 9216 bytes are kept.
                if (out.size() > 8192) break; // ~8 KB'den sonra okumayi birak
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
