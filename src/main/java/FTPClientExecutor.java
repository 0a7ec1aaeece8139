/*
 * Uploads one local file to an FTP server on a worker thread and exposes progress counters that
 * another thread polls. A single shared instance holds the connection settings and the file, which
 * callers fill in through setters after calling reset. run() calls upLoad, which connects, changes
 * to the target directory and asks the server how large the remote file already is. It then either
 * stores a new file or appends from that size onward. Both copy loops advance currentSize after
 * each chunk and check the volatile stop flag, so another thread can watch progress or end the
 * transfer while it runs.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPReply;

public final class FTPClientExecutor implements Runnable {

    private File uploadFile;
    private String fileName;
    private String directory;
    private String hostname;
    private String username;
    private String password;
    private Integer port;
    /**
     * Volatile because one thread sets it and the upload thread reads it between chunks; run()
     * also sets it when the transfer ends unfinished, which tells the poller to stop waiting.
     */
    private volatile Boolean stop = false;
    /**
     * Written by the upload thread and read by the polling thread, so both counters are volatile;
     * fileSize is the denominator of every progress figure.
     */
    private volatile Long fileSize = 0L;
    private volatile Long currentSize = 0L;
    private Long remainSize = 0L;

    /**
     * Clears stop on the shared instance so that a halt requested for an earlier upload does not
     * end the next one.
     */
    public static FTPClientExecutor getInstance() {
        executor.stop = false;
        return executor;
    }

    public String getFinishRateStr() {
        Double tmpfileSize = fileSize * 1.0;
        Double tmpCurrentSize = currentSize * 1.0;

        // A zero in either size returns the zero string before any division; otherwise 1,048,576
        // of 4,194,304 bytes gives "25.00%".
        if (tmpfileSize == 0 || tmpCurrentSize == 0) {
            return "0.00%";
        } else {
            return String.format("%1$.2f%%", (tmpCurrentSize / tmpfileSize) * 100);
        }
    }

    public Integer getFinishRateInt() {
        Double tmpfileSize = fileSize * 1.0;
        Double tmpCurrentSize = currentSize * 1.0;

        if (tmpfileSize == 0 || tmpCurrentSize == 0) {
            return 0;
        } else {
            // intValue truncates, so 99.9 becomes 99 and the result reaches 100 only when every
            // byte has been counted.
            return new Double((tmpCurrentSize / tmpfileSize) * 100).intValue();
        }
    }

    public Boolean uploadOver() {
        // Before the first chunk is counted both values are zero, and that state is not treated as
        // finished.
        if (fileSize == 0 || currentSize == 0) {
            return Boolean.FALSE;
        }
        // equals compares the Long values; == on boxed Longs would compare object identity for
        // values outside the small cache.
        return fileSize.equals(currentSize);
    }

    /**
     * Clears only the per-upload state; hostname, username, password and port keep their values.
     */
    public void reset() {
        this.stop = false;
        this.fileSize = 0L;
        this.currentSize = 0L;
        this.fileName = "";
        this.uploadFile = null;
        this.remainSize = 0L;
        this.directory = "";
    }

    /**
     * Exceptions are logged rather than rethrown, so the check below still runs after any failure.
     */
    public void run() {
        try {
            upLoad(uploadFile, fileName, directory, hostname, username, password, port);
        } catch (Exception ex) {
            Logger.getLogger(FTPClientExecutor.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (!uploadOver()) {
            stop = true;// 上传失败或未传完时结束界面的等待
        }
    }
    private static FTPClientExecutor executor = new FTPClientExecutor();
    private FTPClient ftpClient;

    private FTPClientExecutor() {
    }

    /**
     * The connection is closed in the finally block whether the transfer succeeds, is stopped or
     * throws.
     */
    private void upLoad(File uploadFile, String fileName, String remoteRoot, String hostname, String username, String password, Integer port) throws Exception {
        if (uploadFile == null || fileName == null) {
            throw new NullPointerException("上传文件和文件名参数不能为空");
        }
        try {
            ftpClient = getFTPClient(hostname, username, password, port);
            if (!ftpClient.changeWorkingDirectory(remoteRoot)) {// 跳转到指定的目录
                throw new IllegalArgumentException(String.format("目录[%1$s]不存在", remoteRoot));
            }
            Long existsFileSize = getFileSize(ftpClient, fileName);

            // -1 is the marker getFileSize returns when the server reports no usable size, so that
            // case is treated as a new file.
            if (existsFileSize.equals(-1L)) {
                uploadNewFile(uploadFile, fileName);
            } else {
                uploadOldFile(uploadFile, existsFileSize, fileName);
            }
            // Reads the server's final reply for the transfer, which arrives after the data stream
            // has been closed by the copy method; a negative reply becomes an IOException carrying
            // the reply text.
            if (!ftpClient.completePendingCommand()) {
                throw new IOException(ftpClient.getReplyString());
            }
        } finally {
            closeFTPClient();
        }
    }

    /**
     * disconnect sits in finally so the socket is closed even if logout throws.
     */
    private void closeFTPClient() throws IOException {
        if (ftpClient != null) {
            try {
                ftpClient.logout();
            } finally {
                ftpClient.disconnect();
            }
        }
    }

    /**
     * 链接FTP服务器
     *
     * @throws SocketException
     * @throws IOException
     */
    private static FTPClient getFTPClient(String hostname, String username, String password, Integer port)
            throws SocketException, IOException {
        FTPClient ftpClient = new FTPClient();
        //设置编码
        ftpClient.setControlEncoding("UTF-8");
        // Sets a local mode that applies to the data connections opened later, so it can be called
        // before connect.
        ftpClient.enterLocalPassiveMode();
        FTPClientConfig config = new FTPClientConfig();
        //设置服务器语言为中文
        config.setServerLanguageCode("zh");
        //应用配置
        ftpClient.configure(config);
        ftpClient.connect(hostname, port);
        ftpClient.login(username, password);
        // The return value of login is not read; instead, the reply code of the last command
        // (login) decides success.
        int replyCode = ftpClient.getReplyCode();
        //判断连接成功与否
        if (!FTPReply.isPositiveCompletion(replyCode)) {
            ftpClient.disconnect();
            throw new IllegalArgumentException(String.format("username[%1$s]连接[%2$s:%3$s]失败", username, hostname, port));
        }
        //以二进制方式传输
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        return ftpClient;
    }

    /**
     * PS：FTPReply.FILE_UNAVAILABLE代表文件不可用，当查询文件信息时，用此变量-1，
     */
    private Long getFileSize(FTPClient ftpClient, String filename) throws Exception {
        int code = ftpClient.sendCommand("size " + filename);
        // A positive reply to SIZE such as "213 1048576" is split on whitespace, and the second
        // token is parsed as the byte count; 550 or any non-positive code yields -1.
        if (FTPReply.FILE_UNAVAILABLE != code && FTPReply.isPositiveCompletion(code)) {
            String msg = ftpClient.getReplyString();
            return Long.parseLong(msg.split("\\s")[1]);
        } else {
            return -1L;
        }
    }

    private void uploadNewFile(File uploadFile, String fileName) throws Exception {
        FileInputStream input = null;
        OutputStream outputStream = null;
        try {
            // Null means the server refused the store command, and the method stops before opening
            // the local file.
            outputStream = ftpClient.storeFileStream(fileName);
            if (outputStream == null) {
                throw new IllegalArgumentException("上传失败，可能没有权限！");
            }
            input = new FileInputStream(uploadFile);
            // Set before copying so that the poller has a denominator as soon as the first chunk
            // is counted.
            setFileSize(uploadFile.length());//set file size.
            byte[] bytes = new byte[1024 * 1024 * 4] ;
            int len = 0;
            while ((len = input.read(bytes)) != -1) {
                // Checked after a read and before the write, so the chunk just read is dropped
                // when stopping and currentSize counts only written bytes.
                if (getStop()) {
                    break;
                }
                outputStream.write(bytes, 0, len);
                setCurrentSize(getCurrentSize() + len);
            }
        } finally {
            if (input != null) {
                input.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    private void uploadOldFile(File uploadFile, Long existsSize, String fileName) throws Exception {
        OutputStream outputStream = null;
        RandomAccessFile raf = null;
        try {
            //告诉ftp从哪开始读取文件,如果没有设置，默认从0开始
            ftpClient.setRestartOffset(existsSize);
            outputStream = ftpClient.appendFileStream(fileName);
            if (outputStream == null) {
                throw new IllegalArgumentException("上传失败，可能没有权限！");
            }

            setFileSize(uploadFile.length());//set file size.
            // Progress starts at the bytes already on the server: with 1,000,000 of 3,000,000
            // present, the bar shows 33.33% before the first chunk.
            setCurrentSize(existsSize);
            //读取客户端文件内容并输出到服务器端
            raf = new RandomAccessFile(uploadFile, "r");
            //跳过已经读取的部份
            raf.seek(existsSize);
            byte[] bytes = new byte[1024 * 1024 * 4];
            int len = 0;
            while ((len = raf.read(bytes)) != -1) {
                if (getStop()) {
                    break;
                }
                outputStream.write(bytes, 0, len);
                // Flushes each chunk out before the counter is advanced.
                outputStream.flush();
                setCurrentSize(getCurrentSize() + len);
            }
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
            if (raf != null) {
                raf.close();
            }
        }
    }

    public File getUploadFile() {
        return uploadFile;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDirectory() {
        return directory;
    }

    public Boolean getStop() {
        return stop;
    }

    public void setStop(Boolean stop) {
        this.stop = stop;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public void setUploadFile(File uploadFile) {
        this.uploadFile = uploadFile;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public Long getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(Long currentSize) {
        this.currentSize = currentSize;
    }

    public Long getRemainSize() {
        return remainSize;
    }

    public void setRemainSize(Long remainSize) {
        this.remainSize = remainSize;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }
}
