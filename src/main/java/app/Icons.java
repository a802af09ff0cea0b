/*
 * Loads thirteen tile sets from bundled images once, when the class is first used, and shares them
 * as constants; sysIcon alone is loaded through loadScaled with the argument 3.
 */
package app;

import unnamed.TileSet;

public final class Icons
{
    public static final TileSet mainIcon, messIcon, newsIcon, miscIcon, userIcon, formIcon,
        mailIcon, postIcon, sysIcon, eventIcon, plIcon, pllIcon, fsIcon;

    static
    {
        mainIcon = TileSet.load("/main.png", false);
        messIcon = TileSet.load("/mess.png", false);
        newsIcon = TileSet.load("/news.png", false);
        miscIcon = TileSet.load("/misc.png", false);
        userIcon = TileSet.load("/user.png", false);
        formIcon = TileSet.load("/form.png", true);
        mailIcon = TileSet.load("/mail.png", true);
        postIcon = TileSet.load("/post.png", true);
        sysIcon  = TileSet.loadScaled("/sys.png", 3, true);
        eventIcon = TileSet.load("/event.png", true);
        plIcon = TileSet.load("/pl.png", true);
        pllIcon = TileSet.load("/pll.png", true);
        // The file browser uses tiles 0 to 3: folder, file, up entry and the mode-0 extra entry.
        fsIcon = TileSet.load("/fs.png", false);
    }
}
