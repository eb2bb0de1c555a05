/*
 * Tests Configure lookups and defaults, configuration found in folders and jars whose paths
 * contain spaces, ErrorInfo, Formatter, ObjectConvertor, the extra text in L, and GsonUtil number
 * parsing. nameLoadedFrom loads a separate copy of Configure in its own class loader, so that
 * copy's singleton reads the configuration found at the given URL.
 */
package com.bradaren.framework.util;

import static org.junit.Assert.*;

import com.bradaren.framework.gson.GsonUtil;
import com.bradaren.framework.web.ErrorInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

public class UtilTest {
    @Test
    public void configureReadsConfOnClasspathWithDefaults() {
        Configure conf = Configure.getInstance();
        assertEquals("test", conf.getValue("logic", "name"));
        assertEquals(7, conf.getIntValue("logic", "int", 1));
        assertEquals(2.5, conf.getDoubleValue("logic", "double", 1), 0);
        assertTrue(conf.getBooleanValue("logic", "bool", false));
        // A missing or unparsable value returns the given default. A boolean is the exception: an
        // unparsable one reads as false rather than the default.
        assertEquals(1, conf.getIntValue("logic", "missing", 1));
        assertEquals(1, conf.getIntValue("logic", "bad", 1));
        assertEquals(1.5, conf.getDoubleValue("logic", "bad", 1.5), 0);
        assertTrue(conf.getBooleanValue("nowhere", "bool", true));
        assertFalse(conf.getBooleanValue("logic", "bad", true));
        // add makes a new section and key readable at once.
        conf.add("added", "key", "value");
        assertEquals("value", conf.getValue("added", "key"));
    }

    static String nameLoadedFrom(URL url) throws Exception {
        URL classes = Configure.class.getProtectionDomain().getCodeSource().getLocation();
        // With the platform loader as parent, the test's own Configure is not shared; the url is
        // searched before the classes folder.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { url, classes }, ClassLoader.getPlatformClassLoader())) {
            Class<?> c = loader.loadClass(Configure.class.getName());
            Object conf = c.getMethod("getInstance").invoke(null);
            return (String) c.getMethod("getValue", String.class, String.class).invoke(conf, "logic", "name");
        }
    }

    @Test
    public void configureFindsConfOnClasspathUnderAPathWithSpaces() throws Exception {
        File dir = new File(Files.createTempDirectory("conf").toFile(), "a b");
        new File(dir, "conf.x").mkdirs();
        // mod=x sends the lookup to conf.x/logic, so name reads dir even though the folder name
        // holds a space.
        Files.write(new File(dir, "system.conf").toPath(), "mod=x".getBytes());
        Files.write(new File(dir, "conf.x/logic").toPath(), "name=dir".getBytes());
        assertEquals("dir", nameLoadedFrom(dir.toURI().toURL()));

        File jar = new File(dir, "c d.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // The jar repeats that layout with mod=y and includes an explicit conf.y/ directory
            // entry.
            for (String[] e : new String[][] { { "system.conf", "mod=y" }, { "conf.y/", "" }, { "conf.y/logic", "name=jar" } }) {
                out.putNextEntry(new JarEntry(e[0]));
                out.write(e[1].getBytes());
            }
        }
        assertEquals("jar", nameLoadedFrom(jar.toURI().toURL()));
    }

    @Test
    public void errorInfoReadsConfiguredCodeOrFallback() {
        // Code 1001 has a configured message, and unknown code 9 falls back to a fixed default
        // text.
        assertEquals("参数错误", ErrorInfo.getErrorString(1001));
        assertEquals("\u672a\u77e5\u9519\u8bef", ErrorInfo.getErrorString(9));
    }

    @Test
    public void formatterEscapesCutsAndFormats() {
        assertEquals("&lt;a &amp; &quot;b&quot;&gt;", Formatter.escapeString("<a & \"b\">"));
        // The text is cut to n characters with "..." appended only when it is longer. formatDouble
        // drops a fraction that rounds to zero at two places (3.004 gives 3) and otherwise keeps
        // two places (3.5 gives 3.50).
        assertEquals("abcd...", Formatter.shortcutString("abcdef", 4));
        assertEquals("abc", Formatter.shortcutString("abc", 4));
        assertEquals("3", Formatter.formatDouble(3.004));
        assertEquals("3.50", Formatter.formatDouble(3.5));
        assertEquals("ab...", Formatter.formatString("abcd", 2, true));
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.JANUARY, 2, 3, 4);
        // Dates format as year-month-day hour:minute, and strings are HTML-escaped.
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
        // false copies matching fields by name and leaves out the private secret. true copies only
        // through getters and setters, so name, which has no setter, stays null.
        To byField = ObjectConvertor.convertAndClone(To.class, new From(), false);
        assertEquals("n", byField.name);
        assertNull(byField.secret);
        To bySetter = ObjectConvertor.convertAndClone(To.class, new From(), true);
        assertNull(bySetter.name);
        assertEquals("s", bySetter.secret);
        // An abstract target cannot be created, so that element becomes null while the list as a
        // whole still returns.
        List<Unmakeable> failed = ObjectConvertor.convertAndCloneAll(Unmakeable.class, Arrays.asList(new From()), false);
        assertEquals(Arrays.asList((Unmakeable) null), failed);
    }

    @Test
    public void extraIsJoinedAndClearedAfterReading() {
        L.addExtra("a=1");
        L.addExtra("b=2");
        // Extras are joined with a space, and reading clears them, so the second read gives null.
        assertEquals("a=1 b=2", L.getAndRemoveExtra());
        assertNull(L.getAndRemoveExtra());
    }

    @Test
    public void gsonToMapGivesLongsAndDoubles() {
        // Whole numbers come back as Long and others as Double, through GsonTypeAdapter, rather
        // than as Double for all.
        Map<String, Object> map = new GsonUtil().toMap("{\"a\":3,\"b\":2.5}");
        assertEquals(3L, map.get("a"));
        assertEquals(2.5, map.get("b"));
    }
}
