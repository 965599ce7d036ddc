/*
 * Shows a pull-to-refresh list of picked threads under a header that holds an auto-rotating
 * advertising banner and four recommendation icons, all filled from one JSON feed or from the
 * local database. When any of the three SharedPreferences "is_first" flags is still true, the feed
 * is fetched over HTTP; otherwise all three sections are read back from the database and the feed
 * is fetched again only on Wi-Fi. GetHttpPickedDataTask passes the parsed JSON to three build
 * tasks. Each build task parses and shows its section on the main thread, saves it in the
 * background, and clears its own flag; the list is saved only after a second request adds author
 * and reply counts. All tasks share one fixed pool of THREAD_NUM threads, and background work on
 * the two shared lists synchronizes on the list objects.
 */
package io.yunos.bbs.basefragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;

import io.yunos.bbs.R;
import io.yunos.bbs.model.AdvertiseData;
import io.yunos.bbs.model.FrecomentData;
import io.yunos.bbs.model.PickedListData;
import io.yunos.bbs.support.database.DatabaseManager;
import io.yunos.bbs.ui.adapter.AdvGalleryAdapter;
import io.yunos.bbs.ui.adapter.PickedListAdapter;
import io.yunos.bbs.utils.CommonFunUtils;
import io.yunos.bbs.utils.HttpUtils;
import io.yunos.bbs.utils.ImageLoaderUtils;
import io.yunos.bbs.utils.NetworkUtils;
import io.yunos.bbs.widget.AdvGallery;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class NativePickedFragment extends Fragment {
    /**
     * Obtained in onActivityCreated; each database task fetches it again if it is still null
     * before using it.
     */
    private DatabaseManager databaseManager;
    /**
     * The last instance of each task is kept so its launcher can skip a new start while the
     * previous one has not reached FINISHED, and so onDestroy can cancel some of them.
     */
    private BuildAdvDataTask buildAdvDataTask;
    private BuildIconsViewDataTask buildIconsViewDataTask;
    private GetHttpPickedDataTask getHttpPickedDataTask;
    private InitPickedListDatabaseTask initPickedListDatabaseTask;
    private SelectPickedListDBTask selectPickedListDBTask;
    private SelectPickedAdvDBTask selectPickedAdvDBTask;
    private BuildPickedListDataTask buildPickedListDataTask;
    private SelectPickedIconDBTask selectPickedIconDBTask;
    private TextView advTitleTextView;
    private RadioGroup advRadioGroup;
    private Context mContext;
    private SharedPreferences advSharedPreferences;
    private SharedPreferences freSharedPreferences;
    private SharedPreferences listSharePreferences;
    private PullToRefreshListView pickedListView;
    private PickedListAdapter pickedListAdapter;
    private View pickedHeadView;
    private AdvGallery advGallery;
    private AdvGalleryAdapter advGalleryAdapter;
    private ImageView pickedFirstImageView;
    private ImageView pickedSecondImageView;
    private ImageView pickedThirdImageView;
    private ImageView pickedFourthImageView;
    private ImageView[] recIconImageViews;
    private TextView pickedFirstTextView;
    private TextView pickedSecondTextView;
    private TextView pickedThirdTextView;
    private TextView pickedFourthTextView;
    private TextView[] recIconTextViews;
    private LinearLayout pickedFirstLinearLayout;
    private LinearLayout pickedSecondLinearLayout;
    private LinearLayout pickedThirdLinearLayout;
    private LinearLayout pickedFourthLinearLayout;
    private LinearLayout[] recIconLayouts;
    /**
     * Read once in onActivityCreated; each stays true until its section has been written to the
     * database and its build task has stored false in the matching preference file.
     */
    private boolean isPickedAdvFirst;
    private boolean isPickedIconFirst;
    private boolean isPickedListFirst;
    private Handler pickedHandler;
    /**
     * X coordinate of the last ACTION_DOWN on the banner, compared on ACTION_UP to tell a swipe
     * from a tap.
     */
    private float startX;
    /**
     * Null whenever rotation is stopped; a new Timer is created each time because a cancelled
     * java.util.Timer cannot be scheduled again.
     */
    private Timer mTimer;
    /**
     * The list adapter holds this same list and the field is never reassigned, so updates clear
     * and refill it in place; background tasks read it while holding its monitor.
     */
    private List<PickedListData> pickedListDatas = new ArrayList<PickedListData>();
    private List<AdvertiseData> advBannerDatas = new ArrayList<AdvertiseData>();
    /**
     * Four fixed slots, one per header icon. Slot 1 is reserved for the phone entry and the others
     * take general recommendations; unfilled slots stay null and are skipped when drawn.
     */
    private FrecomentData[] pickedIconDatas = new FrecomentData[4];
    /**
     * Shared by the list adapter and the icon views: images are cached in memory and on disk,
     * decoded as RGB_565 (two bytes per pixel), and each view is cleared before loading so a
     * recycled view does not show its previous image.
     */
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .resetViewBeforeLoading(true)
            .build();
    /**
     * On API 11 and above every task runs on this pool, so fetch, build and database tasks can
     * overlap; onDestroy shuts it down.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(THREAD_NUM);
    /**
     * Gallery start position. Positions are mapped to ads with position % count throughout this
     * class, so a start of count × 100 lands on the first ad: with 3 ads it is 300, and 300 % 3 =
     * 0.
     */
    private int initSelectedNum;

    private static final int SHOW_NEXT_ADVERTISE_CODE = 1;
    private static final int RADIOBUTTON_MARGIN = 5;
    private static final int DEFAULT_INIT_SELECT_NUM = 30;
    private static final int TIMER_PERIOD = 5000;
    private static final int TIMER_DELAY = 5000;
    private static final int THREAD_NUM = 8;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.native_picked_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        databaseManager = DatabaseManager.getInstance(mContext);
        // Created here on the main thread, so the timer's messages are handled on that thread.
        pickedHandler = new PickedHandler(this);
        // The list is found through the activity, so the fragment's view must already be in the
        // activity's hierarchy when this runs.
        initPickViewLayout();
        // Whether the picked advertising data has already been stored
        advSharedPreferences = mContext.getSharedPreferences("first_into_picked_adv_banner", Context.MODE_PRIVATE);
        isPickedAdvFirst = advSharedPreferences.getBoolean("is_first", true);
        // Whether the recommended icon data has already been stored
        freSharedPreferences = mContext.getSharedPreferences("first_into_picked_recomment", Context.MODE_PRIVATE);
        isPickedIconFirst = freSharedPreferences.getBoolean("is_first", true);
        // Whether the picked list data has already been stored
        listSharePreferences = mContext.getSharedPreferences("first_into_picked_listview", Context.MODE_PRIVATE);
        isPickedListFirst = listSharePreferences.getBoolean("is_first", true);
        // Any section never stored forces a full network load with INIT_TASK. The cached path
        // shows database data first, and a Wi-Fi fetch later replaces it through the same build
        // tasks.
        if (isPickedAdvFirst || isPickedIconFirst || isPickedListFirst) {
            //获取Http选中数据
            getHttpNativePickedData();
        } else {
            //显示数据库数据
            showPickedAdvDataFromDB();
            showPickedIconDataFromDB();
            showPickedListDataFromDB();
            //判断时候为Wifi网络状态，如果是则更新数据
            inWifiUpdateHttpNativePickedData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //停止Banner定时器，清除Handler消息
        clearAdvBanner();
        //取消任务
        CommonFunUtils.cancelTasks(getHttpPickedDataTask,
                buildAdvDataTask, buildIconsViewDataTask, buildPickedListDataTask);
        // After shutdown the pool rejects new submissions, while tasks already queued or running
        // still complete.
        executorService.shutdown();
    }

    /**
     * Cancelling the timer stops new ticks, and removing queued SHOW_NEXT_ADVERTISE_CODE messages
     * drops ticks that the timer had already sent.
     */
    private void clearAdvBanner() {
        //取消广告轮播定时器
        clearAdvTimer();
        // 移除Handler正在等待执行的消息
        if (pickedHandler != null) {
            pickedHandler.removeMessages(SHOW_NEXT_ADVERTISE_CODE);
        }
    }

    @SuppressLint("InflateParams")
    private void initPickViewLayout() {
        pickedListView = (PullToRefreshListView) getActivity().findViewById(R.id.picked_list_listview);
        // Inflated without a parent because it becomes a list header. The banner and icon lookups
        // below search this view, so it must exist before initAdvBannerViewLayout and
        // initIconsViewLayout run.
        pickedHeadView = LayoutInflater.from(getActivity()).inflate(R.layout.picked_headview_layout, null);
        ListView listView = pickedListView.getRefreshableView();
        // Added here, before pickedListViewSetup sets the adapter, because older Android versions
        // reject headers added after setAdapter.
        listView.addHeaderView(pickedHeadView);
        pickedListViewSetup();
        initAdvBannerViewLayout();
        initIconsViewLayout();
    }

    private void pickedListViewSetup() {
        // Only pull-down is enabled; it triggers a full refetch with REFRESH_TASK.
        pickedListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pickedListAdapter = new PickedListAdapter(mContext, pickedListDatas, displayImageOptions);
        pickedListView.setAdapter(pickedListAdapter);
        pickedListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshHttpNativePickedData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        pickedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions count the header row, so the item comes from the list's wrapping
                // adapter rather than from pickedListDatas by index; a click on the header yields
                // null and is ignored below.
                if (parent != null && parent.getAdapter() != null) {
                    PickedListData pData = (PickedListData) parent.getAdapter().getItem(position);
                    if (pData != null) {
                        pData.itemClickListener(mContext);
                        TBS.Adv.itemSelectedOnPage("essence", CT.List, "item", position, pData.getTitle());
                    }
                }
            }
        });
    }

    private void initAdvBannerViewLayout() {
        advRadioGroup = (RadioGroup) pickedHeadView.findViewById(R.id.picked_advs_gallery_mark);
        advTitleTextView = (TextView) pickedHeadView.findViewById(R.id.picked_advs_title);
        advGallery = (AdvGallery) pickedHeadView.findViewById(R.id.picked_advs_gallery);
        advBannerSetup();
    }

    private void advBannerSetup() {
        advGalleryAdapter = new AdvGalleryAdapter(mContext, advBannerDatas);
        advGallery.setAdapter(advGalleryAdapter);
        advGallery.setOnTouchListener(advTouch);
        advGallery.setOnItemClickListener(advItemClick);
        advGallery.setOnItemSelectedListener(advItemSelected);
        // 初始化信息
        initRadioGroup();
        // Must follow initRadioGroup, which sets initSelectedNum; with no ads yet this is
        // DEFAULT_INIT_SELECT_NUM.
        advGallery.setSelection(initSelectedNum);
    }

    /**
     * Rebuilds one non-clickable indicator per ad with view ids 0 to count - 1, so check(position
     * % count) in changeAdvRadioGroup selects the matching one. Example: 4 ads give buttons 0–3
     * and initSelectedNum 400.
     */
    private void initRadioGroup() {
        // 每次添加时，若不将原有的清空，则会产生多余的RadioButton，需要将标记清空
        advRadioGroup.clearCheck();
        // 每次添加时，若不将原有的清空，则会产生多余的RadioButton，需要将RadioButton也清空
        advRadioGroup.removeAllViews();
        // 添加RadioButton时，先将原有的定时任务清空
        clearAdvTimer();
        if (advGalleryAdapter != null && advGalleryAdapter.getAdvListCount() > 0) {
            initSelectedNum = advGalleryAdapter.getAdvListCount() * 100;
            for (int i = 0; i < advGalleryAdapter.getAdvListCount(); i++) {
                RadioButton aliRadioButton = new RadioButton(mContext);
                aliRadioButton.setId(i);
                aliRadioButton.setClickable(false);
                aliRadioButton.setButtonDrawable(R.drawable.adv_mark_selector);
                RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(RADIOBUTTON_MARGIN, 0, RADIOBUTTON_MARGIN, 0);
                advRadioGroup.addView(aliRadioButton, lp);
            }
            // setAdvTimer starts rotation only when there are two or more ads.
            setAdvTimer();
        } else {
            initSelectedNum = DEFAULT_INIT_SELECT_NUM;
        }
    }

    /**
     * Relies on indicator ids being equal to ad indexes; with no ads the marks are left untouched.
     */
    private void changeAdvRadioGroup(int selectedNum) {
        if (advGalleryAdapter != null && advGalleryAdapter.getAdvListCount() > 0) {
            advRadioGroup.check(selectedNum % advGalleryAdapter.getAdvListCount());
        }
    }

    /**
     * Indexes advBannerDatas, the list the gallery adapter was built on, with the same modulo as
     * the gallery. An empty title keeps the previous text.
     */
    private void changeAdvTitle(int selectedNum) {
        if (advGalleryAdapter != null && advGalleryAdapter.getAdvListCount() > 0) {
            String advTitle = advBannerDatas.get(selectedNum % advGalleryAdapter.getAdvListCount()).getAdvTitle();
            if (!TextUtils.isEmpty(advTitle)) {
                advTitleTextView.setText(advTitle);
            }
        }
    }

    private void clearAdvTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void setAdvTimer() {
        // 添加前，先将原有定时器清空，也可以判断定时器为空时，才去添加
        clearAdvTimer();
        // With a single ad there is nothing to rotate to, so no timer is made. The first tick
        // comes after TIMER_DELAY (5 s), then one every TIMER_PERIOD (5 s). The task runs on the
        // timer's own thread and only posts a message, so PickedHandler moves the gallery on the
        // main thread.
        if (advGalleryAdapter != null && advGalleryAdapter.getAdvListCount() > 1) {
            // 定时器，每5s执行一次
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // 发送显示下一张广告的消息
                    pickedHandler.sendEmptyMessage(SHOW_NEXT_ADVERTISE_CODE);
                }
            }, TIMER_DELAY, TIMER_PERIOD);
        }
    }

    /**
     * Builds three parallel arrays indexed by slot 0–3 to match pickedIconDatas, so
     * fillPickedIconImageAndTitle can pair data slot i with views i. One shared listener maps each
     * layout id back to its slot.
     */
    private void initIconsViewLayout() {
        pickedFirstLinearLayout = (LinearLayout) pickedHeadView.findViewById(R.id.picked_first_icon_layout);
        pickedSecondLinearLayout = (LinearLayout) pickedHeadView.findViewById(R.id.picked_second_icon_layout);
        pickedThirdLinearLayout = (LinearLayout) pickedHeadView.findViewById(R.id.picked_third_icon_layout);
        pickedFourthLinearLayout = (LinearLayout) pickedHeadView.findViewById(R.id.picked_fourth_icon_layout);
        recIconLayouts = new LinearLayout[]{pickedFirstLinearLayout, pickedSecondLinearLayout,
                pickedThirdLinearLayout, pickedFourthLinearLayout};
        View.OnClickListener clickListener = new RecommentItemClickListener();
        for (LinearLayout ly : recIconLayouts) {
            ly.setOnClickListener(clickListener);
        }
        pickedFirstImageView = (ImageView) pickedHeadView.findViewById(R.id.picked_first_imageview);
        pickedSecondImageView = (ImageView) pickedHeadView.findViewById(R.id.picked_second_imageview);
        pickedThirdImageView = (ImageView) pickedHeadView.findViewById(R.id.picked_third_imageview);
        pickedFourthImageView = (ImageView) pickedHeadView.findViewById(R.id.picked_fourth_imageview);
        recIconImageViews = new ImageView[]{pickedFirstImageView, pickedSecondImageView,
                pickedThirdImageView, pickedFourthImageView};
        pickedFirstTextView = (TextView) pickedHeadView.findViewById(R.id.picked_first_textview);
        pickedSecondTextView = (TextView) pickedHeadView.findViewById(R.id.picked_second_textview);
        pickedThirdTextView = (TextView) pickedHeadView.findViewById(R.id.picked_third_textview);
        pickedFourthTextView = (TextView) pickedHeadView.findViewById(R.id.picked_fourth_textview);
        recIconTextViews = new TextView[]{pickedFirstTextView, pickedSecondTextView,
                pickedThirdTextView, pickedFourthTextView};
    }

    /**
     * Slots without data are ignored. The reported location is one-based: slot 2 is sent as
     * "position=1-3".
     */
    private void iconLinearLayoutClickListener(int position) {
        if (pickedIconDatas != null && position < pickedIconDatas.length && pickedIconDatas[position] != null) {
            pickedIconDatas[position].layoutClickListener(mContext);
            String location = "position=1-" + String.valueOf(position + 1);
            TBS.Adv.ctrlClickedOnPage("essence", CT.Button, "recommendation", pickedIconDatas[position].getFrcTitle(), location);
        }
    }

    /**
     * Touching the banner pauses rotation, and releasing at a different x counts as a swipe that
     * restarts the 5 s timer. Returning false leaves the event to the gallery so it still scrolls
     * and reports clicks.
     */
    View.OnTouchListener advTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startX = event.getX();
                clearAdvTimer();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // 终点x坐标
                float endX = event.getX();
                // 起点与终点坐标不同时视为滑动，重新设置定时器
                if (startX != endX && advGalleryAdapter != null && advGalleryAdapter.getAdvListCount() > 1) {
                    setAdvTimer();
                }
            }
            return false;
        }
    };

    /**
     * Gallery positions run past the ad count, so they are reduced modulo the count: position 302
     * with 3 ads opens ad 2. The timer is restarted here because a tap with no x change leaves
     * advTouch without restarting it.
     */
    AdapterView.OnItemClickListener advItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (advBannerDatas != null && advGalleryAdapter != null && advGalleryAdapter.getAdvListCount() > 0) {
                setAdvTimer();
                advBannerDatas.get(position % advGalleryAdapter.getAdvListCount()).itemClickListener(mContext);
                TBS.Adv.ctrlClickedOnPage("essence", CT.Button, "advertisment",
                        advBannerDatas.get(position % advGalleryAdapter.getAdvListCount()).getAdvTitle());
            }
        }
    };

    /**
     * Keeps the indicator and the title in step with the ad shown, including advances made by the
     * timer.
     */
    AdapterView.OnItemSelectedListener advItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            if (advGalleryAdapter != null && advGalleryAdapter.getAdvListCount() > 0) {
                changeAdvRadioGroup(position % advGalleryAdapter.getAdvListCount());
                changeAdvTitle(position % advGalleryAdapter.getAdvListCount());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Copies the five carousel fields of one feed entry into a new AdvertiseData.
     */
    private AdvertiseData generateAdvData(String img,
                                          String title, String tid, String fid, String webUrl) {
        AdvertiseData advData = new AdvertiseData();
        advData.setAdvImageUrl(img);
        advData.setAdvTitle(title);
        advData.setAdvTid(tid);
        advData.setAdvFid(fid);
        advData.setAdvWebUrl(webUrl);
        return advData;
    }

    /**
     * The three fetch entry points start a new GetHttpPickedDataTask only when none exists or the
     * last one has finished. A call while a fetch is running is dropped, so at most one fetch runs
     * at a time.
     */
    private void getHttpNativePickedData() {
        if (getHttpPickedDataTask == null || getHttpPickedDataTask.getStatus() == AsyncTask.Status.FINISHED) {
            runGetHttpPickedDataTaskInThreadPool(TaskFlag.INIT_TASK);
        }
    }

    /**
     * A pull-down during a running fetch is ended at once, because the running task closes the
     * indicator only when its own flag is REFRESH_TASK.
     */
    private void refreshHttpNativePickedData() {
        if (getHttpPickedDataTask == null || getHttpPickedDataTask.getStatus() == AsyncTask.Status.FINISHED) {
            runGetHttpPickedDataTaskInThreadPool(TaskFlag.REFRESH_TASK);
        } else {
            pickedListView.onRefreshComplete();
        }
    }

    private void inWifiUpdateHttpNativePickedData() {
        if (getHttpPickedDataTask == null || getHttpPickedDataTask.getStatus() == AsyncTask.Status.FINISHED) {
            runGetHttpPickedDataTaskInThreadPool(TaskFlag.WIFI_TASK);
        }
    }

    /**
     * On API 11 and above the task goes to the shared pool; on older versions execute() uses the
     * platform default.
     */
    private void runGetHttpPickedDataTaskInThreadPool(TaskFlag flag) {
        getHttpPickedDataTask = new GetHttpPickedDataTask(flag);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getHttpPickedDataTask.executeOnExecutor(executorService);
        } else {
            getHttpPickedDataTask.execute();
        }
    }

    /**
     * A null or empty result keeps the current rows, so a feed without list items does not blank
     * cached data. The update happens under the list's lock because background tasks read the same
     * list.
     */
    private void notifyPickedListDataSetChanged(List<PickedListData> tmpList) {
        if (tmpList != null && tmpList.size() > 0) {
            synchronized (pickedListDatas) {
                pickedListDatas.clear();
                pickedListDatas.addAll(tmpList);
                pickedListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Like the other build launchers, this drops the JSON for its section when the previous build
     * task has not finished.
     */
    private void buildPickedListData(JSONObject jsonObject, TaskFlag flag) {
        if (buildPickedListDataTask == null || buildPickedListDataTask.getStatus() == AsyncTask.Status.FINISHED) {
            runBuildPickedListDataTaskInThreadPool(jsonObject, flag);
        }
    }

    private void runBuildPickedListDataTaskInThreadPool(JSONObject jsonObject, TaskFlag flag) {
        buildPickedListDataTask = new BuildPickedListDataTask(jsonObject, flag);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            buildPickedListDataTask.executeOnExecutor(executorService);
        } else {
            buildPickedListDataTask.execute();
        }
    }

    /**
     * Reached only after tid info has been merged, so the stored rows include author names and
     * reply counts.
     */
    private void initPickedListDataBase() {
        if (initPickedListDatabaseTask == null || initPickedListDatabaseTask.getStatus() == AsyncTask.Status.FINISHED) {
            runInitPickedListDBTaskInThreadPool();
        }
    }

    private void runInitPickedListDBTaskInThreadPool() {
        initPickedListDatabaseTask = new InitPickedListDatabaseTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            initPickedListDatabaseTask.executeOnExecutor(executorService);
        } else {
            initPickedListDatabaseTask.execute();
        }
    }

    /**
     * Each database read launcher follows the same rule: no new read starts while the previous one
     * is unfinished.
     */
    private void showPickedListDataFromDB() {
        if (selectPickedListDBTask == null || selectPickedListDBTask.getStatus() == AsyncTask.Status.FINISHED) {
            runSelectPickedListDBTaskInThreadPool();
        }
    }

    private void runSelectPickedListDBTaskInThreadPool() {
        selectPickedListDBTask = new SelectPickedListDBTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            selectPickedListDBTask.executeOnExecutor(executorService);
        } else {
            selectPickedListDBTask.execute();
        }
    }

    private void showPickedAdvDataFromDB() {
        if (selectPickedAdvDBTask == null || selectPickedAdvDBTask.getStatus() == AsyncTask.Status.FINISHED) {
            runSelectPickedAdvDBTaskInThreadPool();
        }
    }

    private void runSelectPickedAdvDBTaskInThreadPool() {
        selectPickedAdvDBTask = new SelectPickedAdvDBTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            selectPickedAdvDBTask.executeOnExecutor(executorService);
        } else {
            selectPickedAdvDBTask.execute();
        }
    }

    private void buildAdvBannerData(JSONObject jsonObject, TaskFlag flag) {
        if (buildAdvDataTask == null || buildAdvDataTask.getStatus() == AsyncTask.Status.FINISHED) {
            runBuildAdvDataTaskInThreadPool(jsonObject, flag);
        }
    }

    private void runBuildAdvDataTaskInThreadPool(JSONObject jsonObject, TaskFlag flag) {
        buildAdvDataTask = new BuildAdvDataTask(jsonObject, flag);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            buildAdvDataTask.executeOnExecutor(executorService);
        } else {
            buildAdvDataTask.execute();
        }
    }

    /**
     * After replacing the ads, initRadioGroup rebuilds the indicators and restarts rotation, then
     * the gallery jumps to the new start position so the first ad shows.
     */
    private void notifyAdvDataSetChanged(List<AdvertiseData> tmpList) {
        if (tmpList != null && tmpList.size() > 0) {
            synchronized (advBannerDatas) {
                advBannerDatas.clear();
                advBannerDatas.addAll(tmpList);
                advGalleryAdapter.notifyDataSetChanged();
                // 初始化广告的滚动信息
                initRadioGroup();
                advGallery.setSelection(initSelectedNum);
                addSeletedRadioButtonBgForSpecialCase();
            }
        }
    }

    // 初始位置为广告数量的整数倍时，手动选中对应的标记
    private void addSeletedRadioButtonBgForSpecialCase() {
        // initRadioGroup sets initSelectedNum to count × 100 whenever ads exist, so this test
        // holds for every non-empty banner and mark 0 is checked directly here.
        if (advGalleryAdapter != null && advGalleryAdapter.getAdvListCount() > 0
                && initSelectedNum % advGalleryAdapter.getAdvListCount() == 0) {
            changeAdvRadioGroup(initSelectedNum);
        }
    }

    private void fillPickedIconImageAndTitle() {
        if (pickedIconDatas != null && pickedIconDatas.length > 0) {
            int len = pickedIconDatas.length;
            for (int i = 0; i < len; i++) {
                // A slot stays null when the server sends fewer recommendations or no phone entry
                if (pickedIconDatas[i] == null) {
                    continue;
                }
                // ImageLoader is initialised lazily before the first display, because displayImage
                // requires a configured instance.
                if (!ImageLoader.getInstance().isInited()) {
                    ImageLoaderUtils.initImageLoader(mContext);
                }
                // Index i addresses both the data slot and its views, so pickedIconDatas must have
                // no more entries than the four view arrays.
                ImageLoader.getInstance().displayImage(pickedIconDatas[i].getFrcImageUrl(),
                        recIconImageViews[i], displayImageOptions);
                // Sets up textViews
                recIconTextViews[i].setText(pickedIconDatas[i].getFrcTitle());
            }
        }
    }

    private void buildIconsViewData(JSONObject jsonObject, TaskFlag flag) {
        if (buildIconsViewDataTask == null || buildIconsViewDataTask.getStatus() == AsyncTask.Status.FINISHED) {
            runBuildIconsViewDataTaskInThreadPool(jsonObject, flag);
        }
    }

    private void runBuildIconsViewDataTaskInThreadPool(JSONObject jsonObject, TaskFlag flag) {
        buildIconsViewDataTask = new BuildIconsViewDataTask(jsonObject, flag);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            buildIconsViewDataTask.executeOnExecutor(executorService);
        } else {
            buildIconsViewDataTask.execute();
        }
    }

    private void showPickedIconDataFromDB() {
        if (selectPickedIconDBTask == null || selectPickedIconDBTask.getStatus() == AsyncTask.Status.FINISHED) {
            runSelectPickedIconDBTaskInThreadPool();
        }
    }

    private void runSelectPickedIconDBTaskInThreadPool() {
        selectPickedIconDBTask = new SelectPickedIconDBTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            selectPickedIconDBTask.executeOnExecutor(executorService);
        } else {
            selectPickedIconDBTask.execute();
        }
    }

    /**
     * Called on the main thread from PickedHandler on each timer tick.
     */
    public void showNextAdvertise() {
        if (advGallery != null) {
            advGallery.showNext();
        }
    }

    /**
     * INIT_TASK and REFRESH_TASK fetch on any network; WIFI_TASK fetches only over Wi-Fi and stays
     * silent otherwise. Only REFRESH_TASK closes the pull indicator and can show the no-network
     * toast.
     */
    private enum TaskFlag {
        INIT_TASK, REFRESH_TASK, WIFI_TASK
    }

    /**
     * Static, holding the fragment through a WeakReference, so queued messages do not keep the
     * fragment reachable; a tick that arrives after the fragment has been collected is dropped.
     */
    private static class PickedHandler extends Handler {
        WeakReference<NativePickedFragment> ref;

        public PickedHandler(NativePickedFragment fragment) {
            ref = new WeakReference<NativePickedFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            NativePickedFragment fragment = ref.get();
            if (fragment != null) {
                switch (msg.what) {
                    case SHOW_NEXT_ADVERTISE_CODE:
                        fragment.showNextAdvertise();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads stored ads off the main thread and applies them in onPostExecute. An empty table
     * reports false and leaves the banner as it is.
     */
    private class SelectPickedAdvDBTask extends AsyncTask<Void, Void, Boolean> {
        private List<AdvertiseData> tmpList;

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!isCancelled()) {
                if (databaseManager == null) {
                    databaseManager = DatabaseManager.getInstance(mContext);
                }
                tmpList = databaseManager.getPickedAdvDatas();
                return tmpList != null && tmpList.size() > 0;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result) {
                notifyAdvDataSetChanged(tmpList);
            }
        }
    }

    private class SelectPickedIconDBTask extends AsyncTask<Void, Void, Boolean> {
        private FrecomentData[] tmpDatas;

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!isCancelled()) {
                if (databaseManager == null) {
                    databaseManager = DatabaseManager.getInstance(mContext);
                }
                List<FrecomentData> tmpList = databaseManager.getPickedIconDatas();
                // Only a full set of four rows is accepted, matching the four header slots; any
                // other count leaves the current icons.
                if (tmpList != null && tmpList.size() == 4) {
                    tmpDatas = tmpList.toArray(new FrecomentData[4]);
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result) {
                notifyPickedIconDataSetChanged();
            }
        }

        private void notifyPickedIconDataSetChanged() {
            // Replaces the shared array with the one read from the database rather than copying
            // into the old one.
            pickedIconDatas = tmpDatas;
            fillPickedIconImageAndTitle();
        }
    }

    private class SelectPickedListDBTask extends AsyncTask<Void, Void, Boolean> {
        private List<PickedListData> tmpList;

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!isCancelled()) {
                if (databaseManager == null) {
                    databaseManager = DatabaseManager.getInstance(mContext);
                }
                tmpList = databaseManager.getPickedListDatas();
                return tmpList != null && tmpList.size() > 0;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result) {
                notifyPickedListDataSetChanged(tmpList);
            }
        }
    }

    /**
     * Saves the current list and then marks the list as stored. With an empty list it cancels
     * itself in onPreExecute, so the isCancelled checks skip both the write and the flag update.
     */
    private class InitPickedListDatabaseTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            if (pickedListDatas == null || pickedListDatas.size() <= 0) {
                cancel(true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!isCancelled()) {
                if (databaseManager == null) {
                    databaseManager = DatabaseManager.getInstance(mContext);
                }
                // Held during the write so notifyPickedListDataSetChanged, which takes the same
                // lock, cannot clear and refill the list halfway through.
                synchronized (pickedListDatas) {
                    databaseManager.initPickedListTable(pickedListDatas);
                }
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result) {
                SharedPreferences.Editor editor = listSharePreferences.edit();
                editor.putBoolean("is_first", false);
                editor.apply();
            }
        }
    }

    private class RecommentItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.picked_first_icon_layout:
                    iconLinearLayoutClickListener(0);
                    break;
                case R.id.picked_second_icon_layout:
                    iconLinearLayoutClickListener(1);
                    break;
                case R.id.picked_third_icon_layout:
                    iconLinearLayoutClickListener(2);
                    break;
                case R.id.picked_fourth_icon_layout:
                    iconLinearLayoutClickListener(3);
                    break;
                default:
                    break;
            }
        }
    }

    private class GetHttpPickedDataTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Not used as an HTTP status: it only marks, in specialFlag, that no network was
         * available, so onPostExecute can show the toast.
         */
        private static final int NETWORK_NOT_AVAILABLE = 404;
        /**
         * Passed to HttpUtils for the response; onPostExecute parses its whole content as one JSON
         * object.
         */
        private StringBuffer sBuffer = new StringBuffer();
        private int specialFlag = 0;
        private TaskFlag flag;

        public GetHttpPickedDataTask(TaskFlag flag) {
            this.flag = flag;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!isCancelled()) {
                // INIT_TASK and REFRESH_TASK return from inside this branch. Only WIFI_TASK
                // reaches the request below, and only when connected over Wi-Fi.
                if (flag == TaskFlag.INIT_TASK || flag == TaskFlag.REFRESH_TASK) {
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        return HttpUtils.doHttpUrlConnectionGetMethod(
                                "http://act.example/go/rgn/app/wjgl/recomment-data2.php", sBuffer);
                    } else {
                        specialFlag = NETWORK_NOT_AVAILABLE;
                        return false;
                    }
                } else if (flag == TaskFlag.WIFI_TASK) {
                    if (!NetworkUtils.isWifi(mContext)) {
                        return false;
                    }
                }
                return HttpUtils.doHttpUrlConnectionGetMethod(
                        "http://act.example/go/rgn/app/wjgl/recomment-data2.php", sBuffer);
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // All three builders get the same object, each reading its own keys: "list",
            // "indexCarousel", and "frecoment" with "phones"/"otherPhones". A parse failure is
            // logged and no section changes.
            if (!isCancelled() && result) {
                try {
                    JSONObject jsonObj = new JSONObject(sBuffer.toString());
                    // Parse data and load in the view
                    buildPickedListData(jsonObj, flag);
                    buildAdvBannerData(jsonObj, flag);
                    buildIconsViewData(jsonObj, flag);
                } catch (JSONException e) {
                    CommonFunUtils.printLog(e.getMessage());
                }
            }
            // Runs whether or not the request succeeded, so a failed refresh still ends the pull
            // animation.
            if (flag == TaskFlag.REFRESH_TASK) {
                pickedListView.onRefreshComplete();
            }
            if (specialFlag == NETWORK_NOT_AVAILABLE && flag == TaskFlag.REFRESH_TASK) {
                Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Two-step list load. onPreExecute shows the feed's items at once with joinNum unset, and
     * doInBackground posts their tids to a second endpoint. onPostExecute then merges the returned
     * author names and reply counts and saves the list.
     */
    private class BuildPickedListDataTask extends AsyncTask<Void, Void, Boolean> {
        private List<PickedListData> tmpList;
        private TaskFlag flag;
        private StringBuffer sBuffer;
        private JSONArray jsonArray;
        private Map<String, Integer> tidPosMap;

        public BuildPickedListDataTask(JSONObject jsonObject, TaskFlag flag) {
            this.flag = flag;
            if (jsonObject != null) {
                jsonArray = jsonObject.optJSONArray("list");
            }
        }

        @Override
        protected void onPreExecute() {
            // Parsing jsonArray to generate data
            parsePickedJsonArray();
            // 刷新列表数据
            notifyPickedListDataSetChanged(tmpList);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Uses whatever pickedListDatas holds now; if the feed's list was empty, these are the
            // rows shown before.
            if (pickedListDatas != null && pickedListDatas.size() > 0) {
                sBuffer = new StringBuffer();
                tidPosMap = new HashMap<String, Integer>();
                // Tids are joined with "_" and each tid's row index is recorded: rows with tids
                // 11, 12, 13 send "11_12_13" and map 11→0, 12→1, 13→2. For a repeated tid the map
                // keeps its last index.
                StringBuffer tidsBuffer = new StringBuffer();
                synchronized (pickedListDatas) {
                    int len = pickedListDatas.size();
                    for (int i = 0; i < len; i++) {
                        tidsBuffer.append(pickedListDatas.get(i).getItemTid());
                        if (i != len - 1) {
                            tidsBuffer.append("_");
                        }
                        tidPosMap.put(pickedListDatas.get(i).getItemTid(), i);
                    }
                }
                List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
                reqParams.add(new BasicNameValuePair("tids", tidsBuffer.toString()));
                return HttpUtils.doHttpUrlConnectionPostMethod("http://m.forum.example/main/getInfoByTids.do",
                        sBuffer, reqParams);
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result) {
                fillTidsInfoToPickedListData();
                // 存储到数据库
                initPickedListDataBase();
            }
        }

        /**
         * Entries that are not JSON objects are skipped; a null or empty array leaves tmpList
         * null, which the list update ignores.
         */
        private void parsePickedJsonArray() {
            if (jsonArray != null && jsonArray.length() > 0) {
                tmpList = new ArrayList<PickedListData>();
                int len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject itemObj = jsonArray.optJSONObject(i);
                    if (itemObj != null) {
                        tmpList.add(generatePickedListData(itemObj.optString("tid"),
                                itemObj.optString("fid"), itemObj.optString("img"), itemObj.optString("user"),
                                itemObj.optString("title")));
                    }
                }
            }
        }

        private PickedListData generatePickedListData(String tid, String fid,
                                                      String img, String user, String title) {
            PickedListData pListData = new PickedListData();
            pListData.setItemTid(tid);
            pListData.setItemFid(fid);
            pListData.setItemImageUrl(img);
            pListData.setAuthor(user);
            pListData.setTitle(title);
            // Reply count stays null until fillTidsInfoToPickedListData sets it from the second
            // response.
            pListData.setJoinNum(null);

            return pListData;
        }

        /**
         * The response is used only when its "code" field is "200". Each data entry finds its row
         * through tidPosMap; a tid missing from the map makes the lookup throw on unboxing, the
         * catch below logs it, and the remaining entries are not processed.
         */
        private void fillTidsInfoToPickedListData() {
            try {
                JSONObject jsonObject = new JSONObject(sBuffer.toString());
                String code = jsonObject.optString("code");
                if (!TextUtils.isEmpty(code) && code.equals("200")) {
                    JSONArray dataArray = jsonObject.optJSONArray("data");
                    if (dataArray != null && dataArray.length() != 0) {
                        int len = dataArray.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject dataObj = dataArray.optJSONObject(i);
                            if (dataObj != null) {
                                // 按tid查找对应的位置
                                int pos = tidPosMap.get(dataObj.optString("tid"));
                                pickedListDatas.get(pos).setAuthor(dataObj.optString("username"));
                                pickedListDatas.get(pos).setJoinNum(dataObj.optString("replies"));
                                // 进行通知
                                pickedListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                CommonFunUtils.printLog(e.getMessage());
            }
        }
    }

    /**
     * Fills the four slots from the feed and draws them on the main thread in onPreExecute. It
     * then stores all four slots, null ones included, in the background and marks the icons as
     * stored.
     */
    private class BuildIconsViewDataTask extends AsyncTask<Void, Void, Boolean> {
        private JSONObject jsonObject;
        private TaskFlag flag;

        public BuildIconsViewDataTask(JSONObject jsonObject, TaskFlag flag) {
            this.flag = flag;
            this.jsonObject = jsonObject;
        }

        @Override
        protected void onPreExecute() {
            // 解析数据，生成集合
            generateFrecommentArrayList();
            // 初始化信息
            fillPickedIconImageAndTitle();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // pickedIconDatas always has four slots in this class, so this branch runs each time
            // the task starts.
            if (pickedIconDatas != null && pickedIconDatas.length > 0) {
                if (databaseManager == null) {
                    databaseManager = DatabaseManager.getInstance(mContext);
                }
                List<FrecomentData> list = new ArrayList<FrecomentData>(Arrays.asList(pickedIconDatas));
                databaseManager.initPickedIconTable(list);
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result) {
                SharedPreferences.Editor editor = freSharedPreferences.edit();
                editor.putBoolean("is_first", false);
                editor.apply();
            }
        }

        private void generateFrecommentArrayList() {
            if (jsonObject != null) {
                parseCommonRecommentData();
                parseSpecialRecommentData();
            }
        }

        /**
         * Maps feed index to slot while skipping slot 1: entry 0 goes to slot 0, 1 to 2, 2 to 3;
         * entry 3 would need slot 4, so the loop stops. At most three general entries are used,
         * and slots not written keep their earlier data.
         */
        private void parseCommonRecommentData() {
            JSONArray jsonArray = jsonObject.optJSONArray("frecoment");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject frObj = jsonArray.optJSONObject(i);
                    // Index 1 is reserved for the special recommendation
                    int iconIndex = i;
                    if (iconIndex != 0) {
                        iconIndex++;
                    }
                    if (iconIndex >= pickedIconDatas.length) {
                        break;
                    }
                    FrecomentData fData = createRecommentData(
                            frObj.optString("img"),
                            frObj.optString("title"),
                            frObj.optString("tid"),
                            frObj.optString("fid"),
                            frObj.optString("url"),
                            frObj.optString("activity"));
                    pickedIconDatas[iconIndex] = fData;
                }
            }
        }

        /**
         * Prefers the "phones" object when it has "pname"; otherwise it falls back to the first
         * "otherPhones" entry. If neither has "pname", slot 1 keeps its earlier contents, which
         * are null on a first load.
         */
        private void parseSpecialRecommentData() {
            final int specialIndex = 1;
            JSONObject phonesObj = jsonObject.optJSONObject("phones");
            if (phonesObj == null || !phonesObj.has("pname")) {
                JSONArray otherPhones = jsonObject.optJSONArray("otherPhones");
                if (otherPhones != null) {
                    phonesObj = otherPhones.optJSONObject(0);
                }
            }
            if (phonesObj != null && phonesObj.has("pname")) {
                FrecomentData fData = createRecommentData(
                        phonesObj.optString("img"),
                        phonesObj.optString("pname"),
                        phonesObj.optString("tid"),
                        phonesObj.optString("fid"),
                        phonesObj.optString("url"),
                        phonesObj.optString("activity"));
                pickedIconDatas[specialIndex] = fData;
            }
        }

        private FrecomentData createRecommentData(String img, String title, String tid,
                                                  String fid, String webUrl, String activity) {
            FrecomentData fData = new FrecomentData();
            fData.setFrcImageUrl(img);
            fData.setFrcTitle(title);
            fData.setFrcTid(tid);
            fData.setFrcFid(fid);
            fData.setFrcWebUrl(webUrl);
            fData.setFrcActivityName(activity);
            return fData;
        }
    }

    /**
     * Builds banner entries from "indexCarousel" and shows them in onPreExecute, then stores
     * advBannerDatas and marks the banner as stored. A missing or empty carousel leaves tmpList
     * null, so the banner keeps its current ads, and those are written back.
     */
    private class BuildAdvDataTask extends AsyncTask<Void, Void, Boolean> {
        private List<AdvertiseData> tmpList;
        private TaskFlag flag;
        private JSONArray jsonArray;

        public BuildAdvDataTask(JSONObject jsonObject, TaskFlag flag) {
            this.flag = flag;
            if (jsonObject != null) {
                jsonArray = jsonObject.optJSONArray("indexCarousel");
            }
        }

        @Override
        protected void onPreExecute() {
            generateBannerData();
            notifyAdvDataSetChanged(tmpList);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (advBannerDatas != null && advBannerDatas.size() > 0) {
                if (databaseManager == null) {
                    databaseManager = DatabaseManager.getInstance(mContext);
                }
                synchronized (advBannerDatas) {
                    databaseManager.initPickedAdvTable(advBannerDatas);
                }
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result) {
                SharedPreferences.Editor editor = advSharedPreferences.edit();
                editor.putBoolean("is_first", false);
                editor.apply();
            }
        }

        /**
         * Entries that are not JSON objects are skipped; a null or empty array leaves tmpList
         * null.
         */
        private void generateBannerData() {
            if (jsonArray != null && jsonArray.length() > 0) {
                tmpList = new ArrayList<AdvertiseData>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject tmpObj = jsonArray.optJSONObject(i);
                    if (tmpObj != null) {
                        tmpList.add(generateAdvData(tmpObj.optString("img"),
                                tmpObj.optString("title"),
                                tmpObj.optString("tid"),
                                tmpObj.optString("fid"),
                                tmpObj.optString("url")));
                    }
                }
            }
        }
    }
}
