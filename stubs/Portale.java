/*
 * Stand-in for the revenue agency's web portal, used for running and testing the programs of this
 * project (uty.Connettore and the program classes) without the real portal. It is not the portal:
 * it answers only what the programs send and read, from the files of a data folder.
 *
 *   java stubs/Portale.java PORT DATADIR
 *
 * It listens on 127.0.0.1:PORT as an HTTP proxy that accepts only CONNECT to the login host
 * (iampe), the portal host (portale) and the services host (telematici) on port 443, and relays
 * the tunnel to its own HTTPS server, which tells the hosts apart by the Host header. The
 * certificate is made with keytool on the first start (DATADIR/portale.p12) together with a trust
 * store for the client JVM (DATADIR/truststore.p12, password changeit):
 *   -Djavax.net.ssl.trustStore=DATADIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
 *
 * DATADIR/utenti has one line per user: UTENTE|PASSWORD|PINCODE|CF,CF,... (the taxpayers the user
 * may work for). The documents of a taxpayer are the files in DATADIR/<CF>/<folder>, one row per
 * file: 730, isa, 7304/<tipoDoc>, succ7, succ4, ARI, PTI. A name ending in ".part" is not ready, a
 * name ending in ".glifo" (succ7/succ4) is a glifo to request. Downloads and glifo requests are
 * remembered in memory only; nothing is written into DATADIR except the two key stores.
 */
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.net.ssl.*;

/**
 * Runs a plain proxy socket on the given port and an HTTPS server on a free loopback port, where
 * each permitted CONNECT is piped both ways by tunnel and copia. gestisci merges query and form
 * parameters, then dispatches on the Host header to login, portale or telematici. Calls must
 * follow this order: fetch the login form for a one-use modulo token, post credentials to get a
 * SessioneIAM cookie, call initPortale for the session's LtpaToken2, then use the services.
 * telematici looks up sessions in perLtpa only. cambiautenza sets the identity that picks the
 * taxpayer folder the services read.
 */
public class Portale {
    static final String IAM = "iampe.agenziaentrate.gov.it", POR = "portale.agenziaentrate.gov.it",
            TEL = "telematici.agenziaentrate.gov.it", COOKIE = "; Domain=.agenziaentrate.gov.it; Path=/",
            SESSIONE = "SessioneIAM", LTPA = "LtpaToken2", HTML = "text/html; charset=UTF-8",
            INCARICATI = "La tabella riporta il dettaglio dei dati degli incaricati",
            COMUNICAZIONI = "La tabella riporta il dettaglio dei principali dati delle comunicazioni";
    static final char[] PW = "changeit".toCharArray();
    static Path dati;
    /** A logged-in user: its own code, the taxpayers it may work for, and the working identity. */
    static class Sessione {
        final String utente; final List<String> incarichi; volatile String identita; String ltpa;
        Sessione(String utente, List<String> deleganti) {
            this.utente = utente; identita = utente;
            incarichi = new ArrayList<>(List.of(utente)); incarichi.addAll(deleganti);
        }
    }
    static final Map<String, Sessione> sessioni = new ConcurrentHashMap<>(), perLtpa = new ConcurrentHashMap<>();
    static final Set<String> moduli = ConcurrentHashMap.newKeySet();
    static final Set<Path> scaricati = ConcurrentHashMap.newKeySet(), glifiRichiesti = ConcurrentHashMap.newKeySet();
    static final SecureRandom rnd = new SecureRandom();

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Utilizzo: java Portale.java PORTA DIRDATI");
            System.exit(2);
        }
        int porta = Integer.parseInt(args[0]);
        dati = Paths.get(args[1]).toAbsolutePath().normalize();
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(certificati()));
        https.createContext("/", Portale::gestisci);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        int interna = https.getAddress().getPort();
        ServerSocket proxy = new ServerSocket(porta, 50, lo);
        System.out.println("Portale in ascolto su 127.0.0.1:" + porta);
        System.out.flush();
        while (true) {
            Socket c = proxy.accept();
            new Thread(() -> tunnel(c, interna)).start();
        }
    }

    // ---- certificate and trust store ----

    static SSLContext certificati() throws Exception {
        Path ks = dati.resolve("portale.p12"), ts = dati.resolve("truststore.p12");
        if (!Files.exists(ks)) {
            Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "portale", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + POR, "-ext", "SAN=dns:" + IAM + ",dns:" + POR + ",dns:" + TEL,
                    "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", "changeit")
                    .redirectErrorStream(true).start();
            System.err.write(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) throw new IOException("keytool non riuscito");
        }
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { k.load(in, PW); }
        if (!Files.exists(ts)) {
            KeyStore t = KeyStore.getInstance("PKCS12");
            t.load(null, PW);
            t.setCertificateEntry("portale", k.getCertificate("portale"));
            try (OutputStream out = Files.newOutputStream(ts)) { t.store(out, PW); }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(k, PW);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---- proxy: CONNECT to the three hosts, relayed to the HTTPS server ----

    static void tunnel(Socket c, int interna) {
        try {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream testa = new ByteArrayOutputStream();
            while (!testa.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) throw new EOFException();
                testa.write(b);
            }
            String[] riga = testa.toString(StandardCharsets.ISO_8859_1).split("\r\n")[0].split(" ");
            String dest = riga.length > 1 ? riga[1].toLowerCase() : "";
            if (!riga[0].equals("CONNECT") || !Set.of(IAM + ":443", POR + ":443", TEL + ":443").contains(dest)) {
                c.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
            } else {
                Socket s = new Socket(InetAddress.getByName("127.0.0.1"), interna);
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                Thread t = new Thread(() -> copia(s, c));
                t.start();
                copia(c, s);
                t.join();
                chiudi(s);
            }
        } catch (IOException | InterruptedException e) {
        }
        chiudi(c);
    }

    /** Copies one direction until it ends and passes the end on; an error closes both sides. */
    static void copia(Socket da, Socket a) {
        try {
            da.getInputStream().transferTo(a.getOutputStream());
            a.shutdownOutput();
        } catch (IOException e) {
            chiudi(da);
            chiudi(a);
        }
    }

    static void chiudi(Socket s) {
        try { s.close(); } catch (IOException e) { }
    }

    // ---- HTTPS server ----

    static void gestisci(HttpExchange x) {
        try {
            String host = Objects.toString(x.getRequestHeaders().getFirst("Host"), "").toLowerCase().replaceFirst(":443$", "");
            String richiesta = x.getRequestMethod() + " " + x.getRequestURI().getPath();
            Map<String, String> par = parametri(x.getRequestURI().getRawQuery());
            byte[] corpo = x.getRequestBody().readAllBytes();
            if (x.getRequestMethod().equals("POST") && Objects.toString(x.getRequestHeaders().getFirst("Content-Type"), "")
                    .startsWith("application/x-www-form-urlencoded"))
                par.putAll(parametri(new String(corpo, StandardCharsets.UTF_8)));
            switch (host) {
                case IAM -> login(x, richiesta, par);
                case POR -> portale(x, richiesta, new String(corpo, StandardCharsets.UTF_8));
                case TEL -> telematici(x, richiesta, par);
                default -> pagina(x, 404, "Non trovato", "<p>Host sconosciuto</p>");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { pagina(x, 500, "Errore", "<p>Errore interno</p>"); } catch (IOException io) { }
        } finally {
            x.close();
        }
    }

    static void login(HttpExchange x, String richiesta, Map<String, String> par) throws IOException {
        if (richiesta.equals("GET /sam/UI/Login")) {
            String modulo = token();
            moduli.add(modulo);
            pagina(x, 200, "Accesso", "<div id=\"tab-4\"><h2>Accesso con credenziali e PIN</h2>\n"
                    + "<form method=\"post\" action=\"/sam/UI/Login?realm=/agenziaentrate&amp;service=pin\">\n"
                    + "<input type=\"hidden\" name=\"modulo\" value=\"" + modulo + "\">\n"
                    + "<input type=\"hidden\" name=\"lingua\" value=\"it\">\n"
                    + "<label>Utente <input type=\"text\" name=\"IDToken1\" value=\"\"></label>\n"
                    + "<label>Password <input type=\"password\" name=\"IDToken2\" value=\"\"></label>\n"
                    + "<label>PIN <input type=\"password\" name=\"IDToken3\" value=\"\"></label>\n"
                    + "<input type=\"submit\" name=\"Accedi\" value=\"Accedi\">\n</form></div>");
        } else if (richiesta.equals("POST /sam/UI/Login")) {
            String[] utente = null;
            for (String riga : Files.readAllLines(dati.resolve("utenti"), StandardCharsets.UTF_8)) {
                String[] u = riga.trim().split("\\|", -1);
                if (u.length >= 3 && u[0].equals(par.get("IDToken1")) && u[1].equals(par.get("IDToken2"))
                        && u[2].equals(par.get("IDToken3")))
                    utente = u;
            }
            if (!moduli.remove(Objects.toString(par.get("modulo"), "")) || utente == null) {
                x.getResponseHeaders().set("X-AuthErrorCode", utente == null ? "1" : "2");
                pagina(x, 200, "Accesso", "<div id=\"error-msg\"><p>Credenziali non valide.</p></div>");
                return;
            }
            List<String> deleganti = utente.length < 4 ? List.of() : Arrays.stream(utente[3].split(","))
                    .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
            String id = token();
            sessioni.put(id, new Sessione(utente[0], deleganti));
            x.getResponseHeaders().add("Set-Cookie", SESSIONE + "=" + id + COOKIE);
            x.getResponseHeaders().set("X-AuthErrorCode", "0");
            pagina(x, 200, "Accesso", "<p>Autenticazione riuscita per " + esc(utente[0]) + "</p>");
        } else {
            pagina(x, 404, "Non trovato", "<p>Pagina non trovata</p>");
        }
    }

    static void portale(HttpExchange x, String richiesta, String corpo) throws IOException {
        Sessione s = sessioni.get(Objects.toString(cookie(x, SESSIONE), ""));
        if (!richiesta.startsWith("GET /portale-rest/rs/") && !richiesta.startsWith("POST /portale-rest/rs/")) {
            json(x, 404, "{\"errore\":\"Servizio non trovato\"}");
        } else if (s == null) {
            json(x, 401, "{\"errore\":\"Sessione non valida\"}");
        } else if (richiesta.equals("GET /portale-rest/rs/initPortale")) {
            synchronized (s) {
                if (s.ltpa == null) { s.ltpa = token(); perLtpa.put(s.ltpa, s); }
            }
            x.getResponseHeaders().add("Set-Cookie", LTPA + "=" + s.ltpa + COOKIE);
            json(x, 200, "{\"utente\":\"" + s.utente + "\"}");
        } else if (richiesta.equals("GET /portale-rest/rs/listaIncarichi")) {
            json(x, 200, s.incarichi.stream().map(cf -> "{\"chiave\":\"" + cf + "\",\"codicefiscale\":\"" + cf
                    + "\",\"sede\":\"000\",\"tipoIncarico\":\"" + (cf.equals(s.utente) ? "PERSONALE" : "DELEGA") + "\"}")
                    .collect(Collectors.joining(",", "{\"listaIncarichi\":[", "]}")));
        } else if (richiesta.equals("POST /portale-rest/rs/cambiautenza")) {
            Matcher m = Pattern.compile("\"chiave\"\\s*:\\s*\"([^\"]*)\"").matcher(corpo);
            if (m.find() && s.incarichi.contains(m.group(1))) {
                s.identita = m.group(1);
                json(x, 200, "{\"esito\":true,\"utenzaLavoro\":\"" + s.identita + "\"}");
            } else {
                json(x, 403, "{\"esito\":false,\"messaggio\":\"Utenza non presente tra gli incarichi\"}");
            }
        } else {
            json(x, 404, "{\"errore\":\"Servizio non trovato\"}");
        }
    }

    static void telematici(HttpExchange x, String richiesta, Map<String, String> par) throws IOException {
        Sessione s = perLtpa.get(Objects.toString(cookie(x, LTPA), ""));
        if (s == null) {
            pagina(x, 401, "Sessione", "<p>Sessione non valida o scaduta. Effettuare l'accesso.</p>");
            return;
        }
        Path base = dati.resolve(s.identita);
        String tipo = par.getOrDefault("tipoDoc", "");
        switch (richiesta) {
            case "GET /Servizi/CloseSessions" -> {
                perLtpa.remove(s.ltpa);
                sessioni.values().remove(s);
                pagina(x, 200, "Uscita", "<p>Sessione chiusa.</p>");
            }
            case "GET /Servizi/730Pre/Massivo/richiesta730PreMassivo.do" -> {
                List<Path> ff = file(base.resolve("730"));
                pagina(x, 200, "730 precompilato", ff.isEmpty() ? "<p><strong>Non risultano dati disponibili.</strong></p>"
                        : tabella(INCARICATI, ff, base, false));
            }
            case "GET /Servizi/PrecompISA/richiestaPrecompISA.do" -> {
                List<Path> ff = file(base.resolve("isa"));
                pagina(x, 200, "ISA precalcolati", ff.isEmpty() ? "<div id=\"errore\"><strong>Non risultano dati "
                        + "precalcolati disponibili per il contribuente " + s.identita + "</strong></div>"
                        : tabella(INCARICATI, ff, base, false));
            }
            case "GET /Servizi/7304/ListaComunicazioni7304.do" -> {
                if (!tipo.matches("[A-Za-z0-9]+")) { pagina(x, 404, "Non trovato", "<p>Tipo documento errato</p>"); return; }
                List<Path> ff = file(base.resolve("7304").resolve(tipo));
                String anno = tipo.matches(".*\\d\\d") ? "20" + tipo.substring(tipo.length() - 2) : tipo;
                pagina(x, 200, "Comunicazioni 730/4", ff.isEmpty() ? "<p><strong>Non risultano dati disponibili per l'anno "
                        + anno + "</strong></p>" : tabella(COMUNICAZIONI, ff, base, true));
            }
            case "POST /Servizi/DocIxdanor/DocIxdanor.do" -> {
                String forn = par.getOrDefault("codForn", "");
                if (!forn.equals("SUCC7") && !forn.equals("SUCC4")) { pagina(x, 404, "Non trovato", "<p>Fornitura errata</p>"); return; }
                pagina(x, 200, "Documenti", tabellaSucc(file(base.resolve(forn.toLowerCase())), base, forn));
            }
            case "GET /Servizi/Preavvisi/ListaPreavvisi.do" -> {
                if (!tipo.equals("ARI") && !tipo.equals("PTI")) { pagina(x, 404, "Non trovato", "<p>Tipo documento errato</p>"); return; }
                pagina(x, 200, "Comunicazioni", tabellaAvvisi(file(base.resolve(tipo)), base));
            }
            case "GET /Servizi/Scarica.do" -> {
                Path f = base.resolve(par.getOrDefault("file", "")).normalize();
                if (!f.startsWith(base) || !Files.isRegularFile(f)) { pagina(x, 404, "Non trovato", "<p>File non trovato</p>"); return; }
                byte[] b = Files.readAllBytes(f);
                scaricati.add(f);
                x.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + f.getFileName() + "\"");
                rispondi(x, 200, "application/octet-stream", b);
            }
            case "GET /Servizi/DocIxdanor/RichiestaGlifo.do" -> {
                Path f = base.resolve(par.getOrDefault("file", "")).normalize();
                if (!f.startsWith(base) || !Files.isRegularFile(f) || !f.toString().endsWith(".glifo")) {
                    pagina(x, 404, "Non trovato", "<p>Documento non trovato</p>");
                    return;
                }
                glifiRichiesti.add(f);
                pagina(x, 200, "Richiesta glifo", "<div id=\"esito_positivo\"><p>Richiesta del glifo per il protocollo "
                        + esc(protocollo(f)) + " acquisita.</p></div>");
            }
            default -> pagina(x, 404, "Non trovato", "<p>Pagina non trovata</p>");
        }
    }

    // ---- lists built from the files of a folder ----

    static List<Path> file(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> st = Files.list(dir)) {
            return st.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    static String protocollo(Path f) {
        return f.getFileName().toString().split("\\.")[0];
    }

    static String data(Path f) throws IOException {
        return new SimpleDateFormat("dd/MM/yy").format(new Date(Files.getLastModifiedTime(f).toMillis()));
    }

    static List<String> righe(Path f) throws IOException {
        return Files.readAllLines(f, StandardCharsets.ISO_8859_1);
    }

    static String link(Path base, Path f, String servizio) {
        return "/Servizi/" + servizio + "?file=" + URLEncoder.encode(base.relativize(f).toString().replace(File.separatorChar, '/'),
                StandardCharsets.UTF_8);
    }

    /** Status icon of a receipt: not ready (.part), downloaded, or ready. */
    static String icona(Path base, Path f) {
        String img = f.toString().endsWith(".part") ? "notready" : scaricati.contains(f) ? "downlded" : "ready";
        return "<a href=\"" + link(base, f, "Scarica.do") + "\"><img src=\"/img/" + img + ".gif\" alt=\"" + img + "\"></a>";
    }

    static String cella(String h, Object v) {
        return "<td headers=\"" + h + "\">" + v + "</td>";
    }

    static String tabella(String summary, List<Path> ff, Path base, boolean conteggi) throws IOException {
        StringBuilder sb = new StringBuilder("<div class=\"d_tabella\"><table summary=\"" + summary + "\">\n<tr>"
                + "<th id=\"protocollo\">Protocollo</th><th id=\"nomefile\">Nome file</th><th id=\"datafornitura\">Data fornitura</th>"
                + "<th id=\"documenti\">Documenti</th>" + (conteggi ? "<th id=\"documentiOk\">Ok</th><th id=\"documentiKo\">Ko</th>" : "")
                + "<th id=\"ricevuta\">File</th></tr>\n");
        for (Path f : ff) {
            List<String> rr = righe(f);
            long ko = rr.stream().filter(r -> r.startsWith("KO")).count();
            sb.append("<tr>").append(cella("protocollo", esc(protocollo(f)))).append(cella("nomefile", esc(f.getFileName().toString())))
                    .append(cella("datafornitura", data(f))).append(cella("documenti", rr.size()))
                    .append(conteggi ? cella("documentiOk", rr.size() - ko) + cella("documentiKo", ko) : "")
                    .append(cella("ricevuta", icona(base, f))).append("</tr>\n");
        }
        return sb.append("</table></div>").toString();
    }

    static String tabellaSucc(List<Path> ff, Path base, String forn) throws IOException {
        StringBuilder sb = new StringBuilder("<div class=\"d_tabella\"><table>\n<caption>Elenco documenti</caption>\n<tr>"
                + "<th id=\"protocollo\">Protocollo</th><th id=\"fileInviato\">File inviato</th><th id=\"datafornitura\">Data</th>"
                + "<th id=\"tipoDoc\">Tipo</th><th id=\"tipoOperazione\">Operazione</th></tr>\n");
        for (Path f : ff) {
            String n = f.getFileName().toString(), op;
            if (n.endsWith(".part") || glifiRichiesti.contains(f))
                op = "<i class=\"fa fa-clock-o\" aria-hidden=\"true\"></i> In lavorazione";
            else if (n.endsWith(".glifo"))
                op = "<a href=\"" + link(base, f, "DocIxdanor/RichiestaGlifo.do")
                        + "\"><i class=\"fa fa-external-link-square\" aria-hidden=\"true\"></i> Richiedi glifo</a>";
            else
                op = "<a href=\"" + link(base, f, "Scarica.do") + "\"><i class=\"fa "
                        + (scaricati.contains(f) ? "fa-folder-open" : "fa-folder") + "\" aria-hidden=\"true\"></i> Scarica</a>";
            sb.append("<tr>").append(cella("protocollo", esc(protocollo(f)))).append(cella("fileInviato", esc(n)))
                    .append(cella("datafornitura", data(f))).append(cella("tipoDoc", forn)).append(cella("tipoOperazione", op))
                    .append("</tr>\n");
        }
        return sb.append("</table></div>").toString();
    }

    static String tabellaAvvisi(List<Path> ff, Path base) throws IOException {
        StringBuilder sb = new StringBuilder("<table class=\"ricevute\">\n<tr><th id=\"protocollo\">Protocollo</th>"
                + "<th id=\"nomefile\">Nome file</th><th id=\"datafornitura\">Data fornitura</th><th id=\"documenti\">Documenti</th>"
                + "<th id=\"elenco\">Elenco</th></tr>\n");
        for (Path f : ff)
            sb.append("<tr>").append(cella("protocollo", esc(protocollo(f)))).append(cella("nomefile", esc(f.getFileName().toString())))
                    .append(cella("datafornitura", data(f))).append(cella("documenti", righe(f).size()))
                    .append(cella("elenco", icona(base, f))).append("</tr>\n");
        return sb.append("</table>").toString();
    }

    // ---- small helpers ----

    static Map<String, String> parametri(String q) {
        Map<String, String> m = new HashMap<>();
        if (q == null) return m;
        for (String p : q.split("&")) {
            if (p.isEmpty()) continue;
            int i = p.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static String cookie(HttpExchange x, String nome) {
        for (String h : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(nome)) return kv[1];
            }
        return null;
    }

    static String token() {
        byte[] b = new byte[16];
        rnd.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void pagina(HttpExchange x, int codice, String titolo, String corpo) throws IOException {
        rispondi(x, codice, HTML, ("<!DOCTYPE html>\n<html lang=\"it\"><head><meta charset=\"UTF-8\"><title>" + titolo
                + "</title></head><body>\n" + corpo + "\n</body></html>\n").getBytes(StandardCharsets.UTF_8));
    }

    static void json(HttpExchange x, int codice, String corpo) throws IOException {
        rispondi(x, codice, "application/json", corpo.getBytes(StandardCharsets.UTF_8));
    }

    static void rispondi(HttpExchange x, int codice, String tipo, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", tipo);
        x.sendResponseHeaders(codice, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
    }
}
