package restorelistener;

import java.util.List;

/**
 * The detail page's host: the data types to restore were chosen (with the apps that will not be
 * restored), or the device page is wanted back.
 */
public interface RestoreDetailListener {
    void onPackFlagsChosen(int restoreFlags, List noPermApps);

    void onSelfDeviceRequested();
}
