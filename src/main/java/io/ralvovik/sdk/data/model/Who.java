/*
 * Holds the creators of a media and the people involved in it, as lists of RalvovikUser stored as
 * passed in, not copied.
 */
package io.ralvovik.sdk.data.model;

import io.ralvovik.sdk.RalvovikUser;

import java.util.List;

/**
 * The people behind a media: who created it and who is involved. Written through its fields.
 */
public class Who {

    private List<RalvovikUser> creators;

    private List<RalvovikUser> involved;

    public Who(List<RalvovikUser> creators, List<RalvovikUser> involved) {
        this.creators = creators;
        this.involved = involved;
    }
}
