/*
 * Checks the single result line that Gerrori writes to a file. The line can come from seterrore,
 * from a TsException's code and text, or from the reason set on a TsException. Any other exception
 * gives code 99 with the passed class and the exception text.
 */
package uty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import banco.Banco;

public class GerroriTest {

    /**
     * Creates the gerrori folder under Banco.TARGET if it is missing, lets scrivierrore write to
     * its esito file, and returns the whole file read back.
     */
    static String scritto(Gerrori g) throws Exception {
        Path f = Files.createDirectories(Banco.TARGET.resolve("gerrori")).resolve("esito");
        g.scrivierrore(f.toString());
        return Files.readString(f);
    }

    @Test
    void rigaDiEsito() throws Exception {
        Gerrori g = new Gerrori();
        g.seterrore("00|Operazione Completata");
        assertEquals("00|Operazione Completata", scritto(g).trim());
        assertEquals("07|Autenticazione Fallita", scritto(new Gerrori(new TsException(TsException.eErrori.AUTHFAIL), Gerrori.class)).trim());
        TsException te = new TsException(TsException.eErrori.NOTODO);
        te.setSmotivo("Motivo della pagina");
        assertEquals("11|Motivo della pagina", scritto(new Gerrori(te, Gerrori.class)).trim());
        String altro = scritto(new Gerrori(new IllegalStateException("guasto"), GerroriTest.class)).trim();
        assertTrue(altro.startsWith("99|uty.GerroriTest") && altro.contains("IllegalStateException: guasto"), altro);
        // A count of 1 shows that the exception's class and message stay on one line in the result
        // file.
        assertEquals(1, altro.lines().count());
    }
}
