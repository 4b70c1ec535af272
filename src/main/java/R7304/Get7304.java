/*
 * Fetches the 730/4 items for a given year and writes one fixed-width line per fetched item. ANNO
 * is checked and turned into a code such as R7319, which is printed and passed to recupera7304.
 * After authentication, each R7304_2 record that passes the statoric filter is fetched with
 * recuperafile7304 and formatted with formatString. The lines go to scriviuscitacassetto. An empty
 * list, or no selected record, ends with NOTODO and exit -1; a bad year ends with
 * ANNO7304_NONVALIDO.
 */
package R7304;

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

public class Get7304
{
private static Gerrori err;
private static Class classe=new Get7304().getClass(); 
private static IVideo vi;
static private SimpleDateFormat dateformat=new SimpleDateFormat("yyMMdd");
static private int anno;

public static void main(String[] args)
  {
//Utilizzo : Get7304 USERNAME PASSWORD DIRETTORIO PINCODE=xxxxx ANNO=Numeric <DELEGANTE=xxxxx> <DEBUG> <"PROXY=PROXYHOST:PROXYPORT">
  
  RigaComando rc=
    new RigaComando(args, false, classe, "Utilizzo : " +
		                                        classe.getCanonicalName() + " USERNAME PASSWORD DIRETTORIO " +
                                                    "PINCODE=xxxxx ANNO=Numeric <DELEGANTE=xxxxx> <DEBUG> <\"PROXY=PROXYHOST:PROXYPORT\">");

  try
    {
    // A non-numeric ANNO, or a year before 2017, lands in the catch. ANNO=2019 gives anno 19,
    // while ANNO=2016 gives 16 and is rejected.
    anno=Integer.parseInt(rc.avvanno);
    anno=anno-2000;
    if(anno<17)throw(new NumberFormatException("Anno inferiore a 2017"));
    
    }
  catch(NumberFormatException nfe)
    {
    err=new Gerrori(new TsException(TsException.eErrori.ANNO7304_NONVALIDO),classe);
    err.scrivierrore(rc.esito);
    System.exit(-1);
    }
  // The prefix is R when rc.tssspa is true and M otherwise, and the year is zero-padded to two
  // digits, so 2019 gives R7319 or M7319.
  System.out.println(String.format("%s73%02d",rc.tssspa?"R":"M", anno));
 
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



  vi.settalabel("Recupero elenco 730/4");
  List<R7304_2> r7304=co.recupera7304(String.format("%s73%02d",rc.tssspa?"R":"M", anno));

  if(co.fatal)System.exit(-1);
  List<String> acbl=new ArrayList<String>();
  if(r7304.isEmpty())
    {
    TsException te= new TsException(TsException.eErrori.NOTODO);
    
    // The first strong element whose lowercased text starts with the no-data phrase supplies the
    // reason. If none matches, NOTODO is written without one.
    List<Element> li=co.s.getAllElements("strong");
    for(Element e:li)
      {
      if(e.getTextExtractor().toString().trim().toLowerCase().startsWith("non risultano dati disponibili per l"))
        {
        te.setSmotivo(e.getTextExtractor().toString().trim());
        break;
        }
      }
      
    
    err=new Gerrori(te,classe);
    err.scrivierrore(rc.esito);
    System.exit(-1);
    }  
  
  boolean all=Arrays.asList(args).contains("ALL");
  vi.settalabel("Recupero file 730/4");
  for(R7304_2 p7:r7304)
    {
    // Without ALL only statoric "0" is fetched; with ALL every value except null, "-1" and "2" is
    // fetched.
    if(p7.get("statoric")==null || p7.get("statoric").equals("-1") || p7.get("statoric").equals("2"))continue;
    if(!all && !p7.get("statoric").equals("0"))continue;
    co.recuperafile7304(p7);
    
    
    String df=null;
    Date indate=null;
    try
      { 
      indate=new SimpleDateFormat("dd/MM/yy").parse(p7.get("datafornitura").trim());
      df=formatString(indate,6);
      }
    catch(Throwable e)
      {
      }

    // The documentiOk and documentiKo columns are added here, so a line is 30+50+6+5+5+5+128+256 =
    // 485 characters.
    acbl.add(formatString(p7.get("protocollo"),30)+
             formatString(p7.get("nomefile"),50)+
             formatString(df,6)+
             formatString(p7.get("documenti"),5)+
             formatString(p7.get("documentiOk"),5)+
             formatString(p7.get("documentiKo"),5)+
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
   * A null becomes blanks. A String is trimmed and cut when longer than len, then left-justified.
   * An Integer is zero-filled. A Date becomes yyMMdd, so a datafornitura of "05/03/19" parsed
   * above yields 190305.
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
