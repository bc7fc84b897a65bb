/*
 * Callback pair for an editor: one reports a finished edit with its option type and value, the
 * other reports a chosen index.
 */
package io.ralvovik.sdk.krumbscapture.editor;

public interface OnEditListener {
    void onEditDone(EditMenu.OptionType optionType, String value);

    void onEditIndex(int index);
}
