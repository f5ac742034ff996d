/*
 * Latitude and longitude are strings, so parse them before doing math.
 */
package com.pelrirel.zadruga.models.pojo

class User(var country: String, var city: String, var latitude: String, var longitude: String)
