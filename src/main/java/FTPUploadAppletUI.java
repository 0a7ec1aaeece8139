/*
 * Swing applet that lets the user pick an .img file and uploads it through the shared
 * FTPClientExecutor while showing progress. init reads the host, port and credentials from applet
 * parameters. Start validates the choice, reads the target directory from the hosting page through
 * the JavaScript bridge, configures the executor and launches UpLoadThread. That thread starts the
 * executor on yet another thread and polls it once a second until the upload is over or the stop
 * flag is set. The Stop button, the applet's stop(), and an unfinished run all end the wait
 * through that shared flag.
 */
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileFilter;

import netscape.javascript.JSObject;

public class FTPUploadAppletUI extends JApplet {

    private static final long serialVersionUID = -464007122520811422L;
    private JButton btnSelectFile;
    private JButton btnStart;
    private JButton btnStop;
    private JFileChooser fileChooser;
    private JLabel lblFile;
    private JProgressBar progressBar;
    private String hostname;
    private Integer port;
    private String username;
    private String password;
    /**
     * Obtained at construction, which also clears any stop flag left from a previous use.
     */
    private FTPClientExecutor clientExecutor = FTPClientExecutor.getInstance();

    public FTPUploadAppletUI() {
        initComponents();
    }

    /**
     * The applet lifecycle calls this when the page is left; setting the flag ends both the copy
     * loop and the polling loop.
     */
    public void stop() {
        super.stop();
        if (clientExecutor != null) {
            clientExecutor.setStop(true);
        }
    }

    public void init() {
        super.init();
        hostname = getParameter("hostname");
        username = getParameter("username");
        password = getParameter("password");
        // Integer.parseInt throws NumberFormatException when the port parameter is missing or not
        // numeric, so init fails before any upload can start.
        port = Integer.parseInt(getParameter("port"));
    }

    private void initComponents() {
        fileChooser = new JFileChooser();
        btnSelectFile = new JButton();
        btnStop = new JButton();
        progressBar = new JProgressBar();
        // 100 matches the 0–100 range returned by getFinishRateInt.
        progressBar.setMaximum(100);
        btnStart = new JButton();
        lblFile = new JLabel();

        progressBar.setStringPainted(true);

        // Fires when the dialog is approved or cancelled; the handler updates the label only when
        // a file is selected.
        fileChooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fileChooserActionPerformed(evt);
            }
        });
        fileChooser.setAcceptAllFileFilterUsed(false);
        // Accepts only names ending in .img in any case, so "Disk.IMG" passes and "disk.img.bak"
        // does not; directories are rejected as well.
        fileChooser.setFileFilter(new FileFilter() {
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return false;
                }
                if (f.getName().toLowerCase().endsWith(".img")) {
                    return true;
                }
                return false;
            }

            public String getDescription() {
                return ".img";
            }
        });

        btnSelectFile.setText("添加文件");
        btnSelectFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSelectFileActionPerformed(evt);
            }
        });

        btnStop.setText("停止");

        // Disabled until an upload starts; changeBtn toggles it together with the other two
        // buttons.
        btnStop.setEnabled(false);

        btnStart.setText("开始");
        btnStart.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnStartActionPerformed(evt);
            }
        });
        btnStop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnStopActionPerformed(evt);
            }
        });

        lblFile.setText("请选择文件！");

        // One row holds the three buttons, followed by the file label and then the progress bar,
        // which stretches to the full width.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(progressBar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(btnSelectFile)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 60, Short.MAX_VALUE)
                                        .addComponent(btnStart, GroupLayout.PREFERRED_SIZE, 83, GroupLayout.PREFERRED_SIZE)
                                        .addGap(57, 57, 57)
                                        .addComponent(btnStop, GroupLayout.PREFERRED_SIZE, 83, GroupLayout.PREFERRED_SIZE))
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(lblFile, GroupLayout.PREFERRED_SIZE, 350, GroupLayout.PREFERRED_SIZE)
                                        .addGap(0, 0, Short.MAX_VALUE)))
                        .addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(btnSelectFile)
                                .addComponent(btnStart)
                                .addComponent(btnStop))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(lblFile)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 17, Short.MAX_VALUE)
                        .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap()));
    }

    private void btnSelectFileActionPerformed(ActionEvent evt) {
        // The dialog's return value is ignored; Start reads the selection directly from the
        // chooser.
        fileChooser.showOpenDialog(this);
    }

    private void btnStartActionPerformed(ActionEvent evt) {
        progressBar.setValue(0);
        progressBar.setString("");
        // Evaluates a jQuery expression in the hosting page to read the value of the element with
        // id "domain"; Objects.toString keeps a null result as null.
        JSObject win = JSObject.getWindow(this);
        String path = Objects.toString(win.eval("$('#domain').val()"), null);
        File file = fileChooser.getSelectedFile();
        try {
            // Each check shows a dialog and returns before the executor is touched.
            if (file == null) {
                JOptionPane.showMessageDialog(this, "必须选择一个文件", "上传失败", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // A zero-length file would leave fileSize at 0, which the progress methods treat as no
            // progress, so uploadOver could never report completion.
            if (file.length() == 0) {
                JOptionPane.showMessageDialog(this, "所选文件大小为零", "上传失败", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (path == null || path.trim().equals("")) {
                JOptionPane.showMessageDialog(this, "请先选择域", "上传失败", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Resets first so that counters from an earlier upload do not leak into this one, then
            // copies the connection settings onto the shared executor.
            clientExecutor.reset();
            clientExecutor.setUploadFile(file);
            clientExecutor.setFileName(file.getName());
            clientExecutor.setDirectory(path);
            clientExecutor.setHostname(hostname);
            clientExecutor.setPassword(password);
            clientExecutor.setUsername(username);
            clientExecutor.setPort(port);

            // The worker thread keeps the event thread free while polling; the buttons are
            // switched immediately after it starts.
            Thread thread = new Thread(new UpLoadThread());
            thread.start();
            changeBtn(true);
        } catch (Exception ex) {
            Logger.getLogger(FTPUploadAppletUI.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The copy loop notices the flag at its next chunk, but the buttons are re-enabled right away
     * without waiting for it.
     */
    private void btnStopActionPerformed(ActionEvent evt) {
        clientExecutor.setStop(true);
        changeBtn(false);
    }

    /**
     * true locks file selection and Start during an upload and enables Stop; false does the
     * reverse.
     */
    private void changeBtn(boolean isStart) {
        if (isStart) {
            btnStart.setEnabled(false);
            btnSelectFile.setEnabled(false);
            btnStop.setEnabled(true);
        } else {
            btnStart.setEnabled(true);
            btnSelectFile.setEnabled(true);
            btnStop.setEnabled(false);
        }
    }

    private void fileChooserActionPerformed(ActionEvent evt) {
        File file = fileChooser.getSelectedFile();
        if (file != null) {
            lblFile.setText("所选文件：" + file.getPath());
            lblFile.setToolTipText("所选文件：" + file.getPath());
        }
    }

    public static void main(String[] args) {
        try {
            // Uses Nimbus when it is installed; each look-and-feel error is only logged, and
            // startup continues with the default look.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(FTPUploadAppletUI.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(FTPUploadAppletUI.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(FTPUploadAppletUI.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(FTPUploadAppletUI.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Creates the component on the event dispatch thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new FTPUploadAppletUI().setVisible(true);
            }
        });
    }

    private class UpLoadThread implements Runnable {

        public void run() {
            try {
                // The executor runs on its own thread; this thread only polls it.
                Thread t = new Thread(clientExecutor);
                t.start();
                // Ends when the upload completes or stop is set by the Stop button, by applet
                // stop(), or by run() after a failed or partial transfer.
                while (!clientExecutor.uploadOver() && !clientExecutor.getStop()) {
                    progressBar.setValue(clientExecutor.getFinishRateInt());
                    progressBar.setString("已完成:" + clientExecutor.getFinishRateStr());
                    // The one-second sleep sets the refresh rate; an InterruptedException skips
                    // the button reset below.
                    TimeUnit.SECONDS.sleep(1);
                }
                // Only a full upload sets 100; after a stop, the bar keeps its last polled value.
                if (clientExecutor.uploadOver()) {
                    progressBar.setValue(100);
                    progressBar.setString("已完成");
                }
                changeBtn(false);
            } catch (InterruptedException ex) {
                Logger.getLogger(FTPUploadAppletUI.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
