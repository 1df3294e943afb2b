/*
 * Posts JSON to a REST backend and returns the response body as text, and can show a plain alert
 * dialog on the stored Context. sendRequest builds the URL from apiBaseUrl and a path segment,
 * sends a token header, writes the body, then reads either the success or the error stream into
 * one string. An I/O failure, a missing stream and an empty body all yield null, so the return
 * value alone cannot tell them apart.
 */
package com.dallatra.bemydatecameroon.connections;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ApiClient {

    private static final String TAG = "ProcessRequest";

    static String restBaseUrl = "https://backend.example/rest-api/";

    /**
     * A JVM system property named api.base.url, when set, replaces the default base; it is read
     * once, when the class loads.
     */
    static String apiBaseUrl = System.getProperty("api.base.url", "https://backend.example/api/v1/");

    private Context context;

    /**
     * Overwritten by every sendRequest call with the stream chosen for that response.
     */
    InputStream responseStream;

    public ApiClient(Context context) {
        this.context = context;
    }
    public String sendRequest(JSONObject jObject, String urlPrefix,String aToken) {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        String jsonDataString = String.valueOf(jObject);

        try {
            // The trailing slash is always appended, so a urlPrefix of "users" posts to the base
            // plus "users/".
            URL url = new URL(apiBaseUrl+urlPrefix+"/");
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");

            conn.setRequestProperty("Authorization", "Token " + aToken);

            Writer writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
            writer.write(jsonDataString);
            writer.close();

            int HttpResult =conn.getResponseCode();
            Log.d(TAG, "ResponseCode" + HttpResult);
            // Codes of 400 and above carry their body on the error stream, so the server's error
            // payload is returned like a normal response.
            if (HttpResult >= 400) {
                this.responseStream = conn.getErrorStream();
            } else {
                this.responseStream = conn.getInputStream();
            }

            StringBuffer response = new StringBuffer();

            if (responseStream != null) {
                reader = new BufferedReader(new InputStreamReader(responseStream));

                String line = "";
                // readLine drops line breaks, so a multi-line body comes back joined into a single
                // line.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                if (response.length() == 0) {
                    return null;
                }

                String responseString = response.toString();

                Log.i(TAG, "Response from API" + responseString);
                return responseString;
            }
            return null;
        } catch (IOException e) {
            Log.i(TAG, "Exception from API" + e);
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ioe) {
                Log.e(TAG, "Error closing stream", ioe);
            }
        }
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only messages with arg1 equal to 1 show the connection toast; others are ignored.
            if (msg.arg1 == 1) {
                Toast.makeText(context, "Internet Connection Required!", Toast.LENGTH_LONG).show();
            }
        }
    };

    public void showAlert(final String ttl, final String msg) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(ttl);
        dialog.setMessage(msg);
        // The empty listener still lets OK close the dialog, since alert dialog buttons dismiss it
        // by default.
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.create().show();
    }
}
