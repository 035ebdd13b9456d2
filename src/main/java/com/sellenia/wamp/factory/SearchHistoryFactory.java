/*
 * Lazily created singleton that runs search-history database work in background tasks and reports
 * through listener callbacks. Adding has no callback; clearing and reading call their listener
 * after the work finishes, and skip it when the listener is null. clearSearchHistory is the
 * synchronous form, which the clear task also calls from its background work.
 */
package com.sellenia.wamp.factory;

import com.sellenia.wamp.async.ParallelAsyncTask;
import com.sellenia.wamp.database.dao.SearchHistoryDao;
import com.sellenia.wamp.interfaces.SearchHistoryClearedListener;
import com.sellenia.wamp.interfaces.SearchHistoryRetrievedListener;
import com.sellenia.wamp.model.SearchHistoryItem;

import java.util.List;

public class SearchHistoryFactory {

    private static SearchHistoryFactory instance;

    private SearchHistoryFactory() {
    }

    /**
     * Created on first use; there is no separate initialize step as in PlayQueueFactory.
     */
    public static SearchHistoryFactory getInstance() {
        if (instance == null) {
            instance = new SearchHistoryFactory();
        }

        return instance;
    }

    public void addSearchHistoryAsync(SearchHistoryItem item) {
        new AddSearchHistoryTask(item).executeParallel();
    }

    public void clearSearchHistoryAsync(SearchHistoryClearedListener listener) {
        new ClearSearchHistoryTask(listener).executeParallel();
    }

    /**
     * Touches the database on the caller's thread; clearSearchHistoryAsync is the variant that
     * runs it in the background.
     */
    public void clearSearchHistory() {
        SearchHistoryDao.clearSearchHistory();
    }

    /**
     * The offline flag is passed straight to SearchHistoryDao.getSearchHistory, which decides what
     * it filters.
     */
    public void getSearchHistoryAsync(SearchHistoryRetrievedListener listener, boolean offline) {
        new GetSearchHistoryTask(listener, offline).executeParallel();
    }

    private class AddSearchHistoryTask extends ParallelAsyncTask<Void, Void, Void> {
        private SearchHistoryItem searchHistoryItem;

        public AddSearchHistoryTask(SearchHistoryItem searchHistoryItem) {
            this.searchHistoryItem = searchHistoryItem;
        }

        @Override
        protected Void doInBackground(Void... params) {
            SearchHistoryDao.addSearchHistory(searchHistoryItem);
            return null;
        }
    }

    private class ClearSearchHistoryTask extends ParallelAsyncTask<Void, Void, Void> {

        private SearchHistoryClearedListener listener;

        public ClearSearchHistoryTask(SearchHistoryClearedListener listener) {
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            SearchHistoryFactory.this.clearSearchHistory();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (listener != null) {
                listener.onSearchHistoryCleared();
            }
        }
    }

    private class GetSearchHistoryTask extends ParallelAsyncTask<Void, Void, List<SearchHistoryItem>> {

        private SearchHistoryRetrievedListener listener;

        private boolean offline;

        public GetSearchHistoryTask(SearchHistoryRetrievedListener listener, boolean offline) {
            this.listener = listener;
            this.offline = offline;
        }

        @Override
        protected List<SearchHistoryItem> doInBackground(Void... params) {
            return SearchHistoryDao.getSearchHistory(offline);
        }

        @Override
        protected void onPostExecute(List<SearchHistoryItem> searchHistories) {
            if (listener != null) {
                listener.onSearchHistoryRetrieved(searchHistories);
            }
        }
    }

}
