/*
 * Builds one shared Retrofit instance for the content portal and creates API interface
 * implementations from it. The scalars converter is tried first for each body, and anything it
 * does not handle goes to Gson, whose Date values pass through JsonDateTypeAdapter.
 */
package com.pelrirel.zadruga.services

import com.crashlytics.android.Crashlytics
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object ServiceGenerator {

    private val httpClient: OkHttpClient.Builder = OkHttpClient.Builder()
    private val builder: Retrofit.Builder = Retrofit.Builder().baseUrl("http://content-portal.example/")
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(
            GsonConverterFactory.create(
                GsonBuilder()
                    .registerTypeAdapter(Date::class.java, JsonDateTypeAdapter())
                    .create()
        ))
    /**
     * Built once, when the object is first used; every service created below shares it.
     */
    private val retrofit = builder.build()

    fun <S> createService(serviceClass: Class<S>): S {
        return retrofit.create(serviceClass)
    }

    /**
     * Writes dates as UTC text with milliseconds but reads them back as epoch milliseconds, e.g.
     * 1500 becomes a Date 1.5 seconds after the epoch.
     */
    class JsonDateTypeAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {
        private val dateFormat: DateFormat

        init {
            dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.FRANCE)
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        }

        /**
         * SimpleDateFormat keeps mutable state, so calls on the one shared formatter are made one
         * at a time.
         */
        @Synchronized
        override fun serialize(date: Date, type: Type, jsonSerializationContext: JsonSerializationContext): JsonElement {
            return JsonPrimitive(dateFormat.format(date))
        }

        @Synchronized
        override fun deserialize(jsonElement: JsonElement, type: Type, jsonDeserializationContext: JsonDeserializationContext): Date {
            try {
                return Date(jsonElement.asLong)
            } catch (e: Exception) {
                Crashlytics.logException(e)
                e.printStackTrace()
                throw JsonParseException(e)
            }

        }
    }
}
