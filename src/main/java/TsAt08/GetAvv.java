/*
 * Fetches two lists of notices through Connettore.recavv, first with type 0 and then type 1, using
 * the MODO and ANNO arguments. Each entry map becomes a fixed-width text line led by that type
 * digit. The lines are written with scriviuscitaat after logout. A fatal connector step, a
 * malformed entry or an empty result exits with -1; otherwise the success code is written and the
 * job exits 0.
 */
package TsAt08;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uty.Connettore;
import uty.Gerrori;
import uty.IVideo;
import uty.RigaComando;
import uty.TsException;

public class GetAvv {

    private static Gerrori err;
    private static Class classe = new GetAvv().getClass();
    private static IVideo vi;

    public static void main(String[] args) {

        RigaComando rc = new RigaComando(args, false, classe, "Utilizzo : " + classe.getCanonicalName() + " USERNAME PASSWORD DIRETTORIO MODO=0|1|2 ANNO=XXXX <DELEGANTE=<XXXX> <DEBUG> <\"PROXY=PROXYHOST:PROXYPORT\">");

        vi = rc.video;

        vi.setVisible(true);

        Connettore co = new Connettore(classe, rc, vi);

        vi.settalabel("Autenticazione");
        co.autenticanew();
        if (co.fatal) {
            System.exit(-1);
        }

        List<String> uscita = new ArrayList<>();
        // avvmodo and avvanno are parsed here, outside the try blocks, so a non-numeric value
        // throws a NumberFormatException that nothing in main catches.
        List<Map> ritorno = co.recavv(0, Integer.parseInt(rc.avvmodo), Integer.parseInt(rc.avvanno));
        if (co.fatal) {
            System.exit(-1);
        }
        //estraggo i tag importanti
        try {
            for (Map elemento : ritorno) {
                String data[] = elemento.get("datafornitura").toString().split("/");
                // The line holds the type digit, then protocollo and nomefile each padded to 20,
                // then the datafornitura parts in reverse order as two-digit numbers. After that
                // come documenti zero-padded to 3 and nomedown padded to 64; for example,
                // "05/11/23" becomes 231105.
                uscita.add(String.format("0%-20s%-20s%02d%02d%02d%03d%-64s", elemento.get("protocollo")
                        , elemento.get("nomefile")
                        , Integer.parseInt(data[2])
                        , Integer.parseInt(data[1])
                        , Integer.parseInt(data[0])
                        , Integer.parseInt(elemento.get("documenti").toString())
                        , elemento.get("nomedown")));
            }

        } catch (Throwable t) {
            // Any failure while reading an entry, such as a missing key or a date with fewer than
            // three parts, ends the job through Gerrori.
            err = new Gerrori(t, classe);
            err.scrivierrore(rc.esito);
            System.exit(-1);
        }
        ritorno = co.recavv(1, Integer.parseInt(rc.avvmodo), Integer.parseInt(rc.avvanno));
        if (co.fatal) {
            System.exit(-1);
        }
        //estraggo i tag importanti
        try {
            for (Map elemento : ritorno) {
                String data[] = elemento.get("datafornitura").toString().split("/");
                uscita.add(String.format("1%-20s%-20s%02d%02d%02d%03d%-64s", elemento.get("protocollo")
                        , elemento.get("nomefile")
                        , Integer.parseInt(data[2])
                        , Integer.parseInt(data[1])
                        , Integer.parseInt(data[0])
                        , Integer.parseInt(elemento.get("documenti").toString())
                        , elemento.get("nomedown")));
            }

        } catch (Throwable t) {
            err = new Gerrori(t, classe);
            err.scrivierrore(rc.esito);
            System.exit(-1);
        }

        if (uscita.isEmpty()) {
            err = new Gerrori(new TsException(TsException.eErrori.NO_RECORD_OUT), classe);
            err.scrivierrore(rc.esito);
            System.exit(-1);
        }

        co.logoutat();
        co.spegni();
        co.scriviuscitaat(uscita);
        if (co.fatal) {
            System.exit(-1);
        }

        err = new Gerrori();
        err.seterrore("00|Operazione Completata");
        err.scrivierrore(rc.esito);
        System.exit(0);

    }

}
