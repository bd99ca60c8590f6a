package com.elbenor.spicymaglite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.MarketBillingService;

/** The host's part (network, market) and issue packs made for a run. */
final class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device's networks, all connected or none, named as a device names them. */
    static void network(boolean connected) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            // NetworkInfo has no setter for its type name, so the private field is written
            // directly.
            ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(info.getType()));
            shadowOf(info).setConnectionStatus(connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        }
    }

    /** Binds the market stand-in for the market's billing intent. */
    static void market(MarketBillingService market) {
        // Any bind of the market's intent in this run connects to the given service.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(C.MARKET_BILLING_SERVICE_ACTION).setPackage(C.MARKET_PACKAGE),
            new ComponentName(C.MARKET_PACKAGE, "MarketBillingService"), market);
    }

    static byte[] png(int width, int height, Color color) throws IOException {
        // A solid image. Only its size tells pages apart.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Builds pages the way Decrypt.decrypt reads them back, using the same transformation and key.
     */
    static byte[] encrypt(byte[] page) throws Exception {
        Cipher cipher = Cipher.getInstance(Decrypt.TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Decrypt.KEY, "AES"));
        return cipher.doFinal(page);
    }

    static void write(File file, byte[] data) throws IOException {
        // Parent folders are created so that a pack can go into a folder that does not exist yet.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    /**
     * Writes the pack of an issue into dir, flat: its manifest, cover, thumb, contents, the given
     * number of pages (page width 100 + page number, encrypted) and model001.html. Every page but
     * the last is of model001, which has an interview.
     */
    static void pack(File dir, String id, String title, int pages, boolean menu) throws Exception {
        StringBuilder xml = new StringBuilder("<issue title=\"" + title + "\">\n")
            .append("<menu hasmenu=\"" + menu + "\"/>\n")
            .append("<cover fullfile=\"cover.png\" thumbfile=\"thumb.png\" thumbfilexhdpi=\"thumb.png.xhdpi\"/>\n")
            .append("<contents file=\"toc1.png\" model=\"model001\" link=\"2\"/>\n");
        for (int i = 1; i <= pages; i++) {
            xml.append("<page id=\"" + i + "\" file=\"p" + i + ".jpg\" thumb=\"t" + i + ".png\" model=\"model00" + (i == pages ? 3 : 1) + "\"/>\n");
            // Page i is 100 + i pixels wide, so page 3 is 103 wide. ReaderTest subtracts 100 to
            // find the shown page.
            write(new File(dir, "p" + i + ".jpg"), encrypt(png(100 + i, 150, Color.WHITE)));
            write(new File(dir, "t" + i + ".png"), png(12, 20, Color.GRAY));
        }
        // Only model001.html is written, so the last page's model003 has no interview file.
        xml.append("<html file=\"model001.html\"/>\n</issue>\n");
        write(new File(dir, id + ".xml"), xml.toString().getBytes("UTF-8"));
        write(new File(dir, "cover.png"), png(240, 320, Color.RED));
        write(new File(dir, "thumb.png"), png(60, 80, Color.RED));
        write(new File(dir, "thumb.png.xhdpi"), png(90, 120, Color.RED));
        write(new File(dir, "toc1.png"), png(240, 40, Color.BLUE));
        write(new File(dir, "model001.html"), "<html><body>Interview</body></html>".getBytes("UTF-8"));
    }

    /** Zips the pack of an issue into dir/id, as the pack server serves it. */
    static void zip(File dir, String id, String title) throws Exception {
        File files = new File(dir, id + ".files");
        // Served packs always have two pages and a menu.
        pack(files, id, title, 2, true);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, id)));
        // Entries use bare names, matching the flat pack.
        for (File f : files.listFiles()) {
            zip.putNextEntry(new ZipEntry(f.getName()));
            zip.write(java.nio.file.Files.readAllBytes(f.toPath()));
            zip.closeEntry();
        }
        zip.close();
    }

    /** The number of issue rows in the app's database. */
    static int rows() {
        // Counts through the app's own adapter, so it sees exactly what the app wrote.
        DBAdapter db = new DBAdapter(app()).open();
        int rows = db.getAllIssues().getCount();
        db.close();
        return rows;
    }

    /** Rewrites the installed manifest of an issue with the given change. */
    static void edit(String id, java.util.function.UnaryOperator<String> change) throws IOException {
        File manifest = new File(app().getFilesDir(), id + "/" + id + ".xml");
        String xml = new String(java.nio.file.Files.readAllBytes(manifest.toPath()), "UTF-8");
        // The file is written back in place, so the app sees the change the next time it opens the
        // issue.
        write(manifest, change.apply(xml).getBytes("UTF-8"));
    }

    /** Installs an issue as a finished download leaves it: files/id/ and its row. */
    static void install(String id, String title, int pages, boolean menu) throws Exception {
        pack(new File(app().getFilesDir(), id), id, title, pages, menu);
        new Issue().createIssue(id);
    }
}
