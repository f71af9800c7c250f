package bridevo;

import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import sky.view.geometry.ScreenPoint;
import sky.view.geometry.SkyPoint;
import util.resource.ConfigEntry;
import util.resource.ImageScaler;
import astro.AstroCalc;

/**
 * The sun and moon position canvas.
 */
public final class SkyView extends Canvas {

    /** The "is fullscreen" flag. */
    private boolean fullScreen = true;

    /** The user time offsets (minutes, hours, days, months). */
    public int[] timeOffsets = new int[4];

    /** Information text color. */		
    private int infoColor;

    /** Warning text color. */
    private int warnColor;

    /** Colors used to render the moon in the hemisphere view. */
    private int moonTrace, moonBack, moonFore;
    /** Colors used during rendering of the hemisphere view. */
    private int diskSurface, diskGrid, labelsBack, labelsFore, sunTrace, sunBack, sunFore;
    /** The background image. */
    private Image background;
    /** The foreground image. */
    private Image foreground;
    /** The sun and moon images and the moon drawing buffer. */
    private Image sunImage, moonImage, buffer;
    /** The graphics object to work with buffer. */
    private Graphics bufferGraphics;
    /** The buffer image dimensions. */
    private int bufferWidth, bufferHeight;
    /** The sun half-width and half-height. */
    private int sunHalfWidth, sunHalfHeight;
    /** The font used to display info strings. */
    private Font font;
    /** The hemisphere view rotation and tilt angles. */
    private int rotation, tilt;
    
    // The sun day view internals.
    private double sunRiseX, zenithX, sunSetX, sunRiseY, zenithY, sunSetY;
    private double riseToZenith, sunProgress, dayWidth;
    private double riseCurve, setCurve;
    
    // The viewport layout values.
    private int screenWidth, screenHeight, imageWidth, imageHeight;
    private int moonX, moonY;

    /** The active viewing mode (0, 1). */
    private int viewMode;

    /** The viewer latitude and longitude. */
    public double latitude, longitude;

    /** The time zone GMT offset in hours. */
    public double gmtOffset;
    /** Whether to take the time zone offset from the device clock. */
    public boolean useDeviceClock;

    /** The info-line output. */
    private String dateText;
    /** The current moon phase and illumination. */
    private double[] moonState;
    /** The current sun and moon position in the hemisphere view. */
    private SkyPoint sunPosition, moonPosition;
    
    /**
     * Creates a new sky view canvas.
     * 
     * @param fullScreen Whether to use the full-screen mode.
     */
    public SkyView(boolean fullScreen) {
        InputStream stream;
        ConfigEntry entry;
        
        // Do reasonable initializations.
        this.fullScreen = fullScreen;
        setFullScreenMode(fullScreen);
        
        // Create the plain font.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

        // Try to parse the information color and element layout.
        try {
            stream = getClass().getResourceAsStream("/img/layout.ini");
            while((entry = ConfigEntry.read(stream)) != null) {
                
                // Check for recognized entries.
                if(entry.key.equalsIgnoreCase("InfoColor"))
                    infoColor = (int)Long.parseLong(entry.value, 16);
                else if(entry.key.equalsIgnoreCase("WarnColor"))
                    warnColor = (int)Long.parseLong(entry.value, 16);
                else if(entry.key.equalsIgnoreCase("DiskSurface"))
                    diskSurface = (int)Long.parseLong(entry.value, 16);
                else if(entry.key.equalsIgnoreCase("DiskGrid"))
                    diskGrid = (int)Long.parseLong(entry.value, 16);
                else if(entry.key.equalsIgnoreCase("LabelsBack"))
                    labelsBack = (int)Long.parseLong(entry.value, 16);
                else if(entry.key.equalsIgnoreCase("LabelsFore"))
                    labelsFore = (int)Long.parseLong(entry.value, 16);
                else if(entry.key.equalsIgnoreCase("SunTrace"))
                    sunTrace = (int)Long.parseLong(entry.value, 16);
                else if(entry.key.equalsIgnoreCase("SunBack"))
                    sunBack = (int)Long.parseLong(entry.value, 16);
                else if(entry.key.equalsIgnoreCase("SunFore"))
                    sunFore = (int)Long.parseLong(entry.value, 16);
                else if(entry.key.equalsIgnoreCase("MoonTrace"))
                    moonTrace = (int)Long.parseLong(entry.value, 16);
                else if(entry.key.equalsIgnoreCase("MoonBack"))
                    moonBack = (int)Long.parseLong(entry.value, 16);
                else if(entry.key.equalsIgnoreCase("MoonFore"))
                    moonFore = (int)Long.parseLong(entry.value, 16);
                else {
                    int comma;
                    int x, y;

                    // Extract the "x" and "y" from the value in a crude way.
                    comma = entry.value.indexOf(',');
                    x = Integer.parseInt(entry.value.substring(0, comma).trim());
                    y = Integer.parseInt(entry.value.substring(comma + 1).trim());
                    
                    // Recognize and copy the positions.
                    if(entry.key.equalsIgnoreCase("MoonPos")) {
                        moonX = x;
                        moonY = y;
                    } else if(entry.key.equalsIgnoreCase("SunRise")) {
                        sunRiseX = x;
                        sunRiseY = y;
                    } else if(entry.key.equalsIgnoreCase("SunZenith")) {
                        zenithX = x;
                        zenithY = y;
                    } else if(entry.key.equalsIgnoreCase("SunSet")) {
                        sunSetX = x;
                        sunSetY = y;
                    }
                }
            }
            stream.close();
        } catch(Exception err) {
            err.printStackTrace();
        }
        
        // Try to read the background, foreground, sun and moon images from
        // resources (sun, moon and foreground images - see the day view).
        try {
            background = Image.createImage("/img/background.png");
            foreground = Image.createImage("/img/foreground.png");
            sunImage = Image.createImage("/img/sun.png");
            moonImage = Image.createImage("/img/moon.png");
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        
        // Create a buffer to draw the moon mask.
        buffer = Image.createImage(moonImage.getWidth(), moonImage.getHeight());
        bufferWidth = buffer.getWidth(); 
        bufferHeight = buffer.getHeight();
        bufferGraphics = buffer.getGraphics();
        
        // Transform the sun image and compute its offset from the center.
        sunImage = makeTransparent(sunImage);
        sunHalfWidth = sunImage.getWidth() / 2;
        sunHalfHeight = sunImage.getHeight() / 2;

        // Calculate the layout and viewport.
        screenWidth = getWidth();
        screenHeight = getHeight();
        imageWidth = Math.max(background.getWidth(), foreground.getWidth());
        imageHeight = Math.max(background.getHeight(), foreground.getHeight());
        
        // Transform the icon positions and scale the canvas images to the screen.
        moonX = moonX * screenWidth / imageWidth;
        moonY = moonY * screenHeight / imageHeight;
        sunRiseX = sunRiseX * screenWidth / imageWidth;
        sunRiseY = sunRiseY * screenHeight / imageHeight;
        zenithX = zenithX * screenWidth / imageWidth;
        zenithY = zenithY * screenHeight / imageHeight;
        sunSetX = sunSetX * screenWidth / imageWidth;
        sunSetY = sunSetY * screenHeight / imageHeight;
        background = ImageScaler.scale(background, screenWidth, screenHeight, false, false);
        foreground = ImageScaler.scale(foreground, screenWidth, screenHeight, false, true);
        imageWidth = screenWidth;
        imageHeight = screenHeight;
        
        // Precalculate the sun position on the day view.
        dayWidth = sunSetX - sunRiseX;
        riseToZenith = zenithX - sunRiseX;
        // Quadratic coefficient for the rising half: y = zenithY + (riseToZenith - progress)^2 *
        // riseCurve, so at progress 0 it gives sunRiseY. For example, rise (10, 100), zenith (60,
        // 20) gives 80 / 50 / 50 = 0.032. Equal rise and zenith x divides by zero.
        riseCurve = (sunRiseY - zenithY) / (zenithX - sunRiseX);
        riseCurve = riseCurve / (zenithX - sunRiseX);
        // The same coefficient for the setting half, measured from the zenith x, so at progress
        // dayWidth the curve gives sunSetY.
        setCurve = (sunSetY - zenithY) / (sunSetX - zenithX);
        setCurve = setCurve / (sunSetX - zenithX);
        
        // Start with the day view.
        viewMode = 0;

        // Create empty sun and moon positions for hemisphere view.
        sunPosition = new SkyPoint(0, 0);
        moonPosition = new SkyPoint(0, 0);
        
        // Initialize the horiz and vert sky offsets.
        rotation = 0;
        tilt = 0;
    }
    
    /**
     * Fills info to render on the canvas or to the specified info array.
     * 
     * @param messages Pass null to store the rendered values directly
     * onto the canvas, or provide an array of at least 17 string
     * elements to fill it with values (suitable for information form).
     */
    public final void fillInfo(String[] messages) {
        Calendar now;
        double zoneOffset, jd, jdLocal;
        int[] info;
        
        // Get the current time for the base time. 
        now = Calendar.getInstance();
        
        // If enabled, compute the local time zone offset from the device clock against the GMT calendar.
        if(useDeviceClock) {
            Calendar gmt;
            
            gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            gmt.setTime(now.getTime());
            // The local offset is rebuilt from field differences as a fraction of a day. For
            // example, local 14:30 against GMT 12:00 gives 2/24 + 30/1440 = 0.104 days. When the
            // dates differ, the local date is a day ahead if the time difference is negative.
            zoneOffset = ((double)(now.get(Calendar.HOUR_OF_DAY) - gmt.get(Calendar.HOUR_OF_DAY))) / 24;
            zoneOffset += ((double)(now.get(Calendar.MINUTE) - gmt.get(Calendar.MINUTE))) / 1440;
            zoneOffset += ((double)(now.get(Calendar.SECOND) - gmt.get(Calendar.SECOND))) / 86400;
            if(now.get(Calendar.DAY_OF_MONTH) != gmt.get(Calendar.DAY_OF_MONTH))
                zoneOffset += (zoneOffset < 0) ? 1: -1;
        } else
            zoneOffset = gmtOffset / 24;
        
        // Compute the Julian Day.
        jd = AstroCalc.julianDay(
            now.get(Calendar.YEAR), 
            1 + now.get(Calendar.MONTH) + timeOffsets[3], 
            now.get(Calendar.DAY_OF_MONTH) + timeOffsets[2], 
            now.get(Calendar.HOUR_OF_DAY) + timeOffsets[1], 
            now.get(Calendar.MINUTE) + timeOffsets[0], 
            now.get(Calendar.SECOND)
        ) - zoneOffset;
        
        // Add the offset back for the local time display.
        jdLocal = jd + zoneOffset;
        
        // Format the output for local time.
        dateText = formatDateTime(AstroCalc.toDate(jdLocal), AstroCalc.toTime(jdLocal));
        
        // Calculate the moon phase and illumination.
        moonState = AstroCalc.moonPhaseInfo(jd);
        
        // If values requested, store to the specified values array.
        if(messages != null) {
            double[] riseSet, position;
            String julian;
            
            // Pad the rounded Julian Day with zeros to five decimal places.
            for(julian = Double.toString(AstroCalc.round(jd, 5)); julian.length() - julian.indexOf(".") < 6; julian = julian + "0") {
            }
            
            // Store the JD and the current date & time.
            messages[0] = julian;
            messages[1] = formatDateTime(AstroCalc.toDate(jd), AstroCalc.toTime(jd));
            messages[2] = dateText;
            
            // Store the sun times and related info.
            riseSet = AstroCalc.riseSet(jd, latitude, longitude);
            // Rise and set values are in hours, so they are divided by 24 before adding the
            // day-fraction zone offset.
            info = AstroCalc.toClock(riseSet[0] / 24 + zoneOffset);
            // A missing set makes the rise time meaningless too, so either missing event yields
            // message 44.
            messages[3] = (riseSet[0] == -1) ? LangStrings.getString(42): (riseSet[2] == -1) ? LangStrings.getString(44): formatTime(info);
            info = AstroCalc.toClock(riseSet[2] / 24 + zoneOffset);
            messages[4] = (riseSet[2] == -1) ? LangStrings.getString(43): (riseSet[0] == -1) ? LangStrings.getString(44): formatTime(info);
            // Maps the fraction of daylight elapsed onto the horizontal span between the rise and
            // set marks. For example, rise 6h, set 18h, hourAngle 0.5 gives (0.5 - 0.25) / 0.5 =
            // 0.5 of dayWidth. A -1 rise or set value means no event, and -1 marks the sun as
            // hidden.
            sunProgress = (riseSet[0] == -1 || riseSet[2] == -1) ? -1: ((AstroCalc.hourAngle(jd) - riseSet[0] / 24) / ((riseSet[2] - riseSet[0]) / 24)) * dayWidth;
            messages[5] = (riseSet[0] == -1 || riseSet[2] == -1) ? LangStrings.getString(44): formatTime(AstroCalc.toClock((riseSet[2] - riseSet[0]) / 24));
            // The percentage is clamped to 0..100 before the hidden marker is applied on the next
            // line, so it is never computed from -1.
            messages[6] = (riseSet[0] == -1 || riseSet[2] == -1) ? LangStrings.getString(44): LangStrings.formatString(45, Integer.toString(sunProgress > 0 ? (sunProgress < dayWidth ? (int)Math.floor(sunProgress / dayWidth * 100): 100): 0));
            // -1 is the only "do not draw the sun" value that paint checks, so anything outside
            // the arc collapses to it.
            sunProgress = (sunProgress < 0 || sunProgress > dayWidth) ? -1: sunProgress;
            position = AstroCalc.sunEquatorial(jd, false);
            position = AstroCalc.horizontal(jd, position[0], position[1], latitude, longitude);
            messages[7] = LangStrings.formatStrings(46, new String[] {formatCoordinate(position[0]), formatCoordinate(position[1])});
            
            // Store the moon times and related info.
            messages[8] = LangStrings.formatString((moonState[0] <= 0.5) ? 47: 48, Integer.toString((int)Math.floor(moonState[1] * 100)));
            // riseSet is reused for the moon times.
            riseSet = AstroCalc.moonRiseSet(jd, latitude, longitude);
            info = AstroCalc.toClock(riseSet[0] / 24 + zoneOffset);
            messages[9] = (riseSet[0] == -1) ? LangStrings.getString(42): (riseSet[2] == -1) ? LangStrings.getString(44): formatTime(info);
            info = AstroCalc.toClock(riseSet[2] / 24 + zoneOffset);
            messages[10] = (riseSet[2] == -1) ? LangStrings.getString(43): (riseSet[0] == -1) ? LangStrings.getString(44): formatTime(info);
            position = AstroCalc.moonEquatorial(jd);
            position = AstroCalc.topocentric(jd, position[0], position[1]);
            position = AstroCalc.horizontal(jd, position[0], position[1], latitude, longitude);
            messages[11] = LangStrings.formatStrings(46, new String[] {formatCoordinate(position[0]), formatCoordinate(position[1])});
            double[] events = AstroCalc.moonEvents(jd);
            // Add the time zone offset.
            events[0] += zoneOffset; events[1] += zoneOffset; events[2] += zoneOffset; events[3] += zoneOffset; events[4] += zoneOffset;
            messages[12] = formatDateTime(AstroCalc.toDate(events[0]), AstroCalc.toTime(events[0]));
            messages[13] = formatDateTime(AstroCalc.toDate(events[1]), AstroCalc.toTime(events[1]));
            messages[14] = formatDateTime(AstroCalc.toDate(events[2]), AstroCalc.toTime(events[2]));
            messages[15] = formatDateTime(AstroCalc.toDate(events[3]), AstroCalc.toTime(events[3]));
            messages[16] = formatDateTime(AstroCalc.toDate(events[4]), AstroCalc.toTime(events[4]));
            return;
        }
        
        // At this point, we can compute the sun and moon positions in the hemispheric mode.
        if(viewMode == 1) {
            double[] position;
            
            // Compute and store the sun position.
            position = AstroCalc.sunEquatorial(jd, false);
            position = AstroCalc.horizontal(jd, position[0], position[1], latitude, longitude);
            sunPosition.setAzimuth(position[0]);
            sunPosition.setElevation(position[1]);
            
            // Compute and store the moon position.
            position = AstroCalc.moonEquatorial(jd);
            position = AstroCalc.topocentric(jd, position[0], position[1]);
            position = AstroCalc.horizontal(jd, position[0], position[1], latitude, longitude);
            moonPosition.setAzimuth(position[0]);
            moonPosition.setElevation(position[1]);
        } else {
            double[] riseSet;
            
            // Compute the sun rise and set for the day view.
            riseSet = AstroCalc.riseSet(jd, latitude, longitude);
            
            // Compute the sun progress within the day.
            sunProgress = (riseSet[0] == -1 || riseSet[2] == -1) ?  -1: ((AstroCalc.hourAngle(jd) - riseSet[0] / 24) / ((riseSet[2] - riseSet[0]) / 24)) * dayWidth;
            sunProgress = (sunProgress < 0 || sunProgress > dayWidth) ? -1: sunProgress;
        }
    }
    
    /**
     * Formats a date and time information for the day view.  
     * 
     * @param dayInfo The day information.
     * @param timeInfo The time information.
     * @return The formatted date and time string.
     */
    private String formatDateTime(int[] dayInfo, int[] timeInfo) {
        int year, month, day, hours, minutes, seconds;
        
        // Get the year, month and day.
        year = dayInfo[0];
        month = dayInfo[1];
        day = dayInfo[2];
        hours = timeInfo[0];
        minutes = timeInfo[1];
        seconds = timeInfo[2];
        
        // Construct and return the formatted string (the month names start at message 12).
        return LangStrings.formatStrings(49, new String[] {
            Integer.toString(day),
            LangStrings.getString(month + 12 - 1),
            Integer.toString(year),
            padTwoDigits(hours),
            padTwoDigits(minutes),
            padTwoDigits(seconds)
        });
    }
    
    /**
     * Formats sun or moon coordinate as a degree-minutes-seconds string.  
     * 
     * @param value The value to format.
     * @return The formatted coordinate string.
     */
    private static String formatCoordinate(double value) {
        boolean negative;
        int[] dms;
        
        // Check for negative value.
        if(negative = value < 0)
            value = -value;
        
        // Convert the value to degree-minutes-seconds.
        dms = AstroCalc.toDms(value);

        // Construct and return the formatted string.
        return LangStrings.formatStrings(50, new String[] {
            negative ? "-": "",
            Integer.toString(dms[0]),
            padTwoDigits(dms[1]),
            padTwoDigits(dms[2])
        });
    }

    /**
     * Formats time information for the day view.  
     * 
     * @param timeInfo The time information.
     * @return The formatted time string.
     */    
    private static String formatTime(int[] timeInfo) {
        // Construct and return the formatted string.
        return LangStrings.formatStrings(51, new String[] {
            padTwoDigits(timeInfo[1]),
            padTwoDigits(timeInfo[2]),
            padTwoDigits(timeInfo[3])
        });
    }

    /**
     * Pads a two-digit value for the time formatting. 
     * 
     * @param value The value to pad if needed.
     * @return The string containing a padded zero if needed.
     */
    private static String padTwoDigits(int value) {
        // Only values under 10 get a leading zero. Negative values would get one as well, for
        // example "0-3".
        return (value < 10) ? '0' + Integer.toString(value): Integer.toString(value);
    }
    
    /**
     * Makes the specified image transparent. The black color is used
     * as the mask color, i.e. pixels with RGB 000000 become transparent.
     * 
     * @param source The source image to make transparent.
     * @return The transformed image.
     */
    private static Image makeTransparent(Image source) {
        int[] image;
        
        // Extract the ARGB pixels and clear the black ones.
        image = new int[source.getWidth() * source.getHeight()];
        source.getRGB(image, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        for(int i = 0; i < image.length; i++)
            if((image[i] & 0xffffff) == 0)
                image[i] = 0;
        
        // Create the new image with alpha enabled.
        return Image.createRGBImage(image, source.getWidth(), source.getHeight(), true);
    }

    /**
     * This tells that the canvas is about to be shown again. 
     */
    public final void showNotify() {
        
        // Process the full-screen mode. 
        setFullScreenMode(fullScreen);
        
        // Fill-in the information to refresh the display.
        fillInfo(null);
    }
    
    /**
     * The canvas painting process.
     * 
     * @param graphics The graphics to use for the drawing.
     */
    public final void paint(Graphics graphics) {

        // Make sure the translation is reset.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        
        // Clean the canvas.
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        
        // Render the background.
        graphics.drawImage(background, 0, 0, 0);

        // The hemispheric view mode...
        if(viewMode == 1) {
            int diameterEW, diameterNS, xOffs, yOffs;
            int radius, tiltedRadius;
            
            
            // Calculate the hemisphere diameters.
            diameterEW = imageWidth * 3 / 4;
            diameterNS = imageHeight * 3 / 4;
            
            // Calculate the rendering offsets.
            xOffs = (imageWidth - diameterEW) / 2;
            // The disk is lifted by half the font height so the date line at the bottom stays
            // clear.
            yOffs = (imageHeight - diameterNS - font.getHeight()) / 2;
            graphics.translate(xOffs, yOffs);
            diameterEW = diameterEW / 2;
            diameterNS = diameterNS / 2;
            radius = Math.min(diameterEW, diameterNS);
            // The tilt, from 0 to 90 degrees, squashes the vertical radius by cos(tilt), turning the
            // disk into an ellipse. At 90 the ellipse flattens to a line.
            tiltedRadius = (int)(radius * Math.cos(Math.toRadians(tilt)));
            
            // Draw the North-South grid lines.
            for(int i = 4; i > 0; i--) {
                int ellipseX, ellipseY;
                
                // Calculate the next ellipse dimensions.
                ellipseX = (radius * i) / 4;
                ellipseY = (tiltedRadius * i) / 4;
                
                // Start drawing.
                if(i == 4) {
                    graphics.setColor(diskSurface);
                    graphics.fillArc(diameterEW - ellipseX, diameterNS - ellipseY, ellipseX << 1, ellipseY << 1, 0, 360);
                    graphics.setColor(diskGrid);
                }
                graphics.drawArc(diameterEW - ellipseX, diameterNS - ellipseY, ellipseX << 1, ellipseY << 1, 0, 360);
            }
            
            // Draw the East-West grid lines.
            SkyPoint sPoint = new SkyPoint(0, 0);
            for(int i = 0; i < 360; i += 45) {
                sPoint.setAzimuth(i);
                ScreenPoint p1 = sPoint.project(diameterEW, diameterNS, radius, tiltedRadius, rotation, false);
                graphics.drawLine(diameterEW, diameterNS, p1.x, p1.y);
            }
            
            // Label the four directions.
            Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            graphics.setFont(largeFont);
            sPoint = new SkyPoint(0, 0);
            String[] labels = new String[] {"N", "E", "S", "W"};
            int maxLabelDim = Math.max(largeFont.charWidth('W'), largeFont.getHeight()) / 2;
            for(int i = 0; i < labels.length; i++) {
                sPoint.setAzimuth(i * 90);
                ScreenPoint p1 = sPoint.project(diameterEW, diameterNS, radius, tiltedRadius, rotation, false);
                graphics.setColor(labelsBack);
                graphics.fillRoundRect(p1.x - maxLabelDim, p1.y - maxLabelDim, maxLabelDim << 1, maxLabelDim << 1, 8, 8);
                graphics.setColor(labelsFore);
                graphics.drawString(labels[i], p1.x, p1.y - largeFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            }
            
            // Draw the moon.
            int iconSize = Math.max(radius / 6, 8);
            if(moonPosition.getElevation() >= 0) {
                ScreenPoint moonP, p1, p2;
                // Raises the icon above its ground projection in proportion to the zenith distance
                // and the tilt, so at tilt 0 the offset is 0.
                int projectOffsY = (int)(radius * Math.sin(Math.toRadians(moonPosition.getZenith())) * Math.sin(Math.toRadians(tilt)));
                
                // Project the moon position onto Earth surface.
                moonP = moonPosition.project(diameterEW, diameterNS, radius, tiltedRadius, rotation, false);
                
                // Project the hemisphere diameter onto Earth surface.
                sPoint = new SkyPoint(moonPosition.getAzimuth(), 0);
                p1 = sPoint.project(diameterEW, diameterNS, radius, tiltedRadius, rotation, false);
                
                // Project the hemisphere diameter onto Earth surface. 
                sPoint.setAzimuth(sPoint.getAzimuth() + 180);
                p2 = sPoint.project(diameterEW, diameterNS, radius, tiltedRadius, rotation, false);
                
                // Draw the moon trace line.
                graphics.setColor(moonTrace);
                graphics.drawLine(p1.x, p1.y, p2.x, p2.y);
                graphics.drawLine(moonP.x, moonP.y, moonP.x, moonP.y - projectOffsY);
                
                // Shine and fill the moon position.
                graphics.setColor(moonFore);
                graphics.fillArc(moonP.x - iconSize, moonP.y - iconSize - projectOffsY, iconSize << 1, iconSize << 1, 90, 180);
                graphics.setColor(moonBack);
                graphics.fillArc(moonP.x - iconSize, moonP.y - iconSize - projectOffsY, iconSize << 1, iconSize << 1, 270, 180);
                // The terminator ellipse width scales with illumination, from -1 to +1 times the
                // icon diameter. A negative value paints it dark, and a positive one paints it
                // lit.
                xOffs = (int)((moonState[1] - 0.5) * 2 * (iconSize << 1));
                graphics.setColor((xOffs < 0) ? moonBack: moonFore);
                graphics.fillArc(moonP.x - Math.abs(xOffs) / 2, moonP.y - iconSize - projectOffsY, Math.abs(xOffs), iconSize << 1, 0, 360);
                graphics.setColor(moonBack);
                graphics.drawArc(moonP.x - iconSize, moonP.y - iconSize - projectOffsY, iconSize << 1, iconSize << 1, 0, 360);
            }
            
            // Draw the sun.
            if(sunPosition.getElevation() >= 0) {
                ScreenPoint sunP, p1, p2;
                int projectOffsY = (int)(radius * Math.sin(Math.toRadians(sunPosition.getZenith())) * Math.sin(Math.toRadians(tilt)));
                
                // Project the sun position onto Earth surface.
                sunP = sunPosition.project(diameterEW, diameterNS, radius, tiltedRadius, rotation, false);
                
                // Project the hemisphere diameter onto Earth surface.
                sPoint = new SkyPoint(sunPosition.getAzimuth(), 0);
                p1 = sPoint.project(diameterEW, diameterNS, radius, tiltedRadius, rotation, false);
                
                // Project the hemisphere diameter onto Earth surface.
                sPoint.setAzimuth(sPoint.getAzimuth() + 180);
                p2 = sPoint.project(diameterEW, diameterNS, radius, tiltedRadius, rotation, false);
                
                // Draw the sun trace line.
                graphics.setColor(sunTrace);
                graphics.drawLine(p1.x, p1.y, p2.x, p2.y);
                graphics.drawLine(sunP.x, sunP.y, sunP.x, sunP.y - projectOffsY);
                
                // Shine and fill the sun position.
                graphics.setColor(sunFore);
                graphics.fillArc(sunP.x - iconSize, sunP.y - iconSize - projectOffsY, iconSize << 1, iconSize << 1, 0, 360);
                graphics.setColor(sunBack);
                graphics.drawArc(sunP.x - iconSize, sunP.y - iconSize - projectOffsY, iconSize << 1, iconSize << 1, 0, 360);
            }
            
            // Restore the original translation.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        } else {
            
            // Render the buffer background.
            bufferGraphics.setColor(0, 0, 0);
            // The buffer is cleared to black, which makeTransparent later removes. The phase
            // shapes below are drawn in this same black to hide the unlit part of the moon.
            bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            
            // Render the base moon image into the buffer.
            bufferGraphics.drawImage(moonImage, 0, 0, 0);
            
            // Render the moon phase into the buffer (eliminated rendered colors).
            if(moonState[0] <= 0.25) {
                
                // Draw the left (empty) moon side.
                bufferGraphics.fillRect(0, 0, bufferWidth / 2, bufferHeight);
                
                // Draw the right (waxing) moon side.
                bufferGraphics.fillArc(
                    (int)(bufferWidth / 2 - Math.cos(moonState[0] * Math.PI * 2) * bufferWidth / 2.0),
                    0,
                    (int)(Math.cos(moonState[0] * Math.PI * 2) * (bufferWidth)),
                    bufferHeight,
                    -90,
                    180
                );
            } else if(moonState[0] > 0.25 && moonState[0] <= 0.5) {
                
                // Draw the waxing moon side going up to 0.5 phase.
                for(double i = Math.PI; i > moonState[0] * Math.PI * 2; i -= Math.PI / 180) {

                    bufferGraphics.drawArc(
                        (int)(bufferWidth / 2 + Math.cos(i) * bufferWidth / 2.0), 
                        0, 
                        (int)(-Math.cos(i) * (bufferWidth)), 
                        bufferHeight,
                        90, 
                        180
                    );
                }
            } else if(moonState[0] > 0.5 && moonState[0] <= 0.75) 
                
                // Draw the waning moon side going up to 0.75 phase.
                for(double i = 0; i < (moonState[0] - 0.5) * Math.PI * 2; i += Math.PI / 180) {
                    
                    bufferGraphics.drawArc(
                        (int)(bufferWidth / 2 - Math.cos(i) * bufferWidth / 2.0 + 1.5), 
                        0,
                        (int)(Math.cos(i) * (bufferWidth) - 0.5),
                        bufferHeight,
                        -90,
                        180
                    );
                }
            else if(moonState[0] > 0.75) {
                
                // Draw the right (empty) moon side.
                bufferGraphics.fillRect((bufferWidth + 1) / 2, 0, (bufferWidth + 1) / 2, bufferHeight);

                // Draw the left (waning) moon side.
                bufferGraphics.fillArc(
                    (int)(bufferWidth / 2 + Math.cos((moonState[0] - 0.5) * Math.PI * 2) * bufferWidth / 2.0 + 1.5), 
                    0,
                    (int)(-Math.cos((moonState[0] - 0.5) * Math.PI * 2) * (bufferWidth) + 1.5),
                    bufferHeight, 90,
                    180
                );
            }

            // Render the moon image (make the image transparent).
            graphics.drawImage(makeTransparent(buffer), moonX, moonY, 0);
            
            // Draw the sun on the diurnal arc.
            if(sunProgress != -1)
                if(sunProgress <= riseToZenith) 
                    graphics.drawImage(
                        sunImage, 
                        (int)(sunRiseX + sunProgress) - sunHalfWidth,
                        (int)(zenithY + (riseToZenith - sunProgress) * (riseToZenith - sunProgress) * riseCurve) - sunHalfHeight,
                        0    
                    );
                else
                    graphics.drawImage(
                        sunImage, 
                        (int)(sunRiseX + sunProgress) - sunHalfWidth,
                        (int)(zenithY + (sunProgress - riseToZenith) * (sunProgress - riseToZenith) * setCurve) - sunHalfHeight,
                        0    
                    );
            
            // Draw the foreground buildings (on top of sun and moon).
            graphics.drawImage(foreground, 0, 0, 0);
        }

        // Check the current time offset.
        boolean noOffset = (timeOffsets[0] == 0) && (timeOffsets[1] == 0) && (timeOffsets[2] == 0) && (timeOffsets[3] == 0);
        
        // Render the date & time over the canvas.
        graphics.setFont(font);
        graphics.setColor(noOffset ? infoColor: warnColor);
        graphics.drawString(dateText, (imageWidth - font.stringWidth(dateText)) / 2, imageHeight - font.getHeight(), 0);
    }
    
    /**
     * Toggles the view and refreshes the screen.
     */
    public final void toggleView() {
    
        // Toggle the view mode.
        if(++viewMode >= 2)
            viewMode = 0;
        
        // Refresh the information.
        fillInfo(null);
        
        // Refresh the painting.
        repaint();
    }
    
    /**
     * A key was pressed.
     * 
     * @param keyCode The pressed key code.
     */
    public final void keyPressed(int keyCode) {
        // Process the time offset keys.
        switch(keyCode) {
            
            // The time offset keys.
            case KEY_STAR: 
                // timeOffsets is ordered minutes, hours, days, months. Keys 1-2-3, 4-5-6, 7-8-9
                // and *-0-# decrement, reset and increment minutes, hours, days and months in
                // turn.
                --timeOffsets[3];
                break;
            case KEY_NUM0:
                timeOffsets[3] = 0; 
                break;
            case KEY_POUND:
                ++timeOffsets[3];
                break;
            case KEY_NUM4: 
                --timeOffsets[1];
                break;
            case KEY_NUM5:
                timeOffsets[1] = 0; 
                break;
            case KEY_NUM6:
                ++timeOffsets[1];
                break;
            case KEY_NUM7: 
                --timeOffsets[2];
                break;
            case KEY_NUM8:
                timeOffsets[2] = 0; 
                break;
            case KEY_NUM9:
                ++timeOffsets[2];
                break;
            case KEY_NUM1: 
                --timeOffsets[0];
                break;
            case KEY_NUM2:
                timeOffsets[0] = 0; 
                break;
            case KEY_NUM3:
                ++timeOffsets[0];
                break;
            default:
                
                // Check for and process the rotation and tilt keys.
                switch(getGameAction(keyCode)) {

                    // Rotate left or tilt up.
                    case LEFT:
                        // Java's % keeps the sign, so the rotation can range from -355 to 355. Only
                        // the angle modulo 360 matters to project.
                        rotation = (rotation + 5) % 360;
                        break;
                    case UP:
                        // The tilt is clamped to 0..90 degrees.
                        tilt += 2;
                        if(tilt > 90)
                            tilt = 90;
                        break;
                    
                    // Rotate right or tilt down.
                    case RIGHT:
                        rotation = (rotation - 5) % 360;
                        break;
                    case DOWN:
                        tilt -= 2;
                        if(tilt < 0)
                            tilt = 0;
                }
                
                // Break the default branch.
                break;
        }
        
        // Refresh the information.
        fillInfo(null);
        
        // Refresh the painting.
        repaint();
    }
    
    /**
     * A key was repeated (held).
     * 
     * @param keyCode The pressed key code.
     */
    public final void keyRepeated(int keyCode) {
        
        // Simply pass this to key pressed.
        keyPressed(keyCode);
    }
}
