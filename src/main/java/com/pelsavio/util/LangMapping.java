/*
 * Maps a locale string to one of a fixed set of supported language tags, falling back to "EN-US",
 * and can reformat that tag. A second check tests the default locale against a set of
 * language-country pairs. The static block fills both tables once. langMap is keyed by upper-case
 * "LL-CC" tags, while the reserved set holds Locale-style "ll-CC" strings.
 */
package com.pelsavio.util;

import android.content.Context;
import android.util.ArraySet;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LangMapping {

    public final static String Locale_JP= "JA-JP";
    public final static Map<String ,String> langMap;
    private final static Set<String> RESERVED_COUNTRY_SET;

    /**
     * Upper-cases the input and swaps underscores for hyphens, so "en_GB" becomes "EN-GB" and maps
     * to "EN-US". A bare "en" or any tag not in the table also gets "EN-US". lang must not be
     * null.
     */
    public static String getMapLang(String lang) {
        String key = lang.toUpperCase().replaceAll("_", "-");
        String mapLang = langMap.get(key);
        return (mapLang==null) ? "EN-US" : mapLang;
    }

    /**
     * Reads the locale configured on the Context, which can differ from Locale.getDefault(), the
     * locale shouldUsePwpRes reads.
     */
    public static String getMapLang(Context context) {
        return getMapLang(context.getResources().getConfiguration().locale.toString());
    }

    public enum LangMapFormat {
         UPPER,
         LOWER,
         LOWER_UPPER
    }

    /**
     * The hyphen in the mapped tag is replaced with concat through replaceAll, so "$" or "\" in
     * concat act as replacement syntax. For example, "zh_HK" with "_" and LOWER_UPPER gives
     * "ZH-TW", then "zh-TW", then "zh_TW".
     */
    public static String getMapLang(String lang, String concat, LangMapFormat format) {
        String mapLang;
        switch (format) {
            case UPPER:
                mapLang = getMapLang(lang).toUpperCase();
                break;
            case LOWER:
                mapLang = getMapLang(lang).toLowerCase();
                break;
            case LOWER_UPPER:
                // Splits after the two-letter language, which every mapped value has, so "PT-BR"
                // becomes "pt" plus "-BR".
                mapLang = getMapLang(lang).substring(0, 2).toLowerCase() + getMapLang(lang).substring(2).toUpperCase();
                break;
            default:
                mapLang = getMapLang(lang);
                break;
        }
        return mapLang.replaceAll("-", concat);
    }

    public static boolean shouldUsePwpRes() {
        Locale locale = Locale.getDefault();
        // The match is case-sensitive, so the key must use the lower-case language and upper-case
        // country that Locale reports; a locale with no country gives a key like "en-", which
        // never matches.
        String key = locale.getLanguage() + "-" + locale.getCountry();
        return RESERVED_COUNTRY_SET.contains(key);
    }

    static{
        // Several variants fold into one tag, such as "PT-PT" to "PT-BR" and "ZH-HK" or "ZH-MO" to
        // "ZH-TW". getMapLang returns only the values on the right, never the variant keys.
        langMap = new HashMap<>();
        langMap.put("EN-AU", "EN-US");
        langMap.put("EN-BZ", "EN-US");
        langMap.put("EN-CA", "EN-US");
        langMap.put("EN-CB", "EN-US");
        langMap.put("EN-IE", "EN-US");
        langMap.put("EN-JM", "EN-US");
        langMap.put("EN-NZ", "EN-US");
        langMap.put("EN-PH", "EN-US");
        langMap.put("EN-ZA", "EN-US");
        langMap.put("EN-TT", "EN-US");
        langMap.put("EN-GB", "EN-US");
        langMap.put("EN-US", "EN-US");
        langMap.put("EN-ZW", "EN-US");

        langMap.put("JA-JP", "JA-JP");

        langMap.put("FR-FR", "FR-FR");
        langMap.put("FR-BE", "FR-FR");
        langMap.put("FR-LU", "FR-FR");
        langMap.put("FR-CH", "FR-FR");
        langMap.put("FR-MC", "FR-FR");
        langMap.put("FR-CA", "FR-FR");

        langMap.put("ES-US", "ES-ES");
        langMap.put("ES-ES", "ES-ES");
        langMap.put("ES-AR", "ES-ES");
        langMap.put("ES-BO", "ES-ES");
        langMap.put("ES-CL", "ES-ES");
        langMap.put("ES-CO", "ES-ES");
        langMap.put("ES-CR", "ES-ES");
        langMap.put("ES-DO", "ES-ES");
        langMap.put("ES-EC", "ES-ES");
        langMap.put("ES-GT", "ES-ES");
        langMap.put("ES-HN", "ES-ES");
        langMap.put("ES-MX", "ES-ES");
        langMap.put("ES-NI", "ES-ES");
        langMap.put("ES-PA", "ES-ES");
        langMap.put("ES-PE", "ES-ES");
        langMap.put("ES-PR", "ES-ES");
        langMap.put("ES-PY", "ES-ES");
        langMap.put("ES-SV", "ES-ES");
        langMap.put("ES-UY", "ES-ES");
        langMap.put("ES-VE", "ES-ES");

        langMap.put("DE-DE", "DE-DE");
        langMap.put("DE-AT", "DE-DE");
        langMap.put("DE-LI", "DE-DE");
        langMap.put("DE-LU", "DE-DE");
        langMap.put("DE-CH", "DE-DE");

        langMap.put("IT-IT", "IT-IT");
        langMap.put("IT-CH", "IT-IT");

        langMap.put("NL-NL", "NL-NL");
        langMap.put("NL-BE", "NL-NL");

        langMap.put("PT-PT", "PT-BR");
        langMap.put("PT-BR", "PT-BR");

        langMap.put("TR-TR", "TR-TR");

        langMap.put("RU-RU", "RU-RU");
        langMap.put("RU-MO", "RU-RU");

        langMap.put("ZH-CN", "ZH-CN");
        langMap.put("ZH-SG", "ZH-CN");

        langMap.put("ZH-HK", "ZH-TW");
        langMap.put("ZH-MO", "ZH-TW");
        langMap.put("ZH-TW", "ZH-TW");

        langMap.put("KO-KR", "KO-KR");
        langMap.put("VI-VN", "VI-VN");

        RESERVED_COUNTRY_SET = new ArraySet<>();
        RESERVED_COUNTRY_SET.add("en-MY");
        RESERVED_COUNTRY_SET.add("ms-MY");
        RESERVED_COUNTRY_SET.add("zh-SG");
        RESERVED_COUNTRY_SET.add("en-SG");
        RESERVED_COUNTRY_SET.add("ms-SG");
        RESERVED_COUNTRY_SET.add("ta-SG");
        RESERVED_COUNTRY_SET.add("en-AU");
        RESERVED_COUNTRY_SET.add("en-NZ");
        RESERVED_COUNTRY_SET.add("en-ZA");
        RESERVED_COUNTRY_SET.add("af-ZA");
        RESERVED_COUNTRY_SET.add("xh-ZA");
        RESERVED_COUNTRY_SET.add("zu-ZA");
        RESERVED_COUNTRY_SET.add("tn-ZA");
        RESERVED_COUNTRY_SET.add("ar-AE");
        RESERVED_COUNTRY_SET.add("en-AE");
        RESERVED_COUNTRY_SET.add("as-IN");
        RESERVED_COUNTRY_SET.add("bn-IN");
        RESERVED_COUNTRY_SET.add("en-IN");
        RESERVED_COUNTRY_SET.add("gu-IN");
        RESERVED_COUNTRY_SET.add("hi-IN");
        RESERVED_COUNTRY_SET.add("kn-IN");
        RESERVED_COUNTRY_SET.add("kok-IN");
        RESERVED_COUNTRY_SET.add("ml-IN");
        RESERVED_COUNTRY_SET.add("mr-IN");
        RESERVED_COUNTRY_SET.add("ne-IN");
        RESERVED_COUNTRY_SET.add("or-IN");
        RESERVED_COUNTRY_SET.add("pa-IN");
        RESERVED_COUNTRY_SET.add("ta-IN");
        RESERVED_COUNTRY_SET.add("te-IN");
        RESERVED_COUNTRY_SET.add("ur-IN");
        RESERVED_COUNTRY_SET.add("tr-TR");
        RESERVED_COUNTRY_SET.add("ar-SA");
        RESERVED_COUNTRY_SET.add("ar-IL");
        RESERVED_COUNTRY_SET.add("en-IL");
        RESERVED_COUNTRY_SET.add("iw-IL");
    }

    private static final String LAN_SET_JP = "JP";
    private static final String LAN_SET_APAC = "APAC";
    private static final String LAN_SET_EMEA = "EMEA";
    private static final String LAN_SET_NABU = "NABU";
    private static final String LAN_SET_CESSP = "CESSP";
    private static final String LAN_SET_ALL = "ALL";

}
