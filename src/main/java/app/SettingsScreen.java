/*
 * Builds the settings form from the current Settings values in three titled groups, and writes
 * every control back when the form closes. The constructor reads each setting into a control. On
 * CLOSE, onCommand converts the controls back, saves, resets API credentials, clears the image
 * cache and closes the form. SKIP opens a menu of group copies, and choosing one jumps the form to
 * that group through onItemActivated. onUpdate opens a file browser when the cache directory entry
 * is activated.
 */
package app;

import java.util.Vector;

import unnamed.AsyncImageLoader;
import unnamed.BasePanel;
import unnamed.PanelCommand;
import unnamed.PanelCommandListener;
import unnamed.Dialog;
import unnamed.DisplayManager;
import unnamed.GroupedItemList;
import unnamed.ItemContainer;
import unnamed.IntValueItem;
import unnamed.TextEntry;
import unnamed.PlaylistPlayer;
import unnamed.Repaintable;
import unnamed.ScreenEntry;
import unnamed.ScrollMenu;
import unnamed.ScrollMenuListener;
import unnamed.SingleChoice;
import unnamed.TextFieldEntry;
import unnamed.UpdateListener;
import unnamed.Component;

public final class SettingsScreen implements ScrollMenuListener, PanelCommandListener, UpdateListener {
    private final GroupedItemList form;

    private final ItemContainer privacySettingsGroup;
    private final ItemContainer generalSettingsGroup;
    private final ItemContainer videoSettingsGroup;
    private final SingleChoice playerOptions;

    private final TextFieldEntry nameField;
    private final TextFieldEntry passwordOptions;
    private final IntValueItem volumeGauge;
    private final TextFieldEntry imageCacheField;
    private final SingleChoice privacyOptions;
    private SingleChoice languageOptions;
    private final SingleChoice timezoneOptions;
    private final SingleChoice summerTimeOption;

    private final TextFieldEntry friendsPageSize;
    private final TextFieldEntry audioPageSize;
    private final TextFieldEntry messagesPageSize;
    private final TextFieldEntry newsPageSize;
    private final TextFieldEntry commentsPageSize;
    private final TextFieldEntry photosPageSize;
    private final TextFieldEntry notesPageSize;
    private final TextFieldEntry wallPageSize;
    private final SingleChoice keepBuffersOption;
    private final SingleChoice settingsOption;
    private final TextEntry cacheDirEntry;

    private final SingleChoice autoStartOptions;
    private SingleChoice skinSelector;

    public SettingsScreen() {
        form = new GroupedItemList(Localization.getString(47));

        playerOptions = new SingleChoice(null, 2);
        playerOptions.append(Localization.getString(53));
        playerOptions.append(Localization.getString(43));
        // Settings 2 and 9 become the two checkbox states, and onCommand writes them back from the
        // same indexes.
        playerOptions.setSelected(0, Settings.getBool(2));
        playerOptions.setSelected(1, Settings.getBool(9));

        privacyOptions = new SingleChoice(null, 2);
        privacyOptions.append(Localization.getString(95));
        privacyOptions.append(Localization.getString(101));
        privacyOptions.append(Localization.getString(162));
        privacyOptions.setSelected(0, Settings.getBool(5));
        privacyOptions.setSelected(1, Settings.getBool(6));
        privacyOptions.setSelected(2, Settings.getBool(21));

        settingsOption = new SingleChoice(null, 2);
        settingsOption.append(Localization.getString(149));
        settingsOption.setSelected(0, Settings.getBool(12));
        settingsOption.append(Localization.getString(180));
        settingsOption.setSelected(1, Settings.getBool(22));
        settingsOption.append(Localization.getString(191));
        settingsOption.setSelected(2, Settings.getBool(25));

        String[] unit = new String[]{Localization.getString(150)};
        // The field holds two characters, so a stored value above 99 is shown as 99; on close, the
        // text is parsed back with the old value as the fallback.
        friendsPageSize = new TextFieldEntry(Localization.getFormattedString(151, unit), String.valueOf(Math.min(Settings.getInt(13), 99)), 2, 2);
        audioPageSize = new TextFieldEntry(Localization.getFormattedString(152, unit), String.valueOf(Math.min(Settings.getInt(14), 99)), 2, 2);
        messagesPageSize = new TextFieldEntry(Localization.getFormattedString(153, unit), String.valueOf(Math.min(Settings.getInt(15), 99)), 2, 2);
        newsPageSize = new TextFieldEntry(Localization.getFormattedString(154, unit), String.valueOf(Math.min(Settings.getInt(16), 99)), 2, 2);
        wallPageSize = new TextFieldEntry(Localization.getFormattedString(158, unit), String.valueOf(Math.min(Settings.getInt(20), 99)), 2, 2);
        commentsPageSize = new TextFieldEntry(Localization.getFormattedString(155, unit), String.valueOf(Math.min(Settings.getInt(17), 99)), 2, 2);
        photosPageSize = new TextFieldEntry(Localization.getFormattedString(157, unit), String.valueOf(Math.min(Settings.getInt(19), 99)), 2, 2);
        notesPageSize = new TextFieldEntry(Localization.getFormattedString(156, unit), String.valueOf(Math.min(Settings.getInt(18), 99)), 2, 2);


        timezoneOptions = new SingleChoice(Localization.getString(103), 4);
        // Entries run from offset -12 to +13, 26 in total, and setLength(4) trims back to the
        // four-character prefix after each one. Offset 0 appends nothing and shows just the
        // prefix; -3 gives "GMT -3" and 5 gives "GMT +5".
        StringBuffer offset = new StringBuffer("GMT ");
        for (int i = -12; i < 14; ++i) {
            if (i != 0) {
                if (i > 0) {
                    offset.append('+');
                }
                offset.append(i);
            }
            timezoneOptions.append(offset.toString());
            offset.setLength(4);
        }
        // The list index is the offset plus 12, so a stored 5 selects index 17; onCommand
        // subtracts 12 to get the offset back.
        timezoneOptions.setSelected(12 + Settings.getInt(7), true);


        summerTimeOption = new SingleChoice(null, 2);
        summerTimeOption.append(Localization.getString(125));
        summerTimeOption.setSelected(0, Settings.getBool(10));

        nameField = new TextFieldEntry(Localization.getString(50), Settings.getString(0), 64, 1);
        // The stored bytes pass through decodeInverted before display, and onCommand inverts them
        // again before saving.
        passwordOptions = new TextFieldEntry(Localization.getString(51), WidgetOptions.decodeInverted(Settings.getBytes(1)), 32, 65536);

        autoStartOptions = new SingleChoice(null, 2);
        autoStartOptions.append(Localization.getString(192));
        autoStartOptions.setSelected(0, Settings.getBool(26));

        imageCacheField = new TextFieldEntry(Localization.getString(71), String.valueOf(Settings.getShort(4)), 4, 2);

        // The gauge has 20 steps of 5: the default stored volume of 75 shows as step 15, and
        // onCommand multiplies the step by 5, so the stored range is 0 to 100.
        volumeGauge = new IntValueItem(Localization.getString(52), true, 20, Settings.getByte(3) / 5);

        int languageIndex;
        // The language choice appears only when findLocaleIndex succeeds and more than one
        // language exists, but setting 8 receives the found index in both cases.
        if ((languageIndex = Localization.findLocaleIndex()) >= 0) {
            String[] languages;
            int languageCount;
            if ((languageCount = (languages = Localization.getLanguages()).length) > 1) {
                languageOptions = new SingleChoice(Localization.getString(105), 4);
                for (int i = 0; i < languageCount; ++i) {
                    languageOptions.append(languages[i]);
                }
                languageOptions.setSelected(languageIndex, true);
            }
            Settings.setInt(8, languageIndex);
        }

        Vector skins;
        if (!WidgetOptions.isEmptyValue(skins = BasePanel.loadSkinList())) {
            skinSelector = new SingleChoice(Localization.getString(127), 4);
            skinSelector.append(Localization.getString(126));
            int skinCount = skins.size();
            for (int i = 0; i < skinCount; ++i) {
                skinSelector.append((String) WidgetOptions.asVector(skins.elementAt(i)).elementAt(0));
            }
            int skinIndex;
            // Index 0 is the extra entry appended first, so the skins occupy indexes 1 to
            // skinCount; a stored index beyond that falls back to 0 and is written back.
            if (!((skinIndex = Settings.getInt(11)) <= skinCount)) {
                skinIndex = 0;
            }
            skinSelector.setSelected(skinIndex, true);
            Settings.setInt(11, skinIndex);
        }
        keepBuffersOption = new SingleChoice(null, 2);
        keepBuffersOption.append(Localization.getString(190));
        keepBuffersOption.setSelected(0, Settings.getBool(24));

        // The label shows the URL-decoded path from SoundPlayer, while the entry's value is the
        // stored setting 23.
        String cacheDir = SoundPlayer.getCacheDir();
        cacheDirEntry = new TextEntry(new StringBuffer().append(Localization.getString(188)).append('\n').append(WidgetOptions.urlDecode(cacheDir)).toString());
        cacheDirEntry.setValue(Settings.getString(23));

        // All three groups use the form's preferred width, and languageOptions and skinSelector
        // are added only when the constructor created them.
        int groupWidth = form.getPreferredWidth();
        privacySettingsGroup = new ItemContainer(Localization.getString(159), groupWidth);
        form.addItem(privacySettingsGroup);
        form.addGroupTo(privacySettingsGroup, nameField);
        form.addGroupTo(privacySettingsGroup, passwordOptions);
        form.addGroupTo(privacySettingsGroup, autoStartOptions);

        generalSettingsGroup = new ItemContainer(Localization.getString(160), groupWidth);
        form.addItem(generalSettingsGroup);

        if (languageOptions != null) {
            form.addGroupTo(generalSettingsGroup, languageOptions);
        }
        if (skinSelector != null) {
            form.addGroupTo(generalSettingsGroup, skinSelector);
        }
        form.addGroupTo(generalSettingsGroup, playerOptions);
        form.addGroupTo(generalSettingsGroup, volumeGauge);
        form.addGroupTo(generalSettingsGroup, timezoneOptions);
        form.addGroupTo(generalSettingsGroup, summerTimeOption);
        form.addGroupTo(generalSettingsGroup, privacyOptions);
        form.addGroupTo(generalSettingsGroup, imageCacheField);
        form.addGroupTo(generalSettingsGroup, keepBuffersOption);
        form.addGroupTo(generalSettingsGroup, cacheDirEntry);
        videoSettingsGroup = new ItemContainer(Localization.getString(161), groupWidth);
        form.addItem(videoSettingsGroup);
        form.addGroupTo(videoSettingsGroup, settingsOption);
        form.addGroupTo(videoSettingsGroup, friendsPageSize);
        form.addGroupTo(videoSettingsGroup, audioPageSize);
        form.addGroupTo(videoSettingsGroup, messagesPageSize);
        form.addGroupTo(videoSettingsGroup, newsPageSize);
        form.addGroupTo(videoSettingsGroup, wallPageSize);
        form.addGroupTo(videoSettingsGroup, commentsPageSize);
        form.addGroupTo(videoSettingsGroup, photosPageSize);
        form.addGroupTo(videoSettingsGroup, notesPageSize);
        // CLOSE and SKIP are bound to soft-key slots 3 and 1; the form reports entry activation
        // through onUpdate.
        form.setCommand(PanelCommand.CLOSE, 3);
        form.setCommand(PanelCommand.SKIP, 1);
        form.setCommandListener(this);
        form.setListener((UpdateListener) this);
    }

    public final void onCommand(BasePanel panel, PanelCommand command) {
        if (command == PanelCommand.CLOSE) {

            // Every control is copied back even when unchanged, since setValue only reports
            // whether each slot differed.
            Settings.setString(0, nameField.getText());
            byte[] pwd = WidgetOptions.toUtf8Bytes(passwordOptions.getText());

            // The password is stored with every byte inverted against 127
            for (int i = pwd.length - 1; i >= 0; --i) {
                pwd[i] = (byte) (127 - pwd[i]);
            }

            Settings.setBytes(1, pwd);
            Settings.setBool(26, autoStartOptions.isSelected(0));
            Settings.setBool(2, playerOptions.isSelected(0));
            Settings.setBool(9, playerOptions.isSelected(1));
            Settings.setByte(3, (byte) (5 * volumeGauge.getValue2()));
            Settings.setBool(5, privacyOptions.isSelected(0));
            // The non-short-circuit | makes sure the setter always runs; configChanged records
            // whether setting 6 or the language index changed, and only then is the dialog with
            // string 102 shown after saving.
            boolean configChanged = false | Settings.setBool(6, privacyOptions.isSelected(1));
            Settings.setBool(21, privacyOptions.isSelected(2));
            // Text that cannot be parsed stores 0 through the fallback, and the cast to short
            // keeps only the low 16 bits.
            Settings.setShort(4, (short) WidgetOptions.toInt(imageCacheField.getText(), 0));
            Settings.setInt(7, timezoneOptions.getSelectedIndex() - 12);
            Settings.setBool(10, summerTimeOption.isSelected(0));
            if (languageOptions != null) {
                configChanged |= Settings.setInt(8, languageOptions.getSelectedIndex());
            }

            String cacheDir;
            // When the chosen directory differs from setting 23, setting 24 is cleared. Playback
            // is stopped if a player panel exists; otherwise ClearBuffersTask is posted to the
            // task thread. The new path is stored afterwards, and setting 24 is then overwritten
            // from keepBuffersOption in either case.
            if (!(cacheDir = (String) cacheDirEntry.getValue()).equals(Settings.getString(23))) {
                Settings.setBool(24, false);
                PlaylistPlayer dialog;
                if ((dialog = MainMenu.getPlayerPanel()) != null) {
                    dialog.stopPlayback();
                } else {
                    Repaintable task = new ClearBuffersTask(this);
                    Mystiq.getTaskThread().post(task, true);
                }

                Settings.setString(23, cacheDir);
            }

            Settings.setBool(24, keepBuffersOption.isSelected(0));

            Settings.setBool(12, settingsOption.isSelected(0));
            Settings.setBool(22, settingsOption.isSelected(1));
            Settings.setBool(25, settingsOption.isSelected(2));


            // A parse failure keeps the previous value, and Math.abs turns a negative parsed value
            // positive.
            Settings.setInt(13, Math.abs(WidgetOptions.toInt(friendsPageSize.getText(), Settings.getInt(13))));

            Settings.setInt(14, Math.abs(WidgetOptions.toInt(audioPageSize.getText(), Settings.getInt(14))));

            Settings.setInt(20, Math.abs(WidgetOptions.toInt(wallPageSize.getText(), Settings.getInt(20))));
            Settings.setInt(15, Math.abs(WidgetOptions.toInt(messagesPageSize.getText(), Settings.getInt(15))));

            Settings.setInt(16, Math.abs(WidgetOptions.toInt(newsPageSize.getText(), Settings.getInt(16))));

            Settings.setInt(18, Math.abs(WidgetOptions.toInt(notesPageSize.getText(), Settings.getInt(18))));

            Settings.setInt(19, Math.abs(WidgetOptions.toInt(photosPageSize.getText(), Settings.getInt(19))));

            Settings.setInt(17, Math.abs(WidgetOptions.toInt(commentsPageSize.getText(), Settings.getInt(17))));

            // The skin is reloaded only when the selected index actually changed, because setInt
            // returns true only in that case.
            if (skinSelector != null && Settings.setInt(11, skinSelector.getSelectedIndex())) {
                BasePanel.loadSkin();
            }

            // Settings are saved once, after every setter has run; the credential reset and the
            // image-cache clear follow on every close, whether or not anything changed.
            Settings.save();
            Mystiq.getVK().resetCredentials();
            AsyncImageLoader.clearCache();
            DisplayManager.dismiss(this.form);
            if (configChanged) {
                DisplayManager.show(new Dialog(Localization.getString(102), 25));
            }
        } else if (PanelCommand.SKIP == command) {
            Dialog settingsMenu;
            (settingsMenu = new Dialog(57)).addItem(privacySettingsGroup.createCopy());

            settingsMenu.addItem(generalSettingsGroup.createCopy());
            settingsMenu.addItem(videoSettingsGroup.createCopy());
            settingsMenu.setListener(this);

            DisplayManager.show(settingsMenu);
        }

    }

    public final void show() {
        DisplayManager.show(form);
    }

    /**
     * Selects the chosen group in the form, repaints it, and closes the jump menu.
     */
    public final void onItemActivated(ScrollMenu menu, Component item, int selectedIndex, boolean selected, int x, int y, int width, int height) {
        form.selectItem((ItemContainer) item.getValue());
        form.requestRepaint();
        DisplayManager.dismiss(menu);
    }

    public final void onKey(ScrollMenu menu, int keyIndex, int keyCode, int gameAction) {
    }

    public final void onUpdate(ScreenEntry entry) {
        // Only the cache directory entry opens the file browser, which gets a CacheDirListener
        // built with this screen.
        if (cacheDirEntry == entry) {
            CacheDirListener buffer = new CacheDirListener(this);
            FileBrowser fileBrowser = new FileBrowser(0, buffer);
            fileBrowser.show();
        }

    }

    public final void onItemSelected(ScrollMenu menu, Component item, int index, int offset) {

    }

    /**
     * Static accessor for the private cache directory entry of a given screen.
     */
    static TextEntry getCacheDirEntry(SettingsScreen screen) {
        return screen.cacheDirEntry;
    }
}
