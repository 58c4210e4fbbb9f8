package readerbackend;

import com.galridex.reader.utility.BookDecryptManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** A container the backend stand-in encrypts opens through the app's BookDecryptManager and hello-jni. */
@RunWith(RobolectricTestRunner.class)
public class ContentKeysRoundTripTest {

    @Test
    public void theAppDecryptsWhatTheBackendEncrypted() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("toc.json", "[{\"id\":\"ch1\",\"label\":\"One\"}]".getBytes(StandardCharsets.UTF_8));
        File spk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "b1.spk");
        Files.write(spk.toPath(), ContentKeys.bookContainer("b1", entries, Collections.<String, byte[]>emptyMap()));

        BookDecryptManager manager = BookDecryptManager.getInstance(RuntimeEnvironment.getApplication(), "b1", spk.getPath());

        assertEquals("[{\"id\":\"ch1\",\"label\":\"One\"}]", manager.getToc());
    }
}
