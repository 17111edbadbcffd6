package fetch;

import com.miui.cloudbackup.infos.appdata.AppDataFileInfo;

/**
 * A copy of one app data file in the task cache, with the info of the copy.
 */
public class FetchedFile {
    public final String path;
    public final AppDataFileInfo fileInfo;

    public FetchedFile(String path, AppDataFileInfo fileInfo) {
        this.path = path;
        this.fileInfo = fileInfo;
    }
}
