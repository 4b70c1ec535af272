/*
 * Downloads the precomputed items listed after authentication and writes one fixed-width line per
 * fetched item. recuperaIsaPrecalcolati yields RPrecalcolati records. Each record that passes the
 * statoric filter is fetched with recuperafileIsaPrecalcolati and formatted into a line for
 * scriviuscitacassetto. An empty list, or no selected record, is reported as NOTODO through
 * Gerrori with exit -1. A fatal flag after any Connettore step also exits with -1.
 */
package Isa;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.htmlparser.jericho.Element;

import uty.Connettore;
import uty.Gerrori;
import uty.IVideo;
import uty.RigaComando;
import uty.TsException;

public class Precalcolati
{
  private static Gerrori err;
  private static Class classe=new Precalcolati().getClass(); 
  private static IVideo vi;
  /**
   * Lets formatString turn a Date into six digits, so 5 March 2019 becomes 190305.
   */
  static private SimpleDateFormat dateformat=new SimpleDateFormat("yyMMdd");

public static void main(String[] args)
    {

    RigaComando rc=
      new RigaComando(args, false, classe, "Utilizzo : " +
 		                                        classe.getCanonicalName() + " USERNAME PASSWORD DIRETTORIO " +
                                                    "PINCODE=xxxxx <DELEGANTE=xxxxx> <DEBUG> <\"PROXY=PROXYHOST:PROXYPORT\">");
 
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
    
    
    vi.settalabel("Recupero Isa19 Precalcolati");
    List<RPrecalcolati> precalcolati=co.recuperaIsaPrecalcolati();

    if(co.fatal)System.exit(-1);
    List<String> acbl=new ArrayList<String>();
    if(precalcolati.isEmpty())
      {
      TsException te= new TsException(TsException.eErrori.NOTODO);
      
      // cerca il primo testo non vuoto dentro i blocchi di errore della pagina
      List<Element> li=co.s.getAllElements("id", "errore", false);
      boolean esci=false;
      // The id "errore" is matched ignoring case, because the third argument is false. The first
      // strong element with non-blank text becomes the reason, and esci stops the outer loop as
      // well. With no match, NOTODO is written without a reason.
      if(li!=null && !li.isEmpty())
        {
        List<Element> strong=null;
        for(Element div:li)
          {
          if(esci)break;
          strong=div.getAllElements("strong");
          if(strong==null)continue;
          for(Element e:strong)
            {
            if(e.getTextExtractor().toString().trim().length()>0)
              {
              te.setSmotivo(e.getTextExtractor().toString().trim());
              esci=true;
              break;
              }
            }  
          }
        }
      err=new Gerrori(te,classe);
      err.scrivierrore(rc.esito);
      System.exit(-1);
      }  

    boolean all=Arrays.asList(args).contains("ALL");
    vi.settalabel("Recupero Isa Precalcolati");
    for(RPrecalcolati precalcolato:precalcolati)
      {
      // Records with no statoric, or with "-1" or "2", are never fetched. Without ALL only "0"
      // goes on; with ALL any other value, such as "1", goes on too.
      if(precalcolato.get("statoric")==null || precalcolato.get("statoric").equals("-1") || precalcolato.get("statoric").equals("2"))continue;
      if(!all && !precalcolato.get("statoric").equals("0"))continue;
      co.recuperafileIsaPrecalcolati(precalcolato);
      
      String df=null;
      Date indate=null;
      // A missing or unparseable datafornitura is swallowed and leaves df null, so that column
      // becomes six blanks. For example, "05/03/19" yields 190305.
      try
        { 
        indate=new SimpleDateFormat("dd/MM/yy").parse(precalcolato.get("datafornitura").trim());
        df=formatString(indate,6);
        }
      catch(Throwable e)
        {
        }

      // The widths 30+50+6+5+128+256 give 475 characters per line.
      acbl.add(formatString(precalcolato.get("protocollo"),30)+
               formatString(precalcolato.get("nomefile"),50)+
               formatString(df,6)+
               formatString(precalcolato.get("documenti"),5)+
               
               formatString(precalcolato.get("file"),128)+
               formatString(precalcolato.get("error"),256));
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
   * Fits a value to width len. A null becomes blanks. A String whose trimmed length exceeds len is
   * trimmed and cut, then left-justified, so ("ABC",5) gives "ABC  ". An Integer is zero-filled,
   * so (42,5) gives "00042". A Date is rendered as yyMMdd.
   */
  public static String formatString(Object in, int len)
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
