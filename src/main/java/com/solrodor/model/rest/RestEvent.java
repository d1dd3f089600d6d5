/*
 * Retrofit call that fetches events filtered by the app query parameter. The callback receives an
 * EventList, whose getter returns the body's events array.
 */
package com.solrodor.model.rest;

import com.solrodor.model.Event;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface RestEvent {

    @GET("/events")
    void get(@Query("app") String app, Callback<EventList> callback);

    /**
     * Response body {"events": [...]}.
     */
    class EventList {
        private List<Event> events;

        public List<Event> getEvents() {
            return events;
        }
    }
}
