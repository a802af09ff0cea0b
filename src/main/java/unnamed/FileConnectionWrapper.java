/*
 * Gives one file-connection interface over three file APIs: Siemens, Motorola and the standard
 * javax.microedition.io.file package. The API is chosen by probing with Class.forName for a vendor
 * FileConnection class, Siemens first, then Motorola, and the standard package is used when
 * neither is found. Each instance opens its connection through Connector and records the detected
 * API once. Every instance method then casts that connection to the matching FileConnection type
 * and forwards the call. The static helpers probe again on each call and need no instance.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class FileConnectionWrapper implements Connection
{
  /**
   * These are the codes that detectFileApi returns and apiLevel stores; API_NOT_PRESENT means
   * neither vendor class was found, and every method then takes the standard-API branch.
   */
  private final static int API_NOT_PRESENT    = 0;
  private final static int API_SIEMENS        = 1;
  private final static int API_MOTO           = 2;
  
  private final Connection connection;
  private final int apiLevel;

  /**
   * Siemens is probed first, so a device exposing both vendor classes is treated as Siemens; the
   * Motorola probe runs only when the first lookup throws ClassNotFoundException.
   */
  private static int detectFileApi()
  {
    try
    {
      Class.forName("com.siemens.mp.io.file.FileConnection");
      return API_SIEMENS;
    }
    catch (ClassNotFoundException ex) 
    {
      try
      {
        Class.forName("com.motorola.io.file.FileConnection");
        return API_MOTO;
      }
      catch (ClassNotFoundException ex2) 
      {
        return API_NOT_PRESENT;
      }
    }
  }

  /**
   * Does its own Siemens probe instead of calling detectFileApi, so a Motorola or standard device
   * gets the empty prefix.
   */
  public static String getRootPrefix()
  {
    try
    {
      Class.forName("com.siemens.mp.io.file.FileConnection");
      return "0:";
    }
    catch (ClassNotFoundException ex) { return ""; }
  }

  /**
   * Returns the roots from the FileSystemRegistry of the detected API.
   */
  public static Enumeration listRoots()
  {
    int api=detectFileApi();
    if (api==API_SIEMENS)
    {
      return com.siemens.mp.io.file.FileSystemRegistry.listRoots();
    }
    if (api==API_MOTO)
    {
      return com.motorola.io.file.FileSystemRegistry.listRoots();
    }
    else
    {
      return javax.microedition.io.file.FileSystemRegistry.listRoots();
    }
  }

  public FileConnectionWrapper(String path) throws IOException
  {
	  if (!path.startsWith("file://")) path="file://"+path;
	  // The connection is opened before the API is detected; if Connector.open throws, no wrapper
	  // is created.
	  connection=Connector.open(path);
	  apiLevel=detectFileApi();
  }
	  
  public final void close() throws IOException
  {
    connection.close();
  }
  
  /**
   * Like every instance method below, this one picks its branch from apiLevel, which is fixed at
   * construction.
   */
  public final InputStream openInputStream() throws IOException
  {
    if (apiLevel==API_SIEMENS)
    {
      return ((com.siemens.mp.io.file.FileConnection)connection).openInputStream();
    }
    else if (apiLevel==API_MOTO)
    {
      return ((com.motorola.io.file.FileConnection)connection).openInputStream();
    }
    else
    {
      return ((javax.microedition.io.file.FileConnection)connection).openInputStream();
    }
  }
  
  public final OutputStream openOutputStream() throws IOException
  {
    if (apiLevel==API_SIEMENS)
    {
      return ((com.siemens.mp.io.file.FileConnection)connection).openOutputStream();
    }
    else if (apiLevel==API_MOTO)
    {
      return ((com.motorola.io.file.FileConnection)connection).openOutputStream();
    }
    else
    {
      return ((javax.microedition.io.file.FileConnection)connection).openOutputStream();
    }
  }


  /**
   * filter and includeHidden are passed unchanged to the chosen API; listEntries is the variant
   * without them.
   */
  public final Enumeration list(String filter, boolean includeHidden) throws IOException
  {
    if (apiLevel==API_SIEMENS)
    {
      return ((com.siemens.mp.io.file.FileConnection)connection).list(filter, includeHidden);
    }
    else if (apiLevel==API_MOTO)
    {
      return ((com.motorola.io.file.FileConnection)connection).list(filter, includeHidden);
    }
    else
    {
      return ((javax.microedition.io.file.FileConnection)connection).list(filter, includeHidden);
    }
  }


  
  public final void delete() throws IOException
  {
    if (apiLevel==API_SIEMENS)
    {
      ((com.siemens.mp.io.file.FileConnection)connection).delete();
    }
    else if (apiLevel==API_MOTO)
    {
      ((com.motorola.io.file.FileConnection)connection).delete();
    }
    else
    {
      ((javax.microedition.io.file.FileConnection)connection).delete();
    }
  }
    
  public final String getUrl()
  {
    if (apiLevel==API_SIEMENS)
    {
      return ((com.siemens.mp.io.file.FileConnection)connection).getURL();
    }
    else if (apiLevel==API_MOTO)
    {
      return ((com.motorola.io.file.FileConnection)connection).getURL();
    }
    else
    {
      return ((javax.microedition.io.file.FileConnection)connection).getURL();
    }
  }
  
  public final boolean exists()
  {
    if (apiLevel==API_SIEMENS)
    {
      return ((com.siemens.mp.io.file.FileConnection)connection).exists();
    }
    else if (apiLevel==API_MOTO)
    {
      return ((com.motorola.io.file.FileConnection)connection).exists();
    }
    else
    {
      return ((javax.microedition.io.file.FileConnection)connection).exists();
    }
  }
  
  public final long fileSize() throws IOException
  {
    if (apiLevel==API_SIEMENS)
    {
      return ((com.siemens.mp.io.file.FileConnection)connection).fileSize();
    }
    else if (apiLevel==API_MOTO)
    {
      return ((com.motorola.io.file.FileConnection)connection).fileSize();
    }
    else
    {
      return ((javax.microedition.io.file.FileConnection)connection).fileSize();
    }
  }
  
  public final void create() throws IOException
  {
    if (apiLevel==API_SIEMENS)
    {
      ((com.siemens.mp.io.file.FileConnection)connection).create();
    }
    else if (apiLevel==API_MOTO)
    {
      ((com.motorola.io.file.FileConnection)connection).create();
    }
    else
    {
      ((javax.microedition.io.file.FileConnection)connection).create();
    }
  }

  public final OutputStream openOutputStreamAt(long offset) throws IOException
  {
    if (apiLevel==API_SIEMENS)
    {
      return ((com.siemens.mp.io.file.FileConnection)connection).openOutputStream(offset);
    }
    else if (apiLevel==API_MOTO)
    {
      // Motorola connections have no offset variant here, so this branch always throws IOException
      // instead of opening a stream.
      throw new IOException("Not supported. With love, Moto ;)");
    }
    else
    {
      return ((javax.microedition.io.file.FileConnection)connection).openOutputStream(offset);
    }
  }

  public final String getName()
  {
    if (apiLevel==API_SIEMENS)
    {
      return ((com.siemens.mp.io.file.FileConnection)connection).getName();
    }
    else if (apiLevel==API_MOTO)
    {
      return ((com.motorola.io.file.FileConnection)connection).getName();
    }
    else
    {
      return ((javax.microedition.io.file.FileConnection)connection).getName();
    }
  }

  /**
   * Calls the no-argument list, which under the standard API leaves out hidden entries.
   */
  public final Enumeration listEntries() throws IOException
  {
    if (apiLevel==API_SIEMENS)
    {
      return ((com.siemens.mp.io.file.FileConnection)connection).list();
    }
    else if (apiLevel==API_MOTO)
    {
      return ((com.motorola.io.file.FileConnection)connection).list();
    }
    else
    {
      return ((javax.microedition.io.file.FileConnection)connection).list();
    }
  }

  public final void makeDirectory() throws IOException
  {
    if (apiLevel==API_SIEMENS)
    {
      ((com.siemens.mp.io.file.FileConnection)connection).mkdir();
    }
    else if (apiLevel==API_MOTO)
    {
      // Motorola's mkdir reports failure by returning false, so that result is turned into an
      // IOException with an empty message.
      boolean ok=((com.motorola.io.file.FileConnection)connection).mkdir();
      if (!ok) throw new IOException("");
    }
    else
    {
      ((javax.microedition.io.file.FileConnection)connection).mkdir();
    }
  }

  /**
   * Re-targets this existing connection through setFileConnection, so later calls such as exists
   * or openInputStream act on the new path.
   */
  public final void setPath(String path) throws IOException
  {
    if (apiLevel==API_SIEMENS)
    {
      ((com.siemens.mp.io.file.FileConnection)connection).setFileConnection(path);
    }
    else if (apiLevel==API_MOTO)
    {
      ((com.motorola.io.file.FileConnection)connection).setFileConnection(path);
    }
    else
    {
      ((javax.microedition.io.file.FileConnection)connection).setFileConnection(path);
    }
  }

}
