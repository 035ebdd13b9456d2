/*
 * List-screen callbacks: loading toggles, network or text errors, appending items of type T, and
 * end-of-data signals.
 */
package com.sellenia.wamp.views;

import java.util.List;

public interface CollectionView<T> {
    void showLoading();

    void hideLoading();

    void showNetworkError();

    void showError(String errorMsg);

    void setAllDataLoaded();

    void addItems(List<T> items);

    void setDoneLoading();
}
