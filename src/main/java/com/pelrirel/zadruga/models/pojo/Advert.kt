/*
 * Holds a link, an image and a message, all mutable strings.
 */
package com.pelrirel.zadruga.models.pojo

class Advert(var link: String,
             var image:String,
             var message:String)
