// Part of the stand-in for the district web service (see DistrictServer): the one table of request
// paths, query names and headers, shared by the app's Api and the stand-in server. No Android types.
package stubserver;

/**
 * Paths are relative to a base URL: the central search host for SEARCH, a district's virtual host
 * for everything else. On the stand-in server a district's virtual host is
 * {@code <server>/d/<districtKey>}.
 */
public final class ApiPaths {
    public static final String AUTH_TOKEN = "AUTH_TOKEN";

    public static final String SEARCH = "/api/schools/search";
    public static final String SEARCH_TEXT = "q";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";

    public static final String USER = "/api/user";
    public static final String ANONYMOUS_INFO = "/api/organization/anonymousInfo";
    public static final String ORGANIZATIONS = "/api/organizations";
    /** + directoryID */
    public static final String DIRECTORIES = "/api/directories/";
    /** + accountID */
    public static final String DIRECTORY_STAFF = "/api/directory/staff/";
    /** + organizationID */
    public static final String BUSINESSES = "/api/businesses/";
    public static final String ADVERTISEMENTS = "/api/advertisements";
    public static final String CALENDARS = "/api/calendars";
    public static final String CALENDAR_TYPE = "type";
    public static final String STANDARDS_RATINGS = "/api/standardsGrades/ratings";
    /** + accountID + DELIVERY_ADDRESSES + deliveryAddressID, or + accountID + PROFILE_PICTURE */
    public static final String ACCOUNTS = "/api/accounts/";
    public static final String DELIVERY_ADDRESSES = "/deliveryAddresses/";
    public static final String PROFILE_PICTURE = "/profilePicture";
    public static final String SAML_LOGIN = "/api/saml/login";
    public static final String SAML_COMPLETE = "/api/saml/complete";

    /** Stand-in server only: + district key gives a district's virtual host. */
    public static final String DISTRICT_PREFIX = "/d/";
    /** Stand-in server only: + file name serves a file of the data. */
    public static final String FILES = "/files/";

    private ApiPaths() {
    }
}
