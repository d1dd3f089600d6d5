/*
 * Handles the result of the REST login. On success it replaces the stored user with the returned
 * one inside a single database transaction, saving the paired device, the active attendance, its
 * event, ticket codes and tickets. It then refreshes steps blocks from the server and routes to
 * the next screen only once that refresh finishes. A REST failure, a failed save or a failed
 * refresh dismisses the progress dialog and shows a login error dialog, but only when an activity
 * was given. The companion helpers depend on running in the order createUser calls them.
 */
package com.solrodor.walkingchallenge.app

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.support.v4.app.FragmentActivity
import android.util.Log

import com.solrodor.helpers.Dialogs
import com.solrodor.model.Attendance
import com.solrodor.model.Event
import com.solrodor.model.HekaModel
import com.solrodor.model.ModelAuditor
import com.solrodor.model.ModelManager
import com.solrodor.model.TicketCode
import com.solrodor.model.User
import com.solrodor.model.rest.LoginResponse
import com.solrodor.services.AbstractService
import com.solrodor.services.ServiceDelegate
import com.solrodor.services.stepsblock.StepsBlockService
import com.solrodor.services.ticket.TicketService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.account.ActivationActivity
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity
import com.solrodor.walkingchallenge.app.pairing.ChooseTrackerActivity

import java.sql.SQLException

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Both arguments may be null. Without an activity no error dialog or navigation happens, and a
 * null progress is simply not dismissed.
 */
open class LoginCallback(private val activity: FragmentActivity?,
                    private val progress: Dialogs.Progress?) : Callback<LoginResponse> {

    override fun success(login: LoginResponse, response: Response) {
        Log.i(TAG, "REST login operation success")
        afterLogin(login.user)
    }

    /**
     * A null user writes nothing but still counts as success, so the login is recorded and the
     * steps refresh runs; only routing is skipped.
     */
    private fun afterLogin(user: User?) {

        var model = ModelManager.getInstance(MyApp.applicationContext()).model
        var db: SQLiteDatabase = model.writableDatabase

        // Every write createUser makes through model shares this transaction. A thrown
        // SQLException or a false return leaves it unmarked, so endTransaction rolls it all back.
        db.beginTransaction()
        var transSuccess: Boolean
        transSuccess = try {
            user?.let {
                createUser(model, it)
            }?: true//weak chance for null user, in this case considered a success
        } catch (e: SQLException) {
            Log.e(TAG, "current user could not be saved", e)
            false
        }

        if (transSuccess) {
            db.setTransactionSuccessful()
        }
        // If endTransaction throws IllegalStateException, the catch below only logs, so neither
        // the refresh nor an error dialog follows.
        try {
            db.endTransaction()
            if (transSuccess) {
                // The login is recorded only after the save has been committed.
                UserService(MyApp.applicationContext()).recordLogin()
                val stepsBlockService = StepsBlockService(MyApp.applicationContext())
                stepsBlockService.setServiceDelegate(object : ServiceDelegate {

                    // Runs only when the steps blocks refresh reports completion, so auditing and
                    // routing always follow that refresh.
                    override fun serviceFinished(service: AbstractService) {

                        ModelAuditor.audit()
                        user?.let { ModelAuditor.auditSteps(it.getStepCount()) }

                        progress?.dismissAllowingStateLoss()
                        // with no user there is nothing to route by, so the screen stays
                        user?.let { gotoNextActivity(it) }
                    }

                    // The user is already committed and the login recorded at this point, so a
                    // failed refresh shows its message without undoing either.
                    override fun serviceFailed(service: AbstractService, message: String) {
                        if (activity != null) {

                            progress?.dismissAllowingStateLoss()
                            Dialogs.ErrorDialog()
                                    .setErrorMessage("Login Failed", message, false)
                                    .show(activity.supportFragmentManager, "LOGIN_ERROR")
                        }
                    }

                    override fun serviceProgress(service: AbstractService, progress: Int) {

                    }
                })
                // The delegate is set first because this call reports its outcome only through it.
                stepsBlockService.refreshStepsBlocksFromServer(true)
            } else if (activity != null) {
                progress?.dismissAllowingStateLoss()
                Dialogs.ErrorDialog()
                        .setErrorMessage("Login Failed", "Your account could not be saved", false)
                        .show(activity.supportFragmentManager, "LOGIN_ERROR")
            }
        } catch (ise: IllegalStateException) {
            Log.wtf(TAG, "transaction commit failed")
        }

    }

    override fun failure(retrofitError: RetrofitError) {

        Log.e(TAG, "REST login operation failure", retrofitError)
        if (activity != null) {

            progress?.dismissAllowingStateLoss()

            // Example: a 403 response replaces the exception's message with a credentials hint.
            // Any other status, or no response at all, keeps localizedMessage.
            var errorMessage: String? = retrofitError.localizedMessage

            // check for login specific error
            if(null != retrofitError.response) {
                if(retrofitError.response.status == 403) {
                    errorMessage = "Check your Email or Password"
                }
            }

            Dialogs.ErrorDialog()
                    .setErrorMessage("Login Failed", errorMessage, false)
                    .show(activity.supportFragmentManager, "LOGIN_ERROR")
        }
    }

    /**
     * Routing example: an active attendance with a paired device opens the dashboard. An
     * attendance without a device opens tracker selection. No attendance opens activation. Does
     * nothing without an activity.
     */
    open fun gotoNextActivity(currentUser : User) {
        if (activity == null) return
        var intent : Intent

        if (currentUser.activeAttendance != null) {

            if (currentUser.pairedDevice != null)
                intent = Intent(activity, DashboardActivity::class.java)
            else
                intent = Intent(activity, ChooseTrackerActivity::class.java)
        } else {
            intent = Intent(activity, ActivationActivity::class.java)
        }

        activity.startActivity(intent)
    }

    companion object {
        private val TAG = LoginCallback::class.java.simpleName

        @Throws(SQLException::class)
        fun createUser(model : HekaModel, user: User) : Boolean {
            var transSuccess = false

            var deleted = UserService(MyApp.applicationContext()).deleteAll()

            if (deleted) {
                model.userDao.create(user)

                // save applicable relations if exists
                run {
                    savePairedDevice(model, user)
                    saveActiveAttendance(model, user)
                }

                transSuccess = true
            }

            return transSuccess
        }

        @Throws(SQLException::class)
        private fun savePairedDevice(model : HekaModel, currentUser: User) {

            var pairedDevice = currentUser.pairedDevice

            if(null != pairedDevice) {
                Log.v(TAG, "current user has a device paired, saving")

                model.deviceDao.create(pairedDevice)
            }
        }

        @Throws(SQLException::class)
        private fun saveActiveAttendance(model : HekaModel, currentUser: User) {

            var activeAttendance = currentUser.activeAttendance

            if(null != activeAttendance) {

                Log.v(TAG, "current user has an active attendance, saving")
                // The user row was created before this attendance existed, so it is written again
                // afterwards. saveEvent runs before saveTickets because ticket linking looks up
                // the ticket codes saveEvent stores.
                model.attendanceDao.create(activeAttendance)

                model.userDao.update(currentUser)

                // save applicable relations if exists
                run {
                    // also save event
                    saveEvent(model, activeAttendance)

                    // also save tickets
                    saveTickets(model, activeAttendance)
                }

            }
        }

        @Throws(SQLException::class)
        private fun saveEvent(model : HekaModel, attendance: Attendance) {

            var event = attendance.getEvent()

            if(null != event) {

                Log.v(TAG, "active attendance has an event, saving")

                // The event is created first, then set on the attendance and the attendance row
                // updated, so the attendance is written after its event exists.
                model.eventDao.create(event)

                attendance.setEvent(event)
                model.attendanceDao.update(attendance)

                // refresh applicable relations if exists
                run {
                    // Reloads the stored event's fields before its ticket codes are saved against
                    // it.
                    model.eventDao.refresh(event)

                    saveTicketCodes(model, event)
                }

            }
        }

        @Throws(SQLException::class)
        private fun saveTicketCodes(model: HekaModel, event: Event) {

            // Existing ticket codes are deleted even when this event brings none, so afterwards
            // only this event's codes remain.
            TicketService(MyApp.applicationContext()).deleteAllTicketCodes()

            if ((event.ticketCodeList != null) && (event.ticketCodeList!!.size > 0)) {

                Log.v(TAG, "event has ticket codes, saving: " + event.ticketCodeList!!.size)

                for (tc in event.ticketCodeList!!) {
                    tc.event = event
                    model.ticketCodeDao.create(tc)
                }

                // Refreshed so ticketCodes reflects the rows just created; the log below reads it.
                model.eventDao.refresh(event)

                Log.v(TAG, "event has saved ticketcodes: " + event.ticketCodes!!.size)
            }
        }

        @Throws(SQLException::class)
        private fun saveTickets(model : HekaModel, attendance: Attendance) {

            if ((attendance.ticketList != null) && (attendance.ticketList!!.size != 0)) {
                Log.v(TAG, "attendance has tickets, saving: " + attendance.ticketList!!.size)

                for (ticket in attendance.ticketList!!) {

                    // The attendance is set on each ticket before create, so each ticket row is
                    // stored with its attendance.
                    ticket.attendance = attendance


                    model.ticketDao.create(ticket)


                    // Looks the ticket's code up by id among those saveTicketCodes just stored. A
                    // ticket with no match stays created but unlinked and is not updated.
                    var ticketCodeList = model.ticketCodeDao.queryForEq("id", ticket.getTicketCodeId())
                    var foundTicketCode: TicketCode? = null



                    if (ticketCodeList.size > 0) {
                        Log.v(TAG, "Linking ticket to ticket code: " + ticket.getTicketCodeId())
                        // With several matches only the first is linked.
                        foundTicketCode = ticketCodeList.get(0)
                        ticket.ticketCode = foundTicketCode
                    }




                    if (foundTicketCode != null) {

                        // The ticket was created before its code was known, so the link is written
                        // with an update.
                        model.ticketDao.update(ticket)
                        model.ticketCodeDao.refresh(foundTicketCode)

                        Log.v(TAG, "ticketcode has saved tickets: " + foundTicketCode.tickets!!.size)
                    }


                }


                // Reloads the attendance so getTickets reflects the saved tickets.
                model.attendanceDao.refresh(attendance)

                Log.v(TAG, "event has saved tickets: " + attendance.getTickets()?.size)
            }
        }
    }

}
