package io.ralvovik.sdk;

/**
 * This interface is used to implement the basic methods which give information about a theme.
 * An implementation of this interface is used to provide themes to ralvovik SDK.
 * The 'assetDirectoryName' method defines the themes directory where all the required assets (like emojis, intent category icons) for that theme reside. This must be a location under the assets root.
 */
public interface RalvovikIntentTheme {

    /**
     * This method should return the name of the intent theme.
     *
     * @return The name of the theme
     */
    public String themeName();

    /**
     * This method should return the name of the MAIN directory which contains all assets for this theme
     *
     * @return Name of directory containing the assets for this theme.
     */
    public String assetDirectoryName();
}
