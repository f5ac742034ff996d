/*
 * Shared helpers for the app's screens: building ad requests, hiding the keyboard, converting dp
 * and sp to pixels, loading images through Picasso, choosing resized image URLs, building tab
 * views, caching typefaces, formatting relative times, reading the app version and deleting files
 * recursively. getTabView builds on getTabTitle, getTabIcon and getTypeface, while loadImageUrl
 * falls back to loadImageResource for empty URLs. The singleton keeps shared state in a typeface
 * cache and in date formatters.
 */
package com.pelrirel.zadruga.helpers

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.location.Location
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat

import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdRequest
import com.pelrirel.zadruga.R
import com.squareup.picasso.Callback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

import kotlin.math.min

object Utils {
    /**
     * Size codes for prepareImage; only SMALL_IMAGE and MEDIUM_IMAGE change the URL.
     */
    const val SMALL_IMAGE: Int = 3
    const val MEDIUM_IMAGE: Int = 2
    const val LARGE_IMAGE: Int = 1
    const val TYPEFACE_BOLD: String = "typeface_bold"
    const val TYPEFACE_REGULAR: String = "typeface_regular"
    const val TYPEFACE_ITALIC: String = "typeface_italic"

    /**
     * Keyed by the TYPEFACE_* string, so each font asset is read at most once per process after
     * its first lookup.
     */
    private val typefaceCache: HashMap<String, Typeface> = HashMap()


    fun getAdRequest(): AdRequest {
        val builder: AdRequest.Builder = AdRequest.Builder()

        return builder.build()
    }

    /**
     * Adds the location only when it is non-null; with null the request matches the one from the
     * no-argument overload.
     */
    fun getAdRequest(location: Location?): AdRequest {
        val builder: AdRequest.Builder = AdRequest.Builder()
        if (location != null) {
            builder.setLocation(location);
        }
        return builder.build()
    }

    fun closeSoftKeyboard(activity: Activity) {
        // With nothing focused, a new unattached View stands in so the hide call still has a view
        // to take a window token from.
        var currentFocus: View? = activity.currentFocus

        if (currentFocus == null) {
            currentFocus = View(activity)
        }

        val imm: InputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(currentFocus.windowToken, 0)
    }

    fun dpToPx(context: Context, dps: Int): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
        return (dps * scale + 0.5f).toInt()
    }

    fun spToPx(context: Context, sp: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sp, context.resources.displayMetrics
        ).toInt()
    }

    fun dpToPx(context: Context, dp: Float): Int {
        // Unlike the Int overload this truncates: 3 dp at density 1.5 gives 4.5, so 4.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp, context.resources.displayMetrics
        ).toInt()
    }

    @Suppress("SameParameterValue")
    fun loadImageUrl(imageUrl: String, imageView: ImageView, showLoading: Boolean, callback: Callback?) {
        // An empty URL shows the local placeholder drawable instead of starting a network request.
        if (imageUrl.isEmpty()) {
            loadImageResource(R.drawable.placeholder, imageView, callback)
            return
        }

        val request: RequestCreator = Picasso.with(imageView.context)
            .load(imageUrl)
            .error(R.drawable.placeholder)
            .resize(600, 0).onlyScaleDown()

        if (showLoading) {
            // Any failure while setting the loading placeholder is logged and swallowed, so the
            // image load still goes ahead.
            try {
                request.placeholder(R.drawable.placeholder_loading)
            } catch (e: Exception) {
                Crashlytics.logException(e)
                e.printStackTrace()
            }
        }

        // URLs containing either listed host keep Picasso's default caching, and every other URL
        // skips both the memory cache and the network cache.
        if (imageUrl.contains("cdn.newssite.example") || imageUrl.contains("http://newssite.example/")) {
        } else {
            request.memoryPolicy(
                MemoryPolicy.NO_CACHE,
                MemoryPolicy.NO_STORE
            ).networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
        }

        if (callback != null) {
            request.into(imageView, callback)
        } else {
            request.into(imageView)
        }
    }

    fun loadImageResource(resource: Int, imageView: ImageView, callback: Callback?) {
        val request: RequestCreator = Picasso.with(imageView.context).load(resource)

        if (callback != null) {
            request.into(imageView, callback)
        } else {
            request.into(imageView)
        }
    }


    /**
     * Swaps the "/lg/" path segment for a smaller variant. A URL without "/lg/", or an unknown
     * type code, comes back unchanged.
     */
    fun prepareImage(image: String, type: Int): String {
        var img = image

        when (type) {
            SMALL_IMAGE -> {
                // small image format
                img = image.replace("/lg/", "/xs/")
            }
            MEDIUM_IMAGE -> {
                // medium image format
                img = image.replace("/lg/", "/sm/")
            }
            LARGE_IMAGE -> {
                // large image format (original size)
            }
        }

        return img
    }

    fun isQuote(sentence: String): Boolean {
        // A sentence counts as a quote when its first character is a dash, a double quote or a
        // single quote.
        return sentence.startsWith("-")
                || sentence.startsWith("\"")
                || sentence.startsWith("'")
    }

    fun getTabView(context: Context, type: String?): View {
        // The layout is inflated with no parent, so it is not attached here and the caller must
        // add it, for example to a tab.
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.tab_layout, null)

        val tabIcon: AppCompatImageView = view.findViewById(R.id.tab_icon)
        val tabTitle: AppCompatTextView = view.findViewById(R.id.tab_title)

        // A null type gives an empty tab with both title and icon hidden.
        if (type == null) {
            tabTitle.visibility = View.GONE
            tabIcon.visibility = View.GONE

        } else {
            val title: String = getTabTitle(type).uppercase(Locale.getDefault())

            tabTitle.text = title
            tabTitle.typeface = getTypeface(context, TYPEFACE_BOLD)
            tabIcon.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    getTabIcon(type)
                )
            )

            // The "postavke" tab shows only its icon.
            tabTitle.visibility = if (type != "postavke") View.VISIBLE else View.GONE
            tabIcon.visibility = View.VISIBLE
        }

        return view
    }

    fun getTypeface(context: Context, type: String): Typeface {
        // On a cache miss the font is read from assets. Unknown types resolve to Typeface.DEFAULT
        // and are cached too.
        val tf: Typeface =
            typefaceCache[type]
                ?: when (type) {
                    TYPEFACE_BOLD -> Typeface.createFromAsset(
                        context.assets, "fonts/Ubuntu-Bold.ttf"
                    )
                    TYPEFACE_REGULAR -> Typeface.createFromAsset(
                        context.assets,
                        "fonts/Ubuntu-Regular.ttf"
                    )
                    TYPEFACE_ITALIC -> Typeface.createFromAsset(
                        context.assets,
                        "fonts/Ubuntu-Italic.ttf"
                    );
                    else -> Typeface.DEFAULT
                }

        typefaceCache[type] = tf
        return tf
    }


    @DrawableRes
    fun getTabIcon(type: String): Int {
        // Any type that is not listed falls back to the news icon.
        return when (type) {
            "vesti" ->
                R.drawable.ic_news
            "popularno" ->
                R.drawable.ic_popular
            "video" ->
                R.drawable.ic_video
            "postavke" ->
                R.drawable.ic_settings
            "komentari" ->
                R.drawable.ic_comment_write_main
            else ->
                R.drawable.ic_news
        }
    }

    fun getTabTitle(type: String): String {
        // Every branch returns the input itself, so the result always equals type.
        return when (type) {
            "vesti" -> "vesti"
            "popularno" -> "popularno"
            "video" -> "video"
            "postavke" -> "postavke"
            "komentari" -> "komentari"
            else -> type
        }
    }

    /**
     * Takes epoch milliseconds. For a future time the difference is negative, so the result is
     * "Upravo sada".
     */
    fun formatTime(time: Long): String {
        val date: Date = Date(time)
        val currentTime: Date = Date()

        // At exactly 60 minutes this branch still applies, giving "Pre 60 min". Anything up to 1
        // minute reads "Upravo sada".
        if (currentTime.time - date.time <= 3600000L) {
            val minutes: Long = (currentTime.time - date.time) / 60000

            return if (minutes <= 1) "Upravo sada" else String.format("Pre %s min", minutes)

        } else if (currentTime.time - date.time <= 72000000L) {
            val hours: Long = (currentTime.time - date.time) / 3600000

            // Hours are whole, truncated values. 1 uses "sat", 5 to 20 use "sati", and 2 to 4 use
            // "sata".
            return if (hours == 1L) "Pre " + hours + " sat"
            else if (hours in 5..20) "Pre " + hours + " sati"
            else "Pre " + hours + " sata"

        } else {
            // Older times are printed as an absolute day, month and time, for example "05.03. u
            // 14:07h".
            return timeAndDateFormat.format(date)
        }
    }

    fun printLogs(tag: String, log: String) {
        val maxLogSize = 1000

        for (i in 0..log.length / maxLogSize) {
            val start = i * maxLogSize
            val end = (i + 1) * maxLogSize
            log.substring(start, min(end, log.length))
        }
    }

    private val dateFormat: SimpleDateFormat = SimpleDateFormat("dd-M-yyyy", Locale.FRANCE)

    private val timeFormat: SimpleDateFormat = SimpleDateFormat("HH:mm'h'", Locale.FRANCE)

    private val timeAndDateFormat: SimpleDateFormat =
        SimpleDateFormat("dd.MM. 'u' HH:mm'h'", Locale.FRANCE)

    /**
     * Returns 0 when the package info lookup fails, so callers should read 0 as an unknown
     * version.
     */
    fun getCurrentVersion(context: Context): Long {
        var pInfo: PackageInfo? = null
        try {
            pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            Crashlytics.logException(e)
            e.printStackTrace()
        }

        return pInfo?.let {
            PackageInfoCompat.getLongVersionCode(it)
        } ?: 0
    }

    /**
     * Deletes depth-first: each child must be deleted before its directory. The method stops with
     * false at the first failure, so some children may already be gone.
     */
    fun deleteDirectory(dir: File?) :Boolean {
        if (dir != null) {
            if (dir.isDirectory) {
                val children = dir.list()

                for (i in children!!.indices) {
                    if(!deleteDirectory(File(dir, children[i]))) {
                        return false
                    }
                }
                return dir.delete()
            } else if (dir.isFile) {
                return dir.delete()
            }
        }

        // Null, or a path that is neither a directory nor a file (such as one that does not
        // exist), yields false.
        return false
    }
}
