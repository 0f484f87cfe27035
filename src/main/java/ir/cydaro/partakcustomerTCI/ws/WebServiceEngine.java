/*
 * Each public method names one service action and passes it to call. call posts a form made of the
 * action, the fixed worker value android, the current Pofak.lina as auth, and a data string, then
 * parses the reply text. Only login sends data, as JSON text; every other action sends an empty
 * string.
 */
package ir.cydaro.partakcustomerTCI.ws;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import ir.cydaro.partakcustomerTCI.ws.rest.Pofak;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the web service on the calling thread (the callers run it in AsyncTask.doInBackground).
 * Each method answers the service's JSON, or null when there is no answer or it is not JSON.
 */
public class WebServiceEngine {

    /**
     * The web service's address; the system property partak.webservice points the app elsewhere.
     */
    public static String address() {
        // Read on every call, so a property set between requests, as the tests do, redirects the
        // very next request.
        return System.getProperty("partak.webservice", "https://webservice.example/api/webservice/");
    }

    public JSONObject login(String username, String password) {
        JSONObject data = new JSONObject();
        try {
            data.put("username", username);
            data.put("password", password);
        } catch (JSONException e) {
            // Gives null, just as a failed call does.
            return null;
        }
        return call("Login", data.toString());
    }

    public JSONObject getCustomerInfo() {
        return call("GetCustomerInfo", "");
    }

    public JSONObject checkVersion() {
        return call("GetLatestVersion", "");
    }

    public JSONObject getServiceList() {
        return call("GetServiceList", "");
    }

    public JSONObject getTrafficList() {
        return call("GetTrafficList", "");
    }

    public JSONObject getTimeTrafficList() {
        return call("GetByTimeTrafficList", "");
    }

    public JSONObject serviceHistory() {
        return call("GetServiceHistory", "");
    }

    public JSONObject messageInbox() {
        return call("GetMessageInbox", "");
    }

    public JSONObject getBillingHistory() {
        return call("GetServiceBillingHistory", "");
    }

    public JSONObject getServiceReserveInfo() {
        return call("CheckReservedService", "");
    }

    public JSONObject userUsageReport() {
        return call("UserUsageReport", "");
    }

    private JSONObject call(String action, String data) {
        // A fresh client for each call; the arguments keep ports 80 and 443 and leave the
        // no-response workaround off.
        SyncHttpClient myClient = new SyncHttpClient(false, 80, 443);
        // The connect wait and the response wait are each capped at 15 seconds.
        myClient.setTimeout(15000);
        myClient.setConnectTimeout(15000);
        myClient.setResponseTimeout(15000);

        RequestParams myParams = new RequestParams();
        myParams.put("action", action);
        myParams.put("worker", "android");
        myParams.put("auth", Pofak.lina);
        myParams.put("data", data);

        // A one-slot array, because the anonymous handler can only capture effectively final
        // locals; SyncHttpClient runs the handler before post returns, so the slot is settled by
        // then.
        final JSONObject[] answer = new JSONObject[1];
        myClient.post(address(), myParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                try {
                    answer[0] = new JSONObject(res);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Refused connections, timeouts and non-2xx statuses land here and leave the slot
            // null, as a body that is not JSON does.
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
            }
        });
        return answer[0];
    }
}
