// Written for the joined build (missing from the first commit). Kotlin already sees ApiClient's Java
// (..., Continuation<? super JSONObject>) methods as suspend members returning JSONObject?; these
// extensions carry the same signatures for callers that import them by name (the members win).
@file:Suppress("EXTENSION_SHADOWED_BY_MEMBER")

package app.api

import org.json.JSONObject

suspend fun ApiClient.sendJson(path: String, body: JSONObject): JSONObject? = sendJson(path, body)

suspend fun ApiClient.uploadScreenshot(requestId: String?, bytes: ByteArray): JSONObject? =
    uploadScreenshot(requestId, bytes)
