/*
 * Checks that the given credentials can log in. It authenticates and exits with -1 if that step is
 * fatal; otherwise it logs out, shuts the connector down and writes "00|Operazione Completata" to
 * the esito target before exiting 0.
 */
package TsAt08;

import uty.Connettore;
import uty.Gerrori;
import uty.IVideo;
import uty.RigaComando;

public class Chkpwd {
    private static Gerrori err;
    /**
     * The class object is obtained by creating a Chkpwd instance with the default constructor.
     */
    private static Class classe = new Chkpwd().getClass();
    private static IVideo vi;
      
    public static void main(String[] args) {
        
       
        RigaComando rc = new RigaComando(args,false,classe, "Utilizzo : " + classe.getCanonicalName() + " USER PASSWORD DIR <DELEGANTE=XXXXXX> <HTML> <DEBUG> <PROXY=PROXYIP:PROXYPORT>");
        
        vi=rc.video;
        
        vi.setVisible(true);
        Connettore co=new Connettore(classe,rc,vi);
        vi.settalabel("Autenticazione");
        vi.avanza(50);
        co.autenticanew();
        if (co.fatal) {
            System.exit(-1);
        }
        
        vi.avanza(25);
        co.logoutcatasto();
        co.spegni();
        vi.avanza(25);
        err = new Gerrori();
        err.seterrore("00|Operazione Completata");
        err.scrivierrore(rc.esito);
        System.exit(0);
        
    }
    
}
