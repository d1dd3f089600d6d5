/*
 * Stores events in the local database through the model's ORMLite event DAO and replaces them with
 * the list a Retrofit call returns. One event at a time is flagged current: makeCurrent clears the
 * flag on every row and sets it on the given one inside a single SQLite transaction, and
 * getCurrentEvent reads the flagged row back. downloadEvents is asynchronous; its success callback
 * deletes all rows, inserts the received events, commits only if every step worked, and then
 * reports to the delegate, which the callbacks call without a null check.
 */
package com.solrodor.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solrodor.model.Event;
import com.solrodor.model.HekaModel;
import com.solrodor.model.rest.RestEvent;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EventService extends AbstractService {

    private static final String TAG = EventService.class.getSimpleName();

    public EventService(Context context) {
        super(context);
    }

    /**
     * Returns null rather than an empty list when the query throws, so callers must handle both
     * results.
     */
    public List<Event> getAllEvents() {
        try {
            return getModel().getEventDao().queryForAll();
        }
        catch (SQLException e) {
            Log.e(TAG, "No events can be queried", e);
            return null;
        }
    }

    // queries database for current event; if no event marked current, returns null
    public Event getCurrentEvent() {
        try {
            // If more than one row is flagged, the first row the query returns is used.
            List<Event> events = getModel().getEventDao().queryForEq("current",true);
            if (events.size() > 0) {
                return events.get(0);
            }
            else {
                Log.i(TAG, "No current event in the local DB");
                return null;
            }
        }
        catch (SQLException e) {
            Log.e(TAG, "No current event can be queried", e);
            return null;
        }
    }

    public void makeCurrent(Event event) {

        // database transaction
        SQLiteDatabase db = getModel().getWritableDatabase();
        // Without setTransactionSuccessful, endTransaction rolls back, so a failure part-way
        // leaves the previous current flags as they were.
        db.beginTransaction();

        try {
            // unmark all events
            Dao<Event, Integer> eventDao = getModel().getEventDao();
            for (Event e : eventDao.queryForAll()) {
                e.setCurrent(false);
                eventDao.update(e);
            }

            // mark supplied event as current
            event.setCurrent(true);
            // The update matches on the event's stored id, so the event passed in must already be
            // a saved row for the flag to be written.
            eventDao.update(event);

            // end database transaction
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        catch (SQLException e) {
            Log.e(TAG, "Event cannot be made current", e);
            db.endTransaction();
        }
    }

    public void downloadEvents() {

        RestEvent restEvent = getRest().getRestEvent();
        restEvent.get("wc", new Callback<RestEvent.EventList>() {
            @Override
            public void success(RestEvent.EventList events, Response response) {

                // database transaction
                SQLiteDatabase db = getModel().getWritableDatabase();
                db.beginTransaction();

                // delete all events stored locally
                boolean ok = deleteAllEvents();

                // add events in server response to database
                for(Event event : events.getEvents()) {
                    // Each insert has its own try, so one bad event does not stop the loop, but it
                    // still rolls back all the inserts and the delete.
                    try {
                        getModel().getEventDao().create(event);
                    }
                    catch (SQLException e) {
                        Log.e(TAG, "Event could not be saved", e);
                        ok = false;
                    }
                }

                // end database transaction
                if (ok) {
                    db.setTransactionSuccessful();
                }
                db.endTransaction();

                // notify delegate
                if (ok) {
                    getDelegate().serviceFinished(EventService.this);
                }
                else {
                    getDelegate().serviceFailed(EventService.this, "Events could not be saved");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "steps blocks could not be retrieved from the server");
                getDelegate().serviceFailed(EventService.this, "Events could not be retrieved from the server");
            }
        });
    }

    public boolean deleteAllEvents() {
        HekaModel model = getModel();
        DeleteBuilder<Event, Integer> delete = model.getEventDao().deleteBuilder();
        try {
            // The prepared delete has no where clause, so it removes every event row; an
            // SQLException gives false instead of propagating.
            model.getEventDao().delete(delete.prepare());
        }
        catch (SQLException e) {
            Log.e(TAG, "Event delete all error", e);
            return false;
        }
        return true;
    }
}
