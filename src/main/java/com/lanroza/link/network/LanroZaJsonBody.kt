/*
 * A closed set of request body shapes: none, raw text, a JSON object or a JSON array.
 */
package com.lanroza.link.network

import org.json.JSONArray
import org.json.JSONObject

internal sealed interface LanroZaJsonBody {
    data object Empty : LanroZaJsonBody
    data class Text(val value: String) : LanroZaJsonBody
    data class JsonObject(val value: JSONObject) : LanroZaJsonBody
    data class JsonArray(val value: JSONArray) : LanroZaJsonBody
}
