/*
 * Lists the devices authorized for the account and lets the user deauthorize one by tapping it.
 * When the activity is created, it either restores the client list from saved state or requests
 * the authorized clients in the background, sorts them, and renders them through setListItems,
 * which shows a placeholder when the list is empty. A tap opens a deauthorize dialog; on success
 * the client is removed from mClients and the list is redrawn, with a message that depends on
 * whether the removed client is this device. The pending request is cancelled in onDestroy, and
 * the current list is written to the saved state.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.AuthorizedDevicesArrayAdapter;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Client;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.rx.FunctionSortClients;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.sellenia.wamp.util.ToastUtils;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AuthorizedDevicesFragment extends BaseFragment
{
    public static final String TAG = AuthorizedDevicesFragment.class.getSimpleName();

    //items
    private List<Client> mClients;
    private AuthorizedDevicesArrayAdapter mAuthorizedDevicesArrayAdapter;

    // widgets
    private ListView mListView;
    private ProgressBar mProgressBar;

    //data loading
    private Subscription mSubscription;


    //Reuses an existing fragment with the same tag, if there is one.
    public static AuthorizedDevicesFragment getInstance(FragmentManager fm)
    {
        AuthorizedDevicesFragment f = (AuthorizedDevicesFragment) fm.findFragmentByTag(TAG);
        if (f == null)
        {
            // A new fragment is only created here, not added to the manager, so the caller must
            // commit the transaction that shows it.
            f = newInstance();
        }
        return f;
    }

    public static AuthorizedDevicesFragment newInstance()
    {
        return new AuthorizedDevicesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // initView must run first, because both the restore path and the request callbacks use the
        // list, the progress bar and the adapter it sets up.
        initView();

        // After recreation a saved list is shown without sending a new request; without one, the
        // list is requested again.
        if (savedInstanceState != null && (mClients = Client.listFromBundle(savedInstanceState)) != null)
        {
            setListItems();
        } else
        {
            // Because map follows observeOn, the FunctionSortClients sort runs on the main thread,
            // after the fetch on the io scheduler.
            mSubscription = MiscFactory.getInstance().getClientsObservable("AUTHORIZED")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map(new FunctionSortClients())
            .subscribe(new BaseObserver<List<Client>>()
            {
                @Override
                public void onNext(List<Client> clients)
                {
                    mClients = clients;
                    setListItems();
                }

                @Override
                public void onError(RestError error)
                {
                    super.onError(error);

                    // A network error shows a network message with an icon; any other error shows
                    // the same empty-list text as an empty result.
                    if (error.isNetworkError())
                    {
                        new PlaceholderUtils.Builder(mListView, mPlaceholderContainer)
                            .setText(R.string.network_error)
                            .setIcon('i')
                            .show();
                    } else
                    {
                        new PlaceholderUtils.Builder(mListView, mPlaceholderContainer)
                            .setText(R.string.no_authorized_devices)
                            .show();
                    }

                    // The spinner is hidden here because setListItems, which otherwise hides it,
                    // is not called on error.
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The request is cancelled only if it is still active, so no callback touches views after
        // the fragment is destroyed.
        if (mSubscription != null && !mSubscription.isUnsubscribed())
        {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        final Client client = mAuthorizedDevicesArrayAdapter.getItem(position);
        // This compares the tapped client's key with this device's id, which selects the wording
        // of the success and failure messages.
        final boolean isCurrentClient = client.getUniqueKey().equals(Utils.getUniqueId());

        DialogFactory.getInstance().showDeauthorizeDeviceDialog(
            getActivity().getSupportFragmentManager(),
            client, new BaseObserver<Void>()
            {
                @Override
                public void onNext(Void aVoid)
                {
                    // The client is removed from the backing list and the list is redrawn from it;
                    // if this leaves the list empty, setListItems shows the placeholder.
                    mClients.remove(client);
                    ToastUtils.show(isCurrentClient ? R.string.deauthorized : R.string.deauthorized_other, Toast.LENGTH_SHORT);
                    setListItems();
                }

                @Override
                public void onError(RestError error)
                {
                    super.onError(error);

                    // An error already marked as handled gets no toast from here.
                    if (error.isHandled())
                    {
                        return;
                    }

                    if (error.isNetworkError())
                    {
                        ToastUtils.showNetworkError();
                    } else
                    {
                        ToastUtils.show(isCurrentClient ? R.string.could_not_deauthorize : R.string.could_not_deauthorize_other,
                                                        Toast.LENGTH_SHORT);
                    }
                }
            });
    }

    private void initView()
    {
        mListView = (ListView) getView().findViewById(R.id.listView);
        mProgressBar = (ProgressBar) getView().findViewById(R.id.progressBar);

        mProgressBar.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);

        mAuthorizedDevicesArrayAdapter = new AuthorizedDevicesArrayAdapter(getActivity());
        mListView.setAdapter(mAuthorizedDevicesArrayAdapter);
        // The fragment itself is the click listener, so taps reach onItemClick.
        mListView.setOnItemClickListener(this);
    }

    public void setListItems()
    {
        // The spinner is hidden in every case, whether the list is empty or not.
        mProgressBar.setVisibility(View.GONE);

        if (mClients == null || mClients.isEmpty())
        {
            new PlaceholderUtils.Builder(mListView, mPlaceholderContainer)
                .setText(R.string.no_authorized_devices)
                .show();
        } else
        {
            // The adapter is cleared before adding, so each call replaces the shown list instead
            // of appending to it.
            mAuthorizedDevicesArrayAdapter.clear();
            mAuthorizedDevicesArrayAdapter.add(mClients);
            mAuthorizedDevicesArrayAdapter.notifyDataSetChanged();

            PlaceholderUtils.hide(mListView, mPlaceholderContainer);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The current list, including any removals made in this session, is saved so that
        // onActivityCreated can restore it without a new request.
        Client.listToBundle(outState, mClients);
    }
}
