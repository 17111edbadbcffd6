package model;

import stats.SpeedRecorder;

/**
 * How long the wait for the server's merge of a backup took, summed over its runs.
 */
public class MergeStatusRecorder extends SpeedRecorder {
    public MergeStatusRecorder() {
        super("check_merge_status");
    }
}
