/*
 * Pairs two mutable strings; in this package it shadows kotlin.text.Regex.
 */
package com.pelrirel.zadruga.models.pojo

class Regex(var source: String,
            var regex: String)
