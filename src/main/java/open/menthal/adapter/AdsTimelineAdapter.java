/*
 * Lists ads as a timeline in which each row shows publisher, description, time and the source
 * app's icon as the marker. A row that starts a new day gets a header reading today, yesterday or
 * a formatted date. The header is found by comparing each row's time with the row before it, so
 * rows of one day must be next to each other to share a single header. setAdsDataList does not
 * notify, so callers must refresh the adapter afterwards.
 */
package open.menthal.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.vipulasri.timelineview.TimelineView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import open.menthal.R;
import open.menthal.models.AppAds;
import open.menthal.utils.AppUtils;
import open.menthal.view.helpers.DateTimeHelper;

public class AdsTimelineAdapter extends RecyclerView.Adapter<AdsTimelineAdapter.TopAdsViewHolder> {

    private List<AppAds> mAdsDataList;
    Context mContext;
    Calendar midnightCalendar;

    public AdsTimelineAdapter(Context context) {
        this.mContext = context;
        mAdsDataList = new ArrayList<>();
        midnightCalendar = Calendar.getInstance();
        midnightCalendar.set(Calendar.HOUR_OF_DAY, 0);
        midnightCalendar.set(Calendar.MINUTE, 0);
        midnightCalendar.set(Calendar.SECOND, 0);
    }

    @Override
    public TopAdsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_ads_timeline, parent, false);
        return new TopAdsViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(TopAdsViewHolder holder, final int position) {
        setHeaderLayout(holder, position);

        holder.mAdPublisher.setText((mAdsDataList.get(position).getPublisher_name()));
        holder.mAdContent.setText((mAdsDataList.get(position).getAd_description()));
        holder.mAdTime.setText((DateTimeHelper.millisecondsToHourMinute(mAdsDataList.get(position).getAd_time())));
        // The ad's package name supplies the app icon used as the timeline marker.
        holder.mTimelineView.setMarker(AppUtils.getAppIconFromPackage(mContext, mAdsDataList.get(position).getApp_package_name()));
    }

    @Override
    public int getItemCount() {
        return mAdsDataList.size();
    }

    /**
     * The given list is copied into the adapter's own list, so later changes to the caller's list
     * do not reach the rows.
     */
    public void setAdsDataList(List<AppAds> mAdsDataList) {
        this.mAdsDataList.clear();
        this.mAdsDataList.addAll( mAdsDataList);
    }

    public class TopAdsViewHolder extends RecyclerView.ViewHolder {
        TextView mAdPublisher, mAdContent, mAdTime;
        public TimelineView mTimelineView;
        LinearLayout headerLayout;
        TextView mTitleHeader;

        public TopAdsViewHolder(View itemView, int viewType) {
            super(itemView);
            mTimelineView = itemView.findViewById(R.id.view_timeline);
            // getItemViewType is not overridden, so RecyclerView passes 0 as viewType for every
            // row.
            mTimelineView.initLine(viewType);
            mAdPublisher = itemView.findViewById(R.id.ad_publisher);
            mAdContent = itemView.findViewById(R.id.ad_content);
            mAdTime = itemView.findViewById(R.id.ad_time);
            headerLayout = itemView.findViewById(R.id.header_layout);
            mTitleHeader = itemView.findViewById(R.id.title_header);
        }
    }

    /**
     * Row 0 passes 0 as the previous time, which getTitleForHeader treats as having no previous
     * row, so the first row always gets a header.
     */
    private void setHeaderLayout(TopAdsViewHolder holder, int position) {
        String title;
        if(position == 0) {
            title = getTitleForHeader(0, mAdsDataList.get(position).getAd_time());
        } else {
            title = getTitleForHeader(mAdsDataList.get(position - 1).getAd_time(), mAdsDataList.get(position).getAd_time());
        }

        // The header must be hidden explicitly, because a recycled holder may still show one from
        // an earlier row.
        if(title != null){
            holder.headerLayout.setVisibility(View.VISIBLE);
            holder.mTitleHeader.setText(title);
        }else{
            holder.headerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Two times fall on the same day when they format to the same dd-MMMM-yyyy string in the
     * default time zone. Otherwise, or for the first row, the title is taken from calendarTime2 as
     * today, yesterday or that formatted date. The method returns null when no header is needed.
     */
    private String getTitleForHeader(long calendarTime1, long calendarTime2){
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMMM-yyyy");

        if(calendarTime1 == 0) {
            if(DateUtils.isToday(calendarTime2)) {
                return mContext.getResources().getString(R.string.today_timeline);
            } else if(DateUtils.isToday(calendarTime2 + DateUtils.DAY_IN_MILLIS)) {
                return mContext.getResources().getString(R.string.yesterday_timeline);
            } else {
                return sdf.format(calendarTime2);
            }
        } else {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTimeInMillis(calendarTime1);

            Calendar cal2 = Calendar.getInstance();
            cal2.setTimeInMillis(calendarTime2);

            // Different strings mean the day has changed; rows within the same day fall through to
            // null.
            if(!sdf.format(calendarTime1).equals(sdf.format(calendarTime2))){
                if(DateUtils.isToday(calendarTime2)) {
                    return mContext.getResources().getString(R.string.today_timeline);
                } else if(DateUtils.isToday(calendarTime2 + DateUtils.DAY_IN_MILLIS)) {
                    return mContext.getResources().getString(R.string.yesterday_timeline);
                } else {
                    return sdf.format(calendarTime2);
                }
            }
        }

        return null;
    }
}
