package fi.selbenix.quickjs;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Loads the native library behind QuickJs once: the file named by the system property
 * "quickjs.library.path" if set, else "native/libquickjs_duktape.so" beside the class output folder
 * that holds QuickJs.class (stubs/native/build.sh writes it there), else "quickjs_duktape" from
 * java.library.path.
 */
final class QuickJsNativeLoader
{
    static final String PATH_PROPERTY = "quickjs.library.path";
    private static final String NAME = "quickjs_duktape";
    private static boolean loaded;

    private QuickJsNativeLoader()
    {
    }

    static synchronized void load()
    {
        if(loaded)
        {
            return;
        }
        File file = libraryFile();
        if(file == null)
        {
            System.loadLibrary(NAME);
        }
        else
        {
            try
            {
                System.load(file.getAbsolutePath());
            }
            catch(UnsatisfiedLinkError error)
            {
                // A JVM binds a library file to one class loader; another loader (such as a second
                // Robolectric sandbox) loads a copy.
                if(!String.valueOf(error.getMessage()).contains("another classloader"))
                {
                    throw error;
                }
                System.load(copy(file).getAbsolutePath());
            }
        }
        loaded = true;
    }

    private static File libraryFile()
    {
        String path = System.getProperty(PATH_PROPERTY);
        if(path != null)
        {
            return new File(path);
        }
        URL url = QuickJs.class.getResource("QuickJs.class");
        if(url == null || !"file".equals(url.getProtocol()))
        {
            return null;
        }
        // .../classes/fi/selbenix/quickjs/QuickJs.class -> .../native/
        File classes = new File(url.getPath()).getParentFile().getParentFile().getParentFile().getParentFile();
        File file = new File(classes.getParentFile(), "native/" + System.mapLibraryName(NAME));
        return file.isFile() ? file : null;
    }

    private static File copy(File file)
    {
        try
        {
            File copy = File.createTempFile(NAME, ".so");
            copy.deleteOnExit();
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return copy;
        }
        catch(IOException e)
        {
            throw new UnsatisfiedLinkError("Cannot copy " + file + ": " + e);
        }
    }
}
