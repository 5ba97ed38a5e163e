/*
 * Runs an already built Drive get request, streams the file's media content into an in-memory
 * buffer and returns that ByteArrayOutputStream, so the whole download is held in memory.
 */
package app.drive;

import com.google.api.services.drive.Drive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

public class DownloadTask implements Callable {

    public final Drive.Files.Get request;

    public DownloadTask(DriveBackupManager controller, Drive.Files.Get request) {
        this.request = request;
    }

    @Override
    public Object call() throws IOException {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        request.executeMediaAndDownloadTo(stream);
        return stream;
    }
}
