/*
 * Gives SDK callers a Firebase Realtime Database reference to the app's own child node once a
 * background setup has finished. init stores the app id and client key and starts a Bolts
 * background task that loads Firebase settings, builds a FirebaseApp, gets a custom auth token and
 * signs in. Settings, login reply and token are each cached in LocalStorage as JSON with their own
 * expiry. Callers of getDBRef that arrive before sign-in are queued and run on success, guarded by
 * the queue lock shared with the sign-in callback. getApplicationDomain reads the domain child
 * through that reference and keeps it in memory.
 */
package io.ralvovik.sdk.api;

import android.content.Context;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import io.ralvovik.sdk.analytics.AnalyticsManager;
import io.ralvovik.sdk.utils.RemoteUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import junit.framework.Assert;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class RealtimeDatabase {
    /**
     * Holder idiom: INSTANCE is created only when getInstance first loads SingletonHolder, and
     * class loading guarantees that happens once.
     */
    private static class SingletonHolder {
        private static final RealtimeDatabase INSTANCE = new RealtimeDatabase();
    }

    /**
     * Set by init and read later by the background setup task and the sign-in callbacks, so init
     * must run before them.
     */
    private Context context;
    private String appId;
    private String clientKey;

    /**
     * startTime is taken when setup starts and endTime when sign-in succeeds; their difference is
     * reported as API_INIT_TIME_SEC.
     */
    private long startTime;
    private long endTime;
    /**
     * Set true only when the sign-in token came from LocalStorage; sent as IS_CACHED.
     */
    private boolean isCached = false;

    /**
     * firebaseApp is built by the background task; databaseReference stays null until sign-in
     * succeeds and is written and checked only under the queue lock.
     */
    private FirebaseApp firebaseApp = null;
    private DatabaseReference databaseReference = null;
    /**
     * In-memory copy of the domain child, filled by the first getApplicationDomain read that
     * returns it.
     */
    private String domainName = null;

    /**
     * Callbacks waiting for databaseReference; the list also serves as the lock for that field.
     */
    private final List<DatabaseCallback> queue = new ArrayList<>();

    private RealtimeDatabase() {
    }

    public static RealtimeDatabase getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * A null callback is ignored. The check and the enqueue share one lock with the sign-in
     * callback, so a caller cannot be added after the queue was drained and then wait forever.
     * When the reference already exists the callback runs at once on the caller's thread while the
     * lock is held.
     */
    public void getDBRef(DatabaseCallback databaseCallback) {
        if (databaseCallback == null) {
            return;
        }
        synchronized (queue) {
            if (databaseReference != null) {
                databaseCallback.dataBaseReady(databaseReference);
            } else {
                queue.add(databaseCallback);
            }
        }
    }

    public void getApplicationDomain(final ResultCallback msg) {
        if (msg == null) {
            return;
        }

        // Status code 0 carries the domain as its message. Until the domain is cached, each call
        // starts its own read, and a read that is cancelled only logs, so msg is then never
        // called.
        if (domainName != null) {
            msg.onResult(new Result() {
                @Override
                public Status getStatus() {
                    return new Status(0, domainName);
                }
            });
        } else {
            getDBRef(new DatabaseCallback() {
                @Override
                public void dataBaseReady(DatabaseReference dbRef) {
                    ValueEventListener valueEventListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // If the snapshot has no domain child this stores null, so the next
                            // call reads again.
                            domainName = dataSnapshot.child("domain").getValue(String.class);
                            msg.onResult(new Result() {
                                @Override
                                public Status getStatus() {
                                    return new Status(0, domainName);
                                }
                            });
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.i("RALVOVIK-DOMAIN", "Error Fetching Domain: " + databaseError.toString());
                        }


                    };

                    // One read with no lasting listener; it only starts after getDBRef has a
                    // reference, that is after sign-in.
                    dbRef.addListenerForSingleValueEvent(valueEventListener);
                }
            });
        }
    }

    /**
     * Must run before getDBRef callbacks can fire. Until sign-in succeeds they stay queued, also
     * when this init fails, so a later init that signs in still calls them.
     */
    public void init(Context context, String appId, String clientKey) {
        this.context = context;
        this.appId = appId;
        this.clientKey = clientKey;
        initializeAuthSyncDB();
    }

    /**
     * Fixed order: Firebase settings, then FirebaseApp, then the auth token (from cache, or via
     * login), then sign-in. signInFirebase needs firebaseApp already set. Any exception ends the
     * Bolts task as faulted and is logged; queued callbacks then wait for a later init.
     */
    private void initializeAuthSyncDB() {
        // Start of the timing for API_INIT_TIME_SEC, which covers the network fetches as well as
        // sign-in.
        startTime = System.currentTimeMillis();
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws IOException, JSONException {
                //Google
                LocallyStoredObject<GoogleServices> googleServicesLocal = new LocallyStoredObject<>();
                // getObject returns null when nothing is stored, the JSON cannot be read or the
                // stored expiry has passed, and each of these leads to a fresh download.
                GoogleServices googleServices = googleServicesLocal.getObject(context, GoogleServices.KEY, new TypeReference<GoogleServices>() {
                });

                if (googleServices == null) {
                    // The reply wraps the settings: config.encoded_settings is Base64 text whose
                    // decoded bytes are the JSON read into GoogleServices.
                    String result = RemoteUtils.queryRalvovikApi("https://api.vendor.example/v2/admin/apps/firebase-settings?platform=android", appId, clientKey);

                    ObjectMapper objectMapper = new ObjectMapper();
                    SettingResponse settingResponse = objectMapper.readValue(result, SettingResponse.class);
                    byte[] decodedBytes = Base64.decodeBase64(settingResponse.config.encodedSettings.getBytes());
                    String output = new String(decodedBytes);

                    googleServices = objectMapper.readValue(output, GoogleServices.class);
                    // setObject stamps a seven-day expiry before storing.
                    googleServicesLocal.setObject(context, googleServices, GoogleServices.KEY);
                }

                //Firebase
                Assert.assertNotNull(googleServices);
                // Only the first client and its first API key are used; an empty client or key
                // list throws here and faults the task.
                FirebaseOptions firebaseOptions = new FirebaseOptions.Builder()
                        .setApplicationId(googleServices.clients.get(0).clientInfo.appId)
                        .setApiKey(googleServices.clients.get(0).apiKey.get(0).currentKey)
                        .setGcmSenderId(googleServices.projectInfo.gcmSenderId)
                        .setStorageBucket(googleServices.projectInfo.storageBucket)
                        .setDatabaseUrl(googleServices.projectInfo.databaseUrl)
                        .build();
                firebaseApp = FirebaseApp.initializeApp(context, firebaseOptions);


                //Auth Token
                LocallyStoredObject<AuthTokenResponse> authTokenResponseLocallyStoredObject = new LocallyStoredObject<>();
                AuthTokenResponse authTokenResponse = authTokenResponseLocallyStoredObject.getObject(context, AuthTokenResponse.KEY, new TypeReference<AuthTokenResponse>() {
                });

                // A stored token that has not expired skips both the login and the token request.
                if (authTokenResponse != null) {
                    isCached = true;
                    signInFirebase(authTokenResponse.idToken);
                    return null;
                }

                //login
                LocallyStoredObject<LoginResponse> loginResponseLocallyStoredObject = new LocallyStoredObject<>();
                // The login reply is kept for 70 hours; its id_token is needed only to request a
                // new Firebase token.
                LoginResponse loginResponse = loginResponseLocallyStoredObject.getObject(context, LoginResponse.KEY, new TypeReference<LoginResponse>() {
                });

                if (loginResponse == null) {
                    //Download Login Response
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("email", "dashboard-user@vendor.example");
                    jsonObject.put("password", "YOUR_DASHBOARD_PASSWORD");

                    String loginResponseStr = RemoteUtils.postRalvovikApi("https://api.vendor.example/v2/admin/tenants/login",
                            jsonObject.toString(),
                            appId, clientKey);
                    ObjectMapper objectMapper = new ObjectMapper();
                    loginResponse = objectMapper.readValue(loginResponseStr, LoginResponse.class);
                    loginResponseLocallyStoredObject.setObject(context, loginResponse, LoginResponse.KEY);
                }

                Assert.assertNotNull(loginResponse);


                //FB Auth Token
                JSONObject jsonObject = new JSONObject();
                // On this path the Firebase token is always requested anew, using the app id and
                // the login id_token, and is then cached for 55 minutes.
                jsonObject.put("application_id", appId);
                jsonObject.put("id_token", loginResponse.idToken);

                String authTokenResponseStr = RemoteUtils.postRalvovikApi("https://api.vendor.example/v2/admin/tenants/firebase-auth-token",
                        jsonObject.toString(),
                        appId, clientKey);
                ObjectMapper objectMapper = new ObjectMapper();
                authTokenResponse = objectMapper.readValue(authTokenResponseStr, AuthTokenResponse.class);
                authTokenResponseLocallyStoredObject.setObject(context, authTokenResponse, AuthTokenResponse.KEY);

                Assert.assertNotNull(authTokenResponse);
                signInFirebase(authTokenResponse.idToken);
                return null;
            }
        }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) {
                if (task.isFaulted()) {
                    Log.e("RALVOVIK-INIT", "Firebase settings or auth token not loaded", task.getError());
                }
                return null;
            }
        });
    }

    /**
     * If sign-in fails, it is logged and the cached token is dropped, so the next init fetches a
     * fresh one. databaseReference stays null and queued callers wait for that init.
     */
    private void signInFirebase(String customToken) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance(firebaseApp);
        // Separate start time so FB_SIGNIN_TIME_SEC covers only this call, while API_INIT_TIME_SEC
        // counts from startTime.
        final long sigInStart = System.currentTimeMillis();
        firebaseAuth.signInWithCustomToken(customToken)
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        endTime = System.currentTimeMillis();

                        // Millisecond gaps become seconds: startTime 1000, sigInStart 2000 and
                        // endTime 3500 give interval 2.5 and signInTime 1.5.
                        double interval = (endTime - startTime) * 1.0 / 1000;
                        double signInTime = (endTime - sigInStart) * 1.0 / 1000;

                        JSONObject initAnalytics = new JSONObject();
                        try {
                            initAnalytics.put("IS_CACHED", isCached);
                            initAnalytics.put("API_INIT_TIME_SEC", interval);
                            initAnalytics.put("FB_SIGNIN_TIME_SEC", signInTime);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        AnalyticsManager.getInstance(context).track("K-INIT", initAnalytics);

                        synchronized (queue) {
                            // The reference points to the app id child of the database root.
                            // Setting it and draining the queue in the same locked block runs each
                            // queued callback once, and later getDBRef calls go straight to the
                            // reference.
                            databaseReference = FirebaseDatabase.getInstance(firebaseApp).getReference().child(appId);
                            if (queue.size() > 0) {
                                for (DatabaseCallback databaseCallback : queue) {
                                    databaseCallback.dataBaseReady(databaseReference);
                                }
                                queue.clear();
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("RALVOVIK-INIT", "Firebase sign-in failed", e);
                        LocalStorage.getInstance().setValue(context, AuthTokenResponse.KEY, null);
                    }
                });
    }

    public interface DatabaseCallback {
        void dataBaseReady(DatabaseReference databaseReference);
    }

    /**
     * Base for cached replies: the stored expiry is absolute epoch milliseconds, written under the
     * JSON name expirartion_time.
     */
    private static abstract class Expirable {
        /**
         * Defaults to 0, so stored JSON without this property counts as expired when read.
         */
        @JsonProperty("expirartion_time")
        private long expirationTimeInMilliS = 0;

        abstract long expirationTimeIntervalInMS();

        /**
         * Inclusive: an expiry equal to the current time already counts as expired.
         */
        boolean hasExpired() {
            return (this.expirationTimeInMilliS <= System.currentTimeMillis());
        }

        void setExpirationTimeInMilliS(long timeInMillis) {
            this.expirationTimeInMilliS = timeInMillis;
        }

        /**
         * Called by setObject just before serializing, so the expiry counts from the moment of
         * storing.
         */
        void resetExpirationTime() {
            setExpirationTimeInMilliS(System.currentTimeMillis() + expirationTimeIntervalInMS());
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class GoogleServices extends Expirable {
        /**
         * LocalStorage key for the cached settings.
         */
        private final static String KEY = "firebase-settings";

        @JsonProperty("project_info")
        ProjectInfo projectInfo;

        @JsonProperty("client")
        List<Client> clients;

        @Override
        long expirationTimeIntervalInMS() {
            // 7*24*60*60*1000 = 604,800,000 ms, which still fits in int arithmetic.
            return 7 * 24 * 60 * 60 * 1000;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class SettingResponse {
        @JsonProperty("application_id")
        String applicationId;

        @JsonProperty("config")
        Config config;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Config {
        @JsonProperty("encoded_settings")
        String encodedSettings;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class ProjectInfo {
        /**
         * The project_number value is what gets used as the GCM sender id.
         */
        @JsonProperty("project_number")
        String gcmSenderId;

        @JsonProperty("firebase_url")
        String databaseUrl;

        @JsonProperty("project_id")
        String projectId;

        @JsonProperty("storage_bucket")
        String storageBucket;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Client {

        @JsonProperty("client_info")
        ClientInfo clientInfo;

        @JsonProperty("api_key")
        List<ApiKey> apiKey;

        @JsonIgnoreProperties(ignoreUnknown = true)
        private static class ClientInfo {
            @JsonProperty("mobilesdk_app_id")
            String appId;

        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        private static class ApiKey {
            @JsonProperty("current_key")
            String currentKey;

        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class AuthTokenResponse extends Expirable {
        private final static String KEY = "firebase-auth-token";

        @JsonProperty("id_token")
        String idToken;

        @JsonProperty("access_token")
        String accessToken;

        /**
         * Kept from the reply but not used for expiry; expirationTimeIntervalInMS sets that
         * instead.
         */
        @JsonProperty("expires_in")
        Long expiresIn;

        @JsonProperty("token_type")
        String tokenType;

        @Override
        long expirationTimeIntervalInMS() {
            return 55 * 60 * 1000; // 55 minutes
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class LoginResponse extends Expirable {
        private final static String KEY = "login";

        @JsonProperty("application_id")
        String appId;

        @JsonProperty("client_key")
        String clientKey;

        @JsonProperty("id_token")
        String idToken;

        @Override
        long expirationTimeIntervalInMS() {
            // 70*60*60*1000 = 252,000,000 ms.
            return 70 * 60 * 60 * 1000; // 70 hours
        }
    }

    /**
     * JSON round trip of an Expirable through LocalStorage; callers pass each type's KEY as the
     * storage key.
     */
    private static class LocallyStoredObject<T extends Expirable> {
        T getObject(Context context, String key, TypeReference<T> typeReference) {
            String val = LocalStorage.getInstance().getValue(context, key);
            if (val == null) {
                return null;
            }

            ObjectMapper objectMapper = new ObjectMapper();
            T expirableObject = null;
            try {
                // If reading throws, expirableObject is still null, so the method returns null and
                // the caller downloads again.
                expirableObject = objectMapper.readValue(val, typeReference);
                if (expirableObject.hasExpired()) {
                    return null;
                } else {
                    return expirableObject;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return expirableObject;
        }

        void setObject(Context context, T object, String key) throws JsonProcessingException {
            //Set expiration time
            object.resetExpirationTime();

            //serialize
            ObjectMapper objectMapper = new ObjectMapper();
            String json = objectMapper.writeValueAsString(object);

            // Overwrites any earlier value stored under the key.
            LocalStorage.getInstance().setValue(context, key, json);
        }
    }
}
