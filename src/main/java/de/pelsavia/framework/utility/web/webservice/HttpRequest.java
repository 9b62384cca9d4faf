/*
 * Sends HTTP GET or POST requests through HttpURLConnection and hands back the response as a
 * stream, a downloaded file, a string or a JSONObject. Every request goes through
 * configureHttpUrlConnection, which sets the User-Agent and timeouts and then, in setPostParams,
 * picks GET when the parameter map is null or POST otherwise, connects and writes the form-encoded
 * body before the caller asks for the response code. getJson, getXMLString and getHtmlString all
 * rest on getString, which returns the body on 200, the bare status code as text for 4xx, and null
 * for any other code or on an exception. getFile and getString check thread interruption while
 * reading, so a worker thread that is interrupted stops early.
 */
package de.pelsavia.framework.utility.web.webservice;

import android.text.TextUtils;

import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.ICallbackFromDownload;
import de.pelsavia.framework.utility.StringUtilities;
import de.pelsavia.framework.utility.web.FcmsUri;
import de.pelsavia.framework.utility.web.UserAgent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Anfrage mÃ¶glicher Daten.
 */
public class HttpRequest extends BasicClass {
    /**
     * Timeouts fÃ¼r die Verbindung. Negative Werte bedeuten, dass die
     * Standard-Timeouts verwendet werden.
     */
    private int connectionTimeOut = -1;
    /**
     * Used as the read timeout; it only takes effect together with a non-negative
     * connectionTimeOut, otherwise both defaults are used.
     */
    private int socketTimeOut = -1;

    /**
     * Leaves both timeouts at -1, so setTimeouts falls back to the defaults from BaseClass.
     */
    public HttpRequest() {
    }

    /**
     * Consructor mit Timeouts.
     *
     * @param connectionTimeOut Integer
     * @param socketTimeOut     Integer
     */
    public HttpRequest(int connectionTimeOut, int socketTimeOut) {
        // The values go unchanged to setConnectTimeout and setReadTimeout, which take
        // milliseconds; if either one is negative, both are ignored.
        this.connectionTimeOut = connectionTimeOut;
        this.socketTimeOut = socketTimeOut;
    }

    /**
     * Gibt zu einer Url einen InputStream zurÃ¼ck.
     *
     * @param url        String
     * @param postParams array_key = Name, array value = value
     * @return InputStream
     */

    public InputStream getInputStream(String url, Map<String, String> postParams) {
        // Stays null when any step throws, so a failed request shows up as null after the error is
        // logged.
        InputStream in = null;
        try {
            URL connectedUrl = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) connectedUrl.openConnection();

            // For POST this already sends the body, so it must come before getResponseCode.
            configureHttpUrlConnection(urlConnection, postParams);

            // Any status other than 200 returns null and disconnects. The caller must close the
            // returned stream, and on 200 the connection is not disconnected here.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = urlConnection.getInputStream();
            } else {
                urlConnection.disconnect();
            }

        } catch (Exception e) {
            getLogger().error(e);
        }

        return in;
    }


    /**
     * Returns the file at path/name, downloading it only if it does not exist yet; gives null for
     * a null argument, a non-200 response, a cancelled download or any exception.
     */
    public File getFile(String url, String path, String name, Map<String, String> postParams, ICallbackFromDownload callback) {
        File f = null;
        InputStream in = null;
        FileOutputStream outputStream = null;
        HttpURLConnection urlConnection = null;

        try { // download the file
            if (url == null || path == null || name == null) {
                getLogger().error("Abbruch getFile: url -> " + url + ", path -> " + path + ", fileName -> " + name);
                return null;
            }
            f = new File(FcmsUri.ensureTrailingSlash(path) + FcmsUri.removeLeadingSlash(name));
            // An existing file is taken as complete without checking its size or content and
            // without any network request.
            if (f.exists()) {
                // wenn bereits im Ordner
                return f;
            } else {
                // ordner erstellen
                new File(path).mkdirs();

                URL connectedUrl = new URL(url);
                urlConnection = (HttpURLConnection) connectedUrl.openConnection();
                configureHttpUrlConnection(urlConnection, postParams);

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // getContentLength gives -1 when the server sends no length; the fileLength >
                    // 0 guard below then skips progress reports.
                    int fileLength = urlConnection.getContentLength();

                    in = urlConnection.getInputStream();
                    outputStream = new FileOutputStream(f.getAbsolutePath());

                    byte data[] = new byte[1024];
                    int count;

                    long total = 0;
                    // Cancellation is checked before each chunk is written; callback.isRunning()
                    // returning false or an interrupt deletes the partial file and sets f to null,
                    // so the method returns null.
                    while ((count = in.read(data)) != -1) {
                        if (callback != null && !callback.isRunning()) {
                            f.delete();
                            f = null;
                            break;
                        } else if (Thread.currentThread().isInterrupted()) {
                            f.delete();
                            f = null;
                            break;
                        } else {
                            outputStream.write(data, 0, count);
                            total += count;
                            if (callback != null && fileLength > 0) {
                                // total is a long, so total * 100 does not overflow for large
                                // files; for example 512 of 2048 bytes gives 25.
                                callback.doProgess((int) (total * 100 / fileLength));
                            }
                        }
                    }
                } else {
                    // The folder created above is kept, and the finally block still disconnects.
                    return null;
                }
            }
        } catch (Exception ex) {
            getLogger().error(ex);
            // Only a file this call has begun to write is deleted.
            if (outputStream != null) {
                f.delete();
            }
            return null;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    getLogger().error(e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    getLogger().error(e);
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Null here when the loop stopped because of cancellation.
        return f;
    }

    /**
     * Rufe Daten via Url ab und bekomme ein JSON Objekt zurÃ¼ck.
     *
     * @param url String
     * @return JSONObject
     */
    public JSONObject getJson(String url) {

        // A null parameter map makes the request a GET.
        return getJson(url, null);
    }

    /**
     * Rufe Json Daten aus dem Netz ab.
     *
     * @param url        String
     * @param postParams Map<String,String>
     * @return JSONObject
     */
    public JSONObject getJson(String url, Map<String, String> postParams) {

        String response = getString(url, postParams);

        JSONObject obj = null;
        try {
            // Null or empty text, which includes the empty string getString returns when
            // interrupted, gives null.
            if (TextUtils.isEmpty(response)) {
                obj = null;
            } else if (StringUtilities.isStringNumeric(response) && isClientHttpError(response)) {  // <------ JSON-Erkennung Ist Html Fehlercode?
                obj = new JSONObject();
                obj.put("forbidden", response);

            } else {
                // A body that is not a JSON object, such as an array or HTML, throws
                // JSONException; this is logged with the raw response and null is returned.
                obj = new JSONObject(response);
            }

        } catch (JSONException e) {
            getLogger().error(e);
            getLogger().error("Response: " + response);
        }
        return obj;
    }

    /**
     * Verbinde Anfrage und liefere die Antwort als XML-String.
     *
     * @param url        String
     * @param postParams Map<String,String>
     * @return String
     */
    public String getXMLString(String url, Map<String, String> postParams) {

        // Returns the raw text unchanged; nothing here parses or checks XML.
        return getString(url, postParams);
    }


    /**
     * Rufe Antwort als String ab.
     *
     * @param url        String
     * @param postParams Map<String,String>
     * @return String
     */
    @SuppressWarnings("resource")
    private String getString(String url, Map<String, String> postParams) {
        // Reader and connection are closed again in finally, so they are released on every path,
        // including exceptions.
        BufferedReader br = null;
        HttpURLConnection urlConnection = null;
        try {
            URL connectedUrl = new URL(url);
            urlConnection = (HttpURLConnection) connectedUrl.openConnection();

            configureHttpUrlConnection(urlConnection, postParams);

            if (urlConnection != null) {

                // For POST the body has already been written during configureHttpUrlConnection, so
                // this reads the answer to that request.
                int responseCode = urlConnection.getResponseCode();
                getLogger().debug("getString ( " + url + " , " + postParams + " )");
                if (responseCode == HttpURLConnection.HTTP_OK) { // HTTP_OK = 200

                    br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String line;
                    // An interrupt before or while reading yields an empty string rather than
                    // partial text, which getJson then turns into null.
                    if (!Thread.currentThread().isInterrupted()) {
                        while ((line = br.readLine()) != null) {
                            if (Thread.currentThread().isInterrupted()) {
                                sb = new StringBuilder();
                                break;
                            }

                            // readLine drops the line terminators, so every line is rejoined with
                            // "\n" and the result always ends in a newline if the body had any
                            // lines.
                            sb.append(line + "\n");
                        }
                    } else {
                        sb = new StringBuilder();
                    }

                    br.close();
                    urlConnection.disconnect();

                    return sb.toString();
                } else {
                    // Client errors come back as their code text, e.g. 403 gives "403", which
                    // getJson recognises.
                    if (isClientHttpError(String.valueOf(responseCode))) {
                        urlConnection.disconnect();
                        return String.valueOf(responseCode); // wir liefern einfach den Fehlercode zurÃ¼ck
                    } else {
                        // Any other non-200 code, such as 500, gives null.
                        urlConnection.disconnect();
                        return null;
                    }
                }

            } else {
                getLogger().error("Keine Referenz auf die Connection vorhanden.");
                return null;
            }

        } catch (Exception e) {
            // Any exception, including a bad URL or a timeout, ends at the final return null.
            getLogger().error(e);

        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    getLogger().error(e);
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return null;
    }

    /**
     * Start eine Request mit bestimmten Parametern (Post/Get). Hier werden die
     * Timeouts gesetzt.
     *
     * @param urlConnection HttpUrlConnection
     * @param postParams    HashMap
     */
    private void configureHttpUrlConnection(HttpURLConnection urlConnection, Map<String, String> postParams) {
        // Set on every request, GET or POST, from the shared UserAgent instance.
        urlConnection.setRequestProperty("User-Agent", UserAgent.getInstance().getUserAgent());
        urlConnection.setDoInput(true);
        // Output is only enabled for POST; this must be set before connect() in setPostParams.
        urlConnection.setDoOutput(postParams != null);

        // Timeouts have to be set before setPostParams calls connect(), which is why this order is
        // kept.
        setTimeouts(urlConnection);

        setPostParams(urlConnection, postParams);
    }

    /**
     * Setze Post-Parameter mit dem Request.
     *
     * @param urlConnection HttpUrlConnection
     * @param postParams    HashMap
     */
    private void setPostParams(HttpURLConnection urlConnection, Map<String, String> postParams) {
        try {
            if (postParams == null) {
                // GET only connects here; the response is read later by the caller.
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
            } else {
                getLogger().debug("addPostParams: " + postParams);

                // The method must be set before connect(); the body is written after it. Failures
                // are only logged, so the caller still goes on to getResponseCode.
                urlConnection.setRequestMethod("POST");
                urlConnection.connect();

                OutputStream os = urlConnection.getOutputStream();
                // The body is written as UTF-8, matching the UTF-8 used by getQuery.
                BufferedWriter br = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                br.write(getQuery(postParams));

                br.flush();
                br.close();
                os.close();
            }

        } catch (IOException | SecurityException e) {
            getLogger().error(e);
        }
    }

    /**
     * Erzeuge aus einer HashMap einen String.
     *
     * @param postParams HashMap
     * @return String
     * @throws UnsupportedEncodingException Exception
     */
    private String getQuery(Map<String, String> postParams) throws UnsupportedEncodingException {
        // Builds application/x-www-form-urlencoded text in the map's iteration order; for example
        // {"fWSin" -> "{\"a\":1}"} becomes fWSin=%7B%22a%22%3A1%7D.
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> item : postParams.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(item.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(item.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Setze Timeouts.
     *
     * @param urlConnection HttpUrlConnection
     */
    private void setTimeouts(HttpURLConnection urlConnection) {
        // Both must be non-negative to be used; for example (10000, 0) gives a 10 s connect
        // timeout and a read timeout of 0, which HttpURLConnection treats as no limit, while (0,
        // -1) falls back to the defaults for both.
        if (socketTimeOut >= 0 && connectionTimeOut >= 0) {
            urlConnection.setConnectTimeout(connectionTimeOut);
            urlConnection.setReadTimeout(socketTimeOut);

        } else {
            urlConnection.setConnectTimeout(BaseClass.TIMEOUT_CONN_REQUEST); // default 5 sekunden
            urlConnection.setReadTimeout(BaseClass.TIMEOUT_SOCKET); // default 30 sekunden
        }
    }

    /**
     * PrÃ¼ft, ob es sich bei der Anfrage evtl. um einen Fehler handeln kÃ¶nnte.
     * Das ist der Fall, wenn eine HTTP Fehlermeldung im 400er Bereich
     * zurÃ¼ckgeliefert wurde.
     *
     * @param responseCode Fehlercode als String
     * @return Ist Fehlercode
     */
    public boolean isClientHttpError(String responseCode) {
        boolean isError = false;

        // Null or empty input gives false.
        if (responseCode != null && !responseCode.isEmpty()) {
            try {
                // prÃ¼fe client errors
                int code = Integer.parseInt(responseCode);
                // For example "404" gives true, "500" false, and "abc" logs a
                // NumberFormatException and gives false.
                if (code >= 400 && code < 500) {
                    isError = true;
                }
            } catch (NumberFormatException e) {
                getLogger().error(e);
            }
        }

        return isError;
    }

    /**
     * Same result as getXMLString; the text is returned without any HTML handling.
     */
    public String getHtmlString(String url, Map<String, String> postParams) {
        return getString(url, postParams);
    }

}
