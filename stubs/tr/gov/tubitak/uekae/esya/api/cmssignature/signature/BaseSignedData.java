// Stand-in for the e-signature library (not the maker's code): a CMS SignedData container, built
// and read with BouncyCastle's ASN.1 classes. Signers use SHA-256 as their digest algorithm.
package tr.gov.tubitak.uekae.esya.api.cmssignature.signature;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.cmssignature.CMSSignatureException;
import tr.gov.tubitak.uekae.esya.api.cmssignature.ISignable;
import tr.gov.tubitak.uekae.esya.api.cmssignature.SignableByteArray;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.EParameters;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.tubitak.uekae.esya.api.crypto.alg.DigestAlg;

public class BaseSignedData {
    static final AlgorithmIdentifier SHA256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);

    private ASN1ObjectIdentifier contentType = CMSObjectIdentifiers.data;
    private byte[] content;
    private byte[] contentDigest;
    private final List<AlgorithmIdentifier> digestAlgorithms = new ArrayList<>(List.of(SHA256));
    private final List<Certificate> certificates = new ArrayList<>();
    private ASN1Set crls;
    private final List<Signer> signers = new ArrayList<>();

    public BaseSignedData() {
    }

    public BaseSignedData(byte[] encoded) throws CMSSignatureException {
        try {
            ContentInfo contentInfo = ContentInfo.getInstance(ASN1Primitive.fromByteArray(encoded));
            if (!CMSObjectIdentifiers.signedData.equals(contentInfo.getContentType())) {
                throw new IllegalArgumentException("İçerik tipi SignedData değil: " + contentInfo.getContentType());
            }
            SignedData signedData = SignedData.getInstance(contentInfo.getContent());
            contentType = signedData.getEncapContentInfo().getContentType();
            ASN1Encodable encapsulated = signedData.getEncapContentInfo().getContent();
            content = encapsulated == null ? null : ASN1OctetString.getInstance(encapsulated).getOctets();
            for (ASN1Encodable encodable : signedData.getDigestAlgorithms()) {
                AlgorithmIdentifier algorithm = AlgorithmIdentifier.getInstance(encodable);
                if (!digestAlgorithms.contains(algorithm)) {
                    digestAlgorithms.add(algorithm);
                }
            }
            if (signedData.getCertificates() != null) {
                for (ASN1Encodable certificate : signedData.getCertificates()) {
                    if (certificate instanceof ASN1Sequence) {
                        certificates.add(Certificate.getInstance(certificate));
                    }
                }
            }
            crls = signedData.getCRLs();
            for (ASN1Encodable signerInfo : signedData.getSignerInfos()) {
                signers.add(new Signer(this, SignerInfo.getInstance(signerInfo)));
            }
            if (content != null) {
                contentDigest = sha256(content);
            } else if (!signers.isEmpty()) {
                // Detached: the signers share the digest of the content that is not here.
                Attribute digest = new AttributeTable(signers.get(0).info.getAuthenticatedAttributes()).get(CMSAttributes.messageDigest);
                contentDigest = ASN1OctetString.getInstance(digest.getAttrValues().getObjectAt(0)).getOctets();
            }
        } catch (Exception e) {
            throw new CMSSignatureException("İmzalı veri çözümlenemedi.", e);
        }
    }

    public void addContent(ISignable signable) throws CMSSignatureException {
        addContent(signable, true);
    }

    /** With includeContent false only the SHA-256 digest of the content is signed and the content is left out. */
    public void addContent(ISignable signable, boolean includeContent) throws CMSSignatureException {
        contentDigest = signable.getMessageDigest(DigestAlg.SHA256);
        content = includeContent ? signable.getContentData() : null;
        if (contentDigest == null) {
            throw new CMSSignatureException("İmzalanacak verinin özeti alınamadı.");
        }
    }

    /**
     * The type argument is ignored in this stub, so BES and EPES signers get the same signed
     * attributes, while the library builds the signature according to the type it is given.
     */
    public void addSigner(ESignatureType type, ECertificate certificate, BaseSigner signer, List attributes, Map parameters) throws CMSSignatureException {
        if (contentDigest == null) {
            throw new CMSSignatureException("İmzalanacak içerik eklenmedi.");
        }
        signers.add(new Signer(this, sign(true, contentDigest, certificate, signer, attributes, parameters)));
    }

    public List<Signer> getSignerList() {
        return signers;
    }

    public byte[] getEncoded() throws CMSSignatureException {
        ASN1EncodableVector signerInfos = new ASN1EncodableVector();
        for (Signer signer : signers) {
            signerInfos.add(signer.toSignerInfo());
        }
        SignedData signedData = new SignedData(new DERSet(digestAlgorithms.toArray(new AlgorithmIdentifier[0])),
                new ContentInfo(contentType, content == null ? null : new DEROctetString(content)),
                new DERSet(certificates.toArray(new Certificate[0])), crls, new DLSet(signerInfos));
        try {
            return new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DL);
        } catch (Exception e) {
            throw new CMSSignatureException("İmzalı veri kodlanamadı.", e);
        }
    }

    /**
     * Makes a SignerInfo over the given digest. Its signed attributes are the content type (left
     * out for a countersignature), the message digest, the signing certificate v2 and the given
     * attributes. The signer's certificate is added to the container.
     */
    SignerInfo sign(boolean withContentType, byte[] digest, ECertificate certificate, BaseSigner signer, List attributes, Map parameters) throws CMSSignatureException {
        // Validation before signing covers only the certificate's validity period here, and the
        // policy only has to be present; the library instead validates the certificate by the
        // given validation policy.
        if (Boolean.TRUE.equals(parameters.get(EParameters.P_VALIDATE_CERTIFICATE_BEFORE_SIGNING))) {
            if (parameters.get(EParameters.P_CERT_VALIDATION_POLICY) == null) {
                throw new CMSSignatureException("Sertifika doğrulama politikası verilmedi.");
            }
            try {
                certificate.asX509Certificate().checkValidity();
            } catch (CertificateException e) {
                throw new CMSSignatureException("İmzacı sertifikası geçerlilik süresi dışında.", e);
            }
        }
        try {
            Certificate signerCertificate = Certificate.getInstance(certificate.asX509Certificate().getEncoded());
            ASN1EncodableVector signed = new ASN1EncodableVector();
            if (withContentType) {
                signed.add(new Attribute(CMSAttributes.contentType, new DERSet(contentType)));
            }
            signed.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));
            ESSCertIDv2 certId = new ESSCertIDv2(sha256(signerCertificate.getEncoded()),
                    new IssuerSerial(new GeneralNames(new GeneralName(signerCertificate.getIssuer())), signerCertificate.getSerialNumber().getValue()));
            signed.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(new SigningCertificateV2(certId))));
            for (Object attribute : attributes) {
                signed.add((Attribute) attribute);
            }
            DERSet signedAttributes = new DERSet(signed);
            byte[] signature = signer.sign(signedAttributes.getEncoded(ASN1Encoding.DER));
            if (!certificates.contains(signerCertificate)) {
                certificates.add(signerCertificate);
            }
            return new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(signerCertificate)), SHA256, signedAttributes,
                    new DefaultSignatureAlgorithmIdentifierFinder().find(signer.getAlgorithmName()), new DEROctetString(signature), null);
        } catch (Exception e) {
            throw new CMSSignatureException("İmza oluşturulamadı.", e);
        }
    }

    static byte[] sha256(byte[] data) {
        return new SignableByteArray(data).getMessageDigest(DigestAlg.SHA256);
    }
}
