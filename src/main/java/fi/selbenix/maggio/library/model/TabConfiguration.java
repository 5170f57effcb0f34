package fi.selbenix.maggio.library.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration;
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfigurationDeserializer;

/**
 * One tab of the appconfig's tabs_configuration. What the tab shows follows from which of its
 * parts is set: e-edition product tags, a news feed, web content or a springboard.
 */
public class TabConfiguration {
    @SerializedName("identifier")
    private String identifier;
    @SerializedName("name")
    private String name;
    @SerializedName("title")
    private String title;
    @SerializedName("pinning")
    private int pinning;
    @SerializedName("news_feed")
    @JsonAdapter(NewsFeedClientConfigurationDeserializer.class)
    private NewsFeedClientConfiguration newsFeedConfig;
    @SerializedName("main_product_tags")
    private String[] mainProductTags;
    @SerializedName("secondary_product_tags")
    private String[] secondaryProductTags;
    @SerializedName("publish_date_additional_secondary_product_tags")
    private String[] publishDateAdditionalSecondaryProductTags;
    @SerializedName("publish_date_timezone")
    private String publishDateTimezone;
    @SerializedName("product_tags")
    private String[] productTags;
    @SerializedName("springboard")
    private SpringboardConfig springboardConfig;
    @SerializedName("analytics_data")
    private JsonElement analyticsData;
    // Parsed from url_content by AppConfigParser
    private transient UrlContent urlContent;

    public String getIdentifier() { return identifier; }
    public String getName() { return name; }
    public String getTitle() { return title != null ? title : name; }
    public int getPinning() { return pinning; }
    public NewsFeedClientConfiguration getNewsFeedConfig() { return newsFeedConfig; }
    public String[] getMainProductTags() { return mainProductTags; }
    public String[] getSecondaryProductTags() { return secondaryProductTags; }
    public String[] getPublishDateAdditionalSecondaryProductTags() { return publishDateAdditionalSecondaryProductTags; }
    public String getPublishDateTimezone() { return publishDateTimezone; }
    public String[] getProductTags() { return productTags; }
    public SpringboardConfig getSpringboardConfig() { return springboardConfig; }
    public UrlContent getUrlContent() { return urlContent; }
    public void setUrlContent(UrlContent urlContent) { this.urlContent = urlContent; }

    /** The analytics data of the section as a JSON object string ("{}" when none). */
    public String getAnalyticsData() { return analyticsData != null ? analyticsData.toString() : "{}"; }

    public boolean isNewsTab() { return newsFeedConfig != null; }

    /** A tab of the app's own (bookmarks, downloads, settings), known by its identifier. */
    public static TabConfiguration special(String identifier) {
        TabConfiguration tab = new TabConfiguration();
        tab.identifier = identifier;
        tab.name = identifier;
        return tab;
    }
}
