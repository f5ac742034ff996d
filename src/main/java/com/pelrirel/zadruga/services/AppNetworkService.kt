/*
 * Declares Retrofit endpoints under /via/api/v4 and /via/api/admin for fetching news and comments
 * and for sending comment forms. Each method returns a Call that the caller must enqueue or
 * execute. Parameters are passed as maps, and the companion holds short string constants grouped
 * by feature.
 */
package com.pelrirel.zadruga.services

import com.pelrirel.zadruga.models.Data
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.QueryMap

interface AppNetworkService {

    /**
     * This is the only call that takes extra headers; params become URL query pairs and the
     * response body is parsed into Data.
     */
    @GET("/via/api/v4/news")
    fun fetchNews(@HeaderMap headers: Map<String, String>, @QueryMap params: Map<String, String>): Call<Data>

    @GET("/via/api/v4/comments")
    fun fetchComments(@QueryMap params: Map<String, String>): Call<ArrayList<String>>

    @FormUrlEncoded
    @POST("/via/api/v4/scomment")
    fun postComment(@FieldMap params: Map<String, String>): Call<String>

    /**
     * Sends the map as a form-encoded PUT body, and the response body is read as a String.
     */
    @FormUrlEncoded
    @PUT("/via/api/admin/comment")
    fun deleteComment(@FieldMap params: Map<String, String>): Call<String>

    companion object {

        //General
        const val COMMENTS_TYPE = "ct"
        const val TAG = "tag"
        const val SOURCES = "s"
        const val TYPE = "t"

        //News
        const val NEWS_TYPE = "nt"
        const val LIMIT = "l"
        const val PAGE = "p"
        const val ID = "id"
        const val CATEGORY = "c"

        //Videos
        const val DATA_TYPE = "dt"
        const val VIDEO_TYPE = "vt"
        const val IDS = "ids"

        //Comments
        const val COMMENT = "comment"
        const val COMMENT_MESSAGE = "message"
        const val COMMENT_NEWS_ID = "newsId"
        const val COMMENT_USERNAME = "username"
    }
}
