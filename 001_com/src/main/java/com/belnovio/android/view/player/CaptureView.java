/*
 * Shows a capture screen over the player. When attached it flashes a white background for 300 ms,
 * plays a shutter sound, animates the video surface and connects a progress view to the
 * PlayerController. Tag-coded buttons pass play/pause and frame-step codes to the controller. An
 * edit panel adds text overlays, and save/share draw the controller into a bitmap. That bitmap is
 * written only when notify() receives "notify_setcapturepath_end", and play state arrives through
 * "notify_playstate_changed". Within this code, the controller is assigned only by create(), and
 * onDetachedFromWindow unregisters the observer and nulls every view reference.
 */
package com.belnovio.android.view.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnovio.android.activity.FileExplorerActivity;
import com.belnovio.android.player.BasePlayer;
import com.belnovio.android.util.MRObserver;
import com.belnovio.android.util.ObserverManager;
import com.belnovio.android.util.Utility;
import com.belnovio.android.widget.MyDialog;
import com.belnovio.util.Setting;
import com.molivideo.android.R;

import java.io.File;

public class CaptureView extends RelativeLayout implements
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,MRObserver {

	/**
	 * Losing focus adds the player view's capture image view. Regaining focus removes it only
	 * while the controller reports playing, so when paused it stays in place.
	 */
	@Override  
	 public void onWindowFocusChanged(boolean hasWindowFocus) {  
	     if (!hasWindowFocus){  
	     if ( _controller == null || _controller.getPlayerView()==null){  
	      return;
	     }
	     _controller.getPlayerView().addCaptureImageView();
	}
	else {  
		if ( _controller != null && _controller.isPlaying()&& _controller.getPlayerView()!=null){  
			_controller.getPlayerView().removeCaptureImageView();
		}
	} 
	     super.onWindowFocusChanged(hasWindowFocus);
	}
	
	public CaptureView(Context context) {
		super(context);
	}

	public CaptureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CaptureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Holds the snapshot between functionButtonClick and the save in notify(). notify() recycles
	 * and nulls it after each save attempt, successful or not.
	 */
	private Bitmap _cacheBitmap;
	/**
	 * Set when the share button started the capture. notify() reads it after a successful save to
	 * decide whether to open a share chooser.
	 */
	private boolean _share;
	private PlayerProgressView _progressView;
	private ImageButton _playImageButton;
	private View _editView;
	private RelativeLayout _textViewContainer;
	private View _topView;
	private View _bottomView;
	private ImageButton _seekImageButton;
	private TextView _capture_donetip = null;
	/**
	 * Handles the back button and the save-tip layout. Both are registered with this listener in
	 * onFinishInflate.
	 */
	class ViewCLickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.CaptureViewBack:
				if (_controller != null) {
					// Any text overlay in the container triggers a confirmation dialog before
					// dismissing. With no overlays the capture view is dismissed at once.
					if (_textViewContainer != null
							&& _textViewContainer.getChildCount() > 0) {
						new MyDialog(getContext()).setTitle(
								R.string.player_capture_quit_title).setMessage(
								R.string.player_capture_quit_msg)
								.setNegativeButton(R.string.cancel, null)
								.setPositiveButton(R.string.ok,
										new OnClickListener() {
											@Override
											public void onClick(View v) {
												_controller.dismissCaptureView();
											}
										}).create(null).show();
					} else {
						_controller.dismissCaptureView();
					}
				}
				break;
			case R.id.CaptureTipsLayout:
				// Opens the last file written by notify() in an image viewer. If no activity can
				// handle the intent, the exception is swallowed and nothing happens.
				Uri uri = Uri.parse("file://" + _iconPath);
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				intent.setDataAndType(uri, "image/*");
				try{
					getContext().startActivity(intent);
				}
				catch(Exception e){
					
				}
		        break;
			}
		}
	}

	/**
	 * Assigned only by create() after inflation, so it is still null while onFinishInflate runs.
	 * Listeners therefore read it at click time and null-check it there.
	 */
	private PlayerController _controller = null;

	@Override
	protected void onFinishInflate() {

		// Layout-editor previews skip all lookups and observer registration.
		if (!isInEditMode()) {
			_capture_donetip = (TextView)this.findViewById(R.id.capture_donetip);
			ViewCLickListener listener = new ViewCLickListener();
			findViewById(R.id.CaptureViewBack).setOnClickListener(listener);
			findViewById(R.id.CaptureTipsLayout).setOnClickListener(listener);
			// The play button's tag doubles as its state. notify() flips it between 1000 and 1001
			// as play state changes, and save/share read 1001 to pause before capturing.
			_playImageButton = ((ImageButton) findViewById(R.id.PlayImageButton));
			_playImageButton.setImageResource(R.drawable.player_btn_play);
			// play operation
			_playImageButton.setTag(1000);
			_seekImageButton = (ImageButton) findViewById(R.id.SeekImageButton);
			// frame step operation
			_seekImageButton.setTag(1029);
			_progressView = ((PlayerProgressView) findViewById(R.id.ProgressView));
			_editView = findViewById(R.id.EditView);
			_textViewContainer = ((RelativeLayout) findViewById(R.id.TextViewContainer));
			_topView = findViewById(R.id.CaptureTopView);
			_bottomView = findViewById(R.id.CaptureBottomView);
			// Both names are removed together by removeObserver(this) in onDetachedFromWindow.
			ObserverManager.getInstance().addObserver(
					"notify_playstate_changed", this);
			ObserverManager.getInstance().addObserver(
					"notify_setcapturepath_end", this);
			// Shared by the play and step buttons. It removes the capture image view after 50 ms,
			// hides the save tip, then forwards the button's Integer tag as the operation code.
			OnClickListener clickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_controller != null) {
						_controller.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (_controller != null
										&& _controller.getPlayerView() != null) {
									_controller.getPlayerView()
											.removeCaptureImageView();
				}
				}
						}, 50);
						showSaveSuccessView(false);
						Object tag = v.getTag();
						if (tag != null && tag instanceof Integer) {
							_controller.onOperationClickListener(
									((Integer) tag).intValue(), null);
						}
					}
				}
			};
			_playImageButton.setOnClickListener(clickListener);
			_seekImageButton.setOnClickListener(clickListener);
			findViewById(R.id.SaveImageButton).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (_controller != null
									&& _playImageButton != null) {
								// pause playback before capturing
								if (((Integer) _playImageButton.getTag())
										.intValue() == 1001) {
									// Only the pause code 1001 is sent, so an already paused
									// player never receives 1000 and never restarts playing.
									_controller
											.onOperationClickListener(
													((Integer) _playImageButton
															.getTag())
															.intValue(), null);
								}
								CaptureView.this.functionButtonClick(v,
										R.string.controlpanel_videoShorts_save);
							}
						}
					});
			findViewById(R.id.AddTextImageButton).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// _maxTag + 1 matches no existing overlay. hiddenEditView's lookup
							// therefore misses and creates a new overlay.
							showEditView("", _maxTag + 1);
						}
					});
			findViewById(R.id.ShareButton).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Same pause-then-capture sequence as save, but the title id sets
							// _share so notify() opens a chooser.
							if (_controller != null
									&& _playImageButton != null) {
								if (((Integer) _playImageButton.getTag())
										.intValue() == 1001) {
									_controller
											.onOperationClickListener(
													((Integer) _playImageButton
															.getTag())
															.intValue(), null);
								}
								CaptureView.this.functionButtonClick(v,
										R.string.sharesource_choice_title);
							}
						}
					});

			// These empty listeners make the panels clickable, so taps on them are consumed. They
			// never reach onTouchEvent or the player gesture handler.
			_topView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			_bottomView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			attachEventToEditView();
		}
		super.onFinishInflate();
	}

	/**
	 * Inflates with a null parent, so the caller must add the returned view to a container itself.
	 */
	public static CaptureView create(Context context, PlayerController controller) {
		CaptureView captureLayout = (CaptureView) LayoutInflater.from(context)
				.inflate(R.layout.captureview_layout, null);
		captureLayout._controller = controller;
		return captureLayout;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!isInEditMode()) {

			// Starts a white flash; captureRunnable removes the background 300 ms later.
			findViewById(R.id.CaptureViewLayout).setBackgroundResource(
					R.color.color_white);
			if (_controller != null) {
				BasePlayer player = _controller.getPlayer();
				if (player != null && player._videosurface != null) {
					Animation anim = AnimationUtils.loadAnimation(getContext(),
							R.anim.contorlpanel_short_anim);
					player._videosurface.startAnimation(anim);
				}
			}
			// The shutter-sound player is released in onCompletion or onError. Any failure to
			// create or start it is ignored.
			try {
				MediaPlayer mediaPlayer = MediaPlayer.create(getContext(),
						R.raw.camera_click);
				if (mediaPlayer != null) {
					mediaPlayer.start();
					mediaPlayer.setOnCompletionListener(this);
					mediaPlayer.setOnErrorListener(this);
				}
			} catch (Exception e) {

			}

			Runnable captureRunnable = new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.CaptureViewLayout).setBackgroundResource(
							0);
}
			};
			postDelayed(captureRunnable, 300);
			if (_progressView != null && _controller != null) {
				_progressView.onAttachedToController(_controller);
				_progressView.onPlayerReady();
			}
			// Frame stepping is disabled while the current item is still downloading.
			if (_controller != null && _controller.getCurrentPlayItem() != null) {
				setStepEnabled(!_controller.getCurrentPlayItem()
						.isDownloading());
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregisters before clearing fields, because notify() could otherwise touch views after
		// detach.
		ObserverManager.getInstance().removeObserver(this);
		if (_controller != null && _controller.getPlayerView() != null) {
			_controller.getPlayerView().removeCaptureImageView();
		}
		 _capture_donetip = null;
		_controller = null;
		_playImageButton = null;
		_seekImageButton = null;
		_progressView = null;
		_editView = null;
		_textViewContainer = null;
		_topView = null;
		_bottomView = null;
		super.onDetachedFromWindow();
	}

	/**
	 * Highest tag handed to a text overlay so far. hiddenEditView pre-increments it for each new
	 * overlay.
	 */
	private int _maxTag = 0;

	private void attachEventToEditView() {
		if (_editView != null) {
			_editView.findViewById(R.id.EditLeftView).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							hiddenEditView(false);
						}
					});
			_editView.findViewById(R.id.EditRightView).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							hiddenEditView(true);
						}
					});
			_editView.findViewById(R.id.EditRightView).setEnabled(false);
			_editView.findViewById(R.id.EditClearView).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							new MyDialog(v.getContext()).setTitle(
									R.string.player_capturetext_delete_title)
									.setMessage(
											R.string.player_capturetext_delete_msg)
									.setNegativeButton(R.string.cancel, null)
									.setPositiveButton(R.string.ok,
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													if (_editView != null) {
														EditText text = ((EditText) _editView
																.findViewById(R.id.EditTextView));
														if (text != null) {
															text.setText("");
														}
														hiddenEditView(true);
													}
												}
											}).create(null).show();

						}
					});
			EditText editText = ((EditText) _editView
					.findViewById(R.id.EditTextView));
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (_editView != null) {
						_editView.findViewById(R.id.EditRightView)
								.setEnabled(s.length() > 0);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
	}

	/**
	 * Remembers the download-based permission. notify() re-enables the step button on pause only
	 * when this is true.
	 */
	private boolean _stepEnabled = true;

	public void setStepEnabled(boolean enabled) {
		_stepEnabled = enabled;
		if (_seekImageButton != null) {
			_seekImageButton.setEnabled(enabled);
		}
	}

	private boolean _isShowing = true;

	public boolean isShowing() {
		return _isShowing;
	}

	@SuppressWarnings("deprecation")
	public void showPanelView(boolean show, boolean animation) {
		_isShowing = show;
		if (show) {
			if (_topView != null) {
				_topView.clearAnimation();
				_topView.setVisibility(View.VISIBLE);
				if (animation) {
					// Top panel slides down from its own height above, e.g. height 120 moves from
					// y -120 to 0 over 100 ms.
					TranslateAnimation anim = new TranslateAnimation(
							TranslateAnimation.RELATIVE_TO_SELF, 0,
							TranslateAnimation.RELATIVE_TO_SELF, 0,
							TranslateAnimation.ABSOLUTE, -_topView.getHeight(),
							TranslateAnimation.ABSOLUTE, 0);
					anim.setDuration(100);
					_topView.startAnimation(anim);
				}
			}
			if (_bottomView != null) {
				_bottomView.clearAnimation();
				_bottomView.setVisibility(View.VISIBLE);
				if (animation) {
					TranslateAnimation anim = new TranslateAnimation(
							TranslateAnimation.RELATIVE_TO_SELF, 0,
							TranslateAnimation.RELATIVE_TO_SELF, 0,
							TranslateAnimation.ABSOLUTE,
							_bottomView.getHeight(),
							TranslateAnimation.ABSOLUTE, 0);
					anim.setDuration(100);
					_bottomView.startAnimation(anim);
				}
			}
		} else {

			// Hiding the panels turns off editing on every overlay. The cast assumes each child of
			// the container is a PlayerTextView.
			if (_textViewContainer != null) {
				for (int index = 0; index < _textViewContainer.getChildCount(); index++) {
					PlayerTextView childView = (PlayerTextView) _textViewContainer
							.getChildAt(index);
					childView.setIsEditing(false);
				}
			}
			if (_topView != null) {
				_topView.clearAnimation();
				if (animation) {
					TranslateAnimation anim = new TranslateAnimation(
							TranslateAnimation.RELATIVE_TO_SELF, 0,
							TranslateAnimation.RELATIVE_TO_SELF, 0,
							TranslateAnimation.ABSOLUTE, 0,
							TranslateAnimation.ABSOLUTE, -_topView.getHeight());
					anim.setDuration(100);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							_topView.setVisibility(View.GONE);
						}
					});
					_topView.startAnimation(anim);
				} else {
					_topView.setVisibility(View.GONE);
				}
			}
			if (_bottomView != null) {
				_bottomView.clearAnimation();
				if (animation) {
					TranslateAnimation anim = new TranslateAnimation(
							TranslateAnimation.RELATIVE_TO_SELF, 0,
							TranslateAnimation.RELATIVE_TO_SELF, 0,
							TranslateAnimation.ABSOLUTE, 0,
							TranslateAnimation.ABSOLUTE,
							_bottomView.getHeight());
					anim.setDuration(100);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							_bottomView.setVisibility(View.GONE);
						}
					});
					_bottomView.startAnimation(anim);
				} else {
					_bottomView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The tag stored on the EditText tells hiddenEditView which overlay to update. The clear
	 * button is enabled only if an overlay with that tag already exists.
	 */
	public void showEditView(String title, int tag) {
		if (_editView != null) {
			_editView.setVisibility(View.VISIBLE);
			EditText editText = ((EditText) _editView
					.findViewById(R.id.EditTextView));
			if (editText != null) {
				editText.requestFocus();
				editText.setText(title);
				editText.setTag(tag);
				editText.setSelection(title.length());
				PlayerTextView editTextView = (PlayerTextView) _textViewContainer
						.findViewWithTag(tag);
				_editView.findViewById(R.id.EditClearView).setEnabled(
						editTextView != null ? true : false);
			}
		}
	}

	/**
	 * With save true there are four outcomes. No overlay and non-empty text creates one; an
	 * existing overlay with text is updated; an existing overlay with empty text is removed; no
	 * overlay and empty text does nothing. Example: _maxTag 2, add text: the EditText gets tag 3,
	 * the lookup misses, and ++_maxTag gives the new overlay tag 3 as well.
	 */
	private void hiddenEditView(boolean save) {
		if (_editView != null) {
			_editView.setVisibility(View.GONE);
			EditText editText = ((EditText) _editView
					.findViewById(R.id.EditTextView));
			if (editText != null && _textViewContainer != null) {
				editText.clearFocus();
				((InputMethodManager) editText.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
						editText.getWindowToken(), 0);
				if (save) {
					String title = editText.getText().toString();
					Object tag = editText.getTag();
					PlayerTextView editTextView = (PlayerTextView) _textViewContainer
							.findViewWithTag(tag);
					if (editTextView == null && title.length() > 0) {
						// Only the newly created overlay stays in editing state.
						for (int index = 0; index < _textViewContainer
								.getChildCount(); index++) {
							PlayerTextView childView = (PlayerTextView) _textViewContainer
									.getChildAt(index);
							childView.setIsEditing(false);
						}
						editTextView = (PlayerTextView) LayoutInflater.from(
								getContext()).inflate(
								R.layout.playertextview_layout, null);
						editTextView.setText(title);
						editTextView.setTag(++_maxTag);
						editTextView.setIsEditing(true);
						editTextView.addToView(_textViewContainer);
					} else if (editTextView != null) {
						if (title.length() > 0) {
							editTextView.setText(title);
						} else {
							_textViewContainer.removeView(editTextView);
						}
					}
				}
			}
		}
	}
	
	/**
	 * When shown, the tip text is the description string followed by the current capture path.
	 */
	public void showSaveSuccessView(boolean show){
		findViewById(R.id.CaptureTipsLayout).setVisibility(show?View.VISIBLE:View.GONE);
		if(show){
			String capturePath = Setting.getVideoCapturePath();
			if(_capture_donetip != null){
				_capture_donetip.setText(getResources().getString(R.string.setting_videoCapture_desc) + capturePath);
				
			}
		}
		
		
	}
	private Point _startPoint = null;
	private int _moveTimes = 0;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int evY;
		int evX;
		int evAc = event.getAction();
		evX = (int) event.getX();
		evY = (int) event.getY();
		if (evAc == MotionEvent.ACTION_DOWN) {
			showSaveSuccessView(false);
			_startPoint = new Point(evX, evY);
			_moveTimes = 0;
		} else if (evAc == MotionEvent.ACTION_MOVE) {
			_moveTimes++;
		} else if (evAc == MotionEvent.ACTION_UP) {
			_startPoint = null;
		} else {

			_startPoint = null;
		}

		if (_controller != null && _controller.getPlayerGesture() != null) {
			_controller.getPlayerGesture().onTouchEvent(this, event);
		}
		return true;
	}

	/**
	 * Full path of the last PNG written by notify(). The tip layout's click handler opens it.
	 */
	private String _iconPath;

	/**
	 * Save: the capture image view is put in place and the panels and tip are hidden before
	 * drawing, so they are left out of the snapshot. The bitmap is sized to the controller in
	 * ARGB_8888, so 1280x720 takes 1280*720*4 = 3,686,400 bytes. With an existing capture
	 * directory, the path notification makes notify() write the file. Otherwise a file explorer
	 * opens, and the bitmap is held in _cacheBitmap until notify_setcapturepath_end arrives.
	 * Share saves the same way, then offers the saved picture to share.
	 */
	private void functionButtonClick(View v, final int titleId) {
		switch (titleId) {
		case R.string.sharesource_choice_title:
		case R.string.controlpanel_videoShorts_save:
			_share = titleId == R.string.sharesource_choice_title;
			if (_controller != null && _controller.getPlayerView() != null) {
				_controller.getPlayerView().addCaptureImageView();
				showPanelView(false, false);
				showSaveSuccessView(false);
				// The bitmap's width and height come from the controller. Bitmap.createBitmap
				// throws if either is zero, e.g. before layout.
				Utility.postInUIThread(new Runnable() {
					@Override
					public void run() {
						if (_controller != null
								&& _controller.getPlayerView() != null) {
							_cacheBitmap = Bitmap.createBitmap(_controller
									.getWidth(), _controller.getHeight(),
									Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(_cacheBitmap);
							_controller.draw(canvas);
							if (_cacheBitmap != null) {
								String path = Setting.getVideoCapturePath();
								boolean capturepathexit = false;
								if (!Utility.stringIsEmpty(path)) {
									File file = new File(path);
									if(file.exists() && file.isDirectory()){
										capturepathexit = true;
										ObserverManager.getInstance().notify(
												"notify_setcapturepath_end",
												null, path);
									}
								} 

								// no valid capture directory yet: let the user pick one
								if (!capturepathexit) {
									Intent intent = new Intent(getContext(),
											FileExplorerActivity.class);
									getContext().startActivity(intent);
								}
							}
						}
					}
				}, 10);

			}
			break;
		default:
			break;
		}
	}

	/**
	 * Releases the shutter-sound player once playback finishes.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != null) {
			mp.release();
		}
	}

	/**
	 * Releases the player, and returning false reports the error as not handled.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp != null) {
			mp.release();
		}
		return false;
	}

	@Override
	public void notify(String aName, Object sender, Object data) {
		// The play-state name is matched with endsWith, and the capture-path name with equals.
		// Playing sets the stop icon and tag 1001 and disables stepping. Paused restores the play
		// icon and tag 1000, and re-enables stepping only when _stepEnabled is true.
		if (aName.endsWith("notify_playstate_changed") && data != null
				&& _playImageButton != null) {
			boolean isPlaying = ((Boolean) data).booleanValue();
			if (isPlaying) {
				if (_playImageButton != null) {
					_playImageButton.setImageResource(R.drawable.player_btn_stop);
					// pause operation
					_playImageButton.setTag(1001);
				}
				if (_seekImageButton != null) {
					_seekImageButton.setEnabled(false);
				}
			} else {
				if (_playImageButton != null) {
					_playImageButton.setImageResource(R.drawable.player_btn_play);
					_playImageButton.setTag(1000);
				}
				if (_seekImageButton != null && _stepEnabled) {
					_seekImageButton.setEnabled(true);
				}
			}
		} else if (aName.equals("notify_setcapturepath_end") && data != null
				&& data instanceof String && _controller != null) {
			String path = (String) data;
			// File name is "moli-" plus the current millisecond count plus ".png", joined onto the
			// chosen directory.
			_iconPath = Utility.combinePath(path, "moli-"
					+ String.valueOf(System.currentTimeMillis()) + ".png");
			boolean result = false;
			try {
				if (_cacheBitmap != null
						&& Utility.saveBitmap(_cacheBitmap, _iconPath)) {
					result = true;
				}
			} catch (Exception e) {
			}
			// Recycled even when saving failed, so a failed capture must be retaken.
			if (_cacheBitmap != null) {
				_cacheBitmap.recycle();
				_cacheBitmap = null;
			}
			if (result) {
				showSaveSuccessView(true);
				// The chooser shares the saved PNG through a file Uri.
				if (_share)
					getContext().startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("image/png")
							.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(_iconPath))), getResources().getString(R.string.sharesource_choice_title)));
			}
		}
	}

}
