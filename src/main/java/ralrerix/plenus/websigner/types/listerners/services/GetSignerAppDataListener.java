/*
 * Callback interface through which an implementer receives a WebSignerAppData instance.
 */
package ralrerix.plenus.websigner.types.listerners.services;

import ralrerix.plenus.websigner.types.dtos.WebSignerAppData;

public interface GetSignerAppDataListener {
    public void getSignerAppDataCallback(WebSignerAppData webSignerAppData);
}
