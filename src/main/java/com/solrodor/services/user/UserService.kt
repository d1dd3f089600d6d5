/*
 * Keeps the signed-in user in step between the local ORM database and the REST user endpoints, and
 * counts logins in private shared preferences. Each remote method sends a RestUser.Wrapper through
 * rest.restUser and writes to the DAOs on model only after the server answers with success. Every
 * outcome goes to the optional delegate as serviceFinished or serviceFailed. A separate message
 * covers the case where the server succeeded but the local write threw SQLException. recordLogin
 * writes the login counter and registerUser calls it; numLogins reads it.
 */
package com.solrodor.services.user

import android.content.Context
import android.util.Log
import com.solrodor.model.Attendance
import com.solrodor.model.Event
import com.solrodor.model.HekaModel
import com.solrodor.model.User
import com.solrodor.model.rest.RestUser
import com.solrodor.services.AbstractService
import com.solrodor.walkingchallenge.app.LoginCallback
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.stmt.DeleteBuilder
import java.sql.SQLException
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class UserService(context: Context) : AbstractService(context) {
    /**
     * Treats the first row of the user table as the current user. An empty table or a query error
     * is logged and yields null, so every caller has to handle null.
     */
    val currentUser: User? get() {
        return try {
            val users = model.userDao.queryForAll()
            if (users.size > 0) {
                users[0]
            } else {
                Log.e(TAG, "No current user in the local DB")
                null
            }
        } catch (e: SQLException) {
            Log.e(TAG, "No current user can be queried", e)
            null
        }
    }

    /**
     * Reads from a private preferences file and returns 0 until recordLogin has run at least once.
     */
    val numLogins: Int get() = context.getSharedPreferences(LOGIN_COUNTER, Context.MODE_PRIVATE).getInt(
        LOGIN_COUNTER_KEY, 0)

    fun deleteAll(): Boolean {
        val hekaModel: HekaModel = model
        // The builder gets no where clause, so the prepared delete removes every user row.
        val builder: DeleteBuilder<User, Int> = hekaModel.userDao.deleteBuilder()
        return try {
            hekaModel.userDao.delete(builder.prepare())
            true
        } catch (e: SQLException) {
            Log.e(TAG, "User delete all error", e)
            false
        }
    }

    /**
     * Updates the current user in the local DB and remotely.
     */
    fun updateCurrentUser(currentUser: User) {
        // The server call goes first. The local row is updated only in success, so a failed
        // request leaves the local DB untouched. The row is written from the caller's object
        // rather than from the returned wrapper.
        rest.restUser.update(currentUser.id.toString(), RestUser.Wrapper(currentUser), object : Callback<RestUser.Wrapper> {
            override fun success(wrapper: RestUser.Wrapper, response: Response) {
                try {
                    model.userDao.update(currentUser)
                    delegate?.serviceFinished(this@UserService)
                } catch (e: SQLException) {
                    Log.e(TAG, "User not updated in local DB", e)
                    // This message reaches the delegate only when the remote update already went
                    // through, so the server and the local row now differ.
                    delegate?.serviceFailed(this@UserService, "User update succeeded on server, but failed to update locally")
                }
            }

            override fun failure(retrofitError: RetrofitError) {
                Log.e(TAG, "User not updated", retrofitError)
                delegate?.serviceFailed(this@UserService, getErrorMessage(422, retrofitError))
            }
        })
    }

    /**
     * Registers a new user on the server and saves the returned user locally
     * @param currentUser The user account to be saved
     * @param activationCode The activation code sent with the registration
     */
    fun registerUser(currentUser: User, activationCode: String?) {
        val restUser = rest.restUser
        // Sets the code on the caller's own object so that it travels inside the wrapper.
        currentUser.activationCode = activationCode
        restUser.create(RestUser.Wrapper(currentUser), object : Callback<RestUser.Wrapper> {
            override fun success(wrapper: RestUser.Wrapper, response: Response) {
                try {
                    // The stored user is the one the server returned, not the object passed in. A
                    // registration also counts as a login, so with no earlier logins numLogins
                    // goes from 0 to 1.
                    LoginCallback.createUser(model, wrapper.user)
                    recordLogin()
                    delegate?.serviceFinished(this@UserService)
                } catch (e: SQLException) {
                    Log.e(TAG, "User not updated in local DB", e)
                    delegate?.serviceFailed(this@UserService, "User registration succeeded on server, but failed to update locally")
                }
            }

            override fun failure(retrofitError: RetrofitError) {
                Log.e(TAG, "User registration failed", retrofitError)
                // Failure passes 422 to getErrorMessage along with the error.
                delegate?.serviceFailed(this@UserService, getErrorMessage(422, retrofitError))
            }
        })
    }

    /**
     * Activates the current user with the given code and saves the returned
     * attendance, event and ticket codes locally.
     * @param activationCode The activation code to send
     */
    fun activateUser(activationCode: String?) {
        val restUser = rest.restUser
        // A blank user carrying only the activation code is sent, so no other local user data goes
        // with the request.
        val user = User()
        user.activationCode = activationCode
        restUser.activate(RestUser.Wrapper(user), object : Callback<RestUser.Wrapper> {
            override fun success(wrapper: RestUser.Wrapper, response: Response) {
                try {
                    // Save the event of the active attendance
                    val eventDao: Dao<Event, Int> = model.eventDao
                    // The event is written before the attendance that refers to it. createOrUpdate
                    // inserts when the id is new and updates otherwise, so a repeated activation
                    // overwrites these rows.
                    eventDao.createOrUpdate(wrapper.user.activeAttendance.event)

                    // Overwrite local active attendance
                    val attendanceDao: Dao<Attendance, Int> = model.attendanceDao
                    attendanceDao.createOrUpdate(wrapper.user.activeAttendance)

                    // Overwrite local user
                    val localUser = currentUser!!
                    // This is the row currentUser reads. Only its active attendance changes before
                    // it is saved further down.
                    localUser.setActiveAttendance(wrapper.user.activeAttendance)

                    // save ticket codes if there are any
                    val event = wrapper.user.activeAttendance.event!!
                    if (event.ticketCodeList != null && event.ticketCodeList.size > 0) {
                        Log.v(TAG, "event has ticket codes, saving: " + event.ticketCodeList.size)
                        for (ticketCode in event.ticketCodeList) {
                            // Each code gets its event back-reference before create, so the stored
                            // row links to this event; for example, 3 codes lead to 3 inserts.
                            ticketCode.event = event
                            model.ticketCodeDao.create(ticketCode)
                        }
                        // Reloads the event from the DB, so the ticketCodes count logged next is
                        // read after the inserts.
                        model.eventDao.refresh(event)
                        Log.v(TAG, "event has saved ticketcodes: " + event.ticketCodes.size)
                    }

                    // update host user
                    model.userDao.update(localUser)
                    // Finishing is reported only after the event, the attendance, any ticket codes
                    // and the user have all been written. An SQLException at any of these steps
                    // jumps to the failure message instead.
                    delegate?.serviceFinished(this@UserService)
                } catch (e: SQLException) {
                    Log.e(TAG, "User not updated in local DB", e)
                    delegate?.serviceFailed(this@UserService, "User activation succeeded on server, but failed to update locally")
                }

            }

            override fun failure(retrofitError: RetrofitError) {
                Log.e(TAG, "User activation failed", retrofitError)
                // Failure passes 404 to getErrorMessage, whereas update and registration pass 422.
                delegate?.serviceFailed(this@UserService, getErrorMessage(404, retrofitError))
            }
        })
    }

    /**
     * Requests a personal activation code from the server
     */
    fun requestActivationCode() {
        val restUser = rest.restUser
        val user = User()
        // Sends an empty user wrapper and expects only a raw Response. Nothing is stored locally,
        // and success simply notifies the delegate.
        restUser.requestPersonalActivationCode(RestUser.Wrapper(user), object : Callback<Response> {
            override fun success(r: Response, response: Response) {
                delegate?.serviceFinished(this@UserService)
            }

            override fun failure(retrofitError: RetrofitError) {
                Log.e(TAG, "Request activation code failed", retrofitError)
                delegate?.serviceFailed(this@UserService, getErrorMessage(404, retrofitError))
            }
        })
    }

    /**
     * Increments the login counter
     */
    fun recordLogin() {
        val sharedPreferences = context.getSharedPreferences(LOGIN_COUNTER, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // Read, add one, then commit: a stored 4 becomes 5. Editor.commit writes synchronously.
        val counter = sharedPreferences.getInt(LOGIN_COUNTER_KEY, 0)
        editor.putInt(LOGIN_COUNTER_KEY, counter + 1)
        editor.commit()
    }

    companion object {
        private val TAG = UserService::class.java.simpleName
        /**
         * recordLogin and numLogins share this preferences file name and key. Renaming either one
         * makes numLogins read 0 again.
         */
        val LOGIN_COUNTER = "loginCounter"
        val LOGIN_COUNTER_KEY = "counter"
    }
}
