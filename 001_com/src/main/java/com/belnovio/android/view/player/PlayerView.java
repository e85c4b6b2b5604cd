/*
 * Hosts the player's video surface, an optional music overlay, subtitles and a still-capture
 * overlay. onPlayerReady stores the player and adds the music view for audio, and onPlayerClose
 * tears all of these down again. addCaptureImageView grabs a frame from a NativePlayer at the
 * surface's layout size and shows it as an ImageView. removeCaptureImageView clears that frame.
 */
package com.belnovio.android.view.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belnovio.android.player.BasePlayer;
import com.belnovio.android.player.NativePlayer;
import com.belnovio.android.player.Subtitle;
import com.molivideo.android.R;

public class PlayerView extends RelativeLayout {
    private LinearLayout _videoView;
    private MusicView _musicView;
    private SubTitleView _subTitleView;
    private LinearLayout _imageViewContainer;
    private BasePlayer _player;

    public PlayerView(Context context) {
        super(context);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        if (!isInEditMode()) {
            _videoView = (LinearLayout) findViewById(R.id.VideoView);
            _subTitleView = (SubTitleView) findViewById(R.id.SubTitleView);
            _imageViewContainer = (LinearLayout) findViewById(R.id.CaptureImageViewContainer);
        }
        super.onFinishInflate();
    }

    @Override
    protected void onDetachedFromWindow() {
        _videoView = null;
        _musicView = null;
        _subTitleView = null;
        _player = null;
        _imageViewContainer = null;
        removeAllViews();
        super.onDetachedFromWindow();
    }

    public void onPlayerReady(BasePlayer player, boolean isMusic) {
        _player = player;
        if (isMusic)
            setIsMusic(true);
    }

    public void onPlayerClose() {
        _player = null;
        setIsMusic(false);
        if (_subTitleView != null) {
            _subTitleView.clearSubTitle();
        }
        if (_videoView != null) {
            _videoView.removeAllViews();
        }
        removeCaptureImageView();
    }

    public void addSurfaceView(SurfaceView surfaceView) {
        if (_videoView != null && surfaceView != null) {
            // Only one surface is kept in the video container; any earlier surface is removed.
            _videoView.removeAllViews();
            _videoView.addView(surfaceView);
        }
    }

    public void addCaptureImageView() {
        // Captures only when a player is ready, no music view is shown, a surface exists, and no
        // capture is already displayed. A second call therefore keeps the first frame.
        if (_player == null || _musicView != null || _videoView == null || _imageViewContainer == null || _videoView.getChildCount() == 0 || _imageViewContainer.getChildCount() > 0)
            return;
        View child = _videoView.getChildAt(0);
        if (child instanceof SurfaceView && _player instanceof NativePlayer) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            // The bitmap is requested at the surface's explicit layout size; MATCH_PARENT or
            // WRAP_CONTENT sizes are negative, so no capture is made then.
            if (params != null && params.width > 0 && params.height > 0) {
                Bitmap bitmap = _player.getCaptureBitmap(params.width, params.height);
                if (bitmap != null) {
                    ImageView imageView = new ImageView(getContext());
                    imageView.setImageBitmap(bitmap);
                    _imageViewContainer.removeAllViews();
                    // Reuses the surface's layout params so the still frame has the same size as
                    // the video.
                    _imageViewContainer.addView(imageView, params);
                }
            }
        }
    }

    public void removeCaptureImageView() {
        if (_imageViewContainer != null && _imageViewContainer.getChildCount() != 0) {
            _imageViewContainer.removeAllViews();
        }
    }

    public void setIsMusic(boolean isMusic) {
        if (isMusic && _musicView == null) {
            _musicView = (MusicView) LayoutInflater.from(getContext()).inflate(R.layout.playermusicview_layout, null);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Inserted at index 1, so it is drawn after the first child and before the rest. This
            // needs at least one existing child.
            addView(_musicView, 1, params);
        } else if (!isMusic && _musicView != null) {
            // Turning music off drops the view so the next setIsMusic(true) inflates a new one.
            removeView(_musicView);
            _musicView = null;
        }
    }

    public void setSubTitle(int duration, String subtitle) {
        if (_subTitleView != null)
            _subTitleView.setSubTitle(duration, subtitle);
    }

    public void setSubTitle(int width, int height, Subtitle subtitle) {
        if (_subTitleView != null)
            _subTitleView.setSubTitle(width, height, subtitle);
    }

}
