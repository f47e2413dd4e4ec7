/*
 * Maps screen-level constant names to Android string resource ids from the generated R.string
 * class, so screens can refer to one shared set of names instead of raw resource keys. Each
 * property holds only an Int id; text is produced when a caller hands that id to Android
 * Resources, for example through Context.getString or Compose stringResource, which picks the
 * entry for the active locale. All properties are initialized together the first time any member
 * of StringResources is touched, and none has an order dependency on another. Renaming or deleting
 * a key in the string resources breaks compilation here before it can reach a screen.
 */
package com.lanroza.link.ui.strings

import com.lanroza.link.R

/**
 * Each member is a plain val, not const val, so it is read through the object's getter rather than
 * inlined as a compile-time constant and cannot appear where Kotlin demands a constant expression,
 * such as an annotation argument. The values are build-generated ids, which can change between
 * builds, so they suit in-memory lookups but not storage on disk or on a device.
 */
object StringResources {

    /**
     * Ids for the four keys with the nav_ prefix, grouped first; their order here carries no
     * meaning for the code, since nothing in this object iterates over its members.
     */
    val NAV_DEVICES = R.string.nav_devices
    val NAV_EQ = R.string.nav_eq
    val NAV_SERVICE = R.string.nav_service
    val NAV_PROFILE = R.string.nav_profile

    /**
     * The eq_ group starts here and runs through EQ_MOCK_PLAN_TITLE_FORMAT; constant names match
     * their keys exactly, just upper-cased, so a key can be found by lower-casing the constant
     * name.
     */
    val EQ_DSP_TITLE = R.string.eq_dsp_title
    val EQ_DEVICE_SUBTITLE = R.string.eq_device_subtitle
    val EQ_PEQ_CUSTOM = R.string.eq_peq_custom
    val EQ_SEARCH_PLACEHOLDER = R.string.eq_search_placeholder
    val EQ_SORT = R.string.eq_sort
    /**
     * Downloading, download and downloaded are three separate keys, so each state of a download
     * control can be translated on its own rather than derived from one string.
     */
    val EQ_DOWNLOADING = R.string.eq_downloading
    val EQ_DELETE_CONFIRM_TITLE = R.string.eq_delete_confirm_title
    val EQ_DELETE_CONFIRM_ACTION = R.string.eq_delete_confirm_action
    /**
     * The three tab keys are independent resources; adding a tab means adding both a key in the
     * string resources and a matching val here, or the new name will not compile.
     */
    val EQ_TAB_OFFICIAL = R.string.eq_tab_official
    val EQ_TAB_CLOUD = R.string.eq_tab_cloud
    val EQ_TAB_LOCAL = R.string.eq_tab_local
    val EQ_EMPTY = R.string.eq_empty
    val EQ_DOWNLOAD = R.string.eq_download
    val EQ_DOWNLOADED = R.string.eq_downloaded
    /**
     * Apply, applying, active and apply-success are separate ids; for example, a caller that
     * resolves EQ_APPLYING gets whatever eq_applying holds in the current locale, falling back to
     * the default values folder when that locale lacks the key.
     */
    val EQ_APPLY = R.string.eq_apply
    val EQ_APPLYING = R.string.eq_applying
    val EQ_ACTIVE = R.string.eq_active
    val EQ_APPLY_SUCCESS = R.string.eq_apply_success
    val EQ_VERSION_FOOTER = R.string.eq_version_footer
    /**
     * Keys for the two PEQ mode entries come in parallel sets (title, tag, description) for direct
     * and param, so a new mode needs all three keys added to stay symmetric with these.
     */
    val EQ_PEQ_MODE_TITLE = R.string.eq_peq_mode_title
    val EQ_PEQ_MODE_DIRECT = R.string.eq_peq_mode_direct
    val EQ_PEQ_MODE_DIRECT_TAG = R.string.eq_peq_mode_direct_tag
    val EQ_PEQ_MODE_PARAM = R.string.eq_peq_mode_param
    val EQ_PEQ_MODE_PARAM_TAG = R.string.eq_peq_mode_param_tag
    val EQ_PEQ_MODE_DIRECT_DESC = R.string.eq_peq_mode_direct_desc
    val EQ_PEQ_MODE_PARAM_DESC = R.string.eq_peq_mode_param_desc
    /**
     * The eq_direct_ block starts here and is the largest single group in the object, running down
     * to EQ_DIRECT_GLOBAL_GAIN_NOTICE.
     */
    val EQ_DIRECT_TITLE = R.string.eq_direct_title
    val EQ_DIRECT_FILTER = R.string.eq_direct_filter
    /**
     * Five filter names are followed by five matching description keys in the same order (peak,
     * low shelf, high shelf, low pass, high pass); keeping the two lists aligned makes a name and
     * its description easy to pair by suffix.
     */
    val EQ_DIRECT_FILTER_PEAK = R.string.eq_direct_filter_peak
    val EQ_DIRECT_FILTER_LOW_SHELF = R.string.eq_direct_filter_low_shelf
    val EQ_DIRECT_FILTER_HIGH_SHELF = R.string.eq_direct_filter_high_shelf
    val EQ_DIRECT_FILTER_LOW_PASS = R.string.eq_direct_filter_low_pass
    val EQ_DIRECT_FILTER_HIGH_PASS = R.string.eq_direct_filter_high_pass
    val EQ_DIRECT_FILTER_DESC_PEAK = R.string.eq_direct_filter_desc_peak
    val EQ_DIRECT_FILTER_DESC_LOW_SHELF = R.string.eq_direct_filter_desc_low_shelf
    val EQ_DIRECT_FILTER_DESC_HIGH_SHELF = R.string.eq_direct_filter_desc_high_shelf
    val EQ_DIRECT_FILTER_DESC_LOW_PASS = R.string.eq_direct_filter_desc_low_pass
    val EQ_DIRECT_FILTER_DESC_HIGH_PASS = R.string.eq_direct_filter_desc_high_pass
    /**
     * Gain, frequency and Q each have a label key, and frequency and Q also have a separate range
     * key, so range wording can be changed without touching the label.
     */
    val EQ_DIRECT_GAIN_DB = R.string.eq_direct_gain_db
    val EQ_DIRECT_GAIN_INPUT_TITLE = R.string.eq_direct_gain_input_title
    val EQ_DIRECT_FREQUENCY = R.string.eq_direct_frequency
    val EQ_DIRECT_FREQUENCY_RANGE = R.string.eq_direct_frequency_range
    val EQ_DIRECT_Q_VALUE = R.string.eq_direct_q_value
    val EQ_DIRECT_Q_RANGE = R.string.eq_direct_q_range
    /**
     * Curve, custom-frequency, original-frequency and gain-section ids sit together; the object
     * does not tie any of them to a particular layout, it only exposes the ids.
     */
    val EQ_DIRECT_CURVE = R.string.eq_direct_curve
    val EQ_DIRECT_CUSTOM_FREQ = R.string.eq_direct_custom_freq
    val EQ_DIRECT_ORIGINAL_FREQ = R.string.eq_direct_original_freq
    val EQ_DIRECT_GAIN_SECTION = R.string.eq_direct_gain_section
    val EQ_DIRECT_RESET = R.string.eq_direct_reset
    val EQ_DIRECT_APPLY_SAVE = R.string.eq_direct_apply_save
    /**
     * The auto-calc keys cover one flow in separate pieces: action, confirm title/message/action,
     * progress, and success and failure each with a title and message, so each dialog state
     * resolves its own strings.
     */
    val EQ_DIRECT_AUTO_CALC_ACTION = R.string.eq_direct_auto_calc_action
    val EQ_DIRECT_AUTO_CALC_CONFIRM_TITLE = R.string.eq_direct_auto_calc_confirm_title
    val EQ_DIRECT_AUTO_CALC_CONFIRM_MESSAGE = R.string.eq_direct_auto_calc_confirm_message
    val EQ_DIRECT_AUTO_CALC_CONFIRM_ACTION = R.string.eq_direct_auto_calc_confirm_action
    val EQ_DIRECT_AUTO_CALC_PROGRESS = R.string.eq_direct_auto_calc_progress
    val EQ_DIRECT_AUTO_CALC_SUCCESS_TITLE = R.string.eq_direct_auto_calc_success_title
    val EQ_DIRECT_AUTO_CALC_SUCCESS_MESSAGE = R.string.eq_direct_auto_calc_success_message
    val EQ_DIRECT_AUTO_CALC_FAILURE_TITLE = R.string.eq_direct_auto_calc_failure_title
    val EQ_DIRECT_AUTO_CALC_FAILURE_MESSAGE = R.string.eq_direct_auto_calc_failure_message
    /**
     * The back-countdown key stands alone between the auto-calc and reset groups; if its text
     * takes a number, that is decided by the resource, not by anything in this object.
     */
    val EQ_DIRECT_BACK_COUNTDOWN = R.string.eq_direct_back_countdown
    /**
     * The reset confirmation keeps its own title, message and action keys under the eq_direct_
     * prefix, apart from the device reset keys further down, so the two resets can be worded
     * differently.
     */
    val EQ_DIRECT_RESET_CONFIRM_TITLE = R.string.eq_direct_reset_confirm_title
    val EQ_DIRECT_RESET_CONFIRM_MESSAGE = R.string.eq_direct_reset_confirm_message
    val EQ_DIRECT_RESET_CONFIRM_ACTION = R.string.eq_direct_reset_confirm_action
    /**
     * Save keys hold the method title, a step label, two method choices, a recommendation, two
     * input placeholders, and two success and two failure outcomes; each outcome is its own id
     * rather than one string with a variable part.
     */
    val EQ_DIRECT_SAVE_METHOD_TITLE = R.string.eq_direct_save_method_title
    val EQ_DIRECT_SAVE_STEP_APPLY = R.string.eq_direct_save_step_apply
    val EQ_DIRECT_SAVE_METHOD_CLOUD_LOCAL = R.string.eq_direct_save_method_cloud_local
    val EQ_DIRECT_SAVE_METHOD_LOCAL_ONLY = R.string.eq_direct_save_method_local_only
    val EQ_DIRECT_SAVE_RECOMMEND = R.string.eq_direct_save_recommend
    val EQ_DIRECT_SAVE_NAME_PLACEHOLDER = R.string.eq_direct_save_name_placeholder
    val EQ_DIRECT_SAVE_DESC_PLACEHOLDER = R.string.eq_direct_save_desc_placeholder
    val EQ_DIRECT_SAVE_SUCCESS_LOCAL = R.string.eq_direct_save_success_local
    val EQ_DIRECT_SAVE_SUCCESS_CLOUD = R.string.eq_direct_save_success_cloud
    val EQ_DIRECT_SAVE_PRODUCT_NOT_FOUND = R.string.eq_direct_save_product_not_found
    val EQ_DIRECT_SAVE_UPLOAD_FAILED = R.string.eq_direct_save_upload_failed
    /**
     * Keys for loading from the device, retrying and the two invalid-input cases are separate ids,
     * so callers can show a distinct message for each outcome instead of one generic error.
     */
    val EQ_DIRECT_LOADING_FROM_DEVICE = R.string.eq_direct_loading_from_device
    val EQ_DIRECT_RETRY_AFTER_CONNECT = R.string.eq_direct_retry_after_connect
    val EQ_DIRECT_RETRY_READ = R.string.eq_direct_retry_read
    val EQ_DIRECT_READ_FAILED = R.string.eq_direct_read_failed
    val EQ_DIRECT_INVALID_DATA_FORMAT = R.string.eq_direct_invalid_data_format
    val EQ_DIRECT_INVALID_PARAMS = R.string.eq_direct_invalid_params
    /**
     * The picker title and three input helper keys follow the same frequency, gain, Q order as the
     * labels above.
     */
    val EQ_DIRECT_FILTER_PICKER_TITLE = R.string.eq_direct_filter_picker_title
    val EQ_DIRECT_INPUT_FREQUENCY_HELPER = R.string.eq_direct_input_frequency_helper
    val EQ_DIRECT_INPUT_GAIN_HELPER = R.string.eq_direct_input_gain_helper
    val EQ_DIRECT_INPUT_Q_HELPER = R.string.eq_direct_input_q_helper
    /**
     * Pre-gain and global-gain each have a label and a notice key under one shared title key;
     * changing one notice does not affect the other.
     */
    val EQ_DIRECT_GLOBAL_GAIN_TITLE = R.string.eq_direct_global_gain_title
    val EQ_DIRECT_PRE_GAIN_LABEL = R.string.eq_direct_pre_gain_label
    val EQ_DIRECT_PRE_GAIN_NOTICE = R.string.eq_direct_pre_gain_notice
    val EQ_DIRECT_GLOBAL_GAIN_LABEL = R.string.eq_direct_global_gain_label
    val EQ_DIRECT_GLOBAL_GAIN_NOTICE = R.string.eq_direct_global_gain_notice
    /**
     * The two sort option ids sit after the eq_direct_ block even though they share the eq_sort
     * prefix with EQ_SORT near the top; placement here has no effect on lookup.
     */
    val EQ_SORT_DEFAULT_OPTION = R.string.eq_sort_default_option
    val EQ_SORT_RELEASE_TIME_OPTION = R.string.eq_sort_release_time_option
    /**
     * Deleting from cloud and from local storage use different message keys but share
     * EQ_DELETE_CONFIRM_TITLE and EQ_DELETE_CONFIRM_ACTION declared near the top of the eq_ group.
     */
    val EQ_DELETE_CLOUD_CONFIRM_MESSAGE = R.string.eq_delete_cloud_confirm_message
    val EQ_DELETE_LOCAL_CONFIRM_MESSAGE = R.string.eq_delete_local_confirm_message
    /**
     * The EQ_MOCK_ group holds author labels, ten title keys, short and long description keys, and
     * a plan title format key; like every other member, each maps one-to-one onto a key with the
     * same name in lower case.
     */
    val EQ_MOCK_AUTHOR_OFFICIAL = R.string.eq_mock_author_official
    val EQ_MOCK_AUTHOR_CLOUD_CURATED = R.string.eq_mock_author_cloud_curated
    val EQ_MOCK_AUTHOR_COMMUNITY = R.string.eq_mock_author_community
    val EQ_MOCK_AUTHOR_LOCAL_IMPORT = R.string.eq_mock_author_local_import
    val EQ_MOCK_CLOUD_AUTHOR = R.string.eq_mock_cloud_author
    val EQ_MOCK_TITLE_ACG = R.string.eq_mock_title_acg
    val EQ_MOCK_TITLE_VOCAL = R.string.eq_mock_title_vocal
    val EQ_MOCK_TITLE_BASS = R.string.eq_mock_title_bass
    val EQ_MOCK_TITLE_RESOLUTION = R.string.eq_mock_title_resolution
    val EQ_MOCK_TITLE_WARM = R.string.eq_mock_title_warm
    val EQ_MOCK_TITLE_STAGE = R.string.eq_mock_title_stage
    val EQ_MOCK_TITLE_CLEAR = R.string.eq_mock_title_clear
    val EQ_MOCK_TITLE_VINYL = R.string.eq_mock_title_vinyl
    val EQ_MOCK_TITLE_JAZZ = R.string.eq_mock_title_jazz
    val EQ_MOCK_TITLE_POP = R.string.eq_mock_title_pop
    val EQ_MOCK_DESC_SHORT = R.string.eq_mock_desc_short
    val EQ_MOCK_DESC_LONG = R.string.eq_mock_desc_long
    val EQ_MOCK_PLAN_TITLE_FORMAT = R.string.eq_mock_plan_title_format

    /**
     * The profile_ group begins here and mixes plain labels with login, personal-settings and
     * logout flows that follow below.
     */
    val PROFILE_USERNAME = R.string.profile_username
    val PROFILE_EMAIL = R.string.profile_email
    val PROFILE_DEVICE_MANAGEMENT = R.string.profile_device_management
    val PROFILE_EQ_SETTINGS = R.string.profile_eq_settings
    val PROFILE_FIRMWARE_UPDATE = R.string.profile_firmware_update
    val PROFILE_NOTIFICATION_SETTINGS = R.string.profile_notification_settings
    val PROFILE_ABOUT = R.string.profile_about
    val PROFILE_AVATAR = R.string.profile_avatar
    val PROFILE_MORE = R.string.profile_more
    val PROFILE_MEMBER_TITLE = R.string.profile_member_title
    val PROFILE_MEMBER_SUBTITLE = R.string.profile_member_subtitle
    /**
     * Login keys cover opening, two failure texts, a browser-waiting title/message/reopen action,
     * a success title/message/action and a badge, so every step of the login flow resolves its own
     * wording.
     */
    val PROFILE_LOGIN_ACTION = R.string.profile_login_action
    val PROFILE_LOGIN_OPEN_FAILED = R.string.profile_login_open_failed
    val PROFILE_LOGIN_FAILED_DEFAULT = R.string.profile_login_failed_default
    val PROFILE_LOGIN_BROWSER_WAITING_TITLE = R.string.profile_login_browser_waiting_title
    val PROFILE_LOGIN_BROWSER_WAITING_MESSAGE = R.string.profile_login_browser_waiting_message
    val PROFILE_LOGIN_BROWSER_REOPEN_ACTION = R.string.profile_login_browser_reopen_action
    val PROFILE_LOGIN_SUCCESS_TITLE = R.string.profile_login_success_title
    val PROFILE_LOGIN_SUCCESS_MESSAGE = R.string.profile_login_success_message
    val PROFILE_LOGIN_SUCCESS_ACTION = R.string.profile_login_success_action
    val PROFILE_LOGIN_SSO_BADGE = R.string.profile_login_sso_badge
    val PROFILE_CONTACT_US = R.string.profile_contact_us
    val PROFILE_FIND_RETAIL = R.string.profile_find_retail
    /**
     * PROFILE_SETTINGS is the one profile constant whose name does not match its key: it maps to
     * profile_settings_label, so searching for a profile_settings key will not find it.
     */
    val PROFILE_SETTINGS = R.string.profile_settings_label
    val PROFILE_FEEDBACK = R.string.profile_feedback
    val PROFILE_ABOUT_LINK = R.string.profile_about_link
    val PROFILE_PERSONAL_SETTINGS = R.string.profile_personal_settings
    val PROFILE_ACCOUNT_SECURITY = R.string.profile_account_security
    val PROFILE_LOGOUT = R.string.profile_logout
    /**
     * The greeting suffix and three time-of-day greetings are separate ids; choosing between
     * morning, afternoon and evening is left to callers, since this object holds no time logic.
     */
    val PROFILE_GREETING_SUFFIX = R.string.profile_greeting_suffix
    val PROFILE_GREETING_MORNING = R.string.profile_greeting_morning
    val PROFILE_GREETING_AFTERNOON = R.string.profile_greeting_afternoon
    val PROFILE_GREETING_EVENING = R.string.profile_greeting_evening
    /**
     * Personal settings title, five field labels and two field placeholders; the bio and birthday
     * placeholders here are different keys from PROFILE_EDIT_BIO_PLACEHOLDER below.
     */
    val PROFILE_PERSONAL_SETTINGS_TITLE = R.string.profile_personal_settings_title
    val PROFILE_FIELD_NICKNAME = R.string.profile_field_nickname
    val PROFILE_FIELD_BIO = R.string.profile_field_bio
    val PROFILE_FIELD_BIRTHDAY = R.string.profile_field_birthday
    val PROFILE_FIELD_SALUTATION = R.string.profile_field_salutation
    val PROFILE_FIELD_IDENTITY = R.string.profile_field_identity
    val PROFILE_FIELD_BIO_PLACEHOLDER = R.string.profile_field_bio_placeholder
    val PROFILE_FIELD_BIRTHDAY_PLACEHOLDER = R.string.profile_field_birthday_placeholder
    /**
     * Each choice sheet has a title key followed by one key per option, two for salutation and
     * three for identity; adding an option means adding a key and a val in this run.
     */
    val PROFILE_SALUTATION_SHEET_TITLE = R.string.profile_salutation_sheet_title
    val PROFILE_SALUTATION_MR = R.string.profile_salutation_mr
    val PROFILE_SALUTATION_MS = R.string.profile_salutation_ms
    val PROFILE_IDENTITY_SHEET_TITLE = R.string.profile_identity_sheet_title
    val PROFILE_IDENTITY_HIFI = R.string.profile_identity_hifi
    val PROFILE_IDENTITY_KOL = R.string.profile_identity_kol
    val PROFILE_IDENTITY_DEALER = R.string.profile_identity_dealer
    /**
     * Nickname and bio editing each get a title, label, limit hint and placeholder key, declared
     * in nickname/bio pairs.
     */
    val PROFILE_EDIT_NICKNAME_TITLE = R.string.profile_edit_nickname_title
    val PROFILE_EDIT_BIO_TITLE = R.string.profile_edit_bio_title
    val PROFILE_EDIT_NICKNAME_LABEL = R.string.profile_edit_nickname_label
    val PROFILE_EDIT_BIO_LABEL = R.string.profile_edit_bio_label
    val PROFILE_EDIT_NICKNAME_LIMIT_HINT = R.string.profile_edit_nickname_limit_hint
    val PROFILE_EDIT_BIO_LIMIT_HINT = R.string.profile_edit_bio_limit_hint
    val PROFILE_EDIT_NICKNAME_PLACEHOLDER = R.string.profile_edit_nickname_placeholder
    val PROFILE_EDIT_BIO_PLACEHOLDER = R.string.profile_edit_bio_placeholder
    /**
     * Save and logout confirmations each have their own failure message key, separate from the
     * generic ones elsewhere.
     */
    val PROFILE_SAVE_CONFIRM_TITLE = R.string.profile_save_confirm_title
    val PROFILE_SAVE_CONFIRM_MESSAGE = R.string.profile_save_confirm_message
    val PROFILE_SAVE_FAILED_MESSAGE = R.string.profile_save_failed_message
    val PROFILE_LOGOUT_CONFIRM_TITLE = R.string.profile_logout_confirm_title
    val PROFILE_LOGOUT_CONFIRM_MESSAGE = R.string.profile_logout_confirm_message
    val PROFILE_LOGOUT_CONFIRM_ACTION = R.string.profile_logout_confirm_action
    val PROFILE_LOGOUT_FAILED_MESSAGE = R.string.profile_logout_failed_message
    /**
     * The about_, settings_ and feedback_ groups follow without blank-line separation but keep
     * their own key prefixes.
     */
    val ABOUT_TITLE = R.string.about_title
    val ABOUT_VERSION_FORMAT = R.string.about_version_format
    val ABOUT_USER_AGREEMENT = R.string.about_user_agreement
    val ABOUT_PRIVACY_POLICY = R.string.about_privacy_policy
    val ABOUT_PRODUCT_TERMS = R.string.about_product_terms
    val ABOUT_PERSONAL_INFO_LIST = R.string.about_personal_info_list
    val ABOUT_THIRD_PARTY_INFO_LIST = R.string.about_third_party_info_list
    /**
     * Language and region each have a row label, a current-value key, a sheet title and one key
     * per option; region adds a notice key. The value keys are fixed resources here, so any live
     * value shown beside them comes from elsewhere.
     */
    val SETTINGS_TITLE = R.string.settings_title
    val SETTINGS_LANGUAGE = R.string.settings_language
    val SETTINGS_LANGUAGE_VALUE = R.string.settings_language_value
    val SETTINGS_LANGUAGE_SHEET_TITLE = R.string.settings_language_sheet_title
    val SETTINGS_LANGUAGE_SIMPLIFIED = R.string.settings_language_simplified
    val SETTINGS_LANGUAGE_TRADITIONAL = R.string.settings_language_traditional
    val SETTINGS_LANGUAGE_ENGLISH = R.string.settings_language_english
    val SETTINGS_REGION = R.string.settings_region
    val SETTINGS_REGION_VALUE = R.string.settings_region_value
    val SETTINGS_REGION_SHEET_TITLE = R.string.settings_region_sheet_title
    val SETTINGS_REGION_MAINLAND = R.string.settings_region_mainland
    val SETTINGS_REGION_GLOBAL = R.string.settings_region_global
    val SETTINGS_REGION_NOTICE = R.string.settings_region_notice
    val SETTINGS_SOFTWARE_UPDATE = R.string.settings_software_update
    val SETTINGS_UPDATE_VALUE = R.string.settings_update_value
    /**
     * Clear-cache uses a separate value key and a three-part confirmation (title, message,
     * action), following the same confirm pattern used by the reset and logout flows.
     */
    val SETTINGS_CLEAR_CACHE = R.string.settings_clear_cache
    val SETTINGS_CACHE_VALUE = R.string.settings_cache_value
    val SETTINGS_CLEAR_CACHE_CONFIRM_TITLE = R.string.settings_clear_cache_confirm_title
    val SETTINGS_CLEAR_CACHE_CONFIRM_MESSAGE = R.string.settings_clear_cache_confirm_message
    val SETTINGS_CLEAR_CACHE_CONFIRM_ACTION = R.string.settings_clear_cache_confirm_action
    /**
     * The first feedback_ group covers the form and the failure path; the success keys for the
     * same feature are declared later, after the service_ group.
     */
    val FEEDBACK_TITLE = R.string.feedback_title
    val FEEDBACK_SECTION_TITLE = R.string.feedback_section_title
    val FEEDBACK_PLACEHOLDER = R.string.feedback_placeholder
    val FEEDBACK_CONTACT_TITLE = R.string.feedback_contact_title
    val FEEDBACK_CONTACT_HINT = R.string.feedback_contact_hint
    val FEEDBACK_CONTACT_PLACEHOLDER = R.string.feedback_contact_placeholder
    val FEEDBACK_NOTICE = R.string.feedback_notice
    val FEEDBACK_SUBMIT = R.string.feedback_submit
    val FEEDBACK_SUBMIT_FAILED_TITLE = R.string.feedback_submit_failed_title
    val FEEDBACK_SUBMIT_FAILED_MESSAGE = R.string.feedback_submit_failed_message
    /**
     * Content-too-short and login-required are separate ids from the generic submit-failure
     * message, so each rejection can be worded on its own.
     */
    val FEEDBACK_CONTENT_TOO_SHORT = R.string.feedback_content_too_short
    val FEEDBACK_SUBMIT_FAILED_ACTION = R.string.feedback_submit_failed_action
    val FEEDBACK_LOGIN_REQUIRED = R.string.feedback_login_required

    /**
     * The common_ keys are shared labels such as back, cancel, confirm and save; the dev-env
     * dialog further down still declares its own cancel key, so changing COMMON_CANCEL text does
     * not change that dialog.
     */
    val COMMON_BACK = R.string.common_back
    val COMMON_MENU = R.string.common_menu
    val COMMON_EDIT = R.string.common_edit
    val COMMON_CANCEL = R.string.common_cancel
    val COMMON_CONFIRM = R.string.common_confirm
    val COMMON_SAVE = R.string.common_save
    val COMMON_LOADING = R.string.common_loading
    val COMMON_SAVING = R.string.common_saving
    val COMMON_ENTER_NUMBER = R.string.common_enter_number
    val COMMON_COUNT_FORMAT = R.string.common_count_format
    val COMMON_PERCENT_VALUE = R.string.common_percent_value
    /**
     * Default device name, subtitle and serial are fixed resource strings; a caller that resolves
     * DEVICE_DEFAULT_NAME gets the same text for every device.
     */
    val DEVICE_DEFAULT_NAME = R.string.device_default_name
    val DEVICE_DEFAULT_SUBTITLE = R.string.device_default_subtitle
    val DEVICE_DEFAULT_SERIAL = R.string.device_default_serial
    val DEVICE_DETAIL_PLAYING = R.string.device_detail_playing
    val DEVICE_DETAIL_NOT_PLAYING = R.string.device_detail_not_playing
    val DEVICE_DETAIL_VOLUME_CONTROL = R.string.device_detail_volume_control
    val DEVICE_DETAIL_VOLUME_WARNING = R.string.device_detail_volume_warning
    /**
     * Two output class keys, a low-latency key and five digital filter keys follow; the filter
     * names keep their short suffixes (fast_ll, fast_pc, slow_ll, slow_pc, non_os) exactly as in
     * the resource keys.
     */
    val DEVICE_DETAIL_CLASS_AB_OUTPUT = R.string.device_detail_class_ab_output
    val DEVICE_DETAIL_CLASS_H_OUTPUT = R.string.device_detail_class_h_output
    val DEVICE_DETAIL_LOW_LATENCY = R.string.device_detail_low_latency
    val DEVICE_DETAIL_FILTER_FAST_LL = R.string.device_detail_filter_fast_ll
    val DEVICE_DETAIL_FILTER_FAST_PC = R.string.device_detail_filter_fast_pc
    val DEVICE_DETAIL_FILTER_SLOW_LL = R.string.device_detail_filter_slow_ll
    val DEVICE_DETAIL_FILTER_SLOW_PC = R.string.device_detail_filter_slow_pc
    val DEVICE_DETAIL_FILTER_NON_OS = R.string.device_detail_filter_non_os
    val DEVICE_DETAIL_LED_INDICATOR = R.string.device_detail_led_indicator
    /**
     * Mic and headphone gain have their own keys, separate from the low, middle and high gain keys
     * below.
     */
    val DEVICE_DETAIL_MIC_GAIN = R.string.device_detail_mic_gain
    val DEVICE_DETAIL_HEADPHONE_GAIN = R.string.device_detail_headphone_gain
    /**
     * The 3D mode keys give a label, a preset label and three preset names, then a 3D gain key;
     * sound position has its own label and reset keys.
     */
    val DEVICE_DETAIL_3D_MODE = R.string.device_detail_3d_mode
    val DEVICE_DETAIL_3D_MODE_PRESET = R.string.device_detail_3d_mode_preset
    val DEVICE_DETAIL_3D_MODE_GAME = R.string.device_detail_3d_mode_game
    val DEVICE_DETAIL_3D_MODE_MUSIC = R.string.device_detail_3d_mode_music
    val DEVICE_DETAIL_3D_MODE_MOVIE = R.string.device_detail_3d_mode_movie
    val DEVICE_DETAIL_3D_GAIN = R.string.device_detail_3d_gain
    val DEVICE_DETAIL_SOUND_POSITION = R.string.device_detail_sound_position
    val DEVICE_DETAIL_SOUND_POSITION_RESET = R.string.device_detail_sound_position_reset
    /**
     * Ear monitor and the three gain level keys sit between the sound position and scene preset
     * groups.
     */
    val DEVICE_DETAIL_EAR_MONITOR = R.string.device_detail_ear_monitor
    val DEVICE_DETAIL_LOW_GAIN = R.string.device_detail_low_gain
    val DEVICE_DETAIL_MIDDLE_GAIN = R.string.device_detail_middle_gain
    val DEVICE_DETAIL_HIGH_GAIN = R.string.device_detail_high_gain
    /**
     * Scene preset keys: one section label and five preset names ending with the custom EQ entry,
     * followed by a three-part notice shown around a scene switch.
     */
    val DEVICE_DETAIL_SCENE_PRESET = R.string.device_detail_scene_preset
    val DEVICE_DETAIL_STANDARD_MODE = R.string.device_detail_standard_mode
    val DEVICE_DETAIL_BASS_BOOST = R.string.device_detail_bass_boost
    val DEVICE_DETAIL_SUPER_BASS_BOOST = R.string.device_detail_super_bass_boost
    val DEVICE_DETAIL_SPATIAL_ENHANCEMENT = R.string.device_detail_spatial_enhancement
    val DEVICE_DETAIL_CUSTOM_EQ = R.string.device_detail_custom_eq
    val DEVICE_SCENE_SWITCH_NOTICE_TITLE = R.string.device_scene_switch_notice_title
    val DEVICE_SCENE_SWITCH_NOTICE_MESSAGE = R.string.device_scene_switch_notice_message
    val DEVICE_SCENE_SWITCH_NOTICE_ACTION = R.string.device_scene_switch_notice_action
    val DEVICE_DETAIL_ADVANCED_SETTINGS = R.string.device_detail_advanced_settings
    /**
     * Status and failure ids for device actions; DEVICE_SWITCHED_TO and DEVICE_SCENE_SWITCH_FAILED
     * are separate keys from the general DEVICE_ACTION_FAILED.
     */
    val DEVICE_SPV_NOT_CONNECTED = R.string.device_spv_not_connected
    val DEVICE_ACTION_FAILED = R.string.device_action_failed
    val DEVICE_SCENE_SWITCH_FAILED = R.string.device_scene_switch_failed
    val DEVICE_SWITCHED_TO = R.string.device_switched_to
    /**
     * Empty-state keys for the device list: a title and a subtitle.
     */
    val DEVICE_EMPTY_TITLE = R.string.device_empty_title
    val DEVICE_EMPTY_SUBTITLE = R.string.device_empty_subtitle
    /**
     * Advanced settings keys give a title, three info row labels, two action labels and a footer;
     * the model, version and serial labels are distinct from the DEVICE_DEFAULT_ values above.
     */
    val DEVICE_ADVANCED_SETTINGS_TITLE = R.string.device_advanced_settings_title
    val DEVICE_ADVANCED_MODEL = R.string.device_advanced_model
    val DEVICE_ADVANCED_VERSION = R.string.device_advanced_version
    val DEVICE_ADVANCED_SERIAL = R.string.device_advanced_serial
    val DEVICE_ADVANCED_FIRMWARE_UPGRADE = R.string.device_advanced_firmware_upgrade
    val DEVICE_ADVANCED_RESET_FACTORY = R.string.device_advanced_reset_factory
    val DEVICE_ADVANCED_VERSION_FOOTER = R.string.device_advanced_version_footer
    /**
     * The firmware_upgrade_ group covers version display, release notes, the upgrade action and
     * progress, completion, history and fetch failure, in that order.
     */
    val FIRMWARE_UPGRADE_LATEST_VERSION = R.string.firmware_upgrade_latest_version
    val FIRMWARE_UPGRADE_CURRENT_VERSION = R.string.firmware_upgrade_current_version
    val FIRMWARE_UPGRADE_RELEASE_NOTES_TITLE = R.string.firmware_upgrade_release_notes_title
    val FIRMWARE_UPGRADE_VERSION_LABEL = R.string.firmware_upgrade_version_label
    val FIRMWARE_UPGRADE_FILE_SIZE_LABEL = R.string.firmware_upgrade_file_size_label
    val FIRMWARE_UPGRADE_RELEASE_DATE_LABEL = R.string.firmware_upgrade_release_date_label
    val FIRMWARE_UPGRADE_ACTION = R.string.firmware_upgrade_action
    val FIRMWARE_UPGRADE_UPDATING = R.string.firmware_upgrade_updating
    val FIRMWARE_UPGRADE_PROGRESS_PERCENT = R.string.firmware_upgrade_progress_percent
    val FIRMWARE_UPGRADE_SUCCESS = R.string.firmware_upgrade_success
    val FIRMWARE_UPGRADE_ALREADY_LATEST = R.string.firmware_upgrade_already_latest
    val FIRMWARE_UPGRADE_VERSION_HISTORY_TITLE = R.string.firmware_upgrade_version_history_title
    val FIRMWARE_UPGRADE_NO_RECORDS = R.string.firmware_upgrade_no_records
    val FIRMWARE_UPGRADE_FETCH_FAILED = R.string.firmware_upgrade_fetch_failed
    /**
     * Value keys sit apart from the matching label keys above, so a label and its value can be
     * translated independently.
     */
    val FIRMWARE_UPGRADE_VERSION_VALUE = R.string.firmware_upgrade_version_value
    val FIRMWARE_UPGRADE_FILE_SIZE_VALUE = R.string.firmware_upgrade_file_size_value
    /**
     * One error key per failure kind (empty path, no connection, upgrade mode, package parse,
     * empty package, write, download URL, HTTP, empty body, empty file, reconnect) plus a default;
     * choosing which applies is left to callers.
     */
    val FIRMWARE_UPGRADE_ERROR_PATH_EMPTY = R.string.firmware_upgrade_error_path_empty
    val FIRMWARE_UPGRADE_ERROR_CONNECTION_UNAVAILABLE = R.string.firmware_upgrade_error_connection_unavailable
    val FIRMWARE_UPGRADE_ERROR_ENTER_UPGRADE_MODE_FAILED = R.string.firmware_upgrade_error_enter_upgrade_mode_failed
    val FIRMWARE_UPGRADE_ERROR_PACKAGE_PARSE_FAILED = R.string.firmware_upgrade_error_package_parse_failed
    val FIRMWARE_UPGRADE_ERROR_PACKAGE_EMPTY = R.string.firmware_upgrade_error_package_empty
    val FIRMWARE_UPGRADE_ERROR_WRITE_FAILED = R.string.firmware_upgrade_error_write_failed
    val FIRMWARE_UPGRADE_ERROR_DEFAULT = R.string.firmware_upgrade_error_default
    val FIRMWARE_UPGRADE_ERROR_DOWNLOAD_URL_EMPTY = R.string.firmware_upgrade_error_download_url_empty
    val FIRMWARE_UPGRADE_ERROR_DOWNLOAD_HTTP = R.string.firmware_upgrade_error_download_http
    val FIRMWARE_UPGRADE_ERROR_DOWNLOAD_EMPTY_BODY = R.string.firmware_upgrade_error_download_empty_body
    val FIRMWARE_UPGRADE_ERROR_DOWNLOAD_EMPTY_FILE = R.string.firmware_upgrade_error_download_empty_file
    val FIRMWARE_UPGRADE_ERROR_RECONNECT_FAILED = R.string.firmware_upgrade_error_reconnect_failed
    /**
     * The do-not-disconnect warning comes before five stage keys listed in the order downloading,
     * preparing, reconnecting, writing, finishing; the order here does not enforce any sequence at
     * runtime.
     */
    val FIRMWARE_UPGRADE_DO_NOT_DISCONNECT = R.string.firmware_upgrade_do_not_disconnect
    val FIRMWARE_UPGRADE_STAGE_DOWNLOADING = R.string.firmware_upgrade_stage_downloading
    val FIRMWARE_UPGRADE_STAGE_PREPARING = R.string.firmware_upgrade_stage_preparing
    val FIRMWARE_UPGRADE_STAGE_RECONNECTING = R.string.firmware_upgrade_stage_reconnecting
    val FIRMWARE_UPGRADE_STAGE_WRITING = R.string.firmware_upgrade_stage_writing
    val FIRMWARE_UPGRADE_STAGE_FINISHING = R.string.firmware_upgrade_stage_finishing
    /**
     * Device reset keys follow the firmware group: a confirm set, an in-progress title and
     * message, a failure message and a success title, message and acknowledgement.
     */
    val DEVICE_RESET_CONFIRM_TITLE = R.string.device_reset_confirm_title
    val DEVICE_RESET_CONFIRM_MESSAGE = R.string.device_reset_confirm_message
    val DEVICE_RESET_CONFIRM_ACTION = R.string.device_reset_confirm_action
    val DEVICE_RESETTING_TITLE = R.string.device_resetting_title
    val DEVICE_RESETTING_MESSAGE = R.string.device_resetting_message
    val DEVICE_RESET_FAILED = R.string.device_reset_failed
    val DEVICE_RESET_SUCCESS_TITLE = R.string.device_reset_success_title
    val DEVICE_RESET_SUCCESS_MESSAGE = R.string.device_reset_success_message
    val DEVICE_RESET_SUCCESS_ACK = R.string.device_reset_success_ack

    /**
     * The service_ group holds center title and greeting, three entry points each with a title and
     * subtitle, login keys, repair order keys and two unavailable-state messages.
     */
    val SERVICE_CENTER_TITLE = R.string.service_center_title
    val SERVICE_CENTER_GREETING = R.string.service_center_greeting
    val SERVICE_LOGIN_HINT = R.string.service_login_hint
    val SERVICE_MANUAL_TITLE = R.string.service_manual_title
    val SERVICE_MANUAL_SUBTITLE = R.string.service_manual_subtitle
    val SERVICE_FAQ_TITLE = R.string.service_faq_title
    val SERVICE_FAQ_SUBTITLE = R.string.service_faq_subtitle
    val SERVICE_HELP_TITLE = R.string.service_help_title
    val SERVICE_HELP_SUBTITLE = R.string.service_help_subtitle
    val SERVICE_LOGIN_ACTION = R.string.service_login_action
    val SERVICE_MY_SERVICES = R.string.service_my_services
    val SERVICE_QUERY_REPAIR_ORDER = R.string.service_query_repair_order
    val SERVICE_MY_REPAIR_ORDER = R.string.service_my_repair_order
    val SERVICE_REPAIR_APPLY = R.string.service_repair_apply
    val SERVICE_LINK_UNAVAILABLE = R.string.service_link_unavailable
    val SERVICE_DEVELOPING_SOON = R.string.service_developing_soon

    /**
     * These feedback success keys share the feedback_ prefix with the form keys above but are
     * declared after the service group; declaration order has no effect on lookup.
     */
    val FEEDBACK_SUBMIT_SUCCESS_TITLE = R.string.feedback_submit_success_title
    val FEEDBACK_SUBMIT_SUCCESS_MESSAGE = R.string.feedback_submit_success_message
    val FEEDBACK_SUBMIT_SUCCESS_ACTION = R.string.feedback_submit_success_action

    /**
     * Dev-env dialog keys include their own save, reset and cancel labels instead of reusing
     * COMMON_SAVE or COMMON_CANCEL, plus two success keys and one invalid-input key.
     */
    val DEV_ENV_DIALOG_TITLE = R.string.dev_env_dialog_title
    val DEV_ENV_CURRENT_LABEL = R.string.dev_env_current_label
    val DEV_ENV_DEFAULT_LABEL = R.string.dev_env_default_label
    val DEV_ENV_FLAVOR_LABEL = R.string.dev_env_flavor_label
    val DEV_ENV_INPUT_LABEL = R.string.dev_env_input_label
    val DEV_ENV_INPUT_HINT = R.string.dev_env_input_hint
    val DEV_ENV_SAVE = R.string.dev_env_save
    val DEV_ENV_RESET = R.string.dev_env_reset
    val DEV_ENV_CANCEL = R.string.dev_env_cancel
    val DEV_ENV_APPLY_SUCCESS = R.string.dev_env_apply_success
    val DEV_ENV_RESET_SUCCESS = R.string.dev_env_reset_success
    val DEV_ENV_INVALID_INPUT = R.string.dev_env_invalid_input
}
