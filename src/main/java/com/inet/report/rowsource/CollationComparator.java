package com.inet.report.rowsource;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValues;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.formula.Collations;
import com.inet.report.formula.FormatUtils;

import java.text.Collator;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Compares two collation aware keys.
 */
public class CollationComparator implements Comparator<Object> {

    /**
     * Per-thread pairing of the collator and the locale used to parse numbers inside collation
     * keys.
     */
    private static class CollationSettings {
        
        private Collator collator;
        private Locale locale;
    }
    
    /**
     * Each thread gets its own settings because a Collator is not thread-safe; replacing the
     * holder makes every thread build fresh settings on next use.
     */
    private static class SettingsHolder extends ThreadLocal<CollationSettings> {
         
        protected CollationSettings create() {
            return createSettings();
        }
        
        @Override
        protected CollationSettings initialValue() {
            return create();
        }
    }

    /**
     * Define the Key object that is build from a String by analyzing the content for numbers.
     * This way comparison is done on numbers if existing and text.
     */
    public static class CollationKey implements Comparable {

        private String[] parts;
        private double[] numbers;
        private int hash;
        private String value;

        /**
         * Create the new key
         * 
         * @param value The value to create the key for.
         */
        public CollationKey(String value) {
            // Defaults make an empty or digit-free value a single text part with no numbers.
            parts = new String[]{value};
            numbers = new double[0];
            this.value = value;
            if (value == null || value.length() == 0) {
                this.value = "";
                return;
            }
            boolean hasDigit = false;
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                // The range '+' to '9' without '/' covers '+', ',', '-', '.' and the digits, so
                // signs and separators also trigger number parsing.
                if (c >= '+' && c <= '9' && c != '/') {
                    hasDigit = true;
                    break;
                }
            }
            if (!hasDigit) {
                return;
            }
            // Numbers are parsed with the locale's format, so "1,5" is 1.5 in a German locale but
            // fifteen in an English one.
            NumberFormat format = FormatUtils.getNumberFormat(settingsHolder.get().locale);
            ParsePosition pp = new ParsePosition(0);
            List<String> partList = new ArrayList<String>();
            List<Number> numberList = new ArrayList<Number>();
            int lastStart = 0;
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c >= '+' && c <= '9' && c != '/') {
                    pp.setIndex(i);
                    Number num = format.parse(value, pp);
                    // An unchanged parse position means nothing was parsed at this character, so
                    // it stays part of the surrounding text.
                    if (pp.getIndex() == i) {
                        // No number, only a sign or separator character.
                    } else {
                        // A number was parsed.
                        partList.add(value.substring(lastStart, i));
                        numberList.add(num);
                        lastStart = pp.getIndex();
                        // Jumps to the end of the parsed number; the loop's increment then skips
                        // the character right after it, which is only re-checked as text.
                        i = lastStart;
                    }
                }
            }
            // Trailing text after the last number becomes the final part; without trailing text
            // the key ends on a number.
            if (lastStart < value.length()) {
                partList.add(value.substring(lastStart, value.length()));
            }
            parts = partList.toArray(new String[partList.size()]);
            numbers = new double[numberList.size()];
            for (int i = 0; i < numberList.size(); i++) {
                numbers[i] = numberList.get(i).doubleValue();
            }
        }

        @Override
        public int hashCode() {
            // The hash is cached on first use; a computed hash of zero is recomputed by adding to
            // itself, which keeps zero.
            if (hash != 0) {
                return hash;
            }
            for (String part : parts) {
                hash += collationHash(part);
            }
            for (double number : numbers) {
                long lng = Double.doubleToLongBits(number);
                hash += (int) (lng ^ (lng >>> 32));
            }
            return hash;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof CollationKey)) {
                return false;
            }
            // Equality follows the collator, and hashCode uses collation hashes of the parts, so
            // keys equal by the collator hash the same.
            return compareKeys((CollationKey) object) == 0;
        }

        /**
         * Compare two keys
         * 
         * @param key the other key
         * @return the compare result.
         */
        public int compareKeys(CollationKey key) {
            Collator collator = settingsHolder.get().collator;
            // Even positions index text parts and odd positions index numbers, matching the
            // alternation built in the constructor. Example: "a10b" has positions a, 10, b.
            int count = Math.min(parts.length + numbers.length, key.parts.length + key.numbers.length);
            for (int i = 0; i < count; i++) {
                int result = 0;
                if (i % 2 == 0) {
                    String s1 = parts[i / 2];
                    String s2 = key.parts[i / 2];
                    if (s1 == null || s2 == null) {
                        return s1 == null ? (s2 == null ? 0 : -1) : 1;
                    }
                    result = collator.compare(s1, s2);
                } else {
                    result = Double.compare(numbers[i / 2], key.numbers[i / 2]);
                }
                if (result != 0) {
                    return result;
                }
            }
            // When every shared position is equal, the key with fewer elements sorts first.
            return Integer.compare(parts.length + numbers.length, key.parts.length + key.numbers.length);
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int compareTo(Object o) {
            return compareKeys((CollationKey) o);
        }
    }

    /**
     * Any change to the collation settings swaps in a new holder, so all threads rebuild their
     * collator.
     */
    private final static ConfigValues collationConfig = new ConfigValues() {

        /**
         * {@inheritDoc}
         */
        @Override
        protected void changed() {
            settingsHolder = new SettingsHolder();
        }
    };

    static {
        collationConfig.init(new ConfigKey[]{ConfigKey.COLLATION_LOCALE, ConfigKey.COLLATION_STRENGTH, ConfigKey.COLLATION_DEFAULTCOLLATION});
    }

    private static CollationSettings createSettings() {
        CollationSettings settings = new CollationSettings();
        // A collator supplied by a plugin takes precedence over the configured locale and
        // strength; it is cloned so each thread owns a copy.
        List<Collator> collators = ServerPluginManager.getInstance().get(Collator.class);
        if (collators.size() > 0) {
            settings.locale = Locale.getDefault();
            settings.collator = (Collator) collators.get(0).clone();
            return settings;
        }
        String locale = (String) collationConfig.get(ConfigKey.COLLATION_LOCALE);
        String cspec = (String) collationConfig.get(ConfigKey.COLLATION_STRENGTH);
        boolean def = (Boolean) collationConfig.get(ConfigKey.COLLATION_DEFAULTCOLLATION);
        if (locale == null || def) {
            settings.locale = Locale.getDefault();
            settings.collator = Collations.getDefaultCollator();
            return settings;
        }
        // The locale setting is read as a language code in its first two characters and an
        // optional country in characters four and five, as in "de_AT". Shorter values fall back to
        // US.
        if (locale.length() >= 2) {
            String lang = locale.substring(0, 2);
            String country = locale.length() >= 5 ? locale.substring(3, 5) : Locale.getDefault().getCountry();
            settings.locale = new Locale(lang, country); 
        } else {
            settings.locale = Locale.US;
        }
        int strength = 0;
        // String.valueOf turns a null strength into "null", which falls to the default strength 0;
        // unknown names also end up at 0.
        switch (String.valueOf(cspec)) {
            case "TERTIARY":
                strength = 2;
                break;
            case "SECONDARY":
                strength = 1;
                break;
            case "IDENTICAL":
                strength = 3;
                break;
            default:
                strength = 0;
                break;
        }
        settings.collator = Collations.getCollator(settings.locale);
        settings.collator.setStrength(strength);
        return settings;
    }

    private static SettingsHolder settingsHolder;

    /**
     * Map to store keys of already analyzied strings.
     */
    private Map<String, CollationKey> keyCache;

    /**
     * Compare to objects
     * 
     * @param arg1 a key
     * @param arg2 a key
     * @return negative value if arg1 first in order
     */
    public int compare(Object arg1, Object arg2) {
        return compareValues(arg1, arg2, 0);
    }

    /**
     * Compare object for sorting direction defined by order.
     * 
     * @param arg1 the first key
     * @param arg2 the second key
     * @param order sort direction
     * @return compare value
     */
    public static int compareValues(Object arg1, Object arg2, int order) {
        if (arg1 instanceof SortKey) {
            return ((SortKey) arg1).compareWith(arg2, order);
        } else if (arg2 instanceof SortKey) {
            // The result is negated because the comparison is made from the second argument's
            // side.
            return -1 * ((SortKey) arg2).compareWith(arg1, order);
        } else if (order >= 16 && arg1 instanceof String && arg2 instanceof String) {
            // orders from 16 on compare strings by text and embedded numbers
            return compareStrings((String) arg1, (String) arg2, order, null);
        } else {
            // A direction of 0 (orders 2 and 5) makes every value compare equal, which keeps the
            // existing order under a stable sort.
            return SortKey.sortDirection(order) * compareObjects(arg1, arg2);
        }
    }

    /**
     * Compares two values using a local cache for all string values to speed up the compare operation.
     * The compare operation is first done by string and than by numbers embedded in the string. 
     * If both values are strings and the order is 16 or higher this is using the cache.
     * 
     * @param arg1 the first value.
     * @param arg2 the second value.
     * @param order the sort order.
     * @return compare result.
     */
    public int compareCached(Object arg1, Object arg2, int order) {
        if (arg1 instanceof SortKey) {
            return ((SortKey) arg1).compareWith(arg2, order);
        } else if (arg2 instanceof SortKey) {
            return -1 * ((SortKey) arg2).compareWith(arg1, order);
        } else if (order >= 16 && arg1 instanceof String && arg2 instanceof String) {
            if (keyCache == null) {
                keyCache = new HashMap<String, CollationKey>();
            }
            return compareStrings((String) arg1, (String) arg2, order, keyCache);
        } else {
            return SortKey.sortDirection(order) * compareObjects(arg1, arg2);
        }
    }

    private static int compareStrings(String s1, String s2, int sort, Map<String, CollationKey> cache) {
        CollationKey k1 = keyFor(s1, cache);
        CollationKey k2 = keyFor(s2, cache);
        int order = SortKey.sortDirection(sort);
        return order * k1.compareKeys(k2);
    }

    /**
     * Empty strings are never cached. With no cache given, a local map is filled and then
     * discarded, so nothing is reused.
     */
    private static CollationKey keyFor(String s, Map<String, CollationKey> cache) {
        CollationKey ret = cache != null ? cache.get(s) : null;
        if (ret != null) {
            return ret;
        } else {
            if (s == null || s.length() == 0) {
                return new CollationKey("");
            }
            CollationKey key = new CollationKey(s);
            if (cache == null) {
                cache = new HashMap<String, CollationKey>();
            }
            cache.put(s, key);
            return key;
        }
    }

    /**
     * Check two values for equal value.
     * 
     * @param arg1 the first key
     * @param arg2 the second key
     * @return true if equal
     */
    public static boolean equalValues(Object arg1, Object arg2) {
        if (arg1 instanceof SortKey) {
            return arg1.equals(arg2);
        } else if (arg2 instanceof SortKey) {
            return arg2.equals(arg1);
        }
        return compareObjects(arg1, arg2) == 0;
    }

    /**
     * Compare two Strings.
     * 
     * @param s1 first String to compare
     * @param s2 second String to compare
     * @return negative value if s1 less s2.
     */
    public static int compareText(String s1, String s2) {
        return settingsHolder.get().collator.compare(s1, s2);
    }

    /**
     * Returns a hash code which is always the same for two strings that can be equal using the collator.
     * 
     * @param value text to get hash code for.
     * @return hash for with characteristics as above.
     */
    public static int collationHash(String value) {
        // Hashing through the collation key makes strings the collator treats as equal share one
        // hash.
        CollationSettings cs = settingsHolder.get();
        if (cs.collator != null) {
            return cs.collator.getCollationKey(value).hashCode();
        } else {
            // Without a collator, the text is upper-cased and then lower-cased so that case
            // variants, including those that only match after upper-casing, hash the same.
            value = value.toUpperCase(cs.locale);
            value = value.toLowerCase(cs.locale);
            return value.hashCode();
        }
    }
    
    private static int compareObjects(Object arg1, Object arg2) {
        if (arg1 instanceof String && arg2 instanceof String) {
            return settingsHolder.get().collator.compare(arg1, arg2);
        } else if (arg1 instanceof ComparableValue) {
            return ((ComparableValue) arg1).compareTo(arg2);
        } else if (arg2 instanceof ComparableValue) {
            return -1 * ((ComparableValue) arg2).compareTo(arg1);
        } else {
            // Fallback for values that are neither two strings nor ComparableValue.
            return Collations.compare(arg1, arg2);
        }
    }

}
