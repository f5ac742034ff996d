/*
 * Feeds a RecyclerView of news or video items, putting ad rows at fixed positions when the app
 * allows ads. Because getItemViewType returns the position itself, onCreateViewHolder chooses a
 * layout for each position: ad, headline, video or regular. onBindViewHolder then fills in only
 * the non-ad rows from newsList. Binding near the end of the list asks mOnLoadMoreListener for
 * more items while mMoreNewsAvailable is true, and a tap on a card is passed to
 * mOnNewsClickListener. Both methods check mApp.shouldLoadAds() against AD_POSITIONS, so that
 * check must give the same answer for a position in both calls.
 */
package com.pelrirel.zadruga.services

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.pelrirel.zadruga.App
import com.pelrirel.zadruga.R
import com.pelrirel.zadruga.helpers.Utils
import com.pelrirel.zadruga.models.News

class NewsAdapter(var mApp: App, var newsList: List<News>?, var type: String) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * When true, rows that would get the headline layout get the regular layout instead; video
     * lists are not affected.
     */
    var mLargeScreen: Boolean = false
    var mOnLoadMoreListener: OnLoadMoreListener? = null
    var mOnNewsClickListener: OnNewsClickListener? = null
    /**
     * Checked on every bind; set it to false once no more pages exist so that onLoadMore stops
     * firing.
     */
    var mMoreNewsAvailable = true
    val mLayoutInflater = mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    companion object {
        val TAG = NewsAdapter::class.java.simpleName
        const val TYPE_NEWS = "news"
        const val TYPE_VIDEOS = "videos"
        const val LIMIT = 20
        /**
         * When ads are enabled, the rows at these positions show an ad instead of their news item,
         * and each index also picks its own ad unit in onCreateViewHolder.
         */
        val AD_POSITIONS = intArrayOf(2, 6, 12, 20, 30)
    }

    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    interface OnNewsClickListener {
        fun onClick(news: News)
    }

    override fun getItemCount(): Int {
        return newsList?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder, ad rows included, is created as a NewsHolder, so this cast holds.
        val newsHolder = holder as NewsHolder

        // Ad rows already got their AdView in onCreateViewHolder, so nothing is bound here and the
        // news item at that position is not shown.
        if (mApp.shouldLoadAds() && (position in AD_POSITIONS)) {
            // ads
        } else {
            val news: News? = newsList?.get(position)
            if (news != null) {
                // title
                newsHolder.mTitle.text = news.title

                // source icon
                Utils.loadImageUrl(mApp.getSourceIcon(news.source), newsHolder.mSourceIcon, false, null)

                // source
                newsHolder.mSource.text = mApp.getDisplaySource(news.source)

                // time
                newsHolder.mTime.text = Utils.formatTime(news.date!!.time)

                // comments
                if (TYPE_NEWS == type && mApp.shouldLoadComments() && news.scCount > 0) {
                    // With a count of 5 this shows the comments label followed by " (5)".
                    newsHolder.mComments.text = mApp.getString(R.string.label_comments) + " (" + news.scCount + ")"
                    newsHolder.mComments.visibility = View.VISIBLE
                } else {
                    newsHolder.mComments.visibility = View.GONE
                }

                // image
                if (TYPE_VIDEOS == type || position == 0 || news.image.contains("cdn.content-portal.example")) {
                    Utils.loadImageUrl(Utils.prepareImage(news.image, Utils.MEDIUM_IMAGE), newsHolder.mImage, false, null)
                } else {
                    // Nothing in this method sets the card back to visible; since the view type
                    // equals the position, a holder is only rebound at the same position.
                    newsHolder.mImageCardView.visibility = View.GONE
                }

                // click
                newsHolder.mCardView.setOnClickListener(View.OnClickListener {
                    mOnNewsClickListener?.onClick(news)
                })
            }
        }

        // load more [listener interface]
        if (mMoreNewsAvailable && position == itemCount - 10) {
            mOnLoadMoreListener?.onLoadMore()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: NewsHolder
        if (mApp.shouldLoadAds() && (viewType in AD_POSITIONS)) {
            val view = mLayoutInflater.inflate(R.layout.item_news_ad, parent, false)
            holder = NewsHolder(view)
            val adView = AdView(mApp)
            // Each of the five ad positions maps to its own ad unit string, and all of them use
            // the medium rectangle size.
            if (viewType == AD_POSITIONS[0]) {
                adView.adUnitId = mApp.getString(R.string.ad_unit_recycler_1)
                adView.adSize = AdSize.MEDIUM_RECTANGLE
            } else if (viewType == AD_POSITIONS[1]) {
                adView.adUnitId = mApp.getString(R.string.ad_unit_recycler_2)
                adView.adSize = AdSize.MEDIUM_RECTANGLE
            } else if (viewType == AD_POSITIONS[2]) {
                adView.adUnitId = mApp.getString(R.string.ad_unit_recycler_3)
                adView.adSize = AdSize.MEDIUM_RECTANGLE
            } else if (viewType == AD_POSITIONS[3]) {
                adView.adUnitId = mApp.getString(R.string.ad_unit_recycler_4)
                adView.adSize = AdSize.MEDIUM_RECTANGLE
            } else if (viewType == AD_POSITIONS[4]) {
                adView.adUnitId = mApp.getString(R.string.ad_unit_recycler_5)
                adView.adSize = AdSize.MEDIUM_RECTANGLE
            }
            val layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
            adView.layoutParams = layoutParams
            // The ad request is built from the app's location, and the ad is centered inside the
            // row's card view.
            adView.loadAd(Utils.getAdRequest(mApp.location))
            holder.mCardView.addView(adView)
        } else {
            // Positions 0, 6, 12 and 18 give 0 and get the headline layout, unless the ad branch
            // above has already taken them; position 7 gives 1 and gets the regular layout.
            val viewMod6 = viewType % 6  // headline on every 6th row

            // Recommended items also get the headline layout, but only from position 2 on; for
            // videos both branches inflate the same video layout.
            if (viewMod6 == 0 || (newsList?.get(viewType)?.recommended == true && viewType > 1)) {
                if (TYPE_VIDEOS == type) {
                    val view = mLayoutInflater.inflate(R.layout.item_news_video, parent, false)
                    holder = NewsHolder(view)
                } else {
                    if (!mLargeScreen) {
                        val view = mLayoutInflater.inflate(R.layout.item_news_headline, parent, false)
                        holder = NewsHolder(view)
                    } else {
                        val view = mLayoutInflater.inflate(R.layout.item_news_regular, parent, false)
                        holder = NewsHolder(view)
                    }
                }
            } else {
                if (TYPE_VIDEOS == type) {
                    val view = mLayoutInflater.inflate(R.layout.item_news_video, parent, false)
                    holder = NewsHolder(view)
                } else {
                    val view = mLayoutInflater.inflate(R.layout.item_news_regular, parent, false)
                    holder = NewsHolder(view)
                }
            }

            // fonts
            holder.mTitle.typeface = Utils.getTypeface(mApp, "typeface_regular")
            // Fonts are set only on news rows; ad rows keep the typeface from their layout.
            holder.mSource.typeface = Utils.getTypeface(mApp, "typeface_regular")
            holder.mTime.typeface = Utils.getTypeface(mApp, "typeface_regular")
            holder.mComments.typeface = Utils.getTypeface(mApp, "typeface_regular")
        }

        return holder
    }

    override fun getItemViewType(position: Int): Int {
        // Returning the position makes every row its own view type, so RecyclerView never reuses a
        // holder at another position, and onCreateViewHolder can choose the layout from the
        // position alone.
        return position
    }

    /* ------------------------------------------------------------------ Classes ------------------------------------------------------------------ */

    class NewsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mCardView: CardView
        var mLayout: RelativeLayout
        var mImageCardView: CardView
        var mTitle: AppCompatTextView
        var mSource: AppCompatTextView
        var mTime: AppCompatTextView
        var mComments: AppCompatTextView
        var mImage: AppCompatImageView
        var mSourceIcon: AppCompatImageView

        /**
         * Views are looked up once, when the holder is created; ad, headline, regular and video
         * layouts all go through this holder.
         */
        init {
            this.mCardView = itemView.findViewById(R.id.news_card_view)
            this.mLayout = itemView.findViewById(R.id.news_layout)
            this.mImageCardView = itemView.findViewById(R.id.news_image_card)
            this.mTitle = itemView.findViewById(R.id.news_title)
            this.mImage = itemView.findViewById(R.id.news_image)
            this.mSource = itemView.findViewById(R.id.news_source)
            this.mSourceIcon = itemView.findViewById(R.id.news_source_icon)
            this.mTime = itemView.findViewById(R.id.news_time)
            this.mComments = itemView.findViewById(R.id.news_comments)
        }
    }

}
