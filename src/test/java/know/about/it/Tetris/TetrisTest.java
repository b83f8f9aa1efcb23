/*
 * Tests the Tetris component the way an app's blocks call it. setUp builds a RecordingForm screen
 * with a FrameLayout as its content view and a Tetris whose container is that screen;
 * RecordingForm logs each event the component raises. The helpers follow the order the game needs:
 * create() names the music, creates the renderer and loads the eight cell images; showLayout()
 * hands the layout to ViewLayout; draw() lays the layout out at 720x1400 and draws it, which
 * starts the game. idle() advances the main looper, which runs the game's fall ticks. Many tests
 * write TetrisUtil's board, block and position fields directly to set up a position, then check
 * what the next tick or block leaves there.
 */
package know.about.it.Tetris;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.AndroidViewComponent;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.errors.YailRuntimeError;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/**
 * The blocks as an app calls them: a screen creates the component with itself as container and
 * records the events it receives. The example app's assets are the app's media.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TetrisTest {
    /**
     * A screen that logs each event as its name, or as its name, a space and its first argument,
     * such as "GameOver 3". Redrawn is only counted, which keeps the compared logs free of it.
     */
    public static class RecordingForm extends Form {
        final List<String> events = new ArrayList<>();
        int redrawn;

        @Override
        public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
            if (eventName.equals("Redrawn"))
                redrawn++;
            else
                events.add(args.length == 0 ? eventName : eventName + " " + args[0]);
            return true;
        }
    }

    /**
     * The ErrorOccured event that a guarded block raises before it throws Not Initialized.
     */
    static final String NOT_INITIALIZED = "ErrorOccured Renderer is not initialized, call CreateRenderer() to fix this issue.";
    /**
     * Board rows count up from the bottom. Grid row 2 is the L's three-cell bar, and row 3 is its
     * single cell above the bar's left end; at x 0 the bar covers columns 1 to 3.
     */
    static final int[][] L_BLOCK = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 2, 2, 2, 0}, {0, 2, 0, 0, 0}, {0, 0, 0, 0, 0}};

    RecordingForm form;
    Tetris tetris;
    FrameLayout layout;
    MediaPlayer player;
    /**
     * The create listener sets this to the last media player made, so tests can read the player's
     * state and volume.
     */
    ShadowMediaPlayer music;
    /**
     * At 720 px wide, each of the 10 columns is 72 px, the block size the tests expect.
     */
    Bitmap screen = Bitmap.createBitmap(720, 1400, Bitmap.Config.ARGB_8888);

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            player = created;
            music = shadow;
        });
        form = Robolectric.buildActivity(RecordingForm.class).setup().get();
        layout = new FrameLayout(form);
        form.setContentView(layout);
        // There is no renderer yet, so guarded blocks throw until CreateRenderer runs.
        tetris = new Tetris(form);
    }

    void create() {
        tetris.BackgoundMusic("music.wav");
        tetris.CreateRenderer();
        for (int id = 0; id < 8; id++)
            tetris.AddCellImage(id, "cell" + id + ".png");
    }

    void showLayout() {
        tetris.ViewLayout(new AndroidViewComponent() {
            @Override
            public View getView() {
                return layout;
            }
        });
    }

    /** Lays the layout out on a 720x1400 screen and draws it, as the phone does. */
    void draw() {
        layout.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1400, MeasureSpec.EXACTLY));
        layout.layout(0, 0, 720, 1400);
        layout.draw(new Canvas(screen));
    }

    /** Creates the renderer, shows it and draws it once, which starts a game. */
    Tetris.TetrisUtil start() {
        create();
        showLayout();
        draw();
        // ViewLayout leaves the renderer view as the layout's only child.
        return (Tetris.TetrisUtil) layout.getChildAt(0);
    }

    /**
     * Advances the looper clock by ms and runs every message due by then. The first tick comes
     * within 10 ms of the starting draw, and later ticks come every 1000 ms.
     */
    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static void assertThrowsNotInitialized(ThrowingRunnable block) {
        assertEquals("Not Initialized", assertThrows(YailRuntimeError.class, block).getErrorType());
    }

    int cellColour(int id) throws IOException {
        try (InputStream in = form.getAssets().open("cell" + id + ".png")) {
            // The asset's top-left pixel is taken as its colour when it is matched against drawn
            // cells.
            return BitmapFactory.decodeStream(in).getPixel(0, 0);
        }
    }

    /** Fills rows first..last of the board with 1, all but the given column. */
    static void fillRows(Tetris.TetrisUtil util, int first, int last, int gap) {
        // A gap of -1 matches no column, so the rows fill completely. The board is written
        // directly, outside the game's moves.
        for (int row = first; row <= last; row++)
            for (int column = 0; column < util.MatrixSizeH; column++)
                util.mArMatrix[row][column] = column == gap ? 0 : 1;
    }

    @Test
    public void createRendererPlaysMusicLooping() {
        start();
        assertTrue(tetris.IsRendererInitialized());
        assertEquals(State.STARTED, music.getState());
        assertTrue(player.isLooping());
        assertEquals(1f, music.getLeftVolume(), 0.001f);
    }

    @Test
    public void createRendererWithoutMusic() {
        // Default settings: music enabled, no track chosen.
        tetris.CreateRenderer();
        assertTrue(tetris.IsRendererInitialized());
        // A player is made, but with no track set it never leaves IDLE.
        assertEquals(State.IDLE, music.getState());
        tetris.EnableMusic(false);
        tetris.CreateRenderer();
        assertTrue(tetris.IsRendererInitialized());
    }

    @Test
    public void createRendererWithMissingMusicThrows() {
        tetris.BackgoundMusic("missing.mp3");
        assertThrows(YailRuntimeError.class, tetris::CreateRenderer);
        assertFalse(tetris.IsRendererInitialized());
    }

    @Test
    public void guardedBlockBeforeCreateRenderer() {
        assertThrowsNotInitialized(tetris::PauseGame);
        assertEquals(List.of(NOT_INITIALIZED), form.events);
    }

    @Test
    public void cellImagesAreDrawn() throws IOException {
        Tetris.TetrisUtil util = start();
        // Cell (column, row) has its centre at x = column*72 + 36, y = 1400 - row*72 - 36. Empty
        // cell (0, 0) has its centre at (36, 1364) and shows cell0's colour.
        assertEquals(cellColour(0), screen.getPixel(36, 1400 - 36));
        for (int r = 0; r < 5; r++)
            for (int c = 0; c < 5; c++)
                if (util.mArNewBlock[r][c] != 0) {
                    // Grid cell [r][c] of the falling block sits on board column x + c and board
                    // row y + r.
                    int column = util.mNewBlockPos.x + c, row = util.mNewBlockPos.y + r;
                    assertEquals(cellColour(util.mArNewBlock[r][c]), screen.getPixel(column * 72 + 36, 1400 - row * 72 - 36));
                }
    }

    @Test
    public void addCellImageReportsBadIdOrFile() {
        create();
        form.events.clear();
        // Id 8 is past the eight slots, and the second file is missing. Both are raised as
        // ErrorOccured events, and neither call throws.
        tetris.AddCellImage(8, "cell1.png");
        tetris.AddCellImage(1, "missing.png");
        assertEquals(2, form.events.size());
        assertTrue(form.events.get(0).startsWith("ErrorOccured java.lang.ArrayIndexOutOfBoundsException"));
        assertTrue(form.events.get(1).startsWith("ErrorOccured java.io."));
    }

    @Test
    public void viewLayoutShowsRendererAndFirstDrawStartsGame() {
        create();
        // This extra child shows that ViewLayout empties the layout before it adds the renderer.
        layout.addView(new View(form));
        showLayout();
        assertEquals(1, layout.getChildCount());
        Tetris.TetrisUtil util = (Tetris.TetrisUtil) layout.getChildAt(0);
        assertFalse(form.events.contains("Started"));
        draw();
        assertEquals(List.of("Started"), form.events);
        assertEquals(72, util.mBlockSize, 0);
        // New blocks spawn at column 2, row 13.
        assertEquals(new Point(2, 13), util.mNewBlockPos);
        // The preview's empty cells, a faint white over the background, in the top right corner.
        assertNotEquals(Color.DKGRAY, screen.getPixel(720 - 18, 18));
        assertEquals(Color.DKGRAY, screen.getPixel(18, 18));
    }

    @Test
    public void blockFallsOneRowEachTick() {
        Tetris.TetrisUtil util = start();
        idle(10);
        // The first tick moves the block from row 13 to row 12, and the next tick comes 1000 ms
        // later.
        assertEquals(12, util.mNewBlockPos.y);
        idle(1000);
        assertEquals(11, util.mNewBlockPos.y);
        assertFalse(tetris.IsGameOver());
    }

    @Test
    public void fullRowsAreRemovedAndScoreGrowsBySquare() {
        Tetris.TetrisUtil util = start();
        fillRows(util, 0, 1, -1);
        fillRows(util, 2, 2, 0);
        util.mArMatrix[3][0] = 5;
        util.mArMatrix[util.MatrixSizeV - 1][1] = 6;
        // Two full rows are removed, so the score becomes 2*2 = 4. Every row above drops two rows:
        // old row 2 becomes row 0, old row 3 becomes row 1, and the top row's 6 lands two rows
        // lower while the top row empties.
        assertEquals(2, util.checkLineFilled());
        assertEquals(4, tetris.GetCurrentScore());
        assertEquals(0, util.mArMatrix[0][0]);
        assertEquals(1, util.mArMatrix[0][1]);
        assertEquals(5, util.mArMatrix[1][0]);
        assertEquals(0, util.mArMatrix[2][1]);
        assertEquals(6, util.mArMatrix[util.MatrixSizeV - 3][1]);
        assertEquals(0, util.mArMatrix[util.MatrixSizeV - 1][1]);
    }

    @Test
    public void landingFixesBlockClearsRowsAndPromotesPreview() {
        Tetris.TetrisUtil util = start();
        idle(10);
        // The L lands on row 0 and fills it; its fourth cell stays on row 1.
        util.mArNewBlock = util.duplicateBlockArray(L_BLOCK);
        // At (0, -2) the bar covers columns 1 to 3 of row 0, and the single cell covers column 1
        // of row 1. Nothing below row 0 is free, so the next tick lands the block.
        util.mNewBlockPos.set(0, -2);
        fillRows(util, 0, 0, -1);
        for (int column = 1; column <= 3; column++)
            util.mArMatrix[0][column] = 0;
        int[][] preview = util.duplicateBlockArray(util.mArNextBlock);
        // The landing clears row 0 for one point, and row 1's cell drops to row 0. The preview
        // becomes the falling block at the spawn point, and the ticks go on.
        idle(1000);
        assertEquals(1, tetris.GetCurrentScore());
        assertArrayEquals(new int[] {0, 2, 0, 0, 0, 0, 0, 0, 0, 0}, util.mArMatrix[0]);
        assertArrayEquals(preview, util.mArNewBlock);
        assertEquals(new Point(2, 13), util.mNewBlockPos);
        assertTrue(util.mTimerFrame.hasMessages(0));
    }

    @Test
    public void gameOverWhenSpawnIsBlocked() {
        Tetris.TetrisUtil util = start();
        tetris.GameOverTitle("Over");
        tetris.GameOverMessage("Your score: ");
        tetris.TryAgainText("Again");
        util.mScore = 3;
        // Rows 0 to 16 are full except column 9, so the block can neither fall nor be replaced at
        // the spawn point, and the next tick ends the game.
        fillRows(util, 0, 16, 9);
        form.events.clear();
        idle(10);
        // GameOver carries the score, and the dialog's message is the GameOverMessage text
        // followed by that score: "Your score: " + 3.
        assertEquals(List.of("GameOver 3"), form.events);
        assertTrue(tetris.IsGameOver());
        assertFalse(util.mTimerFrame.hasMessages(0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Over", shadowOf(dialog).getTitle().toString());
        assertEquals("Your score: 3", shadowOf(dialog).getMessage().toString());
        assertEquals("Again", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posts before the event log is read.
        idle(0);
        assertEquals(List.of("GameOver 3", "TryAgainClick"), form.events);
    }

    @Test
    public void movesShiftAndRotateBlockAndRaiseEvents() {
        Tetris.TetrisUtil util = start();
        util.mArNewBlock = util.duplicateBlockArray(L_BLOCK);
        form.events.clear();
        tetris.MoveBlockToLeft();
        assertEquals(1, util.mNewBlockPos.x);
        tetris.MoveBlockToRight();
        tetris.MoveBlockToRight();
        assertEquals(3, util.mNewBlockPos.x);
        // A quarter turn about the grid's centre, [2][2].
        tetris.RotateBlock();
        // Each cell [r][c] moves to [4-c][r]: the bar's [2][1] goes to [3][2], and the single cell
        // [3][1] goes to [3][3].
        assertArrayEquals(new int[][] {{0, 0, 0, 0, 0}, {0, 0, 2, 0, 0}, {0, 0, 2, 0, 0}, {0, 0, 2, 2, 0}, {0, 0, 0, 0, 0}}, util.mArNewBlock);
        tetris.MoveBlockToBottom();
        // Dropped from x 3, the turned L lands with its column of cells on column 5, rows 0 to 2,
        // and its extra cell on column 6, row 2.
        idle(1000);
        assertEquals(List.of("MovedToLeft", "MovedToRight", "MovedToRight", "RotatedBlock", "MovedToBottom"), form.events);
        assertEquals(2, util.mArMatrix[0][5]);
        assertEquals(2, util.mArMatrix[2][5]);
    }

    @Test
    public void blockedMoveLeavesBlockAsItWas() {
        Tetris.TetrisUtil util = start();
        util.mArNewBlock = util.duplicateBlockArray(L_BLOCK);
        // The L's cells sit on columns 0..2 of rows 0 and 1, against the left wall.
        util.mNewBlockPos.set(-1, -2);
        // A filled cell just right of the bar blocks the move right.
        util.mArMatrix[0][3] = 1;
        tetris.MoveBlockToLeft();
        assertEquals(new Point(-1, -2), util.mNewBlockPos);
        tetris.MoveBlockToRight();
        assertEquals(new Point(-1, -2), util.mNewBlockPos);
        // Turned, the L would reach below the bottom row.
        tetris.RotateBlock();
        assertArrayEquals(L_BLOCK, util.mArNewBlock);
        assertEquals(new Point(-1, -2), util.mNewBlockPos);
        // Cells above the top row count as free; the board's sides and bottom do not.
        assertTrue(util.checkCellSafe(0, util.MatrixSizeV));
        assertFalse(util.checkCellSafe(0, -1));
        assertFalse(util.checkCellSafe(util.MatrixSizeH, 0));
    }

    @Test
    public void pauseResumeAndStartGame() {
        Tetris.TetrisUtil util = start();
        idle(10);
        tetris.PauseGame();
        // While the game is paused, the drop still raises MovedToBottom, but the block stays on
        // row 12 for five seconds.
        tetris.MoveBlockToBottom();
        idle(5000);
        assertEquals(12, util.mNewBlockPos.y);
        tetris.ResumeGame();
        idle(1000);
        assertEquals(11, util.mNewBlockPos.y);
        util.mArMatrix[0][0] = 1;
        util.mScore = 9;
        // StartGame empties the board, sets the score to zero and raises Started again.
        tetris.StartGame();
        assertEquals(List.of("Started", "Paused", "MovedToBottom", "Resumed", "Started"), form.events);
        assertEquals(0, util.mArMatrix[0][0]);
        assertEquals(0, tetris.GetCurrentScore());
        // One tick chain: the pending tick of the old game is dropped.
        idle(10);
        idle(1000);
        // Row 11 after 1010 ms means only the new game's two ticks ran; any surviving tick from
        // the old game would have moved the block one row lower.
        assertEquals(11, util.mNewBlockPos.y);
    }

    @Test
    public void currentScoreRaisesEventsAndBeatsTopScore() {
        start();
        form.events.clear();
        tetris.CurrentScore(5);
        tetris.CurrentScore(3);
        // A score above the top score raises TopScoreChanged first, then ScoreChanged. A lower
        // score leaves the top score at 5.
        assertEquals(List.of("TopScoreChanged 5", "ScoreChanged 5", "ScoreChanged 3"), form.events);
        assertEquals(3, tetris.GetCurrentScore());
        assertEquals(5, tetris.GetTopScore());
    }

    @Test
    public void topScoreIsStoredUnderDbNameAndTag() {
        // Both are set before start, so the top score is kept in the SharedPreferences file
        // "scores" under the key "best".
        tetris.DbName("scores");
        tetris.TopScoreTagName("best");
        Tetris.TetrisUtil util = start();
        form.events.clear();
        tetris.TopScore(7);
        assertEquals(List.of("TopScoreChanged 7"), form.events);
        assertEquals(7, form.getSharedPreferences("scores", Context.MODE_PRIVATE).getInt("best", -1));
        tetris.ResetTopScores();
        assertEquals(0, tetris.GetTopScore());
        // A line clear that beats the reset top score is stored.
        fillRows(util, 0, 0, -1);
        // One full row scores 1, which beats the reset top score of 0, so the new value is stored.
        util.checkLineFilled();
        assertEquals(1, form.getSharedPreferences("scores", Context.MODE_PRIVATE).getInt("best", -1));
    }

    @Test
    public void musicBlocks() {
        start();
        tetris.PauseMusic();
        assertEquals(State.PAUSED, music.getState());
        tetris.ResumeMusic();
        assertEquals(State.STARTED, music.getState());
        // Volume moves in steps of 0.1 and stays between 0 and 1. Raising it from 1 leaves 1, one
        // decrease gives 0.9, and eleven decreases from 0 leave 0.
        tetris.IncreaseMusicVolume();
        assertEquals(1f, music.getLeftVolume(), 0.001f);
        tetris.DecreaseMusicVolume();
        assertEquals(0.9f, music.getLeftVolume(), 0.001f);
        tetris.MuteMusic();
        assertEquals(0f, music.getLeftVolume(), 0f);
        for (int step = 0; step < 11; step++)
            tetris.DecreaseMusicVolume();
        assertEquals(0f, music.getLeftVolume(), 0.001f);
        tetris.StopMusic();
        assertEquals(State.STOPPED, music.getState());
    }

    @Test
    public void redrawInvalidatesAndRaisesRedrawn() {
        Tetris.TetrisUtil util = start();
        // Clears the flag left by the starting draw, so only Redraw can set it.
        shadowOf(util).clearWasInvalidated();
        int redrawn = form.redrawn;
        tetris.Redraw();
        assertTrue(shadowOf(util).wasInvalidated());
        assertEquals(redrawn + 1, form.redrawn);
    }

    @Test
    public void destroyInstanceRemovesRenderer() {
        start();
        form.events.clear();
        tetris.DestroyInstance();
        // DestroyInstance raises Paused, releases the player to END and removes the renderer view.
        // After that, guarded blocks throw again.
        assertEquals(State.END, music.getState());
        assertEquals(0, layout.getChildCount());
        assertFalse(tetris.IsRendererInitialized());
        assertThrowsNotInitialized(tetris::StartGame);
        assertEquals(List.of("Paused", NOT_INITIALIZED), form.events);
    }
}
