// The example: plays the Unity game's part. It starts the SDK server stand-in, builds the game's activity under
// Robolectric, then calls the MyPlatform methods listed in a call file (lines "Method {json}"; -Dcalls=FILE,
// example/calls.txt by default), printing what each returns and what UnitySendMessage receives.
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.almevia.GameTest;
import com.almevia.MyPlatform;
import com.almevia.PlatformHelper;
import com.almevia.p16s.cm.GameActivity;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void play() throws Exception {
        SdkServer.start();
        Robolectric.buildActivity(GameActivity.class).setup();
        GameTest.waitFor(() -> ((PlatformHelper) MyPlatform.sPlatformHelper).isInited);
        int sent = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            String[] call = line.trim().split(" ", 2);
            if (call[0].isEmpty() || call[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            Object result = null;
            for (Method m : MyPlatform.class.getMethods()) {
                if (m.getName().equals(call[0]) && m.getParameterCount() == 0) {
                    result = m.invoke(null);
                } else if (m.getName().equals(call[0]) && m.getParameterCount() == 1 && m.getParameterTypes()[0] == String.class) {
                    result = m.invoke(null, call.length > 1 ? call[1] : null);
                }
            }
            System.out.println("  returns: " + result);
            for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            List<String> unity = GameTest.logs("Unity");
            for (; sent < unity.size(); sent++) {
                System.out.println("  UnitySendMessage: " + unity.get(sent));
            }
        }
    }
}
