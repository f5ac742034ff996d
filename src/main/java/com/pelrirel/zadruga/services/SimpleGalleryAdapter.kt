/*
 * Supplies ViewPager pages for a list of image URLs, one zoomable image per page with a share
 * button. instantiateItem inflates the page, adds it to the container and returns the view itself
 * as the page key. isViewFromObject matches that key by identity, and destroyItem removes the same
 * view again.
 */
package com.pelrirel.zadruga.services

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.PagerAdapter
import com.crashlytics.android.Crashlytics
import com.pelrirel.zadruga.App
import com.pelrirel.zadruga.R
import com.pelrirel.zadruga.helpers.TouchImageView
import com.pelrirel.zadruga.helpers.Utils

class SimpleGalleryAdapter(private val mContext: Context, private val imagesList: List<String>) : PagerAdapter() {

    companion object {
        val TAG = SimpleGalleryAdapter::class.java.simpleName
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun finishUpdate(container: ViewGroup) {
        // Exceptions thrown while the pager finishes an update are logged and swallowed, not
        // passed on to the caller.
        try {
            super.finishUpdate(container)
        } catch (e: Exception) {
            Crashlytics.logException(e)
            e.printStackTrace()
        }
    }

    override fun getCount(): Int {
        return imagesList.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // xml
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_gallery, container, false)
        val galleryImageView = view.findViewById<TouchImageView>(R.id.gallery_image_view)
        val galleryShare = view.findViewById<AppCompatImageView>(R.id.gallery_image_share)

        // set image
        val imageUrl = Utils.prepareImage(imagesList[position], Utils.LARGE_IMAGE)
        // imageUrl is the large variant of the image, and the share button below sends this same
        // URL.
        Utils.loadImageUrl(imageUrl, galleryImageView, true, null)

        // share photo
        galleryShare.setOnClickListener {
            // Shares the image URL as plain text through a chooser, with the app's share message
            // after a blank line, then records a share_photo event on the App.
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, imageUrl)
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "$imageUrl\n\n${mContext.getString(R.string.app_share_message)}")
            mContext.startActivity(Intent.createChooser(
                    sharingIntent,
                    mContext.getString(R.string.label_share_photo)
            ))
            (mContext.applicationContext as App).logEvent("share_photo")
        }

        // The page is added to the container before it is returned, since the returned view is
        // also the key that later pager calls use.
        container.addView(view)
        return view
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }
}
