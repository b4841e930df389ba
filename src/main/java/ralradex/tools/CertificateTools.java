package ralradex.tools;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import ralradex.types.CCertificate;
import ralradex.typesg.Certificate;

public class CertificateTools {
	
	/**
	 * Create X509 certificate list from Romexis certificates.
	 * 
	 * This is a utility method.
	 * 
	 * @param certificates List of Romexis certificates.
	 * @return List of X.509 certificates from the input certificates.
	 */
	public static List<X509Certificate> fromRxCertificate(List<Certificate> certificates) {
		
		// A null input list gives an empty result, and so does failure to obtain the X.509
		// factory.
		ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
		
		if (certificates == null) {
			return certs;
		}
		
		CertificateFactory certFactory = null;

		try {
			certFactory = CertificateFactory.getInstance("X.509");
		} catch (CertificateException e) {
			RxLogWriter.LOG.info("Failed to create certificate factory.", e);
			return certs;
		}
		
		if ((certificates == null) || (certFactory == null)) {
			return certs;
		}
		
		// Entries that fail to parse are logged and dropped, so the result can be shorter than the
		// input and positions need not match.
		for (Certificate ccert : certificates) {
			X509Certificate cert = null;
			try {
				ByteArrayInputStream istream = new ByteArrayInputStream(ccert.getCertificateData());
				cert = (X509Certificate)certFactory.generateCertificate(istream);				
			} catch (CertificateException e) {
				RxLogWriter.LOG.info("Failed to generate certificate.", e);
			}
			
			if (cert != null) {
				certs.add(cert);
			}
		}
		
		return certs;
	}
	
	/**
	 * Create X509 certificate list from Romexis certificates.
	 * 
	 * Wrapper for CCertificate, using the method fromRxCertificate.
	 * 
	 * @param certificates List of Romexis CCertificates.
	 * @return List of X.509 certificates from the input certificates.
	 */
	public static List<X509Certificate> fromRxCCertificate(List<CCertificate> certificates) {
	
		if (certificates == null) {
			return new ArrayList<X509Certificate>(); 
		}
		
		// Map the CCertificate objects to Certificate objects.
		return fromRxCertificate( certificates.stream().map(CCertificate::getCertificate).collect(Collectors.toList()) );
	}
	
	/**
	 * Copies the X.509 fields into a new Certificate of the given type. The serial number is
	 * stored as a decimal string.
	 */
	public static Certificate toRxCertificate(X509Certificate certificate, int rxCertificateType) throws CertificateEncodingException {
		Certificate rxcert = new Certificate();
		
		rxcert.setCertificateType(rxCertificateType);
		
		// Fill fields from X509Certificate.
		rxcert.setCertificateSerial( certificate.getSerialNumber().toString() );
		
		rxcert.setAlgorithmName( certificate.getSigAlgName() );
		rxcert.setAlgorithmOid( certificate.getSigAlgOID() );
		
		rxcert.setIssuerName( certificate.getIssuerX500Principal().getName() );
		rxcert.setSubjectName( certificate.getSubjectX500Principal().getName() );

		// Dates and times.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd"); // YYYYMMDD
		SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss"); // HHMMSS
		
		// Validity bounds are split into yyyyMMdd and HHmmss integers in the JVM default time
		// zone. Leading zeros are lost, so 09:07:03 becomes 90703.
		Date notBefore = certificate.getNotBefore();		
		rxcert.setNotBeforeDate( Integer.valueOf( dateFormat.format(notBefore) ) );
		rxcert.setNotBeforeTime( Integer.valueOf( timeFormat.format(notBefore) ) );
		
		Date notAfter = certificate.getNotAfter();		
		rxcert.setNotAfterDate( Integer.valueOf( dateFormat.format(notAfter) ) );
		rxcert.setNotAfterTime( Integer.valueOf( timeFormat.format(notAfter) ) );
		
		// If the encoding cannot be produced, CertificateEncodingException propagates and the
		// partly filled object is discarded.
		rxcert.setCertificateData( certificate.getEncoded() );
		
		return rxcert;
	}

}
