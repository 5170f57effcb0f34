package fi.selbenix.common.richiefetch.manifest

import org.json.JSONException
import org.json.JSONObject

object ManifestParser {
    /**
     * Reads `{"files": [{"path": "dir/name.ext", "size": 123, "sha256": "..."}]}`; a file without
     * a path or size throws.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun parseManifest(json: String, rootUrl: String): Manifest {
        val files = JSONObject(json).getJSONArray("files")
        return Manifest(rootUrl, (0 until files.length()).map { index ->
            val file = files.getJSONObject(index)
            Manifest.File(file.getString("path"), file.getLong("size"), file.optString("sha256").takeIf { it.isNotEmpty() })
        })
    }
}
