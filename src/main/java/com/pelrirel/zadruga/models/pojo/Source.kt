/*
 * Bundles three mutable strings: a source, a display value and an icon.
 */
package com.pelrirel.zadruga.models.pojo

class Source (var source: String, var display: String, var icon: String)
