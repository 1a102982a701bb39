import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Build-time helper, run by maven-antrun-plugin as a Java 11+ single-file program:
 * rewrites android.support.* references (bytecode, res XML, manifest) of each AAR to androidx,
 * as the Android Gradle plugin does with android.enableJetifier=true.
 * Args: OUT_DIR AAR_PATHS (joined with the path separator). Unchanged AARs are copied as they are.
 */
public final class Jetify {
    public static void main(String[] args) throws Exception {
        File outDir = new File(args[0]);
        // A false result from mkdirs is ignored; an output folder that cannot be made only shows
        // up when the files are written.
        outDir.mkdirs();
        // LinkedHashSet keeps the inputs in argument order and drops a path given twice.
        Set<FileMapping> mappings = new LinkedHashSet<>();
        for (String path : args[1].split(File.pathSeparator)) {
            // An empty piece comes from a leading, trailing or doubled separator and is skipped.
            if (path.isEmpty()) continue;
            File in = new File(path);
            // The output takes the input's file name only, so two AARs with one name in different
            // folders end up as the same output file.
            mappings.add(new FileMapping(in, new File(outDir, in.getName())));
        }
        Config config = ConfigParser.INSTANCE.loadDefaultConfig();
        // Forward mode, from support to androidx. Signatures are stripped because rewritten files
        // would no longer match them.
        Processor processor = Processor.Companion.createProcessor3(
                config, /* reversedMode */ false, /* rewritingSupportLib */ false,
                /* useFallbackIfTypeIsMissing */ true, /* allowAmbiguousPackages */ false,
                /* stripSignatures */ true, /* dataBindingVersion */ null);
        processor.transform2(mappings, /* copyUnmodifiedLibsAlso */ true, /* skipLibsWithAndroidXReferences */ false);
    }
}
