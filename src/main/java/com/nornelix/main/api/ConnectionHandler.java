package com.nornelix.main.api;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.nornelix.main.InformationPasser;
import com.nornelix.main.cache.ImageLruCache;
import com.nornelix.main.enums.RequestMethod;
import com.nornelix.main.exception.ConnectionException;
import com.nornelix.main.exception.HttpException;
import com.nornelix.main.exception.NoImageFoundException;
import com.nornelix.main.exception.NoInternetException;
import com.nornelix.main.exception.OutputHandlingException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ConnectionHandler {

    private static final String LOG_TAG = ConnectionHandler.class.getSimpleName();

    public static final String OUTPUT_ENCODING_FORMAT = "UTF-8";

    private static final String HTTPS = "https://";
    private static final String HTTP = "http://";

    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 5000;

    /**
     * When true, every makeRequest call uses https, whatever useSSL is.
     */
    private static Boolean USE_ALLWAYS_SSL = false;
    private static Object mResponseSynchronizer = new Object();


    /**
     * Creates a connection with the given information and returns the InputStream as a string.
     *
     * @param useSSL        The connection is created using SSL when TRUE (default when this is NULL).
     *                      If USE_ALLWAYS_SSL is TRUE then this will always be true.
     * @param requestMethod The request method you wish to use for the connection.
     * @param domain        The domain - Example: www.google.com
     * @param paths         All of the paths you wish to add. Example: example, common, service
     * @param queries       All of the queries you wish to add.
     *                      Example: Key - Value -> "index" - "about:blank".
     * @param headers       All of the headers you wish to add.
     *                      Example: Key - Value -> "index" - "about:blank".
     * @param output        The String data you wish to write. Example: {"index" : "about:blank"}.
     * @return The server response string.
     * @throws ConnectionException
     * @throws HttpException
     * @throws OutputHandlingException
     */
    public static String makeRequest(Boolean useSSL,
                                     RequestMethod requestMethod,
                                     String domain,
                                     List<String> paths,
                                     ContentValues queries,
                                     ContentValues headers,
                                     String output)
            throws ConnectionException,
                 HttpException,
                 OutputHandlingException {
        HttpURLConnection urlConnection = null;

        try {
            //<editor-fold desc="Set Up Connection">
            // Send any events that are waiting to be sent
            InformationPasser.Manager.sendPendingEvents();
            // Is SSL Wanted
            useSSL = validateSSLUsage(useSSL);
            // Build URL
            Uri uri = buildUri(useSSL, domain, paths, queries);
            // Create HTTP connection to provided url
            // If data output will be requested
            Boolean wantsOutput = (output != null);
            // Create connection
            urlConnection = setUpConnection(uri, requestMethod, wantsOutput, useSSL);

            // Add Headers
            if (headers != null) {
                // ContentValues keys are unique, and addRequestProperty adds to rather than
                // replaces a property of the same name.
                for (String header : headers.keySet()) {
                    urlConnection.addRequestProperty(header, headers.getAsString(header));
                }
            }
            //</editor-fold>

            //<editor-fold desc="Write Output If Any">
            // Write output if defined
            if (output != null) {
                // Request properties must be set before getOutputStream(), because getting the
                // output stream connects implicitly, so headers are added first and the body is
                // written before connect().
                writeOutput(output, urlConnection);
            }
            //</editor-fold>

            // Connect
            urlConnection.connect();

            // Check Response Code
            checkResponseCode(urlConnection);

            // Runs only after checkResponseCode, so a 5xx response never reaches here.
            return readInput(urlConnection);

        } catch (IOException ex) {
            // An IOException that reaches here, such as one from connect(), is reported as
            // NoInternetException.
            throw new NoInternetException(ex);

        } finally {
            if (urlConnection != null) {
                // Runs after readInput has built the full string, and also on every failure path,
                // so the connection is always released.
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Builds a URI from the given information.
     *
     * @param useSSL  The connection is created using SSL when TRUE (default when this is NULL).
     * @param domain  The domain - Example: www.google.com
     * @param paths   All of the paths you wish to add. Example: example, common, service
     * @param queries All of the queries you wish to add.
     *                Example: Key - Value -> "index" - "about:blank".
     * @return A URI constructed with the provided information.
     */
    public static Uri buildUri(Boolean useSSL, String domain, List<String> paths, ContentValues queries) {
        // useSSL is unboxed here, so null throws NullPointerException; unlike makeRequest, this
        // method does not apply the null-means-SSL default.
        String urlWithoutPaths = ((useSSL) ? HTTPS : HTTP) + domain;

        Uri.Builder uriBuilder = Uri.parse(urlWithoutPaths).buildUpon();
        if (paths != null) {
            for (String path : paths) {
                // appendPath encodes each segment, so a path containing "/" stays a single
                // segment.
                uriBuilder.appendPath(path);
            }
        }
        if (queries != null) {
            for (String query : queries.keySet()) {
                // Key and value are both encoded, and each value is read back as a string.
                uriBuilder.appendQueryParameter(query, queries.getAsString(query));
            }
        }
        return uriBuilder.build();
    }

    /**
     * @param uri Uri used to get the Bitmap.
     * @return The Bitmap for the provided Uri.
     */
    public static Bitmap getBitmap(Uri uri, int height, int width) throws ConnectionException {
        URL url;
        ByteArrayOutputStream output = null;
        InputStream inputStream = null;
        try {
            //Create url object from provided uri.
            url = new URL(uri.toString());

            // Create ByteArrayOutputStream for reading network stream.
            output = new ByteArrayOutputStream();

            // Get InputStream from the url content.
            inputStream = (InputStream) url.getContent();

            int bytesRead;
            byte[] buffer = new byte[4096];
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // Stop the reading if the thread is ever interrupted.
                if (Thread.interrupted()) {
                    // Thread.interrupted() clears the interrupt flag, and the caller receives null
                    // instead of a bitmap.
                    return null;
                }

                // Write bytes
                output.write(buffer, 0, bytesRead);
            }
            // The whole image is held in memory before decoding.
            byte[] outputByteArray = output.toByteArray();

            // Create Bitmap options from the bytes.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // This is set back to false before decoding, so only a full pixel decode is ever done.
            options.inJustDecodeBounds = true;
            // A bitmap must be mutable for it to be reused later through inBitmap.
            options.inMutable = true;

            // Decode at full size.
            options.inSampleSize = 1;

            // Allow image to be decoded.
            options.inJustDecodeBounds = false;

            // Add in bitmap recycling
            ImageLruCache imageCache = (ImageLruCache) InformationPasser.Manager.getImageCache();
            // This may set options.inBitmap from the cache; the catch below clears it again if
            // reuse fails.
            ImageLruCache.addInBitmapOptions(options, imageCache);

            Bitmap bitmap = null;
            try {
                // decodeByteArray returns null when the bytes cannot be decoded, and that null is
                // returned to the caller.
                bitmap = BitmapFactory.decodeByteArray(outputByteArray,
                        0, outputByteArray.length, options);
            } catch (IllegalArgumentException ex) {
                // decodeByteArray throws IllegalArgumentException when the bitmap from the cache
                // cannot be reused; this is logged and the decode is retried into a new
                // allocation, and a second failure propagates.
                Crashlytics.logException(ex);
                // Wasn't able to use a recycled bitmap for re use
                // Go ahead with running the code without using Bitmap recycling as
                // the image will simple be garbage collected
                options.inBitmap = null;
                // Had trouble creating Bitmap using Recycled Bitmap.
                bitmap = BitmapFactory.decodeByteArray(outputByteArray,
                        0, outputByteArray.length, options);
            }

            // Close stream
            output.close();

            inputStream.close();

            // Return an bitmap from the bytes.
            return bitmap;
        } catch (MalformedURLException ex) {
            throw new ConnectionException(
                    "Failed to create a url from this url: " + uri.toString(), ex);
        } catch (IOException ex) {
            /*========================================================*/
            //<editor-fold desc="Catch and Handle Exeption">
            // Check if it is NoImageFoundException to wrap the error in.
            if (ex instanceof FileNotFoundException) {

                // Throw new NoImageFoundException
                throw new NoImageFoundException("Image not found: " + uri.toString());

            } else { // All other IOExceptions

                // Should only happen on a failed Internet connection.
                throw new ConnectionException(
                        "Failed to download image from this url: " + uri.toString(), ex);

                // Finished handling IOException
            }
            //</editor-fold>
            /*=======================================================*/

        }
    }

    private static Boolean validateSSLUsage(Boolean useSSL) {
        if (useSSL == null)
            useSSL = true;
        // A null choice means SSL, and USE_ALLWAYS_SSL forces SSL on, so the result is false only
        // for an explicit false while the flag is false.
        return (useSSL || USE_ALLWAYS_SSL);
    }

    private static HttpURLConnection setUpConnection(Uri uri, RequestMethod requestMethod, Boolean hasDataOutput, Boolean useSSL) throws ConnectionException {
        try {
            URL url = new URL(uri.toString());
            HttpURLConnection connection;

                /*===============================================*/
                //<editor-fold desc="HTTP Connection">
            // Connection type is HTTPS when required
            /*
             * Build HttpURLConnection (HTTP) or
             * HttpsURLConnection (HTTPS) from the url
             * connection.
             */
            if (useSSL) {
                // An https URI yields an HttpsURLConnection, so this cast matches the scheme
                // chosen in buildUri.
                connection = (HttpsURLConnection) url.openConnection();
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }

            // requestMethod.toString() must be a method name HttpURLConnection accepts; any other
            // name raises ProtocolException, which is wrapped below.
            connection.setRequestMethod(requestMethod.toString());
            // Should always receive data from the server (response data)
            connection.setDoInput(true);
            // If this connection will be sending data
            connection.setDoOutput(hasDataOutput);
            // Times in ms
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            // Both timeouts are 5000 ms. The read timeout applies to each blocking read, not to
            // the whole response.
            connection.setReadTimeout(READ_TIMEOUT);
            //</editor-fold>
            /*===============================================*/

            return connection;

        } catch (MalformedURLException ex) {
            throw new ConnectionException(
                    "Failed to create a url from this url: " + uri.toString(), ex);

        } catch (ProtocolException ex) {
            throw new ConnectionException(ex);

        } catch (IOException ex) {
            // Will happen on a bad internet connection
            throw new ConnectionException(
                    "Failed to open Http connection to this url: " + uri.toString(), ex);
        }
    }

    /**
     * Lines are joined with "\n" whatever the server used, and every line, the last included, gets
     * one: "a\r\nb" becomes "a\nb\n". An empty body gives "".
     */
    private static String readInput(HttpURLConnection urlConnection) throws ConnectionException {
        // Get Input String from the server
        InputStream input = null;


        // Get Input Stream Response
        try {
            /*
             * If the status code is greater than 400 then
             * an error will occur no matter what.
             *
             * A IOException will be caught for this reason.
             */
            input = urlConnection.getInputStream();
        } catch (IOException ex) {
            // Status code was greater than 400
            input = urlConnection.getErrorStream();
        }

        try {
            // getErrorStream() returns null when there is no error body, so this also covers a
            // failed getInputStream() with nothing to read.
            if (input == null) {
                throw new ConnectionException("The input stream is null");
            }

            // Build buffered reader to read the input that has been gained
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(input));

            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            while ((inputStr = streamReader.readLine()) != null)
                responseStrBuilder.append(inputStr).append("\n");

            // Return the server response.
            return responseStrBuilder.toString();

        } catch (IOException ex) {
            throw new ConnectionException("Failed to read lines from server input stream.", ex);
        }
    }

    private static void writeOutput(String output, final HttpURLConnection urlConnection)
            throws ConnectionException {
        try {
            OutputStream outputStream = urlConnection.getOutputStream();
            // Closing the writer also closes outputStream; the body is written as UTF-8 text, and
            // any Content-Type must come from the headers.
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(outputStream, OUTPUT_ENCODING_FORMAT));
            writer.write(output);
            writer.flush();
            writer.close();
            outputStream.close();

        } catch (IOException ex) {
            throw new ConnectionException("Failed to write output to the connection", ex);
        }
    }

    private static void writeJSONOutput(JSONObject output) throws ConnectionException {
        writeOutput(output.toString(), null);
    }

    private static void checkResponseCode(HttpURLConnection urlConnection) throws HttpException, ConnectionException {
        try {
            int responseCode = urlConnection.getResponseCode();
            String responseMessage = urlConnection.getResponseMessage();
            if (responseMessage == null) {
                responseMessage = "No Response Message!";
            }

            String calledUrl = urlConnection.getURL().toString();

            // Only 5xx status codes throw here; a 4xx response passes on and its error body is
            // returned by readInput as if it were a normal response.
            if (responseCode >= 500 && responseCode < 600) {
                Log.e(LOG_TAG, "Response Code: " + responseCode + " - " + responseMessage);
                throw new HttpException(responseCode, responseMessage, calledUrl);
            }

            // -1 means the response could not be read as valid HTTP; it is only logged and reading
            // continues.
            if (responseCode == -1) {
                Log.w(LOG_TAG, "Http response code was " + responseCode);
            }

        } catch (IOException ex) {
            // Should never happen
            throw new ConnectionException("Failed to get response code and/or message", ex);
        }
    }

}
