/*
 * Creates directories with owner-only permissions where the default filesystem supports POSIX
 * attributes, and can delete a whole directory tree when the JVM exits. The Permissions singleton
 * builds its attribute array once, on first use. createTemporary, createSubdirectory and
 * createFullPath all pass that array to Files. deleteOnShutdown runs DeletingVisitor through
 * Files.walkFileTree from a shutdown hook and hands any IOException to the caller's callback.
 */
package org.valrador.system;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.function.Consumer;

/**
 * Utility class for directory handling.
 *
 */
public class Directories
{
    /**
     * Arrange for the original path and all of its contents to be deleted when
     * the program exits.
     */
    public static void deleteOnShutdown(Path doomed, Consumer<IOException> onErr)
    {
        // The thread runs only at JVM shutdown, and each call registers a separate hook.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run()
            {
                try {
                    // walkFileTree visits a directory's entries before postVisitDirectory, so each
                    // directory is already empty when it is deleted; the first failure stops the
                    // walk and leaves the remaining entries in place.
                    Files.walkFileTree(doomed, new DeletingVisitor());
                }
                catch (IOException ioex) {
                    // With a null callback the failure is dropped.
                    if (onErr != null) onErr.accept(ioex);
                }
            }
        });
    }

    public static class DeletingVisitor extends SimpleFileVisitor<Path>
    {
        @Override
        public FileVisitResult visitFile(Path path, BasicFileAttributes attrs)
                throws IOException
        {
            // walkFileTree does not follow symbolic links by default, so a link is removed itself
            // and its target is untouched.
            Files.delete(path);
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path path, IOException e) throws IOException
        {
            // A non-null e means listing the directory failed; rethrowing aborts the whole walk
            // and reaches the hook's catch.
            if (e == null) {
                Files.delete(path);
                return FileVisitResult.CONTINUE;
            }
            else {
                // directory iteration failed
                throw e;
            }
        }
    }

    private static enum Permissions
    {
        INSTANCE;
        private FileAttribute<?>[] permissionAttributes;

        private Permissions()
        {
            if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
                // "rwx------" is mode 0700: read, write and search for the owner only; on other
                // filesystems the empty array makes the Files calls use their defaults.
                FileAttribute attr = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------"));
                permissionAttributes = new FileAttribute[]{attr};
            }
            else {
                permissionAttributes = new FileAttribute[0];
            }
        }

        public FileAttribute<?>[] get()
        {
            return permissionAttributes;
        }
    }

    /**
     * Instantiate a new, restricted, temporary directory. Under posix
     * filesystems, permissions will be set to 0700
     */
    public static Path createTemporary(String prefix) throws IOException
    {
        // toRealPath resolves symbolic links, so a temp root reached through a link yields the
        // link's real target path.
        return Files.createTempDirectory
                (prefix, Permissions.INSTANCE.get()).normalize().toRealPath();
    }

    public static Path createSubdirectory(Path path, String name)
        throws IOException
    {
        // Files.createDirectory fails if the name already exists, so this never reuses an existing
        // directory.
        return Files.createDirectory(path.resolve(name),
                                     Permissions.INSTANCE.get());
    }

    public static void createFullPath(Path path)
        throws IOException
    {
        // The attributes apply only to directories created here; existing parents keep their
        // permissions, and an already existing directory is not an error.
        Files.createDirectories(path, Permissions.INSTANCE.get());
    }
}
