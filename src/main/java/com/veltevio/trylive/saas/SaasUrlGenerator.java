/*
 * Builds every SaaS endpoint URL by plain string concatenation from a host, an app id and
 * request-specific pieces. All URLs share the prefix host + "/public_api/" + "domain/" + app, and
 * each public method appends a path and query parameters. Nothing is encoded, so callers must pass
 * values already fit for a URL.
 */
package com.veltevio.trylive.saas;

public abstract class SaasUrlGenerator {
    private static final String ENTRY_POINT = "domain/";
    private static final String PUBLIC_API = "/public_api/";

    private static final String REQUEST_TYPE_CATALOG = "/catalogs/";
    private static final String REQUEST_TYPE_MEDIA = "/medias" ;
    private static final String REQUEST_TYPE_PLAYER_PROFILES = "/player_profiles/" ;
    private static final String REQUEST_TYPE_AUTHORIZATION = "/authorization" ;
    private static final String REQUEST_TYPE_CUSTOMER = "/customer_config" ;
    private static final String REQUEST_TYPE_NOTIFY = "/notify" ;
    private static final String REQUEST_TYPE_PLAYER_TYPE = "/player_type/" ;

    private static final String REQUEST_PARAMETER_MEDIUM_ID = "?medium_id=";
    private static final String REQUEST_PARAMETER_SEARCH = "?search=" ;
    private static final String REQUEST_PARAMETER_UPDATE = "?mode=updated_at" ;
    private static final String REQUEST_PARAMETER_KEY_ID = "?key_id=" ;
    private static final String REQUEST_PARAMETER_ACCESS = "&access_token=" ;
    private static final String REQUEST_PARAMETER_SESSION = "&session_token=" ;
    private static final String REQUEST_PARAMETER_SIG64 = "?sig64=" ;

    /**
     * Example: host "H" and app "A" give "H/public_api/domain/A"; a host ending in a slash would
     * produce a doubled slash before public_api.
     */
    private static String prefix(String host, String app) {
        return host + PUBLIC_API + ENTRY_POINT + app;
    }

    public static String getAuthorizationUrl(String host, String app, String sessionId, String accessToken) {
        return prefix(host, app) + REQUEST_TYPE_AUTHORIZATION + REQUEST_PARAMETER_KEY_ID + sessionId+REQUEST_PARAMETER_ACCESS+accessToken;
    }

    public static String getLicenseUrl(String host, String app, String signature, String accessToken) {
        return prefix(host, app) + REQUEST_TYPE_AUTHORIZATION + REQUEST_PARAMETER_SIG64 + signature + REQUEST_PARAMETER_ACCESS + accessToken;
    }

    public static String getPlayerUrl(String host, String app, String playerProfile) {
        return prefix(host, app) + REQUEST_TYPE_PLAYER_PROFILES + playerProfile;
    }

    public static String getCustomerUrl(String host, String app, String playerType) {
        return prefix(host, app) + REQUEST_TYPE_PLAYER_TYPE + playerType + REQUEST_TYPE_CUSTOMER;
    }

    public static String getCatalogUrl(String host, String app, String catalog) {
        return prefix(host, app) + REQUEST_TYPE_CATALOG + catalog;
    }

    /**
     * Example: host "H", app "A", catalog "C" give
     * "H/public_api/domain/A/catalogs/C?mode=updated_at", the request SaasSynchronizer uses to
     * read the catalog timestamp.
     */
    public static String getCatalogUpdateUrl(String host, String app, String catalog) {
        return getCatalogUrl(host, app, catalog) + REQUEST_PARAMETER_UPDATE;
    }

    /**
     * params is appended verbatim after "?search=", which follows "/catalogs/" + catalog +
     * "/medias".
     */
    public static String getMediaUrl(String host, String app, String catalog, String params) {
        return prefix(host, app) + REQUEST_TYPE_CATALOG + catalog + REQUEST_TYPE_MEDIA + REQUEST_PARAMETER_SEARCH + params;
    }

    /**
     * The session token is appended as &session_token= only when it is non-null; example: id "42"
     * and no token give "H/public_api/domain/A/notify?medium_id=42".
     */
    public static String getNotifyUrl(String host, String app, String saasId, String sessionToken) {
        String r = prefix(host, app) + REQUEST_TYPE_NOTIFY + REQUEST_PARAMETER_MEDIUM_ID + saasId;

        if(sessionToken!=null) {
            r += REQUEST_PARAMETER_SESSION + sessionToken;
        }

        return r;
    }
}
