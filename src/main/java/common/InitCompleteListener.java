package common;

import event.EventDispatcher;

import logging.Logger;

import startup.StartupHelper;

import util.PageTracker;

/**
 * Records how long the app took to come up.
 */
public class InitCompleteListener implements EventDispatcher.Listener {
    @Override
    public void onInitComplete() {
        long cost = StartupHelper.getCostTime();
        Logger.info("InitCompleteListener", "app start cost " + cost + " ms");
        PageTracker.trackCost("app_start", cost);
    }
}
