/*
 * Tests FTPUploadAppletUI hosted by AppletPage, whose domain field names the remote directory
 * under the demo user's home. The tests work the Swing UI as a user would. find locates
 * components, and buttons by their label text. click posts a press to the event thread so that a
 * modal dialog it opens does not block the test. await polls the open windows until a chooser or
 * message pane shows. Assertions read button states, the label, the progress bar and the server's
 * files.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The applet, hosted in the page stand-in, against an embedded FTP server. */
class FTPUploadAppletUITest {

    @TempDir
    File dir;
    EmbeddedFtpServer ftp;
    File img;
    byte[] bytes;
    AppletPage page;

    @BeforeEach
    void openPage() throws Exception {
        ftp = new EmbeddedFtpServer(dir);
        img = new File(dir, "disk.img");
        bytes = EmbeddedFtpServer.randomFile(img);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // The page is built on the event thread because its constructor creates Swing
                // components and calls the applet's init and start. The parameters point the
                // applet at the embedded server.
                page = AppletPage.open("hostname=127.0.0.1", "port=" + ftp.port, "username=demo", "password=secret");
                page.fields.get("domain").setText("site");
            }
        });
    }

    @AfterEach
    void closePage() throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // Sending WINDOW_CLOSING, rather than calling dispose, runs the page's listener,
                // which stops and destroys the applet before the server is stopped.
                page.dispatchEvent(new WindowEvent(page, WindowEvent.WINDOW_CLOSING));
            }
        });
        ftp.server.stop();
    }

    private static <T> T find(Container root, Class<T> type, String text) {
        for (Component child : root.getComponents()) {
            // A non-null text is compared through AbstractButton, so callers pass text only for
            // button types. With null, the first instance of type in depth-first order is
            // returned.
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private JButton button(String text) {
        return find(page.applet, JButton.class, text);
    }

    /** Waits for a component in a window that shows, such as a dialog. */
    private static <T> T await(Class<T> type) throws Exception {
        // Up to 100 polls of 100 ms, about ten seconds, over every showing window, because a modal
        // dialog is its own window and not part of the page.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                T found = window.isShowing() ? find(window, type, null) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shows");
    }

    /** Clicks as a person does: a dialog that the click opens stays open. */
    private void click(final String text) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // invokeLater returns at once, whereas invokeAndWait would block the test until
                // any modal dialog opened by the click is closed.
                button(text).doClick(0);
            }
        });
    }

    private void choose(final File file) throws Exception {
        click("添加文件");
        final JFileChooser chooser = await(JFileChooser.class);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                chooser.setSelectedFile(file);
                // approveSelection makes the applet's pending open dialog return with this file
                // selected.
                chooser.approveSelection();
            }
        });
    }

    /** Clicks 开始, closes the error dialog that it opens and answers its message. */
    private String refusal() throws Exception {
        click("开始");
        final JOptionPane pane = await(JOptionPane.class);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // Disposing the dialog's window ends the applet's modal wait, and the pane can
                // still be read for the checks below.
                SwingUtilities.getWindowAncestor(pane).dispose();
            }
        });
        assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());
        assertTrue(button("开始").isEnabled());
        assertFalse(button("停止").isEnabled());
        return pane.getMessage().toString();
    }

    @Test
    void pageShowsTheAppletAndChoosingAnImgShowsItsPath() throws Exception {
        JLabel label = find(page.applet, JLabel.class, null);
        assertEquals("请选择文件！", label.getText());
        assertFalse(button("停止").isEnabled());
        choose(img);
        assertEquals("所选文件：" + img.getPath(), label.getText());
    }

    @Test
    void startUploadsTheFileIntoTheDomainDirectory() throws Exception {
        choose(img);
        // The first attempt names a directory the server lacks. The loop gives the applet up to
        // five seconds to fail and disable 停止, and the check shows the home gained nothing.
        page.fields.get("domain").setText("missing");
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                button("开始").doClick(0);
            }
        });
        for (int i = 0; i < 50 && button("停止").isEnabled(); i++) {
            Thread.sleep(100);
        }
        assertTrue(button("开始").isEnabled());
        assertFalse(button("停止").isEnabled());
        assertArrayEquals(new String[] {"site"}, ftp.site.getParentFile().list());
        page.fields.get("domain").setText("site");
        click("开始");
        JProgressBar bar = find(page.applet, JProgressBar.class, null);
        File uploaded = new File(ftp.site, "disk.img");
        // Polls up to 300 times at 100 ms until all three conditions hold together. The assertions
        // after the loop report whichever was not reached.
        for (int i = 0; i < 300 && !("已完成".equals(bar.getString()) && uploaded.length() == bytes.length && !button("停止").isEnabled()); i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(bytes, Files.readAllBytes(uploaded.toPath()));
        assertEquals(100, bar.getValue());
        assertEquals("已完成", bar.getString());
        assertTrue(button("开始").isEnabled());
        assertTrue(button("添加文件").isEnabled());
        assertFalse(button("停止").isEnabled());
    }

    @Test
    void startRefusesWithoutAFileAnEmptyFileOrADomain() throws Exception {
        assertEquals("必须选择一个文件", refusal());
        File empty = new File(dir, "empty.img");
        empty.createNewFile();
        choose(empty);
        assertEquals("所选文件大小为零", refusal());
        choose(img);
        // A domain made of one space is expected to be refused just like a missing domain.
        page.fields.get("domain").setText(" ");
        assertEquals("请先选择域", refusal());
        assertEquals(0, ftp.site.list().length);
    }

    @Test
    void stopAndLeavingThePageStopTheUpload() throws Exception {
        choose(img);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                button("开始").doClick(0);
                // Both clicks run in one event-thread task, so 停止 is pressed before the event
                // thread handles anything that the start posts.
                button("停止").doClick(0);
            }
        });
        assertTrue(button("开始").isEnabled());
        assertFalse(button("停止").isEnabled());
        // The sleep gives an upload that missed the stop time to keep writing, which would make
        // the length check fail.
        Thread.sleep(2000);
        assertTrue(new File(ftp.site, "disk.img").length() < bytes.length);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                button("开始").doClick(0);
                // Closing right after a new start checks that the listener's stop and destroy also
                // halt a running upload.
                page.dispatchEvent(new WindowEvent(page, WindowEvent.WINDOW_CLOSING));
            }
        });
        Thread.sleep(2000);
        assertTrue(new File(ftp.site, "disk.img").length() < bytes.length);
    }
}
