/*
 * Feeds a RecyclerView with a vertical timeline of app sessions and events, adding a date header
 * wherever the calendar day changes between two rows. Each bind first decides the header from this
 * row's timestamp and the previous row's, then styles the row. A session gets a large app-icon
 * marker, a solid line and its start time. A run of consecutive events is collapsed into one small
 * circle with a dashed line. That collapsing depends on isEventShown, which each event row takes
 * from the row above it in the list, so rows may be bound in any order.
 * setAppTimelineData replaces the rows but does not notify the RecyclerView.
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
import open.menthal.models.AppTimeline;
import open.menthal.utils.AppUtils;
import open.menthal.view.helpers.DateTimeHelper;

public class AppTimelineAdapter extends RecyclerView.Adapter<AppTimelineAdapter.TimeLineViewVerticalHolder> {
    Context mContext;

    private List<AppTimeline> mAppTimeLineData = new ArrayList<>();

    Calendar midnightCalendar;

    /**
     * Whether an event row lies right above the event row being bound. Each event row takes it
     * from the row above it, not from the row bound before, so only the first of a run of events
     * is drawn whatever order the rows are bound in.
     */
    private boolean isEventShown = false;

    public AppTimelineAdapter(Context context) {

        this.mContext = context;

        midnightCalendar = Calendar.getInstance();
        midnightCalendar.set(Calendar.HOUR_OF_DAY, 0);
        midnightCalendar.set(Calendar.MINUTE, 0);
        midnightCalendar.set(Calendar.SECOND, 0);
    }

    @Override
    public TimeLineViewVerticalHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView;

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        mView = layoutInflater.inflate(R.layout.row_app_timeline, parent, false);

        return new TimeLineViewVerticalHolder(mView, viewType);

    }

    @Override
    public void onBindViewHolder(TimeLineViewVerticalHolder holder, int position) {
        setHeaderLayout(holder, position);

        // A row whose type is neither "session" nor "event" only gets its header set.
        if (mAppTimeLineData.get(position).getTimeline_type().equals("session")) {
            holder.llRowTimeline.setVisibility(View.VISIBLE);
            holder.mTextStartTime.setText(DateTimeHelper.millisecondsToHourMinute(mAppTimeLineData.get(position).getTime()));
            holder.mTextAppName.setText(mAppTimeLineData.get(position).getApp_name());
            // The marker is the app's own icon, looked up by package name.
            holder.mTimelineView.setMarker(AppUtils.getAppIconFromPackage(mContext, mAppTimeLineData.get(position).getApp_package_name()));
            holder.mTimelineView.setMarkerSize(200);
            holder.mTextStartTime.setVisibility(View.VISIBLE);
            // solid line
            holder.mTimelineView.setLineStyle(0);

            // A session row ends any run of events, so the next event row will be drawn again.
            isEventShown = false;
        } else if (mAppTimeLineData.get(position).getTimeline_type().equals("event")) {
            isEventShown = position > 0 && mAppTimeLineData.get(position - 1).getTimeline_type().equals("event");
            if (!isEventShown) {
                holder.llRowTimeline.setVisibility(View.VISIBLE);
                holder.mTextStartTime.setVisibility(View.INVISIBLE);
                holder.mTextAppName.setText("");
                holder.mTimelineView.setMarkerSize(30);
                holder.mTimelineView.setMarker(mContext.getResources().getDrawable(R.drawable.ic_circle));
                // dashed line
                holder.mTimelineView.setLineStyle(1);
                isEventShown = true;
            } else {
                // GONE rather than INVISIBLE, so hidden events take up no space. For example, in
                // session, event, event, session, only the second event is hidden.
                holder.llRowTimeline.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mAppTimeLineData.size();
    }

    public void setAppTimelineData(List<AppTimeline> timelineData) {
        mAppTimeLineData.clear();
        mAppTimeLineData.addAll(timelineData);
    }

    public class TimeLineViewVerticalHolder extends RecyclerView.ViewHolder {
        public TimelineView mTimelineView;
        TextView mHeaderText;
        LinearLayout llHeaderLayout;
        TextView mTextStartTime;
        TextView mTextAppName;
        LinearLayout llRowTimeline;

        /**
         * getItemViewType is not overridden, so viewType is always 0 when it is passed to
         * initLine.
         */
        public TimeLineViewVerticalHolder(View itemView, int viewType) {
            super(itemView);
            mTimelineView = itemView.findViewById(R.id.view_timeline);
            mTimelineView.initLine(viewType);
            mTextStartTime = itemView.findViewById(R.id.txt_usage_start_time);
            mTextAppName = itemView.findViewById(R.id.txt_app_name);
            llHeaderLayout = itemView.findViewById(R.id.ll_header_layout);
            mHeaderText = itemView.findViewById(R.id.txt_header);
            llRowTimeline = itemView.findViewById(R.id.ll_row_timeline);
        }
    }


    /**
     * The first row always gets a header. Every later row gets one only when its day differs from
     * the previous row's.
     */
    private void setHeaderLayout(TimeLineViewVerticalHolder mTimeLineVerticalHolder, int position) {
        String titleForHeader;

        if (position == 0) {
            // Passing 0 as the start time makes getTitleForHeader always return a label for the
            // first row.
            titleForHeader = getTitleForHeader(0, mAppTimeLineData.get(position).getTime());
        } else {
            titleForHeader = getTitleForHeader(mAppTimeLineData.get(position - 1).getTime(),
                    mAppTimeLineData.get(position).getTime());
        }

        if (titleForHeader != null) {
            mTimeLineVerticalHolder.llHeaderLayout.setVisibility(View.VISIBLE);
            mTimeLineVerticalHolder.mHeaderText.setText(titleForHeader);
        } else {
            mTimeLineVerticalHolder.llHeaderLayout.setVisibility(View.GONE);
        }
    }

    private String getTitleForHeader(long startTime, long endTime) {
        // The pattern gives day, full month name and year. Days are compared by this formatted
        // text, so two times on the same calendar day produce equal strings.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMMM-yyyy");

        if (startTime == 0) {

            if (DateUtils.isToday(endTime)) {
                return mContext.getResources().getString(R.string.today_timeline);
            } else if (DateUtils.isToday(endTime + DateUtils.DAY_IN_MILLIS)) {
                return mContext.getResources().getString(R.string.yesterday_timeline);
            } else {
                return sdf.format(endTime);
            }

        } else {

            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTimeInMillis(startTime);
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTimeInMillis(endTime);

            String formattedStartTime = sdf.format(startTime);
            String formattedEndTime = sdf.format(endTime);

            // When the two rows fall on different days, this returns the label for the new day.
            // When they share a day it returns null, which hides the header.
            if (!formattedStartTime.equals(formattedEndTime)) {
                if (DateUtils.isToday(endTime)) {
                    return mContext.getResources().getString(R.string.today_timeline);
                } else if (DateUtils.isToday(endTime + DateUtils.DAY_IN_MILLIS)) {
                    return mContext.getResources().getString(R.string.yesterday_timeline);
                } else {
                    return sdf.format(endTime);
                }
            } else {
                return null;
            }

        }
    }

}
