/*
 * Saves a manifest as a small JSON wrapper that holds the raw manifest JSON string and its root
 * URL, and reads that wrapper back into a Manifest through ManifestParser. The writer and reader
 * use the same two keys, so a file written by one can be read by the other. Both report failure
 * through the return value, null or false, and print the stack trace instead of throwing.
 */
package fi.selbenix.common.richiefetch.manifest;

import fi.selbenix.common.Helpers;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ManifestPersistence {

    private static final String MANIFEST_ROOT_URL_KEY = "root_url";
    private static final String MANIFEST_JSON_KEY = "json";

    /**
     * Returns null when the file is absent, when Helpers.loadJsonObject yields null, or when
     * either key is missing, because getString throws JSONException and the catch falls through.
     */
    public static Manifest parseManifestFromPath(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        JSONObject jsonObject = Helpers.loadJsonObject(file);
        if (jsonObject == null) {
            return null;
        }
        try {
            return ManifestParser.parseManifest(jsonObject.getString(MANIFEST_JSON_KEY), jsonObject.getString(MANIFEST_ROOT_URL_KEY));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the wrapper and writes it over outputPath in full. Returns false on a JSON error or
     * an IOException, and true only after the write completes.
     */
    public static boolean writeManifestData(String manifestJsonString, String manifestRootUrl, String outputPath) {
        JSONObject object = new JSONObject();
        try {
            object.put(MANIFEST_JSON_KEY, manifestJsonString);
            object.put(MANIFEST_ROOT_URL_KEY, manifestRootUrl);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        File outputFile = new File(outputPath);

        try {
            FileUtils.writeStringToFile(outputFile, object.toString());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
