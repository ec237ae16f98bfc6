/*
 * Drives the detail screen for one drama: loadDrama fetches the detail from the API, puts
 * downloaded episodes in front of the online ones, and bindDrama fills the cards and starts the
 * chosen episode. Playback flows from playPath to selectVideo to playVideo, and startPlayback runs
 * later through the callback that selectVideo hands to the extra view. The player and extra view
 * come from outside through attachPlayer and setExtraView, and the player must be attached before
 * the detail arrives, because bindDrama uses it and the feedback button found in it. From onCreate
 * to onDestroy, EventBus handlers on the main thread react to menu, drawer, cast, download, speed
 * and free-time events, sharing drama, currentVideo, currentPath and the free-time flag.
 */
package com.galvivo.module.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.arialyy.aria.core.download.DownloadEntity;
import com.galvivo.adapter.core.CardItemData;
import com.galvivo.base.BaseFragment;
import com.galvivo.bird.R;
import com.galvivo.card.CommentDetailLayout;
import com.galvivo.card.MovieDetailCardImpl;
import com.galvivo.card.MovieExtraCardImpl;
import com.galvivo.card.MovieInfoCardImpl;
import com.galvivo.card.MovieTagsCardImpl;
import com.galvivo.db.service.VideoFollowService;
import com.galvivo.db.service.VideoRecordService;
import com.galvivo.download.aria.AriaDownloadHandler;
import com.galvivo.event.CommentDetailEvent;
import com.galvivo.event.DramaDownloadEvent;
import com.galvivo.event.MovieDetailEvent;
import com.galvivo.event.MovieFreeEvent;
import com.galvivo.event.PlayerEpisodeSelectedEvent;
import com.galvivo.event.PlayerSpeedSelectedEvent;
import com.galvivo.event.ShowDanmuInputViewEvent;
import com.galvivo.event.ShowImagePreviewsEvent;
import com.galvivo.event.ShowPlayerMenuEvent;
import com.galvivo.event.VideoSourceChangedEvent;
import com.galvivo.exception.BaseException;
import com.galvivo.module.personal.ActivityShare;
import com.galvivo.module.player.episode_pager.MovieEpisodeCardImpl;
import com.galvivo.module.player.menus.EpisodeMenuListDialog;
import com.galvivo.module.player.menus.EpisodeSourceMenuListDialog;
import com.galvivo.module.player.menus.PlaySpeedMenuDialog;
import com.galvivo.module.player.menus.SourceMenuView;
import com.galvivo.module.player.player.BirdVideoPlayer;
import com.galvivo.module.player.player.ControllerListenerImpl;
import com.galvivo.module.player.player.PlayerControllerLayoutForHor;
import com.galvivo.module.search.ActivitySearch;
import com.galvivo.module.task.TaskHelper;
import com.galvivo.net.RxTransformer;
import com.galvivo.net.api.BirdApiService;
import com.galvivo.net.data.ConfigDrama;
import com.galvivo.net.data.ConfigSystemCommon;
import com.galvivo.net.data.DramaBean;
import com.galvivo.net.data.DramaVideosBean;
import com.galvivo.player.CoreVideoPlayer;
import com.galvivo.player.HiveVideoPlayer;
import com.galvivo.player.PlayerAdapter;
import com.galvivo.player.float_video.FloatPlayerHandler;
import com.galvivo.plugin.ComponentManager;
import com.galvivo.plugin.danmu.DanmuConfig;
import com.galvivo.plugin.event.DLNAEvent;
import com.galvivo.plugin.provider.ICastProvider;
import com.galvivo.plugin.provider.IDanmuManagerProvider;
import com.galvivo.utils.BirdFormatUtils;
import com.galvivo.utils.BirdVipControl;
import com.galvivo.utils.CommonVideoParser;
import com.galvivo.utils.DownloadPlayerCenter;
import com.galvivo.utils.OnHttpStateListener;
import com.galvivo.utils.ShareHelper;
import com.galvivo.utils.StatisticsHelper;
import com.galvivo.utils.debug.DLog;
import com.galvivo.utils.utils.CollectionUtil;
import com.galvivo.utils.utils.StringUtils;
import com.galvivo.views.CommentInputDialog;
import com.galvivo.views.DanmuCommentView;
import com.galvivo.views.FeedbackTextButton;
import com.galvivo.views.PreviewImageView;
import com.galvivo.views.StatefulLayout;
import com.galvivo.views.fragment.PagerTag;
import com.galvivo.views.widgets.CommonToast;
import com.galvivo.views.widgets.drawer.DrawerListener;
import com.galvivo.views.widgets.drawer.DrawerView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayerDetailFragment extends BaseFragment implements PlayerAdapter.OnPlayerStatusListener {

    /**
     * Set once in initView, so every method that touches a view needs initView to have run first.
     */
    private ViewHolder viewHolder;

    /**
     * Assigned only in bindDrama; until then it is null, which is why several handlers check it
     * before use.
     */
    private DramaBean drama;

    /**
     * The episode now selected, replaced by selectVideo, applyVideoToDanmu and episode-selection
     * events.
     */
    private DramaVideosBean currentVideo;

    /**
     * Supplied through attachPlayer rather than created here; lifecycle callbacks and handlers use
     * it directly.
     */
    private HiveVideoPlayer player;

    private PlayerExtraView extraView;

    /**
     * dramaId stays -1 until loadDrama. startPlayback overwrites playPosition with the saved
     * record position, so a value given to setPlayPosition is replaced there.
     */
    private int dramaId = -1, playPosition;

    /**
     * Path of the selected episode, used as the key for saved progress and for matching episodes;
     * saveProgress does nothing while it is empty.
     */
    private String currentPath = "";

    /**
     * When false, bindDrama binds the cards but does not call playPath.
     */
    private boolean playOnLoad = true;

    /**
     * Set by onFreeTimeOver and cleared again after a successful share or a MovieFreeEvent of type
     * 3.
     */
    private boolean freeTimeExpired = false;

    private FeedbackTextButton feedbackButton;

    private TextView downloadButton;

    private TextView retryButton;

    private View imageDownloadView;

    /**
     * Created the first time landscape mode is set up and reused on every later switch.
     */
    private PlayerControllerLayoutForHor horizontalController;

    /**
     * Called from onResume. If free time had run out, a successful share lifts the limit with
     * setFreeTime(-1), moves the extra view to free state 2 and records the share so
     * onFreeTimeOver will not pause again; otherwise playback stays paused.
     */
    private void resumeAfterShare() {
        if (freeTimeExpired) {
            if (ActivityShare.isShareSuccess()) {
                player.setFreeTime(-1);
                PlayerExtraView.updateFreeState(extraView, 2, drama);
                CommonToast.showToast("您可以继续观看啦");
                ShareHelper.setShared(drama);
                freeTimeExpired = false;
            } else {
                player.pause();
            }
        }
    }

    private void playNextEpisode() {
        // playNext reports whether a following episode was found, so the toast appears only when
        // one starts.
        if (viewHolder.episodeCard.playNext()) {
            CommonToast.showToast("开始播放下一集");
        }
    }

    /**
     * Needs a core player, a drama and a non-empty path. The follow entry is written with zero
     * positions only if the drama is followed, while the watch record always gets the core
     * player's current position and duration.
     */
    private void saveProgress() {
        CoreVideoPlayer corePlayer = player.getPlayer();
        if (corePlayer == null
                || drama == null
                || TextUtils.isEmpty(currentPath)) {
            return;
        }
        if (VideoFollowService.findFollow(drama.getId()) != null) {
            VideoFollowService.updateFollow(drama, currentPath, 0f, 0f);
        }
        VideoRecordService.saveRecord(drama, currentPath, corePlayer.getCurrentPosition(), corePlayer.getDuration());
    }

    /**
     * Looks the buttons up inside the player view. It runs from attachPlayer and again after each
     * configuration change, so the listeners attach to whatever views the player holds after
     * setupControllerMode.
     */
    private void bindPlayerViews() {
        feedbackButton = player.findViewById(R.id.feed_back_btn);
        downloadButton = player.findViewById(R.id.download_btn);
        retryButton = player.findViewById(R.id.retry_btn);

        retryButton.setOnClickListener(view -> {
            ((BirdVideoPlayer) player).retry();
            StatisticsHelper.Companion.reportPlayEvent("播放重试", drama.getName());
        });
        downloadButton.setOnClickListener(view -> {
            // The download button opens a search for the drama's name.
            ActivitySearch.start(getContext(), drama.getName());
            StatisticsHelper.Companion.reportPlayEvent("播放搜索", drama.getName());
        });

        // Makes this fragment receive onPlayerStatusChanged.
        player.setOnPlayerStatusListener(this);

        player.setOnControllerListener(controllerListener);
    }

    private void refreshHorizontalController() {
        // Runs only when all three are present, so the landscape controller never gets partial
        // data.
        if (drama != null
                && horizontalController != null
                && currentVideo != null) {
            horizontalController.setDramaData(drama, currentVideo);
        }
    }

    public void resetDrawers() {
        viewHolder.movieDrawer.reset();
        viewHolder.commentDrawer.reset();
    }


    /**
     * Reads the saved position for dramaId and currentPath. In cast mode the URL and position go
     * to the cast provider; otherwise the local player starts and seeks. For example, a saved
     * 125000 shows a toast with that time, stores it as the video's curTime and seeks there.
     */
    public void startPlayback() {
        if (drama != null) {
            StatisticsHelper.Companion.reportPlayEvent("播放事件", drama.getName());
        }

        playPosition = VideoRecordService.getPlayPosition(dramaId, currentPath);
        if (player.isDlnaMode()) {
            ICastProvider cast = (ICastProvider) ComponentManager.getInstance().getProvider(ICastProvider.class);
            // With no cast provider registered, nothing plays in cast mode.
            if (cast != null) {
                cast.play(player.getCurrentPlayUrl(), drama.getName(), null);
                cast.seek(playPosition, null);
            }
        } else {
            player.startPlay();
            if (playPosition > 0) {
                CommonToast.showToast("上次播放到" + StringUtils.formatTime(playPosition));
                if (currentVideo != null) {
                    currentVideo.setCurTime(playPosition);
                }
                player.seekTo(playPosition);
            } else {
                // With no saved position, a record is written right away so this episode appears
                // in the history from its start.
                saveProgress();
            }
        }
    }

    public DramaVideosBean getCurrentVideo() {
        return currentVideo;
    }

    public HiveVideoPlayer getPlayer() {
        return player;
    }

    public void pausePlayer() {
        // Safe to call before attachPlayer; stopPlayer relies on the same check.
        if (player == null) return;
        player.pause();
    }

    public void stopPlayer() {
        if (player == null) return;
        pausePlayer();
        player.stop();
    }


    /**
     * Back is handled in order: image preview, an open drawer, then leaving a landscape controller
     * for portrait. Returning false lets the host handle the press.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public boolean onBackPressed() {
        // The image preview is dismissed first, ahead of any drawer.
        if (PreviewImageView.Companion.isShowing()) {
            PreviewImageView.Companion.dismiss();
            return true;
        }
        // The movie drawer is checked before the comment drawer, and only one closes per press.
        // The container is hidden in the close callback so it stays visible while the drawer
        // animates.
        if (viewHolder.drawerLayout.getVisibility() == View.VISIBLE) {
            if (viewHolder.movieDrawer.getState() == DrawerView.STATE.UP) {
                viewHolder.movieDrawer.close(new DrawerListener() {
                    @Override
                    public void onClosed(View view) {
                        viewHolder.drawerLayout.setVisibility(View.GONE);
                    }
                });
                return true;
            } else if (viewHolder.commentDrawer.getState() == DrawerView.STATE.UP) {
                viewHolder.commentDrawer.close(new DrawerListener() {
                    @Override
                    public void onClosed(View view) {
                        viewHolder.drawerLayout.setVisibility(View.GONE);
                    }
                });
                return true;
            }
        }
        if (player != null) {
            // Requests portrait and marks the controller portrait; the resulting configuration
            // change rebuilds the portrait controller in onConfigurationChanged.
            if (player.getController().getOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                player.getController().setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return true;
            }
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommentDetailEvent(CommentDetailEvent event) {
        if (event.show) {
            // The container is shown before the drawer opens so the drawer has a visible parent;
            // on close it is hidden only once the animation ends.
            viewHolder.drawerLayout.setVisibility(View.VISIBLE);
            viewHolder.commentDetailLayout.bindData(new CardItemData(event.data));
            viewHolder.commentDrawer.open(null);
        } else {
            viewHolder.commentDrawer.close(new DrawerListener() {
                @Override
                public void onClosed(View view) {
                    viewHolder.drawerLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resizes the player, notifies the danmu view and the landscape controller, then picks
        // controller mode 4 for landscape or 0 for portrait. Any other orientation keeps the
        // current mode. bindPlayerViews runs last so the buttons are bound again after the
        // controller is set up.
        if (player == null) return;
        adjustHeightForOrientation(player);
        viewHolder.danmuCommentView.onOrientationChanged();
        if (horizontalController != null) {
            horizontalController.onOrientationChanged();
        }
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupControllerMode(4);
            refreshHorizontalController();
            if (extraView != null)
                extraView.setBackButtonVisibly(false);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setupControllerMode(0);
            if (extraView != null)
                extraView.setBackButtonVisibly(true);
        }
        bindPlayerViews();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so events still arrive while the
        // fragment is paused or stopped.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDLNAEvent(DLNAEvent event) {
        // 投屏。
        if (event.action == 0) {
            pausePlayer();
            PlayerExtraView.setPlaying(extraView, false);
            getPlayer().setDlnaVisibility(true);
            TaskHelper.getInstance().completeTask(TaskHelper.TaskType.MOVIE_CAST);
            if (drama != null) {
                StatisticsHelper.Companion.reportEvent("投屏", drama.getName());
            }
        }
        if (event.action == 2) {
            getPlayer().setDlnaVisibility(false);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps event handlers from running against a player that is being
        // stopped and destroyed.
        EventBus.getDefault().unregister(this);
        stopPlayer();
        player.destroy();
        // The floating player is released after the embedded player is destroyed.
        FloatPlayerHandler.getInstance().release();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDramaDownloadEvent(DramaDownloadEvent event) {
        // Passes the current drama, episode and path; any of them may still be null or empty if
        // the detail has not loaded.
        DownloadPlayerCenter.showDownload(getContext(), drama, currentVideo, currentPath);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMovieDetailEvent(MovieDetailEvent event) {
        if (event.show) {
            viewHolder.drawerLayout.setVisibility(View.VISIBLE);
            viewHolder.movieDrawer.open(null);
        } else {
            viewHolder.movieDrawer.close(new DrawerListener() {
                @Override
                public void onClosed(View view) {
                    viewHolder.drawerLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMovieFreeEvent(MovieFreeEvent event) {
        // Only type 3 lifts the limit. It has the same effect as a successful share and also
        // resumes playback.
        if (event.type == 3) {
            player.setFreeTime(-1);
            player.resume();
            PlayerExtraView.updateFreeState(extraView, 2, drama);
            freeTimeExpired = false;
            ShareHelper.setShared(drama);
            CommonToast.showToast("您可以继续观看啦");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only pauses here; progress is saved in onStop.
        player.pause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerEpisodeSelectedEvent(PlayerEpisodeSelectedEvent event) {
        // Selection from the episode menu does not skip the episode already playing, unlike the
        // card listener in bindDrama.
        currentPath = event.video.getPath();
        currentVideo = event.video;
        playPath(currentPath);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerSpeedSelectedEvent(PlayerSpeedSelectedEvent event) {
        // The inner getPlayer returns the core player, which takes the speed directly.
        getPlayer().getPlayer().setSpeed(event.speed);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The share result is checked only while the extra view's cover layout is visible.
        if (extraView.holder.coverLayout.getVisibility() == View.VISIBLE) resumeAfterShare();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowDanmuInputViewEvent(ShowDanmuInputViewEvent event) {
        // The comment dialog needs both a drama and an episode, so the event is ignored before
        // loading finishes.
        if (drama != null && currentVideo != null) {
            CommentInputDialog.show(getContext(),
                    1, currentVideo, (position, data) -> {
                        if (viewHolder.commentPager != null) {
                            // A new comment is reported to the comment pager at the position the
                            // dialog returns.
                            viewHolder.commentPager.onCommentAdded(position);
                        }
                    });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowImagePreviewsEvent(ShowImagePreviewsEvent event) {
        // The context is cast to Activity, and contentState is passed as the view for the preview.
        PreviewImageView.Companion.show(((Activity) getContext()), event.images, viewHolder.contentState);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowPlayerMenuEvent(ShowPlayerMenuEvent event) {
        // Type 0 opens the episode list, 1 the source list and 2 the speed menu; other types do
        // nothing.
        switch (event.type) {
            case 0: {
                EpisodeMenuListDialog.show(getFragmentManager(), drama, currentVideo);
                break;
            }
            case 1: {
                EpisodeSourceMenuListDialog.show(getFragmentManager(), drama, currentVideo);
                break;
            }
            case 2: {
                PlaySpeedMenuDialog.show(getFragmentManager());
                break;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (player == null) return;
        // Pausing before saving makes the stored position match where playback stopped.
        player.pause();
        saveProgress();
    }

    /**
     * Passed to the player in bindPlayerViews, which also runs after every configuration change.
     */
    public ControllerListenerImpl controllerListener = new ControllerListenerImpl() {
        @Override
        public boolean onControllerViewClick(View view) {
            return false;
        }

        @Override
        public void onProgressChanged(float percent) {
            super.onProgressChanged(percent);
            if (player == null) {
                return;
            }
            // Keeps currentVideo's curTime in step with the adapter's progress on every update.
            if (currentVideo != null && player.getPlayerAdapter() != null) {
                currentVideo.setCurTime(player.getPlayerAdapter().getCurrentPlayProgress());
            }

            // 播放完成。
            if (percent >= 0.9995f) {
                player.stop();
                playNextEpisode();
            }
        }

        @Override
        public void onFreeTimeOver(int state) {
            // Only the first expiry pauses and shows the cover in state 1, and only if the drama
            // has not been shared. The flag is set true either way, so later calls and
            // resumeAfterShare see it.
            if (!freeTimeExpired) {
                if (!ShareHelper.isShared(drama)) {
                    player.pause();
                    PlayerExtraView.updateFreeState(extraView, 1, drama);
                }
            }
            freeTimeExpired = true;
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_detail_player;
    }

    @Override
    protected void initView() {
        // Needs the root view, so it runs after the layout from getLayoutId is inflated.
        viewHolder = new ViewHolder(this, getRootView());
        viewHolder.contentState.setProgressFadeOutEnable(true);
    }

    /**
     * Resets the episode's curTime to 0 and points the danmu config at this episode's drama id and
     * title; without a danmu provider only the episode state changes.
     */
    private void applyVideoToDanmu(DramaVideosBean video) {
        currentVideo = video;
        currentVideo.setCurTime(0);

        IDanmuManagerProvider provider = (IDanmuManagerProvider)
                ComponentManager.getInstance().getProvider(IDanmuManagerProvider.class);
        if (provider != null) {
            DanmuConfig config = provider.getConfig();
            config.dramaId = video.getDramaId();
            config.title = video.getTitle();
        }
    }

    /**
     * Pauses and loads the new path without starting it; playback starts from startPlayback
     * through the callback that selectVideo gives PlayerExtraView.bindDrama.
     */
    private void playVideo(DramaVideosBean video) {
        if (player == null) {
            return;
        }

        applyVideoToDanmu(video);
        PlayerExtraView.setPlaying(extraView, false);
        player.pause();
        player.setVideoPath(video.getPath());
    }

    private void setupControllerMode(int orientation) {
        // 横屏模式下自定义控制布局。
        if (orientation == 4) {
            if (horizontalController == null) {
                horizontalController = new PlayerControllerLayoutForHor(getContext());
            }
            player.setCustomController(horizontalController);
        }

        player.setupController(orientation);

        // Looked up again after setupController, since the controller views may differ; a click
        // opens the download menu in the detail pager.
        imageDownloadView = player.findViewById(R.id.image_download);
        imageDownloadView.setOnClickListener((v) -> viewHolder.detailPager.showDownloadMenu());
    }

    private void fillEmptyPaths(DramaBean drama) {
        CollectionUtil.forEach(drama.getVideos(), (item) -> {
            if (TextUtils.isEmpty(item.getPath())) {
                item.setPath("http://");
            }
        });
        CollectionUtil.forEach(drama.getDownloads(), (item) -> {
            if (TextUtils.isEmpty(item.getPath())) {
                item.setPath("http://");
            }
        });
    }

    /**
     * Stores the drama, applies the free-time limit, sets the source menu, and binds all five
     * cards before checking for videos, so the details still appear when there is nothing to play.
     * The exception then skips playback and the feedback button setup.
     */
    private void bindDrama(DramaBean drama) throws BaseException {

        this.drama = drama;

        applyFreeTime(drama);

        viewHolder.sourceMenuView.setDramaBean(this.drama);

        viewHolder.episodeCard.setOnEpisodeItemListener(v -> {
            // 已在播放该集。
            if (v.getPath().equals(currentPath))
                return;
            playPath(v.getPath());
        });

        viewHolder.detailCard.bindData(new CardItemData(drama));
        viewHolder.infoCard.bindData(new CardItemData(drama));
        viewHolder.episodeCard.bindData(new CardItemData(drama));
        viewHolder.extraCard.bindData(new CardItemData(drama));
        viewHolder.tagsCard.bindData(new CardItemData(drama));

        if (drama == null
                || drama.getVideos() == null
                || drama.getVideos().isEmpty()) {
            throw new BaseException("该影片暂无播放地址!");
        }

        // With playOnLoad true, currentPath (from loadDrama or an earlier selection) picks the
        // episode; playPath falls back to the first one if it does not match.
        if (playOnLoad) {
            playPath(currentPath);
        }

        // feedbackButton comes from bindPlayerViews, so attachPlayer must have run with a non-null
        // player.
        feedbackButton.setDrama(drama.getId(), drama.getName());
        viewHolder.episodeCard.refreshSelection();
    }

    public void attachPlayer(HiveVideoPlayer player) {
        this.player = player;

        // Portrait mode 0 is set up before the buttons are bound, because bindPlayerViews looks
        // them up inside the controller.
        setupControllerMode(0);

        if (this.player != null) {
            bindPlayerViews();
        }
    }

    public void setExtraView(PlayerExtraView extraView) {
        // A null argument keeps the previous extra view.
        if (extraView == null) {
            return;
        }
        this.extraView = extraView;
    }

    @Override
    public void onPlayerStatusChanged(int state, Object data) {
        // State -1 reports the error and tries the next source, with a toast only if a switch
        // happened; state 4 notifies the BirdVideoPlayer.
        if (state == -1) {
            StatisticsHelper.Companion.reportPlayError(currentVideo);
            if (viewHolder.episodeCard.switchToNextSource()) {
                CommonToast.getInstance()
                        .show("播放源出错，自动选择其他播放源…");
            }
        } else if (state == 4) {
            ((BirdVideoPlayer) player).onPlayStarted();
        }
        DLog.debug("onPlayerStatusChanged status=" + state);
        // The extra view is updated only when the playing flag changes and not while casting. For
        // example, states 4, 4, 2 give setPlaying(true) once and then setPlaying(false).
        if (!player.isDlnaMode() && playing != (state == 4)) {
            playing = state == 4;
            PlayerExtraView.setPlaying(extraView, playing);
        }
    }

    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    private void playPath(String path) {

        // Stored even when no drama is loaded yet, so bindDrama can play this path later.
        currentPath = path;

        if (drama == null) {
            return;
        }

        // An exact path match selects that episode and keeps the info card as it is.
        for (int i = 0; i < drama.getVideos().size(); i++) {
            if (TextUtils.equals(drama.getVideos().get(i).getPath(), path)) {
                viewHolder.episodeCard.setCurrentPath(path);
                selectVideo(drama.getVideos().get(i));
                return;
            }
        }

        // No match, for example a saved path no longer in the list, falls back to the parser's
        // first video and updates the info card and episode card to its path.
        DramaVideosBean first = CommonVideoParser.getFirstVideo(drama.getVideos());
        currentPath = first.getPath();

        viewHolder.infoCard.setVideoPath(currentPath);
        viewHolder.episodeCard.setCurrentPath(currentPath);
        player.pause();
        selectVideo(first);
    }

    public void loadDrama(int dramaId, String path) {
        // Stores the id and path before the request so a retry and bindDrama reuse them.
        viewHolder.contentState.showLoading();
        this.dramaId = dramaId;
        this.currentPath = path;
        BirdApiService.getInstance()
                .getDramaDetail(String.valueOf(dramaId),
                        BirdFormatUtils.getFormatParam())
                .map((baseResult) -> {
                    // 拼接本地缓存视频。
                    try {
                        // Each API episode whose path equals a download's URL gets a local copy
                        // that points at the downloaded file and keeps the episode's drama id,
                        // number, title and season.
                        List<DownloadEntity> records = AriaDownloadHandler.getInstance().getDownloadList();
                        List<DramaVideosBean> localVideos = new ArrayList<>();
                        for (DramaVideosBean video : baseResult.getData().getVideos()) {
                            DownloadEntity downloadEntity = CollectionUtil.find(records,
                                    video.getPath(), DownloadEntity::getUrl);
                            if (downloadEntity != null) {
                                DramaVideosBean localVideo = new DramaVideosBean();
                                localVideo.setSource("本地文件");
                                localVideo.setTitleOld("已下载");
                                localVideo.setPath(downloadEntity.getFilePath());
                                localVideo.setHasDownload(true);

                                localVideo.setDramaId(video.getDramaId());
                                localVideo.setEpisode(video.getEpisode());
                                localVideo.setTitle(video.getTitle());
                                localVideo.setSeason(video.getSeason());

                                // Inserting at index 0 reverses the order: downloads for episodes
                                // 1 and 2 become [2, 1] and then go in front of the online list.
                                localVideos.add(0, localVideo);
                            }
                        }
                        baseResult.getData().getVideos().addAll(0, localVideos);
                    } catch (Throwable throwable) {
                        // A failure while merging is only logged, so the online list is still
                        // used.
                        throwable.printStackTrace();
                    }

                    // Runs after the merge so the local entries are part of the parsed tree, and
                    // empty paths are filled afterwards.
                    baseResult.getData().parseVideoTree();
                    fillEmptyPaths(baseResult.getData());
                    return baseResult;
                })
                .compose(RxTransformer.ioToMain())
                .subscribe(new OnHttpStateListener<DramaBean>() {
                    @Override
                    public void onSuccess(DramaBean drama) throws Throwable {
                        if (drama == null) {
                            // A null payload is turned into an error with its own message.
                            throw new BaseException("获取影片详情出错！");
                        }
                        bindDrama(drama);
                        viewHolder.contentState.showContent();
                    }

                    @Override
                    public boolean onError(Throwable e) {
                        e.printStackTrace();
                        // Shows the error state, and its retry button reloads with the stored id
                        // and the current path.
                        viewHolder.contentState.showError(null);
                        viewHolder.contentState.findViewById(R.id.btn_retry)
                                .setOnClickListener((v) -> {
                                    loadDrama(PlayerDetailFragment.this.dramaId, currentPath);
                                });
                        return super.onError(e);
                    }
                });

        // The detail pager gets the drama id right away, whatever the request result.
        CardItemData data = new CardItemData();
        data.setData(dramaId);
        viewHolder.detailPager.bindData(data);
    }

    public void adjustHeightForOrientation(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Landscape goes full screen with the view filling its parent; portrait clears full screen
        // and uses a fixed height from the dimension resource.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            view.setLayoutParams(layoutParams);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            layoutParams.height = (int) getResources().getDimension(R.dimen.player_detail_min_hieght);
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * The last playing value sent to the extra view, used to skip repeated updates.
     */
    private boolean playing = false;

    /**
     * Updates the source menu, comment pager and extra card, loads the path, rebinds the extra
     * view with startPlayback as its callback, refreshes the landscape controller, and then posts
     * VideoSourceChangedEvent for other subscribers.
     */
    public void selectVideo(DramaVideosBean video) {

        this.currentVideo = video;

        viewHolder.sourceMenuView.selectSource(video);

        viewHolder.commentPager.setVideo(drama, video);
        viewHolder.extraCard.setCurrentVideo(video);

        playVideo(video);

        PlayerExtraView.bindDrama(extraView, drama, (drama) -> {
            startPlayback();
        });

        refreshHorizontalController();

        EventBus.getDefault().post(new VideoSourceChangedEvent(currentVideo));
    }

    /**
     * Applies only during a free trial with the shared free config enabled. A drama config
     * overrides the global value even when it is zero: with a global 300 and a drama value of 0,
     * freeTime is 0 and no limit is set.
     */
    public void applyFreeTime(DramaBean drama) {
        ConfigDrama configDrama = drama.getConfigDrama();
        if (BirdVipControl.isFreeTrial()) {
            ConfigSystemCommon common = ConfigSystemCommon.getInstance();
            if (common != null && common.getFreeConfig() != null && common.getFreeConfig().isEnabled()) {
                long freeTime = common.getFreeConfig().getFreeTime();
                if (configDrama != null) {
                    freeTime = configDrama.getFreeTime();
                }
                if (freeTime > 0) {
                    player.setFreeTime(freeTime);
                }
            }
        }
    }

    /**
     * The value is replaced when startPlayback reads the saved position.
     */
    public void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
    }

    /**
     * Views from the fragment layout are found directly; the detail and comment pagers are built
     * in code, and the cards and source menu come from the detail pager's header.
     */
    static class ViewHolder {
        private  FrameLayout drawerLayout;
        private  DrawerView movieDrawer;
        private  MovieDetailCardImpl detailCard;
        private  DrawerView commentDrawer;
        private  CommentDetailLayout commentDetailLayout;
        private  DanmuCommentView danmuCommentView;
        private  MovieHostLayout hostLayout;

        private  StatefulLayout contentState;
        private  MovieDetailPager detailPager;
        private  MovieCommentPager commentPager;
        private  MovieInfoCardImpl infoCard;
        private  MovieEpisodeCardImpl episodeCard;
        private  MovieExtraCardImpl extraCard;
        private  MovieTagsCardImpl tagsCard;
        private SourceMenuView sourceMenuView;

        ViewHolder(final BaseFragment fragment, View view) {
            this.detailCard = view.findViewById(R.id.movie_detail_card);
            this.movieDrawer = view.findViewById(R.id.drawer_view);
            this.drawerLayout = view.findViewById(R.id.layout_drawer);
            this.contentState = view.findViewById(R.id.layout_content_state);
            this.commentDrawer = view.findViewById(R.id.drawer_comment_view);
            this.commentDetailLayout = view.findViewById(R.id.comment_detail_layout);
            this.danmuCommentView = view.findViewById(R.id.danmu_comment_view);
            this.hostLayout = view.findViewById(R.id.movie_host_layout);

            this.detailPager = new MovieDetailPager(fragment.getContext());
            this.commentPager = new MovieCommentPager(fragment.getContext());

            this.infoCard = detailPager.getHeaderLayout().findViewById(R.id.movie_info_card);
            this.episodeCard = detailPager.getHeaderLayout().findViewById(R.id.movie_episode_card);
            this.extraCard = detailPager.getHeaderLayout().findViewById(R.id.movie_extra_card);
            this.tagsCard = detailPager.getHeaderLayout().findViewById(R.id.movie_tag_card);
            this.sourceMenuView = detailPager.getHeaderLayout().findViewById(R.id.source_menu_view);

            detailPager.setPagerTag(new PagerTag("简介", 0));
            commentPager.setPagerTag(new PagerTag("评论", 0));
            commentPager.setHostLayout(hostLayout);

            List pagers = new ArrayList<>();
            pagers.add(detailPager);
            pagers.add(commentPager);

            // Posted to the view, so the host layout receives both pagers after the constructor
            // has returned.
            view.post(() -> hostLayout.setPagers(pagers));
        }
    }
}
