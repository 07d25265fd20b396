/*
 * The two outcomes a ServiceResult reports; the names appear verbatim in the JSON.
 */
package ralrerix.plenus.websigner.types.dtos;

public enum ServiceResultStatus {
    Success,
    Error
}
