package uty;

/**
 * <p>Descrizione : Interfaccia del pannello dei messaggi (Video, NoVideo)
 *
 */
public interface IVideo {

	public void avanza(int perc);

	public void avanza(int numerorecord,float incremento);

	public void settalabel(String label);

	public void videolog(String stringa);

	public void setVisible(boolean visibile);
}
