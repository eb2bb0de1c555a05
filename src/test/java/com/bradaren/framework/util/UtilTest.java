package com.bradaren.framework.util;

import static org.junit.Assert.*;

import com.bradaren.framework.gson.GsonUtil;
import com.bradaren.framework.web.ErrorInfo;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class UtilTest {
    @Test
    public void configureReadsConfOnClasspathWithDefaults() {
        Configure conf = Configure.getInstance();
        assertEquals("test", conf.getValue("logic", "name"));
        assertEquals(7, conf.getIntValue("logic", "int", 1));
        assertEquals(2.5, conf.getDoubleValue("logic", "double", 1), 0);
        assertTrue(conf.getBooleanValue("logic", "bool", false));
        assertEquals(1, conf.getIntValue("logic", "missing", 1));
        assertEquals(1, conf.getIntValue("logic", "bad", 1));
        assertEquals(1.5, conf.getDoubleValue("logic", "bad", 1.5), 0);
        assertTrue(conf.getBooleanValue("nowhere", "bool", true));
        assertFalse(conf.getBooleanValue("logic", "bad", true));
        conf.add("added", "key", "value");
        assertEquals("value", conf.getValue("added", "key"));
    }

    @Test
    public void errorInfoReadsConfiguredCodeOrFallback() {
        assertEquals("参数错误", ErrorInfo.getErrorString(1001));
        assertEquals("\u672a\u77e5\u9519\u8bef", ErrorInfo.getErrorString(9));
    }

    @Test
    public void formatterEscapesCutsAndFormats() {
        assertEquals("&lt;a &amp; &quot;b&quot;&gt;", Formatter.escapeString("<a & \"b\">"));
        assertEquals("abcd...", Formatter.shortcutString("abcdef", 4));
        assertEquals("abc", Formatter.shortcutString("abc", 4));
        assertEquals("3", Formatter.formatDouble(3.004));
        assertEquals("3.50", Formatter.formatDouble(3.5));
        assertEquals("ab...", Formatter.formatString("abcd", 2, true));
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.JANUARY, 2, 3, 4);
        assertEquals("2026-01-02 03:04", Formatter.formatObject(c.getTime()));
        assertEquals("&lt;", Formatter.formatObject("<"));
    }

    public static class From {
        public String name = "n";
        private String secret = "s";

        public String getSecret() {
            return secret;
        }
    }

    public static class To {
        String name;
        String secret;

        public void setSecret(String secret) {
            this.secret = secret;
        }
    }

    public abstract static class Unmakeable {
    }

    @Test
    public void objectConvertorClonesFieldsOrSetters() {
        To byField = ObjectConvertor.convertAndClone(To.class, new From(), false);
        assertEquals("n", byField.name);
        assertNull(byField.secret);
        To bySetter = ObjectConvertor.convertAndClone(To.class, new From(), true);
        assertNull(bySetter.name);
        assertEquals("s", bySetter.secret);
        List<Unmakeable> failed = ObjectConvertor.convertAndCloneAll(Unmakeable.class, Arrays.asList(new From()), false);
        assertEquals(Arrays.asList((Unmakeable) null), failed);
    }

    @Test
    public void extraIsJoinedAndClearedAfterReading() {
        L.addExtra("a=1");
        L.addExtra("b=2");
        assertEquals("a=1 b=2", L.getAndRemoveExtra());
        assertNull(L.getAndRemoveExtra());
    }

    @Test
    public void gsonToMapGivesLongsAndDoubles() {
        Map<String, Object> map = new GsonUtil().toMap("{\"a\":3,\"b\":2.5}");
        assertEquals(3L, map.get("a"));
        assertEquals(2.5, map.get("b"));
    }
}
