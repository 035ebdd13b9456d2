/*
 * Reports a device authorization error, and the positive button opens the list of authorized
 * devices; with only a no-argument constructor, its strings are resolved on every construction.
 */
package com.sellenia.wamp.fragment.dialog;

import com.sellenia.wamp.R;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.util.StringUtils;

public class DeviceAuthorizedErrorDialog extends PromptDialog {

    public DeviceAuthorizedErrorDialog() {
        super(StringUtils.getString(R.string.authorize_error_title),
                StringUtils.getString(R.string.authorize_error),
                StringUtils.getString(R.string.yes),
                StringUtils.getString(R.string.no));
    }

    @Override
    protected void positiveClick() {
        NavigationFactory.getInstance().showAuthorizedDevices(getActivity());
    }
}
