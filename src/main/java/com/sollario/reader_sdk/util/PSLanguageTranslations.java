/*
 * The reader's texts that the app may replace with its own translations: the double-page prompt's
 * descriptions for adding and removing a bookmark. Null (or empty) means the reader's own strings.
 * (Java: its callers take the texts as checked, non-null strings.)
 */
package com.sollario.reader_sdk.util;

public class PSLanguageTranslations {
    private static final PSLanguageTranslations INSTANCE = new PSLanguageTranslations();

    public String dpsDescriptionBookmark;
    public String dpsDescriptionRemoveBookmark;

    public static PSLanguageTranslations getInstance() {
        return INSTANCE;
    }
}
