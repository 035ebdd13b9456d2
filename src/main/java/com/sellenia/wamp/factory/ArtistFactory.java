/*
 * Builds RxJava observables that fetch an artist's record, albums, biography, similar artists,
 * videos, store link and tweets, and that add or remove favorites. Most methods wrap a blocking
 * ArtistService or UserService call in Observable.create. These emit one value and complete, or
 * print a RestError's stack trace and pass it to onError. These create-based observables do their
 * work on whichever thread subscribes, since no scheduler is set here. Favorites live both in
 * RuntimeCache and in ArtistDao, and the add and remove paths update both only after the server
 * call succeeds.
 */
package com.sellenia.wamp.factory;

import android.net.Uri;

import com.sellenia.wamp.cache.RuntimeCache;
import com.sellenia.wamp.database.dao.ArtistDao;
import com.sellenia.wamp.enums.SiteName;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.model.ArtistBiography;
import com.sellenia.wamp.model.FavoriteArtist;
import com.sellenia.wamp.model.JsonList;
import com.sellenia.wamp.model.Link;
import com.sellenia.wamp.model.Video;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.ArtistService;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.service.TwitterService;
import com.sellenia.wamp.service.UserService;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.List;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

public class ArtistFactory {
	/**
	 * Shared instance, built on the first getInstance call.
	 */
	private static ArtistFactory instance;
	/**
	 * Page size passed to ArtistService.getLinks, so only links within the first 50 returned are
	 * scanned for store and Twitter entries.
	 */
	public static final int MAX_ARTIST_LINKS = 50;

	private ArtistFactory() {

	}

	/**
	 * The private constructor makes this the only way to get an instance, and later calls return
	 * the same object.
	 */
	public static ArtistFactory getInstance() {
		if (instance == null) {
			instance = new ArtistFactory();
		}
		return instance;
	}

	/**
	 * Reads the local database first and calls the REST service only on a miss. A non-null service
	 * result is written back, so the next call for that id is served from the database. Returns
	 * null for the excluded id or when neither source has the artist.
	 */
	private Artist getArtist(int artistId) throws RestError {
		Artist artist = null;
		// Artist id 2935 is never looked up
		if (artistId != 2935) {
			artist = ArtistDao.getArtist(artistId);
			if (artist == null) {
				artist = ArtistService.getArtist(artistId);
				if (artist != null) {
					ArtistDao.addArtist(artist);
				}
			}
		}
		return artist;
	}

	public Observable<Artist> getArtistObservable(final int artistId) {
		return Observable.create(new Observable.OnSubscribe<Artist>() {
			@Override
			public void call(Subscriber<? super Artist> subscriber) {
				try {
					Artist artist = getArtist(artistId);
					// The value may be null when getArtist finds nothing, so subscribers must
					// check it.
					subscriber.onNext(artist);
					subscriber.onCompleted();
				} catch (RestError restError) {
					restError.printStackTrace();
					subscriber.onError(restError);
				}
			}
		});
	}

	public Observable<JsonList<Album>> getAlbumsObservable(final int artistId,
			final String albumFilter, final int offset, final int limit) {
		return Observable.create(new Observable.OnSubscribe<JsonList<Album>>() {
			@Override
			public void call(Subscriber<? super JsonList<Album>> subscriber) {
				try {
					// Filter, offset and limit go to the service unchanged, so paging is the
					// caller's job; for example, offset 20 with limit 20 asks for the second page
					// of twenty.
					JsonList<Album> albums = ArtistService.getAlbums(artistId,
							albumFilter, offset, limit);
					subscriber.onNext(albums);
					subscriber.onCompleted();
				} catch (RestError restError) {
					restError.printStackTrace();
					subscriber.onError(restError);
				}
			}
		});
	}

	public Observable<ArtistBiography> getBioObservable(final int artistId) {
		return Observable.create(new Observable.OnSubscribe<ArtistBiography>() {
			@Override
			public void call(Subscriber<? super ArtistBiography> subscriber) {
				try {
					ArtistBiography bio = ArtistService.getBio(artistId);
					subscriber.onNext(bio);
					subscriber.onCompleted();
				} catch (RestError restError) {
					restError.printStackTrace();
					subscriber.onError(restError);
				}
			}
		});
	}

	public Observable<JsonList<Artist>> getSimilarObservable(final int artistId,
			final int offset, final int limit) {
		return Observable.create(new Observable.OnSubscribe<JsonList<Artist>>() {
			@Override
			public void call(Subscriber<? super JsonList<Artist>> subscriber) {
				try {
					JsonList<Artist> artists = ArtistService.getSimilar(
							artistId, offset, limit);
					subscriber.onNext(artists);
					subscriber.onCompleted();
				} catch (RestError restError) {
					restError.printStackTrace();
					subscriber.onError(restError);
				}
			}
		});
	}

	/**
	 * Flattens the link page into single links, keeps those whose site is STORE and maps each to
	 * its URL. It emits one value per store link, so it can emit several, and it emits null for a
	 * store link with a null or empty URL.
	 */
	public static Observable<String> getStoreLinkObservable(int artistId) {
		return ArtistService.getLinks(artistId, MAX_ARTIST_LINKS)
				.flatMap(new Func1<JsonList<Link>, Observable<Link>>() {
					@Override
					public Observable<Link> call(JsonList<Link> linkJsonList) {
						return Observable.from(linkJsonList.getItems());
					}
				})
				.filter(new Func1<Link, Boolean>() {
					@Override
					public Boolean call(Link link) {
						return (link != null)
								&& (link.getSiteName() == SiteName.STORE);
					}
				})
				.map(new Func1<Link, String>() {
					@Override
					public String call(Link link) {
						return ((link != null) && (link.getUrl() != null) && !link
								.getUrl().isEmpty()) ? link.getUrl() : null;
					}
				});
	}

	/**
	 * Uses the same link pipeline as the store-link method but keeps Twitter links. Each one
	 * triggers a blocking timeline fetch inside map, on whatever thread delivers the links, and a
	 * link with no usable URL emits null.
	 */
	public static Observable<List<Tweet>> getTweetsObservable(int artistId) {
		return ArtistService.getLinks(artistId, MAX_ARTIST_LINKS)
				.flatMap(new Func1<JsonList<Link>, Observable<Link>>() {
					@Override
					public Observable<Link> call(JsonList<Link> linkJsonList) {
						return Observable.from(linkJsonList.getItems());
					}
				})
				.filter(new Func1<Link, Boolean>() {
					@Override
					public Boolean call(Link link) {
						return (link != null)
								&& (link.getSiteName() == SiteName.TWITTER);
					}
				})
				.map(new Func1<Link, List<Tweet>>() {
					@Override
					public List<Tweet> call(Link link) {
						List<Tweet> tweets = null;
						if ((link != null) && (link.getUrl() != null) && !link.getUrl().isEmpty()) {
							Uri uri = Uri.parse(link.getUrl());
							// The screen name is the URL's last path segment, so a path ending in
							// /someband yields "someband".
							String twitterScreenName = uri.getLastPathSegment();
							tweets = getTweets(twitterScreenName);
						}
						return tweets;
					}
				});
	}

	private static List<Tweet> getTweets(String twitterScreenName) {
		return TwitterService.getInstance().getUserTimeline(twitterScreenName);
	}

	public Observable<JsonList<Video>> getVideosObservable(
			final int artistId, final int offset, final int limit) {
		return Observable.create(new Observable.OnSubscribe<JsonList<Video>>() {
			@Override
			public void call(Subscriber<? super JsonList<Video>> subscriber) {
				try {
					JsonList<Video> videos = ArtistService.getVideos(artistId,
							offset, limit);
					subscriber.onNext(videos);
					subscriber.onCompleted();
				} catch (RestError restError) {
					restError.printStackTrace();
					subscriber.onError(restError);
				}
			}
		});
	}

	public Observable<Void> getAddArtistToFavoritesObservable(
			final Artist artist) {
		return Observable.create(new Observable.OnSubscribe<Void>() {
			@Override
			public void call(Subscriber<? super Void> subscriber) {
				// The analytics event is tagged on every subscription, before the id check, so the
				// excluded id is still tagged. That id then completes without emitting a value.
				LocalyticsService.getInstance().tagEventFavoriteContentArtist(
						artist, "Add");

				// Artist id 2935 is never added to favorites
				if (artist.getArtistId() == 2935) {
					subscriber.onCompleted();
				} else {
					try {
						FavoriteArtist favoriteArtist = new FavoriteArtist(
								artist);

						// The server call comes first, so a RestError here leaves the cache and
						// database untouched.
						UserService.addFavoriteArtist(favoriteArtist
								.getArtistId());

						List<FavoriteArtist> favoriteArtists = RuntimeCache
								.getInstance().getFavoriteArtists();

						// When the runtime cache is null or empty, it is seeded from the database
						// before the new favorite is appended. Without this, the cache would hold
						// only the new artist while the database holds the full list.
						if (favoriteArtists == null
								|| favoriteArtists.isEmpty()) {
							favoriteArtists = ArtistDao.getFavoriteArtists();
							if (favoriteArtists != null) {
								RuntimeCache.getInstance().addArtistsToFavorites(
										favoriteArtists);
							}
						}
						RuntimeCache.getInstance().addArtistToFavorites(
								favoriteArtist);
						ArtistDao.addArtistToFavorites(favoriteArtist);

						// Emits a single null as the success signal for this Void stream.
						subscriber.onNext(null);
						subscriber.onCompleted();
					} catch (RestError restError) {
						restError.printStackTrace();
						subscriber.onError(restError);
					}
				}
			}
		});
	}

	/**
	 * Clears the in-memory cache first, then the database.
	 */
	protected void clearAllArtists() {
		RuntimeCache.getInstance().clearAllArtists();
		ArtistDao.clearAllArtists();
	}

	public boolean isFavoriteArtist(int artistId) {
		// Reads only the database, not RuntimeCache.
		return ArtistDao.isFavoriteArtist(artistId);
	}

	public Observable<Response> getRemoveArtistFromFavoritesObservable(final Artist artist) {
		// Unlike the add path, this analytics event fires when the observable is built, even if
		// nobody subscribes.
		LocalyticsService.getInstance().tagEventFavoriteContentArtist(
				artist, "Remove");

		return UserService.removeFavoriteArtist(artist.getArtistId()).doOnNext(new Action1<Response>() {
			@Override
			public void call(Response response) {
				// Runs in doOnNext, so the cache and database are updated only after the server
				// returns a response to a subscriber.
				RuntimeCache.getInstance().removeArtistFromFavorites(artist.getArtistId());
				ArtistDao.removeArtistFromFavorites(artist.getArtistId());
			}
		});
	}
}
