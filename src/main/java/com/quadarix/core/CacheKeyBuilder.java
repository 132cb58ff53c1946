/*
 * Builds request URLs for the sync service by filling placeholders in fixed URI templates through
 * MPUriTemplate. Each static method puts its values in a map keyed by placeholder name and returns
 * the generated string. None of them keeps state, so they can be called in any order. The
 * locations builder picks its template by whether roles are given and joins the role keys. The
 * dataset builder adds the language parameter only when a language is passed, and every template
 * ends with the same version parameter.
 */
package com.quadarix.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CacheKeyBuilder {

    /**
     * A null or empty role list selects the template without appUserRoleIds; otherwise the role
     * keys are joined into that one parameter.
     */
    static String buildLocationsUrl(String solutionId, String language, List<MPUserRole> roles) {
        String str;

        if(roles == null || roles.isEmpty()) {
            str = "https://api.quadarix.com/sync/locations?solutionId={solutionId}&lr={lang}&v=5";
        }
        else{
            str = "https://api.quadarix.com/sync/locations?solutionId={solutionId}&lr={lang}&appUserRoleIds={appUserRoleIds}&v=5";
        }

        Map<String, String> properties = new HashMap<>(2);
        MPUriTemplate template = new MPUriTemplate(str);

        // This also runs for an empty list, putting an empty appUserRoleIds value that the
        // role-less template has no placeholder for.
        if(roles != null){
            StringBuilder userRoles = new StringBuilder();
            // Keys are joined with commas and no trailing separator: only keys after the first get
            // a comma prefix, so keys "a", "b", "c" give "a,b,c".
            for (MPUserRole userRole : roles) {
                if (userRoles.length() == 0) {
                    userRoles.append(userRole.getKey());
                } else {
                    userRoles.append(Strings.newStringBuilder(",").append(userRole.getKey()).toString());
                }
            }

            properties.put("appUserRoleIds", userRoles.toString());
        }

        properties.put("solutionId", solutionId);
        properties.put("lang", language);

        str = template.generate(properties);
        return str;
    }

    static String buildBuildingsUrl(String solutionId, String language) {
        Map<String, String> properties = new HashMap<>(2);
        MPUriTemplate template;
        template = new MPUriTemplate(
                "https://api.quadarix.com/sync/buildings?solutionId={solutionId}&lr={lang}&v=5");
        properties.put("solutionId", solutionId);
        properties.put("lang", language);

        String str = template.generate(properties);
        return str;
    }

    static String buildCategoriesUrl(String solutionId, String language) {
        Map<String, String> properties = new HashMap<>(1);
        MPUriTemplate template;
        template = new MPUriTemplate(
                "https://api.quadarix.com/sync/categories?solutionId={solutionId}&lr={lang}&v=5");
        properties.put("solutionId", solutionId);
        properties.put("lang", language);

        String str = template.generate(properties);
        return str;
    }

    /**
     * The argument order differs from the other builders: geometry types come first and the
     * solution id second, and types fills the geometryTypes parameter as given.
     */
    static String buildDerivedGeometryUrl(String types, String solutionId) {
        Map<String, String> properties = new HashMap<>(1);
        MPUriTemplate template;
        template = new MPUriTemplate(
                "https://api.quadarix.com/sync/derivedgeometry?solutionId={solutionId}&geometryTypes={geometryType}&v=5");
        properties.put("solutionId", solutionId);
        properties.put("geometryType", types);

        String str = template.generate(properties);
        return str;
    }

    static String buildGraphUrl(String solutionId, String language) {
        Map<String, String> graphProperties = new HashMap<>(2);
        MPUriTemplate template;
        template = new MPUriTemplate(
                "https://api.quadarix.com/sync/graph?solutionId={solutionId}&lr={lang}&v=5");
        graphProperties.put("solutionId", solutionId);
        graphProperties.put("lang", language);

        String str = template.generate(graphProperties);
        return str;
    }

    static String buildRouteLayerUrl(String solutionId, String language) {
        Map<String, String> properties = new HashMap<>(2);
        MPUriTemplate template;
        template = new MPUriTemplate(
                "https://api.quadarix.com/sync/routelayer?solutionId={solutionId}&lr={lang}&v=5");
        properties.put("solutionId", solutionId);
        properties.put("lang", language);

        String str = template.generate(properties);
        return str;
    }

    static String buildAppUserRolesUrl(String solutionId, String language) {
        Map<String, String> properties = new HashMap<>(2);
        MPUriTemplate template;
        template = new MPUriTemplate(
                "https://api.quadarix.com/sync/appuserroles?solutionId={solutionId}&lr={lang}&v=5");
        properties.put("solutionId", solutionId);
        properties.put("lang", language);

        String str = template.generate(properties);
        return str;
    }

    static String buildVenuesUrl(String solutionId, String language) {
        Map<String, String> properties = new HashMap<>(2);
        MPUriTemplate template;
        template = new MPUriTemplate(
                "https://api.quadarix.com/sync/venues?solutionId={solutionId}&lr={lang}&v=5");
        properties.put("solutionId", solutionId);
        properties.put("lang", language);

        String str = template.generate(properties);
        return str;
    }

    /**
     * Unlike the other builders that take a language, a null language drops the lr parameter
     * entirely. The template is assembled piece by piece before generation, so null gives
     * solutionId={solutionId}&v=5 and "en" gives solutionId={solutionId}&lr={lang}&v=5 before
     * substitution.
     */
    static String buildDatasetUrl(String solutionId, String language) {
        Map<String, String> properties = new HashMap<>(2);

        String str = "https://api.quadarix.com/sync/dataset?solutionId={solutionId}";
        properties.put("solutionId", solutionId);

        if(language != null) {
            properties.put("lang", language);
            str += "&lr={lang}";
        }
        // The version parameter is appended last in both cases, so it always closes the query.
        str += "&v=5";

        MPUriTemplate template;
        template = new MPUriTemplate(str);

        str = template.generate(properties);

        return str;
    }

    static String buildAppConfigUrl(String solutionId, String language) {
        Map<String, String> properties = new HashMap<>(2);
        MPUriTemplate template;

        template =
                new MPUriTemplate(
                        "https://api.quadarix.com/sync/appconfig?solutionId={solutionId}&lr={lang}&v=5");

        properties.put("solutionId", solutionId);
        properties.put("lang", language);

        String str = template.generate(properties);
        return str;
    }

    /**
     * Solutions take no language, so only the solution id is substituted.
     */
    static String buildSolutionsUrl(String solutionId) {
        Map<String, String> properties = new HashMap<>(1);
        MPUriTemplate template =
                new MPUriTemplate("https://api.quadarix.com/sync/solutions?solutionId={solutionId}&v=5");

        properties.put("solutionId", solutionId);

        String str = template.generate(properties);
        return str;
    }
}
