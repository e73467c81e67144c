/*
 * Runs a photo-warping flow on one full-screen canvas: splash and help pages, a live camera
 * viewfinder, a snapshot on which the user places and sizes a frame over eyes and lips, a gender
 * pick, a warp of the lower face area, and saving the result to a PNG file. The static
 * currentState decides what paint draws and how the pointer and key handlers react. Handlers only
 * change the state and the click flags, while run repaints every 80 ms and takes the snapshot when
 * the state is STATE_SNAP_LOADING. The frame position x, y and its size scale are shared by
 * painting, the boundary checks, finalVariable and agingCalculation. finalVariable must turn them
 * into the startX..endY image bounds before agingCalculation reads those bounds.
 */
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable so its loop can run on its own thread; run keeps going until appEnd is true,
 * while the canvas side only reacts to input events and paint calls.
 */
public class FaceAgeAppCanvas extends Canvas implements Runnable{

    /**
     * When true, the constructor opens no camera and starts in STATE_SNAP_VIDEO, and run loads the
     * bundled /w1.png instead of taking a snapshot.
     */
    boolean NON_CAMERA = false;
    boolean AIRCEL_BUILT = false;
    /**
     * Guards every printStackTrace call; the System.out traces print whatever this is set to.
     */
    boolean DEBUG = false;

    AFont font;
    /**
     * Zoom-in lowers scale by 10 only while scale is at least this value, so a press at 400 gives
     * 390, and a press at 390 only sets scaleIssue; 390 is therefore the smallest scale reachable
     * by zooming in.
     */
    int SCALE_LIMIT = 400;
    
    MIDlet mid;
    Image face;
    Image renderedFace;
    Player mPlayer;
    VideoControl mVideoControl =null;
    /**
     * Fixed layout size: every button position, the help text box and the snapshot rescale width
     * come from 320 × 240, not from the size the canvas reports.
     */
    int screenWidth = 320;
    int screenHeight = 240;

    /**
     * Fixed-point factors: the pixel sizes are eye = eyesRatio × scale / 1,000,000 and lips =
     * lipsRatio × scale / 1,000,000, so with eyesRatio 80000 and scale 400, eye is 32 pixels.
     */
    int eyesRatio;
    int lipsRatio;
    int scale;
    int eye;
    int lips;
    /**
     * Extra pixels added to every cursor step; keyRepeated sets it to 0, so each key step is 1 +
     * SKIDDING = 1 pixel.
     */
    int SKIDDING = 0;
    /**
     * Top-left of the left eye box in screen coordinates while the frame is being placed;
     * finalVariable subtracts snapFaceLocY from y, and both back paths add it again.
     */
    int x;
    int y;
    /**
     * Snapshot pixels as 0xAARRGGBB, one row per face.getWidth() entries; run fills it at capture,
     * and agingCalculation rebuilds it from face and sets it to null when done.
     */
    int data[];
    /**
     * Fixed-point unit: a constant such as 600 is used as 0.6 by multiplying and then dividing by
     * MULTIPLY.
     */
    int MULTIPLY = 1000;
    
    static final int STATE_SPLASH = 0;
    static final int STATE_HELP  = 1;
    static final int STATE_VIDEO  = 3;
    static final int STATE_SNAP_VIDEO = 4;
    static final int STATE_GENDER = 5;
    static final int STATE_FINAL_RENDERED_IMAGE = 6;
    static final int STATE_SAVE_STATE = 7;
    static final int STATE_AFTER_SAVED = 8;
    static final int STATE_SNAP_LOADING = -1;
    /**
     * Static, so every instance shares one state; the input handlers and run are the only code
     * that changes it.
     */
    static int currentState = STATE_SPLASH;
    
    /**
     * Text of the last exception caught by run or startVideoControl; the loading screen draws it
     * at the top left.
     */
    String processString;
    boolean AGE_PHOTO = false;
    boolean appEnd = false;

    /**
     * At eye = 32 these give: lips 36 pixels below the eyes (through lipsRatio), a frame 8 pixels
     * wider on each side less a 3-pixel inset, 35 pixels above the eyes and 25 below the lips.
     */
    int LIPSRATIO = 1150;// ratio to the width of eyes
    int HORIZONTALSIDES = 250;// ratio to the width of eyes
    int TOPSIDE = 1100;// ratio to the width of eyes
    int CHICKS = 800;// ratio to the width of eyes
    
    /**
     * These scale the drawn boxes from eye: at eye = 32 each eye box is 32 × 600 / 1000 = 19 wide
     * and 12 high, and the lips box is 22 × 12. EYEWIDTH also sets the frame's right edge.
     */
    int EYEWIDTH = 600; //ratio to eyes clear select
    int EYEHEIGHT = 400; //ratio to eyes clear select
    int LIPSWIDTH = 700;//ratio to eyes clear select
    int LIPSHEIGHT = 400;//ratio to eyes clear select
    
    Image splashImage;
    Image Background;
    Image Bottombar;
    Image title;
    Image OutlineImages;
    Image SineImages;
    Image top_Images;
    Image top_Bar;
    Image help_image;
    Image next;
    Image nextOn;
    Image back;
    Image backOn;
    Image ZoomInOn;
    Image ZoomOutOn;
    Image ZoomIn;
    Image ZoomOut; 
    Image ok;
    Image okOn;
    Image exit;
    Image exitOn;
    Image waterMark;
    Image camera;
    Image cameraOn;
    Image save;
    Image saveOn;
    Image M_iconOff;
    Image M_iconOn;
    Image F_iconOff;
    Image F_iconOn;
    Image loading;
    Image loading1;
    Image arrow1;
    Image arrow2;
    /**
     * run inverts arrowFlip on every tick; femaleIconButton inverts loadingFlip on every paint of
     * the gender screen, which makes the loading strip alternate.
     */
    boolean arrowFlip = false;
    boolean loadingFlip = false;
    Image oldface;
    int oldface_startX = 0;
    int oldface_startY = 0;
    int oldface_endX = 0;
    int oldface_endY = 0;
    int F_oldface_startX = 22;
    int F_oldface_startY = 77;
    int F_oldface_endX = 102;
    int F_oldface_endY = 77;
    int M_oldface_startX = 26;
    int M_oldface_startY = 81;
    int M_oldface_endX = 98;
    int M_oldface_endY = 81;
    
    /**
     * Button positions come from the constructor or from each draw method, and the pointer
     * handlers hit-test against them. The zoom, ok and gender icon positions are therefore only
     * valid after one paint in their state.
     */
    int startNextX;
    int startBackX;
    int startNextY;
    int startBackY;
    int zoomInX;
    int zoomInY;
    int zoomOutX;
    int zoomOutY;
    int exitX;
    int exitY;
    int okPreviewX;
    int okPreviewY;
    int saveX;
    int saveY;
    int cameraX;
    int cameraY;
    int maleIconX;
    int maleIconY;
    int femaleIconX;
    int femaleIconY;
    /**
     * Gender choice, set when the pointer is released in STATE_GENDER.
     */
    boolean male = true;
        
    /**
     * A press sets a click flag. The next paint then shows the pressed image, and the release or
     * drag handler for that state acts on the flag and clears it.
     */
    boolean femaleIconClick = false;
    boolean maleIconClick = false;
    
    boolean nextClick = false;
    boolean backClick = false;
    boolean zoomInClick = false;
    boolean zoomOutClick = false;
    boolean okPreviewClick = false;
    boolean exitClick = false;
    boolean saveClick = false;
    boolean cameraClick = false;
    
    /**
     * Shown on the after-save screen; saveImage sets finalRoot to the folder it used, or sets both
     * fields to fixed messages when writing fails.
     */
    String fileName = "";
    String finalRoot = "";
    Image finalRenderedFace;
    
    /**
     * Set true when the video is started and false once a snapshot has been taken.
     */
    boolean cameraVisible = false;
    
    /**
     * Opens a camera player first, then loads all images and works out the button layout. The
     * capture locators are tried in order, and each fallback runs only when the previous
     * createPlayer or realize threw. If all three fail, mPlayer keeps the last player that was
     * created, or stays null.
     */
    public FaceAgeAppCanvas(MIDlet midlet){
        // BRUSH_LENGTH is a blank final field, so the Java language requires the constructor to
        // assign it exactly once.
        BRUSH_LENGTH = 3;
        SNAP_TAKEN = false;
        font = new AFont();
        if(!NON_CAMERA)
        {    
            try{
                mPlayer=Manager.createPlayer("capture://devcam0");
                mPlayer.realize();
            }catch( Exception vgf) {
                try{
                    mPlayer = Manager.createPlayer("capture://image");
                    mPlayer.realize();
                } catch(Exception df) {
                    try{
                        mPlayer = Manager.createPlayer("capture://video");
                        mPlayer.realize();
                    } catch(Exception EF) {}
                }
            }                                         
        }
        mid = midlet;
        processString = "";
        setFullScreenMode(true);
        // scale is 500 only while the ratios are derived: eyesRatio = 320 × 500 / 2 = 80000 and
        // lipsRatio = 80000 × 1150 / 1000 = 92000. scale is then reset to 400 for the frame.
        scale = 500;
        eyesRatio = screenWidth * scale / 2;
        lipsRatio = eyesRatio * LIPSRATIO / MULTIPLY;

        // Starting frame position. At scale 400 the frame covers x 45..106 and y 65..161, and
        // checkXY insists that it stays inside the snapshot.
        x = 50 ;
        y = 100 ;
        scale = 400;
        
        if(NON_CAMERA)
            currentState = STATE_SNAP_VIDEO;
        
        // All images load inside one try, so a missing resource stops the block at that point:
        // later images stay null and the layout coordinates below stay 0.
        try 
        {
         splashImage              = Image.createImage("/SplashScreen.png");
         Background               = Image.createImage("/Background.png");
         Bottombar                = Image.createImage("/Bottombar.png");
         title                    = Image.createImage("/title.png");
         waterMark                    = Image.createImage("/title.png");
         OutlineImages            = Image.createImage("/OutlineImages.png");
         top_Images=Image.createImage("/top_Images.png");
         top_Bar                  = Image.createImage("/top_Bar.png");
         help_image               = Image.createImage("/help_image.png");
         System.out.println("TRACE -1");
         
         next                 = Image.createImage("/NextOff.png");
         back                 = Image.createImage("/BackOff.png");
         
         nextOn               = Image.createImage("/NextOn.png");
         backOn               = Image.createImage("/BackOn.png");
         
         ok                   = Image.createImage("/OkOff.png");
         okOn                 = Image.createImage("/OkOn.png");
         
         exit                 = Image.createImage("/TopExitOff.png");
         exitOn               = Image.createImage("/TopExitOn.png");
         
         camera               = Image.createImage("/CamraButtonOff.png");
         cameraOn             = Image.createImage("/CamraButtonOn.png");
         System.out.println("TRACE1");
        
         M_iconOff            = Image.createImage("/M_iconOff.png");
         M_iconOn             = Image.createImage("/M_iconOn.png");
         F_iconOff            = Image.createImage("/F_iconOff.png");
         F_iconOn             = Image.createImage("/F_iconOn.png");
         
         loading              = Image.createImage("/loading.png");
         loading1              = Image.createImage("/loading1.png");
         
         save                 = Image.createImage("/SaveOff.png");
         saveOn               = Image.createImage("/SaveOn.png");
         arrow1               = Image.createImage("/arrow11.png");
         arrow2               = Image.createImage("/arrow22.png");
         System.out.println("TRACE2");
         
         ZoomInOn               = Image.createImage("/ZoomInOn.png");
         ZoomOutOn              = Image.createImage("/ZoomOutOn.png");
         ZoomIn               = Image.createImage("/ZoomInOff.png");
         ZoomOut              = Image.createImage("/ZoomOutOff.png");
         System.out.println("TRACE3");
         
            // i is the horizontal inset of the bottom bar, reused as the margin from the bottom
            // and the sides. For a 300-pixel bar, i = 10, so a 40 × 30 next button lands at 320 −
            // 10 − 2 − 40 = 268 and 240 − 10 − 2 − 30 = 198.
            int i   = (screenWidth - Bottombar.getWidth()) / 2;
            startNextX = screenWidth - i-  2 - next.getWidth();
            startNextY = screenHeight - i- 2 - next.getHeight();
            System.out.println("startNextX  "+startNextX+"  startNextY "+startNextY);
            
            startBackX =  i + 2;
            startBackY =  screenHeight - i - 2 - next.getHeight();
            
            // Save and camera are centred horizontally in the row just above the bottom bar, at
            // the same height as the zoom buttons, which use ZoomInOn's height.
            saveX = (screenWidth - save.getWidth()) / 2;
            i   = (screenWidth - Bottombar.getWidth()) / 2;
            saveY = screenHeight - i - ZoomInOn.getHeight() - Bottombar.getHeight() -5 ;
            
            cameraX = (screenWidth - camera.getWidth()) / 2;
            cameraY = screenHeight - i - camera.getHeight() - Bottombar.getHeight() - 5;
           
            
            // Exit sits flush with the top-right corner.
            exitX = screenWidth -  exit.getWidth() ;
            exitY = 0;
        } 
        catch (Exception e) 
        {
            if(DEBUG)
                e.printStackTrace();
            System.out.println("FUNNY2");
        } 
    }
    
    int imageStartX = 0;
    int imageStartY = 100;
    /**
     * Draws the background, the header art, the centred title bar at nTitle = 240 × 40 / 640 = 15,
     * and the bottom bar anchored by its bottom edge i pixels above the screen edge. It then draws
     * the outline art and the title, centred vertically inside the title bar.
     */
    public void drawBackGround(Graphics g) {
         int nTitle  = screenHeight * 40 / 640;
        g.drawImage(Background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(top_Images, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(top_Bar, (screenWidth - top_Bar.getWidth()) / 2, nTitle, Graphics.TOP | Graphics.LEFT);
        
        int i   = (screenWidth - Bottombar.getWidth()) / 2;
        g.drawImage(Bottombar, i, screenHeight - i, Graphics.BOTTOM | Graphics.LEFT);

        g.drawImage(OutlineImages,0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(title, (screenWidth - title.getWidth()) / 2,nTitle + (top_Bar.getHeight() - title.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Each draw button method picks the pressed or released image from its click flag and then
     * writes a key label with AFont; camera and save are labelled 5, a key that triggers them in
     * their states.
     */
    public void drawCameraButton(Graphics g) {
        if(cameraClick)
            g.drawImage(cameraOn, cameraX, cameraY, Graphics.TOP|Graphics.LEFT);
        else
            g.drawImage(camera, cameraX, cameraY, Graphics.TOP|Graphics.LEFT);
        
        g.setColor(255,255,255);
        font.drawString(g, "5", cameraX + cameraOn.getHeight() / 5,cameraY  + cameraOn.getHeight() / 4, 0 ,1);
    }
    public void drawSaveButton(Graphics g) {
        if(saveClick)
            g.drawImage(saveOn, saveX, saveY, Graphics.TOP|Graphics.LEFT);
        else
            g.drawImage(save, saveX, saveY, Graphics.TOP|Graphics.LEFT);
        
        g.setColor(255,255,255);
        font.drawString(g, "5", saveX + save.getHeight() / 5,saveY  + save.getHeight() / 4, 0 ,1);
    }
    /**
     * Labelled #, the key that keyPressed treats as exit.
     */
    public void drawExitButton(Graphics g) {
        if(!exitClick)
            g.drawImage(exitOn, exitX, exitY, Graphics.TOP|Graphics.LEFT);
        else
            g.drawImage(exit, exitX, exitY, Graphics.TOP|Graphics.LEFT);
        g.setColor(255,255,255);
        font.drawString(g, "#", exitX,exitY  + exit.getHeight(), 0 ,1);
    }
    /**
     * Labelled ^ in STATE_SNAP_VIDEO, where going back uses the star key, and 4 elsewhere, where
     * the 4 key goes back.
     */
    public void drawBackButton(Graphics g) {  
        if(backClick)
            g.drawImage(backOn, startBackX, startBackY, Graphics.LEFT | Graphics.TOP);
        else
            g.drawImage(back, startBackX, startBackY, Graphics.LEFT | Graphics.TOP);
         
        if(currentState == STATE_SNAP_VIDEO) {
            g.setColor(255,255,255);
            font.drawString(g, "^", startBackX + back.getWidth() * 3 / 4,startBackY + back.getHeight() / 4, 0 ,1);
        } else { 
            g.setColor(255,255,255);
            font.drawString(g, "4", startBackX + back.getWidth() * 3 / 4,startBackY + back.getHeight() / 4, 0 ,1);
        }
    }
    public void drawNextButton(Graphics g) {
        if(nextClick)
            g.drawImage(nextOn, startNextX, startNextY, Graphics.LEFT | Graphics.TOP);
        else
            g.drawImage(next, startNextX, startNextY, Graphics.LEFT | Graphics.TOP);
           
        g.setColor(255,255,255);
        font.drawString(g, "6", startNextX + nextOn.getHeight() / 4, startNextY + nextOn.getHeight() / 4, 0 ,1);
    }
    /**
     * Centres ok horizontally between zoom-out's right edge (15 + width) and zoom-in's left edge.
     * With 40-wide zoom buttons, i = 10 and a 50-wide ok, x = 55 + (320 − 40 − 10 − 55 − 50) / 2 =
     * 137. Vertically it is centred on the zoom buttons' row.
     */
    public void drawOkButtonPreview(Graphics g) {
        int i   = (screenWidth - Bottombar.getWidth()) / 2;
        okPreviewY =  screenHeight - i - ZoomInOn.getHeight() - Bottombar.getHeight() -5 ;
        okPreviewY +=  (ZoomInOn.getHeight() - ok.getHeight()) / 2;
        okPreviewX = 15 + ZoomOutOn.getWidth() + (screenWidth -  ZoomOutOn.getWidth()  - i  - (15 + ZoomOutOn.getWidth())  - ok.getWidth()) / 2;
        if(!okPreviewClick)
            g.drawImage(ok, okPreviewX, okPreviewY, Graphics.TOP|Graphics.LEFT);
        else
            g.drawImage(okOn, okPreviewX, okPreviewY, Graphics.TOP|Graphics.LEFT);
        g.setColor(255,255,255);
        font.drawString(g, "5", okPreviewX + okOn.getHeight() / 4, okPreviewY + okOn.getHeight() / 4, 0 ,1);
    }
    /**
     * Recomputes its position on every paint: centred horizontally at y = 240 / 2 = 120. While
     * pressed, it also draws one of the two loading frames along the bottom, chosen by
     * loadingFlip.
     */
    public void maleIconButton(Graphics g) {
        int i = (screenWidth - M_iconOff.getWidth())/2;
        maleIconY =  screenHeight/2;
        maleIconX = i;
        if(maleIconClick) {
             g.drawImage(M_iconOn, maleIconX, maleIconY, Graphics.TOP | Graphics.LEFT); 
             if(loadingFlip)
                g.drawImage(loading1,0,  screenHeight-loading.getHeight(), Graphics.TOP | Graphics.LEFT);
             else
                g.drawImage(loading,0,  screenHeight-loading.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        else 
             g.drawImage(M_iconOff, maleIconX, maleIconY, Graphics.TOP | Graphics.LEFT);
    }
     /**
      * Sits two icon heights below the male icon and uses M_iconOff's size for both centring and
      * hit-testing. It inverts loadingFlip on every call. Paint draws the male icon first, so the
      * loading strip switches between its two images on each repaint, about every 80 ms from run.
      */
     public void femaleIconButton(Graphics g) {
        int i = (screenWidth - M_iconOff.getWidth())/2;
        femaleIconY =  screenHeight/2 + M_iconOff.getHeight() * 2;
        femaleIconX = i;
        if(loadingFlip)
            loadingFlip = false;
        else
             loadingFlip = true;
        if(femaleIconClick) {
             g.drawImage(F_iconOn, femaleIconX, femaleIconY, Graphics.TOP | Graphics.LEFT);
             if(loadingFlip)
                g.drawImage(loading,0,  screenHeight-loading.getHeight(), Graphics.TOP | Graphics.LEFT);
             else
                g.drawImage(loading1,0,  screenHeight-loading.getHeight(), Graphics.TOP | Graphics.LEFT);
               }
        else 
             g.drawImage(F_iconOff, femaleIconX, femaleIconY, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Sits at the right edge, i pixels in from the side, in the row above the bottom bar; the
     * label 9 matches the zoom-in key.
     */
    public void zoomInButton(Graphics g) {
        int i   = (screenWidth - Bottombar.getWidth()) / 2;
        zoomInY = screenHeight - i - ZoomInOn.getHeight() - Bottombar.getHeight() - 5;
        zoomInX = screenWidth -  ZoomOutOn.getWidth() - i ;
        if(zoomInClick)
            g.drawImage(ZoomInOn, zoomInX, zoomInY, Graphics.TOP|Graphics.LEFT);
        else
            g.drawImage(ZoomIn, zoomInX, zoomInY, Graphics.TOP|Graphics.LEFT);
        g.setColor(255,255,255);
        font.drawString(g, "9", zoomInX + ZoomIn.getHeight() / 4, zoomInY + ZoomIn.getHeight() / 4, 0 ,1);
    }
    /**
     * Sits 15 pixels from the left in the same row as zoom-in; the label 7 matches the zoom-out
     * key.
     */
    public void zoomOutButton(Graphics g) {
        int i   = (screenWidth - Bottombar.getWidth()) / 2;
        zoomOutY = screenHeight - i - ZoomOutOn.getHeight() - Bottombar.getHeight() - 5;
        zoomOutX = 15 ;
        if(zoomOutClick)
            g.drawImage(ZoomOutOn, zoomOutX, zoomOutY, Graphics.TOP|Graphics.LEFT);
        else
            g.drawImage(ZoomOut, zoomOutX, zoomOutY, Graphics.TOP|Graphics.LEFT);
        g.setColor(255,255,255);
        font.drawString(g, "7", zoomOutX + ZoomOut.getHeight() / 4, zoomOutY + ZoomOut.getHeight() / 4, 0 ,1);
    }

     int snapFaceLocX = 0;
     int snapFaceLocY = 0;
    public void paint(Graphics g) {                   
        switch (currentState) {
            // Shown while run takes the snapshot. processString holds the last error text, so a
            // failing capture shows its reason here.
            case STATE_SNAP_LOADING: {
                drawBackGround(g);
                g.setColor(255,255,255);
                font.drawString(g, processString, 10, 10, Graphics.TOP | Graphics.LEFT, 1);
                font.drawString(g, "Loading...", (screenWidth - font.stringWidth("Loading...",1)) / 2, screenHeight / 2, 0, 1);
                break;
            }
            case STATE_SPLASH: {
                g.drawImage(splashImage,0,0,Graphics.LEFT | Graphics.TOP );
                break;
            }
            case STATE_HELP: {
                // Drops the splash image once help is shown, so its memory can be reclaimed.
                splashImage = null;
                drawBackGround(g);
                drawNextButton(g);
                
                String STR_HELP;
                // Depending on the flag, draws either the help picture at y = 240 / 3 = 80 or the
                // STR_HELP text from (20, 45) within 280 pixels of width. Each element from
                // LineEnumeration is drawn one myFont line lower than the last.
                if(!AIRCEL_BUILT) {
                    g.drawImage(help_image,(screenWidth - help_image.getWidth()) / 2,screenHeight/3,Graphics.LEFT | Graphics.TOP );
                }  else {
                    STR_HELP   =  "Help: Capture a Image. "+
                      "Use 4,6,8,2 keys to move face cursor. "+
                      "Use 7,9 keys to Zoom In and Zoom Out. "+ 
                      "Use 5 key when u fix face cursor on eyes. "+
                      "Use 4 to go back or 6 for saving screen";
                    
                    int strX = screenWidth * 15 / 240;
                    int strY = screenHeight * 60 / 320;
                    int strW = screenWidth - ((screenWidth * 30 ) / 240);
                    Font myFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    LineEnumeration e= new LineEnumeration(myFont, STR_HELP, strW);
                    while(e.hasMoreElements()) {
                        font.drawString(g,e.nextElement().toString(),strX,strY, Graphics.LEFT | Graphics.TOP ,1 );
                        strY += myFont.getHeight();
                    }
                }
                break;
            }
            // Frame-placing screen: the snapshot with the zoom, ok and back buttons, plus the eye,
            // lips and face rectangles at the current x, y and scale.
            case STATE_SNAP_VIDEO: {
                g.setColor(255,0,0);
                drawBackGround(g);
               
                if (face != null)
                    g.drawImage(face, snapFaceLocX, snapFaceLocY, 0);
                
                
                zoomInButton(g);
                zoomOutButton(g);
                drawOkButtonPreview(g);
                drawBackButton(g);
                // Recomputed on every paint so the boxes follow zoom at once: at scale 400, eye =
                // 80000 × 400 / 1,000,000 = 32 and lips = 92000 × 400 / 1,000,000 = 36.
                eye = (eyesRatio * scale ) / (MULTIPLY * MULTIPLY);
                lips = (lipsRatio * scale ) / (MULTIPLY * MULTIPLY);

                
                    // The left eye box is at x, and the right one is eye pixels further right (x +
                    // 32 at scale 400). The lips box is centred under the middle of both eye boxes
                    // and lips pixels lower: at scale 400 it starts at x + 14, y + 36 and is 22 ×
                    // 12.
                    g.drawRect(x, y, (eye * EYEWIDTH / MULTIPLY), (eye * EYEHEIGHT / MULTIPLY));
                    g.drawRect(x + eye, y, (eye * EYEWIDTH / MULTIPLY), (eye * EYEHEIGHT / MULTIPLY));
                    g.drawRect(x + (eye + (eye * EYEWIDTH / MULTIPLY)) / 2 - (eye * LIPSWIDTH / MULTIPLY) / 2, y + lips, (eye * LIPSWIDTH / MULTIPLY), (eye * LIPSHEIGHT / MULTIPLY));
                  
                    int eyeCornerPointX = x;
                    int eyeCornerPointY = y + (eye * EYEWIDTH / MULTIPLY) / 2;
                    
                    // face frame around the eyes and lips
                    startX   = (x - (eye * HORIZONTALSIDES / MULTIPLY) + 3);
                    // These lines assign the startX..endY fields, not locals, so every paint
                    // leaves the frame bounds in screen coordinates until finalVariable recomputes
                    // them in image coordinates.
                    endX   = (x + eye + (eye * EYEWIDTH / MULTIPLY) + (eye * HORIZONTALSIDES / MULTIPLY)- 3);
                    startY =  (y - (eye * TOPSIDE / MULTIPLY));
                    endY   =  (y + lips + (eye * CHICKS / MULTIPLY));
                    g.drawRect(startX,startY,endX - startX,endY - startY);
                    // run refreshes scaleIssue on every tick: it is true while scale is under
                    // SCALE_LIMIT, and it picks the hint drawn left of the next-button position.
                    if(scaleIssue)
                        font.drawString(g, "Smallest Zoom", startNextX - font.stringWidth("Smallest Zoom",1), startNextY , Graphics.BOTTOM | Graphics.RIGHT ,1);
                    else   
                        font.drawString(g, "Press Shift", startNextX - font.stringWidth("Press Shift",1), startNextY , 0 ,1);
                break;
            }
            case STATE_GENDER: {
                drawBackGround(g);
                maleIconButton(g);
                femaleIconButton(g);
                break;
            }
            // The result is centred horizontally at snapFaceLocY, with next leading to the save
            // screen and back returning to frame placement.
            case STATE_FINAL_RENDERED_IMAGE: {
                drawBackGround(g);
                if(finalRenderedFace != null)
                    g.drawImage(finalRenderedFace, ( screenWidth - finalRenderedFace.getWidth()) / 2, snapFaceLocY, 0);
                drawNextButton(g);
                drawBackButton(g);
                break;
            }
                
             case STATE_SAVE_STATE: {
                drawBackGround(g);
                if(finalRenderedFace != null)
                    g.drawImage(finalRenderedFace, ( screenWidth - finalRenderedFace.getWidth()) / 2, snapFaceLocY, 0);
                
                drawSaveButton(g);
                drawBackButton(g);
                break;
            }
            // Confirms a save: the pressed save image two button heights above saveY, and the
            // folder and file name four button heights above saveY and 25 pixels lower. It also
            // shows the camera button for another shot.
            case STATE_AFTER_SAVED: {
                drawBackGround(g);
                g.setColor(255, 255, 255);
                g.drawImage(saveOn, saveX, saveY - save.getHeight() * 2, Graphics.TOP|Graphics.LEFT);
                font.drawString(g,"Loc: "+finalRoot, 5,saveY - save.getHeight() - save.getHeight() * 3, 0,1);
                font.drawString(g,"File: "+fileName, 5,saveY - save.getHeight() - save.getHeight() * 3 + 25, 0,1);
                
                drawCameraButton(g);
                break;
            }
        }
        // Exit is drawn last so it lies on top. It is left off the splash and the live viewfinder,
        // where the camera image fills the screen.
        if(currentState != STATE_SPLASH &&  currentState != STATE_VIDEO) drawExitButton(g);
    }
   
      boolean scaleIssue = false;
      /**
       * A held key repeats the same handling as a single press, with SKIDDING reset to 0 so each
       * repeat moves the frame by 1 pixel.
       */
      public void keyRepeated(int keyCode) {
        SKIDDING = 0;
        keyPressed(keyCode);
    }
      /**
       * A release completes what pointerPressed set up: each click flag set on press is acted on
       * here and cleared.
       */
      public void pointerReleased(int pointX,int pointY) {
          // Exit hides the video and drops the player references. It then builds two configuration
          // tables in turn and calls showAtEnd on the agent class built from each one, returning
          // before any state handling. The pound key in keyPressed does the same.
          if(exitClick ) {
                if(mVideoControl != null)
                    mVideoControl.setVisible(false);
                mVideoControl = null;
                mPlayer = null;
                vservConfigHashTable = new Hashtable();
                vservConfigHashTable.put("analyticsName", "FAT_EFFECT");
                vservConfigHashTable.put("propId","PROP_ID");
               new VservAgent(mid,vservConfigHashTable).showAtEnd();
               vservConfigHashTable = new Hashtable();
                vservConfigHashTable.put("appId_end", "APP_ID");
                vservConfigHashTable.put("showAt", "both");
                vservConfigHashTable.put("viewMandatory_end", "true");
               new VSERV_BCI_CLASS_000(mid,  vservConfigHashTable).showAtEnd();
              return;
          }
          switch (currentState) {
            case STATE_HELP: {
                if(nextClick ) {
                    nextClick =false;
                    currentState = STATE_VIDEO;
                }
                break;
            }
            case STATE_SNAP_VIDEO: {
                  // Cleared because this state has no next button, so a stray flag cannot carry
                  // into later states.
                  nextClick = false;
                  // Zoom-out makes scale 10 larger and undoes that when checkBoundry finds the
                  // larger frame leaving the snapshot. Zoom-in shrinks the frame, so it is refused
                  // only below SCALE_LIMIT.
                  if (zoomOutClick) {
                    scale = scale + 10;
                    if (!checkBoundry()) {
                        scale = scale - 10;
                    }
                    zoomOutClick = false;
                }
                if (zoomInClick) {
                    if (scale < SCALE_LIMIT )
                        scaleIssue = true;
                    else
                        scale = scale - 10;
                    zoomInClick = false;
                 }

                // finalVariable must run here: it moves y into image coordinates and fixes the
                // frame bounds that agingCalculation uses on the next release in STATE_GENDER.
                if (okPreviewClick) {
                        finalVariable();
                        currentState = STATE_GENDER;
                        okPreviewClick = false;                                       
                }
                // Going back is decided by where the pointer is released, tested against back's
                // rectangle, and the viewfinder is restarted before the state changes.
                if(startBackX < pointX &&  startBackX + back.getWidth()  >  pointX && startBackY  <  pointY &&  startBackY + back.getHeight() > pointY) {
                    startVideoControl();
                    currentState = STATE_VIDEO;
                    backClick = false;
                }
                break;
            }
            // Any release in this state runs the warp and moves on, including one off both icons;
            // in that case male keeps its earlier value.
            case STATE_GENDER: {
                if (maleIconClick) {
                    male = true;
                }
                if (femaleIconClick) {
                    male = false;
                }
                maleIconClick = false;
                femaleIconClick = false;
               agingCalculation();
                currentState = STATE_FINAL_RENDERED_IMAGE;
                break;
            }
            case STATE_FINAL_RENDERED_IMAGE: {
                // Adds back the snapFaceLocY that finalVariable subtracted, so the frame reappears
                // where it was on the snapshot.
                if(backClick ) {
                    y+=snapFaceLocY;
                    male = false;
                    maleIconClick = false;
                    femaleIconClick = false;
                    backClick =false;
                    currentState = STATE_SNAP_VIDEO;
                }
                if (nextClick ) {
                    nextClick = false;
                    currentState = STATE_SAVE_STATE;
                }
                break;
            }
            case STATE_SAVE_STATE: {
                 if (backClick) {
                    backClick = false;
                    currentState = STATE_FINAL_RENDERED_IMAGE;
                }
                 // The folder comes from the fileconn.dir.photos system property, and the name
                 // gets a random numeric suffix. The state moves to STATE_AFTER_SAVED even if
                 // saving threw, where the messages set by saveImage are shown.
                 if(saveClick) {
                    try {
                        Enumeration roots = FileSystemRegistry.listRoots();
                        String str=roots.nextElement().toString();
                        str=System.getProperty("fileconn.dir.photos");
                        Random rnd = new Random();
                        finalRoot = str;
                        fileName  = "FAT_EFFECT_"+Math.abs(rnd.nextInt());
                        saveImage(str,fileName);
                    } catch(Exception ef) { 
                        if(DEBUG)
                            ef.printStackTrace();
                    }
                        currentState = STATE_AFTER_SAVED;
                        saveClick = false;
                }
                break;
            }
            case STATE_AFTER_SAVED: {
                // Resets the frame to 50, 100 with scale 200. That is below SCALE_LIMIT, so after
                // the next snapshot zoom-in is refused until zoom-out has raised scale to 400.
                if(cameraClick ) {
                    x=50;
                    y=100;
                    scale=200;
                    startVideoControl();
                    currentState = STATE_VIDEO;
                    cameraClick = false;
                }
                break;
            }
        }
        
    }
    
    
      /**
       * While dragging in STATE_SNAP_VIDEO, each event nudges the frame through moveXY and
       * reapplies any zoom flag set on press. Holding a zoom button and moving therefore zooms by
       * 10 on every drag event until release clears the flag.
       */
      public void pointerDragged(int pointX,int pointY) {
          switch (currentState) {
            case STATE_HELP: {
                if (pointX > startNextX && pointX < startNextX + next.getWidth() && pointY > startNextY && pointY < startNextY + next.getHeight()) {
                    nextClick = true;
                }
                break;
            }
            case  STATE_SNAP_VIDEO: {
                moveXY(pointX,pointY);
                if (zoomOutClick) {
                    scale = scale + 10;
                    if (!checkBoundry()) {
                        scale = scale - 10;
                    }
                    repaint();
                }
                if (zoomInClick) {
                    if (scale < SCALE_LIMIT )
                        scaleIssue = true;
                    else
                        scale = scale - 10;
                    repaint();
                 }
                break;
            }
        }
      }
      /**
       * A press sets flags by testing the point against button rectangles with strict comparisons,
       * so a point exactly on a button's edge does not count. The exit test runs before the state
       * switch in every state.
       */
      public void pointerPressed(int pointX,int pointY) {
        if(exitX < pointX && exitX + exit.getWidth() > pointX  && exitY  < pointY && exitY + exit.getHeight() > pointY ) {
            exitClick = true;
        }
        switch (currentState) {
            case STATE_SPLASH: {
                currentState = STATE_HELP;
                break;
            }
            
            case STATE_HELP: {
                if (pointX > startNextX && pointX < startNextX + next.getWidth() && pointY > startNextY && pointY < startNextY + next.getHeight()) {
                    nextClick = true;
                }
                
                // Any press on the help page opens the viewfinder; a press on next also sets
                // nextClick.
                startVideoControl();
                currentState = STATE_VIDEO;
                break;
            }
            case STATE_VIDEO: {
                // A press above the next button's row asks for a capture. Clearing face and
                // entering the loading state lets run take the snapshot on its next tick.
                if(pointY  < startNextY - nextOn.getHeight()) {
                    currentState = STATE_SNAP_LOADING;
                    face=null;
                }
                break;
            }
            case STATE_SNAP_VIDEO: {
                // Every press also tries to move the frame. A press on a button that overlaps an
                // edge fifth of the snapshot therefore also nudges the frame by 1 pixel.
                moveXY(pointX,pointY);
                if(zoomInX < pointX &&  zoomInX + ZoomInOn.getWidth()  >  pointX && zoomInY < pointY &&  zoomInY + ZoomInOn.getHeight()  >  pointY) {
                    zoomInClick = true;
                }
                if(zoomOutX < pointX &&  zoomOutX + ZoomOutOn.getWidth()  >  pointX && zoomOutY < pointY &&  zoomOutY + ZoomOutOn.getHeight()  >  pointY) {
                    zoomOutClick = true;
                }
                if (okPreviewX < pointX && okPreviewX + ok.getWidth() > pointX && okPreviewY < pointY && okPreviewY + ok.getHeight() > pointY) {
                    okPreviewClick = true;
                }  
                if(startBackX < pointX &&  startBackX + back.getWidth()  >  pointX && startBackY  <  pointY &&  startBackY + back.getHeight() > pointY) {
                    backClick = true;
                }
                break;
            }
            case STATE_GENDER: {
                // Both icons are tested with M_iconOff's size, the same size used to lay them out.
                if(maleIconX < pointX &&  maleIconX + M_iconOff.getWidth()  >  pointX && maleIconY < pointY  &&   maleIconY + M_iconOff.getHeight()  > pointY)
                    maleIconClick = true;
                if(femaleIconX < pointX &&  femaleIconX + M_iconOff.getWidth()  >  pointX && femaleIconY < pointY  &&  femaleIconY + M_iconOff.getHeight()  > pointY)
                    femaleIconClick = true;

                break;
            }
            case STATE_FINAL_RENDERED_IMAGE: {
                if(startBackX < pointX &&  startBackX + back.getWidth()  >  pointX && startBackY  <  pointY &&  startBackY + back.getHeight() > pointY) {
                    backClick = true;
                }
                if (pointX > startNextX && pointX < startNextX + next.getWidth() && pointY > startNextY && pointY < startNextY + next.getHeight()) {
                    nextClick = true;
                }
                break;
            }
            case STATE_SAVE_STATE: {
                 if(startBackX < pointX &&  startBackX + back.getWidth()  >  pointX && startBackY  <  pointY &&  startBackY + back.getHeight() > pointY) {
                    backClick = true;
                }
                 if(saveX < pointX &&  saveX + save.getWidth()  >  pointX && saveY  <  pointY &&  saveY + save.getHeight() > pointY) {
                     saveClick = true;}
                break;
            }
            case STATE_AFTER_SAVED: {
                if(cameraX < pointX &&  cameraX + camera.getWidth()  >  pointX && cameraY  <  pointY &&  cameraY + camera.getHeight() > pointY) {
                    cameraClick = true;
                }
                break;
            }
        }
      }
     /**
      * Moves the frame one pixel toward the edge band of the snapshot that the point falls in,
      * where each band is one fifth of the image. For a 320 × 240 snapshot at 0, 0, y < 48 moves
      * up, y > 192 down, x < 64 left and x > 256 right. A corner point such as (300, 20) moves
      * right and up together. The move applies only if checkXY accepts it.
      */
     public void moveXY(int pointX, int pointY)
    {   
        int new_y = y;
        int new_x = x;
        if( pointX > snapFaceLocX &&  pointX < snapFaceLocX + face.getWidth()  &&  pointY > snapFaceLocY &&  pointY < snapFaceLocY + face.getHeight() / 5) {
            new_y=new_y-1;
        }
        if(pointX > snapFaceLocX &&  pointX < snapFaceLocX + face.getWidth()  &&  pointY > snapFaceLocY + face.getHeight() - face.getHeight() / 5  &&  pointY < snapFaceLocY + face.getHeight()) {
             new_y=new_y+1;
        }
        if(pointX > snapFaceLocX &&  pointX < snapFaceLocX + face.getWidth() / 5  &&  pointY > snapFaceLocY  &&  pointY < snapFaceLocY + face.getHeight()) {
             new_x=new_x-1;
        }
        if(pointX > snapFaceLocX + face.getWidth() - face.getWidth() / 5  &&  pointX < snapFaceLocX + face.getWidth() &&  pointY > snapFaceLocY &&  pointY < snapFaceLocY + face.getHeight() ) {
             new_x=new_x+1;
        } 
        if(checkXY(new_x, new_y)) {
            x = new_x;
            y = new_y;
        }
        
    }
    /**
     * Tests a candidate position at the current scale. It also stores eye and lips as a side
     * effect, and it accepts only a frame strictly inside the snapshot, so startX must be greater
     * than snapFaceLocX. For x = 50, y = 100 at scale 400 the frame is 45..106 by 65..161.
     */
    public boolean checkXY(int x1, int y1)
    {
        eye = (eyesRatio * scale ) / (MULTIPLY * MULTIPLY);
        lips = (lipsRatio * scale ) / (MULTIPLY * MULTIPLY);
        int startX   = (x1 - (eye * HORIZONTALSIDES / MULTIPLY) + 3);
        int endX   = (x1 + eye + (eye * EYEWIDTH / MULTIPLY) + (eye * HORIZONTALSIDES / MULTIPLY)- 3);
        int startY = (y1 - (eye * TOPSIDE / MULTIPLY));
        int endY   = (y1 + lips + (eye * CHICKS / MULTIPLY));
        
        if (startX > snapFaceLocX && endX < snapFaceLocX + face.getWidth() && startY > snapFaceLocY && endY < snapFaceLocY + face.getHeight())
            return true;
        else
            return false;
    }
    /**
     * The same containment test as checkXY, applied to the current x and y, used to undo a zoom
     * step that would push the frame out of the snapshot.
     */
    public boolean checkBoundry()
    {
        eye = (eyesRatio * scale ) / (MULTIPLY * MULTIPLY);
        lips = (lipsRatio * scale ) / (MULTIPLY * MULTIPLY);
        int startX   = (x - (eye * HORIZONTALSIDES / MULTIPLY) + 3);
        int endX   = (x + eye + (eye * EYEWIDTH / MULTIPLY) + (eye * HORIZONTALSIDES / MULTIPLY)- 3);
        int startY = (y - (eye * TOPSIDE / MULTIPLY));
        int endY   = (y + lips + (eye * CHICKS / MULTIPLY));
        
        if (startX > snapFaceLocX && endX < snapFaceLocX + face.getWidth() && startY > snapFaceLocY && endY < snapFaceLocY + face.getHeight())
            return true;
        else
            return false;
    }
    /**
     * Converts y into snapshot coordinates and fixes startX..endY for agingCalculation. Both the
     * ok release and the FIRE/5 key call it first, and every path back to STATE_SNAP_VIDEO adds
     * snapFaceLocY to y again.
     */
    public void finalVariable()
    {
        y-=snapFaceLocY;
        eye = (eyesRatio * scale ) / (MULTIPLY * MULTIPLY);
        lips = (lipsRatio * scale ) / (MULTIPLY * MULTIPLY);
        startX   = (x - (eye * HORIZONTALSIDES / MULTIPLY) + 3);
        endX   = (x + eye + (eye * EYEWIDTH / MULTIPLY) + (eye * HORIZONTALSIDES / MULTIPLY)- 3);
        startY =  (y - (eye * TOPSIDE / MULTIPLY));
        endY   =  (y + lips + (eye * CHICKS / MULTIPLY));
    }
    
    /**
     * Maps the key to a phone-style code, handles exit, then acts on the key according to the
     * current state.
     */
    public void keyPressed(int keyCode) 
    {
        boolean querty  = false;
        int action = getGameAction(keyCode);
        boolean keyChanged = false;
        // If none of the digit characters maps to a game action, the keyboard is treated as QWERTY
        // and letters stand in for the keypad: j gives #, u gives *, m gives 0, r, t and y give 1
        // to 3, f, g and h give 4 to 6, and v, b and n give 7 to 9. keyChanged stops a later test
        // from remapping an already changed code.
        if(getGameAction('0') == 0 &&  getGameAction('1') == 0 &&  getGameAction('2') == 0 &&  getGameAction('3') == 0 && 
           getGameAction('4') == 0 &&  getGameAction('5') == 0 &&  getGameAction('6') == 0 &&  getGameAction('7') == 0 &&  getGameAction('8') == 0 &&  getGameAction('9') == 0 ) {
            querty = true;
            if(keyCode == 'j' || keyCode == 'J') {
                keyCode = Canvas.KEY_POUND;
                keyChanged = true;
            }
            if((keyCode == 'u' || keyCode == 'U') && !keyChanged){
                keyCode = Canvas.KEY_STAR;
                keyChanged = true;
            }
            if((keyCode == 'm' || keyCode == 'M') && !keyChanged) {
                keyCode = Canvas.KEY_NUM0;
                keyChanged = true;
            }
            if((keyCode == 'r' || keyCode == 'R') && !keyChanged) {
                keyCode = Canvas.KEY_NUM1;
                keyChanged = true;
            }
            if((keyCode == 't' || keyCode == 'T') && !keyChanged) {
                keyCode = Canvas.KEY_NUM2;
                keyChanged = true;
            }
            if((keyCode == 'y' || keyCode == 'Y') && !keyChanged) {
                keyCode = Canvas.KEY_NUM3;
                keyChanged = true;
            }
            if((keyCode == 'f' || keyCode == 'F') && !keyChanged){
                keyCode = Canvas.KEY_NUM4;
                keyChanged = true;
            }
            if((keyCode == 'g' || keyCode == 'G') && !keyChanged) {
                keyCode = Canvas.KEY_NUM5;
                keyChanged = true;
            }
            if((keyCode == 'h' || keyCode == 'H') && !keyChanged) {
                keyCode = Canvas.KEY_NUM6;
                keyChanged = true;
            }
            if((keyCode == 'v' || keyCode == 'V') && !keyChanged) {
                keyCode = Canvas.KEY_NUM7;
                keyChanged = true;
            }   
            if((keyCode == 'b' || keyCode == 'B') && !keyChanged) {
                keyCode = Canvas.KEY_NUM8;
                keyChanged = true;
            }
            if((keyCode == 'n' || keyCode == 'N') && !keyChanged) {
                keyCode = Canvas.KEY_NUM9;
                keyChanged = true;
            }
        }
        // The pound key ends the session just as the exit button does, and returns before any
        // state handling.
        if(keyCode == Canvas.KEY_POUND)
        {
            vservConfigHashTable = new Hashtable();
            vservConfigHashTable.put("analyticsName", "FAT_EFFECT");
            vservConfigHashTable.put("propId","PROP_ID");
            new VservAgent(mid,vservConfigHashTable).showAtEnd();
            vservConfigHashTable = new Hashtable();
            vservConfigHashTable.put("appId_end", "APP_ID");
            vservConfigHashTable.put("showAt", "both");
            vservConfigHashTable.put("viewMandatory_end", "true");
            new VSERV_BCI_CLASS_000(mid,vservConfigHashTable).showAtEnd();
            return;
        }
        System.out.println("KEY   "+keyCode);
        switch (currentState) {
         case STATE_SPLASH: {
                currentState = STATE_HELP;
                break;
            }
       case STATE_HELP: {
                if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {                    
                    startVideoControl();
                    currentState = STATE_VIDEO;
                }
                break;
            }
            // Any key in the viewfinder starts a capture, handled by run.
            case STATE_VIDEO: {
                    face=null;
                    currentState = STATE_SNAP_LOADING;                           
                break;
            }
            case STATE_SNAP_VIDEO: {
                // Star returns to the viewfinder with the frame reset to 50, 100 and scale 200,
                // below SCALE_LIMIT.
                if (keyCode == Canvas.KEY_STAR) {
                    x = 50;
                    y = 100;
                    scale = 200;
                    startVideoControl();
                    currentState = STATE_VIDEO;
                }
                // Key 9 zooms in as the touch button does, but also checks the boundary and puts
                // the 10 back if the frame would leave the snapshot.
                if (keyCode == Canvas.KEY_NUM9) {
                    if (scale < SCALE_LIMIT )
                        scaleIssue = true;
                    else
                        scale = scale - 10;
                    if (!checkBoundry())
                        scale = scale + 10;

                }
                // Key 7 zooms out by 10 and undoes the step if checkBoundry then fails.
                if (keyCode == Canvas.KEY_NUM7) {
                    scale = scale + 10;
                    if (!checkBoundry())
                        scale = scale - 10;

                }
                // Each direction moves the frame 1 + SKIDDING pixels, but only if checkXY accepts
                // the new position, so the frame stops at the snapshot edge.
                if (((keyCode == Canvas.KEY_NUM2) || (action == Canvas.UP))  && checkXY(x, y - (1+SKIDDING))) {
                    y = y - (1+SKIDDING);
                }


                if (((keyCode == Canvas.KEY_NUM8) || (action == Canvas.DOWN))  && checkXY(x, y + (1+SKIDDING))) {
                    y = y + (1+SKIDDING);
                }

                if (((keyCode == Canvas.KEY_NUM4) || (action == Canvas.LEFT)) && checkXY(x - (1+SKIDDING), y)) {
                    x = x - (1+SKIDDING);
                }

                if (((keyCode == KEY_NUM6) || (action == Canvas.RIGHT)) && checkXY(x + (1+SKIDDING), y)) {
                    x = x + (1+SKIDDING);
                }
                // FIRE or 5 skips the gender screen: the bounds are fixed and the warp runs at
                // once with male unchanged.
                if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                        okPreviewClick = true;  
                        finalVariable();
                        agingCalculation();
                        currentState = 	STATE_FINAL_RENDERED_IMAGE;
                }
                break;
            }
            case STATE_FINAL_RENDERED_IMAGE: {
                // 6 or RIGHT goes to the save screen; 4 or LEFT goes back to placing the frame,
                // adding snapFaceLocY back onto y.
                if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT)
                        currentState = STATE_SAVE_STATE;
                if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
                        y+=snapFaceLocY;
                     currentState = STATE_SNAP_VIDEO;
                }
                break;
            }
            case STATE_SAVE_STATE: {
                 if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT)
                     currentState = STATE_FINAL_RENDERED_IMAGE;
                 // Saves as the save button does; saveImage sets finalRoot here from the folder it
                 // actually used.
                 if(keyCode == 8 || keyCode == KEY_NUM5) {
                    try{
                        String str=FileSystemRegistry.listRoots().nextElement().toString();
                        str=System.getProperty("fileconn.dir.photos");
                        Random rnd = new Random();
                        fileName  = "FAT_EFFECT_"+Math.abs(rnd.nextInt());
                        saveImage(str,fileName);
                        } catch(Exception ef) { 
                            if(DEBUG)
                                ef.printStackTrace();
                        }
                   currentState = STATE_AFTER_SAVED;
                }
                break;
            }
            // FIRE or 5 starts a new round from the viewfinder with the frame reset.
            case STATE_AFTER_SAVED: { 
                if(action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                    x = 50;
                    y = 100;
                    scale = 200;
                    startVideoControl();
                    currentState = STATE_VIDEO;
                }
                break; 
            }
        }
    }

    /**
     * Frame bounds: paint writes them in screen coordinates, and finalVariable writes them in
     * snapshot coordinates for agingCalculation.
     */
    int startX = 0;
    int endX = 0;
    int startY = 0;
    int endY = 0;
    
    int FINAL_FIRST[][] = {   //lips
                 {33,16},//right lips   0
                 {39,17},//higher Point 1    
                 {13,17},//leftLips      2
                 { 5,17},// the Black mark 3
                 {24,21},//right eye-Skin private 4      //
                 {22,21},//left eye-Skin private 5 
                 {35,6},//right gorw 6
                 {7,6},//left gorw 7
                 {3,14},//leftBolck         
                 {41,12},//BlueRight                //
                 {27,49},//leftdown 10
                 {19,49},//rightdown  11
                 {37,59},//rightBottom  12
                 {10,60},//leftBottom  13    
                 
                 {2,44},//left-sideBolck// 14                
                 {44,42},//rightMiddle-Jaw// 15
                 
                 {42,50},// rightJaw  16
                 
                 {4,53},// leftJaw  17    
                 {6,58},// leftJawBottom // 18
                 {41,55},// rightJawBottom 19
                 {33,62},// rightBottom 20
                 {13,62}};//leftBottom21
    
    int FINAL_SECOND[][] ={  
                 {35,18},//right lips   0
                 {41,19},//higher Point 1    
                 {11,19},//leftLips      2
                 { 3,19},// the Black mark 3
                 {25,24},//right eye-Skin private 4      
                 {21,24},//left eye-Skin private 5  
                 {37,3},//right gorw 6
                 {5,4},//left gorw 7
                 {1,12},//leftBolck
                 {43,10},//BlueRight 9
                 {29,51},//leftdown 10
                 {17,51},//rightdown  11
                 {39,61},//rightBottom  12
                 {8,62},//leftBottom  13
                 
                 
                 {4,48},//left-sideBolck// 14                
                 {41,46},//rightMiddle-Jaw// 15
                 
                 {40,52},// rightJaw  16
                 
                 {6,55},// leftJaw  17    
                 {7,59},// leftJawBottom // 18
                 {40,56},// rightJawBottom 19
                 {34,63},// rightBottom 20
                 {12,63}};//leftBottom21
   
    int FINAL_POS = 22;
       
    final int BRUSH[] ={1, 2, 1,
                        2, 3, 2,
                        1, 2, 1};
    /**
     * Blank final, assigned once in the constructor as the language requires.
     */
    final int BRUSH_LENGTH;
    boolean SNAP_TAKEN;
    int previosState;
    
    /**
     * Warps the snapshot inside the frame fixed by finalVariable. It runs two passes, one centred
     * right of the frame's middle and one left of it, each pushing pixels outward from a point
     * near the bottom of the frame. It then crops the area around the frame, and it leaves the
     * result in finalRenderedFace, which the result and save screens use.
     */
    public void agingCalculation()
    {
        int pixelY = endY - startY;
        int pixelX = endX - startX;
        int dx = 0;
        int dy = 0;
        int h = face.getHeight();
        int w = face.getWidth();
        
        int HORIZONTAL_DIS = 46;
        int bottom = 71;
        
        int GRID_X = HORIZONTAL_DIS;
       	int GRID_Y = bottom;
        
        int GRID_VAL = (pixelX * MULTIPLY / GRID_X);
        
        // Reads the snapshot afresh into data, so repeated runs after going back always start from
        // the unwarped face image.
        data = new int[face.getWidth() * face.getHeight()];
        face.getRGB(data, 0, face.getWidth(), 0, 0, face.getWidth(), face.getHeight());
        
        int[] temp_data;
        oldface = null;
        System.gc();
        int[] n_chart = {
            1000,800,600,400,200,0
        };
        
        int CONSTANT_PIXEL = 1; 
        int CONSTANT_D = 5;
        int centerX = 2;
        int centerY = 2;
        System.out.println("TRACE1");
        int POWER_LENGTH = 9;
        int POWER_DISTANCE = (endX - startX ) / POWER_LENGTH;
        System.out.println("  POWER_DISTANCE  "+POWER_DISTANCE+"   "+POWER_LENGTH);
        System.out.println("  X=  "+(startX + (endX - startX)/2)+(endX - startX)/5+"  Y= "+startY+(endY - startY)/2);
         int[][] XY;
         int TOTAL_POINTS = 1;
            System.out.println("endX-startX = "+(endX-startX)+"    "+(endY - startY));
            int a, b;
            int LEN = 7;
            a = 3; // MIDDLE POINT
            b = 7; // ZOOM AMOUNT FROM MID POINT
            
             // The first centre lies a quarter of the frame width right of its middle and a
             // seventh of its height above its bottom. For a frame of 45..106 by 65..161 that is
             // 45 + 30 + 15 = 90 and 161 − 96 / 7 = 148.
             XY = new int[][]{
                {startX + (endX - startX)/2 + (endX - startX)/4, endY - (endY - startY)/7},
            };
             
            // The reach is power_length × power_distance. For a 61-wide frame, POWER_DISTANCE =
            // (61 × 2 / 3) / 7 = 5, so the pass covers rows 148 − 35 to 148 + 34 and columns 90 to
            // 124.
            POWER_LENGTH  = 7;
            POWER_DISTANCE = ((endX - startX )*2/3 )/ POWER_LENGTH;

            // A new Java int array is all zeros, and 0 marks a slot that no moved pixel has
            // reached. Pixels read with getRGB from this opaque snapshot carry alpha 0xff, so none
            // of them is 0.
            temp_data = new int[w * h];
            int total_points = TOTAL_POINTS;
            int power_distance = POWER_DISTANCE;
            int power_length = POWER_LENGTH;
            
            for (int n = 0; n < total_points; n++) {
                int center_x = XY[n][0];
                int center_y = XY[n][1];
                
                int cumu_tot = 0;
                int count1 = 0;
                int vertical = 0;
                // push the pixels right of the centre point outward
                for (int y = center_y - (power_length * power_distance); y < center_y + (power_length * power_distance); y++) {
                    // Both step counters restart on each row, so the push grows with horizontal
                    // distance from the centre column within that row.
                    cumu_tot = 0;
                    count1 = 0;
                    vertical += 1;
                    for (int x = center_x; x < center_x + (power_length * power_distance); x++) {
                        dx = x - center_x;
                        dy = y - center_y;
                        
                        // The integer distance from the centre. The centre itself has d = 0 and is
                        // skipped, which also keeps the divisions below from dividing by zero.
                        int d = (int)Math.sqrt(dy * dy + dx * dx);
                        int final_scale_x =0;
                        int final_scale_y =0;
                        if(d>0) {
                          // Each pixel moves outward by dx × cumu_tot / d² across and dy × count1
                          // / d² down. On the centre row with power_distance 5: at d = 1 cumu_tot
                          // is still 0, so the pixel stays. At d = 2 the factor is 10 / 4 and the
                          // pixel moves 5 columns. At d = 3 it is 20 / 9, giving a move of 6
                          // columns.
                          final_scale_x = (cumu_tot * MULTIPLY * MULTIPLY / (d * d));
                          final_scale_y = (count1 * MULTIPLY * MULTIPLY / (d * d));
                          cumu_tot+= power_distance*2;
                          count1+= 1;
                          int new_x = x + (((x - center_x) *  final_scale_x)/(MULTIPLY*MULTIPLY));
                          int new_y = y + (((y - center_y) *  final_scale_y)/(MULTIPLY*MULTIPLY));
                        
                          // A pixel is copied only when both its source and its target lie at
                          // least two pixels inside the image, so warped reads and writes never
                          // leave the arrays.
                          if (x > 1 && x < w -1 && new_x > 1 && new_x < w - 1 && new_y > 1 && new_y < h -1 && y>1 && y < +h -1) {
                              temp_data[new_y * w + new_x] = data[y * w + x];
                          }
                        }
                    }
                }
                
                // fill the gaps left by the warp with neighbour averages
                for (int yy = center_y - (power_length * power_distance) + 4; yy < center_y + (power_length * power_distance) - 4 ; yy++) {
                     for (int xx = center_x + 4; xx < center_x + (power_length * power_distance) - 4; xx++) {
                         // Only slots still empty after the warp and inside the image are filled,
                         // taken from the 4 × 4 window yy−2..yy+1 by xx−2..xx+1.
                         if(yy < h && yy >0 && xx >0 && xx < w && temp_data[yy * w + xx] == 0) {
                             for (int yyy = yy - 2; yyy < yy + 2; yyy++) {
                                 for (int xxx = xx - 2; xxx < xx + 2; xxx++) {
                                     if(yyy < h && yyy >0 && xxx >0 && xxx < w && temp_data[yyy * w + xxx] != 0)  {
                                         // Each non-empty neighbour is averaged into the slot in
                                         // turn, so later neighbours weigh more. The first merge
                                         // averages with the empty value 0: a neighbour with red
                                         // 200 gives red 100, and a second one with red 200 then
                                         // gives 150.
                                         int avg = replacePixelAvg(temp_data[yy * w + xx], temp_data[yyy * w + xxx]);
                                         temp_data[yy * w + xx] = avg;
                                     }
                                 }
                             }  
                         }
                     }

                }
                
                // Builds the new data for the whole interior. Filled slots are copied as they are.
                // An empty slot takes the first non-empty value from its 2 × 2 window yy−1..yy by
                // xx−1..xx. If that window is all empty, the old data value stays, so the area
                // outside the warp keeps the original pixels.
                for (int yy = 2; yy < h-2; yy++) {
                     for (int xx = 2; xx < w-2; xx++) {
                         if(temp_data[yy * w + xx] == 0) {
                             for (int yyy = yy - 1; yyy < yy + 1; yyy++) {
                                 for (int xxx = xx - 1; xxx < xx + 1; xxx++) {
                                     if(temp_data[yyy * w + xxx] != 0)  {
                                         data[yy * w + xx] = temp_data[yyy * w + xxx];
                                         // This break leaves only the inner xxx loop, so a hit in
                                         // row yy can still overwrite one taken from row yy−1.
                                         break;
                                     }
                                 }
                             }  
                         }                                                  
                         else data[yy * w + xx] =  temp_data[yy * w + xx];
                         
                     }

                }
                
            }
           
         // The second pass mirrors the first around a centre a quarter width left of the frame's
         // middle (60 in the example). It reads data already changed by the first pass, so the two
         // pushes add up.
         if(true) {   
            final int[][]XY2 = {
                {startX + (endX - startX)/2 - (endX - startX)/4, endY - (endY - startY)/7},
                {0,0}
            };
            
             
            POWER_LENGTH  = 7;
            POWER_DISTANCE = ((endX - startX )*2/3 )/ POWER_LENGTH;

          // TOTAL_POINTS is still 1, so only the first row of XY2 is used as a centre.
          XY = XY2;
            
            temp_data = new int[w * h];
            total_points = TOTAL_POINTS;
            power_distance = POWER_DISTANCE;
            power_length = POWER_LENGTH;
            
            for (int n = 0; n < total_points; n++) {
                int center_x = XY[n][0];
                int center_y = XY[n][1];
                
                int cumu_tot = 0;
                int count1 = 0;
                int vertical = 0;
                // push the pixels left of the centre point outward
                for (int y = center_y - (power_length * power_distance); y < center_y + (power_length * power_distance); y++) {
                    cumu_tot = 0;
                    count1 = 0;
                    vertical += 1;
                    // This pass walks leftward from the centre, so dx is negative and pixels are
                    // pushed further left.
                    for (int x = center_x; x > center_x - (power_length * power_distance); x--) {
                        dx = x - center_x;
                        dy = y - center_y;
                        
                        int d = (int)Math.sqrt(dy * dy + dx * dx);
                        int final_scale_x =0;
                        int final_scale_y =0;
                        if(d>0) {
                          final_scale_x = (cumu_tot * MULTIPLY * MULTIPLY / (d * d));
                          final_scale_y = (count1 * MULTIPLY * MULTIPLY / (d * d));
                          cumu_tot+= power_distance*2;
                          count1+= 1;
                          int new_x = x + (((x - center_x) *  final_scale_x)/(MULTIPLY*MULTIPLY));
                          int new_y = y + (((y - center_y) *  final_scale_y)/(MULTIPLY*MULTIPLY));
                        
                          if (x > 1 && x < w -1 && new_x > 1 && new_x < w - 1 && new_y > 1 && new_y < h -1 && y>1 && y < +h -1) {
                              temp_data[new_y * w + new_x] = data[y * w + x];
                          }
                        }
                        
                    }
                }
                
                // Fills gaps in this pass's temp_data with the same 4 × 4 neighbour averaging,
                // over a band 3 pixels in from the pass's reach.
                for (int yy = center_y - (power_length * power_distance) + 3; yy < center_y + (power_length * power_distance) - 3 ; yy++) {
                     for (int xx = center_x + 3; xx < center_x + (power_length * power_distance) - 3; xx++) {
                         if(yy < h && yy >0 && xx >0 && xx < w && temp_data[yy * w + xx] == 0) {
                             for (int yyy = yy - 2; yyy < yy + 2; yyy++) {
                                 for (int xxx = xx - 2; xxx < xx + 2; xxx++) {
                                     if(yyy < h && yyy >0 && xxx >0 && xxx < w && temp_data[yyy * w + xxx] != 0)  {
                                         int avg = replacePixelAvg(temp_data[yy * w + xx], temp_data[yyy * w + xxx]);
                                         temp_data[yy * w + xx] = avg;
                                     }
                                 }
                             }  
                         }
                     }

                }
                
                for (int yy = 2; yy < h-2; yy++) {
                     for (int xx = 2; xx < w-2; xx++) {
                         if(temp_data[yy * w + xx] == 0) {
                             for (int yyy = yy - 1; yyy < yy + 1; yyy++) {
                                 for (int xxx = xx - 1; xxx < xx + 1; xxx++) {
                                     if(temp_data[yyy * w + xxx] != 0)  {
                                         data[yy * w + xx] = temp_data[yyy * w + xxx];
                                         break;
                                     }
                                 }
                             }  
                         }                                                  
                         else data[yy * w + xx] =  temp_data[yy * w + xx];
                        
                     }

                }
                
            }
            }
           
            // Copies every pixel the second pass wrote inside the frame bounds into data; the
            // bounds lie inside the snapshot because of checkXY and checkBoundry, so these indexes
            // stay in range.
            for (int yy = startY; yy < endY; yy++)
                     for (int xx = startX; xx < endX; xx++)
                         if(temp_data[yy * w + xx] != 0)
                            data[yy * w + xx] = temp_data[yy * w + xx];
    
        for (int yy = 0; yy < h; yy++) {
                     for (int xx = 0; xx < w; xx++)
                         if(temp_data[yy * w + xx] == 0)
                            temp_data[yy * w + xx] = data[yy * w + xx];
        }
        //blur, off while normalize is 0
       int normalize  = 0;
       if(normalize != 0) {
            for (int i = normalize; i < h - normalize; i++) {
                for (int j = normalize; j < w - normalize; j++) {
                    int red, green, blue;
                    int avg_red = 0;
                    int avg_green = 0;
                    int avg_blue = 0;
                    int n = 0;
                    for (int ii = -normalize; ii < normalize; ii++) {
                        for (int jj = -normalize; jj < normalize; jj++) {
                            if (1 == 1) {
                                int pickColor = data[(i + ii) * w + (j + jj) + 1];                                
                                red = ((pickColor >> 16) & 0xff);
                                green = ((pickColor >> 8) & 0xff);
                                blue = ((pickColor >> 0) & 0xff);
                                avg_red += red;
                                avg_green += green;
                                avg_blue += blue;
                                n++;
                                
                            }
                        }
                    }
                    if(i==100 && j==100)
                        System.out.println((avg_red/n)+"   "+(avg_green/n)+"   "+(avg_blue/n));
                    data[i * w + j] = 0xff000000 | ((avg_red/n) << 16) | ((avg_green/n) << 8) | ((avg_blue/n) << 0);
                }
            }
       }
               
        temp_data = null;
        // Builds an opaque image from the warped pixels; false means the alpha bytes are ignored.
        renderedFace = Image.createRGBImage(data, face.getWidth(), face.getHeight(), false);
                      
        // Grows the frame toward half the screen size and clamps it to the image. For a 61 × 96
        // frame at 45, 65: the side margin is (160 − 61) / 2 = 49, giving x −4..155, clamped to
        // 0..155. The vertical margin is (120 − 96) / 2 = 12, giving y 53..173.
        int BIGGER_startX = startX - ((screenWidth/2 - (endX - startX))/2);
        int BIGGER_startY = startY - ((screenHeight/2 - (endY - startY))/2);
        int BIGGER_endX = endX + ((screenWidth/2 - (endX - startX))/2);
        int BIGGER_endY = endY + ((screenHeight/2 - (endY - startY))/2);
        
        BIGGER_startX = (BIGGER_startX < 0)?0:BIGGER_startX;
        BIGGER_startY = (BIGGER_startY < 0)?0:BIGGER_startY;
        
        BIGGER_endX = (BIGGER_endX > (face.getWidth()))? face.getWidth() -1 : BIGGER_endX;
        BIGGER_endY = (BIGGER_endY > (face.getHeight()))? face.getHeight() -1 : BIGGER_endY;
        // Builds a double-width picture with the cropped original on the left and the cropped
        // warped area on the right.
        finalRenderedFace = Image.createImage((BIGGER_endX - BIGGER_startX)*2,(BIGGER_endY - BIGGER_startY));
        Graphics gg = finalRenderedFace.getGraphics();
        gg.drawImage(Image.createImage(face, BIGGER_startX, BIGGER_startY, BIGGER_endX - BIGGER_startX, BIGGER_endY - BIGGER_startY, 0), 0, 0, 0);
        gg.drawImage(Image.createImage(renderedFace, BIGGER_startX, BIGGER_startY, BIGGER_endX  - BIGGER_startX, BIGGER_endY - BIGGER_startY, 0),BIGGER_endX - BIGGER_startX, 0, 0);
        
       // The screens and saveImage use finalRenderedFace, so the whole warped image is what they
       // show and save. The buffers are then released before the repaint.
       finalRenderedFace =  renderedFace;
        data = null;
        renderedFace = null;
        repaint(); 
        System.gc();
    }
     
     /**
      * Blends the waterMark image, which is loaded from /title.png, into data at offset 5, 5,
      * mixing each channel half and half: snapshot red 200 with watermark red 100 gives 150. data
      * must be filled and at least 5 pixels larger than the watermark in each direction.
      */
     public void addWaterMark() {
        int d[] = new int[waterMark.getWidth() * waterMark.getHeight()];
        waterMark.getRGB(d,0,waterMark.getWidth(),0,0, waterMark.getWidth(),waterMark.getHeight());
        int red;
        int blue ;
        int green;
         int pickColor, g1, r1, b1;
        for (int ii = 0; ii < waterMark.getHeight(); ii++) {
            for (int jj = 0; jj < waterMark.getWidth(); jj++) {                
                    pickColor = data[(ii + 5) * face.getWidth() + (jj + 5)];
                    red = ((pickColor >> 16) & 0xff);
                    green = ((pickColor >> 8) & 0xff);
                    blue = ((pickColor >> 0) & 0xff);
                    pickColor = d[(ii ) * waterMark.getWidth() + jj];
                    r1 = ((pickColor >> 16) & 0xff);
                    g1 = ((pickColor >> 8) & 0xff);
                    b1 = ((pickColor >> 0) & 0xff);
                    
                    data[(ii + 5) * face.getWidth() + jj + 5]  = 0xff000000 | (((red + r1)/2) << 16) | (((green + g1)/2)  << 8) | (((blue + b1)/2) << 0);
            }

        }
        
    }

    /**
     * Only near-black pixels, with a channel mean under 10, are changed: each channel c becomes
     * 200 − c, so (3, 6, 9) becomes (197, 194, 191). Other pixels are left as they are.
     */
    public void replaceWhitePixel(int i, int j) {
        int red, green, blue;
        int w = face.getWidth();
       
        int pickColor = data[(i) * w + (j)];
        red = ((pickColor >> 16) & 0xff);
        green = ((pickColor >> 8) & 0xff);
        blue = ((pickColor >> 0) & 0xff);
        int avg = (red + green + blue)/3;
        if((red + green + blue)/3 < 10) {
            red = 200 - red;
            green = 200 - green;
            blue = 200 - blue;
            red = (red > 255)?255:red;
            red = (red < 0)?0:red;
            green = (green > 255)?255:green;
            green = (green < 0)?0:green;
            blue = (blue > 255)?255:blue;
            blue = (blue < 0)?0:blue;
            data[i * w + j] = 0xff000000 | (red << 16) | (green << 8) | (blue << 0);
        }
    }
    
    /**
     * For pixels with a channel mean under 50, lowers red by 128 and rebuilds green and blue from
     * their original ratios to green. For example, (40, 20, 30) has ratios 2000 and 1500, so red
     * becomes −88, green −44 and blue −66, all clamped to 0. With green 0, only the clamping runs
     * and the pixel is rewritten as it was.
     */
    public void replaceWhitePixelEyeBrow(int i, int j) {
        int red, green, blue;
        int w = face.getWidth();
       
        int pickColor = data[(i) * w + (j)];
        red = ((pickColor >> 16) & 0xff);
        green = ((pickColor >> 8) & 0xff);
        blue = ((pickColor >> 0) & 0xff);
       if((red + green + blue)/3 < 50) {
             int diff = (red + green + blue)/3;
            if(green > 0) {
                int redRatio = red * MULTIPLY  / green; 
                int blueRatio = blue * MULTIPLY / green;
                if(redRatio > 0) {
                    red = red - 128; 
                    green = red *  MULTIPLY / redRatio;  
                    blue = blueRatio * green / MULTIPLY;
                }
            }
            
            red = (red > 255)?255:red;
            red = (red < 0)?0:red;
            green = (green > 255)?255:green;
            green = (green < 0)?0:green;
            blue = (blue > 255)?255:blue;
            blue = (blue < 0)?0:blue;
            data[i * w + j] = 0xff000000 | (red << 16) | (green << 8) | (blue << 0);
        }
    }
   
    /**
     * Drives timing and capture: about every 80 ms it refreshes scaleIssue, flips arrowFlip, takes
     * a pending snapshot and repaints. An exception inside a tick is stored in processString and
     * the loop continues.
     */
    public void run() {
        while(!appEnd) {
         // Keeps scaleIssue in step with scale even when scale was reset to 200 by star or the
         // camera button.
         if(scale >= SCALE_LIMIT )
            scaleIssue = false;
          else
            scaleIssue = true;
          try {  
            if(arrowFlip)
                arrowFlip = false;
            else
                arrowFlip = true;
            // Captures only once per request: face is null only after a capture was asked for, and
            // setting face below ends the request.
            if (STATE_SNAP_LOADING == currentState && face == null) { // capture photo use video capture
                if(mVideoControl != null)
                    mVideoControl.setVisible(false);               
                int finalImageHeight = 0, finalImageWidth = 0;
                if(!NON_CAMERA) {
                    byte raw[] = null;
                    // Tries PNG, then JPEG, then the device default encoding; each attempt's
                    // exception is swallowed so the next one can run.
                    try {
                        raw = mVideoControl.getSnapshot("encoding=png");
                    }catch(Exception e) {}
                    if(raw == null) {
                        try {
                            raw = mVideoControl.getSnapshot("encoding=jpeg");
                        }catch(Exception e) {}
                    }
                    if(raw == null) {
                        try {
                            raw = mVideoControl.getSnapshot(null);
                        }catch(Exception e) {}
                    }
                    if(raw == null) { // no snapshot in any encoding: back to the viewfinder
                        startVideoControl();
                        currentState = STATE_VIDEO;
                        // continue skips this tick's sleep; the state is now STATE_VIDEO, so the
                        // next pass just sleeps and repaints.
                        continue;
                    }
                    Image face1 = Image.createImage(raw, 0, raw.length);
                    int width_i = face1.getWidth();
                    int height_i = face1.getHeight();
                    // Scales to the fixed 320 width and keeps the aspect ratio: 640 × 480 becomes
                    // 320 × 240, and 176 × 144 becomes 320 × 261.
                    finalImageWidth  = screenWidth;
                    finalImageHeight = (screenWidth * height_i) / width_i;
                    int data1[]  =  new int[width_i * height_i];
                    face1.getRGB(data1,0,width_i,0,0,width_i, height_i);
                    data = reescalaArray(data1, width_i, height_i, finalImageWidth, finalImageHeight);                    
                    
                    face = Image.createRGBImage(data, finalImageWidth, finalImageHeight, false);
                    face1 = null;
                    raw = null;
                    data1 = null;
                }
                else {
                    face = Image.createImage("/w1.png");
                    finalImageWidth  = face.getWidth();
                    finalImageHeight = face.getHeight();
                    data = new int[finalImageWidth * finalImageHeight];
                    face.getRGB(data, 0, finalImageWidth, 0, 0, finalImageWidth, finalImageHeight);
                }
                // Stops the viewfinder once the still image exists, and moves to frame placement
                // with the ok flag cleared.
                mPlayer.stop();           
                cameraVisible = false;
                okPreviewClick = false;
                System.gc();
                SNAP_TAKEN = true;
                currentState = STATE_SNAP_VIDEO;
            }
          
                // About 12 repaints a second; the loading strip and the hints are refreshed at
                // this rate.
                Thread.sleep(80);
                repaint();
            } catch(Exception ex) {processString = ex.toString();
                System.out.println("TRACE_____________________1"+ processString);
                if(DEBUG)
                    ex.printStackTrace();
            }
        }
    }
    
    // nearest-neighbour resize of an ARGB pixel array
    private int[] reescalaArray(int[] source, int source_w, int source_h, int dest_w, int dest_h) {
        // Each target pixel copies the source pixel at j × source_w / dest_w, i × source_h /
        // dest_h. Halving 640 × 480 takes every second pixel, for example target row 1 reads
        // source row 2. The sizes must be positive and the source must hold source_w × source_h
        // entries.
        int[] dest_array = new int[dest_w * dest_h];

        int px, py;

        for(int i=0; i<dest_h; i++) {
            py = i * source_h / dest_h;
            for(int j=0; j<dest_w; j++) {
                px = j * source_w / dest_w;
                dest_array[(i*dest_w)+j] = source[(py*source_w)+px];
            }
        }
        return dest_array;
    }

 // Encodes finalRenderedFace as PNG and writes it to location + name + ".png".
 private boolean saveImage(String location, String name){
        boolean read = false;
                    try  {
                                 // The image is read and turned into bytes before any file is
                                 // opened, so a failure at this stage leaves no file behind.
                                 int[] _data  = new int[finalRenderedFace.getHeight() * finalRenderedFace.getWidth()];
                                finalRenderedFace.getRGB(_data, 0, finalRenderedFace.getWidth(), 0, 0, finalRenderedFace.getWidth(), finalRenderedFace.getHeight());
                                 byte[] data1 = PNG.toPNG(finalRenderedFace.getWidth(), finalRenderedFace.getHeight(),_data);
                                 System.out.println(location+name+".png");
                                
                        if (location == null || location.equals("null")|| location.equals("")){
                            Enumeration drives = FileSystemRegistry.listRoots();
                            String root = (String) drives.nextElement();
                            location = "file:///"+ root;                            
                        } 
                        finalRoot = location;
                        
                         // create is called on the new path before writing. If any step throws,
                         // including create on a path that already exists, the catch sets the
                         // failure messages shown after saving.
                         FileConnection file = (FileConnection) Connector.open(location+name+".png",Connector.READ_WRITE);
                        file.create();
                        OutputStream os = file.openOutputStream();
                        os.write(data1);
                        os.close();
                        file.close();
                    }
                    catch (Exception e) 
                    {   finalRoot = "Handset Not Supported";
                        // These two values are what the after-save screen shows when writing
                        // fails.
                        fileName = "Null";
                        if(DEBUG)
                            e.printStackTrace();
                    }
            return read;
    }
 
      /**
       * Averages two colours channel by channel and forces full opacity: (200, 100, 0) and (100,
       * 50, 255) give (150, 75, 127).
       */
      public int replacePixelAvg(int  color1, int  color2) {
        int green1, red1, blue1, red, green, blue;
        int pickColor = color1;
        red = ((pickColor >> 16) & 0xff);
        green = ((pickColor >> 8) & 0xff);
        blue = ((pickColor >> 0) & 0xff);
        
        pickColor = color2;
        red1 = ((pickColor >> 16) & 0xff);
        green1 = ((pickColor >> 8) & 0xff);
        blue1 = ((pickColor >> 0) & 0xff);
        return (0xff000000 | (((red + red1)/2) << 16) | (((green + green1)/2)  << 8) | (((blue + blue1)/2) << 0));
    }
       /**
        * Averages only colours whose summed channel difference is under 80, otherwise returns
        * color1 made opaque. (100, 100, 100) and (120, 110, 130) differ by 60 and give (110, 105,
        * 115).
        */
       public int replaceSamePixelAvg(int  color1, int  color2) {
        int green1, red1, blue1, red, green, blue;
        int pickColor = color1;
        boolean same = false;
        red = ((pickColor >> 16) & 0xff);
        green = ((pickColor >> 8) & 0xff);
        blue = ((pickColor >> 0) & 0xff);
        
        pickColor = color2;
        red1 = ((pickColor >> 16) & 0xff);
        green1 = ((pickColor >> 8) & 0xff);
        blue1 = ((pickColor >> 0) & 0xff);
        if((Math.abs(red - red1) + Math.abs(green - green1) + Math.abs(blue- blue1)) <80 )
        return (0xff000000 | (((red + red1)/2) << 16) | (((green + green1)/2)  << 8) | (((blue + blue1)/2) << 0));
        else
            return (0xff000000 | (red << 16) | (green << 8) | (blue << 0));
    }
      /**
       * Decides by alpha alone: true for an alpha under 50, whatever the colour channels hold.
       */
      public boolean ifWhitePixel(int color) {
        int a, r, g, b;
        int pickColor = color;
        a = ((pickColor >> 24) & 0xff);
        r = ((pickColor >> 16) & 0xff);
        g = ((pickColor >> 8) & 0xff);
        b = ((pickColor >> 0) & 0xff);
        if(a  < 50)
            return true;
        else
             return false;
    }
    
    /**
     * Moves color1's red by a quarter of the brightness gap to color2 and rebuilds green and blue
     * from color1's ratios to green. For color1 (100, 50, 25) with mean 58 and color2 mean 200,
     * the gap is 142, so red becomes 135, green 135 × 1000 / 2000 = 67 and blue 500 × 67 / 1000 =
     * 33. color1's alpha is kept.
     */
    public int replacePixelTexture(int  color1, int  color2) {
        int a, a1, green1, red1, blue1, red, green, blue;
        int pickColor = color1;
        a = ((pickColor >> 24) & 0xff);
        red = ((pickColor >> 16) & 0xff);
        green = ((pickColor >> 8) & 0xff);
        blue = ((pickColor >> 0) & 0xff);
        int avg = pixelAvg(pickColor);
        
        
        pickColor = color2;
        a1 = ((pickColor >> 24) & 0xff);
        red1 = ((pickColor >> 16) & 0xff);
        green1 = ((pickColor >> 8) & 0xff);
        blue1 = ((pickColor >> 0) & 0xff);
        int avg1 = pixelAvg(pickColor);
        if(green > 0) { 
                int redRatio = red * MULTIPLY  / green; 
                int blueRatio = blue * MULTIPLY / green;
                if(redRatio > 0 && blueRatio > 0 ) {
                    if(avg1 - avg > 100) {
                        red = red + ((avg1 - avg) / 4); 
                        green = red *  MULTIPLY / redRatio;  
                        blue = blueRatio * green / MULTIPLY;
                    } else {
                        red = red - ((avg1 - avg) / 4); 
                        green = red *  MULTIPLY / redRatio;  
                        blue = blueRatio * green / MULTIPLY;
                    }   
                }
            }
        red = (red > 255)?255:red;
        red = (red < 0)?0:red;
        green = (green > 255)?255:green;
        green = (green < 0)?0:green;
        blue = (blue > 255)?255:blue;
        blue = (blue < 0)?0:blue;
        return (a << 24) | (red << 16) | (green << 8) | (blue<<0);
    }
    
    /**
     * Integer mean of red, green and blue, ignoring alpha: (255, 0, 0) gives 85.
     */
    public int pixelAvg(int  color) {
        int a, r, g, b;
        int pickColor = color;
        a = ((pickColor >> 24) & 0xff);
        r = ((pickColor >> 16) & 0xff);
        g = ((pickColor >> 8) & 0xff);
        b = ((pickColor >> 0) & 0xff);
        int avg = (r + g + b)/3;

        return avg;
    }
    
    /**
     * Darkens while keeping the channel ratios: red drops by 30 and green and blue are scaled to
     * match, so (130, 65, 26) becomes (100, 50, 20). With green 0 only the clamping applies.
     */
    public int darkPixel(int color) {
        
        int a;
        int pickColor = color;
        a = ((pickColor >> 24) & 0xff);
        int red = ((pickColor >> 16) & 0xff);
        int green = ((pickColor >> 8) & 0xff);
        int blue = ((pickColor >> 0) & 0xff);
        if(green > 0) { 
                int redRatio = red * MULTIPLY  / green; 
                int blueRatio = blue * MULTIPLY / green;
                red = red - 30; 
                green = red *  MULTIPLY / redRatio;  
                blue = blueRatio * green / MULTIPLY;
        }
        red = (red > 255)?255:red;
        red = (red < 0)?0:red;
        green = (green > 255)?255:green;
        green = (green < 0)?0:green;
        blue = (blue > 255)?255:blue;
        blue = (blue < 0)?0:blue;
        return (a << 24) | (red << 16) | (green << 8) | (blue<<0);
        
    }
    
    /**
     * Brightens by adding 20 to each channel, clamped at 255, so (250, 10, 0) becomes (255, 30,
     * 20); alpha is kept.
     */
    public int lightPixel(int color) {
        
        int a;
        int pickColor = color;
        a = ((pickColor >> 24) & 0xff);
        int red = ((pickColor >> 16) & 0xff);
        int green = ((pickColor >> 8) & 0xff);
        int blue = ((pickColor >> 0) & 0xff);
        
        red = red + 20; 
        green = green + 20;  
        blue = blue + 20;
        red = (red > 255)?255:red;
        red = (red < 0)?0:red;
        green = (green > 255)?255:green;
        green = (green < 0)?0:green;
        blue = (blue > 255)?255:blue;
        blue = (blue < 0)?0:blue;
        return (a << 24) | (red << 16) | (green << 8) | (blue<<0);
        
    }

      /**
       * Static and rebuilt from scratch on each exit, so each agent gets only the keys put into
       * the table just before it is built.
       */
      static Hashtable vservConfigHashTable = null;
    /**
     * Builds the VideoControl once, drawing directly on this canvas, full screen if the device
     * allows and otherwise at 0, 240 / 4 = 60. It then starts the player and shows the video.
     * After exit clears mVideoControl, the next call creates a new control.
     */
    public void startVideoControl(){
        try{                            
            
            if(mVideoControl == null){
                mVideoControl = (VideoControl) mPlayer.getControl("VideoControl");
                mVideoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                try{
                        mVideoControl.setDisplayFullScreen(true);                        
                }catch(Exception me){
                    try{
                        mVideoControl.setDisplayLocation(0, screenHeight / 4);
                    }catch(Exception me2){
                        processString = me2.toString();
                        if(DEBUG){
                            me2.printStackTrace();
                        }
                        System.out.println("FUNNY1");
                    }
                }
            }
            cameraVisible = true;
        }catch(Exception e){
            if(DEBUG)
                e.printStackTrace();
            System.out.println("STEP1");
        }      
        // Runs even when the setup above threw, so an existing control is still started and shown.
        try{
            cameraVisible=true;
            mPlayer.start();          
            mVideoControl.setVisible(true);
        }catch(Exception e){
            
            System.out.println("STEP2");
        }
      }

}
