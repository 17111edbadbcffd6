/*
 * Loads the user's backup pack summaries from the server page by page and tracks a total count for
 * progress. startQuery launches two background tasks: one fetches the total pack count, the other
 * fetches pages of 10. Each page is published to the main thread and appended to
 * mPackUiSummaryList there. When paging ends, an unfinished count task is cancelled and the result
 * is stored. A FailResult keeps the offset to resume from, and continueQuery picks up there
 * without clearing what was loaded. The listener is called for each page, for the count, and at
 * the end.
 */
package com.miui.cloudbackup.task.query;

import request.PackPageFetcher;

import summary.PackUiSummary;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import common.MainThreadChecker;

import com.miui.cloudbackup.server.RemoteServiceException;
import com.miui.cloudbackup.server.transport.CloudBackupNetwork;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;
import model.PagePackResult;

public class PagePackUiSummaryQuerier {

    private class PageQueryPackTask
            extends AsyncTask<String, List<PackUiSummary>,
            PageQueryPackResult> {
        /**
         * With at most 200 pages of 10, one run fetches up to 2000 packs before stopping with
         * QueryRequestExcessException.
         */
        private static final int PAGE_QUERY_LIMIT = 10;
        private static final int PAGE_QUERY_MAX_COUNT = 200;

        @Override
        protected PageQueryPackResult doInBackground(String... startOffset) {
            Exception exception = null;

            // No argument, or a null one, starts from the first page.
            String offset = startOffset.length == 0 ? null : startOffset[0];
            boolean isFinished = false;
            String nextQueryOffset = null;
            int queryCount = 0;
            do {
                try {
                    // Checked before fetching, so exactly 200 fetches succeed before the limit
                    // stops the loop and records the current offset for resuming.
                    if (queryCount >= PAGE_QUERY_MAX_COUNT) {
                        nextQueryOffset = offset;
                        exception = new QueryRequestExcessException("Request too many times");
                        break;
                    }
                    PagePackResult result = PackPageFetcher.fetchPage(mNetwork, mIsBackground, offset, PAGE_QUERY_LIMIT);
                    List<PackUiSummary> uiSummaryList = PackUiSummary.PackUiSummaryFactory.create(mNetwork, result.packs);
                    // Each page goes to onProgressUpdate on the main thread; this loop never adds
                    // to the list itself.
                    publishProgress(uiSummaryList);
                    isFinished = result.isLastPage;
                    // The offset advances only after a page is published, so a later failure
                    // resumes right after the last delivered page.
                    offset = result.nextOffset;
                    queryCount++;
                } catch (InterruptedException | CloudBackupNetwork.NetworkNotAvailableException | RemoteServiceException e) {
                    // The offset that failed is kept, so continueQuery retries that same page.
                    nextQueryOffset = offset;
                    exception = e;
                    break;
                }
            } while (!isFinished);

            if (exception != null) {
                Logger.error(Log.getStackTraceString(exception));
                return new FailResult(exception, nextQueryOffset);
            } else {
                // The success result shares the list that onProgressUpdate filled.
                return new SuccessResult(mPackUiSummaryList);
            }
        }

        @Override
        protected void onPostExecute(PageQueryPackResult pageQueryPackResult) {
            mPageQueryPackTask = null;
            mPageQueryPackResult = pageQueryPackResult;
            // A count that has not yet arrived is dropped here and mPackTotalCount stays -1; after
            // a failure, continueQuery fetches it again.
            cancelQueryPackCount();
            if (mListener != null) {
                mListener.onQueryStateChanged();
            }
        }

        @Override
        protected void onProgressUpdate(List<PackUiSummary>... values) {
            // Pages delivered after cancelQuery are dropped, so a cancelled run cannot grow the
            // list.
            if (isCancelled()) {
                return;
            }
            for (List<PackUiSummary> summaryList : values) {
                mPackLoadedCount += summaryList.size();
                mPackUiSummaryList.addAll(summaryList);
            }
            if (mListener != null) {
                mListener.onQueryStateChanged();
            }
        }
    }

    private class QueryPackCountTask extends QueryUserDeviceSummaryTask {
        public QueryPackCountTask() {
            super(mNetwork, mIsBackground);
        }

        @Override
        protected void onPostExecute(QueryResult queryResult) {
            mQueryPackCountTask = null;
            if (queryResult instanceof QuerySuccessResult) {
                QuerySuccessResult successResult = (QuerySuccessResult) queryResult;
                // A failed count leaves the value at -1, which getPackTotalCount reports as
                // unknown.
                mPackTotalCount = successResult.userDeviceSummary.packCount;
            }
            if (mListener != null) {
                mListener.onQueryStateChanged();
            }
        }
    }

    public static abstract class PageQueryPackResult {

    }

    public static class SuccessResult extends PageQueryPackResult {
        public final List<PackUiSummary> packUiSummaryList;

        public SuccessResult(List<PackUiSummary> packUiSummaryList) {
            this.packUiSummaryList = packUiSummaryList;
        }
    }

    public static class FailResult extends PageQueryPackResult {

        public final Exception exception;
        public final String nextQueryOffset;

        public FailResult(Exception exception, String nextQueryOffset) {
            this.exception = exception;
            this.nextQueryOffset = nextQueryOffset;
        }
    }

    public static class CancelResult extends PageQueryPackResult {
    }

    private final CloudBackupNetwork mNetwork;
    private final boolean mIsBackground;
    private OnQueryStateChangedListener mListener;

    private PageQueryPackTask mPageQueryPackTask;
    private PageQueryPackResult mPageQueryPackResult;

    private List<PackUiSummary> mPackUiSummaryList;
    /**
     * Grows together with mPackUiSummaryList and is reset together with it.
     */
    private int mPackLoadedCount;
    /**
     * -1 means unknown or still loading; set to -1 by startQueryPackCount.
     */
    private int mPackTotalCount;

    private QueryPackCountTask mQueryPackCountTask;

    public PagePackUiSummaryQuerier(CloudBackupNetwork network, boolean isBackground) {
        if (network == null ) {
            throw new NullPointerException("Param network can not be null");
        }
        mNetwork = network;
        mIsBackground = isBackground;
        mPackUiSummaryList = new ArrayList<>();
    }

    private void cancelPageQueryPack() {
        if (mPageQueryPackTask != null) {
            mPageQueryPackTask.cancel(true);
            mPageQueryPackTask = null;
            // Stores a CancelResult, so continueQuery refuses to resume a cancelled run.
            mPageQueryPackResult = new CancelResult();
        }
    }

    private void cancelQueryPackCount() {
        if (mQueryPackCountTask != null) {
            mQueryPackCountTask.cancel(true);
            mQueryPackCountTask = null;
        }
    }

    public void cancelQuery() {
        cancelQueryPackCount();
        cancelPageQueryPack();
    }

    public void continueQuery(Context context) {
        // Only a failed run can be resumed; success, cancel, or a run in progress (null result)
        // throws.
        if (!(mPageQueryPackResult instanceof FailResult)) {
            throw new IllegalStateException("Task has not finish with error.");
        }

        // Refetch the count only if it never arrived; a known count is kept.
        if (mPackTotalCount == -1) {
            startQueryPackCount(context);
        }

        continuePageQueryPack();
    }

    public int getPackLoadedCount() {
        return mPackLoadedCount;
    }

    public int getPackTotalCount() {
        if (mPackTotalCount == -1) {
            return -1;
        } else {
            // Never below what is already loaded: a server count of 25 with 30 packs loaded
            // reports 30.
            return mPackTotalCount > mPackLoadedCount ? mPackTotalCount : mPackLoadedCount;
        }
    }

    public List<PackUiSummary> getPackUiSummaryList() {
        return mPackUiSummaryList;
    }

    public Exception getPageQueryException() {
        if (mPageQueryPackResult instanceof FailResult) {
            return ((FailResult) mPageQueryPackResult).exception;
        }
        return null;
    }

    public PageQueryPackResult getPageQueryPackResult() {
        return mPageQueryPackResult;
    }

    public boolean isQuerying() {
        return mPageQueryPackTask != null;
    }

    public void setListener(OnQueryStateChangedListener listener) {
        checkRunInMainThread();
        mListener = listener;
    }

    public void startQuery(Context context) {
        if (mPageQueryPackTask != null) {
            throw new IllegalStateException("Query task is running.");
        }

        startQueryPackCount(context);

        // The count task starts first and runs in parallel; the two can finish in either order.
        startPageQueryPack();
    }

    private void startQueryPackCount(Context context) {
        mPackTotalCount = -1;
        mQueryPackCountTask = new QueryPackCountTask();
        mQueryPackCountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context.getApplicationContext());
    }

    private void startPageQueryPack() {
        // A fresh start discards earlier pages, unlike continuePageQueryPack, which appends to
        // them.
        mPackUiSummaryList.clear();
        mPackLoadedCount = 0;

        mPageQueryPackTask = new PageQueryPackTask();
        mPageQueryPackResult = null;
        // An empty argument array starts paging at the first page.
        mPageQueryPackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    private void continuePageQueryPack() {
        mPageQueryPackTask = new PageQueryPackTask();

        // Read before mPageQueryPackResult is cleared, since the offset lives only in that
        // FailResult.
        String offset = ((FailResult) mPageQueryPackResult).nextQueryOffset;
        mPageQueryPackResult = null;
        mPageQueryPackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, offset);
    }

    private static void checkRunInMainThread() {
        MainThreadChecker.checkMainThread(PagePackUiSummaryQuerier.class.getSimpleName() + " must be called in main thread");
    }
}
