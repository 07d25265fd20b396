/*
 * Lists smart-card terminals and qualified signing certificates, and produces Base64-encoded CMS
 * signatures with a PKCS#11 card through the ESYA library. A single lazily created instance sets
 * up the license and card-type configuration once, and every public operation uses that instance.
 * getCertificates and sign each open a session on a terminal's slot. sign then calls getSigner,
 * which reuses the certificate filtering of getCertificatesInternal, logs in with the PIN and
 * builds a signer for the chosen certificate. Every outcome is reported through a ServiceResult
 * carrying a message and numeric code instead of an exception, and each path closes the card
 * session before returning.
 */
package ralrerix.plenus.websigner.types.smartcard;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ralrerix.plenus.websigner.types.dtos.CertificateDto;
import ralrerix.plenus.websigner.types.dtos.DateDto;
import ralrerix.plenus.websigner.types.dtos.ServiceResult;
import ralrerix.plenus.websigner.types.dtos.ServiceResultStatus;
import ralrerix.plenus.websigner.types.helpers.ExceptionHelper;
import ralrerix.plenus.websigner.types.helpers.OperatingSystem;
import ralrerix.plenus.websigner.types.helpers.ResourceUtil;

import sun.security.pkcs11.wrapper.PKCS11Exception;

import tr.gov.tubitak.uekae.esya.api.asn.profile.TurkishESigProfile;
import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.cmssignature.CMSSignatureException;
import tr.gov.tubitak.uekae.esya.api.cmssignature.NullParameterException;
import tr.gov.tubitak.uekae.esya.api.cmssignature.SignableByteArray;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.CommitmentType;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.CommitmentTypeIndicationAttr;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.EParameters;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.SignaturePolicyIdentifierAttr;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.SigningTimeAttr;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.BaseSignedData;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.ESignatureType;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.Signer;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.crypto.Algorithms;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.tubitak.uekae.esya.api.common.util.LicenseUtil;
import tr.gov.tubitak.uekae.esya.api.common.util.StringUtil;
import tr.gov.tubitak.uekae.esya.api.common.util.bag.Pair;
import tr.gov.tubitak.uekae.esya.api.crypto.alg.DigestAlg;
import tr.gov.tubitak.uekae.esya.api.crypto.exceptions.CMSException;
import tr.gov.tubitak.uekae.esya.api.crypto.util.ECUtil;
import tr.gov.tubitak.uekae.esya.api.smartcard.config.SmartCardConfigParser;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.BaseSmartCard;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.CardType;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.LoginException;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.P11SmartCard;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartCardException;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartOp;

public class SmartCardManager {
    /**
     * Shared logger; every failure path writes the exception text here before turning it into a
     * ServiceResult error.
     */
    private static Logger LOGGER = LoggerFactory.getLogger(SmartCardManager.class);
    /**
     * Static monitor used only by getInstance, so that at most one instance is built even when
     * callers race on the first call.
     */
    private static final Object lockObject = new Object();
    /**
     * Singleton instance, created by the first successful getInstance call. If the constructor
     * throws, this stays null and the next call tries again.
     */
    private static SmartCardManager mSCManager;

    /**
     * Each failure below becomes a SmartCardException: those thrown inside keep their message, and
     * anything else is wrapped as "Smart Card IO exception". The license is set before the card
     * configuration is read, so no configuration is applied if the license cannot be loaded.
     */
    private SmartCardManager() throws SmartCardException {
        try {
            // On macOS Big Sur and later the JVM's PC/SC library path is pointed at the system
            // framework before any card access happens.
            if (OperatingSystem.isMacBigSurOrNewerVersion()) {
                // Yeni versiyonlar bu şekilde set ediliyor
                System.setProperty("sun.security.smartcardio.library", "/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC");
            }

            // Lisans xml doğrulama
            try {
                LicenseUtil.setLicenseXml(ResourceUtil.getLicense());

            } catch (Exception exception) {
                LOGGER.error(ExceptionHelper.toString(exception));
                throw new SmartCardException("License error", exception);
            }

            // Raw list because readConfig's result is passed straight to
            // CardType.applyCardTypeConfig, which sets up card types for later SmartOp and
            // P11SmartCard calls.
            List cardTypes = null;

            // Smart card config yüklemek
            try {
                SmartCardConfigParser smartCardConfigParser = new SmartCardConfigParser();
                cardTypes = smartCardConfigParser.readConfig(ResourceUtil.getSmartCardConfigFile());
            } catch (Exception exception) {
                LOGGER.error(ExceptionHelper.toString(exception));
                throw new SmartCardException("Can not read config", exception);
            }

            // Smart card config'i uygula
            CardType.applyCardTypeConfig(cardTypes);
        } catch (SmartCardException ex) {
            LOGGER.error(ExceptionHelper.toString(ex));
            throw ex;
        } catch (Exception ex) {
            LOGGER.error(ExceptionHelper.toString(ex));
            throw new SmartCardException("Smart Card IO exception", ex);
        }
    }

    // BaseSmartCard objesi kapatılir.
    private void closeBaseSmartCard(BaseSmartCard baseSmartCard) {
        // Null-tolerant and idempotent: a session is closed only while active, so callers may call
        // this several times on the same card. A close failure is only logged, so it never hides
        // the error the caller is already reporting.
        if (baseSmartCard != null) {
            if (baseSmartCard.isSessionActive()) {
                try {
                    baseSmartCard.closeSession();
                } catch (SmartCardException e) {
                    LOGGER.error(ExceptionHelper.toString(e));
                    LOGGER.error("BaseSmartCard kapatılamadı");
                }
            }
        }
    }

    /***
     * Terminaldeki sertifikaları yükler
     * @param terminal - sertifikaların yüklenmek istendiği terminalin ismi
     * @return Yüklenen sertifikalar
     */
    public ServiceResult<List<CertificateDto>> getCertificates(String terminal) {
        BaseSmartCard baseSmartCard = null;
        try {
            // The pair holds the slot id as object1 and the CardType as object2. The slot is
            // unboxed to long below to open the session.
            Pair pair = SmartOp.getSlotAndCardType(terminal);
            baseSmartCard = new P11SmartCard((CardType) pair.getObject2());
            long slot = (long) pair.getObject1();
            baseSmartCard.openSession(slot);

            // Passing true makes getCertificatesInternal close the session itself on success. Its
            // error paths close it as well, so every return here leaves the card closed.
            return getCertificatesInternal(baseSmartCard, true);
        } catch (SmartCardException | PKCS11Exception | IOException e) {
            LOGGER.error(ExceptionHelper.toString(e));
            ServiceResult<List<CertificateDto>> result = new ServiceResult<>();
            result.addErrorMessage("Sertifikalar yüklenirken bir hata oluştu.", "00018", e);
            // baseSmartCard may still be null if getSlotAndCardType failed, and closeBaseSmartCard
            // allows for that.
            closeBaseSmartCard(baseSmartCard);
            return result;
        }
    }

    // Terminaldeki sertifikaları yükler
    // Sertifika öncelikle imza sertifikası olup olmadığına göre filtrelenir.
    // Sağlanan sertifika nitelikli (qualified) olup olmadığına bakılır
    // Sertifikanın geçerlilik tarihi kontrol edilir.
    private ServiceResult<List<CertificateDto>> getCertificatesInternal(BaseSmartCard baseSmartCard, boolean closeAtEnd) {
        // The result starts with an empty list, so callers always get a non-null list even when an
        // error is added.
        ServiceResult<List<CertificateDto>> result = new ServiceResult<>();
        result.setResult(new ArrayList<>());
        try {
            // Imza sertifikalarini getir
            List<byte[]> data;
            try {
                // Takes the raw DER bytes of the card's signature certificates. Each one is parsed
                // into an ECertificate below.
                data = baseSmartCard.getSignatureCertificates();
            } catch (ESYAException ex) {
                LOGGER.error(ExceptionHelper.toString(ex));
                result.addErrorMessage("Sertifikalar getirilirken bir hata oluştu.", "00019", ex);
                closeBaseSmartCard(baseSmartCard);
                return result;
            }

            /***
             * Sertifika Filtreleme
             */

            // Yüklenen sertifikalarının listesi boş mu?
            if (data == null || data.isEmpty()) {
                LOGGER.error("Karttan alınan sertifika listesi boş.");
                result.addErrorMessage("Akıllı kartta sertifika bulunamadı", "00020");
                closeBaseSmartCard(baseSmartCard);
                return result;
            }

            // Yüklenen sertifikalar ECertificate tipine dönüştürülüyor
            List<ECertificate> certificatesECert = new ArrayList<>();
            // Stage one drops seal and encryption certificates, then non-qualified ones, logging
            // the subject serial number for each. For example, with three certificates (seal,
            // non-qualified, qualified), only the third goes on.
            for (byte[] byteData : data) {
                ECertificate eCertificate = new ECertificate(byteData);
                // Mali mühür veya şifreleme sertifikası mı?
                if (eCertificate.isMaliMuhurCertificate() || eCertificate.isEncryptionCertificate()) {
                    LOGGER.error(eCertificate.getSubject().getSerialNumberAttribute() + " sertifikası imza sertifikası olmadığından dolayı sertifika listesine eklenmedi.");
                    continue;
                }
                // Sağlanan sertifika nitelikli mi?
                if (eCertificate.isQualifiedCertificate() == false) {
                    LOGGER.error(eCertificate.getSubject().getSerialNumberAttribute() + " sertifikası nitelikli bir sertifika olmadığından dolayı sertifika listesine eklenmedi.");
                    continue;
                }

                certificatesECert.add(eCertificate);
            }

            // Separate error codes let the caller tell "card empty" (00020), "no qualified
            // signature certificate" (00021) and "all qualified certificates expired" (00022)
            // apart.
            if (certificatesECert.isEmpty()) {
                LOGGER.error("Kriterlere uyan bir sertifika bulunamadı.");
                result.addErrorMessage("Akıllı kartta nitelikli sertifika bulunamadı", "00021");
                closeBaseSmartCard(baseSmartCard);
                return result;
            }

            // Önceki filtrelemeden sonra kalan sertifikaların geçerlilik tarihi var mı?
            certificatesECert = certificatesECert.stream().filter(eCertificate -> eCertificate.isQualifiedCertificate() && new Date().before(eCertificate.getNotAfter().getTime())).collect(Collectors.toList());
            if (certificatesECert.isEmpty()) {
                LOGGER.error("Akıllı kartta nitelikli ve kullanım tarihi geçmemiş sertifika bulunamadı");
                result.addErrorMessage("Akıllı kartta nitelikli ve kullanım tarihi geçmemiş sertifika bulunamadı.", "00022");
                closeBaseSmartCard(baseSmartCard);
                return result;
            }

            // UI'a gönderilmek için CertificateDto'ya dönüşüm yapılır.
            for (ECertificate eCertificate : certificatesECert) {
                CertificateDto certificate = new CertificateDto();
                // Seri numarası olmayan sertifikalar ekranda gözükmesin
                if (eCertificate.getSubject().getSerialNumberAttribute() == null || eCertificate.getSubject().getSerialNumberAttribute().equalsIgnoreCase("")) {
                    continue;
                }

                certificate.setCertificate(eCertificate);
                // The id is the string form of the certificate's own serial number, not the
                // subject serialNumber attribute. getSigner matches the caller's certId against
                // this value.
                certificate.setId(eCertificate.getSerialNumber().toString());
                certificate.setCommonName(eCertificate.getSubject().getCommonNameAttribute());
                certificate.setSerialNumber(eCertificate.getSubject().getSerialNumberAttribute());

                // Sertifikanın geçerliliğinin sonlanma tarihi; Ekranda gösterilmek için
                DateDto notAfter = new DateDto();
                // Calendar.MONTH is zero-based, so one is added: a certificate ending in March
                // gives 2 from Calendar and is stored as month 3. HOUR_OF_DAY gives the 0–23
                // clock.
                notAfter.setDay(eCertificate.getNotAfter().get(Calendar.DAY_OF_MONTH));
                notAfter.setMonth(eCertificate.getNotAfter().get(Calendar.MONTH) + 1);
                notAfter.setYear(eCertificate.getNotAfter().get(Calendar.YEAR));
                notAfter.setHour(eCertificate.getNotAfter().get(Calendar.HOUR_OF_DAY));
                notAfter.setMinute(eCertificate.getNotAfter().get(Calendar.MINUTE));
                notAfter.setSecond(eCertificate.getNotAfter().get(Calendar.SECOND));
                certificate.setNotAfter(notAfter);

                // Sertifikanın geçerliliğinin başlangıç tarihi; Ekranda gösterilmek için
                DateDto notBefore = new DateDto();
                notBefore.setDay(eCertificate.getNotBefore().get(Calendar.DAY_OF_MONTH));
                notBefore.setMonth(eCertificate.getNotBefore().get(Calendar.MONTH) + 1);
                notBefore.setYear(eCertificate.getNotBefore().get(Calendar.YEAR));
                notBefore.setHour(eCertificate.getNotBefore().get(Calendar.HOUR_OF_DAY));
                notBefore.setMinute(eCertificate.getNotBefore().get(Calendar.MINUTE));
                notBefore.setSecond(eCertificate.getNotBefore().get(Calendar.SECOND));
                certificate.setNotBefore(notBefore);

                result.getResult().add(certificate);
            }

            // With closeAtEnd false (the getSigner path) the session stays open on success so
            // login and signing can follow on the same card.
            if (closeAtEnd) {
                closeBaseSmartCard(baseSmartCard);
            }

        } catch (ESYAException ex) {
            LOGGER.error(ExceptionHelper.toString(ex));
            result.addErrorMessage("Sertifikalar yüklenirken bir hata oluştu.", "00023", ex);
            closeBaseSmartCard(baseSmartCard);
        }

        return result;
    }

    /***
     * Sistemdeki terminalleri getirir
     * @return Terminal listesi
     */
    public ServiceResult<String[]> getTerminals() {
        // Only this branch sets the status to Success explicitly. An empty terminal array is
        // reported as error 00024, not as an empty success.
        ServiceResult<String[]> result = new ServiceResult<>();
        try {
            String[] terminals = SmartOp.getCardTerminals();
            if (terminals.length == 0) {
                result.addErrorMessage("Terminaller bulunamadı.", "00024");
            } else {
                result.setResult(terminals);
                result.setStatus(ServiceResultStatus.Success);
            }
        } catch (SmartCardException ex) {
            LOGGER.error(ExceptionHelper.toString(ex));
            result.addErrorMessage("Terminaller yüklenemdi.", "00025", ex);
        }

        return result;
    }

    /**
     * Double access is avoided by doing the null check and construction inside one synchronized
     * block. Constructor failures reach the caller as SmartCardException.
     */
    public static SmartCardManager getInstance() throws SmartCardException {
        synchronized (lockObject) {
            if (mSCManager == null) {
                mSCManager = new SmartCardManager();
                return mSCManager;
            } else {
                return mSCManager;
            }
        }
    }

    /**
     * Needs a card whose session is already open. The session is left open on success, because
     * sign still uses it to sign and then logs out and closes it. If the certificate lookup fails,
     * getCertificatesInternal has already closed the session.
     */
    public synchronized ServiceResult<Pair<BaseSigner, ECertificate>> getSigner(BaseSmartCard baseSmartCard, String certId, String pinStr) {
        ServiceResult<Pair<BaseSigner, ECertificate>> result = new ServiceResult<>();

        // All sertifikaları al
        ServiceResult<List<CertificateDto>> allCerts = getCertificatesInternal(baseSmartCard, false);
        // The inner error is copied with its message, code and exception, so the caller sees the
        // original code such as 00021 and not a generic one.
        if (allCerts.hasError()) {
            result.addErrorMessage(allCerts.getMessage(), allCerts.getErrorCode(), allCerts.getException());
            return result;
        }

        if (allCerts.getResult() == null || allCerts.getResult().isEmpty()) {
            result.addErrorMessage("Verilen terminalde sertifikalar bulunamadı.", "00026");
            return result;
        }

        // İmzalamak için kullanılacak sertifikayı al
        Optional<CertificateDto> certOptional = allCerts.getResult().stream().filter(x -> x.getId().equals(certId)).findFirst();
        if (!certOptional.isPresent()) {
            result.addErrorMessage(certId + " Id'li sertifika terminalde bulunamadı.", "00027");
            return result;
        }


        // Akıllı karta şifre ile erişim sağla
        try {
            baseSmartCard.login(pinStr);
        } catch (SmartCardException e) {
            LOGGER.error(ExceptionHelper.toString(e));
            result.addErrorMessage("Akıllı karttan imzacı alınamadı.", "00032", e);
            return result;
        } catch (LoginException ex) {
            LOGGER.error(ExceptionHelper.toString(ex));
            // isFinalTry is checked before isPinLocked, so one wrong PIN left gives 00028, a
            // locked PIN gives 00029, and any other login failure gives 00030.
            if (ex.isFinalTry()) {
                result.addErrorMessage("Şifrenizi yanlış girdiniz. Son şifre deneme hakkınız bulunmaktadır. Şifrenizi tekrar yanlış girerseniz sertifikanız bloklanacaktır.", "00028", ex);
            } else if (ex.isPinLocked()) {
                result.addErrorMessage("Şifrenizi 3 defa yanlış girdiniz. Şifreniz bloklanmıştır", "00029", ex);
            } else {
                result.addErrorMessage("Şifrenizi yanlış girdiniz. Şifreniz bloklanmıştır", "00030", ex);
            }
            return result;
        }

        // İmzacıyı oluştur
        try {
            X509Certificate x509Certificate = certOptional.get().getCertificate().asX509Certificate();

            BaseSigner baseSigner = null;

            // The signature algorithm follows the public key: RSA keys always sign with
            // RSA-SHA256. EC keys get the algorithm ECUtil picks for that certificate, such as one
            // matching the curve size.
            String signerAlg = x509Certificate.getPublicKey().getAlgorithm();
            if (signerAlg.equals("RSA")) {
                baseSigner = baseSmartCard.getSigner(x509Certificate, Algorithms.SIGNATURE_RSA_SHA256);
            } else if (signerAlg.equals("EC")) {
                try {
                    String convenientAlg = ECUtil.getConvenientECSignatureAlgForECCertificate(new ECertificate(x509Certificate.getEncoded())).getName();
                    baseSigner = baseSmartCard.getSigner(x509Certificate, convenientAlg);
                } catch (Exception e) {
                    // Any failure while choosing the EC algorithm is wrapped, so it ends up in the
                    // catch below as error 00031.
                    throw new SmartCardException(e);
                }
            } else {
                LOGGER.error("Akıllı kart algoritması bulunamadı: " + signerAlg);
                // This error is added without a code, unlike the other failures in this method.
                result.addErrorMessage("Akıllı kart algoritması bulunamadı: " + signerAlg);
                return result;
            }

            // object1 is the signer and object2 the certificate, the order that sign reads when
            // adding the signer.
            result.setResult(new Pair<>(baseSigner, certOptional.get().getCertificate()));
        } catch (SmartCardException e) {
            LOGGER.error(ExceptionHelper.toString(e));
            result.addErrorMessage("Akıllı karttan imzacı alınamadı.", "00031", e);
            return result;
        }

        return result;
    }

    /**
     * The order of steps is fixed: check the type and profile, open the session, get the signer
     * (certificates, PIN login), set the validation parameters, build or parse the CMS data, then
     * sign or counter-sign, log out and close. Inputs that need no card are checked before the
     * session is opened, so bad arguments never touch the card.
     */
    public synchronized ServiceResult<String> sign(String certId, String pinStr, String signatureType, String profile, boolean createNew, byte[] data, String terminal, boolean isHash, boolean firstSigner) {
        ServiceResult<String> result = new ServiceResult<>();

        // Signature type'i belirle
        List signedAttrs = new ArrayList<>();
        // Passed with each addSigner or addCounterSigner call. It makes the library validate the
        // signing certificate against the loaded policy before signing.
        Map parameters = new HashMap<>();
        ESignatureType eSignatureType;

        // Exact, case-sensitive match: only "BES" and "EPES" are accepted, and "bes" is rejected
        // with 00033.
        if (signatureType.equals("BES")) {
            eSignatureType = ESignatureType.TYPE_BES;
        } else if (signatureType.equals("EPES")) {
            eSignatureType = ESignatureType.TYPE_EPES;
        } else {
            result.addErrorMessage("Desteklenmeyen imza türü. Desteklenen imza türleri: BES, EPES", "00033");
            return result;
        }

        // Signature time
        try {
            // The signing-time attribute uses the current moment in UTC, so the signature time
            // does not depend on the host's time zone.
            Calendar signingTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            signedAttrs.add(new SigningTimeAttr(signingTime));
        } catch (NullParameterException ex) {
            LOGGER.error(ExceptionHelper.toString(ex));
            result.addErrorMessage("İmza zamanı alınamadı.", "00034", ex);
            return result;
        }


        // Signature attrs
        if (profile != null && !StringUtil.isNullorEmpty(profile)) {
            if (profile.equals("P4_1")) {
                try {
                    signedAttrs.add(new SignaturePolicyIdentifierAttr(TurkishESigProfile.P4_1));
                } catch (ESYAException ex) {
                    LOGGER.error(ExceptionHelper.toString(ex));
                    result.addErrorMessage("P4_1 profili  imza parametrelerine eklenemedi.", "00036", ex);
                    return result;
                }
            } else {
                result.addErrorMessage("Desteklenmeyen profil tipi: Sadece P4_1 profili desteklenmektedir.", "00037");
                return result;
            }
        }

        BaseSmartCard baseSmartCard = null;

        // Terminali al
        try {
            Pair pair = SmartOp.getSlotAndCardType(terminal);
            baseSmartCard = new P11SmartCard((CardType) pair.getObject2());
            long slot = (long) pair.getObject1();
            baseSmartCard.openSession(slot);
        } catch (SmartCardException | PKCS11Exception | IOException e) {
            LOGGER.error(ExceptionHelper.toString(e));
            result.addErrorMessage("Sertifikalar yüklenirken bir hata oluştu.", "00038", e);
            closeBaseSmartCard(baseSmartCard);
            return result;
        }

        // İmzacıyı oluştur
        ServiceResult<Pair<BaseSigner, ECertificate>> signerPair = getSigner(baseSmartCard, certId, pinStr);
        if (signerPair.hasError()) {
            result.addErrorMessage(signerPair.getMessage(), signerPair.getErrorCode(), signerPair.getException());
            closeBaseSmartCard(baseSmartCard);
            return result;
        }

        // Set after getSigner succeeds, so a failure to load the policy (00039) still closes the
        // already opened session.
        parameters.put(EParameters.P_VALIDATE_CERTIFICATE_BEFORE_SIGNING, true);
        try {
            parameters.put(EParameters.P_CERT_VALIDATION_POLICY, ResourceUtil.getPolicy());
        } catch (ESYAException ex) {
            LOGGER.error(ExceptionHelper.toString(ex));
            result.addErrorMessage("Doğrulama politikası dosyası imza parametrelerine eklenemedi.", "00039", ex);
            closeBaseSmartCard(baseSmartCard);
            return result;
        }

        BaseSignedData bSignedData;

        // With createNew, a new signed-data structure wraps data. When isHash is true, data is
        // taken as an already computed SHA-256 digest and wrapped in SignableHash, otherwise the
        // raw bytes are wrapped. Without createNew, data must be an encoded signed-data structure
        // to parse.
        if (createNew) {
            bSignedData = new BaseSignedData();
            try {
                if (isHash) {
                    bSignedData.addContent(new SignableHash(DigestAlg.SHA256, data), false);
                } else {
                    bSignedData.addContent(new SignableByteArray(data));
                }
            } catch (CMSSignatureException ex) {
                LOGGER.error(ExceptionHelper.toString(ex));
                result.addErrorMessage("İmzalanacak veri oluşturulamadı.", "00040", ex);
                closeBaseSmartCard(baseSmartCard);
                return result;
            } catch (CMSException ex) {
                LOGGER.error(ExceptionHelper.toString(ex));
                result.addErrorMessage("İmzalanacak veri oluşturulamadı.", "00040.1", ex);
                closeBaseSmartCard(baseSmartCard);
                return result;
            }

        } else {
            try {
                bSignedData = new BaseSignedData(data);

            } catch (CMSSignatureException ex) {
                LOGGER.error(ExceptionHelper.toString(ex));
                result.addErrorMessage("İmzalanacak veri oluşturulamadı.", "00041", ex);
                closeBaseSmartCard(baseSmartCard);
                return result;
            }
        }


        // With firstSigner, the new signature is added at the top level with addSigner, next to
        // any signers already in parsed data. The commitment-type (approval) attribute is added to
        // the shared attribute list just before signing.
        if (firstSigner) {
            try {
                // Commitment type indication
                signedAttrs.add(new CommitmentTypeIndicationAttr(CommitmentType.APPROVAL));
                // Imza atma işlemini gerçekleştir
                bSignedData.addSigner(eSignatureType, signerPair.getResult().getObject2(), signerPair.getResult().getObject1(), signedAttrs, parameters);
                // Imzali veriyi encode et
                result.setResult(Base64.getEncoder().encodeToString(bSignedData.getEncoded()));
            } catch (CMSSignatureException e) {
                LOGGER.error(ExceptionHelper.toString(e));
                result.addErrorMessage("İmza atma işlemi sırasında bir hata oluştu.", "00043", e);
                closeBaseSmartCard(baseSmartCard);
                return result;
            }
        } else {
            List<Signer> signerList = null;
            try {
                // A failure to read the signer list is only logged. signerList then stays null and
                // the code below adds a top-level signer instead of counter-signing.
                signerList = bSignedData.getSignerList();
            } catch (Exception ex) {
                LOGGER.error(ExceptionHelper.toString(ex));
            }

            ContainerOps containerCertStore = new ContainerOps();
            try {
                // The certificate store is copied before any signer or counter-signer is added on
                // this path. A copy failure stops the signing with 00042.
                containerCertStore.copyCertStore();
            } catch (Exception ex) {
                LOGGER.error(ExceptionHelper.toString(ex));
                result.addErrorMessage("Sertifika deposu kullanıcı klasörüne kopyalanamadı.", "00042", ex);
                closeBaseSmartCard(baseSmartCard);
                return result;
            }

            if (signerList == null || signerList.size() == 0) {
                try {
                    // Commitment type indication
                    signedAttrs.add(new CommitmentTypeIndicationAttr(CommitmentType.APPROVAL));
                    // Imza atma işlemini gerçekleştir
                    bSignedData.addSigner(eSignatureType, signerPair.getResult().getObject2(), signerPair.getResult().getObject1(), signedAttrs, parameters);
                    // Imzali veriyi encode et
                    result.setResult(Base64.getEncoder().encodeToString(bSignedData.getEncoded()));
                } catch (CMSSignatureException e) {
                    LOGGER.error(ExceptionHelper.toString(e));
                    result.addErrorMessage("İmza atma işlemi sırasında bir hata oluştu.", "00043", e);
                    closeBaseSmartCard(baseSmartCard);
                    return result;
                }
            } else {
                // Counter-signing targets the deepest last signer. getLastSignerRecursively walks
                // the last top-level signer and then each last counter-signer until one has none.
                Signer lastSigner = null;
                try {
                    lastSigner = getLastSignerRecursively(bSignedData, null);
                } catch (CMSSignatureException e) {
                    LOGGER.error(ExceptionHelper.toString(e));
                    result.addErrorMessage("Son imzacı bulunamadı.", "00044", e);
                    closeBaseSmartCard(baseSmartCard);
                    return result;
                }

                if (lastSigner == null) {
                    // This fallback uses the top-level list read earlier. It applies only when the
                    // recursive call found no signers on its own fresh read.
                    lastSigner = signerList.get(signerList.size() - 1);
                }

                try {
                    // Commitment type indication
                    signedAttrs.add(new CommitmentTypeIndicationAttr(CommitmentType.APPROVAL));
                    // Imza atma işlemini gerçekleştir
                    lastSigner.addCounterSigner(eSignatureType, signerPair.getResult().getObject2(), signerPair.getResult().getObject1(), signedAttrs, parameters);
                    // Imzali veriyi encode et
                    result.setResult(Base64.getEncoder().encodeToString(bSignedData.getEncoded()));
                } catch (CMSSignatureException e) {
                    LOGGER.error(ExceptionHelper.toString(e));
                    result.addErrorMessage("İmza atma işlemi sırasında bir hata oluştu.", "00045", e);
                    closeBaseSmartCard(baseSmartCard);
                    return result;
                }
            }
        }

        // Akıllı karttan çıkış yap
        try {
            // A logout failure is only logged, and the signature already in result is still
            // returned.
            baseSmartCard.logout();
        } catch (SmartCardException e) {
            LOGGER.error(ExceptionHelper.toString(e));
        }

        closeBaseSmartCard(baseSmartCard);
        return result;
    }

    /**
     * Uses two modes: with bSignedData it starts from the last top-level signer, and with null it
     * descends through currentSigner's last counter-signer. Example: top-level signers A and B, B
     * counter-signed by C and D, D with none, gives D. It returns null when the data has no
     * signers or both arguments are null.
     */
    private Signer getLastSignerRecursively(BaseSignedData bSignedData, Signer currentSigner) throws CMSSignatureException {
        if (bSignedData != null) {
            List<Signer> signerList = bSignedData.getSignerList();
            if (signerList != null && signerList.size() > 0) {
                return getLastSignerRecursively(null, signerList.get(signerList.size() - 1));
            }
            return null;

        } else {
            if (currentSigner != null) {
                List<Signer> signerList = currentSigner.getCounterSigners();
                if (signerList != null && signerList.size() > 0) {
                    return getLastSignerRecursively(null, signerList.get(signerList.size() - 1));
                }
                return currentSigner;
            }
            return null;
        }
    }
}
