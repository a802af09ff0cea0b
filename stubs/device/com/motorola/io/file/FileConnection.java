// Compile-only stand-in for a device file API that no registry serves.
// FileConnectionWrapper looks for it with Class.forName; it is never on the run or test classpath.
package com.motorola.io.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

public interface FileConnection extends Connection
{
  InputStream openInputStream() throws IOException;
  OutputStream openOutputStream() throws IOException;
  OutputStream openOutputStream(long offset) throws IOException;
  Enumeration list() throws IOException;
  Enumeration list(String filter, boolean includeHidden) throws IOException;
  void delete() throws IOException;
  String getURL();
  String getName();
  boolean exists();
  long fileSize() throws IOException;
  void create() throws IOException;
  boolean mkdir() throws IOException;
  void setFileConnection(String path) throws IOException;
}
