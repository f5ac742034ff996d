/*
 * Holds a logo, a link and a message as mutable strings.
 */
package com.pelrirel.zadruga.models.pojo

class SocialNetwork(var logo: String,
                    var link: String,
                    var message: String)
