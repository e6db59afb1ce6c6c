/*
 * Stand-in for the dashcam device, written for this project (not the device's software): one file
 * on the stand-in's memory card, as listed by `?filelist=...` and served under /sd/<name>.
 */
package standin;

import java.nio.file.Path;

/** A recording or photo kept by the stand-in. The file lives in the stand-in's own temp folder. */
public final class Recording {

    /** File name, "yyyyMMdd_HHmmss_X.EXT" (X = D driving, E event, P parking, F/R photo). */
    public final String name;
    /** "Driving", "Event", "Parking" or "Image", derived from the name. */
    public final String recMode;
    /** Where the stand-in keeps the bytes. */
    public final Path file;

    Recording(String name, Path file) {
        this.name = name;
        this.file = file;
        this.recMode = recModeOf(name);
    }

    /** True for photos (JPG names). */
    public boolean isPhoto() {
        return !name.toUpperCase().contains("MP4");
    }

    /** True for a video in the "Driving" list: driving and event recordings. */
    public boolean isDriving() {
        return !isPhoto() && ("Driving".equals(recMode) || "Event".equals(recMode));
    }

    /** True for a video in the "Parking" list. */
    public boolean isParking() {
        return !isPhoto() && "Parking".equals(recMode);
    }

    static String recModeOf(String name) {
        String upper = name.toUpperCase();
        if (!upper.contains("MP4")) return "Image";
        if (upper.contains("_P")) return "Parking";
        if (upper.contains("E.") || upper.contains("EVENT.")) return "Event";
        return "Driving";
    }

    @Override
    public String toString() {
        return name + " (" + recMode + ")";
    }
}
