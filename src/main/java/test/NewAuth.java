/*
 * Runs a batch job whose steps each go through a Connettore. It authenticates, fetches the RSucc7
 * records, requests or downloads something for each record by its "stato", collects one
 * fixed-width line per handled record and writes those lines out. After each Connettore step it
 * checks co.fatal and exits with -1, so a later step never runs on a failed earlier one. Empty
 * results are reported through Gerrori as NOTODO, and success writes "00|Operazione Completata"
 * before exit 0.
 */
package test;

import Ixdanor.RSucc7;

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

public class NewAuth {
	static private Gerrori err;
	static private Class classe=NewAuth.class;
	static private IVideo vi;
	static private SimpleDateFormat dateformat=new SimpleDateFormat("yyMMdd");
	
	public static void main(String[] args) {
		RigaComando rc=new RigaComando(args,false,classe,"Utilizzo : "+classe.getCanonicalName()+" USER PASSWORD DIR PINCODE <DELEGANTE=XXX> <DEBUG> <PROXY=PROXYIP:PROXYPORT>");
		vi=rc.video;
		vi.setVisible(true); 
		Connettore co= new Connettore(classe,rc,vi);
		vi.settalabel("Autenticazione");
		vi.avanza(25);
		// Nuova Autenticazione
		co.nuovaAutenticazione();
		// The fatal flag is read right after each call because the calls report failure through it
		// rather than by throwing.
		if (co.fatal) System.exit(-1);
		vi.avanza(25);
		vi.settalabel("Recupero Succ7");
		
		List<RSucc7> recuperaSucc7 = co.recuperaSucc7();
			if (co.fatal) System.exit(-1);
			if (recuperaSucc7.size()==0) {
				err=new Gerrori(new TsException(TsException.eErrori.NOTODO),classe);
				err.scrivierrore(rc.esito);
				System.exit(-1);
				}
	
		vi.avanza(25);
		vi.settalabel("Elaborazione Succ7");
		List<String> acbl= new ArrayList<String>();
		boolean all=java.util.Arrays.asList(args).contains("ALL");
		vi.settalabel("Recupero Ixdanor Succ7");
			for (RSucc7 s7:recuperaSucc7) {
				// A null "stato" is skipped before equals is called, and "3" or "-1" are never
				// handled. "2" always gets a glifo request, and "0" gets a pdf download. Any other
				// value is handled only when "ALL" is among the arguments; for example, "1" is
				// skipped without ALL and downloaded with it.
				if (s7.get("stato")==null) continue;
				if (s7.get("stato").equals("3") || s7.get("stato").equals("-1")) continue;
				if (s7.get("stato").equals("2")) {
					vi.videolog("Richiesta glifo per protocollo "+s7.get("protocollo"));
					co.richiestaGlifosucc7(s7);
					popolaRecord(acbl,s7);
					continue;
					}
				if (all || s7.get("stato").equals("0")) {
					vi.videolog("Download pdf per protocollo "+s7.get("protocollo"));
					co.recuperaPdfSucc7(s7);
					popolaRecord(acbl,s7);
					}
				}
			// When no record was handled, nothing is written and the run ends as NOTODO.
			if (acbl.isEmpty()) {
				err=new Gerrori(new TsException(TsException.eErrori.NOTODO),classe);
				err.scrivierrore(rc.esito);
				System.exit(-1);
				}
		co.scriviuscitacassetto(acbl);
		if (co.fatal) System.exit(-1);
		vi.avanza(100);
		// Fine recupero ixdanor
		// Termino comunque
		co.spegni();
		//Significa che l'operazione si e' conclusa correttamente
		err=new Gerrori();
		err.seterrore("00|Operazione Completata");
		err.scrivierrore(rc.esito);
		System.exit(0);
		} // After Main

	public static void popolaRecord(List<String> acbl, RSucc7 s7) {
		// Each line is 30+50+1+256+256 = 593 characters, with every field padded or cut to its
		// width.
		acbl.add(formatString(s7.get("protocollo"),30)
				+formatString(s7.get("fileInviato"),50)
				+formatString(s7.get("tipoOperazione"),1)
				+formatString(s7.get("file"),256)
				+formatString(s7.get("error"),256));
	}
	
	/* (non-Javadoc)
	 * Formatta a stringa
	 */
	public static String formatString(Object in,int len) {
		String format="s";
		// A null value becomes an empty string, so its field is all spaces.
		if (in==null) in=("");
		if (in instanceof String) {
			// A string is trimmed and cut only when its trimmed length exceeds len; for example
			// "ABCDEF" at width 3 becomes "ABC".
			if (((String)in).trim().length()>len) { in=((String)in).trim().substring(0,len); }
			format="%-"+len+"s";
			}
		else if (Integer.class.isInstance(in)) format="%0"+len+"d";
		else if (in instanceof Date) { in=dateformat.format((Date) in); format="%-"+len+"s"; } 
		// An Integer is zero-padded, so 42 at width 5 gives "00042", and a Date is first written
		// as yyMMdd.
		return String.format(format, in); 
		}

	}
