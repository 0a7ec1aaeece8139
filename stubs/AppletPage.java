/*
 * Stand-in for the web page and the browser with the Java Plug-in that host the applet FTPUploadAppletUI.
 * It takes the applet's params as name=value arguments, shows the page's #domain field beside the applet,
 * answers the applet's JSObject calls from that field, and starts and stops the applet as a browser does.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import netscape.javascript.JSObject;

public class AppletPage extends JFrame {

    private static final long serialVersionUID = 1L;
    private static final Pattern VAL = Pattern.compile("\\$\\('#(\\w+)'\\)\\.val\\(\\)");
    final Map<String, JTextField> fields = new HashMap<String, JTextField>();
    final Applet applet;

    public AppletPage(final Applet applet, final Map<String, String> params) {
        super("FTPUploadAppletUI");
        this.applet = applet;
        JTextField domain = new JTextField(20);
        fields.put("domain", domain);
        JPanel top = new JPanel();
        top.add(new JLabel("#domain"));
        top.add(domain);
        add(top, BorderLayout.NORTH);
        add(applet, BorderLayout.CENTER);
        JSObject.register(applet, new JSObject() {
            public Object eval(String script) {
                Matcher m = VAL.matcher(script);
                // Only scripts of the form $('#name').val() for a known field are answered, and
                // anything else throws, whereas a browser runs any script.
                if (!m.matches() || !fields.containsKey(m.group(1))) {
                    throw new IllegalArgumentException("the page runs no such script: " + script);
                }
                return fields.get(m.group(1)).getText();
            }
        });
        applet.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }

            // The document base, code base and applet context are null in this stub, where a
            // browser gives the page's URL, the applet's URL and a live context.
            public URL getDocumentBase() {
                return null;
            }

            public URL getCodeBase() {
                return null;
            }

            public String getParameter(String name) {
                return params.get(name);
            }

            public AppletContext getAppletContext() {
                return null;
            }

            public void appletResize(int width, int height) {
            }
        });
        applet.init();
        applet.start();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
            }
        });
        pack();
        setVisible(true);
    }

    static AppletPage open(String... args) {
        Map<String, String> params = new HashMap<String, String>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            params.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        return new AppletPage(new FTPUploadAppletUI(), params);
    }

    public static void main(final String[] args) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                open(args);
            }
        });
    }
}
