/*
 * Wraps a falling-block game as an App Inventor non-visible component: the outer class exposes
 * functions, properties and events to the blocks, and the inner view TetrisUtil holds the board,
 * draws it and runs the game clock. CreateRenderer must run first, since it builds the view from
 * the stored DbName, TopScoreTagName, EnableMusic and BackgoundMusic values. Most other calls
 * raise ErrorOccured and throw while no view exists. ViewLayout then places the view in a layout,
 * and the view's first draw measures the canvas and starts a game. Game progress reaches the
 * blocks through a TetrisListener whose callbacks each raise one component event, and the top
 * score is kept in SharedPreferences under dbName and topScoreTagName.
 */
package know.about.it.Tetris;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.AndroidViewComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.errors.YailRuntimeError;
import com.google.appinventor.components.runtime.util.MediaUtil;

@DesignerComponent(version = 1,
        description = "Tetris Game extension by Demo Labs " +
                   "<br> <a href='https://www.youtube.com/channel/example-channel' target='_blank'> Visit on Youtube </a>",
        category = ComponentCategory.EXTENSION,
        nonVisible = true,
        iconName = "data:image/jpeg;base64,/9j/4AAQSkZJRgABAQAAAQABAAD/4QB+RXhpZgAASUkqAAgAAAACADEBAgAHAAAAJgAAAGmHBAABAAAALgAAAAAAAABHb29nbGUAAAMAAJAHAAQAAAAwMjIwAaADAAEAAAABAAAABaAEAAEAAABYAAAAAAAAAAIAAQACAAQAAABSOTgAAgAHAAQAAAAwMTAwAAAAAP/bAEMAAgEBAgEBAgICAgICAgIDBQMDAwMDBgQEAwUHBgcHBwYHBwgJCwkICAoIBwcKDQoKCwwMDAwHCQ4PDQwOCwwMDP/bAEMBAgICAwMDBgMDBgwIBwgMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDP/AABEIABAAEAMBEQACEQEDEQH/xAAWAAEBAQAAAAAAAAAAAAAAAAAFBgn/xAAlEAACAgEDBAEFAAAAAAAAAAABAgMEBQYREwAHEiEiCBRBYZH/xAAXAQEBAQEAAAAAAAAAAAAAAAACAQME/8QAIxEBAAEDBAICAwAAAAAAAAAAAQIDESEABDFREkFxgQUT8P/aAAwDAQACEQMRAD8A33u20oU5Z5DskKF29gegNz7Ow/vRnOMIspNg96sYsnxiXXQ/b3uHj+5WBN6gLUXFKa9ivZhMM9SZQC0bqfyAwO4JUggqWBBLsWJDcQR7Hh/s96A3USyNk6T1oiHTOsI8/k5bucwuXwVgTmDFti2rzKrLskTWRIQVB3Bbi3Ib9exVI1KX65QMlnLZ7xb386tLzhU84y4yY4+76kfp87Wa80rjvudU5HCplzkDJK1KLkWzR4mEdMsw8gI5H8uQfJ/D5D2euan+N2m1m1NrFZSAWSqW4BtwHfyq51tLebqvEp7hCMVQiWM847v19WNf/9k=")
@SimpleObject(external = true)
public class Tetris extends AndroidNonvisibleComponent {
    /**
     * The game view. It is null until CreateRenderer and again after DestroyInstance, which is
     * what the repeated null checks guard against.
     */
    private TetrisUtil mTetrisUtil;
    private Activity activity;
    /**
     * SharedPreferences file name for the top score. CreateRenderer and GetTopScore each read it
     * at call time, so a change made after CreateRenderer makes GetTopScore read a different file
     * than the view writes to.
     */
    private String dbName = "gamedb";
    /**
     * Layout that ViewLayout added the view to, kept so DestroyInstance can detach it.
     */
    private ViewGroup mLayout;
    /**
     * Set by CreateRenderer, cleared by DestroyInstance and returned by IsRendererInitialized.
     */
    private boolean isinit = false;
    private String topScorePrefix = "Top Score : ";
    private String scorePrefix = "Score : ";
    /**
     * Preference key of the top score. The view loads its starting top score with the value passed
     * at construction but writes through this field directly, so the value at the moment of each
     * write decides the key.
     */
    private String topScoreTagName = "topScore";
    /**
     * Read only by CreateRenderer: music starts there only when this is true and bgMusic is not
     * empty.
     */
    private boolean enableMusic= true;
    /**
     * Asset name opened through the asset manager's openFd in the view constructor; empty means no
     * music.
     */
    private String bgMusic = "";
    /**
     * Callbacks from the view to the component; CreateRenderer supplies one implementation whose
     * methods each raise the matching event.
     */
    public interface TetrisListener{
        void onStart();
        /**
         * The component's implementation drops the score argument, so Paused carries no value.
         */
        void onPause(int score);
        void onResume();
        void onRedrawn();
        /**
         * Called from the game tick with the current score when a newly spawned block overlaps
         * settled cells.
         */
        void onGameOver(int score);
        /**
         * Called only by setScore, when a score set from the blocks passes the stored top score.
         */
        void onTopScoreChanged(int topScore);
        /**
         * Called when the button of the default game-over dialog is pressed.
         */
        void onTryAgainClick();
    }

    private Context context;

    public Tetris(ComponentContainer container){
        super(container.$form());
        activity = container.$context();
        isinit = false;
        context = container.$context();
    }

    /**
     * Only stores the path. It takes effect when CreateRenderer runs, and changing it later does
     * not touch a track that is already playing.
     */
    @DesignerProperty(defaultValue = "", editorType = "asset")
    @SimpleProperty(description ="Sets source of background music of game [Will be only played if Enable music is true].")
    public void BackgoundMusic(String assetPath){
        bgMusic  = assetPath;
    }
    /**
     * Read by CreateRenderer only, so set it before that call; it neither stops nor starts music
     * on a running view.
     */
    @DesignerProperty(defaultValue="True", editorType = "boolean")
    @SimpleProperty(description = "Sets if music must be played, [Default : true]")
    public void EnableMusic(boolean enableMusic){
        this.enableMusic = enableMusic;
    }
    /**
     * The id selects a slot in the view's 8-entry image table, matching board cell values: 0 is
     * drawn for every empty cell and 1 to 7 for the seven shapes. An id outside 0 to 7, or an
     * image that fails to load, is caught and reported through ErrorOccured instead of thrown,
     * while a missing renderer still throws.
     */
    @SimpleFunction(description = "Adds cell with the specified image and index.")
    public void AddCellImage(final int id,final String imagePath){
        if(mTetrisUtil==null){
            ErrorOccured("Renderer is not initialized, call CreateRenderer() to fix this issue.");
            throw new YailRuntimeError("Renderer is not initialized, call CreateRenderer() to fix this issue.", "Not Initialized");
        }
        try {
            mTetrisUtil.addCellImage(id,MediaUtil.getBitmapDrawable(form, imagePath).getBitmap());
        }
        catch (Exception e){
            ErrorOccured(e.toString());
        }
    }
    @SimpleFunction(description = "Creates an instance of Tetris View renderer.")
    public void CreateRenderer(){
        // dbName, topScoreTagName, enableMusic and bgMusic are read here, so DbName,
        // EnableMusic and BackgoundMusic must be set before this call. With music enabled and a
        // track set, the track starts playing during this call, and a failure to load it throws
        // from here.
        mTetrisUtil = new TetrisUtil(context, dbName, topScoreTagName, enableMusic, bgMusic, new TetrisListener() {
            @Override
            public void onStart() {
              Started();
            }

            @Override
            public void onPause(int score) {
                Paused();
            }

            @Override
            public void onResume() {
               Resumed();
            }

            @Override
            public void onRedrawn() {
                Redrawn();
            }

            @Override
            public void onGameOver(int score) {
               GameOver(score);
            }

            @Override
            public void onTopScoreChanged(int topScore) {
               TopScoreChanged(topScore);
            }

            @Override
            public void onTryAgainClick() {
               TryAgainClick();
            }
        });
        // Reached only if the view constructor did not throw; on a throw both mTetrisUtil and this
        // flag keep their earlier values.
        isinit=true;
    }

    /**
     * Goes through setScore, which saves a score above the stored top score and raises
     * TopScoreChanged first, and ScoreChanged follows. For example, with a saved top of 12,
     * setting 20 raises TopScoreChanged(20) and then ScoreChanged(20).
     */
    @SimpleProperty(description = "Sets a current score of Tetris Game.")
    public void CurrentScore(final int score){
       if(mTetrisUtil==null){
            ErrorOccured("Renderer is not initialized, call CreateRenderer() to fix this issue.");
            throw new YailRuntimeError("Renderer is not initialized, call CreateRenderer() to fix this issue.", "Not Initialized");
       }
       mTetrisUtil.setScore(score);
       ScoreChanged(mTetrisUtil.mScore);
    }

    /**
     * Only stores the name. The view opens its preferences in its constructor, so set this before
     * CreateRenderer.
     */
    @SimpleProperty(description = "Specifies custom name for shared preferences of Game's database [Can be also accessible using TinyDB component].")
    public void DbName(String name){
        this.dbName = name;
    }

    /**
     * The view steps the volume by 0.1 on a 0 to 1 scale and clamps it at 0.
     */
    @SimpleFunction(description = "Decreases game's background music by 10%.")
    public void DecreaseMusicVolume(){
        if(mTetrisUtil==null){
            ErrorOccured("Renderer is not initialized, call CreateRenderer() to fix this issue.");
            throw new YailRuntimeError("Renderer is not initialized, call CreateRenderer() to fix this issue.", "Not Initialized");
        }
        mTetrisUtil.decreaseMusicVolume();
    }

    /**
     * The steps run in this order: music stops, pending ticks are cancelled through pauseGame
     * (which also raises Paused unless the game-over dialog is open), the view is detached and the
     * player is released. An exception anywhere is swallowed and skips the rest, leaving the view
     * reference and the flag as they were.
     */
    @SimpleFunction(description = "Destroys and removes Tetris View from Layout [Note : Recall CreateRenderer() after using this or Error will be raised].")
    public void DestroyInstance(){
       try {
           if(mTetrisUtil!=null){
               mTetrisUtil.stopMusic();
               mTetrisUtil.pauseGame();
               if(mLayout!=null)
                   mLayout.removeView(mTetrisUtil);
               mTetrisUtil.mediaPlayer.release();
           }
           mTetrisUtil = null;
           isinit = false;
       }
       catch (Exception e){}
    }

    @SimpleEvent(description = "Event raised in case of error/exception in Methods.")
    public void ErrorOccured(String error){
        EventDispatcher.dispatchEvent(this, "ErrorOccured", error);
    }

    /**
     * Raised through onGameOver with the score the game ended on.
     */
    @SimpleEvent(description = "Event raised when game is over.")
    public void GameOver(int topScore){
        EventDispatcher.dispatchEvent(this, "GameOver", topScore);
    }

    /**
     * The message is shown followed by the final score, so the default text with a score of 7
     * reads "Game is Over. Score : 7".
     */
    @SimpleProperty(description = "Specifies text for Game Over dialog's message [Note : Only Displayed if UseDefaultAlerts() is true.")
    public void GameOverMessage(String message){
        if(mTetrisUtil==null){
            ErrorOccured("Renderer is not initialized, call CreateRenderer() to fix this issue.");
            throw new YailRuntimeError("Renderer is not initialized, call CreateRenderer() to fix this issue.", "Not Initialized");
        }
        mTetrisUtil.gameOverMessage = message;
    }

    /**
     * Unlike the other dialog texts, a missing renderer is ignored here with no error.
     */
    @SimpleProperty(description = "Specifies text for Game Over dialog [Note : Only Displayed if UseDefaultAlerts() is true.")
    public void GameOverTitle(String title){
        if(mTetrisUtil!=null)
            mTetrisUtil.gameOverTitle = title;
    }

    /**
     * Returns the live score, which line clears add to between calls.
     */
    @SimpleFunction(description = "Returns current score of game.")
    public int GetCurrentScore(){
       if(mTetrisUtil==null){
            ErrorOccured("Renderer is not initialized, call CreateRenderer() to fix this issue.");
            throw new YailRuntimeError("Renderer is not initialized, call CreateRenderer() to fix this issue.", "Not Initialized");
        }
        return mTetrisUtil.mScore;
    }

    /**
     * Reads preferences directly with the current dbName and topScoreTagName, so it works without
     * a renderer and returns 0 when nothing has been saved.
     */
    @SimpleFunction(description = "Returns Top Score of Tetris Game.")
    public int GetTopScore(){
        return context.getSharedPreferences(dbName, Context.MODE_PRIVATE).getInt(topScoreTagName, 0);
    }

    @SimpleFunction(description = "Increases game's background music by 10%.")
    public void IncreaseMusicVolume(){
        if(mTetrisUtil==null){
            ErrorOccured("Renderer is not initialized, call CreateRenderer() to fix this issue.");
            throw new YailRuntimeError("Renderer is not initialized, call CreateRenderer() to fix this issue.", "Not Initialized");
        }
        mTetrisUtil.increaseMusicVolume();
    }

    /**
     * True when the current block overlaps settled cells at its position, the same test the tick
     * applies after spawning a block.
     */
    @SimpleFunction(description = "Tells if the game is over.")
    public boolean IsGameOver(){
        if(mTetrisUtil==null){
            ErrorOccured("Renderer is not initialized, call CreateRenderer() to fix this issue.");
            throw new YailRuntimeError("Renderer is not initialized, call CreateRenderer() to fix this issue.", "Not Initialized");
        }
        return mTetrisUtil.isGameOver();
    }

    @SimpleFunction(description = "Tells if Tetris Renderer is initialized.")
    public boolean IsRendererInitialized(){
        return isinit;
    }

    @SimpleFunction(description = "Moves the upcoming block to bottom, gets stacked on other blocks if any.")
    public void MoveBlockToBottom(){
        if(mTetrisUtil==null){
            ErrorOccured("Renderer is not initialized, call CreateRenderer() to fix this issue.");
            throw new YailRuntimeError("Renderer is not initialized, call CreateRenderer() to fix this issue.", "Not Initialized");
        }
        mTetrisUtil.block2Bottom();
        // The event fires even when no drop is scheduled, and before the block has landed.
        MovedToBottom();
    }

    /**
     * MovedToLeft is raised whether or not the move was allowed, because the result of block2Left
     * is ignored.
     */
    @SimpleFunction(description = "Moves the upcoming block to left.")
    public void MoveBlockToLeft(){
        if(mTetrisUtil==null){
            ErrorOccured("Renderer is not initialized, call CreateRenderer() to fix this issue.");
            throw new YailRuntimeError("Renderer is not initialized, call CreateRenderer() to fix this issue.", "Not Initialized");
        }
        mTetrisUtil.block2Left();
        MovedToLeft();
    }

    /**
     * MovedToRight is raised even when block2Right rejects the move.
     */
    @SimpleFunction(description = "Moves the upcoming block to right.")
    public void MoveBlockToRight(){
        if(mTetrisUtil==null){
            ErrorOccured("Renderer is not initialized, call CreateRenderer() to fix this issue.");
            throw new YailRuntimeError("Renderer is not initialized, call CreateRenderer() to fix this issue.", "Not Initialized");
        }
        mTetrisUtil.block2Right();
        MovedToRight();
    }

    @SimpleEvent(description = "Event raised when block is moved to bottom.")
    public void MovedToBottom(){
        EventDispatcher.dispatchEvent(this, "MovedToBottom");
    }

    @SimpleEvent(description = "Event raised when block is moved to left.")
    public void MovedToLeft(){
        EventDispatcher.dispatchEvent(this, "MovedToLeft");
    }

    @SimpleEvent(description = "Event raised when block is moved to right.")
    public void MovedToRight(){
        EventDispatcher.dispatchEvent(this, "MovedToRight");
    }

    /**
     * Sets the player volume to 0 without changing the stored musicVolume, so the next increase or
     * decrease starts from the level before muting: 0.7, muted, then increased gives 0.8.
     */
    @SimpleFunction(description = "Mutes/Disables sound of games background music.")
    public void MuteMusic(){
        if(mTetrisUtil==null){
            ErrorOccured("Renderer is not initialized, call CreateRenderer() to fix this issue.");
            throw new YailRuntimeError("Renderer is not initialized, call CreateRenderer() to fix this issue.", "Not Initialized");
        }
             mTetrisUtil.muteMusic();
    }

    /**
     * The view ignores this while the game-over dialog is open; otherwise it raises Paused even
     * when no game is running.
     */
    @SimpleFunction(description = "Pauses the instance of Tetris Game.")
    public void PauseGame(){
        if(mTetrisUtil==null){
            ErrorOccured("Renderer is not initialized, call CreateRenderer() to fix this issue.");
            throw new YailRuntimeError("Renderer is not initialized, call CreateRenderer() to fix this issue.", "Not Initialized");
        }
        mTetrisUtil.pauseGame();
    }

    @SimpleFunction(description = "Pauses background music of game.")
    public void PauseMusic(){
        if(mTetrisUtil==null){
            ErrorOccured("Renderer is not initialized, call CreateRenderer() to fix this issue.");
            throw new YailRuntimeError("Renderer is not initialized, call CreateRenderer() to fix this issue.", "Not Initialized");
        }
        mTetrisUtil.pauseMusic();
    }

    @SimpleEvent(description = "Event raised after pause() is called.")
    public void Paused(){
        EventDispatcher.dispatchEvent(this, "Paused");
    }

    /**
     * invalidate only schedules a draw, so Redrawn is raised before the view is actually drawn.
     */
    @SimpleFunction(description = "Redraws Tetris view")
    public void Redraw(){
        if(mTetrisUtil==null){
            ErrorOccured("Renderer is not initialized, call CreateRenderer() to fix this issue.");
            throw new YailRuntimeError("Renderer is not initialized, call CreateRenderer() to fix this issue.", "Not Initialized");
        }
        mTetrisUtil.redraw();
    }

    @SimpleEvent(description = "Event raised after Tetris View is redrawn.")
    public void Redrawn(){
        EventDispatcher.dispatchEvent(this, "Redrawn");
    }

    /**
     * Writes 0 asynchronously with apply; no TopScoreChanged event follows.
     */
    @SimpleFunction(description = "Resets top score from game's database.")
    public void ResetTopScores(){
        if(mTetrisUtil==null){
            ErrorOccured("Renderer is not initialized, call CreateRenderer() to fix this issue.");
            throw new YailRuntimeError("Renderer is not initialized, call CreateRenderer() to fix this issue.", "Not Initialized");
        }
        mTetrisUtil.resetTopScores();
    }

    /**
     * The next tick comes after a fixed 1000 ms and later ticks use the current gap; the call is
     * ignored while the game-over dialog is open.
     */
    @SimpleFunction(description = "Resumes the game [Note : Use only after calling PauseGame()].")
    public void ResumeGame(){
        if(mTetrisUtil==null){
            ErrorOccured("Renderer is not initialized, call CreateRenderer() to fix this issue.");
            throw new YailRuntimeError("Renderer is not initialized, call CreateRenderer() to fix this issue.", "Not Initialized");
        }
        mTetrisUtil.resumeGame();
    }

    /**
     * Seeks to the current position and starts the player again.
     */
    @SimpleFunction(description = "Resumes background music of game [Note : Only use after calling PauseMusic()].")
    public void ResumeMusic(){
        if(mTetrisUtil==null){
            ErrorOccured("Renderer is not initialized, call CreateRenderer() to fix this issue.");
            throw new YailRuntimeError("Renderer is not initialized, call CreateRenderer() to fix this issue.", "Not Initialized");
        }
        mTetrisUtil.resumeMusic();
    }

    @SimpleEvent(description = "Event raised after resume() is called.")
    public void Resumed(){
        EventDispatcher.dispatchEvent(this, "Resumed");
    }

    /**
     * RotatedBlock is raised even when the rotation was rejected.
     */
    @SimpleFunction(description = "Rotates the upcoming block clock wise")
    public void RotateBlock(){
        if(mTetrisUtil==null){
            ErrorOccured("Renderer is not initialized, call CreateRenderer() to fix this issue.");
            throw new YailRuntimeError("Renderer is not initialized, call CreateRenderer() to fix this issue.", "Not Initialized");
        }
        mTetrisUtil.block2Rotate();
        RotatedBlock();
    }

    @SimpleEvent(description = "Event raised when block is rotated")
    public void RotatedBlock(){
        EventDispatcher.dispatchEvent(this, "RotatedBlock");
    }

    @SimpleEvent(description = "Event raised when score is changed.")
    public void ScoreChanged(int score){
        EventDispatcher.dispatchEvent(this, "ScoreChanged", score);
    }

    /**
     * Clears the board and score and starts ticking. If the view has not been drawn yet, its first
     * draw calls startGame again, restarting the game and raising Started a second time.
     */
    @SimpleFunction(description = "Starts the games.")
    public void StartGame(){
        if(mTetrisUtil==null){
            ErrorOccured("Renderer is not initialized, call CreateRenderer() to fix this issue.");
            throw new YailRuntimeError("Renderer is not initialized, call CreateRenderer() to fix this issue.", "Not Initialized");
        }
        mTetrisUtil.startGame();
    }

    @SimpleEvent(description = "Event raised after game starts.")
    public void Started(){
        EventDispatcher.dispatchEvent(this, "Started");
    }

    @SimpleFunction(description = "Stops background music of game.")
    public void StopMusic(){
        if(mTetrisUtil==null){
            ErrorOccured("Renderer is not initialized, call CreateRenderer() to fix this issue.");
            throw new YailRuntimeError("Renderer is not initialized, call CreateRenderer() to fix this issue.", "Not Initialized");
        }
        mTetrisUtil.stopMusic();
    }


    /**
     * Writes the value even when it is lower than the saved one, and always raises
     * TopScoreChanged.
     */
    @SimpleProperty(description = "Sets top score of game's database.")
    public void TopScore(int score){
        if(mTetrisUtil==null){
            ErrorOccured("Renderer is not initialized, call CreateRenderer() to fix this issue.");
            throw new YailRuntimeError("Renderer is not initialized, call CreateRenderer() to fix this issue.", "Not Initialized");
        }
        mTetrisUtil.setTopScore(score);
        TopScoreChanged(score);
    }
    @SimpleEvent(description = "Event raised when Top Score of player is changed.")
    public void TopScoreChanged(int topScore){
        EventDispatcher.dispatchEvent(this, "TopScoreChanged", topScore);
    }

    /**
     * The view reads this on every top-score write, so changing it after CreateRenderer sends
     * later saves to the new key.
     */
    @SimpleProperty(description = "Specifies custom name for shared preferences tag of Game's top score.")
    public void TopScoreTagName(String name){
        this.topScoreTagName = name;
    }

    @SimpleEvent(description = "Event raised when default alert of Game over is displayed and user click try again button [Note : Only Displayed if UseDefaultAlerts() is true].")
    public void TryAgainClick(){
      EventDispatcher.dispatchEvent(this, "TryAgainClick");
    }

    @SimpleProperty(description = "Specifies text for Game Over dialog try again button [Note : Only Displayed if UseDefaultAlerts() is true.")
    public void TryAgainText(String text){
        if(mTetrisUtil==null){
            ErrorOccured("Renderer is not initialized, call CreateRenderer() to fix this issue.");
            throw new YailRuntimeError("Renderer is not initialized, call CreateRenderer() to fix this issue.", "Not Initialized");
        }
        mTetrisUtil.tryAgainBtnText = text;
    }

    /**
     * When false, no dialog opens at game over, so pause and resume keep working and only the
     * GameOver event marks the end.
     */
    @SimpleProperty(description = "If enabled, default game dialogs will be displayed [Default Value : true].")
    public void UseDefaultAlerts(boolean enableAlerts){
        if(mTetrisUtil==null){
            ErrorOccured("Renderer is not initialized, call CreateRenderer() to fix this issue.");
            throw new YailRuntimeError("Renderer is not initialized, call CreateRenderer() to fix this issue.", "Not Initialized");
        }
        mTetrisUtil.setUseDefaultAlerts(enableAlerts);
    }

    /**
     * The container's children are removed before the renderer check, so with no renderer the
     * layout is still emptied before the error. Adding the view leads to its first draw, which
     * starts a game.
     */
    @SimpleProperty(description = "Specifies a layout for Tetris Rendering View.")
    public void ViewLayout(AndroidViewComponent container){
        mLayout = (ViewGroup)container.getView();
        mLayout.removeAllViews();
        if(mTetrisUtil==null){
            ErrorOccured("Renderer is not initialized, call CreateRenderer() to fix this issue.");
            throw new YailRuntimeError("Renderer is not initialized, call CreateRenderer() to fix this issue.", "Not Initialized");
        }
        mLayout.addView(mTetrisUtil);
    }

    /**
     * Custom view holding the game state: an 18-row by 10-column board of cell values, the falling
     * and next blocks as 5x5 arrays, and a Handler acting as the clock. Board row 0 is drawn at
     * the bottom, and a downward move lowers the row number. Block arrays are indexed [row
     * offset][column offset] from mNewBlockPos, which keeps the column in x and the row in y. Cell
     * value 0 is empty, and 1 to 7 name a shape, indexing both the image table and the preview
     * colours.
     */
    public class TetrisUtil extends View {
        /**
         * Board width in columns; mArMatrix is indexed [row][column].
         */
        final int MatrixSizeH = 10;
        final int MatrixSizeV = 18;
        /**
         * Move codes taken by the two-argument moveNewBlock.
         */
        final int DirRotate = 0;
        final int DirLeft = 1;
        final int DirRight = 2;
        final int DirDown = 3;
        /**
         * Starting delay between ticks, in milliseconds.
         */
        final int TimerGapStart = 1000;
        String topScoreTag="TopScore";
        /**
         * Volume last set by increase or decrease, kept between 0 and 1.
         */
        float musicVolume = 1;
        boolean mUseDefaultAlerts = true;
        /**
         * Fill colour painted over the whole canvas before any cell is drawn.
         */
        int paintCl = Color.DKGRAY;
        /**
         * Delay between ticks during a normal fall. It drops by 2 ms after each landed block and
         * is reset by startGame, so after 50 landings it is 1000 - 100 = 900 ms.
         */
        int TimerGapNormal = TimerGapStart;
        /**
         * Delay used after a drop request, until the block lands.
         */
        int TimerGapFast = 50;
        /**
         * Delay the tick uses for its next message.
         */
        int mTimerGap = TimerGapNormal;
        int[][] mArMatrix = new int[MatrixSizeV][MatrixSizeH];
        /**
         * Cell side in pixels. It stays 0 until the first draw, and onDraw uses that to tell that
         * initVariables has not run.
         */
        double mBlockSize = 0;
        Point mScreenSize = new Point(0,0);
        /**
         * Side length of the block arrays; every shape fits in this square.
         */
        int mNewBlockArea = 5;
        public String tryAgainBtnText="Retry";
        public String gameOverTitle="Game Over";
        public String gameOverMessage="Game is Over. Score : ";
        int[][] mArNewBlock = new int[mNewBlockArea][mNewBlockArea];
        int[][] mArNextBlock = new int[mNewBlockArea][mNewBlockArea];
        Point mNewBlockPos = new Point(0,0);
        /**
         * Cell images indexed by cell value 0 to 7, filled by addCellImage.
         */
        Bitmap[] mArBmpCell = new Bitmap[8];
        /**
         * Non-null while the default game-over dialog is open; pauseGame and resumeGame return
         * early while it is set.
         */
        AlertDialog mDlgMsg = null;
        SharedPreferences mPref = null;
        public int mScore = 0;
        public Typeface typeFace;
        public int mTopScore = 0;
        private boolean enableBgSong = true;
        private TetrisListener listener;
        private MediaPlayer mediaPlayer;
        private Canvas screenCanvas;

        // Game tick: drops the block one row; when it lands, fixes it, clears lines and spawns the next one.
        Handler mTimerFrame = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (moveNewBlock(DirDown) == false){
                    copyBlock2Matrix(mArNewBlock, mNewBlockPos);
                    checkLineFilled();
                    // The order matters here: the next block is copied into the current one before
                    // addNewBlock refills the next array and moves the spawn position back, which
                    // places the copied block.
                    copyBlockArray(mArNextBlock, mArNewBlock);
                    addNewBlock(mArNextBlock);
                    // Speeds the game up by 2 ms per landed block. Resetting mTimerGap here also
                    // ends the fast gap set by a drop.
                    TimerGapNormal -= 2;
                    mTimerGap = TimerGapNormal;
                    // Checked on the block just spawned. An overlap ends the game, and returning
                    // without sending a message stops the clock.
                    if (isGameOver()){
                        showDialog_GameOver();
                        listener.onGameOver(mScore);
                        return;
                    }
                }
                // Each tick sends at most one follow-up, so a pending message with code 0 means
                // the game is running; block2Bottom and pauseGame test for and remove that
                // message.
                sendEmptyMessageDelayed(0, mTimerGap);
            }
        };

        /**
         * Loads the stored top score with the topScoreTag argument. A player is always created,
         * but a data source is set only when music is enabled and the asset name is non-empty; the
         * player is then prepared synchronously, looped at full volume and started.
         */
        public TetrisUtil(Context context, String prefName, String topScoreTag, boolean enableBgSong, String musicAsset, TetrisListener listener) {
            super(context);
            this.context = context;
            mPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            mTopScore = mPref.getInt(topScoreTag, 0);
            this.listener = listener;
            this.topScoreTag = topScoreTag;
            mediaPlayer = new MediaPlayer();
            this.enableBgSong = enableBgSong;
            if(enableBgSong && !musicAsset.isEmpty()){
                try {
                    AssetFileDescriptor descriptor = context.getAssets().openFd(musicAsset);
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                    descriptor.close();
                    mediaPlayer.setLooping(true);                                          //Set Playing music to repeat(true).
                    mediaPlayer.setVolume(1, 1);                                          //Start at full volume.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception ex) {
                    throw new YailRuntimeError(ex.getMessage(), "Error");
                }
            }
        }
        Context context;
        /**
         * Clears ar and fills four cells with one of seven shapes, using the shape number as the
         * cell value. It also moves mNewBlockPos to the spawn point, column (10 - 5) / 2 = 2 and
         * row 18 - 5 = 13, even when ar is the next-block array. Shapes use array rows 2 and 3 at
         * most, so a fresh block sits on board rows 15 and 16.
         */
        void addNewBlock(int[][] ar) {
            for (int x = 0; x < mNewBlockArea; x++)
                for (int y = 0; y < mNewBlockArea; y++)
                    ar[x][y] = 0x00;
            mNewBlockPos.x = (MatrixSizeH - mNewBlockArea) / 2;
            mNewBlockPos.y = MatrixSizeV - mNewBlockArea;
            switch (random(1, 7)) {
                case 1:
                    ar[2][1] = 1; ar[2][2] = 1; ar[2][3] = 1; ar[2][4] = 1;
                    break;
                case 2:
                    ar[2][2] = 2;               ar[3][1] = 2; ar[2][3] = 2; ar[2][1] = 2;
                    break;
                case 3:
                    ar[2][2] = 3; ar[2][1] = 3; ar[3][3] = 3; ar[2][3] = 3;
                    break;
                case 4:
                    ar[2][3] = 4; ar[2][2] = 4; ar[3][3] = 4; ar[3][2] = 4;
                    break;
                case 5:
                    ar[2][2] = 5; ar[3][2] = 5; ar[2][1] = 5; ar[3][3] = 5;
                    break;
                case 6:
                    ar[2][2] = 6; ar[2][3] = 6; ar[2][1] = 6; ar[3][2] = 6;
                    break;
                case 7:
                    ar[2][2] = 7; ar[3][2] = 7; ar[2][3] = 7; ar[3][1] = 7;
                    break;
            }
            redraw();
        }
        public boolean block2Bottom(){
            // Does nothing while no tick is pending: the game is paused, over or not yet started.
            // Else cancels the regular tick and replaces it with one 10 ms away. After that the
            // block falls every 50 ms until it lands, when the tick restores the normal gap.
            if (!mTimerFrame.hasMessages(0))
                return false;
            mTimerFrame.removeMessages(0);
            mTimerGap = TimerGapFast;
            mTimerFrame.sendEmptyMessageDelayed(0, 10);
            return true;
        }
        /**
         * Returns false and leaves the block unchanged when the shifted block would leave the
         * board or overlap a settled cell.
         */
        public boolean block2Left(){
            return moveNewBlock(DirLeft);
        }
        public boolean block2Right(){
            return moveNewBlock(DirRight);
        }
        public boolean block2Rotate(){
            return moveNewBlock(DirRotate);
        }
        /**
         * Each non-empty cell ar[x][y] is checked at board column ptPos.x + y and row ptPos.y + x.
         */
        public boolean checkBlockSafe(int[][] ar, Point ptPos) {
            for (int x = 0; x < mNewBlockArea; x++){
                for (int y = 0; y < mNewBlockArea; y++){
                    if (ar[x][y] != 0)
                        if (!checkCellSafe(ptPos.x + y, ptPos.y + x))
                            return false;
                }
            }
            return true;
        }
        /**
         * Columns outside 0 to 9 and rows below 0 are blocked. Rows at or above the top count as
         * free, so a block may stick out above the board. Inside the board, a cell is free when
         * its value is not positive.
         */
        boolean checkCellSafe(int x, int y) {
            if (x<0) return false;
            if (x >= MatrixSizeH) return false;
            if (y < 0) return false;
            if (y >= MatrixSizeV) return true;
            return mArMatrix[y][x] <= 0;
        }
        /**
         * Scans rows from the bottom. Each full row is removed by shifting every row above it down
         * one and clearing the top row. The score grows by the square of the rows cleared at once:
         * one row gives 1, two give 4, four give 16.
         */
        int checkLineFilled() {
            int nCount = 0;
            for (int y = 0; y < MatrixSizeV; y++) {
                boolean bLineFilled = true;
                for (int x = 0; x < MatrixSizeH; x++)
                    if (mArMatrix[y][x] == 0)
                        bLineFilled = false;
                if (bLineFilled) {
                    nCount++;
                    for (int y2 = y + 1; y2 < MatrixSizeV; y2++)
                        for (int x = 0; x < MatrixSizeH; x++)
                            mArMatrix[y2 - 1][x] = mArMatrix[y2][x];
                    for (int x = 0; x < MatrixSizeH; x++)
                        mArMatrix[MatrixSizeV - 1][x] = 0x00;
                    // Re-examines the same index, which now holds the row that moved down into it.
                    y--;
                }
            }
            mScore +=(nCount * nCount);
            // A new top score is saved synchronously with commit, under the key currently in
            // topScoreTagName. No ScoreChanged or TopScoreChanged event is raised from here.
            if(mTopScore < mScore){
                mTopScore = mScore;
                mPref.edit().putInt(topScoreTagName, mTopScore).commit();
            }
            return nCount;
        }
        /**
         * Writes the block's non-empty cells into the board and clears the whole block array, so
         * mArNewBlock must be refilled before the next tick.
         */
        void copyBlock2Matrix(int[][] ar, Point ptPos) {
            for (int x = 0; x < mNewBlockArea; x++)
                for (int y = 0; y < mNewBlockArea; y++){
                    if (ar[x][y] != 0)
                        mArMatrix[ptPos.y + x][ptPos.x + y] = ar[x][y];
                    ar[x][y] = 0x00;
                }
        }
        /**
         * Copies every cell of arSrc into arDst; the two arrays stay separate.
         */
        void copyBlockArray(int[][] arSrc, int[][] arDst) {
            for (int x = 0; x < mNewBlockArea; x++)
                for (int y = 0; y < mNewBlockArea; y++)
                    arDst[x][y] = arSrc[x][y];
        }
        /**
         * An exception from the player resets the volume to full instead of propagating.
         */
        public void decreaseMusicVolume(){
            try {
                musicVolume = Math.max(0, musicVolume - 0.1f);
                mediaPlayer.setVolume(musicVolume, musicVolume);
            }catch (Exception e){
                musicVolume = 1;
                mediaPlayer.setVolume(musicVolume, musicVolume);
            }
        }
        /**
         * Fresh copy used to undo a rejected move.
         */
        int[][] duplicateBlockArray(int[][] ar) {
            int[][] arCopy = new int[mNewBlockArea][mNewBlockArea];
            for (int x = 0; x < mNewBlockArea; x++)
                for (int y = 0; y < mNewBlockArea; y++)
                    arCopy[x][y] = ar[x][y];
            return arCopy;
        }
        /**
         * Pixel rectangle of the cell at column x and row y, measured up from the bottom edge.
         * With mBlockSize 108 and a height of 1920, row 0 spans 1812 to 1920 and column 1 spans
         * 108 to 216.
         */
        Rect getBlockArea(int x, int y) {
            Rect rc = new Rect();
            rc.left = (int) (x * mBlockSize);
            rc.right = (int) (rc.left + mBlockSize);
            rc.bottom = mScreenSize.y - (int) (y * mBlockSize);
            rc.top = (int) (rc.bottom - mBlockSize);
            return rc;
        }
        /**
         * Raises the volume by 0.1, capped at 1; a failure resets it to full.
         */
        public void increaseMusicVolume(){
            try {
                musicVolume = Math.min(1, musicVolume + 0.1f);
                mediaPlayer.setVolume(musicVolume, musicVolume);
            }catch (Exception e){
                musicVolume = 1;
                mediaPlayer.setVolume(musicVolume, musicVolume);
            }
        }

        /**
         * Called from the first onDraw. The cell size is the canvas width divided by 10 in integer
         * arithmetic, so both 1080 and 1085 px give 108. A new game then starts, so any game begun
         * before the first draw is restarted here.
         */
        void initVariables(Canvas canvas) {
            mScreenSize.x = canvas.getWidth();
            mScreenSize.y = canvas.getHeight();
            screenCanvas = canvas;
            mBlockSize = mScreenSize.x / MatrixSizeH;
            startGame();
        }
        public boolean isGameOver(){
            return !checkBlockSafe(mArNewBlock, mNewBlockPos);
        }
        /**
         * Applies a move without checking it. Rotation turns the array a quarter turn, sending
         * ar[x][y] to ar[4 - y][x]: the centre cell [2][2] stays put and [2][1] moves to [3][2].
         * The other codes shift the position by one column, or by one row down.
         */
        void moveNewBlock(int nMoveMode, int[][] ar, Point ptPos) {
            switch (nMoveMode) {
                case DirRotate:
                    // A scratch array is needed because turning in place would overwrite cells
                    // that have not been read yet.
                    int[][] ar2 = new int[mNewBlockArea][mNewBlockArea];
                    for (int x = 0; x < mNewBlockArea; x++)
                        for (int y = 0; y < mNewBlockArea; y++)
                            ar2[mNewBlockArea - y - 1][x] = ar[x][y];
                    for (int x = 0; x < mNewBlockArea; x++)
                        for (int y = 0; y < mNewBlockArea; y++)
                            ar[x][y] = ar2[x][y];
                    break;
                case DirLeft:
                    ptPos.x--;
                    break;
                case DirRight:
                    ptPos.x++;
                    break;
                case DirDown:
                    ptPos.y--;
                    break;
            }
        }
        /**
         * Tries the move on the live block and keeps it only if every cell is free afterwards,
         * redrawing on success. Otherwise it restores the saved cells and position and returns
         * false, which the tick reads as the block having landed.
         */
        boolean moveNewBlock(int nMoveMode) {
            int[][] arBackup = duplicateBlockArray(mArNewBlock);
            Point ptBackupPos = new Point(mNewBlockPos);
            moveNewBlock(nMoveMode, mArNewBlock, mNewBlockPos);
            if (checkBlockSafe(mArNewBlock, mNewBlockPos)) {
                redraw();
                return true;
            } else {
                for (int x = 0; x < mNewBlockArea; x++)
                    for (int y = 0; y < mNewBlockArea; y++)
                        mArNewBlock[x][y] = arBackup[x][y];
                mNewBlockPos.set(ptBackupPos.x, ptBackupPos.y);
                return false;
            }
        }
        public void muteMusic(){
            mediaPlayer.setVolume(0,0);
        }
        /**
         * The first draw, marked by mBlockSize still being 0, sizes the board and starts a game.
         * Layers are then drawn in order (fill, board including empty cells, falling block,
         * preview), so later layers cover earlier ones.
         */
        @Override
        public void onDraw(Canvas canvas) {
            if (mBlockSize<1)
                initVariables(canvas);
            canvas.drawColor(paintCl);
            showMatrix(canvas, mArMatrix, true);
            showNewBlock(canvas);
            showNextBlock(canvas, mArNextBlock);
        }
        /**
         * Removing the pending tick freezes the board, since that message is the only thing
         * driving the game.
         */
        public void pauseGame(){
            if (mDlgMsg != null)
                return;
            listener.onPause(mScore);
            mTimerFrame.removeMessages(0);
        }
        public void pauseMusic(){
            mediaPlayer.pause();
        }
        /**
         * Returns a value from min to max inclusive: Math.random() in [0,1) times 7 truncates to
         * 0..6, and adding 1 gives 1..7.
         */
        int random(int min, int max) {
            return (int)(Math.random() * (max - min + 1)) + min;
        }
        /**
         * Redrawn is raised immediately, before onDraw runs.
         */
        public void redraw(){
            invalidate();
            listener.onRedrawn();
        }
        public void resetTopScores(){
            mTopScore = 0;
            mPref.edit().putInt(topScoreTagName, 0).apply();
        }
        public void resumeGame(){
            if (mDlgMsg != null)
                return;
            listener.onResume();
            mTimerFrame.sendEmptyMessageDelayed(0, 1000);
        }
        public void resumeMusic(){
            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
            mediaPlayer.start();
        }
        /**
         * Compares with the stored top score, not mTopScore. A higher score is saved and reported;
         * an equal one is not.
         */
        public void setScore(final int score){
            mScore = score;
            if(score>mPref.getInt(topScoreTagName, 0)) {
                setTopScore(score);
                listener.onTopScoreChanged(mScore);
            }
        }
        public void setTextPaintColor(int color){
            paintCl = color;
        }
        /**
         * Saved asynchronously with apply, under the outer class's current key.
         */
        public void setTopScore(int topScore){
            mTopScore = topScore;
            mPref.edit().putInt(topScoreTagName, mTopScore).apply();
        }
        public void setTypeFace(String assetPath){
            typeFace = Typeface.createFromAsset(context.getAssets(), assetPath);
        }
        public void setUseDefaultAlerts(boolean useDefaultAlerts) {
            mUseDefaultAlerts = useDefaultAlerts;
        }
        /**
         * Draws one preview cell as a translucent colour chosen by cell value, with index 0 a
         * faint white for empty cells. Preview cells are a twentieth of the width and fill a 5x5
         * square in the top-right corner, where y 1 is the top row and x 4 the rightmost column.
         * With a width of 1080 a cell is 54 px, and x 0, y 5 gives left 1080 - 270 = 810 and top
         * 216.
         */
        void showBlockColor(Canvas canvas, int x, int y, int nIndex) {
            int[] arColor = { Color.argb(32, 255, 255, 255), Color.argb(128, 255, 0, 0), Color.argb(128, 255, 255, 0), Color.argb(128, 255, 160, 160), Color.argb(128, 100, 255, 100), Color.argb(128, 255, 128, 100), Color.argb(128, 0, 0, 255), Color.argb(128, 100, 100, 255) };
            int nBlockSize = mScreenSize.x / 20;
            Rect rc = new Rect();
            rc.top = (y - 1) * nBlockSize;
            rc.bottom = rc.top + nBlockSize;
            rc.left = mScreenSize.x - (((mNewBlockArea - x)) * nBlockSize);
            rc.right = rc.left + nBlockSize;
            Paint paint = new Paint();
            if(typeFace!=null)
                paint.setTypeface(typeFace);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(arColor[nIndex]);
            canvas.drawRect(rc, paint);
        }
        /**
         * Stretches the image for value nIndex over the rectangle of board column x, row y.
         */
        void showBlockImage(Canvas canvas, int x, int y, int nIndex) {
            Rect rc = getBlockArea(x, y);
            canvas.drawBitmap(mArBmpCell[nIndex], null, rc, null);
        }
        /**
         * Keeps the dialog in mDlgMsg, which blocks pause and resume until the button clears it.
         * The button does not restart the game; a new game needs StartGame.
         */
        void showDialog_GameOver() {
            if (mUseDefaultAlerts) {
                mDlgMsg = new AlertDialog.Builder(context).setTitle(gameOverTitle).setMessage(gameOverMessage+mScore).setPositiveButton(tryAgainBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDlgMsg = null;
                        listener.onTryAgainClick();
                    }
                }).show();
            }
        }
        /**
         * Loops over rows, then columns, and passes the column and row to showBlockImage; with
         * bShowEmptyCell true, empty cells are drawn with image 0.
         */
        void showMatrix(Canvas canvas, int[][] ar, boolean bShowEmptyCell) {
            for (int x = 0; x < MatrixSizeV; x++)
                for (int y = 0; y < MatrixSizeH; y++) {
                    int nIndex = ar[x][y];
                    if (nIndex != 0 || bShowEmptyCell)
                        showBlockImage(canvas, y, x, nIndex);
                }
        }
        /**
         * Draws the falling block's non-empty cells at board positions offset by mNewBlockPos.
         */
        void showNewBlock(Canvas canvas) {
            for (int x = 0; x < mNewBlockArea; x++)
                for (int y = 0; y < mNewBlockArea; y++){
                    if (mArNewBlock[x][y] != 0)
                        showBlockImage(canvas, mNewBlockPos.x + y, mNewBlockPos.y + x, mArNewBlock[x][y]);
                }
        }
        /**
         * Flips the array rows so row offset 0 goes to preview row 5 at the bottom, matching the
         * board, where higher rows are drawn higher.
         */
        void showNextBlock(Canvas canvas, int[][] ar) {
            for (int x = 0; x < mNewBlockArea; x++)
                for (int y = 0; y < mNewBlockArea; y++)
                    showBlockColor(canvas, y, mNewBlockArea - x, ar[x][y]);
        }
        /**
         * Resets the score without raising ScoreChanged, clears the board, raises Started, fills
         * the current and next blocks and resets both delays.
         */
        public void startGame(){
            mScore = 0;
            for (int x = 0; x < MatrixSizeV; x++)
                for (int y = 0; y < MatrixSizeH; y++)
                    mArMatrix[x][y] = 0x00;
            listener.onStart();
            addNewBlock(mArNewBlock);
            addNewBlock(mArNextBlock);
            TimerGapNormal = TimerGapStart;
            mTimerGap = TimerGapNormal;
            // The pending tick is dropped, so one chain runs. The first tick comes after 10 ms.
            // Later ticks use mTimerGap.
            mTimerFrame.removeMessages(0);
            mTimerFrame.sendEmptyMessageDelayed(0, 10);
        }
        public void stopMusic(){
            mediaPlayer.stop();
        }
        /**
         * Positions outside 0 to 7 throw an index exception, which AddCellImage catches.
         */
        public void addCellImage(final int position, final Bitmap bitmapFile) {
            mArBmpCell[position] = bitmapFile;
        }
    }
}
