/*
 * Checks LangMapping.getMapLang, which maps a locale to a product language and falls back to
 * EN-US; its three-argument form joins the parts with the given separator in the given case.
 */
package com.pelsavio.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LangMappingTest {

    @Test
    public void localesMapToTheProductLanguageAndUnknownOnesToEnglish() {
        assertEquals("EN-US", LangMapping.getMapLang("en_GB"));
        // fr_CA maps to FR-FR, not to a Canadian form.
        assertEquals("FR-FR", LangMapping.getMapLang("fr_CA"));
        assertEquals("JA-JP", LangMapping.getMapLang("ja_JP"));
        // A bare language with no country, here "en", also resolves to EN-US.
        assertEquals("EN-US", LangMapping.getMapLang("en"));
        assertEquals("EN-US", LangMapping.getMapLang("xx_YY"));
    }

    @Test
    public void formatsChangeCaseAndSeparator() {
        assertEquals("fr_FR", LangMapping.getMapLang("fr_CA", "_", LangMapping.LangMapFormat.LOWER_UPPER));
        assertEquals("es-es", LangMapping.getMapLang("es_MX", "-", LangMapping.LangMapFormat.LOWER));
        // An empty separator joins the two parts directly.
        assertEquals("JAJP", LangMapping.getMapLang("ja_JP", "", LangMapping.LangMapFormat.UPPER));
    }
}
