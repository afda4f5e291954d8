/*
 * Hosts a five-tab video editor (effects and filters, frames and stickers, freehand drawing,
 * captions, and music) that works on the shared Project held by BanbanApp. onCreate gathers input
 * files from a share intent or the "fileList" extra, wires views and listeners, and creates the GL
 * renderer. It also starts a background thread that copies bundled assets to storage, and
 * registers for finished downloads. Sizing the layers and opening the file or saved project wait
 * for the first window focus; the open callbacks then start preview and restore cached caption,
 * sticker and drawing layers into editable controls. Each tab switch first saves the previous
 * tab's pending layer into the VixLayerMgr as an info list plus a bitmap, and clears mVideoName so
 * sharing asks for a new save. Playback progress is polled through myHandler every 300 ms until
 * the renderer callback marks the end.
 */
package com.cysaza.qditorvix.editeffect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.media.cysaza.MyGLSurfaceView;
import com.media.cysaza.Project;
import com.media.cysaza.Project.InputFile;
import com.media.cysaza.SFConsumer;
import com.media.cysaza.VixCardInfo;
import com.media.cysaza.VixLayerMgr;
import com.media.cysaza.VixTextInfo;
import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.activity.EditProjectActivity;
import com.cysaza.qditorvix.activity.FolderSelectActivity;
import com.cysaza.qditorvix.activity.SaveActivity;
import com.cysaza.qditorvix.activity.ShareActivity;
import com.cysaza.qditorvix.activity.SoundActivity;
import com.cysaza.qditorvix.adapter.FontAdapter;
import com.cysaza.qditorvix.adapter.MusicAdapter;
import com.cysaza.qditorvix.application.BanbanApp;
import com.cysaza.qditorvix.asynctask.SearchMusicTask;
import com.cysaza.qditorvix.bean.ResInfo;
import com.cysaza.qditorvix.dialogs.SaveProjectDialog;
import com.cysaza.qditorvix.dialogs.SaveVideoDialog;
import com.cysaza.qditorvix.efsparse.EfsParser;
import com.cysaza.qditorvix.sqlite.DBService;
import com.cysaza.qditorvix.util.BitmapUtil;
import com.cysaza.qditorvix.util.CommonData;
import com.cysaza.qditorvix.util.CommonHandler;
import com.cysaza.qditorvix.util.DialogUtil;
import com.cysaza.qditorvix.util.FileUtil;
import com.cysaza.qditorvix.util.NetworkUtil;
import com.cysaza.qditorvix.util.StorageUtil;
import com.cysaza.qditorvix.util.TransformTimeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.mltframework.Profile;

/**
 * Receives clicks from every view registered in addListener and changes from six seek bars: five
 * editing bars plus the playback bar. Both callbacks route by view id.
 */
public class FiveEditActivity extends Activity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Tab indices 1 to 6 stored in currentPageIndex; MUSIC is also the filter slot passed to
     * addFilter and undo for background music.
     */
    public static final int FX = 1;
    public static final int BORDER = FX + 1; // 边框
    public static final int STICKER = BORDER + 1; // 3贴纸
    public static final int DRAWN = STICKER + 1; // 4涂鸦
    public static final int TEXT = DRAWN + 1; // 5文字
    public static final int MUSIC = TEXT + 1; // 6音乐
    private static int Record = 0;
    /**
     * Request code for SoundActivity. It equals FILE_RESULT_CODE, so onActivityResult tells the
     * two apart by result code.
     */
    private static final int SOUND = 1;
    public static String picPath;

    RelativeLayout edit_bottom;
    RelativeLayout eraser_circle;// 橡皮擦实体
    private VixLayerMgr mLayerMgr; // 绘图图层管理器
    /**
     * Taken from BanbanApp, so it outlives this screen; this activity edits it and closes it in
     * releaseRes or when opening fails.
     */
    public Project mProject;
    // 控件
    DrawView mScribbleLayer;
    LayerView mDefLayer;
    LayerView mStickerLayer;
    LayerView mWenziLayer;
    CardManager cardManager;
    BorderManager borderManager;
    FrameLayout mBaseFrame;
    /**
     * GL view whose renderer is mConsumerSurf; it stays invisible until onOpenProject runs.
     */
    MyGLSurfaceView playView;
    private ImageButton ibStart;
    /**
     * Measured once in onWindowFocusChanged and handed to every caption and sticker manager
     * created afterwards.
     */
    int top_height;// 顶层标题栏高度

    private Profile mProfile;
    SeekBar soundSeekbar;
    /**
     * Project length in seconds, refreshed after opening, after cutting, after recording and on
     * reset. Progress percentages, seek times and the time label are all computed from it.
     */
    double duration;
    TextView original_video_seek_num, background_music_seek_num;
    TextView erasersize_num;
    ImageView paintcolor_num;
    TextView paintsize_num, paintalpha_num;
    TextView tvPlayTime;// 进度时间显示
    LinearLayout linePicContainer;// 声音剪切布局
    /**
     * Measured size of the base frame. NEW_WIDTH and NEW_HEIGHT are the 4:3 video area inside it
     * and TOP_OFFSET is the band above that area, so every overlay position adds TOP_OFFSET to its
     * y value.
     */
    int SURFACE_WIDTH; // 屏幕显示宽度
    int SURFACE_HEIGHT;// 屏幕显示高度
    int NEW_WIDTH; // 屏幕显示宽度
    int NEW_HEIGHT;// 屏幕显示高度
    int TOP_OFFSET;
    private SFConsumer mConsumerSurf;
    private String mVideoName;
    SeekBar erasersize_seekbar;
    SeekBar original_video_seek;
    SeekBar background_music_seek;
    SeekBar paintsize_seekbar;
    SeekBar paintalpha_seekbar;
    FrameLayout.LayoutParams deflayer_lf;
    FrameLayout.LayoutParams wenzi_lf;
    FrameLayout.LayoutParams shouhui_lf;
    FrameLayout.LayoutParams circle_lf;
    ListView music_list;
    ListView font_list;// 字体列表
    /**
     * Starts empty; generateMusicAdapter replaces it with the list it receives, and item clicks
     * read paths from it by position.
     */
    List<String> musicLists = new ArrayList<String>();
    MusicAdapter musicAdapter;
    FontAdapter fontAdapter;
    SearchMusicTask searchMusicTask;
    List<String> fontLists;
    FxManager fxManager;
    AnimeManager animeManager;
    LvjingManager lvjingManager;
    TalkManager talkManager;
    SharedPreferences sp;
    BanbanApp mApp;
    /**
     * Message that closes the asset-loading dialog pd once the background thread has built the
     * effect menus.
     */
    public final int DISMISS = 10;// 取消对话框标记

    // 更新进度条标记
    final int SCENE_CHANGED = 2;
    /**
     * Set from the "openProject" extra. It chooses openProjectAsync over openFilesAsync and makes
     * sharing read the video path from the project's .info file.
     */
    boolean isOpenProject = false;

    private float slide_x; // 横向滑动距离
    /**
     * Set whenever the caption layer changes and cleared once saveTextCache has rendered it, so
     * leaving the tab re-renders only when something changed. needSaveCard does the same for
     * stickers.
     */
    boolean needSaveWenzi = true; // 是否需要保存文字
    boolean needSaveCard = true; // 是否需要保存图片
    private Project.IOpenResult openAsyncImpl;
    float lastseektime;
    /**
     * Written by playCallBack when the renderer reports event 1 and read by updateSeekBar's
     * polling loop, which then pins the bar to the end and schedules the rewind.
     */
    boolean isPlayFinished;
    String currentLanguage;
    private boolean isSameLanguage;
    String extractPath;
    ResInfo extractResInfo;

    // 播放回调，播放结束时置位
    private SFConsumer.Callback playCallBack = new SFConsumer.Callback() {
        @Override
        public void onNotify(int event, int extra1, int extra2) {
            // Only event 1 is handled; other events and both extra values are ignored.
            if (event == 1) {
                isPlayFinished = true;
            }
        }
    };

    // 播放结束后回到起点
    private Runnable finishPlayRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs one second after updateSeekBar sees the end flag. It rewinds to 0, resets the
            // bar and the flag, and redraws the label as 00:00 against the total.
            mProject.seek(0);
            soundSeekbar.setProgress(0);
            isPlayFinished = false;
            String totalTimeStr = TransformTimeUtil.transformSecond2Minute(
                    (int) duration, false);
            String playTime = String.format(
                    getString(R.string.play_total_time), "00:00",
                    totalTimeStr);
            tvPlayTime.setText(playTime);
            // The play button returns only when the project reports paused.
            if (mProject.is_paused()) {
                ibStart.setVisibility(View.VISIBLE);
            }
        }
    };

    // 贴纸操作
    float current_scale = 0;

    /**
     * Order matters: saveTextInfo writes captions in list order, and onBringToFont moves a caption
     * to the end so it is written last.
     */
    List<WenziManager> mTextCtrls = new ArrayList<WenziManager>();// 添加过文字的过程数组
    /**
     * Same ordering rule for stickers through saveStickerInfo and the sticker onBringToFont.
     */
    List<CardImageManager> mCardCtrls = new ArrayList<CardImageManager>(); // 添加过贴纸的过程数组

    /**
     * Request code for FolderSelectActivity when picking music. It has the same value, 1, as
     * SOUND.
     */
    public static final int FILE_RESULT_CODE = 1;// 打开文件返回码
    /**
     * Request code for EditProjectActivity. Any return from it refreshes the total duration shown.
     */
    private static final int EDIT = 2; // 编辑
    ArrayList<InputFile> inputFileList; // 要打开的文件列表
    /**
     * Read from the "transition" extra with a default of true and passed unchanged to
     * openFilesAsync.
     */
    boolean transition; // 是否添加转场效果
    ProgressDialog pdOpenFile, pdOpenProject;
    FrameLayout.LayoutParams sticker_lf;

    CardImageManager mCurCardCtrl; // 当前贴纸管理器
    WenziManager mCurTextCtrl;

    /**
     * Stays 0 until the first setFxClick. No tab uses 0, so saveCurTSK saves nothing on that first
     * call and getLayerView returns null.
     */
    int currentPageIndex = 0; // 底部导航当前索引，取值见FX~MUSIC
    ColorManager colorManager; // 颜色控件
    /**
     * True until the first window focus has sized the layers and started opening. It keeps that
     * work from repeating on later focus changes.
     */
    boolean initWidgetSize = true;
    /**
     * Colour chosen through ColorManager. It is shared by the caption and drawing tabs and reset
     * to that tab's default when a different tab is entered.
     */
    int mCtrlColor;// 当前控件颜色

    /**
     * Built with the no-argument constructor during construction on the main thread, so messages
     * run there. SCENE_CHANGED drives the progress poll and DISMISS closes the loading dialog.
     */
    public Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SCENE_CHANGED: // 更新进度条
                updateSeekBar();
                break;
            case DISMISS: // 关闭加载对话框
                // pd stays null if no tab button was pressed while assets were still loading.
                if (pd != null) {
                    pd.dismiss();
                }
                break;
            default:
                break;
            }
        }
    };

    // 素材下载完成后解析
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only "download_finish" is registered, but the action is still checked. The extras
            // carry the downloaded ResInfo and the folder the file was saved to.
            if (intent.getAction().equals("download_finish")) {
                ResInfo resInfo = (ResInfo) intent.getSerializableExtra("resInfo");
                String tempSavePath = intent.getStringExtra("savePath");
                parseEfsFile(resInfo, tempSavePath);
                Log.i("border", "parse border");
            }
        }
    };
    /**
     * Copies bundled assets and fills the tab menus. Tab buttons check isAlive to decide whether
     * to show the waiting dialog.
     */
    public Thread downloadThread;
    DisplayMetrics dm;

    float screenDensity;
    /**
     * Cancelable loading dialog shown by tab buttons while downloadThread is alive, and closed by
     * the DISMISS message.
     */
    ProgressDialog pd;

    EasyTracker easyTracker;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_fiveedit);
        easyTracker = EasyTracker.getInstance(this);
        mApp = (BanbanApp) getApplication(); // 全局变量
        screenDensity = mApp.getScreenDensity();
        // Sharing starts disabled, and the project starts as not newly saved, for each editing
        // session.
        mApp.isShareEnabled = false;
        mProject = mApp.getmProject();// 获取project
        mProject.mNewSaved = false;
        mLayerMgr = mProject.getLayerMgr(); // 获取图层管理器
        // When the locale country differs from the stored one, every asset copy method rebuilds
        // its folder even if it already holds files.
        isSameLanguage = mApp.isTheSameLanguage(mApp.currentLocale.getCountry());
        // Maps the locale to one of five codes: ja, ko, cn for zh with country CN, tw for any
        // other zh, and en for everything else. For example zh-HK gives tw and fr gives en.
        if (mApp.currentLocale.getLanguage().equals("ja")){
            currentLanguage = "ja";
        }else if (mApp.currentLocale.getLanguage().equals("ko")){
            currentLanguage = "ko";
        }else if (mApp.currentLocale.getLanguage().equals("zh")){
            if (mApp.currentLocale.getCountry().toLowerCase().equals("cn")){
                currentLanguage = "cn";
            }else {
                currentLanguage = "tw";
            }
        }else {
            currentLanguage = "en";
        }
        // 获取数据
        Intent intent = getIntent();
        // A single-file share carries one Uri in EXTRA_STREAM and a multi-file share a list; each
        // Uri is turned into a path tagged "none". Any other launch expects a serialized InputFile
        // list under "fileList".
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) { // 选择单个文件时
            inputFileList = new ArrayList<InputFile>();
            Uri videoUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            inputFileList.add(new InputFile(FileUtil.getUriPath(this,
                    videoUri), "none"));
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) { // 选择多个文件时
            inputFileList = new ArrayList<InputFile>();
            ArrayList<Uri> videoUris = intent
                    .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            for (int i = 0; i < videoUris.size(); i++) {
                Uri uri = videoUris.get(i);
                inputFileList.add(new InputFile(FileUtil.getUriPath(this, uri),
                        "none"));
            }
        } else {

            inputFileList = (ArrayList<InputFile>) intent
                    .getSerializableExtra("fileList");// 要打开的文件列表
        }
        // 是否添加转场效果
        transition = intent.getBooleanExtra("transition", true);

        isOpenProject = intent.getBooleanExtra("openProject", false);

        // A saved project arrives with its name; a new edit gets a generated default name.
        mProject.mName = intent.getStringExtra("projectName");// 若打开已保存工程,获取已保存工程name
        if (TextUtils.isEmpty(mProject.mName)) {
            mProject.mName = StorageUtil.constructProjectDefaultName();
        }
        // With nothing to open, the activity ends before views, listeners, the renderer or the
        // receiver are set up. onDestroy's null checks and the try around unregisterReceiver allow
        // for that state.
        if (inputFileList == null || inputFileList.size() == 0) {
            finish();
            return;
        }

        initView();// 初始化控件
        addListener();// 添加监听

        // 获取底部特效集合,提前加载到SD卡
        downloadThread = new Thread() {
            @Override
            public void run() {
                try {
                    // The managers are built before the copies because each save method posts a
                    // call to its manager's menu builder onto the main thread.
                    animeManager = new AnimeManager(FiveEditActivity.this,
                            screenDensity);
                    borderManager = new BorderManager(FiveEditActivity.this,
                            screenDensity);
                    cardManager = new CardManager(FiveEditActivity.this,
                            screenDensity);
                    fxManager = new FxManager(FiveEditActivity.this,
                            screenDensity);
                    lvjingManager = new LvjingManager(FiveEditActivity.this,
                            screenDensity);
                    talkManager = new TalkManager(FiveEditActivity.this,
                            screenDensity);
                    // Any copy may throw on a missing asset or a short name array. The catch below
                    // then skips the remaining copies, the menu setup post and the mUpgrade reset.
                    saveAnimes();
                    saveFrames();
                    savePictures();
                    saveTalks();
                    saveMusics();
                    // Posted after every save method has posted its own menu work, so it runs
                    // last. It fills the filter and effect menus and then closes any waiting
                    // dialog.
                    myHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                lvjingManager.setFxBottom();
                                fxManager.setFxBottom();
                                myHandler.sendEmptyMessage(DISMISS);
                            } catch (Exception e) {

                            }
                        }
                    });
                    // Cleared only after every copy succeeded, so a failed run copies everything
                    // again on the next launch.
                    mApp.mUpgrade = false;
                } catch (Exception e) {
                }
            }
        };

        // 加载文件
        openAsyncImpl = new Project.IOpenResult() {

            // 打开工程成功
            @Override
            public void openProjectSuccess() {
                // Each callback dismisses its dialog directly but hands label and view updates to
                // runOnUiThread.
                pdOpenProject.dismiss();
                // The duration is cast to whole seconds before formatting, so 125.7 s is shown as
                // 125 s against the starting 00:00.
                duration = mProject.duration();
                String totalTimeStr = TransformTimeUtil
                        .transformSecond2Minute((int) duration, false);
                final String playTime = String.format(
                        getString(R.string.play_total_time), "00:00",
                        totalTimeStr);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        tvPlayTime.setText(playTime);
                        onOpenProject();
                    }
                });

            }

            // 打开工程失败
            @Override
            public void openProjectFailure(int errCode) {
                pdOpenProject.dismiss();
                String errCause = "";
                // Codes -1 to -3 map to specific causes. Any other code leaves the cause empty
                // inside the formatted message.
                switch (errCode) {
                case -1:
                    errCause = getString(R.string.project_err_one);
                    break;
                case -2:
                    errCause = getString(R.string.project_err_two);
                    break;
                case -3:
                    errCause = getString(R.string.project_err_three);
                    break;

                default:
                    break;
                }
                final String failureMsg = String.format(
                        getString(R.string.open_project_failure_msg),
                        errCause);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        new AlertDialog.Builder(FiveEditActivity.this)
                                .setTitle(R.string.open_project_failure_title)
                                .setMessage(failureMsg)
                                .setPositiveButton(R.string.determine,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // Closes the half-opened project before leaving the
                                                // editor.
                                                dialog.dismiss();
                                                closeProject();
                                                finish();
                                            }
                                        }).show();
                    }
                });

            }

            // 创建工程成功
            @Override
            public void openFileSuccess() {
                // Opening raw files ends in the same onOpenProject path as opening a saved
                // project.
                pdOpenFile.dismiss();
                duration = mProject.duration();
                String totalTimeStr = TransformTimeUtil
                        .transformSecond2Minute((int) duration, false);
                final String playTime = String.format(
                        getString(R.string.play_total_time), "00:00",
                        totalTimeStr);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        tvPlayTime.setText(playTime);
                        onOpenProject();// 添加文件成功
                    }
                });
            }

            // 创建工程失败,如文件打不开...就会回调这个
            @Override
            public void openFileFailure() {
                pdOpenFile.dismiss();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        new AlertDialog.Builder(FiveEditActivity.this)
                                .setTitle(R.string.open_file_failure_title)
                                .setMessage(R.string.open_file_failure_msg)
                                .setPositiveButton(R.string.determine,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                                closeProject();
                                                finish();
                                            }
                                        }).show();
                    }
                });
            }
        };

        // Sizes the player to the full display width at 4:3, for example 1080 wide gives 810 high.
        // onWindowFocusChanged later derives the same ratio from the measured frame.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) playView.getLayoutParams();
        lp.width = width;
        lp.height = width * 3 / 4;
        playView.setLayoutParams(lp);
        // The layout params are kept so the tab methods can later set their margins to TOP_OFFSET.
        deflayer_lf = (FrameLayout.LayoutParams) mDefLayer.getLayoutParams();
        wenzi_lf = (FrameLayout.LayoutParams) mWenziLayer.getLayoutParams();
        shouhui_lf = (FrameLayout.LayoutParams) mScribbleLayer
                .getLayoutParams();
        circle_lf = (FrameLayout.LayoutParams) eraser_circle.getLayoutParams();
        sticker_lf = (FrameLayout.LayoutParams) mStickerLayer.getLayoutParams();

        // Labels start from the layout's initial progress values; paint alpha is shown as a
        // percentage.
        paintsize_num.setText(paintsize_seekbar.getProgress() + "");
        paintalpha_num.setText(paintalpha_seekbar.getProgress() + "%");
        erasersize_num.setText(erasersize_seekbar.getProgress() + "");
        original_video_seek_num.setText(original_video_seek.getProgress() + "");
        background_music_seek_num.setText(background_music_seek.getProgress()
                + "");// 音量后面的数值

        // Looked up after initView; pause and play show or hide it from then on.
        ibStart = (ImageButton) findViewById(R.id.ib_start_preview);
        ibStart.setOnClickListener(this);
        // The renderer must exist before opening starts in onWindowFocusChanged, because
        // onOpenProject starts preview on mConsumerSurf.
        initJNIService();// 初始化JNI相关,设置播放回调

        // Asset copying runs in the background while the layout is measured and the project opens.
        downloadThread.start();
        // 获取SharedPreferences信息
        sp = getSharedPreferences("banban", MODE_PRIVATE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("download_finish");
        // From Android 13 a runtime receiver must state its export mode. RECEIVER_NOT_EXPORTED
        // keeps it from receiving other apps' broadcasts; older versions register without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The renderer may not exist when onCreate finished early.
        if (mConsumerSurf != null) {
            mConsumerSurf.delete();
        }
        // Unless save or share was used, temporary editing files are removed. Otherwise the flag
        // is reset for the next editing session.
        if (!mApp.isSaveClicked) { // 没有保存和分享时
            deleteEditPns(); // 清空编辑过程文件夹
        } else {
            mApp.isSaveClicked = false;
        }
        try {
            // Throws when onCreate returned before registering, so the error is caught and logged.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        releaseRes();
    }

    /**
     * 释放资源
     */
    private void releaseRes() {
        // Effects are cleaned before the project is closed.
        mProject.cleanEffects();// 释放特效资源
        closeProject();

        // mScribbleLayer is null only when onCreate ended before initView, in which case no views
        // or managers exist to release.
        if (mScribbleLayer != null) {
            mScribbleLayer.finalize();
            mBaseFrame.removeAllViews();
            mDefLayer.removeAllViews();
            mWenziLayer.removeAllViews();
            mScribbleLayer.removeAllViews();
            mStickerLayer.removeAllViews();
            if (animeManager != null)
                animeManager.releaseRes();
            if (fxManager != null)
                fxManager.releaseRes();
            if (lvjingManager != null)
                lvjingManager.releaseRes();
            if (cardManager != null)
                cardManager.releaseRes();
            if (borderManager != null)
                borderManager.releaseRes();
            if (talkManager != null)
                talkManager.releaseRes();
        }
        // Managers are dropped even if the loader thread never created them.
        animeManager = null;
        fxManager = null;
        lvjingManager = null;
        cardManager = null;
        borderManager = null;
        talkManager = null;
        if (inputFileList != null) {
            inputFileList.clear();
            inputFileList = null;
        }
        // Captions are detached from their views and their list cleared, while stickers are only
        // deselected here.
        removeAllTextCtrl();
        releaseAllCard();
        musicLists.clear();
        if (fontLists != null) {
            fontLists.clear();
            fontLists = null;
        }
    }

    /**
     * Does nothing without a project. It is called on open failures and from releaseRes.
     */
    public void closeProject() {
        if (mProject != null) {
            mProject.close();
        }
    }

    /**
     * 删除编辑过程文件夹
     */
    public void deleteEditPns() {
        // 清除temp文件
        File projectPath = new File(StorageUtil.TEMP_PATH);
        // Only the direct entries of TEMP_PATH are deleted. listFiles returns null when the folder
        // is missing, which skips the loop, and File.delete removes a folder only when it is
        // empty.
        File[] files = projectPath.listFiles();
        if (files != null) {
            for (File tempFile : files) {
                if (tempFile != null) {
                    tempFile.delete();
                }
            }
        }
    }

    /**
     * Removes a file or a whole folder tree depth first, children before their folder, since a
     * folder must be empty to delete. It overloads Activity.deleteFile(String) by taking a File
     * instead.
     */
    private void deleteFile(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    this.deleteFile(files[i]);
                }
                file.delete();
            }
        }
    }

    /**
     * 将默认边框的图片保存到sd上
     *
     * @throws Exception
     */
    private void saveFrames() throws Exception {
        // Copies only when the folder is missing or empty, after an upgrade, or after the locale
        // country changed; otherwise the stored files are reused.
        File frame_dir = new File(StorageUtil.FRAME_ROOT_PATH);
        if (frame_dir.listFiles() == null || frame_dir.listFiles().length == 0
                || mApp.mUpgrade || !isSameLanguage) {// 下一次不需要再次复制
            // The old folder is removed before copying, so file names follow the current
            // language's name array.
            deleteFile(frame_dir);
            if (!frame_dir.exists()) {
                frame_dir.mkdirs();
            }
            // The i-th asset is saved under entry i + 1 of frame_names. The array therefore needs
            // one more entry than there are assets, and its first entry names no file.
            String filesets[] = getResources().getAssets().list("frames");// 得到frames下面的图片名字数组
            // 将边框图片复制进sd卡
            for (int i = 0; i < filesets.length; i++) {
                InputStream inputStream = getResources().getAssets().open(
                        "frames/" + filesets[i]);
                BitmapUtil.saveInputStreamToSdcard(inputStream,
                        StorageUtil.FRAME_ROOT_PATH, getResources()
                                .getStringArray(R.array.frame_names)[i + 1]
                                + ".png");
            }
        }
        // Posted after the copy check, whether or not files were copied, so the border menu is
        // built on the main thread from the folder's contents.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    borderManager.setFrameBottom();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 将默认贴纸的图片保存到sd上
     *
     * @throws Exception
     */
    private void savePictures() throws Exception {
        File picture_dir = new File(StorageUtil.PICTURE_ROOT_PATH);
        // Same rebuild rule as saveFrames: missing or empty folder, upgrade, or a changed locale
        // country.
        if (picture_dir.listFiles() == null
                || picture_dir.listFiles().length == 0 || mApp.mUpgrade || !isSameLanguage) {// 下一次不需要再次复制
            deleteFile(picture_dir);
            if (!picture_dir.exists()) {
                picture_dir.mkdirs();
            }
            String filesets[] = getResources().getAssets().list("pictures");// 得到pictures下面的图片名字数组
            // 将贴纸图片复制进sd卡
            for (int i = 0; i < filesets.length; i++) {
                InputStream inputStream = getResources().getAssets().open(
                        "pictures/" + filesets[i]);
                // Unlike frames, sticker names use entry i of picture_names, starting from the
                // array's first entry.
                BitmapUtil.saveInputStreamToSdcard(inputStream,
                        StorageUtil.PICTURE_ROOT_PATH, getResources()
                                .getStringArray(R.array.picture_names)[i]
                                + ".png");
            }
        }
        // Builds the sticker menu on the main thread after the copy check.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    cardManager.setCardBottom();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 将talks保存到sd卡
     *
     * @throws Exception
     */
    private void saveTalks() throws Exception {
        File talk_dir = new File(StorageUtil.TALK_ROOT_PATH);
        // Same rebuild rule as the other asset folders.
        if (talk_dir.listFiles() == null || talk_dir.listFiles().length == 0
                || mApp.mUpgrade || !isSameLanguage) {// 下一次不需要再次复制
            deleteFile(talk_dir);
            if (!talk_dir.exists()) {
                talk_dir.mkdirs();
            }
            String filesets[] = getResources().getAssets().list("talks");
            // 将字幕图片复制进sd卡
            for (int i = 0; i < filesets.length; i++) {
                InputStream inputStream = getResources().getAssets().open(
                        "talks/" + filesets[i]);
                // Caption backgrounds are named from entry i + 1 of talk_names, like frames.
                BitmapUtil.saveInputStreamToSdcard(inputStream,
                        StorageUtil.TALK_ROOT_PATH, getResources()
                                .getStringArray(R.array.talk_names)[i + 1]
                                + ".png");
            }
        }
        // Builds the caption background menu on the main thread.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    talkManager.setTalkBottom();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 将默认动画的图片保存到sd上
     *
     * @throws Exception
     */
    private void saveAnimes() throws Exception {
        File anime_dir = new File(StorageUtil.ANIME_ROOT_PATH);
        if (anime_dir.listFiles() == null || anime_dir.listFiles().length == 0
                || mApp.mUpgrade || !isSameLanguage) {// 下一次不需要再次复制
            deleteFile(anime_dir);
            if (!anime_dir.exists()) {
                anime_dir.mkdirs();
            }
            // Each animation is a subfolder of assets/animes. Only the folder is renamed, from
            // anime_names entry i + 1; its frame files keep their asset names.
            String filesets[] = getResources().getAssets().list("animes");// 得到animes下面的图片文件夹名字数组
            // 将所有图片复制进sd卡
            for (int i = 0; i < filesets.length; i++) {
                File file = new File(StorageUtil.ANIME_ROOT_PATH + "/"
                        + getResources().getStringArray(R.array.anime_names)[i + 1]);
                if (!file.exists()) {
                    // mkdir creates a single level, and its parent ANIME_ROOT_PATH already exists.
                    file.mkdir();
                }
                String animeNames[] = getResources().getAssets().list(
                        "animes/" + filesets[i]); // 得到某个动画图片名字数组
                for (int k = 0; k < animeNames.length; k++) {
                    InputStream inputStream = getResources().getAssets().open(
                            "animes/" + filesets[i] + "/" + animeNames[k]);
                    BitmapUtil.saveInputStreamToSdcard(inputStream,
                            StorageUtil.ANIME_ROOT_PATH + "/" + getResources()
                                    .getStringArray(R.array.anime_names)[i + 1],
                            animeNames[k]);
                }
            }
        }
        // Builds the animation menu on the main thread after the copy check.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    animeManager.setAnimeBottom();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 将默认音乐保存到sd上
     *
     * @throws Exception
     */
    private void saveMusics() throws Exception {
        File music_dir = new File(StorageUtil.MUSIC_ROOT_PATH);
        // Music files are saved as .mp3 named by music_names entry i. No menu is posted here; the
        // music list is filled when the local music button starts SearchMusicTask.
        if (music_dir.listFiles() == null || music_dir.listFiles().length == 0 || mApp.mUpgrade || !isSameLanguage) {// 下一次不需要再次复制
            deleteFile(music_dir);
            if (!music_dir.exists()) {
                music_dir.mkdirs();
            }
            String filesets[] = getResources().getAssets().list("musics");
            // 将音频文件复制进sd卡
            for (int i = 0; i < filesets.length; i++) {
                InputStream inputStream = getResources().getAssets().open(
                        "musics/" + filesets[i]);
                BitmapUtil.saveInputStreamToSdcard(inputStream,
                        StorageUtil.MUSIC_ROOT_PATH, getResources()
                                .getStringArray(R.array.music_names)[i] + ".mp3");
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once, on the first focus change, because the frame's measured size is zero before
        // layout. Example: a 720 x 1000 frame gives a 720 x 540 video area and a TOP_OFFSET of
        // 230.
        if (initWidgetSize) {
            SURFACE_WIDTH = mBaseFrame.getMeasuredWidth();
            SURFACE_HEIGHT = mBaseFrame.getMeasuredHeight();
            // 宽高比4:3
            NEW_WIDTH = SURFACE_WIDTH;
            NEW_HEIGHT = SURFACE_WIDTH * 3 / 4;
            TOP_OFFSET = (SURFACE_HEIGHT - NEW_HEIGHT) / 2;
            // Keeps the area below the video at least as tall as the band above it.
            edit_bottom.setMinimumHeight(TOP_OFFSET);// 设置基底最小高度
            // Stored for caption and sticker managers created later.
            top_height = findViewById(R.id.top_save).getMeasuredHeight();
            RelativeLayout luct = (RelativeLayout) findViewById(R.id.lucu_top);// 声音波形布局
            FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams) luct.getLayoutParams();
            View mcut = findViewById(R.id.cut);
            int cutHeight = mcut.getHeight();
            parms.leftMargin = 0;
            // This centres the waveform strip in the band above the video area using the cut
            // button's height. TOP_OFFSET 195 and cutHeight 95 give a margin of 50.
            parms.topMargin = (TOP_OFFSET - cutHeight) / 2;
            luct.setLayoutParams(parms);
            luct.setVisibility(View.VISIBLE);
            // Layers are created at the video area's size before opening, because the open
            // callbacks restore cached layers into them.
            mLayerMgr.createLayers(NEW_WIDTH, NEW_HEIGHT, Project.PxFormat);
            mScribbleLayer.createLayer(NEW_WIDTH, NEW_HEIGHT);
            // The saved-project flag picks the open path; both paths report through openAsyncImpl.
            if (isOpenProject) {
                openProject();// 打开已保存工程
            } else {
                openFile(); // 打开文件添加转场效果
            }
            initWidgetSize = false;
        }
    }

    private void onOpenProject() {
        // The player stays invisible until this point, so nothing is shown while opening.
        playView.setVisibility(View.VISIBLE);// 展示播放器
        // 创建特效表
        mProject.buildFxSL();
        // 启动渲染器
        mProject.startPreview(mConsumerSurf);
        // Restores captions, drawing and stickers from the layer manager into editable controls,
        // then rebuilds the animation and frame caches and redraws every layer.
        loadTextInfo(); // 加载文字到编辑状态
        loadScribbleCache(); // 读取手绘cache
        loadStickerInfo(); // 加载贴纸到编辑状态
        mLayerMgr.makeAnimeCache(); // 添加动画到渲染池
        mLayerMgr.makeFrameCache(); // 添加边框到渲染池
        mLayerMgr.compAllChanged(); // 重绘所有层
        // Editing starts on the effects tab.
        setFxClick();
    }

    /**
     * 每次初始化新项目时要做的事情
     */
    private void initJNIService() {
        // The profile comes from the application and is shared with the project.
        mProfile = mApp.getmProfile();
        mConsumerSurf = new SFConsumer(playView, playCallBack, mProfile);
        playView.setRenderer(mConsumerSurf);
        // Frames are drawn only on request, which is why filter changes call requestRender.
        playView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);// 默认值是连续模式
    }

    /**
     * 打开文件
     */
    private void openFile() {
        // The dialog is dismissed by whichever openAsyncImpl file callback fires.
        pdOpenFile = ProgressDialog.show(this, getString(R.string.wait_title_toast), getString(R.string.wait_file_msg_toast));
        mProject.openFilesAsync(inputFileList.toArray(new InputFile[inputFileList.size()]), transition, openAsyncImpl);
    }

    /**
     * 打开工程
     */
    private void openProject() {
        pdOpenProject = ProgressDialog.show(this, getString(R.string.wait_title_toast), getString(R.string.wait_project_msg_toast));
        // Saved projects are looked up by name under PROJECT_PATH.
        mProject.openProjectAsync(StorageUtil.PROJECT_PATH, mProject.mName, openAsyncImpl);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // All four overlay views share the same VixLayerMgr; the drawing view also gets this
        // activity as its context.
        mBaseFrame = (FrameLayout) findViewById(R.id.frame);
        mDefLayer = (LayerView) findViewById(R.id.deflayer);
        mDefLayer.setLayerView(mLayerMgr);
        mStickerLayer = (LayerView) findViewById(R.id.card_frame);
        mStickerLayer.setLayerView(mLayerMgr);
        mWenziLayer = (LayerView) findViewById(R.id.wenzi_frame);
        mWenziLayer.setLayerView(mLayerMgr);
        mScribbleLayer = (DrawView) findViewById(R.id.drawview);
        mScribbleLayer.setLayerView(mLayerMgr);
        mScribbleLayer.setContext(this);

        paintsize_num = (TextView) this.findViewById(R.id.paintsize_num);
        paintalpha_num = (TextView) this.findViewById(R.id.paintalpha_num);
        erasersize_num = (TextView) this.findViewById(R.id.erasersize_num);
        original_video_seek_num = (TextView) this
                .findViewById(R.id.original_video_seek_num);
        background_music_seek_num = (TextView) this
                .findViewById(R.id.background_music_seek_num);
        paintsize_seekbar = (SeekBar) this.findViewById(R.id.paintsize_seekbar);
        paintalpha_seekbar = (SeekBar) this
                .findViewById(R.id.paintalpha_seekbar);
        erasersize_seekbar = (SeekBar) this
                .findViewById(R.id.erasersize_seekbar);
        original_video_seek = (SeekBar) this
                .findViewById(R.id.original_video_seek);
        background_music_seek = (SeekBar) this
                .findViewById(R.id.background_music_seek);
        paintcolor_num = (ImageView) this.findViewById(R.id.paintcolor_num);
        music_list = (ListView) this.findViewById(R.id.music_list);
        font_list = (ListView) this.findViewById(R.id.font_list);
        playView = (MyGLSurfaceView) findViewById(R.id.surfaceview);
        // The player and the waveform strip stay hidden until sizing and opening are done.
        playView.setVisibility(View.INVISIBLE);
        tvPlayTime = (TextView) findViewById(R.id.play_total_time);
        soundSeekbar = (SeekBar) findViewById(R.id.sound_seekbar);
        linePicContainer = (LinearLayout) findViewById(R.id.linear_pic_container);
        edit_bottom = (RelativeLayout) findViewById(R.id.edit_bottom);
        eraser_circle = (RelativeLayout) findViewById(R.id.eraser_circle);

        findViewById(R.id.top_ok).setVisibility(View.VISIBLE);

        RelativeLayout luct = (RelativeLayout) findViewById(R.id.lucu_top);// 声音波形布局
        luct.setVisibility(View.INVISIBLE);

    }

    /**
     * 添加监听
     */
    private void addListener() {
        // Every button routes to onClick and every seek bar to the SeekBar callbacks, all
        // implemented by this activity.
        findViewById(R.id.top_back).setOnClickListener(this);
        findViewById(R.id.top_ok).setOnClickListener(this);
        findViewById(R.id.top_share).setOnClickListener(this);
        findViewById(R.id.top_init).setOnClickListener(this);
        findViewById(R.id.top_previous).setOnClickListener(this);
        findViewById(R.id.top_save).setOnClickListener(this);
        findViewById(R.id.paint_style).setOnClickListener(this);
        findViewById(R.id.paint_color).setOnClickListener(this);
        findViewById(R.id.paint_eraser).setOnClickListener(this);
        findViewById(R.id.wenzi_color).setOnClickListener(this);
        findViewById(R.id.wenzi_font).setOnClickListener(this);
        findViewById(R.id.fx).setOnClickListener(this);
        findViewById(R.id.biankuang).setOnClickListener(this);
        findViewById(R.id.shouhui).setOnClickListener(this);
        findViewById(R.id.wenzi).setOnClickListener(this);
        findViewById(R.id.yinyue).setOnClickListener(this);
        findViewById(R.id.no_music).setOnClickListener(this);
        findViewById(R.id.original_music).setOnClickListener(this);
        findViewById(R.id.local_music).setOnClickListener(this);
        findViewById(R.id.select_music_path).setOnClickListener(this);
        findViewById(R.id.voice_set).setOnClickListener(this);
        findViewById(R.id.color_select_close).setOnClickListener(this);
        findViewById(R.id.color_choose_close).setOnClickListener(this);
        findViewById(R.id.effect_lvjing).setOnClickListener(this);
        findViewById(R.id.effect_fx).setOnClickListener(this);
        findViewById(R.id.effect_anime).setOnClickListener(this);
        findViewById(R.id.frame_border).setOnClickListener(this);
        findViewById(R.id.frame_card).setOnClickListener(this);
        findViewById(R.id.wenzi_border).setOnClickListener(this);
        paintsize_seekbar.setOnSeekBarChangeListener(this);
        paintalpha_seekbar.setOnSeekBarChangeListener(this);
        erasersize_seekbar.setOnSeekBarChangeListener(this);
        original_video_seek.setOnSeekBarChangeListener(this);
        background_music_seek.setOnSeekBarChangeListener(this);
        findViewById(R.id.project_file).setOnClickListener(this);
        findViewById(R.id.video_file).setOnClickListener(this);
        playView.setOnClickListener(this);
        findViewById(R.id.luzhi).setOnClickListener(this);
        findViewById(R.id.cut).setOnClickListener(this);
        soundSeekbar.setOnSeekBarChangeListener(this);

    }

    /**
     * 设置橡皮擦实体是否可见
     *
     * @param flag
     */
    public void setEraserCircleVisiable(boolean flag) {
        // Shows or hides the eraser preview circle.
        if (flag) {
            eraser_circle.setVisibility(View.VISIBLE);
        } else {
            eraser_circle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 设置橡皮擦实体位置
     *
     * @param x
     * @param y
     */
    public void setEraserCircleLocation(float x, float y) {
        // Centres the circle on the touch point. y is in layer coordinates, so TOP_OFFSET moves it
        // into the frame: a 60-pixel circle at (100, 50) with offset 230 spans 70 to 130 across
        // and 250 to 310 down.
        int l = (int) x - eraser_circle.getWidth() / 2;
        int t = (int) y - eraser_circle.getHeight() / 2 + TOP_OFFSET;
        int r = (int) x + eraser_circle.getWidth() / 2;
        int b = (int) y + eraser_circle.getHeight() / 2 + TOP_OFFSET;
        eraser_circle.layout(l, t, r, b);
    }

    /**
     * 调整橡皮擦大小
     *
     * @param progress
     */
    public void startScale(int progress) {
        // Makes the preview circle progress pixels square and keeps it centred in the video area.
        // For 60 the margins are NEW_WIDTH / 2 - 30 and NEW_HEIGHT / 2 - 30 + TOP_OFFSET.
        circle_lf.height = progress;
        circle_lf.width = progress;
        circle_lf.leftMargin = NEW_WIDTH / 2 - progress / 2;
        circle_lf.topMargin = NEW_HEIGHT / 2 - progress / 2 + TOP_OFFSET;
        eraser_circle.setLayoutParams(circle_lf);
    }

    /**
     * 添加特效滤镜
     *
     * @param idx
     *            特效索引，0为无特效
     */
    public void addFxFilter(int idx) {
        // Index 0 passes null to doAddFxFilter; any other index looks up its name in fx_types.
        pause(true);
        mVideoName = "";
        // 获取特效名字
        String s = null;
        if (idx == 0) {
            s = null;
        } else {
            s = CommonData.fx_types[idx];
        }
        mProject.doAddFxFilter(s);
        // Needed because the view renders only on request.
        mConsumerSurf.requestRender();
    }

    /**
     * 添加滤镜滤镜
     *
     * @param idx
     *            滤镜索引，0为无滤镜
     */
    public void addLvjingFilter(int idx) {
        // Same as addFxFilter, but names come from lvjing_types; both go through doAddFxFilter.
        pause(true);
        mVideoName = "";
        String s = null;
        if (idx == 0) {
            s = null;
        } else {
            s = CommonData.lvjing_types[idx];
        }
        mProject.doAddFxFilter(s);
        mConsumerSurf.requestRender();
    }

    /**
     * 添加边框
     *
     * @param path
     *            边框图片路径
     */
    void addFrame(String path) {
        // Hides the play button, stores the frame in the layer manager and redraws the default
        // layer.
        pause(false);
        mVideoName = "";
        mLayerMgr.doSaveFrameLayer(path);
        mDefLayer.invalidate();
    }

    /**
     * 添加字幕
     *
     * @param filePath
     *            字幕背景图片路径
     */
    void addTalk(String filePath) {
        pause(false);
        mVideoName = "";
        // Without a selected caption, the others are deselected and a new one is created with
        // placeholder text, the picked background and the current colour. Otherwise only the
        // selected caption's background changes.
        if (mCurTextCtrl == null) {
            releaseAllTextCtrl();
            mCurTextCtrl = createNewWenzi(getString(R.string.please_input),
                    filePath, mCtrlColor);
            mTextCtrls.add(mCurTextCtrl);
        } else {
            mCurTextCtrl.setBackground(filePath);
        }
        // Marks the caption layer to be rendered again when the tab is left.
        needSaveWenzi = true;
    }

    private WenziManager createNewWenzi(String text, String filePath, int color) {
        // Offsets and the video-area size are set before addText builds the caption.
        WenziManager item = new WenziManager(this, screenDensity, text);
        item.setTopOffset(TOP_OFFSET);
        item.setTopHeight(top_height);
        item.setNewSize(NEW_WIDTH, NEW_HEIGHT);
        item.addText(filePath);
        item.setTextColor(color);
        return item;
    }

    /**
     * 根据文字信息，新建相应的文字管理器
     *
     * @param info
     *            文字信息
     * @return 文字管理器实例
     */
    private WenziManager createNewWenzi(VixTextInfo info) {
        // Rebuilds a caption from stored info: text, background and colour first, then font and
        // the saved transform.
        WenziManager item = createNewWenzi(info.mText, info.mBgImage,
                info.mColor);
        item.setTextFont(info.mFont);
        item.resetTransform(info);
        return item;
    }

    /**
     * 添加贴纸
     *
     * @param filePath
     *            贴纸图片路径
     */
    void addCardImage(String filePath) {
        pause(false);
        mVideoName = "";
        // A new sticker is created only when none is selected. The picked image then becomes the
        // background of the selected or new sticker.
        if (mCurCardCtrl == null) {
            releaseAllCard();
            mCurCardCtrl = createNewCard();
            mCardCtrls.add(mCurCardCtrl);
        }
        mCurCardCtrl.setBackground(filePath);
        needSaveCard = true;
    }

    private CardImageManager createNewCard() {
        // Same setup order as captions: offsets and size before addCardImage.
        CardImageManager item = new CardImageManager(this, screenDensity);
        item.setTopOffset(TOP_OFFSET);
        item.setTopHeight(top_height);
        item.setNewSize(NEW_WIDTH, NEW_HEIGHT);
        item.addCardImage();
        return item;
    }

    /**
     * 根据贴纸信息，新建相应的贴纸管理器
     *
     * @param info
     *            贴纸信息
     * @return 贴纸管理器实例
     */
    private CardImageManager createNewCard(VixCardInfo info) {
        // Restores a stored sticker: image first, then its saved transform.
        CardImageManager item = createNewCard();
        item.setBackground(info.mBgImage);
        item.resetTransform(info);
        return item;
    }

    /**
     * 添加动画
     *
     * @param path
     *            动画路径
     */
    void addAnime(String path) {
        // Shows the play button, stores the animation in the layer manager and redraws the default
        // layer.
        pause(true);
        mVideoName = "";
        mLayerMgr.doSaveAnimeLayer(path);
        mDefLayer.invalidate();
    }

    /**
     * 生成音乐列表
     *
     * @param filePaths
     */
    public void generateMusicAdapter(List<String> filePaths) {
        // The given list is kept as it is and read by position on click. An empty list swaps the
        // list view for the no-music panel.
        musicLists = filePaths;

        if (musicLists.size() == 0) {
            music_list.setVisibility(View.GONE);
            findViewById(R.id.no_music_relative).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.no_music_relative).setVisibility(View.GONE);
            music_list.setVisibility(View.VISIBLE);
            musicAdapter = new MusicAdapter(this, musicLists);
            music_list.setAdapter(musicAdapter);
            music_list
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
                            // Picking a track marks the saved video stale, closes the picker and
                            // adds the path as the MUSIC filter.
                            mVideoName = "";
                            findViewById(R.id.music_select_layout).setVisibility(
                                    View.GONE);
                            mProject.addFilter(MUSIC, null,
                                    musicLists.get(position));
                        }
                    });
        }
    }

    /**
     * 隐藏底部导航栏
     */
    private void setFxGone() {
        // Hides the effects layer and all three effect menus.
        mDefLayer.setVisibility(View.INVISIBLE);
        findViewById(R.id.effect_bottom).setVisibility(View.GONE);
        findViewById(R.id.fx_bottom).setVisibility(View.GONE);
        findViewById(R.id.lvjing_bottom).setVisibility(View.GONE);
        findViewById(R.id.anime_bottom).setVisibility(View.GONE);
    }

    private void setFrameGone() {
        // Hides both the default and sticker layers with the frame, border and sticker menus.
        mDefLayer.setVisibility(View.INVISIBLE);
        mStickerLayer.setVisibility(View.INVISIBLE);
        findViewById(R.id.frame_bottom).setVisibility(View.GONE);
        findViewById(R.id.border_bottom).setVisibility(View.GONE);
        findViewById(R.id.card_bottom).setVisibility(View.GONE);
    }

    private void setWenziGone() {
        // Hides the caption layer, its menu, the font list and the caption background menu.
        mWenziLayer.setVisibility(View.INVISIBLE);
        findViewById(R.id.wenzi_bottom).setVisibility(View.GONE);
        findViewById(R.id.font_select_layout).setVisibility(View.GONE);
        findViewById(R.id.talk_bottom).setVisibility(View.GONE);
    }

    private void setShouhuiGone() {
        // Hides the drawing layer and every drawing panel, including both colour pickers and the
        // eraser size bar.
        mScribbleLayer.setVisibility(View.INVISIBLE);
        findViewById(R.id.paint_bottom).setVisibility(View.GONE);
        findViewById(R.id.selector).setVisibility(View.GONE);
        findViewById(R.id.color_choose).setVisibility(View.GONE);
        findViewById(R.id.color_select).setVisibility(View.GONE);
        findViewById(R.id.eraser_size).setVisibility(View.GONE);
    }

    private void setYinyueGone() {
        // Hides the default layer along with the music picker, menu and volume panel.
        mDefLayer.setVisibility(View.INVISIBLE);
        findViewById(R.id.music_select_layout).setVisibility(View.GONE);
        findViewById(R.id.music_bottom).setVisibility(View.GONE);
        findViewById(R.id.music_voice_set).setVisibility(View.GONE);
    }

    /**
     * 全部隐藏
     */
    private void setGone() {
        // Each tab entry calls this before showing its own layer and menu.
        setFxGone();
        setFrameGone();
        setShouhuiGone();
        setWenziGone();
        setYinyueGone();
    }

    /**
     * 设置文字颜色
     */
    public void setTextColor(int temp_color) {
        // Applies to the selected caption if any, and is remembered for captions created later.
        if (mCurTextCtrl != null)
            mCurTextCtrl.setTextColor(temp_color); // 设置当前文字管理器文字颜色
        mCtrlColor = temp_color; // 文字颜色临时值存储
    }

    /**
     * 设置涂鸦颜色
     */
    public void setPaintColor(int temp_color) {
        // Applies to the drawing brush and is remembered as the current colour.
        mScribbleLayer.setPaintColor(temp_color); // 设置涂鸦颜色
        mCtrlColor = temp_color; // 临时颜色存储
    }

    /**
     * 显示当前选中的颜色
     */
    public void setColorImageBg(int temp_color) {
        // Shows the chosen colour in the swatch and remembers it.
        paintcolor_num.setBackgroundColor(temp_color);
        mCtrlColor = temp_color; // 临时颜色存储
    }

    /**
     * 自定义颜色
     */
    public void setColorChooseShow() {
        // Swaps the basic colour bar for the custom colour panel.
        findViewById(R.id.color_select).setVisibility(View.GONE);
        findViewById(R.id.color_choose).setVisibility(View.VISIBLE);
    }

    /**
     * 取消提示框"是否取消编辑"
     */
    private void backDialog() {
        // Pauses only while playing, then shows the shared cancel-edit dialog.
        if (!mProject.is_paused() && !mProject.is_stopped()) {
            pause(true); // 暂停--弹出取消编辑对话框--返回编辑状态--继续播放
        }
        DialogUtil.dialog(this);
    }

    @Override
    public void onClick(View v) {

        // The save buttons panel closes on any click before the click is handled.
        findViewById(R.id.save_btns).setVisibility(View.GONE);
        slide_x = findViewById(R.id.fx).getWidth();// 左右导航条的宽度
        switch (v.getId()) {
        case R.id.top_back:// 返回
            setTopBackClick();
            break;
        case R.id.top_init: // 重新编辑
            setTopInitClick();
            break;
        case R.id.top_previous:// 上一步
            setTopPreviousClick();
            break;
        case R.id.top_ok: // 完成
            setTopOkClick();
            break;
        case R.id.top_save:// 保存
            setTopSaveClick();
            break;
        case R.id.top_share: // 分享
            setTopShareClick();
            break;
        case R.id.luzhi: // 添加配音
            // Pending layers are saved before leaving for recording; the result returns with
            // request code SOUND.
            doTopOkClick();
            Intent iSound = new Intent(this, SoundActivity.class);
            startActivityForResult(iSound, SOUND);
            break;
        case R.id.cut: // 点击添加剪切按钮
            // Same for cutting; onActivityResult refreshes the duration on return.
            doTopOkClick();
            Intent iEdit = new Intent(this, EditProjectActivity.class);
            startActivityForResult(iEdit, EDIT);
            break;
        case R.id.project_file:
            new SaveProjectDialog(this).show();
            break;
        case R.id.video_file:
            // Offers saving the rendered video for this project's id and name.
            new SaveVideoDialog(this, mProject.mId, mProject.mName).show();
            break;
        case R.id.ib_start_preview: // 开始预览
            play();
            break;
        case R.id.surfaceview:
            // Tapping the video deselects the current caption or sticker on those tabs. On other
            // tabs it pauses playback, and a paused player is left as is.
            if (currentPageIndex == TEXT) {
                escCurTextCtrl();
            } else if (currentPageIndex == STICKER) {
                escCurCardCtrl();
            } else if (!mProject.is_paused()) {
                pause(true);
            }
            break;
        case R.id.fx: // 添加特效
            setFxClick();
            break;
        case R.id.effect_lvjing: // 特效-->滤镜
            pause(true);
            findViewById(R.id.effect_bottom).setVisibility(View.GONE);
            findViewById(R.id.lvjing_bottom).setVisibility(View.VISIBLE);
            break;
        case R.id.effect_fx: // 特效-->魔法
            pause(true);
            findViewById(R.id.effect_bottom).setVisibility(View.GONE);
            findViewById(R.id.fx_bottom).setVisibility(View.VISIBLE);
            break;
        case R.id.effect_anime: // 特效-->动画
            // While assets are still loading, a cancelable dialog waits for the DISMISS message.
            if(downloadThread.isAlive()){// 素材尚未加载完成
                pd = ProgressDialog.show(this, getString(R.string.loading),
                        getString(R.string.wait_a_moment), true, true);
            }
            pause(true);
            findViewById(R.id.effect_bottom).setVisibility(View.GONE);
            findViewById(R.id.anime_bottom).setVisibility(View.VISIBLE);
            break;
        case R.id.biankuang:
            // false shows the frame submenu that offers border or sticker.
            setBiankuangClick(false);
            break;
        case R.id.frame_border: // 边框-->添加边框
            setBorderClick();
            break;
        case R.id.frame_card:
            setStickerClick();
            break;
        case R.id.shouhui: // 手绘
            setShouhuiClick();
            break;
        case R.id.paint_style: // 涂鸦画笔大小透明度
            setPaintStyleClick();
            break;
        case R.id.paint_color: // 选择涂鸦颜色
            setPaintColorClick();
            break;
        case R.id.paint_eraser: // 涂鸦-->橡皮擦
            setPaintEraserClick();
            break;
        case R.id.wenzi: // 文字
            setWenziClick();
            break;
        case R.id.wenzi_border:// 添加字幕
            if(downloadThread.isAlive()){
                pd = ProgressDialog.show(this, getString(R.string.loading),
                        getString(R.string.wait_a_moment), true, true);
            }
            // Captions are edited with the play button hidden.
            pause(false);
            findViewById(R.id.wenzi_bottom).setVisibility(View.GONE);
            findViewById(R.id.talk_bottom).setVisibility(View.VISIBLE);
            break;
        case R.id.wenzi_color: // 选择文字颜色
            setWenziColorClick();
            break;
        case R.id.wenzi_font: // 选择字体
            setWenziFontClick();
            break;
        case R.id.color_select_close: // 关闭基本颜色选择栏
            findViewById(R.id.color_select).setVisibility(View.GONE);
            // Closing either colour panel returns to the drawing or caption menu, whichever tab is
            // active.
            if (currentPageIndex == DRAWN) {
                findViewById(R.id.paint_bottom).setVisibility(View.VISIBLE);
            } else if (currentPageIndex == TEXT) {
                findViewById(R.id.wenzi_bottom).setVisibility(View.VISIBLE);
            }
            break;
        case R.id.color_choose_close:// 关闭自定义颜色选择栏
            findViewById(R.id.color_choose).setVisibility(View.GONE);
            if (currentPageIndex == DRAWN) {
                findViewById(R.id.paint_bottom).setVisibility(View.VISIBLE);
            } else if (currentPageIndex == TEXT) {
                findViewById(R.id.wenzi_bottom).setVisibility(View.VISIBLE);
            }
            break;
        case R.id.yinyue: // 添加音乐(原音,配乐)
            setYinyueClick();
            break;
        case R.id.original_music:
            setOriginalMusicClick();
            break;
        case R.id.voice_set:
            setVoiceSetClick();
            break;
        case R.id.local_music: // 配乐
            if(downloadThread.isAlive()){
                pd = ProgressDialog.show(this, getString(R.string.loading),
                        getString(R.string.wait_a_moment), true, true);
            }
            // Opens the picker and scans for music in the background.
            findViewById(R.id.music_select_layout).setVisibility(View.VISIBLE);
            searchMusicTask = new SearchMusicTask(this);
            searchMusicTask.execute();
            break;
        case R.id.no_music: // 无配乐
            // Removes the MUSIC filter and marks the saved video stale.
            mProject.undo(MUSIC);
            mVideoName = "";
            findViewById(R.id.music_select_layout).setVisibility(View.GONE);
            break;
        case R.id.select_music_path:
            // The folder picker returns 3 with a chosen file or 2 with a folder to scan;
            // onActivityResult handles both.
            Intent intent = new Intent(this, FolderSelectActivity.class);
            intent.putExtra("isMusic", true);
            startActivityForResult(intent, FILE_RESULT_CODE);
            break;
        }
    }

    /**
     * 保存工程文件时的打点统计
     */
    public void saveProjectCount(){
        // Sends a save_project button-press event when the tracker exists, with no value attached.
        if(easyTracker != null){
            easyTracker.send(MapBuilder.createEvent("save_project", 
                    "button_press", 
                    "save_project",
                    null).build());
        }
    }

    public void setVoiceSetClick() {
        // Pauses and replaces the music menu with the volume panel.
        pause(true);
        findViewById(R.id.music_bottom).setVisibility(View.GONE);
        findViewById(R.id.music_voice_set).setVisibility(View.VISIBLE);
    }

    public void setOriginalMusicClick() {
        pause(true);
        Button original_music = (Button) findViewById(R.id.original_music);
        // The button text holds the toggle state. While it reads original_music, a click mutes the
        // source audio and sets its slider to 0; otherwise it unmutes and sets the slider to 10. A
        // setProgress that changes the value also runs onProgressChanged, which applies the
        // matching volume and label.
        if (original_music.getText().toString()
                .equals(getString(R.string.original_music))) {
            original_music.setText(R.string.no_original_music);
            original_music.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.original_music_off),
                    null, null);
            original_video_seek_num.setText("0");
            original_video_seek.setProgress(0);

            mProject.setProtoMute(true);// 原音静音
        } else {
            original_music.setText(R.string.original_music);
            original_music.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.original_music_on),
                    null, null);

            mProject.setProtoMute(false);// 取消原音静音

            original_video_seek_num.setText("10");
            original_video_seek.setProgress(10);
        }
    }

    /**
     * 判断是否是打开工程
     */
    public boolean isOpenProject() {
        return isOpenProject;
    }

    /**
     * 返回点击
     */
    private void setTopBackClick() {
        // Back first closes the music picker, then the font picker, and only then leaves the
        // editor; onBackPressed does the same.
        if (findViewById(R.id.music_select_layout).getVisibility() == View.VISIBLE) {
            findViewById(R.id.music_select_layout).setVisibility(View.GONE);
        } else if (findViewById(R.id.font_select_layout).getVisibility() == View.VISIBLE) {
            findViewById(R.id.font_select_layout).setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    /**
     * 重新编辑
     */
    private void setTopInitClick() {
        // 初始化
        mVideoName = "";
        // The current tab is entered again first so its menus and layer views are reset. Then
        // every manager, layer, caption, drawing and sticker is cleared and playback rewinds.
        switch (currentPageIndex) {
        case BORDER:
            setBiankuangClick(false);
            break;
        // Both the border and sticker tabs reopen the frame submenu.
        case STICKER:
            setBiankuangClick(false);
            break;
        case DRAWN:
            setShouhuiClick();
            break;
        case TEXT:
            setWenziClick();
            break;
        case MUSIC:
            setYinyueClick();
            break;
        case FX:
        default:
            setFxClick();
            break;
        }
        // Needs all six managers built by the loader thread.
        fxManager.clear();
        lvjingManager.clear();
        animeManager.clear();
        borderManager.clear();
        cardManager.clear();
        talkManager.clear();
        mLayerMgr.doClearAll();
        removeAllTextCtrl();
        mScribbleLayer.onClear();
        removeAllCard();
        mProject.cancelAll();// 取消加载滤镜
        seekToOriginal();
    }

    /**
     * 跳到原始进度，以及时间
     */
    public void seekToOriginal() {
        // Rereads the duration, resets the label to 00:00 against the total, and moves playback
        // and the bar to the start.
        duration = mProject.duration();
        String totalTimeStr = TransformTimeUtil.transformSecond2Minute(
                (int) duration, false);
        String playTime = String.format(getString(R.string.play_total_time),
                "00:00", totalTimeStr);
        tvPlayTime.setText(playTime);
        mProject.seek(0);
        soundSeekbar.setProgress(0);
    }

    /**
     * 上一步点击
     */
    private void setTopPreviousClick() {
        // Clears the scribble cache in the layer manager and steps the drawing view back one
        // stroke, with the play button hidden.
        mVideoName = "";
        pause(false);
        mScribbleLayer.setVisibility(View.VISIBLE);
        mLayerMgr.doClearScribbleLayer(); // 清空手绘图层
        mScribbleLayer.undo();// 上一级绘画
    }

    /**
     * 保存
     */
    private void setTopSaveClick() {
        // Saves pending layers, then shows the save buttons panel that onClick hides again on the
        // next click.
        doTopOkClick();
        findViewById(R.id.save_btns).setVisibility(View.VISIBLE);
    }

    public void stop() {
        // Stopping also drops queued progress updates; an already stopped project is left alone.
        if (!mProject.is_stopped()) {
            mProject.stop(); // 停止播放
            if (myHandler.hasMessages(SCENE_CHANGED))
                myHandler.removeMessages(SCENE_CHANGED);
        }
    }

    /**
     * 涂鸦-->橡皮擦
     */
    private void setPaintEraserClick() {
        // Eraser mode: clears the scribble cache, centres the preview circle and swaps the menu
        // for the eraser size bar.
        pause(false);
        mLayerMgr.doClearScribbleLayer();
        mScribbleLayer.setVisibility(View.VISIBLE);// 显示手绘图
        setEraserCircleLoacation();
        findViewById(R.id.paint_bottom).setVisibility(View.GONE);
        findViewById(R.id.eraser_size).setVisibility(View.VISIBLE);
        mScribbleLayer.setEraser(true);
    }

    /**
     * 涂鸦颜色选择
     */
    private void setPaintColorClick() {
        pause(false);
        mScribbleLayer.setVisibility(View.VISIBLE);
        findViewById(R.id.paint_bottom).setVisibility(View.GONE);
        findViewById(R.id.color_select).setVisibility(View.VISIBLE);
        mScribbleLayer.setEraser(false);
        // The id tells the colour manager which tab receives the colour.
        colorManager = new ColorManager(this, R.id.SHOUHUI);
    }

    /**
     * 涂鸦画笔设置大小透明度
     */
    private void setPaintStyleClick() {
        pause(false);
        mScribbleLayer.setVisibility(View.VISIBLE);
        findViewById(R.id.paint_bottom).setVisibility(View.GONE);
        findViewById(R.id.selector).setVisibility(View.VISIBLE);
        mScribbleLayer.setEraser(false);
    }

    /**
     * 文字字体设置
     */
    private void setWenziFontClick() {
        // Keeps the caption menu and shows the font list, which setFontList fills.
        pause(false);
        findViewById(R.id.wenzi_bottom).setVisibility(View.VISIBLE);
        findViewById(R.id.font_select_layout).setVisibility(View.VISIBLE); // 展示字体列表

        setFontList();// 加载字体列表
    }

    /**
     * 文字颜色设置
     */
    private void setWenziColorClick() {
        pause(false);
        // The shared colour picker, tied to the caption tab by its id.
        findViewById(R.id.wenzi_bottom).setVisibility(View.GONE);
        findViewById(R.id.color_select).setVisibility(View.VISIBLE);
        colorManager = new ColorManager(FiveEditActivity.this, R.id.WENZI);
    }

    /********************** 文字管理器函数 ************************/

    /**
     * 将传入的文字管理器置为当前文字管理器
     *
     * @param wz
     *            文字管理器
     */
    public void setActiveWenziManager(WenziManager wz) {
        // Makes the given caption current; later colour, font and background changes apply to it.
        mCurTextCtrl = wz;
    }

    /**
     * 将传入的贴纸管理器置为当前贴纸管理器
     */
    public void setActiveCardImageManager(CardImageManager card) {
        // Makes the given sticker current; the next picked image becomes its background.
        mCurCardCtrl = card;
    }

    /**
     * 取消选中标志
     */
    public void releaseAllTextCtrl() {
        // Deselects every caption and clears the current one, so the next background pick creates
        // a new caption.
        for (WenziManager manager : mTextCtrls) {
            manager.setSelect(false); // 取消文字管理器的选中
        }
        mCurTextCtrl = null;
    }

    /**
     * 将传入的控件置顶
     */
    public void onBringToFont(WenziManager item) {
        // Moves the caption to the end of the list so it is saved last.
        mTextCtrls.remove(item);
        mTextCtrls.add(item);
    }

    /**
     * 移除所有文字
     */
    private void removeAllTextCtrl() {
        // removeRalative detaches each caption's views before the list is emptied.
        if (mTextCtrls.size() != 0) {
            for (WenziManager item : mTextCtrls) {
                item.removeRalative(); // 移除所属的控件
            }
            mTextCtrls.clear();
        }
        mCurTextCtrl = null; // 当前文字管理器置空
    }

    /**
     * 移除指定的文字管理器
     */
    public void removeTextCtrl(WenziManager wm) {
        // Removes the first matching entry; an unknown manager is ignored.
        if (mTextCtrls.contains(wm)) {
            mTextCtrls.remove(wm);
        }
    }

    /**
     * 取消所有贴纸的选中标志
     */
    public void releaseAllCard() {
        // Deselects every sticker and clears the current one, so the next image pick creates a new
        // sticker.
        for (CardImageManager manager : mCardCtrls) {
            manager.setSelect(false);
        }
        mCurCardCtrl = null;
    }

    /**
     * 将传入的贴纸置顶
     */
    public void onBringToFont(CardImageManager item) {
        // Moves the sticker to the end of the list so it is saved last.
        mCardCtrls.remove(item);
        mCardCtrls.add(item);
    }

    /**
     * 移除所有贴纸
     */
    private void removeAllCard() {
        // Detaches every sticker's views, then empties the list.
        if (mCardCtrls.size() != 0) {
            for (CardImageManager item : mCardCtrls) {
                item.removeRalative();
            }
            mCardCtrls.clear();
        }
        mCurCardCtrl = null;
    }

    public void removeCard(CardImageManager cardImageM) {
        // Removes the first matching entry; an unknown manager is ignored.
        if (mCardCtrls.contains(cardImageM)) {
            mCardCtrls.remove(cardImageM);
        }
    }

    /**
     * 分享
     */
    private void setTopShareClick() {
        // Saves pending layers first so the shared video reflects them.
        doTopOkClick();

        if (isOpenProject) {
            // For a saved project the video path comes from its .info file, replacing any value in
            // memory. With no path the save dialog opens instead of sharing.
            mVideoName = FileUtil.read(mProject.mName + ".info", "video_path");
        }

        // 判断视屏是否保存
        if (mVideoName == null || "".equals(mVideoName)) {
            // 弹出保存窗口
            new SaveVideoDialog(this, mProject.mId, mProject.mName).show();
            return;
        }
        // Sharing needs a network connection; without one a toast is shown and nothing else
        // happens.
        if (!NetworkUtil.isNetworkConnected(this)) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        // Playback stops before leaving for the next screen.
        stop();

        // An empty id sends the video to SaveActivity for upload; an existing id offers sharing
        // the earlier upload.
        String youtubeVideoId = FileUtil.read(mProject.mName + ".info",
                "youtube_video_id");// 获取已经上传的youtube视频id
        if (TextUtils.isEmpty(youtubeVideoId)) {

            Intent intent = new Intent(this, SaveActivity.class);
            intent.putExtra("fromSavedVideo", true);
            intent.putExtra("videoPath", mVideoName);
            intent.putExtra("projectName", mProject.mName);
            startActivity(intent);

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.update_title);
            builder.setMessage(R.string.already_commit_youtube);
            builder.setPositiveButton(R.string.determine,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Keeps only the file name after the last slash, for example
                            // /sdcard/out/clip.mp4 gives clip.mp4.
                            String videoName = mVideoName.substring(
                                    mVideoName.lastIndexOf("/") + 1,
                                    mVideoName.length());

                            Intent intShareAct = new Intent(
                                    FiveEditActivity.this,
                                    ShareActivity.class);
                            intShareAct.putExtra("videoId", youtubeVideoId);
                            intShareAct.putExtra("fileName", videoName);
                            intShareAct.putExtra("projectName", mProject.mName);
                            startActivity(intShareAct);
                        }
                    });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();

        }
    }

    /**
     * 魔法
     */
    private void setFxClick() {
        // Tab entry pattern: pause with the play button shown, save the previous tab's pending
        // layer, hide every tab, then show this tab's layer with TOP_OFFSET margins and its menu,
        // and record the index.
        pause(true);
        saveCurTSK();
        setGone();
        // Undo is offered only on the drawing tab.
        findViewById(R.id.top_previous).setVisibility(View.INVISIBLE);
        mDefLayer.setVisibility(View.VISIBLE);
        deflayer_lf.setMargins(0, TOP_OFFSET, 0, TOP_OFFSET);
        mDefLayer.setLayoutParams(deflayer_lf);

        findViewById(R.id.effect_bottom).setVisibility(View.VISIBLE);
        currentPageIndex = FX;
    }

    /**
     * 音乐
     */
    private void setYinyueClick() {
        // Same entry pattern as setFxClick, showing the music menu.
        pause(true);
        saveCurTSK();
        setGone();
        findViewById(R.id.top_previous).setVisibility(View.INVISIBLE);
        mDefLayer.setVisibility(View.VISIBLE);
        deflayer_lf.setMargins(0, TOP_OFFSET, 0, TOP_OFFSET);
        mDefLayer.setLayoutParams(deflayer_lf);

        findViewById(R.id.music_bottom).setVisibility(View.VISIBLE);
        currentPageIndex = MUSIC;
    }

    /**
     * 设置边框/贴纸页面
     */
    private void setBiankuangClick(boolean sticker) {
        // Covers both the frame submenu and the sticker menu. Either way the index becomes
        // STICKER, so tapping the video deselects stickers.
        pause(false);
        saveCurTSK();
        setGone();
        findViewById(R.id.top_previous).setVisibility(View.INVISIBLE);
        mStickerLayer.setVisibility(View.VISIBLE);
        sticker_lf.leftMargin = 0;
        sticker_lf.topMargin = TOP_OFFSET;
        mStickerLayer.setLayoutParams(sticker_lf);
        // true skips the submenu and opens the sticker menu directly.
        findViewById(R.id.frame_bottom).setVisibility(sticker?View.GONE:View.VISIBLE);
        if(sticker)
            findViewById(R.id.card_bottom).setVisibility(View.VISIBLE);
        currentPageIndex = STICKER;
    }

    private void setBorderClick(){
        // Borders live on the default layer, so this tab shows mDefLayer and records BORDER
        // instead of using the sticker layer.
        if(downloadThread.isAlive()){
            pd = ProgressDialog.show(this, getString(R.string.loading),
                    getString(R.string.wait_a_moment), true, true);
        }
        pause(true);
        saveCurTSK();
        setGone();
        findViewById(R.id.top_previous).setVisibility(View.INVISIBLE);
        mDefLayer.setVisibility(View.VISIBLE);
        deflayer_lf.setMargins(0, TOP_OFFSET, 0, TOP_OFFSET);
        mDefLayer.setLayoutParams(deflayer_lf);

        findViewById(R.id.frame_bottom).setVisibility(View.GONE);
        findViewById(R.id.border_bottom).setVisibility(View.VISIBLE);

        currentPageIndex = BORDER;
    }
    private void setStickerClick(){
        // Waits for assets if needed, then opens the sticker menu.
        if(downloadThread.isAlive()){
            pd = ProgressDialog.show(this, getString(R.string.loading),
                    getString(R.string.wait_a_moment), true, true);
        }
        setBiankuangClick(true);
    }

    /**
     * 手绘
     */
    private void setShouhuiClick() {
        pause(false);
        setGone();
        // Coming back from the colour picker keeps the chosen colour; entering from any other tab
        // resets it to a fixed default colour.
        if (currentPageIndex != DRAWN) // 判断是从哪个按钮点击过来的，若是从颜色选择控件过来的则不更改颜色
            mCtrlColor = Color.parseColor("#037CBF");
        // Only caption and sticker layers are saved here; the drawing layer is the one this tab
        // edits.
        if (currentPageIndex == TEXT) { // 根据导航条的索引提示保存
            if (needSaveWenzi) {
                saveTextCache();
                needSaveWenzi = false;
            }
        } else if (currentPageIndex == STICKER) {
            if (needSaveCard) {
                saveStickerCache();
                needSaveCard = false;
            }
        }
        findViewById(R.id.top_previous).setVisibility(View.VISIBLE);
        mScribbleLayer.setEraser(false);
        mScribbleLayer.setVisibility(View.VISIBLE);
        shouhui_lf.setMargins(0, TOP_OFFSET, 0, TOP_OFFSET);
        mScribbleLayer.setLayoutParams(shouhui_lf);
        // Brush settings come from the seek bars: size times 3, alpha percent times 2.55 truncated
        // (50% gives 127), and eraser size times 10.
        mScribbleLayer
                .setPaintSize(paintsize_seekbar.getProgress()
                        * 3); // 乘以3
        mScribbleLayer.setPaintAlpha((int) (paintalpha_seekbar.getProgress() * 2.55));
        // 进度乘以10
        mScribbleLayer.setEraserSize(erasersize_seekbar.getProgress()
                * 10);
        mScribbleLayer.setPaintColor(mCtrlColor);
        findViewById(R.id.paint_bottom).setVisibility(View.VISIBLE);
        currentPageIndex = DRAWN;
    }

    /**
     * Saves the active tab's pending layer into the layer manager once; the flags prevent another
     * render until that layer changes again.
     */
    private void saveCurTSK() {
        if (currentPageIndex == TEXT) {
            if (needSaveWenzi) {
                saveTextCache();
                needSaveWenzi = false;
            }
        } else if (currentPageIndex == DRAWN) {// 保存手绘
            if (!mScribbleLayer.hasSaved) {
                saveScribbleCache();
                mScribbleLayer.hasSaved = true;
            }
        } else if (currentPageIndex == STICKER) {
            if (needSaveCard) {
                saveStickerCache();
                needSaveCard = false;
            }
        }
    }

    /**
     * Clears the manager's caption layer and marks it to be saved again.
     */
    public void clearWenziEffect() {
        mLayerMgr.doClearTextLayer();
        needSaveWenzi = true;
    }

    /**
     * Clears the manager's sticker layer and marks it to be saved again.
     */
    public void clearCardEffect() {
        mLayerMgr.doClearStickerLayer();
        needSaveCard = true;
    }

    /**
     * 完成
     */
    private void setTopOkClick() {
        // Toggles the play button while pausing: a hidden button is shown and a shown one is
        // hidden. Selections are cleared on the caption and sticker tabs and pending layers are
        // saved.
        doTopOkClick(ibStart.getVisibility() != View.VISIBLE);
    }

    private void doTopOkClick(boolean showPlay) {
        pause(showPlay);
        if (currentPageIndex == TEXT) {
            releaseAllTextCtrl();// 清除选中标记
        } else if (currentPageIndex == STICKER) {
            releaseAllCard();// 清除选中标记
        }
        saveCurTSK();
    }

    private void doTopOkClick() {
        // The form used before leaving for another screen: pauses with the play button shown.
        doTopOkClick(true);
    }

    /**
     * 文字
     */
    private void setWenziClick() {
        pause(false);
        setGone();
        // Caption colour defaults to white unless the caption tab is entered again.
        if (currentPageIndex != TEXT)
            mCtrlColor = Color.WHITE;
        findViewById(R.id.top_previous).setVisibility(View.INVISIBLE);
        // Saves a pending drawing or sticker layer before captions take over.
        if (currentPageIndex == DRAWN) {
            if (!mScribbleLayer.hasSaved) {
                saveScribbleCache();
                mScribbleLayer.hasSaved = true;
            }
        } else if (currentPageIndex == STICKER) {
            if (needSaveCard) {
                saveStickerCache();
                needSaveCard = false;
            }
        }
        mWenziLayer.setVisibility(View.VISIBLE);
        wenzi_lf.leftMargin = 0;
        wenzi_lf.topMargin = TOP_OFFSET;
        mWenziLayer.setLayoutParams(wenzi_lf);
        findViewById(R.id.wenzi_bottom).setVisibility(View.VISIBLE);
        currentPageIndex = TEXT;
    }

    public boolean isPlayButtonVisible() {
        return ibStart.getVisibility() == View.VISIBLE;
    }

    /**
     * 暂停播放
     *
     * @param visible
     *            是否显示
     */
    public void pause(boolean visible) {
        // Dropping queued SCENE_CHANGED stops the progress poll. visible chooses VISIBLE or GONE
        // for the play button.
        mProject.pause();
        if (myHandler.hasMessages(SCENE_CHANGED))
            myHandler.removeMessages(SCENE_CHANGED);
        if (visible) {
            ibStart.setVisibility(View.VISIBLE);
        } else {
            ibStart.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("resource")
    public void setFontList() {
        // Without fonts the no-font panel shows its message.
        if (mApp.hasNoFonts) {
            font_list.setVisibility(View.GONE);
            findViewById(R.id.no_font_relative).setVisibility(View.VISIBLE);

            TextView font_note_text = (TextView) findViewById(R.id.font_note_text);
            font_note_text.setText(R.string.no_font);
        } else {
            fontLists = new ArrayList<String>();
            try {
                FileReader fr = null;
                BufferedReader br = null;
                StringBuffer readFonts = new StringBuffer();

                // The list file is created empty if it is missing, which leads to an empty list
                // and the no-font panel.
                File banbanPath = new File(StorageUtil.DCIM_BANBAN_PATH);
                if (!banbanPath.exists())
                    banbanPath.mkdirs();
                File fontFile = new File(StorageUtil.DCIM_BANBAN_PATH,
                        "fonts.txt");
                if (!fontFile.exists()) {
                    fontFile.createNewFile();
                }
                fr = new FileReader(fontFile);
                br = new BufferedReader(fr);
                String temp = "";
                // Lines are joined without separators, so only the ",;" marker splits entries.
                while ((temp = br.readLine()) != null) {

                    readFonts.append(temp);
                }
                br.close();
                String[] fonts = readFonts.toString().split(",;"); // 字体格式是路径，以",;"分割
                List<String> fontNames = new ArrayList<String>();

                // Keeps .ttf paths, one per file name, first seen wins. For
                // "/a/x.ttf,;/b/x.ttf,;/c/y.otf" only /a/x.ttf is listed.
                for (String font : fonts) {
                    if (font.endsWith(".ttf")) {
                        String fontName = font.substring(font.lastIndexOf("/") + 1);
                        if (!fontNames.contains(fontName)) {
                            fontNames.add(fontName);
                            fontLists.add(font);
                        }
                    }
                }

                if (fontLists.size() == 0) {
                    font_list.setVisibility(View.GONE);
                    findViewById(R.id.no_font_relative).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.no_font_relative)
                            .setVisibility(View.GONE);
                    font_list.setVisibility(View.VISIBLE);
                    fontAdapter = new FontAdapter(this, fontLists);
                    font_list.setAdapter(fontAdapter);
                    font_list
                            .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent,
                                                        View view, int position, long id) {
                                    findViewById(R.id.font_select_layout)
                                            .setVisibility(View.GONE);
                                    // The chosen font applies to the selected caption, if any.
                                    setFontType(fontLists.get(position));

                                }
                            });
                }
            } catch (Exception e) {
            }
        }
    }

    private void saveScribbleCache() {
        // Marks the saved video stale, then passes null when the manager reports an empty drawing,
        // otherwise the drawing view's bitmap.
        mVideoName = "";

        if (mLayerMgr.isScribbleEmpty()) {
            mLayerMgr.doSaveScribbleCache(null);
        } else {
            Bitmap layer = mScribbleLayer.getLayerBitmap();
            mLayerMgr.doSaveScribbleCache(layer);
        }
    }

    private void loadScribbleCache() {
        // The drawing view is rebuilt first, so its bitmap reflects the stored drawing before it
        // is cached.
        mScribbleLayer.buildScribbleLayer(); // 构建手绘图层
        if (mLayerMgr.isScribbleEmpty()) {
            mLayerMgr.makeScribbleCache(null);
        } else {
            mLayerMgr.makeScribbleCache(mScribbleLayer.getLayerBitmap());
        }
    }

    private void escCurTextCtrl() {
        // Deselects the current caption; the list itself is unchanged.
        if (mCurTextCtrl != null) {
            mCurTextCtrl.setSelect(false); // 清除选中的文字管理器
            mCurTextCtrl = null;
        }
    }

    /**
     * 保存文字层缓存
     */
    private void saveTextCache() {
        // Marks the saved video stale and deselects the caption. It then stores the info list and
        // either null or a NEW_WIDTH x NEW_HEIGHT render of the caption layer, ending the drawing
        // cache after the manager takes it.
        mVideoName = "";
        escCurTextCtrl();
        saveTextInfo(); // 保存所有文字到文字信息列表中
        if (mLayerMgr.isTextEmpty()) {
            mLayerMgr.doSaveTextCache(null);
        } else {
            Bitmap layer = mWenziLayer
                    .beginDrawingCache(NEW_WIDTH, NEW_HEIGHT); // 生成当前文字层的Bitmap
            mLayerMgr.doSaveTextCache(layer);
            mWenziLayer.endDrawingCache();
        }
    }

    /**
     * 转化文字管理器中的所有文字信息到文字信息列表中
     */
    private void saveTextInfo() {
        // Replaces the manager's caption info with one entry per caption, in list order.
        mLayerMgr.mTextInfo.clear(); // 文字信息列表，旧的存储清空
        for (WenziManager item : mTextCtrls) { // 文字管理器
            VixTextInfo info = new VixTextInfo();
            item.getTextInfo(info);
            mLayerMgr.mTextInfo.add(info);
        }
    }

    /**
     * 根据文字信息列表，加载所有文字管理器
     */
    private void loadTextInfo() {
        // 清除编辑层文字
        removeAllTextCtrl();
        for (VixTextInfo info : mLayerMgr.mTextInfo) {
            WenziManager item = createNewWenzi(info);
            mTextCtrls.add(item);
        }
        // 清除上一个编辑文字
        releaseAllTextCtrl();
    }

    private void escCurCardCtrl() {
        if (mCurCardCtrl != null) {
            mCurCardCtrl.setSelect(false);
            mCurCardCtrl = null;
        }
    }

    private void saveStickerCache() {
        // Same steps as saveTextCache for stickers: mark stale, deselect, store info, then null or
        // a rendered sticker layer.
        mVideoName = "";
        escCurCardCtrl();
        saveStickerInfo();
        if (mLayerMgr.isStickerEmpty()) {
            mLayerMgr.doSaveStickerCache(null);
        } else {
            Bitmap layer = mStickerLayer.beginDrawingCache(NEW_WIDTH,
                    NEW_HEIGHT);
            mLayerMgr.doSaveStickerCache(layer);
            mStickerLayer.endDrawingCache();
        }
    }

    private void saveStickerInfo() {
        // Replaces the manager's sticker info with one entry per sticker, in list order.
        mLayerMgr.mCardInfo.clear();
        for (CardImageManager item : mCardCtrls) {
            VixCardInfo info = new VixCardInfo();
            item.getCardInfo(info);
            mLayerMgr.mCardInfo.add(info);
        }
    }

    private void loadStickerInfo() {
        // 清除编辑层贴纸
        removeAllCard();
        for (VixCardInfo info : mLayerMgr.mCardInfo) {
            CardImageManager item = createNewCard(info);
            mCardCtrls.add(item);
        }
        // 清除上一个编辑贴纸的选中
        releaseAllCard();
    }

    /**
     * 设置字体类型
     *
     * @param fontPath
     *            字体文件路径
     */
    private void setFontType(String fontPath) {
        // No caption selected means the font is not applied.
        if (mCurTextCtrl != null) {
            mCurTextCtrl.setTextFont(fontPath);
        }
    }

    /**
     * 根据画布的中心位置，调整橡皮的位置
     */
    private void setEraserCircleLoacation() {
        // Centres the circle in the video area. Example: 720 x 540 area, 60-pixel circle, offset
        // 230 gives margins 330 and 470.
        int circle_left = (NEW_WIDTH - eraser_circle.getWidth()) / 2;
        int circle_top = (NEW_HEIGHT - eraser_circle.getHeight()) / 2;
        circle_lf.leftMargin = circle_left;
        circle_lf.topMargin = TOP_OFFSET + circle_top;
        eraser_circle.setLayoutParams(circle_lf);
    }

    /**
     * 根据不同的层，获得不同的LayerView
     *
     * @param layer
     *            当前页面索引
     * @return LayerView实例
     */
    private LayerView getLayerView(int layer) {
        // FX, BORDER and MUSIC share the default layer; index 0 returns null.
        LayerView view = null;
        switch (layer) {
            case FX: // 滤镜特效
            case BORDER:
            case MUSIC: // 音乐特效
                view = mDefLayer;
                break;
            case STICKER:
                view = mStickerLayer;
                break;
            case DRAWN: // 涂鸦层
                view = mScribbleLayer;
                break;
            case TEXT: // 文字层
                view = mWenziLayer;
                break;
        }
        return view;
    }

    /*
     * 开始播放
     */
    private void play() {
        // Toggles playback: a paused project plays and starts polling, anything else pauses with
        // the play button shown.
        if (mProject.is_paused()) { // 暂停中则开始播放
            mProject.play(); // 继续播放
            ibStart.setVisibility(View.GONE); // 隐藏播放按钮
            Message msg = myHandler.obtainMessage(SCENE_CHANGED);
            // A zero delay starts polling at once; updateSeekBar then repeats every 300 ms.
            myHandler.sendMessageDelayed(msg, 0);
        } else {
            pause(true); // 暂停播放
        }
    }

    private void updateSeekBar() {
        // Example: 30 s into a 120 s project gives progress 25. Setting the progress also reaches
        // onProgressChanged with fromUser false, which redraws the current layer without seeking.
        if (!mProject.is_stopped()) {
            double currentPos = mProject.getCurrentPos(); // 以秒为单位
            soundSeekbar.setProgress((int) (currentPos / duration * 100));
            String totalTimeStr = TransformTimeUtil.transformSecond2Minute(
                    (int) duration, false);
            String playTimeStr = TransformTimeUtil.transformSecond2Minute(
                    (int) currentPos, false);
            String playTime = String.format(
                    getString(R.string.play_total_time), playTimeStr,
                    totalTimeStr);
            tvPlayTime.setText(playTime);
            // At the end the bar is pinned to 100, polling stops, and finishPlayRunnable rewinds
            // after one second.
            if (isPlayFinished) {
                soundSeekbar.setProgress(100);
                playTime = String.format(
                        getString(R.string.play_total_time), totalTimeStr,
                        totalTimeStr);
                tvPlayTime.setText(playTime);
                myHandler.removeMessages(SCENE_CHANGED);
                myHandler.postDelayed(finishPlayRunnable, 1000);
            } else {
                myHandler.sendEmptyMessageDelayed(SCENE_CHANGED, 300);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing shows the play button and drops progress updates; playback is then stopped and
        // rendering closed before the GL view pauses.
        pause(true);// 暂停播放。播放按钮展示 并终止播放和界面同步
        if (!mProject.is_stopped()) {
            mProject.stop(); // 停止播放
        }
        mConsumerSurf.closeRender();// 渲染器关闭
        playView.onPause();
        if (myHandler.hasMessages(SCENE_CHANGED)) {// 暂停这里的消息
            myHandler.removeMessages(SCENE_CHANGED);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Preview restarts on every resume. On first launch this happens before the project opens,
        // and onOpenProject starts it again.
        playView.onResume();
        mProject.startPreview(mConsumerSurf); // 开始播放与SurfaceView关联
    }

    /********************** 进度条控制 ***************************/
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Dragging the eraser bar shows the centred preview circle; dragging the playback bar
        // pauses a playing project.
        if (seekBar.getId() == R.id.erasersize_seekbar) {
            // 橡皮大小
            eraser_circle.setVisibility(View.VISIBLE);
            setEraserCircleLoacation();
        } else if (seekBar.getId() == R.id.sound_seekbar) {
            // 进度指针
            if (!mProject.is_paused()) { // 暂停
                pause(true);
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Releasing the playback bar shows the play button if paused; releasing the eraser bar
        // hides the circle.
        if (seekBar.getId() == R.id.sound_seekbar) {
            if (mProject.is_paused()) { // 显示播放按钮
                ibStart.setVisibility(View.VISIBLE);
            }
        } else if (seekBar.getId() == R.id.erasersize_seekbar) {
            eraser_circle.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        switch (seekBar.getId()) {
        case R.id.paintalpha_seekbar: // 画笔透明度
            paintalpha_num.setText(progress + "%");
            // Alpha percent is scaled toward the 0 to 255 range by 2.55 and truncated.
            mScribbleLayer.setPaintAlpha((int) (progress * 2.55));
            break;
        case R.id.paintsize_seekbar: // 画笔细(调节大小)
            paintsize_num.setText(progress + "");
            // Brush width is three times the slider value, e.g. 5 gives 15.
            mScribbleLayer.setPaintSize(progress * 3);
            break;
        case R.id.erasersize_seekbar: // 橡皮大小
            erasersize_num.setText(progress + "");
            // Eraser width and its preview circle are ten times the slider value, e.g. 6 gives 60
            // pixels.
            mScribbleLayer.setEraserSize(progress * 10);
            startScale(progress * 10);
            break;
        case R.id.background_music_seek:// 调整音乐
            background_music_seek_num.setText(progress + "");
            // Slider 0 to 10 sets the gain of track 1. 10, 9 and 8 are fixed at 1.0, 0.8 and 0.6;
            // lower values use 1 - log10(10 - p), so 7 gives about 0.52, 5 about 0.30 and 0 gives
            // 0.
            if (progress == 10) {
                mProject.setVolume(1, 1.0);
            } else if (progress == 9) {
                mProject.setVolume(1, 0.8);
            } else if (progress == 8) {
                mProject.setVolume(1, 0.6);
            } else {
                mProject.setVolume(1, Math.abs(1 - Math.log10(10 - progress)));
            }
            break;
        case R.id.original_video_seek:
            original_video_seek_num.setText(progress + "");
            // Same curve for the source audio on track 0.
            if (progress == 10) {
                mProject.setVolume(0, 1.0);
            } else if (progress == 9) {
                mProject.setVolume(0, 0.8);
            } else if (progress == 8) {
                mProject.setVolume(0, 0.6);
            } else {
                mProject.setVolume(0, Math.abs(1 - Math.log10(10 - progress)));
            }
            // 原音音量为0时显示为关闭原音,否则显示为开启原音
            if (progress == 0) {
                // Zero shows the muted label and icon; any other value shows the on state.
                Button original_music = (Button) findViewById(R.id.original_music);
                original_music.setText(R.string.no_original_music);
                original_music.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.drawable.original_music_off),
                        null, null);
            } else {
                Button original_music = (Button) findViewById(R.id.original_music);
                original_music.setText(getString(R.string.original_music));
                original_music.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.drawable.original_music_on),
                        null, null);
            }
            break;
        case R.id.sound_seekbar: // 播放进度条
            // 拖动指针,fromUser为true
            if (fromUser) {
                // Only drags seek; progress set by the poll loop does not.
                seekPlayPreview(progress);
            }
            // Runs for both drags and poll updates, redrawing the active tab's layer in
            // refresh-play mode; tab 0 has no layer.
            LayerView curView = getLayerView(currentPageIndex);
            if (curView != null) {
                curView.setLVMode(LayerView.LVMODE_REFRESHPLAY);
                curView.invalidate();
            }
            break;
        }
    }

    /**
     * 按进度指针跳转播放位置
     *
     * @param seekProgress
     *            进度指针
     */
    private void seekPlayPreview(int seekProgress) {
        // Converts the percentage to seconds, e.g. progress 40 on a 90 s project seeks to 36 s.
        float seektime = (float) ((seekProgress / 100.0) * duration);
        mProject.seek_time(seektime); // 跳转当前位置
        String totalTimeStr = TransformTimeUtil.transformSecond2Minute(
                (int) duration, false);
        String playTimeStr = TransformTimeUtil.transformSecond2Minute(
                (int) seektime, false);
        String playTime = String.format(getString(R.string.play_total_time),
                playTimeStr, totalTimeStr);
        tvPlayTime.setText(playTime);
        // If still playing, polling restarts right away.
        if (!mProject.is_paused()) { // 播放中
            Message msg = myHandler.obtainMessage(SCENE_CHANGED);
            myHandler.sendMessageDelayed(msg, 0);
        }
    }

    /*********************************************************************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SOUND and FILE_RESULT_CODE are both 1. RESULT_OK reaches the recording branch, while the
        // folder picker's result codes 2 and 3 fall through to the FILE_RESULT_CODE branch.
        if (requestCode == SOUND && resultCode == RESULT_OK) {
            mVideoName = "";
            // Marks the recorded span over the waveform strip at strip width per second of
            // duration. With 600 px, 60 s, start 12 s and end 30 s, the marker starts at 120 px
            // and is 180 px wide.
            int totalWidth = linePicContainer.getWidth();
            duration = mProject.duration();
            float soundStartf = (float) mApp.getSoundStartPoint(mProject.mName);
            float soundEndf = (float) mApp.getSoundEndPoint(mProject.mName);
            int leftmargin = (int) ((totalWidth / duration) * soundStartf);
            int width = (int) ((totalWidth / duration) * (soundEndf - soundStartf));

            TextView tvForeground = (TextView) findViewById(R.id.tv_foreground);
            FrameLayout.LayoutParams lpTvGround = (FrameLayout.LayoutParams) tvForeground
                    .getLayoutParams();
            lpTvGround.leftMargin = leftmargin;
            lpTvGround.height = linePicContainer.getHeight();
            lpTvGround.width = width;
            tvForeground.setLayoutParams(lpTvGround);
        } else if (requestCode == EDIT) {
            // Any return from cutting, whatever its result, refreshes the duration and label.
            mVideoName = "";
            duration = mProject.duration();
            // 刷新时间控制器，显示剪切后的总时间
            String totalTimeStr = TransformTimeUtil.transformSecond2Minute(
                    (int) duration, false);
            final String playTime = String.format(
                    getString(R.string.play_total_time), "00:00",
                    totalTimeStr);
            tvPlayTime.setText(playTime);
        } else if (requestCode == FILE_RESULT_CODE) {
            // 3 carries a chosen music file that becomes the MUSIC filter; 2 carries a folder that
            // SearchMusicTask scans.
            if (resultCode == 3) {
                String musicFileName = data.getStringExtra("musicFileName");
                if (musicFileName != null) {
                    findViewById(R.id.music_select_layout).setVisibility(
                            View.GONE);
                    mProject.addFilter(MUSIC, null, musicFileName);
                }
            } else if (resultCode == 2) {
                Bundle bundle;
                if (data != null) {
                    if ((bundle = data.getExtras()) != null) {
                        findViewById(R.id.music_select_layout).setVisibility(
                                View.VISIBLE);
                        String music_path = bundle.getString("file");
                        searchMusicTask = new SearchMusicTask(this, music_path);
                        searchMusicTask.execute();
                    }
                }
            }
        } else if (requestCode == 2000) {
            // Request 2000 returns the saved video's path, which lets sharing skip the save step.
            if (resultCode == RESULT_OK) {
                String tempVideoName = data.getStringExtra("videoName");
                if (tempVideoName == null) {
                    return;
                }
                mVideoName = tempVideoName;
            }
        } else if (requestCode == SaveVideoDialog.FILE_RESULT_CODE) {
            if (data != null) {
                Bundle bundle;
                if ((bundle = data.getExtras()) != null) {
                    String localPath = bundle.getString("file");
                    // The chosen path goes to the shared video handler with the dialog's request
                    // code as the message type.
                    CommonHandler.getInstance().getVideoHandler()
                            .obtainMessage(SaveVideoDialog.FILE_RESULT_CODE, localPath).sendToTarget();
                }
            }
        }
        // Every result rewinds playback; the play button stays hidden on the drawing and caption
        // tabs.
        soundSeekbar.setProgress(0);
        mProject.seek(0);

        //文字模式和手绘模式下不出现播放按钮
        if (currentPageIndex == DRAWN || currentPageIndex == TEXT) {
            ibStart.setVisibility(View.GONE);
        } else {
            ibStart.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 捕获返回键的点击事件
     */
    @Override
    public void onBackPressed() {
        // Same order as the back button: music picker, then font picker, then leaving.
        if (findViewById(R.id.music_select_layout).getVisibility() == View.VISIBLE) {
            findViewById(R.id.music_select_layout).setVisibility(View.GONE);
        } else if (findViewById(R.id.font_select_layout).getVisibility() == View.VISIBLE) {
            findViewById(R.id.font_select_layout).setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    /**
     * 解析efs文件并且开启子线程保存资源
     * 
     * @param resInfo
     * @param tempSavePath
     */
    public synchronized void parseEfsFile(final ResInfo resInfo,
            final String tempSavePath) {
        // synchronized covers only creating the helper and starting the thread. Parsing runs in a
        // new thread, and each type's menu entry, database row and toast are applied on the UI
        // thread.
        final DBService dbService = new DBService(this);
        new Thread() {
            @Override
            public void run() {
                EfsParser efsParser = new EfsParser(FiveEditActivity.this);
                // Types other than the four handled are ignored.
                switch (resInfo.type) {
                case ResInfo.ANIM:// 解析动画
                    final String animeEedName = efsParser
                            .efsParser(tempSavePath + File.separator
                                    + resInfo.id, R.id.EFFECT_ANIME,
                                    resInfo.id, resInfo.name);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // A null result or a name already in the static addNames set skips the
                            // entry, so a repeated download adds nothing.
                            if (animeEedName == null
                                    || AnimeManager.addNames.contains(animeEedName))
                                return;
                            AnimeManager.parseEfsToAnimeBottom(animeEedName,resInfo.name);
                            // Animations are recorded with insertAnimeId; borders, stickers and
                            // captions with insertPictureId.
                            dbService.insertAnimeId(resInfo);
                            dbService.close();
                            Toast.makeText(FiveEditActivity.this,
                                    R.string.add_anime_success,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                case ResInfo.BORDER: // 解析下载的边框
                    // Borders follow the animation steps with the border menu and picture table.
                    final String borderEedName = efsParser
                            .efsParser(tempSavePath + File.separator
                                    + resInfo.id, R.id.FRAME_BORDER,
                                    resInfo.id, resInfo.name);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (borderEedName == null
                                    || BorderManager.addNames.contains(borderEedName))
                                return;
                            BorderManager.parseEfsToFrameBottom(borderEedName,resInfo.name);
                            dbService.insertPictureId(resInfo);
                            dbService.close();
                            Toast.makeText(FiveEditActivity.this,
                                    R.string.add_border_success,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                case ResInfo.STICKER: // 解析下载的贴纸
                    // Stickers follow the same steps with the sticker menu.
                    final String cardEedName = efsParser.efsParser(tempSavePath
                            + File.separator + resInfo.id, R.id.FRAME_CARD,
                            resInfo.id, resInfo.name);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (cardEedName == null
                                    || CardManager.addNames.contains(cardEedName))
                                return;
                            CardManager.parseEfsToCardBottom(cardEedName,resInfo.name);
                            dbService.insertPictureId(resInfo);
                            dbService.close();
                            Toast.makeText(FiveEditActivity.this,
                                    R.string.add_card_success,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                case ResInfo.WORD:// 解析下载的字幕
                    // Caption backgrounds follow the same steps with the caption menu.
                    final String talkEedName = efsParser.efsParser(tempSavePath
                            + File.separator + resInfo.id, R.id.FRAME_TALK,
                            resInfo.id, resInfo.name);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (talkEedName == null
                                    || TalkManager.addNames.contains(talkEedName))
                                return;
                            TalkManager.parseEfsToTalkBottom(talkEedName,resInfo.name);
                            dbService.insertPictureId(resInfo);
                            dbService.close();
                            Toast.makeText(FiveEditActivity.this,
                                    R.string.add_talk_success,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                }
            }
        }.start();
    }
}
