package com.solrodor.services.qr

import android.content.Context
import android.util.Log
import com.solrodor.helpers.DateHelpers
import com.solrodor.model.PersonalRanking
import com.solrodor.model.TicketCode
import com.solrodor.model.TicketCodeEvent
import com.solrodor.model.TicketCodeType
import com.solrodor.model.rest.AnalyzeQRRequest
import com.solrodor.model.rest.AnalyzeQRResponse
import com.solrodor.services.AbstractService
import com.solrodor.services.ticket.TicketService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.R
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response
import java.util.Date

class AnalyzeQRService(context: Context) : AbstractService(context) {

    private val ticketService: TicketService = TicketService(context)
    private val userService: UserService = UserService(context)

    lateinit var lastResponse: AnalyzeQRResponse

    /**
     * complete runs only on success; on failure it is never invoked.
     */
    fun queryPersonalRanking(complete: (ranking: PersonalRanking) -> Unit) {
        // The request carries MAGICAL_RANK rather than a scanned code, and the rank part of the
        // response fills the ranking.
        rest.restAnalyzeQR.performRequest(AnalyzeQRRequest(MAGICAL_RANK), object : Callback<AnalyzeQRResponse> {
            override fun success(analyzeQRResponse: AnalyzeQRResponse, response: Response) {
                val ranking = PersonalRanking()
                ranking.rank = analyzeQRResponse.rank.rank
                ranking.stepCount = analyzeQRResponse.rank.total
                complete(ranking)
            }

            override fun failure(retrofitError: RetrofitError) {
                // failures are ignored
            }
        })
    }

    /**
     * Analyze the ticket code to determine whether this is a valid code and whether it can be scanned given the current tickets
     * @param code
     * @return a TicketCodeEvent wrapping the resulting TicketCodeType, an Error type if the code cannot be scanned
     */
    fun analyzeCodeOffline(code: String): TicketCodeEvent {
        // verify code is valid
        val ticketCode: TicketCode = ticketService.findTicketCodeByCode(code) ?: run {
            // This is the only error path whose Error carries a null ticket code.
            Log.e(TAG, "Ticket code not found for this event")
            delegate?.serviceFailed(this, context.resources.getString(R.string.error_invalid_code))

            // Ticket code not found for this event
            return TicketCodeEvent(TicketCodeType.Error(null, context.resources.getString(R.string.error_invalid_code)))
        }

        Log.v(TAG, "TicketCode id: ${ticketCode.id},name: ${ticketCode.name}")
        // the ticket has already been scanned the max number of times
        val scans = ticketCode.tickets.size
        // Remaining scans are max minus the tickets already granted; for example, max 3 with 3
        // tickets gives 0 and the scan is refused, as is any count past the max.
        if (ticketCode.max - scans <= 0) {
            Log.w(TAG, "Exceeded maximum number of tickets for this code")
            delegate?.serviceFailed(this, context.resources.getString(R.string.error_code_already_scanned))

            // Exceeded maximum number of tickets for this code
            return TicketCodeEvent(TicketCodeType.Error(ticketCode, context.resources.getString(R.string.error_code_already_scanned)))
        }

        // verify the user hasn't scanned this code and received tickets within the throttle period
        val currentTime = Date()
        var todayTicketCount: Int = 0
        for (t in ticketCode.tickets) {
            val timeDiff: Long = currentTime.time - t.grantTime.time
            // Converts minutes to milliseconds; for example, 30 minutes gives 1,800,000.
            val tooSoonTime: Long = (ticketCode.throttleMinutes * 60 * 1000).toLong()

            // A single grant inside the throttle window rejects the scan, and this check is made
            // before the daily limit.
            if (timeDiff < tooSoonTime) {
                // The users scanned this code recenty and Tickets were granted
                Log.w(TAG, "Time is too close to previous grant")
                delegate?.serviceFailed(this, context.resources.getString(R.string.error_only_one_code_tal))

                return TicketCodeEvent(TicketCodeType.Error(ticketCode, context.resources.getString(R.string.error_only_one_code_tal)))
            }

            // Counts grants made today for the dailyMax check after the loop.
            if (DateHelpers.isToday(t.grantTime)) {
                ++todayTicketCount
            }
        }

        if (todayTicketCount >= ticketCode.dailyMax) {
            // The user has already scanned the code dailyMax times today
            Log.w(TAG, "Daily max reached: $todayTicketCount")
            delegate?.serviceFailed(this, context.resources.getString(R.string.error_max_scan_reached))

            return TicketCodeEvent(TicketCodeType.Error(ticketCode, context.resources.getString(R.string.error_max_scan_reached)))
        }

        // all of the 1:1 relationship is satisfied. Check to see if booster tickets or Twitter is needed
        var booster: Int? = null
        if (ticketCode.boosters != null) {
            // boosters is a comma-separated list indexed by the number of earlier scans; for
            // example, "5,10,20" with one earlier scan gives 10. Trailing empty entries are
            // dropped.
            val boosters: Array<String> = ticketCode.boosters.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Check if additional boosters are available
            if (scans >= boosters.size) {
                Log.w(TAG, "No more boosts available")
                delegate?.serviceFailed(this, context.resources.getString(R.string.error_all_boosts_received))

                return TicketCodeEvent(TicketCodeType.Error(ticketCode, context.resources.getString(R.string.error_all_boosts_received)))
            }
            // get the boost value
            try {
                // A non-numeric entry ends the analysis with a support error instead of a boost.
                booster = Integer.parseInt(boosters[scans])
            } catch (e: NumberFormatException) {
                Log.w(TAG, "Invalid booster value in ticket code")

                delegate?.serviceFailed(this, context.resources.getString(R.string.error_please_contact_support))

                return TicketCodeEvent(TicketCodeType.Error(ticketCode, context.resources.getString(R.string.error_please_contact_support)))
            }
        }

        // A non-blank handle or hashtag selects the Twitter type; booster stays null when no
        // boosters are set.
        if (!ticketCode.twitterHandle.isNullOrBlank() || !ticketCode.twitterHashtag.isNullOrBlank()) {
            return TicketCodeEvent(TicketCodeType.Twitter(ticketCode, booster))
        }
        return TicketCodeEvent(TicketCodeType.Regular(ticketCode, booster))
    }

    companion object {

        private val TAG = AnalyzeQRService::class.java.simpleName

        private val MAGICAL_RANK = "---RANK---"
    }

}
