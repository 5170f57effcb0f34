/*
 * Turns a gzip-compressed JSON stream into a ContentData that holds tappable link areas and
 * optional crossword data. loadContentData inflates and parses the whole stream through
 * readGzippedFile. It then walks the "links" array through parseLink, which uses parseRect for
 * each link's area, and hands the "feat" object to parseCrosswords for Gson mapping. Bad link
 * entries are logged and dropped one by one, so the rest of the load still goes on. Only an
 * unreadable stream or a document with neither section yields null.
 */
package fi.selbenix.editions.reader.loading;

import android.graphics.RectF;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.common.Log;
import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel;
import fi.selbenix.editions.reader.model.ContentData;
import fi.selbenix.editions.reader.model.ContentDataLink;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentDataLoader {
    /**
     * Converts the org.json object into Gson's tree by writing it out as text and parsing it
     * again, because the two libraries' types don't mix. A null input or a failed mapping gives
     * null, which keeps crosswords optional.
     */
    private CrosswordsPageModel parseCrosswords(JSONObject crosswordsObject) {
        if (crosswordsObject == null) {
            return null;
        }
        Gson gson = new GsonBuilder().create();
        Type type = new TypeToken<CrosswordsPageModel>(){}.getType();
        JsonObject jsonObject = (JsonObject) new JsonParser().parse(crosswordsObject.toString());
        CrosswordsPageModel crosswordsPageModel;
        try {
            crosswordsPageModel = gson.fromJson(jsonObject, type);
        } catch (Exception e) {
            return null;
        }
        return crosswordsPageModel;
    }

    /**
     * Inflates the whole stream into memory and parses it as one JSON object. Data that isn't
     * gzip, an I/O error or invalid JSON is logged and returned as null. Closing the reader also
     * closes the GZIPInputStream and the stream passed in.
     */
    private static JSONObject readGzippedFile(InputStream inputStream) {
        try (InputStreamReader gzipReader = new InputStreamReader(new GZIPInputStream(inputStream))) {
            StringWriter writer = new StringWriter();
            char[] data = new char[10 * 1024];
            int result;
            // read returns -1 at end of stream, which ends the loop. Each chunk of up to 10,240
            // chars is appended in order.
            while ((result = gzipReader.read(data)) > 0) {
                writer.write(data, 0, result);
            }
            final String plainText = writer.toString();
            gzipReader.close();
            writer.close();
            return new JSONObject(plainText);
        } catch (Exception exc) {
            Log.warn(exc);
            return null;
        }
    }

    public ContentData loadContentData(InputStream inputStream) {
        JSONObject contentDataJSONObject = readGzippedFile(inputStream);
        if (contentDataJSONObject == null) {
            return null;
        }

        boolean containsLinks = contentDataJSONObject.has("links");
        boolean containsCrosswords = (contentDataJSONObject.optJSONObject("feat") != null
                && contentDataJSONObject.optJSONObject("feat").has("crosswords"));

        // Either section alone is enough. A document with a "feat" object that lacks "crosswords",
        // and with no "links" key, returns null.
        if (containsLinks || containsCrosswords) {
            JSONArray linksArray = contentDataJSONObject.optJSONArray("links");
            ArrayList<ContentDataLink> links = null;
            // links stays null rather than an empty list when the key is missing or the array is
            // empty.
            if (linksArray != null && linksArray.length() > 0) {
                links = new ArrayList<>();
                for (int linkIndex = 0; linkIndex < linksArray.length(); linkIndex++) {
                    JSONObject linkJSONObject = linksArray.optJSONObject(linkIndex);
                    ContentDataLink link = parseLink(linkJSONObject);
                    // A rejected entry is skipped, so the kept links can sit at lower indexes than
                    // in the JSON array.
                    if (link != null) {
                        links.add(link);
                    } else {
                        Log.warn("Invalid link in JSON at path, JSON: '" + linksArray +
                                "', index " + linkIndex + ".");
                    }
                }
            }
            // feat is null here when only links are present, and parseCrosswords then returns
            // null.
            CrosswordsPageModel crosswordsPageModel = parseCrosswords(contentDataJSONObject.optJSONObject("feat"));
            return new ContentData(links, crosswordsPageModel);
        }
        return null;
    }

    /**
     * Builds a link from the "r" rect array and the "u" URL string. It returns null, after
     * logging, when the rect is missing or invalid or when java.net.URL rejects the string.
     */
    public ContentDataLink parseLink(JSONObject jsonObject) {
        final String rectValuesKey = "r";
        final String urlKey = "u";

        JSONArray rectValuesArray = jsonObject.optJSONArray(rectValuesKey);
        if (rectValuesArray == null) {
            Log.warn("Link JSON is missing rect '" + jsonObject + "'.");
            return null;
        }
        String urlString = jsonObject.optString(urlKey);
        if (urlString == null) {
            Log.warn("Link JSON is missing URL '" + jsonObject + "'.");
            return null;
        }
        RectF rect = parseRect(rectValuesArray);
        if (rect == null) {
            return null;
        }
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException exc) {
            Log.warn("Malformed URL '" + urlString + "'.");
            return null;
        }
        ContentDataLink link = new ContentDataLink();
        link.setArea(rect);
        link.setURL(url);
        return link;
    }

    /**
     * Reads [x, y, width, height] into a RectF given as left, top, right, bottom. For example,
     * [10, 20, 30, 40] gives left 10, top 20, right 40, bottom 60.
     */
    public RectF parseRect(JSONArray jsonArray) {
        final int expectedValuesCount = 4;
        if (jsonArray == null) {
            return null;
        }
        if (jsonArray.length() != expectedValuesCount) {
            Log.warn("Expected " + expectedValuesCount + " values, array is: '" +
                    jsonArray + "'.");
            return null;
        }
        for (int valueIndex = 0; valueIndex < expectedValuesCount; valueIndex++) {
            final double noValue = -1;
            double next = jsonArray.optDouble(valueIndex, noValue);
            // Entries that are absent or not numeric fall back to -1 and are rejected, as are
            // negative coordinates. Width and height (indexes 2 and 3) must also be above zero, so
            // [0, 0, 0, 5] fails at index 2.
            if (next == noValue || next < 0 || (valueIndex >= 2 && next <= 0)) {
                Log.warn("Invalid value at index " + valueIndex + ", array is: '" +
                        jsonArray + "'.");
                return null;
            }
        }
        final int xIndex = 0;
        final int yIndex = 1;
        final int widthIndex = 2;
        final int heightIndex = 3;
        // The values are read again after validation and narrowed to float.
        float x = (float) jsonArray.optDouble(xIndex);
        float y = (float) jsonArray.optDouble(yIndex);
        float width = (float) jsonArray.optDouble(widthIndex);
        float height = (float) jsonArray.optDouble(heightIndex);
        return new RectF(x, y, x + width, y + height);
    }
}
