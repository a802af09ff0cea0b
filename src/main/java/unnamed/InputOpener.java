/*
 * Opens a connection's input stream on its own thread and reports back through single-slot arrays:
 * streams[0] gets the stream, errors[0] an IOException. The latch is released after success, an
 * IOException or an OutOfMemoryError; in the last case an alert is shown and neither slot is set.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.InputConnection;

import app.Localization;

/** Открытие потока ввода в отдельном потоке с сигналом по завершении. */
final class InputOpener implements Runnable {
	private final InputConnection connection;
	private final InputStream[] streams;
	private final IOException[] errors;
	private final Signal latch;
	
	InputOpener(InputStream[] streams, InputConnection connection, IOException[] errors, Signal latch) {
		this.streams = streams;
		this.connection = connection;
		this.errors = errors;
		this.latch = latch;
	}

	public final void run() {
		try {
			streams[0] = connection.openInputStream();
		} catch (IOException e) {
			errors[0] = e;
		} catch (OutOfMemoryError e) {
			DisplayManager.showAlert(Localization.getString(128));
		}
		latch.release();
	}
}
