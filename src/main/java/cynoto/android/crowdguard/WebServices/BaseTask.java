/*
 * Runs one HTTP request per instance off the UI thread and hands a WebServiceRespond back to the
 * subclass's listener. A subclass supplies the method, URL and listener; callers set parameter
 * maps, authentication, timeout or an upload file, then call execute. doInBackground builds the
 * URL from id and query params and rewrites PUT and DELETE as POST with a "_method" field. It then
 * opens and authenticates the connection, writes a form or multipart body, and reads the reply.
 * onPostExecute either forces a logout on an "Unauthorized." error or calls the listener, and
 * cookies from each reply are kept in one static store shared by all tasks.
 */
package cynoto.android.crowdguard.WebServices;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import cynoto.android.crowdguard.MainApplication;
import cynoto.android.crowdguard.MapsActivity;
import cynoto.android.crowdguard.RegisterActivity;
import cynoto.android.crowdguard.Utilities.AccountManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BaseTask extends AsyncTask<String, Integer, BaseTask.WebServiceRespond> {

    // region Constants
    final static int DEFAULT_TIMEOUT = 15000;
    /**
     * 64 KiB (65,536 bytes): both the chunk length for chunked upload streaming and the largest
     * block read from the file per loop.
     */
    final static int MAX_BUFFER_SIZE = 1024 * 64;
    /**
     * Must match the boundary named in the Content-Type header from setPropertiesForUpload; each
     * part starts with "--" plus this value.
     */
    final static String MULTIPART_BOUNDARY = "*****";
    /**
     * Put and Delete are never sent as such: doInBackground turns them into Post with a "_method"
     * form field.
     */
    enum MethodType{
        Post, Get, Put, Delete
    }
    /**
     * Only one applies per request; whichever setter ran last wins.
     */
    enum AuthenticationType{
        Basic, Bearer, XSRF
    }

    // endregion


    // region Static
    public static CookieManager msCookieManager = new CookieManager();

    // endregion


    // region Attributes
    Map<String, String> getParamsMap;
    /**
     * Form fields for the body. doInBackground also adds "_method" here for Put and Delete, and
     * setPostParamsMap stores the caller's map as given, so that entry lands in the caller's map.
     */
    Map<String, String> postParamsMap;
    /**
     * Maps a placeholder text in the URL to the id that replaces it; see getURLWithId.
     */
    Map<String, String> idParamsMap;
    AuthenticationType authenticationType;

    /**
     * Sent as a request header name with fileName as its value; the file itself is read from
     * filePath and fileName.
     */
    String uploadFileName;
    String filePath;
    String fileName;
    int requestTimeout = DEFAULT_TIMEOUT;

    String username;
    String password;
    String token;
    /**
     * Kept as a field so uploadFileOnConnection can disconnect it when the task is cancelled
     * during an upload.
     */
    HttpURLConnection connection;

    /**
     * Set only by setUploadFile and never cleared; it switches the body to multipart and forces a
     * body to be written even without post params.
     */
    boolean hasUploadFile;

    // endregion


    // region Interface ToClient
    abstract MethodType getMethodType();
    abstract String getURL();
    /**
     * Called on the UI thread for progress and completion; each subclass here returns itself.
     */
    abstract OnTaskCompleteListener getOnTaskCompleteListener();

    // endregion


    // region Interface ToImplements
    protected interface OnTaskCompleteListener{
        /**
         * Receives the final respond unless onPostExecute diverts an "Unauthorized." error into a
         * logout, in which case it is not called.
         */
        void onTaskComplete(WebServiceRespond webServiceRespond);
        void onTaskProgress(int progress);
    }

    // endregion


    // region QueryParams Functions
    public void setPostParamsMap(Map<String, String> paramsMap){
        postParamsMap = paramsMap;
    }
    /**
     * Creates the map lazily on first use; a repeated key overwrites the earlier value, as in the
     * other add methods.
     */
    public void addPostParam(String key, String value){
        if(postParamsMap == null)
            postParamsMap = new HashMap<String, String>();

        postParamsMap.put(key, value);
    }
    public void setGetParamsMap(Map<String, String> paramsMap){
        getParamsMap = paramsMap;
    }
    public void addGetParam(String key, String value){
        if(getParamsMap == null)
            getParamsMap = new HashMap<String, String>();

        getParamsMap.put(key, value);
    }
    public void setIdParamsMap(Map<String, String> paramsMap){
        idParamsMap = paramsMap;
    }
    public void addIdParam(String key, String value){
        if(idParamsMap == null)
            idParamsMap = new HashMap<String, String>();

        idParamsMap.put(key, value);
    }
    /**
     * The file must exist as new File(filePath, fileName) when the task runs, or the request fails
     * with "Error : Source File not exist".
     */
    public void setUploadFile(String uploadFileName, String filePath, String fileName){
        this.filePath = filePath;
        this.fileName = fileName;
        this.uploadFileName = uploadFileName;
        hasUploadFile = true;
    }

    // endregion


    // region Connection Functions
    public void setRequestTimeOut(int requestTimeout){
        this.requestTimeout = requestTimeout;
    }
    public void setBasicAuthentication(String username, String password){
        authenticationType = AuthenticationType.Basic;
        this.username = username;
        this.password = password;
    }
    public void setBearerAuthentication(String token){
        authenticationType = AuthenticationType.Bearer;
        this.token = token;
    }
    public void setXSRFAuthentication(String token){
        authenticationType = AuthenticationType.XSRF;
        this.token = token;
    }

    // endregion


    // region Override
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // Runs on the UI thread for each publishProgress call; only the first value is forwarded,
        // as a percentage from 0 to 100 during uploads.
        getOnTaskCompleteListener().onTaskProgress(values[0]);
    }
    @Override
    protected WebServiceRespond doInBackground(String... params) {
        //---------- Initialise Url
        String finalUrl = getURL();
        // Id placeholders are replaced before the query string is appended, so the query values
        // are never subject to that replacement.
        MethodType finalMethodType = getMethodType();

        //---------- Set Id Params
        if(idParamsMap != null)
            finalUrl = getURLWithId(finalUrl, idParamsMap);

        //---------- Add Get Params
        if(getParamsMap != null)
            finalUrl = addParams(finalUrl, getParamsMap);

        //---------- Put
        if(getMethodType() == MethodType.Put){
            // The wire method becomes POST and "_method" carries the intended verb, so a Put or
            // Delete request always has a form body even when no params were set.
            if(postParamsMap == null){
                postParamsMap = new HashMap<>();
            }
            postParamsMap.put("_method", "PUT");
            finalMethodType = MethodType.Post;
        }

        //---------- Delete
        if(getMethodType() == MethodType.Delete){
            if(postParamsMap == null){
                postParamsMap = new HashMap<>();
            }
            postParamsMap.put("_method", "DELETE");

            finalMethodType = MethodType.Post;
        }

        // Any failure from here until the body is fully written returns a failed respond whose
        // error starts with "Error : "; the reply is read only after this block succeeds.
        try {
            //---------- Open Connection
            connection = makeHttpURLConnection(finalMethodType, finalUrl);

            //---------- Add Authentication
            if(authenticationType != null){
                if(authenticationType == AuthenticationType.Basic)
                    connection = setBasicAuthorization(connection, username, password);
                if(authenticationType == AuthenticationType.Bearer)
                    connection = setBearerAuthorization(connection, token);
                if(authenticationType == AuthenticationType.XSRF)
                    connection = setXSRFAuthentication(connection, token);
            }

            // Upload headers must be set before connect, because request properties cannot be
            // changed once the connection is open.
            if(hasUploadFile)
                setPropertiesForUpload(connection, uploadFileName, fileName);

            connection.connect();

            //---------- Add Post Params
            if(postParamsMap != null || hasUploadFile){
                // Text and file share this raw stream: form text goes through the UTF-8 writer and
                // file bytes through a DataOutputStream wrapped around the same stream.
                OutputStream connectionOutputStream = connection.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connectionOutputStream, "UTF-8"));
                if(postParamsMap != null) {
                    // Beside a file the fields go in parts of their own, before the file's part.
                    if(hasUploadFile) {
                        // Each part is a boundary line, a Content-Disposition naming the field, a
                        // blank line, then the value and CRLF.
                        for (Map.Entry<String, String> pair : postParamsMap.entrySet())
                            writer.write("--" + MULTIPART_BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + pair.getKey() + "\"\r\n\r\n" + pair.getValue() + "\r\n");
                    } else
                        writer.write(getParamsInString(postParamsMap));
                    // Flushing moves the buffered form text onto the stream before the file bytes
                    // are written below; otherwise the text would still sit in the writer while
                    // the file went out first.
                    writer.flush();
                }

                //---------- Upload File
                if(hasUploadFile)
                    uploadFileOnConnection(connectionOutputStream);

                connectionOutputStream.close();
                writer.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.v("BaseTask", "URL : " + finalUrl + " - Error : " + ex.getMessage());
            if(connection != null)
                connection.disconnect();
            return new WebServiceRespond(false, null, "Error : " + ex.getMessage());
        } catch (Exception ex){
            ex.printStackTrace();
            Log.v("BaseTask", "URL : " + finalUrl + " - Error : " + ex.getMessage());
            if(connection != null)
                connection.disconnect();
            return new WebServiceRespond(false, null, "Error : " + ex.getMessage());
        }

        // Reached only when the request was sent; getHttpUrlConnectionRespond reads the reply,
        // status and cookies, then disconnects.
        return getHttpUrlConnectionRespond(connection);
    }
    @Override
    protected void onPostExecute(WebServiceRespond webServiceRespond) {
        super.onPostExecute(webServiceRespond);

        // Verify is unauthorized
        if(webServiceRespond.error != null && webServiceRespond.error.equals("Unauthorized.") && MapsActivity.getInstance() != null){
            // An error body of exactly "Unauthorized.", such as a 401 reply with that text, logs
            // the user out and starts RegisterActivity in a cleared task. Without a live
            // MapsActivity the error reaches the listener as usual.
            AccountManager.getInstance().logout();
            Intent intent = new Intent(MapsActivity.getInstance(), RegisterActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MapsActivity.getInstance().startActivity(intent);
        }else{
            getOnTaskCompleteListener().onTaskComplete(webServiceRespond);
        }
    }

    // endregion


    // region Start Task
    public void execute() {
        // From Honeycomb on, the plain AsyncTask execute runs tasks one at a time on a serial
        // executor; the thread pool lets several requests run at once. doInBackground gets no
        // params and ignores them anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            super.execute();
    }

    // endregion


    // region Helper Functions
    public static boolean isOnline() {
        // Needs MainApplication.applicationContext to be set; a network that is still connecting
        // counts as online.
        ConnectivityManager connMgr = (ConnectivityManager) MainApplication.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
    /**
     * Replaces every occurrence of each key with "/" plus its value, e.g. url ".../users{id}" with
     * {"{id}": "5"} gives ".../users/5"; a key absent from the url leaves it unchanged.
     */
    public static String getURLWithId(String url, Map<String, String> paramsMap){
        String newUrl = url;
        Map.Entry<String, String> pair;
        Iterator iterator = paramsMap.entrySet().iterator();

        //---------- Replace parameter with id param
        while (iterator.hasNext()) {
            pair = (Map.Entry<String, String>) iterator.next();
            newUrl = newUrl.replace(pair.getKey(), "/" + pair.getValue());
        }

        return newUrl;
    }
    public static String addParams(String url, Map<String, String> paramsMap){
        // A "?" is always appended, even for an empty map, so the url should not already hold a
        // query string. Example: {"q": "a b"} gives url + "?q=a+b", since URLEncoder writes a
        // space as '+'.
        StringBuilder tmp = new StringBuilder(url + "?");
        Map.Entry<String, String> pair;
        Iterator iterator = paramsMap.entrySet().iterator();
        boolean first = true;
        while (iterator.hasNext()) {
            pair = (Map.Entry<String, String>) iterator.next();

            if (first)
                first = false;
            else
                tmp.append("&");

            try {
                tmp.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
                tmp.append("=");
                tmp.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return tmp.toString();
    }
    public static String encodeStringWithUTF8(String string) throws UnsupportedEncodingException {
        byte [] tmp = string.getBytes(Charset.forName("UTF-8"));
        String tmp2 = new String(tmp, Charset.forName("UTF-8"));
        String result = new String(tmp2.getBytes(),"ISO-8859-1");

        return result;
    }
    /**
     * Builds an application/x-www-form-urlencoded body, e.g. {"a": "1", "b": "x&y"} gives
     * "a=1&b=x%26y"; pair order follows the map's iteration order.
     */
    public static String getParamsInString(Map<String, String> paramsMap) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        Map.Entry<String, String> pair;
        Iterator iterator = paramsMap.entrySet().iterator();
        boolean first = true;
        while (iterator.hasNext()) {
            pair = (Map.Entry<String, String>) iterator.next();

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }
    public static HttpURLConnection setBasicAuthorization(HttpURLConnection connection, String username, String password){
        // NO_WRAP keeps the Base64 text on one line, since a line break inside a header value
        // would corrupt the header.
        String basicAuth = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
        connection.setRequestProperty ("Authorization", basicAuth);

        return connection;
    }
    public static HttpURLConnection setBearerAuthorization(HttpURLConnection connection, String token){
        String bearerAuth = "bearer " + token;
        connection.setRequestProperty ("Authorization", bearerAuth);

        return connection;
    }
    public static HttpURLConnection setXSRFAuthentication(HttpURLConnection connection, String token){
        connection.setRequestProperty("X-CSRF-TOKEN", token);

        return connection;
    }
    public static HttpURLConnection setPropertiesForUpload(HttpURLConnection connection, String uploadFileName, String fileName){
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("ENCTYPE", "multipart/form-data");
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + MULTIPART_BOUNDARY);
        // Passes the file name in a header named by uploadFileName; the multipart part below
        // carries the name again.
        connection.setRequestProperty(uploadFileName, fileName);
        // Chunked streaming sends the body in 64 KiB chunks as it is written, so no Content-Length
        // has to be known before the upload starts.
        connection.setChunkedStreamingMode(MAX_BUFFER_SIZE);

        return connection;
    }
    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        if (inputStream != null) {
            String result = "";

            // Uses the platform default charset; lines are joined without separators, so a
            // multi-line body comes back as one line, and a null stream yields "".
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line = "";
            while ((line = bufferedReader.readLine()) != null)
                result += line;

            inputStream.close();
            bufferedReader.close();

            return result;
        } else
            return "";
    }
    public static InputStream getHttpURLConnectionInputStream(HttpURLConnection connection){
        InputStream inputStream;
        try {
            // getInputStream throws for error statuses such as 4xx and 5xx, so the error stream is
            // read instead to keep the server's body. It may be null, which
            // convertInputStreamToString turns into "".
            inputStream = connection.getInputStream();
        } catch (Exception e) {
            inputStream = connection.getErrorStream();
        }
        return inputStream;
    }
    public HttpURLConnection makeHttpURLConnection(MethodType methodType, String url) throws IOException {
        URL urlNoW = new URL(url);
        // openConnection does not contact the server yet, so cookies, method and timeouts can
        // still be set on it here.
        HttpURLConnection connection = (HttpURLConnection) urlNoW.openConnection();

        // Set CookiesManager
        loadCoockieHeader(connection);

        connection.setInstanceFollowRedirects(true);

        //---------- Add Get method
        if(methodType == MethodType.Get)
            connection.setRequestMethod("GET");

        //---------- Add Post method
        if(methodType == MethodType.Post){
            connection.setRequestMethod("POST");
            // Output must be enabled before doInBackground can call getOutputStream to write the
            // form body.
            connection.setDoOutput(true);
        }

        // The same value bounds both connecting and each individual read.
        connection.setConnectTimeout(requestTimeout);
        connection.setReadTimeout(requestTimeout);

        return connection;
    }
    public void uploadFileOnConnection(OutputStream connectionOutputStream) throws Exception {
        File sourceFile = new File(filePath, fileName);

        // A missing file or a directory throws here, and doInBackground turns that into a failed
        // respond.
        if (!sourceFile.isFile())
            throw new Exception("Source File not exist");

        FileInputStream fileInputStream = new FileInputStream(sourceFile);

        DataOutputStream outputStream = new DataOutputStream(connectionOutputStream);

        try {
            writeFileOnOutputStream(outputStream, fileInputStream, fileName);
        } finally {
            fileInputStream.close();
        }

        outputStream.flush();

        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the listener
        // receives no result whatever happens after this.
        if(isCancelled())
            connection.disconnect();
    }
    public void writeFileOnOutputStream(DataOutputStream connectionOutputStream, FileInputStream fileInputStream, String fileName) throws IOException {
        int maxBufferSize = MAX_BUFFER_SIZE;
        int sentBytes=0;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary =  MULTIPART_BOUNDARY;

        // File part header: boundary line, Content-Disposition with the fixed field name "clip"
        // and the file name, then a blank line before the raw bytes.
        connectionOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
        connectionOutputStream.writeBytes("Content-Disposition: form-data; name=\"clip\";filename=\""
                + fileName + "\"" + lineEnd);
        connectionOutputStream.writeBytes(lineEnd);

        // The size comes from available() before any read and sets the 100 percent mark for
        // progress; it is held as an int.
        int fileSize = fileInputStream.available();
        int bytesAvailable = fileInputStream.available();

        // An empty file gives a zero-length buffer, read returns 0 and the loop is skipped, so
        // only progress 0 and 100 are published before the closing boundary.
        int bufferSize = Math.min(bytesAvailable, maxBufferSize);
        byte[] buffer = new byte[bufferSize];

        // read file and write it into form...

        int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        boolean canceled = false;
        // loop read a chunk from the input stream
        publishProgress(0);
        while (bytesRead > 0) {

            // Verify if is cancel
            if(isCancelled()){
                // Leaving here skips the closing boundary below, so the multipart body stays
                // unterminated.
                canceled = true;
                break;
            }

            // Only the bytesRead bytes that read filled are sent and counted.
            connectionOutputStream.write(buffer, 0, bytesRead);
            sentBytes += bytesRead;
            // 100L makes the product a long so large files cannot overflow int; 30,000,000 bytes
            // times 100 would exceed Integer.MAX_VALUE. With fileSize 200,000 the first
            // 65,536-byte chunk reports 65,536 × 100 / 200,000 = 32.
            publishProgress((int) (sentBytes * 100L / fileSize));
            // Each read asks for at most what available() reports, capped at the buffer size; at
            // end of file that is 0, read returns 0 and the loop ends.
            bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        }

        if(!canceled){
            publishProgress(100);
            // Send multipart form data necesssary after file data...
            connectionOutputStream.writeBytes(lineEnd);
            // The closing delimiter is "--" plus the boundary plus "--", which tells the server no
            // more parts follow.
            connectionOutputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
        }
    }
    public WebServiceRespond getHttpUrlConnectionRespond(HttpURLConnection connection){
        WebServiceRespond webServiceRespond;

        // The body is read before the status, and cookies are saved for error replies too. Only
        // exactly 200 counts as ok, so a 201 or 204 comes back as a failure with the body in
        // error.
        try {
            //---------- Get inputStream (Ok or Errors)
            String inputStreamString = convertInputStreamToString(getHttpURLConnectionInputStream(connection));

            //---------- Get response code
            int responseCode = connection.getResponseCode();

            // Save CoockieHeader
            saveCoockieHeader(connection);

            //---------- Get Result
            if(responseCode == HttpURLConnection.HTTP_OK)
                webServiceRespond = new WebServiceRespond(true, inputStreamString, null);
            else
                webServiceRespond = new WebServiceRespond(false, null, inputStreamString);

        } catch (SocketTimeoutException ex) {
            Log.v("BaseTask", "URL : " + connection.getURL() + " - Error : " + ex.getMessage());
            // Callers can match the literal "TIMEOUT" to tell a read or connect timeout from other
            // I/O errors, which carry "Error : " plus the message.
            webServiceRespond = new WebServiceRespond(false, null, "TIMEOUT");
        } catch (IOException ex) {
            Log.v("BaseTask", "URL : " + connection.getURL() + " - Error : " + ex.getMessage());
            webServiceRespond = new WebServiceRespond(false, null, "Error : " + ex.getLocalizedMessage());
        }

        // Disconnects after a normal reply and after either caught failure alike.
        connection.disconnect();

        return webServiceRespond;
    }
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void saveCoockieHeader(HttpURLConnection connection){
        // Keeps only the first cookie parsed from each Set-Cookie header and stores it without a
        // URI in the app-wide static CookieManager.
        List<String> cookiesHeader = connection.getHeaderFields().get("Set-Cookie");

        if (cookiesHeader != null) {
            for (String cookie : cookiesHeader) {
                msCookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
            }
        }
    }
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void loadCoockieHeader(HttpURLConnection connection){
        // Every stored cookie is sent whatever host the request goes to; while the store is empty
        // no Cookie header is set.
        if (msCookieManager.getCookieStore().getCookies().size() > 0) {
            // Join the stored cookies into a single header using TextUtils.join
            connection.setRequestProperty("Cookie",
                    TextUtils.join(";", msCookieManager.getCookieStore().getCookies()));
        }
    }

    // endregion


    // region WebServiceRespond
    public class WebServiceRespond{
        /**
         * True only for an HTTP 200 reply, with the body in result and error null. Otherwise
         * result is null and error holds the server's body, "TIMEOUT", an "Error : " message or,
         * from the subclasses, a parse exception's message.
         */
        public boolean ok;
        public String result;
        public String error;

        public WebServiceRespond() {
        }

        /**
         * As a non-static inner class it needs an enclosing BaseTask, which the subclasses supply
         * implicitly when they call new inside their own methods.
         */
        public WebServiceRespond(boolean taskSucceeded, String result, String error) {
            this.ok = taskSucceeded;
            this.result = result;
            this.error = error;
        }
    }

    // endregion
}
