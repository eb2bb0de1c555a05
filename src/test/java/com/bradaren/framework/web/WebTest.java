/*
 * Starts the note webapp in Jetty on a free port once for the class and checks note.action over
 * HTTP, along with BaseAction's own reporting. notes fetches a query, requires a UTF-8 JSON
 * content type and parses the body as a list of maps. status returns only the response code.
 */
package com.bradaren.framework.web;

import static org.junit.Assert.*;

import com.bradaren.example.note.NoteWebapp;
import com.bradaren.framework.server.ServerTest;
import com.bradaren.framework.web.annotation.IgnoreField;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebTest {
    static Server jetty;
    static String url;

    @BeforeClass
    public static void start() throws Exception {
        int port = ServerTest.freePort();
        jetty = NoteWebapp.start(port, "example/webapp");
        url = "http://localhost:" + port + "/note.action";
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
    }

    static int status(String query) throws Exception {
        return ((HttpURLConnection) new URL(url + query).openConnection()).getResponseCode();
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> notes(String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + query).openConnection();
        assertEquals("application/json;charset=utf-8", c.getContentType().toLowerCase());
        try (InputStream in = c.getInputStream()) {
            return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), List.class);
        }
    }

    @Test
    public void noteActionAddsListsAndRollsBackWithTheUrlLogged() throws Exception {
        // The encoded quote arrives intact in the newest note, which comes last. An empty text
        // inserts nothing, so the list is unchanged.
        List<Map<String, Object>> added = notes("?text=web%22first");
        assertEquals("web\"first", added.get(added.size() - 1).get("TEXT"));
        assertEquals(added, notes("?text="));

        // A 101-character text makes the request fail with 500. The insert is rolled back, so the
        // list is unchanged, and the full request address is logged.
        String tooLong = new String(new char[101]).replace('\0', 'x');
        assertEquals(500, status("?text=" + tooLong));
        assertEquals(added, notes(""));
        ServerTest.logged("process request error! addr[" + url + "?text=" + tooLong + "]");
    }

    public static class Probe extends BaseAction {
        private static final long serialVersionUID = 1L;
        String name = "n";
        @IgnoreField
        String secret = "s";
    }

    @Test
    public void baseActionReportsOwnFieldsAndJsonData() {
        Probe probe = new Probe();
        // With no JSON data, getData is {}, and the message lists only the own fields that are not
        // ignored, so secret is left out.
        assertEquals("{}", probe.getData());
        assertEquals("name=n", probe.getProcessMessage());
        probe.setJsonData(Collections.singletonMap("k", 1));
        assertEquals("{\n  \"k\": 1\n}", probe.getData());
        String message = probe.getProcessMessage();
        // After setJsonData, jsonData joins the message, and either field order is accepted.
        assertTrue(message, message.equals("name=n jsonData={k=1}") || message.equals("jsonData={k=1} name=n"));
    }
}
