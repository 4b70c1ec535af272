/*
 * Runs login and logout a set number of times. Each pass builds a fresh Connettore, calls
 * autenticanew, exits with -1 if fatal is set, then calls logoutcf and spegni. Afterwards a
 * success message goes through Gerrori to rc.esito and the process exits with 0.
 */
package CDtest;

import uty.Connettore;
import uty.Gerrori;
import uty.IVideo;
import uty.RigaComando;

public class Chkpwd
{
  private static Gerrori err;
  private static Class classe=new Chkpwd().getClass(); 
  private static IVideo vi;

  
  public static void main(String[] args)
    {
    int iter=1;
    RigaComando rc=
      new RigaComando(args, false, classe, "Utilizzo : " +
    		                                        classe.getCanonicalName() + " USER PASSWORD DIR " +
                                                    "<DELEGANTE=XXX> <HTML> <DEBUG> <PROXY=PROXYIP:PROXYPORT>");
     
    // Only the first argument starting with ITER= counts. If that argument is "ITER=" or "ITER=x",
    // the parse fails and iter stays 1. ITER=0 skips the loop but still reports success.
    for(String arg:args){
      if(!arg.startsWith("ITER="))continue;
      try
        {
        iter=Integer.parseInt(arg.split("=", -1)[1]);
        }
      catch(NumberFormatException e)
        {
        }
      break;
      }
   
    vi=rc.video;
    
    vi.setVisible(true);
    while(iter>0){
      System.err.println("******* Iterazione      : "+iter);
      Connettore co=new Connettore(classe,rc,vi);    
      vi.settalabel("Autenticazione");
      vi.avanza(50);
      co.autenticanew();
      if(co.fatal)System.exit(-1);
      
      
      co.logoutcf();
      vi.avanza(25);
      
      co.spegni();
      System.err.println("******* Fine Iterazione : "+iter);
      iter--;

      }
    vi.avanza(25);
    err=new Gerrori();
    err.seterrore("00|Operazione Completata");
    err.scrivierrore(rc.esito);

    System.exit(0);
    }
  }
