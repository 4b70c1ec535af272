/*
 * Logs in to a remote tax web portal, then scrapes its pages and downloads documents from it:
 * delegate selection, subject and province searches, the cassetto tables, notices, receipts and
 * several document lists. Results are written as fixed-width records, HTML copies and files under
 * rc.dirtemp. Every request goes through generaget, generapost or generapostJson, which run the
 * shared static Apache HttpClient and then elaboraentity. After each call, s (a Jericho parse of
 * HTML), entity (any other body), ct, cdfn, targethost and req describe only that latest response,
 * so callers must read them before the next request. Operations rely on the session cookies and
 * x-appl header from an earlier login, usually nuovaAutenticazione through autenticanew. Failures
 * go to Gerrori with rc.esito and set the public flag fatal, and some of them end the process with
 * System.exit(-1).
 */
package uty;

import Isa.RPrecalcolati;

import Pre730.Precomp730;

import R7304.R7304_2;

import ResponseDto.Cambiopassword;
import ResponseDto.Certificati;
import ResponseDto.Incarico;
import ResponseDto.ListaIncarichi;
import ResponseDto.Notifica;
import ResponseDto.Notifiche;
import ResponseDto.Scadenza;

import Ixdanor.RSucc7;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import net.htmlparser.jericho.Attribute;
import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.HTMLElementName;
import net.htmlparser.jericho.MasonTagTypes;
import net.htmlparser.jericho.MicrosoftTagTypes;
import net.htmlparser.jericho.PHPTagTypes;
import net.htmlparser.jericho.Source;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import uty.ricevutedto.Listum;
import uty.ricevutedto.Ricevute;

/**
 * One portal session. Most fields are per-instance page state, but the HTTP client, the last
 * response, the last requests, rc, classe, cd and err are static and so shared by every instance.
 * Constructing another Connettore with arguments therefore replaces them for all instances,
 * including ones already in use.
 */
public class Connettore {

    /**
     * Path separator used to build every output file name under rc.dirtemp.
     */
    public String FS = File.separator;
    /**
     * Class handed to Gerrori by the step errors of recuperaidsogg; the other error paths report
     * the static classe given to the constructor.
     */
    private Class localclasse = this.getClass();
    /**
     * Holds the last error wrapper. Each failure path builds a new one and calls scrivierrore on
     * it at once, so the object is never reused.
     */
    private static Gerrori err;
    /**
     * Caller class passed to the constructor. autentica compares its canonical name with
     * TsBase.CambioPwd to decide whether an expired password is an error or only sets forzapwd.
     */
    private static Class classe;
    /**
     * Single client shared by all instances. Its cookie store carries the login session across
     * every request. Its single-connection manager means a body left unread must be consumed
     * before the next request.
     */
    private static DefaultHttpClient httpclient;
    /**
     * Latest response, overwritten by each execute. elaboraentity, and later recuperacsscassetto,
     * read it straight after the request.
     */
    private static HttpResponse response;
    /**
     * Last GET built by generaget. getother01contents reads its URI query right after the request
     * to learn the record type.
     */
    private static HttpGet httpget;
    private static HttpPost httppost;
    /**
     * Command-line settings read throughout: credentials, delegate, timeouts, proxy, output paths
     * and the esito target. autentica and nuovaAutenticazione may write rc.delegante.
     */
    private static RigaComando rc;
    /**
     * Content-Disposition headers of the latest response; only the first is used, to derive cdfn.
     */
    private static Header[] cd;
    /**
     * Execution context reused for every request. After each execute it holds the target host and
     * the request actually sent, which elaboraentity copies into targethost and req.
     */
    private HttpContext localContext = new BasicHttpContext();
    /**
     * targethost and req together give the URL of the last page reached; autentica and
     * nuovaAutenticazione build location from targethost.toURI() plus req.getURI().
     */
    public HttpHost targethost;
    public HttpUriRequest req;
    /**
     * URL of the page reached after login, compared by autentica with pwdscaduta and listdele.
     */
    public String location;
    /**
     * Body of the last response when it is not HTML or JavaScript, such as a PDF, a stylesheet or
     * JSON. It is null when the body was parsed into s or was absent, and it can be read only
     * once.
     */
    public HttpEntity entity;
    /**
     * Jericho parse of the last HTML or JavaScript body. It is null after a response of any other
     * type, so code that reads it after a download request gets null.
     */
    public Source s;
    /**
     * Content-Type value of the last response, or null when the response had no body or no type.
     */
    public String ct;
    /**
     * Base file name taken from the last Content-Disposition header, or null. The download methods
     * use it to name the saved file.
     */
    public String cdfn;
    /**
     * Set by a failed operation and read by callers to decide whether to go on. Many methods clear
     * it on entry, so it reflects only the most recent such call.
     */
    public boolean fatal;
    // entratel
    public String urlbase = "https://telematici.agenziaentrate.gov.it";
    /**
     * Form-login target used only by the deprecated autentica. pwdscaduta below is matched as a
     * prefix of the landing URL to detect an expired password.
     */
    public String autpage = urlbase + "/TelentWebLogin/j_security_check";
    public String seldele = urlbase + "/Servizi/Utente/SceltaProfilo/AssociazioneProfilo1.do";
    public String listdele = urlbase + "/Servizi/Utente/SceltaProfilo/CreaListaDeleganti1.do";
    public String chgpwd = urlbase + "/Servizi/Utente/CambioPassword/CambioPassword.do";
    public String pwdscaduta = urlbase + "/Abilitazione/CambioPassword/ICambioPassword.jsp?userCP";
    /**
     * changepassword appends rc.utente to this address on the forced path.
     */
    public String forzachgpwd = urlbase + "/Abilitazione/CambioPassword/CambioPassword.do?userCP=";
    /**
     * Set when login reached an expired-password page. changepassword then posts the forced form
     * instead of the JSON call; nuovaAutenticazione clears it on entry.
     */
    public boolean forzapwd = false;
    // sister
    public String logoutcata = urlbase + "/Servizi/CloseSessions";
    public String nuovaricercacata = urlbase + "/territorio/Visure/NuovaRicerca.do";
    public String provinciacata = urlbase + "/territorio/Visure/provincia.do";
    public String soggetticata = urlbase + "/territorio/Visure/pfCodFisc.do";
    public String elecomcata = urlbase + "/territorio/Visure/ElencoProvincieImmobili.do";
    public String sodaprocata = urlbase + "/territorio/Visure/SoggettoDaProvincie.do";
    /**
     * Stylesheets that recuperacsscata fetches, in this order, and inlines into the HTML copies
     * written by recuperaidsogg.
     */
    public String[] csscata = {urlbase + "/css/canali.css",
        urlbase + "/css/contenuti_home.css",
        urlbase + "/css/footer.css",
        urlbase + "/css/menu_canali.css",
        urlbase + "/css/menu_principale.css",
        urlbase + "/css/menu_tab.css",
        urlbase + "/css/servizi_telematici.css",
        urlbase + "/css/servizi_telematici_EF.css",
        urlbase + "/css/struttura_sito.css",
        urlbase + "/css/testata.css",
        urlbase + "/css/print.css",
        urlbase + "/territorio/theme/sisterCitizen.css"};
    /**
     * Concatenated style blocks built from csscata. It is static, so once filled it is reused by
     * every instance and not fetched again while non-empty.
     */
    public static String scsscata = new String("");
    /**
     * Province option values filled by ricercaprovincia; it is replaced by a fresh list on each
     * call.
     */
    public List recpro;
    // cassetto
    public String basecassetto = urlbase + "/Servizi/consultazioneCassetto.jsp";
    /**
     * Slot 1 keeps the personal-access link and slot 2 the delegated-access link found by
     * controllautenzacassetto; slot 0 is never written here.
     */
    public Element[] ecassetto = {null, null, null};
    public String logincassetto = urlbase + "/CassettoFiscale/Cassetto/AccessoCassettoClientiServlet";
    public String logoffcassetto = urlbase + "/CassettoFiscale/ConsultazioneCassetto/CassettoFiscaleServlet?Ric=logoff";
    /**
     * These three relative paths are looked for as link targets in pages and, prefixed with
     * urlbase, are used as request URLs.
     */
    public String ricercaf23 = "/CassettoFiscale/Cassetto/CassettoFiscaleServlet?Ric=F23";
    public String ricercaf24 = "/CassettoFiscale/Cassetto/CassettoFiscaleServlet?Ric=F24";
    public String ricercaint = "/CassettoFiscale/Cassetto/CassettoFiscaleServlet?Ric=DEN";
    /**
     * Indexed by the flag argument of controllaanni and recuperatabella: 0 is F23, 1 is F24, and 2
     * is the DEN list handled as intent.
     */
    public String[] ricercaanno = {urlbase + ricercaf23, urlbase + ricercaf24, urlbase + ricercaint};
    /**
     * Same indexing as ricercaanno. recuperatabella appends the year, so flag 1 with year Y
     * requests the F24 list ending in Anno=Y.
     */
    public String[] annosubmit = {urlbase + "/CassettoFiscale/Cassetto/CassettoFiscaleServlet?Ric=F23&Anno=",
        urlbase + "/CassettoFiscale/Cassetto/CassettoFiscaleServlet?Ric=F24&Anno=",
        urlbase + "/CassettoFiscale/Cassetto/CassettoFiscaleServlet?Ric=DEN&Anno="};
    // cassetto controllo versamenti
    public String controlloversamenti = "/CassettoFiscale/Cassetto/CassettoFiscaleServlet?Ric=VERS";
    /**
     * controlloversamenti above and this path are searched as link targets after the cassetto
     * login. When present they are fetched to set the three availability flags below.
     */
    public String controllointento = "/CassettoFiscale/Cassetto/CassettoFiscaleServlet?Ric=ALTREDICH";
    /**
     * Availability flags set by eseguilogincassetto from links on the payments and intent pages.
     * All three are cleared at the start of each cassetto login.
     */
    public boolean cassettof23 = false;
    public boolean cassettof24 = false;
    public boolean intento = false;
    // dettaglio
    public String[] csscassetto = {urlbase + "/css/canali.css",
        urlbase + "/css/contenuti_home.css",
        urlbase + "/css/footer.css",
        urlbase + "/css/menu_canali.css",
        urlbase + "/css/menu_principale.css",
        urlbase + "/css/menu_tab.css",
        urlbase + "/css/servizi_telematici.css",
        urlbase + "/css/servizi_telematici_EF.css",
        urlbase + "/css/struttura_sito.css",
        urlbase + "/css/testata.css",
        urlbase + "/CassettoFiscale/Cassetto/css/cf.css",
        urlbase + "/CassettoFiscale/Cassetto/css/cf_slider.css",
        urlbase + "/CassettoFiscale/Cassetto/css/cf_test.css",
        urlbase + "/CassettoFiscale/Cassetto/css/cf_base.css",
        urlbase + "/CassettoFiscale/Cassetto/css/cf_menu.css",
        urlbase + "/CassettoFiscale/Cassetto/css/cf_tabelle.css",
        urlbase + "/CassettoFiscale/Cassetto/css/cf_datepicker.css",
        urlbase + "/css/style.css",
        urlbase + "/css/print.css"};
    // fisconline
    public String clipage = urlbase + "/Servizi/CassettoI/ElencoClientiCassetto.do";
    public String clipagenew = urlbase + "/Servizi/DelegaIntermediari/RicercaDelega/InterrDelegaInterm.do";
    public String ctriva = urlbase + "/CassettoFiscale/ConsultazioneCassetto/CassettoFiscaleServlet?Ric=Comp";
    public String pdiva = urlbase + "/CassettoFiscale/ConsultazioneCassetto/CassettoFiscaleServlet?Ric=PROPres";
    /**
     * Per-instance cache of the csscassetto styles, filled on first need by recuperapagina or
     * getother01contents. Unlike scsscata, it keeps whatever sheets loaded even when some fail.
     */
    public String scsscassetto = new String("");
    /**
     * Stays 0 until controllautenzacassetto finds the personal link: 1 with only that link, 2 with
     * the delegated link as well. eseguilogincassetto posts CF and PINCODE only for 2.
     */
    public int tipocassetto = 0;
    /**
     * Fiscal code of the last page processed by recuperapagina. It is read from the page when the
     * caller passed a blank one.
     */
    public String Cfglobal;
    /**
     * Causale text of the last F23 page processed by recuperapagina. It is reset for every page,
     * so it stays empty for other types.
     */
    public String CausVers;
    // comunicazioni
    public String avvirr = urlbase + "/Servizi/Preavvisi/ListaPreavvisi.do?tipoDoc=PTI";
    public String avvreg = urlbase + "/Servizi/Preavvisi/ListaPreavvisi.do?tipoDoc=ARI";
    public String ricpage = urlbase + "/Ricevute/Servizio/ricevute.do";
    public String messaggi = urlbase + "/Servizi/Messaggi.jsp";
    /**
     * Logging and progress sink. Only the three-argument constructor sets it, so methods that log
     * need an instance built that way.
     */
    private IVideo vi;
    
    // 730 Precompilato
    public String precompilati730 = urlbase + "/Servizi/730Pre/Massivo/richiesta730PreMassivo.do";
    
    // 730/4 / CU/ Mod. 770 e Mod. 770/2004 Semplificato.
    public String redditi7304 = urlbase + "/Servizi/7304/ListaComunicazioni7304.do";

    // ISA - Precalcolati
    public String isaprecalcolati = urlbase + "/Servizi/PrecompISA/richiestaPrecompISA.do";

    //Ixdanor
    public String succ7 = urlbase + "/Servizi/DocIxdanor/DocIxdanor.do";

    /**
     * Leaves vi unset and builds no HTTP client. Any method that logs, or that requests before
     * some other instance built the static client, cannot work on such an instance.
     */
    public Connettore() {
    }

    /**
     * Builds the shared client: TLS 1.2 with the JVM default key and trust managers, the
     * browser-compatible hostname verifier, plain HTTP on 80 and HTTPS on 443, and one pooled
     * connection. It also sets three retries, browser-compatible cookies, circular redirects
     * allowed and a fixed desktop browser User-Agent. Timeouts and proxy come from rc. Failing to
     * obtain or initialise the TLS context writes the error and ends the process.
     */
    public Connettore(Class c, RigaComando rigacomando, IVideo video) {
        classe = c;
        rc = rigacomando;
        vi=video;

        // Routes commons-logging to SimpleLog with debug level for the org.apache.http loggers, so
        // HttpClient prints its request and connection activity when rc.debug is set.
        if (rc.debug) {
            System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "debug");
        }
        HttpParams param = new BasicHttpParams();
        param.setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
        param.setParameter(CoreProtocolPNames.USER_AGENT, "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/49.0.2623.110 Safari/537.36");
        SSLContext ctx = null;
        try {
            ctx = SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException ex) {
            err = new Gerrori(ex, classe);
            err.scrivierrore(rc.esito);
            System.exit(-1);
        }

        // Null arguments make the context use the JVM default key managers and secure random
        // source besides the default trust managers.
        try {
            // trust manager di default della JVM
            ctx.init(null, null, null);
        } catch (KeyManagementException ex) {
            err = new Gerrori(ex, classe);
            err.scrivierrore(rc.esito);
            System.exit(-1);
        }
        SSLSocketFactory ssf = new SSLSocketFactory(ctx);
        // HttpClient's browser-compatible verifier lets a wildcard certificate name match hosts at
        // any subdomain depth.
        ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        SchemeRegistry sr = new SchemeRegistry();
        sr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        sr.register(new Scheme("https", ssf, 443));
        // The single-connection manager keeps one connection, so a response body must be consumed,
        // as several methods do, before another request can use it.
        ClientConnectionManager ccm = new SingleClientConnManager(param, sr);

        httpclient = new DefaultHttpClient(ccm, param);
        // Retries an I/O failure up to three times. The true flag also retries requests whose body
        // was already sent, so a login or form POST can reach the server more than once.
        httpclient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));
        httpclient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
        //per parametrizzare il timeout di inizio connessione
        if (rc.timeout > 0) {
            // Values of zero or below leave HttpClient's default connect timeout in place; the
            // value is in milliseconds.
            settatimeout(rc.timeout);
        }
        // Same rule for the socket read timeout: only a positive rc.sotimeout replaces the
        // default.
        if (rc.sotimeout > 0) {
            settasotimeout(rc.sotimeout);
        }
        // A proxy is used only when the host is non-blank and the port non-zero. Credentials are
        // added only when both user and password are non-null, scoped to that host and port.
        if (!rc.proxyh.trim().equals("") && rc.proxyp != 0) {
            HttpHost hcProxyHost = new HttpHost(rc.proxyh, rc.proxyp);
            httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, hcProxyHost);
            if (rc.proxyuser != null && rc.proxypwd != null) {
                httpclient.getCredentialsProvider().setCredentials(
                        new AuthScope(rc.proxyh, rc.proxyp),
                        new UsernamePasswordCredentials(rc.proxyuser, rc.proxypwd));
            }
        }
    }

    /**
     * Sets the connection-establishment timeout in milliseconds on the shared client parameters,
     * so it applies to every instance and every later request.
     */
    public void settatimeout(int msec) {
        HttpParams p = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(p, msec);
    }

    /**
     * Returns the current socket read timeout of the shared client in milliseconds; 0 means
     * HttpClient waits without limit.
     */
    public int getsotimeout() {
        return HttpConnectionParams.getSoTimeout(httpclient.getParams());
    }

    /**
     * Sets the socket read timeout in milliseconds for all later requests of the shared client,
     * whichever instance made them.
     */
    public void settasotimeout(int msec) {
        HttpParams p = httpclient.getParams();
        HttpConnectionParams.setSoTimeout(p, msec);
    }

    /**
     * Reports whether the shared cookie store holds a cookie with this name, compared ignoring
     * case. Both login methods treat an LtpaToken2 cookie as proof of an open session.
     */
    private boolean trovacookie(String cookie) {

        List<Cookie> cookies = httpclient.getCookieStore().getCookies();
        cookies = httpclient.getCookieStore().getCookies();
        // An empty store means no response has set cookies yet, as before any login.
        if (cookies.isEmpty()) {
            return false;
        } else {
            for (int i = 0; i < cookies.size(); i++) {
                if (cookies.get(i).getName().equalsIgnoreCase(cookie)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Since httpclient is static, shutting it down ends requests for every instance, so this must
     * be the last call of a run.
     */
    public void spegni() {
        // When HttpClient instance is no longer needed,
        // shut down the connection manager to ensure
        // immediate deallocation of all system resources
        httpclient.getConnectionManager().shutdown();
    }

    /**
     * Sends a UTF-8 form-encoded POST with every pair of nvps, repeated names included.
     * eseguimetodopost then refreshes the page fields, following one 302 if needed.
     */
    public void generapost(String Url, List<NameValuePair> nvps) throws IOException {
        httppost = new HttpPost(Url);
        httppost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
        eseguimetodopost();
    }

    /**
     * Shared Gson used to encode the JSON request bodies and decode the portal-rest answers.
     */
    public Gson gson = new Gson();

    /**
     * Value of the last X-AuthErrorCode header seen. elaboraentity overwrites it only when a
     * response carries that header, so it can hold a value from an earlier response.
     * nuovaAutenticazione treats 0 as a successful login.
     */
    public Integer XAuthErrorCode = null;
    /**
     * Value of the last x-appl response header. Once set, eseguimetodoget and eseguimetodopost
     * send it back as a request header on every request.
     */
    public String Xappl = null;
    /**
     * Login page read by nuovaAutenticazione; its tab-4 form is posted back with the credentials
     * filled in.
     */
    public String newAuthpage = "https://iampe.agenziaentrate.gov.it/sam/UI/Login";
    public String initPortalerest = "https://portale.agenziaentrate.gov.it/portale-rest/rs/initPortale";
    public String listaIncarichi = "https://portale.agenziaentrate.gov.it/portale-rest/rs/listaIncarichi";
    public String cambiaUtenza = "https://portale.agenziaentrate.gov.it/portale-rest/rs/cambiautenza";
    public String cambiaPassword = "https://portale.agenziaentrate.gov.it/portale-rest/rs/credenziali-certificati/cambiaPassword";

    // notifiche
    public String notifiche = "https://portale.agenziaentrate.gov.it/portale-rest/rs/notifiche";
    public String certif = "https://portale.agenziaentrate.gov.it/portale-rest/rs/notifiche/certif";
    public String dispachterControlloInvio = "https://telematici.agenziaentrate.gov.it/Servizi/Dispatcher?type=I&func=RIC";
    public String initRicevute = "https://apptel.agenziaentrate.gov.it/ricevute-rest/rs/initLight";
    public String ricercaRicevute = "https://apptel.agenziaentrate.gov.it/ricevute-rest/rs/ricevute/ricerca";
    public String downloadRicevute = "https://apptel.agenziaentrate.gov.it/ricevute-rest/rs/ricevute/attachment";
    public String downloadDoc = "https://apptel.agenziaentrate.gov.it/ricevute-rest/rs/ricevute/attachment";

    /**
     * Posts o, serialised by Gson as type c, as a UTF-8 body with content type application/json.
     * With Map.class, Gson writes the anonymous TreeMap subclasses used by callers as a plain JSON
     * object in sorted key order.
     */
    public void generapostJson(String Url, Class c, Object o) throws IOException {
        httppost = new HttpPost(Url);
        StringEntity requestEntity = new StringEntity(gson.toJson(o, c), HTTP.UTF_8);
        requestEntity.setContentType("application/json");
        httppost.setEntity(requestEntity);
        eseguimetodopost();
    }

    /**
     * Issues a plain GET and refreshes the page fields. HttpClient's default redirect handling
     * follows redirects of a GET itself, circular ones included.
     */
    public void generaget(String Url) throws IOException {
        httpget = new HttpGet(Url);
        eseguimetodoget();
    }

    /**
     * Appends the pairs as a URL-encoded query, so a pair a with value x y gives Url?a=x+y. Url
     * must not already carry a query, because a second question mark is added regardless.
     */
    public void generaget(String Url, List<NameValuePair> nvps) throws IOException {
        httpget = new HttpGet(Url + "?" + EntityUtils.toString(new UrlEncodedFormEntity(nvps, HTTP.UTF_8)));
        eseguimetodoget();
    }

    /**
     * Runs the prepared POST. A 407 answer reports PROXY_AUTH_FAIL and ends the process.
     * HttpClient does not follow a 302 answer to a POST on its own, so it is handled here: the
     * body is released and the first Location is fetched with GET, replacing response, s and
     * entity with the target page.
     */
    private void eseguimetodopost() throws IOException {
        if (Xappl != null) {
            httppost.setHeader("x-appl", Xappl);
        }
        response = httpclient.execute(httppost, localContext);

        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
            err = new Gerrori(new TsException(TsException.eErrori.PROXY_AUTH_FAIL), classe);
            err.scrivierrore(rc.esito);
            System.exit(-1);
        }
        // Page fields are read before the 302 check, so entity is known and can be released before
        // the follow-up GET needs the connection.
        elaboraentity();
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
            Header[] locations = response.getHeaders("Location");
            // consume and release entity
            if (entity != null) {
                entity.consumeContent();
            }
            // ... update httpget to reflect redirection ...
            if (locations.length > 0) {
                generaget(locations[0].getValue());
            }
        }
    }

    /**
     * Runs the prepared GET with the x-appl header when one is known, ends the process on 407 like
     * eseguimetodopost, then refreshes the page fields.
     */
    private void eseguimetodoget() throws IOException {
        if (Xappl != null) {
            httpget.setHeader("x-appl", Xappl);
        }
        response = httpclient.execute(httpget, localContext);

        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
            err = new Gerrori(new TsException(TsException.eErrori.PROXY_AUTH_FAIL), classe);
            err.scrivierrore(rc.esito);
            System.exit(-1);
        }
        elaboraentity();
    }

    /**
     * Resets and refills the per-response fields in a fixed order: target host and request, then
     * s, ct and cdfn cleared, X-AuthErrorCode and x-appl captured when present, then the file name
     * and the body. text/html and application/x-javascript bodies are parsed into a Jericho Source
     * with entity set to null. Any other body stays in entity for the caller to read once.
     */
    public void elaboraentity() throws IOException {
        // presa centralizzata di riferimenti e parsing pagina
        targethost = (HttpHost) localContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
        req = (HttpUriRequest) localContext.getAttribute(ExecutionContext.HTTP_REQUEST);

        s = null;

        ct = null;
        cdfn = null;

        // A value that is not a number is printed and ignored, leaving the previous XAuthErrorCode
        // in place.
        if (response.containsHeader("X-AuthErrorCode")) {
            try {
                XAuthErrorCode = Integer.parseInt(response.getFirstHeader("X-AuthErrorCode").getValue());
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        if (response.containsHeader("x-appl")) {
            try {
                Xappl = response.getFirstHeader("x-appl").getValue();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // Only the first Content-Disposition header and its first element are read, and the
        // filename parameter is stripped of any path by nomefilebase.
        cd = response.getHeaders("Content-Disposition");
        if (cd.length > 0) {
            cdfn = nomefilebase(cd[0].getElements()[0].getParameterByName("filename").getValue());
        }
        entity = response.getEntity();
        if (entity != null && entity.getContentType() != null) {
            ct = entity.getContentType().getValue();
            // startsWith lets values with a charset suffix, such as text/html followed by a
            // charset parameter, still match.
            if (ct.startsWith("text/html")
                    || ct.startsWith("application/x-javascript")) {
                // Parsing consumes the body stream, and nulling entity records that nothing is
                // left to read. Later code tests entity against null to tell a file download from
                // a page.
                s = new Source(entity.getContent());
                entity = null;
            }
        }
    }

    /**
     * Keeps only the text after the last slash or backslash, so a suggested name a/b then
     * backslash report.pdf becomes report.pdf. A null input gives null, and so does a name that
     * reduces to . or .., which keeps saved files inside rc.dirtemp.
     */
    private static String nomefilebase(String nome) {
        if (nome == null) {
            return null;
        }
        String base = nome.substring(Math.max(nome.lastIndexOf('/'), nome.lastIndexOf('\\')) + 1);
        if (base.equals(".") || base.equals("..")) {
            return null;
        }
        return base;
    }

    /**
     * Returns the id, name, action and method attributes of the element with this id in the
     * current page, keyed in sorted order. Missing attributes are stored as null values, and an
     * unknown id returns null.
     */
    public TreeMap recuperaform(String idform) {
        TreeMap mdiv = new TreeMap();
        Element ediv = s.getElementById(idform);
        if (ediv == null) {
            return null;
        } else {
            mdiv.put("id", ediv.getAttributeValue("id"));
            mdiv.put("name", ediv.getAttributeValue("name"));
            mdiv.put("action", ediv.getAttributeValue("action"));
            mdiv.put("method", ediv.getAttributeValue("method"));
            return mdiv;
        }
    }

    /**
     * Writes the last response to nomefile after deleting any existing file. It writes the raw
     * entity stream when there is one, otherwise the parsed page text re-encoded as ISO-8859-1,
     * copying in 8192-byte chunks until end of stream. Any failure is reported and ends the
     * process, so the callers' own catch blocks never see a write error.
     */
    public void scrivifile(String nomefile) {
        File delfile = new File(nomefile);
        delfile.delete();
        int count = 0;
        byte[] bytes = new byte[8192];
        FileOutputStream fout = null;
        BufferedInputStream br = null;
        try {
            fout = new FileOutputStream(nomefile);
            if (entity != null) {
                br = new BufferedInputStream(entity.getContent());
            } else {
                // With no entity the saved content is s.toString(), that is the HTML source text
                // of the page.
                br = new BufferedInputStream(new ByteArrayInputStream(s.toString().getBytes("ISO-8859-1")));
            }
            count = br.read(bytes);
            while (count != -1 && count <= 8192) {
                fout.write(bytes, 0, count);
                count = br.read(bytes);
            }
            if (count != -1) {
                fout.write(bytes, 0, count);
            }
            br.close();
            fout.flush();
            fout.close();
        } catch (Throwable t) {
            err = new Gerrori(t, classe);
            err.scrivierrore(rc.esito);
            System.exit(-1);
        }
    }
    
    /**
     * Entry point for the current login flow; it only runs nuovaAutenticazione, whose fatal and
     * forzapwd results the caller reads afterwards.
     */
    public void autenticanew(){        
        nuovaAutenticazione();
    }

    /**
     * Deprecated form login: it posts j_username, j_password and codicepin, and treats an
     * LtpaToken2 cookie as success. Without the cookie, a landing URL starting with pwdscaduta
     * means an expired password. For the TsBase.CambioPwd caller that only sets forzapwd; for any
     * other caller it fails with PASSWD_EXPIRED. Any other landing fails with AUTHFAIL. Success
     * continues with sceglidelegante.
     */
    @Deprecated
    public void autentica(boolean fake) {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("j_username", rc.utente));
        nvps.add(new BasicNameValuePair("j_password", rc.password));
        nvps.add(new BasicNameValuePair("codicepin", rc.pincode));
        fatal = false;
        vi.videolog("Accesso aree riservate Agenzia Entrate");
        try {
            generapost(autpage, nvps);
            // Built after any redirect, so it names the page actually reached; it is compared
            // below with pwdscaduta and listdele.
            location = targethost.toURI() + req.getURI();
            if (trovacookie("LtpaToken2") == true) {
                //ci siamo
            } else {
                if (this.classe.getCanonicalName().equals("TsBase.CambioPwd") == false) {
                    if (location.startsWith(this.pwdscaduta) == true) {
                        vi.videolog("Password Scaduta.");
                        throw new TsException(TsException.eErrori.PASSWD_EXPIRED);
                    } else {
                        vi.videolog("Autenticazione Fallita.");
                        throw new TsException(TsException.eErrori.AUTHFAIL);
                    }
                } else {
                    if (location.startsWith(this.pwdscaduta) == true) {
                        this.forzapwd = true;
                    } else {
                        vi.videolog("Autenticazione Fallita.");
                        throw new TsException(TsException.eErrori.AUTHFAIL);
                    }
                }
                // Reached only on the CambioPwd path with an expired password. fatal stays false
                // so the caller can continue with changepassword, and no delegate is chosen.
                return;
            }
        } catch (TsException ts) {
            err = new Gerrori(ts, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return;
        } catch (IOException io) {
            io.printStackTrace();
            err = new Gerrori(new TsException(TsException.eErrori.CONNESSIONE_FALLITA), classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return;
        }

        // Landing on the delegate list with no delegate configured makes the user act as their own
        // delegate.
        if (location.startsWith(this.listdele) == true && rc.delegante.equals("")) {
            rc.delegante = rc.utente;
        }
        this.sceglidelegante();
        return;
    }

    /**
     * Posts rc.delegante as sceltaDelegante and confirms the switch by finding the delegate inside
     * a strong element of the user-info block. A blank delegate does nothing and leaves fatal
     * false. A non-HTML answer, or a page without user-info, gives DELE_ERROR_PAGE; a missing name
     * gives DELE_NOT_VALID.
     */
    public void sceglidelegante() {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        fatal = false;
        if (rc.delegante.equals("") == false) {
            vi.videolog("Scelta utenza di lavoro " + rc.delegante);
            nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("sceltaDelegante", rc.delegante));
            try {
                generapost(seldele, nvps);
            } catch (IOException io) {
                err = new Gerrori(io, classe);
                err.scrivierrore(rc.esito);
                fatal = true;
                return;
            }
            try {
                if (s != null) {
                    Element divuser = s.getElementById("user-info");
                    if (divuser == null) {
                        throw new TsException(TsException.eErrori.DELE_ERROR_PAGE);
                    } else {
                        // Registers Jericho's Microsoft, PHP (without short tags) and Mason tag
                        // types. Registration is global to the library, so the repeated calls in
                        // other methods register the same set again.
                        MicrosoftTagTypes.register();
                        PHPTagTypes.register();
                        PHPTagTypes.PHP_SHORT.deregister();
                        MasonTagTypes.register();
                        List<Element> documento = divuser.getAllElements("strong");
                        int ok = 0;
                        for (Element elemento : documento) {
                            // Containment rather than equality: the delegate code only has to
                            // appear somewhere in the strong text.
                            if (elemento.getTextExtractor().toString().contains(rc.delegante)) {
                                ok = 1;
                                break;
                            }
                        }
                        if (ok == 0) {
                            throw new TsException(TsException.eErrori.DELE_NOT_VALID);
                        }
                    }
                } else {
                    throw new TsException(TsException.eErrori.DELE_ERROR_PAGE);
                }
            } catch (TsException ts) {
                err = new Gerrori(ts, classe);
                err.scrivierrore(rc.esito);
                fatal = true;
                return;
            }
        }
    }

    /**
     * Closes the server sessions. Failures are only printed and fatal is left false, so logout
     * never stops a run; logoutcf and logoutat use it too.
     */
    public void logoutcatasto() {
        fatal = false;
        try {
            generaget(logoutcata);
        } catch (IOException io) {
            io.printStackTrace();
        }
    }

    /**
     * Returns the search form to its start state before recuperaidsogg runs its steps. An I/O
     * error sets fatal, and the search is then abandoned.
     */
    public void resetricercacatasto() {
        fatal = false;
        try {
            generaget(nuovaricercacata);
        } catch (IOException io) {
            err = new Gerrori(io, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return;
        }
    }

    /**
     * Downloads each csscata sheet and appends it inside a style tag, with carriage returns
     * removed. A sheet that does not come back as a raw body, such as an HTML error page, gives
     * CSS_CATA_FAIL. The first failure stops the loop with fatal set, keeping the sheets already
     * appended.
     */
    public void recuperacsscata() {
        fatal = false;
        for (String css : csscata) {
            try {
                generaget(css);
                if (entity != null) {
                    scsscata = scsscata + "<style type=\"text/css\">" + EntityUtils.toString(entity, "ISO-8859-1").replace("\r", "") + "</style>";
                } else {
                    throw new TsException(TsException.eErrori.CSS_CATA_FAIL);
                }
            } catch (TsException ts) {
                err = new Gerrori(ts, classe);
                err.scrivierrore(rc.esito);
                fatal = true;
                break;
            } catch (IOException io) {
                err = new Gerrori(io, classe);
                err.scrivierrore(rc.esito);
                fatal = true;
                break;
            }
        }
        // Removes the charset rule the sheets carry, since the inlined copy is placed in a page
        // whose charset is declared by its meta tag.
        scsscata = scsscata.replace("@CHARSET \"ISO-8859-1\";", "");
    }

    /**
     * Runs a multi-step search for codfis. It resets the form, picks the national scope with
     * person type tiposoggetto, submits the code to list the matching subjects, then lists each
     * subject's provinces and reads each province's results. A row holds tipocatasto, the subject
     * cells, two blanks when tiposoggetto is G, the province cells and at least ten result cells.
     * Failures in the first two steps return the still-empty list, and later failures return a new
     * empty list, dropping rows already gathered.
     */
    public List recuperaidsogg(String codfis, String tiposoggetto, String tipocatasto) {
        List ritorno = new ArrayList();
        resetricercacatasto();
        if (fatal) {
            return ritorno;
        }
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("provincia", "IT, NAZIONALE"));
        nvps.add(new BasicNameValuePair("tipoPersona", tiposoggetto));
        nvps.add(new BasicNameValuePair("Conferma", "Conferma"));
        fatal = false;
        try {
            generapost(provinciacata, nvps);
            // Either a parsed page or a raw body counts as an answer. A raw body is consumed only
            // to free the single connection, while no answer at all is reported as
            // RETRY_STEP1_IDSOGG.
            if (s != null || entity != null) {
                if (entity != null) {
                    entity.consumeContent();
                }
            } else {
                throw new TsException(TsException.eErrori.RETRY_STEP1_IDSOGG);
            }
        } catch (TsException ts) {
            err = new Gerrori(ts, localclasse);
            err.scrivierrore(rc.esito);
            fatal = true;
        } catch (IOException io) {
            err = new Gerrori(io, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
        }
        if (fatal) {
            return ritorno;
        }
        nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("codFisc", codfis));
        nvps.add(new BasicNameValuePair("comune", "$,$,$"));
        nvps.add(new BasicNameValuePair("tipoCatasto", tipocatasto));
        fatal = false;
        try {
            this.generapost(soggetticata, nvps);
            if (s != null || entity != null) {
                if (entity != null) {
                    entity.consumeContent();
                }
            } else {
                throw new TsException(TsException.eErrori.RETRY_STEP2_IDSOGG);
            }
        } catch (TsException ts) {
            err = new Gerrori(ts, localclasse);
            err.scrivierrore(rc.esito);
            fatal = true;
        } catch (IOException io) {
            err = new Gerrori(io, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
        }
        if (fatal) {
            return ritorno;
        }

        // The subjects table is found by its exact summary text; only the first such table is
        // read, because the break below ends the search.
        List<Element> tabelle = s.getAllElements(HTMLElementName.TABLE);
        if (tabelle.isEmpty()) {
            return ritorno;
        }
        List appoggio = new ArrayList();

        for (Element e : tabelle) {
            String tipo = e.getAttributeValue("summary");
            if (tipo != null && tipo.equals("Questa tabella elenca i risultati per omonimi.")) {
                //scelgo la tabella con i dati dei risultati di omonimi
                List<Element> righe = e.getAllElements(HTMLElementName.TR);
                if (!righe.isEmpty()) {
                    for (Element riga : righe) {
                        List<Element> colonne = riga.getAllElements(HTMLElementName.TD);
                        if (!colonne.isEmpty()) {
                            List soggetto = new ArrayList();
                            for (Element colonna : colonne) {
                                // In a cell whose headers attribute starts with header1, the value
                                // of its first input is kept, and it becomes the subject id; other
                                // cells keep their text.
                                if (colonna.getAttributeValue("headers").startsWith("header1")) {
                                    Element input = colonna.getAllElements(HTMLElementName.INPUT).get(0);
                                    soggetto.add(input.getAttributeValue("value").toString());
                                    vi.videolog("Recupero id soggetto " + input.getAttributeValue("value").toString());
                                } else {
                                    soggetto.add(colonna.getTextExtractor().toString());
                                }
                            }
                            appoggio.add(soggetto);
                        }
                    }
                }
                break;
            }
        }
        if (appoggio.isEmpty()) {
            return ritorno;
        }
        for (int k = 0; k < appoggio.size(); k++) {
            List lsoggetti = (List) appoggio.get(k);
            // Cell 0 of each subject row is the id taken from its header1 input, posted below as
            // idSoggSelez.
            String soggettoid = lsoggetti.get(0).toString();
            vi.videolog("Recupero comuni per soggetto : " + soggettoid);
            nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("idSoggSelez", soggettoid));
            // qui abbiamo l'id soggetto
            fatal = false;
            try {
                generapost(elecomcata, nvps);
                if (s != null || entity != null) {
                    if (entity != null) {
                        entity.consumeContent();
                    }
                } else {
                    throw new TsException(TsException.eErrori.RETRY_STEP3_IDSOGG);
                }
            } catch (TsException ts) {
                err = new Gerrori(ts, localclasse);
                err.scrivierrore(rc.esito);
                fatal = true;
            } catch (IOException io) {
                err = new Gerrori(io, classe);
                err.scrivierrore(rc.esito);
                fatal = true;
            }
            if (fatal) {
                return new ArrayList();
            }
            // A subject whose province page has no tables is skipped without adding any row.
            tabelle = s.getAllElements(HTMLElementName.TABLE);
            if (tabelle.isEmpty()) {
                continue;
            }

            List appoggio1 = new ArrayList();
            for (Element e : tabelle) {
                String tipo = e.getAttributeValue("summary");
                if (tipo != null && tipo.equals("Questa tabella elenca i risultati per provincie.")) {
                    //scelgo la tabella con i dati dei risultati per provincie
                    List<Element> righe = e.getAllElements(HTMLElementName.TR);
                    if (!righe.isEmpty()) {
                        for (Element riga : righe) {
                            List<Element> colonne = riga.getAllElements(HTMLElementName.TD);
                            if (!colonne.isEmpty()) {
                                List comuni = new ArrayList();
                                for (Element colonna : colonne) {
                                    if (colonna.getAttributeValue("headers").startsWith("header1")) {
                                        Element input = colonna.getAllElements(HTMLElementName.INPUT).get(0);
                                        comuni.add(input.getAttributeValue("value").toString());
                                    } else {
                                        comuni.add(colonna.getTextExtractor().toString());
                                    }
                                }
                                appoggio1.add(comuni);
                            }
                        }
                    }
                    break;
                }
            }
            // qui abbiamo comuni
            if (!appoggio1.isEmpty()) {
                for (int j = 0; j < appoggio1.size(); j++) {
                    List lcomune = (List) appoggio1.get(j);
                    // Cell 0 of a province row, its header1 input value, is posted as
                    // codProvincia.
                    String comune = lcomune.get(0).toString();
                    vi.videolog("Recupero dati catastali per comune : " + comune);

                    nvps = new ArrayList<NameValuePair>();
                    nvps.add(new BasicNameValuePair("idSoggSelez", soggettoid));
                    nvps.add(new BasicNameValuePair("codProvincia", comune));
                    nvps.add(new BasicNameValuePair("submit", "Ricerca"));
                    fatal = false;
                    try {
                        generapost(sodaprocata, nvps);
                        if (s != null || entity != null) {
                            if (entity != null) {
                                entity.consumeContent();
                            }
                        } else {
                            throw new TsException(TsException.eErrori.RETRY_STEP4_IDSOGG);
                        }
                    } catch (TsException ts) {
                        err = new Gerrori(ts, localclasse);
                        err.scrivierrore(rc.esito);
                        fatal = true;
                    } catch (IOException io) {
                        err = new Gerrori(io, classe);
                        err.scrivierrore(rc.esito);
                        fatal = true;
                    }
                    if (fatal) {
                        return new ArrayList();
                    }
                    tabelle = s.getAllElements(HTMLElementName.TABLE);

                    // An errore_txt span, or a page with no tables, turns this province into one
                    // placeholder row instead of result rows.
                    Element errore = ElementUty.getelement(s, HTMLElementName.SPAN, "class", "errore_txt");
                    if (tabelle.isEmpty() || errore != null) {
                        List finale = new ArrayList();
                        finale.add(tipocatasto);
                        finale.addAll(lsoggetti);
                        if (tiposoggetto.equals("G")) {
                            finale.add("");
                            finale.add("");
                        }
                        finale.addAll(lcomune);
                        // ncol starts at 1 because the fixed no-answer text fills the first result
                        // cell. The loop then adds 9 blanks, so the placeholder still ends with
                        // ten result cells like a real row.
                        int ncol = 1;
                        finale.add("NESSUNA RISPOSTA DAL SERVER");
                        if (ncol < 10) {
                            for (; ncol < 10; ncol++) {
                                finale.add("");
                            }
                        }
                        ritorno.add(finale);
                    } else {
                        for (Element e : tabelle) {
                            String tipo = e.getAttributeValue("summary");
                            // The prefix test accepts any results summary. Only the first such
                            // table is read, and the break at its end leaves the loop.
                            if (tipo != null && tipo.startsWith("Questa tabella elenca i risultati per")) {
                                //scelgo la tabella con i dati dei risultati
                                List<Element> righe = e.getAllElements(HTMLElementName.TR);
                                if (righe.isEmpty()) {
                                    break;
                                }

                                for (Element riga : righe) {
                                    List<Element> colonne = riga.getAllElements(HTMLElementName.TD);
                                    if (!colonne.isEmpty()) {
                                        List finale = new ArrayList();
                                        finale.add(tipocatasto);
                                        finale.addAll(lsoggetti);
                                        if (tiposoggetto.equals("G")) {
                                            finale.add("");
                                            finale.add("");
                                        }
                                        finale.addAll(lcomune);
                                        // Result cells are padded to ten, so a 7-cell row gets 3
                                        // empty strings, while rows with more than ten cells keep
                                        // them all.
                                        int ncol = 0;
                                        for (Element colonna : colonne) {
                                            finale.add(colonna.getTextExtractor().toString());
                                            ncol++;
                                        }
                                        if (ncol < 10) {
                                            for (; ncol < 10; ncol++) {
                                                finale.add("");
                                            }
                                        }
                                        ritorno.add(finale);
                                    }
                                }
                                // With rc.html set, also writes a standalone HTML copy holding the
                                // inlined styles, the page's first fieldset and this results
                                // table.
                                if (rc.html) {
                                    // scrivo una copia html della tabella
                                    Source s1 = s;
                                    // The file name joins tipocatasto, subject id, trimmed code
                                    // and province with underscores. In the province, commas
                                    // become underscores and spaces are removed, so A, B C becomes
                                    // A_BC.
                                    String nomefile = rc.dirtemp + FS + tipocatasto + "_" + soggettoid + "_" + codfis.trim() + "_" + comune.replace(",", "_").replaceAll(" ", "") + ".html";
                                    vi.videolog("Recupero HTML : " + nomefile);
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("<html lang=\"it\"><head><meta content=\"text/html; charset=ISO-8859-1\" http-equiv=\"Content-Type\">");
                                    // Styles are fetched at most once per run, since scsscata is
                                    // static. Fetching issues requests that replace s, which is
                                    // why the results page was kept in s1 and is put back below.
                                    // After a failed fetch the copy simply has no styles, and
                                    // fatal is cleared again before writing.
                                    if (this.scsscata.equals("")) {
                                        this.recuperacsscata();
                                        if (fatal) {
                                            scsscata = "";
                                        }
                                    }
                                    sb.append(this.scsscata);
                                    sb.append("</head><body><div class=\"colonna1\" style=\"margin-left:0em;text-align:left\">");
                                    s = s1;
                                    s1 = null;
                                    List<Element> fs = s.getAllElements(HTMLElementName.FIELDSET);
                                    if (fs.isEmpty() == false) {
                                        sb.append(fs.get(0).toString());
                                    }
                                    sb.append(e.toString());
                                    sb.append("</div></body></html>");
                                    fatal = false;
                                    try {
                                        // The copy is encoded in ISO-8859-1 to match its meta tag.
                                        // A write failure is reported as RETRY_STEP5_IDSOGG and
                                        // ends the whole search with an empty list.
                                        OutputStream ffout = new FileOutputStream(nomefile);
                                        OutputStreamWriter fout = new OutputStreamWriter(ffout, "ISO-8859-1");
                                        fout.write(sb.toString());
                                        fout.flush();
                                        fout.close();
                                    } catch (Throwable t) {
                                        err = new Gerrori(new TsException(TsException.eErrori.RETRY_STEP5_IDSOGG), localclasse);
                                        err.scrivierrore(rc.esito);
                                        fatal = true;
                                    }
                                    if (fatal) {
                                        return new ArrayList();
                                    }
                                }
                                break;
                            }
                        }
                    }

                }
            }
        }
        return ritorno;
    }

    /**
     * Loads the search page and fills recpro with the option values of the select named provincia.
     * Values starting with -- or IT are skipped, and each value must be at least two characters
     * long. Any error sets fatal and leaves recpro with what was gathered.
     */
    public void ricercaprovincia() {
        fatal = false;
        try {
            generaget(nuovaricercacata);
            recpro = new ArrayList();

            MicrosoftTagTypes.register();
            PHPTagTypes.register();
            PHPTagTypes.PHP_SHORT.deregister();
            MasonTagTypes.register();
            List<Element> documento = s.getAllElements("select");
            for (Element elemento : documento) {
                if (elemento.getAttributeValue("name").toString().equals("provincia")) {
                    List<Element> listprov = elemento.getChildElements();
                    for (Element prov : listprov) {
                        if ((prov.getAttributeValue("value").toString().substring(0, 2).equals("--")
                                || prov.getAttributeValue("value").toString().substring(0, 2).equals("IT")) == false) {
                            recpro.add(prov.getAttributeValue("value").toString());
                        }
                    }
                }
            }
        } catch (Throwable t) {
            err = new Gerrori(t, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return;
        }
    }

    /**
     * Posts province sigpro with person type F and writes, to fo, one semicolon-separated line per
     * option of the comune select that does not start with --. An option value ABCDxxxxName with
     * sigpro PQ;Prov gives ABCD;Name;PQ;Prov, using chars 0-3 and from index 8 of the value, and
     * chars 0-1 and from index 3 of sigpro. Lines end with CRLF in the platform charset. A write
     * error is reported but the loop goes on; other errors set fatal.
     */
    public void recuperalistcomu(String sigpro, FileOutputStream fo) {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        //provincia=R033+;+CATANZARO+(CZ)&tipoPersona=F
        nvps.add(new BasicNameValuePair("provincia", sigpro));
        nvps.add(new BasicNameValuePair("tipoPersona", "F"));
        nvps.add(new BasicNameValuePair("Conferma", "Conferma"));
        fatal = false;
        String q = null;
        try {
            generapost(provinciacata, nvps);

            MicrosoftTagTypes.register();
            PHPTagTypes.register();
            PHPTagTypes.PHP_SHORT.deregister();
            MasonTagTypes.register();
            List<Element> documento = s.getAllElements("select");

            for (Element elemento : documento) {
                if (elemento.getAttributeValue("name").toString().equals("comune")) {
                    List<Element> listprov = elemento.getChildElements();
                    for (Element comu : listprov) {
                        if ((comu.getAttributeValue("value").toString().substring(0, 2).equals("--")) == false) {
                            String cod_comu = "";
                            String des_comu = "";
                            String cod_prov = "";
                            String des_prov = "";
                            String ri_ga = "";

                            q = comu.getAttributeValue("value").toString();
                            cod_comu = q.substring(0, 4);
                            des_comu = q.substring(8).trim();
                            cod_prov = sigpro.substring(0, 2);
                            des_prov = sigpro.substring(3).trim();
                            ri_ga = cod_comu
                                    + ";" + des_comu
                                    + ";" + cod_prov
                                    + ";" + des_prov;
                            try {
                                fo.write((ri_ga + "\r\n").getBytes());
                                fo.flush();
                            } catch (Throwable t) {
                                err = new Gerrori(t, classe);
                                err.scrivierrore(rc.esito);
                            }

                        }
                    }
                }
            }
        } catch (Throwable t) {
            err = new Gerrori(t, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return;
        }
    }

    /**
     * Closes the session the same way as logoutcatasto, so it too never sets fatal.
     */
    public void logoutcf() {
        logoutcatasto();
    }

    /**
     * Reads the cassetto entry page and classifies the user from its links: a personal one with
     * func=CAS and a delegated one with func=CAD, matched ignoring case after at least one leading
     * character. Both give tipocassetto 2, and the personal link alone gives 1. A delegated link
     * alone, no link, or a non-HTML answer leaves 0 and is reported as ERR_CASSETTO_UTENZA. Only
     * the first match of each kind is stored in ecassetto.
     */
    public void controllautenzacassetto() {
        fatal = false;
        try {
            generaget(basecassetto);
            vi.videolog("Determinazione tipo di utenza.");
            tipocassetto = 0;
            if (s != null) {
                List<Element> personale = s.getAllElements("href", Pattern.compile(".+type=D&func=CAS&menu=INT", Pattern.CASE_INSENSITIVE));
                List<Element> delegato = s.getAllElements("href", Pattern.compile(".+type=D&func=CAD&menu=INT", Pattern.CASE_INSENSITIVE));

                if (personale.size() > 0 && delegato.size() > 0) {
                    ecassetto[1] = personale.get(0);
                    ecassetto[2] = delegato.get(0);
                    tipocassetto = 2;
                } else if (personale.size() > 0) {
                    ecassetto[1] = personale.get(0);
                    tipocassetto = 1;
                }

            } else {
                throw new TsException(TsException.eErrori.ERR_CASSETTO_UTENZA);
            }

            switch (tipocassetto) {
                case 0:
                    throw new TsException(TsException.eErrori.ERR_CASSETTO_UTENZA);
                case 1:
                    vi.videolog("Utenza Fisconline.");
                    break;
                case 2:
                    vi.videolog("Utenza Entratel.");
                    break;
                default:
                    break;
            }
        } catch (TsException ts) {
            err = new Gerrori(ts, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return;
        } catch (IOException io) {
            err = new Gerrori(io, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return;
        }
    }

    /**
     * Opens the cassetto for one record. Type 2 with a non-empty CF posts that CF and its PINCODE;
     * otherwise the personal link saved by controllautenzacassetto is followed, so that method
     * must have run first. Error blocks of class errore_diagn, errore_pin or errore_delegato fail
     * the login with their text added to the reason. The three availability flags are then set
     * from the linked lists.
     */
    public void eseguilogincassetto(Map record) {
        fatal = false;
        this.cassettof23 = false;
        this.cassettof24 = false;
        this.intento = false;
        String tipoerrore = "";
        vi.videolog("Eseguo login cassetto fiscale.");
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        try {
            if (tipocassetto == 2) {
                // record must contain CF and, on this path, PINCODE. A missing key throws a
                // NullPointerException, which the Throwable catch turns into fatal.
                if (record.get("CF").toString().length() > 0) {
                    nvps.add(new BasicNameValuePair("PINCODE", record.get("PINCODE").toString()));
                    nvps.add(new BasicNameValuePair("CF", record.get("CF").toString()));
                    generapost(logincassetto, nvps);
                } else {
                    generaget(urlbase + ecassetto[1].getAttributeValue("href"));
                }
            } else {
                // caso login fisconline
                generaget(urlbase + ecassetto[1].getAttributeValue("href"));
            }
            // controllo eventuale mancata autenticazione
            List<Element> div = s.getAllElementsByClass("errore_diagn");
            if (!div.isEmpty()) {
                tipoerrore = div.get(0).getTextExtractor().toString();
                vi.videolog(tipoerrore);
                throw new TsException(TsException.eErrori.AUTHFAIL_PIN);
            }
            div = s.getAllElementsByClass("errore_pin");
            if (!div.isEmpty()) {
                tipoerrore = div.get(0).getTextExtractor().toString();
                vi.videolog(tipoerrore);
                throw new TsException(TsException.eErrori.AUTHFAIL_PIN);
            }
            div = s.getAllElementsByClass("errore_delegato");
            if (!div.isEmpty()) {
                //Non avete i diritti di accesso
                tipoerrore = div.get(0).getTextExtractor().toString();
                vi.videolog(tipoerrore);
                throw new TsException(TsException.eErrori.ERRORE_CASSETTO_DELEGATO);
            }

            // controlliamo a latere la consistenza della tabella contentente i pdf
            if (ElementUty.containelement(s, HTMLElementName.A, "href", this.controlloversamenti)) {
                generaget(urlbase + this.controlloversamenti);
                //se trovo il link vuol dire che c'è qualcosa.
                if (ElementUty.containelement(s, HTMLElementName.A, "href", this.ricercaf23)) {
                    this.cassettof23 = true;
                }
                if (ElementUty.containelement(s, HTMLElementName.A, "href", this.ricercaf24)) {
                    this.cassettof24 = true;
                }
            }

            // controlliamo a latere la consistenza della tabella contenenti le dichiarazioni di intento
            if (ElementUty.containelement(s, HTMLElementName.A, "href", this.controllointento)) {
                generaget(urlbase + this.controllointento);
                //se trovo il link vuol dire che c'è qualcosa.
                if (ElementUty.containelement(s, HTMLElementName.A, "href", this.ricercaint)) {
                    this.intento = true;
                }
            }

        } catch (TsException ts) {
            // tipoerrore holds the text of the error block that caused the failure; when it is
            // empty, a fixed text is used so the reason is never blank.
            if (tipoerrore.trim().length() == 0) {
                tipoerrore = "Sconosciuto in verificapincode";
            }
            ts.smotivo = "Verifica Pincode : " + tipoerrore;
            err = new Gerrori(ts, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return;
        } catch (Throwable t) {
            err = new Gerrori(t, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return;
        }
        vi.videolog("Accesso consentito.");
        return;
    }

    /**
     * Fetches the year index for flag (0 F23, 1 F24, 2 intent) and returns true only if an anchor
     * in div slider has text equal to anno once trimmed. A missing slider, or a slider without
     * anchors, gives false without touching fatal. An exception, including a flag outside 0 to 2,
     * sets fatal and gives false.
     */
    public boolean controllaanni(String anno, int flag) {
        vi.videolog("Controllo presenza dati cassetto fiscale anno : " + anno);
        try {
            generaget(ricercaanno[flag]);
            //  <div id="slider"><ul><li><a href="/CassettoFiscale/Cassetto/CassettoFiscaleServlet?Ric=F23&amp;Anno=2013">
            Element slider = s.getElementById("slider");
            if (slider == null) {
                vi.videolog("Tabella anni non rilevata, record scartato.");
                return false;
            }
            List<Element> as = slider.getAllElements("a");
            if (as.isEmpty()) {
                vi.videolog("Tabella anni non rilevata, record scartato.");
                return false;
            }
            for (Element a : as) {
                String aanno = a.getTextExtractor().toString().trim();
                if (aanno != null && aanno.equals(anno)) {
                    vi.videolog("Record presente.");
                    return true;
                }
            }
            vi.videolog("Record non presente. Scartato.");
        } catch (Throwable t) {
            err = new Gerrori(t, classe);
            err.scrivierrore(rc.esito);
            vi.videolog("Errore Fatale. Esco.");
            fatal = true;
        }
        return false;
    }

    /**
     * Logs off the cassetto. I/O errors are only printed, and fatal is left false so the run
     * continues.
     */
    public void eseguilogoffcassetto() {
        vi.videolog("Eseguo logoff cassetto fiscale.");
        fatal = false;
        try {
            generaget(logoffcassetto);
        } catch (IOException io) {
            io.printStackTrace();
        }
    }

    /**
     * Replaces rc.acbl with one CRLF-terminated line per string, in list order and platform
     * charset. An open or write error sets fatal and logs, but does not end the process.
     */
    public void scriviuscitacassetto(List<String> lista) {
        fatal = false;
        vi.videolog("Scrittuta file output " + rc.acbl);
        File delfile = new File(rc.acbl);
        delfile.delete();
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(rc.acbl);
            for (String stringa : lista) {
                fout.write((stringa + "\r\n").getBytes());
            }
            fout.flush();
            fout.close();
        } catch (IOException io) {
            err = new Gerrori(io, classe);
            err.scrivierrore(rc.esito);
            vi.videolog("Errore Apertura file uscita. Esco !!!");
            fatal = true;
        }
    }

    /**
     * Fetches the list of year anno for flag and turns it into records. ultimo is the last index
     * already handled, and cosa filters F24 protocols. F23 and F24 give maps with URL, INDICE,
     * DATA, SALDO, VALUTA and, for F24, protocol, delegation and receipt data. Intent gives
     * 898-character Strings in the same list. An I/O error sets fatal, while a missing colonna1,
     * table or rows only returns an empty list.
     */
    public List<Map> recuperatabella(String anno, int flag, int ultimo, int cosa) {
        vi.videolog("Recupero tabella per anno : " + anno);
        List ritorno = new ArrayList();
        try {
            generaget(annosubmit[flag] + anno);
        } catch (IOException io) {
            err = new Gerrori(io, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return ritorno;
        } catch (Throwable t) {
            t.printStackTrace();
            vi.videolog("Errore istanziamento parser jericho. Scarto record.");
            return ritorno;
        }

        Element colonna1 = s.getElementById("colonna1");

        if (colonna1 == null) {
            vi.videolog("Div \"colonna1\" non trovato. Scarto record.");
            return ritorno;
        }

        Element tabella = null;

        List<Element> trs = new ArrayList();
        List<Element> tds;
        // F23 and F24 rows are the tr elements of the table with class dati, while intent entries
        // are the li items of the dati_bordo div. Any other flag leaves trs empty and returns an
        // empty list.
        switch (flag) {
            case 0:
            case 1:
                //f23 e f24
                tabella = ElementUty.getelement(colonna1, HTMLElementName.TABLE, "class", "dati");
                if (tabella != null) {
                    trs = tabella.getAllElements(HTMLElementName.TR);
                }
                break;
            case 2:
                //intento
                tabella = ElementUty.getelement(colonna1, HTMLElementName.DIV, "class", "dati_bordo");
                if (tabella != null) {
                    trs = tabella.getAllElements(HTMLElementName.LI);
                }
                break;

        }
        if (trs.isEmpty()) {
            vi.videolog("Righe tabella non trovate. Scarto record.");
            return ritorno;
        }

        switch (flag) {
            case 0:
                vi.videolog("Elaborazione F23...");
                for (Element tr : trs) {
                    tds = tr.getAllElements(HTMLElementName.TD);
                    if (!tds.isEmpty()) {
                        Map elementi = new TreeMap();
                        // aggiungi counts the three required parts (link, date, amount); only rows
                        // that collect all three are returned.
                        int aggiungi = 0;
                        for (Element td : tds) {
                            String headers = td.getAttributeValue("headers");
                            if (headers == null) {
                                continue;
                            }
                            if (headers.equalsIgnoreCase("dettaglio")) {
                                Element ariferimento = td.getFirstElement(HTMLElementName.A);
                                if (ariferimento == null) {
                                    continue;
                                }
                                String riferimento = ariferimento.getAttributeValue("href").trim();
                                try {
                                    // The index is the number after &indice= up to the next &, so
                                    // a link with &indice=12&x=1 gives 12. A link without &indice=
                                    // makes arif[1] throw, which is caught and ends this row's
                                    // scan.
                                    String[] arif = riferimento.split("&indice=");
                                    if (arif.length == 0) {
                                        continue;
                                    }
                                    String[] aint = arif[1].split("&");
                                    if (aint.length == 0) {
                                        continue;
                                    }
                                    int indice = Integer.parseInt(aint[0].toString());
                                    // ultimo -1 takes every row, otherwise only indexes above
                                    // ultimo. An older row reaches the break below, which stops
                                    // scanning its cells, so it cannot collect three parts.
                                    if (ultimo == -1 || indice > ultimo) {
                                        elementi.put("URL", urlbase + riferimento.replaceAll("\\s+", ""));
                                        elementi.put("INDICE", indice);
                                        aggiungi++;
                                        continue;
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                                break;
                            } else if (headers.equalsIgnoreCase("dataversamento")) {
                                // The date is split on / and rebuilt year first with zero padding,
                                // so 7/3/YYYY becomes YYYY0307. Anything other than three parts
                                // ends the row's scan.
                                String[] adata = td.getTextExtractor().toString().trim().split("/");
                                if (adata.length != 3) {
                                    break;
                                }
                                String data = String.format("%04d%02d%02d",
                                        Integer.parseInt(adata[2]),
                                        Integer.parseInt(adata[1]),
                                        Integer.parseInt(adata[0]));
                                elementi.put("DATA", data);
                                aggiungi++;
                            } else if (headers.equalsIgnoreCase("saldo")) {
                                // The amount must be exactly two space-separated parts: 10,00 EUR
                                // gives SALDO 10,00 and VALUTA EUR.
                                String[] asaldo = td.getTextExtractor().toString().trim().split(" ");
                                if (asaldo.length != 2) {
                                    break;
                                }
                                elementi.put("SALDO", asaldo[0]);
                                elementi.put("VALUTA", asaldo[1]);
                                aggiungi++;
                            }
                        }
                        if (aggiungi == 3) {
                            ritorno.add(elementi);
                        }
                    }
                }
                break;

            case 1:
                vi.videolog("Elaborazione F24...");

                List<Element> piudeleghe = new ArrayList<Element>();
                for (Element tr : trs) {
                    tds = tr.getAllElements(HTMLElementName.TD);
                    // F24 rows need at least six cells: 0 the index with its link, 1 the
                    // delegation count, 2 the date, 3 the amount, 4 the protocol and 5 the receipt
                    // link.
                    if (tds.isEmpty() || tds.size() < 6) {
                        continue;
                    }
                    Map elementi = new TreeMap();
                    //Flag_1 = 1 solo f24 - No Regular -Files con "-""
                    //Flag_1 = 2 solo f24 - Regular -Files senza  "-""


                    String protocollo = tds.get(4).getTextExtractor().toString().trim();
                    // cosa 1 skips protocols containing a dash and cosa 2 skips those containing a
                    // slash; 0 or any other value keeps every row.
                    if (cosa > 0 && ((protocollo.contains("-") == true && cosa == 1)
                            || (protocollo.contains("/") == true && cosa == 2))) {
                        continue;
                    }

                    int numerodeleghe = 0;
                    try {
                        numerodeleghe = Integer.parseInt(tds.get(1).getTextExtractor().toString().trim());
                    } catch (Throwable t) {
                        t.printStackTrace();
                        continue;
                    }
                    String riferimento = tds.get(0).getFirstElement(HTMLElementName.A).getAttributeValue("href");
                    if (riferimento == null) {
                        continue;
                    }
                    elementi.put("URL", urlbase + riferimento.trim());
                    int indice = 0;
                    try {
                        // The displayed row number becomes zero-based. A row showing 5 gets INDICE
                        // 4 and is kept only when ultimo is below 4, so ultimo -1 also takes the
                        // first row, numbered 0.
                        indice = Integer.parseInt(tds.get(0).getTextExtractor().toString().trim());
                        indice = indice - 1;
                    } catch (Throwable t) {
                        t.printStackTrace();
                        continue;
                    }
                    if (ultimo < indice) {
                        // Rows covering more than one delegation are set aside and expanded by
                        // piudelegeget after the loop. Single ones are stored directly, with
                        // PROGDELEGA equal to their count.
                        if (numerodeleghe > 1) {
                            piudeleghe.add(tr);
                        } else {
                            elementi.put("INDICE", indice);
                            elementi.put("PROTOCOLLO", protocollo);
                            elementi.put("NUMERODELEGHE", numerodeleghe);
                            elementi.put("PROGDELEGA", numerodeleghe);

                            try {
                                String[] adata = tds.get(2).getTextExtractor().toString().trim().split("/");
                                if (adata.length != 3) {
                                    continue;
                                }
                                String data = String.format("%04d%02d%02d",
                                        Integer.parseInt(adata[2]),
                                        Integer.parseInt(adata[1]),
                                        Integer.parseInt(adata[0]));
                                elementi.put("DATA", data);
                                String[] asaldo = tds.get(3).getTextExtractor().toString().trim().split(" ");
                                if (asaldo.length != 2) {
                                    continue;
                                }
                                elementi.put("SALDO", asaldo[0]);
                                elementi.put("VALUTA", asaldo[1]);
                            } catch (Throwable t) {
                                t.printStackTrace();
                                continue;
                            }
                            Element rifq = tds.get(5).getFirstElement(HTMLElementName.A);
                            if (rifq != null) {
                                elementi.put("URLQ", urlbase + rifq.getAttributeValue("href").trim().replaceAll("\\s+", ""));
                            } else {
                                elementi.put("URLQ", "");
                            }
                            ritorno.add(elementi);
                        }
                    }
                }
                // Expanded delegation rows are added after the single ones. A connection failure
                // during their expansion ends the process.
                ritorno.addAll(this.piudelegeget(piudeleghe));
                if(this.fatal){
                    System.exit(-1);
                }
                break;

            case 2:
                vi.videolog("Elaborazione Intento...");
                // Intent records are numbered from 9001 upward within this call. A row takes a
                // number once it passes the VAT and URL checks, even if it is dropped later.
                int proginterno = 9000;
                List<Element> bs = new ArrayList<Element>();
                Element a = null;
                String urldettaglio = null;

                for (Element tr : trs) {
                    // a seconda dell'anno è necessario un diverso path. TD->a => TR->[B, A]
                    if(Integer.parseInt(anno)<2020){
                        bs = tr.getAllElements(HTMLElementName.B);
                        a = ElementUty.getelement(tr, HTMLElementName.A, "href", null);
                    }else{
                        bs = ElementUty.getallelements(tr, HTMLElementName.A, "href", null);
                        if(bs.size() < 2)  {
                            vi.videolog("Record scartato.");
                            continue;
                        }
                        urldettaglio = urlbase + bs.get(0).getAttributeValue("href").trim().replaceAll("\\s+", "");
                        a = bs.get(1);
                    }
                    if(a==null){
                        continue;
                    }
                    // dati colonna 1
                    String piva = a.getTextExtractor().toString().trim();
                    String url = urlbase + a.getAttributeValue("href").trim().replaceAll("\\s+", "");
                    if (bs.size()<1) {
                        vi.videolog("Record scartato.");
                        continue;
                    }
                    // controllo che ci siamo
                    if (piva.length() == 0) {
                        vi.videolog("Record scartato. Piva errata");
                        continue;
                    }
                    if (url.length() == 0) {
                        vi.videolog("Record scartato. Url non presente");
                        continue;
                    }
                    int progr=0;

                    proginterno++;
                    progr = proginterno;
                    
                    String parte = bs.get(0).getTextExtractor().toString().trim();
                    
                    
                    java.util.regex.Pattern data;
                    // The identifier must contain 17 digits, a space-dash-space and 6 digits. The
                    // text is then split at space-dash-space, giving protocol and number when
                    // nothing else comes before them.
                    data = java.util.regex.Pattern.compile("\\d{17} - \\d{6}");
                    Matcher m = data.matcher(parte);
                    if (!m.find()) {
                        vi.videolog("Record Scartato. Identificativo lettera non presenti");
                        continue;
                    }
                    
                    parte = parte.replaceAll(" - ", "|");
                    String[] elementi = parte.split("\\|");
                    String proto = elementi[0];
                    String numero = elementi[1];
                    
                        
                    String codicefiscale = "";
                    String piva1 = "";
                    String piva2 = "";
                    try {
                        // Opens the VAT link's pop-up. Its help div is uppercased, stripped of CR,
                        // LF and tabs, and split at each <BR> into lines that are matched one by
                        // one.
                        this.generaget(url);
                        Element corpo = ElementUty.getelement(s, HTMLElementName.DIV, "class", "help");
                        if (corpo == null) {
                            vi.videolog("Record Scartato. Recupero dati Pop Up");
                            continue;
                        }
                        String scorpo = corpo.toString().toUpperCase().replaceAll("\\r|\\n|\\t", "");
                        scorpo = scorpo.replaceAll("<BR>", "\r\n");
                        String[] lines = scorpo.split("\r\n");
                        // A bold value is either 11 digits or the 16-character letter and digit
                        // pattern. The three line patterns below pick the fiscal code line, the
                        // attributed-VAT line and the VAT-state line.
                        data = java.util.regex.Pattern.compile("<B>(\\d{11}|[A-Z]{6}\\d{2}[A-Z]\\d{2}[A-Z]\\d{3}[A-Z])</B>");
                        for (String line : lines) {
                            // The fiscal code is what is left after removing everything up to its
                            // opening bold tag and the closing tag.
                            if (line.matches("^(<B>.+CODICE FISCALE.+<B>)(\\d{11}|[A-Z]{6}\\d{2}[A-Z]\\d{2}[A-Z]\\d{3}[A-Z])</B>$")) {
                                codicefiscale = line.replaceAll("^(<B>.+CODICE FISCALE.+<B>)", "");
                                codicefiscale = codicefiscale.replaceAll("</B>", "").trim();
                            } else if (line.matches("^(PARTITA IVA).+<B>(\\d{11}|[A-Z]{6}\\d{2}[A-Z]\\d{2}[A-Z]\\d{3}[A-Z])</B>.+ATTRIBUITA IL.+$")) {
                                m = data.matcher(line);
                                if (m.find()) {
                                    piva1 = m.group(0).replaceAll("<B>|</B>", "");
                                }
                            } else if(line.matches("^(STATO).+NELLA PARTITA IVA.+<B>(\\d{11}|[A-Z]{6}\\d{2}[A-Z]\\d{2}[A-Z]\\d{3}[A-Z])</B>.+DAL.+$")) {
                                m = data.matcher(line);
                                if (m.find()) {
                                    piva2 = m.group(0).replaceAll("<B>|</B>", "");
                                      System.out.println(piva2);
                                }
                            }
                        }

                        // Both layouts are 898 characters when every field fits: 3 + 4 + 17 + 6
                        // plus four 16-wide fields make 94. Then come the 230-character intent
                        // detail and 574 blanks, or 804 blanks when no detail URL exists, as
                        // before 2020.
                        if (urldettaglio != null) {
                            ritorno.add(String.format("INT%04d%-17s%-6s%-16s%-16s%-16s%-16s%-230s%574s", progr, proto, numero, piva, codicefiscale, piva1, piva2,this.dettagliointento(urldettaglio),""));
                        } else {
                            ritorno.add(String.format("INT%04d%-17s%-6s%-16s%-16s%-16s%-16s%804s", progr, proto, numero, piva, codicefiscale, piva1, piva2,""));
                        }
                    } catch (IOException io) {
                        err = new Gerrori(io, classe);
                        err.scrivierrore(rc.esito);
                        fatal = true;
                        return ritorno;
                    }

                }
                break;
            default:
                break;
        }
        return ritorno;
    }
    
    
    
    /**
     * Reads one intent detail page into a 230-character block. Widths: 10+4+60+16+16+20+4+60
     * left-aligned, then two right-aligned 20-character amounts. Missing parts stay blank, and a
     * page without dati_contenuto, or with fewer than seven bordoDati sections, returns an empty
     * string.
     */
    public String dettagliointento(String url)  throws IOException {
        // restituisce il record di dettaglio della dichiarazione di intento
  
    
    String numerocliente ="";
    String annocliente = "";

    String importosingolo ="";
    String importoconcorrenza ="";
    String tipobeni ="";
    String anno ="";
    String operazione="";

    
    String ragsocdic ="";
    String pivadic="";
    String codfisdic="";
    
    
        String appo= "";
        Element appoggio  = null;
        java.util.regex.Pattern p = null;
        Matcher m = null;
        
        generaget(url);

        // dati_bordo blocks are searched in order for the first one that holds a dati_contenuto
        // element, and that element must itself be a div.
        List<Element> divdue = s.getAllElementsByClass("dati_bordo");
        
        if(divdue == null || divdue.isEmpty())  return "";
        Element daticontenuto = null;
        
        for (Element e : divdue) {
            if ((daticontenuto = e.getFirstElementByClass("dati_contenuto")) != null) {
                break;
            }
        }
        if(daticontenuto == null) return "";
        if(!daticontenuto.getName().equalsIgnoreCase("div")) return "";
        
        // p - Descrittori
        
        appoggio   = daticontenuto.getFirstElement(HTMLElementName.P);
        if(appoggio != null && appoggio.getFirstElement(HTMLElementName.B) != null){
            appo= appoggio.getTextExtractor().setConvertNonBreakingSpaces(true).toString();
            if(appo!=null){
                appo = appo.replaceAll("\r","");
                appo = appo.replaceAll("\n","");
                // Reads the declarant's own number and year from the first paragraph when it
                // contains bold text, so ...dichiarante 15 / YYYY gives 15 and YYYY. Line breaks
                // are removed first so the phrase can span lines.
                p = java.util.regex.Pattern.compile("Numero/Anno attribuiti dal dichiarante (\\d{1,}?) / (\\d{4}?)",Pattern.CASE_INSENSITIVE);
                m = p.matcher(appo);

                if(m.find() && m.groupCount()==2){
                    numerocliente= m.group(1).trim();
                    annocliente  = m.group(2).trim();
                }
            }
        }
        
        List <Element> sezioni = daticontenuto.getAllElementsByClass("bordoDati");

        if(sezioni==null || sezioni.size()<7) return "";
        
        
        // Section 0 must hold exactly three bold values: name, fiscal code reduced to its digits,
        // and VAT. Any other count leaves all three blank.
        appoggio = sezioni.get(0); // Vende - Documento Dichiarazione di Intento
        List<Element> b = appoggio.getAllElements(HTMLElementName.B);
        
        if(b!=null && b.size()==3){
            ragsocdic    = b.get(0).getTextExtractor().toString().replaceAll("\r","").replaceAll("\n","").trim();
            codfisdic    = b.get(1).getTextExtractor().toString().replaceAll("\r","").replaceAll("\n","").replaceAll("\\D+","");
            pivadic      = b.get(2).getTextExtractor().toString().replaceAll("\r","").replaceAll("\n","").trim();
        }
        
        // Section 3 must hold exactly five bold values: operation, year reduced to digits, goods
        // type and two amounts with dots removed, so 1.234,56 becomes 1234,56.
        appoggio = sezioni.get(3); // Intento
    
        b = appoggio.getAllElements(HTMLElementName.B);
        if(b!=null && b.size()==5){
            operazione        = b.get(0).getTextExtractor().toString().replaceAll("\r","").replaceAll("\n","").trim();
            anno              = b.get(1).getTextExtractor().toString().replaceAll("\r","").replaceAll("\n","").replaceAll("\\D+","");
            tipobeni          = b.get(2).getTextExtractor().toString().replaceAll("\r","").replaceAll("\n","").trim();
            importosingolo    = b.get(3).getTextExtractor().toString().replaceAll("\r","").replaceAll("\n","").replaceAll("\\.","").trim();
            importoconcorrenza= b.get(4).getTextExtractor().toString().replaceAll("\r","").replaceAll("\n","").replaceAll("\\.","").trim();
        }
        System.out.println(numerocliente +" "+annocliente);
        System.out.println(ragsocdic + " "+codfisdic + " "+pivadic);
        System.out.println(operazione + " "+anno + " "+tipobeni + " "+importosingolo + " "+importoconcorrenza);
        // Values longer than their width are not cut, so an oversized field makes the block longer
        // than 230 characters and shifts the fields after it.
        return String.format("%-10s%-4s%-60s%-16s%-16s%-20s%-4s%-60s%20s%20s", numerocliente, annocliente, ragsocdic, codfisdic, pivadic,operazione,anno,tipobeni,importosingolo,importoconcorrenza);
    }

    /**
     * Expands F24 rows that cover several delegations. Each row's link is opened, and every line
     * of its dati table with at least five cells becomes a map sharing the parent's INDICE,
     * PROTOCOLLO and NUMERODELEGHE, with PROGDELEGA from the line's own number. A page missing the
     * div, table or rows returns the maps gathered so far; an I/O error does the same with fatal
     * set.
     */
    private List<Map> piudelegeget(List<Element> piudeleghe){
        fatal = false;
        ArrayList<Map> ritorno = new ArrayList<Map>();
        for (Element tr : piudeleghe) {
            List<Element> tds = tr.getAllElements(HTMLElementName.TD);
            if (tds.isEmpty() || tds.size() < 6) {
                continue;
            }
            
            String protocollo = tds.get(4).getTextExtractor().toString().trim();
            int numerodeleghe = 0;
            try {
                numerodeleghe = Integer.parseInt(tds.get(1).getTextExtractor().toString().trim());
            } catch (Throwable t) {
                t.printStackTrace();
                continue;
            }
            int indice = 0;
            try {
                indice = Integer.parseInt(tds.get(0).getTextExtractor().toString().trim());
                indice = indice - 1;
            } catch (Throwable t) {
                t.printStackTrace();
                continue;
            }
            
            String riferimento = tds.get(0).getFirstElement(HTMLElementName.A).getAttributeValue("href");
            if (riferimento == null) {
                continue;
            }
            try {
                generaget(urlbase+riferimento.trim().replaceAll("\\s+",""));
            } catch (IOException io) {
                err = new Gerrori(io, classe);
                err.scrivierrore(rc.esito);
                fatal = true;
                return ritorno;
            } catch (Throwable t) {
                t.printStackTrace();
                vi.videolog("Errore istanziamento parser jericho. Scarto record.");
                return ritorno;
            }

            Element colonna1 = s.getElementById("colonna1");
            if (colonna1 == null) {
                vi.videolog("Div \"colonna1\" non trovato. Scarto record.");
                return ritorno;
            }
            Element tabella = ElementUty.getelement(colonna1, HTMLElementName.TABLE, "class", "dati");
            if (tabella == null) {
                vi.videolog("Tabella \"dati\" non trovata. Scarto record.");
                return ritorno;
            }
            List<Element> trs = tabella.getAllElements(HTMLElementName.TR);
                if (trs.isEmpty()) {
                vi.videolog("Righe tabella non trovate. Scarto record.");
                return ritorno;
            }
            
            // estraggo valori
            for (Element tr1 : trs) {
                List<Element> tds1 = tr1.getAllElements(HTMLElementName.TD);
                // Detail lines use cell 0 for the number and link, 1 for the date, 2 for the
                // amount and 4 for the receipt link.
                if (tds1.isEmpty() || tds1.size() < 5) {
                    continue;
                }
                Map elementi = new TreeMap();
                elementi.put("INDICE", indice);
                elementi.put("PROTOCOLLO", protocollo);
                elementi.put("NUMERODELEGHE", numerodeleghe);
                riferimento = tds1.get(0).getFirstElement(HTMLElementName.A).getAttributeValue("href");
                if (riferimento == null) {
                    continue;
                }
                elementi.put("URL", urlbase + riferimento.trim().replaceAll("\\s+", ""));
                int progdelega = 0;
                try {
                    progdelega = Integer.parseInt(tds1.get(0).getTextExtractor().toString().trim());
                } catch (Throwable t) {
                    t.printStackTrace();
                    continue;
                }
                elementi.put("PROGDELEGA", progdelega);
                try {
                    String[] adata = tds1.get(1).getTextExtractor().toString().trim().split("/");
                    if (adata.length != 3) {
                        continue;
                    }
                    String data = String.format("%04d%02d%02d",
                            Integer.parseInt(adata[2]),
                            Integer.parseInt(adata[1]),
                            Integer.parseInt(adata[0]));
                    elementi.put("DATA", data);
                    String[] asaldo = tds1.get(2).getTextExtractor().toString().trim().split(" ");
                    if (asaldo.length != 2) {
                        continue;
                    }
                    elementi.put("SALDO", asaldo[0]);
                    elementi.put("VALUTA", asaldo[1]);
                } catch (Throwable t) {
                    t.printStackTrace();
                    continue;
                }
                Element rifq = tds1.get(4).getFirstElement(HTMLElementName.A);
                if (rifq != null) {
                    elementi.put("URLQ", urlbase + rifq.getAttributeValue("href").trim().replaceAll("\\s+", ""));
                } else {
                    elementi.put("URLQ", "");
                }
                ritorno.add(elementi);
            } 
        }
        return ritorno;
    }
    
    /**
     * Downloads a receipt to nomefile.pdf after removing all whitespace from url. Returns true
     * when the answer was a raw body, false without fatal for an HTML answer, and false with fatal
     * on an I/O error.
     */
    public boolean recuperaq(String url, String nomefile) {
        vi.videolog("Recupero Quietanza.");
        try {
            generaget(url.replaceAll("\\s+", ""));
        } catch (IOException io) {
            err = new Gerrori(io, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return false;
        }
        try {
            if (entity != null) {
                this.scrivifile(nomefile + ".pdf");
                vi.videolog("Processo file : " + nomefile + ".pdf");
                return true;
            } else {
                vi.videolog("Errore Recupero Quietanza.");

            }
        } catch (Throwable t) {
            t.printStackTrace();
            vi.videolog("Errore Scrittura Quietanza.");
            return false;
        }
        return false;
    }

    /**
     * Handles one F23 or F24 record: opens its detail page, then saves a styled HTML copy and the
     * linked PDF as dirtemp/tipo_cf_anno_indice with .html and .pdf. Returns that path without
     * extension, or an empty string when a step fails. A blank cf is replaced by the second bold
     * value of the contributor block, or by sixteen zeros when it is missing.
     */
    public String recuperapagina(String url, String anno, String cf, String indice, String tipo) {
        vi.videolog("Recupero pagina html e file pdf associato.");
        try {
            generaget(url.replaceAll("\\s+", ""));
        } catch (IOException io) {
            err = new Gerrori(io, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return "";
        }
        if (entity == null && s == null) {
            vi.videolog("Errore recupero pagina.");
            return "";
        }
        
        Element contenitore= s.getElementById("colonna1");
        if (contenitore == null) {
            vi.videolog("Errore div \"colonna1\" non trovato. Scarto record.");
            return "";
        }
        Element utente = ElementUty.getelement(contenitore,HTMLElementName.DIV,"class", "contribuente");
        if (cf.trim().equals("")) {
            if (utente == null) {
                cf="0000000000000000";
            } else {
                List<Element> codfiscl = utente.getAllElements(HTMLElementName.B);
                if (codfiscl.isEmpty()) {
                    cf="0000000000000000";
                } else {
                    try {
                        cf = codfiscl.get(1).getTextExtractor().toString().trim();
                    } catch (Throwable t) {
                        cf="0000000000000000";
                    }
                }
            }
        }
        
        this.Cfglobal = cf;
        vi.videolog("Elaborazione record : " + tipo + "_" + cf + "_" + anno + "_" + indice);
        StringBuilder sb = new StringBuilder();
        sb.append("<html lang=\"it\"><head><meta content=\"text/html; charset=ISO-8859-1\" http-equiv=\"Content-Type\">");
        // Styles are loaded once per instance. Loading issues requests that replace s, but
        // contenitore and utente were already taken from this page and are still used below.
        if (scsscassetto.equals("")) {
            this.recuperacsscassetto();
        }
        sb.append(scsscassetto);
        sb.append("</head><body><div id=\"contenuti_due_colonne\">");
        
        
        
         // Recupero di CausVers

        List<Element> bordodati = ElementUty.getallelements(contenitore, HTMLElementName.DIV,"class", "bordoDati");
        if (bordodati.isEmpty()) {
            vi.videolog("Errore div class bordoDati non trovate. Scarto record.");
            return "";
        }
        
        CausVers = "";
        
        if (tipo.equals("F23"))  {
            // For F23 only: the first element of the first bordoDati block is flattened (CRLF to
            // @, tags removed, whitespace after @ dropped). The first piece starting with causale,
            // in any case, gives CausVers without its Causale prefix.
            String p = bordodati.get(0).getFirstElement().toString().replaceAll("\r\n", "@");
            p = p.replaceAll("\\<.*?\\>", "");
            p = p.replaceAll("@\\s+", "@");
            String[] ele = p.split("@");
            
            for (String a : ele) {
                if (a.toUpperCase().startsWith("CAUSALE")) {
                    CausVers = a.replaceFirst("Causale ","");
                    break;
                }
            }
           
        }
        
        
        
        
        // recupero link download pdf delega
        List<Element> alink = contenitore.getAllElements(HTMLElementName.A);
        String pdf = null;
        for (Element link : alink) {
            // The PDF link is the first href containing stampa=P; without one, the record is
            // dropped before any file is written.
            if (link.getAttributeValue("href") != null
                    && link.getAttributeValue("href").contains("stampa=P")) {
                String slink = link.getAttributeValue("href").trim();
                pdf = urlbase + slink.replaceAll("\\s+", "");
                break;
            }
        }
        if (pdf == null) {
            vi.videolog("Errore recupero link delega. Scarto record.");
            return "";
        }

        Element dati_contenuto = ElementUty.getelement(contenitore,  HTMLElementName.DIV,"class", "dati_bordo");
        if (dati_contenuto == null) {
            vi.videolog("Errore recupero pagina web. Scarto record.");
            return "";
        }

        // Images and opening link tags are removed, keeping the link text, and the text stampa
        // after a space becomes a non-breaking space.
        String uscita = dati_contenuto.toString().replace("\r", "");
        uscita = uscita.replaceAll("<img[^>]+>", ""); 
        uscita = uscita.replaceAll("\\<a href[^>]+>", "");
        uscita = uscita.replaceAll("\\<a name[^>]+>", "");
        uscita = uscita.replaceAll("</a>", "");
        uscita = uscita.replaceAll(" stampa", "&nbsp;");
        if (utente != null) {
            sb.append(utente.toString());
        }
        sb.append(uscita);
        sb.append("</div></body></html>");

        try {
            vi.videolog("Scrivo file : " + rc.dirtemp + FS + tipo + "_" + cf + "_" + anno + "_" + indice + ".html");
            vi.videolog("Processo file : " + rc.dirtemp + FS + tipo + "_" + cf + "_" + anno + "_" + indice + ".html");
            OutputStream ffout = new FileOutputStream(rc.dirtemp + FS + tipo + "_" + cf + "_" + anno + "_" + indice + ".html");
            OutputStreamWriter fout = new OutputStreamWriter(ffout, "ISO-8859-1");
            fout.write(sb.toString());
            fout.flush();
            fout.close();
        } catch (Throwable t) {
            t.printStackTrace();
            vi.videolog("Errore scrittuta pagina html. Scarto record.");
            return "";
        }

        vi.videolog("Eseguo richiesta download delega.");
        try {
            generaget(pdf);
        } catch (IOException io) {
            err = new Gerrori(io, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return "";
        }
        // recupero delega e scrivo file
        try {
            this.scrivifile(rc.dirtemp + FS + tipo + "_" + cf + "_" + anno + "_" + indice + ".pdf");
            vi.videolog("Processo file : " + rc.dirtemp + FS + tipo + "_" + cf + "_" + anno + "_" + indice + ".pdf");
        } catch (Throwable t) {
            t.printStackTrace();
            vi.videolog("Errore scrittura file pdf. Scarto record.");
            return "";
        }
        vi.videolog("Fine Recupero pagina html e file pdf associato.");
        String ritorno = rc.dirtemp + FS + tipo + "_" + cf + "_" + anno + "_" + indice;
        return ritorno;
    }

    /**
     * Downloads each csscassetto sheet and appends it inside a style tag. A failing sheet is
     * logged and skipped, so the cache can end up partial but non-empty and is then never retried.
     */
    private void recuperacsscassetto() {
        vi.videolog("Recupero fogli di stile.");
        for (String css : csscassetto) {
            try {
                generaget(css);
                scsscassetto = scsscassetto + "<style type=\"text/css\">" + EntityUtils.toString(response.getEntity(), "ISO-8859-1").replace("\r", "") + "</style>";
            } catch (Throwable t) {
                t.printStackTrace();
                vi.videolog("Errore recupero foglio di stile");
                continue;
            }
        }
    }

    /**
     * Lists, in page order, the first non-blank link of each livello2 element under the core_menu
     * element of the current page. A missing menu or no items give an empty list.
     */
    public ArrayList<String> getother01links() {
        ArrayList<String> ritorno = new ArrayList<String>();
        MicrosoftTagTypes.register();
        PHPTagTypes.register();
        PHPTagTypes.PHP_SHORT.deregister();
        MasonTagTypes.register();

        Element coremenu = Getelementbyid("core_menu");
        if (coremenu == null) {
            return (ritorno);
        }
        List<Element> livello2 = coremenu.getAllElementsByClass("livello2");
        if (livello2.isEmpty()) {
            return (ritorno);
        }
        List<Element> href = null;
        for (Element elemento : livello2) {
            href = elemento.getAllElements(HTMLElementName.A);
            if (!href.isEmpty()) { // caso normal
                if (href.get(0).getAttributeValue("href") != null && !href.get(0).getAttributeValue("href").trim().equals("")) {
                    ritorno.add(href.get(0).getAttributeValue("href"));
                }
            }
        }
        return (ritorno);
    }

    /**
     * Opens a menu link and saves what it shows. The print link (stampa=S), if any, is saved as
     * tr_cf.pdf, the centrato block as tr_cf.html, and each other link in that block as its own
     * HTML page. It returns one 309-character line per file: tr in 20, cf in 16, sub-code in 16,
     * the flag 1 for PDF or 0 for HTML, then the path in 256.
     */
    public ArrayList<String> getother01contents(Map record, String link) {
        fatal = false;
        String cf = record.get("CF").toString();

        ArrayList<String> ritorno = new ArrayList<String>();
        try {
            generaget(urlbase + link);
        } catch (IOException io) {
            err = new Gerrori(io, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return ritorno;
        } catch (Throwable t) {
            t.printStackTrace();
            vi.videolog("Errore istanziamento parser jericho. Scarto record.");
            return ritorno;
        }
        // The record type tr is the text after the first = of the request query, so Ric=XYZ gives
        // XYZ; a query without = stops here with an empty list.
        String richiesta = this.httpget.getURI().getQuery();
        String[] atr = richiesta.split("=");
        if (atr.length < 2) {
            vi.videolog("Impossibile determinare tipo record");
            return ritorno;
        }
        String tr = atr[1].trim();
        List<Element> divcontenuto = s.getAllElementsByClass("centrato");
        if (divcontenuto.isEmpty()) {
            vi.videolog("Errore div \"centrato\" non trovato. Scarto record.");
            return ritorno;
        }

        // A blank CF in record is replaced by the first strong text of the primo element, or by
        // sixteen zeros when that is missing.
        if (cf.trim().equals("")) {
            Element utente = s.getFirstElementByClass("primo");
            Element codfisc = utente == null ? null : utente.getFirstElement(HTMLElementName.STRONG);
            if (codfisc == null) {
                cf = "0000000000000000";
            } else {
                cf = codfisc.getTextExtractor().toString().trim();
            }
        }
        vi.videolog("Elaborazione record : " + tr + " - " + cf);
        if (scsscassetto.equals("")) {
            this.recuperacsscassetto();
        }

        Element contenitore = divcontenuto.get(0);
        if (contenitore == null) {
            vi.videolog("Errore elaborazione pagina. Scarto record.");
            return ritorno;
        }
        // recupero link download pdf deleghe
        List<Element> alink = contenitore.getAllElements(HTMLElementName.A);
        String pdf = null;
        String slink;
        ArrayList<String> acf = new ArrayList<String>();
        ArrayList<String> acflink = new ArrayList<String>();
        String subcf = "";
        slink = "";
        for (Element linka : alink) {
            if (linka.getAttributeValue("href") != null) {
                // When several print links exist, the last one wins. Every other link is queued,
                // with its text as the sub-code.
                if (linka.getAttributeValue("href").contains("stampa=S")) {
                    slink = linka.getAttributeValue("href").trim();
                    pdf = urlbase + slink.replaceAll("\\s+", "");
                } else {
                    acf.add(linka.getTextExtractor().toString().trim());
                    slink = linka.getAttributeValue("href").trim();
                    acflink.add(urlbase + slink.replaceAll("\\s+", ""));
                }
            }
        }
        
        String nomefile = rc.dirtemp + FS + tr + "_" + cf + ".pdf";
        if (pdf != null) {
            vi.videolog("Scarico Pdf ...");
            try {
                generaget(pdf);
            } catch (IOException io) {
                err = new Gerrori(io, classe);
                err.scrivierrore(rc.esito);
                fatal = true;
                return ritorno;
            }
            vi.videolog("Scrivo file : " + nomefile);
            this.scrivifile(nomefile);
            ritorno.add(String.format("%-20s%-16s%-16s1%-256s", tr, cf, "", nomefile));
        }

        int k = 0;
        nomefile = rc.dirtemp + FS + tr + "_" + cf + ".html";
        // Writes the current block, then loads the next queued link and repeats, so n queued links
        // give n+1 HTML files. The first file is tr_cf.html, and later ones are
        // tr_cf_subcode_kkk.html with k counting from 000.
        while (true) {
            String uscita = contenitore.toString().replace("\r", "");
            uscita = uscita.replaceAll("<img[^>]+>", "");
            uscita = uscita.replaceAll("<a href[^>]+>", "");
            uscita = uscita.replaceAll("</a>", "");
            uscita = uscita.replaceAll(" stampa", "&nbsp;");
            StringBuilder sb = new StringBuilder();
            sb.append("<html lang=\"it\"><head><meta content=\"text/html; charset=ISO-8859-1\" http-equiv=\"Content-Type\">");
            sb.append(scsscassetto);
            sb.append("</head><body>");
            sb.append(uscita);
            sb.append("</div></body></html>");
            try {
                vi.videolog("Scrivo file : " + nomefile);
                OutputStream ffout = new FileOutputStream(nomefile);
                OutputStreamWriter fout = new OutputStreamWriter(ffout, "ISO-8859-1");
                fout.write(sb.toString());
                fout.flush();
                fout.close();
                ritorno.add(String.format("%-20s%-16s%-16s0%-256s", tr, cf, subcf, nomefile));
            } catch (Throwable t) {
                t.printStackTrace();
                vi.videolog("Errore scrittuta pagina html. Scarto record.");
                // Any failure inside this loop returns an empty list, dropping the lines for files
                // already written, including the PDF.
                return new ArrayList<String>();
            }
            if (k == acf.size()) {
                break;
            }
            try {
                generaget(acflink.get(k));
            } catch (IOException io) {
                err = new Gerrori(io, classe);
                err.scrivierrore(rc.esito);
                fatal = true;
                return new ArrayList<String>();
            } catch (Throwable t) {
                t.printStackTrace();
                vi.videolog("Errore istanziamento parser jericho. Scarto record.");
                return new ArrayList<String>();
            }

            divcontenuto = s.getAllElementsByClass("centrato");
            if (divcontenuto.isEmpty()) {
                vi.videolog("Errore div \"centrato\" non trovato. Scarto record.");
                return new ArrayList<String>();
            }

            contenitore = divcontenuto.get(0);
            if (contenitore == null) {
                vi.videolog("Errore elaborazione pagina. Scarto record.");
                return new ArrayList<String>();
            }
            subcf = acf.get(k);
            nomefile = rc.dirtemp + FS + tr + "_" + cf + "_" + subcf + "_" + String.format("%03d", k) + ".html";
            k++;
        }
        return ritorno;
    }

    /**
     * Scans every element of the current page in order and returns the first whose id is non-blank
     * and equal to id, or null.
     */
    private Element Getelementbyid(String id) {

        MicrosoftTagTypes.register();
        PHPTagTypes.register();
        PHPTagTypes.PHP_SHORT.deregister();
        MasonTagTypes.register();

        List<Element> elementi = s.getAllElements();
        for (Element elemento : elementi) {
            if (elemento.getAttributeValue("id") != null) {
                if (elemento.getAttributeValue("id").equals(id)
                        && !elemento.getAttributeValue("id").trim().equals("")) {
                    return elemento;
                }
            }
        }
        return null;
    }

    /**
     * Lists the notices of page tipo (0 regular, 1 irregular) whose file name encodes year anno,
     * and downloads the linked files according to modo. Each kept row maps a cell's headers value
     * to its text. elenco holds the absolute link and nomedown the saved path. Progress advances
     * through vi row by row.
     */
    public List<Map> recavv(int tipo, int modo, int anno) {
        fatal = false;
        List ritorno = new ArrayList();
        try {
            // Any other tipo requests nothing and reads whatever page is still in s.
            switch (tipo) {
                case 0:
                    this.generaget(this.avvreg);
                    vi.settalabel("Avv. Reg.");
                    break;
                case 1:
                    this.generaget(this.avvirr);
                    vi.settalabel("Avv. Irreg.");
                    break;
                default:
                    break;
            }
        } catch (IOException io) {
            err = new Gerrori(io, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return ritorno;
        }
        Element tabella = s.getFirstElementByClass("ricevute");
        if (tabella == null) {
            return ritorno;
        }

        List<Element> righe = tabella.getAllElements("tr");
        if (righe.isEmpty()) {
            return ritorno;
        }
        // Progress step per row: 4 rows advance by 25 each.
        float incremento = 100F;
        if (righe.size() != 0) {
            incremento = 100F / righe.size();
        }
        int attuale = 0;
        Attribute a = null;
        for (Element riga : righe) {
            attuale++;
            vi.avanza(attuale, incremento);
            List<Element> colonne = riga.getAllElements("td");
            if (colonne.isEmpty()) {
                continue;
            }
            int iAnnook = 0;
            String sAnnook = "";
            //devo determinare anno per nome file
            for (Element colonna : colonne) {
                a = colonna.getAttributes().get("headers");
                if (a == null || !a.hasValue()) {
                    continue;
                }
                if (a.getValue().trim().equals("nomefile") == false) {
                    continue;
                }
                sAnnook = colonna.getTextExtractor().toString().trim();
                try {
                    // The year comes from chars 3-4 of the file name, so a name starting ABC21
                    // gives 21, compared with anno as 2021. An unparsable name gives 0 and matches
                    // only anno 2000.
                    iAnnook = Integer.parseInt(sAnnook.substring(3, 5));
                } catch (Throwable t) {
                    t.printStackTrace();
                    iAnnook = 0;
                }
                break;
            }
            if (iAnnook + 2000 != anno) {
                continue;
            }
            TreeMap r = new TreeMap();
            for (Element colonna : colonne) {
                a = colonna.getAttributes().get("headers");
                if (a == null || !a.hasValue()) {
                    continue;
                }
                String valore = a.getValue().trim();
                if (valore.equals("elenco") == false) {
                    r.put(valore, colonna.getTextExtractor().toString().trim());
                } else {
                    Element href = colonna.getAllElements("a").get(0);
                    r.put(valore, this.urlbase + href.getAttributeValue("href"));
                    Element img = href.getAllElements("img").get(0);
                    int Scaricata = 0;
                    // A downlded.gif icon marks a file that was already downloaded.
                    if (img.getAttributeValue("src").contains("downlded.gif")) {
                        Scaricata = 1;
                    }
                    // modo 1 downloads only files already marked as downloaded, and modo 2 only
                    // the others; 0 and any other value download all. An excluded row is emptied
                    // and so is not listed.
                    if (modo == 0 || !((modo == 1 && Scaricata == 0) || (modo == 2 && Scaricata == 1))) {
                        try {
                            this.generaget(r.get("elenco").toString());
                            vi.videolog("Elaboro file : " + rc.dirtemp + FS + cdfn);
                            // The file is saved under the server's Content-Disposition name, which
                            // is also the name stored in nomedown.
                            this.scrivifile(rc.dirtemp + FS + cdfn);
                        } catch (IOException io) {
                            err = new Gerrori(io, classe);
                            err.scrivierrore(rc.esito);
                            fatal = true;
                            return new ArrayList();
                        }
                        r.put("nomedown", rc.dirtemp + FS + cdfn);
                    } else {
                        // record escluso dal filtro modo
                        r = new TreeMap();
                        break;
                    }
                }
            }
            if (r.isEmpty() == false) {
                ritorno.add(r);
            }
        }
        return ritorno;
    }

    public void logoutat() {
        logoutcatasto();

    }

    public void scriviuscitaat(List<String> lista) {
        scriviuscitacassetto(lista);
    }

    /**
     * Replaces rc.acbl with each value of univoco on its own CRLF-terminated line, in the map's
     * iteration order. Keys are not written, and an error sets fatal.
     */
    public void scriviuscitacontrollo(Map univoco) {

        fatal = false;
        vi.videolog("Scrittuta file output " + rc.acbl);
        File delfile = new File(rc.acbl);
        delfile.delete();
        FileOutputStream fout = null;
        Collection collezione = univoco.values();
        Iterator it = collezione.iterator();
        try {
            fout = new FileOutputStream(rc.acbl);
            while (it.hasNext()) {
                fout.write((it.next().toString() + "\r\n").getBytes());
            }

            fout.flush();
            fout.close();
        } catch (IOException io) {
            err = new Gerrori(io, classe);
            err.scrivierrore(rc.esito);
            vi.videolog("Errore Apertura file uscita. Esco !!!");
            fatal = true;
        }
    }

    /**
     * Parses the current JSON answer into Ricevute and returns one map per listed item, with the
     * keys of recuperavettori plus codicefornitura, serno and disponibile. A content type other
     * than JSON, or an empty list, gives an empty result. It must follow a request whose body is
     * still unread in entity.
     */
    public ArrayList recuperavettoriJson() throws IOException {
        ArrayList filetracciato = new ArrayList();
        int scaricata = 0;
        if(ct.startsWith("application/json")==false) return filetracciato;
        
        Gson gson = new Gson(); 
        Reader reader = new InputStreamReader(entity.getContent());
        Ricevute r = gson.fromJson(reader, Ricevute.class);
        
        if(r.getLista()==null || r.getLista().isEmpty()) return filetracciato;
        
        for (Listum e:r.getLista()){
            String chiavefile = "";
            String chiaveurl = "";
            String chiaveurlallegato = "";
            String protocollo = "";
            scaricata = 0;

            Map tracciato = new TreeMap();
            Formatter f = new Formatter(); 
            protocollo = e.getProtocolloTelematico();
            // The record is protocol right-aligned in 17, supply code in 5, key in 128, one state
            // digit, state in 20, reject code in 2, file name in 36, date as yyyymmdd plus 72
            // blanks, then three 3-digit counters. That makes 298 characters when every value
            // fits.
            f.format("%17s", protocollo);
            f.format("%5s",  e.getCodiceFornitura());
            
            
            chiaveurl ="";
            Long serno = null;
            
            // The download key codiceFornitura|protocollo is built only for available items; it
            // stays empty otherwise.
            if(e.isDisponibile()){
                chiaveurl = e.getCodiceFornitura() + "|" + e.getProtocolloTelematico();
            }
              
            f.format("%-128s",chiaveurl);    
  
            // State digit: 2 when the item is not available, otherwise 1 when statoLettura is 1
            // and 0 for any other value.
            scaricata = 9;            
            if(e.isDisponibile()==false){
                scaricata = 2;
            }else{
                scaricata =  e.getStatoLettura().equals("1")? 1 : 0;
            }
            
            f.format("%d", scaricata);

            f.format("%-20s", e.getStatoElaborazione()); //stato
            f.format("%02d", e.getCodiceScarto()); // Scarto
            
            
            chiavefile = e.getNomeFile();
            f.format("%-36s", chiavefile);
            // The date is read by position (chars 6-9 year, 3-4 month, 0-1 day), so dd/mm/yyyy
            // becomes yyyymmdd.
            f.format("%4s%2s%2s%-72s", e.getDataAcquisizione().substring(6,10),
                                       e.getDataAcquisizione().substring(3,5),
                                       e.getDataAcquisizione().substring(0,2),"");
            
            f.format("%03d", e.getNumDocTot());//Totale
            f.format("%03d", e.getNumDocOk());//Totale ok
            f.format("%03d", e.getNumDocKo());//Totale ko
            // Only the first attachment's seriano is used. With no attachments, urlallegato stays
            // empty and serno null.
            if(e.getAllegati() != null && e.getAllegati().size() > 0){
                serno = e.getAllegati().get(0).getSeriano();
                chiaveurlallegato = e.getCodiceFornitura() + "|" + serno;
            }
            tracciato.put("scaricata",scaricata);
            tracciato.put("url",chiaveurl);
            tracciato.put("urlallegato",chiaveurlallegato);
            tracciato.put("nomefile",chiavefile);
            tracciato.put("record",f.toString());
            tracciato.put("protocollo",protocollo);
            tracciato.put("codicefornitura",e.getCodiceFornitura());
            tracciato.put("serno", serno);
            tracciato.put("disponibile", e.isDisponibile());
            
            filetracciato.add(tracciato);
        }
        
        return filetracciato;
    }

    /*
     * restituisce tutti gli avvisi sotto forma di arraylist record
     */
    public ArrayList recuperavettori() {

        MicrosoftTagTypes.register();
        PHPTagTypes.register();
        PHPTagTypes.PHP_SHORT.deregister();
        MasonTagTypes.register();

        // Scans every td of the current page in order and builds one record per table row by
        // appending formatted cells chosen by their headers value. A record is emitted when an
        // allegato cell is reached, so each row must end with that cell. The keys and the text are
        // then reset for the next row.
        ArrayList filetracciato = new ArrayList();

        String chiavefile = new String("");
        String chiaveurl = new String("");
        String chiaveurlallegato = new String("");
        String protocollo = new String("");
        int scaricata = 0;

        String uscita = new String("");

        List<Element> documento = s.getAllElements("td");

        for (Element elemento : documento) {
            TreeMap tracciato = new TreeMap();
            Formatter f = new Formatter();
            String attributo = elemento.getAttributeValue("headers");
            if (attributo == null) {
                continue;
            }
            if (attributo.equals("protocollo")) {
                protocollo = elemento.getTextExtractor().toString().trim();
                uscita = uscita + f.format("%17s", elemento.getTextExtractor()).toString();
            } else if (attributo.equals("tipodoc")) {
                // Trimmed after padding, so this field is not fixed width.
                uscita = uscita + f.format("%5s", elemento.getTextExtractor()).toString().trim();
            } else if (attributo.equals("ricevuta")) {
                List<Element> dhref = elemento.getAllElements("a");
                List<Element> dimgs = elemento.getAllElements("img");
                if (dhref.size() == 0) {
                    uscita = uscita + f.format("%-128s", "");
                    chiaveurl = "";
                }
                for (Element href : dhref) {
                    if (href.getAttributeValue("href") != null && !href.getAttributeValue("href").toString().equals(" ")) {
                        // Each link adds a 128-wide field holding the absolute URL, while url in
                        // the map keeps the relative href.
                        uscita = uscita + f.format("%-128s", this.urlbase + href.getAttributeValue("href"));
                        chiaveurl = href.getAttributeValue("href");
                    } else {
                        uscita = uscita + f.format("%-128s", "");
                        chiaveurl = "";
                    }
                }
                // The download state comes from the icon: no image 3, ready.gif 0, downlded.gif 1,
                // notready.gif 2, and a null or single-space src 9. With several images each
                // appends its digit, and the last one sets the stored state.
                if (dimgs.size() == 0) {
                    uscita = uscita + "3";
                    scaricata = 3;

                }
                for (Element img : dimgs) {
                    if ("/img/ready.gif".equals(img.getAttributeValue("src"))) {
                        uscita = uscita + "0";
                        scaricata = 0;
                    }
                    if ("/img/downlded.gif".equals(img.getAttributeValue("src"))) {
                        uscita = uscita + "1";
                        scaricata = 1;
                    }
                    if ("/img/notready.gif".equals(img.getAttributeValue("src"))) {
                        uscita = uscita + "2";
                        scaricata = 2;
                    }
                    if (img.getAttributeValue("src") == null || img.getAttributeValue("src").toString().equals(" ")) {
                        uscita = uscita + "9";
                        scaricata = 9;
                    }
                }
            } else if (attributo.equals("stato")) {
                uscita = uscita + f.format("%-20s", elemento.getTextExtractor().toString().trim());
            } else if (attributo.equals("nomefile")) {
                uscita = uscita + f.format("%-36s", elemento.getTextExtractor().toString().trim());
                chiavefile = elemento.getTextExtractor().toString();
            } else if (attributo.equals("datainvio")) {
                // The date text is read by position (chars 6-9, 3-4, 0-1) and becomes yyyymmdd
                // followed by 72 blanks.
                uscita = uscita + f.format("%4s%2s%2s%-72s",
                        elemento.getTextExtractor().toString().substring(6, 10),
                        elemento.getTextExtractor().toString().substring(3, 5),
                        elemento.getTextExtractor().toString().substring(0, 2),
                        "");
            } else if (attributo.equals("motivoscarto")) {
                uscita = uscita + f.format("%2s", elemento.getTextExtractor().toString().trim());
            } else if (attributo.equals("documenti totale")) {
                uscita = uscita + f.format("%3s", elemento.getTextExtractor().toString().trim());
            } else if (attributo.equals("documenti acquisiti")) {
                uscita = uscita + f.format("%3s", elemento.getTextExtractor().toString().trim());
            } else if (attributo.equals("documenti scartati")) {
                uscita = uscita + f.format("%3s", elemento.getTextExtractor().toString().trim());
            } else if (attributo.equals("allegato")) {
                List<Element> dhref = elemento.getAllElements("a");
                if (dhref.size() == 0) {
                    chiaveurlallegato = "";
                }
                for (Element href : dhref) {
                    if (href.getAttributeValue("href") != null && !href.getAttributeValue("href").toString().equals(" ")) {
                        chiaveurlallegato = href.getAttributeValue("href");
                    } else {
                        chiaveurlallegato = "";
                    }
                }
                // Only a row that produced some text is emitted; an allegato cell with nothing
                // before it is ignored.
                if (uscita.length() > 0) {
                    tracciato.put("scaricata", scaricata);
                    tracciato.put("url", chiaveurl);
                    tracciato.put("urlallegato", chiaveurlallegato);
                    tracciato.put("nomefile", chiavefile);
                    tracciato.put("record", uscita);
                    tracciato.put("protocollo", protocollo);
                    filetracciato.add(tracciato);
                    chiavefile = "";
                    chiaveurl = "";
                    chiaveurlallegato = "";
                    protocollo = "";
                    scaricata = 0;
                    uscita = "";
                }
            }
        }
        return filetracciato;
    }

    /**
     * Writes the incarichi from the JSON list to rc.acbl, one per line via their toString,
     * skipping the logged-in user's own entry (key compared ignoring case). When none remain, it
     * reports NO_DELE_FOUND and sets fatal.
     */
    public void ScaricaDeleganti() {
        fatal = false;
        ListaIncarichi incarichi = recuperaIncarichi();
        if (fatal) {
            return;
        }
        ArrayList Records = new ArrayList();
        for (Incarico i : incarichi.getListaIncarichi()) {
            if (i.getChiave().equalsIgnoreCase(rc.utente)) {
                continue;
            }
            Records.add(i.toString());
        }
        if (Records.size() == 0) {
            err = new Gerrori(new TsException(TsException.eErrori.NO_DELE_FOUND), classe);
            err.scrivierrore(rc.esito);
            fatal = true;
        } else {
            scriviuscitaat(Records);
        }
    }
    /**
     * Deprecated HTML variant: every non-blank option value other than rc.utente becomes a
     * value|text line.
     */
    @Deprecated
    public void ScaricaDeleganti(boolean fake) {
        fatal = false;
        try {
            generaget(this.listdele);
        } catch (IOException io) {
            err = new Gerrori(io, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return;
        }
        ArrayList Records = new ArrayList();

        MicrosoftTagTypes.register();
        PHPTagTypes.register();
        PHPTagTypes.PHP_SHORT.deregister();
        MasonTagTypes.register();

        List<Element> documento = s.getAllElements("option");
        for (Element elemento : documento) {
            String valore = elemento.getAttributeValue("value").toString();
            if (valore.equals(rc.utente) == false && valore.trim().equals("") == false) {
                Records.add(valore + "|" + elemento.getTextExtractor().toString());
            }
        }

        if (Records.size() == 0) {
            err = new Gerrori(new TsException(TsException.eErrori.NO_DELE_FOUND), classe);
            err.scrivierrore(rc.esito);
            fatal = true;
        } else {
            scriviuscitaat(Records);
        }
    }

    /**
     * Reads password expiry, certificate information and the notification count from the JSON
     * notifications and certificates services. It returns a 44-character line when the user fits
     * 16: user, ambsca in 8, expiry in 8, then regolari, irregolari and ricevute as four digits
     * each. regolari and irregolari stay 0 here. On failure fatal is set and the line is still
     * returned with its defaults.
     */
    public String recuperainformazioni() {
        fatal = false;
        int giorni = 0;
        String ambsca = "00000000";
        int regolari = 0;
        int irregolari = 0;
        int ricevute = 0;
        String pwdscad = "00000000";
        String utentefinale = "";
        String tmpscad = "";
        try {
            generaget(notifiche);
            // A null entity means the answer was HTML or had no body rather than JSON, which is
            // treated as a wrong server answer.
            if (entity != null) {
                Notifiche notifiche = gson.fromJson(EntityUtils.toString(entity), Notifiche.class);
                this.generaget(certif);
                if (entity != null) {
                    Certificati certificati = gson.fromJson(EntityUtils.toString(entity), Certificati.class);
                    
                    for(Scadenza scad: certificati.getScadPsw()){
                        if(scad.getTitolo()!=null && scad.getTitolo().startsWith("La password scadr")){
                            // All digits of the title are joined, so a title containing 15 gives
                            // 15 days, and a title with no digits leaves giorni 0.
                            tmpscad = scad.getTitolo().replaceAll("[^0-9]", "").trim();
                            tmpscad = tmpscad.trim();
                            try {
                                giorni = Integer.parseInt(tmpscad);
                            } catch (Exception e) {
                            }
                        }                        
                    }
                    
                    if(certificati.getInfocert()!=null  && certificati.getInfocert().startsWith("L'ambiente di sicurezza")){
                        // Only digits are kept. A 16-digit result keeps its last 8; any other
                        // length is kept whole.
                        ambsca = certificati.getInfocert().replaceAll("[^0-9]", "").trim();
                        if (ambsca.length() == 16) {
                            ambsca = ambsca.substring(8);
                        }
                    }
                    
                    
                    for(Notifica no: notifiche.getNotifiche()){
                        // The notification whose link ends with this dispatcher path supplies the
                        // count, taken from the digits of its title.
                        if(no.getLink()!=null && no.getLink().endsWith("/Servizi/Dispatcher?type=I&func=RNL")==true){
                            tmpscad = no.getTitolo().replaceAll("[^0-9]", "").trim(); 
                            tmpscad = tmpscad.trim();
                            try {
                                ricevute = Integer.parseInt(tmpscad);
                            } catch (Exception e) {
                            }
                        }
                    }
                    
                    // Expiry is today plus giorni, written as ddMMyyyy; Calendar months start at
                    // 0, hence the +1. With giorni 0 it stays at eight zeros.
                    if (giorni > 0) {
                        Calendar d1 = Calendar.getInstance();
                        d1.add(Calendar.DATE, giorni);
                        pwdscad = String.format("%02d%02d%04d", d1.get(Calendar.DAY_OF_MONTH), d1.get(Calendar.MONTH)+1, d1.get(Calendar.YEAR)).toString();
                    }
                    if (rc.delegante.equals("") == false) {
                        utentefinale = rc.delegante;
                    } else {
                        utentefinale = rc.utente;
                    }
                    
                }else{
                    TsException te = new TsException(TsException.eErrori.GENERICO);
                    te.setSmotivo(te.getMessage()+" - Risposta errata da parte del server");
                    throw te;
                }
                
            }else{
                
                    TsException te = new TsException(TsException.eErrori.GENERICO);
                    te.setSmotivo(te.getMessage()+" - Risposta errata da parte del server");
                    throw te;
                }  
        } catch (TsException ts) {
            err = new Gerrori(ts, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
        } catch (IOException io) {
            io.printStackTrace();
            err = new Gerrori(new TsException(TsException.eErrori.CONNESSIONE_FALLITA), classe);
            err.scrivierrore(rc.esito);
            fatal = true;
        } catch (Throwable t) {
            t.printStackTrace();
            err = new Gerrori(t, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
        }
        return String.format("%-16s%-8s%-8s%04d%04d%04d", utentefinale, ambsca, pwdscad, regolari, irregolari, ricevute);
    }
    /**
     * Deprecated HTML variant reading the messaggi page. Strong texts give the password days and
     * the ambsca digits, and link texts give the three counters according to their href prefix.
     */
    @Deprecated
    public String recuperainformazioni(boolean fake) {
        fatal = false;
        try {
            generaget(messaggi);
        } catch (IOException io) {
            err = new Gerrori(io, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return "";
        }

        MicrosoftTagTypes.register();
        PHPTagTypes.register();
        PHPTagTypes.PHP_SHORT.deregister();
        MasonTagTypes.register();

        int giorni = 0;
        String ambsca = "00000000";
        int regolari = 0;
        int irregolari = 0;
        int ricevute = 0;
        String pwdscad = "00000000";
        String utentefinale = "";
        String tmpscad = "";

        List<Element> documento = s.getAllElements("strong");
        for (Element elemento : documento) {
            tmpscad = elemento.getTextExtractor().setConvertNonBreakingSpaces(true).toString();
            System.out.println(tmpscad);
            if (tmpscad.startsWith("Scadenza password fra")) {
                tmpscad = tmpscad.replaceAll("[^0-9]", "").trim();
                tmpscad = tmpscad.trim();
                try {
                    giorni = Integer.parseInt(tmpscad);
                } catch (Exception e) {
                }
            } else if (tmpscad.toString().startsWith("L'ambiente di sicurezza \u00e8 disponibile con periodo di validit\u00e0 ")) {
                ambsca = tmpscad.replaceAll("[^0-9]", "").trim();
                // A 24-digit result keeps positions 12 to 19, eight digits; any other length is
                // kept whole.
                if (ambsca.length() == 24) {
                    ambsca = ambsca.substring(12, 20);
                }
            }
        }

        documento = s.getAllElements("a");
        for (Element elemento : documento) {
            String riferimento = elemento.getAttributeValue("href");
            if (riferimento == null) {
                continue;
            }
            tmpscad = elemento.getTextExtractor().setConvertNonBreakingSpaces(true).toString();
            if (riferimento.startsWith("/Servizi/AvvisiReg/ListaAvvisiReg.do?tipoDoc=ARI")) {
                tmpscad = tmpscad.replaceAll("[^0-9]", "").trim();
                tmpscad = tmpscad.trim();
                try {
                    regolari = Integer.parseInt(tmpscad);
                } catch (Exception e) {
                }

            } else if (riferimento.startsWith("/Servizi/Preavvisi/ListaPreavvisi.do?tipoDoc=PTI")) {
                tmpscad = tmpscad.replaceAll("[^0-9]", "").trim();
                tmpscad = tmpscad.trim();
                try {
                    irregolari = Integer.parseInt(tmpscad);
                } catch (Exception e) {
                }

            } else if (riferimento.startsWith("/Ricevute/Dispatcher?type=I&func=RNL")) {
                tmpscad = tmpscad.replaceAll("[^0-9]", "").trim();
                tmpscad = tmpscad.trim();
                try {
                    ricevute = Integer.parseInt(tmpscad);
                } catch (Exception e) {
                }

            }
        }

        if (giorni > 0) {
            Calendar d1 = Calendar.getInstance();
            d1.add(Calendar.DATE, giorni);
            pwdscad = String.format("%02d%02d%04d", d1.get(Calendar.DAY_OF_MONTH), d1.get(Calendar.MONTH)+1, d1.get(Calendar.YEAR)).toString();
        }
        if (rc.delegante.equals("") == false) {
            utentefinale = rc.delegante;
        } else {
            utentefinale = rc.utente;
        }
        return String.format("%-16s%-8s%-8s%04d%04d%04d", utentefinale, ambsca, pwdscad, regolari, irregolari, ricevute);
    }
    
    
    /**
     * Posts old and new password as a JSON object to cambiaPassword. An answer with esito false
     * reports CHGPWD_ERROR with the server's messaggio and sets fatal. An answer that is not a raw
     * body reports GENERICO.
     */
    public void changepasswordnew(){
        
        // Anonymous TreeMap subclass. generapostJson receives Map.class, so Gson writes it as a
        // plain object with newPassword before oldPassword.
        Map<String,String> cambiaPasswordpayload = new TreeMap<String,String>(){{
            put("newPassword",rc.newpwd);
            put("oldPassword",rc.password);
        }};
        
        fatal = false;
        try {
            generapostJson(cambiaPassword, Map.class, cambiaPasswordpayload);
            // The JSON answer stays in entity because it is not HTML, and it is read here as text.
            if(entity != null){
               Cambiopassword cp =  gson.fromJson(EntityUtils.toString(entity), Cambiopassword.class);
               if (! cp.esito){
                    vi.videolog("Errore cambio password !");
                    TsException te = new TsException(TsException.eErrori.CHGPWD_ERROR);
                    te.setSmotivo(te.getMessage()+" - "+cp.messaggio);
                    err = new Gerrori(te, classe);
                    err.scrivierrore(rc.esito);
                    fatal = true;
               }
            }else{
                    TsException te = new TsException(TsException.eErrori.GENERICO);
                    te.setSmotivo(te.getMessage()+" - Risposta errata da parte del server");
                    throw te;
                }
        } catch (TsException ts) {
            err = new Gerrori(ts, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return;
        } catch (IOException io) {
            io.printStackTrace();
            err = new Gerrori(new TsException(TsException.eErrori.CONNESSIONE_FALLITA), classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return;
        } catch (Throwable t) {
            t.printStackTrace();
            err = new Gerrori(t, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return;
        }
        
    }

    /**
     * After a login that set forzapwd, posts the old form with the user added both to the URL and
     * as a field. Otherwise it uses the JSON call. The forced path does not inspect the answer,
     * and only an I/O error sets fatal.
     */
    public void changepassword() {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("oldpw", rc.password));
        nvps.add(new BasicNameValuePair("newpw", rc.newpwd));
        nvps.add(new BasicNameValuePair("newpwf", rc.newpwd));
        fatal = false;
        try {
            if (forzapwd == true) {
                vi.videolog("Cambio password forzato in corso...");
                nvps.add(new BasicNameValuePair("user", rc.utente));
                generapost(forzachgpwd + rc.utente, nvps);
            } else {
                vi.videolog("Cambio password in corso...");
                changepasswordnew();
            }

        } catch (IOException io) {
            err = new Gerrori(io, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return;
        }
    }
    
    
    /**
     * Loads the 730 list page and wraps rows in Precomp730. The page is accepted once the first
     * table of a d_tabella block has the incaricati summary. Then every tr of the whole page is
     * wrapped, not only that table's rows. No such table gives an empty list without fatal.
     */
    public List<Precomp730>  recupera730(){
        // accedo alla pagina (get) e leggo la tabella dei dati degli incaricati
        
        List<Precomp730> p730 = new ArrayList<Precomp730>();
        vi.videolog("Recupero pagina scarico 730 Precompilati.");
        
        MicrosoftTagTypes.register();
        PHPTagTypes.register();
        PHPTagTypes.PHP_SHORT.deregister();
        MasonTagTypes.register();
        
        try {
            generaget(precompilati730);
        } catch (IOException io) {
            err = new Gerrori(io, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return p730;
        }

        // No body at all means the page could not be read: ELE_NOT_FOUND is reported and fatal
        // set.
        if (entity == null && s == null) {
            vi.videolog("Errore recupero pagina.");
            err = new Gerrori(new TsException(TsException.eErrori.ELE_NOT_FOUND), classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return p730;
        }
        
        List<Element> dtabella = s.getAllElementsByClass("d_tabella");
        List<Element> trs = new ArrayList<Element>();
        
        for(Element dt:dtabella){
            Element t = dt.getFirstElement("table");
            if(t!=null){
                if(t.getAttributeValue("summary")!=null){
                    if(t.getAttributeValue("summary").equalsIgnoreCase("La tabella riporta il dettaglio dei dati degli incaricati")){
                        trs=s.getAllElements("tr");
                        break;
                    }
                }
            }
        }
        for(Element tr:trs){
            p730.add(new Precomp730(tr));
        }  
        
        return p730;
    }
    
    /**
     * Downloads one row's file, when it has a url, into dirtemp under the server-given name and
     * stores the path as file. An I/O error is stored as error on the row instead of setting
     * fatal.
     */
    public void recuperafile730(Precomp730 p7){
        if( p7.get("url")==null) return;
        try {
            generaget(urlbase+p7.get("url"));
            vi.videolog("Elaboro file : " + rc.dirtemp + FS + cdfn);
            this.scrivifile(rc.dirtemp + FS + cdfn);
            p7.set("file",rc.dirtemp + FS + cdfn);
        } catch (IOException io) {
            p7.set("error",io.getMessage());
        }
        
    }
    
    /**
     * Same flow as recupera730 for the list chosen by tipodoc, which is sent as query parameter
     * tipoDoc; rows become R7304_2 and a missing page gives ELE_NOT_FOUND.
     */
    public List<R7304_2>  recupera7304(String tipodoc){
    /* 
     * https://telematici.agenziaentrate.gov.it/Servizi/7304/ListaComunicazioni7304.do?tipoDoc=7304
     * accedo alla pagina (get)
    */        
        List<R7304_2> r7304 = new ArrayList<R7304_2>();
        vi.videolog("Recupero pagina scarico 730/4.");
        MicrosoftTagTypes.register();
        PHPTagTypes.register();
        PHPTagTypes.PHP_SHORT.deregister();
        MasonTagTypes.register();
        
        try {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("tipoDoc", tipodoc));
            generaget(redditi7304,nvps);
        } catch (IOException io) {
            err = new Gerrori(io, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return r7304;
        }

        if (entity == null && s == null) {
            vi.videolog("Errore recupero pagina.");
            err = new Gerrori(new TsException(TsException.eErrori.ELE_NOT_FOUND), classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return r7304;
        }
        
        List<Element> dtabella = s.getAllElementsByClass("d_tabella");
        List<Element> trs = new ArrayList<Element>();
        
        for(Element dt:dtabella){
            Element t = dt.getFirstElement("table");
            if(t!=null){
                if(t.getAttributeValue("summary")!=null){
                    if(t.getAttributeValue("summary").equalsIgnoreCase("La tabella riporta il dettaglio dei principali dati delle comunicazioni")){
                        trs=s.getAllElements("tr");
                        break;
                    }
                }
            }
        }
        for(Element tr:trs){
            r7304.add(new R7304_2(tr));
        }  
        
        return r7304;
    }
    
    /**
     * Same download as recuperafile730 for an R7304_2 row: path in file, I/O message in error,
     * fatal untouched.
     */
    public void recuperafile7304(R7304_2 p7){
        if(p7.get("url")==null) return;
        try {
            generaget(urlbase+p7.get("url"));
            vi.videolog("Elaboro file : " + rc.dirtemp + FS + cdfn);
            this.scrivifile(rc.dirtemp + FS + cdfn);
            p7.set("file",rc.dirtemp + FS + cdfn);
        } catch (IOException io) {
            p7.set("error",io.getMessage());
        }
        
    }
    
    /**
     * Same flow as recupera730 for the ISA page, with the same summary test and
     * ELE_NOT_FOUND_ISAPRE when nothing comes back.
     */
    public List<RPrecalcolati>  recuperaIsaPrecalcolati(){
        
        List<RPrecalcolati> precalcolati = new ArrayList<RPrecalcolati>();
        vi.videolog("Recupero pagina scarico Isa Precompilati.");
        
        MicrosoftTagTypes.register();
        PHPTagTypes.register();
        PHPTagTypes.PHP_SHORT.deregister();
        MasonTagTypes.register();
        
        try {
            generaget(isaprecalcolati);
        } catch (IOException io) {
            err = new Gerrori(io, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return precalcolati;
        }

        if (entity == null && s == null) {
            vi.videolog("Errore recupero pagina.");
            err = new Gerrori(new TsException(TsException.eErrori.ELE_NOT_FOUND_ISAPRE), classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return precalcolati;
        }
        
        List<Element> dtabella = s.getAllElementsByClass("d_tabella");
        List<Element> trs = new ArrayList<Element>();
        
        for(Element dt:dtabella){
            Element t = dt.getFirstElement("table");
            if(t!=null){
                if(t.getAttributeValue("summary")!=null){
                    if(t.getAttributeValue("summary").equalsIgnoreCase("La tabella riporta il dettaglio dei dati degli incaricati")){
                        trs=s.getAllElements("tr");
                        break;
                    }
                }
            }
        }
        for(Element tr:trs){
            precalcolati.add(new RPrecalcolati(tr));
        }  
        
        return precalcolati;
    }

    /**
     * Same download as recuperafile730 for an RPrecalcolati row: path in file, I/O message in
     * error, fatal untouched.
     */
    public void recuperafileIsaPrecalcolati(RPrecalcolati precalcolato){
        if(precalcolato.get("url")==null) return;
        try {
            generaget(urlbase+precalcolato.get("url"));
            vi.videolog("Elaboro file : " + rc.dirtemp + FS + cdfn);
            this.scrivifile(rc.dirtemp + FS + cdfn);
            precalcolato.set("file",rc.dirtemp + FS + cdfn);
        } catch (IOException io) {
            precalcolato.set("error",io.getMessage());
        }
        
    }
    
    /**
     * Posts the document search with codForn SUCC7, state ALL and no date or protocol filter. Once
     * a d_tabella table captioned Elenco documenti is found, each tr of the page that has no th
     * becomes an RSucc7.
     */
    public List<RSucc7> recuperaSucc7(){
        List<RSucc7> ixdanor7 = new ArrayList<RSucc7>();
        vi.videolog("Recupero pagina scarico Documenti Ixdanor (SUCC7)");
        
        MicrosoftTagTypes.register();
        PHPTagTypes.register();
        PHPTagTypes.PHP_SHORT.deregister();
        MasonTagTypes.register();
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("dataRice", "0"));
        nvps.add(new BasicNameValuePair("prevStato", ""));
        nvps.add(new BasicNameValuePair("protocollo", ""));
        nvps.add(new BasicNameValuePair("dataInizio", ""));
        nvps.add(new BasicNameValuePair("dataFine", ""));
        nvps.add(new BasicNameValuePair("codForn", "SUCC7"));
        nvps.add(new BasicNameValuePair("stato", "ALL"));
        
        try {
            generapost(succ7, nvps);
        } catch (IOException io) {
            err = new Gerrori(io, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return ixdanor7;
        }

        if (entity == null && s == null) {
            vi.videolog("Errore recupero pagina.");
            err = new Gerrori(new TsException(TsException.eErrori.ELE_NOT_FOUND_SUCC7), classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return ixdanor7;
        }
        
        List<Element> dtabella = s.getAllElementsByClass("d_tabella");
        List<Element> trs = new ArrayList<Element>();
        Element t = null;
        Element caption = null;
        
        for(Element dt:dtabella){
            t = dt.getFirstElement("table");
            if(t==null) continue;
            caption = t.getFirstElement(HTMLElementName.CAPTION);
            // The caption is compared ignoring case, after non-breaking spaces are turned into
            // plain spaces.
            if(caption!=null && 
                    caption.getTextExtractor().setConvertNonBreakingSpaces(true).toString().equalsIgnoreCase("Elenco documenti")){
                        trs=s.getAllElements("tr");
                        break;
            }
        }
        
        // Elenco con th => Riga di dettaglio documento
        for(Element tr:trs){
            if(tr.getFirstElement("th")!=null) continue;
            ixdanor7.add(new RSucc7(tr));
        }  
        
        return ixdanor7;
    }
    
   /**
    * Identical to recuperaSucc7 except codForn SUCC4, prevStato ALL and its own not-found error
    * code.
    */
   public List<RSucc7> recuperaSucc4(){
        List<RSucc7> ixdanor4 = new ArrayList<RSucc7>();
        vi.videolog("Recupero pagina scarico Documenti Ixdanor (SUCC4)");
        
        MicrosoftTagTypes.register();
        PHPTagTypes.register();
        PHPTagTypes.PHP_SHORT.deregister();
        MasonTagTypes.register();
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("dataRice", "0"));
        nvps.add(new BasicNameValuePair("prevStato", "ALL"));
        nvps.add(new BasicNameValuePair("protocollo", ""));
        nvps.add(new BasicNameValuePair("dataInizio", ""));
        nvps.add(new BasicNameValuePair("dataFine", ""));
        nvps.add(new BasicNameValuePair("codForn", "SUCC4"));
        nvps.add(new BasicNameValuePair("stato", "ALL"));
        
        try {
            generapost(succ7, nvps);
        } catch (IOException io) {
            err = new Gerrori(io, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return ixdanor4;
        }

        if (entity == null && s == null) {
            vi.videolog("Errore recupero pagina.");
            err = new Gerrori(new TsException(TsException.eErrori.ELE_NOT_FOUND_SUCC4), classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return ixdanor4;
        }
        List<Element> dtabella =s.getAllElementsByClass("d_tabella");
        List<Element> trs = new ArrayList<Element>();
        Element t = null;
        Element caption = null;
        
        for(Element dt:dtabella){
            t = dt.getFirstElement("table");
            if(t==null) continue;
            caption = t.getFirstElement(HTMLElementName.CAPTION);
            if(caption!=null && 
                    caption.getTextExtractor().setConvertNonBreakingSpaces(true).toString().equalsIgnoreCase("Elenco documenti")){
                        trs=s.getAllElements("tr");
                        break;
            }
        }
        
        // Elenco con th => Riga di dettaglio documento
        for(Element tr:trs){
            if(tr.getFirstElement("th")!=null) continue;
            ixdanor4.add(new RSucc7(tr));
        }  
        
        return ixdanor4;
    } 
    
    /**
     * Marks the row as a glifo request (tipoOperazione R) even when it has no url, then opens the
     * url. Success needs an element with id esito_positivo; otherwise error is set. Failures never
     * set fatal.
     */
    public void richiestaGlifosucc7(RSucc7 ixdanor7) {
        ixdanor7.set("tipoOperazione", "R");
        if(ixdanor7.get("url")==null) return;
        try {
            generaget(urlbase+ixdanor7.get("url"));
            vi.videolog("Elaboro richiesta glifo protocollo : " + ixdanor7.get("protocollo"));
        } catch (IOException io) {
            ixdanor7.set("error",io.getMessage());
            return;
        }
        if (s == null || s.getElementById("esito_positivo") == null) {
            ixdanor7.set("error", "Impossibile determinare lo stato della richiesta glifo");
        }
    }
    
    /**
     * Marks the row as a PDF download (tipoOperazione P), opens its url and saves the file under
     * the Content-Disposition name. No such name means the answer was not a file, and error is set
     * with a text specific to SUCC4 when tipoDoc is SUCC4.
     */
    public void recuperaPdfSucc7(RSucc7 ixdanor7){
        ixdanor7.set("tipoOperazione", "P");
        if(ixdanor7.get("url")==null) return;
        try {
            generaget(urlbase+ixdanor7.get("url"));
            if(cdfn==null){
                if(ixdanor7.get("tipoDoc")!=null&&ixdanor7.get("tipoDoc").equals("SUCC4")){
                    vi.videolog("Errore in fase di scarico PDF Succ4");
                    ixdanor7.set("error", "Errore in fase di scarico Succ4. Il server ha risposto con un contenuto non valido");
                }else{
                    vi.videolog("Errore in fase di scarico PDF glifo");
                    ixdanor7.set("error", "Errore in fase di scarico PDF glifo. Il server ha risposto con un contenuto non valido");
                }
                    
                return;
            }
            vi.videolog("Elaboro file : " + rc.dirtemp + FS + cdfn);
            this.scrivifile(rc.dirtemp + FS + cdfn);
            ixdanor7.set("file",rc.dirtemp + FS + cdfn);
        } catch (IOException io) {
            ixdanor7.set("error",io.getMessage());
        }
        
    }
    
    /**
     * Current login. Reads the login page, takes the tab-4 form whose action is the pin service,
     * and posts back its hidden fields with IDToken1 to 3 set to user, password and pin. It needs
     * an X-AuthErrorCode of 0, then opens the portal init service and needs an LtpaToken2 cookie.
     * Success defaults rc.delegante to rc.utente and switches to that delegate; any failure sets
     * fatal.
     */
    public void nuovaAutenticazione(){
        vi.videolog("Autenticazione IAMPE");
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("realm", "/agenziaentrate"));

        fatal = false;
        forzapwd = false;

        try {
            this.generaget(newAuthpage,nvps);
            Element div = ElementUty.getelement(s, HTMLElementName.DIV, "id", "tab-4");
            if(div==null){
                TsException te = new TsException(TsException.eErrori.AUTHFAIL);
                te.setSmotivo(te.getMessage()+" (div tab-4 non rilevata)");
                throw te;
            }
            Element form = ElementUty.getelement(div, HTMLElementName.FORM, "action", "/sam/UI/Login?realm=/agenziaentrate&service=pin");

            if(form==null){
                TsException te = new TsException(TsException.eErrori.AUTHFAIL);
                te.setSmotivo(te.getMessage()+" (form autenticazione non rilevata)");
                throw te;
            }

            List<Element> input = form.getAllElements("input");
            // Only hidden inputs and the three token fields are posted; every other input of the
            // form is left out.
            nvps.clear();
            for (Element e : input) {
                if ("hidden".equals(e.getAttributeValue("type"))) {
                    nvps.add(new BasicNameValuePair(e.getAttributeValue("name"), e.getAttributeValue("value")));
                }else if ("IDToken1".equals(e.getAttributeValue("name"))) {
                    nvps.add(new BasicNameValuePair(e.getAttributeValue("name"), rc.utente));
                }else if ("IDToken2".equals(e.getAttributeValue("name"))) {
                    nvps.add(new BasicNameValuePair(e.getAttributeValue("name"), rc.password));
                }else if ("IDToken3".equals(e.getAttributeValue("name"))) {
                    nvps.add(new BasicNameValuePair(e.getAttributeValue("name"),rc.pincode));
                }
            }

            this.generapost(ElementUty.normalizzarichiesta(this, form.getAttributeValue("action")), nvps);

            
                // XAuthErrorCode can still hold a value from an earlier response, so this test
                // relies on the login answer carrying the header.
                if(this.XAuthErrorCode!=null && XAuthErrorCode.intValue()==0 ) {
                    // autenticazione riuscita
                }else{
                    TsException te = new TsException(TsException.eErrori.AUTHFAIL);
                    te.setSmotivo(te.getMessage()+" (XAuthErrorCode : "+XAuthErrorCode+")");
                    // An expired-password page replaces the reason and sets forzapwd, so
                    // changepassword uses the forced form; the catch below still sets fatal.
                    if(this.iscambioPasswordPage()) {
                        te.setSmotivo("Password scaduta.Effettuare operazione di cambio password.");
                        this.forzapwd = true;
                    }
                    throw te;    
                }    

            this.generaget(initPortalerest);

            location = targethost.toURI() + req.getURI();

            // Consuming the body frees the single connection before the next request.
            if(this.entity!=null) this.entity.consumeContent(); //forza rilascio connessione

            if (trovacookie("LtpaToken2") == true) {
                //ci siamo
            } else {
                vi.videolog("Autenticazione Fallita.");
                throw new TsException(TsException.eErrori.AUTHFAIL);
            }
        } catch (TsException ts) {
            err = new Gerrori(ts, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return;
        } catch (IOException io) {
            io.printStackTrace();
            err = new Gerrori(new TsException(TsException.eErrori.CONNESSIONE_FALLITA), classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return;
        }
        // An empty delegate means the user works as themselves, and that identity is still
        // selected explicitly through cambiaUtenza.
        if (rc.delegante.equals("")) {
            rc.delegante = rc.utente;
        }
        nuovaAutenticazionesceglidelegante();
    }
    
    /**
     * True when the current page has a div error-msg with a paragraph containing the
     * expired-password sentence, after converting non-breaking spaces. A missing page, div or
     * paragraph gives false.
     */
    private boolean iscambioPasswordPage(){
        boolean ritorno = false;
        if(this.s==null) return ritorno;
        Element diverror = ElementUty.getelement(this.s, HTMLElementName.DIV,"id", "error-msg");
        if(diverror==null) return ritorno;
        List<Element> ps = diverror.getAllElements(HTMLElementName.P);
        if(ps==null || ps.size()==0) return ritorno;
        for(Element e:ps){
            if(e.getTextExtractor().setConvertNonBreakingSpaces(true).toString().contains("scaduta.Effettua l'operazione di cambio password")){
                ritorno = true;
                break;
            }
        }
        return ritorno;
    }
    
    /**
     * Switches the session to rc.delegante with a JSON post to cambiaUtenza, after checking that
     * the delegate appears in the incarichi list. A null list or an unknown delegate throws, and
     * any failure is reported with fatal set.
     */
    public void nuovaAutenticazionesceglidelegante() {
        ListaIncarichi incarichi;
        fatal = false;
        try {
            incarichi=recuperaIncarichi();
            if(incarichi==null) throw new Exception("Impossibile recuperare deleganti");
            if(incarichi.getIncarico(rc.delegante)==null) throw new Exception("Delegante non presente in elenco");
            // Gson receives Map.class, so this anonymous subclass is written as an object with the
            // single key chiave.
            Map<String,String> cambiaUtenzapayload = new TreeMap<String,String>(){{
                put("chiave",rc.delegante);
            }};
            generapostJson (cambiaUtenza, Map.class, cambiaUtenzapayload);
            if(this.entity!=null) this.entity.consumeContent(); //forza rilascio connessione
            
       } catch (Throwable t) {
            err = new Gerrori(t, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
            return;
       }
    }
    
    /**
     * Fetches the JSON list of incarichi. Any failure, including an HTML answer that leaves entity
     * null, sets fatal and returns null.
     */
    public ListaIncarichi recuperaIncarichi(){
    
        fatal = false;
        ListaIncarichi deleganti=null;
        try {
            generaget(listaIncarichi);
            // The JSON body is not HTML, so elaboraentity left it in entity, and it is read here
            // once as text.
            deleganti = gson.fromJson(EntityUtils.toString(entity), ListaIncarichi.class);
        } catch (Throwable t) {
            err = new Gerrori(t, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
        }
        return deleganti;
    }
    
}
