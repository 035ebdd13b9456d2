/*
 * Notified after an upgrade to HiFi has completed.
 */
package com.sellenia.wamp.interfaces;

public interface HiFiUpgradedListener {
    void onHiFiUpgraded();
}
