package utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Copies the packaged native binary lib/ABI/NAME.so, which Android unpacks to the native
     * library folder, to dest and makes it executable. Returns null when it is not there.
     */
    public static File extractBinary(Context context, String name, File dest) {
        File source = new File(context.getApplicationInfo().nativeLibraryDir, name + ".so");
        if (!source.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            return null;
        }
        return dest.setExecutable(true) ? dest : null;
    }
}
