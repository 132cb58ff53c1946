/*
 * Builds a URL by replacing each {key} placeholder in a stored template with that key's value from
 * a map.
 */
package com.quadarix.core;

import android.text.TextUtils;

import java.util.Map;

public class MPUriTemplate {
    private String template;

    public MPUriTemplate() {
    }

    public MPUriTemplate(String template) {
        setTemplate(template);
    }

    public void setTemplate(String urlTemplate) {
        this.template = urlTemplate;
    }

    /**
     * A template must be set first. The checks in developer mode only raise asserts and then carry
     * on. For each key, every "{key}" is replaced: with z=3 and x=5, "/{z}/{x}.png" becomes
     * "/3/5.png". Placeholders that have no key in the map stay in the result unchanged.
     */
    public String generate(Map<String, String> params) {
        String urlTemplate = template;

        if (MPDebugLog.isDeveloperMode()) {
            if (TextUtils.isEmpty(urlTemplate)) {
                MPDebugLog.Assert(false, "urlTemplate is null!");
            }

            if (params.isEmpty()) {
                MPDebugLog.Assert(false, "params is empty!");
            }

            for (Map.Entry<String, String> kv : params.entrySet().toArray(new Map.Entry[0])) {
                if (kv == null) {
                    MPDebugLog.Assert(false, "one of the entries is null");
                    continue;
                }

                String key = kv.getKey();
                String val = kv.getValue();

                if (key == null) {
                    MPDebugLog.Assert(false, "given Key is null (???)");
                }

                if (val == null) {
                    MPDebugLog.Assert(false, "value for the key \"" + key + "\" is null");
                }
            }
        }

        for (Object keyObject : params.keySet().toArray()) {
            String key = keyObject.toString();
            String keyTag = "{" + key + "}";
            urlTemplate = urlTemplate.replace(keyTag, params.get(key));
        }

        return urlTemplate;
    }
}
