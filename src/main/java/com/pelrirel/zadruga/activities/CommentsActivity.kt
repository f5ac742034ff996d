/*
 * Shows one news item's comments and lets the user post a new one. onCreate reads the news from
 * the launching intent, renders its stored comments through createCommentView and createDivider,
 * and wires the refresh gesture to fetchComments and the send button to sendComment. Each comment
 * is a single string of name, message and epoch-millis timestamp joined by "[::]". Stored, fetched
 * and newly posted comments all go through the same parser. Each of the three network calls is an
 * asynchronous Retrofit request. A failure, a non-successful response or an exception thrown while
 * handling the response all end in that call's onFailure handler, which restores the UI. Nothing
 * is set up when the intent holds no news.
 */
package com.pelrirel.zadruga.activities

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.crashlytics.android.Crashlytics
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.pelrirel.zadruga.BaseActivity
import com.pelrirel.zadruga.R
import com.pelrirel.zadruga.helpers.SettingsManager
import com.pelrirel.zadruga.helpers.Utils
import com.pelrirel.zadruga.models.News
import com.pelrirel.zadruga.services.AppNetworkService
import com.pelrirel.zadruga.services.ServiceGenerator

import kotlinx.android.synthetic.main.activity_comments.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommentsActivity : BaseActivity() {
    /**
     * The news whose comments are shown; null when the intent lacks it, in which case onCreate
     * builds nothing.
     */
    private var news: News? = null
    /**
     * True when the launcher says a comment was already posted; onCreate then hides
     * comments_footer, as a successful post also does.
     */
    private var commentPosted: Boolean = false

    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super.onBackPressed finishes the activity, so this exit animation replaces
        // the default one.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comments)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)

        // Both extras are read with safe calls, so a missing intent or bundle yields null news and
        // a false flag.
        news = intent?.extras?.getParcelable("single_news")
        commentPosted = intent?.extras?.getBoolean("comment_posted", false) ?: false

        if (news != null) {
            // Listeners are attached only when news is present, so fetchComments and sendComment,
            // which use news!!, never run with news null.
            comments_swipe_refresh_listener.setOnRefreshListener {
                // The list is dimmed while refreshing; both the success and failure paths of
                // fetchComments restore full alpha.
                all_comments.alpha = 0.2f
                fetchComments()
            }

            comments_news_title.typeface = Utils.getTypeface(this, "typeface_regular")
            all_comments_title.typeface = Utils.getTypeface(this, "typeface_regular")
            user_comment_title.typeface = Utils.getTypeface(this, "typeface_regular")
            comment_username.typeface = Utils.getTypeface(this, "typeface_regular")
            comment_message.typeface = Utils.getTypeface(this, "typeface_regular")
            comment_send.typeface = Utils.getTypeface(this, "typeface_regular")
            comment_send.setOnClickListener {
                Utils.closeSoftKeyboard(this)
                if (sendComment()) {
                    comment_send.visibility = View.GONE
                    comment_sending_progress.visibility = View.VISIBLE
                    mApp.logEvent("comment_sent")
                }
            }

            // Prefills the name that sendComment saves after a successful post.
            comment_username.setText(SettingsManager.getMyUsername(this))

            user_comment_title.visibility = View.VISIBLE
            if (commentPosted) {
                comments_footer.visibility = View.GONE
            }
            comments_news_title.visibility = View.VISIBLE
            comments_news_title_divider.visibility = View.VISIBLE
            comments_news_title.text = news!!.title
            // Stored comments use the same "[::]" format that createCommentView parses.
            if (news!!.simpleComments.isEmpty()) {
                no_comments_msg.visibility = View.VISIBLE
                no_comments_msg.typeface = Utils.getTypeface(this, "typeface_regular")
            } else {
                all_comments.visibility = View.VISIBLE
                // Dividers go only between comments: three comments give five child views
                // (comment, divider, comment, divider, comment).
                for (i in 0 until news!!.simpleComments.size) {
                    all_comments.addView(createCommentView(news!!.simpleComments[i]))
                    if (i < news!!.simpleComments.size - 1) {
                        all_comments.addView(createDivider())
                    }
                }
            }
        }
    }

    /**
     * Each comment string must hold at least three "[::]"-separated fields: the first is the user
     * name, the last must parse as a Long of epoch millis for Utils.formatTime, and those between
     * are the message, which may itself hold the separator.
     */
    fun createCommentView(commentText: String): View {
        // Comment format: username[::]message[::]timestamp
        val commentData = commentText.split("[::]")
        val commentView = LayoutInflater.from(this).inflate(R.layout.single_comment_layout, null)
        val commentUsernameTextView = commentView.findViewById<AppCompatTextView>(R.id.comment_username_text)
        val commentMessageTextView = commentView.findViewById<AppCompatTextView>(R.id.comment_message_text)
        val commentTimestampTextView = commentView.findViewById<AppCompatTextView>(R.id.comment_timestamp_text)

        // Lifts any line cap from the layout so long messages show in full.
        commentMessageTextView.maxLines = Integer.MAX_VALUE

        // The delete-on-long-press dialog is attached only when the debug boolean resource is
        // true.
        if (this.resources.getBoolean(R.bool.debug)) {
            commentView.setOnLongClickListener {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Delete comment")
                builder.setMessage("Are you sure you want to delete this comment?")
                // The delete request sends the news id and the whole raw comment string as its
                // parameters.
                builder.setPositiveButton("YES") { _, _ ->
                    val service = ServiceGenerator.createService(AppNetworkService::class.java)
                    val params = HashMap<String, String>()
                    params["newsId"] = news!!.id.toString()
                    params["comment"] = commentText

                    val call = service.deleteComment(params)
                    call.enqueue(object : Callback<String> {
                        override fun onFailure(call: Call<String>, t: Throwable) {
                            commentView.alpha = 1.0f
                            Toast.makeText(this@CommentsActivity, "ERROR deleteComment()", Toast.LENGTH_LONG).show()
                            mApp.logEvent("delete_comment_fail")
                            Crashlytics.logException(t)
                            t.printStackTrace()
                        }

                        override fun onResponse(call: Call<String>, response: Response<String>) {
                            try {
                                if (response.isSuccessful) {
                                    // A deleted comment stays in the list, only dimmed; onFailure
                                    // sets its alpha back to 1.0.
                                    commentView.alpha = 0.2f
                                } else {
                                    // A non-successful response goes to onFailure so errors share
                                    // one handler; the catch does the same for exceptions thrown
                                    // here.
                                    onFailure(call, Exception("deleteComment() response.isSuccessful == false"))
                                }
                            } catch (e: Exception) {
                                onFailure(call, e)
                            }
                        }
                    })
                }
                builder.setNegativeButton("No", NoClickListener)
                builder.setNeutralButton("Cancel", CancelClickListener)
                val dialog: AlertDialog = builder.create()
                dialog.show()
                // Returning true consumes the long press.
                true
            }
        }


        commentUsernameTextView.text = commentData[0]
        // split with a String delimiter matches "[::]" literally; the message is every field
        // between the first and last, rejoined. For example, "u1[::]a[::]b[::]42" gives name u1,
        // message "a[::]b" and time 42.
        commentMessageTextView.text = commentData.subList(1, commentData.size - 1).joinToString("[::]")
        // toLong throws NumberFormatException when the last field is not a number.
        commentTimestampTextView.text = Utils.formatTime(commentData.last().toLong())
        commentUsernameTextView.typeface = Utils.getTypeface(this, "typeface_regular")
        commentMessageTextView.typeface = Utils.getTypeface(this, "typeface_regular")
        commentTimestampTextView.typeface = Utils.getTypeface(this, "typeface_regular")

        return commentView
    }

    /**
     * Reloads the comments from the server and replaces every view in all_comments with the
     * fetched list.
     */
    fun fetchComments() {
        val service = ServiceGenerator.createService(AppNetworkService::class.java)
        val params = HashMap<String, String>()
        params["id"] = news!!.id.toString()

        val call = service.fetchComments(params)
        if (this.resources.getBoolean(R.bool.debug)) {
            call.request().url().toString()
        }
        call.enqueue(object : Callback<ArrayList<String>> {
            override fun onFailure(call: Call<ArrayList<String>>, t: Throwable) {
                // Undoes the 0.2 dimming set when the refresh began.
                all_comments.alpha = 1.0f
                comments_swipe_refresh_listener.isRefreshing = false
                mApp.logEvent("fetch_comments_fail")
                Crashlytics.logException(t)
                t.printStackTrace()
            }

            override fun onResponse(call: Call<ArrayList<String>>, response: Response<ArrayList<String>>) {
                try {
                    val result = response.body()
                    if (this@CommentsActivity.resources.getBoolean(R.bool.debug)) Utils.printLogs(TAG, Gson().toJson(result))
                    if (response.isSuccessful) {
                        // Old views are cleared first so a refresh does not duplicate comments.
                        all_comments.removeAllViews()
                        all_comments.alpha = 1.0f
                        // A successful response with a null body throws at result!!, and the catch
                        // below turns that into onFailure.
                        for (index in 0 until result!!.size) {
                            all_comments.addView(createCommentView(result[index]))
                            if (index < result.size - 1) {
                                all_comments.addView(createDivider())
                            }
                        }
                        // Only a non-empty result swaps the no-comments message for the list.
                        if (result.isNotEmpty()) {
                            all_comments.visibility = View.VISIBLE
                            no_comments_msg.visibility = View.GONE
                        }
                    } else {
                        onFailure(call, Exception("fetchComments() response.isSuccessful == false"))
                    }
                } catch (e: Exception) {
                    onFailure(call, e)
                }

                // Runs after both paths, so the refresh spinner stops even when onFailure has
                // already stopped it.
                comments_swipe_refresh_listener.isRefreshing = false
            }
        })
    }

    /**
     * Builds one separator view for all_comments.
     */
    fun createDivider(): View {
        // Inflating against all_comments without attaching gives the view LinearLayout params,
        // which makes the cast below valid. Margins are 100dp on each side and 10dp above and
        // below.
        val divider: View = LayoutInflater.from(this).inflate(R.layout.divider_layout, all_comments, false)
        ((divider.layoutParams) as LinearLayout.LayoutParams).setMargins(
            Utils.dpToPx(this, 100f), Utils.dpToPx(this, 10f),
            Utils.dpToPx(this, 100f), Utils.dpToPx(this, 10f))
        return divider
    }

    /**
     * Validates the form, then queues the post. It returns true once the request is queued. It
     * returns false, after showing a snackbar and sending nothing, when validation fails. The
     * click listener in onCreate swaps the button for the progress view only on true.
     */
    fun sendComment(): Boolean {
        val username = comment_username.text.toString().trim()
        val message = comment_message.text.toString().trim()

        // Lengths are counted after trimming: "  ab " becomes "ab", length 2, and is rejected.
        if (username.length < 3) {
            val snackbar = Snackbar.make(comments_root, R.string.message_warning_comments_name, Snackbar.LENGTH_LONG)
            snackbar.setAction(R.string.label_ok, { snackbar.dismiss() })
            snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.red))
            snackbar.show()
            return false
        }
        if (message.length < 5) {
            val snackbar = Snackbar.make(comments_root, R.string.message_warning_comments_text, Snackbar.LENGTH_LONG)
            snackbar.setAction(R.string.label_ok, { snackbar.dismiss() })
            snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.red))
            snackbar.show()
            return false
        }

        // Disabled while the request runs so repeated taps cannot queue a second post; onFailure
        // enables it again.
        comment_send.isEnabled = false

        // Built with the device clock only to display the new comment at once; the request itself
        // sends name and message as separate fields.
        val comment = "$username[::]$message[::]${System.currentTimeMillis()}"
        val service = ServiceGenerator.createService(AppNetworkService::class.java)
        val params = HashMap<String, String>()
        params["newsId"] = news!!.id.toString()
        params["username"] = username
        params["message"] = message

        service.postComment(params).enqueue(object : Callback<String> {
            override fun onFailure(call: Call<String>, t: Throwable) {
                // Reverses the click listener's swap so the user can retry.
                comment_sending_progress.visibility = View.GONE
                comment_send.visibility = View.VISIBLE
                comment_send.isEnabled = true
                mApp.logEvent("post_comment_fail")
                val snackbar = Snackbar.make(comments_root, R.string.message_error_sending_comment, Snackbar.LENGTH_LONG)
                snackbar.setAction(R.string.label_ok, { snackbar.dismiss() })
                snackbar.setActionTextColor(ContextCompat.getColor(this@CommentsActivity, R.color.red))
                snackbar.show()
                Crashlytics.logException(t)
                t.printStackTrace()
            }

            override fun onResponse(call: Call<String>, response: Response<String>) {
                try {
                    if (response.isSuccessful) {
                        // A divider precedes the new comment unless the list shows no comment yet,
                        // where the new comment becomes the first view.
                        if (all_comments.childCount > 0) {
                            all_comments.addView(createDivider())
                        }
                        all_comments.addView(createCommentView(comment))
                        no_comments_msg.visibility = View.GONE
                        all_comments.visibility = View.VISIBLE
                        // Hides the form after success, matching what the comment_posted extra
                        // does on launch.
                        comments_footer.visibility = View.GONE
                        // Records the news id and saves the name that onCreate prefills next time.
                        SettingsManager.addComment(this@CommentsActivity, news!!.id.toString())
                        SettingsManager.setMyUsername(this@CommentsActivity, username)
                        // Tells the launching activity that a comment was posted.
                        this@CommentsActivity.setResult(Activity.RESULT_OK)
                    } else {
                        onFailure(call, Exception("postComment() response.isSuccessful == false"))
                    }
                } catch (e: Exception) {
                    onFailure(call, e)
                }
            }
        })

        return true
    }

    companion object {
        /**
         * Used as the analytics event name in onCreate and as the debug log tag.
         */
        val TAG: String = CommentsActivity::class.java.simpleName
    }
}
