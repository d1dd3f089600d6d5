package com.solrodor.walkingchallenge.app.twitter;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.solrodor.model.TicketCodeAnalysis;
import com.solrodor.model.TicketCodeType;
import com.solrodor.model.User;
import com.solrodor.services.user.UserService;

/**
 * Started once a tweet is sent: grants the ticket of the code the tweet was for, says so and
 * finishes. The code is left here by whoever opened the tweet screen.
 */
public class NotifyTweetCompleteActivity extends AppCompatActivity {

    private static final String TAG = NotifyTweetCompleteActivity.class.getSimpleName();

    public static TicketCodeType mostRecentTicketCodeType;

    public static void setMostRecentTicketCodeType(TicketCodeType ticketCodeType) {
        mostRecentTicketCodeType = ticketCodeType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken, so that one tweet grants one ticket
        TicketCodeType ticketCodeType = mostRecentTicketCodeType;
        mostRecentTicketCodeType = null;

        if (ticketCodeType instanceof TicketCodeType.Twitter) {
            TicketCodeType.Twitter twitterCode = (TicketCodeType.Twitter) ticketCodeType;
            User user = new UserService(this).getCurrentUser();
            TicketCodeAnalysis analysis = new TicketCodeAnalysis();
            if (analysis.createTicket(twitterCode, user == null ? null : user.getActiveAttendance()) != null) {
                // The same words as for a scanned code that grants its ticket at once
                String earned = analysis.scanMessage(
                        new TicketCodeType.Regular(twitterCode.getTicketCode(), twitterCode.getBooster()));
                Log.v(TAG, "Ticket granted for tweet: " + earned);
                Toast.makeText(this, "Thanks for your tweet! " + earned, Toast.LENGTH_LONG).show();
            }
        }

        finish();
    }
}
