package com.sellenia.wamp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.enums.RepeatMode;
import com.sellenia.wamp.enums.SettingsItemType;
import com.sellenia.wamp.enums.SoundQuality;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.PlayQueueFactory;
import com.sellenia.wamp.model.SettingsItem;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.SecurePreferences;

/**
 * Settings rows. SECTION items are headings; every other item shows its title and description,
 * plus a check box when checkable, a spinner when it is a spinner item and a seek bar when it has a
 * progress maximum.
 *
 * Row clicks are left to the list's item click listener. A check box takes clicks itself only when
 * the item has a click listener; otherwise the row click toggles the item and the list is redrawn.
 * Spinner and seek bar changes are stored here, since no click reaches the list for them.
 */
public class SettingsItemArrayAdapter<T extends SettingsItem> extends BaseArrayAdapter<T> {
    private static final int TYPE_SECTION = 0;
    private static final int TYPE_ITEM = 1;

    private final int colorSecondaryText;

    public SettingsItemArrayAdapter(Context context) {
        super(context, R.layout.list_item_settings);

        colorSecondaryText = context.getResources().getColor(R.color.secondary_text);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getSettingsItemType() == SettingsItemType.SECTION ? TYPE_SECTION : TYPE_ITEM;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Headings and plain text rows cannot be clicked, nor can disabled items.
     */
    @Override
    public boolean isEnabled(int position) {
        SettingsItem settingsItem = getItem(position);

        switch (settingsItem.getSettingsItemType()) {
            case SECTION:
            case TEXT:
                return false;

            default:
                return settingsItem.isEnabled();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingsItem settingsItem = getItem(position);

        if (getItemViewType(position) == TYPE_SECTION) {
            TextView title = (TextView) (convertView != null ? convertView :
                    inflater.inflate(R.layout.list_item_settings_section, parent, false));
            title.setText(settingsItem.getTitle());

            return title;
        }

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);

            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.settingsTitle);
            holder.description = (TextView) convertView.findViewById(R.id.settingsDescription);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.settingsCheckBox);
            holder.spinner = (Spinner) convertView.findViewById(R.id.settingsSpinner);
            holder.seekBar = (SeekBar) convertView.findViewById(R.id.settingsSeekBar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        boolean enabled = settingsItem.isEnabled();

        holder.title.setText(settingsItem.getTitle());
        holder.title.setTextColor(enabled ? colorMainText : colorMainTextDisabled);

        String description = settingsItem.getDescription();
        holder.description.setText(description);
        holder.description.setTextColor(enabled ? colorSecondaryText : colorMainTextDisabled);
        holder.description.setVisibility(description != null && !description.isEmpty() ? View.VISIBLE : View.GONE);

        bindCheckBox(holder.checkBox, settingsItem);
        bindSpinner(holder.spinner, settingsItem);
        bindSeekBar(holder.seekBar, settingsItem);

        return convertView;
    }

    private void bindCheckBox(CheckBox checkBox, SettingsItem settingsItem) {
        if (!settingsItem.isCheckable()) {
            checkBox.setVisibility(View.GONE);
            return;
        }

        checkBox.setVisibility(View.VISIBLE);
        checkBox.setChecked(settingsItem.getCheckedState());
        checkBox.setEnabled(settingsItem.isEnabled());

        // setOnClickListener makes a view clickable even for a null listener, so clickable is set
        // afterwards.
        checkBox.setOnClickListener(settingsItem.getClickListener());
        checkBox.setClickable(settingsItem.getClickListener() != null);
    }

    private void bindSpinner(Spinner spinner, final SettingsItem settingsItem) {
        ArrayAdapter<?> spinnerAdapter = settingsItem.isSpinnerItem() ? settingsItem.getSpinnerAdapter(getContext()) : null;

        if (spinnerAdapter == null) {
            spinner.setOnItemSelectedListener(null);
            spinner.setVisibility(View.GONE);
            return;
        }

        // The listener of a recycled row must not see the selection made for this item.
        spinner.setOnItemSelectedListener(null);
        spinner.setVisibility(View.VISIBLE);

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setEnabled(settingsItem.isEnabled());

        // A stored position beyond the entries, e.g. lossless after the subscription lost it,
        // shows the last entry.
        int selection = Math.max(0, Math.min(getSpinnerSelection(settingsItem), spinnerAdapter.getCount() - 1));
        spinner.setSelection(selection, false);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Setting the adapter and the selection also reports a selection; only a change
                // is stored.
                if (position != getSpinnerSelection(settingsItem)) {
                    setSpinnerSelection(settingsItem, position, parent.getItemAtPosition(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void bindSeekBar(SeekBar seekBar, final SettingsItem settingsItem) {
        if (settingsItem.getProgressMax() <= 0) {
            seekBar.setOnSeekBarChangeListener(null);
            seekBar.setVisibility(View.GONE);
            return;
        }

        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setVisibility(View.VISIBLE);
        seekBar.setMax(settingsItem.getProgressMax());
        seekBar.setProgress(settingsItem.getProgress());
        seekBar.setEnabled(settingsItem.isEnabled());

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    settingsItem.setProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Stored once the finger is lifted, not for every step on the way.
                setProgress(settingsItem, seekBar.getProgress());
            }
        });
    }

    /**
     * Repeat mode lives in the play queue; every other spinner stores its position under the
     * item's key.
     */
    private int getSpinnerSelection(SettingsItem settingsItem) {
        if (settingsItem.getSettingsItemType() == SettingsItemType.REPEAT) {
            return PlayQueueFactory.getInstance().getRepeat().ordinal();
        }

        return SecurePreferences.getInstance().getInt(settingsItem.getSpinnerSelectedItemKey(), settingsItem.getSpinnerDefaultValue());
    }

    private void setSpinnerSelection(SettingsItem settingsItem, int position, Object selectedItem) {
        LocalyticsService localyticsService = LocalyticsService.getInstance();

        if (settingsItem.getSettingsItemType() == SettingsItemType.REPEAT) {
            RepeatMode repeatMode = RepeatMode.values()[position];
            PlayQueueFactory.getInstance().setRepeat(repeatMode);
            localyticsService.tagEventSettings(LocalyticsService.ATTRIBUTE_SETTINGS_REPEAT, repeatMode);
            return;
        }

        SecurePreferences.getInstance()
                .putInt(settingsItem.getSpinnerSelectedItemKey(), position)
                .apply();

        switch (settingsItem.getSettingsItemType()) {
            case SOUND_QUALITY_STREAMING_WIFI:
                localyticsService.tagEventSettings(LocalyticsService.ATTRIBUTE_SETTINGS_STREAMING_QUALITY_WIFI, SoundQuality.getEnum(position));
                break;

            case SOUND_QUALITY_STREAMING_MOBILE:
                localyticsService.tagEventSettings(LocalyticsService.ATTRIBUTE_SETTINGS_STREAMING_QUALITY_MOBILE, SoundQuality.getEnum(position));
                break;

            case SOUND_QUALITY_OFFLINE:
                localyticsService.tagEventSettings(LocalyticsService.ATTRIBUTE_SETTINGS_OFFLINE_QUALITY, SoundQuality.getEnum(position));
                break;

            case STORAGE_LOCATION:
                localyticsService.tagEventSettings(LocalyticsService.ATTRIBUTE_SETTINGS_STORAGE, String.valueOf(selectedItem));
                break;

            default:
                break;
        }
    }

    private void setProgress(SettingsItem settingsItem, int progress) {
        settingsItem.setProgress(progress);

        switch (settingsItem.getSettingsItemType()) {
            case CROSSFADE_DURATION:
                // Stored in seconds, the unit the player reads.
                SecurePreferences.getInstance()
                        .putInt("crossfade_duration_seconds", progress)
                        .apply();
                // The running player takes it in milliseconds.
                MusicFactory.getAudioPlayer().setCrossfadeDuration(progress * 1000L);
                LocalyticsService.getInstance().tagEventSettings(LocalyticsService.ATTRIBUTE_SETTINGS_CROSSFADE, progress);
                break;

            default:
                break;
        }
    }

    private static class ViewHolder {
        private TextView title;
        private TextView description;
        private CheckBox checkBox;
        private Spinner spinner;
        private SeekBar seekBar;
    }
}
