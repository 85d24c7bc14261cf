package example;

import android.app.Activity;

import com.quadatix.gatasdk.Gata_EventListener;
import com.quadatix.gatasdk.wrapper_tools;

import java.util.ArrayList;
import java.util.List;

/**
 * The host app's part: an Activity that starts the SDK as an app would and prints each result
 * with the SDK's message.
 */
public class HostActivity extends Activity implements Gata_EventListener {
    public final wrapper_tools sdk = new wrapper_tools();
    /**
     * Result lines in arrival order. ExampleRun waits on the list's size.
     */
    public final List<String> results = new ArrayList<>();

    public void initSdk(String baseUrl) {
        sdk.Gata_INIT(this, "host-app-key", baseUrl, this);
    }

    @Override
    public void onResult(Gata_EventListener.enmResult result) {
        // Newlines are flattened so each result prints on one line.
        String line = result + ": " + wrapper_tools.getGlobalMessage().replace('\n', ' ');
        results.add(line);
        System.out.println("  onResult " + line);
    }
}
