/*
 * Tests RigaComando, which turns program arguments into fields: user, password and a working
 * folder come first, then NAME=VALUE options and bare flags. One test builds it in process and
 * checks both the parsed values and the defaults. The others start program classes in a separate
 * JVM through Banco and expect exit code 255, with the message either on standard error or in the
 * result file.
 */
package uty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import banco.Banco;
import banco.Banco.Esito;
import uty.TsException.eErrori;

public class RigaComandoTest {
    /**
     * Shared by every test and built once before them; its dati folder is passed to banco.java
     * and, in errore, also as the folder argument.
     */
    static Banco banco;

    @BeforeAll
    static void prepara() throws Exception {
        banco = new Banco("riga-errori");
    }

    @Test
    void paroleChiaveEOpzioni() throws Exception {
        String dir = Files.createDirectories(Banco.TARGET.resolve("riga")).toString();
        // ALL and ITER=3 have no assertion; the call only shows that the constructor accepts them.
        // With true as the second argument, video is a NoVideo below.
        RigaComando rc = new RigaComando(new String[] {"UT", "PW", dir, "PINCODE=123", "DELEGANTE=CF1", "MODO=2", "ANNO=2024",
            "PROXY=localhost:3128", "PROXYUSER=pu", "PROXYPWD=pp", "TIMEOUT=100", "SOTIMEOUT=200", "NEWPWD=np", "HTML", "DEBUG",
            "TSSSPA", "ALL", "ITER=3"}, true, RigaComandoTest.class, "uso");
        assertEquals("UT", rc.utente);
        assertEquals("PW", rc.password);
        // The result file and the acbl file have fixed names inside the given folder, joined with
        // the platform separator.
        assertEquals(dir + File.separator + "esito", rc.esito);
        assertEquals(dir + File.separator + "acbl", rc.acbl);
        assertEquals("123", rc.pincode);
        assertEquals("CF1", rc.delegante);
        assertEquals("2", rc.avvmodo);
        assertEquals("2024", rc.avvanno);
        // PROXY=localhost:3128 is split at the colon into the host string and the numeric port
        // 3128.
        assertEquals("localhost", rc.proxyh);
        assertEquals(3128, rc.proxyp);
        assertEquals("pu", rc.proxyuser);
        assertEquals("pp", rc.proxypwd);
        assertEquals(100, rc.timeout);
        assertEquals(200, rc.sotimeout);
        assertEquals("np", rc.newpwd);
        assertTrue(rc.html && rc.debug && rc.tssspa);
        assertTrue(rc.video instanceof NoVideo);

        // With only the pincode given, the other options keep their defaults: empty strings for
        // delegante and proxy host, zero for numbers, null for the proxy user and false for the
        // flags.
        rc = new RigaComando(new String[] {"UT", "PW", dir, "PINCODE=1"}, false, RigaComandoTest.class, "uso");
        assertEquals("", rc.delegante);
        assertEquals("", rc.proxyh);
        assertEquals(0, rc.proxyp);
        assertNull(rc.proxyuser);
        assertEquals(0, rc.timeout);
        assertFalse(rc.html || rc.debug || rc.tssspa);
    }

    static Esito esegui(String classe, String... args) throws Exception {
        return banco.java(banco.dati, classe, List.of(args));
    }

    /**
     * Starts from arguments that pass every check (folder, PINCODE=1, PROXY=localhost:1) and
     * appends the option under test, so the reported error comes from that option; for PROXY the
     * appended value repeats a key already given.
     */
    static void errore(String classe, eErrori atteso, String... altri) throws Exception {
        List<String> args = new ArrayList<>(List.of("UT", "PW", banco.dati.toString(), "PINCODE=1", "PROXY=localhost:1"));
        args.addAll(List.of(altri));
        Esito e = esegui(classe, args.toArray(new String[0]));
        assertEquals(255, e.codice());
        // Compares the written result file with the line Banco builds for the expected error, and
        // shows standard error if they differ.
        assertEquals(Banco.esito(atteso), e.esito(), e.err());
    }

    @Test
    void erroriSenzaDirettorioSuStandardError() throws Exception {
        // With no arguments, or with a folder that does not exist, there is no folder for the
        // result file, so the message and the usage text go to standard error.
        Esito e = esegui("Pre730.Get730");
        assertEquals(255, e.codice());
        assertTrue(e.err().contains("Numero di argomenti non valido") && e.err().contains("Utilizzo : Pre730.Get730"), e.err());
        e = esegui("Pre730.Get730", "UT", "PW", "/non/esiste", "PINCODE=1");
        assertEquals(255, e.codice());
        assertTrue(e.err().contains("Direttorio Temporaneo non valido") && e.err().contains("Utilizzo :"), e.err());
    }

    @Test
    void erroriNelFileEsito() throws Exception {
        // Each call fails: PROXY without a port, a port or SOTIMEOUT that is not a number, and
        // DELEGANTE with an empty value. An omitted DELEGANTE is accepted, as the first test
        // shows.
        errore("Pre730.Get730", eErrori.INVALID_PHOST, "PROXY=localhost");
        errore("Pre730.Get730", eErrori.INVALID_PPORT, "PROXY=localhost:porta");
        errore("Pre730.Get730", eErrori.TIMEOUT_NOT_NUMERIC, "SOTIMEOUT=dieci");
        errore("Pre730.Get730", eErrori.INVALID_DELEGANTE, "DELEGANTE=");
        // Called directly because errore always adds PINCODE=1; leaving the pincode out yields
        // RC_NO_PINCODE.
        assertEquals(Banco.esito(eErrori.RC_NO_PINCODE), esegui("Pre730.Get730", "UT", "PW", banco.dati.toString(), "PROXY=localhost:1").esito());
        // For TsAt08.GetAvv, ANNO alone without MODO is rejected; R7304.Get7304 fails with
        // ANNO7304_NONSPECIFICATO on the base arguments alone.
        errore("TsAt08.GetAvv", eErrori.RC_NO_AVVPAR, "ANNO=2024");
        errore("R7304.Get7304", eErrori.ANNO7304_NONSPECIFICATO);
    }
}
