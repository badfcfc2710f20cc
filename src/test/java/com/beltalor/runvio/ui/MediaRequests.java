package com.beltalor.runvio.ui;

import com.beltalor.runvio.TestSupport;
import com.beltalor.runvio.data.remote.ApiClient;
import com.sun.net.httpserver.Headers;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Lays a context over the stand-in's clip that keeps each GET's query and headers, then serves the clip. */
public final class MediaRequests implements AutoCloseable {

    private static final String PATH = "/media/clip.mp4";
    private final List<String> queries = new CopyOnWriteArrayList<>();
    private final List<Headers> headers = new CopyOnWriteArrayList<>();

    public MediaRequests() {
        TestSupport.httpServer().createContext(PATH, ex -> {
            byte[] clip = Files.readAllBytes(Paths.get("stubs/media/clip.mp4"));
            ex.getResponseHeaders().set("Content-Type", "video/mp4");
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(200, -1);
            } else {
                headers.add(ex.getRequestHeaders());
                queries.add(ex.getRequestURI().getQuery());
                ex.sendResponseHeaders(200, clip.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(clip);
                }
            }
            ex.close();
        });
    }

    /** The headers of the first GET whose query is the given one, or null while none came. */
    public Headers get(String query) {
        int i = queries.indexOf(query);
        return i < 0 ? null : headers.get(i);
    }

    /** The clip's full address with the given query. */
    public String url(String query) {
        return System.getProperty(ApiClient.BASE_URL_PROPERTY) + "media/clip.mp4?" + query;
    }

    @Override
    public void close() {
        TestSupport.httpServer().removeContext(PATH);
    }
}
