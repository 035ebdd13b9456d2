/*
 * Describes one row of a settings screen: a title and description, an optional check state, a
 * progress value, a spinner and a click listener, plus a SettingsItemType. Items are made through
 * the nested Builder, whose values the protected constructor copies one to one. After build,
 * checkedState, description, enabled, progress and the click listener can still change through
 * setters, while title and type are fixed. The Builder never sets the click listener, so it must
 * be attached with setClickListener.
 */
package com.sellenia.wamp.model;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

import com.sellenia.wamp.enums.SettingsItemType;

public class SettingsItem {
    private boolean checkable;
    private boolean checkedState;
    private String description;
    private boolean enabled = true;
    private View.OnClickListener listener;
    private int progress;
    private int progressMax;
    private ArrayAdapter<?> spinnerArrayAdapter;
    private int spinnerArrayResId;
    private boolean spinnerItem = false;
    private int spinnerDefaultValue;
    private String spinnerSelectedItemKey;
    private final SettingsItemType settingsItemType;
    private final String title;

    /**
     * Collects values through chained setters. The Context is kept only to turn string resource
     * ids into text for titles and descriptions, at the moment those setters are called.
     */
    public static class Builder {
        private final Context context;
        private boolean checkable;
        private boolean checkedState;
        private String description;
        private boolean enabled = true;
        private int progress;
        private int progressMax;
        private ArrayAdapter<?> spinnerArrayAdapter;
        private int spinnerArrayResId;
        private int spinnerDefaultValue;
        private boolean spinnerItem;
        private String spinnerSelectedItemKey;
        private SettingsItemType settingsItemType;
        private String title;

        public Builder(Context context, SettingsItemType settingsItemType) {
            this.context = context;
            this.settingsItemType = settingsItemType;
        }

        public Builder setCheckable(boolean b) {
            this.checkable = b;
            return this;
        }

        /**
         * Setting a checked state also marks the item checkable, so setCheckedState(false) gives a
         * checkable, unchecked item even without setCheckable.
         */
        public Builder setCheckedState(boolean b) {
            this.checkable = true;
            this.checkedState = b;
            return this;
        }

        public Builder setDescription(String desc) {
            this.description = desc;
            return this;
        }

        public Builder setDescription(int resId) {
            return setDescription(this.context.getString(resId));
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setProgress(int progress, int progressMax) {
            this.progress = progress;
            this.progressMax = progressMax;
            return this;
        }

        /**
         * Replaces the type given to the constructor; build uses whichever value was set last.
         */
        public Builder setSettingsItemType(SettingsItemType settingsChildItemType) {
            this.settingsItemType = settingsChildItemType;
            return this;
        }

        /**
         * Either spinner source marks the item as a spinner item. When both are set,
         * getSpinnerAdapter prefers the resource id.
         */
        public Builder setSpinnerArrayAdapter(ArrayAdapter<?> spinnerArrayAdapter) {
            this.spinnerArrayAdapter = spinnerArrayAdapter;
            this.spinnerItem = true;
            return this;
        }

        public Builder setSpinnerArrayResId(int spinnerArrayResId) {
            this.spinnerArrayResId = spinnerArrayResId;
            this.spinnerItem = true;
            return this;
        }

        /**
         * spinnerDefaultValue and spinnerSelectedItemKey are passed through unchanged and do not
         * by themselves mark the item as a spinner.
         */
        public Builder setSpinnerDefaultValue(int spinnerDefaultValue) {
            this.spinnerDefaultValue = spinnerDefaultValue;
            return this;
        }

        public Builder setSpinnerSelectedItemKey(String spinnerSelectedItemKey) {
            this.spinnerSelectedItemKey = spinnerSelectedItemKey;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int resId) {
            return setTitle(this.context.getString(resId));
        }

        /**
         * Each call copies the Builder's current values into a new SettingsItem, so later setter
         * calls on the Builder do not change items already built.
         */
        public SettingsItem build() {
            return new SettingsItem(this);
        }
    }

    protected SettingsItem(Builder builder) {
        this.checkedState = builder.checkedState;
        this.description = builder.description;
        this.checkable = builder.checkable;
        this.enabled = builder.enabled;
        this.settingsItemType = builder.settingsItemType;
        this.progress = builder.progress;
        this.progressMax = builder.progressMax;
        this.spinnerArrayAdapter = builder.spinnerArrayAdapter;
        this.spinnerArrayResId = builder.spinnerArrayResId;
        this.spinnerDefaultValue = builder.spinnerDefaultValue;
        this.spinnerItem = builder.spinnerItem;
        this.spinnerSelectedItemKey = builder.spinnerSelectedItemKey;
        this.title = builder.title;
    }

    public boolean getCheckedState() {
        return this.checkedState;
    }

    public View.OnClickListener getClickListener() {
        return this.listener;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public SettingsItemType getSettingsItemType() {
        return this.settingsItemType;
    }

    public String getTitle() {
        return this.title;
    }

    public int getProgress() {
        return this.progress;
    }

    public int getProgressMax() {
        return this.progressMax;
    }

    public boolean isCheckable() {
        return this.checkable;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isSpinnerItem() {
        return this.spinnerItem;
    }

    /**
     * A resource id above 0 wins: every call creates a new ArrayAdapter from that text array with
     * the platform's simple_spinner_item layout. With the default id of 0 the stored adapter is
     * returned, which is null if none was set.
     */
    public ArrayAdapter<?> getSpinnerAdapter(Context context) {
        if (this.spinnerArrayResId > 0) {
            return ArrayAdapter.createFromResource(context, this.spinnerArrayResId, android.R.layout.simple_spinner_item);
        }
        return this.spinnerArrayAdapter;
    }

    public int getSpinnerDefaultValue() {
        return this.spinnerDefaultValue;
    }

    public String getSpinnerSelectedItemKey() {
        return this.spinnerSelectedItemKey;
    }

    /**
     * Flips the stored flag only; it does not consult isCheckable.
     */
    public void toggleCheckedState() {
        this.checkedState = !this.checkedState;
    }

    /**
     * Reports true exactly when a click listener has been attached.
     */
    public boolean toggleOnParentClick() {
        return this.listener != null;
    }

    public void setCheckedState(boolean checkedState) {
        this.checkedState = checkedState;
    }

    public void setClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
