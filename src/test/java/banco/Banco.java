/*
 * Runs end-to-end tests of the programs. The constructor wipes and recreates a data directory
 * under target, and file seeds it with content stamped with the fixed DATA time. avvia starts
 * stubs/Portale.java as a separate process on a free port and waits until it accepts connections.
 * esegui and java then run a main class in a child JVM and collect its exit code, esito line, acbl
 * records and console output. avvia must come before esegui, because the PROXY argument uses the
 * port it picks; ferma stops the portal.
 */
package banco;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import uty.TsException;

/**
 * Banco di prova: avvia il portale sostitutivo (stubs/Portale.java) su un direttorio dati scritto
 * dal test ed esegue i programmi in una JVM figlia, come li avvia un utente.
 */
public class Banco {
    /**
     * The data directories and the temporary output files all live under this absolute target
     * directory.
     */
    public static final Path TARGET = Paths.get("target").toAbsolutePath();
    /**
     * Child processes use the same Java installation as the JVM running the tests.
     */
    public static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    /** Data dei file del direttorio dati: datafornitura 05/03/24. */
    public static final FileTime DATA = FileTime.from(LocalDateTime.of(2024, 3, 5, 12, 0).atZone(ZoneId.systemDefault()).toInstant());

    public final Path dati;
    private Process portale;
    private int porta;

    /**
     * codice is the child's exit value, esito the trimmed esito file or null when it is absent,
     * acbl its CRLF-separated records, and out and err the captured streams.
     */
    public record Esito(int codice, String esito, List<String> acbl, String out, String err) { }

    /** La riga di esito attesa per un errore. */
    public static String esito(TsException.eErrori e) {
        // Builds the line Gerrori writes for a TsException: ordinal plus one on two digits, a bar,
        // then the message; a constant with ordinal 4 gives 05|message.
        return String.format("%02d|%s", e.ordinal() + 1, new TsException(e).getMessage());
    }

    public Banco(String nome) throws IOException {
        dati = pulito(TARGET.resolve(nome));
    }

    /**
     * Deletes the tree in reverse sorted order, so each entry goes before the directory that holds
     * it, then recreates the directory empty.
     */
    public static Path pulito(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> st = Files.walk(dir)) {
                for (Path p : st.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
        return Files.createDirectories(dir);
    }

    /** Scrive un file del direttorio dati con la data fissa. */
    public Path file(String percorso, String contenuto) throws IOException {
        Path f = dati.resolve(percorso);
        Files.createDirectories(f.getParent());
        Files.writeString(f, contenuto, StandardCharsets.ISO_8859_1);
        // The fixed modification time lets tests compare the date fields of the records against a
        // known value on every run.
        Files.setLastModifiedTime(f, DATA);
        return f;
    }

    public void avvia() throws Exception {
        // Binding port 0 lets the system choose a free port; the socket is closed so that the
        // portal can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            porta = s.getLocalPort();
        }
        // The portal runs as a single-file Java source program with the port and the data
        // directory as arguments; its combined output goes to a .log file beside the data
        // directory.
        portale = new ProcessBuilder(JAVA, "stubs/Portale.java", String.valueOf(porta), dati.toString())
                .redirectErrorStream(true).redirectOutput(dati.resolveSibling(dati.getFileName() + ".log").toFile()).start();
        // Polls up to 600 times at 100 ms, about a minute, until a connection succeeds; the probe
        // socket is closed at once.
        for (int i = 0; i < 600; i++) {
            try (Socket s = new Socket("127.0.0.1", porta)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("portale sostitutivo non avviato");
    }

    public void ferma() {
        if (portale != null) portale.destroy();
    }

    /** Esegue il programma con USER PASSWORD DIR, PROXY verso il portale e gli altri argomenti. */
    public Esito esegui(Path dir, String classe, String utente, String... altri) throws Exception {
        // pw, PINCODE=111 and PROXY come first, so an argument in altri with the same keyword is
        // read later by RigaComando's loop and replaces them.
        List<String> args = new ArrayList<>(List.of(utente, "pw", dir.toString(), "PINCODE=111", "PROXY=localhost:" + porta));
        args.addAll(Arrays.asList(altri));
        return java(dir, classe, args);
    }

    /** Esegue una classe nella JVM figlia, nel direttorio dir, con gli argomenti dati. */
    public Esito java(Path dir, String classe, List<String> args) throws Exception {
        Files.createDirectories(dir);
        // Removing the outputs of an earlier run makes a run that writes neither file come back as
        // a null esito and an empty acbl.
        Files.deleteIfExists(dir.resolve("esito"));
        Files.deleteIfExists(dir.resolve("acbl"));
        // The classpath is the compiled classes plus every jar in target/lib; headless mode makes
        // RigaComando choose NoVideo, and TLS in the child uses the trust store from the data
        // directory.
        List<String> cmd = new ArrayList<>(List.of(JAVA, "-cp", TARGET.resolve("classes") + java.io.File.pathSeparator + TARGET.resolve("lib") + "/*",
                "-Djava.awt.headless=true", "-Djavax.net.ssl.trustStore=" + dati.resolve("truststore.p12"),
                "-Djavax.net.ssl.trustStorePassword=changeit", classe));
        cmd.addAll(args);
        Path out = Files.createTempFile(TARGET, "out", ".txt"), err = Files.createTempFile(TARGET, "err", ".txt");
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectOutput(out.toFile()).redirectError(err.toFile()).start();
        // A child still running after 120 seconds is killed and the test fails instead of hanging.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException(classe + " non terminato");
        }
        String esito = Files.exists(dir.resolve("esito")) ? Files.readString(dir.resolve("esito")).trim() : null;
        List<String> acbl = new ArrayList<>();
        if (Files.exists(dir.resolve("acbl"))) {
            String a = Files.readString(dir.resolve("acbl"), StandardCharsets.ISO_8859_1);
            // Every record, including the last, must end in CRLF; split drops the trailing empty
            // string, so n records give n entries.
            if (!a.endsWith("\r\n")) throw new IllegalStateException("acbl senza CRLF");
            acbl = Arrays.asList(a.split("\r\n"));
        }
        return new Esito(p.exitValue(), esito, acbl, Files.readString(out), Files.readString(err));
    }
}
