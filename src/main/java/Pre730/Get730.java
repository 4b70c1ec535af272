/*
 * Fetches the 730 items listed by recupera730 after authentication and writes one fixed-width line
 * per fetched item through scriviuscitacassetto. Each Precomp730 whose statoric is not null, "-1"
 * or "2" is fetched with recuperafile730; without ALL only "0" qualifies. An empty list, or no
 * line built, is reported as NOTODO with exit -1. A fatal flag after authentication, listing or
 * writing also ends the process with -1.
 */
package Pre730;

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

public class Get730
{
private static Gerrori err;
private static Class classe=new Get730().getClass(); 
private static IVideo vi;
static private SimpleDateFormat dateformat=new SimpleDateFormat("yyMMdd");

public static void main(String[] args)
  {
//Utilizzo : Get730 USERNAME PASSWORD DIRETTORIO <DEBUG> <"PROXY=PROXYHOST:PROXYPORT">
  
  RigaComando rc=
    new RigaComando(args, false, classe, "Utilizzo : " +
		                                        classe.getCanonicalName() + " USERNAME PASSWORD DIRETTORIO " +
                                                    "<DEBUG> <\"PROXY=PROXYHOST:PROXYPORT\">");

  
 
  vi=rc.video;
  vi.setVisible(true);
  Connettore co=new Connettore(classe,rc,vi);    
  
  //autentica con username e password
  vi.settalabel("Autenticazione");
  vi.avanza(25);
co.autenticanew();
  if(co.fatal)System.exit(-1);
  
  vi.settalabel("Controllo Deleganti");
  vi.avanza(50);



  vi.settalabel("Recupero elenco 730");
  List<Precomp730> p730=co.recupera730();

  if(co.fatal)System.exit(-1);
  List<String> acbl=new ArrayList<String>();
  // An empty list ends here with NOTODO and no reason text.
  if(p730.isEmpty())
    {
    err=new Gerrori(new TsException(TsException.eErrori.NOTODO),classe);
    err.scrivierrore(rc.esito);
    System.exit(-1);
    }  
  
  
  boolean all=Arrays.asList(args).contains("ALL");
  vi.settalabel("Recupero file 730");
  for(Precomp730 p7:p730)
    {
    if(p7.get("statoric")==null || p7.get("statoric").equals("-1") || p7.get("statoric").equals("2"))continue;
    // Status 1 is fetched and listed only with ALL.
    if(!all && !p7.get("statoric").equals("0"))continue;
    co.recuperafile730(p7);
    
    
    String df=null;
    Date indate=null;
    // If datafornitura is missing or not in dd/MM/yy form, the exception is swallowed and df stays
    // null, giving six blanks in the line.
    try
      { 
      indate=new SimpleDateFormat("dd/MM/yy").parse(p7.get("datafornitura").trim());
      df=formatString(indate,6);
      }
    catch(Throwable e)
      {
      }
    // Each line is 30+50+6+5+128+256 = 475 characters when every field fits its width.
    acbl.add(formatString(p7.get("protocollo"),30)+
             formatString(p7.get("nomefile"),50)+
             formatString(df,6)+
             formatString(p7.get("documenti"),5)+
             formatString(p7.get("file"),128)+
             formatString(p7.get("error"),256));
    }
  if(acbl.isEmpty())
    {
    err=new Gerrori(new TsException(TsException.eErrori.NOTODO),classe);
    err.scrivierrore(rc.esito);
    System.exit(-1);
    }  
  co.scriviuscitacassetto(acbl);
  if(co.fatal)System.exit(-1);

  vi.avanza(100);

  co.spegni();
  err=new Gerrori();
  err.seterrore("00|Operazione Completata");
  err.scrivierrore(rc.esito);
  System.exit(0);
  }

  /**
   * Fits a value to width len. A null becomes blanks. A String longer than len after trimming is
   * cut to len, then left-justified. An Integer is zero-filled, so 7 at width 3 gives "007". A
   * Date is rendered as yyMMdd.
   */
  static public String formatString(Object in, int len)
    {
    String format="s";
    if(in==null)
      in="";
    if(in instanceof String)
      {
      if(((String)in).trim().length()>len)
        in=((String)in).trim().substring(0,len);
      format="%-"+len+"s";
      }
    else if(Integer.class.isInstance(in))
      {
      format="%0"+len+"d";
      }
    else if(in instanceof Date)
      {
      in=dateformat.format((Date)in);
      format="%-"+len+"s";
      }
    
    return String.format(format, in);
    }


}
