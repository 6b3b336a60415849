/*
 * Opens the named file for writing inside a PrivilegedAction and returns the FileOutputStream; a
 * failure to open is rethrown as a RuntimeException wrapping the cause.
 */
import java.io.FileOutputStream;
import java.security.PrivilegedAction;

class mwPriviledgeFile implements PrivilegedAction {

    String szFile;

    public mwPriviledgeFile( String s ) {
        szFile = s;
    }
    public Object run() {
        FileOutputStream lFile = null;

        try {
            lFile = new FileOutputStream( szFile );
        }
        catch (Exception e ) {
            //hand the cause on to the caller
            throw new RuntimeException( e );
        }
        return lFile;
    }
}
