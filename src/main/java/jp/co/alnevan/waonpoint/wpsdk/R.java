package jp.co.alnevan.waonpoint.wpsdk;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int bottom_bar = 2131230813;
        public static final int dialog_negative_button = 2131230863;
        public static final int dialog_positive_button = 2131230864;
        public static final int dialog_root = 2131230865;
        public static final int dialog_title = 2131230866;
        public static final int root = 2131231071;
        public static final int wp_webview = 2131231203;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_wp_view = 2131427358;
        public static final int dialog_confirm = 2131427375;

        private layout() {
        }
    }

    public static final class string {

        public static final int api_barcode = 2131755036;
        public static final int api_card_info = 2131755037;
        public static final int api_log = 2131755038;
        public static final int api_point = 2131755039;
        public static final int api_token = 2131755040;
        public static final int app_name = 2131755041;
        public static final int auth_card_info = 2131755043;
        public static final int auth_encrypt = 2131755044;
        public static final int auth_redirect_url = 2131755045;
        public static final int base_path_api_foundation = 2131755046;
        public static final int base_path_apigee = 2131755047;
        public static final int check_app = 2131755064;
        public static final int club_org_member_quit = 2131755066;
        public static final int discontinue_sdk = 2131755089;
        public static final int domain = 2131755090;
        public static final int member_attribute_empty_message = 2131755144;
        public static final int member_properties = 2131755145;
        public static final int message_discontinue_complete_title = 2131755146;
        public static final int message_discontinue_failure_title = 2131755147;
        public static final int message_discontinue_positive_button = 2131755148;
        public static final int message_download_failure = 2131755149;
        public static final int message_download_start = 2131755150;
        public static final int message_download_success = 2131755151;
        public static final int message_permission_request = 2131755152;
        public static final int message_tokenIssue_complete_title = 2131755153;
        public static final int message_tokenIssue_positive_button = 2131755154;
        public static final int page_auth_card = 2131755219;
        public static final int page_authenticate = 2131755220;
        public static final int page_barcode = 2131755221;
        public static final int page_half_barcode = 2131755222;
        public static final int page_member_card_info = 2131755223;
        public static final int page_point = 2131755224;
        public static final int page_point_exchange = 2131755225;
        public static final int page_point_exchange_start = 2131755226;
        public static final int page_point_history = 2131755227;
        public static final int page_policy = 2131755228;
        public static final int page_properties = 2131755229;
        public static final int page_update_policy = 2131755230;
        public static final int param_smart_phone_management_id = 2131755231;
        public static final int point_grant_and_use = 2131755239;
        public static final int storage_access_token = 2131755249;
        public static final int storage_hardwear_id = 2131755250;
        public static final int storage_policy_agreed_date = 2131755251;
        public static final int storage_refresh_token = 2131755252;
        public static final int storage_smart_phone_management_id = 2131755253;
        public static final int token_revoke = 2131755262;
        public static final int yahoo_auth = 2131755263;
        private string() {
        }
    }
}
