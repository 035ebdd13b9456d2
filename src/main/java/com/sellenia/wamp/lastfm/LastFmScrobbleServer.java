/*
 * Declares the calls a scrobble backend offers: trading a username and auth token for a Session,
 * then sending now-playing updates, scrobbles and now-playing removals that each take the session
 * key as their last argument, with every call able to fail with an IOException or a WSError.
 */
package com.sellenia.wamp.lastfm;

import java.io.IOException;

public interface LastFmScrobbleServer {
  public Session getMobileSession(String username, String authToken)
      throws IOException, WSError;

  public void updateNowPlaying(String artist, String track, String album,
                                      long duration, String mbid,
                                      String key)
      throws IOException, WSError;

  public void scrobbleTrack(String artist, String track,
                                   String album, long time, long duration,
                                   String mbid, String autoCorrect,
                                   String key) throws IOException, WSError;

  public void removeNowPlaying(String artist, String track, String album,
                                      long duration, String mbid,
                                      String key)
      throws IOException, WSError;
}
