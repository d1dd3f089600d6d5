/*
 * Keeps one theme in the local database, along with its SSO configs, and refreshes it from the
 * server. getCurrentTheme treats the first stored theme as current and inserts a fallback theme
 * when the table is empty. downloadTheme fetches a theme by the event's activation code and,
 * inside one transaction, either updates the stored row when the server id matches or deletes all
 * themes and inserts the new one, then rebuilds the SSO configs and reports to the delegate.
 * installTheme copies the current theme's updatedAt into installedAt.
 */
package com.solrodor.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solrodor.model.Event;
import com.solrodor.model.HekaModel;
import com.solrodor.model.SsoConfig;
import com.solrodor.model.Theme;
import com.solrodor.model.rest.RestTheme;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ThemeService extends AbstractService {

    private static final String TAG = ThemeService.class.getSimpleName();

    public ThemeService(Context context) {
        super(context);
    }

    // queries database for current theme; if no theme exists, create one with
    // default parameters
    public Theme getCurrentTheme() {
        // An empty table makes this insert a row, so even a read can write to the database; an
        // SQLException becomes an unchecked AssertionError instead of a null result.
        try {
            List<Theme> themes = getModel().getThemeDao().queryForAll();
            if (themes.size() == 0) {
                return createFallbackTheme();
            }
            else {
                return themes.get(0);
            }
        }
        catch (SQLException e) {
            Log.e(TAG, "Get current theme failed", e);
            throw new AssertionError(e);
        }
    }

    // remove any themes stored on local device
    public boolean deleteAllThemes() {
        HekaModel model = getModel();
        DeleteBuilder<Theme,Integer> delete = model.getThemeDao().deleteBuilder();
        try {
            // Unlike deleteAllSsoConfigs, a failure throws AssertionError, so whenever this method
            // returns it returns true.
            model.getThemeDao().delete(delete.prepare());
        } catch (SQLException e) {
            Log.e(TAG, "Theme delete all error", e);
            throw new AssertionError(e);
        }
        return true;
    }

    // mark theme as installed
    public boolean installTheme() {
        Theme theme = getCurrentTheme();
        // Installed means both dates are equal: the fallback theme, with both set to the same
        // epoch Date, returns false; after a download brings a newer updatedAt, the first call
        // copies it and returns true and the next call returns false.
        if (theme == null || theme.getUpdatedAt().equals(theme.getInstalledAt())) {
            return false;
        }
        theme.setInstalledAt(theme.getUpdatedAt());
        try {
            getModel().getThemeDao().update(theme);
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "Theme install failed", e);
            throw new AssertionError(e);
        }
    }

    public String getWelcomeEvent() {
        return null;
    }

    public String[] getCustomLabels() {
        return new String[0];
    }

    public void downloadTheme(Event event) {
        RestTheme restTheme = getRest().getRestTheme();

        // With no activation code the method returns without calling the delegate, so a listener
        // waiting for finished or failed gets neither.
        if (event.getActivationCode() == null) {
            Log.e(TAG, "Could not download theme because event activationCode is null");
            return;
        }

        restTheme.download(event.getActivationCode(), "wc", new Callback<RestTheme.Wrapper>() {
            @Override
            public void success(RestTheme.Wrapper wrapper, Response response) {
                boolean ok = false;

                // database transaction
                SQLiteDatabase db = getModel().getWritableDatabase();
                db.beginTransaction();

                // if new theme has same id as existing theme, just update theme details
                Theme currentTheme = getCurrentTheme();
                if (currentTheme != null && wrapper.theme.getId() == currentTheme.getId()) {
                    // Carrying over installedAt keeps installTheme able to see a changed
                    // updatedAt, and carrying over localId ties the downloaded object to the
                    // stored row the update writes.
                    wrapper.theme.setInstalledAt(currentTheme.getInstalledAt());
                    wrapper.theme.setLocalId(currentTheme.getLocalId());
                    try {
                        getModel().getThemeDao().update(wrapper.theme);
                        updateSsoConfigs(wrapper.theme);
                        ok = true;
                    }
                    catch (SQLException e) {
                        Log.e(TAG, "Theme could not be saved", e);
                    }
                }
                // if new theme has any different id than existing theme, delete all existing themes
                // (i.e. treat as a logout/login sequence by deleting all themes and theme objects)
                else {
                    // deleted is true whenever this line completes, because deleteAllThemes throws
                    // on failure; ok only becomes true once the insert and the SSO rebuild both
                    // succeed.
                    boolean deleted = deleteAllThemes();
                    try {
                        getModel().getThemeDao().create(wrapper.theme);
                        updateSsoConfigs(wrapper.theme);
                        ok = deleted;
                    }
                    catch (SQLException e) {
                        Log.e(TAG, "Theme could not be saved", e);
                    }
                }

                // Any SQLException in either branch leaves ok false, so the delete or update is
                // rolled back and the delegate gets serviceFailed.
                if (ok) {
                    db.setTransactionSuccessful();
                }
                db.endTransaction();

                if (ok) {
                    getDelegate().serviceFinished(ThemeService.this);
                }
                else {
                    getDelegate().serviceFailed(ThemeService.this, "Theme could not be saved");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "Theme could not be retrieved from the server");
                getDelegate().serviceFailed(ThemeService.this, "Theme could not be retrieved from the server");
            }
        });
    }

    private Theme createFallbackTheme() throws SQLException {
        // Stores a theme whose installedAt and updatedAt are the same epoch Date, so installTheme
        // treats it as already installed until a downloaded theme changes updatedAt.
        Theme theme = new Theme();

        // set installedAt and updatedAt
        Date now = new Date(0);
        theme.setInstalledAt(now);
        theme.setUpdatedAt(now);

        // save and return theme
        getModel().getThemeDao().create(theme);
        return theme;
    }

    /**
     * Every SSO config row is deleted, not only this theme's, so after a download only the new
     * theme's configs remain.
     */
    private void updateSsoConfigs(Theme theme) throws SQLException {

        // delete all SSO configs from local DB
        deleteAllSsoConfigs();

        // if theme has no ssoConfigs, stop processing
        if (theme.getSsoConfigList() == null || theme.getSsoConfigList().size() <= 0) {
            return;
        }

        // set theme reference for each ssoConfig and save in local DB
        for(SsoConfig ssoConfig : theme.getSsoConfigList()) {
            // Both callers update or create the theme first, so each config's foreign reference
            // points at a stored row.
            ssoConfig.setTheme(theme);
            getModel().getSsoConfigDao().create(ssoConfig);
        }

        // refresh current theme
        getModel().getThemeDao().refresh(theme);
    }

    public boolean deleteAllSsoConfigs() {
        DeleteBuilder<SsoConfig,Integer> delete = getModel().getSsoConfigDao().deleteBuilder();
        try {
            getModel().getSsoConfigDao().delete(delete.prepare());
        } catch (SQLException e) {
            Log.e(TAG, "SsoConfig delete all error", e);
            return false;
        }
        return true;
    }
}
