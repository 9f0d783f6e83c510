/*
 * Base activity that gives subclasses a shared title bar, a swipe layer, a loading dialog and
 * server request helpers. setContentView finds the title bar views by id, so every layout passed
 * to it must contain those ids. It wires the left side to finish and the right side to
 * onRightClick, and tints either side while it is pressed. openActivity keeps the last launched
 * activity and class in static fields to skip a repeated launch, and finish clears them. request
 * and requestServer resolve relative URLs against sServerPrefix, send them through
 * MainActivity.sSingleton's task manager, and hide the dialog before forwarding each outcome.
 */
package com.ixrario.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.dtlib.model.c.tool.DTNotificationCenter;
import com.ixrario.R;
import com.ixrario.http.StringTaskHandler;
import com.ixrario.ui.view.SwipeLayout;
import com.ixrario.util.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class BaseActivity extends FragmentActivity implements Observer {

    private SwipeLayout mSwipeLayout;
    protected RelativeLayout mTitleBarLeftLayout;
    protected RelativeLayout mTitleBarRightLayout;
    protected ImageView mTitleBarLeftImageView;
    protected TextView mTitleBarLeftTextView;
    protected TextView mTitleBarMiddleView;
    protected TextView mTitleBarRightTextView;
    protected ImageView mTitleBarRightImageView;
    /**
     * Held weakly so this static field does not keep the launching activity alive. Together with
     * mLastClass it identifies the last launch made by openActivity.
     */
    private static WeakReference<Activity> mLastActivity;
    private static Class<?> mLastClass;

    // 公共服务器
    public static String sServerPrefix = "http://server.example/mobile/";

    private LoadingDialog mLoadingDialog;

    /**
     * Null or empty text hides both the right text and its layout. Otherwise the text is shown
     * centred at size 15, with vertical padding copied from the left text so that both sides line
     * up. This needs setContentView to have run first, because until then the fields are null.
     */
    protected void setRightText(String text) {
        if (text == null || text.length() == 0) {
            mTitleBarRightTextView.setVisibility(View.INVISIBLE);
            mTitleBarRightLayout.setVisibility(View.INVISIBLE);
        } else {
            mTitleBarRightTextView.setText(text);
            mTitleBarRightTextView.setVisibility(View.VISIBLE);
            mTitleBarRightLayout.setVisibility(View.VISIBLE);

            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mTitleBarRightTextView.setLayoutParams(params);
            mTitleBarRightTextView.setGravity(Gravity.CENTER);
            mTitleBarRightTextView.setTextSize(15);

            mTitleBarRightTextView.setPadding(0,
                mTitleBarLeftTextView.getPaddingTop(), 0,
                mTitleBarLeftTextView.getPaddingBottom());
        }

    }

    /**
     * Returns true only when this call actually shows the dialog, and false when it is already
     * showing; request relies on that to drop a second request. The one dialog instance is reused,
     * with only its text updated.
     */
    protected boolean showLoadingDialog(String text) {
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            if (mLoadingDialog == null) {
                mLoadingDialog = new LoadingDialog(BaseActivity.this, text);
            } else
                mLoadingDialog.setText(text);
            mLoadingDialog.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Assumes showLoadingDialog has already created the dialog.
     */
    protected void hideLoadingDialog() {
        mLoadingDialog.dismiss();
    }

    /**
     * Hook for subclasses, called by clicks on the right layout, the right text or the right
     * image.
     */
    protected void onRightClick() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Android accepts requestWindowFeature only before content is set, so it must stay ahead
        // of any setContentView in a subclass.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mSwipeLayout = new SwipeLayout(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after the subclass's onCreate has set its content, so the swipe layer wraps the
        // final view hierarchy.
        mSwipeLayout.replaceLayer(this);
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Skips the launch when the same activity asks for the same class twice in a row. For example,
     * if A opens B and a second tap asks again for A to B, it is ignored, but A to C still starts.
     * The text travels as "base_left_text" and becomes the left title of the new screen.
     */
    public static void openActivity(Activity activity, Class<?> cls, String text) {
        if (mLastActivity == null || mLastActivity.get() != activity
                || mLastClass != cls) {
            mLastActivity = new WeakReference<>(activity);
            mLastClass = cls;
            Intent intent = new Intent(activity, cls);
            intent.putExtra("base_left_text", text);
            activity.startActivity(intent);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        String text = getIntent().getStringExtra("base_left_text");
        // A missing extra is treated as empty, which hides the left layout below.
        if (text == null)
            text = "";
        mTitleBarMiddleView = (TextView) findViewById(R.id.mid);
        mTitleBarLeftLayout = (RelativeLayout) findViewById(R.id.left);
        mTitleBarLeftImageView = (ImageView) findViewById(R.id.leftimage);
        mTitleBarLeftTextView = (TextView) findViewById(R.id.lefttext);
        mTitleBarRightLayout = (RelativeLayout) findViewById(R.id.right);
        mTitleBarRightTextView = (TextView) findViewById(R.id.righttext);
        mTitleBarRightImageView = (ImageView) findViewById(R.id.rightimage);
        mTitleBarLeftLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });

        mTitleBarLeftTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });
        mTitleBarLeftImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });
        // The default label "返回" is set even while the layout is hidden, so the text view is never
        // left blank.
        if (text.length() > 0) {
            mTitleBarLeftLayout.setVisibility(View.VISIBLE);
            mTitleBarLeftTextView.setText(text);
        } else {
            mTitleBarLeftLayout.setVisibility(View.INVISIBLE);
            mTitleBarLeftTextView.setText("返回");
        }
        // Each touch listener returns false so the click still fires; it only tints the side's
        // layout on press and clears it on release.
        mTitleBarLeftLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mTitleBarLeftLayout.setBackgroundColor(0x20000000);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    mTitleBarLeftLayout.setBackgroundColor(0);
                    break;
                }
                default:
                    break;
                }
                return false;
            }
        });
        mTitleBarLeftTextView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mTitleBarLeftLayout.setBackgroundColor(0x20000000);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    mTitleBarLeftLayout.setBackgroundColor(0);
                    break;
                }
                default:
                    break;
                }
                return false;
            }
        });
        mTitleBarRightLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mTitleBarRightLayout.setBackgroundColor(0x20000000);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    mTitleBarRightLayout.setBackgroundColor(0);
                    break;
                }
                default:
                    break;
                }
                return false;
            }
        });

        // The right side starts hidden until setRightText shows it.
        mTitleBarRightLayout.setVisibility(View.INVISIBLE);
        mTitleBarRightTextView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mTitleBarRightLayout.setBackgroundColor(0x20000000);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    mTitleBarRightLayout.setBackgroundColor(0);
                    break;
                }
                default:
                    break;
                }
                return false;
            }
        });
        mTitleBarRightTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightClick();
            }
        });

        mTitleBarRightImageView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        mTitleBarRightLayout.setBackgroundColor(0x20000000);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        mTitleBarRightLayout.setBackgroundColor(0);
                        break;
                    }
                    default:
                        break;
                }
                return false;
            }
        });
        mTitleBarRightImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightClick();
            }
        });

        mTitleBarRightLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightClick();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A press outside the focused EditText closes the soft keyboard.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService
                        (Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager
                        .HIDE_NOT_ALWAYS);

            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent
                .ACTION_CANCEL) {
            // The right highlight is cleared on any release or cancel anywhere in the window, so
            // it does not stay on when the view itself never sees ACTION_UP.
            mTitleBarRightLayout.setBackgroundColor(0);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * True only when v is an EditText and the touch lies outside its window bounds, with the edges
     * counted as outside. For example, for a field at left 10 with width 100, x = 10 or x = 110
     * counts as outside.
     */
    private boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = new int[2];
            v.getLocationInWindow(l);
            int left = l[0];
            int top = l[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    @Override
    public void finish() {
        // The record is cleared only when the class last opened by openActivity finishes, so that
        // it can be opened again.
        if (getClass() == mLastClass) {
            mLastClass = null;
            mLastActivity = null;
        }
        // Unregisters from the notification center so it stops delivering updates to this finished
        // activity.
        DTNotificationCenter.getInstance().removeObserver(this);
        super.finish();
    }

    public void request(final String url, Map<String, String> params, Map<String, byte[]> files,
                        final String hint, final StringTaskHandler stringTaskHandler) {

        // With a non-null hint, the request is sent only if the dialog was not already showing,
        // which blocks concurrent requests. A null hint sends the request with no dialog.
        if (hint == null || showLoadingDialog(hint)) {
            // For example, "/user/login" becomes "user/login", then sServerPrefix + "user/login";
            // a URL starting with "http" is left as it is.
            String url_request = url.startsWith("/") ? url.substring(1) : url;
            url_request = url_request.startsWith("http") ? url_request : (sServerPrefix + url_request);
            // Depends on MainActivity.sSingleton being set. Each callback hides this activity's
            // dialog before passing the result on.
            MainActivity.sSingleton.mAsyncTaskManager.request(url_request, params, files,
                    new StringTaskHandler() {
                        @Override
                        public void onSuccess(String body) {
                            if (hint != null) {
                                hideLoadingDialog();
                            }
                            stringTaskHandler.onSuccess(body);
                        }

                        @Override
                        public void onNetError() {
                            if (hint != null) {
                                hideLoadingDialog();
                            }
                            stringTaskHandler.onNetError();
                        }

                        @Override
                        public void onFail() {
                            if (hint != null) {
                                hideLoadingDialog();
                            }
                            stringTaskHandler.onFail();
                        }
                    });
        }
    }

    /**
     * Static variant that uses the dialog on MainActivity.sSingleton. Unlike request, it always
     * sends the request, even when the dialog is already showing.
     */
    public static void requestServer(final String url, Map<String, String> params, Map<String, byte[]> files,
                                     final String hint, final StringTaskHandler stringTaskHandler) {
        String url_request = url.startsWith("/") ? url.substring(1) : url;
        url_request = url_request.startsWith("http") ? url_request : (sServerPrefix + url_request);
        if (hint != null) {
            MainActivity.sSingleton.showLoadingDialog(hint);
        }
        MainActivity.sSingleton.mAsyncTaskManager.request(url_request, params, files,
                new StringTaskHandler() {
                    @Override
                    public void onSuccess(String body) {
                        if (hint != null) {
                            MainActivity.sSingleton.hideLoadingDialog();
                        }
                        stringTaskHandler.onSuccess(body);
                    }

                    @Override
                    public void onNetError() {
                        if (hint != null) {
                            MainActivity.sSingleton.hideLoadingDialog();
                        }
                        stringTaskHandler.onNetError();
                    }

                    @Override
                    public void onFail() {
                        if (hint != null) {
                            MainActivity.sSingleton.hideLoadingDialog();
                        }
                        stringTaskHandler.onFail();
                    }
                });
    }

    // 输入框获取焦点并弹出键盘
    public void focusOn(EditText editText) {
        // Both focus flags are set so the field can take focus even if the layout disabled it.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService
                (INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    @Override
    public void update(Observable observable, Object data) {
        updateUI();
    }

    /**
     * Empty by default, for subclasses to refresh their views.
     */
    public void updateUI() {

    }

    /**
     * Takes the first child of the decor view, then that view's first child.
     */
    protected View getContentView() {
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        ViewGroup contentView = (ViewGroup) decorView.getChildAt(0);
        return contentView.getChildAt(0);
    }
}
