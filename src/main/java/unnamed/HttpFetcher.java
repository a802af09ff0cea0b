/*
 * Checks a remote server for an update. When the first byte of the reply is '0', it shows an alert
 * with three commands handled by ActionHandler. checkRemote is synchronized because the connection
 * and both streams live in static fields, which openConnection replaces and the finally block
 * closes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;

import app.Localization;
import app.Settings;
import app.WidgetOptions;

public final class HttpFetcher 
{
	private static ContentConnection conn;
	private static OutputStream os;
	private static InputStream is;
	public static synchronized void checkRemote() throws IOException
	{
		Dialog dialog=null;
		DisplayManager.show(dialog=Dialog.createDefault());
		try
		{
			// The query carries a version string and the HashUtil.md5 result for setting 0.
			openConnection("http://updates.example/"+"?mq=0.11.72"+"&h="+HashUtil.md5(Settings.getString(0)));
			if (is.read()=='0') // plz update
			{
				ActionHandler listener=new ActionHandler();
				Dialog alert=new Dialog(Localization.getString(104),31);
				alert.setCommand(PanelCommand.OPTIONS,1);
				alert.setCommand(PanelCommand.DECLINE,2);
				alert.setCommand(PanelCommand.HOME,3);
				alert.setCommandListener(listener);
				DisplayManager.show(alert);
			}
		}
		catch (IOException e)
		{
			// the connection's own error goes to the caller
			throw e;
		}
		finally
		{
			// This runs on every path and removes the progress dialog, not the alert.
			DisplayManager.dismiss(dialog);
			WidgetOptions.closeQuietly(os);
			WidgetOptions.closeQuietly(is);
			WidgetOptions.closeQuietly(conn);
		}
	}
	private static void openConnection(String url) throws IOException
	{
		WidgetOptions.closeQuietly(os);
		WidgetOptions.closeQuietly(is);
		WidgetOptions.closeQuietly(conn);
		conn=(ContentConnection)Connector.open(url);
		try {Thread.sleep(50);}catch(Exception unused){};
		os=conn.openOutputStream();
		IOException[] exc=new IOException[1];
		InputStream[] stream=new InputStream[1];
		Signal completed=new Signal();
		// the input stream is opened on its own thread so that a stalled connection can time out
		new Thread(new InputOpener(stream,conn,exc,completed)).start();
		// Waits up to 60 seconds while the opener thread fills the one-element arrays; an
		// exception takes priority, and a missing stream counts as a timeout.
		completed.waitFor(60000L);
		if (exc[0]!=null) throw exc[0];
		if (stream[0]==null) throw new IOException("Timeout");
		is=stream[0];
	}
}
