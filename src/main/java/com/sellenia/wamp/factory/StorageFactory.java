/*
 * Finds the storage volumes the app can write to and resolves file paths against them.
 * recalculateStorageLocations clears the shared static lists and collects volume roots: from
 * KitKat on, from the app's external files dirs; earlier, from mount points that appear in both
 * /proc/mounts and vold.fstab. It then drops roots that cannot be written and turns the rest into
 * StorageLocation values. The file helpers build each path as root + ROOT_FILES_PATH or
 * ROOT_CACHE_PATH + subdirectory + file name. Lookups and deletes try every location, while
 * creation uses the one chosen by the storage_location preference.
 */
package com.sellenia.wamp.factory;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.sellenia.wamp.App;
import com.sellenia.wamp.enums.StorageLocation;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.util.SecurePreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Scanner;

public class StorageFactory
{
    /**
     * Subdirectory names for the path argument of the file helpers; the leading slash lets them be
     * appended straight after the root path.
     */
    public static final String ARTWORK_DIR = "/artwork";
    public static final String OFFLINE_DIR = "/offline";

    /**
     * App-specific suffixes under a volume root; ROOT_FILES_PATH is stripped from
     * getExternalFilesDirs results, and both are appended back when file paths are built.
     */
    private static final String ROOT_FILES_PATH = "/Android/data/com.sellenia.wamp/files";
    private static final String ROOT_CACHE_PATH = "/Android/data/com.sellenia.wamp/cache";
    /**
     * A mount point that setStorageLocations classifies as INTERNAL wherever it appears in paths.
     */
    private static final String EMMC_PATH = "/mnt/emmc";
    /**
     * Guards the static lists during a rebuild and during lookups; the constructor is private, so
     * every caller shares this one lock through the singleton.
     */
    private final Object lock = new Object();

    private static StorageFactory instance;

    /**
     * Result of the last recalculation, in the order of paths; the storage_location preference and
     * getStorageLocation(int) refer to positions in this list.
     */
    private static ArrayList<StorageLocation> storageLocations = new ArrayList<>();

    /**
     * Scratch lists rebuilt by each recalculation: mounts and vold hold candidate mount points
     * from the two system files, and paths holds the roots that may become locations.
     */
    private static ArrayList<String> mounts = new ArrayList<>();
    private static ArrayList<String> paths = new ArrayList<>();
    private static ArrayList<String> vold = new ArrayList<>();
    /**
     * Read once at class load; it seeds both mounts and vold, so on older releases the primary
     * volume always passes the intersection.
     */
    private static String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();

    private StorageFactory()
    {
    }

    /**
     * Synchronized so that concurrent first calls get the same instance and therefore the same
     * lock.
     */
    public static synchronized StorageFactory getInstance()
    {
        if (instance == null)
        {
            instance = new StorageFactory();
        }

        return instance;
    }

    /**
     * Adds one root per volume that getExternalFilesDirs reports; null entries, which stand for
     * volumes that are not currently available, are skipped.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void readExternalFilesDirs()
    {
        File[] files = ContextCompat.getExternalFilesDirs(App.getInstance(), null);

        for (File file : files)
        {
            if (file != null)
            {
                // Strips the app-specific suffix to leave the volume root, e.g.
                // "/storage/sdcard1/Android/data/com.sellenia.wamp/files" becomes
                // "/storage/sdcard1". The file helpers below append the root again.
                String externalRootPath = file.getAbsolutePath().replace(ROOT_FILES_PATH, "");
                paths.add(externalRootPath);
            }
        }
    }

    /**
     * Lists the mount points of vold-managed block devices, with the primary directory first and
     * not repeated. The mount point is the second space-separated field, so the line
     * "/dev/block/vold/... /storage/sdcard1 vfat rw 0 0" adds "/storage/sdcard1".
     */
    private void readMountsFile()
    {
        mounts.add(externalStorageDir);

        try
        {
            Scanner scanner = new Scanner(new File("/proc/mounts"));

            while (scanner.hasNext())
            {
                String line = scanner.nextLine();

                if (line.startsWith("/dev/block/vold/"))
                {
                    String[] lineElements = line.split(" ");
                    String element = lineElements[1];

                    if (!element.equals(externalStorageDir))
                    {
                        mounts.add(element);
                    }
                }
            }

            scanner.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Collects the third field of each dev_mount line and cuts everything from the first colon, so
     * "/mnt/sdcard:extra" becomes "/mnt/sdcard". If the file is missing, the exception is printed
     * and vold holds only the primary directory.
     */
    private void readVoldFile()
    {
        vold.add(externalStorageDir);
        Scanner scanner = null;

        try
        {
            scanner = new Scanner(new File("/system/etc/vold.fstab"));

            while (scanner.hasNext())
            {
                String line = scanner.nextLine();

                if (line.startsWith("dev_mount"))
                {
                    String[] lineElements = line.split(" ");
                    String element = lineElements[2];

                    if (element.contains(":"))
                    {
                        element = element.substring(0, element.indexOf(":"));
                    }

                    if (!element.equals(externalStorageDir))
                    {
                        vold.add(element);
                    }
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (scanner != null)
            {
                scanner.close();
            }
        }
    }

    /**
     * Keeps mount points confirmed by both sources, in /proc/mounts order, so the primary
     * directory stays first. The second test drops "/removable" anywhere in the path, so
     * "/mnt/removable/sdcard1" matches a vold entry "/mnt/sdcard1".
     */
    private void calculatePathIntersections()
    {
        for (String mount : mounts)
        {
            // if one of the paths match, its a valid path
            if (vold.contains(mount) || vold.contains(mount.replace("/removable", "")))
            {
                paths.add(mount);
            }
        }
    }

    /**
     * Removes every root the app cannot use. Before KitKat the volume root itself must be a
     * writable directory. From KitKat on, the check is made on root + ROOT_FILES_PATH, which is
     * created first.
     */
    private void validatePaths()
    {
        for (int i = 0; i < paths.size(); i++)
        {
            File file = new File(paths.get(i));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                // The app's own folder is what must be writable; it is made as
                // getExternalFilesDirs makes it.
                file = new File(paths.get(i) + ROOT_FILES_PATH);
                file.mkdirs();
            }
            if (!file.exists() || !file.isDirectory() || !file.canWrite())
            {
                // Stepping back keeps the check complete: removing index 1 of three shifts the old
                // index 2 into slot 1, and the loop's i++ returns to 1.
                paths.remove(i--);
            }
        }
    }

    /**
     * Maps each surviving root to a location, in paths order. The primary directory is EXTERNAL
     * only when it is removable and not emulated, and INTERNAL otherwise. An empty paths list
     * gives a single NOT_AVAILABLE entry, and a non-empty one adds at least one location, so the
     * list is never left empty.
     */
    private void setStorageLocations()
    {
        if (storageLocations == null)
        {
            storageLocations = new ArrayList<>();
        }

        if (paths.size() == 0)
        {
            storageLocations.add(StorageLocation.NOT_AVAILABLE);
        }
        else
        {
            for (String item : paths)
            {
                if (item.equals(externalStorageDir))
                {
                    if (Environment.isExternalStorageRemovable() && !Environment.isExternalStorageEmulated())
                    {
                        storageLocations.add(StorageLocation.EXTERNAL.setPath(item));
                    }
                    else
                    {
                        storageLocations.add(StorageLocation.INTERNAL.setPath(item));
                    }
                }
                else if (item.equals(EMMC_PATH))
                {
                    storageLocations.add(StorageLocation.INTERNAL.setPath(item));
                }
                // There is one EXTERNAL location: the first secondary volume takes it, and later
                // ones would only move its path.
                else if (!storageLocations.contains(StorageLocation.EXTERNAL))
                {
                    storageLocations.add(StorageLocation.EXTERNAL.setPath(item));
                }
            }
        }
    }

    /**
     * @param path contains storage path of a file path
     *
     * @return the storage location object
     */
    public StorageLocation getStorageLocation(String path)
    {
        synchronized (lock)
        {
            if (path == null || path.equals(""))
            {
                return StorageLocation.NOT_AVAILABLE;
            }

            for (StorageLocation storageLocation : storageLocations)
            {
                if (storageLocation == null || storageLocation.getPath() == null)
                {
                    continue;
                }

                if (path.contains(storageLocation.getPath()))
                {
                    return storageLocation;
                }
            }

            return StorageLocation.NOT_AVAILABLE;
        }
    }

    /**
     * @return the storage location object for int id of the storageLocations array
     */
    public StorageLocation getStorageLocation(int id)
    {
        synchronized (lock)
        {
            // Counting first rebuilds an empty list; ids at or past the count give NOT_AVAILABLE.
            if (id < getStorageLocationsCount())
            {
                return getStorageLocations().get(id);
            }
        }

        return StorageLocation.NOT_AVAILABLE;
    }

    /**
     * A copy of the locations taken under the lock, so a recalculation can't clear the list while
     * it is copied.
     */
    private ArrayList<StorageLocation> copyStorageLocations()
    {
        // Java monitors are reentrant, so the nested getStorageLocations call, which may rebuild
        // the list, can take the lock again.
        synchronized (lock)
        {
            return new ArrayList<>(getStorageLocations());
        }
    }

    /**
     * @return list of available storage locations, and calculates if none existing
     */
    public ArrayList<StorageLocation> getStorageLocations()
    {
        synchronized (lock)
        {
            // A rebuild always leaves at least NOT_AVAILABLE in the list, so this branch runs only
            // on first use.
            if (storageLocations == null || storageLocations.isEmpty())
            {
                recalculateStorageLocations();
            }

            // Returns the live shared list, not a copy, so callers see it change at the next
            // recalculation.
            return storageLocations;
        }
    }

    /**
     * Recalculate storageLocations
     */
    public void recalculateStorageLocations()
    {
        // The scratch lists are static, so they are cleared before reading, and validatePaths must
        // run before setStorageLocations so that only writable roots become locations. Holding the
        // lock throughout means copies are never taken from a half-built list.
        synchronized (lock)
        {
            mounts.clear();
            paths.clear();
            vold.clear();
            storageLocations.clear();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                readExternalFilesDirs();
            }
            else
            {
                readMountsFile();
                readVoldFile();
                calculatePathIntersections();
            }

            validatePaths();
            setStorageLocations();
        }
    }

    /**
     * Never zero, because an empty list is rebuilt and a rebuild adds at least one entry.
     */
    public int getStorageLocationsCount()
    {
        return getStorageLocations().size();
    }

    /**
     * Will loop through all existing storageLocations and return the first file that exists
     */
    public File getCacheFile(String path, String fileName)
    {
        // Looks under each root's cache directory rather than its files directory.
        return getFile(ROOT_CACHE_PATH, path, fileName);
    }

    /**
     * Get file without a subDirectory
     */
    public File getFile(String fileName)
    {
        // An empty path puts the file directly in the files directory of each root.
        return getFile("", fileName);
    }

    /**
     * Will loop through all existing storageLocations and return the first file that exists
     */
    public File getFile(String path, String fileName)
    {
        return getFile(ROOT_FILES_PATH, path, fileName);
    }

    /**
     * Will loop through all existing storageLocations and return the first file that exists with root
     */
    private File getFile(String root, String path, String fileName)
    {
        // Iterates a snapshot and tries roots in list order; the first existing file wins. With
        // path OFFLINE_DIR the candidate is root +
        // "/Android/data/com.sellenia.wamp/files/offline/" + fileName. Returns null when no root
        // has the file.
        ArrayList<StorageLocation> storage = copyStorageLocations();

        for (StorageLocation location : storage)
        {
            File file = new File(location.getPath() + root + path, fileName);
            if (file.exists())
            {
                return file;
            }
        }

        return null;
    }

    /**
     * Creates a cache file under the current storage location
     */
    public File createCacheFile(String path, String fileName)
    {
        // Only the parent directory is created, by getCurrentStoragePath; the returned File itself
        // is not created.
        return new File(getCurrentStoragePath(ROOT_CACHE_PATH, path), fileName);
    }

    /**
     * Create file without a subDirectory
     */
    public File createFile(String fileName)
    {
        return createFile("", fileName);
    }

    /**
     * Creates a file under the current storage location
     */
    public File createFile(String path, String fileName)
    {
        return new File(getCurrentStoragePath(ROOT_FILES_PATH, path), fileName);
    }

    public void deleteAllCacheFiles(String path)
    {
        deleteAllFiles(ROOT_CACHE_PATH, path);
    }

    public void deleteAllFiles(String path)
    {
        deleteAllFiles(ROOT_FILES_PATH, path);
    }

    private void deleteAllFiles(String root, String path)
    {
        // Deletes each direct child of the directory on every root. File.delete does not remove
        // non-empty subdirectories, so those stay, and so does the directory itself.
        ArrayList<StorageLocation> storage = copyStorageLocations();

        for (StorageLocation location : storage)
        {
            File dir = new File(location.getPath() + root + path);

            if (dir.isDirectory())
            {
                String[] children = dir.list();
                for (String child : children)
                {
                    new File(dir, child).delete();
                }
            }
        }
    }

    public boolean deleteCacheFile(String path, String fileName)
    {
        return deleteFile(ROOT_CACHE_PATH, path, fileName);
    }

    public boolean deleteFile(String fileName)
    {
        return deleteFile("", fileName);
    }

    public boolean deleteFile(String path, String fileName)
    {
        return deleteFile(ROOT_FILES_PATH, path, fileName);
    }

    private boolean deleteFile(String root, String path, String id)
    {
        ArrayList<StorageLocation> storage = copyStorageLocations();

        // Deletes the file from every root that has it. The result reflects only the last root
        // where the file existed, and it is false when no root had the file.
        boolean deleted = false;
        for (StorageLocation location : storage)
        {
            File file = new File(location.getPath() + root + path, id);
            if (file.exists())
            {
                deleted = file.delete();
            }
        }

        return deleted;
    }

    public boolean deleteFile(int trackId)
    {
        // Offline track files live under OFFLINE_DIR with the name Utils.md5 gives for the track
        // id, so the same name must be used for them to be found here.
        return deleteFile(OFFLINE_DIR, Utils.md5(trackId));
    }

    /**
     * @return the current storage path based on the storageLocation preference
     */
    private File getCurrentStoragePath(String rootDir, String path)
    {
        // Rebuilding on every call means a volume mounted or removed since the last call is taken
        // into account before one is chosen.
        recalculateStorageLocations();

        ArrayList<StorageLocation> storage = copyStorageLocations();
        int location = SecurePreferences.getInstance().getInt("storage_location", 0);
        // The preference is an index into the list, clamped to the last entry: with two locations
        // a stored 3 gives index 1. The list is never empty, so size() - 1 is at least 0.
        location = Math.min(location, storage.size() - 1);

        File file = new File(storage.get(location).getPath() + rootDir + path);

        // Creates the whole directory chain so callers can write children of the returned File
        // directly; a failed mkdirs is not reported.
        if (!file.exists())
        {
            file.mkdirs();
        }

        return file;
    }
}
