/*
 * Loads a PKCS12 keystore, takes the certificate of its first alias and splits the subject CN at
 * its first hyphen. It prints both parts, the signature algorithm, the RSA modulus size and the
 * key, and lets every checked exception propagate out of main.
 */
package test;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class KeyTest {
	
	public static void main(String[] args) throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, InvalidKeySpecException, InvalidNameException {
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		// Try-with-resources closes the stream as soon as load returns; the keystore keeps what it
		// read in memory.
		try (FileInputStream fis=new FileInputStream("D:\\temp\\utente\\UTEC.P12")) {
			keystore.load(fis,"CHANGE_ME".toCharArray());
			}
		Enumeration<String> e = keystore.aliases();
		// Only the first alias is used; any further entries are ignored.
		String alias = e.nextElement();
		X509Certificate certificate = (X509Certificate)keystore.getCertificate(alias);
		// estraggo il codice fiscale
		String cfAndSede=null;
		// LdapName returns its RDNs from rightmost to leftmost, so the loop keeps the last CN
		// written in the RFC 2253 name.
		LdapName ldapName = new LdapName(certificate.getSubjectX500Principal().getName());
		List<Rdn> rdns=ldapName.getRdns();
		for(Rdn rdn: rdns)			  
			if (rdn.getType().equalsIgnoreCase("CN")) {
				cfAndSede=(String )rdn.getValue();
				break;
				}
		// cerco il codice di sede
		String codiceFiscaleKeystore;
		String sedeKeystore;
		// For example, "ABC-01" splits into "ABC" and "01", and "A-B-C" splits into "A" and "B-C".
		int indexMinus=cfAndSede.indexOf("-");
		if (indexMinus!=-1) {
			 codiceFiscaleKeystore=cfAndSede.substring(0, indexMinus);
			 sedeKeystore=cfAndSede.substring(indexMinus+1, cfAndSede.length());
			 }
		else {
			codiceFiscaleKeystore=cfAndSede;
			sedeKeystore="000";
			}
		System.out.println(codiceFiscaleKeystore);
		System.out.println(sedeKeystore);
		System.out.println(certificate.getSigAlgName());
		RSAPublicKey rsaPk = (RSAPublicKey) certificate.getPublicKey();
		// The modulus bit length is the key size, for example 2048.
		System.out.println(rsaPk.getModulus().bitLength());
		System.out.println(rsaPk.toString());

	}

}
