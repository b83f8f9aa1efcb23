/*
 * Plays one game of the example app under Robolectric. Screen sets up the component in onCreate as
 * an app's Screen1.Initialize would: the music first, then the renderer, the eight cell images and
 * the FrameLayout that shows the board. Its dispatchEvent prints each event except Redrawn, marks
 * the game over on GameOver, and starts a new game on TryAgainClick. play() draws the screen once,
 * which starts the game. It then repeats one set of moves, with a second of looper time per turn,
 * until GameOver or 200 turns, and finally presses the game-over dialog's positive button.
 */
package know.about.it.Tetris.example;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.AndroidViewComponent;
import com.google.appinventor.components.runtime.Form;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import know.about.it.Tetris.Tetris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The example app, run under Robolectric: its Screen does what an app's Screen1 does, and the run
 * plays one game as a player would with the app's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTetris {
    /**
     * The app's screen. onCreate is its Screen1.Initialize; dispatchEvent holds its event blocks.
     */
    public static class Screen extends Form {
        Tetris tetris;
        FrameLayout arrangement;
        boolean gameOver;
        /**
         * Redrawn events are only counted here, so the printed log holds the game's other events.
         */
        int redrawn;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            arrangement = new FrameLayout(this);
            setContentView(arrangement);
            tetris = new Tetris(this);
            // The track is named before CreateRenderer, which the tests show loads and starts it;
            // a missing file makes CreateRenderer throw.
            tetris.BackgoundMusic("music.wav");
            tetris.CreateRenderer();
            // Ids run from 0 to 7, and id 0 is the image drawn for empty cells.
            for (int id = 0; id < 8; id++)
                tetris.AddCellImage(id, "cell" + id + ".png");
            tetris.ViewLayout(new AndroidViewComponent() {
                @Override
                public View getView() {
                    return arrangement;
                }
            });
        }

        @Override
        public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
            if (eventName.equals("Redrawn")) {
                redrawn++;
                return true;
            }
            System.out.println(eventName + (args.length == 0 ? "" : " " + Arrays.toString(args)));
            if (eventName.equals("GameOver"))
                gameOver = true;
            if (eventName.equals("TryAgainClick"))
                tetris.StartGame();
            return true;
        }
    }

    @Test
    public void play() {
        // Robolectric's media player stands in for the device's decoder.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // The phone draws the screen; the first draw starts the game.
        screen.arrangement.draw(new Canvas(Bitmap.createBitmap(720, 1400, Bitmap.Config.ARGB_8888)));
        for (int turn = 0; turn < 200 && !screen.gameOver; turn++) {
            screen.tetris.MoveBlockToLeft();
            screen.tetris.RotateBlock();
            screen.tetris.MoveBlockToRight();
            screen.tetris.MoveBlockToBottom();
            // Runs the ticks that fall due in the next second; the block falls one row per tick,
            // and ticks come 1000 ms apart.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // The score is read before the click below, because the restart that the click triggers
        // sets the score back to 0.
        int score = screen.tetris.GetCurrentScore();
        // The positive button raises TryAgainClick, which Screen answers with StartGame.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("Score " + score + ", top score " + screen.tetris.GetTopScore()
                + ", Redrawn " + screen.redrawn + " times");
    }
}
