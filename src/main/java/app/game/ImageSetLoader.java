package app.game;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Parses a text file of sprite frames into named SpriteGroups, one frame per line as
 * file/group_code:x,y,w,h. Every loader that reaches parsing goes into a static list, so loadImage
 * can reuse images already loaded by any of them.
 */
public final class ImageSetLoader {

    private Hashtable groups = new Hashtable();
    private static Image cachedImage = null;
    private static String cachedPath;
    private static Vector loaders = new Vector();
    private String[] lines = null;
    public static String text;

    /**
     * path is a resource path. With loadNow false only regions are filled, and images stay null
     * until loadImages. With collectText the static text is rebuilt from this file; otherwise it
     * is set to null.
     */
    public ImageSetLoader(String path, boolean loadNow, boolean collectText) {
        int lineCount = 0;
        int charsRead = 0;
        char[] chars = null;
        InputStreamReader reader;
        if (collectText)
            text = "";
        else
            text = null;
        InputStream stream;
        // A missing resource leaves the loader with no groups and unregistered.
        if ((stream = getClass().getResourceAsStream(path)) == null) // load file and split it into lines
            return;
        try {
            reader = new InputStreamReader(stream, "ISO-8859-1");
        } catch (Exception e) {
            reader = new InputStreamReader(stream);
        }
        GameMidlet.logMemory();

        try {
            int available;
            // available() is taken as the whole file size; zero aborts with no groups.
            if ((available = stream.available()) == 0) {
                System.out.println(" InputStreamReader::available() failure! Imagesets wont load.");
                stream.close();
                return;
            }
            // The extra slot lets a newline be appended when the file does not end with one.
            chars = new char[available + 1];
            int read;
            while (charsRead < available && (read = reader.read(chars, charsRead, available - charsRead)) > 0)
                charsRead += read;
            stream.close();
        } catch (IOException e) {
            try { stream.close(); } catch (IOException closeError) { }
        }
        if (charsRead > 0 && chars[charsRead - 1] != '\n') // a last line without its newline still counts
            chars[charsRead++] = '\n';
        int lineStart = 0;
        int lineIndex = 0;
        int i;
        for (i = 0; i < charsRead; ++i) { // count lines
            if (chars[i] == '\n') {
                ++lineCount;
            }
        }

        this.lines = new String[lineCount];

        for (i = 0; i < charsRead; ++i) {
            if (chars[i] == '\n') {
                this.lines[lineIndex] = new String(chars, lineStart, i - lineStart);
                lineStart = i + 1;
                ++lineIndex;
            }
        }

        Vector groupNames = new Vector();

        // Frames are counted per line, so a file named twice still adds two frames, while names
        // holds each file only once.
        for (i = 0; i < lineCount; ++i) { // for each line in file
            String groupName = parseGroupName(this.lines[i]);
            SpriteGroup group;
            if ((group = (SpriteGroup) this.groups.get(groupName)) == null) { // if sprites of name not exist create new
                group = new SpriteGroup();
                group.frameCount = 0;
                group.nextFrame = 0;
                this.groups.put(groupName, group);
                groupNames.addElement(new String(groupName));
            }

            String fileName = parseFileName(this.lines[i]);
            if (group.indexOfName(fileName) == -1) {
                group.names.addElement(fileName);
            }

            ++group.frameCount;
        }

        for (i = 0; i < groupNames.size(); ++i) {
            String groupName = (String) groupNames.elementAt(i);
            SpriteGroup group;
            (group = (SpriteGroup) this.groups.get(groupName)).regions = new short[group.frameCount << 2];
            // A per-frame file index is kept only when the group spans several files; otherwise
            // every frame uses images[0].
            if (group.names.size() > 1) {
                group.imageIndex = new byte[group.frameCount];
            }

            group.images = new Image[group.names.size()];
        }

        // Registered before images load, so loadImage also finds files loaded earlier in this same
        // loop.
        loaders.addElement(this);

        for (i = 0; i < lineCount; ++i) {
            String line = this.lines[i];
            String groupName = parseGroupName(line);
            String fileName = parseFileName(line);
            // 95, 47, 58 and 44 are '_', '/', ':' and ','.
            int underscore = line.indexOf(95, line.indexOf(47));
            int colon = line.indexOf(58);
            int comma1 = line.indexOf(44, colon + 1);
            int comma2 = line.indexOf(44, comma1 + 1);
            int comma3 = line.indexOf(44, comma2 + 1);
            int length = line.length();
            int x = Integer.parseInt(line.substring(colon + 1, comma1));
            int y = Integer.parseInt(line.substring(comma1 + 1, comma2));
            int width = Integer.parseInt(line.substring(comma2 + 1, comma3));
            int height = Integer.parseInt(line.substring(comma3 + 1, length));
            SpriteGroup group;
            if ((group = (SpriteGroup) this.groups.get(groupName)).imageIndex != null) {
                // The index is stored as a byte, so it must stay within 0..127.
                group.imageIndex[group.nextFrame] = (byte) group.indexOfName(fileName);
            }

            group.setRegion(group.nextFrame, x, y, width, height);
            if (loadNow) {
                int frame = group.nextFrame;
                byte imageSlot = group.imageIndex != null ? group.imageIndex[frame] : 0;
                if (group.images[imageSlot] == null) {
                    String imageName = (String) group.names.elementAt(imageSlot);
                    // consecutive frames usually share the same image file
                    if (cachedImage == null || cachedPath.compareTo(imageName) != 0) {
                        cachedImage = null;
                        cachedImage = loadImage(new StringBuffer().append("/").append(imageName).toString());
                        cachedPath = imageName;
                    }
                    group.images[imageSlot] = cachedImage;
                }
            }

            if (text != null) {
                // The first three digits after the underscore are a character code; "_065" appends
                // 'A'.
                int code = Integer.parseInt(line.substring(underscore + 1, colon).substring(0, 3));
                text = new StringBuffer().append(text).append((char) code).toString();
            }

            ++group.nextFrame;
            // Each line is dropped once used, to keep peak memory low.
            this.lines[i] = null;
        }

        this.lines = null;
        // Clearing the static cache stops the last image being held after the constructor ends.
        cachedImage = null;
        System.gc();
    }

    /**
     * Returns an image already loaded by any registered loader whose name matches path without its
     * leading '/'. Otherwise it loads the image from resources, returning null on IOException.
     */
    public static Image loadImage(String path) {
        Image found = null;
        int loaderIndex = 0;

        while (loaderIndex < loaders.size()) {
            ImageSetLoader loader = (ImageSetLoader) loaders.elementAt(loaderIndex);
            Enumeration groupEnum = loader.groups.elements();

            search:
            while (true) {
                if (!groupEnum.hasMoreElements())
                    break search;

                SpriteGroup group = (SpriteGroup) groupEnum.nextElement();
                int nameIndex = 0;

                while (true) {
                    if (nameIndex >= group.names.size())
                        break;

                    String name = (String) group.names.elementAt(nameIndex);
                    // Only filled slots match, so images cleared by unloadImages are loaded again.
                    if (group.images[nameIndex] != null && path.equals(new StringBuffer().append("/").append(name).toString())) {
                        System.out.println(new StringBuffer().append("found image ").append(path).append(" in cache. matched:").append(name).toString());
                        found = group.images[nameIndex];
                        break search;
                    }
                    ++nameIndex;
                }
            }

            if (found != null) {
                return found;
            }
            ++loaderIndex;
        }

        // Collects garbage first to make room before decoding a new PNG.
        System.gc();
        GameMidlet.logMemory();

        try {
            System.out.println(new StringBuffer().append("Loading PNG ").append(path).toString());
            return Image.createImage(path);
        }
        catch (IOException e) {
            System.out.println(new StringBuffer().append("** Failed loading PNG ").append(path).append(" **").toString());
            return null;
        }
    }

    public final SpriteGroup getGroup(String name) {
        return (SpriteGroup)this.groups.get(name);
    }

    /**
     * Takes the text between the first '/' and the next '_'; a line without both makes substring
     * throw.
     */
    private static String parseGroupName(String line) {
        int slash = line.indexOf(47);
        int underscore = line.indexOf(95, slash);
        return new String(line.substring(slash + 1, underscore));
    }

    /**
     * Takes everything before the first '/'.
     */
    private static String parseFileName(String line) {
        int slash = line.indexOf(47, 0);
        return new String(line.substring(0, slash));
    }

    /**
     * names and regions are kept, so loadImages can restore the images later.
     */
    public final void unloadImages() {
        Enumeration groupEnum = this.groups.elements();

        while (groupEnum.hasMoreElements()) {
            ((SpriteGroup)groupEnum.nextElement()).clearImages();
        }

    }

    public final void loadImages() {
        Enumeration groupEnum = this.groups.elements();

        while (groupEnum.hasMoreElements()) {
            ((SpriteGroup)groupEnum.nextElement()).loadImages();
        }

    }
}
