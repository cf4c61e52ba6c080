/*
 * Stand-in for the VPN module's policy server (https://policy.service.example, the beta one at
 * policy.beta.service.example): a static file server for the policy lists in stubs/server/policy,
 * e.g. GET /1.0/android.json. Each answer carries the file's time as Last-Modified; a request whose
 * If-Modified-Since is not older gets 304 with no body, as the real one does.
 */
package com.pelsavio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

final class Policy {
    private static final File ROOT = new File("stubs/server/policy");

    private Policy() {
    }

    static StubServers.Reply answer(HttpExchange ex, String path) throws Exception {
        File file = new File(ROOT, path).getCanonicalFile();
        if (!file.toPath().startsWith(ROOT.getCanonicalFile().toPath()) || !file.isFile()) {
            return new StubServers.Reply(404, null);
        }
        long modified = file.lastModified() / 1000;
        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(ZonedDateTime.ofInstant(Instant.ofEpochSecond(modified), ZoneOffset.UTC)));
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME)
                .toEpochSecond() >= modified) {
            return new StubServers.Reply(304, null);
        }
        return new StubServers.Reply(200, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }
}
