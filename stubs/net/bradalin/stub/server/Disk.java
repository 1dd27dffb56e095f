// Stand-in server for tests and the start command (not the service's server): the disk side of it.
// Paths inside a mount map onto files under the mount's folder; copies, moves, deletes, searches
// and thumbnails work on those files.
package net.bradalin.stub.server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Disk {
    private Disk() {
    }

    /** Thrown for answers other than 2xx; the status goes back to the caller. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** "/a/b/" and "a//b" give "/a/b"; "." parts go; ".." and empty paths outside the root fail. */
    static String normalize(String path) {
        if (path == null) {
            path = "/";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : path.replace('\\', '/').split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                throw new Fail(400, "Bad path: " + path);
            }
            sb.append('/').append(part);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    static String join(String dir, String name) {
        return normalize(normalize(dir) + "/" + name);
    }

    static String parent(String path) {
        path = normalize(path);
        int i = path.lastIndexOf('/');
        return i <= 0 ? "/" : path.substring(0, i);
    }

    static String last(String path) {
        path = normalize(path);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static File resolve(File root, String path) {
        String p = normalize(path);
        return p.equals("/") ? root : new File(root, p.substring(1));
    }

    static File existing(File root, String path) {
        File f = resolve(root, path);
        if (!f.exists()) {
            throw new Fail(404, "No such file: " + path);
        }
        return f;
    }

    static void checkName(String name) {
        if (name == null || name.isEmpty() || name.contains("/") || name.equals(".") || name.equals("..")) {
            throw new Fail(400, "Bad name: " + name);
        }
    }

    static List<File> list(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new Fail(dir.exists() ? 400 : 404, "Not a folder: " + dir.getName());
        }
        Arrays.sort(files, Comparator.comparing(File::getName));
        return Arrays.asList(files);
    }

    static String contentType(File f) {
        if (f.isDirectory()) {
            return "inode/directory";
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        if (type == null) {
            try {
                type = Files.probeContentType(f.toPath());
            } catch (IOException ignore) {
            }
        }
        return type != null ? type : "application/octet-stream";
    }

    static long size(File f) {
        if (f.isDirectory()) {
            long sum = 0;
            for (File c : list(f)) {
                sum += size(c);
            }
            return sum;
        }
        return f.length();
    }

    static void mkdir(File f) {
        if (f.exists()) {
            throw new Fail(409, "Exists: " + f.getName());
        }
        if (!f.getParentFile().isDirectory()) {
            throw new Fail(404, "No such folder: " + f.getParentFile().getName());
        }
        if (!f.mkdir()) {
            throw new Fail(500, "Cannot create " + f.getName());
        }
    }

    static void copy(File src, File dst) throws IOException {
        checkTarget(src, dst);
        copyTree(src, dst);
    }

    private static void copyTree(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (!dst.mkdir()) {
                throw new Fail(500, "Cannot create " + dst.getName());
            }
            for (File c : list(src)) {
                copyTree(c, new File(dst, c.getName()));
            }
        } else {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    static void move(File src, File dst) throws IOException {
        checkTarget(src, dst);
        Files.move(src.toPath(), dst.toPath());
    }

    private static void checkTarget(File src, File dst) throws IOException {
        if (dst.exists()) {
            throw new Fail(409, "Exists: " + dst.getName());
        }
        if (!dst.getParentFile().isDirectory()) {
            throw new Fail(404, "No such folder: " + dst.getParentFile().getName());
        }
        if (src.isDirectory() && (dst.getCanonicalPath() + File.separator).startsWith(src.getCanonicalPath() + File.separator)) {
            throw new Fail(400, "Cannot put a folder into itself");
        }
    }

    static void delete(File f) throws IOException {
        if (f.isDirectory()) {
            for (File c : list(f)) {
                delete(c);
            }
        }
        Files.delete(f.toPath());
    }

    /** A zip archive of what the folder holds, each entry named by its path inside the folder. */
    static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zipTree(dir, "", zip);
        }
        return bytes.toByteArray();
    }

    private static void zipTree(File dir, String prefix, ZipOutputStream zip) throws IOException {
        for (File c : list(dir)) {
            String name = prefix + c.getName() + (c.isDirectory() ? "/" : "");
            zip.putNextEntry(new ZipEntry(name));
            if (c.isFile()) {
                Files.copy(c.toPath(), zip);
            }
            zip.closeEntry();
            if (c.isDirectory()) {
                zipTree(c, name, zip);
            }
        }
    }

    /** Files and folders under dir (dir's path in the mount is dirPath) whose names hold the query. */
    static void search(File dir, String dirPath, String query, List<String> hits, int max) {
        String q = query.toLowerCase(Locale.ROOT);
        for (File c : list(dir)) {
            if (hits.size() >= max) {
                return;
            }
            String p = join(dirPath, c.getName());
            if (c.getName().toLowerCase(Locale.ROOT).contains(q)) {
                hits.add(p);
            }
            if (c.isDirectory()) {
                search(c, p, query, hits, max);
            }
        }
    }

    /** Named sizes of the app's thumbnails; a number is taken as pixels. */
    static int thumbnailPixels(String size) {
        switch (size) {
            case "small": return 64;
            case "shmedium": return 128;
            case "medium": return 256;
            case "large": return 512;
            case "huge": return 1024;
            default:
                try {
                    int n = Integer.parseInt(size);
                    if (n > 0 && n <= 4096) {
                        return n;
                    }
                } catch (NumberFormatException ignore) {
                }
                throw new Fail(400, "Bad thumbnail size: " + size);
        }
    }

    /** The image scaled down (never up) to fit a box of the given side, as PNG. */
    static byte[] thumbnail(File f, String size) throws IOException {
        int box = thumbnailPixels(size);
        BufferedImage src = f.isFile() ? ImageIO.read(f) : null;
        if (src == null) {
            throw new Fail(415, "Not an image: " + f.getName());
        }
        double scale = Math.min(1.0, Math.min((double) box / src.getWidth(), (double) box / src.getHeight()));
        int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, "png", out);
        return out.toByteArray();
    }
}
