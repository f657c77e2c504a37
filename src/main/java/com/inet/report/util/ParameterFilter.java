/*
 * Strips parameters whose use is switched off in the configuration. removeDisabledParams walks a
 * copy of the key set and hands each key to filterParam, testing seven rules in a fixed order. The
 * first rule whose name matches ends the checks for that key, whether or not the key was actually
 * removed. Three rules match by prefix and four need the whole lowercased key to equal the name.
 */
package com.inet.report.util;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;

import java.util.HashSet;
import java.util.Properties;

/**
 * Removes parameters that are disabled in the configuration.
 */
public class ParameterFilter {

    /**
     * One flag per filtered parameter; when its get() returns false, keys matching that parameter
     * are removed.
     */
    private static final ConfigValue<Boolean> allowDatasourceParam = new ConfigValue<>(ConfigKey.ALLOW_PARAM_DATASOURCE);

    private static final ConfigValue<Boolean> allowPasswordParam = new ConfigValue<>(ConfigKey.ALLOW_PARAM_PASSWORD);

    private static final ConfigValue<Boolean> allowPromptParam = new ConfigValue<>(ConfigKey.ALLOW_PARAM_PROMPT);

    private static final ConfigValue<Boolean> allowInitParam = new ConfigValue<>(ConfigKey.ALLOW_PARAM_INIT);

    private static final ConfigValue<Boolean> allowSfParam = new ConfigValue<>(ConfigKey.ALLOW_PARAM_SF);

    private static final ConfigValue<Boolean> allowGfParam = new ConfigValue<>(ConfigKey.ALLOW_PARAM_GF);

    private static final ConfigValue<Boolean> allowStopAfterPageParam = new ConfigValue<>(ConfigKey.ALLOW_PARAM_STOPAFTERPAGE);

    /**
     * Remove parameters that are disabled from the given properties.
     *
     * @param params the properties to filter
     */
    public static void removeDisabledParams(Properties params) {
        // Iterates over a copy because filterParam removes entries from params, and removing while
        // iterating the live key set would fail with a ConcurrentModificationException.
        HashSet<Object> keySet = new HashSet<>(params.keySet());
        for (Object keyo : keySet) {
            String key = String.valueOf(keyo);
            // Prefix rules: any lowercased key that begins with the constant's name matches, so a
            // key made of that name plus a suffix is caught too.
            if (filterParam(params, key, CCConstants.Param.datasource.name(), allowDatasourceParam, false)) {
                continue;
            }
            if (filterParam(params, key, CCConstants.Param.password.name(), allowPasswordParam, false)) {
                continue;
            }
            if (filterParam(params, key, CCConstants.Param.prompt.name(), allowPromptParam, false)) {
                continue;
            }
            // Exact rules from here on: the lowercased key must equal the name, so "SF" matches
            // "sf" but "sf1" does not.
            if (filterParam(params, key, "init", allowInitParam, true)) {
                continue;
            }
            if (filterParam(params, key, "sf", allowSfParam, true)) {
                continue;
            }
            if (filterParam(params, key, "gf", allowGfParam, true)) {
                continue;
            }
            if (filterParam(params, key, "stopafterpage", allowStopAfterPageParam, true)) {
                switch (key) {
                    case "saveData":
                        params.remove(key);
                        break;
                }
            }
        }
    }

    /**
     * Returns true when key matches actualKey, even if the flag allows it, so the caller stops
     * testing further rules. Only key is lowercased, so actualKey has to be lowercase to ever
     * match.
     */
    private static boolean filterParam(Properties params, String key, String actualKey,
            ConfigValue<Boolean> enabled, boolean equalComparison) {
        if ((equalComparison && key.toLowerCase().equals(actualKey)) || (!equalComparison && key.toLowerCase().startsWith(actualKey))) {
            if (!enabled.get()) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("Removing disabled property: " + key);
                }
                // Removes the key as given, not its lowercased form, so the entry being iterated
                // is the one dropped.
                params.remove(key);

                // without a viewer parameter the export format is removed together with "init"
                if (equalComparison && "init".equals(key) && !params.containsKey("viewer")) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("Removing disabled property: " + "export_fmt");
                    }
                    // The extra export_fmt removal needs key to be exactly "init" in lowercase; an
                    // "INIT" key is removed but leaves export_fmt in place.
                    params.remove("export_fmt");
                }
            }
            return true;
        }
        return false;
    }
}
