package tr.evsatro.odul;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Eklentiyi stand-in sunucunun konsolu uzerinden, bir sunucunun yukledigi gibi calistirir. */
class EvsaTroOdulTest {

    @TempDir
    File plugins;

    /** Satirlari konsola yazar; gorevler bitince konsolda gorunen her seyi dondurur. */
    private String console(String... lines) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            Server.run(new StringReader(String.join("\n", lines)), plugins);
        } finally {
            System.setOut(old);
        }
        return out.toString("UTF-8");
    }

    @Test
    void enableSavesDefaultConfigAndWarnsWithoutKey() throws Exception {
        String out = console("stop");
        File saved = new File(plugins, "EvsaTroOdul/config.yml");
        assertArrayEquals(Files.readAllBytes(new File("src/main/resources/config.yml").toPath()),
                Files.readAllBytes(saved.toPath()));
        assertTrue(out.contains("[WARNING] [EvsaTroOdul] api-key ayarlanmamis!"), out);
    }
}
