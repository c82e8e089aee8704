// Build step: Maven puts no AAR on a class path, so this copies the classes of each AAR in the
// first folder (its classes.jar) into the second folder, which the build has on its class paths.
// Run by the JDK alone: java build/AarClasses.java AAR_DIR CLASSES_DIR
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class AarClasses {
    public static void main(String[] args) throws Exception {
        File[] aars = new File(args[0]).listFiles();
        Path out = Path.of(args[1]);
        for (int i = 0; aars != null && i < aars.length; i++) {
            if (!aars[i].getName().endsWith(".aar")) continue;
            try (ZipFile aar = new ZipFile(aars[i])) {
                ZipEntry jar = aar.getEntry("classes.jar");
                if (jar == null) continue;
                try (ZipInputStream in = new ZipInputStream(aar.getInputStream(jar))) {
                    for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                        Path to = out.resolve(e.getName()).normalize();
                        if (e.isDirectory() || !to.startsWith(out)) continue;
                        Files.createDirectories(to.getParent());
                        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
