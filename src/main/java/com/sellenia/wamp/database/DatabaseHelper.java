/*
 * Opens the app's SQLite database through a single shared helper built on SQLiteOpenHelper, with
 * the application as context. On a fresh install the framework calls onCreate, which has each DAO
 * create its table. When the stored schema version is below DATABASE_VERSION, the framework calls
 * onUpgrade instead, which replays each migration step newer than the stored version in ascending
 * order. Each step sits in its own try block, so an SQLException in one step is only logged
 * through logToCrashlytics and the remaining steps still run.
 */
package com.sellenia.wamp.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sellenia.wamp.App;
import com.sellenia.wamp.database.dao.AlbumDao;
import com.sellenia.wamp.database.dao.AlbumReviewDao;
import com.sellenia.wamp.database.dao.AlbumTracksDao;
import com.sellenia.wamp.database.dao.ArtistDao;
import com.sellenia.wamp.database.dao.ArtworkQueueDao;
import com.sellenia.wamp.database.dao.EncryptedTracksDao;
import com.sellenia.wamp.database.dao.MusicSearchHistoryDao;
import com.sellenia.wamp.database.dao.OfflinePlaysDao;
import com.sellenia.wamp.database.dao.OfflineTracksDao;
import com.sellenia.wamp.database.dao.PlayQueueTracksDao;
import com.sellenia.wamp.database.dao.PlaylistDao;
import com.sellenia.wamp.database.dao.PlaylistTracksDao;
import com.sellenia.wamp.database.dao.ScrobbleTracksDao;
import com.sellenia.wamp.database.dao.SearchHistoryDao;
import com.sellenia.wamp.database.dao.StreamUrlDao;
import com.sellenia.wamp.database.dao.TrackDao;
import com.crashlytics.android.Crashlytics;

public class DatabaseHelper extends SQLiteOpenHelper
{
    /** Database details */
    // Name of the database. We are using this to find the database from the file system
    private static final String DATABASE_NAME = "wimp.db";
    // Version of the database. Should be increased anytime the database structure is changed
    private static final int DATABASE_VERSION = 16;

    /**
     * Shared by all callers and built lazily in getInstance.
     */
    private static DatabaseHelper instance = null;

    private DatabaseHelper()
    {
        // A null cursor factory gives the default cursors; the version passed here is what the
        // framework compares with the stored one to choose between onCreate and onUpgrade.
        super(App.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * synchronized so that concurrent first calls build only one helper.
     */
    public static synchronized DatabaseHelper getInstance()
    {
        if (instance == null)
        {
            instance = new DatabaseHelper();
        }

        return instance;
    }

    /**
     * Runs only when no database exists yet; none of the onUpgrade steps run then, so each table
     * is created straight from its DAO definition.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Create the tables.
        AlbumDao.createTable(db);
        AlbumReviewDao.createTable(db);
        AlbumTracksDao.createTable(db);

        ArtistDao.createTable(db);

        ArtworkQueueDao.createTable(db);

        EncryptedTracksDao.createTable(db);
        MusicSearchHistoryDao.createTable(db);

        OfflinePlaysDao.createTable(db);
        OfflineTracksDao.createTable(db);

        PlaylistDao.createTable(db);
        PlaylistTracksDao.createTable(db);
        PlayQueueTracksDao.createTable(db);

        ScrobbleTracksDao.createTable(db);
        SearchHistoryDao.createTable(db);
        StreamUrlDao.createTable(db);

        TrackDao.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        try
        {
            // These two steps exclude each other: a database at version 2 or lower gets the
            // MusicSearchHistory table created but skips the allowStreaming alteration, while one
            // at exactly version 3 gets only the alteration.
            if (oldVersion <= 2)
            {
                // Create the MusicSearchHistory table.
                MusicSearchHistoryDao.createTable(db);
            } else if (oldVersion <= 3)
            {
                // We want to add the allowStreaming column.
                MusicSearchHistoryDao.alterTableWithAllowStreaming(db);
            }
        } catch (SQLException e)
        {
            logToCrashlytics(e, oldVersion, newVersion);
        }

        try
        {
            // From here on the conditions are independent and cumulative: upgrading from version
            // 10 runs the blocks for 10 through 15, adding SearchHistory, the play queue columns,
            // StreamUrl, the image columns and a fresh ArtworkQueue, while from version 14 only
            // the last two blocks run.
            if (oldVersion <= 4)
            {
                // Add storageLocation column.
                OfflineTracksDao.alterTableWithStorageLocation(db);
            }
        } catch (SQLException e)
        {
            logToCrashlytics(e, oldVersion, newVersion);
        }

        try
        {
            if (oldVersion <= 5)
            {
                // Create the EncryptedTracks table.
                EncryptedTracksDao.createTable(db);
            }
        } catch (SQLException e)
        {
            logToCrashlytics(e, oldVersion, newVersion);
        }

        try
        {
            if (oldVersion <= 6)
            {
                // Create the PlayQueueTracks table.
                PlayQueueTracksDao.createTable(db);
            }
        } catch (SQLException e)
        {
            logToCrashlytics(e, oldVersion, newVersion);
        }

        try
        {
            if (oldVersion <= 7)
            {
                // Add the albumId column.
                OfflineTracksDao.alterTableWithAlbumId(db);
            }
        } catch (SQLException e)
        {
            logToCrashlytics(e, oldVersion, newVersion);
        }

        try
        {
            if (oldVersion <= 8)
            {
                // Create ArtworkQueue table.
                ArtworkQueueDao.createTable(db);
            }
        } catch (SQLException e)
        {
            logToCrashlytics(e, oldVersion, newVersion);
        }

        try
        {
            if (oldVersion <= 9)
            {
                // Add revisedCopyright column.
                AlbumDao.alterTableWithRevisedCopyright(db);
            }
        } catch (SQLException e)
        {
            logToCrashlytics(e, oldVersion, newVersion);
        }

        try
        {
            if (oldVersion <= 10)
            {
                // Create SearchHistory table.
                SearchHistoryDao.createTable(db);
            }
        } catch (SQLException e)
        {
            logToCrashlytics(e, oldVersion, newVersion);
        }

        try
        {
            // Both columns share one try block, so if the first alteration throws, the second is
            // not attempted.
            if (oldVersion <= 11)
            {
                // Add playContext and playContextId columns.
                PlayQueueTracksDao.alterTableWithPlayContext(db);
                PlayQueueTracksDao.alterTableWithPlayContextId(db);
            }
        } catch (SQLException e)
        {
            logToCrashlytics(e, oldVersion, newVersion);
        }

        try
        {
            if (oldVersion <= 12)
            {
                // Add currentScreen and currentSection columns.
                PlayQueueTracksDao.alterTableWithCurrentScreen(db);
                PlayQueueTracksDao.alterTableWithCurrentSection(db);
            }
        } catch (SQLException e)
        {
            logToCrashlytics(e, oldVersion, newVersion);
        }

        try
        {
            if (oldVersion <= 13)
            {
                // Create StreamUrl table.
                StreamUrlDao.createTable(db);
            }
        } catch (SQLException e)
        {
            logToCrashlytics(e, oldVersion, newVersion);
        }

        try
        {
            // Four tables are altered in sequence within one try block; a failure on any of them
            // skips the rest of this block.
            if (oldVersion <= 14)
            {
                // Add "cover" column to the album table.
                AlbumDao.alterTableWithCover(db);

                // Add "picture" column to the artist table.
                ArtistDao.alterTableWithPicture(db);

                // Add "image" column to the playlist table.
                PlaylistDao.alterTableWithImage(db);

                // Add "albumCover" column to the track table.
                TrackDao.alterTableWithAlbumCover(db);
            }
        } catch (SQLException e)
        {
            logToCrashlytics(e, oldVersion, newVersion);
        }

        try
        {
            // Dropping and recreating discards every queued row along with the old table layout.
            if (oldVersion <= 15)
            {
                // Drop ArtworkQueue table.
                ArtworkQueueDao.dropTable(db);

                // Create ArtworkQueue table.
                ArtworkQueueDao.createTable(db);
            }
        } catch (SQLException e)
        {
            logToCrashlytics(e, oldVersion, newVersion);
        }
    }

    /**
     * Prints the trace locally and sends a warning-level Crashlytics log naming both versions,
     * e.g. "... from version 9 to version 16"; newVersion is used only in this message.
     */
    private void logToCrashlytics(Exception e, int oldVersion, int newVersion)
    {
        e.printStackTrace();

        // The tag defaults to this helper's simple name and is replaced by the class of the stack
        // frame at index 1 when a stack trace is present.
        String className = DatabaseHelper.class.getSimpleName();
        if (e.getStackTrace() != null && e.getStackTrace().length >= 1)
        {
            className = e.getStackTrace()[1].getClassName();
        }

        Crashlytics.log(Log.WARN, className, "Exception caught while trying to upgrade database from version " + oldVersion + " to version" + " " +
                newVersion);
    }
}
