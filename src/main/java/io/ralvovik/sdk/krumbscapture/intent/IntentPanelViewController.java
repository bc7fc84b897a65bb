/*
 * Collects intent categories through a builder and turns them into the title/fragment entry list
 * that IntentPanelController reads. build sorts the categories by their natural order and creates
 * one entry per category. Each entry's panel fragment carries the category's emojis, name,
 * location hints and preferred camera, plus the builder's theme name and shared panel config. The
 * private constructor makes the builder the only way to obtain an instance.
 */
package io.ralvovik.sdk.krumbscapture.intent;

import android.content.Context;

import io.ralvovik.sdk.intentskit.IntentCategory;
import io.ralvovik.sdk.krumbscapture.fragment.IntentPanelFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IntentPanelViewController {

    /**
     * This is the same list object build created, returned directly by entries().
     */
    private final List<Entry> intentEntryList;

    private IntentPanelViewController(IntentPanelViewControllerBuilder builder) {

        this.intentEntryList = builder.intentEntryList;

    }

    public List<Entry> entries() {
        return this.intentEntryList;
    }

    public static class Entry {

        public IntentPanelFragment intentPanelFragment;
        public String title;

    }

    public static class IntentPanelViewControllerBuilder {

        /**
         * Categories are kept as added, including duplicates, until build sorts them.
         */
        private final List<IntentCategory> intentCategoryList = new ArrayList<>();
        private IntentPanelFragment.IntentPanelConfig intentPanelConfig;
        private List<Entry> intentEntryList;
        private String themeName;


        public IntentPanelViewControllerBuilder() {}

        public IntentPanelViewControllerBuilder intentCategory(IntentCategory intentCategory) {
            this.intentCategoryList.add(intentCategory);
            return this;
        }

        public IntentPanelViewControllerBuilder intentFragmentConfig(IntentPanelFragment.IntentPanelConfig intentPanelConfig) {
            this.intentPanelConfig = intentPanelConfig;
            return this;
        }

        public IntentPanelViewControllerBuilder themeName(String themeName) {
            this.themeName = themeName;
            return this;
        }

        public IntentPanelViewController build(Context context) {

            // Tab order therefore follows IntentCategory's compareTo, not the order of
            // intentCategory calls.
            Collections.sort(this.intentCategoryList);

            List<Entry> entryList = new ArrayList<>();
            for (IntentCategory intentCategory : this.intentCategoryList) {
                Entry entry = new Entry();
                entry.title = intentCategory.getName();
                try {
                    // The theme name and config are passed as set on the builder, so they are null
                    // if their setters were never called.
                    entry.intentPanelFragment = new IntentPanelFragment.IntentPanelFragmentBuilder().intentEmojis(intentCategory.getIntents()).intentCategoryName(intentCategory.getName()).themeName(themeName).intentFragmentConfig(intentPanelConfig).preferredLocationCategory((ArrayList) intentCategory.getLocationCategoryHints()).preferredCamera(intentCategory.getPreferred_camera()).build();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                entryList.add(entry);
            }

            this.intentEntryList = entryList;
            return new IntentPanelViewController(this);
        }
    }
}
