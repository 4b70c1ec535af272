/*
 * Shows a Swing window with a label, a progress bar and a scrolling read-only log, and updates
 * them through the IVideo calls. The constructor builds and lays out the widgets, sizes the frame
 * by its preferred size and centres it on screen. settalabel changes the label and videolog
 * appends to the log. One avanza adds to the bar and the other sets it outright.
 */
package uty;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * 
 * Classe per la generazione dei messaggi di video
 *
 */

public class Video extends JFrame implements IVideo
{

	//***************************
	//* Variabili
	//***************************
	public static double riduzione=0.00;

	public JLabel jLabel1;
	public JProgressBar jProgressBar1;
	public JScrollPane jScrollPane1;
	public JTextArea jTextArea1;
	private RigaComando ri;

	//***************************
	//* Metodi di utilità
	//***************************
	/* (non-Javadoc)
	 * Prepara il pannello dei messaggi
	 */
	public Video(RigaComando rc)
	{
		ri=rc;
		try {
			// If the system look and feel cannot be set, the exception is ignored and Swing's
			// default look stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());//$NON-NLS-1$
		} catch (Exception lafe) { ; }

		jScrollPane1 = new JScrollPane();
		jTextArea1 = new JTextArea();
		jLabel1 = new JLabel();
		jProgressBar1 = new JProgressBar();

		// The window's close button does nothing, so the window stays open until the program
		// exits.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		jTextArea1.setColumns(20);
		jTextArea1.setFont(new Font("", Font.PLAIN, 11)); //$NON-NLS-1$
		jTextArea1.setLineWrap(true);
		jTextArea1.setRows(5);
		jTextArea1.setDisabledTextColor(new Color(0, 0, 0));
		// The text area is disabled so the user cannot edit the log; the black disabled colour
		// keeps the text readable instead of grey.
		jTextArea1.setEnabled(false);
		jScrollPane1.setViewportView(jTextArea1);

		jScrollPane1.setBorder(null);
		jLabel1.setText("Avanzamento"); //$NON-NLS-1$

		jProgressBar1.setBorderPainted(true);
		jProgressBar1.setStringPainted(true);
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup()
						.addContainerGap()
						.add(layout.createParallelGroup(GroupLayout.LEADING)
								.add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 498, Short.MAX_VALUE)
								.add(layout.createSequentialGroup()
										.add(jLabel1, GroupLayout.PREFERRED_SIZE, 207, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.RELATED)
										.add(jProgressBar1, GroupLayout.DEFAULT_SIZE, 287, Short.MAX_VALUE))
								)
								.addContainerGap())
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.LEADING)
				.add(GroupLayout.TRAILING, layout.createSequentialGroup()
						.addContainerGap()
						.add(layout.createParallelGroup(GroupLayout.LEADING)
								.add(jLabel1, GroupLayout.DEFAULT_SIZE, 24, Short.MAX_VALUE)
								.add(jProgressBar1, GroupLayout.DEFAULT_SIZE, 24, Short.MAX_VALUE))
								.addPreferredGap(LayoutStyle.UNRELATED)
								.add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 221, GroupLayout.PREFERRED_SIZE)
								.addContainerGap())
				);
		setUndecorated(false);
		setResizable(false);
		setTitle("Collegamento all'Agenzia delle Entrate"); //$NON-NLS-1$
		getContentPane().setBackground(Color.LIGHT_GRAY);
		pack();
		Dimension schermo = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension finestra = getSize();
		// With riduzione at 0.00 the height is multiplied by 1 and stays as packed; 0.10 would cut
		// a 300-pixel height to 270.
		finestra.height=(int) (finestra.height*(1-riduzione));
		setSize(finestra.width,finestra.height);
		// Centres the frame; for example a 1920x1080 screen and a 520x300 frame give a location of
		// (700, 390).
		setLocation((schermo.width - finestra.width) / 2, (schermo.height - finestra.height) / 2);
		}


	/* (non-Javadoc)
	 * Si occupa di stampare sulla schermata i vari messaggi
	 */
	@Override
	public void videolog(String stringa) {
		jTextArea1.append(stringa+"\n"); //$NON-NLS-1$
		// Moving the caret to the end makes the scroll pane show the newest line.
		jTextArea1.setCaretPosition(jTextArea1.getText().length());
		}

	/* (non-Javadoc)
	 * Avanza di una percentuale la barra del recupero totale in percentuale
	 */
	@Override
	public void avanza(int perc) {
		// Adds to the current value, and the bar's model clamps it to the default 0 to 100 range.
		// NewAuth's three steps of 25 reach 75, and its final avanza(100) gives 175, which is
		// clamped to 100.
		jProgressBar1.setValue(jProgressBar1.getValue()+perc);
		}
	
	/* (non-Javadoc)
	 * Avanza il numero record e scala in percentuale il numero
	 */
	@Override
	public void avanza(int numerorecord,float incremento) {
		// Sets an absolute value instead of adding; for example 40 records at an increment of 2.5
		// give 100.
		jProgressBar1.setValue(Math.round(numerorecord*incremento));
		}

	/* (non-Javadoc)
	 * Cambia il nome all'etichetta
	 */
	@Override
	public void settalabel(String label) {
		jLabel1.setText(label);
		}
}
