package host;

import app.dialog.DialogManager;
import app.filecache.FileCache;
import app.host.ActivityHost;
import app.http.HttpResponse;
import app.http.Logger;

/**
 * The activity that background tasks (image loading, site check) report to: its dialogs, its
 * HTTP fetch, its logger and its file cache.
 */
public interface DialogHost extends ActivityHost {
    DialogManager getDialogs();

    HttpResponse fetchIfModified(String url, String data);

    Logger getLogger();

    FileCache getFileCache();
}
