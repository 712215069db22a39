// Stand-in for xUtils 2's RequestParams (xUtils is not served by any registry): request headers and
// body parameters in the order added. The body is form-urlencoded UTF-8, or multipart/form-data once a
// file is added (the file part carries the file's name, Content-Type image/jpeg for .jpg/.jpeg, else
// application/octet-stream). The public methods after addBodyParameter are for the HttpUtils stand-in.
package com.lidroid.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RequestParams {
    private final List<String[]> headers = new ArrayList<>();
    private final List<Object[]> body = new ArrayList<>(); // {name, String or File}
    private boolean hasFile;
    private final String boundary = "----xutils-stand-in-" + UUID.randomUUID().toString().replace("-", "");

    public void addHeader(String name, String value) {
        headers.add(new String[] {name, value});
    }

    public void addBodyParameter(String name, String value) {
        body.add(new Object[] {name, value});
    }

    public void addBodyParameter(String name, File file) {
        body.add(new Object[] {name, file});
        hasFile = true;
    }

    public List<String[]> getHeaders() {
        return headers;
    }

    public String getContentType() {
        return hasFile ? "multipart/form-data; boundary=" + boundary
                : "application/x-www-form-urlencoded; charset=UTF-8";
    }

    /** The string parameters as name=value&..., URL-encoded UTF-8 (files are left out). */
    private String toQuery() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Object[] p : body) {
            if (p[1] instanceof File) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode((String) p[0], "UTF-8")).append('=');
            if (p[1] != null) sb.append(URLEncoder.encode((String) p[1], "UTF-8"));
        }
        return sb.toString();
    }

    public byte[] toBody() throws IOException {
        if (!hasFile) return toQuery().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object[] p : body) {
            StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(p[0]).append('"');
            if (p[1] instanceof File) {
                File f = (File) p[1];
                String n = f.getName().toLowerCase();
                head.append("; filename=\"").append(f.getName()).append("\"\r\nContent-Type: ")
                        .append(n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream");
                out.write(head.append("\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
                out.write(Files.readAllBytes(f.toPath()));
            } else {
                head.append("\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n");
                if (p[1] != null) head.append((String) p[1]);
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            }
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }
}
