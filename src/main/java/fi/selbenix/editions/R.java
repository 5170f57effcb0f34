package fi.selbenix.editions;

/**
 * Resource ids of this library.
 */
@SuppressWarnings("unused")
public final class R {

    private R() {}

    public static final class layout {
        public static int activity_issue_reading = 2131558429;
        public static int fragment_pages = 2131558464;
        public static int spread_buttons = 2131558577;
        public static int maggio_toc_entry = 2131558506;
        public static int thumbnail_grid_fragment = 2131558580;

        private layout() {}
    }

    public static final class id {
        public static int show_thumbnail_grid_button = 2131362452;
        public static int shareButton = 2131362445;
        public static int bookmarkButton = 2131361905;
        public static int maggioReaderIssueContentLayout = 2131362251;
        public static int maggioReaderIssueReadingActivityDrawerLayout = 2131362252;
        public static int maggioReaderIssueTocListView = 2131362253;
        public static int maggioReaderSpreadsPager = 2131362254;
        public static int toolbar = 2131362529;
        public static int thumbnail_grid_view = 2131362523;
        public static int thumbnail_grid_toolbar_title = 2131362522;
        public static int thumbnail_grid_toc_button = 2131362521;
        public static int maggioTocEntryAuthorLabel = 2131362255;
        public static int maggioTocEntryDescriptionLabel = 2131362256;
        public static int maggioTocEntryKickerLabel = 2131362257;
        public static int maggioTocEntryPageNumberLabel = 2131362258;
        public static int maggioTocEntryTitleLabel = 2131362259;

        private id() {}
    }

    public static final class color {
        public static int maggio_default_spread_selection_color = 2131100260;
        public static int m_window_reader_bg_color = 2131100258;
        public static int maggioTocDefaultBackgroundColor = 2131100259;

        private color() {}
    }

    public static final class drawable {
        public static int grid_button = 2131230965;
        public static int maggio_toc_item_background = 2131231025;
        public static int ic_bookmark_border_white_36dp = 2131230971;
        public static int ic_share_white_36dp = 2131230995;
        public static int spread_buttons_background = 2131231091;
        public static int maggio_toc_item_text = 2131231026;
        public static int ic_bookmark_border_white_24dp = 2131230970;
        public static int ic_menu_white_24dp = 2131230986;
        public static int ic_share_white_24dp = 2131230994;

        private drawable() {}
    }

    public static final class string {
        public static int ui_error_adding_bookmark = 2131821088;
        public static int ui_error_removing_bookmark = 2131821094;
        public static int ui_error_generic_issue_open_error = 2131821091;
        public static int fragment_pages_grid_toc = 2131820714;
        public static int ui_bookmark_description_template = 2131821058;
        public static int ui_crosswords_reminder = 2131820881;
        public static int ui_bookmark_button = 2131820882;

        private string() {}
    }

    public static final class dimen {
        public static int maggio_selected_spread_frame_width = 2131165829;
        public static int maggio_reader_navigation_bar_thickness = 2131165828;

        private dimen() {}
    }

    public static final class style {
        public static int Theme_Maggio_Reader = 2131886692;

        private style() {}
    }

    public static final class bool {
        public static int fullWidthTocView = 2131034122;

        private bool() {}
    }
}
