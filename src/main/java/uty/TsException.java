/*
 * Exception that carries one eErrori code and an Italian message chosen from it. The constructor
 * maps each code to its text through a switch, getMessage returns that text instead of any
 * Throwable message, and setSmotivo can replace it afterwards. Callers such as NewAuth wrap it in
 * Gerrori and write it to the outcome file, so the text set here is what ends up there.
 */
package uty;

/**
 * <p>Descrizione : Gestione eccezioni
 * <p>Modulo : estends Exception
 *
 */
public class TsException extends Exception {
	//***************************
	//* Public Fields
	//***************************
	public String smotivo;
	/**
	 * The code the exception was built with; getErrore returns it, and it is set only by the
	 * constructor.
	 */
	public eErrori errore;
	
	/** Enum per trovare facilmente il tipo di errore insieme al messaggio */
	public static enum eErrori {
		/**
		 * The switch matches constants by name, so reordering or adding constants leaves existing
		 * messages unchanged, but values() and ordinal() follow the order written here.
		 */
		GENERICO,
		ARGNV,
		INVALID_DIR,
		INVALID_DACBL,
		INVALID_PHOST,
		INVALID_PPORT,
		AUTHFAIL,
		NOFORM,
		NOSCRIPT,
		NOLINK,
		NOTODO,
		INVALIDOPEN_ACBL,
		/**
		 * AUTHFAIL_PIN has no case in the switch, so it reaches default and smotivo stays null
		 * until setSmotivo is called.
		 */
		AUTHFAIL_PIN,
		CSS_CATA_FAIL,
		RETRY_STEP1_IDSOGG,
		RETRY_STEP2_IDSOGG,
		RETRY_STEP3_IDSOGG,
		RETRY_STEP4_IDSOGG,
		RETRY_STEP5_IDSOGG,
		WRITEOUT,
		CLOSEOUT,
		INVALID_DELEGANTE,
		INVALIDOPEN_COMUCSV,
		WRITECSV,
		CLOSECSV,
		DELE_NOT_VALID,
		DELE_ERROR_PAGE,
		RC_NO_PINCODE,
		ERR_CASSETTO_UTENZA,
		RC_NO_AVVPAR,
		NO_RECORD_OUT,
		NO_DELE_FOUND,
		INTRA_INFILE_NOT_FOUND,
		NEW_PWD_NOT_VALID,
		CHGPWD_ERROR,
		AVV_INV_DIR_APP,
		AVV_ALLFILEDISCARD,
		DIRKEYERROR,
		KEYNOTFOUND,
		NOINPUTFILE,
		FILEOUTFOUND,
		ERRORINITAMB,
		FILENONAUTENTICABILE,
		FILENONCONTROLLATO,
		FILENONGESTITO,
		NORISCONTRO,
		EOFERR,
		BBANNOTFOUND,
		IBANNOTFOUND,
		BBANERRATO,
		ERRCONBBAN,
		ERRCONIBAN,
		CINERRATO,
		IBANERRATO,
		ERROREAUTENTICA,
		DLLPATHERROR,
		FILEPROPERROR,
		DLLNOTFOUND,
		NOCARDFOUND,
		NOCERTFOUND,
		PASSWD_EXPIRED,
		SOURCE_PDF_NULL,
		TIMEOUT_NOT_NUMERIC,
		BYEAR_NOT_NUMERIC,
		INVALID_DATE_FORMAT,
		CONNESSIONE_FALLITA,
		SISTER_SESSION_LOCKED,
		SISTER_NO_MENU,
		SISTER_NO_MENU_CONSULTAZIONI,
		NORMALIZE_ERROR,
		SISTER_NO_MENU_INFORMATIVA,
		PROXY_AUTH_FAIL,
		ELE_NOT_FOUND,
		ERRORE_CASSETTO_DELEGATO,
		ANNO7304_NONSPECIFICATO,
		ANNO7304_NONVALIDO,
		ELE_NOT_FOUND_ISAPRE,
		ELE_NOT_FOUND_SUCC7,
		ELE_NOT_FOUND_SUCC4
		};
		
	
	//***************************
	//* Costruttori
	//***************************
	/**
	 * Costruttore
	 */
	public TsException(eErrori errore) {
		// No message is passed to Throwable; getMessage is overridden to return smotivo, and
		// Throwable's toString calls getMessage, so printed exceptions show smotivo.
		super();
		// The code is stored before the switch, so it is set even when the switch maps it to no
		// message.
		this.errore=errore;
		// Switching on a null errore throws NullPointerException, so the constructor needs a
		// non-null code.
		switch (errore) {
		case GENERICO : smotivo="Errore generico"; break;
		case ARGNV : smotivo="Numero di argomenti non valido"; break;
		case INVALID_DIR : smotivo="Direttorio Temporaneo non valido"; break;
		case INVALID_DACBL : smotivo="File \"dacbl\" non trovato"; break;
		case INVALID_PHOST : smotivo="Proxy Host non valido"; break;
		case INVALID_PPORT : smotivo="Proxy Port non valida"; break;
		case AUTHFAIL : smotivo="Autenticazione Fallita"; break;
		case NOFORM : smotivo="Impossibile recuperare form"; break;
		case NOSCRIPT : smotivo="Impossibile continuare recupero documenti. Javascript non trovati !"; break;
		case NOLINK: smotivo="Impossibile continuare recupero documenti. Link documento non trovato !"; break;
		// NewAuth builds this code both when no records come back and when none of them is
		// handled.
		case NOTODO: smotivo="Nessuna operazione da eseguire"; break;
		case INVALIDOPEN_ACBL : smotivo="Impossibile aprire file di uscita \"acbl\""; break;
		case CSS_CATA_FAIL : smotivo="Errore recupero fogli di stile"; break;
		case RETRY_STEP1_IDSOGG : smotivo="Errore Retry Step 1 IdSogg"; break;
		case RETRY_STEP2_IDSOGG : smotivo="Errore Retry Step 2 IdSogg"; break;
		case RETRY_STEP3_IDSOGG : smotivo="Errore Retry Step 3 IdSogg"; break;
		case RETRY_STEP4_IDSOGG : smotivo="Errore Retry Step 4 IdSogg"; break;
		case RETRY_STEP5_IDSOGG : smotivo="Errore Retry Step 5 IdSogg"; break;
		case WRITEOUT : smotivo="Errore scrittura file uscita \"acbl\""; break;
		case CLOSEOUT : smotivo="Errore Chiusura file uscita \"acbl\""; break;
		case INVALID_DELEGANTE : smotivo="Delegante non valido - Riga Comando -"; break;
		case DELE_NOT_VALID: smotivo="Delegante non valido"; break;
		case DELE_ERROR_PAGE: smotivo="Errore recupero pagina scelta  delegante"; break;
		case RC_NO_PINCODE: smotivo="Pincode non specificato"; break;
		case INVALIDOPEN_COMUCSV : smotivo="Impossibile aprire file di uscita \"comucsv\""; break;
		case WRITECSV : smotivo="Errore scrittura file di uscita \"comucsv\""; break;
		case CLOSECSV : smotivo="Errore chiusura file di uscita \"comucsv\""; break;
		case ERR_CASSETTO_UTENZA : smotivo="Impossibile determinare tipo utenza"; break;
		case RC_NO_AVVPAR : smotivo="Riga Comando Avvisi Telematici non completa (Anno / Modo)"; break;
		case NO_RECORD_OUT: smotivo="Nessun Record in Uscita"; break;
		case NO_DELE_FOUND: smotivo="Nessun Delegante Trovato"; break;
		case INTRA_INFILE_NOT_FOUND: smotivo="File Intra non trovato"; break;
		case NEW_PWD_NOT_VALID: smotivo="Non e' stata specificata la nuova password"; break;
		case CHGPWD_ERROR : smotivo="Errore cambio password"; break;
		case PASSWD_EXPIRED : smotivo="Password scaduta"; break;
		case AVV_INV_DIR_APP : smotivo="Attenzione direttorio appoggio esistente impossibile proseguire"; break;
		case AVV_ALLFILEDISCARD : smotivo="Tutti i file scartati"; break;
		case DIRKEYERROR : smotivo="Direttorio Chiavi errato"; break;
		case KEYNOTFOUND : smotivo="Chiave non trovata (UTENTE.KS)"; break;
		case NOINPUTFILE : smotivo="File in ingresso non trovato"; break;
		case FILEOUTFOUND : smotivo="File destinazione esistente"; break;
		case ERRORINITAMB : smotivo="Errore inizializzazione ambiente"; break;
		case FILENONAUTENTICABILE : smotivo="File non autenticabile"; break;
		case FILENONCONTROLLATO : smotivo="File non controllato"; break;
		case FILENONGESTITO : smotivo="File non gestito dalla versione corrente di Entratel"; break;
		case NORISCONTRO : smotivo="Impossibile calcolare il codice di riscontro"; break;
		case EOFERR : smotivo="Caratteristiche fine record errate"; break;
		// This text has a real line break, so a reader of the outcome file sees it on two lines.
		case BBANNOTFOUND : smotivo="La fornitura richiede il codice BBAN.\nImpossibile proseguire !"; break;
		case IBANNOTFOUND : smotivo="La fornitura richiede il codice IBAN.\nImpossibile proseguire !"; break;
		case BBANERRATO : smotivo="Codice BBAN Errato"; break;
		case ERRCONBBAN : smotivo="Errore controllo BBAN"; break;
		case ERRCONIBAN : smotivo="Errore controllo IBAN"; break;
		case CINERRATO : smotivo="Codice CIN Errato"; break;
		case IBANERRATO : smotivo="Codice IBAN Errato"; break;
		case ERROREAUTENTICA : smotivo="Errore Autenticazione File"; break;
		case DLLPATHERROR : smotivo="Path Dll non trovata"; break;
		case FILEPROPERROR : smotivo="File proprietà SmartCard non trovato"; break;
		case DLLNOTFOUND : smotivo="DLL non Trovata"; break;
		case NOCARDFOUND : smotivo="Nessuna Smart Card rilevata"; break;
		case NOCERTFOUND : smotivo="Nessun Certificato Trovato"; break;
		case SOURCE_PDF_NULL : smotivo="Dati sorgente per conversione ricevute pdf nulli"; break;
		case TIMEOUT_NOT_NUMERIC : smotivo="Formato timeout non valido (Intero)"; break;
		case BYEAR_NOT_NUMERIC : smotivo="Anni indietro non numerico (Intero)"; break;
		case INVALID_DATE_FORMAT : smotivo="Formato data non coerente (AAAAMMDD)"; break;
		// The "$n" in this text is copied as it stands, since Java gives "$n" no special meaning
		// in a string literal.
		case CONNESSIONE_FALLITA : smotivo="Tentativo di connessione ad Entratel FALLITO."+"$nSi prega di riprovare."; break;
		case SISTER_SESSION_LOCKED : smotivo="Utente collegato da altra postazione"; break;
		case SISTER_NO_MENU : smotivo="Menu Selezione operazioni non rilevato"; break;
		case SISTER_NO_MENU_CONSULTAZIONI : smotivo="Link Consultazioni non Disponibile"; break;
		case SISTER_NO_MENU_INFORMATIVA : smotivo="Link Informativa non Disponibile"; break;
		case NORMALIZE_ERROR : smotivo="Errore Normalizzazione Richiesta"; break;
		case PROXY_AUTH_FAIL : smotivo="Autenticazione Proxy Fallita"; break;
		case ELE_NOT_FOUND : smotivo="Elemento tabella 730 non trovato"; break;
		case ELE_NOT_FOUND_ISAPRE : smotivo="Elemento tabella ISA non trovato"; break;
		case ELE_NOT_FOUND_SUCC7 : smotivo="Elemento tabella Ixdanor non trovato"; break;
		case ELE_NOT_FOUND_SUCC4 : smotivo="Elemento tabella Ixdanor 4 non trovato"; break;
		case ERRORE_CASSETTO_DELEGATO : smotivo="Errore delega cassetto fiscale"; break;
		case ANNO7304_NONSPECIFICATO : smotivo="Anno di riferimento 730/4 non specificato (ANNO=20xx)"; break;
		// The check named here (2017 or later) is not done in this class; the text is only the
		// message.
		case ANNO7304_NONVALIDO : smotivo="Anno di riferimento 730/4 non valido (ANNO >= 2017)"; break;
		// Codes with no case leave smotivo null, and getMessage then returns null.
		default:
			break;
			}
		}
	
	/* (non-Javadoc)
	 * Ritorna il messaggio da scrivere sul file di errore
	 */
	@Override
	public String getMessage() { return smotivo; }
	
	/* (non-Javadoc)
	 * Ritorna il tipo di errore
	 */
	public eErrori getErrore() { return errore; }
	
	/* (non-Javadoc)
	 * Imposta il messaggio da scrivere sul file di errore
	 */
	public void setSmotivo(String smotivo) { this.smotivo=smotivo; }
	}
