/*
 * Models one news item that can be passed between Android components as a Parcelable. The Parcel
 * constructor reads fields in the same order that writeToParcel writes them, and CREATOR rebuilds
 * items through that constructor. Equality depends only on id. The article text is split on a
 * literal marker into parts, and getIntro compares the first part with the description to choose
 * an intro. report starts a new thread that runs ReportIssueTask with the item's id.
 */
package com.pelrirel.zadruga.models

import android.os.Parcel
import android.os.Parcelable

import java.util.Date
import java.util.Locale

class News() : Parcelable {
    var id: Long? = null
    var image: String = ""
    var link: String = ""
    var title: String = ""
    var source: String = ""
    var description: String = ""
    var category: String = ""
    var subcategory: String = ""
    /**
     * Defaults to the time the object was built; only the Parcel constructor sets it to null, when
     * it reads the -1 marker.
     */
    var date: Date? = Date()
    var article: String = ""
    var images: ArrayList<String> = ArrayList()
    var videos: ArrayList<String> = ArrayList()
    var simpleComments: ArrayList<String> = ArrayList()
    var tags: ArrayList<String> = ArrayList()
    var recommended: Boolean? = null
    var digested: Boolean = false
    var notificationSent: Boolean? = false
    var notified: Boolean = false
    var visits = 0
    var shares = 0
    var iCount = 0
    var vCount = 0
    var scCount = 0

    /**
     * Field order and types here must match writeToParcel exactly, or every field after a mismatch
     * is read wrongly.
     */
    constructor(parcel: Parcel) : this() {
        // readValue keeps a null id; the safe cast yields null if the stored value is not a Long.
        id = parcel.readValue(Long::class.java.classLoader) as? Long
        image = parcel.readString() ?: ""
        link = parcel.readString() ?: ""
        title = parcel.readString() ?: ""
        source = parcel.readString() ?: ""
        description = parcel.readString() ?: ""
        category = parcel.readString() ?: ""
        subcategory = parcel.readString() ?: ""
        article = parcel.readString() ?: ""
        images = parcel.createStringArrayList() ?: ArrayList()
        videos = parcel.createStringArrayList() ?: ArrayList()
        simpleComments = parcel.createStringArrayList() ?: ArrayList()
        tags = parcel.createStringArrayList() ?: ArrayList()
        recommended = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        // Booleans that are not nullable travel as one byte, where any nonzero value reads as
        // true.
        digested = parcel.readByte() != 0.toByte()
        notificationSent = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        notified = parcel.readByte() != 0.toByte()
        visits = parcel.readInt()
        shares = parcel.readInt()
        iCount = parcel.readInt()
        vCount = parcel.readInt()
        scCount = parcel.readInt()
        // The date is written last, with -1 standing for a null date.
        val dateMillis = parcel.readLong()
        date = if (dateMillis != -1L){
            Date(dateMillis)
        } else {
            null // Set date to null if there is no valid date
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is News) return false

        // Content is ignored, so two items with equal ids, including two null ids, are equal.
        return this.id == other.id
    }

    // Article parts are separated by the literal "[::]"
    fun getArticleParts()
            : List<String> {
        // The delimiter is matched as plain text, not a regex: "a[::]b" gives ["a", "b"], and an
        // empty article gives [""].
        val list = article.split("[::]")

        // An empty first part means no parts, so "" and "[::]x" both give an empty list.
        if(list.isNotEmpty())
            if(list[0].isEmpty())
                return ArrayList()

        return list
    }

    /**
     * Falls back to description when there are no parts, and to the first part when description is
     * empty.
     */
    fun getIntro(): String {
        return if (getArticleParts().isEmpty())
            description
        else if (description.isEmpty())
            getArticleParts()[0]
        else
            with(description) {
                // When both texts are longer than 20 characters and their first 20 characters
                // match, ignoring case, the article's first part wins.
                if (length > 20 && getArticleParts()[0].length > 20
                    && substring(0, 20).lowercase(Locale.getDefault()) == getArticleParts()[0].substring(0, 20).lowercase(Locale.getDefault()))
                        getArticleParts()[0]
                else if (length > 20)
                    this
                else if (getArticleParts()[0].length > 20)
                    getArticleParts()[0]
                else ""
            }
    }

    fun report(vararg args: String) {
        val id = this.id

        val builder: StringBuilder = StringBuilder()
        for (string in args)
            if (string.isNotEmpty())
                builder.append(String.format("%s", string))

        builder.toString()

        // The id is captured before the thread starts, and the report runs off the calling thread.
        Thread(ReportIssueTask(id)).start()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(image)
        parcel.writeString(link)
        parcel.writeString(title)
        parcel.writeString(source)
        parcel.writeString(description)
        parcel.writeString(category)
        parcel.writeString(subcategory)
        parcel.writeString(article)
        parcel.writeStringList(images)
        parcel.writeStringList(videos)
        parcel.writeStringList(simpleComments)
        parcel.writeStringList(tags)
        parcel.writeValue(recommended)
        parcel.writeByte(if (digested) 1 else 0)
        parcel.writeValue(notificationSent)
        parcel.writeByte(if (notified) 1 else 0)
        parcel.writeInt(visits)
        parcel.writeInt(shares)
        parcel.writeInt(iCount)
        parcel.writeInt(vCount)
        parcel.writeInt(scCount)
        // A null date becomes -1, which the Parcel constructor turns back into null.
        parcel.writeLong(date?.time ?: -1L) // Writing the long representation of Date or -1 if null
    }

    override fun describeContents(): Int {
        // Returns 0 because no file descriptors are written.
        return 0
    }

    companion object CREATOR : Parcelable.Creator<News> {
        override fun createFromParcel(parcel: Parcel): News {
            return News(parcel)
        }

        override fun newArray(size: Int): Array<News?> {
            // Returns an array of the given size with every slot null, for the Parcelable
            // framework to fill.
            return arrayOfNulls(size)
        }
    }

}
