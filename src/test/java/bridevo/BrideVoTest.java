/*
 * Drives the BrideVo MIDlet through MicroEmulator's headless mode: start launches a fresh MIDlet
 * before each test, and each test works the settings form, canvas and info form through
 * commandAction, key presses and direct calls. Screens change asynchronously, so shown polls the
 * display until the wanted screen is current. stop destroys any MIDlet still running so its
 * settings are not saved into the next start. The helpers address form items by fixed indices and
 * check paints by searching an offscreen copy of the canvas for colours named in layout.ini.
 */
package bridevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import util.resource.ConfigEntry;

/**
 * The app's jobs, run through the MIDlet in MicroEmulator's headless mode.
 */
public class BrideVoTest {

    private BrideVo midlet;
    private Form settings;

    /**
     * Starts the MIDlet afresh, with an empty record store, and waits for its first screen.
     */
    @Before
    public void start() throws Exception {
        // The previous MIDlet is kept so the loop can tell when Headless has started a new one; it
        // waits at most 400 × 25 ms, about 10 s.
        Object old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "bridevo.BrideVo"});
        for (int i = 0; i < 400 && MIDletBridge.getCurrentMIDlet() == old; i++) {
            Thread.sleep(25);
        }
        midlet = (BrideVo) MIDletBridge.getCurrentMIDlet();
        // With an empty record store the first Form shown is the settings form, as the first test
        // checks by its title.
        settings = (Form) shown(Form.class, null);
    }

    /**
     * Ends a MIDlet left running, which would otherwise save its settings into the record store
     * of the next start.
     */
    @After
    public void stop() {
        // A destroyed MIDlet has no context any more, so this skips one that a test has already
        // ended.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            midlet.destroyApp(true);
        }
    }

    /**
     * Waits until a screen of the class, other than the one given, is current.
     */
    private Displayable shown(Class type, Displayable other) throws InterruptedException {
        // Polls about 10 s before failing; passing the current screen as other makes the caller
        // wait for a new screen of the same class.
        for (int i = 0; i < 400; i++) {
            Displayable current = Display.getDisplay(midlet).getCurrent();
            if (type.isInstance(current) && current != other) {
                return current;
            }
            Thread.sleep(25);
        }
        throw new AssertionError(type.getName() + " is not shown");
    }

    /**
     * Fills the settings form and confirms it; mode 0 takes the zone from the device clock.
     */
    private void confirm(String latitude, String longitude, int mode, String offset) {
        ((TextField) settings.get(3)).setString(latitude);
        ((TextField) settings.get(4)).setString(longitude);
        ((ChoiceGroup) settings.get(6)).setSelectedIndex(mode, true);
        ((TextField) settings.get(7)).setString(offset);
        // Sending OK with the settings form as the displayable confirms it as a press of OK would.
        midlet.commandAction(new Command("", Command.OK, 1), settings);
    }

    private String[] showInfo() throws InterruptedException {
        // SCREEN on the canvas opens the info form, and waiting for a Form other than settings
        // picks it up.
        midlet.commandAction(new Command("", Command.SCREEN, 2), midlet.canvas);
        Form form = (Form) shown(Form.class, settings);
        String[] values = new String[17];
        for (int i = 0; i < values.length; i++) {
            // Each value sits at the even index 2i, so value 2 is item 4, which later tests read
            // directly.
            values[i] = ((StringItem) form.get(2 * i)).getText();
        }
        return values;
    }

    /**
     * Whether a paint of the sky view holds the colour that layout.ini gives under the key.
     */
    private boolean painted(String key) throws Exception {
        InputStream stream = getClass().getResourceAsStream("/img/layout.ini");
        ConfigEntry entry;
        // The loop body is empty; a key missing from layout.ini makes read return null at the end
        // and the loop throws NullPointerException.
        while (!(entry = ConfigEntry.read(stream)).key.equals(key)) {
        }
        // Paints into an offscreen image the size of the canvas, leaving the real display
        // untouched.
        Image image = Image.createImage(midlet.canvas.getWidth(), midlet.canvas.getHeight());
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        midlet.canvas.paint(image.getGraphics());
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            // The mask drops the alpha byte, and the config value is read as hex, so "ff0000"
            // matches 0xff0000.
            if ((pixels[i] & 0xffffff) == Integer.parseInt(entry.value, 16)) {
                return true;
            }
        }
        return false;
    }

    private static double clockJulianDay() {
        // Unix time 0 is JD 2440587.5, and a day has 86400000 ms, so 0 ms gives 2440587.5.
        return System.currentTimeMillis() / 86400000.0 + 2440587.5;
    }

    private static int secondOfDay(String dateTime) {
        // Reads the trailing "hh:mm:ss": "12:34:56" gives 12·3600 + 34·60 + 56 = 45296.
        String time = dateTime.substring(dateTime.length() - 8);
        return Integer.parseInt(time.substring(0, 2)) * 3600 + Integer.parseInt(time.substring(3, 5)) * 60
                + Integer.parseInt(time.substring(6));
    }

    @Test
    public void firstStartShowsSettingsThenTheSkyView() throws Exception {
        assertEquals("Settings", settings.getTitle());
        // Mode 1 uses the typed offset, here one hour, instead of the device clock.
        confirm("52.5", "13.4", 1, "1");
        assertTrue(shown(Canvas.class, null) == midlet.canvas);
    }

    @Test
    public void settingsApplyAndRejectWhatIsNoNumber() throws Exception {
        confirm("52.5", "13.4", 1, "1");
        shown(Canvas.class, null);
        assertEquals(52.5, midlet.canvas.latitude, 0);
        assertEquals(13.4, midlet.canvas.longitude, 0);
        assertEquals(1, midlet.canvas.gmtOffset, 0);
        assertFalse(midlet.canvas.useDeviceClock);
        showInfo();
        // SCREEN on the info form returns to the settings form.
        midlet.commandAction(new Command("", Command.SCREEN, 2), midlet.infoForm);
        shown(Form.class, midlet.infoForm);
        // An empty latitude raises alert 57 and leaves the earlier latitude of 52.5 in place.
        confirm("", "20", 1, "2");
        Alert latitudeAlert = (Alert) shown(Alert.class, null);
        assertEquals(LangStrings.getString(57), latitudeAlert.getString());
        assertEquals(52.5, midlet.canvas.latitude, 0);
        // Mode 0 with an empty offset is still rejected with alert 58, and the previous offset and
        // mode stay.
        confirm("52.5", "13.4", 0, "");
        assertEquals(LangStrings.getString(58), ((Alert) shown(Alert.class, latitudeAlert)).getString());
        assertEquals(1, midlet.canvas.gmtOffset, 0);
        assertFalse(midlet.canvas.useDeviceClock);
        // Cancel leaves the settings and returns to the info form it was opened from.
        midlet.commandAction(new Command("", Command.CANCEL, 2), settings);
        assertTrue(shown(Form.class, settings) == midlet.infoForm);
    }

    @Test
    public void choosingGermanRelabelsTheSettingsAtOnce() {
        ChoiceGroup languages = (ChoiceGroup) settings.get(0);
        assertEquals("Latitude", settings.get(3).getLabel());
        languages.setSelectedIndex(1, true);
        // Setting the selection in code does not notify the listener in MIDP, so the test calls
        // itemStateChanged itself.
        midlet.itemStateChanged(languages);
        assertEquals("Breite", settings.get(3).getLabel());
    }

    @Test
    public void settingsSavedOnExitAreReadByTheNextStart() throws Exception {
        confirm("52.5", "13.4", 1, "1");
        shown(Canvas.class, null);
        // The one-hour shift from key 6 is saved too, read back as timeOffsets[1] = 1.
        midlet.canvas.keyPressed(Canvas.KEY_NUM6);
        midlet.destroyApp(true);
        BrideVo next = new BrideVo();
        assertEquals(52.5, next.canvas.latitude, 0);
        assertEquals(13.4, next.canvas.longitude, 0);
        assertEquals(1, next.canvas.gmtOffset, 0);
        assertEquals(1, next.canvas.timeOffsets[1]);
        // A record of another version is dropped, and that start, a first run, saves nothing.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writes the int 2 as a four-byte record over record 1, which the next start must discard.
        new DataOutputStream(bytes).writeInt(2);
        RecordStore store = RecordStore.openRecordStore("BrideVoData", false);
        store.setRecord(1, bytes.toByteArray(), 0, 4);
        store.closeRecordStore();
        BrideVo other = new BrideVo();
        // listRecordStores returns null when no record store exists.
        assertNull(RecordStore.listRecordStores());
        assertEquals(0, other.canvas.latitude, 0);
        other.destroyApp(true);
        assertNull(RecordStore.listRecordStores());
    }

    @Test
    public void infoFormHoldsTheValuesAndTicks() throws Exception {
        confirm("0", "0", 1, "0");
        String[] values = showInfo();
        // 1e-4 day is about 8.6 s of slack between the clock read here and the form's value.
        assertEquals(clockJulianDay(), Double.parseDouble(values[0]), 1e-4);
        for (int i = 0; i < values.length; i++) {
            assertTrue(values[i], values[i].length() > 2);
        }
        assertTrue(values[3].compareTo(values[4]) < 0);
        assertTrue(values[8], values[8].matches("Wa(x|n)ing, \\d+% lit"));
        // Over two seconds hold two ticks, and the later one falls in a later second than values.
        Thread.sleep(2200);
        assertFalse(values[2].equals(((StringItem) midlet.infoForm.get(4)).getText()));
    }

    /**
     * The timeout ends the test if formatting never returns.
     */
    @Test(timeout = 5000)
    public void formatInsertsAReplacementThatHoldsTheTokenOnce() {
        assertEquals("1%A %", LangStrings.formatString(45, "1%A"));
    }

    @Test
    public void viewsPaintAndToggle() throws Exception {
        // On the equator at the longitude where it is noon now, the sun stands high.
        double longitude = 180 - 360 * (clockJulianDay() + 0.5 - Math.floor(clockJulianDay() + 0.5));
        confirm("0", Double.toString(longitude), 1, "0");
        shown(Canvas.class, null);
        assertTrue(painted("InfoColor"));
        assertFalse(painted("DiskSurface"));
        // ITEM on the canvas switches the disk view on; a second ITEM switches it off.
        midlet.commandAction(new Command("", Command.ITEM, 1), midlet.canvas);
        assertTrue(painted("DiskSurface"));
        assertTrue(painted("SunFore"));
        midlet.commandAction(new Command("", Command.ITEM, 1), midlet.canvas);
        assertFalse(painted("DiskSurface"));
    }

    @Test
    public void timeKeysShiftAndResetTheHour() throws Exception {
        confirm("0", "0", 1, "0");
        int before = secondOfDay(showInfo()[2]);
        midlet.canvas.keyPressed(Canvas.KEY_NUM6);
        midlet.refreshInfo();
        int shifted = secondOfDay(((StringItem) midlet.infoForm.get(4)).getText());
        // Adding 86400 before the modulus keeps a shift across midnight positive; 2 s covers the
        // clock moving meanwhile.
        assertEquals(3600, (shifted - before + 86400) % 86400, 2);
        assertTrue(painted("WarnColor"));
        // Key 5 resets the shift, so the time matches the earlier reading again.
        midlet.canvas.keyPressed(Canvas.KEY_NUM5);
        midlet.refreshInfo();
        assertEquals(0, (secondOfDay(((StringItem) midlet.infoForm.get(4)).getText()) - before + 86400) % 86400, 2);
        assertFalse(painted("WarnColor"));
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        confirm("0", "0", 1, "0");
        shown(Canvas.class, null);
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        // EXIT ends the MIDlet, leaving it without a context.
        midlet.commandAction(new Command("", Command.EXIT, 3), midlet.canvas);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void deviceZoneOffsetHoldsWhenTheDatesDiffer() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        // At 10h GMT or later Kiritimati, 14 hours ahead, is already on the next date; earlier
        // Pago Pago, 11 hours behind, is still on the previous one.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
        // 14 hours ahead late in the GMT day and 11 behind early in it, the local date differs.
        TimeZone.setDefault(TimeZone.getTimeZone(hour >= 10 ? "Pacific/Kiritimati" : "Pacific/Pago_Pago"));
        try {
            confirm("0", "0", 0, "0");
            String[] values = new String[17];
            // fillInfo fills the values directly, without showing the info form.
            midlet.canvas.fillInfo(values);
            assertEquals(clockJulianDay(), Double.parseDouble(values[0]), 1e-4);
        } finally {
            // Restoring the default zone keeps it from leaking into later tests.
            TimeZone.setDefault(saved);
        }
    }
}
