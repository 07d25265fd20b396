/*
 * Runs on a worker thread, asks HttpClient for the signer app data as a WebSignerAppData, and
 * hands whatever it got to the listener.
 */
package ralrerix.plenus.websigner.types.tasks.services;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import ralrerix.plenus.websigner.types.dtos.WebSignerAppData;
import ralrerix.plenus.websigner.types.helpers.HttpClient;
import ralrerix.plenus.websigner.types.listerners.services.GetSignerAppDataListener;

/**
 * Fetches the signer app data off the FX thread and always calls the listener, with null when the
 * request fails.
 */
public class GetSignerAppDataTask implements Runnable
{
    private GetSignerAppDataListener listener;
    public GetSignerAppDataTask(GetSignerAppDataListener listener)
    {
        this.listener = listener;
    }
    @Override
    public void run() {
            // The anonymous TypeToken subclass keeps the generic type at runtime, so HttpClient
            // knows what type to deserialize the response into.
            Type responseType = new TypeToken<WebSignerAppData>() {
            }.getType();
            WebSignerAppData result = null;
            HttpClient<WebSignerAppData> httpClient = new HttpClient<>(responseType);
            try {
                result = httpClient.getSignerAppData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The callback runs on this worker thread, so the listener must move any UI work onto
            // the FX thread itself.
            listener.getSignerAppDataCallback(result);
    }
}
