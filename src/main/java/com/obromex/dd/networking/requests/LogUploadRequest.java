package com.obromex.dd.networking.requests;

import com.obromex.dd.networking.ServerClient;

import java.io.File;
import java.nio.file.Files;

/**
 * Uploads the zipped log folder (the zip file's bytes). The result is the server's answer text.
 */
public class LogUploadRequest extends AppRequest<String> {
    private final String zipPath;

    public LogUploadRequest(String zipPath) {
        super(String.class);
        this.zipPath = zipPath;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        File zip = new File(zipPath);
        return ServerClient.send("POST", "/logs?name=" + zip.getName(),
                Files.readAllBytes(zip.toPath()), "application/zip");
    }
}
