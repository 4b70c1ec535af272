/*
 * Command-line job that authenticates, gathers Succ7 and Succ4 rows as RSucc7 maps, requests a
 * glyph or downloads the pdf for each eligible row, and writes one fixed-width record per handled
 * row through Connettore. A fatal connector step or an empty list exits with -1; success writes
 * "00|Operazione Completata" to the esito target and exits 0.
 */
package Ixdanor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import uty.Connettore;
import uty.Gerrori;
import uty.IVideo;
import uty.RigaComando;
import uty.TsException;

public class Succ7 {

    private static Gerrori err;
    private static Class classe = Succ7.class;
    private static IVideo vi;
    private static SimpleDateFormat dateformat = new SimpleDateFormat("yyMMdd");

    public static void main(String[] args) {

        RigaComando rc = new RigaComando(args, false, classe, "Utilizzo : " + classe.getCanonicalName() + " USER PASSWORD DIR PINCODE <DELEGANTE=XXX> <DEBUG> <PROXY=PROXYIP:PROXYPORT>");
        vi = rc.video;

        vi.setVisible(true);
        Connettore co = new Connettore(classe, rc, vi);
        vi.settalabel("Autenticazione");
        vi.avanza(25);
        co.nuovaAutenticazione();
        if (co.fatal) {
            System.exit(-1);
        }

        vi.avanza(25);
        vi.settalabel("Recupero Succ7");
        List<RSucc7> recuperaSucc7 = co.recuperaSucc7();
        if (co.fatal) {
            System.exit(-1);
        }
        recuperaSucc7.addAll(co.recuperaSucc4());
        if (recuperaSucc7.isEmpty()) {
            err = new Gerrori(new TsException(TsException.eErrori.NOTODO), classe);
            err.scrivierrore(rc.esito);
            System.exit(-1);
        }
        vi.avanza(25);
        vi.videolog("Elaborazione Succ7 - Succ4");
        List<String> acbl = new ArrayList<String>();
        List<String> scaricaSempre = new ArrayList<String>();
        // The ALL and ALL4 arguments force the download of rows whose tipoDoc is SUCC7 or SUCC4,
        // even when their stato is 1.
        if (Arrays.asList(args).contains("ALL")) {
            scaricaSempre.add("SUCC7");
        }
        if (Arrays.asList(args).contains("ALL4")) {
            scaricaSempre.add("SUCC4");
        }
        vi.settalabel("Recupero Ixdanor Succ7 - Succ4");
        // The codes come from RSucc7: missing, -1 and 3 are skipped, 2 asks for the glyph, 0
        // always downloads the pdf, and 1 downloads only when its tipoDoc is forced.
        for (RSucc7 s7 : recuperaSucc7) {
            //recupera anche le Succ4!
            if (s7.get("stato") == null || s7.get("stato").equals("3") || s7.get("stato").equals("-1")) {
                continue;
            }
            if (s7.get("stato").equals("2")) {
                //richiesta glifo disponibile
                vi.videolog("Richiesta glifo per protocollo " + s7.get("protocollo"));
                co.richiestaGlifosucc7(s7);
                popolaRecord(acbl, s7);
            } else {
                //scarica la pratica se in stato 0 o se richiesto per il tipo documento
                if (s7.get("stato").equals("0") || scaricaSempre.indexOf(s7.get("tipoDoc").toUpperCase()) >= 0) {
                    vi.videolog("Download pdf per protocollo " + s7.get("protocollo"));
                    co.recuperaPdfSucc7(s7);
                    popolaRecord(acbl, s7);
                }
            }

        }

        // Every row may have been skipped, so an empty record list is reported as nothing to do.
        if (acbl.isEmpty()) {
            err = new Gerrori(new TsException(TsException.eErrori.NOTODO), classe);
            err.scrivierrore(rc.esito);
            System.exit(-1);
        }

        co.scriviuscitacassetto(acbl);
        if (co.fatal) {
            System.exit(-1);
        }

        vi.avanza(100);
        co.spegni();

        err = new Gerrori();
        err.seterrore("00|Operazione Completata");
        err.scrivierrore(rc.esito);
        System.exit(0);

    }

    /**
     * When every field fits, each record is 603 characters: protocollo 30, fileInviato 50,
     * tipoOperazione 1, file 256, error 256 and tipoDoc 10, all left-justified and space-padded.
     */
    public static void popolaRecord(List<String> acbl, RSucc7 s7) {
        // popola il record
        acbl.add(formatString(s7.get("protocollo"), 30) + formatString(s7.get("fileInviato"), 50) + formatString(s7.get("tipoOperazione"), 1) + formatString(s7.get("file"), 256) + formatString(s7.get("error"), 256) + formatString(s7.get("tipoDoc"), 10));
    }

    /**
     * A String is cut to its first len trimmed characters only when the trimmed text is longer
     * than len, then left-justified with spaces; null becomes empty, so (null, 3) gives three
     * spaces. An Integer is zero-padded, so 42 with len 5 gives 00042, and a Date becomes yyMMdd
     * first.
     */
    public static String formatString(Object in, int len) {
        String format = "s";
        if (in == null) {
            in = "";
        }
        if (in instanceof String) {
            if (((String) in).trim().length() > len) {
                in = ((String) in).trim().substring(0, len);
            }
            format = "%-" + len + "s";
        } else if (Integer.class.isInstance(in)) {
            format = "%0" + len + "d";
        } else if (in instanceof Date) {
            in = dateformat.format((Date) in);
            format = "%-" + len + "s";
        }
        return String.format(format, in);
    }

}
