package uty;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <p>Descrizione : Gestione esito
 * <p>L'esito e' una riga "codice|testo": "00|..." operazione riuscita, da una TsException il
 * codice e' l'ordinale dell'errore piu' uno su due cifre, da ogni altra eccezione 99.
 *
 */
public class Gerrori {
	//***************************
	//* Variabili
	//***************************
	private String errore="";

	//***************************
	//* Costruttori
	//***************************
	public Gerrori() { ; }

	public Gerrori(Throwable t, Class classe) {
		if (t instanceof TsException) {
			TsException te=(TsException) t;
			errore=String.format("%02d|%s", te.errore.ordinal()+1, te.getMessage());
			}
		else errore="99|"+classe.getCanonicalName()+" : "+t.toString();
		}

	//***************************
	//* Metodi di utilità
	//***************************
	/* (non-Javadoc)
	 * Imposta l'esito cosi' com'e'
	 */
	public void seterrore(String errore) { this.errore=errore; }

	/* (non-Javadoc)
	 * Riscrive il file di esito con la riga e la stampa su standard error
	 */
	public void scrivierrore(String file) {
		System.err.println(errore);
		try (FileOutputStream fout=new FileOutputStream(file)) {
			fout.write((errore+"\r\n").getBytes());
			}
		catch (IOException io) {
			io.printStackTrace();
			}
		}
	}
