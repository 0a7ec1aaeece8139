/*
 * Tests FTPClientExecutor against a new EmbeddedFtpServer for each test. Each test configures the
 * executor through executor(), calls run() on the test thread, and checks the server's files and
 * uploadOver(). The cases are a new upload, resuming a partial remote file, a stop set before run,
 * and a bad login or missing remote directory.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FTPClientExecutorTest {

    @TempDir
    File dir;
    EmbeddedFtpServer ftp;
    File local;
    byte[] bytes;

    @BeforeEach
    void startServer() throws Exception {
        ftp = new EmbeddedFtpServer(dir);
        local = new File(dir, "disk.img");
        bytes = EmbeddedFtpServer.randomFile(local);
    }

    @AfterEach
    void stopServer() {
        ftp.server.stop();
    }

    private FTPClientExecutor executor(String password) {
        FTPClientExecutor executor = FTPClientExecutor.getInstance();
        executor.reset();
        executor.setUploadFile(local);
        executor.setFileName(local.getName());
        // "site" is resolved against the demo user's home, which is where EmbeddedFtpServer
        // created ftp.site.
        executor.setDirectory("site");
        executor.setHostname("127.0.0.1");
        executor.setPort(ftp.port);
        executor.setUsername("demo");
        executor.setPassword(password);
        return executor;
    }

    @Test
    void newFileArrivesWholeInTheDirectory() throws Exception {
        FTPClientExecutor executor = executor("secret");
        executor.run();
        assertArrayEquals(bytes, Files.readAllBytes(new File(ftp.site, "disk.img").toPath()));
        assertEquals("100.00%", executor.getFinishRateStr());
        assertTrue(executor.uploadOver());
    }

    @Test
    void partialFileOnTheServerIsResumedUnderItsChineseName() throws Exception {
        File remote = new File(ftp.site, "镜像.img");
        // The server copy holds the first 1,000,000 bytes, so run has to append the other
        // 3,317,761 for the comparison below to pass.
        Files.write(remote.toPath(), Arrays.copyOf(bytes, 1000000));
        FTPClientExecutor executor = executor("secret");
        executor.setFileName(remote.getName());
        executor.run();
        assertArrayEquals(bytes, Files.readAllBytes(remote.toPath()));
        // A single entry shows the upload went into 镜像.img itself and did not create a second
        // file.
        assertEquals(1, ftp.site.list().length);
        assertTrue(executor.uploadOver());
    }

    @Test
    void stopLeavesTheServerFileShort() throws Exception {
        FTPClientExecutor executor = executor("secret");
        // The stop is set before run starts, yet the file is expected to exist on the server but
        // stay short, so the stop must take effect only after the remote file is opened.
        executor.setStop(true);
        executor.run();
        assertTrue(new File(ftp.site, "disk.img").exists());
        assertTrue(new File(ftp.site, "disk.img").length() < bytes.length);
        assertFalse(executor.uploadOver());
    }

    @Test
    void wrongPasswordOrMissingDirectoryLeavesNoFile() throws Exception {
        FTPClientExecutor executor = executor("wrong");
        executor.run();
        assertFalse(executor.uploadOver());
        executor = executor("secret");
        executor.setDirectory("missing");
        executor.run();
        assertFalse(executor.uploadOver());
        // The home holds only site and site stays empty, so neither failed run created any file or
        // directory.
        assertArrayEquals(new String[] {"site"}, ftp.site.getParentFile().list());
        assertEquals(0, ftp.site.list().length);
    }
}
