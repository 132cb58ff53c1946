/*
 * Downloads one URL as a TileTask and passes key and value to the request's setCacheFile.
 * Listeners see EXECUTING when execute starts and FINISHED from inside the load callback, which
 * then calls done; the start callback is never invoked.
 */
package com.quadarix.core;

class FileDownloadTask extends TileTask {

    private final String url;
    private final String key;
    private final String value;

    FileDownloadTask(String url, String key, String value) {
        this.url   = url;
        this.key   = key;
        this.value = value;
    }

    void execute(StartCallback start, final DoneCallback done) {
        notifyListeners(TaskState.EXECUTING);

        ApiRequest request = new ApiRequest.RequestBuilder(url)
                .setCacheFile(key, value)
                .build();

        UrlClient.loadJson(request, (req, response, code, type) -> {
            MPDebugLog.LogI("m2", Strings.newStringBuilder("Finished Downloading: ").append(url).toString());
            notifyListeners(TaskState.FINISHED);
            if (done != null) {
                done.onFinished();
            }
        });
    }

}
