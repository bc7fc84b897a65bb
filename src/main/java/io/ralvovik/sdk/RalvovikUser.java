/*
 * Builds user records through RalvovikUserBuilder, whose chained setters fill fields that build()
 * copies into an immutable RalvovikUser. If no user name is given but an email is, the email
 * becomes the user name. buildAnonymous instead sets the user name to an ID kept in the default
 * shared preferences, together with fixed first and last names, so one device gets the same
 * anonymous user name across runs.
 */
package io.ralvovik.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

/**
 * A user object class used to pass user details to RalvovikSDK. The proper way to create a user object is to use the RalvovikUserBuilder function.
 */

public class RalvovikUser {


    /**
     * The JsonProperty names set the keys Jackson writes for these fields; email has no
     * annotation, so its key comes from its name.
     */
    @JsonProperty("username")
    private final
    String userName;

    private final
    String email;

    @JsonProperty("phone_number")
    private final
    String phoneNumber;

    @JsonProperty("first_name")
    private final
    String firstName;

    @JsonProperty("last_name")
    private final
    String lastName;

    public String getEmail() {

        return email;
    }

    public String getUserName() {

        return userName;
    }


    public String getFirstName() {

        return firstName;
    }

    public String getLastName() {

        return lastName;
    }

    public String getPhoneNumber() {

        return phoneNumber;
    }

    private RalvovikUser(RalvovikUserBuilder builder) {

        this.email = builder.email;
        // Repeats the fallback from build(), so the rule holds whatever state the builder is in:
        // email "x" with no user name gives user name "x", and if both are null the user name
        // stays null.
        this.userName = (builder.userName == null && builder.email != null) ? builder.email : builder.userName;
        this.phoneNumber = builder.phoneNumber;
        this.firstName = builder.firstName;
        this.lastName = builder.lastName;
    }

    public static class RalvovikUserBuilder {

        private final String RALVOVIK_USER_ANON_ID = "io.ralvovik.sdk.android.AnonymousUserID";
        private final String RALVOVIK_USER_ANON_FN = "Anon";
        private final String RALVOVIK_USER_ANON_SN = "Y Mous";

        private String userName;
        private String firstName;
        private String lastName;
        private String email;
        private String phoneNumber;

        public RalvovikUserBuilder() {
        }

        public RalvovikUserBuilder email(String email) {

            this.email = email;
            return RalvovikUserBuilder.this;
        }

        public RalvovikUserBuilder firstName(String fn) {

            this.firstName = fn;
            return RalvovikUserBuilder.this;
        }

        public RalvovikUserBuilder lastName(String sn) {

            this.lastName = sn;
            return RalvovikUserBuilder.this;
        }

        public RalvovikUserBuilder userName(String username) {

            this.userName = username;
            return RalvovikUserBuilder.this;
        }

        public RalvovikUserBuilder phoneNumber(String phoneNumber) {

            this.phoneNumber = phoneNumber;
            return RalvovikUserBuilder.this;
        }

        private String getAnonymousID(Context context) {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing key returns the empty default, so empty means no ID yet; a new random UUID
            // is then stored with apply(), which writes to disk in the background while the new
            // value is readable at once.
            String anonId = settings.getString(RALVOVIK_USER_ANON_ID, "");

            if (anonId.equals("")) {
                anonId = UUID.randomUUID().toString();
                settings.edit().putString(RALVOVIK_USER_ANON_ID, anonId).apply();
            }

            return anonId;
        }

        /**
         * Overwrites the builder's user name, first name and last name, so values set earlier for
         * those fields are lost, while an email set earlier is kept.
         */
        public RalvovikUser buildAnonymous(Context context) {

            return userName(getAnonymousID(context))
                    .firstName(RALVOVIK_USER_ANON_FN)
                    .lastName(RALVOVIK_USER_ANON_SN)
                    .build();
        }

        /**
         * Changes the builder itself: after build() the email stays in userName, so later builds
         * keep that user name even if the email is changed.
         */
        public RalvovikUser build() {
            if (userName == null && email !=null){
                userName = email;
            }
            return new RalvovikUser(RalvovikUserBuilder.this);
        }

    }
}
