package com.cybevik.app.update;

import android.content.Context;

/**
 * Where to ask for the newest version and how to tell the user.
 */
public class UpdateRequest {
    public String url;
    public UpdateOption option;
    /**
     * A silent check says nothing when there is no update or it fails.
     */
    public boolean silent;

    public static class UpdateRequestBuilder {
        private final UpdateRequest request = new UpdateRequest();

        public UpdateRequestBuilder(Context context) {
            request.option = new UpdateOption(0);
        }

        public UpdateRequestBuilder setUrl(String url) {
            request.url = url;
            return this;
        }

        public UpdateRequestBuilder url(String url) {
            return setUrl(url);
        }

        public UpdateRequestBuilder setOption(UpdateOption option) {
            request.option = option;
            return this;
        }

        public UpdateRequestBuilder option(UpdateOption option) {
            return setOption(option);
        }

        public UpdateRequestBuilder setSilent(boolean silent) {
            request.silent = silent;
            return this;
        }

        /**
         * A check whose result shows by itself, the opposite of a silent one.
         */
        public UpdateRequestBuilder setAutoCheck(boolean autoCheck) {
            return setSilent(!autoCheck);
        }

        public UpdateRequest build() {
            return request;
        }
    }
}
