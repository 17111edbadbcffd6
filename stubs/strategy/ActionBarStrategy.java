// Stand-in for the platform UI library's action-bar strategy (not served by any registry): how a screen's action
// bar is laid out on a device.
package strategy;

import miuix.appcompat.app.ActionBar;

public interface ActionBarStrategy {
    ActionBarConfig config(ActionBar actionBar, DeviceInfo deviceInfo);
}
