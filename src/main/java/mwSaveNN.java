/*
 * Does all its work from init. Applet parameters supply a proposed file name, a download URL, a
 * cookie, two redirect URLs and a background colour. init builds a Save dialog through a
 * privileged action, showTarget lets the user pick a target path with it, and saveAttachment
 * streams the URL's body into that file. The browser goes to the success page only when
 * saveAttachment returns 1, and to the cancel page on any other result or when no path was chosen.
 * Errors along the way are stored in g_szMsg, which paint draws on the applet.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Applet that saves an attachment to a local file
 *
 */
public class mwSaveNN extends Applet {
	
    /**
     * Save dialog shared by init and showTarget; if it is still null when showTarget runs,
     * showTarget returns the empty string and init goes to the cancel page.
     */
    FileDialog fd;
    /**
     * Holds the latest error text, prefixed with the step where it occurred; each later error
     * overwrites it.
     */
    String g_szMsg = "";
    
    public void init() {
        
        System.out.println( "init" );

        // Reset so that the null check below builds a new dialog on every init.
        fd = null;
        
        System.out.println( "parameters" );
        String szTargetFile = this.getParameter("szFile");
        System.out.println( szTargetFile );

        String szAtt = this.getParameter("szUrl");
        System.out.println( szAtt );

        String szOkPage = this.getParameter("szRed");
        System.out.println( szOkPage );

        String szKoPage = this.getParameter("szCancel");
        System.out.println( szKoPage );

        // Sent unchanged as the Cookie header of the download request.
        String szCookie = this.getParameter("szCookie");

        try {
            // A missing or malformed bgColor, such as one shorter than six characters, throws in
            // stringToColor, keeps the default background and records Init 1.
            String szBgColor = this.getParameter("bgColor");
            this.setBackground( stringToColor(szBgColor) );
        }
        catch (Exception e) {
            g_szMsg = "Init 1.-" + e.getMessage() ;
        }

        try {
            if ( fd == null ) {
                // Built through doPrivileged so that the dialog and its Frame are created under
                // this code's own permissions.
                fd = (FileDialog) AccessController.doPrivileged(new mwPriviledgeFileDlg());
            }
        }
        catch (Exception e) {
            g_szMsg = "Init 2.-" + e.getMessage() ;
        }

        System.out.println( "getting target" );
        // An empty result means the user cancelled or the dialog could not be used.
        String szTarget = showTarget( szTargetFile);
        System.out.println( "target: " + szTarget );

        int iRet = 0;
        if ( szTarget.length() > 0 ) {
            System.out.println( "saving" );
            iRet = saveAttachment( szAtt, szTarget, szCookie );
            System.out.println( "iRet: " + iRet );

            // Only 1 counts as success; every negative code from saveAttachment leads to the
            // cancel page.
            if ( iRet == 1 ) {
                try {
                    //goto success page
                    URL urlOk = new URL( szOkPage );
                    // A missing or malformed szOkPage throws in the URL constructor, so the page
                    // stays where it is and Init 3 is recorded.
                    getAppletContext().showDocument( urlOk );
                } catch ( Exception e ) {
                    g_szMsg = "Init 3.-" + e.getMessage() ;
                }

            } 
            else {
                try {
                    URL urlKo = new URL( szKoPage );
                    getAppletContext().showDocument( urlKo );
                } catch ( Exception e ) {
                    g_szMsg = "Init 4.-" + e.getMessage() ;
                }
            }
        }
        else {
            try {
                URL urlKo = new URL( szKoPage );
                getAppletContext().showDocument( urlKo );
            } catch ( Exception e ) {
                g_szMsg = "Init 4.-" + e.getMessage() ;
            }
        }
    }

    /**
     * Shows the Save dialog with FName proposed and joins the chosen directory and file, adding
     * the platform separator when the directory lacks a trailing one: directory C:\docs and file
     * a.txt on Windows give C:\docs\a.txt. Returns the empty string when the user cancels (getFile
     * gives null), when fd is null, or on any error.
     */
    public String showTarget( String FName ) {

        System.out.println( "showTarget" );

        String szRet = "";
        String szFSepar = "";
        String szFile = "";
        String szFDir = "";

        try {
            //Show the dialog
            if ( szFSepar == "" && szFile == "" && szFDir == "" ) {
                fd.setDirectory( ".\\" );
                fd.setLocation( 50, 50 );
                fd.setFile( FName );
                // A FileDialog is modal, so setVisible blocks until the user closes it, and
                // getFile and getDirectory below read the choice just made.
                fd.setVisible( true );

                // The system property is read inside doPrivileged because reading properties can
                // be subject to a security check.
                szFSepar = (String)AccessController.doPrivileged( new PrivilegedAction() {
                            public Object run() {
                                return System.getProperty("file.separator");
                            }
                        } );

                szFile = fd.getFile();
                szFDir = fd.getDirectory();
            }
        } catch ( Exception e ) {
            g_szMsg = "showTarget 1.-" + e.getMessage() ;
        }

        try {
            // An empty directory string, left when the dialog step failed, makes charAt(-1) throw;
            // the catch then turns that into an empty result.
            if ( szFDir != null && szFDir.charAt(szFDir.length()-1) != szFSepar.charAt(0) ) {
                szFDir += szFSepar;
            }
            if ( szFile != null && szFDir != null && ( ! szFile.equals( "" ) ) ) {
                szRet = szFDir + szFile;
            }
            else {
                szRet = "";
            }
        }
        catch ( Exception e ) {
            szRet = "";
        }
        System.out.println( szFDir );
        System.out.println( szFile );
        System.out.println( szRet );

        return szRet;
    }

    
    /**
     * Draws the latest recorded error at the top left; it is blank while nothing has failed.
     */
    public void paint(Graphics g) {
        g.drawString( g_szMsg, 10, 10 );
    }
    
	
	/** 
     * Saves an attachment to a local pc file and returns a status
   	 *
     * @param szUrlAtt The url to the attachment
     * @param szTarget The name of the local file
	 * @param szCookie Cookie to be passed with the http request
	 * @return Returns 1 if the method end correctly
	 */
    public int saveAttachment( String szUrlAtt, String szTarget, String szCookie ) {
		System.out.println( "saveAttachment" );

        System.out.println( szUrlAtt );
        System.out.println( szTarget );

        URL lUrl;
		URLConnection con;
		BufferedInputStream lInput = null;
		FileOutputStream lFile = null;
		BufferedOutputStream lOutput;
        // Chunk size for the copy loop; each read moves at most this many bytes.
        int iBuffLen = 2048;

        try {

            //Open the connexion with the attachment
            lUrl = new URL( szUrlAtt );
			// The remote stream is opened before the local file is created, so a failed request
			// ends in -5 and no target file is created.
			con = lUrl.openConnection();
            //Set the needed properties for the new connexion
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
            //Pass the cookie along with the request
            con.setRequestProperty( "Cookie", szCookie );

            //exec server object
			lInput = new BufferedInputStream( con.getInputStream() );

            // lFile is always null at this point; a failure to open the file arrives wrapped in a
            // RuntimeException, so it is handled by the last catch and returns -6 rather than -4.
            if ( lFile == null ) {
                lFile = (FileOutputStream)AccessController.doPrivileged( new mwPriviledgeFile( szTarget ) );
            }

            lOutput = new BufferedOutputStream( lFile );

            int bytes = 0;
            byte[] buff = new byte[iBuffLen];
            // read returns -1 only at end of stream; each chunk is written with its actual length,
            // so a final short read of 500 bytes writes exactly 500.
            while( ( bytes = lInput.read( buff, 0, iBuffLen) ) != -1 ){
                System.out.println( "bytes read: " + bytes );
                lOutput.write( buff, 0, bytes);
            }

            //close streams
            lInput.close();
            // Closing the buffered stream flushes its remaining bytes to the file; the finally
            // block closes lFile and lInput again afterwards.
            lOutput.close();
            return 1;
            
		}
		
		catch( MalformedURLException e ){
            // Each failure maps to its own negative code, -1 to -6. FileNotFoundException is
            // caught ahead of its parent IOException, and MalformedURLException and
            // ProtocolException, also IOException subclasses, come before it as well.
            g_szMsg = "SaveAtt 1.-" + e.getMessage() ;
			System.out.println(e.getMessage());
			return -1;
		}
		
		catch( ProtocolException e ){
            g_szMsg = "SaveAtt 2.-" + e.getMessage() ;
			System.out.println(e.getMessage());
			return -2;
		}
		
		catch( SecurityException e ){
            g_szMsg = "SaveAtt 3.-" + e.getMessage() ;
			System.out.println(e.getMessage());
			return -3;
		}
		
		catch( FileNotFoundException e ){
            g_szMsg = "SaveAtt 4.-" + e.getMessage() ;
			System.out.println(e.getMessage());
			return -4;
		}
		
		catch( IOException e ){
            g_szMsg = "SaveAtt 5.-" + e.getMessage() ;
			System.out.println(e.getMessage());
			return -5;
		}

		catch( Exception e ){
            g_szMsg = "SaveAtt 6.-" + e.getMessage() ;
			System.out.println(e.getMessage());
			return -6;
		}

        finally {
            //close streams left open by an error
            try {
                // Runs after success and failure alike, closing whatever was opened before an
                // error, such as the input stream when the file could not be created.
                if ( lFile != null ) lFile.close();
                if ( lInput != null ) lInput.close();
            } catch ( IOException e ) {
            }
        }
	}

    /**
     * Returns a java color given a string value
     * @param s The string value of the color in format rrggbb
     *
     * @return The java color
     *
     */
    private Color stringToColor( String s ){
		// Each pair of hex digits becomes one channel from 0 to 255, so ff8000 gives red 255,
		// green 128 and blue 0. Fewer than six characters throw StringIndexOutOfBoundsException,
		// and non-hex digits throw NumberFormatException.
		int i1 = Integer.decode( "0x" + s.substring(0,2)).intValue();
		int i2 = Integer.decode( "0x" + s.substring(2,4)).intValue();
		int i3 = Integer.decode("0x" + s.substring(4,6)).intValue();
		return new Color( i1, i2, i3 );
	}
}
