/*
 * Shows the tracks of one playlist, identified by a uuid, in a drag-and-drop list that supports
 * context menus and an edit mode for reordering and removing tracks. loadData subscribes mObserver
 * to the playlist observable on an IO thread and delivers results on the main thread, where
 * mObserver stores mPlaylist and fills the adapter through setItems. In edit mode the
 * TouchInterceptor calls drop and remove. drop reorders the adapter first and undoes the move if
 * the server call fails, while a 412 status reloads the playlist with a sync step instead. When a
 * header view is set, each ListView position is one ahead of the adapter position, so every
 * handler subtracts one.
 */
package com.sellenia.wamp.fragment.playlist;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.track.PlaylistTrackArrayAdapter;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.enums.PlayContext;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.PlaylistFactory;
import com.sellenia.wamp.fragment.TracksFragment;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.rx.ActionDismissDialog;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ContextMenuUtils;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.sellenia.wamp.util.ToastUtils;
import com.sellenia.wamp.widgets.TouchInterceptor;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PlaylistTracksFragment extends TracksFragment<Track>
		implements TouchInterceptor.RemoveListener, TouchInterceptor.DropListener {

	public static final String TAG = PlaylistTracksFragment.class.getSimpleName();

	private static final String ARG_UUID = "uuid";

	private Playlist mPlaylist;

	private PlaylistTrackArrayAdapter<Track> mPlaylistTracksAdapter;
	private TouchInterceptor mListView;
	private View mHeaderView;

	private String mUuid;
	private boolean mEditMode;

	/**
	 * The "scrollable" flag is stored next to the uuid so the base class can read both from the
	 * arguments.
	 */
	public static PlaylistTracksFragment newInstance(String uuid) {
		PlaylistTracksFragment fragment = new PlaylistTracksFragment();
		Bundle args = new Bundle();
		args.putString(ARG_UUID, uuid);
		args.putBoolean("scrollable", true);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * A fragment already registered under TAG is returned unchanged, and the uuid passed in is not
	 * applied to it; only when none exists is a new one created and committed.
	 */
	public static PlaylistTracksFragment showInstance(FragmentManager fragmentManager, String uuid, int containerViewId) {
		PlaylistTracksFragment fragment = (PlaylistTracksFragment) fragmentManager.findFragmentByTag(TAG);
		if (fragment == null) {
			fragment = newInstance(uuid);
			fragmentManager
					.beginTransaction()
					.replace(containerViewId, fragment, TAG)
					.commit();
		}
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.drag_n_drop_list, container, false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context item selections reach every fragment, so returning false for another group lets
		// the fragment that built the menu handle it.
		if (item.getGroupId() != getUniqueGroupId()) {
			return false;
		}

		LocalyticsService.getInstance().setCurrentSection(getSectionName());

		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The header takes ListView position 0, so with a header, menu position 3 is adapter item
		// 2.
		int position = mHeaderView != null ? menuInfo.position - 1 : menuInfo.position;
		Track track = mPlaylistTracksAdapter.getItem(position);

		if (item.getItemId() == R.id.action_remove_from_playlist) {
			remove(position);
			LocalyticsService.getInstance().tagEventContextMenuSummary(
					"Remove From Playlist", track.getTrackId(), track.getTitle(), "Track");
			return true;

		} else {
			return ContextMenuUtils.handleTrackContextItem(item.getItemId(), track, getActivity(),
					getPlayContext(), getPlayContextId());
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (!isEditMode()) {
			AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int position = mHeaderView != null ? contextMenuInfo.position - 1 : contextMenuInfo.position;
			Track track = mPlaylistTracksAdapter.getItem(position);

			ContextMenuUtils.createContextMenuForTrack(getActivity().getMenuInflater(), menu, track, getUniqueGroupId());

			// The remove action is shown only when the logged-in user's id matches the playlist's
			// profile id.
			if (UserSession.getInstance().isLoggedIn() && (mPlaylist.getProfileId() == UserSession.getInstance().getLogin().getUserId())) {
				menu.findItem(R.id.action_remove_from_playlist).setVisible(true);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (!isEditMode()) {
			LocalyticsService.getInstance().setCurrentSection(getSectionName());

			// Playback starts at the clicked track and runs to the end of the list; with a header,
			// clicking position 4 of 10 tracks plays adapter items 3 through 9.
			int startPosition = mHeaderView != null ? position - 1 : position;
			List<Track> trackList = mPlaylistTracksAdapter.getAllItems().subList(startPosition, mPlaylistTracksAdapter.getCount());
			MusicFactory.getInstance().playTracks(trackList, PlayContext.PLAYLIST, mPlaylist.getUuid());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The add-to-playlist observer is registered only while the fragment is resumed and is
		// cleared again in onPause.
		PlaylistFactory.getInstance().getAddToPlaylistHelper().setAddToPlaylistObserver(addToPlaylistObserver);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The saved position is restored by setSelection in setItems after the next load.
		putFirstVisiblePosition(mListView.getFirstVisiblePosition());

		PlaylistFactory.getInstance().getAddToPlaylistHelper().setAddToPlaylistObserver(null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys match the ones read back in loadBundleData.
		outState.putBoolean("is_edit_mode", isEditMode());
		outState.putString(ARG_UUID, mUuid);
		Playlist.toBundle(outState, mPlaylist);
	}

	@Override
	public String getPlaceholderText() {
		return getString(R.string.no_playlist_tracks);
	}

	@Override
	public PlayContext getPlayContext() {
		return PlayContext.PLAYLIST;
	}

	@Override
	public String getPlayContextId() {
		return mUuid;
	}

	@Override
	public String getSectionName() {
		return "Tracks";
	}

	@Override
	public String getUniqueFragmentId() {
		return String.format("%s_%s", super.getUniqueFragmentId(), "_" + mUuid + "_" + mEndless + "_" + mScrollable);
	}

	@Override
	protected void initAdapters() {
		mPlaylistTracksAdapter = new PlaylistTrackArrayAdapter<>(getActivity());
	}

	@Override
	protected void initView() {
		mListView = (TouchInterceptor) getView().findViewById(R.id.listView);
		mProgressBar = (ProgressBar) getView().findViewById(R.id.progressBar);

		if (mHeaderView != null) {
			mListView.addHeaderView(mHeaderView, null, false);
			mListView.setHasHeader(true);
		}

		mListView.setAdapter(mPlaylistTracksAdapter);
		mListView.setOnItemClickListener(this);

		mListView.setOnCreateContextMenuListener(this);

		// An edit mode restored from the bundle is reapplied by a single toggle on the adapter
		// just created in initAdapters.
		if (mEditMode) {
			toggleEditMode();
		}
	}

	@Override
	protected void loadBundleData(Bundle savedInstanceState) {
		super.loadBundleData(savedInstanceState);

		mEditMode = savedInstanceState.getBoolean("is_edit_mode");
		mPlaylist = Playlist.fromBundle(savedInstanceState);
		mUuid = savedInstanceState.getString(ARG_UUID);
	}

	@Override
	protected void loadData() {
		mSubscription = PlaylistFactory.getInstance()
				.getPlaylistObservable(mUuid)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(mObserver);
	}

	/**
	 * Same as loadData, except the playlist passes through the sync action before mObserver sees
	 * it; used after a 412 response.
	 */
	private void loadDataAndSync() {
		mSubscription = PlaylistFactory.getInstance()
				.getPlaylistObservable(mUuid)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnNext(PlaylistFactory.syncPlaylistAsyncAction())
				.subscribe(mObserver);
	}

	@Override
	protected void setItems(List<Track> items) {
		// Results can arrive after the fragment is detached, so nothing is updated then.
		if (!isAdded()) {
			return;
		}

		// An empty or null result shows the placeholder only if the list is already empty, so
		// tracks already on screen stay visible.
		if (items == null || items.isEmpty()) {
			if (mPlaylistTracksAdapter.getCount() == 0) {
				setNoContent();
			}

		} else {
			mPlaylistTracksAdapter.clear();
			mPlaylistTracksAdapter.add(items);
			mPlaylistTracksAdapter.notifyDataSetChanged();

			mListView.setSelection(getFirstVisiblePosition());
			// Any pending delete state in the list view is cleared once fresh items are shown.
			mListView.setIsDeleting(false);
			PlaceholderUtils.hide(mListView, mPlaceholderContainer);
		}
	}

	private void setNoContent() {
		new PlaceholderUtils.Builder(mListView, mPlaceholderContainer)
				.setText(getPlaceholderText())
				.show();

		// The placeholder is pushed below the header by the header's height, which is only known
		// after layout; the listener removes itself so it runs once.
		if (mHeaderView != null) {
			mHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					mHeaderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

					ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mPlaceholderContainer.getLayoutParams();
					layoutParams.topMargin = mHeaderView.getHeight();
					mPlaceholderContainer.setLayoutParams(layoutParams);
				}
			});
		}
	}

	@Override
	protected void setItemsFromBundle(Bundle savedInstanceState) {
		// Rebuilds the list from the playlist restored in loadBundleData, without a network
		// request.
		List<Track> trackList = mPlaylist.getTracks();
		setItems(trackList);
	}

	@Override
	public void startLoading() {
		mListView.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void stopLoading() {
		mListView.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
	}

	public boolean isEditMode() {
		// Reports false before initAdapters has created the adapter.
		return mPlaylistTracksAdapter != null && mPlaylistTracksAdapter.isEditMode();
	}

	public void toggleEditMode() {
		mPlaylistTracksAdapter.toggleEditMode();
		mPlaylistTracksAdapter.notifyDataSetChanged();
		// Fast scroll is off in edit mode, and the drop and remove listeners are attached only in
		// edit mode, so dragging has no effect outside it.
		mListView.setFastScrollEnabled(!isEditMode());

		mListView.setDropListener(isEditMode() ? this : null);
		mListView.setRemoveListener(isEditMode() ? this : null);

		// The options menu is rebuilt so it can reflect the new edit mode.
		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Reloads the playlist whenever a track is added to a playlist while this fragment is resumed.
	 */
	BaseObserver<Playlist> addToPlaylistObserver = new BaseObserver<Playlist>() {
		@Override
		public void onNext(Playlist playlist) {
			loadData();
		}
	};

	BaseObserver<Playlist> mObserver = new BaseObserver<Playlist>() {
		@Override
		public void onNext(Playlist playlist) {
			// A null playlist keeps the current list but still ends the loading state.
			if (playlist != null) {
				mPlaylist = playlist;
				setItems(playlist.getTracks());
			}

			stopLoading();
		}

		@Override
		public void onError(RestError e) {
			super.onError(e);

			// Network failures get their own placeholder; any other error falls back to the
			// empty-playlist placeholder.
			if (e.isNetworkError()) {
				new PlaceholderUtils.Builder(mListView, mPlaceholderContainer)
						.setText(R.string.network_error)
						.setIcon('i')
						.show();
			} else {
				setNoContent();
			}

			mProgressBar.setVisibility(View.GONE);
		}
	};


	/**
	 * Delete a selected track from the playlist
	 */
	@Override
	public void remove(int pos) {
		// The dialog performs the removal. onNext receives the index to remove from the adapter,
		// and indices outside 0 to count-1 are ignored.
		DialogFactory.getInstance().showRemoveFromPlaylistDialog(getActivity().getSupportFragmentManager(), mPlaylist, pos, new BaseObserver<Integer>() {
			@Override
			public void onError(RestError e) {
				super.onError(e);

				// A 412 response that the base observer did not handle reloads and syncs the
				// playlist instead of keeping the local list.
				if (!e.isHandled() && e.getStatus() == 412) {
					loadDataAndSync();
				}
			}

			@Override
			public void onNext(Integer index) {
				if (index >= 0 && index < mPlaylistTracksAdapter.getCount()) {
					mPlaylistTracksAdapter.remove(index.intValue());
				}
			}
		});

		// The deleting flag is cleared right away, without waiting for the dialog's result.
		mListView.setIsDeleting(false);
	}

	@Override
	public void drop(int from, int to) {
		// A negative target clamps to the top of the list.
		if (to < 0) {
			to = 0;
		}

		if (from != to) {
			// The adapter is reordered before the server call; moving from 5 to 2 removes the
			// track at 5 and inserts it at 2.
			Track track = mPlaylistTracksAdapter.getItem(from);
			mPlaylistTracksAdapter.remove(from);
			mPlaylistTracksAdapter.insert(track, to);

			// A final copy of the target index lets the error handler undo the move.
			final int insertPosition = to;
			DialogFragment reorderProgressDialog = DialogFactory.getInstance().showProgressDialog(getActivity()
					.getSupportFragmentManager(), R.string.reordering_playlist);

			// The progress dialog is dismissed when the reorder call terminates, whether it
			// completes or fails.
			PlaylistFactory.getInstance().getReorderPlaylistTrackObservable(mPlaylist, from, to)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.doOnTerminate(new ActionDismissDialog(reorderProgressDialog))
					.subscribe(new BaseObserver<Playlist>() {
						@Override
						public void onError(RestError e) {
							super.onError(e);

							// Unhandled errors show a toast; a network error gets its own message.
							if (!e.isHandled()) {
								if (e.isNetworkError()) {
									ToastUtils.showNetworkError();
								} else {
									ToastUtils.show(R.string.could_not_reorder_track, Toast.LENGTH_SHORT);
								}
							}

							// On an unhandled 412 the server list is reloaded and synced. Every
							// other error moves the track from insertPosition back to from,
							// reversing the optimistic reorder.
							if (!e.isHandled() && e.getStatus() == 412) {
								loadDataAndSync();

							} else {
								if (mPlaylist != null) {
									Track track = mPlaylistTracksAdapter.getItem(insertPosition);
									mPlaylistTracksAdapter.remove(insertPosition);
									mPlaylistTracksAdapter.insert(track, from);
								}
							}
						}
					});
		}
	}

	@Override
	public void setHeader(View header) {
		// The header is added to the list only in initView, so it must be set before that runs.
		mHeaderView = header;
	}
}
