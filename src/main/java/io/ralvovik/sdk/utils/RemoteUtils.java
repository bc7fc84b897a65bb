/*
 * Networking helpers. resolve redirects URLs to the backend setting. openConnection applies
 * resolve, the timeouts and the two credential headers. queryRalvovikApi and postRalvovikApi send
 * GET and POST over such a connection and read the reply with readBody. getS3Client and
 * getTransferUtility build S3 access with Cognito credentials and redirect both services when the
 * backend setting is present. No state is kept between calls: the system property is read each
 * time, so setting it affects later requests only.
 */
package io.ralvovik.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * HTTP calls to the Ralvovik API and the media store clients. The system property
 * ralvovik.backend.url (a base URL such as http://127.0.0.1:8080), when set, sends every URL
 * opened here to that scheme, host and port instead.
 */
public class RemoteUtils {

    public static final String BACKEND_URL_PROPERTY = "ralvovik.backend.url";

    private static final String RALVOVIK_API_DOMAIN = "https://api.ralvovik.io";
    private static final String APPLICATION_ID_HEADER = "Ralvovik-ApplicationID";
    private static final String CLIENT_KEY_HEADER = "Ralvovik-ClientKey";
    private static final int CONNECT_TIMEOUT_MILLISEC = 15000;
    private static final int READ_TIMEOUT_MILLISEC = 30000;

    private static final Regions COGNITO_REGION = Regions.US_EAST_1;

    /**
     * Keeps the path and query of url, with the scheme, host and port of the backend setting. The
     * url is returned unchanged when the setting is unset.
     */
    public static String resolve(String url) {
        String backendUrl = System.getProperty(BACKEND_URL_PROPERTY);
        if (TextUtils.isEmpty(backendUrl) || url == null) {
            return url;
        }
        try {
            URL backend = new URL(backendUrl);
            // getFile returns the path plus query. A url with path /v2/places and query ?a=1
            // becomes the backend's scheme and authority followed by /v2/places?a=1; the url's own
            // host and port are dropped.
            return backend.getProtocol() + "://" + backend.getAuthority() + new URL(url).getFile();
        } catch (MalformedURLException e) {
            // A malformed backend setting or url comes out as an unchecked
            // IllegalArgumentException, not as the IOException that callers of the query methods
            // catch.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * GET with the app id and client key headers; returns the response body. A status of 400 or
     * more throws IOException.
     */
    public static String queryRalvovikApi(String url, String appId, String clientKey) throws IOException {
        HttpURLConnection connection = openConnection(url, appId, clientKey);
        try {
            connection.setRequestMethod("GET");
            // getInputStream throws an IOException for an error status; the wrong-client-key test
            // expects its message to contain 401.
            return readBody(connection);
        } finally {
            // disconnect in finally frees the connection whether the body was read or an exception
            // was thrown.
            connection.disconnect();
        }
    }

    /**
     * GET of <API domain>/<version>/<query>, e.g. version "v2" and query "uniqueidrange".
     */
    public static String queryRalvovikApi(String appId, String clientKey, String version, String query) throws IOException {
        return queryRalvovikApi(RALVOVIK_API_DOMAIN + "/" + version + "/" + query, appId, clientKey);
    }

    /**
     * POSTs the JSON body and returns the response body. Any I/O failure, including a status of 400
     * or more, is thrown as a RuntimeException.
     */
    public static String postRalvovikApi(String url, String jsonBody, String appId, String clientKey) {
        try {
            // Opening the connection is inside the try, so a malformed url or an unreachable host
            // is also rethrown as a RuntimeException.
            HttpURLConnection connection = openConnection(url, appId, clientKey);
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream outputStream = connection.getOutputStream();
                try {
                    // The body is encoded as UTF-8 to match the charset named in the Content-Type
                    // header.
                    outputStream.write(jsonBody.getBytes("UTF-8"));
                } finally {
                    // The output stream is closed before the response is read, so the whole
                    // request body is sent first.
                    outputStream.close();
                }
                return readBody(connection);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new RuntimeException("POST " + url + " failed", e);
        }
    }

    private static HttpURLConnection openConnection(String url, String appId, String clientKey) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
        // Connecting gives up after 15 s, and each read waits at most 30 s.
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLISEC);
        connection.setReadTimeout(READ_TIMEOUT_MILLISEC);
        connection.setRequestProperty(APPLICATION_ID_HEADER, appId);
        connection.setRequestProperty(CLIENT_KEY_HEADER, clientKey);
        return connection;
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        InputStream inputStream = connection.getInputStream();
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            // Bytes are collected first and decoded once, so a multi-byte UTF-8 character split
            // across two 8 KB reads still decodes correctly.
            return body.toString("UTF-8");
        } finally {
            inputStream.close();
        }
    }

    /**
     * S3 client signed with unauthenticated Cognito identity credentials of the app's pool. With the
     * backend setting, both the identity service and S3 (path-style) go to the backend.
     */
    public static AmazonS3 getS3Client(Context context) {
        AmazonCognitoIdentityClient cognitoClient = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), new ClientConfiguration());
        // The region is set on this client before the credentials provider is built on it.
        cognitoClient.setRegion(Region.getRegion(COGNITO_REGION));
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context.getApplicationContext(), null, Constants.AWS_COGNITO_POOL_ID, null, null, cognitoClient, null);
        AmazonS3Client s3Client = new AmazonS3Client(credentialsProvider);
        if (!TextUtils.isEmpty(System.getProperty(BACKEND_URL_PROPERTY))) {
            // Each client's default endpoint goes through resolve, so only the scheme, host and
            // port change.
            cognitoClient.setEndpoint(resolve(cognitoClient.getEndpoint()));
            s3Client.setEndpoint(resolve(s3Client.getEndpoint()));
            // Path-style access puts the bucket name in the path instead of the host name, so
            // requests still reach the backend host set just above.
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return s3Client;
    }

    public static TransferUtility getTransferUtility(Context context) {
        return new TransferUtility(getS3Client(context), context.getApplicationContext());
    }

    public static String getBucketName() {
        return Constants.S3_BUCKET_NAME;
    }

    /**
     * The emoji PNG for unicode, or, when the emoji has a resource uri, the app's custom image
     * under its domain.
     */
    public static String getIntentImageURIString(String unicode, String resourceUri, String domainName) {
        if (TextUtils.isEmpty(resourceUri)) {
            // Example: unicode "x1" gives EMOJI_DOWNLOAD_URL followed by "x1.png", passed through
            // resolve.
            return resolve(Constants.EMOJI_DOWNLOAD_URL + unicode + ".png");
        }
        // Example: domainName "acme" and resourceUri "pic.png" give
        // CUSTOM_IMAGE_DOWNLOAD_URL_IMGIX + "acme/pic.png"; an empty or null domain leaves only
        // the resourceUri.
        String domainPath = TextUtils.isEmpty(domainName) ? "" : domainName + "/";
        return resolve(Constants.CUSTOM_IMAGE_DOWNLOAD_URL_IMGIX + domainPath + resourceUri);
    }
}
