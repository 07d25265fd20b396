// Stand-in for the e-signature library (not the maker's code): reads a validation policy, an XML
// document whose root element is "policy".
package tr.gov.tubitak.uekae.esya.api.certificate.validation.policy;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class PolicyReader {
    public static ValidationPolicy readValidationPolicy(InputStream policy) throws ESYAException {
        String root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(policy).getDocumentElement().getTagName();
        } catch (Exception e) {
            throw new ESYAException("Doğrulama politikası okunamadı.", e);
        }
        if (!root.equals("policy")) {
            throw new ESYAException("Doğrulama politikası değil: " + root);
        }
        // Only the root tag is checked; the library builds the policy from the document.
        return new ValidationPolicy();
    }
}
