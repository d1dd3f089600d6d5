/*
 * Retrofit calls that download the session user's steps blocks and upload one block per call.
 * Uploads are wrapped in Wrapper, and downloads arrive as a list in ListWrapper.
 */
package com.solrodor.model.rest;

import com.solrodor.model.StepsBlock;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;

public interface RestStepsBlock {

    // The session user's blocks.
    @GET("/steps_blocks")
    void list(Callback<ListWrapper> callback);

    /**
     * The Wrapper in the answer carries the block with the id the server assigned.
     */
    @POST("/steps_blocks")
    void create(@Body Wrapper wrapper, Callback<Wrapper> callback);

    /**
     * Request and response body {"steps_block": {...}}.
     */
    class Wrapper {
        public StepsBlock stepsBlock;

        public Wrapper(StepsBlock stepsBlock) {
            this.stepsBlock = stepsBlock;
        }
    }

    /**
     * Response body {"steps_blocks": [...]}.
     */
    class ListWrapper {
        public List<StepsBlock> stepsBlocks;
    }
}
