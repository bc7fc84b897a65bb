/*
 * Immutable list row holding a name and an optional detail, both set once in the constructor.
 */
package io.ralvovik.sdk.krumbscapture.editor;

/**
 * One row of an edit list: a value and an optional detail line.
 */
public class EditProbe {

    private final String name;
    private final String detail;

    public EditProbe(String name, String detail) {
        this.name = name;
        this.detail = detail;
    }

    public String getName() {
        return name;
    }

    public String getDetail() {
        return detail;
    }
}
