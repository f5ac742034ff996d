/*
 * Binds a list of CommentData to comment cards in a RecyclerView, each showing the news title and
 * source icon, author, text and formatted time. CommentHolder looks up the views once, and
 * onCreateViewHolder styles them. onBindViewHolder fills them and routes taps on the title,
 * message or reply to listener interfaces the owner assigns. While mMoreNewsAvailable is true,
 * binding the item LIMIT positions from the end fires onLoadMore, so the owner can append more
 * comments and notify the adapter.
 */
package com.pelrirel.zadruga.services

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.pelrirel.zadruga.App
import com.pelrirel.zadruga.R
import com.pelrirel.zadruga.helpers.Utils
import com.pelrirel.zadruga.models.News
import com.pelrirel.zadruga.models.pojo.CommentData

/**
 * A null commentsList counts as empty. The adapter keeps the caller's list reference, so items the
 * owner appends appear after a notify call.
 */
class CommentsAdapter(val mApp: App, val commentsList: ArrayList<CommentData>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        val TAG: String = CommentsAdapter::class.java.simpleName
        const val LIMIT = 20
    }

    var mLargeScreen: Boolean = false
    /**
     * Once false, onBindViewHolder stops firing onLoadMore until it is set true again.
     */
    var mMoreNewsAvailable = true
    val mLayoutInflater: LayoutInflater = mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    var mOnLoadMoreListener: OnLoadMoreListener? = null
    var mOnCommentTitleClickListener: OnCommentTitleClickListener? = null
    var mOnCommentClickListener: OnCommentClickListener? = null

    override fun getItemCount(): Int = commentsList?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = mLayoutInflater.inflate(R.layout.single_comment_layout, parent, false)

        val holder = CommentHolder(itemView)
        holder.apply {
            mNewsTitle.typeface = Utils.getTypeface(mApp, "typeface_italic")
            mUsername.typeface = Utils.getTypeface(mApp, "typeface_regular")
            mMessage.typeface = Utils.getTypeface(mApp, "typeface_regular")
            mTimestamp.typeface = Utils.getTypeface(mApp, "typeface_regular")
            mCommentReply.typeface = Utils.getTypeface(mApp, "typeface_regular")

            mNewsDataLayout.visibility = View.VISIBLE
            mCommentMarker.visibility = View.VISIBLE
            mCommentBottomLayout.visibility = View.VISIBLE
        }
        return holder
    }

    /**
     * Each position is its own view type, so RecyclerView never reuses a holder made for one
     * position at another, and each shown position gets a newly created holder.
     */
    override fun getItemViewType(position: Int): Int = position

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val commentHolder = holder as CommentHolder
        // A null element leaves the holder unbound but still reaches the load-more check.
        val commentData: CommentData? = commentsList?.get(position)

        commentData?.apply {
            with(commentHolder) {
                mNewsTitle.text = commentData.news.title
                Utils.loadImageUrl(mApp.getSourceIcon(commentData.news.source), mNewsSourceIcon, false, null)
                mUsername.text = commentData.username
                mMessage.text = commentData.message
                mTimestamp.text = Utils.formatTime(commentData.date.time)

                // Listeners are set again on every bind so they capture this item's news; with no
                // listener assigned, a tap does nothing.
                mNewsTitle.setOnClickListener {
                    mOnCommentTitleClickListener?.onCommentTitleClick(commentData.news)
                }
                mMessage.setOnClickListener {
                    mOnCommentClickListener?.onCommentClick(commentData.news)
                }
                mCommentReply.setOnClickListener {
                    mOnCommentClickListener?.onCommentClick(commentData.news)
                }
            }
        }

        //load more comments when nearing the bottom; if no more are available, return
        if (!mMoreNewsAvailable) return
        // Example: with 60 items, binding position 40 fires onLoadMore, and with exactly 20 items,
        // position 0 fires it. With fewer than 20 items the target is negative and never matches.
        if (position == itemCount - LIMIT) {
            mOnLoadMoreListener?.onLoadMore()
        }
    }

    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    interface OnCommentTitleClickListener {
        fun onCommentTitleClick(news: News)
    }

    interface OnCommentClickListener {
        fun onCommentClick(news: News)
    }

    /**
     * Every ID must exist in single_comment_layout, since the explicitly typed fields fail at
     * construction if a view is missing.
     */
    class CommentHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var mCardView: CardView = itemView.findViewById(R.id.comment_card_view)
        var mNewsTitle: AppCompatTextView = itemView.findViewById(R.id.comment_news_title)
        var mNewsSourceIcon: AppCompatImageView = itemView.findViewById(R.id.comment_news_source_icon)
        val mUsername = itemView.findViewById<AppCompatTextView>(R.id.comment_username_text)
        val mMessage = itemView.findViewById<AppCompatTextView>(R.id.comment_message_text)
        val mTimestamp = itemView.findViewById<AppCompatTextView>(R.id.comment_timestamp_text)
        var mCommentReply: AppCompatTextView = itemView.findViewById(R.id.comment_reply)
        var mCommentMarker: FrameLayout = itemView.findViewById(R.id.comment_marker)
        var mCommentBottomLayout: LinearLayout = itemView.findViewById(R.id.comment_bottom)
        var mNewsDataLayout: RelativeLayout = itemView.findViewById(R.id.comment_news_data_layout)
    }
}
