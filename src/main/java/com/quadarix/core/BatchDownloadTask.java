/*
 * Runs every download request of one cache item as a task and blocks the calling thread until each
 * request's callback has run. Listeners see EXECUTING before the start callback runs, and FINISHED
 * before the done callback runs.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

class BatchDownloadTask extends TileTask {

    private final MPDataSetCacheItem cacheItem;

    BatchDownloadTask(MPDataSetCacheItem item) {
        cacheItem = item;
    }

    void download(final StartCallback start, final DoneCallback done) {
        notifyListeners(TaskState.EXECUTING);

        if (start != null) {
            start.onStart();
        }

        List<ApiRequest> requests = cacheItem.createDownloadRequests();
        // The latch counts one per request, so an empty request list starts it at zero and the
        // await returns at once.
        CountDownLatch doneSignal = new CountDownLatch(requests.size());
        for (final ApiRequest request : requests) {
            UrlClient.loadJson(request, (req, response, code, type) -> {
                doneSignal.countDown();
                MPDebugLog.LogI("n2", "Finished Downloading: " + request.getUrl());
            });
        }

        // If the wait is interrupted, the stack trace is printed and the task still reports
        // FINISHED and calls done.
        try {
            doneSignal.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        notifyListeners(TaskState.FINISHED);

        if (done != null) {
            done.onFinished();
        }
    }

}
