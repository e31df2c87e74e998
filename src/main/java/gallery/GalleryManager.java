package gallery;

import android.os.Environment;

import com.evsania.R;
import com.evsania.adhelper.Pasa_N_Ac;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The app's captures: photos (jpg, png) and videos (mp4) in Pictures/<folder_name>, newest first.
 * One instance for the whole app; changed is set whenever the list changes.
 */
public class GalleryManager {
    private static GalleryManager instance;
    private final List<String> items = new ArrayList<>();
    public boolean changed;

    public static GalleryManager getInstance() {
        if (instance == null) {
            instance = new GalleryManager();
            instance.loadItems();
        }
        return instance;
    }

    /**
     * Scans the capture folder again. A missing folder gives an empty list; equal dates fall back
     * to the name, which holds the capture time.
     */
    public void loadItems() {
        items.clear();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                Pasa_N_Ac.getAppContext().getString(R.string.folder_name));
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    int byDate = Long.compare(b.lastModified(), a.lastModified());
                    return byDate != 0 ? byDate : b.getName().compareTo(a.getName());
                }
            });
            for (File file : files) {
                String name = file.getName();
                if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".mp4"))) {
                    items.add(file.getAbsolutePath());
                }
            }
        }
        changed = true;
    }

    public int getCount() {
        return items.size();
    }

    public String getItemPath(int position) {
        return items.get(position);
    }

    /** The form the image loader takes. */
    public String getItemUri(int position) {
        return "file://" + items.get(position);
    }

    /** The newest item as the image loader takes it, or null when there is none. */
    public String getLatestPath() {
        return items.isEmpty() ? null : getItemUri(0);
    }

    public void addFile(File file) {
        addPath(file.getAbsolutePath());
    }

    /** A new capture goes first. */
    public void addPath(String path) {
        items.add(0, path);
        changed = true;
    }

    public void removeItem(int position) {
        items.remove(position);
        changed = true;
    }
}
