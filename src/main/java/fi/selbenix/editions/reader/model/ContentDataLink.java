package fi.selbenix.editions.reader.model;

import android.graphics.RectF;

import java.net.URL;

/**
 * A link of a page's content data: its area in page points and where it goes.
 */
public class ContentDataLink {
    private RectF mArea;
    private URL mURL;

    public RectF getArea() {
        return mArea;
    }

    public void setArea(RectF area) {
        mArea = area;
    }

    public URL getURL() {
        return mURL;
    }

    public void setURL(URL url) {
        mURL = url;
    }
}
