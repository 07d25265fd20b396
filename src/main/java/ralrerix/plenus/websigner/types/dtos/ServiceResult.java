/*
 * Wraps a result of type T with a status, a message and an error code for a JSON reply. A new
 * instance starts as Success, and any addErrorMessage overload switches it to Error.
 */
package ralrerix.plenus.websigner.types.dtos;

import ralrerix.plenus.websigner.types.annotations.SkipSerialisation;

public class ServiceResult<T> {
    /**
     * Defaults to Success, so a result whose value was set and that had no error added is reported
     * as successful.
     */
    private ServiceResultStatus status = ServiceResultStatus.Success;
    private String message;
    private String errorCode;
    // transient: Gson would otherwise read the JDK's own fields of this type, which Java 17 refuses.
    @SkipSerialisation
    private transient Exception exception;
    private T result;

    public void addErrorMessage(String message) {
        addErrorMessage(message, null, null);
    }

    public void addErrorMessage(String message, String errorCode) {
        addErrorMessage(message, errorCode, null);
    }

    /**
     * Each call overwrites the message, code and exception, so only the last error is kept. The
     * result is left untouched, so a value set earlier is still written out beside the error.
     */
    public void addErrorMessage(String message, String errorCode, Exception exception) {
        this.status = ServiceResultStatus.Error;
        this.message = message;
        this.errorCode = errorCode;
        this.exception = exception;
    }

    public boolean hasError() {
        return status == ServiceResultStatus.Error;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Exception getException() {
        return exception;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public void setStatus(ServiceResultStatus status) {
        this.status = status;
    }
}
