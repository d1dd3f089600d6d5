/*
 * Keeps one shared instance holding the local database helper and a RestModel, both built from the
 * application context; reset drops it so the next getInstance rebuilds both, while
 * refreshRestModel replaces only the RestModel.
 */
package com.solrodor.model;

import android.content.Context;

import com.solrodor.model.rest.RestModel;

public class ModelManager {

    private static ModelManager ourInstance = null;
    private Context context;
    private HekaModel model;
    private RestModel rest;

    public static synchronized ModelManager getInstance(Context context) {
        if(ourInstance == null) {
            // The application context is stored, so the shared instance does not keep a caller's
            // Activity alive.
            ourInstance = new ModelManager(context.getApplicationContext());
        }
        return ourInstance;
    }

    public static void reset() {
        ourInstance = null;
    }

    private ModelManager(Context context) {
        //Initialize HekaModel
        this.context = context;
        model = new HekaModel(this.context);
        // Opening the database here runs HekaModel's onCreate or onUpgrade now, before any DAO is
        // used.
        model.getWritableDatabase();
        //Initialize RestModel
        rest = new RestModel(this.context);
    }

    public HekaModel getModel() {
        return model;
    }

    public RestModel getRest() {
        return rest;
    }

    public void refreshRestModel() {
        rest = new RestModel(context);
    }

}
