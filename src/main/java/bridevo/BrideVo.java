/*
 * Runs a sky-view MIDlet. The constructor restores saved settings from record 1 of the BrideVoData
 * store into the canvas fields, loads the language strings and starts a one-second timer; startApp
 * then shows either the settings form or the canvas. commandAction moves between the canvas, the
 * info form and the settings form by command type, and the two forms are built only when first
 * shown. The settings form writes parsed values straight into the canvas fields. The firstRun flag
 * is shared state: it is set when no valid record exists, decides where startApp and the settings
 * commands go, and stops destroyApp from saving until settings have been accepted once.
 */
package bridevo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * MIDlet that ties the sky view to an info form and a settings form, and keeps the settings in
 * record 1 of the "BrideVoData" record store between runs.
 */
public class BrideVo extends MIDlet implements CommandListener,
        ItemStateListener {

    /**
     * Owns the location, clock and offset values that are loaded, edited and saved here; the forms
     * read and write its fields directly.
     */
    protected SkyView canvas;
    protected Form infoForm;
    /**
     * Holds one item per entry of infoValues, matched by index; both arrays are null until
     * showInfo first runs.
     */
    private StringItem[] infoItems;
    private String[] infoValues;
    private Form settingsForm;
    private StringItem noteItem, tipItem, hintItem;
    private TextField latitudeField, longitudeField, gmtOffsetField;
    private ChoiceGroup languageGroup, modeGroup;
    /**
     * True while no valid saved settings exist, and false once the settings form has been
     * confirmed with OK.
     */
    private boolean firstRun;
    private int languageIndex;

    /**
     * Initialize the current instance.
     */
    public BrideVo() {
        // The canvas gets true when this property is absent or equals "false" in any case, and
        // false for any other value.
        String prop = getAppProperty("Disable-Full-Screen");
        canvas = new SkyView(prop == null || prop.equalsIgnoreCase(
                "false"));
        firstRun = false;
        try {
            // Load the persistent data.
            RecordStore store = RecordStore.openRecordStore("BrideVoData",
                    false);
            DataInputStream dataInput = new DataInputStream(
                    new ByteArrayInputStream(store.getRecord(1)));
            // The record layout is version, language index, latitude, longitude, clock flag, GMT
            // offset and four time offsets, which comes to 4+4+8+8+1+8+4*4 = 49 bytes, and it must
            // match the write order in destroyApp.
            int version = dataInput.readInt();
            if (version != 1) {
                // An invalid format.
                dataInput.close();
                store.closeRecordStore();
                // A record with an unknown version is deleted and reported as not found, so it
                // takes the same first-run path as a missing store.
                RecordStore.deleteRecordStore("BrideVoData");
                throw new RecordStoreNotFoundException();
            }
            languageIndex = dataInput.readInt();
            canvas.latitude = dataInput.readDouble();
            canvas.longitude = dataInput.readDouble();
            canvas.useDeviceClock = dataInput.readBoolean();
            canvas.gmtOffset = dataInput.readDouble();
            canvas.timeOffsets[0] = dataInput.readInt();
            canvas.timeOffsets[1] = dataInput.readInt();
            canvas.timeOffsets[2] = dataInput.readInt();
            canvas.timeOffsets[3] = dataInput.readInt();
            dataInput.close();
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException ex) {
            // No saved settings: the settings form is shown first.
            firstRun = true;
        } catch (Exception ex) {
            // Any other read failure leaves firstRun false, so the canvas is shown with whatever
            // fields had been read before the failure.
            ex.printStackTrace();
        }
        // Finished loading the settings.
        LangStrings.loadLanguages();
        // loadStrings returns the index it actually loaded and falls back to 0 on failure, so a
        // stale or out-of-range saved index becomes 0.
        languageIndex = LangStrings.loadStrings(languageIndex);
        // commandAction tells these commands apart only by type: ITEM, SCREEN and EXIT.
        canvas.addCommand(new Command(LangStrings.getString(55), Command.ITEM, 1));
        canvas.addCommand(new Command(LangStrings.getString(0), Command.SCREEN, 2));
        canvas.addCommand(new Command(LangStrings.getString(41), Command.EXIT, 3));
        canvas.setCommandListener(this);
        RefreshTask refreshTask = new RefreshTask(this);
        timer = new Timer();
        // The first run happens after one second, and then every 1000 ms, until destroyApp cancels
        // the timer.
        timer.scheduleAtFixedRate(refreshTask, 1000, 1000);
    }

    /**
     * Start the application.
     */
    public void startApp() {
        if (firstRun) {
            showSettings();
        } else {
            showCanvas();
        }
    }

    /**
     * Pause the application.
     */
    public void pauseApp() {
        // Nothing is released here, and the timer keeps running while the application is paused.
        notifyPaused();
    }

    /**
     * Destroy the application.
     *
     * @param unconditional if <code>true</code> the MIDlet must clean up.
     */
    public void destroyApp(boolean unconditional) {
        // Saving is skipped while firstRun is set, so cancelling the first settings form leaves no
        // record behind.
        if (!firstRun) {
            try {
                // Save the persistent data.
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(byteOut);
                dataOut.writeInt(1);
                dataOut.writeInt(languageIndex);
                dataOut.writeDouble(canvas.latitude);
                dataOut.writeDouble(canvas.longitude);
                dataOut.writeBoolean(canvas.useDeviceClock);
                dataOut.writeDouble(canvas.gmtOffset);
                dataOut.writeInt(canvas.timeOffsets[0]);
                dataOut.writeInt(canvas.timeOffsets[1]);
                dataOut.writeInt(canvas.timeOffsets[2]);
                dataOut.writeInt(canvas.timeOffsets[3]);
                // The byte array is taken before the stream is closed.
                byte[] rawData = byteOut.toByteArray();
                dataOut.close();
                RecordStore store = RecordStore.openRecordStore("BrideVoData", true);
                // In a new store the first added record receives ID 1, which is the ID the
                // constructor and setRecord use.
                if (store.getNumRecords() == 0) {
                    store.addRecord(rawData, 0, rawData.length);
                } else {
                    store.setRecord(1, rawData, 0, rawData.length);
                }
                store.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        timer.cancel();
        notifyDestroyed();
    }

    /**
     * Show the sky view.
     */
    private void showCanvas() {
        // fillInfo is called with null here, unlike refreshInfo, which passes the array to be
        // filled.
        canvas.fillInfo(null);
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * Show the information panel.
     */
    private void showInfo() {
        if (infoForm == null) {
            infoForm = new Form(LangStrings.getString(0));
            // The 17 values use label strings 24 through 40, because each label index is the value
            // index plus 24.
            infoValues = new String[17];
            infoItems = new StringItem[infoValues.length];
            int itemGap = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL).getHeight();
            // The break comes before the spacer is added, so 17 items get 16 spacers, with none
            // after the last item.
            for (int ix = 0;;) {
                infoItems[ix] = new StringItem(LangStrings.getString(ix + 24) + ":\n", null);
                infoForm.append(infoItems[ix]);
                if (++ix >= infoItems.length) {
                    break;
                }
                // Each gap is as tall and as wide as one line of the small system font.
                Spacer spacer = new Spacer(itemGap, itemGap);
                spacer.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                infoForm.append(spacer);
            }
            infoForm.addCommand(new Command(LangStrings.getString(52), Command.BACK, 1));
            infoForm.addCommand(new Command(LangStrings.getString(1), Command.SCREEN, 2));
            infoForm.addCommand(new Command(LangStrings.getString(41), Command.EXIT, 3));
            infoForm.setCommandListener(this);
        }
        refreshInfo();
        Display.getDisplay(this).setCurrent(infoForm);
    }

    /**
     * Refresh the information.
     */
    public final void refreshInfo() {
        // This needs showInfo to have built infoItems and infoValues first. The canvas fills the
        // array, and then each value is copied into the item at the same index.
        canvas.fillInfo(infoValues);
        for (int x = 0; x < infoItems.length; x++) {
            infoItems[x].setText(infoValues[x]);
        }
    }

    /**
     * Show the settings form.
     */
    private void showSettings() {
        if (settingsForm == null) {
            settingsForm = new Form(LangStrings.getString(1));
            languageGroup = new ChoiceGroup(LangStrings.getString(53), Choice.EXCLUSIVE,
                    LangStrings.languageNames, null);
            latitudeField = new TextField(LangStrings.getString(2), "", 20,
                    TextField.DECIMAL);
            longitudeField = new TextField(LangStrings.getString(3), "", 20,
                    TextField.DECIMAL);
            gmtOffsetField = new TextField(LangStrings.getString(4), "", 20,
                    TextField.DECIMAL);
            modeGroup = new ChoiceGroup(LangStrings.getString(5), Choice.EXCLUSIVE);
            modeGroup.append(LangStrings.getString(6), null);
            modeGroup.append(LangStrings.getString(7), null);
            noteItem = new StringItem(null, LangStrings.getString(54));
            tipItem = new StringItem(null, LangStrings.getString(8));
            hintItem = new StringItem(null, LangStrings.getString(9));
            settingsForm.append(languageGroup);
            settingsForm.append(noteItem);
            settingsForm.append(tipItem);
            settingsForm.append(latitudeField);
            settingsForm.append(longitudeField);
            settingsForm.append(hintItem);
            settingsForm.append(modeGroup);
            settingsForm.append(gmtOffsetField);
            settingsForm.addCommand(new Command(LangStrings.getString(10), Command.OK, 1));
            settingsForm.addCommand(new Command(LangStrings.getString(11), Command.CANCEL, 2));
            settingsForm.setCommandListener(this);
            settingsForm.setItemStateListener(this);
        }
        // On the first run the fields stay blank, so OK is refused until numbers are typed in,
        // because parsing an empty string throws.
        if (!firstRun) {
            languageGroup.setSelectedIndex(languageIndex, true);
            latitudeField.setString(Double.toString(canvas.latitude));
            longitudeField.setString(Double.toString(canvas.longitude));
            // Mode index 0 means useDeviceClock is true, and index 1 means false.
            modeGroup.setSelectedIndex((canvas.useDeviceClock ? 0 : 1), true);
            gmtOffsetField.setString(Double.toString(canvas.gmtOffset));
        }
        Display.getDisplay(this).setCurrent(settingsForm);
    }

    /**
     * Invoked when the state of an item changes.
     *
     * @param item the invoking item.
     */
    public void itemStateChanged(Item item) {
        // Only the items on the settings form are relabelled here. The form title, the language
        // group's own label and all commands keep the text they were created with.
        if (item == languageGroup) {
            languageIndex = languageGroup.getSelectedIndex();
            // Change the text immediately.
            languageIndex = LangStrings.loadStrings(languageIndex);
            latitudeField.setLabel(LangStrings.getString(2));
            longitudeField.setLabel(LangStrings.getString(3));
            gmtOffsetField.setLabel(LangStrings.getString(4));
            modeGroup.setLabel(LangStrings.getString(5));
            modeGroup.set(0, LangStrings.getString(6), null);
            modeGroup.set(1, LangStrings.getString(7), null);
            noteItem.setText(LangStrings.getString(54));
            tipItem.setText(LangStrings.getString(8));
            hintItem.setText(LangStrings.getString(9));
        }
    }

    /**
     * Invoked when a command action occurs.
     *
     * @param command the command event.
     * @param displayable the Display instance.
     */
    public void commandAction(Command command, Displayable displayable) {
        // The default branches catch the EXIT commands, because those are the only other type
        // added to the canvas and the info form.
        if (displayable == canvas) {
            switch (command.getCommandType()) {
                case Command.ITEM:
                    canvas.toggleView();
                    break;
                case Command.SCREEN:
                    showInfo();
                    break;
                default:
                    destroyApp(false);
                    break;
            }
        } else if (displayable == infoForm) {
            switch (command.getCommandType()) {
                case Command.SCREEN:
                    showSettings();
                    break;
                case Command.BACK:
                    showCanvas();
                    break;
                default:
                    destroyApp(false);
                    break;
            }
        } else if (displayable == settingsForm) {
            if (command.getCommandType() == Command.OK) {
                try {
                    // Each value is stored as soon as it parses, so a failure later in the
                    // sequence leaves earlier values already changed on the canvas.
                    canvas.latitude = Double.parseDouble(latitudeField.getString());
                    canvas.longitude = Double.parseDouble(longitudeField.getString());
                } catch (Exception ex) {
                    Alert alert = new Alert(LangStrings.getString(56), LangStrings.getString(57), null,
                            AlertType.WARNING);
                    alert.setTimeout(3000);
                    // The alert closes after 3000 ms and returns to the settings form, which keeps
                    // the text the user entered so it can be corrected.
                    Display.getDisplay(this).setCurrent(alert, settingsForm);
                    return;
                }
                try {
                    canvas.gmtOffset = Double.parseDouble(gmtOffsetField.getString());
                } catch (Exception ex) {
                    Alert alert = new Alert(LangStrings.getString(56), LangStrings.getString(58), null,
                            AlertType.WARNING);
                    alert.setTimeout(3000);
                    Display.getDisplay(this).setCurrent(alert, settingsForm);
                    return;
                }
                // useDeviceClock changes only after all three numbers have parsed.
                canvas.useDeviceClock = modeGroup.getSelectedIndex() == 0;
                if (firstRun) {
                    // Clearing the flag here is what lets destroyApp save the settings from now
                    // on.
                    firstRun = false;
                    showCanvas();
                } else {
                    showInfo();
                }
            } else {
                if (firstRun) {
                    // With no saved settings to fall back on, cancelling the first settings form
                    // ends the application.
                    destroyApp(false);
                } else {
                    showInfo();
                }
            }
        }
    }
    /**
     * This is created in the constructor and cancelled in destroyApp, so that the scheduled
     * refresh task stops.
     */
    private Timer timer;
}
