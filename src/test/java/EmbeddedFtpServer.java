import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** Apache FtpServer on a free port of 127.0.0.1, with the user demo/secret whose home, in dir, holds the directory site. */
class EmbeddedFtpServer {

    final FtpServer server;
    final int port;
    final File site;

    EmbeddedFtpServer(File dir) throws Exception {
        File home = new File(dir, "home");
        site = new File(home, "site");
        site.mkdirs();
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port, and the real port is known only after start, so
        // port is read from the listener as the last step.
        listenerFactory.setPort(0);
        serverFactory.addListener("default", listenerFactory.createListener());
        BaseUser user = new BaseUser();
        user.setName("demo");
        user.setPassword("secret");
        user.setHomeDirectory(home.getPath());
        user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
        serverFactory.getUserManager().save(user);
        server = serverFactory.createServer();
        server.start();
        port = serverFactory.getListener("default").getPort();
    }

    /** Random bytes, somewhat over the uploader's 4 MB chunk. */
    static byte[] randomFile(File file) throws Exception {
        // 4 * 1024 * 1024 + 123457 is 4,317,761 bytes, and the content differs on every run, so
        // callers compare against the returned array.
        byte[] bytes = new byte[4 * 1024 * 1024 + 123457];
        new Random().nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return bytes;
    }
}
