/*
 * Runs each program end to end through Banco. prepara writes a users file and the documents each
 * user should receive, then starts the portal once for the whole class. Each test runs a program
 * in its own output directory and checks the exit code, the esito line, the fixed-width acbl
 * records and that the downloaded files match the seeded bytes. Several tests run a program more
 * than once in the same directory, so later runs see the files left by earlier ones; ferma stops
 * the portal after all tests.
 */
package banco;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static banco.Banco.esito;

import banco.Banco.Esito;
import uty.TsException.eErrori;

/**
 * Un test per programma, avviato come lo avvia l'utente contro il portale sostitutivo, poi i casi
 * di errore su cui poggiano: accesso fallito, elenchi vuoti, ANNO e MODO.
 */
public class ProgrammiTest {
    /**
     * The esito line of a successful run, compared with the trimmed text that Banco.java returns.
     */
    static final String OK = "00|Operazione Completata";
    static Banco banco;

    @BeforeAll
    static void prepara() throws Exception {
        banco = new Banco("banco-dati");
        // User, password and pincode match the pw and PINCODE=111 that esegui always passes; P73's
        // fourth field names DEL, the directory whose documents a DELEGANTE=DEL run receives.
        banco.file("utenti", String.join("\n", "CHK|pw|111|", "AVV|pw|111|", "AVM|pw|111|", "NEW|pw|111|", "SUC|pw|111|",
                "ISA|pw|111|", "ISV|pw|111|", "P73|pw|111|DEL", "R73|pw|111|") + "\n");
        // AVV has two 2024 notices and one 2023 notice, and ANNO=2024 must skip the latter.
        banco.file("AVV/ARI/ARI24000001.txt", "a\nb\n");
        banco.file("AVV/ARI/ARI23000002.txt", "a\n");
        banco.file("AVV/PTI/PTI24000003.txt", "a\nb\nc\n");
        banco.file("AVM/ARI/ARI24000011.txt", "a\n");
        // Files ending in .part, such as W1.part and I2.txt.part, yield no acbl record in the
        // tests below.
        banco.file("NEW/succ7/P1.pdf", "pdf uno\n");
        banco.file("NEW/succ7/G1.glifo", "glifo\n");
        banco.file("NEW/succ7/W1.part", "attesa\n");
        banco.file("SUC/succ7/A7.pdf", "succ7\n");
        banco.file("SUC/succ7/G7.glifo", "glifo\n");
        banco.file("SUC/succ4/A4.pdf", "succ4\n");
        banco.file("ISA/isa/I1.txt", "1\n2\n3\n");
        banco.file("ISA/isa/I2.txt.part", "1\n");
        banco.file("P73/730/X1.txt", "730\n");
        banco.file("DEL/730/D1.txt", "delegante\n");
        // C1 has three lines, two beginning OK and one KO; these become the counts 3, 2 and 1 in
        // the 7304 record.
        banco.file("R73/7304/M7319/C1.txt", "OK a\nKO b\nOK c\n");
        banco.file("R73/7304/R7319/T1.txt", "OK t\n");
        banco.avvia();
    }

    @AfterAll
    static void ferma() {
        banco.ferma();
    }

    static Path dir(String nome) {
        return Banco.TARGET.resolve("banco-out").resolve(nome);
    }

    /**
     * Cuts a fixed-width field by character offsets and trims its padding, so campo(r, 1, 21)
     * gives the 20-character name without trailing spaces.
     */
    static String campo(String r, int da, int a) {
        return r.substring(da, a).trim();
    }

    /**
     * Compares byte for byte with the seeded file, so any change of encoding or line ending fails.
     */
    static void uguale(Path scaricato, String originale) throws Exception {
        assertArrayEquals(Files.readAllBytes(banco.dati.resolve(originale)), Files.readAllBytes(scaricato));
    }

    /**
     * System.exit(-1) shows up as exit value 255 on common platforms; the err output serves as the
     * failure message.
     */
    static void fallito(Esito e, String attesa) {
        assertEquals(255, e.codice(), e.err());
        assertEquals(attesa, e.esito());
    }

    @Test
    void chkpwdCdtestEntraEdEsceIterVolte() throws Exception {
        // ITER=2 is not a RigaComando keyword, so it is left to the program, which prints Fine
        // Iterazione to standard error once per iteration.
        Esito e = banco.esegui(dir("chk1"), "CDtest.Chkpwd", "CHK", "ITER=2");
        assertEquals(0, e.codice(), e.err());
        assertEquals(OK, e.esito());
        // split gives one more piece than there are separators, hence the minus one.
        assertEquals(2, e.err().split("Fine Iterazione").length - 1);
    }

    @Test
    void chkpwdTsAt08EntraEdEsce() throws Exception {
        Esito e = banco.esegui(dir("chk2"), "TsAt08.Chkpwd", "CHK");
        assertEquals(0, e.codice(), e.err());
        assertEquals(OK, e.esito());
    }

    @Test
    void getAvvScaricaGliAvvisiDellAnno() throws Exception {
        Path d = dir("avv");
        // GetAvv needs both MODO and ANNO, otherwise RigaComando stops with RC_NO_AVVPAR before
        // any connection.
        Esito e = banco.esegui(d, "TsAt08.GetAvv", "AVV", "MODO=0", "ANNO=2024");
        assertEquals(OK, e.esito(), e.err());
        assertEquals(2, e.acbl().size());
        // Record layout: one status digit, a 20-character name, a 20-character file name, 6 date
        // digits plus a 3-digit line count, then the local path; ARI24000001.txt has two lines and
        // gives 002, PTI24000003.txt three and gives 003.
        String r = e.acbl().get(0);
        assertEquals("0", r.substring(0, 1));
        assertEquals("ARI24000001", campo(r, 1, 21));
        assertEquals("ARI24000001.txt", campo(r, 21, 41));
        assertEquals("240305002", r.substring(41, 50));
        assertEquals(d.resolve("ARI24000001.txt").toString(), campo(r, 50, r.length()));
        r = e.acbl().get(1);
        assertEquals("1PTI24000003", r.substring(0, 12));
        assertEquals("240305003", r.substring(41, 50));
        uguale(d.resolve("ARI24000001.txt"), "AVV/ARI/ARI24000001.txt");
        uguale(d.resolve("PTI24000003.txt"), "AVV/PTI/PTI24000003.txt");
    }

    @Test
    void getAvvModoScegliGiaScaricatiONuovi() throws Exception {
        Path d = dir("avm");
        // The sequence depends on state kept in the directory: MODO=1 finds nothing before any
        // download, MODO=2 downloads the one notice and then finds nothing more, after which
        // MODO=1 returns it; ANNO=2023 finds nothing for this user.
        fallito(banco.esegui(d, "TsAt08.GetAvv", "AVM", "MODO=1", "ANNO=2024"), esito(eErrori.NO_RECORD_OUT));
        assertEquals(1, banco.esegui(d, "TsAt08.GetAvv", "AVM", "MODO=2", "ANNO=2024").acbl().size());
        fallito(banco.esegui(d, "TsAt08.GetAvv", "AVM", "MODO=2", "ANNO=2024"), esito(eErrori.NO_RECORD_OUT));
        assertEquals(1, banco.esegui(d, "TsAt08.GetAvv", "AVM", "MODO=1", "ANNO=2024").acbl().size());
        fallito(banco.esegui(d, "TsAt08.GetAvv", "AVM", "MODO=0", "ANNO=2023"), esito(eErrori.NO_RECORD_OUT));
    }

    @Test
    void keyTestLeggeCodiceFiscaleESede() throws Exception {
        Path d = Banco.pulito(dir("keytest"));
        // keytool from the same Java installation creates a PKCS12 key pair in a freshly emptied
        // directory, so KeyTest has a key store to read when it runs with no arguments.
        Process k = new ProcessBuilder(Banco.JAVA.replaceFirst("java$", "keytool"), "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                "-alias", "utente", "-dname", "CN=RSSMRA80A01H501U-001", "-storetype", "PKCS12",
                "-keystore", "D:\\temp\\utente\\UTEC.P12", "-storepass", "CHANGE_ME").directory(d.toFile()).inheritIO().start();
        assertEquals(0, k.waitFor());
        Esito e = banco.java(d, "test.KeyTest", List.of());
        assertEquals(0, e.codice(), e.err());
        // The expected lines are the CN split at its dash into two parts, then the signature
        // algorithm and the key size.
        String[] righe = e.out().split("\\R");
        assertEquals("RSSMRA80A01H501U", righe[0]);
        assertEquals("001", righe[1]);
        assertEquals("SHA256withRSA", righe[2]);
        assertEquals("2048", righe[3]);
    }

    @Test
    void newAuthRichiedeGlifoEScaricaPdf() throws Exception {
        Path d = dir("new");
        Esito e = banco.esegui(d, "test.NewAuth", "NEW");
        assertEquals(OK, e.esito(), e.err());
        // NewAuth records are 593 characters: 30 for the name, 50 for the file name, a one-letter
        // kind (R for the glyph, P for the PDF), a 256-character path and 256 blank characters.
        assertEquals(2, e.acbl().size());
        String glifo = e.acbl().get(0), pdf = e.acbl().get(1);
        assertEquals(593, pdf.length());
        assertEquals("G1", campo(glifo, 0, 30));
        assertEquals("G1.glifo", campo(glifo, 30, 80));
        assertEquals("R", glifo.substring(80, 81));
        assertEquals("", campo(glifo, 81, 593));
        assertEquals("P1", campo(pdf, 0, 30));
        assertEquals("P", pdf.substring(80, 81));
        assertEquals(d.resolve("P1.pdf").toString(), campo(pdf, 81, 337));
        assertEquals("", campo(pdf, 337, 593));
        uguale(d.resolve("P1.pdf"), "NEW/succ7/P1.pdf");
        // gia' scaricato: solo con ALL, il glifo richiesto ora e' in attesa
        fallito(banco.esegui(d, "test.NewAuth", "NEW"), esito(eErrori.NOTODO));
        // Deleting the PDF before the ALL run lets uguale prove that it was downloaded again.
        Files.delete(d.resolve("P1.pdf"));
        e = banco.esegui(d, "test.NewAuth", "NEW", "ALL");
        assertEquals(1, e.acbl().size());
        assertEquals("P1", campo(e.acbl().get(0), 0, 30));
        uguale(d.resolve("P1.pdf"), "NEW/succ7/P1.pdf");
    }

    @Test
    void succ7ElaboraSucc7ESucc4() throws Exception {
        Path d = dir("suc");
        Esito e = banco.esegui(d, "Ixdanor.Succ7", "SUC");
        assertEquals(OK, e.esito(), e.err());
        assertEquals(3, e.acbl().size());
        String a7 = e.acbl().get(0), g7 = e.acbl().get(1), a4 = e.acbl().get(2);
        // Succ7 records are 603 characters: the 593-character NewAuth layout followed by a
        // 10-character document type, SUCC7 or SUCC4.
        assertEquals(603, a7.length());
        assertEquals("A7", campo(a7, 0, 30));
        assertEquals("A7.pdf", campo(a7, 30, 80));
        assertEquals("P", a7.substring(80, 81));
        assertEquals(d.resolve("A7.pdf").toString(), campo(a7, 81, 337));
        assertEquals("SUCC7", campo(a7, 593, 603));
        assertEquals("R", g7.substring(80, 81));
        assertEquals("A4", campo(a4, 0, 30));
        assertEquals("SUCC4", campo(a4, 593, 603));
        uguale(d.resolve("A7.pdf"), "SUC/succ7/A7.pdf");
        uguale(d.resolve("A4.pdf"), "SUC/succ4/A4.pdf");
        // A second run with ALL4 in the same directory lists only the SUCC4 document A4.
        e = banco.esegui(d, "Ixdanor.Succ7", "SUC", "ALL4");
        assertEquals(1, e.acbl().size());
        assertEquals("A4", campo(e.acbl().get(0), 0, 30));
    }

    @Test
    void precalcolatiScaricaLeFornitureIsaPronte() throws Exception {
        Path d = dir("isa");
        Esito e = banco.esegui(d, "Isa.Precalcolati", "ISA");
        assertEquals(OK, e.esito(), e.err());
        assertEquals(1, e.acbl().size());
        String r = e.acbl().get(0);
        // Layout of 475 characters: 30 name, 50 file name, 6 yyMMdd date digits, a 5-character
        // line count (I1 has 3 lines), a 128-character path, then 256 blank characters.
        assertEquals(475, r.length());
        assertEquals("I1", campo(r, 0, 30));
        assertEquals("I1.txt", campo(r, 30, 80));
        assertEquals("240305", r.substring(80, 86));
        assertEquals("3", campo(r, 86, 91));
        assertEquals(d.resolve("I1.txt").toString(), campo(r, 91, 219));
        assertEquals("", campo(r, 219, 475));
        uguale(d.resolve("I1.txt"), "ISA/isa/I1.txt");
    }

    @Test
    void get730ScaricaINuoviEConAllAncheIGiaScaricati() throws Exception {
        Path d = dir("p73");
        Esito e = banco.esegui(d, "Pre730.Get730", "P73");
        assertEquals(OK, e.esito(), e.err());
        assertEquals(1, e.acbl().size());
        String r = e.acbl().get(0);
        // Get730 writes the same 475-character layout as Precalcolati.
        assertEquals(475, r.length());
        assertEquals("X1", campo(r, 0, 30));
        assertEquals("240305", r.substring(80, 86));
        assertEquals(d.resolve("X1.txt").toString(), campo(r, 91, 219));
        uguale(d.resolve("X1.txt"), "P73/730/X1.txt");
        // A second run without ALL finds nothing left to do and fails with NOTODO; with ALL, the
        // already downloaded X1 is listed again.
        fallito(banco.esegui(d, "Pre730.Get730", "P73"), esito(eErrori.NOTODO));
        e = banco.esegui(d, "Pre730.Get730", "P73", "ALL");
        assertEquals(d.resolve("X1.txt").toString(), campo(e.acbl().get(0), 91, 219));
    }

    @Test
    void get7304ScaricaLeComunicazioniDellAnno() throws Exception {
        Path d = dir("r73");
        Esito e = banco.esegui(d, "R7304.Get7304", "R73", "ANNO=2019");
        assertEquals(OK, e.esito(), e.err());
        assertEquals(1, e.acbl().size());
        String r = e.acbl().get(0);
        // 7304 records are 485 characters: the 475-character layout with two more 5-character
        // counts after the total, so the path moves to 101-229.
        assertEquals(485, r.length());
        assertEquals("C1", campo(r, 0, 30));
        assertEquals("C1.txt", campo(r, 30, 80));
        assertEquals("240305", r.substring(80, 86));
        assertEquals("3", campo(r, 86, 91));
        assertEquals("2", campo(r, 91, 96));
        assertEquals("1", campo(r, 96, 101));
        assertEquals(d.resolve("C1.txt").toString(), campo(r, 101, 229));
        uguale(d.resolve("C1.txt"), "R73/7304/M7319/C1.txt");
        // With TSSSPA the first record is T1, seeded under R7319, rather than C1 from M7319.
        e = banco.esegui(d, "R7304.Get7304", "R73", "ANNO=2019", "TSSSPA");
        assertEquals("T1", campo(e.acbl().get(0), 0, 30));
    }

    @Test
    void accessoFallito() throws Exception {
        Path d = dir("login");
        // Each later keyword replaces the default that esegui puts first: a wrong pincode, an
        // unknown delegante, then a proxy port.
        Esito e = banco.esegui(d, "Pre730.Get730", "P73", "PINCODE=999");
        assertEquals(255, e.codice());
        assertTrue(e.esito().startsWith(esito(eErrori.AUTHFAIL)), e.esito());
        e = banco.esegui(d, "Pre730.Get730", "P73", "DELEGANTE=ALTRO");
        assertEquals(255, e.codice());
        // The 99 prefix followed by the main class name shows that this failure comes from an
        // exception other than TsException.
        assertTrue(e.esito().startsWith("99|Pre730.Get730") && e.esito().contains("Delegante non presente"), e.esito());
        // Nothing is expected to listen on port 1 of localhost, so the program reports
        // CONNESSIONE_FALLITA.
        fallito(banco.esegui(d, "Pre730.Get730", "P73", "PROXY=localhost:1"), esito(eErrori.CONNESSIONE_FALLITA));
    }

    @Test
    void delegantePresenteDaISuoiDocumenti() throws Exception {
        Path d = dir("del");
        Esito e = banco.esegui(d, "Pre730.Get730", "P73", "DELEGANTE=DEL");
        assertEquals(OK, e.esito(), e.err());
        assertEquals("D1", campo(e.acbl().get(0), 0, 30));
        uguale(d.resolve("D1.txt"), "DEL/730/D1.txt");
    }

    @Test
    void elenchiVuotiColMotivoEAnnoPrimaDel2017() throws Exception {
        Path d = dir("vuoti");
        // Only the code prefix comes from the enum here, because the message carries the user or
        // the year and is compared literally.
        String notodo = String.format("%02d|", eErrori.NOTODO.ordinal() + 1);
        fallito(banco.esegui(d, "Isa.Precalcolati", "ISV"), notodo + "Non risultano dati precalcolati disponibili per il contribuente ISV");
        fallito(banco.esegui(d, "R7304.Get7304", "R73", "ANNO=2020"), notodo + "Non risultano dati disponibili per l'anno 2020");
        // ANNO=2016 is rejected as invalid, while ANNO=2020 above passes that check and only finds
        // no data.
        fallito(banco.esegui(d, "R7304.Get7304", "R73", "ANNO=2016"), esito(eErrori.ANNO7304_NONVALIDO));
    }
}
