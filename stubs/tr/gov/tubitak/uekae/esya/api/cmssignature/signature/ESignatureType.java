// Stand-in for the e-signature library (not the maker's code).
package tr.gov.tubitak.uekae.esya.api.cmssignature.signature;

public enum ESignatureType {
    TYPE_BES,
    TYPE_EPES
}
