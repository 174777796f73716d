package uk.co.ixbelix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import uk.co.ixbelix.activities.SplashActivity;

/** What the tests share: the stand-in API on the port R.string.api_server names, waiting, GIFs. */
public final class TestSupport {
    public static final int PORT = 8181;

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds; the API's answers arrive on it. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the launcher's splash, which fetches the config; answers the dashboard it starts. */
    public static Activity dashboard() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await("the dashboard", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return StartApp.build(shadowOf(splash).getNextStartedActivity());
    }

    /** Plays the device: makes path's missing folders, noting in created the topmost thing made. */
    public static File onDevice(String path, List<File> created) {
        File file = new File(path);
        File top = file;
        while (!top.getParentFile().exists()) {
            top = top.getParentFile();
        }
        if (!created.contains(top)) {
            created.add(top);
        }
        file.getParentFile().mkdirs();
        return file;
    }

    /** Removes what onDevice made, and what was placed in it. */
    public static void removeCreated(List<File> created) throws IOException {
        for (File top : created) {
            if (!top.exists()) {
                continue; // a file placed inside a folder created before, already removed with it
            }
            try (Stream<File> files = Files.walk(top.toPath()).map(p -> p.toFile())) {
                files.sorted(Comparator.reverseOrder()).forEach(File::delete);
            }
        }
    }

    /** The stand-in's id of these bytes: the first 12 hex digits of their SHA-1. */
    public static String sha12(byte[] bytes) throws NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes), 0, 6);
    }

    /** Writes a looping GIF with one solid frame for each colour (0xRRGGBB), each shown delay/100 s. */
    public static File writeGif(File file, int width, int height, int delay, int... colours) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int colour : colours) {
                BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        frame.setRGB(x, y, colour);
                    }
                }
                IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
                String format = metadata.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
                IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                control.setAttribute("delayTime", Integer.toString(delay));
                control.setAttribute("transparentColorIndex", "0");
                root.appendChild(control);
                IIOMetadataNode extensions = new IIOMetadataNode("ApplicationExtensions");
                IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                loop.setAttribute("applicationID", "NETSCAPE");
                loop.setAttribute("authenticationCode", "2.0");
                loop.setUserObject(new byte[] {1, 0, 0});
                extensions.appendChild(loop);
                root.appendChild(extensions);
                metadata.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(frame, null, metadata), null);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
        return file;
    }
}
