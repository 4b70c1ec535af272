package uty;

/**
 * <p>Descrizione : Video Fittizzio
 *
 */
public class NoVideo implements IVideo {

	//***************************
	//* Metodi di utilità
	//***************************
	/* (non-Javadoc)
	 * Nessun pannello dei messaggi
	 */
	public NoVideo(RigaComando rc) { ; }

	/**
	 * Every method is a no-op, so callers can drive progress and logging without a window.
	 */
	public void avanza(int perc) { ; } 
	
	public void avanza(int numerorecord,float incremento) { ; }

	public void settalabel(String label) { ; }
	
	public void videolog(String stringa) { ; } 
	
	@Override
	public void setVisible(boolean visibile) {
		
	}


}
