/*
 * Reads a graffiti table as a photo, first renaming gid to pid in the caller's own table.
 */
package unnamed;

import java.util.Hashtable;

public final class GraffitiAttachment extends Photo {

    public GraffitiAttachment(Hashtable params) {
        super(moveGidToPid(params));
    }

    private static Hashtable moveGidToPid(Hashtable params) {
        params.put("pid", params.get("gid"));
        params.remove("gid");
        return params;
    }
}
