package com.obromex.dd.networking.requests;

import com.obromex.dd.UploadLogsIntentService;
import com.obromex.dd.networking.ServerClient;
import com.obromex.ubi.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;

/**
 * Zips the log folder into the zip file and uploads it. The result is the server's answer text.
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
        UploadLogsIntentService.zipLogs(new File(FileUtils.getLogDirectory()), zip);
        return ServerClient.send("POST", "/logs?name=" + zip.getName(),
                Files.readAllBytes(zip.toPath()), "application/zip");
    }
}
