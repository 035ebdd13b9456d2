/*
 * Builds a message dialog that explains why an offline track cannot be played. The text is chosen
 * by where the track was stored offline and by whether external storage is in the current list of
 * storage locations.
 */
package com.sellenia.wamp.fragment.dialog;

import android.content.Context;

import com.sellenia.wamp.R;
import com.sellenia.wamp.enums.StorageLocation;
import com.sellenia.wamp.factory.StorageFactory;
import com.sellenia.wamp.factory.TrackFactory;
import com.sellenia.wamp.model.Track;

public class OfflineTrackNotAvailableDialog extends MessageDialog {

    /**
     * This uses MessageDialog's no-argument constructor and sets the protected title and message
     * directly, so there is no listener, links are not clickable and the dialog stays cancelable.
     */
    public OfflineTrackNotAvailableDialog(Context context, Track track) {
        title = context.getString(R.string.offline_track_not_available);

        if (track != null) {
            StorageLocation location = TrackFactory.getInstance().getOfflineTrackStorageLocation(track.getTrackId());

            if (location == StorageLocation.INTERNAL) {
                message = String.format(context.getString(R.string.offline_track_not_available_internal_storage),
                        track.getTitle());
            } else if (location == StorageLocation.EXTERNAL) {
                // For a track stored on external storage, the external-storage text is used only
                // if EXTERNAL is still among the available storage locations; otherwise the
                // not-present text is used.
                if (StorageFactory.getInstance().getStorageLocations().contains(StorageLocation.EXTERNAL)) {
                    message = String.format(context.getString(R.string.offline_track_not_available_external_storage),
                            track.getTitle());
                } else {
                    message = String.format(
                            context.getString(R.string.offline_track_not_available_external_storage_not_present),
                            track.getTitle());
                }
            }
        } else {
            // With no track, the internal-storage text is used, with an empty string in place of
            // the title.
            message = String.format(context.getString(R.string.offline_track_not_available_internal_storage), "");
        }
    }
}
