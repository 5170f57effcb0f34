package fi.selbenix.quickjs;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads the native library behind QuickJs once: the file named by the system property
 * "quickjs.library.path" if set, else "native/libquickjs_duktape.so" beside the class output folder
 * that holds QuickJs.class (stubs/native/build.sh writes it there), else "quickjs_duktape" from
 * java.library.path. The other stand-in natives that build.sh writes load the same way, beside the
 * class output folder of the class that asks for them.
 */
public final class QuickJsNativeLoader
{
    static final String PATH_PROPERTY = "quickjs.library.path";
    private static final String NAME = "quickjs_duktape";
    private static final Set<String> loaded = new HashSet<>();

    private QuickJsNativeLoader()
    {
    }

    static void load()
    {
        load(NAME, QuickJs.class);
    }

    /** Loads the library [name] once, found beside the class output folder that holds [anchor]. */
    public static synchronized void load(String name, Class<?> anchor)
    {
        if(loaded.contains(name))
        {
            return;
        }
        File file = libraryFile(name, anchor);
        if(file == null)
        {
            System.loadLibrary(name);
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
                System.load(copy(name, file).getAbsolutePath());
            }
        }
        loaded.add(name);
    }

    private static File libraryFile(String name, Class<?> anchor)
    {
        String path = NAME.equals(name) ? System.getProperty(PATH_PROPERTY) : null;
        if(path != null)
        {
            return new File(path);
        }
        URL url = anchor.getResource(anchor.getSimpleName() + ".class");
        if(url == null || !"file".equals(url.getProtocol()))
        {
            return null;
        }
        // .../classes/fi/selbenix/quickjs/QuickJs.class -> .../native/: one folder up for each part of the name
        File classes;
        try
        {
            classes = new File(url.toURI());
        }
        catch(URISyntaxException e)
        {
            classes = new File(url.getPath());
        }
        for(String ignored : anchor.getName().split("\\."))
        {
            classes = classes.getParentFile();
        }
        File file = new File(classes.getParentFile(), "native/" + System.mapLibraryName(name));
        return file.isFile() ? file : null;
    }

    private static File copy(String name, File file)
    {
        try
        {
            File copy = File.createTempFile(name, ".so");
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
