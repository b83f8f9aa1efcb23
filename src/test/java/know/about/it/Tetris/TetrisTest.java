package know.about.it.Tetris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.errors.YailRuntimeError;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The blocks as an app calls them: a screen creates the component with itself as container and
 * records the events it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class TetrisTest {
    public static class RecordingForm extends Form {
        final List<String> events = new ArrayList<>();

        @Override
        public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
            events.add(args.length == 0 ? eventName : eventName + " " + args[0]);
            return true;
        }
    }

    RecordingForm form;
    Tetris tetris;

    @Before
    public void setUp() {
        form = Robolectric.buildActivity(RecordingForm.class).setup().get();
        tetris = new Tetris(form);
    }

    @Test
    public void createRendererWithoutMusic() {
        tetris.EnableMusic(false);
        tetris.CreateRenderer();
        assertTrue(tetris.IsRendererInitialized());
    }

    @Test
    public void guardedBlockBeforeCreateRenderer() {
        try {
            tetris.PauseGame();
            fail();
        } catch (YailRuntimeError e) {
            assertEquals("Not Initialized", e.getErrorType());
        }
        assertEquals(List.of("ErrorOccured Renderer is not initialized, call CreateRenderer() to fix this issue."), form.events);
    }
}
