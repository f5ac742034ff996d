/*
 * Groups three on/off flags, error text with a button label and URL, a mutable list of
 * SocialNetwork entries, one Advert and a stream URL.
 */
package com.pelrirel.zadruga.models.pojo

import java.util.ArrayList

class ApiSettings (var enabled: Boolean,
                   var adsEnabled: Boolean,
                   var commentsEnabled: Boolean,
                   var errorMessage: String,
                   var errorButtonText: String,
                   var errorButtonActionUrl: String,
                   var socialNetworks: ArrayList<SocialNetwork>,
                   var advert: Advert,
                   var streamUrl: String
)
