// Compile-only stand-in for a device file API that no registry serves.
// FileConnectionWrapper looks for it with Class.forName; it is never on the run or test classpath.
package com.siemens.mp.io.file;

import java.util.Enumeration;

public class FileSystemRegistry
{
  public static Enumeration listRoots()
  {
    // Always throws in this stub, whereas the device's FileSystemRegistry returns an Enumeration
    // of the root names.
    throw new UnsupportedOperationException();
  }
}
