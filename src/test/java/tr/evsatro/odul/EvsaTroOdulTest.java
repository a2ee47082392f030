/*
 * Drives the plugin end to end by feeding console lines such as join, "name: /command", admin
 * commands and stop to Server.run over a temporary plugins folder, then checking everything
 * printed to System.out. A fresh ApiServer, with Steve as its only voter, runs around each test,
 * and configure points config.yml at it. Each console call builds a new server and plugin, while
 * the config file and the API's record of claims persist across calls within one test.
 */
package tr.evsatro.odul;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import tr.com.evsatro.api.ApiServer;

/** Eklentiyi stand-in sunucunun konsolu uzerinden, bir sunucunun yukledigi gibi calistirir. */
class EvsaTroOdulTest {

    /**
     * This is 32 lowercase hex characters, and ClaimClientTest builds its wrong key from the zeros
     * in it.
     */
    static final String KEY = "0123456789abcdef0123456789abcdef";

    /**
     * Each test gets a new empty folder, so a test that never calls configure starts without
     * config.yml.
     */
    @TempDir
    File plugins;
    HttpServer api;

    @BeforeEach
    void startApi() throws IOException {
        api = ApiServer.start(0, KEY, Collections.singletonList("Steve"));
    }

    @AfterEach
    void stopApi() {
        api.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + api.getAddress().getPort() + "/api/";
    }

    /** Eklentiyi yerel API'ye yonelten config.yml yazar. */
    private void configure(String extra) throws IOException {
        File folder = new File(plugins, "EvsaTroOdul");
        folder.mkdirs();
        // extra goes after the three base keys, so tests can add keys such as join-reminder, or a
        // broken line.
        String yaml = "api-url: \"" + url() + "\"\napi-key: \"" + KEY + "\"\nvote-url: \"https://evsatro.com.tr/oy\"\n";
        Files.write(new File(folder, "config.yml").toPath(), (yaml + extra).getBytes(StandardCharsets.UTF_8));
    }

    private String console(String... lines) throws Exception {
        return console(new StringReader(String.join("\n", lines)));
    }

    /** Satirlari konsola yazar; gorevler bitince konsolda gorunen her seyi renk kodsuz dondurur. */
    private String console(Reader input) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            // Returns only after stop or the end of input, and once every scheduled task has
            // finished, so asynchronous replies are already in out.
            Server.run(input, plugins);
        } finally {
            System.setOut(old);
        }
        // Strips a section sign and the character after it, so "§aTamam" becomes "Tamam".
        return out.toString("UTF-8").replaceAll("\u00a7.", "");
    }

    @Test
    void enableSavesDefaultConfigAndWarnsWithoutKey() throws Exception {
        // With only stop and no config, enabling must copy the bundled config.yml byte for byte
        // and warn about the missing key.
        String out = console("stop");
        File saved = new File(plugins, "EvsaTroOdul/config.yml");
        assertArrayEquals(Files.readAllBytes(new File("src/main/resources/config.yml").toPath()),
                Files.readAllBytes(saved.toPath()));
        assertTrue(out.contains("[WARNING] [EvsaTroOdul] api-key ayarlanmamis!"), out);
    }

    @Test
    void voteGivesRewardOnceAndOnlyToVoters() throws Exception {
        configure("join-reminder: false\n");
        // give is not a plugin command, so the server only prints it, and Steve's reward broadcast
        // also reaches Bob, who has no vote.
        String out = console("join Steve", "join Bob", "Steve: /vote", "Bob: /vote");
        assertTrue(out.contains("Konsol komut calistirdi: give Steve diamond 1"), out);
        assertTrue(out.contains("[Steve] [EvsaTro] Oyun icin tesekkurler! Odulun verildi."), out);
        assertTrue(out.contains("[Bob] Steve sunucuya oy verip odulunu aldi!"), out);
        assertTrue(out.contains("[Bob] [EvsaTro] Son oylar arasinda oyun bulunamadi."), out);

        // This is a new server and plugin, but the same ApiServer still holds Steve's claim, so no
        // second give is printed.
        out = console("join Steve", "Steve: /vote");
        assertTrue(out.contains("[Steve] [EvsaTro] Bu oyun odulunu zaten aldin."), out);
        assertTrue(out.contains("[Steve] [EvsaTro] Oy vermek icin: https://evsatro.com.tr/oy"), out);
        assertFalse(out.contains("give Steve"), out);
    }

    @Test
    void voteRefusesConsoleMissingKeyAndRepeats() throws Exception {
        // Runs before configure, on the saved default config, so the console is refused /vote, and
        // both the player and the test command report the missing key.
        String out = console("vote", "join Steve", "Steve: /vote", "evsatro test Steve");
        assertTrue(out.contains("Bu komut oyun icinden kullanilir."), out);
        assertTrue(out.contains("[Steve] [EvsaTro] Oy odulu henuz ayarlanmamis"), out);
        assertTrue(out.contains("api-key bos veya hatali (32 karakter olmali)"), out);

        configure("join-reminder: false\n");
        // The second /vote right after the first is expected to get the wait message, even though
        // Bob has no vote.
        out = console("join Bob", "Bob: /vote", "Bob: /vote");
        assertTrue(out.contains("[Bob] [EvsaTro] Lutfen birkac saniye bekleyin."), out);
    }

    @Test
    void testCommandChecksWithoutClaiming() throws Exception {
        configure("");
        String out = console("evsatro test Steve", "evsatro test Bob");
        assertTrue(out.contains("Baglanti TAMAM. Steve: oyu var, odulu ALINMAMIS"), out);
        assertTrue(out.contains("Bob: bekleme suresi icinde oyu yok."), out);
        // A fresh client still sees AVAILABLE, which shows the test command checked without
        // claiming.
        assertEquals(ClaimClient.Result.AVAILABLE, new ClaimClient(url(), KEY).check("Steve"));
    }

    @Test
    void reloadReadsConfigEditedAfterStart() throws Exception {
        // onEnable runs before the first line is read, so this writes the key after enable has
        // saved the default config, and reload must then pick it up.
        String out = console(new StringReader("evsatro reload\nevsatro test Steve\n") {
            boolean edited;

            @Override
            public int read(char[] buffer, int offset, int length) throws IOException {
                if (!edited) { // sunucu baslayip ilk satiri okurken yonetici anahtari yazar
                    edited = true;
                    configure("");
                }
                return super.read(buffer, offset, length);
            }
        });
        assertTrue(out.contains("yeniden yuklendi. Anahtar: tanimli"), out);
        assertTrue(out.contains("Steve: oyu var, odulu ALINMAMIS"), out);

        // An unclosed flow list makes the YAML unreadable, and the plugin is expected to warn and
        // then act as if no key were set.
        configure("messages: [bozuk\n");
        out = console("evsatro reload", "join Steve", "Steve: /vote");
        assertTrue(out.contains("[WARNING] [EvsaTroOdul] config.yml okunamadi"), out);
        assertTrue(out.contains("yeniden yuklendi. Anahtar: BOS veya hatali"), out);
        assertTrue(out.contains("[Steve] [EvsaTro] Oy odulu henuz ayarlanmamis"), out);
    }

    @Test
    void adminCommandWithoutKnownArgumentsShowsUsage() throws Exception {
        // The usage text should appear once for each line, which gives three pieces, and the | is
        // escaped because split takes a regex.
        String[] parts = console("evsatro", "evsatro foo").split("Kullanim: /evsatro test <oyuncu> \\| /evsatro reload");
        assertEquals(3, parts.length);
    }

    @Test
    void joinRemindsOnlyVoterWithWaitingReward() throws Exception {
        configure("");
        // join-reminder is left unset here, and the reminder is expected only for Steve, whose
        // vote is unclaimed.
        String out = console("join Steve", "join Bob");
        assertTrue(out.contains("[Steve] [EvsaTro] Oy odulun seni bekliyor!"), out);
        assertFalse(out.contains("[Bob] [EvsaTro] Oy odulun"), out);

        configure("join-reminder: false\n");
        assertFalse(console("join Steve").contains("bekliyor"));
    }
}
