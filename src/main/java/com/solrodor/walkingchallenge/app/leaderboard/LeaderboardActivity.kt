/*
 * Loads one ranking list over REST and shows it as rows of name and steps. The intent's boolean
 * extra picks both the title and the group or user endpoint. Both endpoints share one callback,
 * which fills the list on success and only sets the status text on failure.
 */
package com.solrodor.walkingchallenge.app.leaderboard

import android.os.Bundle
import android.util.Log
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView

import com.solrodor.helpers.Formatters
import com.solrodor.model.ModelManager
import com.solrodor.model.Ranking
import com.solrodor.model.rest.RestRanking
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableActivity

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * The rankings of the user's event by steps, as the server computes them: of the users, or of
 * the groups when the extra IsGroupLeaderboard is set.
 */
class LeaderboardActivity : ThemeableActivity() {

    companion object {
        private val TAG: String = LeaderboardActivity::class.java.simpleName
    }

    private lateinit var status: TextView
    private lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leaderboard)
        status = findViewById(R.id.leaderboardStatus)
        list = findViewById(R.id.leaderboardList)

        // When the extra is absent, the user leaderboard is shown.
        val group = intent.getBooleanExtra("IsGroupLeaderboard", false)
        title = if (group) "Group Leaderboard" else "Leaderboard"

        val callback = object : Callback<RestRanking.RankingList> {
            override fun success(rankingList: RestRanking.RankingList, response: Response) {
                show(rankingList.rankings)
            }

            override fun failure(error: RetrofitError) {
                Log.e(TAG, "rankings not loaded", error)
                // The list keeps whatever it had; only the status text changes.
                status.text = "The leaderboard could not be loaded"
            }
        }
        val rest = ModelManager.getInstance(this).rest
        if (group) {
            rest.restGroupRanking.get(callback)
        } else {
            rest.restRanking.get(callback)
        }
    }

    private fun show(rankings: List<Ranking>) {
        // An empty list leaves a status message; otherwise the status is cleared.
        status.text = if (rankings.isEmpty()) "No steps yet" else ""
        val rows = rankings.map {
            // Each row pairs the server's rank and name, such as "3. Ann", with the formatted step
            // count.
            mapOf("name" to "${it.rank}. ${it.name}",
                    "steps" to Formatters.stepsFormatter().format(it.stepCount) + " steps")
        }
        // The keys and view ids pair up by position: name goes to text1 and steps to text2.
        list.adapter = SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                arrayOf("name", "steps"), intArrayOf(android.R.id.text1, android.R.id.text2))
    }
}
