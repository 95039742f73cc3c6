/*
 * Holds one contact's name and email. It formats them for display or as an address-list entry, and
 * round-trips them through JSON.
 */
package com.ab42.mail.core

import org.json.JSONObject

class Contact(var name: String = "", var email: String = "") {
    override fun toString() = if (name.isBlank()) email else "$name, $email"
    fun getFormatted() = if (name.isBlank()) email else "$name <$email>"
    fun toJson() = JSONObject().put("name", name).put("email", email)
    companion object { fun fromJson(o: JSONObject) = Contact(o.optString("name"), o.optString("email")) }
}
