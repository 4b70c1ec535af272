package uty;

import java.awt.GraphicsEnvironment;
import java.io.File;

/**
 * <p>Descrizione : Analisi riga comando
 * <p>USER PASSWORD DIR seguiti da parole chiave (PINCODE=, DELEGANTE=, MODO=, ANNO=, PROXY=,
 * PROXYUSER=, PROXYPWD=, TIMEOUT=, SOTIMEOUT=, NEWPWD=) e opzioni (HTML, DEBUG, TSSSPA). Le altre
 * parole restano al programma che le legge.
 *
 */
public class RigaComando {
	//***************************
	//* Variabili
	//***************************
	public String utente;
	public String password;
	public String dirtemp;
	public String esito;
	public String acbl;
	public String pincode;
	public String delegante="";
	public String avvmodo;
	public String avvanno;
	public String proxyh="";
	public int proxyp=0;
	public String proxyuser;
	public String proxypwd;
	public int timeout=0;
	public int sotimeout=0;
	public String newpwd;
	public boolean html=false;
	public boolean debug=false;
	public boolean tssspa=false;
	public IVideo video;

	//***************************
	//* Costruttori
	//***************************
	/**
	 * Senza almeno tre argomenti o con un direttorio inesistente non c'e' dove scrivere l'esito:
	 * errore e utilizzo vanno su standard error. Gli errori successivi vanno nel file esito. In
	 * entrambi i casi il programma termina con -1.
	 */
	public RigaComando(String[] args, boolean novideo, Class classe, String utilizzo) {
		if (args.length<3) fine(new TsException(TsException.eErrori.ARGNV), utilizzo);
		utente=args[0];
		password=args[1];
		dirtemp=args[2];
		if (!new File(dirtemp).isDirectory()) fine(new TsException(TsException.eErrori.INVALID_DIR), utilizzo);
		esito=dirtemp+File.separator+"esito";
		acbl=dirtemp+File.separator+"acbl";
		try {
			for (int i=3; i<args.length; i++) {
				String arg=args[i];
				String valore=arg.substring(arg.indexOf('=')+1);
				if (arg.startsWith("PINCODE=")) pincode=valore;
				else if (arg.startsWith("DELEGANTE=")) {
					if (valore.trim().equals("")) throw new TsException(TsException.eErrori.INVALID_DELEGANTE);
					delegante=valore.trim();
					}
				else if (arg.startsWith("MODO=")) avvmodo=valore;
				else if (arg.startsWith("ANNO=")) avvanno=valore;
				else if (arg.startsWith("PROXY=")) {
					String[] proxy=valore.split(":");
					if (proxy.length!=2 || proxy[0].trim().equals("")) throw new TsException(TsException.eErrori.INVALID_PHOST);
					proxyh=proxy[0].trim();
					try { proxyp=Integer.parseInt(proxy[1].trim()); }
					catch (NumberFormatException nfe) { throw new TsException(TsException.eErrori.INVALID_PPORT); }
					if (proxyp<=0 || proxyp>65535) throw new TsException(TsException.eErrori.INVALID_PPORT);
					}
				else if (arg.startsWith("PROXYUSER=")) proxyuser=valore;
				else if (arg.startsWith("PROXYPWD=")) proxypwd=valore;
				else if (arg.startsWith("TIMEOUT=")) timeout=numero(valore);
				else if (arg.startsWith("SOTIMEOUT=")) sotimeout=numero(valore);
				else if (arg.startsWith("NEWPWD=")) newpwd=valore;
				else if (arg.equals("HTML")) html=true;
				else if (arg.equals("DEBUG")) debug=true;
				else if (arg.equals("TSSSPA")) tssspa=true;
				}
			if (pincode==null) throw new TsException(TsException.eErrori.RC_NO_PINCODE);
			if (classe.getCanonicalName().equals("TsAt08.GetAvv") && (avvmodo==null || avvanno==null))
				throw new TsException(TsException.eErrori.RC_NO_AVVPAR);
			if (classe.getCanonicalName().equals("R7304.Get7304") && avvanno==null)
				throw new TsException(TsException.eErrori.ANNO7304_NONSPECIFICATO);
			}
		catch (TsException te) {
			Gerrori err=new Gerrori(te, classe);
			err.scrivierrore(esito);
			System.exit(-1);
			}
		if (novideo || GraphicsEnvironment.isHeadless()) video=new NoVideo(this);
		else video=new Video(this);
		}

	//***************************
	//* Metodi di utilità
	//***************************
	private static int numero(String valore) throws TsException {
		try { return Integer.parseInt(valore.trim()); }
		catch (NumberFormatException nfe) { throw new TsException(TsException.eErrori.TIMEOUT_NOT_NUMERIC); }
		}

	private static void fine(TsException te, String utilizzo) {
		System.err.println(te.getMessage());
		System.err.println(utilizzo);
		System.exit(-1);
		}
	}
