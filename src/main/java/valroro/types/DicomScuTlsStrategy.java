/*
 * Serializable holder for a client key-store entry, a list of certificates to trust and a flag to
 * ignore the peer's certificate. Setters store the given references as they are and getters hand
 * the same objects back, so a caller that changes the list after setting it changes this object's
 * list too.
 */
package valroro.types;

import java.io.Serializable;
import java.util.List;

import ralradex.types.CCertificate;
import ralradex.types.CKeyStoreEntry;

public class DicomScuTlsStrategy implements Serializable
{
    private static final long serialVersionUID = -4771787057850137251L;
    
    private CKeyStoreEntry m_clientCertificate;
    private List<CCertificate> m_trustStoreCertificates;
    /**
     * Defaults to false, so the peer certificate is not ignored until
     * setPeerCertificateIgnored(true) is called.
     */
    private boolean m_ignorePeerCertificate;
    
    public CKeyStoreEntry getClientCertificate()
    {
        return m_clientCertificate;
    }
    
    public void setClientCertificate(CKeyStoreEntry clientCertificate)
    {
        m_clientCertificate = clientCertificate;
    }
    
    public List<CCertificate> getTrustStoreCertificates()
    {
        return m_trustStoreCertificates;
    }
    
    public void setTrustStoreCertificates(List<CCertificate> trustStoreCertificates)
    {
        m_trustStoreCertificates = trustStoreCertificates;
    }

    public boolean ignorePeerCertificate()
    {
        return m_ignorePeerCertificate;
    }

    /**
     * The setter's name does not mirror the getter ignorePeerCertificate(), so bean tools that
     * pair getX/setX will not see them as one property.
     */
    public void setPeerCertificateIgnored(boolean isIgnored)
    {
        m_ignorePeerCertificate = isIgnored;
    }
}
