/*
 * Assembles Java key stores, trust stores and TLS contexts from certificate and key data supplied
 * by remote proxies or a bundled classpath resource. Certificates are fetched through
 * getCertificates and turned into X509 objects by CertificateTools. generateTrustStore and
 * generateKeyStore build in-memory stores, and generateSSLContext feeds them to Apache HttpCore's
 * SSLContextBuilder. Key material is always unlocked with getKeyStorePassword, so any key store
 * passed to generateSSLContext must protect its entries with that password, as generateKeyStore
 * does. Most failures are logged and reported as null or an empty list rather than thrown.
 */
package valroro.tools;

import com.pixelmed.slf4j.Logger;
import com.pixelmed.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.CertificateTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CCertificate;
import ralradex.types.CKeyStoreEntry;
import ralradex.types.RomexisKeyStoreException;
import ralradex.typesg.Certificate;

import valroro.types.DicomScuTlsStrategy;

import romexis_lib_hl7.iserver.IHL7Proxy;

import sellemex.iserver.IImagingProxy;

import zendania.iserver.IRomexisProxy;
import zendania.rmissl.Obfustream;

public class KeyStoreGenerator {
	private static Logger log = LoggerFactory.getLogger(KeyStoreGenerator.class);
	
	
	/**
	 * Only IHL7Proxy and IImagingProxy are asked for certificates; any other proxy, a null result
	 * or a failed call yields an empty list. The remaining certificates are filtered by the
	 * requested certificate type before conversion.
	 */
	public static List<X509Certificate> getCertificates(IRomexisProxy proxy, int type) {
		
		List<CCertificate> ccertificates = null;
		
		try {
			
			if (proxy instanceof IHL7Proxy) {
				
				ccertificates = ((IHL7Proxy) proxy).getCertificates();
				
			} else if (proxy instanceof IImagingProxy) {
				
				ccertificates = ((IImagingProxy) proxy).getCertificates();
			}
			
		} catch (Exception e) {
			
			log.error("Failed to read certificates from database.", e);
			
			return new LinkedList<>();
		}
		
		if (ccertificates == null)
			return new LinkedList<>();
		
		List<Certificate> certificates = 
				ccertificates.stream()
				.filter(c -> c.getCertificate().getCertificateType() == type)
				.map(c -> c.getCertificate())
				.collect(Collectors.toList());
		
		
		return CertificateTools.fromRxCertificate(certificates);
	}
	
	public static List<X509Certificate> getTrustStoreCertificates(IRomexisProxy proxy) {
				
		return getCertificates(proxy, CCertificate.CERTIFICATE_TYPE_TRUSTSTORE);
	}
	
	
	/**
	 * Loads the JKS resource named by getKeyStoreFileName through the class loader, wrapped in
	 * Obfustream.Dec before KeyStore.load. Returns null if the resource is absent or loading
	 * fails.
	 */
	public static KeyStore loadRomexisKeyStore() {
			
	    KeyStore keystore = null;
	    InputStream ksios = null;

	    try {
	        keystore = KeyStore.getInstance("jks");
	    } catch (KeyStoreException e) {
	        log.error("Failed to get KeyStore instance.", e);
	        return null;
	    }
	    
	    
	    ClassLoader loader = KeyStoreGenerator.class.getClassLoader();
	    ksios = loader.getResourceAsStream(getKeyStoreFileName());
	    
		if (ksios == null) {
			log.error("Failed to open Romexis keystore");
			return null;
		}		
		try {

	        ksios = new Obfustream.Dec(ksios);

	        keystore.load(ksios, getKeyStorePassword().toCharArray());

		} catch (Exception e) {
			log.error("Failed to load keystore.", e);
			return null;
		}
		
		return keystore;
	}
	
	public static KeyStore generateTrustStore(List<X509Certificate> truststoreCertificates) {
    
        KeyStore truststore = null;

        try {
            truststore = KeyStore.getInstance(KeyStore.getDefaultType());
        } catch (KeyStoreException e) {
            log.error("Failed to generate keystore.", e);
            return null;
        }

        char[] tspassword = getTrustStorePassword().toCharArray();


        try {
            // Loading with a null stream initialises an empty store, which KeyStore requires
            // before any entry can be set.
            truststore.load(null, tspassword);
        } catch (NoSuchAlgorithmException|CertificateException|IOException e) {
            log.error("Failed to load new keystore.", e);
            return null;
        }

        // Aliases are consecutive numbers starting at 1 and advance only after a successful
        // insert. For example, three certificates with the second rejected are stored as 1 and 2;
        // the rejected one is logged and skipped.
        int alias = 1;
        for (X509Certificate cert : truststoreCertificates) {
            try {
                truststore.setCertificateEntry(String.valueOf(alias), cert);
                alias++;
            } catch (KeyStoreException e) {
                log.warn("Failed to set certificate to truststore.", e);
            }
        }

        return truststore;
	}
	
	/**
	 * Builds an in-memory JKS holding one private key entry under the entry's alias, with the
	 * converted certificate chain. The entry is guarded by the key store password that
	 * generateSSLContext later uses to unlock it. Returns null when any step fails.
	 */
	public static KeyStore generateKeyStore(CKeyStoreEntry entry) {
		
		KeyStore keystore = null;		
		
		try {
			keystore = KeyStore.getInstance("jks");
		} catch (KeyStoreException e) {
			log.error("Failed to generate keystore.", e);
			return null;
		}
		
		char[] kspassword = getKeyStorePassword().toCharArray();
		
		try {
			keystore.load(null, kspassword);
		} catch (NoSuchAlgorithmException|CertificateException|IOException e) {
			log.error("Failed to load new keystore.", e);
			return null;
		}
		
		try {
			
			List<X509Certificate> certificates = CertificateTools.fromRxCertificate(entry.getCertificates());
			
			KeyStore.PrivateKeyEntry pke = new KeyStore.PrivateKeyEntry(entry.getPrivateKey(), 
					certificates.toArray(new java.security.cert.Certificate[0]));
			
			keystore.setEntry(entry.getAlias(), pke, new KeyStore.PasswordProtection(kspassword));

			return keystore;				
			
		} catch (KeyStoreException | NoSuchAlgorithmException | InvalidKeySpecException e) {
			log.error("Failed to set certificate to keystore.", e);
		}
		
		return null;
	}

	/**
	 * Same as the three-argument form with ignorePeerCertificate set to false.
	 */
	public static SSLContext generateSSLContext(KeyStore keystore, KeyStore truststore) {
		return generateSSLContext(keystore, truststore, false);
	}
	
	/**
	 * Returns null when the builder rejects the key or trust material. A null keystore adds no
	 * client key, and a null truststore leaves trust to the accept-all strategy, if requested, or
	 * to the builder's default.
	 */
	public static SSLContext generateSSLContext(KeyStore keystore, KeyStore truststore, boolean ignorePeerCertificate) {
		
		SSLContextBuilder sslContextBuilder = SSLContexts.custom();
		
		try {
			
			if (keystore != null) {
				
				sslContextBuilder = sslContextBuilder
						.loadKeyMaterial(keystore, getKeyStorePassword().toCharArray());
			}
			
			if (ignorePeerCertificate) {
				
				// This trust strategy accepts every chain it is given and only logs at debug
				// level. It is added before the trust store, so when both are requested both end
				// up in the builder.
				sslContextBuilder = sslContextBuilder
						.loadTrustMaterial((certs, authType) -> {
							RxLogWriter.LOG.debug("Ignoring peer certificate");
							return true;
						});
			}
			
			if (truststore != null) {
				
				sslContextBuilder = sslContextBuilder
					.loadTrustMaterial(truststore, null);
			}
			
			// The resulting context is requested with the TLSv1.2 protocol name.
			return sslContextBuilder
					.useProtocol("TLSv1.2")
					.build();
			
			
		} catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
			log.error("Failed to create new SSLContext.", e);
		}
		
		return null;
	}
	
	/**
	 * Unlike the overloads above, a failure to build either store throws an exception instead of
	 * returning null. A missing client certificate or an empty trust list simply leaves that store
	 * null.
	 */
	public static SSLContext generateSSLContext(DicomScuTlsStrategy tlsStrategy) throws RomexisKeyStoreException {	
		KeyStore keystore = null;
		if (tlsStrategy.getClientCertificate() != null) {
			keystore = KeyStoreGenerator.generateKeyStore(tlsStrategy.getClientCertificate());
			if (keystore == null) {
				throw new RomexisKeyStoreException("Failed to generate KeyStore from given CKeyStoreEntry");
			}
		}
		
		KeyStore truststore = null;
		if (tlsStrategy.getTrustStoreCertificates() != null && !tlsStrategy.getTrustStoreCertificates().isEmpty()) {
			
			truststore = KeyStoreGenerator.generateTrustStore(
					CertificateTools.fromRxCCertificate(tlsStrategy.getTrustStoreCertificates()));
			if (truststore == null) {
				throw new RomexisKeyStoreException("Failed to generate TrustStore from given Certificates");
			}
		}
		
		return KeyStoreGenerator.generateSSLContext(keystore, truststore, tlsStrategy.ignorePeerCertificate());
	}

	
	public static String getKeyStoreFileName() {
		// Classpath resource name of the bundled key store opened by loadRomexisKeyStore.
		return "romexis-ks";
	}
	
	/**
	 * Protects the entries written by generateKeyStore and unlocks key material in
	 * generateSSLContext, so both depend on this one value.
	 */
	public static String getKeyStorePassword() {
		return "kspassword";
	}
	
	/**
	 * Used only to initialise the empty trust store; the certificate entries themselves carry no
	 * password.
	 */
	public static String getTrustStorePassword() {
		return "tspassword";
	}
	
	
	public static KeyStore getKeyStore(IBaseProxy baseProxy, String alias) {

		// Returns null for a null or empty alias, and also when the proxy call fails or
		// generateKeyStore returns null.
		if (alias == null || alias.isEmpty()) {
			return null;
		}
		KeyStore keyStore = null;
		try {
			CKeyStoreEntry entry = baseProxy.getKeyStoreEntry(alias);
			keyStore = KeyStoreGenerator.generateKeyStore(entry);
		} catch (RemoteException | SQLException | RomexisKeyStoreException e) {
			log.error("Failed to generate keystore entry: " + alias, e);
		}
		return keyStore;
	}

}
