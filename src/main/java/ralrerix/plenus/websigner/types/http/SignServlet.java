/*
 * Handles POSTed JSON requests and chooses an action from the operation field: listing card
 * terminals, listing certificates on a terminal, or signing Base64 data on the card through
 * SmartCardManager. Each outcome is written as a ServiceResult in JSON with HTTP status 200, so
 * failures show up as a message and numeric code in the body, not as an error status. CORS headers
 * are set before anything else. The Origin is echoed back only when it matches an entry in the
 * allowed-domain list that AppSession holds. Each handler builds its own Gson, so no serialiser
 * state is shared between requests.
 */
package ralrerix.plenus.websigner.types.http;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Base64;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ralrerix.plenus.websigner.types.AppConstants;
import ralrerix.plenus.websigner.types.annotations.SkipSerialisation;
import ralrerix.plenus.websigner.types.dtos.ServiceResult;
import ralrerix.plenus.websigner.types.helpers.AppSession;
import ralrerix.plenus.websigner.types.helpers.ExceptionHelper;
import ralrerix.plenus.websigner.types.smartcard.SmartCardManager;

import tr.gov.tubitak.uekae.esya.api.common.util.StringUtil;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartCardException;

public class SignServlet extends HttpServlet {
    private static Logger LOGGER = LoggerFactory.getLogger(SignServlet.class);

    /**
     * Builds a new Gson on every call. It writes null fields explicitly, leaves out any field
     * annotated with SkipSerialisation, and pretty-prints the output. No whole class is ever
     * skipped, because exclusion works per field only.
     */
    private Gson getGson() {
        return new GsonBuilder().serializeNulls().addSerializationExclusionStrategy(
                new ExclusionStrategy() {
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }

                    public boolean shouldSkipField(FieldAttributes f) {
                        return (f.getAnnotation(SkipSerialisation.class) != null);
                    }

                }).setPrettyPrinting().create();
    }

    /**
     * Set the CORS headers to allow only the allowed domains
     *
     * @param request
     * @param response
     */
    private void setupCors(HttpServletRequest request, HttpServletResponse response) {

        // WhiteListDomains
        if (AppSession.getInstance().getSignerAppData().getAllowedDomains() == null
                || AppSession.getInstance().getSignerAppData().getAllowedDomains().isEmpty()) {
            // With no allowed domains configured, no Access-Control-Allow-Origin header is sent,
            // so browsers keep cross-origin pages from reading the response.
            return;
        }

        String origin = request.getHeader("Origin");
        // A request without an Origin header gets no CORS header at all.
        if (origin == null || origin.isEmpty()) {
            return;
        }

        // The first matching entry wins. The request's own Origin string is echoed, not the
        // configured entry, so the case or trailing slashes of the configured value never appear
        // in the header.
        for (String allowedDomain : AppSession.getInstance().getSignerAppData().getAllowedDomains()) {
            if (isSameOrigin(origin, allowedDomain)) {
                response.setHeader("Access-Control-Allow-Origin", origin);
                // The allow header appears only for listed origins, so Vary tells caches that the
                // response depends on Origin.
                response.addHeader("Vary", "Origin");
                return;
            }
        }
    }

    /**
     * Trims whitespace and every trailing slash from the configured entry, then compares it to the
     * Origin ignoring case. For example, an entry with surrounding spaces and two trailing slashes
     * reduces to the bare origin and then matches it in any letter case. The Origin itself is not
     * normalised, so a port in it must also appear in the entry.
     */
    private boolean isSameOrigin(String origin, String allowedDomain) {
        if (allowedDomain == null) {
            return false;
        }
        String allowed = allowedDomain.trim();
        while (allowed.endsWith("/")) {
            allowed = allowed.substring(0, allowed.length() - 1);
        }
        // An entry that was blank or made only of slashes is empty by now and never matches.
        return !allowed.isEmpty() && origin.equalsIgnoreCase(allowed);
    }

    /**
     * Operation names are matched exactly and case-sensitively. getTerminals reads nothing else
     * from the body, while getCertificates and sign get the parsed object.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // CORS
        setupCors(request, response);

        // Response configuration
        response.setContentType(AppConstants.contentTypeJson);
        // Status 200 is set up front and never changed, so callers must inspect the ServiceResult
        // to tell success from failure.
        response.setStatus(HttpServletResponse.SC_OK);

        Gson gson = getGson();

        // Request
        Optional<JsonObject> optObject = getJsonObject(request, response);
        // Empty means the body was missing, empty or could not be parsed. Code 00001 is then
        // written and nothing is dispatched.
        if (!optObject.isPresent()) {
            ServiceResult result = new ServiceResult();
            result.addErrorMessage("\u0130stek içeriği bulunamadı.", "00001");

            response.getWriter().println(gson.toJson(result));
            return;
        }

        // Operation
        if (!optObject.get().has("operation")) {
            ServiceResult result = new ServiceResult();
            result.addErrorMessage("Eksik parametre: Operation", "00002");

            response.getWriter().println(gson.toJson(result));
            return;
        }

        // getAsString also accepts a JSON number or boolean and returns it as text.
        String operation = optObject.get().get("operation").getAsString();

        if (operation.equals("getTerminals")) {
            getTerminals(request, response);

        } else if (operation.equals("getCertificates")) {
            getCertificates(request, response, optObject.get());

        } else if (operation.equals("sign")) {
            sign(request, response, optObject.get());

        } else {
            ServiceResult result = new ServiceResult();
            result.addErrorMessage("Bilinmeyen operasyon tipi.", "00003");

            response.getWriter().println(gson.toJson(result));
        }
    }

    /**
     * Reads the whole body, joining lines with no separator, which does not change JSON structure.
     * Returns the object, or writes an error and returns empty: 00004 for an empty body, 00005
     * when Gson yields null (for example a body of just null), and 00006 when reading or parsing
     * fails.
     */
    private Optional<JsonObject> getJsonObject(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Gson gson = getGson();

        try {
            String body = request.getReader()
                    .lines()
                    .collect(Collectors.joining());

            if (body.isEmpty()) {
                ServiceResult result = new ServiceResult();
                result.addErrorMessage("İstek içeriği bulunamadı.", "00004");

                response.getWriter().println(gson.toJson(result));
                return Optional.empty();
            }

            // A plain Gson is enough here, since the configured one only changes serialisation.
            JsonObject jsonObject = new Gson().fromJson(body, JsonObject.class);
            if (jsonObject == null) {
                ServiceResult result = new ServiceResult();
                result.addErrorMessage("İstek içeriği bulunamadı.", "00005");

                response.getWriter().println(gson.toJson(result));
                return Optional.empty();
            }

            return Optional.of(jsonObject);

        } catch (IOException | JsonParseException e) {
            ServiceResult result = new ServiceResult();
            result.addErrorMessage("Eksik parametre: Operation", "00006", e);

            response.getWriter().println(gson.toJson(result));
            return Optional.empty();
        }
    }

    /**
     * Checks fields in a fixed order and stops at the first missing one: terminal 00007,
     * certificateId 00008, signatureType 00009, dataToBeSigned 00010, firstSignature 00011, pin
     * 00012. A request missing both terminal and pin therefore reports only 00007. Any other
     * exception, including one from SmartCardManager, becomes 00013.
     */
    private void sign(HttpServletRequest request, HttpServletResponse response, JsonObject requestObject) throws IOException {
        ServiceResult result = new ServiceResult();
        Gson gson = getGson();

        try {
            String terminal;
            String certificateId;
            String signatureType;
            String dataToBeSigned;
            String profile = "";
            String pin;
            boolean isDetached;
            boolean isSerialSign = false;
            boolean firstSignature;
            // Parameters
            // Terminal
            if (!requestObject.has("terminal")) {
                result.addErrorMessage("Eksik parametre: Terminal", "00007");
                result.setResult(null);

                response.getWriter().println(gson.toJson(result));
                return;
            }
            terminal = requestObject.get("terminal").getAsString();

            // CertificateId
            if (!requestObject.has("certificateId")) {
                result.addErrorMessage("Eksik parametre: certificateId", "00008");
                result.setResult(null);

                response.getWriter().println(gson.toJson(result));
                return;
            }
            certificateId = requestObject.get("certificateId").getAsString();

            // SignatureType
            if (!requestObject.has("signatureType")) {
                result.addErrorMessage("Eksik parametre: signatureType", "00009");
                result.setResult(null);

                response.getWriter().println(gson.toJson(result));
                return;
            }
            signatureType = requestObject.get("signatureType").getAsString();

            // DataToBeSigned
            if (!requestObject.has("dataToBeSigned")) {
                result.addErrorMessage("Eksik parametre: dataToBeSigned", "00010");
                result.setResult(null);

                response.getWriter().println(gson.toJson(result));
                return;
            }
            dataToBeSigned = requestObject.get("dataToBeSigned").getAsString();
            
            // Base64 parse
            byte[] dataBytes;
            try{
                // Checked before decoding because an empty string would decode to zero bytes
                // without error. It gets its own code, 00046.
                if(StringUtil.isNullorEmpty(dataToBeSigned)) {
                    result.addErrorMessage("İmzalanacak veri boş olamaz.", "00046");
                    response.getWriter().println(gson.toJson(result));
                    
                    return;
                }
                
                // Uses the basic Base64 alphabet, so URL-safe characters or embedded line breaks
                // throw IllegalArgumentException, which is caught below as 00047.
                dataBytes = Base64.getDecoder().decode(dataToBeSigned);
            } catch (Exception e) {
                LOGGER.error(ExceptionHelper.toString(e));

                result.addErrorMessage("İmzalanacak veri geçerli bir Base64 formatında değil.", "00047", e);
                response.getWriter().println(gson.toJson(result));
                
                return;
            }

            // FirstSignature
            if (!requestObject.has("firstSignature")) {
                result.addErrorMessage("Eksik parametre: firstSignature", "00011");
                result.setResult(null);

                response.getWriter().println(gson.toJson(result));
                return;
            }
            
            // isSerialSign
            if(requestObject.has("isSerialSign")){
                // If the value is a JSON string, getAsBoolean parses it with Boolean.parseBoolean,
                // so "TRUE" gives true and "yes" gives false. isSerialSign stays false when
                // absent.
                isSerialSign =requestObject.get("isSerialSign").getAsBoolean();
            }
            firstSignature = requestObject.get("firstSignature").getAsBoolean();

            // Profile
            if (requestObject.has("profile") && !requestObject.get("profile").isJsonNull()) {
                profile = requestObject.get("profile").getAsString();
            }

            // Pin
            if (!requestObject.has("pin")) {
                result.addErrorMessage("Eksik parametre: pin", "00012");
                result.setResult(null);

                response.getWriter().println(gson.toJson(result));
                return;
            }
            pin = requestObject.get("pin").getAsString();
            
            // IsDetached
            isDetached = false;
            if(requestObject.has("isDetached")) {
                isDetached = requestObject.get("isDetached").getAsBoolean();
            }            
            
            // Send request
            ServiceResult signResult = SmartCardManager.getInstance().sign(certificateId, pin, signatureType, profile, firstSignature, dataBytes, terminal, isDetached, isSerialSign);
            // The manager's ServiceResult is written as-is, and the local result is left unused.
            response.getWriter().println(gson.toJson(signResult));

        } catch (Exception e) {
            LOGGER.error(ExceptionHelper.toString(e));

            result.addErrorMessage("İmza işlemi sırasında beklenmedik bir hata oluştu", "00013", e);
            response.getWriter().println(gson.toJson(result));
        }
    }

    /**
     * Needs a terminal name that is not blank. A missing field gives 00014, and an empty or
     * whitespace-only value gives 00015. Only SmartCardException is turned into a result (00016);
     * other exceptions go to the servlet container.
     */
    private void getCertificates(HttpServletRequest request, HttpServletResponse response, JsonObject requestObject) throws IOException {
        ServiceResult result = new ServiceResult();
        Gson gson = getGson();

        try {
            // Parameters
            // Terminal
            if (!requestObject.has("terminal")) {
                result.addErrorMessage("Eksik parametre: Terminal", "00014");
                result.setResult(null);

                response.getWriter().println(gson.toJson(result));
                return;
            }

            String terminal = requestObject.get("terminal").getAsString();
            if (terminal == null || org.eclipse.jetty.util.StringUtil.isBlank(terminal)) {
                result.addErrorMessage("Eksik parametre: Terminal", "00015");
                result.setResult(null);

                response.getWriter().println(gson.toJson(result));
                return;
            }

            // Send request
            result = SmartCardManager.getInstance().getCertificates(terminal);

        } catch (SmartCardException e) {
            // Only the message is logged here, whereas sign logs the full exception through
            // ExceptionHelper.
            LOGGER.error(e.getMessage());

            result.addErrorMessage("Terminaller yüklenemedi.", "00016", e);
        }

        // The manager's result and the error result both leave through this single write; the
        // early returns above write their own bodies.
        response.getWriter().println(gson.toJson(result));
    }

    /**
     * Lists terminals through SmartCardManager and reports a SmartCardException as 00017. The
     * request body is not consulted.
     */
    private void getTerminals(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ServiceResult result = new ServiceResult();
        Gson gson = getGson();

        try {
            result = SmartCardManager.getInstance().getTerminals();

        } catch (SmartCardException e) {
            LOGGER.error(e.getMessage());

            result.addErrorMessage("Terminaller yüklenemedi.", "00017", e);
        }

        response.getWriter().println(gson.toJson(result));
    }
}
