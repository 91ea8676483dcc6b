/*
 * Shows the community verification screen. onCreate sends a user with no stored token to the login
 * screen; otherwise it builds the whole view tree in code and then starts a UiTaskRunnable on a
 * background thread. A community can be found in two ways. locateNearby checks location
 * permission, reads the last known position and runs CommunityLocationTask on a new thread.
 * startSearch runs ActivityActionTask for a typed search. Both paths check and set the shared
 * searching flag, so while it is true neither starts another request. Every clickable view routes
 * to CommunityClickListener2 with its own index, and showConfirmDialog asks the user to confirm a
 * community before MultiActionDialogListener receives its JSON.
 */
package com.almevan.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class CommunityActivity extends Activity {

    /**
     * Used as the initial mode, as zero padding in onCreate, and as the last argument to
     * CommunityLocationTask.
     */
    public static final int DEFAULT_FLAG = 0;

    /**
     * Bound to the main looper, so any work posted through it runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    public TextView authStatusText;
    public TextView authDetailText;
    public TextView authHintText;
    public LinearLayout nearbyContainer;
    public TextView nearbyStatusText;
    public EditText searchInput;
    public TextView searchQuotaText;   // "今天还可以搜索 N 次"
    public TextView searchStatusText;
    public LinearLayout resultsFooter;
    public LinearLayout resultContainer;
    public TextView loadMoreButton;
    public final ArrayList results = new ArrayList();
    public final ArrayList pendingItems = new ArrayList();
    public final String defaultCity = "苏州";
    public String query = "";
    public int page = 1;
    public int mode = DEFAULT_FLAG;
    /**
     * locateNearby and startSearch set this to true before starting a background thread and do
     * nothing while it is already true. This class only ever sets it to true.
     */
    public boolean searching = false;
    public boolean ready = false;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppUtil.setStatusBarLight(this);
        // With no token the activity opens login and finishes, and the return stops any views or
        // background work from being created.
        if (AppUtil.getToken(this) == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        LinearLayout rootLayout = AppUtil.createVerticalLayout(this);
        rootLayout.setBackgroundColor(-1052689);
        LinearLayout headerBar = AppUtil.createHorizontalLayout(this);
        headerBar.setGravity(Gravity.CENTER_VERTICAL);
        AppUtil.setPaddingDp(headerBar, this, 12, 8, 16, 8);
        View backIcon = AppUtil.iconButton(this, R.drawable.ic_back, -12237477);
        // The six clickable views share one listener class and are told apart by their index: 0
        // back, 1 report, 2 locate, 3 search, 4 collapse, 5 load more.
        CommunityClickListener2 backClickListener1 = new CommunityClickListener2(this, 0);
        backIcon.setOnClickListener(backClickListener1);
        headerBar.addView(backIcon, new LinearLayout.LayoutParams(AppUtil.dp(this, 38), AppUtil.dp(this, 38)));
        TextView titleText = AppUtil.createTextView(this, "小区认证", 18.0f, -12237477, true);
        titleText.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 gives the title the remaining width, so center gravity places
        // it between the back icon and the right edge.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        headerBar.addView(titleText, titleParams);
        rootLayout.addView(headerBar);
        ScrollView scrollView = new ScrollView(this);
        // fillViewport stretches the content to at least the visible height, so short content
        // still fills the screen.
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        LinearLayout contentLayout = AppUtil.createVerticalLayout(this);
        AppUtil.setPaddingDp(contentLayout, this, 16, 2, 16, 24);
        scrollView.addView(contentLayout);
        // A height of 0 with weight 1 gives the scroll view all the height left under the header
        // bar.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, 0);
        scrollParams.weight = 1.0f;
        rootLayout.addView(scrollView, scrollParams);
        LinearLayout statusRow = AppUtil.createHorizontalLayout(this);
        statusRow.setGravity(Gravity.TOP);
        LinearLayout statusTextLayout = AppUtil.createVerticalLayout(this);
        authStatusText = AppUtil.createTextView(this, "正在读取认证状态…", 15.0f, -12237477, true);
        authStatusText.setSingleLine(true);
        authStatusText.setEllipsize(TextUtils.TruncateAt.END);
        statusTextLayout.addView(authStatusText);
        authDetailText = AppUtil.createTextView(this, "", 12.0f, -7697767, false);
        authDetailText.setPadding(0, AppUtil.dp(this, 4), 0, 0);
        authDetailText.setSingleLine(true);
        authDetailText.setEllipsize(TextUtils.TruncateAt.END);
        statusTextLayout.addView(authDetailText);
        authHintText = AppUtil.createTextView(this, "", 12.0f, -15751190, true);
        authHintText.setPadding(0, AppUtil.dp(this, 6), 0, 0);
        statusTextLayout.addView(authHintText);
        // The text column takes the weighted width, so the report button keeps its natural width
        // at the right edge.
        statusRow.addView(statusTextLayout, AppUtil.createWeightLayoutParams());
        TextView reportButton = AppUtil.createTextView(this, "没找到小区？\n上报 ›", 10.5f, -3562969, true);
        reportButton.setGravity(Gravity.CENTER);
        reportButton.setLineSpacing(AppUtil.dp(this, 2), 1.0f);
        reportButton.setBackground(AppUtil.strokedRoundDrawable(this, -1816, -3562969, 10));
        reportButton.setPadding(AppUtil.dp(this, 10), AppUtil.dp(this, 7), AppUtil.dp(this, 10), AppUtil.dp(this, 7));
        reportButton.setClickable(true);
        CommunityClickListener2 reportButtonClickListener1 = new CommunityClickListener2(this, 1);
        reportButton.setOnClickListener(reportButtonClickListener1);
        LinearLayout.LayoutParams reportParams = new LinearLayout.LayoutParams(-2, -2);
        reportParams.leftMargin = AppUtil.dp(this, 8);
        statusRow.addView(reportButton, reportParams);
        LinearLayout statusCard = AppUtil.createVerticalLayout(this);
        statusCard.setBackground(AppUtil.roundedDrawable(this, -1, 14));
        LinearLayout cardLayout = statusCard;
        AppUtil.setPaddingDp(cardLayout, this, 14, 14, 14, 14);
        cardLayout.addView(statusRow);
        contentLayout.addView(cardLayout);
        LinearLayout nearbyBadge = AppUtil.createHorizontalLayout(this);
        nearbyBadge.setGravity(Gravity.TOP);
        nearbyBadge.setBackground(AppUtil.roundedDrawable(this, -1509891, 12));
        AppUtil.setPaddingDp(nearbyBadge, this, 12, 10, 12, 10);
        ImageView nearbyIcon = AppUtil.createIconView(this, R.drawable.ic_w_pin, -15751190);
        nearbyBadge.addView(nearbyIcon, new LinearLayout.LayoutParams(AppUtil.dp(this, 14), AppUtil.dp(this, 14)));
        LinearLayout nearbyTextLayout = AppUtil.createVerticalLayout(this);
        LinearLayout.LayoutParams nearbyTextParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        nearbyTextParams.leftMargin = AppUtil.dp(this, 7);
        TextView nearbyTitleText = AppUtil.createTextView(this, "首批开放区域为江苏省、上海市，其他区域陆续开通", 12.5f, -12237477, true);
        nearbyTitleText.setMaxLines(2);
        nearbyTitleText.setLineSpacing(AppUtil.dp(this, 2), 1.0f);
        nearbyTextLayout.addView(nearbyTitleText);
        TextView nearbyHintText = AppUtil.createTextView(this, "点「定位小区」自动找附近小区；定位不到时，再输入小区名搜索", 11.5f, -10592656, false);
        nearbyHintText.setLineSpacing(AppUtil.dp(this, 3), 1.0f);
        nearbyHintText.setPadding(0, AppUtil.dp(this, 3), 0, 0);
        nearbyTextLayout.addView(nearbyHintText);
        nearbyBadge.addView(nearbyTextLayout, nearbyTextParams);
        LinearLayout.LayoutParams nearbyBadgeParams = new LinearLayout.LayoutParams(-1, -2);
        nearbyBadgeParams.topMargin = AppUtil.dp(this, 10);
        contentLayout.addView(nearbyBadge, nearbyBadgeParams);
        // Starts empty; showNearbyMessage removes all of its children before showing a status
        // message.
        nearbyContainer = AppUtil.createVerticalLayout(this);
        LinearLayout.LayoutParams nearbyContainerParams = new LinearLayout.LayoutParams(-1, -2);
        nearbyContainerParams.topMargin = AppUtil.dp(this, 10);
        contentLayout.addView(nearbyContainer, nearbyContainerParams);
        nearbyStatusText = AppUtil.createTextView(this, "", 11.5f, -7697767, false);
        nearbyStatusText.setGravity(Gravity.CENTER);
        nearbyStatusText.setPadding(0, AppUtil.dp(this, 8), 0, 0);
        // The status line takes no space until a message is shown.
        nearbyStatusText.setVisibility(View.GONE);
        contentLayout.addView(nearbyStatusText);
        LinearLayout searchRow = AppUtil.createHorizontalLayout(this);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setBackground(AppUtil.roundedDrawable(this, -1, 22));
        AppUtil.setPaddingDp(searchRow, this, 14, 0, 8, 0);
        ImageView searchIcon = AppUtil.createIconView(this, R.drawable.ic_w_search, -7697767);
        searchRow.addView(searchIcon, new LinearLayout.LayoutParams(AppUtil.dp(this, 16), AppUtil.dp(this, 16)));
        searchInput = new EditText(this);
        searchInput.setHint("输入小区名称，如：金城花园");
        searchInput.setSingleLine(true);
        searchInput.setTextSize(13.0f);
        searchInput.setTextColor(-12237477);
        searchInput.setHintTextColor(-7697767);
        searchInput.setBackgroundColor(0);
        searchInput.setPadding(AppUtil.dp(this, 8), 0, AppUtil.dp(this, 6), 0);
        // Width 0 with weight 1 lets the input take the width left between the search icon and the
        // two buttons.
        LinearLayout.LayoutParams searchInputParams = new LinearLayout.LayoutParams(0, AppUtil.dp(this, 48), 1.0f);
        searchRow.addView(searchInput, searchInputParams);
        LinearLayout locateButton = AppUtil.createHorizontalLayout(this);
        locateButton.setGravity(Gravity.CENTER_VERTICAL);
        locateButton.setBackground(AppUtil.roundedDrawable(this, -15751190, 999));
        LinearLayout locateLayout = locateButton;
        AppUtil.setPaddingDp(locateLayout, this, 12, 0, 14, 0);
        ImageView locateIcon = AppUtil.createIconView(this, R.drawable.ic_w_pin, -1);
        locateButton.addView(locateIcon, new LinearLayout.LayoutParams(AppUtil.dp(this, 12), AppUtil.dp(this, 12)));
        TextView locateText = AppUtil.createTextView(this, "定位小区", 12.5f, -1, true);
        LinearLayout.LayoutParams locateTextParams = new LinearLayout.LayoutParams(-2, -2);
        locateTextParams.leftMargin = AppUtil.dp(this, 5);
        locateButton.addView(locateText, locateTextParams);
        locateButton.setClickable(true);
        CommunityClickListener2 locateButtonClickListener1 = new CommunityClickListener2(this, 2);
        locateButton.setOnClickListener(locateButtonClickListener1);
        LinearLayout.LayoutParams locateButtonParams = new LinearLayout.LayoutParams(-2, AppUtil.dp(this, 34));
        locateButtonParams.rightMargin = AppUtil.dp(this, 8);
        searchRow.addView(locateButton, locateButtonParams);
        TextView searchButton = AppUtil.createTextView(this, "搜索", 12.5f, -1, true);
        searchButton.setGravity(Gravity.CENTER);
        searchButton.setBackground(AppUtil.roundedDrawable(this, -15751190, 999));
        searchButton.setPadding(AppUtil.dp(this, 14), DEFAULT_FLAG, AppUtil.dp(this, 14), DEFAULT_FLAG);
        searchButton.setClickable(true);
        CommunityClickListener2 searchButtonClickListener1 = new CommunityClickListener2(this, 3);
        searchButton.setOnClickListener(searchButtonClickListener1);
        searchRow.addView(searchButton, new LinearLayout.LayoutParams(-2, AppUtil.dp(this, 34)));
        LinearLayout.LayoutParams searchRowParams = new LinearLayout.LayoutParams(-1, AppUtil.dp(this, 52));
        searchRowParams.topMargin = AppUtil.dp(this, 12);
        contentLayout.addView(searchRow, searchRowParams);
        searchQuotaText = AppUtil.createTextView(this, "", 11.5f, -7697767, false);
        // Stays hidden until updateQuota receives a count of zero or more.
        searchQuotaText.setVisibility(View.GONE);
        searchQuotaText.setPadding(AppUtil.dp(this, 2), AppUtil.dp(this, 2), DEFAULT_FLAG, DEFAULT_FLAG);
        contentLayout.addView(searchQuotaText);
        LinearLayout footer = AppUtil.createHorizontalLayout(this);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        searchStatusText = AppUtil.createTextView(this, "搜索结果", 12.0f, -7697767, false);
        footer.addView(searchStatusText, AppUtil.createWeightLayoutParams());
        TextView clearButton = AppUtil.createTextView(this, "收起 ›", 12.5f, -16022336, true);
        clearButton.setClickable(true);
        CommunityClickListener2 clearClickListener1 = new CommunityClickListener2(this, 4);
        clearButton.setOnClickListener(clearClickListener1);
        footer.addView(clearButton);
        footer.setPadding(AppUtil.dp(this, 2), AppUtil.dp(this, 12), DEFAULT_FLAG, AppUtil.dp(this, 6));
        // The results header starts hidden along with the empty result list.
        footer.setVisibility(View.GONE);
        contentLayout.addView(footer);
        // Kept as a field because footer is only a local variable.
        resultsFooter = footer;
        resultContainer = AppUtil.createVerticalLayout(this);
        contentLayout.addView(resultContainer);
        loadMoreButton = AppUtil.createTextView(this, "加载更多", 13.0f, -16022336, true);
        loadMoreButton.setGravity(Gravity.CENTER);
        loadMoreButton.setBackground(AppUtil.strokedRoundDrawable(this, -1, -1776406, 14));
        loadMoreButton.setPadding(DEFAULT_FLAG, AppUtil.dp(this, 11), DEFAULT_FLAG, AppUtil.dp(this, 11));
        loadMoreButton.setVisibility(View.GONE);
        loadMoreButton.setClickable(true);
        CommunityClickListener2 loadMoreClickListener1 = new CommunityClickListener2(this, 5);
        loadMoreButton.setOnClickListener(loadMoreClickListener1);
        LinearLayout.LayoutParams loadMoreParams = new LinearLayout.LayoutParams(-1, -2);
        loadMoreParams.topMargin = AppUtil.dp(this, 10);
        contentLayout.addView(loadMoreButton, loadMoreParams);
        setContentView(rootLayout);
        // Started only after every view field is assigned and the content view is set, so the task
        // finds the views in place.
        new Thread(new UiTaskRunnable(18, this)).start();
    }

    /**
     * Finds communities near the device. It first makes sure location permission is granted, then
     * picks a message when no position is available, and finally starts the lookup thread if no
     * other request is running.
     */
    public final void locateNearby() {
        // checkSelfPermission returns 0 when granted, so this branch runs only when both fine and
        // coarse location are denied. One granted permission is enough to go on.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != 0 && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != 0) {
            AppUtil.requestLocationPermission(this);
            showNearbyMessage("请允许「位置」权限后，我再帮你找附近的小区");
            return;
        }
        // Whether GPS or network location is switched on; only picks the message when no location is found
        boolean locationEnabled;
        // Any exception from the location service counts as location being off. The value only
        // chooses between the two messages below.
        try {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            locationEnabled = locationManager != null
                    && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } catch (Exception e) {
            locationEnabled = false;
        }
        // Only a last known position is used and no fresh fix is requested, so a device with no
        // cached fix reaches the message below.
        Location last = AppUtil.getLastLocation(this);
        if (last == null) {
            showNearbyMessage(locationEnabled
                    ? "没拿到你的位置（室内信号弱），到窗边再点一次「定位小区」"
                    : "手机的定位服务没开，打开定位后再点一次「定位小区」");
            return;
        }
        double latitude = last.getLatitude();
        double longitude = last.getLongitude();
        // If a request is already running, the coordinates are dropped without telling the user.
        if (!searching) {
            searching = true;
            if (nearbyStatusText != null) {
                nearbyStatusText.setText("正在找你附近的小区…");
                nearbyStatusText.setVisibility(View.VISIBLE);
            }
            new Thread(new CommunityLocationTask(this, latitude, longitude, DEFAULT_FLAG)).start();
        }
    }

    /**
     * A negative count hides the line. Otherwise, for example, 3 shows "今天还可以搜索 3 次" in the grey
     * hint color, and 0 shows the text in a different warning color.
     */
    public final void updateQuota(int remaining) {
        TextView quotaText = searchQuotaText;
        if (quotaText == null) return;
        if (remaining < 0) {
            quotaText.setVisibility(View.GONE);
        } else {
            quotaText.setVisibility(View.VISIBLE);
            quotaText.setText("今天还可以搜索 " + remaining + " 次");
            quotaText.setTextColor(remaining <= 0 ? -3571169 : -7697767);
        }
    }

    /**
     * Clears any nearby items first so the message is not shown alongside stale results.
     */
    public final void showNearbyMessage(String text) {
        LinearLayout container = nearbyContainer;
        if (container != null) container.removeAllViews();
        if (nearbyStatusText != null) {
            nearbyStatusText.setText(text);
            nearbyStatusText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 901 is handled. Permissions are checked again instead of reading
        // grantResults, so an earlier grant of either permission is enough.
        if (requestCode == 901) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != 0 && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != 0) {
                showNearbyMessage("没有定位权限，点「定位小区」后选「允许」就能看到附近小区");
                return;
            }
            // With permission now granted, the location flow runs again from the start.
            locateNearby();
        }
    }

    /**
     * Static helper that takes the activity explicitly. Missing JSON keys read as empty strings.
     */
    public static void showConfirmDialog(CommunityActivity activity, JSONObject data) {
        String name = data.optString("name", "");
        String city = data.optString("city", "");
        String district = data.optString("district", "");
        String town = data.optString("town", "");
        // Example: city 苏州, district 姑苏区, town 平江街道 gives "苏州 · 姑苏区平江街道". The town is appended
        // with no separator. With no city, only district and town are joined, for example
        // "姑苏区平江街道".
        String regionLine = city.length() > 0 ? city + (district.length() > 0 ? " · "+district : "") + (town.length() <= 0 ? "" : town)
                : district + (town.length() <= 0 ? "" : town);
        // When city, district and town are all empty, the address (or an empty string) is used
        // instead.
        if (regionLine.length() == 0) {
            regionLine = data.optString("address", "");
        }
        // A null negative listener only closes the dialog. The positive button passes the same
        // JSON object on to MultiActionDialogListener.
        new AlertDialog.Builder(activity)
                .setTitle("认证为「" + name + "」？")
        .setMessage(regionLine
                + "\n\n认证后你将只能看到该小区的内容；每月最多更换 3 次，本月剩余次数见上方。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认认证", new MultiActionDialogListener(activity, data, 0))
                .show();
    }

    /**
     * Starts a search request unless one is already running. The type is passed on to the task,
     * and only type 1 sets the "searching" status text here.
     */
    public static void startSearch(CommunityActivity activity, int type) {
        if (activity.searching) return;
        activity.searching = true;
        if (type == 1) {
            activity.searchStatusText.setText("正在搜索…");
        }
        new Thread(new ActivityActionTask(type, 5, activity)).start();
    }
}
