/*
 * Supplies an action bar configuration with expandState 0 and resizing turned off, returning the
 * same settings whatever action bar or device info is passed.
 */
package com.miui.cloudbackup.ui;

import strategy.ActionBarConfig;
import strategy.ActionBarStrategy;
import strategy.DeviceInfo;

import miuix.appcompat.app.ActionBar;

public class CollapseTitleActionBarStrategy implements ActionBarStrategy {
    @Override
    public ActionBarConfig config(ActionBar actionBar, DeviceInfo deviceInfo) {
        ActionBarConfig layoutConfig = new ActionBarConfig();
        layoutConfig.expandState = 0;
        layoutConfig.resizable = false;
        return layoutConfig;
    }
}
