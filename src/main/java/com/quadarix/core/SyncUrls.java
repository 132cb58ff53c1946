package com.quadarix.core;

import java.util.HashMap;
import java.util.Map;

/**
 * URLs a data-set cache synchronises. Each is built by the same CacheKeyBuilder builder, with the
 * same id and the current language, as the loader that reads it, so the file a sync stores under
 * CacheKeys.toFileName(url) is the file that loader opens. The sync URLs name one id, the data set
 * id (the loaders' cacheDir); the solution id argument is the API key loaded now.
 */
class SyncUrls {

    /**
     * The list of a data set's resources (UrlResourceCollection). A null language leaves out the
     * lr parameter.
     */
    static String getSyncResourcesUrl(String dataSetId, String language) {
        Map<String, String> properties = new HashMap<>(2);

        // The solutionId placeholder is filled with the data set id.
        String str = "https://api.quadarix.com/sync/urlresources?solutionId={solutionId}";
        properties.put("solutionId", dataSetId);

        // Without a language the URL has no lr parameter at all, e.g. solutionId=abc&v=5.
        if (language != null) {
            properties.put("lang", language);
            str += "&lr={lang}";
        }
        // v=5 is always appended last, whether or not lr is present.
        str += "&v=5";

        return new MPUriTemplate(str).generate(properties);
    }

    /**
     * The solution URL takes no language, so it is the same for every language.
     */
    static String getSolutionUrl(String dataSetId, String solutionId) {
        return CacheKeyBuilder.buildSolutionsUrl(dataSetId);
    }

    static String getAppConfigUrl(String dataSetId, String solutionId) {
        return CacheKeyBuilder.buildAppConfigUrl(dataSetId, QuadaRix.getLanguage());
    }

    static String getVenuesUrl(String dataSetId, String solutionId) {
        return CacheKeyBuilder.buildVenuesUrl(dataSetId, QuadaRix.getLanguage());
    }

    static String getBuildingsUrl(String dataSetId, String solutionId) {
        return CacheKeyBuilder.buildBuildingsUrl(dataSetId, QuadaRix.getLanguage());
    }

    /**
     * Locations without user roles: a list for applied roles is never stored (UrlClient).
     */
    static String getLocationsUrl(String dataSetId, String solutionId) {
        return CacheKeyBuilder.buildLocationsUrl(dataSetId, QuadaRix.getLanguage(), null);
    }

    /**
     * A null language takes the current one.
     */
    static String getCategoriesUrl(String dataSetId, String solutionId, String language) {
        // Categories is the only URL here that can take a language other than the current one.
        return CacheKeyBuilder.buildCategoriesUrl(dataSetId, language != null ? language : QuadaRix.getLanguage());
    }

    static String getDisplayRulesUrl(String dataSetId, String solutionId) {
        Map<String, String> properties = new HashMap<>(2);
        // Unlike the resources URL, lr is always present here and holds the language current at
        // call time.
        MPUriTemplate template = new MPUriTemplate(
                "https://api.quadarix.com/sync/displayrules?solutionId={solutionId}&lr={lang}&v=5");
        properties.put("solutionId", dataSetId);
        properties.put("lang", QuadaRix.getLanguage());

        return template.generate(properties);
    }

    /**
     * The geometry type comes first, and the URL takes no language.
     */
    static String getGeometryUrl(String geometryType, String dataSetId) {
        return CacheKeyBuilder.buildDerivedGeometryUrl(geometryType, dataSetId);
    }

    static String getRouteElementsUrl(String dataSetId) {
        return CacheKeyBuilder.buildRouteLayerUrl(dataSetId, QuadaRix.getLanguage());
    }

    static String getGraphUrl(String dataSetId, String solutionId) {
        return CacheKeyBuilder.buildGraphUrl(dataSetId, QuadaRix.getLanguage());
    }
}
