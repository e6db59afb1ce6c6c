/*
 * Stand-in for the dashcam device, written for this project (not the device's software): the FTP
 * server on port 21 that takes firmware uploads (Apache FtpServer, user guest/guest).
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** Serves one folder to user guest/guest; every command is put in the stand-in's request log. */
final class FirmwareFtp {

    static final int PORT = 21;
    static final String USER = "guest";
    static final String PASSWORD = "guest";

    private final DashcamStandIn cam;
    private final FtpServer server;
    final Path home;

    FirmwareFtp(DashcamStandIn cam, String host, Path home) throws FtpException {
        this.cam = cam;
        this.home = home;

        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(host);
        listener.setPort(PORT);
        listener.setIdleTimeout(60);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress(host);
        data.setPassiveExternalAddress(host);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());

        BaseUser guest = new BaseUser();
        guest.setName(USER);
        guest.setPassword(PASSWORD);
        guest.setHomeDirectory(home.toString());
        guest.setAuthorities(Arrays.<Authority>asList(new WritePermission(), new ConcurrentLoginPermission(10, 10)));

        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(new OneUser(guest));
        Map<String, Ftplet> ftplets = new HashMap<>();
        ftplets.put("standin", new Watcher());
        factory.setFtplets(ftplets);
        server = factory.createServer();
        server.start();
    }

    void stop() {
        server.stop();
    }

    /** Logs each command, refuses a STOR when the stand-in says so, keeps each stored file. */
    private final class Watcher extends DefaultFtplet {
        @Override
        public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
            cam.record("ftp " + request.getRequestLine());
            return super.beforeCommand(session, request);
        }

        @Override
        public FtpletResult onUploadStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
            if (cam.takeStoreRefusal()) {
                session.write(new DefaultFtpReply(550, "Store refused by the stand-in."));
                return FtpletResult.SKIP;
            }
            return FtpletResult.DEFAULT;
        }

        @Override
        public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
            FtpFile file = session.getFileSystemView().getFile(request.getArgument());
            Object physical = file.getPhysicalFile();
            if (physical instanceof File) {
                Path path = ((File) physical).toPath();
                cam.firmwareStored(path, Files.readAllBytes(path));
            }
            return FtpletResult.DEFAULT;
        }
    }

    /** A user manager that knows the one guest user. */
    private static final class OneUser implements UserManager {
        private final User user;

        OneUser(User user) {
            this.user = user;
        }

        @Override
        public User getUserByName(String name) {
            return user.getName().equals(name) ? user : null;
        }

        @Override
        public String[] getAllUserNames() {
            return new String[] {user.getName()};
        }

        @Override
        public void delete(String name) {
        }

        @Override
        public void save(User user) {
        }

        @Override
        public boolean doesExist(String name) {
            return user.getName().equals(name);
        }

        @Override
        public User authenticate(Authentication authentication) throws AuthenticationFailedException {
            if (authentication instanceof UsernamePasswordAuthentication) {
                UsernamePasswordAuthentication up = (UsernamePasswordAuthentication) authentication;
                if (user.getName().equals(up.getUsername()) && user.getPassword().equals(up.getPassword())) {
                    return user;
                }
            }
            throw new AuthenticationFailedException("Authentication failed");
        }

        @Override
        public String getAdminName() {
            return "admin";
        }

        @Override
        public boolean isAdmin(String name) {
            return false;
        }
    }
}
