package com.solrodor.model.rest;

import com.solrodor.model.Device;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.PUT;

public interface RestDevice {

    // Pairs the device with the session user, or updates the paired one.
    @PUT("/devices")
    void update(@Body Wrapper wrapper, Callback<Wrapper> callback);

    /**
     * Request and response body {"device": {...}}.
     */
    class Wrapper {
        public Device device;

        public Wrapper(Device device) {
            this.device = device;
        }
    }
}
