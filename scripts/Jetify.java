// Rewrites an AAR built on the old support library (android.support.*) to AndroidX, with
// Google's jetifier-processor (Maven Central). Run by scripts/android-resources.sh as a
// single-file Java program: java -cp 'target/jetifier/*' scripts/Jetify.java in.aar out.aar
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.Set;

@SuppressWarnings("deprecation")
public class Jetify {
  public static void main(String[] args) {
    Processor processor = Processor.Companion.createProcessor3(
        ConfigParser.INSTANCE.loadDefaultConfig(),
        /* reversedMode */ false,
        /* rewritingSupportLib */ false,
        /* useFallbackIfTypeIsMissing */ true,
        /* allowAmbiguousPackages */ false,
        /* stripSignatures */ false,
        /* dataBindingVersion */ null);
    processor.transform2(Set.of(new FileMapping(new File(args[0]), new File(args[1]))),
        /* copyUnmodifiedLibsAlso */ true, /* skipLibsWithAndroidXReferences */ false);
  }
}
