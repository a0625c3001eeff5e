/*
 * Shows either a still image or a looping video inside a RelativeLayout, lets the user pan and
 * pinch it under a circular overlay, and turns that placement into crop parameters. setVideoPath
 * chooses the mode: image extensions are decoded into imagePreview, and any other path is measured
 * and played on textureView through MediaPlayer, with a handler polling progress. The gestures,
 * the mirroring and the crop code all branch on whether imagePreview is GONE, so that visibility
 * is the shared switch between the two modes. setOnVideoUpdateProgress must be called before
 * setVideoPath and before the first layout, because errors, progress and layout changes reach that
 * listener without a null check. getVideoCroppingParameters reads the current scales, translations
 * and mirror flags, and it also writes a circular preview bitmap to the cache dir.
 */
package com.quanovex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoPreviewView extends RelativeLayout {
    private TextureView textureView;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private Matrix matrix;
    private Handler handler;
    private Runnable updateProgress;
    /**
     * Receives progress, layout and error callbacks. Every call site dereferences it directly, so
     * it has to be set first.
     */
    private setVideoUpdateProgress mSetVideoUpdateProgress;
    /**
     * mStartTime and mEndTime hold the loop window in seconds, and every comparison multiplies
     * them by 1000 to match player positions in ms.
     */
    private int mStartTime = 0;
    private int mEndTime = 0;
    /**
     * Non-null once an image path has been decoded. The crop code uses it to choose the source
     * size and the fileType value.
     */
    private Bitmap imageBitmap;
    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;
    private String filePath;
    /**
     * Set only on the video path. Its adjusted size lays out the texture, and its firstFrame is
     * the bitmap that gets cropped in video mode.
     */
    private VideoUtils.VideoInfo videoInfo;


    /**
     * Side length in px of the square crop area, which is centered in this view. It is static, so
     * every instance shares it.
     */
    public static int finalWidth = 672;


    /**
     * Stays GONE for videos. Gestures, flips and cropping act on it whenever it is visible, and on
     * textureView otherwise.
     */
    private ImageView imagePreview;//图片预览

    /**
     * Added after both media views, so it draws on top of them.
     */
    private DashedCircleOverlay dashedCircleOverlay;

    /**
     * symmetryX and symmetryY are 1 for normal and -1 for mirrored. They are used as scale signs
     * in the transforms and are exported in the crop JSON.
     */
    private int symmetryX = 1;
    private int symmetryY = 1;
    /**
     * leftType and upType are 0 when mirrored and 1 when normal. They are kept in step with
     * symmetryX and symmetryY by the two switch methods.
     */
    private int leftType = 1; // 默认正常
    private int upType = 1;// 默认正常
    public VideoPreviewView(Context context) {
        super(context);
        init(context);
    }

    public VideoPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Children are stacked in add order: texture, image, then overlay. All three fill the view
     * until setVideoPath replaces the layout params of the media view.
     */
    private void init(Context context) {

        textureView = new TextureView(context);
        LayoutParams param = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        textureView.setLayoutParams(param);
        addView(textureView);

        imagePreview = new ImageView(context);
        imagePreview.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(imagePreview);
        imagePreview.setVisibility(GONE);
        // MATRIX is only the initial mode. setVideoPath switches images to FIT_CENTER.
        imagePreview.setScaleType(ImageView.ScaleType.MATRIX);

        dashedCircleOverlay = new DashedCircleOverlay(context, finalWidth);
        LayoutParams dashedparam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        dashedparam.addRule(CENTER_IN_PARENT);
        dashedCircleOverlay.setLayoutParams(dashedparam);
        addView(dashedCircleOverlay);

        matrix = new Matrix();

        scaleGestureDetector = new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float scaleFactor = detector.getScaleFactor();


                        float minScale = 0.5f; // 设置最小缩放比例
                        float maxScale = 1.2f; // 设置最大缩放比例
                        // The clamp bounds the step of each scale event to [0.5, 1.2], not the
                        // accumulated scale, so repeated pinches keep compounding.
                        scaleFactor = Math.max(minScale, Math.min(scaleFactor, maxScale));

                        if (imagePreview.getVisibility() == GONE) {
                            float currentScaleX = textureView.getScaleX();
                            float currentScaleY = textureView.getScaleY();

                            // 根据当前缩放比例和手势缩放比例应用修正缩放
                            float correctedScaleFactor = 1.0f + (scaleFactor - 1.0f) * 0.8f; // 这里使用0.8f作为修正系数

                            textureView.setScaleX(currentScaleX * correctedScaleFactor);
                            textureView.setScaleY(currentScaleY * correctedScaleFactor);
                        } else {
                            float currentScaleX = imagePreview.getScaleX();
                            float currentScaleY = imagePreview.getScaleY();

                            // 根据当前缩放比例和手势缩放比例应用修正缩放
                            float correctedScaleFactor = 1.0f + (scaleFactor - 1.0f) * 0.8f; // 这里使用0.8f作为修正系数

                            imagePreview.setScaleX(currentScaleX * correctedScaleFactor);
                            imagePreview.setScaleY(currentScaleY * correctedScaleFactor);
                        }

                        return true;
                    }
                });

        gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                        if (imagePreview.getVisibility() == GONE) {
                            // distanceX and distanceY are the movement since the previous scroll
                            // event, measured from the current point to the old one, so
                            // subtracting them makes the view follow the finger.
                            textureView.setTranslationX(textureView.getTranslationX() - distanceX);
                            textureView.setTranslationY(textureView.getTranslationY() - distanceY);
                        } else {
                            imagePreview.setTranslationX(imagePreview.getTranslationX() - distanceX);
                            imagePreview.setTranslationY(imagePreview.getTranslationY() - distanceY);
                        }
                        //判断是否超出边界
                        setJudgmentOutOfBounds();
                        return true;
                    }
                });

        // Every event goes to both detectors, and returning true keeps the rest of the gesture
        // coming to this listener.
        setOnTouchListener((v, event) -> {
            scaleGestureDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            return true;
        });
    }


    /**
     * Returns 0 when there is no player, as in image mode or after release().
     */
    public int getDuration(){
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }else {
            return  0;
        }
    }

    public int getCurrentPosition(){
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }else {
            return  0;
        }

    }


    /**
     * Needs a live player. The (long, int) overload of seekTo exists only from API 26.
     */
    public void seekTo(long timeMs) {
        mediaPlayer.seekTo(timeMs, MediaPlayer.SEEK_CLOSEST);
    }

    /**
     * startTime and endTime are in seconds and are multiplied by 1000 to compare with the player
     * position in ms. While the end handle is dragged, the playhead jumps back to the start only
     * if it is already past the new end. Otherwise it jumps only when the start handle is dragged.
     */
    public void setPlayTime(int startTime,int endTime,boolean startDrag,boolean endDrag){
        this.mStartTime=startTime;
        this.mEndTime=endTime;
        if (endDrag){
            // Example: endTime 5 with the playhead at 6200 ms gives 5000 < 6200, so playback
            // restarts at startTime.
            if (endTime*1000< mediaPlayer.getCurrentPosition()){
                seekTo(startTime*1000);
            }
        }else {
            if (startDrag){
                seekTo(startTime*1000);
            }

        }
    }
    /**
     * Returns 1 after pausing and 0 after starting. Progress polling stops while paused and is
     * posted again on start.
     */
    public int switchPlay(){

        if (mediaPlayer.isPlaying()){
            mediaPlayer.pause();
            handler.removeCallbacks(updateProgress);
            return 1;
        }else {
            mediaPlayer.start();
            handler.post(updateProgress);
            return 0;
        }
    }

    /**
     * Does nothing when there is no player or when it is already paused.
     */
    public void pause() {

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            handler.removeCallbacks(updateProgress);
        }
    }

    /**
     * Builds the player, attaches it to the texture surface and starts the polling loop that
     * enforces the mStartTime to mEndTime window.
     */
    private void initVideoPlayer(String videoPath) {
        // The player of an earlier video goes first, with its surface and progress polling.
        release();
        mediaPlayer = MediaPlayer.create(getContext(),Uri.parse(videoPath));
        if (mediaPlayer == null) {
            // A file that the platform can't play.
            mSetVideoUpdateProgress.onError();
            return;
        }
        mediaPlayer.setOnPreparedListener(mp -> {
            textureView.setTransform(matrix);
            mediaPlayer.start();
            // Duration is truncated to whole seconds: 12,345 ms gives 12.
            mEndTime= mediaPlayer.getDuration()/1000;
        });
        mediaPlayer.setLooping(true); // Enable looping
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                // Returning false means the error counts as unhandled by this listener, so the
                // platform proceeds to its completion handling.
                mSetVideoUpdateProgress.onError();
                return false;
            }
        });
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // Kept in a field so that release() can free it when the player is replaced.
                surface = new Surface(surfaceTexture);
                mediaPlayer.setSurface(surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning true lets the TextureView release the SurfaceTexture.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
        // A surface that is already there, for a second video, is not announced again.
        if (textureView.isAvailable()) {
            // Replays the callback with the current texture and size so that the new player gets a
            // surface at once.
            textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
        }

        // A no-argument Handler binds to the looper of the calling thread, so this must run on a
        // looper thread such as the main thread.
        handler = new Handler();
        updateProgress = new Runnable() {
            @Override
            public void run() {
                // Example: with start 2 and end 5, reaching 5000 ms seeks back to 2000 ms, which
                // repeats a 3-second section.
                if (mediaPlayer.getCurrentPosition() >= mEndTime*1000) {
                    seekTo(mStartTime*1000);
                }

                mSetVideoUpdateProgress.updateProgress(mediaPlayer.getCurrentPosition());

                // Reposts itself every 10 ms until pause, switchPlay or release removes it.
                handler.postDelayed(this, 10);

            }
        };
        handler.post(updateProgress);
    }

    /**
     * Shrinks the bitmap to fit inside the target box while keeping its aspect ratio, and never
     * enlarges it. A target of 0 or less leaves that side unconstrained.
     */
    public Bitmap resizeBitmapByWidthOrHeight(Bitmap originalBitmap, int targetWidth, int targetHeight) {
        if (originalBitmap == null) {
            return null;
        }

        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        float widthRatio = targetWidth > 0 ? (float) targetWidth / originalWidth : 1.0f;
        float heightRatio = targetHeight > 0 ? (float) targetHeight / originalHeight : 1.0f;
        // Example: 2000x1000 with a 672x672 target gives ratios 0.336 and 0.672, so the result is
        // 672x336.
        float ratio = Math.min(widthRatio, heightRatio);

        // When no shrinking is needed, the same Bitmap object is returned.
        if (ratio >= 1.0f) {
            // 不需要缩小图片
            return originalBitmap;
        } else {
            int newWidth = Math.round(originalWidth * ratio);
            int newHeight = Math.round(originalHeight * ratio);
            return Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
        }
    }

    public void setVideoPath(String videoPath) {
        this.filePath=videoPath;
        // The extension test is case-insensitive. Any path without one of these five extensions is
        // handled as a video.
        if (videoPath.toLowerCase().endsWith(".png") || videoPath.toLowerCase().endsWith(".jpg") || videoPath.toLowerCase().endsWith(".jpeg")
                || videoPath.toLowerCase().endsWith(".bmp") || videoPath.toLowerCase().endsWith(".gif")) {
            imageBitmap = BitmapFactory.decodeFile(videoPath);
            if (imageBitmap == null) {
                // A file that can't be decoded.
                mSetVideoUpdateProgress.onError();
                return;
            }
            int videoHeight = imageBitmap.getHeight();
            int videoWidth = imageBitmap.getWidth();
            float layoutWidth = finalWidth;
            // The long side becomes finalWidth. For 1920x1080 the layout is 672x378, and for
            // 1080x1920 it is 378x672.
            float layoutHeight = ((float) videoHeight / videoWidth) * layoutWidth;
            if (videoWidth < videoHeight) {
                layoutHeight =finalWidth;
                layoutWidth= ((float) videoWidth / videoHeight) * layoutHeight;
            }

            LayoutParams layoutParams = new LayoutParams(
                    (int) layoutWidth, (int) layoutHeight);
            layoutParams.addRule(CENTER_IN_PARENT);

            imagePreview.setAdjustViewBounds(true); // 允许View按比例调整其尺寸
            imagePreview.setScaleType(ImageView.ScaleType.FIT_CENTER); // 完整显示图片

            imagePreview.setVisibility(VISIBLE);
            imagePreview.setLayoutParams(layoutParams);
            imagePreview.setImageBitmap(imageBitmap);
            // Scales up so the short side covers the square. For 672x378 the scale is 672/378 ≈
            // 1.78. A square image keeps its current scale.
            if (videoWidth > videoHeight) {
                if (layoutHeight < finalWidth || layoutWidth < finalWidth) {
                    imagePreview.setScaleX(finalWidth / layoutHeight);
                    imagePreview.setScaleY(finalWidth / layoutHeight);
                }
            } else if (videoWidth < videoHeight) {
                if (layoutWidth < finalWidth) {
                    imagePreview.setScaleX(finalWidth / layoutWidth);
                    imagePreview.setScaleY(finalWidth / layoutWidth);
                }
            }
        } else {
            // The video path uses the adjusted dimensions from VideoUtils for the same
            // long-side-to-finalWidth layout as images.
            videoInfo = VideoUtils.getVideoInfo(videoPath);
            int videoHeight = videoInfo.adjustedHeight;
            int videoWidth = videoInfo.adjustedWidth;
            float layoutWidth = finalWidth;
            float layoutHeight = ((float) videoHeight / videoWidth) * layoutWidth;
            if (videoWidth < videoHeight) {
                layoutHeight =finalWidth;
                layoutWidth= ((float) videoWidth / videoHeight) * layoutHeight;
            }

            LayoutParams layoutParams = new LayoutParams(
                    (int) layoutWidth, (int) layoutHeight);
            layoutParams.addRule(CENTER_IN_PARENT);
            // Replaces the MATCH_PARENT params from init so the texture is centered at the
            // computed size.
            textureView.setLayoutParams(layoutParams);
            if (videoWidth > videoHeight) {
                if (layoutHeight < finalWidth||layoutWidth < finalWidth) {
                    textureView.setScaleX(finalWidth / layoutHeight);
                    textureView.setScaleY(finalWidth / layoutHeight);

                }
            } else if (videoWidth < videoHeight) {
                if (layoutWidth < finalWidth) {
                    textureView.setScaleX(finalWidth / layoutWidth);
                    textureView.setScaleY(finalWidth / layoutWidth);
                }
            }
            // The player is created only after the texture has been given its size.
            initVideoPlayer(videoPath);
        }
    }

    /**
     * Acts only when a player exists. It stops polling, nulls the handler and runnable, and frees
     * the surface. initVideoPlayer calls it before building a new player.
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            handler.removeCallbacks(updateProgress);
            handler = null;
            updateProgress = null;
            if (surface != null) {
                surface.release();
                surface = null;
            }
        }
    }

    /**
     * Reports to the listener only when the bounds actually changed.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            mSetVideoUpdateProgress.onLayout();
        }
    }

    /**
     * Toggles the horizontal mirror. In video mode it builds a fresh matrix carrying both current
     * signs, pivoted on the texture center, and sets it as the texture transform, which replaces
     * any earlier transform. In image mode the flips come from 180° view rotations about Y and X
     * instead.
     */
    public  void switchLeftAndRightSymmetry() {

        Matrix matrix = new Matrix();
        if (imagePreview.getVisibility() == GONE) {
            if (leftType == 0) {

                symmetryX = 1;
                leftType = 1;
                if (symmetryY == -1) {
                    matrix.setScale(1f, symmetryY, (float) textureView.getWidth() / 2, (float) textureView.getHeight() / 2);
                } else {
                    // Both signs are positive here, so the identity scale needs no pivot.
                    matrix.setScale(1, 1);
                }

            } else {
                symmetryX = -1;
                leftType = 0;
                matrix.setScale(-1, symmetryY, (float) textureView.getWidth() / 2, (float) textureView.getHeight() / 2);
            }
            textureView.setTransform(matrix);
        }else {
            if (leftType == 0) {

                symmetryX = 1;
                leftType = 1;
                if (symmetryY == -1) {
                    matrix.setScale(1f, symmetryY, (float) imagePreview.getWidth() / 2, (float) imagePreview.getHeight() / 2);
                } else {
                    matrix.setScale(1, 1);
                }

            } else {
                symmetryX = -1;
                leftType = 0;
                matrix.setScale(-1, symmetryY, (float) imagePreview.getWidth() / 2, (float)imagePreview.getHeight() / 2);
            }
            // Both rotations are reapplied from the current signs so the mirror on the other axis
            // is preserved.
            if (symmetryX == -1) {

                imagePreview.setRotationY(180f);
            } else {
                imagePreview.setRotationY(0f);
            }
            if (symmetryY == -1) {
                imagePreview.setRotationX(180f);
            } else {
                imagePreview.setRotationX(0f);
            }
        }
    }

    /**
     * Vertical counterpart of switchLeftAndRightSymmetry. It toggles symmetryY and upType and
     * keeps the current horizontal sign in the same matrix or rotations.
     */
    public  void switchUpAndDownSymmetry() {

        Matrix matrix = new Matrix();
        if (imagePreview.getVisibility() == GONE) {
            if (upType == 0) {

                symmetryY = 1;
                upType = 1;
                if (symmetryX == -1) {
                    matrix.setScale(symmetryX, 1, (float) textureView.getWidth() / 2, (float) textureView.getHeight() / 2);
                } else {
                    matrix.setScale(1f, 1f);
                }

            } else {
                symmetryY = -1;
                upType = 0;
                matrix.setScale(symmetryX, -1, (float) textureView.getWidth() / 2, (float) textureView.getHeight() / 2);
            }
            textureView.setTransform(matrix);
        } else {
            if (upType == 0) {

                symmetryY = 1;
                upType = 1;
                if (symmetryX == -1) {
                    matrix.setScale(symmetryX, 1, (float) imagePreview.getWidth() / 2, (float) imagePreview.getHeight() / 2);
                } else {
                    matrix.setScale(1f, 1f);
                }

            } else {
                symmetryY = -1;
                upType = 0;
                matrix.setScale(symmetryX, -1, (float) imagePreview.getWidth() / 2, (float) imagePreview.getHeight() / 2);
            }
            if (symmetryX == -1) {

                imagePreview.setRotationY(180f);
            } else {
                imagePreview.setRotationY(0f);
            }
            if (symmetryY == -1) {
                imagePreview.setRotationX(180f);
            } else {
                imagePreview.setRotationX(0f);
            }
        }
    }

    /**
     * One 200 ms pulse at the default amplitude. VibrationEffect requires API 26.
     */
    private void setVibrator(){
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        VibrationEffect effect = VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE);
        vibrator.vibrate(effect);
    }
    //判断是否超出边界
    private void setJudgmentOutOfBounds(){
        float scaleX = imagePreview.getVisibility() == GONE ? textureView.getScaleX() : imagePreview.getScaleX();
        float scaleY = imagePreview.getVisibility() == GONE ? textureView.getScaleY() : imagePreview.getScaleY();
        float scaledLeft = getAccurateScaledLeftDistance(imagePreview.getVisibility() == GONE ? textureView : imagePreview);
        float scaledTop = getAccurateScaledTopDistance(imagePreview.getVisibility() == GONE ? textureView : imagePreview);

        // Example: a view 1080 wide gives dw = 204, so the square covers x from 204 to 876.
        float dw = (getWidth()-finalWidth)/2f;
        float dh = (getHeight()-finalWidth)/2f;

        int w = imagePreview.getVisibility() == GONE ?  textureView.getWidth() : imagePreview.getWidth();
        int h = imagePreview.getVisibility() == GONE ?  textureView.getHeight() : imagePreview.getHeight();

        // A left edge past 876 in that example means the media is wholly to the right of the
        // square.
        if (scaledLeft > dw + finalWidth) {
            Log.e("setVideoPath" ,"==右边超出=");
            setVibrator();
        } else if (scaledLeft + w * scaleX < dw) {
            setVibrator();
            Log.e("setVideoPath" ,"==左边超出=");
        }
        if (scaledTop > dh + finalWidth) {
            setVibrator();
            Log.e("setVideoPath" ,"==下边超出=");
        } else if (scaledTop + h * scaleY < dh) {
            setVibrator();
            Log.e("setVideoPath" ,"==上边超出=");
        }
    }



    //获取裁剪参数
    public JSONObject getVideoCroppingParameters(){

        float scaleX= imagePreview.getVisibility() == GONE ? textureView.getScaleX() : imagePreview.getScaleX();
        float scaleY= imagePreview.getVisibility() == GONE ? textureView.getScaleY() : imagePreview.getScaleY();


        float scaledLeft = getAccurateScaledLeftDistance(imagePreview.getVisibility() == GONE ? textureView : imagePreview);
        float scaledTop = getAccurateScaledTopDistance(imagePreview.getVisibility() == GONE ? textureView : imagePreview);

        Matrix matrix = new Matrix();
        // Identity values with the mirror signs as the scales, so createBitmap flips the source
        // the same way as the preview.
        float[] values = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        values[Matrix.MSCALE_X] = symmetryX;
        values[Matrix.MSCALE_Y] = symmetryY;
        matrix.setValues(values);

        Bitmap newbitmap;
        float sw = 1;
        float sh = 1;
        if (imageBitmap == null) {
            // sw and sh are source pixels per layout pixel. For 1920x1080, sw = 1920/672 ≈ 2.857,
            // h = 378, and sh = 1080/378 ≈ 2.857.
            if (videoInfo.firstFrame.getWidth() > videoInfo.firstFrame.getHeight()) {

                sw =  (float) videoInfo.firstFrame.getWidth() / finalWidth;
                float h = ((float) videoInfo.firstFrame.getHeight() / videoInfo.firstFrame.getWidth()) * finalWidth;
                sh = videoInfo.firstFrame.getHeight() / h;
            } else if (videoInfo.firstFrame.getWidth() < videoInfo.firstFrame.getHeight()) {
                sh =  (float) videoInfo.firstFrame.getHeight() / finalWidth;
                float w = ((float) videoInfo.firstFrame.getWidth() / videoInfo.firstFrame.getHeight()) * finalWidth;
                sw = videoInfo.firstFrame.getWidth() / w;
            } else {
                sw =  (float) videoInfo.firstFrame.getWidth() / finalWidth;
                sh =  (float) videoInfo.firstFrame.getHeight() / finalWidth;
            }
        } else {
            if (imageBitmap.getWidth() > imageBitmap.getHeight()) {
                sw =  (float) imageBitmap.getWidth() / finalWidth;
                float h = ((float) imageBitmap.getHeight() / imageBitmap.getWidth()) * finalWidth;
                sh = imageBitmap.getHeight() / h;
            } else if (imageBitmap.getWidth() < imageBitmap.getHeight()) {
                sh =  (float) imageBitmap.getHeight() / finalWidth;
                float w = ((float) imageBitmap.getWidth() / imageBitmap.getHeight()) * finalWidth;
                sw = imageBitmap.getWidth() / w;
            } else {
                sw =  (float) imageBitmap.getWidth() / finalWidth;
                sh =  (float) imageBitmap.getHeight() / finalWidth;
            }
        }

        // Dividing by sw and sh brings the source down to its layout size, and the view scale is
        // then applied on top. The result is the media size as it appears on screen.
        matrix.postScale(1/sw* scaleX,1/sh * scaleY);
        if (imagePreview.getVisibility() == GONE) {
            // The filtered, mirrored and scaled frame, whose width and height size the crop rect.
            newbitmap = Bitmap.createBitmap(videoInfo.firstFrame,
                    0,
                    0,
                    videoInfo.firstFrame.getWidth(), videoInfo.firstFrame.getHeight(), matrix, true);

        } else {
            newbitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);
        }

        // The same square offsets as in setJudgmentOutOfBounds.
        float dw = (getWidth()-finalWidth)/2f;
        float dh = (getHeight()-finalWidth)/2f;

        Log.e("newsbitmap","==getWidth====="+newbitmap.getWidth()+"==="+newbitmap.getHeight());
        Log.e("newsbitmap","==dw===="+dw+"==dh="+dh);
        Log.e("newsbitmap","==scaledLeft===="+scaledLeft+"==scaledTop="+scaledTop);

        // Moves the media's screen position into the square's frame. Example: scaledLeft 150 with
        // dw 204 gives left -54, meaning the media starts 54 px left of the square.
        Rect rect = new Rect((int)(scaledLeft-dw), (int) (scaledTop - dh ), (int) (scaledLeft-dw)+newbitmap.getWidth(), (int) (scaledTop-dh)+newbitmap.getHeight());

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("symmetryX",symmetryX);
        jsonObject.put("symmetryY",symmetryY);
        jsonObject.put("scaleX",scaleX);
        jsonObject.put("scaleY",scaleY);
        jsonObject.put("left",rect.left);
        jsonObject.put("top",rect.top);
        jsonObject.put("right",rect.right);
        jsonObject.put("bottom",rect.bottom);
        jsonObject.put("finalWidth",finalWidth);
        jsonObject.put("filePath",filePath);
        if (imageBitmap != null) {
            jsonObject.put("fileType","image");
        } else {
            jsonObject.put("fileType","video");
        }


        // The preview is written under a fixed name in the external cache dir on each call,
        // replacing the previous one.
        Bitmap bitmap = circleBitmap(rect,newbitmap);

        saveBitmapToFile(bitmap,getContext().getExternalCacheDir()+"/58522.png");

        return jsonObject;
    }

    /**
     * Creates missing parent dirs and writes a PNG. The quality argument has no effect for PNG.
     * Failures are only printed, so the caller cannot tell whether the file was written.
     */
    public void saveBitmapToFile(Bitmap bitmap, String filePath) {
        File file = new File(filePath);
        FileOutputStream fos = null;
        try {
            // 确保文件和目录存在
            File parentDir = file.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            // 创建FileOutputStream对象
            fos = new FileOutputStream(file);

            // 将Bitmap保存到文件
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();

            System.out.println("Bitmap saved to " + filePath);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 关闭FileOutputStream
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    //图片圆形裁剪
    public final Bitmap circleBitmap(Rect textureContainerRect, Bitmap textureBitmap) {

        // ARGB_8888 keeps an alpha channel, so the area outside the circle can stay transparent.
        Bitmap roundBitmap = Bitmap.createBitmap(finalWidth, finalWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundBitmap);
        //把创建的位图作为画板
        Paint paint = new Paint();
        //设置抗锯齿
        paint.setAntiAlias(true);
        //因为要得到圆形图片，所以要把画除了圆之外的地方设置为透明
        paint.setColor(Color.BLACK);
        // Clears the canvas to fully transparent before the circle is drawn.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(finalWidth / 2f, finalWidth / 2f, finalWidth / 2f, paint);
        // SRC_IN keeps source pixels only where the circle is already opaque, so drawing the media
        // afterwards fills just the circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        //canvas将原始位图bitmap绘制到指定的矩形区域内
        canvas.drawBitmap(textureBitmap, null, textureContainerRect, paint);

        return roundBitmap;
    }
    /**
     * Screen left of a scaled view in parent coordinates: left + translationX - (scaleX - 1) *
     * pivotX. Example: left 204, translation 10, scale 1.5 and pivot 336 give 204 + 10 - 168 = 46.
     */
    float getAccurateScaledLeftDistance(View view) {
        float scaleX = view.getScaleX();
        float translationX = view.getTranslationX();
        float width = view.getWidth();

        // 计算左边缘到视图x坐标点的准确距离
        return view.getLeft()
                + translationX
                - (scaleX - 1) * width * (view.getPivotX() / width);
    }

    /**
     * Same formula on the vertical axis, using top, translationY and pivotY.
     */
    float getAccurateScaledTopDistance(View view) {
        float scaleY = view.getScaleY();
        float translationY = view.getTranslationY();
        float height = view.getHeight();

        // 计算上边缘到视图y坐标点的准确距离
        return view.getTop()
                + translationY
                - (scaleY - 1) * height * (view.getPivotY() / height);
    }



    /**
     * Must be called before setVideoPath, since errors during loading are sent here.
     */
    public void setOnVideoUpdateProgress(setVideoUpdateProgress mSetVideoUpdateProgress) {
        this.mSetVideoUpdateProgress = mSetVideoUpdateProgress;
    }

    /**
     * updateProgress receives the position in ms. onLayout fires on bound changes and onError on
     * player errors and on files that can't be opened.
     */
    public interface setVideoUpdateProgress {
        /**
         * Called on the handler's thread about every 10 ms while playing.
         */
        void updateProgress(int progress);

        void onLayout();

        void onError();
    }

}
