/*
 * Defines the catalogue of stored preference entries, each pairing a value class, an optional
 * element class for collection values, and a storage key string. Fixed entries give their key
 * through getKey, while variable entries need getVariableKey, which appends a suffix and can limit
 * it to a permitted list. _getKey chooses between the two by whether a secondary key part is
 * supplied. _verifyClass and _verifySecondaryClass reject a caller's type by throwing
 * IllegalArgumentException, and fromKey maps a stored key string back to its constant.
 */
package net.dorrilin.common;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each constant reaches the five-argument constructor through the shorter ones, which fill in a
 * null element class, a false variable flag and a null suffix array. Entries with a fifth argument
 * accept only the listed suffixes; variable entries without one accept any suffix.
 */
public enum Setting {
    // Class, Secondary class, Key, Variable?, Permitted suffixes
    AdminAppAutoLogout(Boolean.class, "adminAppAutoLogout"),
    AdvertisementFrequencies(JSONObject.class, "advertisementFrequencies"),
    AdvertisementTicksLeftOnPage(Integer.class, "advertisementTicksLeftOnPage"),
    AdvertisementTicksUntilNextAd(Integer.class, "advertisementTicksUntilNextAd"),
    AlertTriggers(JSONArray.class, "alertTriggers"),
    AlertTriggersNeedUpdating(Boolean.class, "alert_triggers_need_updating"),
    AppAutoLoggedOut(Boolean.class, "appAutoLoggedOut"),
    AppLastUseTime(DateTime.class, "appLastUseTime"),
    AssignmentsReverseSort(Boolean.class, "assignmentsReverseSort"),
    AuthToken(String.class, "auth_token"),
    BatchBlackoutDuration(Integer.class, "batch_blackoutDuration"),
    BatchBlackoutStartTime(String.class, "batch_blackoutStartTime"),
    BatchCategories(JSONArray.class, "batch_categories"),
    BatchDefaultLanguage(String.class, "batch_default_language"),
    BatchIgnoreBlackoutEnabled(Boolean.class, "batch_ignoreBlackoutEnabled"),
    BatchLanguages(JSONArray.class, "batch_languages"),
    BatchParentsEnabled(Boolean.class, "batch_parentsEnabled"),
    BatchPermissions(JSONObject.class, "batch_permissions"),
    BatchPriorities(JSONArray.class, "batch_priorities"),
    BatchTranslateEnabled(Boolean.class, "batch_translateEnabled"),
    /**
     * Variable with no suffix list, so any suffix is accepted; for example getVariableKey(12)
     * yields "businesses-12".
     */
    BusinessesV(JSONArray.class, null, "businesses-", true),
    BusinessesTagsV(JSONArray.class, null, "businesses-tags-", true),
    BusinessTagV(String.class, null, "businessTag-", true),
    BusinessTypes(JSONObject.class, "businessTypes"),
    ButtonTitleV(String.class, null, "BUTTON_TITLE_", true),
    /**
     * Set values carry Integer as the secondary class, which _verifySecondaryClass checks
     * separately from the Set class itself.
     */
    CafeteriaMenusSelected(Set.class, Integer.class, "cafeteria_menu_ids"),
    CalendarV(DateTime.class, null, "calendar-", true),
    CalendarColorIndex(Integer.class, "calendar_color_index"),
    /**
     * Permitted suffixes are "" and "_CAFETERIA", giving the keys "calendar_defaultview_native"
     * and "calendar_defaultview_native_CAFETERIA"; the check uses equals, so an Integer suffix
     * would be rejected here.
     */
    CalendarDefaultViewNativeV(Boolean.class, null, "calendar_defaultview_native", true, new String[]{"", "_CAFETERIA"}),
    CalendarEventLabelsAccounts(String.class, "calendarEventLabelsAccounts"),
    CalendarEventLabelsDocuments(String.class, "calendarEventLabelsDocuments"),
    CalendarNativeListViewV(Boolean.class, null, "calendar_native_list_view", true, new String[]{"", "_CAFETERIA"}),
    CalendarTracks(JSONArray.class, "calendarTracks"),
    CalendarsSelectedNativeV(Set.class, Integer.class, "calendars_selected_native", true, new String[]{"", "_CAFETERIA"}),
    /**
     * Variable entry storing a single Integer; its suffix is restricted to the same two strings as
     * the other calendar entries.
     */
    CalendarsWebSelectedV(Integer.class, null, "calendars_web_selected", true, new String[]{"", "_CAFETERIA"}),
    CanConfigureAlerts(Boolean.class, "can_configure_alerts"),
    CommunityAppRequireLogin(Boolean.class, "communityAppRequireLogin"),
    CustomTopStoryFeeds(Boolean.class, "custom_top_story_feeds"),
    DeletedMessages(List.class, Integer.class, "deletedMessages"),
    DeveloperMode(Boolean.class, "developer_mode"),
    DirectoryInfo(JSONObject.class, "directoryInfo"),
    DirectoryRecentStaff(List.class, Integer.class, "directory_recent_staff"),
    DirectoryRecentOrgs(List.class, Integer.class, "directory_recent_orgs"),
    FacebookLogin(Boolean.class, "facebookLogin"),
    FacebookMultiple(Boolean.class, "facebook_multiple"),
    FacebookRecent(List.class, Integer.class, "facebook_recent"),
    FacebookSelected(Integer.class, "facebook_selected"),
    FlyerOrgIDs(Set.class, Integer.class, "flyer_org_ids"),
    FlyerGridView(Boolean.class, "flyer_grid_view"),
    GcmToken(String.class, "gcm_token"),
    GoogleLogin(Boolean.class, "googleLogin"),
    GoogleToken(String.class, "google_token"),
    GroupEventsByTime(Boolean.class, "groupEventsByTime"),
    HasEula(Boolean.class, "hasEula"),
    HelpShownSendMessageSelectLanguage(Boolean.class, "helpShownSendMessageSelectLanguage"),
    InboxFollowing(Set.class, Integer.class, "inbox_following"),
    LastHomeInfoRequestDateTime(String.class, "lastHomeInfoRequestDateTime"),
    LastResourcesOrgID(Integer.class, "lastResourcesOrgID"),
    Locale(String.class, "locale"),
    LoginEnabled(Boolean.class, "loginEnabled"),
    LoginHelpText(String.class, "loginHelpText"),
    LoginID(String.class, "loginID"),
    LoginOrganization(Integer.class, "login_organization"),
    Market(String.class, "market"),
    MarketplaceOrgIDs(Set.class, Integer.class, "marketplace_org_ids"),
    MarketplaceSource(String.class, "marketplace_source"),
    MarqueeEntryIDs(List.class, Integer.class, "marquee_entry_ids"),
    MediaGridView(Boolean.class, "media_grid_view"),
    MediaSourcesSelected(Set.class, Integer.class, "media_sources_selected"),
    MyAccountID(Integer.class, "my_account_id"),
    MyEvents(Set.class, String.class, "myEvents"),
    MyEventsEnabled(Boolean.class, "myEventsEnabled"),
    MyOrgs(Set.class, Integer.class, "my_orgs"),
    NativeCalendarsV(Boolean.class, null, "native_calendars", true, new String[]{"", "_CAFETERIA"}),
    NewsEntries(List.class, Integer.class, "news_entries"),
    NewsSelected(Set.class, Integer.class, "news_selected"),
    NotificationCache(JSONObject.class, "notification_cache"),
    OrgLabel(String.class, "orgLabel"),
    OrgLabelPlural(String.class, "orgLabelPlural"),
    OrgName(String.class, "org_name"),
    OrgStatuses(JSONArray.class, "org_statuses"),
    OrgsWithCafeteriaMenus(List.class, Integer.class, "orgsWithCafeteriaMenus"),
    /**
     * Variable List entry: the element class is Integer, and the stored key is "orgsWithCalendars"
     * plus one of the two permitted suffixes.
     */
    OrgsWithCalendarsV(List.class, Integer.class, "orgsWithCalendars", true, new String[]{"", "_CAFETERIA"}),
    OrgsWithChangeStatusPermission(List.class, Integer.class, "orgsWithChangeStatusPermission"),
    OrgsWithManageSocialMediaPermission(List.class, Integer.class, "orgsWithManageSocialMediaPermission"),
    OrgsWithMediaSources(List.class, Integer.class, "orgsWithMediaSources"),
    OrgsWithNews(List.class, Integer.class, "orgsWithNews"),
    OrgsWithResources(List.class, Integer.class, "orgsWithResources"),
    OrgsWithSendPermission(List.class, Integer.class, "orgsWithSendPermission"),
    OrgsWithSports(List.class, Integer.class, "orgsWithSports"),
    OverriddenStaleThreshold(Integer.class, "overriddenStaleThreshold"),
    OverriddenAdminAppAutoLogout(Integer.class, "overriddenAdminAppAutoLogout"),
    Permissions(JSONObject.class, "permissions"),
    PermissionsAdded(Boolean.class, "permissions_added"),
    ProtectedSourceTypes(List.class, String.class, "protectedSourceTypes"),
    PublicInfoEnabled(Boolean.class, "publicInfoEnabled"),
    ReturnSelectedSources(Boolean.class, "returnSelectedSources"),
    RequestedHomeInfoAfterLoggingIn(Boolean.class, "requestedHomeInfoAfterLoggingIn"),
    RoleTypes(List.class, String.class, "roleTypes"),
    SamlEnabledAdmin(Boolean.class, "samlEnabledAdmin"),
    SamlEnabledCommunity(Boolean.class, "samlEnabledCommunity"),
    SamlSsoLabel(String.class, "samlSsoLabel"),
    SearchHost(String.class, "search_host"),
    SelectedLanguageID(String.class, "selectedLanguageID"),
    SelectedLanguageName(String.class, "selectedLanguageName"),
    /**
     * The stored key "ALREADY_VISITED" has no textual link to the constant name, so fromKey must
     * be given this key, not the name.
     */
    SetupWizardShown(Boolean.class, "ALREADY_VISITED"),
    SharePopupLaunchCount(Integer.class, "share_popup_launch_count"),
    SharePopupShown(Boolean.class, "share_popup_shown"),
    ShowCalendar(Boolean.class, "show_calendar"),
    ShowForgotPassword(Boolean.class, "show_forgot_password"),
    SingleBusinessTypeID(Integer.class, "singleBusinessTypeID"),
    SmsMaxCharCount7Bit(Integer.class, "smsMaxCharCount7Bit"),
    SmsMaxCharCount16Bit(Integer.class, "smsMaxCharCount16Bit"),
    SociabilityGuide(String.class, "sociability_guide"),
    SociabilityOrganizationIDs(List.class, Integer.class, "sociability_organization_ids"),
    SociabilitySelectedOrgs(Set.class, Integer.class, "sociability_selected_orgs"),
    SocialMediaDefaultOrgID(Integer.class, "socialMediaDefaultOrgID"),
    SocialMediaMultipleOrgs(Boolean.class, "socialMediaMultipleOrgs"),
    Sports(Boolean.class, "sports_updates"),
    SportsEntries(List.class, Integer.class, "sports_entries"),
    SportsSelected(Set.class, Integer.class, "sports_selected"),
    SportScore(Boolean.class, "sports_scores"),
    SportScoreMultiple(Boolean.class, "sports_scores_multiple"),
    /**
     * Upper-case keys still resolve through fromKey, since it compares ignoring case;
     * "sportscore_orgs" finds this constant.
     */
    SportScoreOrgs(List.class, Integer.class, "SPORTSCORE_orgs"),
    SportScoreRecent(List.class, Integer.class, "SPORTSCORE_recent"),
    SportScoreSelected(Integer.class, "SPORTSCORE_selected"),
    SportWebsite(Boolean.class, "sports_sites"),
    SportWebsiteMultiple(Boolean.class, "sports_sites_multiple"),
    SportWebsiteOrgs(List.class, Integer.class, "SPORTWEBSITE_orgs"),
    SportWebsiteRecent(List.class, Integer.class, "SPORTWEBSITE_recent"),
    SportWebsiteSelected(Integer.class, "SPORTWEBSITE_selected"),
    Super(Boolean.class, "super_updates"),
    SuperBio(Boolean.class, "super_bio"),
    SuperEntries(List.class, Integer.class, "super_entries"),
    SuperSelected(Set.class, Integer.class, "super_selected"),
    TestCallPhoneNumber(String.class, "test_call_phone_number"),
    Timezone(String.class, "timezone"),
    TipCategories(List.class, String.class, "tip_categories"),
    TipLineAlertText(String.class, "tipLineAlertText"),
    TipLineAnonymous(Boolean.class, "tipline_anonymous"),
    TipLineCategory(String.class, "tipline_category"),
    TipLineDefaultAnonymous(Boolean.class, "tipLineDefaultAnonymous"),
    TipLineEmail(String.class, "tipline_email"),
    TipLineForceIdentity(Boolean.class, "tipLineForceIdentity"),
    TipLineHasImage(Boolean.class, "tipline_has_image"),
    TipLineOrganization(Integer.class, "tipline_organization"),
    TipLineLocation(Boolean.class, "tipline_location"),
    TipLineName(String.class, "tipline_name"),
    TipLinePhone(String.class, "tipline_phone"),
    TipLinePlaceholder(String.class, "tipLinePlaceholder"),
    TipLineShow911Alert(Boolean.class, "tipLineShow911Alert"),
    TipLineShowOrgSelection(Boolean.class, "tipLineShowOrgSelection"),
    TipLineTip(String.class, "tipline_tip"),
    /**
     * No suffix restriction applies, so any object's toString output becomes part of the key.
     */
    TracksEventsV(JSONObject.class, null, "tracks_events_", true),
    TranslationLanguages(JSONArray.class, "translation_languages"),
    TwitterMultiple(Boolean.class, "twitter_multiple"),
    TwitterRecent(List.class, Integer.class, "twitter_recent"),
    TwitterSelected(Integer.class, "twitter_selected"),
    TwitterCharactersReservedPerMedia(Integer.class, "twitterCharactersReservedPerMedia"),
    ValidAddressLocations(JSONArray.class, "validAddressLocations"),
    ValidEmailAddressLocations(JSONArray.class, "validEmailAddressLocations"),
    ValidPhoneNumberLocations(JSONArray.class, "validPhoneNumberLocations"),
    ValidPhoneLengths(JSONArray.class, "valid_phone_lengths"),
    VirtualHost(String.class, "virtual_host"),
    WebCalendarsV(Boolean.class, null, "web_calendars", true, new String[]{"", "_CAFETERIA"}),
    WebCalendarsMultipleV(Boolean.class, null, "web_calendars_multiple", true, new String[]{"", "_CAFETERIA"}),
    /**
     * Variable List entry: both the Integer element class and the suffix limit apply when it is
     * read through _getKey with a non-null part.
     */
    WebRecentV(List.class, Integer.class, "WEB_recent", true, new String[]{"", "_CAFETERIA"}),
    YouTubeMultiple(Boolean.class, "youtube_multiple"),
    YouTubeRecent(List.class, Integer.class, "youtube_recent"),
    /**
     * The semicolon ends the constant list; fields and methods follow.
     */
    YouTubeSelected(Integer.class, "youtube_selected");

    /**
     * Value class, compared by identity in _verifyClass, so callers must pass exactly this class
     * and not a subclass.
     */
    @NonNull public final Class<?> klass;
    /**
     * Element class for Set and List values; null for the other entries, where
     * _verifySecondaryClass passes only when given null.
     */
    @Nullable public final Class<?> secondaryKlass;
    /**
     * Decides which of getKey and getVariableKey may be used; the other one throws.
     */
    private final boolean variable;
    /**
     * For fixed entries this is the whole stored key; for variable ones it is the prefix that
     * getVariableKey extends.
     */
    @NonNull private final String key;
    /**
     * An empty list means no suffix restriction; it is never null, because the constructor always
     * allocates it.
     */
    private final List<Object> validSuffixes;

    <T> Setting(@NonNull Class<T> klass, @NonNull String key) {
        // Fixed entry without an element class.
        this(klass, null, key);
    }

    <T, V> Setting(@NonNull Class<T> klass, @Nullable Class<V> secondaryKlass, @NonNull String key) {
        // Defaults to a fixed (non-variable) entry.
        this(klass, secondaryKlass, key, false);
    }

    <T, V> Setting(@NonNull Class<T> klass, @Nullable Class<V> secondaryKlass, @NonNull String key, boolean variable) {
        // A null suffix array leaves the permitted list empty, so any suffix is allowed.
        this(klass, secondaryKlass, key, variable, null);
    }

    <T, V> Setting(@NonNull Class<T> klass, @Nullable Class<V> secondaryKlass, @NonNull String key, boolean variable, @Nullable Object[] validSuffixes) {
        this.klass = klass;
        this.secondaryKlass = secondaryKlass;
        this.key = key;
        this.variable = variable;
        // The list is allocated even when no suffixes are given, so the isEmpty and contains calls
        // in getVariableKey never see null.
        this.validSuffixes = new ArrayList<>();
        // The array's elements are copied into the list. Its type is Object[], so suffixes are
        // matched with equals against whatever type is passed in.
        if (validSuffixes != null) Collections.addAll(this.validSuffixes, validSuffixes);
    }

    /**
     * A null secondary part routes to getKey and a non-null one to getVariableKey. Each throws on
     * the wrong kind of entry, so callers must pass null exactly for fixed entries. For example,
     * AuthToken with null gives "auth_token", while WebRecentV with null throws.
     */
    String _getKey(@Nullable Object secondaryKeyPart) {
        return secondaryKeyPart == null ? getKey() : getVariableKey(secondaryKeyPart);
    }

    /**
     * Uses reference inequality on Class objects; for DeletedMessages, whose class is List.class,
     * passing ArrayList.class throws even though ArrayList implements List.
     */
    void _verifyClass(@NonNull Class<?> klass) {
        if (klass != this.klass) {
            throw new IllegalArgumentException(String.format(
                "Setting %1$s requires a(n) %2$s.", name(), this.klass));
        }
    }

    /**
     * Same identity check for the element class; passing Integer.class for an entry whose
     * secondary class is null throws, because null != Integer.class.
     */
    void _verifySecondaryClass(@NonNull Class<?> secondaryKlass) {
        if (secondaryKlass != this.secondaryKlass) {
            throw new IllegalArgumentException(String.format(
                "Setting %1$s requires secondary class %2$s.", name(), this.secondaryKlass));
        }
    }

    /**
     * Returns the stored key unchanged for fixed entries; a variable entry must use getVariableKey
     * instead.
     */
    public String getKey() {
        if (variable) {
            throw new IllegalArgumentException(String.format(
                "Setting %1$s is variable. Use getVariableKey(String).", name()));
        } else {
            return key;
        }
    }

    /**
     * Builds the full key for a variable entry by checking the flag, then the suffix, then
     * concatenating.
     */
    public String getVariableKey(@NonNull Object suffix) {
        if (!variable) {
            throw new IllegalArgumentException(String.format(
                "Setting %1$s is not variable.", name()));
        }
        // The suffix is checked only when a list was given; contains uses equals, so "_CAFETERIA"
        // matches but a different case or type does not.
        if (!validSuffixes.isEmpty() && !validSuffixes.contains(suffix)) {
            throw new IllegalArgumentException(String.format(
                "Setting %1$s does not allow the suffix %2$s.", name(), suffix.toString()));
        }
        // The key is built from the suffix's toString, so an empty-string suffix gives the bare
        // base key, e.g. "web_calendars", and "_CAFETERIA" gives "web_calendars_CAFETERIA".
        return key + suffix.toString();
    }

    // Case-insensitive lookup by stored key
    public static Setting fromKey(@NonNull String key) {
        // Scans every constant in declaration order and returns the first match. Only base keys
        // are compared, so a suffixed key such as "businesses-5" matches nothing and ends in the
        // exception below.
        for (Setting s : Setting.values()) {
            // equalsIgnoreCase makes "AUTH_TOKEN" and "auth_token" resolve to the same constant.
            if (s.key.equalsIgnoreCase(key)) {
                return s;
            }
        }
        // An unknown key throws an unchecked exception rather than returning null, so callers
        // reading keys from storage must handle the failure themselves.
        throw new RuntimeException(String.format("No setting found for key %1$s.", key));
    }
}
