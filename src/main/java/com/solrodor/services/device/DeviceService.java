/*
 * Pairs a tracker with the server and mirrors the result locally. pairDevice sends the device and,
 * only once the server answers, deletes the local devices, stores this one and links it to the
 * current user inside one database transaction; the delegate then hears success or failure.
 * updateDeviceOnServer uses the same endpoint but touches no local data and reports to no
 * delegate. getPairedDevice and deleteAll act on the local table alone.
 */
package com.solrodor.services.device;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solrodor.model.Device;
import com.solrodor.model.HekaModel;
import com.solrodor.model.User;
import com.solrodor.model.rest.RestDevice;
import com.solrodor.services.AbstractService;
import com.solrodor.services.user.UserService;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The tracker paired with the current user. Pairing stores it as the only local device; login
 * (LoginCallback) stores the device the server knows, so the newest row is the paired one.
 */
public class DeviceService extends AbstractService {

    private static final String TAG = DeviceService.class.getSimpleName();

    public DeviceService(Context context) {
        super(context);
    }

    // the newest stored device, or null when none is stored
    public Device getPairedDevice() {
        try {
            // Ordering by the generated localId, descending, with a limit of 1 picks the last row
            // created.
            List<Device> devices = getModel().getDeviceDao().queryBuilder()
                    .orderBy("localId", false).limit(1L).query();
            return devices.size() > 0 ? devices.get(0) : null;
        }
        catch (SQLException e) {
            Log.e(TAG, "Paired device cannot be queried", e);
            return null;
        }
    }

    /**
     * Pairs the device with the current user on the server, then stores it locally as the only
     * device and as the current user's paired device.
     */
    public void pairDevice(final Device device) {
        RestDevice restDevice = getRest().getRestDevice();
        restDevice.update(new RestDevice.Wrapper(device), new Callback<RestDevice.Wrapper>() {
            @Override
            public void success(RestDevice.Wrapper wrapper, Response response) {
                HekaModel model = getModel();
                SQLiteDatabase db = model.getWritableDatabase();
                // ok turns false if deleteAll or any write below fails. setTransactionSuccessful
                // is then skipped, so endTransaction rolls the transaction back.
                db.beginTransaction();
                boolean ok = deleteAll();
                try {
                    // The local object takes the id the server assigned before it is inserted.
                    device.setId(wrapper.device.getId());
                    model.getDeviceDao().create(device);
                    User user = new UserService(getContext()).getCurrentUser();
                    // Without a current user, the device is still stored but not linked to anyone.
                    if (user != null) {
                        user.setPairedDevice(device);
                        model.getUserDao().update(user);
                    }
                }
                catch (SQLException e) {
                    Log.e(TAG, "Paired device could not be saved", e);
                    ok = false;
                }
                if (ok) {
                    db.setTransactionSuccessful();
                }
                db.endTransaction();

                // The delegate is told only after endTransaction has run.
                if (getDelegate() == null) return;
                if (ok) {
                    getDelegate().serviceFinished(DeviceService.this);
                }
                else {
                    getDelegate().serviceFailed(DeviceService.this,
                            "Device pairing succeeded on server, but failed to update locally");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "Device pairing failed", error);
                if (getDelegate() != null) getDelegate().serviceFailed(DeviceService.this,
                        getErrorMessage(422, error));
            }
        });
    }

    // sends lastSync and battery state; only logged, the local row stays as it is
    public void updateDeviceOnServer(Device device) {
        // This is the same PUT as pairing, and the server's answer is discarded.
        getRest().getRestDevice().update(new RestDevice.Wrapper(device), new Callback<RestDevice.Wrapper>() {
            @Override
            public void success(RestDevice.Wrapper wrapper, Response response) {
                Log.v(TAG, "device updated on server");
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "device could not be updated on server", error);
            }
        });
    }

    public boolean deleteAll() {
        HekaModel model = getModel();
        // A delete builder with no where clause removes every device row.
        DeleteBuilder<Device, Integer> delete = model.getDeviceDao().deleteBuilder();
        try {
            model.getDeviceDao().delete(delete.prepare());
        }
        catch (SQLException e) {
            Log.e(TAG, "Device delete all error", e);
            return false;
        }
        return true;
    }
}
