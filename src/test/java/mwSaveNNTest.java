/*
 * Runs mwSaveNN end to end without a browser. A local HttpServer on a free loopback port serves a
 * fixed 5000-byte body at /att and records each request's Cookie header. A dynamic proxy answers
 * getParameter from the params map and records every showDocument URL. setUp starts the server
 * before url() is read into szUrl. Each test then calls init, saveAttachment or showTarget and
 * checks the written file, the recorded cookies and pages, or g_szMsg.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs mwSaveNN as a page would: parameters from a stub, attachment from a local http server
 */
public class mwSaveNNTest {

    /** applet whose target is picked by the test instead of the modal dialog */
    static class TestApplet extends mwSaveNN {
        /**
         * Path returned in place of the dialog's answer; the cancel test leaves it at its initial
         * value and expects no request and the szCancel page.
         */
        String szPick = "";
        public String showTarget( String FName ) {
            return szPick;
        }
    }

    HttpServer server;
    /**
     * Filled in setUp from a seeded Random, so the body is the same on every run; its length is
     * sent as the content length.
     */
    byte[] att = new byte[5000];
    /**
     * With 200 the handler sends the body; any other status sends -1 as the length, so the
     * response has no body.
     */
    int iStatus = 200;
    /**
     * One entry per request; getFirst gives null when the request has no Cookie header.
     */
    List<String> cookies = new ArrayList<String>();
    List<URL> shown = new ArrayList<URL>();
    Map<String, String> params = new HashMap<String, String>();
    TestApplet applet = new TestApplet();
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    File target;

    @Before
    public void setUp() throws Exception {
        new Random( 7 ).nextBytes( att );
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( "/att", ex -> {
            cookies.add( ex.getRequestHeaders().getFirst( "Cookie" ) );
            ex.sendResponseHeaders( iStatus, iStatus == 200 ? att.length : -1 );
            if ( iStatus == 200 ) {
                try ( OutputStream out = ex.getResponseBody() ) {
                    out.write( att );
                }
            }
            // Needed for non-200 replies, where the body stream is never opened and closed by the
            // try block.
            ex.close();
        } );
        server.start();
        target = new File( dir.getRoot(), "doc.bin" );

        params.put( "szFile", "doc.bin" );
        params.put( "szUrl", url() );
        params.put( "szCookie", "JSESSIONID=abc123" );
        params.put( "szRed", "http://127.0.0.1/ok.html" );
        params.put( "szCancel", "http://127.0.0.1/ko.html" );
        params.put( "bgColor", "ffcc00" );
        // one proxy is both the stub and the context: parameters in, showDocument recorded
        Object host = Proxy.newProxyInstance( getClass().getClassLoader(),
                new Class[] { AppletStub.class, AppletContext.class }, ( p, m, a ) -> {
                    switch ( m.getName() ) {
                    case "getParameter": return params.get( a[0] );
                    // Returning the proxy itself makes the context calls reach the same handler.
                    case "getAppletContext": return p;
                    case "showDocument": shown.add( (URL) a[0] ); return null;
                    default: return null;
                    }
                } );
        // The stub must be set before init so that getParameter reaches the params map.
        applet.setStub( (AppletStub) host );
    }

    @After
    public void tearDown() {
        // Stops without delay, freeing the port for the next test's server.
        server.stop( 0 );
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/att";
    }

    @Test
    public void savesAttachmentAndGoesToOkPage() throws Exception {
        applet.szPick = target.getPath();
        applet.init();
        assertArrayEquals( att, Files.readAllBytes( target.toPath() ) );
        // Exactly one request was made, and it carried the szCookie value as its Cookie header.
        assertEquals( "[JSESSIONID=abc123]", cookies.toString() );
        assertEquals( "[http://127.0.0.1/ok.html]", shown.toString() );
    }

    @Test
    public void cancelGoesToCancelPageWithoutRequest() {
        applet.init();
        assertEquals( "[http://127.0.0.1/ko.html]", shown.toString() );
        assertTrue( cookies.isEmpty() );
    }

    @Test
    public void failedDownloadGoesToCancelPageWithMessage() {
        iStatus = 404;
        applet.szPick = target.getPath();
        applet.init();
        assertEquals( "[http://127.0.0.1/ko.html]", shown.toString() );
        // The message doubles as the failure text, so a wrong prefix shows the whole message.
        assertTrue( applet.g_szMsg, applet.g_szMsg.startsWith( "SaveAtt 4.-" ) );
    }

    @Test
    public void saveAttachmentErrorCodes() throws Exception {
        String szTarget = target.getPath();
        // A string that is not a URL yields -1.
        assertEquals( -1, applet.saveAttachment( "no url", szTarget, "" ) );
        int iPort;
        // Binding and then closing frees a port that nothing listens on, so the connection is
        // refused and -5 is expected.
        try ( ServerSocket s = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) ) {
            iPort = s.getLocalPort();
        }
        assertEquals( -5, applet.saveAttachment( "http://127.0.0.1:" + iPort + "/att", szTarget, "" ) );
        // The parent directory does not exist, so creating the target fails with -6.
        assertEquals( -6, applet.saveAttachment( url(), new File( dir.getRoot(), "none/doc.bin" ).getPath(), "" ) );
    }

    @Test
    public void showTargetJoinsDirectoryAndFile() {
        String[] answer = { "/tmp/dl", "doc.bin" };
        mwSaveNN real = new mwSaveNN();
        // the user's answer, without the modal wait
        real.fd = new FileDialog( new Frame() ) {
            public void setVisible( boolean b ) {
            }
            public String getDirectory() {
                return answer[0];
            }
            public String getFile() {
                return answer[1];
            }
        };
        // Directory and file are joined with the platform separator.
        assertEquals( "/tmp/dl" + File.separator + "doc.bin", real.showTarget( "doc.bin" ) );
        answer[1] = null;
        // A null file name makes showTarget return an empty path.
        assertEquals( "", real.showTarget( "doc.bin" ) );
    }

    @Test
    public void backgroundColorFromParameter() {
        applet.init();
        // The hex string ffcc00 gives red 255, green 204, blue 0.
        assertEquals( new Color( 255, 204, 0 ), applet.getBackground() );
        params.remove( "bgColor" );
        applet.init();
        // Without bgColor, init records an Init error and goes to the cancel page again, so each
        // of the two init calls added one page.
        assertTrue( applet.g_szMsg, applet.g_szMsg.startsWith( "Init 1.-" ) );
        assertEquals( "[http://127.0.0.1/ko.html, http://127.0.0.1/ko.html]", shown.toString() );
    }
}
