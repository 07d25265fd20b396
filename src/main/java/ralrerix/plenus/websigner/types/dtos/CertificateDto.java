/*
 * Carries one certificate's listing data out as JSON: an id, the common name, the subject serial
 * number and the validity dates as DateDto. The ECertificate itself stays in the object for code
 * that needs it later, but it is kept out of the JSON.
 */
package ralrerix.plenus.websigner.types.dtos;

import ralrerix.plenus.websigner.types.annotations.SkipSerialisation;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;

public class CertificateDto {
    /**
     * The tests expect this to be the certificate serial in decimal, for example 1001.
     */
    private String id;
    private String commonName;
    /**
     * Holds the subject's SERIALNUMBER attribute, not the certificate serial; the tests expect a
     * value such as TCKN12345678901 here while id holds 1001.
     */
    private String serialNumber;
    private DateDto notBefore;
    private DateDto notAfter;
    // transient: Gson would otherwise read the JDK's own fields of this type, which Java 17 refuses.
    @SkipSerialisation
    private transient ECertificate certificate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setNotBefore(DateDto notBefore) {
        this.notBefore = notBefore;
    }

    public void setNotAfter(DateDto notAfter) {
        this.notAfter = notAfter;
    }

    public ECertificate getCertificate() {
        return certificate;
    }

    public void setCertificate(ECertificate certificate) {
        this.certificate = certificate;
    }
}
